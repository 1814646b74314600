/*
 * List row view that inflates its own layout and binds the three text views it inherits from
 * PromotionItemView9 through the AndroidAnnotations view-changed notifier. The constructor
 * registers this view as a listener on its own injector. onFinishInflate inflates
 * list_item_asset_category_two once and then notifies the injector, which calls onViewChanged to
 * look up the views by id.
 */
package app.ui.list;

import org.androidannotations.api.view.OnViewChangedNotifier;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.HasViews;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import com.ixrilor.fenxiao.R;


 public final class AssetCategoryTwoView extends PromotionItemView9
        implements HasViews, OnViewChangedListener
    {

        public AssetCategoryTwoView(Context context, AttributeSet attrs, int defStyleAttr) {
            super(context, attrs, defStyleAttr);
            // Swaps in this view's injector so that the registration below lands on it, then puts
            // the previous notifier back.
            OnViewChangedNotifier previousBinder = OnViewChangedNotifier.replaceNotifier(this.injector);
            OnViewChangedNotifier.registerOnViewChangedListener((OnViewChangedListener) this);
            OnViewChangedNotifier.replaceNotifier(previousBinder);
        }

        @Override
        public void onViewChanged(HasViews finder)
        {
            // The ids must exist in list_item_asset_category_two, or these fields stay null.
            this.nameText = (TextView)finder.internalFindViewById(R.id.asset_categoryTwo_productName);
            this.countText = (TextView)finder.internalFindViewById(R.id.asset_categoryTwo_productNumber);
            this.tipText = (TextView)finder.internalFindViewById(R.id.asset_categoryTwo_tip);
        }

        @Override
        public <T extends View> T internalFindViewById(int id) {
            return (T) this.findViewById(id);
        }

        @Override
        public void onFinishInflate()
        {
            // The inflated flag makes inflation and view binding run at most once per instance,
            // even if onFinishInflate is called again.
            if (!this.inflated) {
                this.inflated = true;
                inflate(this.getContext(), R.layout.list_item_asset_category_two, this);
                this.injector.notifyViewChanged((HasViews) this);
            }
            super.onFinishInflate();
        }

        public boolean inflated = false;
        /**
         * Field initialisers run after super() and before the constructor body, so this is already
         * non-null when the constructor passes it to replaceNotifier.
         */
        public final OnViewChangedNotifier injector = new OnViewChangedNotifier();
    }
