/*
 * Holds the state of the warehouse selection page for a vehicle stock request: the chosen normal
 * and defect warehouse ids, the product tables being edited, the customer and the
 * not-load-out-of-stock checkbox. The two warehouse ids are static, so every instance reads and
 * writes the same pair, and the empty GUID means none is chosen. The pick callbacks update those
 * ids and their text boxes, updateNotLoadOosState decides whether the checkbox may stay checked,
 * and reloadData handles leaving the page based on the quantities entered. fetchData and
 * hasNoCachedWarehouse are static checks that use no instance state.
 */
package app.cargo.ui;

import android.content.DialogInterface;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Space;

import app.adapter.SelectableItemAdapter;
import app.config.AppConfig;
import app.config.UserSession;
import app.data.ResultSet;
import app.data.Row;
import app.data.Table;
import app.dialog.BaseFragment;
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
import java.util.Map;
import java.util.UUID;
import io.reactivex.ObservableEmitter;

public class BaseWarehouseFragment extends BaseFragment {

    /**
     * Warehouse option table loaded by the subclass; warehouseAdapter shows it in both pick
     * dialogs, so a dialog index maps to a row of this table.
     */
    public Table warehouseRecord;
    public SelectableItemAdapter warehouseAdapter;
    /**
     * Product tables being edited; the subclass adds two tables on first load, and reloadData sums
     * their quantities to decide how leaving is handled.
     */
    public ResultSet productRows = new ResultSet();
    /**
     * Static, so the choice outlives any single fragment instance and is shared by all of them;
     * the empty GUID is the starting value and stands for no warehouse chosen.
     */
    public static UUID normalWarehouseId = GuidHelper.emptyGuid();
    public static UUID defectWarehouseId = GuidHelper.emptyGuid();
    public EditText normalWarehouseText;
    public EditText defectWarehouseText;
    public CheckBox notLoadOosBox;
    public LinearLayout yaoHuoLayout;
    public RelativeLayout yaoHuoExplainLayout;
    public Space yaoHuoSpace;
    public Customer customer = null;
    public SalesBillDraft configHolder = null;
    /**
     * Set after the first view setup, so later view recreations only refresh the checkbox instead
     * of restoring defaults and adding product tables again.
     */
    public boolean loaded = false;
    public OnResultListener resultListener;
    /**
     * Schema table built once and cloned for each product table.
     */
    public Table templateRow;

    //检测是否有未审核单据
    public static void fetchData(ObservableEmitter result) throws Exception {
        // Only gridParams is serialized and sent, so cklxid reaches the request only if
        // ValueHelper copies postParams entries into the list.
        HashMap<String, String> postParams = new HashMap<>();
        ArrayList<Map<String, String>> gridParams = new ArrayList<>();
        postParams.put("cklxid", "308");
        ValueHelper.putUuidMapAndList(UserSession.loginUserId, postParams, "clid", gridParams, postParams);
        String json = JsonUtil.toJson(gridParams);
        // The JSON is encrypted by DesUtils with its KEY and sent under the named action with a
        // timeout; only the response code is read, and any exception escapes through the throws
        // clause before onNext is reached.
        int code = new ArchiveDownloader().requestWithTimeout("check_move_orders_move_orders_unaudited", DesUtils.encrypt(json, DesUtils.KEY)).code;
        // Example: code 1 emits false, while code 0 or 2 emits true.
        boolean notLoad = code != 1;
        ObservableEmitter dr = result;
        // Exactly one value is emitted, then the stream completes.
        dr.onNext(notLoad);
        dr.onComplete();
    }

    //查询当前用户的权限记录，无记录或 Field1 为真时返回 true
    public static boolean hasNoCachedWarehouse() {
        Row cdRow = SalesQueries.fetchUserCdPermission(UserSession.userId, UUID.fromString("3F7D05BA-D515-409E-AA2C-E79054647053"));

        // The short-circuit means getBoolean is only called on a non-null row.
        return cdRow == null || cdRow.getBoolean("Field1");
    }

    //warehouse回调,正常品仓库
    public void onNormalWarehouseChosen(DialogInterface dialog, int which) {
        // Negative values are skipped; DialogInterface uses negative constants for dialog buttons,
        // so only list positions reach the lookup.
        if (which > -1) {
            final Row pickedWarehouse = warehouseAdapter.getItem(which);
            // Columns are looked up by name on the row's table, so the adapter's table must
            // contain id and bjmc columns.
            UUID discountId = pickedWarehouse.getUuid(pickedWarehouse.table.getFieldIndex("id"));

            // Persisting the id lets the subclass restore this warehouse as the default on its
            // next first load.
            AppConfig.setDiscountId(discountId);

            normalWarehouseId = discountId;

            // Choosing the empty-id row clears the text and unchecks the out-of-stock box, which
            // needs a normal warehouse; unchecking fires the subclass's checked-change listener.
            if (normalWarehouseId.equals(GuidHelper.emptyGuid())) {
                normalWarehouseText.setText("");

                if (notLoadOosBox.isChecked()) {
                    notLoadOosBox.setChecked(false);
                }
            } else {
                normalWarehouseText.setText(pickedWarehouse.getString(pickedWarehouse.table.getFieldIndex("bjmc")));
            }
        }
    }

