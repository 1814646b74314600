/*
 * Holds the data for a customer stocktake and saves it. submitRecord, on confirmation, shows a
 * loading dialog and posts message 1 to SaveHandler on the main looper. The handler first
 * red-flushes any earlier order, then builds an order from productData and the remark, uploads it,
 * stores it locally and clears the visit state. It ends by broadcasting the submit action that the
 * query list listens for.
 */
package app.inventory.stocktake;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.widget.EditText;
import android.widget.TextView;

import com.ixrilor.android.control.BackButton;

import app.config.AppConfig;
import app.config.UserSession;
import app.dialog.BaseFragment;
import app.data.ResultSet;
import app.main.MainActivity;
import app.sales.SalesOrderHeader;
import app.sales.SalesOrder2;
import app.sales.SalesOrderItem;
import app.sales.query.RedFlushOrder;
import app.sales.query.SyncManager;
import app.sales.query.UploadManager;
import app.util.bind.ValueHelper;
import app.util2.GuidHelper;
import app.util2.UiHelper;

import java.lang.ref.WeakReference;
import java.util.UUID;

public class KhpdSaveFragment extends BaseFragment {

    public BackButton backButton;

    public EditText remarkEdit;

    public TextView customerNameText;

    public TextView competitorTotalText;

    public TextView ownTotalText;

    /**
     * Table 0 holds this company's products and table 1 holds competitor products; the submit
     * screen counts rows from each.
     */
    public ResultSet productData;

    /**
     * The empty GUID means there is no earlier order to red-flush before saving.
     */
    public UUID redFlushOrderId = GuidHelper.emptyGuid();

    public SaveHandler saveHandler = new SaveHandler(this);

    public String remark = "";

    /**
     * Returns the view-binding subclass KhpdSubmitFragment with its activity already set.
     */
    public static KhpdSubmitFragment newInstance(MainActivity mainActivity) {
        KhpdSubmitFragment khpdSubmitFragment = new KhpdSubmitFragment();
        khpdSubmitFragment.activity = mainActivity;
        return khpdSubmitFragment;
    }

    /**
     * A false confirmation, such as a cancel, does nothing.
     */
    public void submitRecord(boolean confirmed) {
        if (confirmed) {
            UiHelper.showLoading(this.activity, "客户盘点", "正在保存单据。。。");
            // The handler acts only on what == 1, and the message is handled about half a second
            // later.
            this.saveHandler.sendEmptyMessageDelayed(1, 500L);
        }
    }

    // Saves the stocktake on the main thread; holds the fragment weakly.
    public static class SaveHandler extends Handler {
        public WeakReference<KhpdSaveFragment> owner = null;

        @Override
        public void handleMessage(Message message) {
            super.handleMessage(message);
            // If the fragment has been collected, the handler only dismisses the progress dialog.
            KhpdSaveFragment khpdSaveFragment = owner.get();
            if (khpdSaveFragment == null) {
                UiHelper.dismissProgress();
                return;
            }
            int what = message.what;
            if (what == 1) {
                boolean saved = false;
                // The trimmed remark is passed through sanitizeFileName before it goes into the
                // order.
                String note = UiHelper.sanitizeFileName(khpdSaveFragment.remarkEdit.getText().toString().trim());
                try {
                    RedFlushOrder redFlushOrder = new RedFlushOrder();
                    // A red flush runs only for a non-empty id, and a return of 2 counts as
                    // success. Any other result shows an error and skips the save.
                    if (khpdSaveFragment.redFlushOrderId.compareTo(GuidHelper.emptyGuid()) != 0
                            && redFlushOrder.submitRedFlush(khpdSaveFragment.redFlushOrderId) != 2) {
                        UiHelper.showMessage(khpdSaveFragment.getActivity(), "红冲失败！请检查数据重新提交。", new Object[0]);
                        UiHelper.dismissProgress();
                    } else {
                        SalesOrder2 order = RedFlushOrder.buildOrder(AppConfig.customerUuidCache, AppConfig.getCustomerId(), UserSession.companyId, UserSession.salesmanGuid, UserSession.userId, note, khpdSaveFragment.productData, AppConfig.getRouteId());
                        // The order and every item are marked completed only when the upload
                        // returns true. saveLocal runs either way, so a failed upload is still
                        // stored.
                        if (redFlushOrder.uploadOrder(order)) {
                            order.completed = true;
                            for (SalesOrderItem item : order.items) {
                                item.completed = true;
                            }
                        }
                        redFlushOrder.saveLocal(order);
                        AppConfig.setVisitRecord((StocktakeFragment) null);
                        AppConfig.setCustomerFolder(GuidHelper.emptyGuid());
                        saved = true;
                    }
                } catch (Exception e) {
                    UiHelper.showMessage(khpdSaveFragment.activity, ValueHelper.appendExceptionMessage(e, ValueHelper.newBuilder("数据保存出错！")), new Object[0]);
                    UiHelper.dismissProgress();
                }
                // Success toast and both sync and upload managers start only after the whole save
                // path completed without an exception.
                if (saved) {
                    UiHelper.dismissProgress();
                    UiHelper.showToast("数据保存成功！");
                    SyncManager.start();
                    UploadManager.start2();
                }
                // Sent after every handled message 1, including failed red flushes and exceptions,
                // so the query list reloads whatever the outcome.
                khpdSaveFragment.sendBroadcastAction("action.ixrilor.khpd.submit", null);
            }
        }

        public SaveHandler(KhpdSaveFragment fragment) {
            super(Looper.getMainLooper());
            owner = new WeakReference<>(fragment);
        }
    }
}
