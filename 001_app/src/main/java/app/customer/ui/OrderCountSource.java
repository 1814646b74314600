package app.customer.ui;

import f.g.b.t;

import app.config.LoginSession;
import app.net.Settings2;
import app.sales.query.SalesQueries;
import app.util.bind.ValueHelper;
import app.util2.DateUtils;
import app.util2.DesUtils;
import app.util2.NumberUtils;

import g.a.c_2;
import g.a.d_2;

public class OrderCountSource implements d_2<Integer> {
    @Override
    public void a(c_2<Integer> emitter) {
        t params = new t();
        params.a("ywyid", params.a((Object) LoginSession.salesmanId.toString()));
        Settings2 result = ValueHelper.callService("api_XSDD_countJRKHBFJS", DesUtils.encrypt(params.toString(), "DES_KEY_PLACEHOLDER"));
        // Falls back to the locally stored count when the server request fails
        Integer count = result.code == 0 ? NumberUtils.toInteger(result.content) : SalesQueries.countVisits(DateUtils.now(), DateUtils.addDays(DateUtils.now(), 1));
        emitter.a(count);
        emitter.c();
    }

    public OrderCountSource(CustomerVisitFragment fragment) {}
}
