/*
 * Runs as the source of an RxJava Observable that fetches one page of data for a cppc code and
 * customer from the server and emits it as a single Table. The request body is a one-element JSON
 * list, encrypted with DesUtils before it is sent. The page number is read from the owning
 * fragment's selectedCategoryIndex when subscribe runs, so each subscription uses the fragment's
 * selection at that moment.
 */
package app.customer.ui;

import d.t.JsonUtil;

import app.data.Table;
import app.net.Settings2;
import app.sales.query.ArchiveDownloader;
import app.util2.DesUtils;

import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

public class CppcPageFetcher implements ObservableOnSubscribe<Table> {
    public final ProductSearchFragment fragment;
    public final String cppcCode;
    public final UUID customerId;

    public void subscribe(ObservableEmitter<Table> emitter) throws Exception {
        List<Object> paramList = new ArrayList<>();
        HashMap<String, String> param = new HashMap<>();
        param.put("cppc", cppcCode);
        param.put("cpid", customerId.toString());
        // The index is sent as a decimal string, so an index of 3 goes out as "3".
        param.put("pageIndex", "" + fragment.selectedCategoryIndex);
        paramList.add(param);
        String paramStr = JsonUtil.toJson(paramList);
        paramStr = DesUtils.encrypt(paramStr, DesUtils.KEY);
        ArchiveDownloader manager = new ArchiveDownloader();
        Settings2 settings = manager.requestWithTimeout("query_cppc_page_list", paramStr);
        // A zero code emits exactly one Table, the response's first table, and then completes. Any
        // other code goes to onError, with the response's name field as the message.
        if (settings.code == 0) {
            Table table = settings.source.getTable(0);
            emitter.onNext(table);
            emitter.onComplete();
        } else {
            Throwable paramThrowable = new Throwable(settings.name);
            emitter.onError(paramThrowable);
        }
    }

    public CppcPageFetcher(ProductSearchFragment fm, String cppcCode, UUID customerId) {
        this.fragment = fm;
        this.cppcCode = cppcCode;
        this.customerId = customerId;
    }
}
