/*
 * Inflates list_item_gdzc_image into this ImageItemView once and binds its thumbnail and playIcon
 * fields through the AndroidAnnotations notifier. The constructor registers this view on its own
 * binder. The first onFinishInflate then inflates the layout and notifies the binder, which calls
 * onViewChanged to look the views up.
 */
package app.ui.list;

import org.androidannotations.api.view.OnViewChangedNotifier;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.HasViews;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

import com.ixrilor.fenxiao.R;


public final class ImageItemView2 extends ImageItemView
        implements HasViews, OnViewChangedListener {
    public boolean initialized = false;
    public final OnViewChangedNotifier binder = new OnViewChangedNotifier();


    public ImageItemView2(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // 临时替换当前通知器,注册本视图后再还原
        OnViewChangedNotifier __binder = OnViewChangedNotifier.replaceNotifier(binder);
        OnViewChangedNotifier.registerOnViewChangedListener((OnViewChangedListener) this);
        OnViewChangedNotifier.replaceNotifier(__binder);
    }

    @Override
    public <T extends View> T internalFindViewById(int id) {
        return findViewById(id);
    }

    @Override
    public void onFinishInflate() {
        // The flag keeps later calls from inflating the layout a second time into the same parent.
        // super.onFinishInflate still runs on every call.
        if (!initialized) {
            initialized = true;

            inflate(this.getContext(), R.layout.list_item_gdzc_image, this);
            binder.notifyViewChanged((HasViews) this);
        }

        super.onFinishInflate();
    }

    @Override
    public void onViewChanged(HasViews source) {
        // If the inflated layout lacks either id, the lookup leaves that field null.
        thumbnail = (ImageView) source.internalFindViewById(R.id.iv_image);
        playIcon = (ImageView) source.internalFindViewById(R.id.iv_video_image);
    }
}
