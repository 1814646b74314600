/*
 * Click handler that pops the current fragment off the stack of the owning
 * CollectMoneyDetailFragment's activity, passing true, an empty string and true.
 */
package app.receipt.ui;

import android.view.View;

public final class HeaderBackClickListener implements View.OnClickListener {

    private final CollectMoneyDetailFragment owner;

    public HeaderBackClickListener(CollectMoneyDetailFragment owner) {
        this.owner = owner;
    }

    @Override
    final public void onClick(View v) {
        owner.activity.popFragment(true, "", true);
    }

}
