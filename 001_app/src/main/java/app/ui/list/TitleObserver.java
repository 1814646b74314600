package app.ui.list;

import g.a.f_2;
import g.a.i.b;

public class TitleObserver implements f_2 {
    public final SaleRowEditor2 host;

    public TitleObserver(SaleRowEditor2 saleRowEditor2) {
        this.host = saleRowEditor2;
    }

    @Override
    public void a(b disposable) {

    }

    @Override
    public void b(Object o) {
        // Each value is expected to be a String; any other type throws a ClassCastException here.
        String s = (String) o;
        // Errors, completion and subscription are ignored, so the text only changes on each
        // emitted value.
        host.messageView.setText(s);
    }

    @Override
    public void a(Throwable e) {

    }

    @Override
    public void a() {

    }
}
