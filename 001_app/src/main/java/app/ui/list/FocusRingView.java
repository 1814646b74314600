/*
 * Draws a square focus marker over a camera preview and asks a legacy android.hardware.Camera to
 * autofocus and meter on the touched spot. focusAt stores a 200-pixel square centred on the touch
 * point. It scales that square into the camera's -1000..1000 area space using the display size,
 * and starts one autofocus at a time, guarded by the focusing flag. onDraw paints corner brackets
 * around the stored square, and clearFocusRect removes them. Only focusAt sets focusing to true,
 * so setFoucuing(false) has to be called before another focus request can reach the camera.
 */
package app.ui.list;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.hardware.Camera;
import android.view.WindowManager;

import androidx.appcompat.widget.AppCompatImageView;

import java.util.ArrayList;

public class FocusRingView extends AppCompatImageView {
    public Context context;
    public Rect focusRect;
    public Paint paint;
    /**
     * True from a successful autofocus start until setFoucuing resets it; while it is true,
     * focusAt only moves the drawn square.
     */
    public boolean focusing;

    public FocusRingView(Context context2) {
        super(context2, null, 0);
        this.context = context2;

        this.paint = new Paint();
        // The fill colour is given as a packed ARGB int. The brackets are filled rectangles, so
        // the stroke width has no visible effect.
        this.paint.setColor(-16711936);
        this.paint.setStyle(Paint.Style.FILL);
        this.paint.setStrokeWidth(1.0f);
    }

    public void focusAt(Camera camera, Camera.AutoFocusCallback callback, float x, float y, boolean invalidate) {
        // Screen-pixel square reaching 100 px on each side of the touch point; it can extend past
        // the screen edges.
        this.focusRect = new Rect((int) (x - 100), (int) (y - 100), (int) (x + 100), (int) (y + 100));

        // Map the screen rectangle to the camera's -1000..1000 area coordinates.
        int a1 = this.focusRect.left * 2000 / ((WindowManager) this.context.getSystemService("window")).getDefaultDisplay().getWidth() - 1000;
        int a2 = this.focusRect.top * 2000 / ((WindowManager) this.context.getSystemService("window")).getDefaultDisplay().getHeight() - 1000;
        int a3 = this.focusRect.right * 2000 / ((WindowManager) this.context.getSystemService("window")).getDefaultDisplay().getWidth() - 1000;
        int a4 = this.focusRect.bottom * 2000 / ((WindowManager) this.context.getSystemService("window")).getDefaultDisplay().getHeight() - 1000;

        // Only the outer edges are clamped. With a 1080 px wide display and x = 50, left = -50
        // maps to -50*2000/1080 - 1000 = -1092 and becomes -1000, while right = 150 maps to 277 -
        // 1000 = -723.
        int a1new = a1 < -1000 ? -1000 : a1;
        int a2new = a2 < -1000 ? -1000 : a2;
        int a3new = a3 > 1000 ? 1000 : a3;
        int a4new = a4 > 1000 ? 1000 : a4;

        Rect cameraFocusRect = new Rect(a1new, a2new, a3new, a4new);

        // A null camera or an autofocus already in progress skips the hardware call, but the
        // square is still updated and redrawn.
        if (camera != null && !this.focusing) {
            try {
                ArrayList<Camera.Area> focusList = new ArrayList<>();
                // Weight 1000 is the top of the Camera.Area weight range, and the single area is
                // used for both focus and metering.
                focusList.add(new Camera.Area(cameraFocusRect, 1000));
                Camera.Parameters para = camera.getParameters();
                para.setFocusAreas(focusList);
                para.setMeteringAreas(focusList);
                para.setFocusMode("auto");
                // Any pending autofocus is cancelled before the new parameters are applied, and
                // then a fresh autofocus starts with the caller's callback.
                camera.cancelAutoFocus();
                camera.setParameters(para);
                camera.autoFocus(callback);
                this.focusing = true;
            } catch (Exception e) {
                // If any step throws, the callback is told focus failed, with a null camera, and
                // focusing stays false.
                callback.onAutoFocus(false, null);
            }
        }

        if (invalidate) {
            postInvalidate();
        }
    }

    @Override
    public void onDraw(Canvas canvas) {
        // Draw the four corner brackets of the focus rectangle.
        if (this.focusRect != null) {
            // Each corner is two bars, 2 px thick and 20 px long, forming an L just outside the
            // square's edges; there are eight bars in all.
            canvas.drawRect(this.focusRect.left - 2, this.focusRect.bottom, this.focusRect.left + 20, this.focusRect.bottom + 2, this.paint);
            canvas.drawRect(this.focusRect.left - 2, this.focusRect.bottom - 20, this.focusRect.left, this.focusRect.bottom, this.paint);
            canvas.drawRect(this.focusRect.left - 2, this.focusRect.top - 2, this.focusRect.left + 20, this.focusRect.top, this.paint);
            canvas.drawRect(this.focusRect.left - 2, this.focusRect.top, this.focusRect.left, this.focusRect.top + 20, this.paint);
            canvas.drawRect(this.focusRect.right - 20, this.focusRect.top - 2, this.focusRect.right + 2, this.focusRect.top, this.paint);
            canvas.drawRect(this.focusRect.right, this.focusRect.top, this.focusRect.right + 2, this.focusRect.top + 20, this.paint);
            canvas.drawRect(this.focusRect.right - 20, this.focusRect.bottom, this.focusRect.right + 2, this.focusRect.bottom + 2, this.paint);
            canvas.drawRect(this.focusRect.right, this.focusRect.bottom - 20, this.focusRect.right + 2, this.focusRect.bottom, this.paint);
        }
        // The brackets are drawn first, so whatever super draws paints over them where they
        // overlap.
        super.onDraw(canvas);
    }

    public void clearFocusRect() {
        // With no square set, onDraw skips the brackets on the next redraw.
        this.focusRect = null;
        postInvalidate();
    }

    public void setFoucuing(boolean focusing2) {
        this.focusing = focusing2;
    }
}
