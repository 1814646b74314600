/*
 * Opens an order's detail screen, preferring line items from the server and falling back to the
 * ones stored locally. loadBillDetails reads the local lines for the row's djid and sends the
 * order id, serialized to JSON and passed through DesUtils.encrypt, in a get_xs_ckzb_info request.
 * When the response code is 0, buildDetailList maps the response's table 1 into the local table's
 * column layout. Whichever table results goes to a new detail fragment, which is then pushed onto
 * the activity.
 */
package app.dialog;

import android.content.Context;

import app.adapter.CustomerHistoryAdapter;
import app.customer.ui.RedFlushFragment2;
import app.customer.ui.SaleDetailFragment;
import app.data.Row;
import app.data.Table;
import app.main.MainActivity;
import app.net.Settings2;
import app.sales.query.ArchiveDownloader;
import app.sales.query.SalesQueries;
import app.util.bind.ValueHelper;
import app.util2.DesUtils;
import app.util2.UiHelper;

import d.t.JsonUtil;

import java.net.ConnectException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutionException;

public class BillDetailPresenter implements CustomerHistoryAdapter.HistoryActionListener {
    public MainActivity activity;

    public BillDetailPresenter(Context context) {
        // The context is cast directly, so it must be a MainActivity or a ClassCastException is
        // thrown.
        this.activity = (MainActivity) context;
    }

    /**
     * requestWithTimeout returns its result directly, so this method blocks the calling thread for
     * the whole request while the loading dialog is shown.
     */
    public void loadBillDetails(final Row row) {
        UiHelper.showLoading(activity, "提示", "正在加载单据明细...");
        // The djid column supplies the order id, which keys both the local query and the remote
        // request.
        UUID orderId = row.getUuid(row.table.getFieldIndex("djid"));
        Table presentDetails = SalesQueries.getStockLines(orderId);

        HashMap<String,String> body = new HashMap<String,String>();
        ArrayList<Map<String,String>> bodyList = new ArrayList<Map<String,String>>();
        // Only bodyList is serialized below, so the entries ValueHelper adds to it make up the
        // request.
        ValueHelper.putUuidMapAndList(orderId, body, "ckzbid", bodyList, body);

        String form = JsonUtil.toJson(bodyList);

        // The fragment is created before the request so that a successful response can store its
        // source on it.
        SaleDetailFragment fragment = RedFlushFragment2.newInstance();
        Table onlineDetails = null;
        try {
            Settings2 entity = new ArchiveDownloader().requestWithTimeout("get_xs_ckzb_info", DesUtils.encrypt(form, DesUtils.KEY));
            // Only code 0 counts as success. Any other code, and any host, connection or execution
            // failure, shows a toast and leaves onlineDetails null.
            switch (entity.code) {
                case 0:
                    onlineDetails = buildDetailList(
                            entity.source.getTable(1),
                            presentDetails
                    );
                    fragment.source = entity.source;
                    break;
                default:
                    UiHelper.showToast("在线加载单据明细失败，当前只显示本地数据："
                            + entity.name);
                    break;
            }
        } catch (UnknownHostException | ConnectException | ExecutionException e) {
            // 网络异常时只提示网络状态差
            UiHelper.showToast("加载单据明细失败，当前只显示本地数据："
                    + "网络状态差，请检查您的网络或稍后再试。");
        } catch (Exception e) {
            // Covers every other exception the same way: its message is shown and the local lines
            // are kept.
            UiHelper.showToast("加载单据明细失败："
                    + e.getMessage());
        } finally {
            // Dismisses the loading dialog whether the request succeeded, returned an error code
            // or threw.
            UiHelper.dismissProgress();
        }

        fragment.title = "单据明细";
        // Falls back to the local lines whenever the online mapping did not run.
        fragment.details = onlineDetails != null ? onlineDetails : presentDetails;
        fragment.orderId = orderId;
        activity.pushFragment(fragment, false);
    }

