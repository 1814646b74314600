// Stand-in for the vendor printer SDK's lib.print.sdk.util.thread.ThreadUtil (a sleep helper).
package lib.print.sdk.util.thread;

public class ThreadUtil {
    public static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
