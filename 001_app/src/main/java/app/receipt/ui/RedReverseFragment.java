/*
 * Lists receipt bills for a salesman, customer, brand and date range, and lets the user
 * red-reverse one. loadList sends the filter fields to "api_XSDD_queryCQKDDetails" on an IO thread
 * and refills the selectable list on the main thread. A long press opens a one-item menu. After
 * confirmation, the chosen row is checked for a same-day date and an existing reversal. When the
 * local CW_CQKDZB row has SFSC set, the server state is also checked through "hc_cqkd_check".
 * RollbackOnSubscribe runs only if these checks pass, and RedReverseObserver then reloads the
 * list.
 */
package app.receipt.ui;

import android.app.AlertDialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import d.t.JsonUtil;

import app.dialog.BaseFragment;
import app.data.Row;
import app.data.Table;
import app.util2.GuidHelper;
import app.util2.UiHelper;
import app.util2.DbUtils;
import app.util2.DateUtils;
import app.util2.DesUtils;
import app.main.MainActivity;
import app.adapter.SelectableArrayAdapter;
import app.sales.Customer;
import app.sales.Agreement;
import app.sales.ReturnPlan;
import app.sales.query.ArchiveDownloader;
import app.customer.ui.RedFlushFragment;
import app.customer.ui.AgreementEditFragment;
import app.config.UserSession;
import app.net.Settings2;


import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutionException;
import io.reactivex.Observable;
import io.reactivex.Observer;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.ObservableEmitter;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;
import io.reactivex.android.schedulers.AndroidSchedulers;
import com.google.gson.JsonObject;

public class RedReverseFragment extends BaseFragment {
    /**
     * listView and adapter are not created here; both must be assigned before loadList delivers
     * rows, since its onNext uses them directly.
     */
    public ListView listView;
    public SelectableArrayAdapter adapter;
    public Date startDate;
    public Date endDate;
    public UUID customerId = GuidHelper.emptyGuid();
    public boolean includeSales = true;
    /**
     * A one-shot brand filter. onPreLoad sets it, and the query sends the empty GUID when it is
     * null or empty. A successful load clears it again.
     */
    public String brandId = "";
    /**
     * Row to reselect after a reload. showRedReverseMenu records the long-pressed row here, so it
     * stays selected when the list refreshes after a reversal.
     */
    public int selectedPosition = 0;

    //用于红冲单据标识，默认为空
    public UUID reverseBillId = GuidHelper.emptyGuid();

