package app.ui.list;

import g.a.f_2;
import g.a.i.b;

/**
 * Writes each emitted value to the owner's message label; the value must be a String or the cast
 * throws.
 */
public class TextObserver implements f_2 {
    public final SaleRowEditor3 owner;

    public TextObserver(SaleRowEditor3 owner) {
        this.owner = owner;
    }

    @Override
    public void a(b d) {

    }

    @Override
    public void b(Object data) {
        String bz = (String) data;
        this.owner.messageLabel.setText(bz);

    }

    @Override
    public void a(Throwable e) {

    }

    @Override
    public void a() {

    }
}
