/*
 * Binds a customer-account list row to the list_item_submit_cash_search layout. The constructor
 * registers the view with its own notifier. onFinishInflate then inflates the layout once and
 * fires that notifier, which calls back onViewChanged to fill the inherited view fields from the
 * inflated children. Every lookup goes through internalFindViewById, so an id missing from the
 * layout leaves its field null.
 */
package app.ui.list;

import org.androidannotations.api.view.OnViewChangedNotifier;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.HasViews;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import com.ixrilor.fenxiao.R;


public final class CashSearchItemView extends CustomerAccountRow implements HasViews, OnViewChangedListener {
	/**
	 * Set on the first onFinishInflate, so a second call neither re-inflates the layout nor
	 * rebinds the fields.
	 */
	public boolean inflated = false;
	public final OnViewChangedNotifier viewInjector = new OnViewChangedNotifier();

	public CashSearchItemView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		// The static current notifier is held aside and restored after registerOnViewChangedListener runs with this view. Only the
		// call itself sees this view's injector.
		OnViewChangedNotifier boundBus = OnViewChangedNotifier.replaceNotifier(viewInjector);
		OnViewChangedNotifier.registerOnViewChangedListener((OnViewChangedListener) this);
		OnViewChangedNotifier.replaceNotifier(boundBus);
	}

	@Override
	public void onFinishInflate() {
		if(!inflated) {
			inflated = true;
			inflate(getContext(), R.layout.list_item_submit_cash_search, this);
			// Runs onViewChanged on this view now that the children exist; firing it before
			// inflate would leave every lookup returning null.
			viewInjector.notifyViewChanged((HasViews) this);
		}
		super.onFinishInflate();
	}

	@Override
	public <T extends View> T internalFindViewById(int id) {
		// Unchecked cast: the caller's target type decides T, so a mismatch shows up as a
		// ClassCastException where the result is assigned.
		return (T) findViewById(id);
	}

	@Override
	public void onViewChanged(HasViews finder) {
		this.indexView = finder.internalFindViewById(R.id.lblHH);
		this.customerNameView = finder.internalFindViewById(R.id.lblKHMC);
		this.totalAmountView = finder.internalFindViewById(R.id.lblHJJE);
		this.receivedView = finder.internalFindViewById(R.id.lblSJK);
		this.unreceivedView = finder.internalFindViewById(R.id.lblYSK);
		this.balanceView = finder.internalFindViewById(R.id.lblKHYE);
		this.profitView = finder.internalFindViewById(R.id.lblML);
		this.costView = finder.internalFindViewById(R.id.lblSKFY);
		this.settledView = finder.internalFindViewById(R.id.lblSKJE);
		this.typeNameView = finder.internalFindViewById(R.id.tv_cklxmc);
		this.horizontalScrollView1 = finder.internalFindViewById(R.id.horizontalScrollView1);
		this.interceptContainer = finder.internalFindViewById(R.id.scroollContainter);

	}
}
