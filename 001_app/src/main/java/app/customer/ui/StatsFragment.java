/*
 * Builds the personal statistics view. loadData runs the queries and network requests on the
 * calling thread and then posts all view updates through runOnUiThread. It gathers the salesman's
 * name and phone, the count of push messages, today's customer count, today's sales total and a
 * net order amount for today.
 */
package app.customer.ui;

import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import d.t.JsonUtil;

import app.config.UserSession;
import app.data.Row;
import app.data.Table;
import app.dialog.BaseFragment;
import app.sales.query.ArchiveDownloader;
import app.sales.query.SalesQueries;
import app.ui.list.BadgeView;
import app.util2.DateUtils;
import app.util2.GuidHelper;
import app.util2.UiHelper;
import app.util2.UiUtils;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * The Personal fragment
 */
public class StatsFragment extends BaseFragment {
    public ImageView imageView;
    // 用户名
    public TextView nameView;
    // 手机号
    public TextView phoneView;

    public Button confirmButton;
    public BadgeView messageNum;

    public TextView storeCountView;
    public TextView totalView;
    public TextView moneyView;

    public StatsFragment() {
    }

    /**
     * Returns a new PersonalFragment.
     */
    public static PersonalFragment newInstance() {
        return new PersonalFragment();
    }



    public void loadData() {
        UiUtils.showLoading(activity, "加载", "正在加载数据请稍后......");
        final Row salesR = SalesQueries.findEmployee(UserSession.salesmanGuid);

        //推送消息总数，按页累加
        int msgCount=0,page=1;
        boolean flag=true;
        while(flag){
            try {
                HashMap<String, String> valueMap = new HashMap<>();
                List<HashMap<String, String>> datas = new ArrayList<>();
                valueMap.put("yhid", UserSession.userId.toString());
                valueMap.put("isAll", "1");
                valueMap.put("pageIndex", page+"");
                valueMap.put("pageSize", "20");
                datas.add(valueMap);
                String reqData = JsonUtil.toJson(datas);
                Table jpMsg= new ArchiveDownloader().requestWithTimeout("download_jpush_message_list",reqData).source.getTable(0);
                if(jpMsg.getRowCount()>0){
                    msgCount=msgCount+jpMsg.getRowCount();
                    page++;
                }else{
                    flag=false;
                }

            } catch (final Exception e) {
                // Any failure discards the partial count, so the badge is hidden rather than
                // showing a short total.
                msgCount=0;
                break;
            }
        }

        // Counts customers from the start of today up to the start of tomorrow.
        int shopCount = SalesQueries.countCustomersInPeriod(DateUtils.getToday(),DateUtils.addDays(DateUtils.getToday(), 1));
        BigDecimal totalPrice = SalesQueries.loadTodaySales();
        Table orders = SalesQueries.queryOrderHeaders(GuidHelper.emptyGuid(), DateUtils.getToday(), DateUtils.addDays(DateUtils.getToday(), 1), 0,"");
        // Sums hjje over type "0" orders, adding DDLX1 1401 and 1407 and subtracting 1403.
        BigDecimal money = orders.sumWhere("hjje", "type", "0","DDLX1", 1401)
                .add(orders.sumWhere("hjje", "type", "0","DDLX1", 1407))
                .subtract(orders.sumWhere("hjje", "type", "0","DDLX1", 1403));
        // A final copy is needed because msgCount is reassigned and the lambda-style runnable can
        // only capture effectively final values.
        final int finalCount=msgCount;
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Without an employee row the name and phone keep whatever they showed before.
                if(salesR != null) {
                    nameView.setText(salesR.getString(salesR.table.getFieldIndex("ygxm")));
                    phoneView.setText(salesR.getString(salesR.table.getFieldIndex("dh")));
                }

                if(finalCount>0) {
                    messageNum.setText(String.valueOf(finalCount));
                    messageNum.show();
                }else{
                    messageNum.hide();
                }


                storeCountView.setText(String.format("%s家",shopCount+""));
                totalView.setText(totalPrice.toPlainString());
                // Rounded half up to two places, e.g. 12.345 is shown as 12.35.
                moneyView.setText(money.setScale(2,BigDecimal.ROUND_HALF_UP).toPlainString());
                UiHelper.dismissProgress();
            }
        });
    }

}