    @Override
    public void reloadData() {
        int totalQty = 0;

        for (Table rowIndex : this.productRows.tables) {
            int idx2 = rowIndex.getFieldIndex("quantity");

            // Total across all product tables; e.g. two tables whose quantity sums are 3 and 0
            // give 3, which leads to the keep-or-discard dialog.
            totalQty += rowIndex.sumField("quantity", -1).intValue();
        }

        boolean cond = false;

        // True when any table has at least one row, whatever the quantities.
        for (Table rowIndex : this.productRows.tables) {
            if (rowIndex.getRowCount() > 0) {
                cond = true;
                break;
            }
        }

        if (cond) {
            // Rows exist but their quantities add to zero, so the draft is dropped without asking
            // and no dialog is shown.
            if (totalQty == 0) {
                this.productRows.clear();
                AppConfig.setReportRecord(null); //数量为0时清空保存的页面
            } else {
                ThreeButtonDialog dialog = new ThreeButtonDialog(this.activity);
                dialog.titleText = "要放弃编辑吗？";
                dialog.contentText = "  您有正在编辑的产品内容，您要暂时保留此单吗?";
                dialog.leftText = "保留";
                dialog.middleText = "不要了";
                dialog.rightText = "再看看";

                dialog.listener = new ThreeButtonDialog.OnButtonClickListener() {

                    @Override
                    public void onButtonClick(int buttonNo) {
                        // Button 0 keeps the draft by saving this fragment, 1 discards it, and 2
                        // does nothing here, so the page stays open.
                        switch (buttonNo) {
                            case 0:
                                AppConfig.setReportRecord(BaseWarehouseFragment.this); //保留此单：保存当前页面
                                BaseWarehouseFragment.this.activity.popFragment(true, "1", true);
                                break;
                            case 1:
                                AppConfig.setReportRecord(null); //不保留：清空保存的页面并删除临时数据
                                BaseWarehouseFragment.this.activity.popFragment(true, "1", true);
                                // Runs after the pop and removes this customer's temporary rows
                                // tagged with the module label, so customer must be set; the
                                // subclass assigns it on first load.
                                DbUtils.executeStatement("delete from xs_ckcbtemp where khid = ? and djdymk = ? ", new String[]{BaseWarehouseFragment.this.customer.id.toString(), "车辆要货"});
                                break;
                            case 2:
                                break;
                        }
                    }
                };
                dialog.show();
            }
        } else {
            AppConfig.setReportRecord(null); //没有数据时清空保存的页面
            // With no rows at all, the page is popped without the result values the dialog
            // branches pass.
            this.activity.popFragment(false, null, true);
        }
    }

    //根据仓库选择同步"不加载无库存产品"勾选状态
    public final void updateNotLoadOosState() {
        // Outside the download-busy state the three yaoHuo views are hidden; nothing in this code
        // makes them visible again.
        if (!UserSession.isDownloadBusy) {
            this.yaoHuoLayout.setVisibility(View.GONE);
            this.yaoHuoExplainLayout.setVisibility(View.GONE);
            this.yaoHuoSpace.setVisibility(View.GONE);
        }

        // Stored preference from the user profile; it is applied only when the required warehouses
        // are chosen.
        boolean notLoadYaoHuo = UserSession.getUserProfile().notLoadOutOfStock;

        // When busy both warehouses are required, otherwise only the normal one; e.g. busy with
        // normal chosen and defect empty forces the box off and saves false to the profile.
        if (UserSession.isDownloadBusy) {
            if (normalWarehouseId.compareTo(GuidHelper.emptyGuid()) != 0 && defectWarehouseId.compareTo(GuidHelper.emptyGuid()) != 0) {
                notLoadOosBox.setChecked(notLoadYaoHuo);
            } else {
                notLoadOosBox.setChecked(false);
                // Clearing and saving the profile flag keeps the stored preference in line with
                // the forced unchecked box.
                UserSession.getUserProfile().notLoadOutOfStock = false;
                UserSession.saveUserProfile(UserSession.getUserProfile());
            }
        } else {
            if (normalWarehouseId.compareTo(GuidHelper.emptyGuid()) != 0) {
                notLoadOosBox.setChecked(notLoadYaoHuo);
            } else {
                notLoadOosBox.setChecked(false);
                UserSession.getUserProfile().notLoadOutOfStock = false;
                UserSession.saveUserProfile(UserSession.getUserProfile());
            }
        }
    }

    //warehouse回调,二级次品仓库
    public void onDefectWarehouseChosen(DialogInterface dialog, int which) {
        if (which > -1) {
            final Row pickedWarehouse = this.warehouseAdapter.getItem(which);

            // Unlike the normal callback, a null adapter item is tolerated here.
            if (pickedWarehouse != null) {
                UUID discountId = pickedWarehouse.getUuid(pickedWarehouse.table.getFieldIndex("id"));

                AppConfig.setDiscountId(discountId);

                // Writes the shared static id read by the submit check and the checkbox rules.
                defectWarehouseId = discountId;

                // The empty-id row clears the text and unchecks the box, mirroring the normal
                // warehouse callback.
                if (defectWarehouseId.equals(GuidHelper.emptyGuid())) {
                    this.defectWarehouseText.setText("");

                    if (notLoadOosBox.isChecked()) {
                        notLoadOosBox.setChecked(false);
                    }
                } else {
                    this.defectWarehouseText.setText(pickedWarehouse.getString(pickedWarehouse.table.getFieldIndex("bjmc")));
                }
            }
        }
    }

    /**
     * Returns the concrete subclass, which supplies the layout, view binding and first-load setup.
     */
    public static SelectWarehouseFragment newInstance() {
        return new SelectWarehouseFragment();
    }

    /**
     * Receives a Boolean result; ResultObserver forwards stream values and errors to it.
     */
    public interface OnResultListener {
        void onResult(Boolean paramBoolean);
    }
}
