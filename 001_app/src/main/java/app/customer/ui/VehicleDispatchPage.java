/*
 * Lets the user pick a delivery vehicle and an accompanying salesman from two paged server lists,
 * then saves the choice. Each list is requested by sending a named server call an encrypted JSON
 * list holding the user ID and a 1-based page index. Returned pages are merged into vehiclePage or
 * salesmanPage, and the adapters show those same rows. The fetch methods hand their results to
 * messageHandler on the main looper, while the load methods page forward until the stored
 * selection appears and then refresh the list on the UI thread. onConfirm copies the chosen rows
 * into preferences, UserSession and the local xt_yh table, then closes the page.
 */
package app.customer.ui;

import android.app.AlertDialog;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.ixrilor.android.control.SuperSwipeRefreshLayout;

import d.t.JsonUtil;

import app.dialog.BaseFragment;
import app.data.Row;
import app.data.Table;
import app.net.Settings2;
import app.util2.GuidHelper;
import app.util2.UiHelper;
import app.util2.PrefsUtils;
import app.util2.DbUtils;
import app.util2.DesUtils;
import app.util2.ConvertUtils;
import app.adapter.SalesmanAdapter;
import app.adapter.VehicleAdapter;
import app.sales.query.ArchiveDownloader;
import app.sales.query.SalesQueries;
import app.ui.dialog.ConfirmDialog;
import app.config.UserSession;
import app.config.AppConfig;
import app.util.bind.ValueHelper;

import java.net.ConnectException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutionException;

import org.json.JSONException;
import org.json.JSONObject;

public class VehicleDispatchPage extends BaseFragment {
    public TextView vehicleNumberView;
    public TextView salesmanNameView;

    public SuperSwipeRefreshLayout vehicleRefreshLayout;
    public SuperSwipeRefreshLayout salesmanRefreshLayout;

    public ListView vehicleListView;
    public ListView salesmanListView;

    /**
     * Flags read from the confirmed vehicle row's qyxnk and yxfkc columns in onConfirm, then saved
     * to preferences and UserSession.
     */
    public boolean qyxnk = false;
    public boolean yxfkc = false;

    public VehicleAdapter vehicleAdapter = null;
    public SalesmanAdapter salesmanAdapter = null;

    /**
     * Accumulated rows for each list. The adapters display these same Row objects, so list
     * position i and rows.get(i) refer to the same record.
     */
    public Table vehiclePage = null;
    public Table salesmanPage = null;

    /**
     * 1-based page number of the next or last requested page. The fetch methods step it back after
     * a failure, and the load methods advance it past each page they read.
     */
    public int vehiclePageIndex = 1;
    public int salesmanPageIndex = 1;

    /**
     * String form of the vehicle row's ID, compared against each row's "ID" UUID in
     * loadVehiclePage and replaced by the row's "id" value in onConfirm.
     */
    public String selectedVehicleId = "";

    /**
     * Start as the empty GUID and are replaced from the ckid, clckid and thckid columns of the
     * confirmed vehicle row.
     */
    public UUID zcckId = GuidHelper.emptyGuid();
    public UUID clckId = GuidHelper.emptyGuid();
    public UUID thckId = GuidHelper.emptyGuid();

    public String selectedVehicleName = "";
    public Row selectedVehicleItem = null;

    public String selectedSalesmanId = "";
    public String selectedSalesmanName = "";

    public Row selectedSalesmanItem = null;

    /**
     * Runs on the main looper, so adapter and refresh-layout changes happen on the UI thread
     * wherever the fetch methods run. what=1 carries an error string, what=2 a vehicle page and
     * what=3 a salesman page.
     */
    public Handler messageHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            // If either refresh layout is not yet set, the message is dropped and nothing on
            // screen changes.
            if (salesmanRefreshLayout == null) {
                return;
            }

            if (vehicleRefreshLayout == null) {
                return;
            }

