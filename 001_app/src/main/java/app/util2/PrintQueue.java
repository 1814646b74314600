package app.util2;

/**
 * Holds the print job in progress. A new job first drops the one before it, so that only one
 * controller talks to the printer and no countdown of an old job prints another copy.
 */
public class PrintQueue {

    public static PrintQueue instance;

    public PrintController current;

    public static synchronized PrintQueue getInstance() {
        if (instance == null) {
            instance = new PrintQueue();
        }
        return instance;
    }

    /** Makes the controller the job in progress, dropping the previous one. */
    public static synchronized void submit(PrintController controller) {
        // Dropping the old job first cancels its countdown and dialog, so none of its pending
        // copies print after the new job takes over.
        reset();
        getInstance().current = controller;
    }

    /** Stops the pending copies of the job in progress and forgets it. */
    public static synchronized void reset() {
        PrintController job = getInstance().current;
        if (job != null) {
            if (job.countdownTimer != null) {
                job.countdownTimer.cancel();
            }
            // Runs with or without a timer: removes every callback and message still queued on the
            // job's handler.
            job.countdownHandler.removeCallbacksAndMessages(null);
            if (job.dialog != null) {
                job.dialog.cancel();
                job.dialog = null;
            }
            getInstance().current = null;
        }
    }

    // ---- the same functions under the names other callers use ----

    /** Same as {@link PrintQueue#reset}. */
    public static void flush() {
        reset();
    }
}
