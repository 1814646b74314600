/*
 * Shows a paged message list that can be filtered to all or unread messages. onFilterChanged sets
 * the filter, resets pageIndex, shows a loading dialog and calls startLoad with what 0. startLoad
 * sends the request on the application thread pool and passes the first result table to a
 * main-thread handler. The handler replaces rows (what 0) or appends them (what 1), switches
 * between the empty and list layouts, stops both refresh indicators and dismisses the dialog.
 * isAllMessage and pageIndex are written on the UI thread and read by the worker when the request
 * is built.
 */
package app.customer.ui;

import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.widget.ListView;
import android.widget.RadioGroup;

import com.ixrilor.android.control.SuperSwipeRefreshLayout;
import com.ixrilor.fenxiao.R;
import com.ixrilor.fenxiao.application.CurrentApplication;

import d.t.JsonUtil;

import app.dialog.BaseFragment;
import app.net.Settings2;
import app.util2.UiHelper;
import app.ui.dialog.ProgressDialog2;
import app.config.UserSession;
import app.adapter.IndexedItemAdapter3;
import app.data.Table;
import app.sales.query.ArchiveDownloader;
import app.main.MainActivity;

import java.util.ArrayList;
import java.util.HashMap;

public class MessageListFragment2 extends BaseFragment {
    public ListView listView;
    public IndexedItemAdapter3 adapter;
    public RadioGroup filterGroup;
    public ProgressDialog2 loadingDialog;
    public SuperSwipeRefreshLayout refreshLayout;
    public SuperSwipeRefreshLayout emptyRefreshLayout;
    /**
     * 0 means all messages and 1 means unread only, matching the two radio buttons. It is sent as
     * "isAll".
     */
    public int isAllMessage = 0;
    /**
     * Stays true until the first result attaches the adapter to listView; after that, data changes
     * only notify the adapter.
     */
    public boolean initFlag = true;
    /**
     * One-based page number, reset to 1 on every filter change. It is sent with a fixed page size
     * of 20.
     */
    public int pageIndex = 1;


    /**
     * Bound to the main looper, so the list and layout updates run on the UI thread even though
     * the data comes from a worker.
     */
    public Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // A null obj does nothing, which leaves the indicators and the dialog as they were.
            if (msg.obj != null) {
                Table remoteData = (Table) msg.obj;
                // what 0 is a fresh load, where an empty table shows the empty layout and returns.
                // what 1 is a load-more, where an empty table shows a toast and then falls
                // through, keeping the existing rows and adding none.
                if (remoteData.getRowCount() == 0 && msg.what == 0) {
                    //显示空数据布局
                    emptyRefreshLayout.setVisibility(View.VISIBLE);
                    refreshLayout.setVisibility(View.GONE);

                    emptyRefreshLayout.setRefreshing(false);
                    refreshLayout.setRefreshing(false);
                    refreshLayout.setLoadMore(false);
                    loadingDialog.dismiss();
                    return;
                } else if (remoteData.getRowCount() == 0 && msg.what == 1) {
                    MainActivity currentActivity = activity;
                    UiHelper.showToast("没有更多数据了");
                }
                emptyRefreshLayout.setVisibility(View.GONE);
                refreshLayout.setVisibility(View.VISIBLE);
                // Only a fresh load clears the old rows; a load-more appends to them.
                if (msg.what == 0) {
                    adapter.clear();
                }
                adapter.addAll(remoteData.rows);
                // 如果当前是第一次加载数据，需要给ListView设置适配器。
                if (initFlag) {
                    listView.setAdapter(adapter);
                    initFlag = false;
                } else {
                    adapter.notifyDataSetChanged(); // 通知数据适配器刷新界面。
                }
                emptyRefreshLayout.setRefreshing(false);
                refreshLayout.setRefreshing(false);
                refreshLayout.setLoadMore(false);
                loadingDialog.dismiss();
            }
        }
    };

    /**
     * Returns a SystemInformationFragment, typed as this class.
     */
    public static MessageListFragment2 newInstance() {
        return new SystemInformationFragment();
    }

    @Override
    public void reloadData() {
        // Broadcasts the information action before navigating back.
        Intent intent = new Intent("action.examplecorp.myInformation");
        activity.sendBroadcast(intent);
        activity.goBack(false, null, true);
    }

    //筛选全部、未阅读的消息
    public void onFilterChanged(RadioGroup radioGroup, int i) {
        // An id matching neither button leaves the filter and page unchanged but still reloads.
        if (i != R.id.radioButton_allData) {
            if (i == R.id.radioButton_notReadData) {
                isAllMessage = 1;
                pageIndex = 1;
            }
        } else {
            isAllMessage = 0;
            pageIndex = 1;
        }
        // The dialog is created once and reused on later filter changes.
        if (loadingDialog == null) {
            loadingDialog = new ProgressDialog2(activity);
            ProgressDialog2 progressDialog = loadingDialog;
            progressDialog.titleText = "列表信息";
            if (progressDialog.isShowing()) {
                progressDialog.titleView.setText("列表信息");
            }
            ProgressDialog2 dialog = loadingDialog;
            dialog.contentText = "正在加载数据......";
            if (dialog.isShowing()) {
                dialog.titleView.setText("正在加载数据......");
            }
        }
        loadingDialog.show();

        // Filter changes always do a fresh load (what 0), so the handler clears the old rows
        // first.
        MessageListFragment2.startLoad(this, 0);
    }

    /**
     * The what value passed in comes back as msg.what and decides whether the handler replaces or
     * appends.
     */
    public static void startLoad(final MessageListFragment2 fragment, final int what) {
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                try {
                    HashMap messageMap = new HashMap<>();
                    ArrayList messageList = new ArrayList();
                    // The request is a JSON array holding a single map, built from the fragment
                    // fields as they are when the pool thread runs.
                    messageMap.put("yhid", UserSession.userId.toString());
                    messageMap.put("isAll", fragment.isAllMessage + "");
                    messageMap.put("pageIndex", fragment.pageIndex + "");
                    messageMap.put("pageSize", "20");
                    messageList.add(messageMap);
                    String dataJson = JsonUtil.toJson(messageList);
                    ArchiveDownloader task = new ArchiveDownloader();
                    Settings2 result = task.requestWithTimeout("download_jpush_message_list", dataJson);
                    Message msg = fragment.handler.obtainMessage();
                    msg.what = what;
                    // Only the first table of the response is passed to the handler.
                    msg.obj = result.source.getTable(0);
                    msg.sendToTarget();
                } catch (Exception e) {
                    e.printStackTrace();
                    fragment.handler.post(new Runnable() {
                        @Override
                        public void run() {
                            fragment.emptyRefreshLayout.setRefreshing(false);
                            fragment.refreshLayout.setRefreshing(false);
                            fragment.refreshLayout.setLoadMore(false);
                            fragment.loadingDialog.dismiss();
                        }
                    });
                    UiHelper.showMessage(fragment.activity, "网络状态差，无法获取列表信息！", new Object[0]);
                }
            }
        };
        CurrentApplication.threadPool.execute(runnable);
    }
}
