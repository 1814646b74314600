/*
 * Shows a picture in a dialog, downloading it first if it is not already on disk, and reports to a
 * ResultListener whether the user confirmed. downloadPicture builds the local path from the
 * picture id and the last segment of the server path, empties that folder, and downloads the file
 * with progress. updateProgress switches the view between a progress text and the decoded, scaled
 * image. updateProgress does nothing while imageView is null, so the view fields must be set
 * before a download reports.
 */
package app.customer.ui;

import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.ixrilor.fenxiao.R;

import app.config.AppConfig;
import app.util.bind.ValueHelper;
import app.util2.FileUtils;
import app.util2.GuidHelper;
import app.util2.UiHelper;

import java.io.File;
import java.math.BigDecimal;
import java.util.UUID;

public class ImagePreviewDialog extends DialogFragment {

    public interface ResultListener {

        /**
         * Receives true only when the enter button closed the dialog; cancelling or any other
         * button gives false.
         */
        void onResult(boolean success);
    }

    public UUID pictureId = GuidHelper.emptyGuid();
    public String description = "";
    public String imagePath = "";
    public BigDecimal amount = BigDecimal.ZERO;
    public ResultListener listener;


    public LinearLayout progressLayout;
    public TextView progressText;
    public TextView titleView;
    public TextView failureText;
    public ImageView imageView;
    public String localPath = "";
    public Button enterButton;
    public Button cancelButton;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup viewGroup, Bundle bundle) {
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        return super.onCreateView(inflater, viewGroup, bundle);
    }


    @Override
    public void onCancel(DialogInterface dialogInterface) {
        // A cancel, such as the back key, reports false, just like a button other than enter.
        if (listener != null) {
            listener.onResult(false);
        }
    }

    @Override
    public void onDismiss(DialogInterface dialogInterface) {
        super.onDismiss(dialogInterface);
    }

    public void onButtonClick(View button) {
        this.dismiss();
        if (this.listener != null) {
            this.listener.onResult(button.getId() == R.id.btnEnter);
        }
    }

    public void downloadPicture() {

        // Each picture gets its own folder under baseDir plus SKPIC/, named by its UUID.
        String imageDir = ValueHelper.appendUuidString(pictureId, new StringBuilder().append(AppConfig.baseDir).append("SKPIC/"));
        // The file name is taken from the image path's last slash onward, with every question mark
        // removed; for example, /img/a.jpg? gives /a.jpg appended to the folder. imagePath must
        // contain a slash, since substring(-1) throws.
        localPath = ValueHelper.newBuilder(imageDir).append(this.imagePath.substring(this.imagePath.lastIndexOf("/")).replaceAll("\\?", "")).toString();
        if (!new File(localPath).exists()) {
            updateProgress(false, 0, 0, false);

            try {
                // Any older file in the folder is removed first, and a failure while cleaning is
                // ignored so the download still runs.
                FileUtils.cleanDirectory(new File(imageDir));
            } catch (Exception e) {

            }

            String url = ValueHelper.newBuilderPair("https://", AppConfig.getServerAddress()).append(this.imagePath).toString();
            // A false result shows the failure text and leaves the image hidden.
            if (!FileUtils.downloadWithProgress(getActivity(), url, localPath, new FileUtils.ProgressListener() {
                @Override
                public void onProgress(int byteLoaded, int totalByte) {
                    ImagePreviewDialog.this.updateProgress(false, byteLoaded, totalByte, false);
                }
            })) {
                updateProgress(false, 0, 0, true);
                return;
            }
        }
        // This is reached both after a successful download and when the file was already cached.
        updateProgress(true, 0, 0, false);
    }

    public void updateProgress(boolean success, int current, int total, boolean failure) {

        if (imageView == null) {
            return;
        }
        if (success) {
            Bitmap bitmap = BitmapFactory.decodeFile(localPath);
            // A file that cannot be decoded is treated the same as a failed download.
            if (bitmap == null) {
                updateProgress(false, 0, 0, true);

                return;
            }
            // The bitmap is forced to a square 30 pixels narrower than the screen, so its aspect
            // ratio is not kept.
            Bitmap scaled = Bitmap.createScaledBitmap(bitmap, UiHelper.getScreenWidth(getActivity()) - 30, UiHelper.getScreenWidth(getActivity()) - 30, true);
            imageView.setVisibility(View.VISIBLE);
            progressLayout.setVisibility(View.GONE);
            imageView.setImageBitmap(scaled);
        } else {
            imageView.setVisibility(View.GONE);
            progressLayout.setVisibility(View.VISIBLE);
            progressText.setVisibility(View.VISIBLE);
            // The percentage is current over total times 100, truncated: 51200 of 204800 bytes
            // shows 25% and 50K/200K. With total 0, as in the first call, 0/0 gives NaN, and the
            // int cast turns that into 0%. The K sizes use integer division by 1024.
            progressText.setText(ValueHelper.newBuilder("正在下载(").append((int) ((((double) current) / (((double) total) * 1.0d)) * 100.0d)).append("%)...(").append(current / 1024).append("K)/(").append(total / 1024).append("K)").toString());
            if (failure) {
                // On failure the progress text is hidden and the failure text takes its place.
                failureText.setText("下载失败！");
                progressText.setVisibility(View.GONE);
            }
        }
    }
}
