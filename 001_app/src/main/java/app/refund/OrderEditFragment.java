/*
 * Holds the editing state of a return order and decides what happens to it when the user leaves
 * the editor. The three partner-selection handlers each read a row's "id" and "bjmc" columns. Each
 * stores the id both in AppConfig and in a static field, and shows the name in the matching
 * EditText. reloadData sums the quantities across orderModel's tables, then either drops the order
 * silently or asks, through a three-button dialog, whether to keep it, discard it or stay.
 * fetchData and isWarehouseFlagSet are static helpers that need no instance.
 */
package app.refund;

import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import app.adapter.SelectableItemAdapter;
import app.config.AppConfig;
import app.config.UserSession;
import app.dialog.BaseFragment;
import app.data.ResultSet;
import app.data.Row;
import app.data.Table;
import app.sales.Customer;
import app.sales.SalesBillDraft;
import app.sales.query.ArchiveDownloader;
import app.sales.query.SalesQueries;
import app.ui.dialog.ThreeButtonDialog;
import app.util.bind.ValueHelper;
import app.util2.DbUtils;
import app.util2.DesUtils;
import app.util2.GuidHelper;

import d.t.JsonUtil;


import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;
import io.reactivex.ObservableEmitter;

public class OrderEditFragment extends BaseFragment
{
    /**
     * These are static, so a chosen customer, supplier or brand outlives any one fragment
     * instance; each starts as GuidHelper.emptyGuid(), which the selection handlers show as blank
     * text.
     */
    public static UUID selectedCustomerId = GuidHelper.emptyGuid();
    public static UUID selectedSupplierId = GuidHelper.emptyGuid();
    public static UUID selectedBrandId = GuidHelper.emptyGuid();

    public interface ResultCallback
    {
        void onResult(Boolean data);
    }

    public SelectableItemAdapter itemAdapter;

    public Customer orderRecord = null;
    public ResultSet orderModel = new ResultSet();
    public SalesBillDraft selectionHelper = new SalesBillDraft();

    public ResultCallback resultListener;

    public Table cartTable;
    public Table tableCopy;
    public RelativeLayout bottomLayout;
    public boolean isEditing = false;

    public LinearLayout customerLayout;
    public EditText customerEdit;
    public LinearLayout supplierLayout;
    public EditText supplierEdit;
    public EditText brandEdit;

    /**
     * Builds a one-entry parameter list with cklxid "310" and the login user id added under "clid"
     * by ValueHelper. The list is serialised to JSON, DES-encrypted and sent under
     * "check_move_orders_move_orders_unaudited". It emits true when the response code is anything
     * but 1, then completes; exceptions are thrown to the caller rather than passed to the
     * emitter.
     */
    public static void fetchData(ObservableEmitter callback) throws Exception
    {
        HashMap<String, String> headers = new HashMap();
        ArrayList<Map<String, String>> params = new ArrayList();
        headers.put("cklxid", "310");
        ValueHelper.putUuidMapAndList(UserSession.loginUserId, headers, "clid", params, headers);

        String json = JsonUtil.toJson(params);
        ArchiveDownloader downloader = new ArchiveDownloader();
        Boolean data = downloader.requestWithTimeout("check_move_orders_move_orders_unaudited", DesUtils.encrypt(json, DesUtils.KEY)).code != 1;
        callback.onNext(data);
        callback.onComplete();
    }

    public static boolean isWarehouseFlagSet()
    {
        // A missing permission row yields true, so only a row whose Field1 is false turns the flag
        // off.
        Row row = SalesQueries.fetchUserCdPermission(UserSession.userId, UUID.fromString("754DDA77-A8C4-4B7D-86E5-12DE3196BFBC"));
        return row == null || row.getBoolean("Field1");
    }

    /**
     * Stores the row's id as the AppConfig category id and as selectedBrandId, then shows bjmc in
     * brandEdit, or clears the text when the id is the empty GUID; brandEdit must already be
     * bound.
     */
    public void onFirstPartnerSelected(Row row)
    {
        UUID value = row.getUuid(row.table.getFieldIndex("id"));
        AppConfig.setCategoryId(value);
        selectedBrandId = value;
        if (value.equals(GuidHelper.emptyGuid()))
        {
            brandEdit.setText("");
        }
        else
        {
            brandEdit.setText(row.getString(row.table.getFieldIndex("bjmc")));
        }
    }

