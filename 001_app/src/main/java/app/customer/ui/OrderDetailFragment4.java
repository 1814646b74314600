/*
 * Shows one sales order and offers actions on it. Long-pressing mapped scanner keys either
 * previews the print or leaves the screen. The menu copies the order or opens the cached payment
 * screen, and the map link opens a locator for the customer row. Copying first calls
 * SalesRepository.resendOrder and, on success, opens a DeliveryOrderFragment seeded with a
 * pendingData string built from sourceType and orderId. Printing looks up the print id in XS_DDZB
 * on first use and previews the first row of the printed document.
 */
package app.customer.ui;

import android.view.KeyEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.ixrilor.android.control.StatisticsQuantityView;
import com.ixrilor.fenxiao.R;
import com.ixrilor.fenxiao.application.CurrentApplication;

import app.adapter.BaseHolder;
import app.adapter.ContextHolder;
import app.adapter.OnlineDataListAdapter;
import app.config.AppConfig;
import app.config.DeliveryMode;
import app.config.UserSession;
import app.data.ResultSet;
import app.data.Row;
import app.data.Table;
import app.dialog.BaseFragment;
import app.sales.Customer;
import app.sales.order.SelectWarehouseFragment;
import app.sales.order.DeliveryOrderFragment;
import app.sales.query.SalesQueries;
import app.sales.query.SalesRepository;
import app.scanner.KeyCodeMap;
import app.util2.DbUtils;
import app.util2.GuidHelper;
import app.util2.UiHelper;

import java.util.UUID;

public class OrderDetailFragment4 extends BaseFragment {

    public TextView titleBackView;
    public TextView customerView;
    public TextView orderNoView;
    public TextView paymentView;
    public TextView orderInfoView;
    public TextView remarkView;
    public OnlineDataListAdapter onlineAdapter;
    public ListView listView;
    public RecyclerView itemList;
    public StatisticsQuantityView statistics;
    public View footerView;
    public TextView totalView;
    public TextView printCountView;
    public TextView qtyText;
    public TextView priceText;
    public TextView volumeView;
    public TextView unitView;
    public BaseHolder holder ;
    public UUID orderId =  GuidHelper.emptyGuid();
    public UUID customerId = GuidHelper.emptyGuid();
    public TextView addressView;
    public TextView mapLocationView;
    public ContextHolder contextHolder;
    public int orderType;
    public int extraType;
    public UUID customerKey;
    public int sourceType = 0,pageIndex = 0;
    public UUID lineId =  GuidHelper.emptyGuid() ;
    public Row currentRow = null;
    public UUID printId =  GuidHelper.emptyGuid();
    public ResultSet dataSet= new ResultSet();
    public UUID draftId =  GuidHelper.emptyGuid();
    @Override
    public void onKeyLongPress(int keyCode, KeyEvent event) {
        // Key codes go through the configured translation when CurrentApplication.config exists
        // and are used raw otherwise. The action is chosen by the ordinal of the resulting
        // KeyCodeMap entry.
        int ordinal = KeyCodeMap.fromCode(CurrentApplication.config != null ? CurrentApplication.config.translateKey(keyCode, event) : keyCode).ordinal();
        // 33: 返回上一页, 37: 打印预览
        switch (ordinal) {
            case 37:
                printOrder();
                break;
            case 33:
                reloadData();
                break;
            default:
                break;
        }
    }

    public void onMenuSelected(int index2) {

        // Any other index is ignored.
        switch (index2){
            case 0:
                printOrderDetail();
                break;
            case 1:
                activity.pushFragment(AppConfig.paymentRecord,true);
                break;
        }
    }
    @Override
    public void reloadData() {
        // Leaving pops this fragment off the activity stack; the long-press back key ends up here
        // as well.
        activity.popFragment(false,"",true);
    }

    public void printOrderDetail() {
        // The copy is refused in ChunPeisong sale mode before any loading dialog appears.
        if(UserSession.currentSaleType== DeliveryMode.ChunPeisong){
            UiHelper.showMessageRes(getActivity(), R.string.psyhwsqtz);return;
        }
        UiHelper.showLoading(activity,"提示","正在获取待复制单据明细...");
        SelectWarehouseFragment bill;
        try {
            // The new screen opens only when resendOrder returns true. A false result closes the
            // dialog with no message, and an exception shows the failure text; the finally block
            // closes the loading dialog on every path. With the default sourceType of 0,
            // pendingData reads 4|0| followed by the order id.
            if (SalesRepository.resendOrder(orderId)) {
                UiHelper.showMessageRes(activity, R.string.msg_djfz);
                bill = app.sales.order.DeliveryOrderFragment.newInstance();
                bill.salesOrder = Customer.findById(AppConfig.getCustomerId());
                bill.pendingData = "4|"+sourceType+"|"+orderId;
                activity.pushFragment(bill,true);
            }
        } catch (Exception e) {
            UiHelper.showMessage(activity, "获取单据明细失败");
        }finally {
            UiHelper.dismissProgress();
        }
    }

    public static OrderDetailFragment newInstance() {
        return new OrderDetailFragment();
    }
    public void onMapClick(View view) {
        showMap();
    }
    public final boolean hasNoLocation(){
        // Returns true when no row is set, or when either BaiDuLat or BaiDuLng reads as 0, so a
        // row with a latitude of exactly 0 counts as having no location.
        return !(currentRow != null && currentRow.getDouble(currentRow.table.getFieldIndex("BaiDuLat"),-1) != 0 && currentRow.getDouble(currentRow.table.getFieldIndex("BaiDuLng"),-1)!= 0);
    }
    /**
     * 客户定位，查看地图
     */
    public void showMap() {
        if (hasNoLocation()){
            UiHelper.showToast("客户没有定位，无法查看地图。可以通过进店给客户定位");
        }else{
            BaseFragment locateFragment = MapLocateFragment.newInstance();
            // The locator receives the whole customer row as pendingData rather than just the
            // coordinates.
            locateFragment.pendingData = currentRow;
            activity.pushFragment(locateFragment,false);
        }
    }
    /**
     * 单据预览
     */
    public void printOrder() {
        // printId starts as GuidHelper.emptyGuid(). While it still equals that value, it is looked
        // up from the order's PRINTID column; after that, the stored id is reused.
        if (printId.compareTo(GuidHelper.emptyGuid())==0) {
            printId = DbUtils.queryUuid("SELECT PRINTID FROM XS_DDZB WHERE ID = ? ",new String[]{orderId.toString()});
        }
        Table queryResult = SalesQueries.loadPrintedDocument(printId);
        // Only the first row is previewed. An empty result shows a message that the document is a
        // historical one synced online and cannot be printed.
        if (queryResult.getRowCount() >0){
            UiHelper.showPrintPreview(activity,queryResult.getRow(0));
        }else{
            UiHelper.showMessage(activity,"该单据为在线同步的历史单据，不支持打印。");
        }
    }
}