            switch (msg.what) {
                case 1:
                    // An error ends every pending refresh and load-more spinner on both lists,
                    // because the message does not say which list failed.
                    UiHelper.showToast((String) msg.obj);
                    vehicleRefreshLayout.setLoadMore(false);
                    vehicleRefreshLayout.setRefreshing(false);
                    salesmanRefreshLayout.setRefreshing(false);
                    salesmanRefreshLayout.setLoadMore(false);
                    break;
                case 2: {
                    @SuppressWarnings("ConstantConditions")
                    final Table page = (Table) msg.obj;

                    // Page 1 replaces the whole list. Any later page is appended: for example,
                    // with vehiclePageIndex 3, each row is copied through vehiclePage.copyRow and
                    // that copy goes into both vehiclePage and the adapter, which keeps the two in
                    // the same order.
                    if (vehiclePageIndex == 1) {
                        vehiclePage = page;

                        vehicleAdapter.clear();
                        vehicleAdapter.addAll(page.rows);
                    } else {
                        for (Row item : page.rows) {
                            Row row = vehiclePage.copyRow(item);

                            vehiclePage.addRow(row);
                            vehicleAdapter.add(row);
                        }
                    }

                    vehicleAdapter.notifyDataSetChanged();

                    vehicleRefreshLayout.setLoadMore(false);
                    vehicleRefreshLayout.setRefreshing(false);
                    // Returns instead of breaking, so dismissProgress at the end is reached only
                    // for the error and salesman cases.
                    return;
                }
                case 3: {
                    @SuppressWarnings("ConstantConditions")
                    final Table page = (Table) msg.obj;

                    if (salesmanPageIndex == 1) {
                        salesmanPage = page;

                        salesmanAdapter.clear();
                        salesmanAdapter.addAll(page.rows);
                    } else {
                        for (Row item : page.rows) {
                            Row row = salesmanPage.copyRow(item);

                            salesmanPage.addRow(row);
                            salesmanAdapter.add(row);
                        }
                    }

                    salesmanAdapter.notifyDataSetChanged();

                    salesmanRefreshLayout.setLoadMore(false);
                    salesmanRefreshLayout.setRefreshing(false);
                    break;
                }
                default:
                    return;
            }

