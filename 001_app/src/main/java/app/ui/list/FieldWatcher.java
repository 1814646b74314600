/*
 * Copies an agreement form field's text into the agreement row under the watcher's key after every
 * edit, with extra effects for three keys.
 */
package app.ui.list;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;

import app.data.Row;

public class FieldWatcher
		implements TextWatcher {
	public final AgreementFormView owner;
	public final String key;

	@Override
	public void afterTextChanged(Editable s) {
		// An empty XYBH field shows the clear button, and any text hides it.
		if (key.equals("XYBH")) {
			owner.clearButton.setVisibility(s.toString().isEmpty() ? View.VISIBLE : View.GONE);
		} else if (key.equals("XYJE")) {
			// XYJE and FHCS edits also overwrite SYJE and SYFHCS directly in the values array. The
			// final setValue below still runs for every key, these three included.
			Row row = AgreementFormView.agreementOf(owner).row;
			String text = s.toString();
			row.values[row.table.getFieldIndex("SYJE")] = text;
		} else if (key.equals("FHCS")) {
			Row row = AgreementFormView.agreementOf(owner).row;
			String text = s.toString();
			row.values[row.table.getFieldIndex("SYFHCS")] = text;
		}
		AgreementFormView.agreementOf(owner).row.setValue(key, s.toString());
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
	}



	public FieldWatcher(AgreementFormView agreementFormView, String key) {
		this.owner = agreementFormView;
		this.key = key;
	}
}
