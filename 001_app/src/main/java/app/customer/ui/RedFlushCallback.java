/*
 * Handles the answer to a red-flush confirmation dialog for the order held by RedFlushFragment2.
 * Only a checked confirmation goes further. SalesQueries.checkCanDelete then returns a result code
 * and may fill a list of blocking records. Codes 0 to 3 each show a message. For -1,
 * checkRedFlushState asks the server, and a true result sends message 2 with the order and print
 * ids to the host's handler. host and printId are fixed at construction.
 */
package app.customer.ui;

import android.os.Bundle;
import android.os.Message;

import app.ui.dialog.ConfirmDialog;
import app.util.bind.ValueHelper;
import app.util2.UiHelper;
import app.sales.query.SalesQueries;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.UUID;

public class RedFlushCallback implements ConfirmDialog.ConfirmListener {

    public final RedFlushFragment2 host;
    public final UUID printId;

    @Override
    public void onConfirm(boolean checked) {

        if (!checked)
            return;

        ArrayList<HashMap> values = new ArrayList<HashMap>();

        // values starts empty and is read only in case 3, where it holds the records that block
        // the reversal.
        switch (SalesQueries.checkCanDelete(host.orderId, host.orderType, values)) {

            case -1:

                try {

                    UiHelper.showProgress(host.activity, "提示", "正在获取服务端状态......");

                    if (RedFlushFragment2.checkRedFlushState(host)) {

                        UiHelper.dismissProgress();

                        // The bundle carries the order id under "ckzbid" and printId as strings,
                        // and what=2 selects the host handler's branch for them.
                        Message message = host.handler.obtainMessage();
                        Bundle bundle = new Bundle();
                        bundle.putString("ckzbid", host.orderId.toString());
                        bundle.putString("printId", printId.toString());
                        message.setData(bundle);
                        message.what = 2;
                        message.sendToTarget();

                    }

                } catch (Exception e) {

                    // On failure the progress dialog is dismissed before the error text, a fixed
                    // prefix followed by the exception message, is shown.
                    UiHelper.dismissProgress();
                    UiHelper.showMessage(host.activity,
                            ValueHelper.appendExceptionMessage(e, ValueHelper.newBuilder("红冲失败，错误信息：btnRedClicked：case -1：")));

                }

                break;

            case 0:

                UiHelper.showMessage(host.activity, "该单已经红冲过！");

                break;

            case 1:

                UiHelper.showMessage(host.activity, "非当天单据不能红冲！");

                break;

            case 2:

                UiHelper.showMessage(
                        host.activity,
                        "该单是历史记录，终端系统不能对其进行红冲，要红冲请联系后台文员在后台主系统进行红冲操作。");

                break;

            case 3:

                String error = "";

                // Each blocking record appends one bracketed entry with its khmc, hjje and rq
                // values, so two records give two entries back to back; empty values give an empty
                // middle part.
                for (HashMap value : values) {

                    error = ValueHelper.newBuilder(error).
                            append(String.format("【客户名称：%1s 合计金额：%2s 日期：%3s】",
                                    value.get("khmc"), value.get("hjje"), value.get("rq"))).
                            toString();

                }

                String message = ValueHelper.concatThree(
                        "该退货单应收转预收金额已被使用，终端暂不能对其进行红冲，需红冲销售单:",
                        error,
                        "后才能进行红冲！");

                UiHelper.showMessage(host.activity, message);

                break;

        }

    }

    public RedFlushCallback(RedFlushFragment2 host, UUID printId) {

        this.host = host;
        this.printId = printId;
    }
}
