package comm.listener;

import java.util.EventListener;

public interface ScanListener extends EventListener {
}
