/*
 * Switches the code image and title on QrCodeFragment when the pay-type radio selection changes,
 * between the bitmap stored in qrCode and the one stored in miniProgramCode.
 */
package app.customer.ui;

import android.graphics.Bitmap;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.ixrilor.fenxiao.R;

public class PayTypeCheckListener implements RadioGroup.OnCheckedChangeListener {
    public final QrCodeFragment owner;

    public PayTypeCheckListener(QrCodeFragment owner) {
        this.owner = owner;
    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        switch (checkedId) {
            case R.id.rbWeiXin:
                owner.miniProgramImageView.setImageBitmap(owner.qrCode);
                owner.titleText.setText("示例微信绑定");
                break;
            case R.id.rbXiaoChengXu:
                Bitmap miniProgramCode = owner.miniProgramCode;
                // When miniProgramCode is still null the handler returns, leaving the previous
                // image and title in place.
                if (miniProgramCode == null) {
                    return;
                }
                owner.miniProgramImageView.setImageBitmap(miniProgramCode);
                owner.titleText.setText("示例平台");
                // Checked ids other than the two handled cases change nothing.
                break;
        }
    }
}
