package app.checkout.on;

import app.sales.client.widget.SearchPopup;

/**
 * Puts the picked search suggestion into the search box, which fires the box's change listeners.
 */
public class SearchTextCallback implements SearchPopup.OnTextPickedListener {

    public final SalesFragment owner;

    @Override
    public void onTextPicked(String text) {
        owner.searchEdit.setText(text);
    }

    public SearchTextCallback(SalesFragment owner) {
        this.owner = owner;
    }
}
