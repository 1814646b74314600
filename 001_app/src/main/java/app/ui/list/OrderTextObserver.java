package app.ui.list;

import g.a.f_2;
import g.a.i.b;

/**
 * Observer that pushes each emitted value into the presenter's status text.
 */
public class OrderTextObserver implements f_2 {
    public final SaleRowView7 presenter;

    public OrderTextObserver(SaleRowView7 Presenter7) {
        super();
        presenter = Presenter7;
    }

    @Override
    public void a(b d) {
    }

    @Override
    public void b(Object value) {
        // The value must be a String; any other type fails the cast.
        String text1 = (String)value;
        presenter.statusText.setText(text1);
    }

    @Override
    public void a(Throwable error) {}

    @Override
    public void a() {}
}
