/*
 * Click listener that rewinds the owning StockFragment's print position to zero and prints its
 * stock again from the start.
 */
package app.customer.ui;

import android.view.View;

public class PageResetClickListener implements View.OnClickListener {
	public final StockFragment owner;

	public PageResetClickListener(StockFragment owner) {
		this.owner = owner;
	}

	@Override
	public void onClick(View v) {
		StockFragment owner = this.owner;
		owner.printIndex = 0;
		owner.printMyStock();
	}
}
