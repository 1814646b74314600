package app.customer.ui;

import f.g.b.t;

import app.net.Settings2;
import app.config.UserSession;
import app.sales.query.SalesQueries;
import app.util.bind.ValueHelper;
import app.util2.ConvertUtils;
import app.util2.DateUtils;
import app.util2.DesUtils;
import app.util2.GuidHelper;

import g.a.c_2;
import g.a.d_2;
import g.a.l.e.a.b;

import java.math.BigDecimal;

public class ReceivableSumFetcher implements d_2<BigDecimal> {
    public void a(c_2<BigDecimal> emitter) {
        t paramlist = new t();
        paramlist.a("ywyid", paramlist.a((Object) UserSession.salesmanGuid.toString()));
        paramlist.a("khid", paramlist.a((Object) GuidHelper.emptyGuid().toString()));
        Settings2 response = ValueHelper.createQuery("api_XSDD_sumJRSFK", DesUtils.encrypt(paramlist.toString(), "CHANGEME"));
        BigDecimal summary;
        if (response.code == 0) {
            summary = ConvertUtils.toBigDecimalOrZero((Object) response.remark);
        } else {
            summary = SalesQueries.queryDailyReceivable(DateUtils.now());
        }
        ((b.a) emitter).a(summary);
        ((b.a) emitter).c();
    }

    public ReceivableSumFetcher(HomeFragment fragment) {
    }
}
