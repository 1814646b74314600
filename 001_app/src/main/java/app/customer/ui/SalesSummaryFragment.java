/*
 * Shows a salesman's sales summary for five document-type tabs over a chosen date range, with
 * totals, per-tab badge counts and a printable report. loadSummary maps the checked tab to an
 * order-type code and sends an encrypted JSON query on an IO thread. The reply fills the list, the
 * amount total and the three-unit quantity totals, stores the detail table in saleData, and sets
 * the badges. The date picker marks calendar days through loadByDateRange and reloads the summary
 * when a date or range is chosen. printSummary renders the stored table for selectedTab into
 * fixed-width receipt text, so it relies on a prior successful load. dialogShowing is shared by
 * the date picker and the print preview.
 */
package app.customer.ui;

import com.google.gson.Gson;
import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.ixrilor.android.control.EditTextDelayOnChanged;
import com.ixrilor.android.control.StatisticsQuantityView;
import com.ixrilor.calendarview.CalendarView;
import com.ixrilor.fenxiao.application.CurrentApplication;

import app.adapter.SummaryAdapter;
import app.config.AppConfig;
import app.config.OrderType;
import app.config.UserSession;
import app.data.ResultSet;
import app.data.Row;
import app.data.Table;
import app.dialog.BaseFragment;
import app.net.Settings2;
import app.sales.query.ArchiveDownloader;
import app.sales.query.SalesQueries;
import app.sales.query.SalesRepository;
import app.ui.dialog.CalendarPickerDialog;
import app.ui.list.BadgeView;
import app.ui.list.HotKeyView;
import app.util2.DateUtils;
import app.util2.DesUtils;
import app.util2.PrintQueue;
import app.util2.UiHelper;

import com.google.gson.JsonObject;

import io.reactivex.disposables.Disposable;

import java.util.ArrayList;
import java.util.Date;
import java.util.UUID;
import java.util.concurrent.Future;

public class SalesSummaryFragment extends BaseFragment {

    public RadioGroup tabGroup;
    public ListView listView;
    public TextView startDateText;
    public TextView endDateText;
    public Button firstButton;
    public Button secondButton;
    public Button thirdButton;
    public Button fourthButton;
    public Button fifthButton;
    public TextView totalText;// 合计金额
    public StatisticsQuantityView quantityView;// 统计
    public ScrollView scrollView;
    public ImageView clearImage;
    public EditTextDelayOnChanged searchEdit;
    public ImageView searchIcon;
    public HotKeyView loadingView;
    public ConstraintLayout dataLayout;

    // 各选项卡的数据集
    public ResultSet saleData = new ResultSet();
    public SummaryAdapter adapter;
    // 当前选项卡的索引
    public int selectedTab = -1;
    /**
     * One badge per tab, indexed 0 to 4, in the same order as the radio buttons.
     */
    public BadgeView[] sectionViews = new BadgeView[5];
    /**
     * Set while the date picker is open, so that a second tap does not open another one. It is
     * cleared when the picker is dismissed, and also when the print preview is confirmed or
     * cancelled.
     */
    public boolean dialogShowing = false;
    public CalendarPickerDialog datePicker = null;
    /**
     * Handle of the latest calendar-marking task, kept so that a newer range request can cancel
     * it.
     */
    public Future pendingTask = null;

    public static SaleSummaryFragment newInstance() {
        return new SaleSummaryFragment();
    }

    /**
     * Returns true when the user has no permission record for this feature id. Otherwise it
     * returns the record's Field1 flag.
     */
    public static boolean hasFlag() {
        // 功能权限比较特殊，若是没有记录，则默认有权限
        Row row = SalesQueries.fetchUserCdPermission(UserSession.userId, UUID.fromString("9B303621-C78D-430C-B9B8-A00FAB2B9864"));
        if (row == null) return true;
        return row.getBoolean("Field1");
    }

