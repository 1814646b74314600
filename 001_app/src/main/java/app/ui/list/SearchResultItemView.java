/*
 * Search result row that inflates list_item_searchresult once in onFinishInflate. Through the
 * injector registered in the constructor, it then sets the inherited contentText field to the
 * text_searchResult_KHMC view.
 */
package app.ui.list;

import org.androidannotations.api.view.OnViewChangedNotifier;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.HasViews;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import com.ixrilor.fenxiao.R;


public final class SearchResultItemView
        extends UploadItemView2
        implements HasViews, OnViewChangedListener {
    /**
     * Prevents a second onFinishInflate from inflating the layout again and duplicating the child
     * views.
     */
    public boolean inflated = false;
    public final OnViewChangedNotifier injector = new OnViewChangedNotifier();

    public SearchResultItemView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        OnViewChangedNotifier tmpInjector = OnViewChangedNotifier.replaceNotifier(injector);
        OnViewChangedNotifier.registerOnViewChangedListener((OnViewChangedListener) this);
        OnViewChangedNotifier.replaceNotifier(tmpInjector);
    }

    @Override
    public void onViewChanged(HasViews source) {
        // contentText stays null if the layout lacks this id, and the view found must be a
        // TextView for the cast.
        contentText = (TextView) source.internalFindViewById(R.id.text_searchResult_KHMC);
    }

    @Override
    public <T extends View> T internalFindViewById(int viewId) {
        return (T) findViewById(viewId);
    }

    @Override
    public void onFinishInflate() {
        if (!inflated) {
            inflated = true;
            inflate(getContext(), R.layout.list_item_searchresult, this);
            injector.notifyViewChanged((HasViews) this);
        }
        super.onFinishInflate();
    }
}
