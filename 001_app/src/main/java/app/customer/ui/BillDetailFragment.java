/*
 * Builds and opens the detail view of a stock issue bill, preferring server data and falling back
 * to local lines. loadBillDetail reads the local line table first, sends the bill id as JSON
 * encrypted with DesUtils.KEY to the get_xs_ckzb_info service, merges table 1 of a successful
 * reply into the local table's column layout through mergeRows, and hands the result to a
 * RedFlushFragment2 that it then shows. loadBillDetailAsync makes a similar request keyed by
 * requestId and reports the outcome through an RxJava emitter instead of the screen.
 */
package app.customer.ui;

import android.view.View;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.adapter.IndexedItemAdapter2;
import app.data.ResultSet;
import app.data.Row;
import app.data.Table;
import app.dialog.BaseFragment;
import app.net.Settings2;
import app.sales.query.ArchiveDownloader;
import app.sales.query.SalesQueries;
import app.ui.dialog.ProgressDialog2;
import app.util.bind.ValueHelper;
import app.util2.DesUtils;
import app.util2.GuidHelper;
import app.util2.UiHelper;

import d.t.JsonUtil;

import io.reactivex.ObservableEmitter;

import java.net.ConnectException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutionException;

public class BillDetailFragment extends BaseFragment {
    public android.widget.TextView amountText;
    public android.widget.ListView detailListView;
    public android.widget.TextView pendingText;
    public android.view.View progressView;
    public android.widget.TextView productNameText;
    public android.widget.TextView specText;
    public TextView codeView;
    public TextView dateView;
    public android.widget.ArrayAdapter detailAdapter;
    public android.widget.TextView quantityText;
    public android.widget.TextView remarkText;

    public RelativeLayout headerLayout;
    public TextView nameView;
    public TextView beginDateView;
    /**
     * Starts as the empty GUID; loadBillDetailAsync sends whatever value it holds at call time,
     * under the key hhddcbid.
     */
    public UUID requestId = GuidHelper.emptyGuid();
    public TextView countView;
    public TextView endDateView;
    public TextView amountView;
    public TextView remarkView;
    public IndexedItemAdapter2 billInfo;
    public ProgressDialog2 billOwner;
    public ListView listView;
    public View emptyView;

