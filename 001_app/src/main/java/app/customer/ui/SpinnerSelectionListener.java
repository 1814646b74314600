/*
 * Reacts to the printer-type spinner of a PrinterFragment. Position 5 shows the width panel and
 * attaches the fragment's width watcher, and any other position hides the panel and detaches the
 * watcher. Afterwards, the position is saved as the printer type if it differs from the stored
 * code.
 */
package app.customer.ui;

import android.view.View;
import android.widget.AdapterView;

import app.util.bind.ValueHelper;
import app.config.AppConfig;
import app.config.PrintMode;
import app.config.UserSession;
import app.model.config.PrintSettings;

public class SpinnerSelectionListener implements AdapterView.OnItemSelectedListener {
    public final PrinterFragment detailFragment;

    public SpinnerSelectionListener(PrinterFragment detailFragment) {
        this.detailFragment = detailFragment;
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        int printWidth = 0;
        // Only position 5 supplies a print width. For every other position, printWidth stays 0
        // when passed to setPrinterType.
        if (position == 5) {
            //显示面板布局
            detailFragment.panelLayout.setVisibility(View.VISIBLE);
            PrintSettings userInfo = UserSession.getUserProfile();

            //设置打印长度
            if (userInfo.printerLength <= 0) userInfo.printerLength = 48;
            detailFragment.keywordInput.setText(userInfo.printerLength + "");
            //将输入框的内容转换为整数变量
            printWidth = ValueHelper.parseEditIntValue(detailFragment.keywordInput);

            //设置输入框改变监听器
            detailFragment.keywordInput.addTextChangedListener(detailFragment.queryWatcher);
        } else {
            detailFragment.panelLayout.setVisibility(View.GONE);
            detailFragment.keywordInput.removeTextChangedListener(detailFragment.queryWatcher);
        }

        //设置打印类型
        if (position != AppConfig.getPrinterType().code)
            AppConfig.setPrinterType(PrintMode.fromCode(position), printWidth);
    }
}
