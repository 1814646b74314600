/*
 * Base return-goods dialog that holds the host and three checkboxes. Each checkbox handler writes
 * a fixed code to one pending field of the host's fragment when the box is checked, or -1 when it
 * is unchecked. newInstance hands out the BackGoodsDateDialog subclass.
 */
package app.ui.dialog;

import android.content.DialogInterface;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import androidx.fragment.app.DialogFragment;

import app.refund.ReturnOrderFragment.BackGoodsHostImpl;

public class BackGoodsDialog extends DialogFragment {
	public interface BackGoodsHost {};
	public BackGoodsHost host;

	public CheckBox returnBox;
	public CheckBox exchangeBox;
	public CheckBox stockBox;

	/**
	 * host must be set to a BackGoodsHostImpl with its fragment before any box changes state,
	 * because each handler casts it and writes through it.
	 */
	public void onReturnChecked(CompoundButton buttonView, boolean isChecked) {
		((BackGoodsHostImpl) host).fragment.pendingIndexA = isChecked ? 304 : -1;
	}
	public void onExchangeChecked(CompoundButton buttonView, boolean isChecked) {
		((BackGoodsHostImpl) host).fragment.pendingIndexB = isChecked ? 312 : -1;
	}
	public void onStockChecked(CompoundButton buttonView, boolean isChecked) {
		((BackGoodsHostImpl) host).fragment.pendingIndexC = isChecked ? 333 : -1;
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		BackGoodsHostImpl host2 = (BackGoodsHostImpl) this.host;
		if (host2 == null) {
			throw null;
		}
	}

	public static BackGoodsDialog newInstance()
	{
		return new BackGoodsDateDialog();
	}

}
