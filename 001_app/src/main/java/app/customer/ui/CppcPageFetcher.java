package app.customer.ui;

import d.t.b0;

import app.data.Table;
import app.net.Settings2;
import app.sales.query.ArchiveDownloader;
import app.util2.DesUtils;

import g.a.c_2;
import g.a.d_2;
import g.a.l.e.a.b;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

public class CppcPageFetcher implements d_2<Table> {
    public final ProductSearchFragment fragment;
    public final String cppcCode;
    public final UUID customerId;

    public void a(c_2<Table> emitter) {
        List<Object> paramList = new ArrayList<>();
        HashMap<String, String> param = new HashMap<>();
        param.put("cppc", cppcCode);
        param.put("cpid", customerId.toString());
        param.put("pageIndex", "" + fragment.selectedCategoryIndex);
        paramList.add(param);
        String paramStr = b0.a(paramList);
        paramStr = DesUtils.encrypt(paramStr, "CHANGEME");
        ArchiveDownloader manager = new ArchiveDownloader();
        Settings2 settings = manager.requestWithTimeout("query_cppc_page_list", paramStr);
        if (settings.code == 0) {
            Table table = settings.source.getTable(0);
            ((b.a) emitter).a(table);
            ((b.a) emitter).c();
        } else {
            Throwable paramThrowable = new Throwable(settings.name);
            ((b.a) emitter).a(paramThrowable);
        }
    }

    public CppcPageFetcher(ProductSearchFragment fm, String cppcCode, UUID customerId) {
        this.fragment = fm;
        this.cppcCode = cppcCode;
        this.customerId = customerId;
    }
}
