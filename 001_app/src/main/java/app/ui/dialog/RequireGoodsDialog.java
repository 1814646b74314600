/*
 * Base require-goods dialog that holds the host and four checkboxes. Each checkbox handler sets
 * one type field on the host's fragment: saleType, backType, stockType or exchangeType. A checked
 * box stores its fixed code, and an unchecked box stores -1. newInstance hands out the
 * RequireGoodsDateDialog subclass.
 */
package app.ui.dialog;

import android.content.DialogInterface;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import androidx.fragment.app.DialogFragment;

import app.cargo.ui.CarOrderFragment.RequireGoodsHostImpl;

public class RequireGoodsDialog extends DialogFragment {
	public interface RequireGoodsHost {};
	public RequireGoodsHost host;

	public CheckBox saleBox;
	public CheckBox backBox;
	public CheckBox exchangeBox;
	public CheckBox stockBox;

	/**
	 * host must be set to a RequireGoodsHostImpl with its fragment before any box changes state,
	 * because each handler casts it and writes through it.
	 */
	public void onSaleChecked(CompoundButton buttonView, boolean isChecked) {
		((RequireGoodsHostImpl) host).fragment.saleType = isChecked ? 303 : -1;
	}
	public void onBackChecked(CompoundButton buttonView, boolean isChecked) {
		((RequireGoodsHostImpl) host).fragment.backType = isChecked ? 309 : -1;
	}
	public void onStockChecked(CompoundButton buttonView, boolean isChecked) {
		((RequireGoodsHostImpl) host).fragment.stockType = isChecked ? 315 : -1;
	}
	public void onExchangeChecked(CompoundButton buttonView, boolean isChecked) {
		((RequireGoodsHostImpl) host).fragment.exchangeType = isChecked ? 312 : -1;
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		RequireGoodsHostImpl host2 = (RequireGoodsHostImpl) this.host;
		if (host2 == null) {
			throw null;
		}
	}

	public static RequireGoodsDialog newInstance()
	{
		return new RequireGoodsDateDialog();
	}

}