    /**
     * Returns a table shaped like tbStockLine with one row per billInfo row, in the same order.
     * Most columns keep their name, but some are renamed on the way: ddwmc to zjjldwmc, xdwmc to
     * lsjldwmc, je to amount, zdwmc to zjldw, and cxzbid is written to both cxzbid and
     * PromotionID. An empty billInfo yields an empty table with the same columns. The copy relies
     * on both tables defining every column named below.
     */
    public final Table mergeRows(Table billInfo, Table tbStockLine) {
        Table dest = tbStockLine.clone();
        // Only the column layout of the clone is wanted, so any rows it carried are dropped before
        // filling.
        dest.rows.clear();
        for (Row row : billInfo.rows) {
            Row row2 = dest.newRow();

            final Object productIdField = row.getValue(row.table.getFieldIndex("cpid"));
            row2.setValue(row2.table.getFieldIndex("cpid"), productIdField);
            final Object codeField = row.getValue(row.table.getFieldIndex("cpmc"));
            row2.setValue(row2.table.getFieldIndex("cpmc"), codeField);
            final Object nameField = row.getValue(row.table.getFieldIndex("ggxh"));
            row2.setValue(row2.table.getFieldIndex("ggxh"), nameField);
            // From here on some source and target names differ, and the value moves under the
            // target name.
            final Object partNameField = row.getValue(row.table.getFieldIndex("ddwmc"));
            row2.setValue(row2.table.getFieldIndex("zjjldwmc"), partNameField);
            final Object modelField = row.getValue(row.table.getFieldIndex("xdwmc"));
            row2.setValue(row2.table.getFieldIndex("lsjldwmc"), modelField);
            final Object batchNumberField = row.getValue(row.table.getFieldIndex("zlhsbl"));
            row2.setValue(row2.table.getFieldIndex("zlhsbl"), batchNumberField);
            final Object djField = row.getValue(row.table.getFieldIndex("dj"));
            row2.setValue(row2.table.getFieldIndex("dj"), djField);
            final Object quantityField = row.getValue(row.table.getFieldIndex("sl"));
            row2.setValue(row2.table.getFieldIndex("sl"), quantityField);
            final Object expireDateField = row.getValue(row.table.getFieldIndex("scrq"));
            row2.setValue(row2.table.getFieldIndex("scrq"), expireDateField);
            final Object enabledExpireDateField = row.getValue(row.table.getFieldIndex("dyyscrq"));
            row2.setValue(row2.table.getFieldIndex("dyyscrq"), enabledExpireDateField);
            final Object discountField = row.getValue(row.table.getFieldIndex("xslx"));
            row2.setValue(row2.table.getFieldIndex("xslx"), discountField);
            // je lands in the amount column, not in a je column.
            final Object amountField = row.getValue(row.table.getFieldIndex("je"));
            row2.setValue(row2.table.getFieldIndex("amount"), amountField);
            final Object conversionBigField = row.getValue(row.table.getFieldIndex("zjhsbl"));
            row2.setValue(row2.table.getFieldIndex("zjhsbl"), conversionBigField);
            final Object zjldwField = row.getValue(row.table.getFieldIndex("zdwmc"));
            row2.setValue(row2.table.getFieldIndex("zjldw"), zjldwField);
            final Object promotionIdField = row.getValue(row.table.getFieldIndex("cxzbid"));
            row2.setValue(row2.table.getFieldIndex("cxzbid"), promotionIdField);
            final Object barCodeField = row.getValue(row.table.getFieldIndex("tm"));
            row2.setValue(row2.table.getFieldIndex("tm"), barCodeField);
            final Object barCodeBigField = row.getValue(row.table.getFieldIndex("zjtm"));
            row2.setValue(row2.table.getFieldIndex("zjtm"), barCodeBigField);
            final Object parentIdField = row.getValue(row.table.getFieldIndex("ppid"));
            row2.setValue(row2.table.getFieldIndex("ppid"), parentIdField);
            final Object salesTypeNameField = row.getValue(row.table.getFieldIndex("xsdwlx"));
            row2.setValue(row2.table.getFieldIndex("xsdwlx"), salesTypeNameField);
            final Object quantitySmallField = row.getValue(row.table.getFieldIndex("dsl"));
            row2.setValue(row2.table.getFieldIndex("dsl"), quantitySmallField);
            final Object quantityFinalBigField = row.getValue(row.table.getFieldIndex("zsl"));
            row2.setValue(row2.table.getFieldIndex("zsl"), quantityFinalBigField);
            final Object quantitySmallLargeField = row.getValue(row.table.getFieldIndex("xsl"));
            row2.setValue(row2.table.getFieldIndex("xsl"), quantitySmallLargeField);
            final Object ddwField = row.getValue(row.table.getFieldIndex("ddw"));
            row2.setValue(row2.table.getFieldIndex("ddw"), ddwField);
            final Object zdwField = row.getValue(row.table.getFieldIndex("zdw"));
            row2.setValue(row2.table.getFieldIndex("zdw"), zdwField);
            final Object xdwField = row.getValue(row.table.getFieldIndex("xdw"));
            row2.setValue(row2.table.getFieldIndex("xdw"), xdwField);
            final Object bzField = row.getValue(row.table.getFieldIndex("bz"));
            row2.setValue(row2.table.getFieldIndex("bz"), bzField);
            final Object jgjbField = row.getValue(row.table.getFieldIndex("jgjb"));
            row2.setValue(row2.table.getFieldIndex("jgjb"), jgjbField);
            // cxzbid is read a second time so the same value also fills PromotionID.
            final Object promotionIdField2 = row.getValue(row.table.getFieldIndex("cxzbid"));
            row2.setValue(row2.table.getFieldIndex("PromotionID"), promotionIdField2);
            final Object ywycbjField = row.getValue(row.table.getFieldIndex("ywycbj"));
            row2.setValue(row2.table.getFieldIndex("ywycbj"), ywycbjField);

            // Each new row is appended here, so the output order follows billInfo order.
            dest.addRow(row2);
        }
        return dest;
    }

