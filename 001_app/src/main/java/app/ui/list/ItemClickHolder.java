package app.ui.list;

import app.adapter.ShipmentPlanAdapter;

/**
 * Keeps the owning ShipmentPlanView for state callbacks.
 */
public class ItemClickHolder implements ShipmentPlanAdapter.StateListener {
	
	public final ShipmentPlanView shipment;

	public ItemClickHolder(ShipmentPlanView shipmentPlanView) {
		shipment = shipmentPlanView;
	}
	
	
}
