package app.refund2;

import android.widget.CompoundButton;

import com.ixrilor.fenxiao.application.CurrentApplication;

import android.content.SharedPreferences;

/**
 * 选中状态变更时保存设置
 */
public class ReceiptCloseCheckListener implements CompoundButton.OnCheckedChangeListener { 

	public ReceiptCloseCheckListener(SalesOrderFragment slf){}

	@Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
    	String FrameGroupName = "xs_thzdh_info_close";

    	boolean defValue = false;
		// The checked state is stored under "xs_thzdh_info_close", with false as the default when
		// it was never saved.
		SharedPreferences closeSetting = CurrentApplication.getAppComponent().preferences;

		closeSetting.edit().putBoolean(FrameGroupName, isChecked).apply();
    }
    
}