    /**
     * requestWithTimeout is called directly, so the calling thread waits for the reply. The
     * progress dialog shown first is closed in the finally block whatever the outcome. Once the
     * local lines are read, a detail fragment is opened either way: it gets server rows when the
     * request succeeded and local rows otherwise.
     */
    public void loadBillDetail(final UUID stockIssueId) {

        UiHelper.showLoading(activity, "提示", "正在加载单据明细...");

        // Read before the request, because it serves both as the column template for mergeRows and
        // as the fallback content.
        final Table tbStockLine = SalesQueries.getStockLines(stockIssueId);
        Map<String, Object> jb = new HashMap<>();
        ArrayList<Map<String, String>> coll1 = new ArrayList<>();
        // The id goes in under the key ckzbid; only coll1 is serialized into the request parameter
        // below.
        ValueHelper.putUuidMapAndList(stockIssueId, jb, "ckzbid", coll1, jb);
        String param = JsonUtil.toJson(coll1);

        String message;
        Table tb = null;

        RedFlushFragment2 frBillDetail = RedFlushFragment2.newInstance();

        try {
            final ArchiveDownloader repository = new ArchiveDownloader();
            // The JSON parameter is encrypted with DesUtils.KEY before it is sent to the
            // get_xs_ckzb_info service.
            final Settings2 source = repository.requestWithTimeout("get_xs_ckzb_info", DesUtils.encrypt(param, DesUtils.KEY));

            // A code of 0 counts as success; any other code keeps tb null and shows source.name to
            // the user.
            if (source.code == 0) {
                final ResultSet rs = source.source;

                // Only table 1 of the reply supplies detail rows, but the whole reply is still
                // passed on as cursorList.
                tb = mergeRows(rs.getTable(1), tbStockLine);
                frBillDetail.cursorList = rs;

            } else {
                UiHelper.promptText("在线加载单据明细失败，当前只显示本地数据："+source.name);
            }
        } catch (UnknownHostException | ConnectException | ExecutionException ex) {
            message = "加载单据明细失败，当前只显示本地数据：网络状态差，请检查您的网络或稍后再试。";
            UiHelper.showToast(message);
        } catch (Exception ex) {
            message = "加载单据明细失败：" + ex.getMessage();
            UiHelper.showToast(message);
        } finally {
            // Runs on success and failure alike, so the loading dialog is always closed.
            UiHelper.dismissProgress();
        }
        frBillDetail.title = "单据明细";
        // Falls back to the local lines whenever the merged table was not built.
        frBillDetail.resultSet = (tb != null) ? tb : tbStockLine;
        frBillDetail.orderId = stockIssueId;
        this.activity.showFragment(frBillDetail, false);
    }

    /**
     * Requests the get_xs_hhdd_bdmx_info service for requestId. A success code emits the result
     * set and then completes; any other code signals an error carrying source.name. Exceptions
     * from encryption or from the request are not caught here, so they reach the caller.
     */
    public void loadBillDetailAsync(ObservableEmitter observableEmitter) throws Exception {
        ArrayList<Map<String, String>> coll = new ArrayList<>();
        Map<String, Object> jb = new HashMap<>();
        ValueHelper.putUuidMapAndList(this.requestId, jb, "hhddcbid", coll, jb);
        String param = JsonUtil.toJson(coll);

        final ArchiveDownloader repository = new ArchiveDownloader();
        final Settings2 source = repository.requestWithTimeout("get_xs_hhdd_bdmx_info", DesUtils.encrypt(param, DesUtils.KEY));

        if (source.code == 0) {
            final ResultSet rs = source.source;
            observableEmitter.onNext(rs);
            observableEmitter.onComplete();
        } else {
            observableEmitter.onError(new Throwable(source.name));
        }
    }

    /**
     * Factory that creates a HistoryOrderDetailsFragment with default fields.
     */
    public static HistoryOrderDetailsFragment newInstance() {
        return new HistoryOrderDetailsFragment();
    }
}
