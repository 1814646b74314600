/*
 * Holds the ShipmentPlanView that owns it and serves as that view's
 * EmptyableListAdapter.PlanListener. It declares no methods of its own.
 */
package app.ui.list;

import app.adapter.EmptyableListAdapter;

public class ItemClickHolder implements EmptyableListAdapter.PlanListener {
	
	public final ShipmentPlanView owner;

	public ItemClickHolder(ShipmentPlanView shipmentPlanView) {
		owner = shipmentPlanView;
	}
	
	
}
