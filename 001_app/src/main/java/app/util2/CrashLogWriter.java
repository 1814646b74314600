/*
 * Runs on its own thread after a crash: shows a toast, gathers the app version and the Build
 * fields into the handler's shared infos map, and writes them with the stack traces to a
 * timestamped file in a crash folder on external storage. It then records the exit through
 * SalesQueries.writeLog and blocks in Looper.loop, so the thread stays alive until CrashHandler
 * kills the process.
 */
package app.util2;

import app.sales.query.SalesQueries;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Environment;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import app.sales.query.StateStore;
import app.util.bind.ValueHelper;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Field;
import java.util.Date;
import java.util.Map;

public class CrashLogWriter extends Thread {
    public final CrashHandler crashHandler;
    public final Throwable throwable;

    @Override
    public void run() {
        // A Toast needs a Looper on the calling thread; prepare gives this new thread one, and the
        // loop at the end lets the queued toast actually display.
        Looper.prepare();
        Toast.makeText(
                this.crashHandler.context,
                ValueHelper.newBuilder("很抱歉，程序出现异常即将退出。错误信息：").append(this.throwable.getMessage()).toString(),
                Toast.LENGTH_LONG).show();
        CrashHandler crashHandler = this.crashHandler;
        Context context = this.crashHandler.context;
        try {
            // The version fields go into infos under versionName and versionCode; a missing
            // versionName is stored as the text "null".
            PackageInfo pi = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_ACTIVITIES);
            if (pi != null) {
                String versionName = pi.versionName == null ? "null" : pi.versionName;
                String versionCode = pi.versionCode + "";
                crashHandler.infos.put("versionName", versionName);
                crashHandler.infos.put("versionCode", versionCode);
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        // A field whose read throws is skipped after its error is printed; the remaining fields
        // are still collected.
        Field[] fields = Build.class.getDeclaredFields();
        for (Field field : fields) {
            try {
                field.setAccessible(true);
                // The argument to get is ignored for static fields. A null field value is stored
                // as the text "null".
                crashHandler.infos.put(field.getName(), String.valueOf(field.get("")));
                Log.d("CrashHandler", field.getName() + ":" + field.get(""));
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            }
        }
        Throwable throwable = this.throwable;
        StringBuffer stringBuffer = new StringBuffer();
        // infos is a HashMap, so the key=value lines come out in no fixed order; each line ends
        // with \r\n.
        for (Map.Entry<String, String> entry : crashHandler.infos.entrySet()) {
            String key = entry.getKey();
            String value = entry.getValue();
            stringBuffer.append(key + "=" + value + "\r\n");
        }
        StringWriter stringWriter = new StringWriter();
        PrintWriter printWriter = new PrintWriter(stringWriter);
        // Prints the trace of the throwable, then of its cause, and so on until getCause returns
        // null.
        do {
            throwable.printStackTrace(printWriter);
            throwable = throwable.getCause();
        } while (throwable != null);
        printWriter.close();
        String result = stringWriter.toString();
        stringBuffer.append(result);
        long timestamp = System.currentTimeMillis();
        String time = crashHandler.dateFormat.format(new Date());
        StringBuilder builder = new StringBuilder();
        String packName;
        try {
            packName = context.getPackageName();
            // The name prefix becomes package_versionName_versionCode; any failure here leaves the
            // prefix empty instead of stopping the log.
            packName = packName + "_" + context.getPackageManager().getPackageInfo(packName, 0).versionName + "_" +
                    context.getPackageManager().getPackageInfo(packName, 0).versionCode;
        } catch (Exception e) {
            packName = "";
        }
        // The file name is built from the prefix, "-crash-", the dateFormat time and "-", followed
        // by the millisecond timestamp and ".log".
        ValueHelper.appendFour(builder, packName, "-crash-", time, "-");
        String fileName = builder.append(timestamp).append(".log").toString();
        // Nothing is written when external storage is not mounted; mkdir creates only the last
        // folder level, and write errors are printed and ignored.
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            try {
                String filePath = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + "crash";
                File dir = new File(filePath);
                Log.i("CrashHandler", dir.toString());
                if (!dir.exists()) {
                    dir.mkdir();
                }
                FileOutputStream fos = new FileOutputStream(new File(dir, fileName));
                fos.write(stringBuffer.toString().getBytes());
                fos.close();
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // Runs whether or not the log file was written.
        SalesQueries.writeLog("退出", ValueHelper.newBuilder("终端异常退出。").append(this.throwable.getMessage()).toString());
        // Blocks here until the process is killed.
        Looper.loop();
    }

    public CrashLogWriter(CrashHandler crashHandler, Throwable throwable) {
        this.crashHandler = crashHandler;
        this.throwable = throwable;
    }
}
