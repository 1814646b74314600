/*
 * Keeps typed numbers in a decimal shape by handing corrected text to the subclass's replaceText.
 * It allows at most two digits after the point, turns a lone "." into "0.", and cuts a leading 0
 * that is not followed by "." down to "0".
 */
package app.dialog;

import android.text.Editable;
import android.text.TextWatcher;

public abstract class DecimalInputWatcher implements TextWatcher {
	public abstract void replaceText(CharSequence text, int newCursor);

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		if (s.toString().contains(".")) {
			// For "1.234": length 5, point at 1, and 5-1-1=3 is greater than 2, so the text
			// becomes "1.23" with the cursor at the end.
			if ((s.length() - 1) - s.toString().indexOf(".") > 2) {
				s = s.toString().subSequence(0,
											 s.toString().indexOf(".") + 3);
				replaceText(s, s.length());
			}
		}
		if (s.toString().trim().equals(".")) {
			s = "0" + s;
			replaceText(s, 2);
		}
		if (s.toString().startsWith("0") && s.toString().trim().length() > 1) {
			if (!s.toString().substring(1, 2).equals(".")) {
				replaceText(s.subSequence(0, 1), 1);
			}
		}
	}

	@Override
	public void afterTextChanged(Editable s) {
	}
}
