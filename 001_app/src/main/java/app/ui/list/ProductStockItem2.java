/*
 * Builds a stock row view and connects its layout to the TextView fields inherited from
 * StockDetailItemView. The constructor registers the view with its own OnViewChangedNotifier.
 * onFinishInflate inflates list_item_stock_manage into the view once and fires that notifier.
 * onViewChanged then looks up each child by id and stores it, so the fields are set only after
 * inflation.
 */
package app.ui.list;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import com.ixrilor.fenxiao.R;

import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class ProductStockItem2 extends StockDetailItemView implements HasViews, OnViewChangedListener {

	/**
	 * Guards against inflating twice, because onFinishInflate can be called both by the framework
	 * and by hand.
	 */
	public boolean inflated = false;
	public final OnViewChangedNotifier binder = new OnViewChangedNotifier();

	@SuppressWarnings("unchecked")
	@Override
	public <T extends View> T internalFindViewById(int id) {
		return (T) this.findViewById(id);
	}

	@Override
	public void onViewChanged(HasViews find) {
		// An id missing from the layout leaves its field null rather than failing here.
		this.unitView = (TextView) find.internalFindViewById(R.id.tv_hh);
		this.productNameView = (TextView) find.internalFindViewById(R.id.tv_cpmc);
		this.dateView = (TextView) find.internalFindViewById(R.id.tv_scrq);
		this.stockView = (TextView) find.internalFindViewById(R.id.tv_dq);
		this.soldView = (TextView) find.internalFindViewById(R.id.tv_zr);
		this.inStockView = (TextView) find.internalFindViewById(R.id.tv_jr);
		this.outStockView = (TextView) find.internalFindViewById(R.id.tv_jc);
		this.transferView = (TextView) find.internalFindViewById(R.id.tv_tz);
		this.transferUnitView = (TextView) find.internalFindViewById(R.id.tv_dj);
		this.profitView = (TextView) find.internalFindViewById(R.id.tv_price);
		this.totalView = (TextView) find.internalFindViewById(R.id.tv_je);
		this.priceTypeView = (TextView) find.internalFindViewById(R.id.tv_price_type);
		this.profitTextView = (TextView) find.internalFindViewById(R.id.tv_ywycbj);
		this.marginView = (TextView) find.internalFindViewById(R.id.tv_ywycbje);
	}

	@Override
	public void onFinishInflate() {
		if (!this.inflated) {
			this.inflated = true;
			ProductStockItem2.inflate(this.getContext(), R.layout.list_item_stock_manage, this);
			this.binder.notifyViewChanged(this);
		}
		// The parent's onFinishInflate still runs on every call, even when the layout was already
		// inflated.
		super.onFinishInflate();
	}

	/**
	 * 业代进销存（行）
	 */
	public ProductStockItem2(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		// Makes this view's binder the current notifier only while registering, then restores the
		// previous one, so other views being built do not receive this listener.
		OnViewChangedNotifier old = OnViewChangedNotifier.replaceNotifier(this.binder);
		OnViewChangedNotifier.registerOnViewChangedListener(this);
		OnViewChangedNotifier.replaceNotifier(old);
	}
}
