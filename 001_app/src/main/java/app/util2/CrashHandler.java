/*
 * Installs itself as the process-wide uncaught exception handler and, on a crash, hands the
 * throwable to CrashLogWriter, which reads this object's context, infos map and dateFormat. init
 * must run first so that context and the previous default handler are set. The crashing thread
 * then waits three seconds, giving the writer thread time to show its message and save the log,
 * and ends the process.
 */
package app.util2;

import android.content.Context;
import android.os.Process;

import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Map;

public class CrashHandler implements Thread.UncaughtExceptionHandler {
    /**
     * Declared volatile so the double-checked locking in getInstance never hands another thread a
     * half-built instance.
     */
    public static volatile CrashHandler instance;
    public Map<String, String> infos = new HashMap();
    public Context context;
    public SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss");
    public Thread.UncaughtExceptionHandler defaultHandler;

    @Override
    public void uncaughtException(Thread thread, Throwable throwable) {
        boolean handled;
        if (throwable == null) {
            handled = false;
        } else {
            // Shows the message and writes the crash log on a separate thread
            new CrashLogWriter(this, throwable).start();
            handled = true;
        }
        // Only a null throwable can reach the saved default handler; when none was saved, a null
        // throwable also falls through to the delay and kill.
        if (!handled && this.defaultHandler != null) {
            this.defaultHandler.uncaughtException(thread, throwable);
        } else {
            try {
                // These three seconds are the writer thread's only window; it is not joined, so
                // any of its work still running at killProcess is lost.
                Thread.sleep(3000L);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            Process.killProcess(Process.myPid());
            System.exit(1);
        }
    }

    public static CrashHandler getInstance() {
        if (instance == null) {
            synchronized (CrashHandler.class) {
                if (instance == null) {
                    instance = new CrashHandler();
                }
            }
        }
        return instance;
    }

    public void init(Context context) {
        this.context = context;
        this.defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(this);
    }

}
