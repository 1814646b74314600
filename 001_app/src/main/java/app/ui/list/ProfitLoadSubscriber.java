package app.ui.list;

import app.adapter.display.cash.ItemListener;
import app.sales.query.SalesQueries;
import app.util2.UiHelper;

import g.a.f_2;
import g.a.i.b;

import java.util.List;

/**
 * Receives the cash-return plan list and hands it to the shared ItemListener instance, then
 * refreshes that listener's callback.
 */
public class ProfitLoadSubscriber implements f_2 {

    public final SelectorView owner;

    public ProfitLoadSubscriber(SelectorView owner) {
        this.owner = owner;
    }

    @Override
    public void a(b d) {
    }

    @Override
    public void b(Object subObj12) {
        List subObj = (List) subObj12;
        ItemListener d = ItemListener.instance;
        d.items = subObj;
        d.callback.refresh();
    }

    /**
     * Load failures are logged with the exception message and reported to the user in a toast; the
     * list is left as it was.
     */
    @Override
    public void a(Throwable e) {
        SalesQueries.writeLog("加载陈列协议现金返还计划出错", e.getMessage());

        UiHelper.showToast("加载陈列协议现金返还计划出错！");

    }

    @Override
    public void a() {

    }
}
