/*
 * Loads a paged list of historical unit prices for one product and customer and shows it in an
 * adapter-backed list. loadPriceList cancels any running load, then runs a request on the
 * application thread pool. The request sends the product id, customer id, typeId and pageIndex as
 * encrypted JSON, and the result comes back through uiHandler as a numeric message code. The
 * handler replaces the list for page 1, appends rows for later pages, and stops the refresh
 * spinners. Item clicks map a position to a row of priceTable and pass that row to
 * priceItemListener.
 */
package app.ui.list;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.ixrilor.android.control.SuperSwipeRefreshLayout;
import com.ixrilor.fenxiao.application.CurrentApplication;

import d.t.JsonUtil;

import app.adapter.ContextItemAdapter;
import app.config.ProductInfo;
import app.data.Row;
import app.data.Table;
import app.net.Settings2;
import app.sales.Customer;
import app.sales.PriceOption;
import app.sales.query.ArchiveDownloader;
import app.util2.DesUtils;
import app.util2.UiHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;

@SuppressLint("ViewConstructor")
public class PriceListView extends LinearLayout {


    public interface PriceItemClickListener {
        //列表项点击事件
         void onPriceItemClicked(Row priceItem);
    }

    public Customer customerInfo;
    public ProductInfo productInfo;
    public int typeId;
    public ContextItemAdapter adapter = null;
    public PriceItemClickListener priceItemListener = null;
    public ListView listView;
    /**
     * Holds the running load so that the next loadPriceList call can cancel it. The task sets this
     * back to null itself when it ends.
     */
    public Future loadTask;
    /**
     * The page to request. A failed or empty page past the first moves it back by one.
     */
    public int pageIndex = 1;
    /**
     * Holds every loaded row in adapter order, so onItemClick can turn a list position directly
     * into a row.
     */
    public Table priceTable = null;
    public SuperSwipeRefreshLayout refreshLayout;

    public PriceListView(Context context, ProductInfo product, Customer cust, PriceOption option,int typeId) {
        super(context);
        productInfo = product;
        customerInfo = cust;
        this.typeId = typeId;
    }

    /**
     * Clears both the load-more and the refreshing state, so each outcome ends whichever gesture
     * started the load.
     */
    public static void hideRefreshing(PriceListView view) {
        view.refreshLayout.setLoadMore(false);
        view.refreshLayout.setRefreshing(false);
    }

    /**
     * Tied to the looper of the thread that constructs the view. The adapter and refresh layout
     * are therefore touched only on that thread, while the request itself runs on the pool.
     */
    public Handler uiHandler = new Handler(Looper.myLooper()) {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 1:// 出错
                    hideRefreshing(PriceListView.this);
                    UiHelper.showToast((String) msg.obj);
                    break;
                case 2:// 加载完成
                    Table table = (Table) msg.obj;
                    // Page 1 replaces both priceTable and the adapter contents. adapter must
                    // already be assigned by the time a first page arrives.
                    if (pageIndex == 1) {
                        priceTable = table;
                        ArrayAdapter ada = adapter;
                        //新数据
                        ada.clear();
                        ada.addAll(priceTable.rows);
                    } else {
                        for (Row newItem : table.rows) {
                            // Each incoming row goes through priceTable.copyRow, and the result is
                            // added to both priceTable and the adapter. This keeps their order
                            // equal for onItemClick.
                            Row oldItem = priceTable.copyRow(newItem);
                            priceTable.addRow(oldItem);
                            adapter.add(oldItem);
                        }
                    }
                    adapter.notifyDataSetChanged();
                    hideRefreshing(PriceListView.this);
                    break;
                case 3:// 加载完成,无数据
                    hideRefreshing(PriceListView.this);
                    UiHelper.showToast("没有历史单价。");
                    PriceItemClickListener l = priceItemListener;
                    if (l != null) {
                        l.onPriceItemClicked(null);
                    }
                    break;
                case 4:
                    hideRefreshing(PriceListView.this);
                    break;
            }
        }
    };


    public final void loadPriceList() {

        if (loadTask != null && (!loadTask.isCancelled() || !loadTask.isDone())) {
            loadTask.cancel(true);
        }
        Callable task = () -> {
            try {
                ArchiveDownloader query = new ArchiveDownloader();
                List<Map<String, String>> params = new ArrayList<Map<String, String>>();
                Map<String, String> map = new HashMap<String, String>();
                map.put("cpid", productInfo.productId.toString());
                map.put("khid", customerInfo.id.toString());
                // cklxid carries typeId and pageIndex carries the current page, both as decimal
                // strings. The single map is wrapped in a one-element list before JSON encoding.
                map.put("cklxid", ""+typeId);
                map.put("pageIndex",""+pageIndex);
                params.add(map);
                String strParam = JsonUtil.toJson(params);
                Settings2 resp =
                        query.requestWithTimeout("list_cplsdj_page", DesUtils.encrypt(strParam, DesUtils.KEY));
                // A nonzero code means failure, and resp.name becomes the toast text.
                if (resp.code != 0) { //询问失败.
                    Message msg = uiHandler.obtainMessage();
                    msg.obj = resp.name;
                    msg.what = 1;
                    msg.sendToTarget();
                    // For example, a failed request for page 3 leaves pageIndex at 2, while a
                    // failed page 1 leaves it at 1.
                    if (pageIndex>1){
                        //如果页面索引大于1，而出错了。将页面索引退回上一个值。
                        pageIndex--;
                    }
                } else {
                    Message msg;
                    Table table = resp.source.getTable(0);
                    if (table.getRowCount() == 0) { // 加载完成,无数据
                        // An empty page past the first steps pageIndex back, and code 4 only stops
                        // the spinners. An empty page 1 gets code 3 instead, which shows a toast
                        // and passes null to the listener.
                        if (pageIndex>1){
                            pageIndex--;
                            msg = uiHandler.obtainMessage();
                            msg.obj = resp.name;
                            msg.what = 4;
                        }else {
                            msg = uiHandler.obtainMessage();
                            msg.obj = resp.name;
                            msg.what = 3;
                        }

                        msg.sendToTarget();
                    } else { // 加载完成,有数据.
                        msg = uiHandler.obtainMessage();
                        msg.what = 2;
                        msg.obj = table;
                        msg.sendToTarget();
                    }
                }
            } catch (Exception ex) {
                // Any exception only stops the spinners. It shows no message and leaves pageIndex
                // unchanged.
                Message msg = uiHandler.obtainMessage();
                msg.what = 4;
                msg.sendToTarget();
            } finally {
                loadTask = null;
            }
            return null;
        };
        loadTask =
                CurrentApplication.threadPool.submit(task);
    }


    public void setOnPriceItemClickedListener(PriceItemClickListener listener) {
        priceItemListener = listener;
    }


    // OnItemClick
    public void onItemClick(AdapterView av, View v, int position, long id) {
        Row item = priceTable.rows.get(position);
        PriceItemClickListener l = priceItemListener;
        if (l != null) {
            l.onPriceItemClicked(item);
        }
    }

}
