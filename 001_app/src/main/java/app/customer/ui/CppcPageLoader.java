/*
 * Requests one page of records for the fragment's product and emits the result as a single Table.
 * It builds a one-element list holding a parameter map, serializes it to JSON, encrypts it with
 * DesUtils.KEY and sends it as "query_cppc_page_list". On code 0 it trims the first returned table
 * to four rows, emits it and completes; any other code ends the stream with an error.
 */
package app.customer.ui;

import app.data.Table;
import app.net.Settings2;
import app.sales.query.ArchiveDownloader;
import app.util2.DesUtils;

import d.t.JsonUtil;

import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;

import java.util.ArrayList;
import java.util.HashMap;

public class CppcPageLoader implements ObservableOnSubscribe<Table> {
    public final ProductImageFragment2 fragment;

    @Override
    public void subscribe(ObservableEmitter<Table> sourceEmitter) throws Exception {
        ArchiveDownloader downloader = new ArchiveDownloader();
        ArrayList list = new ArrayList<>();
        HashMap map = new HashMap<>();
        map.put("cppc", "");
        // Needs fragment.product and its productId to be set before subscription, because
        // toString() is called on them here.
        map.put("cpid", fragment.product.productId.toString());
        map.put("pageIndex", "1");
        list.add(map);
        Settings2 response = downloader.requestWithTimeout("query_cppc_page_list", DesUtils.encrypt(JsonUtil.toJson(list), DesUtils.KEY));
        if (response.code == 0) {
            Table table = response.source.getTable(0);
            // keep only the first four rows
            while (table.getRowCount() > 4) {
                table.removeRow(table.getRowCount() - 1);
            }
            sourceEmitter.onNext(table);
            sourceEmitter.onComplete();
            return;
        }
        // The error message comes from response.name.
        sourceEmitter.onError(new Throwable(response.name));
    }

    public CppcPageLoader(ProductImageFragment2 productImageFragment2) {
        this.fragment = productImageFragment2;
    }
}
