/*
 * Full-screen photo viewer for a list of photos or a single bitmap, with rotation and deletion,
 * that pages images through an ImagePager and an ImageBanner. The lifecycle methods pause, resume
 * and release those components' scroll and video tasks. Deletion reports back through
 * OnResultListener and closes the screen once nothing is left to show.
 */
package app.customer.ui;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.viewpager.widget.ViewPager;

import app.dialog.BaseFragment;
import app.banner.ImageBanner;
import app.banner.ImagePager;
import app.data.Table;
import app.main.MainActivity;

public class PhotoCaptureFragment extends BaseFragment {
    public int cursor;
    public String videoDir;


    /**
     * Returns a new LookFileDialog instance rather than this class.
     */
    public static LookFileDialog newInstance() {
        return new LookFileDialog();
    }

    public String actionLabel = "保存";

    public TextView titleText, cancelText, retakeText, confirmText;

    public Bitmap bitmap;
    
    public MainActivity context2;
    
    public Table photoList = new Table();

    public ImagePager cameraController;

    public String photoPath, thumbPath;

    public ImageBanner cameraView;
    /**
     * 当前图片位置
     */
    public int index = 0;

    public LinearLayout bottomBar;

    public ViewPager pager;
    
    public OnResultListener listener = null;

    public int mode = 0;

    public void setPhotoList(Table photoList) {
        // Works on a clone, so rows removed here leave the caller's table untouched.
        this.photoList = photoList.clone();
    }

    public interface OnResultListener {
        void onResult(int result);
    }

    /**
     * Replaces bitmap with a rotated copy, using filtering, and shows it in the pager's current
     * view. Nothing happens without a bitmap or a pager.
     */
    public void rotatePhoto(int degrees) {
        if (this.bitmap == null || cameraController == null) return;
        
        Matrix mtx = new Matrix();
        mtx.postRotate(degrees);
        // Rotating Bitmap
        this.bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), mtx, true);
        
        ImageView imageView = cameraController.currentView;
        imageView.setImageBitmap(bitmap);
    }
    
    /**
     * Result codes kept as fields; onDeleteConfirmed compares retakeCode with discardCode to pick
     * its branch.
     */
    public int retakeCode = 6661, albumCode = 6662, discardCode = 6663, saveCode = 6664;
    
    @Override
    public void reloadData() {
        activity.popFragment(false, null, true);
    }
    
    @Override
    public void onDestroy() {
        super.onDestroy();
        
        if (cameraView != null) {
            cameraView.releaseVideo();
        }
        
        // Unlike onPause, this also drops scrollHandler, so the auto-scroll cannot be reposted
        // after destruction.
        if (cameraController != null && cameraController.autoScrollTask != null) {
            cameraController.scrollHandler.removeCallbacks(cameraController.autoScrollTask);
            cameraController.scrollHandler = null;
        }
    }
    
    @Override
    public void onPause() {
        super.onPause();
        
        if (cameraView != null) {
            cameraView.releaseVideo();
        }
        
        // The callbacks are removed but the handlers are kept, so onResume can post the tasks
        // again after their configured delays.
        if (cameraController != null && cameraController.autoScrollTask != null) {
            cameraController.scrollHandler.removeCallbacks(cameraController.autoScrollTask);
        }
    }
    
    @Override
    public void onResume() {
        super.onResume();
        
        if (cameraView != null && cameraView.autoPlayRunnable != null) {
            cameraView.handler.postDelayed(cameraView.autoPlayRunnable, cameraView.intervalMillis);
        }
        
        if (cameraController != null && cameraController.autoScrollTask != null) {
            cameraController.scrollHandler.postDelayed(cameraController.autoScrollTask, cameraController.interval);
        }
    }
    
    /**
     * Proceeds only after a positive confirmation, and only when a photo list or a bitmap exists.
     */
    public void onDeleteConfirmed(boolean confirmed) {
        if (!confirmed) return;
        
        if (photoList == null && bitmap == null) {
            Toast.makeText(context2, "删除图片错误，请退出拍照页面，重试!", Toast.LENGTH_LONG).show();
            return;
        }
        
        // With the initial values 6661 and 6663 the two codes differ, so the list branch runs. The
        // single-bitmap branch reports -1 and drops the bitmap.
        if (retakeCode == discardCode) {
            if (listener == null) return;
            listener.onResult(-1);
            bitmap = null;
        } else {
            if (listener != null) {
                // The listener gets the index before the row is removed, so it sees the position
                // of the photo being deleted.
                listener.onResult(index);
            }
            photoList.removeRow(index);
            cameraView.refresh();
            // 还有图片时停留在当前页面
            if (photoList.getRowCount() >= 1) return;
        }
        // Closes the screen once the bitmap is discarded or the last photo has been removed.
        reloadData();
    }
    
}
