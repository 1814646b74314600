/*
 * Loads the product table for one keyword on the subscribing thread and emits it, unless a newer
 * keyword has replaced it in the meantime. Which query runs depends on the host's order type, the
 * paused session flag and useDetailQuery. For order type 2, each row's ProductName is rewritten in
 * place before the table is emitted. SearchQueryWatcher creates one of these for each non-empty
 * keyword, and ProductLoadObserver receives the result.
 */
package app.sales.order;

import app.util.bind.ValueHelper;
import app.config.UserSession;
import app.data.Row;
import app.data.Table;
import app.sales.query.SalesQueries;
import app.util2.GuidHelper;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.ObservableEmitter;


public class ProductDataSource implements ObservableOnSubscribe<Table> {
    public final SalesOrderFragment host;
    public final String keyword;

    public ProductDataSource(SalesOrderFragment host, String keyword) {
        this.host = host;
        this.keyword = keyword;
    }

    @Override
    public void subscribe(ObservableEmitter<Table> emitter) {
        int orderType = host.orderType;
        Table table;

        // Order type 2 with a paused session runs a brand or stock query, then sets ProductName to
        // the string returned after sb is built from ProductName, hhbh and the bracket strings.
        if (orderType == 2) {
            if (UserSession.isPaused) {
                if (host.useDetailQuery)
                    table = SalesQueries.getProductsByBrand(host.selectedId, GuidHelper.emptyGuid(), host.customer.id, host.warehouseId);
                else
                    table = SalesQueries.queryStockProducts(GuidHelper.emptyGuid(), GuidHelper.emptyGuid(), GuidHelper.emptyGuid(), host.customer.id, keyword);

                for (Row row : table.rows) {
                    StringBuilder sb = new StringBuilder();
                    ValueHelper.appendFieldWithSuffix(row.table, "ProductName", row, sb, "[");
                    String code = ValueHelper.appendFieldSuffixReturn(row.table, "hhbh", row, sb, "]");
                    row.values[row.table.getFieldIndex("ProductName")] = code;
                }
            } else {
                // Order type 2 without a pause runs a keyword search. Each name becomes
                // ProductName plus the literal suffix, followed by XSQuantity formatted with the
                // two conversion fields and the three unit names.
                if (host.useDetailQuery)
                    table = SalesQueries.searchProducts(keyword, host.customer.id);
                else
                    table = SalesQueries.findProductsByKeyword(keyword, host.customer.id);

                for (Row row : table.rows) {
                    StringBuilder sb = new StringBuilder();
                    ValueHelper.appendFieldWithSuffix(row.table, "ProductName", row, sb, "--剩余");
                    sb.append(SalesQueries.formatQuantityThreeUnits(
                            row.getInt(row.table.getFieldIndex("XSQuantity")),
                            row.getInt(row.table.getFieldIndex("ProductConvertRate")),
                            row.getInt(row.table.getFieldIndex("zjhsbl")),
                            row.getString(row.table.getFieldIndex("ProductBigUnitName")),
                            row.getString(row.table.getFieldIndex("zjldw")),
                            row.getString(row.table.getFieldIndex("ProductSmallUnitName"))
                    ));
                    String name = sb.toString();
                    row.values[row.table.getFieldIndex("ProductName")] = name;
                }
            }
        } else if (host.useDetailQuery && orderType != 4) {
            table = SalesQueries.queryCustomerProducts(
                    keyword,
                    GuidHelper.emptyGuid(),
                    GuidHelper.emptyGuid(),
                    false,
                    GuidHelper.emptyGuid(),
                    host.customer.id
            );
        } else {
            table = SalesQueries.queryCustomerProducts(
                    keyword,
                    GuidHelper.emptyGuid(),
                    GuidHelper.emptyGuid(),
                    false,
                    GuidHelper.emptyGuid(),
                    host.customer.id
            );
        }

        // keyword and sortRuleName are the same String object when the watcher starts this load,
        // so the identity check fails only once sortRuleName has been reassigned. The stale result
        // then completes without any onNext.
        String current = host.sortRuleName;
        ObservableEmitter<Table> target = emitter;
        // a newer keyword has been typed meanwhile: drop this result
        if (current != keyword) {
            target.onComplete();
            return;
        }

        // The table is emitted before completion; the observer acts only on onNext.
        target.onNext(table);
        target.onComplete();
    }
}
