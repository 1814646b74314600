package app.ui.list;

import app.adapter.ItemCallbacks;

// Plan callback bound to the delivery item editor that owns it
public class OwnerHolder implements ItemCallbacks.PlanListener {
    /**
     * Editor that receives the plan callbacks.
     */
    public final DeliveryItemEditor owner;

    public OwnerHolder(DeliveryItemEditor deliveryItemEditor) {
        owner = deliveryItemEditor;
    }
}
