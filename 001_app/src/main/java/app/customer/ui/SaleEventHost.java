package app.customer.ui;

/**
 * Sale screens that host product rows; a row hands its edits to the host's entry handler.
 */
public interface SaleEventHost {

    /** The handler a product row reports its entries to (the sale screens' EntryHandler). */
    interface EntryHandler extends app.sale.fragment2.EntryHandler {
    }
}
