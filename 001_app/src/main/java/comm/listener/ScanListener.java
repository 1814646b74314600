package comm.listener;

import java.util.EventListener;

/** Told how much of a reply has arrived while the socket client reads it. */
public interface ScanListener extends EventListener {
    /**
     * Called with the expected total and the amount received so far.
     */
    void onProgress(long total, long received);
}
