/*
 * A seven-column grid with 1px spacing that centres its columns horizontally by padding the left
 * side.
 */
package calendar;

import android.content.Context;
import android.view.Gravity;
import android.widget.GridView;
import android.widget.LinearLayout;

public class DayGridView extends GridView {
  public Context context;

  public DayGridView(Context context) {
    super(context);
    this.context = context;

    this.setLayoutParams(
        new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT));

    this.setNumColumns(7);
    this.setGravity(Gravity.CENTER_VERTICAL);

    this.setVerticalSpacing(1);
    this.setHorizontalSpacing(1);
    int ch = context.getResources().getDisplayMetrics().widthPixels;
    int dy = ch / 7;
    // Splits the width left over from integer division. For example, at 1080px: 1080/7=154,
    // 7*154=1078, so the left padding is (1080-1078)/2=1.
    int p = (ch - dy * 7) / 2;
    setPadding(p, 0, 0, 0);
  }
}