    /**
     * Clones presentDetails only for its column structure, then builds one new row per online row
     * and copies values by column name. Most names match. Five are renamed on the way: ddwmc to
     * zjjldwmc, xdwmc to lsjldwmc, je to amount, zdwmc to zjldw, and cxzbid, which fills both
     * cxzbid and PromotionID. Local columns not listed keep whatever newRow gives them.
     */
    public final Table buildDetailList(Table onlineDetails, Table presentDetails) {
        Table details = presentDetails.clone();
        // Clearing the rows of the clone leaves only the schema, so the result holds online lines
        // only.
        details.rows.clear();

        // 将在线明细的列映射到本地明细结构
        for (Row sourceRow : onlineDetails.rows) {
            Row dummyRow = details.newRow();
            dummyRow.setValue(dummyRow.table.getFieldIndex("cpid"),
                    sourceRow.getValue(sourceRow.table.getFieldIndex("cpid")));
            dummyRow.setValue(dummyRow.table.getFieldIndex("cpmc"),
                    sourceRow.getValue(sourceRow.table.getFieldIndex("cpmc")));
            dummyRow.setValue(dummyRow.table.getFieldIndex("ggxh"),
                    sourceRow.getValue(sourceRow.table.getFieldIndex("ggxh")));
            dummyRow.setValue(dummyRow.table.getFieldIndex("zjjldwmc"),
                    sourceRow.getValue(sourceRow.table.getFieldIndex("ddwmc")));
            dummyRow.setValue(dummyRow.table.getFieldIndex("lsjldwmc"),
                    sourceRow.getValue(sourceRow.table.getFieldIndex("xdwmc")));
            dummyRow.setValue(dummyRow.table.getFieldIndex("zlhsbl"),
                    sourceRow.getValue(sourceRow.table.getFieldIndex("zlhsbl")));
            dummyRow.setValue(dummyRow.table.getFieldIndex("dj"),
                    sourceRow.getValue(sourceRow.table.getFieldIndex("dj")));
            dummyRow.setValue(dummyRow.table.getFieldIndex("sl"),
                    sourceRow.getValue(sourceRow.table.getFieldIndex("sl")));
            dummyRow.setValue(dummyRow.table.getFieldIndex("scrq"),
                    sourceRow.getValue(sourceRow.table.getFieldIndex("scrq")));
            dummyRow.setValue(dummyRow.table.getFieldIndex("dyyscrq"),
                    sourceRow.getValue(sourceRow.table.getFieldIndex("dyyscrq")));
            dummyRow.setValue(dummyRow.table.getFieldIndex("xslx"),
                    sourceRow.getValue(sourceRow.table.getFieldIndex("xslx")));
            dummyRow.setValue(dummyRow.table.getFieldIndex("amount"),
                    sourceRow.getValue(sourceRow.table.getFieldIndex("je")));
            dummyRow.setValue(dummyRow.table.getFieldIndex("zjhsbl"),
                    sourceRow.getValue(sourceRow.table.getFieldIndex("zjhsbl")));
            dummyRow.setValue(dummyRow.table.getFieldIndex("zjldw"),
                    sourceRow.getValue(sourceRow.table.getFieldIndex("zdwmc")));
            dummyRow.setValue(dummyRow.table.getFieldIndex("cxzbid"),
                    sourceRow.getValue(sourceRow.table.getFieldIndex("cxzbid")));
            dummyRow.setValue(dummyRow.table.getFieldIndex("tm"),
                    sourceRow.getValue(sourceRow.table.getFieldIndex("tm")));
            dummyRow.setValue(dummyRow.table.getFieldIndex("zjtm"),
                    sourceRow.getValue(sourceRow.table.getFieldIndex("zjtm")));
            dummyRow.setValue(dummyRow.table.getFieldIndex("ppid"),
                    sourceRow.getValue(sourceRow.table.getFieldIndex("ppid")));
            dummyRow.setValue(dummyRow.table.getFieldIndex("xsdwlx"),
                    sourceRow.getValue(sourceRow.table.getFieldIndex("xsdwlx")));
            dummyRow.setValue(dummyRow.table.getFieldIndex("dsl"),
                    sourceRow.getValue(sourceRow.table.getFieldIndex("dsl")));
            dummyRow.setValue(dummyRow.table.getFieldIndex("zsl"),
                    sourceRow.getValue(sourceRow.table.getFieldIndex("zsl")));
            dummyRow.setValue(dummyRow.table.getFieldIndex("xsl"),
                    sourceRow.getValue(sourceRow.table.getFieldIndex("xsl")));
            dummyRow.setValue(dummyRow.table.getFieldIndex("ddw"),
                    sourceRow.getValue(sourceRow.table.getFieldIndex("ddw")));
            dummyRow.setValue(dummyRow.table.getFieldIndex("zdw"),
                    sourceRow.getValue(sourceRow.table.getFieldIndex("zdw")));
            dummyRow.setValue(dummyRow.table.getFieldIndex("xdw"),
                    sourceRow.getValue(sourceRow.table.getFieldIndex("xdw")));
            dummyRow.setValue(dummyRow.table.getFieldIndex("bz"),
                    sourceRow.getValue(sourceRow.table.getFieldIndex("bz")));
            dummyRow.setValue(dummyRow.table.getFieldIndex("jgjb"),
                    sourceRow.getValue(sourceRow.table.getFieldIndex("jgjb")));
            dummyRow.setValue(dummyRow.table.getFieldIndex("PromotionID"),
                    sourceRow.getValue(sourceRow.table.getFieldIndex("cxzbid")));
            dummyRow.setValue(dummyRow.table.getFieldIndex("ywycbj"),
                    sourceRow.getValue(sourceRow.table.getFieldIndex("ywycbj")));
            // The row is added only after all its fields have been set.
            details.addRow(dummyRow);
        }

        return details;
    }
}
