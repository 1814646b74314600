/*
 * Runs a product search for a SalesFragment and emits the resulting Table. The query depends on
 * the fragment's currentType, the UserSession flags and useNewPriceRule. For type 2, each row's
 * ProductName is rewritten in place to append the remaining XSQuantity formatted in three units.
 * Before emitting, the loader checks that the fragment's keyword is still the same String it was
 * created with, so a search overtaken by newer typing completes with no value.
 */
package app.checkout.on;

import app.config.UserSession;
import app.sales.query.SalesQueries;
import app.data.Row;
import app.data.Table;
import app.util2.GuidHelper;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.ObservableEmitter;


public class OrderListLoader implements ObservableOnSubscribe<Table> {

    public final SalesFragment fragment;
    public final String keyword;

    @Override
    public void subscribe(ObservableEmitter<Table> emitter) {
        Table results = null;
        // For type 2 with isDownloadBusy, the warehouse-aware findOrderProducts is used under the
        // new price rule and queryProductsWithDefaults otherwise; both pass the empty GUID as the
        // first argument.
        if (fragment.currentType == 2) {
            if (UserSession.isDownloadBusy) {
                if (fragment.useNewPriceRule) {
                    results = SalesQueries.findOrderProducts(GuidHelper.emptyGuid(), fragment.customer.id, fragment.warehouseId, keyword);
                } else {
                    results = SalesQueries.queryProductsWithDefaults(GuidHelper.emptyGuid(), fragment.customer.id, keyword);
                }

                for (Row row : results.rows) {
                    // Example: ProductName "Tea" with hhbh "A01" becomes "Tea[A01]--剩余" followed
                    // by formatLongQuantityThreeUnits of XSQuantity, using the convert rate, the
                    // big and small unit names and the zjhsbl/zjldw pair.
                    String product = row.getString(row.table.getFieldIndex("ProductName"))
                            + "[" + row.getString(row.table.getFieldIndex("hhbh")) + "]--剩余"
                            + SalesQueries.formatLongQuantityThreeUnits(row.getInt(row.table.getFieldIndex("XSQuantity"))
                            , row.getInt(row.table.getFieldIndex("ProductConvertRate"))
                            , row.getString(row.table.getFieldIndex("ProductBigUnitName"))
                            , row.getString(row.table.getFieldIndex("ProductSmallUnitName"))
                            , row.getInt(row.table.getFieldIndex("zjhsbl"))
                            , row.getString(row.table.getFieldIndex("zjldw")));
                    row.values[row.table.getFieldIndex("ProductName")] = product;
                }

            } else {
                // Otherwise the same suffix is appended, without the bracketed hhbh.
                results = SalesQueries.queryProducts(keyword, fragment.customer.id, UserSession.isSalesmanMode);
                for (Row row : results.rows) {
                    String product = row.getString(row.table.getFieldIndex("ProductName"))
                            + "--剩余"
                            + SalesQueries.formatLongQuantityThreeUnits(row.getInt(row.table.getFieldIndex("XSQuantity"))
                            , row.getInt(row.table.getFieldIndex("ProductConvertRate"))
                            , row.getString(row.table.getFieldIndex("ProductBigUnitName"))
                            , row.getString(row.table.getFieldIndex("ProductSmallUnitName"))
                            , row.getInt(row.table.getFieldIndex("zjhsbl"))
                            , row.getString(row.table.getFieldIndex("zjldw")));
                    row.values[row.table.getFieldIndex("ProductName")] = product;
                }
            }
        } else if (fragment.currentType == 4) {
            // Type 4 searches by customer only; every other type uses searchProducts with the
            // warehouse, the salesman mode and the price-rule flag.
            results = SalesQueries.queryProductsForCustomer(keyword, GuidHelper.emptyGuid(), GuidHelper.emptyGuid(), fragment.customer.id);
        } else {
            results = SalesQueries.searchProducts(keyword, GuidHelper.emptyGuid()
                    , GuidHelper.emptyGuid()
                    , fragment.warehouseId
                    , UserSession.isSalesmanMode, false, fragment.customer.id, fragment.useNewPriceRule);
        }

        // Compares references: the constructor receives the same String object that is stored in
        // fragment.keyword, so a later search that stores a new String makes them differ, and this
        // result is dropped with only onComplete.
        if (fragment.keyword != keyword) {
            emitter.onComplete();
        } else {
            ObservableEmitter<Table> createEmitter = emitter;
            createEmitter.onNext(results);
            createEmitter.onComplete();
        }
    }

    public OrderListLoader(SalesFragment fragment, String filterText) {
        this.fragment = fragment;
        this.keyword = filterText;
    }
}
