/*
 * Holds the DeliveryOrderFragment it was built with, as a ChoiceRowView choice listener.
 */
package app.checkout.on;

import app.ui.list.ChoiceRowView;

public class ParentHolder implements ChoiceRowView.ChoiceListener {
    public final DeliveryOrderFragment owner;

    public ParentHolder(DeliveryOrderFragment owner) {
        this.owner = owner;
    }
}
