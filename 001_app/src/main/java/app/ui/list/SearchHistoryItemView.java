/*
 * Binds a search-history list item to the keyword text and two icons of UploadDataItemView4. The
 * first onFinishInflate inflates list_item_searchresult_history and fires the view's own notifier,
 * which runs onViewChanged to look up the children. Only the first icon gets a listener, which
 * copies the keyword into the input field. The second icon is bound but not wired here.
 */
package app.ui.list;

import org.androidannotations.api.view.OnViewChangedNotifier;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.HasViews;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import com.ixrilor.fenxiao.R;


public final class SearchHistoryItemView extends UploadDataItemView4 implements HasViews, OnViewChangedListener {
	
	public boolean inflated = false;
	
	public final OnViewChangedNotifier bindings = new OnViewChangedNotifier();
	
	public SearchHistoryItemView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		
		// register this view on its own notifier, then restore the previous one
		OnViewChangedNotifier prev = OnViewChangedNotifier.replaceNotifier(bindings);
		OnViewChangedNotifier.registerOnViewChangedListener((OnViewChangedListener) this);
		OnViewChangedNotifier.replaceNotifier(prev);
	}
	
	@Override
	public void onFinishInflate() {
		// Inflation happens once; later calls skip to the base onFinishInflate.
		if (!inflated) {
			inflated = true;
			inflate(getContext(), R.layout.list_item_searchresult_history, this);
			bindings.notifyViewChanged((HasViews) this);
		}
		super.onFinishInflate();
	}
	
	@Override
	public <T extends View> T internalFindViewById(int id) {
		return findViewById(id);
	}
	
	@Override
	public void onViewChanged(HasViews obj) {
		keywordText = obj.internalFindViewById(R.id.text_searchResult_KHMC);
		iconFirst = obj.internalFindViewById(R.id.image_searchResult_edit);
		iconSecond = obj.internalFindViewById(R.id.image_search);
		
		if (iconFirst != null) {
			iconFirst.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// With no input field set, the tap does nothing. Otherwise the keyword
					// replaces the field's text and the cursor moves to its end, so "milk" puts
					// the cursor at 4.
					if (inputField != null) {
						String text = keywordText.getText().toString();
						inputField.setText(text);
						inputField.setSelection(text.length());
					}
				}
			});
		}
	}
	
}
