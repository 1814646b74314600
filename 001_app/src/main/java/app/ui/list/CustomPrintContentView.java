/*
 * Inflates a list-item layout into this view the first time it finishes inflating, then binds the
 * inherited textView by looking it up by id. The constructor registers the view on its own
 * notifier, so the single notify after inflation reaches onViewChanged only once the child exists.
 */
package app.ui.list;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixrilor.fenxiao.R;

import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class CustomPrintContentView extends HighlightTextItemView implements HasViews, OnViewChangedListener {
	public boolean alreadyInflated = false;
	public final OnViewChangedNotifier onViewChangedNotifier = new OnViewChangedNotifier();

	public CustomPrintContentView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		// The static current notifier is swapped to this view's notifier only while registering,
		// then restored, so the listener lands on this instance's notifier and not on whichever
		// one was current.
		OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier);
		OnViewChangedNotifier.registerOnViewChangedListener(this);
		OnViewChangedNotifier.replaceNotifier(previousNotifier);
	}

	@Override
	public void onViewChanged(HasViews hasViews) {
		textView = (TextView) hasViews.internalFindViewById(R.id.textView_custom_print_content);
	}

	@Override
	public <T extends View> T internalFindViewById(int id) {
		return findViewById(id);
	}

	@Override
	public void onFinishInflate() {
		if (!alreadyInflated) {
			alreadyInflated = true;
			LinearLayout.inflate(getContext(), R.layout.list_item_custom_print_content, this);
			onViewChangedNotifier.notifyViewChanged(this);
		}
		super.onFinishInflate();
	}
}
