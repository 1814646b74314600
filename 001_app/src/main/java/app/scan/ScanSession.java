package app.scan;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import app.dialog.BaseFragment;
import app.scanner.ScanDriver;
import scanview.ScannerView;

/**
 * 用手机摄像头扫码的页面：扫到条码后交给 listener（MasterScanner 随后关闭本页）。
 */
public class ScanSession extends BaseFragment {
    public ScanDriver.ScanCallback listener;
    public ScannerView scannerView;

    public static ScanSession newInstance() {
        ScanSession session = new ScanSession();
        session.title = "扫码";
        return session;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        FrameLayout root = new FrameLayout(inflater.getContext());
        scannerView = new ScannerView(inflater.getContext());
        // The listener is read only when a code arrives, so it may be set after the view exists; a
        // null listener drops the scan.
        scannerView.setOnScanListener(code -> {
            if (listener != null) {
                listener.onScanned(code);
            }
        });
        root.addView(scannerView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        return root;
    }

    @Override
    public void onResume() {
        super.onResume();
        // scannerView stays null until onCreateView has run.
        if (scannerView != null) {
            scannerView.onResume();
        }
    }

    @Override
    public void onPause() {
        // The camera pauses before the fragment does, the reverse of onResume, which resumes it
        // after super.
        if (scannerView != null) {
            scannerView.onPause();
        }
        super.onPause();
    }
}
