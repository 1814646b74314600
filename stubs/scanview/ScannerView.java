// Stand-in for the camera barcode scanner view scanview.ScannerView (its decoding library is not
// served, and there is no camera here). A plain FrameLayout: onResume "scans" the code given by the
// system property "fenxiao.scan.code" and reports it to the listener on the main looper; nothing
// is reported when the property is unset.
package scanview;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class ScannerView extends FrameLayout {
    public interface OnScanListener {
        void onScan(String code);
    }

    private final Handler handler = new Handler(Looper.getMainLooper());
    private OnScanListener listener;
    private boolean scanning;

    public ScannerView(Context context) {
        super(context);
    }

    public ScannerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnScanListener(OnScanListener listener) {
        this.listener = listener;
    }

    public void onResume() {
        scanning = true;
        final String code = System.getProperty("fenxiao.scan.code");
        if (code == null || code.isEmpty()) return;
        handler.post(() -> {
            if (scanning && listener != null) listener.onScan(code);
        });
    }

    public void onPause() {
        scanning = false;
    }
}
