package app.ui.list;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import com.ixrilor.fenxiao.R;

import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

/**
 * View-binding subclass of TitleRow: inflates the title row and binds its title text.
 */
public final class SimpleTextItem extends TitleRow implements HasViews, OnViewChangedListener {
    /**
     * Guards onFinishInflate so the title layout is added only once.
     */
    public boolean inflated = false;
    public final OnViewChangedNotifier binder = new OnViewChangedNotifier();

    public SimpleTextItem(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // The binder is swapped in only while registering, then the earlier notifier is restored.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(binder);
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    @Override
    public void onFinishInflate() {
        // Inflation runs once; a second call only reaches the superclass.
        if (!inflated) {
            inflated = true;
            inflate(getContext(), R.layout.list_item_title_row, this);
            // Binding has to follow the inflate, or the title text is not there yet.
            binder.notifyViewChanged(this);
        }
        super.onFinishInflate();
    }

    @Override
    public void onViewChanged(HasViews finder) {
        title = finder.internalFindViewById(R.id.tvTitle);
    }

    @Override
    public <T extends View> T internalFindViewById(int id) {
        return findViewById(id);
    }
}