    // 选项卡切换
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        loadSummary();
    }

    /**
     * Runs on the application thread pool. Any previous unfinished task is cancelled with
     * interruption first, so only the latest range tends to mark the calendar.
     */
    public final void loadByDateRange(final Date startDate, final Date endDate) {
        if (pendingTask != null && !pendingTask.isDone() && !pendingTask.isCancelled())
            pendingTask.cancel(true);
        pendingTask = CurrentApplication.threadPool.submit(new Runnable() {
            @Override
            public void run() {
                try {
                    final UUID userId = UserSession.salesmanGuid;
                    final UUID customerId = AppConfig.getCustomerId();
                    int saleType;
                    // Tabs 1 to 4 map to 317, 309, 312 and 304. Tab 0 and any other value,
                    // including the initial -1, map to 303, in the same order the badge loop uses.
                    switch (selectedTab) {
                        case 1:
                            saleType = 317;
                            break;
                        case 2:
                            saleType = 309;
                            break;
                        case 3:
                            saleType = 312;
                            break;
                        case 4:
                            saleType = 304;
                            break;
                        case 0:
                        default:
                            saleType = 303;
                    }
                    final ResultSet resultSet = SalesRepository.getDeliveryDates(userId, customerId, saleType, startDate, endDate);
                    if (resultSet.getTableCount() > 0) {
                        final Table table = resultSet.getTable(0);
                        // The calendar is touched only when there are delivery rows, and only on
                        // the UI thread. The open picker is read at that moment, so a picker
                        // closed in the meantime is left alone.
                        if (table.getRowCount() > 0)
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    ArrayList<Date> markDates = new ArrayList<Date>();
                                    for (Row row : table.rows) {
                                        markDates.add(row.getDate(row.table.getFieldIndex("rq")));
                                    }
                                    CalendarPickerDialog picker = datePicker;
                                    if (picker != null) {
                                        CalendarView calendarView = picker.calendarView;
                                        if (calendarView != null)
                                            calendarView.setMarkDates(markDates);
                                    }
                                }
                            });
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    public void showDatePicker(final View anchor) {
        if (dialogShowing) return;
        dialogShowing = true;
        datePicker = CalendarPickerDialog.newInstance();
        // Range and multi-date selections only mark calendar days. The multi-date callback uses
        // the first two selected dates, so it needs at least two.
        datePicker.rangeListener = (view, startDate, endDate) -> loadByDateRange(startDate, endDate);
        datePicker.multiDateListener = selectedDates -> loadByDateRange(selectedDates.get(0), selectedDates.get(1));
        datePicker.dateListener = new CalendarPickerDialog.DateSelectListener() {
            @Override
            public void onDateSelected(Date date) {
                // The tapped view decides which end of the range is set. Any anchor other than the
                // start-date text updates the end date.
                if (anchor.getId() == startDateText.getId()) {
                    startDateText.setText(DateUtils.format2(date, "yyyy-MM-dd"));
                } else {
                    endDateText.setText(DateUtils.format2(date, "yyyy-MM-dd"));
                }
                loadSummary();
            }

            @Override
            public void onRangeSelected(Date startDate, Date endDate) {
                startDateText.setText(DateUtils.format2(startDate, "yyyy-MM-dd"));
                endDateText.setText(DateUtils.format2(endDate, "yyyy-MM-dd"));
                loadSummary();
            }
        };
        // Clearing the flag on dismiss allows the picker to be opened again.
        datePicker.dismissListener = () -> dialogShowing = false;
        datePicker.show(getFragmentManager(), null);
    }

    // 更新选项卡上的角标数量
    public final void updateSection(int count, int position) {
        // Positions must be 0 to 4. A zero or negative count hides the badge instead of showing
        // "0".
        if (count > 0) {
            sectionViews[position].setText("" + count);
            sectionViews[position].show();
        } else {
            sectionViews[position].hide();
        }
    }

    // 加载销售汇总，并更新各选项卡的角标数量
    public final void loadSummary() {
        // The checked radio index picks the order-type code, so it must be 0 to 4.
        final int saleType = new int[]{
                OrderType.XS.code,
                OrderType.CLXS.code,
                OrderType.ZDCXHH.code,
                OrderType.HH.code,
                OrderType.TH.code
        }[d.t.JsonUtil.getCheckedIndex(tabGroup)];
        // The query inputs are read here on the main thread, because the emitter lambda below runs
        // on an IO thread where views should not be touched.
        final String startDate = startDateText.getText().toString();
        final String endDate = endDateText.getText().toString();
        final String searchKey = searchEdit.getText().toString();
        Observable.create(emitter -> {
            JsonObject jsonObject = new JsonObject();//创建JSON对象
            jsonObject.addProperty("ywyid", UserSession.salesmanGuid.toString());//业务员id
            jsonObject.addProperty("ksrq", startDate);//开始日期
            jsonObject.addProperty("jsrq", endDate);//结束日期
            jsonObject.addProperty("cklx", Integer.valueOf(saleType));//销售类型
            jsonObject.addProperty("search", searchKey);//搜索关键字
            String salesmanSalesQueryRequest = new Gson().toJson(jsonObject);
            // The JSON request is DES-encrypted with DesUtils.KEY before being sent as the
            // load_xstj request.
            salesmanSalesQueryRequest = DesUtils.encrypt(salesmanSalesQueryRequest, DesUtils.KEY);

            Settings2 result = new ArchiveDownloader().requestWithTimeout("load_xstj", salesmanSalesQueryRequest);
            // A result code of 0 means success, and result.source is emitted as the ResultSet cast
            // in onNext. Any other code becomes an error whose message is result.name, which
            // onError displays.
            if (result.code == 0) {
                ObservableEmitter createEmitter = emitter;
                createEmitter.onNext(result.source);
                createEmitter.onComplete();
            } else {
                emitter.onError(new Throwable(result.name));
            }
        }).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer() {
                    @Override
                    public void onNext(Object o) {
                        ResultSet resultSet = (ResultSet) o;
                        // Table 1 holds the detail rows and table 0 the per-type document counts.
                        final Table table = resultSet.getTable(1);
                        selectedTab = d.t.JsonUtil.getCheckedIndex(tabGroup);
                        // The table is relinked to saleData and stored in the current tab's slot,
                        // replacing the entry at that index, so printSummary later reads this
                        // tab's rows.
                        table.resultSet = saleData;
                        saleData.tables.set(selectedTab, table);
                        adapter.highlightedPosition = selectedTab;
                        adapter.clear();
                        adapter.addAll(table.rows);
                        double totalPrice = 0;
                        int bigTotal = 0, midTotal = 0, smallTotal = 0;
                        for (Row row : table.rows) {
                            // Amounts on tab 4 are negated before summing, so a row with JE 50
                            // adds -50. A missing JE counts as -1, or as +1 on tab 4.
                            if (selectedTab == 4) {
                                totalPrice += row.getDouble(row.table.getFieldIndex("JE"), -1) * -1.0;
                            } else {
                                totalPrice += row.getDouble(row.table.getFieldIndex("JE"), -1);
                            }

                            int itemQuantity = row.getInt(row.table.getFieldIndex("SL"));
                            int largeRelation = row.getInt(row.table.getFieldIndex("ZLHSBL"));
                            int mediumRelation = row.getInt(row.table.getFieldIndex("zjhsbl"));

                            // 大单位与小单位的换算比率，若为1，则其值不存在
                            int bigAmount = largeRelation == 1 ? 0 : itemQuantity / largeRelation;
                            int midAmount = mediumRelation > 0 ? (itemQuantity - bigAmount * largeRelation) / mediumRelation : 0;
                            int smallAmount = itemQuantity - largeRelation * bigAmount - mediumRelation * midAmount;

                            bigTotal += bigAmount;
                            midTotal += midAmount;
                            smallTotal += smallAmount;
                        }
                        totalText.setText(String.format("%.2f", Double.valueOf(totalPrice)));
                        quantityView.setQuantities(String.valueOf(bigTotal), String.valueOf(midTotal), String.valueOf(smallTotal));

                        // 取得各单据的数量信息
                        Table summaryTable = resultSet.getTable(0);
                        int i = 0;
                        // 无数据的，隐藏角标显示
                        for (; i < 5; i++) {
                            updateSection(0, i);
                        }
                        for (i = 0; i < summaryTable.getRowCount(); i++) {
                            Row row = summaryTable.getRow(i);
                            // CKLXID values 303, 317, 309, 312 and 304 map to tabs 0 to 4, and ts
                            // is the count shown on each badge.
                            if (row.getInt(row.table.getFieldIndex("CKLXID")) == 303) {
                                updateSection(row.getInt(row.table.getFieldIndex("ts")), 0);
                            }
                            if (row.getInt(row.table.getFieldIndex("CKLXID")) == 317) {
                                updateSection(row.getInt(row.table.getFieldIndex("ts")), 1);
                            }
                            if (row.getInt(row.table.getFieldIndex("CKLXID")) == 309) {
                                updateSection(row.getInt(row.table.getFieldIndex("ts")), 2);
                            }
                            if (row.getInt(row.table.getFieldIndex("CKLXID")) == 312) {
                                updateSection(row.getInt(row.table.getFieldIndex("ts")), 3);
                            }
                            if (row.getInt(row.table.getFieldIndex("CKLXID")) == 304) {
                                updateSection(row.getInt(row.table.getFieldIndex("ts")), 4);
                            }
                        }
                    }

                    @Override
                    public void onSubscribe(Disposable d) {
                        // 显示进度框
                        UiHelper.showLoading(activity, "正在加载...", "正在加载......请稍等");
                    }

                    @Override
                    public void onError(Throwable e) {
                        UiHelper.dismissProgress();
                        UiHelper.showMessage(activity, e.getMessage());
                    }

                    @Override
                    public void onComplete() {
                        // 隐藏进度框
                        UiHelper.dismissProgress();
                    }
                });
    }

    public final void hideContent() {
        dataLayout.setVisibility(View.GONE);
    }

    public final void showContent() {
        // Hot keys are reloaded each time the content area is shown.
        loadingView.loadHotKeys();
        dataLayout.setVisibility(View.VISIBLE);
    }

    public final void showSearch() {
        searchEdit.setVisibility(View.VISIBLE);
        searchEdit.requestFocus();
        clearImage.setVisibility(View.GONE);
        searchIcon.setVisibility(View.VISIBLE);
        // 直接弹出软键盘
        showSoftKeyboard(searchEdit);
    }

    // 搜索框获得焦点时，若无输入则显示内容区
    public void onSearchFocusChange(View v, boolean hasFocus) {
        // Guards against focus events arriving while the view fields are not bound.
        if (searchEdit == null) return;
        if (hasFocus) {
            activity.onSearchFocus();
            // An empty or whitespace-only query shows the content area.
            if (searchEdit.getText().toString().trim().length() <= 0) {
                showContent();
            }
        }
    }

    /**
     * Builds the whole receipt as CRLF-separated text from the stored detail table for
     * selectedTab, then shows a preview. Actual printing starts only from the preview's confirm
     * callback.
     */
    public void printSummary() {
        PrintQueue.reset();
        UiHelper.showLoading(getActivity(), "销售汇总", "正在创建打印预览界面, 请稍候...");
        StringBuilder builder = new StringBuilder();// 报表
        String startDate = startDateText.getText().toString();
        String endDate = endDateText.getText().toString();
        // A single date is printed when start and end fall on the same day; otherwise "start ~
        // end".
        String format = !DateUtils.isSameDay(DateUtils.parseDate(startDate), DateUtils.parseDate(endDate)) ? startDate + " ~ " + endDate : startDate;
        builder.append(
                String.format("%1$s\r\n%2$s\r\n日期：%3$s 单位：元\r\n"
                                + UiHelper.centerTextWith(((RadioButton) tabGroup.getChildAt(selectedTab)).getText().toString(), "=")
                                + "\r\n",
                        // %1$s
                        UiHelper.centerTextDefault(AppConfig.getTicketHeader()),
                        // %2$s
                        UiHelper.centerTextDefault("销售汇总表"),
                        // %3$s
                        format));
        int width = UiHelper.getLineWidth();

        Table saleTable = saleData.getTable(selectedTab);
        for (int i = 0; i < saleTable.rows.size(); ) {
            Row row = saleTable.getRow(i);
            // i is incremented before formatting, so the first row gets "01 ", the ninth "09 " and
            // the tenth "10 ".
            String ordinal = ++i >= 10 ? i + " " : "0" + i + " ";
            String displayName = row.getString(row.table.getFieldIndex("CPMC"));
            // Rows whose xslx is not 1201 get their XSLXMC name in 【】 brackets before the product
            // name.
            if (row.getInt(row.table.getFieldIndex("xslx")) != 1201) {
                displayName = "【" + row.getString(row.table.getFieldIndex("XSLXMC")) + "】" + displayName;
            }
            StringBuilder first = new StringBuilder(ordinal).append(displayName).append(" ");
            String firstLine = first.append(row.getString(row.table.getFieldIndex("ggxh"))).toString();

            // The quantity in three units is centred in 12 columns, then the amount is centred in
            // 8 columns. Trailing zeros are stripped from the amount, so 12.50 prints as 12.5.
            String secondLine = UiHelper.centerText(SalesQueries.formatQuantityThreeUnits(
                    row.getInt(row.table.getFieldIndex("sl")),
                    row.getInt(row.table.getFieldIndex("ZLHSBL")),
                    row.getInt(row.table.getFieldIndex("zjhsbl")),
                    row.getString(row.table.getFieldIndex("DDWMC")),
                    row.getString(row.table.getFieldIndex("ZDWMC")),
                    row.getString(row.table.getFieldIndex("XDWMC")) == null ? "" : row.getString(row.table.getFieldIndex("XDWMC"))
            ), 12)
                    + UiHelper.centerText(row.getDecimal(row.table.getFieldIndex("je"), 2).stripTrailingZeros().toPlainString(), 8);
            int extraLeft = UiHelper.measureWidth(firstLine) % width;
            int totalCount = UiHelper.measureWidth(secondLine) + extraLeft;
            builder.append(firstLine);
            String space;
            if (totalCount > width) {
                // 超出一行，则换行显示，换行前左侧要补空格
                builder.append("\r\n");
                space = UiHelper.centerText("", width - UiHelper.measureWidth(secondLine));
            } else {
                // 还可以在同一行显示，那么就在本行末尾补足空格后再显示
                space = UiHelper.centerText("", width - UiHelper.measureWidth(secondLine) - UiHelper.measureWidth(firstLine) % width);
            }
            builder.append(space).append(secondLine).append("\r\n");
        }
        builder.append(UiHelper.centerTextWith("", "-"));
        // The footer totals are taken from the on-screen total and quantity views, so they match
        // the last loaded tab.
        builder.append(String.format("\r\n合计金额：￥%1$s     数量：%2$s", totalText.getText(),
                quantityView.getBigAmount() + "大" + quantityView.getMiddleAmount() + "中" + quantityView.getSmallAmount() + "小")
        );
        builder.append(String.format("\r\n业务员：%1$s    车号：%2$s\r\n", UserSession.salesmanCode, UserSession.loginTime));
        builder.append("打印时间：");
        builder.append(DateUtils.getNowDateTime());

        UiHelper.dismissProgress();
        final String report = builder.toString();
        UiHelper.showPreviewDialog(activity, report, new UiHelper.PrintCallback() {
            @Override
            public void onConfirm() {
                // Printing goes to the configured printer address. A failure shows the error text,
                // and the finally block closes the progress dialog and clears dialogShowing either
                // way.
                try {
                    UiHelper.showLoading(activity, "销售汇总", "正在打印,请稍候...");
                    UiHelper.showPrintJob(activity, report, AppConfig.getPrinterMac(), false, 1, false);
                } catch (Exception e) {
                    UiHelper.dismissProgress();
                    UiHelper.showMessage(activity, "打印失败！" + e.getMessage());
                } finally {
                    UiHelper.dismissProgress();
                    dialogShowing = false;
                }
            }

            @Override
            public void onCancel() {
                // Cancelling the preview also clears dialogShowing, which the date picker relies
                // on too.
                dialogShowing = false;
            }
        });
    }
}
