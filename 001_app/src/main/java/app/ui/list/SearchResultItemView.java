package app.ui.list;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import com.ixrilor.fenxiao.R;

import k.a.a.e.a;
import k.a.a.e.b;
import k.a.a.e.c_2;

/**
 * Search result row with a single text field from list_item_searchresult.
 */
public final class SearchResultItemView
        extends UploadItemView2
        implements a, b {
    public boolean inflated = false;
    public final c_2 injector = new c_2();

    public SearchResultItemView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        // The shared injector slot is held only around the registration call and then restored.
        c_2 tmpInjector = c_2.b;
        c_2.b = injector;
        c_2.a((b) this);
        c_2.b = tmpInjector;
    }

    @Override
    public void a(a source) {
        contentText = (TextView) source.b(R.id.text_searchResult_KHMC);
    }

    @Override
    public <T extends View> T b(int viewId) {
        return (T) findViewById(viewId);
    }

    @Override
    public void onFinishInflate() {
        // Inflation runs once per instance; later calls only reach the superclass.
        if (!inflated) {
            inflated = true;
            inflate(getContext(), R.layout.list_item_searchresult, this);
            injector.a((a) this);
        }
        super.onFinishInflate();
    }
}
