package app.ui.list;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import com.ixrilor.fenxiao.R;

import k.a.a.e.a;
import k.a.a.e.b;
import k.a.a.e.c_2;

/**
 * One row of the search history; tapping the edit icon copies its keyword into the input field.
 */
public final class SearchHistoryItemView extends UploadDataItemView4 implements a, b {
	
	public boolean inflated = false;
	
	public final c_2 bindings = new c_2();
	
	public SearchHistoryItemView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		
		// register this view on its own notifier, then restore the previous one
		c_2 prev = c_2.b;
		c_2.b = bindings;
		c_2.a((b) this);
		c_2.b = prev;
	}
	
	@Override
	public void onFinishInflate() {
		// The flag stops a second inflate and bind if onFinishInflate is called again.
		if (!inflated) {
			inflated = true;
			inflate(getContext(), R.layout.list_item_searchresult_history, this);
			bindings.a((a) this);
		}
		super.onFinishInflate();
	}
	
	@Override
	public <T extends View> T b(int id) {
		return findViewById(id);
	}
	
	@Override
	public void a(a obj) {
		keywordText = obj.b(R.id.text_searchResult_KHMC);
		iconFirst = obj.b(R.id.image_searchResult_edit);
		iconSecond = obj.b(R.id.image_search);
		
		if (iconFirst != null) {
			iconFirst.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// inputField may be unset, and then the click does nothing. keywordText must
					// be bound, or this throws.
					if (inputField != null) {
						String text = keywordText.getText().toString();
						inputField.setText(text);
						// Moves the cursor to the end of the copied text so typing appends to it.
						inputField.setSelection(text.length());
					}
				}
			});
		}
	}
	
}
