package app.stocktake;

import app.util2.UiHelper;

import g.a.f_2;
import g.a.i.b;

public class ParseSubscriber implements f_2 {

    public final StockCountFragment owner;

    public ParseSubscriber(StockCountFragment owner) {
        this.owner = owner;
    }

    @Override
    public void a() {
        // Completion and error both close the dialog opened on subscribe.
        UiHelper.dismissProgress();
    }

    @Override
    public void a(b d) {
        UiHelper.showLoading(owner.activity,"正在解析", "请稍候......");
    }

    @Override
    public void a(Throwable e) {
        UiHelper.dismissProgress();
    }

    @Override
    public void b(Object parseResult) {
        // The emitted value is always the String produced by NlpParseTask.
        String newText = (String) parseResult;
        // If the views were torn down while parsing, the result is dropped.
        if (owner.searchInput == null) return;

        // The box is shown first so the text lands in a visible, focusable field.
        owner.showSearchBox();

        owner.searchInput.setText(newText);
        owner.searchInput.requestFocus();

    }
}
