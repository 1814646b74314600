package app.shared.core.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.math.BigDecimal;
import java.math.RoundingMode;

/**
 * 装载进度条（车辆吨位、容积）：标题、已装/上限、百分比、剩余，进度条按已装比例填充。
 * 界面在 TaskProgress_ 中绑定（R.layout.progress_view）。
 */
public class WebPageParams extends LinearLayout {
    public TextView titleView;
    public TextView amountView;
    public TextView percentView;
    public TextView remainView;
    public LinearLayout progressFilled;
    public LinearLayout progressEmpty;
    public LinearLayout progressTrack;
    public TextView noteView;
    public TextView balanceView;
    public TextView footerView;

    public WebPageParams(Context context) {
        super(context);
    }

    public WebPageParams(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public WebPageParams(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * 显示一项装载：上限 max，已装 value，进度条底色 trackColor、已装部分 fillColor，单位 unit。
     */
    public void bind(String title, double max, double value, int trackColor, int fillColor, String unit) {
        double ratio = max > 0 ? Math.min(Math.max(value / max, 0), 1) : (value > 0 ? 1 : 0);
        titleView.setText(title);
        amountView.setText(format(value));
        remainView.setText(format(max));
        noteView.setText(unit);
        percentView.setText(format(max > 0 ? value * 100 / max : 0) + "%");
        double difference = max - value;
        balanceView.setText((difference >= 0 ? "剩余" : "超出") + format(Math.abs(difference)) + unit);
        footerView.setText("上限" + format(max) + unit);
        progressTrack.setBackgroundColor(trackColor);
        progressFilled.setBackgroundColor(fillColor);
        progressEmpty.setBackgroundColor(trackColor);
        LayoutParams filled = (LayoutParams) progressFilled.getLayoutParams();
        filled.width = 0;
        filled.weight = (float) ratio;
        progressFilled.setLayoutParams(filled);
        LayoutParams empty = (LayoutParams) progressEmpty.getLayoutParams();
        empty.width = 0;
        empty.weight = (float) (1 - ratio);
        progressEmpty.setLayoutParams(empty);
    }

    /** 整个面板的底色 */
    public void setPanelColor(int color) {
        setBackgroundColor(color);
    }

    private static String format(double value) {
        return BigDecimal.valueOf(value).setScale(2, RoundingMode.HALF_UP).stripTrailingZeros().toPlainString();
    }
}
