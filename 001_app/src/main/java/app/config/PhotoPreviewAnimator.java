/*
 * Shows a bitmap in a pinch-zoom overlay that grows out of its cell in a two-column list and fades
 * away when the back button is tapped. The constructor binds the zoom image and back button inside
 * photoView, sets the bitmap and starts the entry animation at once. The click handler runs
 * fadeOut, which hides the overlay once the fade ends.
 */
package app.config;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.ixrilor.android.control.PinchImageView;
import com.ixrilor.fenxiao.R;

public class PhotoPreviewAnimator implements View.OnClickListener {
    public View photoView;
    public PinchImageView zoomImage;
    public RecyclerView recyclerView;

    public PhotoPreviewAnimator(View photoView, Bitmap bitmap, int index, RecyclerView recyclerView) {
        this.photoView = photoView;
        this.recyclerView = recyclerView;

        zoomImage = (PinchImageView) photoView.findViewById(R.id.touchImage_big_photo);
        ((ImageView) photoView.findViewById(R.id.btn_back_photo)).setOnClickListener(this);
        zoomImage.setImageBitmap(bitmap);

        animateIn(index);
    }

    public void fadeOut() {
        // Fades only to 0.3, not 0, and GONE removes the view from layout when the fade ends.
        ObjectAnimator alphaAnim = ObjectAnimator.ofFloat(photoView, "alpha", 1, 0.3f);
        alphaAnim.setDuration(300);
        alphaAnim.start();

        // The listener is attached after start, which still works because the 300 ms animation
        // ends on a later frame.
        alphaAnim.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                photoView.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationCancel(Animator animation) {
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
            }
        });
    }

    public final void animateIn(int index) {
        // Treats index as a cell in a two-column grid, with bottom as its row and right as its
        // column. startX is the column centre at a quarter or three quarters of the list's right
        // edge, and startY is 200 plus 250 per row.
        int bottom = index / 2;
        int right = index % 2;
        int startX, startY;
        int translateX = 0, translateY = 200 + 50 * 5 * bottom;

        if (right == 1) {
            startX = recyclerView.getRight() / 4 * 3;
            startY = translateY;
        } else {
            startX = recyclerView.getRight() / 4;
            startY = translateY;
        }

        ObjectAnimator alphaAnim = ObjectAnimator.ofFloat(photoView, "alpha", 0.3f, 1);
        ObjectAnimator scaleXAnim = ObjectAnimator.ofFloat(photoView, "scaleX", 0.3f, 1);
        ObjectAnimator scaleYAnim = ObjectAnimator.ofFloat(photoView, "scaleY", 0.3f, 1);
        // Translations start at the cell's offset from the list centre and end at 0. For example,
        // index 3 with right 800 and bottom 1200 gives row 1, column 1, startX 600 and startY 450,
        // so translationX runs 200 to 0 and translationY runs -150 to 0.
        ObjectAnimator translateXAnim = ObjectAnimator.ofFloat(photoView, "translationX", startX - recyclerView.getRight() / 2, translateX);
        ObjectAnimator translateYAnim = ObjectAnimator.ofFloat(photoView, "translationY", startY - recyclerView.getBottom() / 2, 0);

        AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.setDuration(300);
        // All five animations run together for 300 ms, growing from 30% scale and alpha.
        animatorSet.play(alphaAnim).with(scaleXAnim).with(scaleYAnim).with(translateXAnim).with(translateYAnim);
        animatorSet.start();
    }

    @Override
    public void onClick(View v) {
        fadeOut();
    }
}
