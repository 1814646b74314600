/*
 * Copies the remaining amount shown on the return page into its cash amount field when that amount
 * is clicked.
 */
package app.receipt.ui;

import android.view.View;

public class AgreementClickFiller implements View.OnClickListener {
    public final ReturnFragment fragment;

    @Override
    public void onClick(View view) {
        fragment.cashAmountEdit.setText(fragment.remainingAmountView.getText().toString());
    }

    public AgreementClickFiller(ReturnFragment fragment) {
        super();
        this.fragment = fragment;
    }
}
