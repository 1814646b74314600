/*
 * Binds a print-info list row. The constructor registers the row with its own notifier;
 * onFinishInflate inflates the layout once and fires that notifier; onViewChanged then assigns the
 * four inherited text fields.
 */
package app.ui.list;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import com.ixrilor.fenxiao.R;

import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

/**
 * 打印信息列表项视图
 */
public final class PrintInfoRow extends PrintInfoItemView implements HasViews, OnViewChangedListener {
	public boolean inflated = false;
	public final OnViewChangedNotifier binder = new OnViewChangedNotifier();

	public PrintInfoRow(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		// binder is swapped in only for the registration, and the previous notifier is restored
		// afterwards.
		OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(binder);
		OnViewChangedNotifier.registerOnViewChangedListener((OnViewChangedListener) this);
		OnViewChangedNotifier.replaceNotifier(previousNotifier);
	}

	@Override
	public void onViewChanged(HasViews finder) {
		// These fields stay null until inflation has run, and an id missing from the layout also
		// leaves its field null.
		indexText = finder.internalFindViewById(R.id.lblHH);
		timeText = finder.internalFindViewById(R.id.labSJ);
		customerText = finder.internalFindViewById(R.id.labkHMC);
		typeText = finder.internalFindViewById(R.id.labdjlx);
	}

	@Override
	public <T extends View> T internalFindViewById(int id) {
		return findViewById(id);
	}

	@Override
	public void onFinishInflate() {
		// Later calls skip inflation but still reach super.onFinishInflate.
		if (!inflated) {
			this.inflated = true;
			inflate(getContext(), R.layout.fragment_order_print_info_list, (LinearLayout) this);
			binder.notifyViewChanged(this);
		}
		super.onFinishInflate();
	}
}