    /**
     * 红冲操作处理
     */
    public Handler handler = new Handler(Looper.getMainLooper()) {
        // Runs on the main thread: message 1 closes any progress dialog and shows msg.obj as a
        // message dialog, and other codes are ignored. The check code posts here, so the text is
        // handled after the current click callback returns.
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                //业务错误处理
                case 1:
                    UiHelper.dismissProgress();
                    UiHelper.showMessage(activity, msg.obj.toString());
                    break;
            }
        }
    };

    /**
     * Only a pending Message with what 1 triggers a reload, taking the brand from the bundle's
     * "id" key; any other pending data is ignored.
     */
    @Override
    public void onPreLoad() {
        if(pendingData instanceof Message) {
            Message message = (Message) pendingData;
            Bundle data = message.getData();

            switch (message.what) {
                case 1:
                    this.brandId = data.getString("id");
                    loadList();
                    break;
            }
        }
    }

    /**
     * The query always includes the logged-in salesman and reverseBillId. An error closes the
     * loading dialog and shows a toast; a success closes it on completion.
     */
    public final void loadList() {
        Observable.create(new ObservableOnSubscribe<Table>() {
            @Override
            public void subscribe(ObservableEmitter<Table> emitter) throws Exception {
                String ppid = brandId == null || brandId.isEmpty() ? GuidHelper.emptyGuid().toString() : brandId;

                JsonObject query = new JsonObject();
                query.addProperty("ywyid", UserSession.salesmanGuid.toString());
                query.addProperty("khid", customerId.toString());
                query.addProperty("ppid", ppid);
                query.addProperty("ksrq", DateUtils.formatDate(startDate));
                query.addProperty("jsrq", DateUtils.formatDate(endDate));
                query.addProperty("xshc", includeSales);
                query.addProperty("cqkdzbid", reverseBillId.toString());

                // The query JSON is encrypted with DesUtils.KEY before sending. Code 0 yields the
                // first table of the result, and any other code becomes an error carrying the
                // reply's name.
                Settings2 body = new ArchiveDownloader().requestWithTimeout("api_XSDD_queryCQKDDetails", DesUtils.encrypt(query.toString(), DesUtils.KEY));

                if (body.code == 0) {
                    Table table = body.source.getTable(0);
                    emitter.onNext(table);
                    emitter.onComplete();
                } else {
                    Throwable error = new Throwable(body.name);
                    emitter.onError(error);
                }
            }
        }).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer() {
                    @Override
                    public void onSubscribe(Disposable d) {
                        UiHelper.showLoading((MainActivity) UiHelper.currentActivity, "查询", "正在加载请稍等...");
                    }

                    @Override
                    public void onNext(Object o) {
                        Table table = (Table) o;

                        // header keeps the whole table so that showRedReverseMenu can later read
                        // the selected row's columns from it by index.
                        adapter.header = table;
                        adapter.clear();
                        adapter.addAll(table.rows);
                        listView.setAdapter(adapter);
                        // The saved selection is restored only while it is inside the new list.
                        // For example, with selectedPosition 3 and only 2 rows, the adapter's
                        // selection is left unchanged.
                        if (adapter.getCount() > selectedPosition) {
                            adapter.selectedPosition = selectedPosition;
                            listView.requestFocus();
                        }
                        // Clearing brandId here makes the onPreLoad brand filter apply to one
                        // successful load only; a failed load leaves it set.
                        brandId = "";
                    }

                    @Override
                    public void onError(Throwable e) {
                        UiHelper.dismissProgress();
                        UiHelper.showToast(e.getMessage());
                    }

                    @Override
                    public void onComplete() {
                        UiHelper.dismissProgress();
                    }
                });
    }

    /**
     * Rows whose FHJHID is the empty GUID do nothing. Otherwise, with the permission checked by
     * canEditField1, it loads the return plan, its agreement through xyId and the row's khid
     * customer, then pushes a RedFlushFragment holding both. Without that permission a snackbar is
     * broadcast. Any exception is only printed.
     */
    public void openDetail(AdapterView<?> parent, View itemView, int position, long id) {
        Row row = (Row) adapter.getItem(position);
        UUID planId = row.getUuid(row.table.getFieldIndex("FHJHID"));

        if(planId.compareTo(GuidHelper.emptyGuid()) != 0) {
            try {
                if (AgreementEditFragment.canEditField1()) {
                    ReturnPlan plan = ReturnPlan.findById(planId);
                    Agreement agreement = Agreement.load(plan.xyId);
                    UUID customerId = row.getUuid(row.table.getFieldIndex("khid"));
                    Customer customer = Customer.findById(customerId);

                    RedFlushFragment fragment = RedFlushFragment.newInstance();
                    fragment.agreement = agreement;
                    fragment.customer = customer;
                    activity.pushFragment(fragment, false);
                } else {
                    UiHelper.broadcastSnackbar("您无查看协议的权限无法使用该功能。");
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public static SfkDetailFragment newInstance() {
        return new SfkDetailFragment();
    }

    /**
     * 弹框显示执行红冲操作
     */
    public boolean showRedReverseMenu(AdapterView<?> parent, View view, int position, long id) {
        // Returns true on both paths, so the long press counts as handled whether or not the menu
        // opens.
        if(!ReceiptPermissions.canRedReverse()) {
            UiHelper.showNoPermission("您没有红冲撤单的权限！", activity);
            return true;
        }

        selectedPosition = position;
        List menuStrings = new ArrayList<>();
        menuStrings.add("红冲撤单");
        // This local adapter shadows the field; inside the click lambda, this.adapter still refers
        // to the list's SelectableArrayAdapter.
        ArrayAdapter adapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_expandable_list_item_1, menuStrings);

        new AlertDialog.Builder(getActivity()).setAdapter(adapter, (menuDialog, which) -> {
            if (which == 0) {
                // The list selection is moved to the pressed row so that the row read below
                // through selectedPosition is the one the user pressed; invalidating redraws the
                // highlight.
                if(position != this.adapter.selectedPosition) {
                    this.adapter.selectedPosition = position;
                    this.adapter.notifyDataSetInvalidated();
                }
                if (UiHelper.showConfirmDialog(getActivity(), "提示", "您确认要操作红冲撤单么？")) {
                    //当前选中的红冲行
                    int selectedIndex = this.adapter.selectedPosition;
                    if(selectedIndex >= 0) {
                        Row selRow = this.adapter.header.getRow(selectedIndex);
                        //判断当前单据的日期是否为当天,如果不是当天,不允许执行红冲
                        Date docDate = selRow.getDate(selRow.table.getFieldIndex("rq"));
                        Date nowDate = DateUtils.now();
                        if(!DateUtils.isSameDay(docDate, nowDate)) {
                            UiHelper.showMessage(getActivity(), "非当天单据，不能进行红冲。");
                            return;
                        }

                        //存在红冲单据
                        if(!selRow.getUuid(selRow.table.getFieldIndex("HCDID")).equals(GuidHelper.emptyGuid())) {
                            UiHelper.showMessage(getActivity(), "此单已红冲，不能重复红冲。");
                            return;
                        }

                        //执行红冲操作当前单据的主键ID
                        UUID sfkId = selRow.getUuid(selRow.table.getFieldIndex("id"));
                        //显示加载进度
                        UiHelper.showLoading(activity, "提示", "正在检测单据状态...");
                        // Starts true and is cleared by any server-side refusal or failure below;
                        // the rollback runs only while it stays true.
                        boolean checkExecFlag = true;

                        // The server check is made only for bills present in the local CW_CQKDZB
                        // table with SFSC true. Otherwise the progress dialog is closed and the
                        // rollback goes ahead without the check.
                        if(DbUtils.queryBoolean("SELECT 1 FROM CW_CQKDZB WHERE ID = ? ", new String[] { selRow.getUuid(selRow.table.getFieldIndex("id")).toString() })) {
                            boolean sfsc = DbUtils.queryBoolean("SELECT SFSC FROM CW_CQKDZB WHERE ID = ? ", new String[] { selRow.getUuid(selRow.table.getFieldIndex("id")).toString() });

                            if (sfsc) {
                                int djlx = selRow.getInt(selRow.table.getFieldIndex("djlx"));

                                UiHelper.showProgress("正在获取服务端状态......");

                                try {
                                    // The message comes from the main-looper handler, so sending
                                    // it shows the text on the main thread through handleMessage
                                    // case 1.
                                    Message message = handler.obtainMessage();

                                    ArchiveDownloader archiveDownloader = new ArchiveDownloader();
                                    List<Map<String, String>> items = new ArrayList<Map<String, String>>();
                                    Map<String, String> map = new HashMap<String, String>();
                                    map.put("cqkdzbid", selRow.getUuid(selRow.table.getFieldIndex("id")).toString());
                                    items.add(map);
                                    // The check takes a JSON array holding one object with the
                                    // bill's cqkdzbid.
                                    String jsonMjs = JsonUtil.toJson(items);
                                    Settings2 settings = archiveDownloader.requestWithTimeout("hc_cqkd_check", DesUtils.encrypt(jsonMjs, DesUtils.KEY));
                                    // Code 0 with a remark other than the empty GUID string means
                                    // the server already holds a reversal. Code 1 or 2 with remark
                                    // "1" is refused, and the reply's name text is shown. Any
                                    // other code or remark leaves the flag true.
                                    if(settings.code == 0) {
                                        if(!GuidHelper.emptyGuid().toString().equals(settings.remark)) {
                                            message.what = 1;
                                            message.obj = "该单据已经在后台红冲";
                                            message.sendToTarget();
                                            //后台红冲则返回不执行
                                            checkExecFlag = false;
                                        }
                                    } else if(settings.code == 1) {
                                        if("1".equals(settings.remark)) {
                                            message.what = 1;
                                            message.obj = settings.name;
                                            message.sendToTarget();
                                            //存在单据判断则返回不执行
                                            checkExecFlag = false;
                                        }
                                    } else if(settings.code == 2) {
                                        if("1".equals(settings.remark)) {
                                            message.what = 1;
                                            message.obj = settings.name;
                                            message.sendToTarget();
                                            //存在单据判断则返回不执行
                                            checkExecFlag = false;
                                        }
                                    }
                                } catch (ExecutionException e) {
                                    // ExecutionException gets a fixed network message, while any
                                    // other exception shows its own message; both block the
                                    // rollback.
                                    Message message = handler.obtainMessage();
                                    message.what = 1;
                                    message.obj = "获取单据状态异常：请确认网络是否畅通。";
                                    message.sendToTarget();
                                    checkExecFlag = false;
                                } catch (Exception ex) {
                                    Message message = handler.obtainMessage();
                                    message.what = 1;
                                    message.obj = "获取单据状态异常：" + ex.getMessage();
                                    message.sendToTarget();
                                    checkExecFlag = false;
                                } finally {
                                    // The progress dialog is closed here in every outcome; the
                                    // handler closes it again when it shows a queued message.
                                    UiHelper.dismissProgress();
                                }
                            } else {
                                UiHelper.dismissProgress();
                            }
                        } else {
                            UiHelper.dismissProgress();
                        }

                        //存在单据判断则返回不执行
                        if(checkExecFlag) {
                            // The rollback runs on an IO thread with sfkId, and RedReverseObserver
                            // reports the result on the main thread.
                            Observable.create(new RollbackOnSubscribe(this, sfkId))
                                    .subscribeOn(Schedulers.io())
                                    .observeOn(AndroidSchedulers.mainThread())
                                    .subscribe(new RedReverseObserver(this));
                        }
                    }
                }
            }
        }).show();

        return true;
    }
}
