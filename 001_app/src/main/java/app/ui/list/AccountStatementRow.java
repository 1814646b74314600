/*
 * Fills a recyclable list row from one account-statement Row: index, date, je and ye amounts, an
 * optional bz remark, the owner field and an amount input prefilled from ssje. bindOrCreate builds
 * or reuses the view, attaches the MainActivity host and listener, then writes the views.
 * formatAmount handles zero and the shared number formatting.
 */
package app.ui.list;

import android.content.Context;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixrilor.fenxiao.R;

import app.data.Row;
import app.main.MainActivity;
import app.util.bind.ValueHelper;
import app.util2.DateUtils;
import app.util2.UiHelper;

import java.math.BigDecimal;

public class AccountStatementRow extends LinearLayout {
	public AmountListener listener;
	public TextView indexText;
	public TextView dateText;
	public TextView amountText;
	public TextView balanceText;
	public EditText amountInput;
	public TextView remarkText;
	public TextView ownerText;
	public MainActivity inputHost;
	public BigDecimal currentAmount = BigDecimal.ZERO;
	public Row rowData = null;

	public static AccountStatementRow bindOrCreate(int index, Context context, View convertView, final Row row, AmountListener amountListener) {
		final AccountStatementRow item;
		if (convertView == null) {
			item = new ChargeRowView(context, null, R.attr.list_item_promotion);
			// The row is built in code rather than inflated, so no inflater calls onFinishInflate;
			// it is called here by hand.
			item.onFinishInflate();
			item.balanceText.setPaintFlags(Paint.UNDERLINE_TEXT_FLAG);
		} else {
			item = (AccountStatementRow) convertView;
		}
		MainActivity host = (MainActivity)context;
		item.inputHost = host;
		item.listener = amountListener;
		host.attachInputField(item.amountInput);
		host.setFocusListeners(new EditText[]{item.amountInput});
		// With a null row, a recycled view keeps whatever the previous bind wrote.
		if (row != null) {
			item.rowData = row;
			item.currentAmount = row.getDecimal(row.table.getFieldIndex("ssje"), -1);
			item.indexText.setText("" + (index + 1));
			item.dateText.setText(DateUtils.formatDate(row.getDate(row.table.getFieldIndex("rq"))));
			item.amountText.setText(row.getDecimal(row.table.getFieldIndex("je"),2).stripTrailingZeros().toPlainString());
			item.balanceText.setText(row.getDecimal(row.table.getFieldIndex("ye"),2).stripTrailingZeros().toPlainString());
			final String bz = row.getString(row.table.getFieldIndex("bz"));
			if (!bz.isEmpty()) {
				item.remarkText.setVisibility(View.VISIBLE);
				ValueHelper.setViewConcat("备注：",bz,item.remarkText);
			} else {
				item.remarkText.setVisibility(View.GONE);
			}
			String current = "";
			// A zero ssje leaves the input empty instead of showing 0; otherwise the cursor is
			// placed after the last character, e.g. at 4 for four-character text.
			if (item.currentAmount.compareTo(BigDecimal.ZERO) != 0) {
				current = item.formatAmount(item.currentAmount);
			}
			item.amountInput.setText(current);
			if (!current.isEmpty()) {
				item.amountInput.setSelection(current.length());
			}
			// This overwrites the ye text set above: the shown balance is ye minus the current
			// amount, so ye 100 and ssje 30 give 70 before formatting.
			item.balanceText.setText(item.formatAmount(row.getDecimal(row.table.getFieldIndex("ye"), -1).subtract(item.currentAmount)));
			ValueHelper.setViewFromField(row.table, "YWYXM", row, item.ownerText);
		}
		return item;
	}

	public final String formatAmount(BigDecimal value) {
		// Zero short-circuits to "0" and never reaches the scaled formatter.
		return value.compareTo(BigDecimal.ZERO) == 0 ? "0" : ValueHelper.formatScaledStripped(value, 2, 4);
	}

	public void onAmountWarningConfirmed(boolean lock) {
		UiHelper.focusEditText(this.amountInput, false);
	}

	public AccountStatementRow(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public interface AmountListener {
		void onAmountChanged(BigDecimal newAmount);
	}
}
