/*
 * Handles the popup menu for an order shown in RedFlushFragment2 by sending each item id to an
 * action on the owning fragment: discard checks, copying, red-flush, print preview and sync. Every
 * path returns true, including ids not listed, so the menu always treats the click as handled.
 */
package app.customer.ui;

import android.view.MenuItem;
import android.view.View;

import com.ixrilor.fenxiao.R;

import androidx.appcompat.widget.PopupMenu;

import app.data.Row;
import app.data.Table;
import app.config.UserSession;
import app.sales.query.SalesQueries;
import app.ui.dialog.ConfirmDialog;
import app.util2.GuidHelper;
import app.util2.UiHelper;

import java.util.UUID;

public class OrderMenuClickListener implements PopupMenu.OnMenuItemClickListener
{
    public final RedFlushFragment2 owner;

    public OrderMenuClickListener(RedFlushFragment2 instance)
    {
        owner = instance;
    }

    @Override
    public boolean onMenuItemClick(MenuItem menuItem)
    {
        RedFlushFragment2 _this = owner;

        switch (menuItem.getItemId())
        {
            // Both discard items go through checkDiscardPermission and differ only in the flag, 0
            // or 1.
            case R.id.m_clyh_zf:
            {
                RedFlushFragment2.checkDiscardPermission(_this, 0);
                break;
            }

            case R.id.m_clyh_zf_copy:
            {
                RedFlushFragment2.checkDiscardPermission(_this, 1);
                break;
            }

            case R.id.m_copy:
            {
                // Orders with orderType 2 cannot be copied. A snackbar is shown and the method
                // returns early, before copyOrder.
                if (_this.orderType == 2)
                {
                    UiHelper.showSnackbarRes(R.string.hhd_not_copy_info);
                    return true;
                }
                _this.copyOrder(0);
                break;
            }

            case R.id.m_copy_number:
            {
                if (_this.orderType == 2)
                {
                    UiHelper.showSnackbarRes(R.string.hhd_not_copy_info);
                    return true;
                }
                _this.copyOrder(1);
                break;
            }

            case R.id.m_hc:
            {
                // 加入权限粒度控制，我没有红冲操作权限，不予操作。
                Row row = SalesQueries.fetchUserCdPermission(
                        UserSession.salesmanId, UUID.fromString("4BA18C12-4007-4C47-86D8-E9F666D7D682"));

                // 没有权限记录时视为允许
                boolean permitAction =
                        row == null || row.getBoolean("Field8");

                if (!permitAction)
                {
                    UiHelper.showNoPermission("您没有红冲撤单的权限！", _this.activity);
                    break;
                }

                // An empty GUID means the order has no print batch, so red-flush cannot be done on
                // the device and only a message is shown.
                UUID printId = _this.getPrintId(_this.orderId);

                if (printId.compareTo(GuidHelper.emptyGuid()) == 0)
                {
                    UiHelper.showMessage(_this.activity, "该单无法在终端完成红冲操作，请联系文员在后台红冲。");
                    break;
                }

                // The dialog warns that documents submitted together with this one are red-flushed
                // as well. RedFlushCallback receives the print id so it acts on that whole batch.
                ConfirmDialog dialog = new ConfirmDialog(_this.activity);
                dialog.message = "之前与此单一起提交的单据，也将被一起红冲掉。";
                dialog.title = "提示";
                dialog.confirmText = "红冲撤单";
                dialog.cancelText = "取消";
                dialog.confirmListener = new RedFlushCallback(_this, printId);
                dialog.show();

                break;
            }

            case R.id.m_hc_edit:
            {
                _this.checkRedFlushModify();
                break;
            }

            case R.id.m_print:
            {
                // 原单据
                Row printRow = _this.order;
                // The order's "printid" column is used to load its printed copy. An empty table
                // means no copy exists on the device, so preview is offered only when at least one
                // row exists, and then the first row is used.
                UUID printId = printRow.getUuid(printRow.table.getFieldIndex("printid"));

                Table table = SalesQueries.loadPrintedDocument(printId);

                if (table.getRowCount() > 0)
                {
                    UiHelper.showPrintPreview(_this.activity, table.getRow(0));
                }
                else
                {
                    UiHelper.showMessage(_this.activity, "该单据为在线同步的历史单据，不支持打印。");
                }
                break;
            }

            case R.id.m_pzt_sync:
            {
                int messageRes;
                // There are three outcomes. A visible pztLayout gives a not-sync message;
                // orderType 0 to 2 opens a confirm dialog; any other type gives a different
                // message.
                if (_this.pztLayout.getVisibility() == View.VISIBLE)
                {
                    messageRes = R.string.pzt_not_sync;
                }
                // 确认单据类型允许同步
                else if (_this.orderType >= 0 && _this.orderType <= 2)
                {
                    ConfirmDialog.ConfirmDialogBuilder builder;
                    ConfirmDialog.ConfirmListener listener;

                    // The two dialogs share a title and buttons and differ in message and
                    // listener: ResultCallback when pztTaxFree is false, RefreshListener6 when it
                    // is true.
                    if (!_this.customer.pztTaxFree) // 客户完全未同步 让用户选择是否拉代表启用
                    {
                        builder = new ConfirmDialog.ConfirmDialogBuilder(_this.activity);
                        builder.setTitle(R.string.pzt_sync_title);
                        builder.setMessage(R.string.pzt_sync_customer_not_pzt);
                        builder.setConfirmText(R.string.pzt_sync_start);
                        builder.setCancelText(R.string.cancel);
                        listener = new ResultCallback(_this);
                    }
                    else    // 已同步 引导大数据及更新
                    {
                        builder = new ConfirmDialog.ConfirmDialogBuilder(_this.activity);
                        builder.setTitle(R.string.pzt_sync_title);
                        builder.setMessage(R.string.pzt_order_sync_info);
                        builder.setConfirmText(R.string.pzt_sync_start);
                        builder.setCancelText(R.string.cancel);
                        listener = new RefreshListener6(_this);
                    }

                    builder.confirmListener = listener;
                    builder.show();
                    // This break skips the snackbar below, which is reached only from the two
                    // message branches.
                    break;
                }
                else
                {
                    messageRes = R.string.pzt_order_not_sync;
                }

                UiHelper.showSnackbarRes(messageRes);
                break;
            }
        }

        return true;
    }
}
