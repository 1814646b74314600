/*
 * Inflates list_item_nine_grid_new into this GridItemView once and binds its title, icon, color
 * bar, subtitle and arrow views. The constructor registers this view on its own notifier. The
 * first onFinishInflate inflates the layout and notifies, which runs onViewChanged. That method
 * finds the views and attaches click handlers that forward taps to the bound item's dispatchClick,
 * with 0 for the color bar and 1 for the search area.
 */
package app.ui.list;

import org.androidannotations.api.view.OnViewChangedNotifier;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.HasViews;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixrilor.android.control.SingleLineZoomTextView;
import com.ixrilor.fenxiao.R;


public final class NineGridItemView extends GridItemView
        implements HasViews, OnViewChangedListener  {
    public boolean initialized = false;
    public final OnViewChangedNotifier binder = new OnViewChangedNotifier();

    public NineGridItemView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // 临时替换当前通知器,注册本视图后再还原
        OnViewChangedNotifier __binder = OnViewChangedNotifier.replaceNotifier(binder);
        OnViewChangedNotifier.registerOnViewChangedListener((OnViewChangedListener) this);
        OnViewChangedNotifier.replaceNotifier(__binder);
    }

    @Override
    public <T extends View> T internalFindViewById(int id) {
        return findViewById(id);
    }

    @Override
    public void onFinishInflate() {
        // The guard ensures the layout is inflated and bound only once, even if onFinishInflate is
        // called again.
        if (!initialized) {
            initialized = true;
            inflate(this.getContext(), R.layout.list_item_nine_grid_new, this);
            binder.notifyViewChanged((HasViews) this);
        }
        super.onFinishInflate();
    }

    @Override
    public void onViewChanged(HasViews source) {
        titleView = ((TextView) source.internalFindViewById(R.id.tvListItem));
        iconView = ((ImageView) source.internalFindViewById(R.id.ivListItem));
        colorBar = ((LinearLayout) source.internalFindViewById(R.id.framelayout));
        subtitleView = ((SingleLineZoomTextView) source.internalFindViewById(R.id.tvInfo));
        arrowView = ((ImageView) source.internalFindViewById(R.id.igRed));
        // llSearch is held only long enough to attach its click handler and is not kept as a
        // field.
        View llSearch = source.internalFindViewById(R.id.llSearch);
        //SetOnClickListeners
        if(colorBar != null){
            colorBar.setOnClickListener(new OnClickListener(){
                @Override
                public void onClick(View v) {
                    // item is read when the tap happens, so the handler always acts on whatever
                    // item is bound at that moment. The index 0 separates this target from the
                    // search area's 1.
                    item.dispatchClick(item, 0);
                }
            });
        }
        if(llSearch != null){
            llSearch.setOnClickListener(new OnClickListener(){
                @Override
                public void onClick(View v) {
                    item.dispatchClick(item, 1);
                }
            });
        }
    }
}
