package app.ui.list;

import app.adapter.EmptyableListAdapter;

/**
 * Keeps the owning ShipmentPlanView for state callbacks.
 */
public class ItemClickHolder implements EmptyableListAdapter.PlanListener {
	
	public final ShipmentPlanView shipment;

	public ItemClickHolder(ShipmentPlanView shipmentPlanView) {
		shipment = shipmentPlanView;
	}
	
	
}
