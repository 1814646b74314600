/*
 * Builds a product group header row. The constructor registers the view with its own
 * OnViewChangedNotifier. onFinishInflate inflates expandable_group_item_select_product_sale once
 * and fires that notifier. onViewChanged then assigns the name, count, tip and action TextViews of
 * ProductPriceItemView.
 */
package app.ui.list;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.ixrilor.fenxiao.R;

import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

/**
 * 选择产品目录。
 */
public final class SelectProductGroupItem extends ProductPriceItemView implements HasViews, OnViewChangedListener {

	public boolean inflated = false;
	public final OnViewChangedNotifier binder = new OnViewChangedNotifier();

	@Override
	public void onViewChanged(HasViews find) {
		this.nameView = (TextView) find.internalFindViewById(R.id.textProductName);
		this.countView = (TextView) find.internalFindViewById(R.id.textProductNumber);
		this.tipView = (TextView) find.internalFindViewById(R.id.tv_tip);
		this.actionView = (TextView) find.internalFindViewById(R.id.tv_Expandable);
	}

	@SuppressWarnings("unchecked")
	@Override
	public <T extends View> T internalFindViewById(int id) {
		return (T) this.findViewById(id);
	}

	@Override
	public void onFinishInflate() {
		// The flag makes repeated onFinishInflate calls skip inflation, so the layout is added
		// only once.
		if (!this.inflated) {
			this.inflated = true;
			SelectProductGroupItem.inflate(this.getContext(), R.layout.expandable_group_item_select_product_sale, this);
			this.binder.notifyViewChanged(this);
		}
		super.onFinishInflate();
	}

	/**
	 * 产品目录界面。
	 */
	public SelectProductGroupItem(Context context) {
		super(context);
		// This view's binder is current only during registration; the previous notifier is
		// restored afterwards.
		OnViewChangedNotifier current = OnViewChangedNotifier.replaceNotifier(this.binder);
		OnViewChangedNotifier.registerOnViewChangedListener(this);
		OnViewChangedNotifier.replaceNotifier(current);
	}

}
