package app.checkout.on;

import app.sales.client.config.AppConfig;
import app.sales.client.query.ProductQueries;
import app.data.Row;
import app.data.Table;
import app.sales.common.util.UuidUtil;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.ObservableEmitter;


/**
 * Search source for the sales fragment. Type 2 searches stock, type 4 searches orders, and all
 * other types search products.
 */
public class OrderListLoader implements ObservableOnSubscribe<Table> {

    public final SalesFragment fragment;
    public final String keyword;

    @Override
    public void subscribe(ObservableEmitter<Table> emitter) {
        Table results = null;
        if (fragment.currentType == 2) {
            if (AppConfig.useExtendedQuery) {
                if (fragment.useNewPriceRule) {
                    results = ProductQueries.searchByWarehouse(UuidUtil.empty(), fragment.customer.name, fragment.warehouseId, keyword);
                } else {
                    results = ProductQueries.searchByCustomer(UuidUtil.empty(), fragment.customer.name, keyword);
                }

                // Each product name is rewritten to show the remaining quantity in big, middle and
                // small units. The extended query also adds the hhbh code in brackets.
                for (Row row : results.rows) {
                    String product = row.getString(row.table.columnIndex("ProductName"))
                            + "[" + row.getString(row.table.columnIndex("hhbh")) + "]--剩余"
                            + ProductQueries.formatQuantityWithUnits(row.getInt(row.table.columnIndex("XSQuantity"))
                            , row.getInt(row.table.columnIndex("ProductConvertRate"))
                            , row.getString(row.table.columnIndex("ProductBigUnitName"))
                            , row.getString(row.table.columnIndex("ProductSmallUnitName"))
                            , row.getInt(row.table.columnIndex("zjhsbl"))
                            , row.getString(row.table.columnIndex("zjldw")));
                    row.values[row.table.columnIndex("ProductName")] = product;
                }

            } else {
                results = ProductQueries.searchStock(keyword, fragment.customer.name, AppConfig.currentOption);
                for (Row row : results.rows) {
                    String product = row.getString(row.table.columnIndex("ProductName"))
                            + "--剩余"
                            + ProductQueries.formatQuantityWithUnits(row.getInt(row.table.columnIndex("XSQuantity"))
                            , row.getInt(row.table.columnIndex("ProductConvertRate"))
                            , row.getString(row.table.columnIndex("ProductBigUnitName"))
                            , row.getString(row.table.columnIndex("ProductSmallUnitName"))
                            , row.getInt(row.table.columnIndex("zjhsbl"))
                            , row.getString(row.table.columnIndex("zjldw")));
                    row.values[row.table.columnIndex("ProductName")] = product;
                }
            }
        } else if (fragment.currentType == 4) {
            results = ProductQueries.searchOrders(keyword, UuidUtil.empty(), UuidUtil.empty(), fragment.customer.name);
        } else {
            results = ProductQueries.searchProducts(keyword, UuidUtil.empty()
                    , UuidUtil.empty()
                    , fragment.warehouseId
                    , AppConfig.currentOption, false, fragment.customer.name, fragment.useNewPriceRule);
        }

        // This compares references, not text, so only the newest search string's result is
        // emitted. Older searches complete with no value, so late results cannot overwrite newer
        // ones.
        if (fragment.filterText != keyword) {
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
