/*
 * Wraps one stock-text computation as an RxJava source. The constructor captures the editor,
 * product, quantity, three unit labels and scale. Each subscription calls the editor's stockText
 * with these values, emits the resulting single string, then completes.
 */
package app.ui.list;

import io.reactivex.ObservableOnSubscribe;
import io.reactivex.ObservableEmitter;

import java.math.BigDecimal;
import java.util.UUID;

public class StockTextSource implements ObservableOnSubscribe<String> {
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
    public void subscribe(ObservableEmitter<String> e) {
        // stockId is read from the editor at subscribe time, not at construction; if stockText
        // throws, nothing is emitted and onComplete is not reached.
        String str = editor.stockText(editor.stockId, productId, quantity, firstUnit, secondUnit, thirdUnit, scale);
        // Assumes the emitter is the ObservableEmitter implementation, otherwise the cast throws.
        ObservableEmitter<String> emitter = e;
        emitter.onNext(str);
        emitter.onComplete();
    }
}
