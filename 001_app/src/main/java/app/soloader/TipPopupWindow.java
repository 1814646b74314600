/*
 * Popup that inflates a tip layout and keeps its icon, title, description, detail and limit views
 * in public fields for callers to fill. It closes itself when the close icon is tapped. It spans
 * the full width and a third of the display height, takes focus, and responds to touches outside
 * it.
 */
package app.soloader;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.amap.api.navi.R;

public final class TipPopupWindow extends PopupWindow implements View.OnClickListener {
    public ImageView iconView;
    public ImageView closeView;
    public TextView titleView;
    public TextView descView;
    public View detailLayout;
    public TextView limitTimeView;
    public TextView limitDetailView;

    public TipPopupWindow(Context context) {
        final View contentView = ViewInflater.inflate(context, R.layout.amap_navi_lbs_route_foot_layout_tip, null);
        iconView = contentView.findViewById(R.id.navi_sdk_icon_tip_desc);
        titleView = contentView.findViewById(R.id.navi_sdk_text_tip_title);
        descView = contentView.findViewById(R.id.navi_sdk_text_tip_desc);
        detailLayout = contentView.findViewById(R.id.navi_sdk_layout_tip_detail);
        limitTimeView = contentView.findViewById(R.id.navi_sdk_tip_limit_time);
        limitDetailView = contentView.findViewById(R.id.navi_sdk_tip_limit_detail);
        closeView = contentView.findViewById(R.id.navi_sdk_icon_tip_close);
        closeView.setOnClickListener(this);
        setOutsideTouchable(true);
        setContentView(contentView);
        WindowManager windowManager = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
        // Integer division: a display 1920 pixels tall gives a popup 640 pixels tall.
        setHeight(windowManager.getDefaultDisplay().getHeight() / 3);
        setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        setFocusable(true);
        // Color 0 is fully transparent, so only the inflated layout shows.
        setBackgroundDrawable(new ColorDrawable(0));
    }

    @Override
    public final void onClick(View view) {
        dismiss();
    }
}
