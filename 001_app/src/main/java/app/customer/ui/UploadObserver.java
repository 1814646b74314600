/*
 * Tracks one sync request for an order. It shows a loading dialog on subscribe, writes the
 * returned remark into the order's pztdh field and refreshes the order display, and dismisses the
 * progress on completion or error. If the app named by pzt_app_package_name is installed, it
 * offers to open it in a confirm dialog whose cancel label carries a countdown. It also schedules
 * message 4 on the fragment's handler one second later; otherwise it only shows a success toast.
 */
package app.customer.ui;

import com.ixrilor.fenxiao.R;

import app.data.Row;
import app.net.Settings2;
import app.ui.dialog.ConfirmDialog;
import app.util2.AppUtils;
import app.util2.UiHelper;

import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;

public class UploadObserver implements Observer<Settings2> {
    public final RedFlushFragment2 f;

    public UploadObserver(RedFlushFragment2 dialog) {
        f = dialog;
    }

    @Override
    public void onSubscribe(Disposable d) {
        UiHelper.showLoading(f.activity,"提示","正在同步请稍等......");
    }

    @Override
    public void onNext(Settings2 response) {
        Row order = f.order;
        // The pztdh column is looked up by name, and the row is changed in place before
        // refreshOrderInfo redraws it.
        order.values[order.table.getFieldIndex("pztdh")] = response.remark;
        f.refreshOrderInfo();
        //已安装对应APP时提示打开
        if (AppUtils.isPackageInstalled( f.getResources().getString(R.string.pzt_app_package_name))){
            ConfirmDialog.ConfirmDialogBuilder builder = new ConfirmDialog.ConfirmDialogBuilder(f.activity);
            builder.title = "提示";
            builder.setMessage(R.string.pzt_upload_ok_load_pztapp_info);
            builder.setPositiveButton(R.string.pzt_open_pztapp);
            // The label is built from the current countdown, for example a countdown of 5 gives
            // "(5s)取消".
            builder.cancelText = "(" + f.countdown + "s)" + "取消";
            builder.positiveListener = new PackageCheckListener(f);
            builder.negativeListener = new CancelClearListener(f);
            f.dialog = builder.show();
            // The negative button is kept on the fragment after the dialog is shown, since
            // getButton needs a dialog that exists.
            f.cancelButton = f.dialog.getButton(android.content.DialogInterface.BUTTON_NEGATIVE);
            f.handler.sendEmptyMessageDelayed(4, 1000);
        }else
            UiHelper.showToastById(R.string.pzt_upload_ok);
    }

    @Override
    public void onError(Throwable e) {
        // The error message is shown first, then the loading progress is closed.
        UiHelper.showMessage(f.activity, e.getMessage());
        UiHelper.dismissProgress();
    }

    @Override
    public void onComplete() {
        UiHelper.dismissProgress();
    }
}
