package app.ui.list;

import g.a.c_2;
import g.a.d_2;
import g.a.l.e.a.b;

import java.math.BigDecimal;
import java.util.UUID;

/**
 * Single-value source that computes one stock text through the editor, emits it, then completes.
 */
public class StockTextSource implements d_2<String> {
    public final UUID productId;
    public final BigDecimal quantity;
    public final String firstUnit;
    public final String secondUnit;
    public final String thirdUnit;
    public final int scale;
    public final SaleRowEditor3 editor;

    public StockTextSource(SaleRowEditor3 editor, UUID productId, BigDecimal quantity, String firstUnit, String secondUnit, String thirdUnit, int scale) {
        this.editor = editor;
        this.productId = productId;
        this.quantity = quantity;
        this.firstUnit = firstUnit;
        this.secondUnit = secondUnit;
        this.thirdUnit = thirdUnit;
        this.scale = scale;
    }

    @Override
    public void a(c_2<String> e) {
        // This runs on whatever thread subscribes. The editor's current stockId is read at that
        // moment, not when the source was constructed.
        String str = editor.stockText(editor.stockId, productId, quantity, firstUnit, secondUnit, thirdUnit, scale);
        // Assumes the emitter is the b.a implementation, otherwise the cast throws.
        b.a<String> emitter = (b.a) e;
        emitter.a(str);
        emitter.c();
    }
}
