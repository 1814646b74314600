package app.checkout.en;

import app.util2.UiHelper;

import g.a.f_2;
import g.a.i.b;

public class SearchTaskCallback implements f_2 {
    public final SalesCartFragment owner;

    public SearchTaskCallback(SalesCartFragment owner) {
        this.owner = owner;
    }

    @Override
    public void a(b d) {
        // Shown when the task subscribes and dismissed on completion or on error.
        UiHelper.showLoading(owner.activity, "正在解析", "请稍候......");
    }

    @Override
    public void a() {
        UiHelper.dismissProgress();
    }

    @Override
    public void b(Object o) {
        String result = (String) o;
        // The view may already be gone by the time the result arrives.
        if (owner.searchEdit != null) {
            owner.showSearchInput();
            owner.searchEdit.setText(result);
            owner.searchEdit.requestFocus();
        }
    }

    @Override
    public void a(Throwable e) {
        UiHelper.dismissProgress();
    }
}
