/*
 * Supplies the seven weekday labels for the header row above the day grid, starting on Sunday to
 * match DateAdapter's Sunday-first layout. Each getView call builds a new TextView instead of
 * reusing convertView.
 */
package calendar;

import androidx.core.content.ContextCompat;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.TextView;

public class WeekdayHeaderAdapter extends BaseAdapter {
  /**
   * Index 0 is Sunday and index 6 is Saturday, and getView relies on this order for the weekend
   * colour.
   */
  public final String[] weekdayNames = {"日", "一", "二", "三", "四", "五", "六"};
  public Context context;

  public WeekdayHeaderAdapter(Context context) {
    this.context = context;
  }

  @Override
  public int getCount() {
    return this.weekdayNames.length;
  }

  @Override
  public Object getItem(int position) {
    return this.weekdayNames[position];
  }

  @Override
  public long getItemId(int position) {
    return position;
  }

  @Override public View getView(int position, View convertView, ViewGroup parent) {
    TextView cellView = new TextView(this.context);
    cellView.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT,
        AbsListView.LayoutParams.MATCH_PARENT));
    cellView.setPadding(0, 0, 0, 0);
    cellView.setGravity(Gravity.CENTER);
    cellView.setFocusable(false);
    // Colour 0 is fully transparent, so the grid's background shows through.
    cellView.setBackgroundColor(0);
    // The weekend columns, positions 0 and 6, get the title colour, and the other five get the
    // weekday colour.
    if (position == 6 || position == 0) {
      cellView.setTextColor(ContextCompat.getColor(context, ColorRes.date_calendar_title_background));
    } else {
      cellView.setTextColor(ContextCompat.getColor(context, ColorRes.date_calendar_week_background));
    }
    cellView.setText(String.valueOf(("" + weekdayNames[position])));
    return cellView;
  }
}
