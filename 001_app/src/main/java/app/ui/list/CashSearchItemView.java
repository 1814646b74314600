package app.ui.list;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import com.ixrilor.fenxiao.R;

import k.a.a.e.a;
import k.a.a.e.b;
import k.a.a.e.c_2;

/**
 * A row for the cash search list. The view fields set in a(a) are declared in CustomerAccountRow.
 */
public final class CashSearchItemView extends CustomerAccountRow implements a, b {
	public boolean inflated = false;
	public final c_2 viewInjector = new c_2();

	public CashSearchItemView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		// The static c_2.b is held aside and restored after c_2.a runs with this view. Only the
		// call itself sees this view's injector.
		c_2 boundBus = c_2.b;
		c_2.b = viewInjector;
		c_2.a((b) this);
		c_2.b = boundBus;
	}

	@Override
	public void onFinishInflate() {
		// The guard keeps the layout from being inflated and bound twice when onFinishInflate
		// repeats.
		if(!inflated) {
			inflated = true;
			inflate(getContext(), R.layout.list_item_submit_cash_search, this);
			viewInjector.a((a) this);
		}
		super.onFinishInflate();
	}

	@Override
	public <T extends View> T b(int id) {
		return (T) findViewById(id);
	}

	@Override
	public void a(a finder) {
		this.indexView = finder.b(R.id.lblHH);
		this.customerNameView = finder.b(R.id.lblKHMC);
		this.totalAmountView = finder.b(R.id.lblHJJE);
		this.receivedView = finder.b(R.id.lblSJK);
		this.unreceivedView = finder.b(R.id.lblYSK);
		this.balanceView = finder.b(R.id.lblKHYE);
		this.profitView = finder.b(R.id.lblML);
		this.costView = finder.b(R.id.lblSKFY);
		this.settledView = finder.b(R.id.lblSKJE);
		this.typeNameView = finder.b(R.id.tv_cklxmc);
		// Both the scroll view and the intercept container must exist in the layout, or the base
		// class gets null for them.
		this.horizontalScrollView1 = finder.b(R.id.horizontalScrollView1);
		this.interceptContainer = finder.b(R.id.scroollContainter);

	}
}
