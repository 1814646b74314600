/*
 * Shows a customer's binding QR code. fetchQrCode posts form fields to a service whose host
 * includes the given name, then reports the outcome through postMessage, which bundles it into a
 * message for a main-looper handler. The handler dismisses the progress dialog. On a nonzero code
 * it shows a single dialog that closes the fragment; on code 0 it draws the returned text as a 520
 * by 520 code through showQrCode. onDestroy removes any pending messages.
 */
package app.customer.ui;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.TextView;

import app.config.UserSession;
import app.dialog.BaseFragment;
import app.net.Settings2;
import app.ui.dialog.ConfirmDialog;
import app.util2.GuidHelper;
import app.util2.HttpUploader;
import app.util2.QrCodeHelper;
import app.util2.UiHelper;

import d.t.JsonUtil;

import java.nio.charset.Charset;
import java.util.UUID;

public class QrCodeFragment extends BaseFragment{
    public ImageView qrImageView;
    public ImageView miniProgramImageView;
    public LinearLayout qrContainer;
    public RadioGroup typeGroup;
    public TextView titleText;
    public android.app.AlertDialog messageDialog;
    public UUID customerId = GuidHelper.emptyGuid();

    public Bitmap qrCode = null;
    public Bitmap miniProgramCode = null;

    /**
     * typeCode 0 draws into qrImageView. Any other value draws into miniProgramImageView and keeps
     * the bitmap in qrCode; with changeShow set, it also builds a second code from a link holding
     * the company, lmid, salesman and customer, and reveals typeGroup. A null bitmap draws
     * nothing, and an encoding failure becomes a code 100 message.
     */
    public static void showQrCode(QrCodeFragment fragment, String data, int typeCode, String lmid, boolean changeShow) {
        try {
            Bitmap bitmap = QrCodeHelper.encode(data, 520, 520);
            if (null == bitmap) {

            } else if(0 == typeCode) {
                if (fragment.qrImageView != null)
                    fragment.qrImageView.setImageBitmap(bitmap);
            } else if (fragment.miniProgramImageView != null) {
                fragment.qrCode = bitmap;
                fragment.miniProgramImageView.setImageBitmap(bitmap);
                if (changeShow) {
                    fragment.miniProgramCode = QrCodeHelper.encode(
                            "https://mall.example/xcx/kh_zhbd?param={\"companyguid\":\"" + UserSession.companyGuid.toString()
                                    + "\",\"lmid\":\"" + lmid + "\",\"ywyid\": \"" + UserSession.salesmanGuid.toString()
                                    + "\",\"khid\":\"" + fragment.customerId.toString() + "\"}", 520, 520);
                    fragment.typeGroup.setVisibility(View.VISIBLE);
                    JsonUtil.checkRadio(fragment.typeGroup, 0);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            fragment.postMessage(100, e.getMessage(), "", "", false);
        }
    }

    public void fetchQrCode(String name) {
        try {
            // The service host is built from name, and the same name is passed back so the handler
            // can choose which view gets the code.
            HttpUploader uploader =  new HttpUploader("http://wx." + name + ".example/WeiXin/CreateQrCode_KH_ZHBD");
            uploader.textParams.put("companyguid", UserSession.companyGuid.toString());
            uploader.textParams.put("khid", this.customerId.toString());
            uploader.textParams.put("ywyid", UserSession.salesmanGuid.toString());
            byte[] buffer = uploader.upload();
            Settings2 settings2 = JsonUtil.parseResult(new String(buffer, Charset.forName("UTF-8")));

            // On code 0 the remark carries the text to encode, token becomes lmid and enabled
            // becomes the changeShow flag. On any other code the response's name field is shown as
            // the message.
            if(0 == settings2.code) {
                postMessage(0, settings2.remark, name, settings2.token, settings2.enabled);
            } else {
                postMessage(100, settings2.name, name, "", false);
            }
        } catch(Exception e) {
            e.printStackTrace();
            postMessage(100, e.getMessage(), name, "", false);
        }
    }

    /**
     * The handler treats any what value other than 0 as an error. The arguments travel in the
     * message's Bundle under msg, name, lmid and xcx.
     */
    public final void postMessage(int i, String msg, String name, String lmid, boolean xcx) {
        // obtainMessage binds the message to this handler, so sendToTarget delivers it on the main
        // thread even when fetchQrCode runs on another thread.
        final Message message = this.handler.obtainMessage();

        message.what = i;
        Bundle bundle = new Bundle();
        bundle.putString("msg", msg);
        bundle.putString("name", name);
        bundle.putString("lmid", lmid);
        bundle.putBoolean("xcx", xcx);
        message.setData(bundle);
        message.sendToTarget();
    }
    public Handler handler = new Handler(Looper.getMainLooper()) {
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            int what = msg.what;
            UiHelper.dismissProgress();
            final Bundle data = msg.getData();

            if(what != 0) {
                // Only one error dialog is shown at a time; errors that arrive while it is open
                // are dropped.
                if (messageDialog == null || !messageDialog.isShowing()) {
                    ConfirmDialog.ConfirmDialogBuilder confirmDialogBuilder = new ConfirmDialog.ConfirmDialogBuilder(activity);
                    confirmDialogBuilder.title = "信息";
                    confirmDialogBuilder.message = data.getString("msg");
                    confirmDialogBuilder.positiveText = "确定";
                    confirmDialogBuilder.onPositive = dialog -> activity.closeFragment(false, null, true);
                    messageDialog = confirmDialogBuilder.show();
                }

                return;
            }

            String name = data.getString("name");
            String lmid = data.getString("lmid");
            boolean xcx = data.getBoolean("xcx");
            // One fixed name draws into qrImageView with no lmid; every other name draws into the
            // second view with the returned lmid and flag.
            if("ixrilor".equals(name)) {
                QrCodeFragment.showQrCode(QrCodeFragment.this, data.getString("msg"), 0, "", false);
            } else {
                QrCodeFragment.showQrCode(QrCodeFragment.this, data.getString("msg"), 1, lmid, xcx);
            }
        }
    };

    public static OnlineStoreFragment newInstance() {
        OnlineStoreFragment f = new OnlineStoreFragment();

        return f;
    }


    @Override
    public void onDestroy() {
        // Drops queued messages so none reach the handler after the fragment is destroyed.
        if(handler != null) {
            this.handler.removeCallbacksAndMessages(null);
        }
        super.onDestroy();
    }
}
