/*
 * Runs the product search for one query and emits the table only if that query is still the
 * current one.
 */
package app.order.calculate;

import app.data.Table;
import app.sales.query.SalesQueries;
import app.util2.GuidHelper;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.ObservableEmitter;


public class SearchOnSubscribe implements ObservableOnSubscribe<Table> {
    public final ProductSelectionFragment owner;
    public final String query;

    public SearchOnSubscribe(ProductSelectionFragment fragment, String s) {
        owner = fragment;
        query = s;
    }

    @Override
    public void subscribe(ObservableEmitter<Table> emitter) {
        Table dt = SalesQueries.searchProductsByScope(query, GuidHelper.empty(), GuidHelper.empty(), GuidHelper.empty());
        // This compares references: DelayedTextWatcher gives owner.remark the same String object
        // it passes in here, so any later assignment, even of equal text, drops this result.
        String currentText = owner.remark;
        String expectedText = this.query;
        // 搜索文本已被新的输入替换时，只结束不发送结果
        if (currentText != expectedText) {
            emitter.onComplete();
            return;
        }
        emitter.onNext(dt);
        emitter.onComplete();
    }
}