    /**
     * Same steps as the first handler, but the id goes to the route group id and
     * selectedCustomerId, and the text to customerEdit.
     */
    public void onSecondPartnerSelected(Row row)
    {
        UUID value = row.getUuid(row.table.getFieldIndex("id"));
        AppConfig.setRouteGroupId(value);
        selectedCustomerId = value;
        if (value.equals(GuidHelper.emptyGuid()))
        {
            customerEdit.setText("");
        }
        else
        {
            customerEdit.setText(row.getString(row.table.getFieldIndex("bjmc")));
        }
    }

    @Override
    public void reloadData()
    {
        // Quantities are added across all tables, so signed values can cancel: tables summing to 2
        // and -2 give 0, and that counts as an empty order.
        int quantity = 0;
        for (Table table : orderModel.tables)
        {
            table.getFieldIndex("quantity");
            quantity += table.sumField("quantity", -1).intValue();
        }
        boolean hasData = false;
        // Stops at the first table holding any row; hasData only records that some row exists,
        // whatever its quantity.
        Iterator<Table> iter = orderModel.tables.iterator();
        while (true)
        {
            if (!iter.hasNext())
            {
                break;
            }
            if (iter.next().getRowCount() > 0)
            {
                hasData = true;
                break;
            }
        }
        // No rows at all: the fragment is not kept as the inventory record, and the screen
        // refreshes with nothing else to clean up.
        if (!hasData)
        {
            AppConfig.setInventoryRecord((OrderEditFragment) null);
            this.activity.refreshScreen(false, null, true);
        }
        else if (quantity == 0)
        {
            orderModel.clear();
            AppConfig.setInventoryRecord((OrderEditFragment) null);
            activity.refreshScreen(false, null, true);
        }
        else
        {
            ThreeButtonDialog dialog = new ThreeButtonDialog(activity);
            dialog.titleText = "要放弃编辑吗？";
            dialog.contentText = "  您有正在编辑的产品内容，您要暂时保留此单吗?";
            dialog.leftText = "保留";
            dialog.middleText = "不要了";
            dialog.rightText = "再看看";
            // Index 0 ("保留") stores this fragment as the AppConfig inventory record so the order
            // can be resumed. Index 1 ("不要了") drops it and deletes this customer's "车辆退货" rows
            // from xs_ckcbtemp. Any other index, such as "再看看", returns without action, leaving
            // the user in the editor.
            dialog.listener = new ThreeButtonDialog.OnButtonClickListener()
            {
                @Override
                public void onButtonClick(int index)
                {
                    if (index != 0)
                    {
                        if (index == 1)
                        {
                            AppConfig.setInventoryRecord((OrderEditFragment) null);
                            OrderEditFragment.this.activity.refreshScreen(false, null, true);
                            // orderRecord must be non-null here, or the id lookup throws after the
                            // screen has already been refreshed.
                            DbUtils.executeStatement("delete from xs_ckcbtemp where khid = ? and djdymk = ? ", new String[]{OrderEditFragment.this.orderRecord.id.toString(), "车辆退货"});
                            return;
                        }
                        return;
                    }
                    AppConfig.setInventoryRecord(OrderEditFragment.this);
                    OrderEditFragment.this.activity.refreshScreen(false, null, true);
                }
            };
            dialog.show();
        }
    }

    public void onThirdPartnerSelected(Row row)
    {
        // Same steps as the first handler, but the id goes to the region UUID and
        // selectedSupplierId, and the text to supplierEdit.
        UUID value = row.getUuid(row.table.getFieldIndex("id"));
        AppConfig.setRegionUuid(value);
        selectedSupplierId = value;
        if (value.equals(GuidHelper.emptyGuid()))
        {
            supplierEdit.setText("");
        }
        else
        {
            supplierEdit.setText(row.getString(row.table.getFieldIndex("bjmc")));
        }
    }

    /**
     * Each call returns a new ReturnWarehouseSelectFragment.
     */
    public static ReturnWarehouseSelectFragment newInstance()
    {
        return new ReturnWarehouseSelectFragment();
    }
}