            // Reached only from cases 1 and 3.
            UiHelper.dismissProgress();
        }
    };

    /**
     * Reads the tapped row from vehiclePage by position, which relies on the adapter holding
     * vehiclePage.rows in the same order.
     */
    public void onVehicleSelected(AdapterView<?> view, View adapterView, int i, long l) {
        Row row = vehiclePage.rows.get(i);

        selectedVehicleName = row.getString(row.table.getFieldIndex("ch"));

        // A row with an empty "ch" value is ignored for highlighting and selectedVehicleItem.
        // selectedVehicleName has already been overwritten with the empty value at this point.
        if (TextUtils.isEmpty(selectedVehicleName)) {
            return;
        }

        vehicleNumberView.setText(selectedVehicleName);
        selectedVehicleItem = row;

        vehicleAdapter.selectedPosition = i;

        vehicleAdapter.notifyDataSetChanged();
    }

    /**
     * Requests pages one after another, starting at vehiclePageIndex, until a page contains the
     * row whose ID matches selectedVehicleId. That lets the stored vehicle be highlighted even
     * when it is not on page 1.
     */
    public void loadVehiclePage() {
        UiHelper.showLoading(activity, "配送车辆", "正在加载选择配送车辆的数据......");

        final ArchiveDownloader downloader = new ArchiveDownloader();

        String tips = "网络状态差，请检查您的网络或稍后再试。";
        // The loop ends in three ways: the ID is found, the server returns a non-zero code, or a
        // page comes back empty. If selectedVehicleId matches no row, for example when it is
        // empty, paging continues until an empty page and rowIndex becomes -1.
        boolean doRequest = true;
        int rowIndex = 0;

        try {
            // 逐页加载，直到找到当前选中的车辆
            while (doRequest) {
                final ArrayList<Map<String, String>> paramList = new ArrayList<>();
                final Map<String, String> obj = new HashMap<>();

                obj.put("yhid", UserSession.userId.toString());
                obj.put("pageIndex", "" + vehiclePageIndex);

                paramList.add(obj);

                final Settings2 settings = downloader.requestWithTimeout("list_xs_clda_page",
                        DesUtils.encrypt(JsonUtil.toJson(paramList), DesUtils.KEY));

                // A non-zero code shows the server's name text and leaves the loop with rowIndex
                // unchanged. Whatever pages were already loaded are still shown afterwards.
                if (settings.code != 0) {
                    UiHelper.showToast("获取配送车辆信息失败：" + settings.name);
                    break;
                }

                @SuppressWarnings("ConstantConditions")
                final Table page = settings.source.getTable(0);

                if (page.getRowCount() == 0) {
                    rowIndex = -1;
                    break;
                }

                // The first page replaces vehiclePage. Later pages are copied into it, so
                // vehiclePage.getRowCount() grows with each loop.
                if (vehiclePageIndex == 1) {
                    vehiclePage = page;
                } else {
                    for (Row row : page.rows) {
                        Row newRow = vehiclePage.copyRow(row);

                        vehiclePage.addRow(newRow);
                    }
                }

                // Searches the whole accumulated table, not only the new page, so the found index
                // is a position in the full list. For example, a match at the third row of page 2,
                // with 20 rows on page 1, gives rowIndex 22.
                for (int i = 0; i < vehiclePage.getRowCount(); i++) {
                    Row row = vehiclePage.getRow(i);

                    if (row.getUuid(row.table.getFieldIndex("ID")).toString().equals(selectedVehicleId)) {
                        doRequest = false;

                        rowIndex = i;
                        break;
                    }
                }

                // Advances even on the page where the match was found, so after success
                // vehiclePageIndex is one past the last page read.
                vehiclePageIndex++;
            }

            final int selection = rowIndex;

            // The adapter and ListView are updated on the UI thread. The update is skipped when
            // nothing was loaded or the list view is not set.
            activity.runOnUiThread(() -> {
                if (vehiclePage != null) {
                    if (vehiclePage.getRowCount() > 0) {
                        if (vehicleListView != null) {
                            vehicleAdapter.clear();
                            vehicleAdapter.addAll(vehiclePage.rows);

                            vehicleAdapter.selectedPosition = selection;

                            vehicleAdapter.notifyDataSetChanged();

                            vehicleListView.setSelection(selection);
                        }
                    }
                }
            });

            // The success path returns here and keeps vehiclePageIndex. Only the exception paths
            // reach the toast and the reset of the index to 1 below.
            return;
        } catch (UnknownHostException | ConnectException | ExecutionException ignored1) {
            // 网络状态差，请检查您的网络或稍后再试。
        } catch (Exception e) {
            // Any other exception's message is appended to the failure prefix and replaces the
            // default network text.
            tips = ValueHelper.appendExceptionMessage(e, ValueHelper.newBuilder("获取配送车辆信息失败："));
        }

        UiHelper.showToast(tips);

        vehiclePageIndex = 1;
    }

    /**
     * Follows the same paging loop as loadVehiclePage, using the salesman call, salesmanPage and
     * selectedSalesmanId. Unlike that method, it also dismisses the progress dialog on both
     * success and failure.
     */
    public void loadSalesmanPage() {
        final ArchiveDownloader downloader = new ArchiveDownloader();

        String tips = "网络状态差，请检查您的网络或稍后再试。";
        boolean doRequest = true;
        int rowIndex = 0;

        try {
            // 逐页加载，直到找到当前选中的业务员
            while (doRequest) {
                final ArrayList<Map<String, String>> paramList = new ArrayList<>();
                final Map<String, String> obj = new HashMap<>();

                obj.put("yhid", UserSession.userId.toString());
                obj.put("pageIndex", "" + salesmanPageIndex);

                paramList.add(obj);

                final Settings2 settings = downloader.requestWithTimeout("list_xs_ywyda_page",
                        DesUtils.encrypt(JsonUtil.toJson(paramList), DesUtils.KEY));

                if (settings.code != 0) {
                    UiHelper.showToast("获取配送车辆信息失败：" + settings.name);
                    break;
                }

                @SuppressWarnings("ConstantConditions")
                final Table page = settings.source.getTable(0);

                if (page.getRowCount() == 0) {
                    rowIndex = -1;
                    break;
                }

                // Page 1 replaces salesmanPage and later pages are appended as copies, so the
                // index found below is a position in the full accumulated list.
                if (salesmanPageIndex == 1) {
                    salesmanPage = page;
                } else {
                    for (Row row : page.rows) {
                        Row newRow = salesmanPage.copyRow(row);

                        salesmanPage.addRow(newRow);
                    }
                }

                for (int i = 0; i < salesmanPage.getRowCount(); i++) {
                    Row row = salesmanPage.getRow(i);

                    if (row.getUuid(row.table.getFieldIndex("ID")).toString().equals(selectedSalesmanId)) {
                        doRequest = false;

                        rowIndex = i;
                        break;
                    }
                }

                // Incremented after each page read, including the one with the match.
                salesmanPageIndex++;
            }

            // Dismissed before the UI update is posted, because the loop has already finished all
            // network work.
            UiHelper.dismissProgress();

            final int selection = rowIndex;

            activity.runOnUiThread(() -> {
                if (salesmanPage != null) {
                    if (salesmanPage.getRowCount() > 0) {
                        if (salesmanListView != null) {
                            salesmanAdapter.clear();
                            salesmanAdapter.addAll(salesmanPage.rows);

                            salesmanAdapter.selectedPosition = selection;

                            salesmanAdapter.notifyDataSetChanged();

                            salesmanListView.setSelection(selection);
                        }
                    }
                }
            });

            return;
        } catch (UnknownHostException | ConnectException | ExecutionException ignored1) {
            // 网络状态差，请检查您的网络或稍后再试。
        } catch (Exception e) {
            tips = ValueHelper.appendExceptionMessage(e, ValueHelper.newBuilder("获取配送车辆信息失败："));
        }

        UiHelper.showToast(tips);
        UiHelper.dismissProgress();

        // Reached only after an exception, so the next load starts again from page 1.
        salesmanPageIndex = 1;
    }

    /**
     * Requests the single page at salesmanPageIndex and reports the outcome to messageHandler.
     * Success sends what=3 with the page; a server error, an empty page or an exception sends
     * what=1 with a message.
     */
    public void fetchSalesmanPage() {
        // The message is taken from messageHandler before the request, so each exit path only has
        // to fill in what and obj and send it.
        final Message msg = messageHandler.obtainMessage();

        try {
            final ArchiveDownloader downloader = new ArchiveDownloader();
            final ArrayList<Map<String, String>> list = new ArrayList<>();
            final Map<String, String> obj = new HashMap<>();

            obj.put("yhid", UserSession.userId.toString());
            obj.put("pageIndex", "" + salesmanPageIndex);

            list.add(obj);

            final Settings2 settings = downloader.requestWithTimeout("list_xs_ywyda_page",
                    DesUtils.encrypt(JsonUtil.toJson(list), DesUtils.KEY));

            if (settings.code != 0) {
                msg.obj = "获取配送车辆信息失败：" + settings.name;
                msg.what = 1;

                msg.sendToTarget();

                // Moves the index back by one but never below 1. For example, a failed request for
                // page 3 leaves the index at 2, while a failed page 1 stays at 1.
                if (salesmanPageIndex > 1) {
                    salesmanPageIndex--;
                }

                return;
            }

            @SuppressWarnings("ConstantConditions")
            final Table page = settings.source.getTable(0);

            // An empty page is treated as the end of the list and is reported as a message rather
            // than as what=3, so the adapter is not cleared or extended.
            if (page.getRowCount() == 0) {
                msg.obj = "没有可以更新的数据了";
                msg.what = 1;

                msg.sendToTarget();

                if (salesmanPageIndex > 1) {
                    salesmanPageIndex--;
                }

                return;
            }

            // what=3 makes the handler replace salesmanPage when salesmanPageIndex is 1 and append
            // to it otherwise.
            msg.what = 3;
            msg.obj = page;

            msg.sendToTarget();
        } catch (UnknownHostException | ConnectException | ExecutionException ignored1) {
            msg.what = 1;
            msg.obj = "获取配送车辆信息失败：网络状态差，请检查您的网络或稍后再试。";

            msg.sendToTarget();

            if (salesmanPageIndex > 1) {
                salesmanPageIndex--;
            }
        } catch (Exception e) {
            msg.what = 1;
            msg.obj = ValueHelper.appendExceptionMessage(e, ValueHelper.newBuilder("获取配送车辆信息失败："));

            msg.sendToTarget();

            if (salesmanPageIndex > 1) {
                salesmanPageIndex--;
            }
        }
    }

    /**
     * Same as fetchSalesmanPage but for vehicles: uses the vehicle call and vehiclePageIndex, and
     * sends what=2 on success.
     */
    public void fetchVehiclePage() {
        final Message msg = messageHandler.obtainMessage();

        try {
            final ArchiveDownloader downloader = new ArchiveDownloader();
            final ArrayList<Map<String, String>> list = new ArrayList<>();
            final Map<String, String> obj = new HashMap<>();

            obj.put("yhid", UserSession.userId.toString());
            obj.put("pageIndex", "" + vehiclePageIndex);

            list.add(obj);

            final Settings2 settings = downloader.requestWithTimeout("list_xs_clda_page",
                    DesUtils.encrypt(JsonUtil.toJson(list), DesUtils.KEY));

            if (settings.code != 0) {
                msg.obj = "获取配送车辆信息失败：" + settings.name;
                msg.what = 1;

                msg.sendToTarget();

                // Steps back one page, but never below 1, so the index again refers to the last
                // page that loaded.
                if (vehiclePageIndex > 1) {
                    vehiclePageIndex--;
                }

                return;
            }

            @SuppressWarnings("ConstantConditions")
            final Table page = settings.source.getTable(0);

            // An empty page is reported as text and steps the index back, so the adapter keeps the
            // rows it already has.
            if (page.getRowCount() == 0) {
                msg.obj = "没有可以更新的数据了";
                msg.what = 1;

                msg.sendToTarget();

                if (vehiclePageIndex > 1) {
                    vehiclePageIndex--;
                }

                return;
            }

            msg.what = 2;
            msg.obj = page;

            msg.sendToTarget();
        } catch (UnknownHostException | ConnectException | ExecutionException ignored1) {
            msg.what = 1;
            msg.obj = "获取配送车辆信息失败：网络状态差，请检查您的网络或稍后再试。";

            msg.sendToTarget();

            if (vehiclePageIndex > 1) {
                vehiclePageIndex--;
            }
        } catch (Exception e) {
            msg.what = 1;
            msg.obj = ValueHelper.appendExceptionMessage(e, ValueHelper.newBuilder("获取配送车辆信息失败："));

            msg.sendToTarget();

            if (vehiclePageIndex > 1) {
                vehiclePageIndex--;
            }
        }
    }

    /**
     * Uses the tapped position as an index into salesmanPage.rows. A row with an empty ywyxm value
     * changes neither the highlight nor selectedSalesmanItem.
     */
    public void onSalesmanSelected(AdapterView<?> adapterView, View view, int i, long l) {
        Row row = salesmanPage.rows.get(i);

        selectedSalesmanName = row.getString(row.table.getFieldIndex("ywyxm"));

        if (TextUtils.isEmpty(selectedSalesmanName)) {
            return;
        }

        salesmanNameView.setText(selectedSalesmanName);
        selectedSalesmanItem = row;

        salesmanAdapter.selectedPosition = i;

        salesmanAdapter.notifyDataSetChanged();
    }

    /**
     * The static type is VehicleDispatchPage, so ChooseVehicleFragment has to be a subclass of it.
     */
    public static VehicleDispatchPage newInstance() {
        return new ChooseVehicleFragment();
    }

    /**
     * Commits the highlighted vehicle and salesman. When neither was tapped, the values already
     * held in the fields are used as they are.
     */
    public void onConfirm(AlertDialog alertDialog, View view) {
        alertDialog.dismiss();

        String message = "";

        if (selectedVehicleItem != null) {
            // The vehicle ID is read here from the lowercase "id" column as a string. The loader
            // compares the "ID" column as a UUID.
            String vehicleId = selectedVehicleItem.getString(selectedVehicleItem.table.getFieldIndex("id"));

            zcckId = selectedVehicleItem.getUuid(selectedVehicleItem.table.getFieldIndex("ckid"));
            clckId = selectedVehicleItem.getUuid(selectedVehicleItem.table.getFieldIndex("clckid"));
            thckId = selectedVehicleItem.getUuid(selectedVehicleItem.table.getFieldIndex("thckid"));

            selectedVehicleName = selectedVehicleItem.getString(selectedVehicleItem.table.getFieldIndex("ch"));
            qyxnk = selectedVehicleItem.getBoolean("qyxnk");
            yxfkc = selectedVehicleItem.getBoolean("yxfkc");

            // When the vehicle changes, a change note is added to the log message and AppConfig's
            // last update is set to "1900-01-01".
            if (!vehicleId.equals(selectedVehicleId)) {
                String lastUpdate = "1900-01-01";

                message = message + "更换了车辆，原车辆ID=" + selectedVehicleId + ",更换为ID=" + vehicleId + " ; ";

                AppConfig.setLastUpdate(lastUpdate);
            }

            // Preferences are written for every confirmed vehicle, not only when it changed.
            selectedVehicleId = vehicleId;

            PrefsUtils.putString2("vehicleId", vehicleId);
            PrefsUtils.putString2("vehicleName", selectedVehicleName);

            PrefsUtils.putString2("ck_zcckId", zcckId.toString());
            PrefsUtils.putString2("ck_clckId", clckId.toString());
            PrefsUtils.putString2("ck_thckId", thckId.toString());

            PrefsUtils.putBoolean2("ck_qyxnk", qyxnk);
            PrefsUtils.putBoolean2("ck_yxfkc", yxfkc);
        }

        if (selectedSalesmanItem != null) {
            selectedSalesmanId = selectedSalesmanItem.getString(selectedSalesmanItem.table.getFieldIndex("id"));
            selectedSalesmanName = selectedSalesmanItem.getString(selectedSalesmanItem.table.getFieldIndex("ywyxm"));

            // The salesman change is detected against the stored preference, not against the
            // field, because selectedSalesmanId was already overwritten two lines above.
            final String oldSalesmanId = PrefsUtils.getString2("salesmanId", "");

            if (!oldSalesmanId.equals(selectedSalesmanId)) {
                message = message + "更换了跟车业务员，原跟车业务员ID=" + oldSalesmanId + ",更换为ID=" + selectedSalesmanId;
            }

            PrefsUtils.putString2("salesmanId", selectedSalesmanId);
            PrefsUtils.putString2("salesmanName", selectedSalesmanName);
        }

        // Saving needs a vehicle ID. This can come from the row just confirmed or from a value
        // already held in selectedVehicleId.
        if (!TextUtils.isEmpty(selectedVehicleId)) {
            // The UserSession fields are filled so that the update below binds, in order: vehicle
            // ID, vehicle name, zcckId as StockId, clckId as CLCKID, thckId as THCKID, salesman
            // ID, qyxnk and yxfkc, with the user ID in the where clause.
            UserSession.loginUserId = ConvertUtils.toUuid(selectedVehicleId);
            UserSession.loginTime = selectedVehicleName;
            UserSession.companyId = zcckId;
            UserSession.divisionId = thckId;
            UserSession.salesmanId = clckId;
            UserSession.isDownloadBusy = qyxnk;
            UserSession.isSalesmanMode = yxfkc;
            UserSession.lastOrderId = ConvertUtils.toUuid(selectedSalesmanId);
            UserSession.appVersion = selectedSalesmanName;

            DbUtils.executeWithArgs("update xt_yh set VehicleId = ?, VehicleNum = ?, StockId = ?, CLCKID = ?, THCKID = ?, GCYWYID = ?, QYXNK = ?, YXFKC = ? where id = ?", new String[]{
                    UserSession.loginUserId.toString(),
                    UserSession.loginTime,
                    UserSession.companyId.toString(),
                    UserSession.salesmanId.toString(),
                    UserSession.divisionId.toString(),
                    UserSession.lastOrderId.toString(),
                    ConvertUtils.boolToString(UserSession.isDownloadBusy),
                    ConvertUtils.boolToString(UserSession.isSalesmanMode),
                    UserSession.userId.toString(),
            });

            // Only an actual vehicle or salesman change writes a log entry.
            if (!message.isEmpty()) {
                SalesQueries.writeLog("选择配送车辆", message);
            }

            // {"type": 1} is passed back through popFragment when the page closes.
            JSONObject data = new JSONObject();

            try {
                data.put("type", 1);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            activity.popFragment(true, data, true);
        } else {
            // With no vehicle ID, nothing is saved and a dialog asks the user to choose a vehicle
            // first.
            ConfirmDialog.ConfirmDialogBuilder builder = new ConfirmDialog.ConfirmDialogBuilder(activity);

            builder.title = "配送车辆";
            builder.message = "您还没有选择车辆！";
            builder.confirmText = "确定";

            builder.show();
        }
    }

    /**
     * Only closes the dialog; the view argument is not used.
     */
    public static void dismissDialog(AlertDialog alertDialog, View view) {
        alertDialog.dismiss();
    }
}
