/*
 * A LinearLayout that inflates view_horizontal_chart into itself and exposes that layout's name
 * label and bar view as public fields.
 */
package app.dialog;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixrilor.fenxiao.R;

public class HorizontalChartView extends LinearLayout {
    public TextView nameView;
    public View barView;

    public HorizontalChartView(Context context) {
        super(context);
        // attachToRoot true makes the inflated views children of this layout, which is why
        // findViewById below can find them.
        LayoutInflater.from(context).inflate(R.layout.view_horizontal_chart, this, true);
        nameView = (TextView) findViewById(R.id.textView_horizontalChart_name);
        barView = findViewById(R.id.view_horizontalChart_bar);
    }
}
