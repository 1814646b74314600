/*
 * Builds a nine-cell grid item over ProductStockItem. Once inflated, it fills the inherited title,
 * icon, background, bottom title, flag and quantity views by id and turns taps into click codes.
 * Taps on the background layout send code 0 and taps on the search area send code 1, both through
 * item.dispatchClick with item itself as the first argument.
 */
package app.ui.list;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixrilor.android.control.SingleLineZoomTextView;
import com.ixrilor.android.control.StatisticsQuantityView;
import com.ixrilor.fenxiao.R;

import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class NineMoveGridItem extends ProductStockItem
        implements HasViews, OnViewChangedListener {

    public boolean inflated = false;
    public final OnViewChangedNotifier binder = new OnViewChangedNotifier();

    public NineMoveGridItem(Context context, AttributeSet attributeSet, int defStyle) {
        super(context, attributeSet, defStyle);
        // Registers this item with its own binder without replacing the notifier that is current
        // for other views.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(this.binder);
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        this.titleView = (TextView)hasViews.internalFindViewById(R.id.tvListItem);
        this.iconView = (ImageView)hasViews.internalFindViewById(R.id.ivListItem);
        this.backgroundLayout = (LinearLayout)hasViews.internalFindViewById(R.id.framelayout);
        this.bottomTitleView = (SingleLineZoomTextView)hasViews.internalFindViewById(R.id.tvInfo);
        this.flagView = (ImageView)hasViews.internalFindViewById(R.id.igRed);
        this.quantityView = (StatisticsQuantityView)hasViews.internalFindViewById(R.id.statisticsQuantity);
        // The search area is kept only in a local, because it is needed just to attach its click
        // listener.
        View searchLayout = hasViews.internalFindViewById(R.id.llSearch);

        // A listener is attached only when its view exists in the layout. It reads item at tap
        // time, so it uses whatever item is bound when tapped, not the one bound at inflation.
        if (this.backgroundLayout != null) {
            this.backgroundLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    NineMoveGridItem.this.item.dispatchClick(NineMoveGridItem.this.item, 0);
                }
            });
        }

        if (searchLayout != null) {
            searchLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    NineMoveGridItem.this.item.dispatchClick(NineMoveGridItem.this.item, 1);
                }
            });
        }
    }

    @Override
    public <T extends View> T internalFindViewById(int resId) {
        return this.findViewById(resId);
    }

    @Override
    public void onFinishInflate() {
        if (!inflated) {
            // Inflation runs once; the flag is set first so a second onFinishInflate only reaches
            // the super call.
            inflated = true;
            LinearLayout.inflate(this.getContext(), R.layout.list_item_nine_move_grid, this);
            this.binder.notifyViewChanged(this);
        }
        super.onFinishInflate();
    }
}
