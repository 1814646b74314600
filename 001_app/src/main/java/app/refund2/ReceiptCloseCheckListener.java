/*
 * Saves a boolean flag under the preference key xs_thzdh_info_close in the application's shared
 * preferences. The checkbox callback writes its checked state, and the dialog button writes true
 * by calling the same method.
 */
package app.refund2;

import android.widget.CompoundButton;

import com.ixrilor.fenxiao.application.CurrentApplication;

import android.content.SharedPreferences;
import android.content.DialogInterface;

/**
 * 选中状态变更时保存设置
 */
public class ReceiptCloseCheckListener implements CompoundButton.OnCheckedChangeListener, DialogInterface.OnClickListener { 

	public ReceiptCloseCheckListener(SalesOrderFragment slf){}

	@Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
    	String FrameGroupName = "xs_thzdh_info_close";

    	boolean defValue = false;
		SharedPreferences closeSetting = CurrentApplication.getAppComponent().preferences;

		// apply() queues the write asynchronously, so the call returns before the value is
		// persisted.
		closeSetting.edit().putBoolean(FrameGroupName, isChecked).apply();
    }
    

    /** The dialog's neutral button "不再显示": the notice is not shown again. */
    @Override
    public void onClick(DialogInterface dialog, int which) {
        // The null button argument is never read by onCheckedChanged, so passing it is harmless.
        onCheckedChanged(null, true);
    }
}
