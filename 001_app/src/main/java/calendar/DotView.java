package calendar;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;

/**
 * 日历格子右上角的小红点：这一天有标记（如有单据）。
 */
public class DotView extends View {
  private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

  public DotView(Context context) {
    super(context);
    paint.setColor(Color.RED);
  }

  @Override
  protected void onDraw(Canvas canvas) {
    super.onDraw(canvas);
    // The radius is half the shorter side, so the dot stays round in a non-square view.
    float radius = Math.min(getWidth(), getHeight()) / 2f;
    canvas.drawCircle(getWidth() / 2f, getHeight() / 2f, radius, paint);
  }
}
