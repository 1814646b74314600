/*
 * Inflates the folder list layout into a FileItemView and binds nameText to its lblName view. The
 * initializer registers the view with its own notifier, and onFinishInflate inflates the layout
 * once before firing that notifier. The notifier runs onViewChanged, which fills the field.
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


public final class FolderItemView extends FileItemView implements HasViews, OnViewChangedListener {

    public boolean inited = false;
    public final OnViewChangedNotifier injector = new OnViewChangedNotifier();
    {
        // register this view as listener while its own notifier is the current one
        OnViewChangedNotifier top = OnViewChangedNotifier.replaceNotifier(injector);
        OnViewChangedNotifier.registerOnViewChangedListener((OnViewChangedListener) this);
        OnViewChangedNotifier.replaceNotifier(top);
    }
    @Override
    public void onViewChanged(HasViews vf) {
        // nameText stays null if list_item_folder has no lblName view.
        nameText = (TextView)vf.internalFindViewById(R.id.lblName);
    }

    @Override
    public <T extends View> T internalFindViewById(int resId) {
        return (T) findViewById(resId);
    }

    @Override
    public void onFinishInflate() {
        // Guarded by inited, so repeated calls neither inflate the layout twice nor reassign the
        // fields.
        if (!this.inited) {
            this.inited = true;
            inflate(getContext(), R.layout.list_item_folder, this);
            this.injector.notifyViewChanged((HasViews) this);
        }
        super.onFinishInflate();
    }

    public FolderItemView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }


}
