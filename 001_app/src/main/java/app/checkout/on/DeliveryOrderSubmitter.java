/*
 * Submit handler for a delivery-order row: it records the row's salesman on the
 * DeliveryOrderFragment and builds a SalesFragment dated and owned from the row. It stops if
 * either debt check returns true, and otherwise pushes the sales screen.
 */
package app.checkout.on;

import com.ixrilor.fenxiao.R;

import app.adapter.ItemActions;
import app.config.UserSession;
import app.data.Row;
import app.sales.query.SalesQueries;
import app.util2.DateUtils;
import app.util2.UiHelper;

/**
 * 配送单处理
 * 根据所选配送单打开销售页面的委托类
 */
public class DeliveryOrderSubmitter implements ItemActions.OnSubmitListener {

    
    public final DeliveryOrderFragment fragment;

    public DeliveryOrderSubmitter(DeliveryOrderFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void submitOrder(Row row) {
        if(!UserSession.isSyncWifiOnly && SalesQueries.getMainBrand() == null){
            UiHelper.showMessageRes(fragment.getActivity(), R.string.no_zhpp_msg);
        }
        // currentRequestId and keyword take the row's ywyid and ywyxm before the checks, so they
        // stay set even when a check stops the flow.
        fragment.currentRequestId = row.getUuid(row.table.getFieldIndex("ywyid"));
        fragment.keyword = row.getString(row.table.getFieldIndex("ywyxm"));
        // 创建销售Fragment
        SalesFragment dialog = SalesFragment.newInstance();
        // 设置日期
        dialog.createTime = DateUtils.parseWithPattern(row.getString(row.table.getFieldIndex("rq")), "yyyy-MM-dd");
        dialog.ownerId = row.getUuid(row.table.getFieldIndex("ywyid"));
        
        // Both checks get the row's id and the label 配送; a true result returns before the sales
        // screen is pushed.
        if(SalesQueries.checkCustomerArrears(fragment.activity, row.getUuid(row.table.getFieldIndex("id")), "配送")){
            return;
        }
        
        if(SalesQueries.checkOverdueDebt(fragment.activity, row.getUuid(row.table.getFieldIndex("id")), "配送")){
            return;
        }
        
        // Exceptions from setCustomerRow or pushFragment are shown as a message instead of
        // propagating.
        try {
            dialog.setCustomerRow(row);
            // 跳转到销售页面
            fragment.activity.pushFragment(dialog, false);
        } catch (Exception e) {
            // 显示错误消息
            UiHelper.showMessage(fragment.getActivity(), e.getMessage());
        }
    }
}
