package scanner;

import android.content.Intent;
import android.widget.LinearLayout;

import androidx.appcompat.app.AppCompatActivity;

import scanview.ScannerView;

/**
 * 摄像头扫码页面（界面在 ScannerActivity_ 中绑定）：扫到条码后以 RESULT_OK 返回，
 * 条码在结果 Intent 的 "barcode" 里。
 */
public class ScannerActivity extends AppCompatActivity {
    public static final String EXTRA_BARCODE = "barcode";

    public LinearLayout llRoot;
    public ScannerView scannerView;

    @Override
    protected void onResume() {
        super.onResume();
        if (scannerView != null) {
            // The listener is set on every resume, before the scanner view starts again.
            scannerView.setOnScanListener(this::onScanned);
            scannerView.onResume();
        }
    }

    @Override
    protected void onPause() {
        // The scanner view pauses before the activity does.
        if (scannerView != null) {
            scannerView.onPause();
        }
        super.onPause();
    }

    public void onScanned(String code) {
        Intent data = new Intent();
        data.putExtra(EXTRA_BARCODE, code);
        setResult(RESULT_OK, data);
        // Only the first code is returned, because the activity finishes at once.
        finish();
    }
}
