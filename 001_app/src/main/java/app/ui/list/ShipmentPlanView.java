/*
 * Shows and edits a shipment plan bill: a summary row with brand, subject, month range, cash
 * amount and quantity totals, plus a product list spread over one section per month. The bill's
 * sections hold the product list at index 0 and one section per planned month after it. Picking a
 * month range rebuilds those month sections, splits the cash amount evenly and allocates each
 * product's quantity into big, whole and small units. setClxy() must run before load(), because
 * load() reads summaryRow and the sections. Work off the main thread reaches the views through the
 * main-looper handler, which then notifies the listener.
 */
package app.ui.list;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixrilor.android.control.DelayBindRecyclerView;
import com.ixrilor.android.control.StatisticsQuantityView;
import com.ixrilor.fenxiao.application.CurrentApplication;

import app.adapter.EmptyableListAdapter;
import app.adapter.StatefulListAdapter;
import app.data.Row;
import app.data.Table;
import app.main.MainActivity;
import app.sales.Bill;
import app.sales.query.SalesQueries;
import app.util.bind.ValueHelper;
import app.util2.ConvertUtils;
import app.util2.DateUtils;
import app.util2.GuidHelper;
import app.util2.UiHelper;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Calendar;
import java.util.UUID;

import app.prefs.PreferenceValue;

/**
 * Lazy list item: the recycler asks isLoaded() and calls bindItem(), which runs load(); most
 * fields are public and are wired up by create().
 */
public class ShipmentPlanView extends LinearLayout implements DelayBindRecyclerView.LazyItem {
    public TextView subjectView;
    public TextView brandView;
    // 开始时间
    public TextView startDateView;
    // 结束时间
    public TextView endDateView;
    public TextView amountView;
    public StatisticsQuantityView quantityView;
    // 产品
    public TextView productAmountView;
    // 份数
    public EditText countInput;
    public EditText amountInput;
    public DelayBindRecyclerView listView;
    /**
     * The handler and allocateProducts() cast this to TabSelectListener, so the listener passed to
     * setOperationListener() has to implement that type too.
     */
    public StatefulListAdapter.StateListener listener = null;
    // 销售
    public Bill saleData = null;
    /**
     * Summary row of the bound bill, set by setClxy(); nearly every method reads or writes its
     * fields by name.
     */
    public Row summaryRow;
    //日历
    public Calendar calendar = Calendar.getInstance();
    public EmptyableListAdapter adapter = null;
    /**
     * Section 0 of the bill, the full product list; captured by load() and used by addProduct() to
     * find a product's source row.
     */
    public Table planItem;
    public MainActivity activity;
    /**
     * Bound to the main looper so background work such as distributeAmount() can update views:
     * what 1 redraws the quantity and product totals, what 2 redraws the cash amount label, and
     * either one then asks the listener to select page 1.
     */
    public Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 1:
                    updateStatistics();
                    break;
                case 2:
                    amountView.setText(ValueHelper.formatScaledPlain(summaryRow, summaryRow.table.getFieldIndex("XjAmount"), -1, 2, 0));
                    break;
            }
            if (listener != null) {
                ((TabSelectListener) listener).onPageSelected(1);
            }
        }
    };
    /**
     * Set at the end of load(); isLoaded() reports it to the lazy recycler.
     */
    public boolean initialized;

    @SuppressLint("ClickableViewAccessibility")
    public OnTouchListener touchListener = (v, event) -> {
        // Only the finger-up event is consumed: search mode is left and entered again before the
        // field takes focus; every other event returns false so normal touch handling goes on.
        if (event.getAction() == MotionEvent.ACTION_UP) {
            activity.exitSearchMode();
            activity.enterSearchMode();
            v.requestFocus();

            return true;
        }
        return false;
    };

    public ShipmentPlanView(Context context) {
        super(context);
    }

    @Override
    public void bindItem(int rowIndex, Row row, boolean isMainTable) {
        // Each bind reloads everything from the current summary row and sections.
        load();
    }

    @Override
    public boolean isLoaded() {
        return initialized;
    }

    @Override
    public void load() {
        // Read again on each load, because onDateRangeSet() replaces the sections and puts a clone
        // of section 0 back at index 0.
        planItem = getClxy().sections.getTable(0);

        //load top
        if (summaryRow.getUuid(summaryRow.table.getFieldIndex("PPID")).compareTo(GuidHelper.empty()) != 0) {
            // A stored brand id whose name lookup comes back empty is reset to the empty GUID
            // instead of being shown; a found name goes to brandView.
            Row oldRow = summaryRow;
            UUID ppid = oldRow.getUuid(oldRow.table.getFieldIndex("PPID"));
            String ppmc = SalesQueries.getBrandName(ppid);
            if (ppmc.equals("")) {
                oldRow = summaryRow;
                oldRow.setUuid("PPID", GuidHelper.empty());
            } else {
                brandView.setText(ppmc);
            }
        }

        if (summaryRow.getUuid(summaryRow.table.getFieldIndex("KMID")).compareTo(GuidHelper.empty()) != 0) {
            // Same check for the subject id, which is looked up by its string form.
            Row oldRow = summaryRow;
            String kmid = oldRow.getUuid(oldRow.table.getFieldIndex("KMID")).toString();
            String kmmc = SalesQueries.getAccountName(kmid);
            if (kmmc.equals("")) {
                oldRow = summaryRow;
                oldRow.setUuid("KMID", GuidHelper.empty());
            } else {
                subjectView.setText(kmmc);
            }
        }

        // The dates are shown only when all four year and month fields are non-zero; otherwise
        // both labels are blanked.
        String endDate = "";

        // 如果存在起始日期
        if (summaryRow.getInt(summaryRow.table.getFieldIndex("startYear")) != 0 &&
                summaryRow.getInt(summaryRow.table.getFieldIndex("startMonth")) != 0 &&
                summaryRow.getInt(summaryRow.table.getFieldIndex("endYear")) != 0 &&
                summaryRow.getInt(summaryRow.table.getFieldIndex("endMonth")) != 0) {
            // Year and month are joined with 年 and 月, for example 2024 and 3 give 2024年3月.
            startDateView.setText(String.format("%1$s年%2$s月", summaryRow.getString(summaryRow.table.getFieldIndex("startYear")), summaryRow.getString(summaryRow.table.getFieldIndex("startMonth"))));
            endDate = String.format("%1$s年%2$s月", summaryRow.getString(summaryRow.table.getFieldIndex("endYear")), summaryRow.getString(summaryRow.table.getFieldIndex("endMonth")));
        } else {
            startDateView.setText("");
        }
        endDateView.setText(endDate);

        amountView.setText(ValueHelper.formatScaledPlain(summaryRow, summaryRow.table.getFieldIndex("XjAmount"), -1, 2, 0));
        updateStatistics();

        // 绑定金额
        if (amountInput.getTag() instanceof TextWatcher) {
            // The previous watcher is kept in the view's tag and removed first, so repeated loads
            // of the same view never stack watchers that would each rewrite the summary.
            amountInput.removeTextChangedListener((TextWatcher) amountInput.getTag());
        }
        // Filled in before the new watcher is attached, so this programmatic text does not start a
        // recalculation.
        amountInput.setText(ValueHelper.formatScaledPlain(summaryRow, summaryRow.table.getFieldIndex("XjAmount"), -1, 2, 0));
        // Tracks focus so the watcher reacts only to edits made while the user is in the field.
        amountInput.setOnFocusChangeListener((v, hasFocus) -> amountFocused = hasFocus);
        TextWatcher textWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (!amountFocused) return;
                if (!s.toString().isEmpty() || activity.isConnectionError()) {
                    // HjAmount is kept as another part plus XjAmount: the old XjAmount is taken
                    // off and the new one added. Example: HjAmount 150, XjAmount 100, user types
                    // 80; the other part is 50, so HjAmount becomes 130.
                    BigDecimal otherAmount = summaryRow.getDecimal(summaryRow.table.getFieldIndex("HjAmount"), -1).subtract(summaryRow.getDecimal(summaryRow.table.getFieldIndex("XjAmount"), -1));
                    // The typed text goes through ConvertUtils, with zero at scale 2 as the second
                    // argument, and is stored as a plain string in the raw values array.
                    summaryRow.values[summaryRow.table.getFieldIndex("XjAmount")] = ConvertUtils.toBigDecimal(s.toString(), BigDecimal.ZERO.setScale(2, RoundingMode.HALF_UP)).toPlainString();
                    otherAmount = otherAmount.add(summaryRow.getDecimal(summaryRow.table.getFieldIndex("XjAmount"), -1));
                    summaryRow.setDecimal("HjAmount", otherAmount);

                    // Splitting the new amount over the month sections runs on the application's
                    // thread pool; distributeAmount() then updates the label through the handler.
                    CurrentApplication.threadPool.execute(ShipmentPlanView.this::distributeAmount);
                }
            }

        };
        amountInput.addTextChangedListener(textWatcher);
        amountInput.setTag(textWatcher);

        // FHCS holds the number of planned months and is shown rounded to a whole number.
        countInput.setText(summaryRow.getDecimal(summaryRow.table.getFieldIndex("FHCS"), -1).setScale(0, RoundingMode.HALF_UP).toPlainString());

        // A new adapter on each load lists the section 0 products, with the summary row and the
        // bill attached; item clicks go to an ItemClickHolder bound to this view.
        adapter = new EmptyableListAdapter();
        // 设置适配器实例
        adapter.setData(planItem);
        adapter.item = summaryRow;
        adapter.config = getClxy();
        adapter.listener = new ItemClickHolder(this);
        // 加载适配器实例
        ValueHelper.setLinearLayout(LinearLayout.VERTICAL, false, listView);
        listView.setAdapter(adapter);

        initialized = true;
    }

    /**
     * Redraws the three quantity totals, truncated toward zero to whole numbers (12.9 shows as
     * 12), and the product amount text. It touches views, so background callers go through handler
     * message 1.
     */
    public final void updateStatistics() {
        quantityView.setQuantities(summaryRow.getDecimal(summaryRow.table.getFieldIndex("DSL"), -1).setScale(0, BigDecimal.ROUND_DOWN).toPlainString(),
                summaryRow.getDecimal(summaryRow.table.getFieldIndex("ZSL"), -1).setScale(0, BigDecimal.ROUND_DOWN).toPlainString(),
                summaryRow.getDecimal(summaryRow.table.getFieldIndex("XSL"), -1).setScale(0, BigDecimal.ROUND_DOWN).toPlainString());

        productAmountView.setText(summaryRow.getString(summaryRow.table.getFieldIndex("CpAmount")));
    }

    /**
     * True while amountInput has focus; set by the focus listener installed in load().
     */
    public boolean amountFocused;

    public void setOperationListener(StatefulListAdapter.StateListener listener) {
        this.listener = listener;
    }

    /**
     * The summary row is taken from the bill only here, so if the bill's summary object is
     * replaced later, this has to be called again.
     */
    public void setClxy(Bill data) {
        this.saleData = data;
        this.summaryRow = data.summary;
    }

    private Bill getClxy() {
        return saleData;
    }

    public void onDialogDismissed(DialogInterface dialog) {
        // Any dismissal resets the counter to zero rather than counting down.
        pendingDialogs = 0;
    }

    public int pendingDialogs;

    public void onPickerDismissed(DialogInterface dialog) {
        pickerDepth = 0;
    }

    public byte pickerDepth = 0;

    /**
     * Handles a month-range pick. DatePicker months are zero-based, so 1 is added before
     * formatting and storing; the day values are ignored.
     */
    public void onDateRangeSet(DatePicker start, int startYear, int startMonth, int startDay, DatePicker end, int endYear, int endMonth, int endDay) {
        String startDate = startYear + "-" + (startMonth + 1);
        String endDate = endYear + "-" + (endMonth + 1);

        // Compared at month precision by parsing yyyy-MM strings; an end month before the start
        // month (result -1) stops here before any state changes.
        if (DateUtils.compareDays(DateUtils.parseWithPattern(endDate, "yyyy-MM"), DateUtils.parseWithPattern(startDate, "yyyy-MM")) == -1) {
            UiHelper.showMessage(activity, "结束日期不能小于开始日期!");
            return;
        }

        // The loading dialog opened here is closed by allocateProducts() on the UI thread.
        UiHelper.showLoading(activity, "数据计算中", "请稍等...");

        startDateView.setText(String.format("%1$s年%2$s月", startYear, startMonth + 1));
        endDateView.setText(String.format("%1$s年%2$s月", endYear, endMonth + 1));

        // Section 0 is cloned before clearing, so every old month section is dropped and only the
        // product list is put back at index 0.
        Table sourceSection = getClxy().sections.getTable(0).clone();

        // 清除产品计划节
        getClxy().sections.clear();
        // 重新添加第一个计划节
        getClxy().sections.addTable(sourceSection);

        // Months between the two dates, both ends included. Both branches come down to 12 times
        // the year gap plus endMonth minus startMonth. Example: November 2023 (startMonth 10) to
        // February 2024 (endMonth 1): 12, then 1 + (12 - 10) = 3, plus 1 gives 4 months.
        int monthInterval = 0;
        // 计算时间差值
        if (endYear == startYear) {
            monthInterval = endMonth - startMonth;
        } else {
            monthInterval = (endYear - startYear) * 12;
            if (endMonth > startMonth) {
                monthInterval += endMonth - startMonth;
            } else {// endMonth <= startMonth
                monthInterval = endMonth + (monthInterval - startMonth);
            }
        }
        monthInterval += 1;

        // The summary stores one-based months and is written before the loop, which moves
        // startYear forward as a cursor.
        summaryRow.setInt("startYear", startYear);
        summaryRow.setInt("startMonth", startMonth + 1);
        summaryRow.setInt("endYear", endYear);
        summaryRow.setInt("endMonth", endMonth + 1);

        // At least 1 here, since an end before the start has already returned.
        summaryRow.setInt("FHCS", monthInterval);

        BigDecimal xjAmount = summaryRow.getDecimal(summaryRow.table.getFieldIndex("XjAmount"), -1).setScale(2, RoundingMode.HALF_UP);
        // Splits the cash amount into equal whole parts, and the remainder goes to the last month.
        // Example: 100.00 over 3 months gives 33.00 for each of the first two and 34.00 for the
        // last.
        BigDecimal[] div = xjAmount.divideAndRemainder(BigDecimal.valueOf(monthInterval));

        //按照计算的节点数量计算产品数量
        // 添加新的产品计划节
        int month = startMonth + 1;
        // Each month section starts with a single blank product line holding its year, month and
        // amount; distributeAmount() later rewrites row 0's Amount in these sections.
        for (int i = 1; i <= monthInterval; i++) {
            // 创建新的节
            Table newSection = Bill.productLineSchema();
            // The month wraps after 12 and the year moves forward, so November 2023 to February
            // 2024 gives 2023-11, 2023-12, 2024-1 and 2024-2.
            if (month > 12) {
                startYear++;
                month = 1;
            }
            BigDecimal amount = (i == monthInterval ? div[0].add(div[1]) : div[0]).setScale(2, RoundingMode.HALF_UP);

            newSection.addRow(
                    newSection.copyRow(Bill.blankProductLine(null, 1, startYear, month, amount))
            );
            // 添加到对应的产品计划节集合
            getClxy().sections.addTable(newSection);
            // 月份递增（从1至12）
            month++;
        }
        //分配产品
        allocateProducts();
    }

    /**
     * Builds a SalePlanTotalItem, returned as this type. The context is cast to MainActivity, so
     * it has to be one. amountInput is attached to the activity with the touch listener, the bill
     * and listener are bound, and then the last chosen brand and subject are restored.
     */
    public static ShipmentPlanView create(Context context, Bill data, StatefulListAdapter.StateListener listener) {
        SalePlanTotalItem itemView = new SalePlanTotalItem(context);
        itemView.onFinishInflate();
        // 绑定搜索输入框
        itemView.activity = (MainActivity) context;
        ((MainActivity) context).attachInputField(itemView.amountInput);
        itemView.amountInput.setOnTouchListener(itemView.touchListener);
        itemView.setClxy(data);
        itemView.setOperationListener(listener);


        // An empty stored value means nothing was saved. An id whose brand name cannot be found
        // clears the store; a found one is written into the summary's PPID and its name is shown.
        String ppid = CurrentApplication.getAppComponent().getProductStore().getValue();
        if (!ppid.equals("")) {
            String name = SalesQueries.getBrandName(UUID.fromString(ppid));
            if (name.equals("")) {
                CurrentApplication.getAppComponent().getProductStore().setValue("");
            } else {
                itemView.summaryRow.values[itemView.summaryRow.table.getFieldIndex("PPID")] = ppid;
                itemView.brandView.setText(name);
            }
        }

        // The same restore for the subject id, which is looked up as a string.
        String kmid = CurrentApplication.getAppComponent().getSubjectStore().getValue();
        if (!kmid.equals("")) {
            String name = SalesQueries.getAccountName(kmid);
            if (name.equals("")) {
                CurrentApplication.getAppComponent().getSubjectStore().setValue("");
            } else {
                itemView.summaryRow.values[itemView.summaryRow.table.getFieldIndex("KMID")] = kmid;
                itemView.subjectView.setText(name);
            }
        }
        return itemView;
    }

    /**
     * Takes a product out of the plan: its DSL, ZSL and XSL come off the summary totals, its
     * Amount comes off both CpAmount and HjAmount, and then the matching row is removed from each
     * month section.
     */
    public void removeProduct(Row productRow) {
        //修改总计划单
        summaryRow.setDecimal("DSL", summaryRow.getDecimal(summaryRow.table.getFieldIndex("DSL"), -1).subtract(productRow.getDecimal(productRow.table.getFieldIndex("DSL"), -1)));
        summaryRow.setDecimal("ZSL", summaryRow.getDecimal(summaryRow.table.getFieldIndex("ZSL"), -1).subtract(productRow.getDecimal(productRow.table.getFieldIndex("ZSL"), -1)));
        summaryRow.setDecimal("XSL", summaryRow.getDecimal(summaryRow.table.getFieldIndex("XSL"), -1).subtract(productRow.getDecimal(productRow.table.getFieldIndex("XSL"), -1)));

        summaryRow.setDecimal("CpAmount", summaryRow.getDecimal(summaryRow.table.getFieldIndex("CpAmount"), -1).subtract(productRow.getDecimal(productRow.table.getFieldIndex("Amount"), -1)));
        summaryRow.setDecimal("HjAmount", summaryRow.getDecimal(summaryRow.table.getFieldIndex("HjAmount"), -1).subtract(productRow.getDecimal(productRow.table.getFieldIndex("Amount"), -1)));

        //去除产品计划
        Row targetRow = null;
        // Starts at 1, so the product list in section 0 keeps the product; only month sections are
        // searched by ProductId.
        for (int i = 1; i < getClxy().sections.tables.size(); i++) {
            Table section = getClxy().sections.getTable(i);
            targetRow = section.findRow("ProductId", productRow.getString(productRow.table.getFieldIndex("ProductId")));
            section.rows.remove(targetRow);
        }

        // Totals are redrawn through the handler, so views change on the main looper whatever
        // thread calls this.
        handler.sendEmptyMessage(1);
    }

    /**
     * Dialog callback where which is the chosen row index in table. The id is saved to the product
     * store, which create() reads back, the name to a preference, and the id string goes straight
     * into the summary's PPID value.
     */
    public void onBrandSelected(Table table, DialogInterface dialog, int which) {
        dialog.dismiss();

        Row row = table.rows.get(which);
        String id = row.getString(row.table.getFieldIndex("id"));
        row = table.rows.get(which);
        String ppmc = row.getString(row.table.getFieldIndex("ppmc"));

        CurrentApplication.getAppComponent().getProductStore().saveValue(id);

        new PreferenceValue(CurrentApplication.getAppComponent().context, "clxy_fhjh_ppmc", "").saveValue(ppmc);
        summaryRow.values[summaryRow.table.getFieldIndex("PPID")] = id;

        brandView.setText(ppmc);
    }

    /**
     * Same flow as onBrandSelected() for the subject, using the subject store, its own preference
     * key and KMID.
     */
    public void onSubjectSelected(Table table, DialogInterface dialog, int which) {
        dialog.dismiss();

        Row row = table.rows.get(which);
        String id = row.getString(row.table.getFieldIndex("id"));
        row = table.rows.get(which);
        String kmmc = row.getString(row.table.getFieldIndex("kmmc"));

        CurrentApplication.getAppComponent().getSubjectStore().saveValue(id);

        new PreferenceValue(CurrentApplication.getAppComponent().context, "clxy_fhjh_fykmmc", "").saveValue(kmmc);
        summaryRow.values[summaryRow.table.getFieldIndex("KMID")] = id;

        subjectView.setText(kmmc);
    }

    /**
     * Adds or updates one product in every month section. The split matches allocateProducts(),
     * except that a product whose big and small unit names match can still be split into whole
     * units here. Existing rows are overwritten in place, so a second call replaces the values and
     * does not add to them.
     */
    public void addProduct(String productId) {
        // The source row comes from the product list captured by load(), so load() must have run
        // first.
        Row lineRow = planItem.findRow("ProductId", productId);

        // Month sections are all the sections after index 0; with none there is nothing to split.
        int months = getClxy().sections.tables.size() - 1;
        if (months < 1) return;

        String dw = lineRow.getString(lineRow.table.getFieldIndex("ProductBigUnitName"));
        String zjldw = lineRow.getString(lineRow.table.getFieldIndex("ZJLDW"));
        String xw = lineRow.getString(lineRow.table.getFieldIndex("ProductSmallUnitName"));

        // dwbl counts small units per big unit and zjbl small units per whole unit, as the
        // quantity formula below shows (DSL*dwbl + ZSL*zjbl + XSL).
        BigDecimal dwbl = lineRow.getDecimal(lineRow.table.getFieldIndex("ProductConvertRate"), -1);
        BigDecimal zjbl = lineRow.getDecimal(lineRow.table.getFieldIndex("ZJHSBL"), -1);

        BigDecimal price = lineRow.getDecimal(lineRow.table.getFieldIndex("Price"), -1);
        BigDecimal count = lineRow.getDecimal(lineRow.table.getFieldIndex("quantity"), -1);
        // div[0] is each month's share and div[1] the remainder that goes to the last month.
        // Example: quantity 10 over 3 months gives 3 and 1.
        BigDecimal[] div = count.divideAndRemainder(BigDecimal.valueOf(months));

        BigDecimal dQuantity = BigDecimal.ZERO;
        BigDecimal zQuantity = BigDecimal.ZERO;
        BigDecimal xQuantity = BigDecimal.ZERO;
        BigDecimal dQuantityFirst = BigDecimal.ZERO;
        BigDecimal zQuantityFirst = BigDecimal.ZERO;
        BigDecimal xQuantityFirst = BigDecimal.ZERO;

        // Whole units are used only when the whole-unit rate is positive and a whole-unit name is
        // set.
        boolean isDzx = zjbl.compareTo(BigDecimal.ZERO) > 0 && !zjldw.equals("") ? true : false;

        // With matching big and small unit names no big units are filled. Example without whole
        // units: 10 over 3 months gives XSL 3 for the first months and 3 + 1 = 4 for the last.
        if (dw.equals(xw)) {
            if (isDzx) {
                //分整大小
                //分配整产品
                BigDecimal[] z = div[0].divideAndRemainder(zjbl);
                // Each share is split into whole units plus leftover small units; the last month
                // adds the remainder to that leftover and splits again.
                zQuantityFirst = z[0];
                xQuantityFirst = z[1];
                zQuantity = z[0];
                // 剩余再分整
                BigDecimal[] z1 = xQuantityFirst.add(div[1]).divideAndRemainder(zjbl);
                zQuantity = zQuantity.add(z1[0]);
                xQuantity = z1[1];
            } else {
                //不分大小
                xQuantityFirst = div[0];
                xQuantity = div[0].add(div[1]);
            }
        } else {
            //先分大
            BigDecimal[] p = div[0].divideAndRemainder(dwbl);
            // Big units come first. Example with dwbl 6 and no whole units: 40 over 3 months gives
            // a share of 13 and a remainder of 1; 13 is 2 big plus 1 small, and the last month's 1
            // + 1 = 2 small stays under 6, so it gets 2 big plus 2 small: 13 + 13 + 14 = 40.
            dQuantityFirst = p[0];
            dQuantity = p[0];

            if (isDzx) {
                //分整大小
                //分配整产品
                BigDecimal[] z = p[1].divideAndRemainder(zjbl);
                // The small leftover from the big split is broken into whole units; the last month
                // regroups its leftover plus the remainder into big units, then whole units, and
                // keeps the rest as small.
                zQuantityFirst = z[0];
                xQuantityFirst = z[1];
                zQuantity = z[0];
                // 剩余再分大
                BigDecimal[] p1 = xQuantityFirst.add(div[1]).divideAndRemainder(dwbl);
                dQuantity = dQuantity.add(p1[0]);
                // 剩余再分整
                BigDecimal[] z1 = p1[1].divideAndRemainder(zjbl);
                zQuantity = zQuantity.add(z1[0]);
                xQuantity = z1[1];
            } else {
                //不分大小
                xQuantityFirst = p[1];
                BigDecimal[] last = xQuantityFirst.add(div[1]).divideAndRemainder(dwbl);
                dQuantity = dQuantityFirst.add(last[0]);
                xQuantity = last[1];
            }
        }

        //格式化小数
        BigDecimal dUnitPrice = ConvertUtils.toBigDecimalOrZero((Object) ConvertUtils.formatDecimal(price.multiply(dwbl), 2, "0"));
        // Unit prices come from the small-unit Price: big is Price times dwbl and whole is Price
        // times zjbl, each formatted to two decimals and parsed back; small is Price passed
        // through formatDecimalOr.
        BigDecimal zUnitPrice = ConvertUtils.toBigDecimalOrZero((Object) ConvertUtils.formatDecimal(price.multiply(zjbl), 2, "0"));
        BigDecimal xUnitPrice = ConvertUtils.toBigDecimalOrZero((Object) ConvertUtils.formatDecimalOr(price, "0"));

        Row planRow = null;

        // The last month section gets the totals that include the remainder, the others get the
        // first-month values.
        int lastIndex = months;
        // 分配至所有计划节
        for (int i = 1; i <= months; i++) {
            // This local planItem hides the field and is month section i.
            Table planItem = getClxy().sections.getTable(i);

            // 尝试查询
            planRow = planItem.findRow("ProductId", productId);

            if (i == lastIndex) {
                if (planRow == null) {
                    // 计算后大小量均为0则不添加
                    if (dQuantity.add(zQuantity).add(xQuantity).setScale(0, RoundingMode.HALF_DOWN).intValue() < 1) {
                        // A product with no row yet is not added to a month whose quantities sum
                        // to less than 1 after rounding half down; an existing row is still
                        // overwritten, even with zeros.
                        continue;
                    }
                    planRow = planItem.newRow();
                    // 复制新的产品至不同计划节
                    Bill.copyProductLine(planRow, lineRow);
                    planItem.addRow(planRow);
                }
                planRow.setDecimal("DSL", dQuantity);
                planRow.setDecimal("ZSL", zQuantity);
                planRow.setDecimal("XSL", xQuantity);
            } else {
                if (planRow == null) {
                    // 计算后大小量均为0则不添加
                    if (dQuantityFirst.add(zQuantityFirst).add(xQuantityFirst).setScale(0, RoundingMode.HALF_DOWN).intValue() < 1) {
                        continue;
                    }
                    planRow = planItem.newRow();
                    // 复制新的产品至不同计划节
                    Bill.copyProductLine(planRow, lineRow);
                    planItem.addRow(planRow);
                }
                planRow.setDecimal("DSL", dQuantityFirst);
                planRow.setDecimal("ZSL", zQuantityFirst);
                planRow.setDecimal("XSL", xQuantityFirst);
            }
            // 计算金额
            planRow.setDecimal("Price", price);
            // Amount is DSL times the big price plus ZSL times the whole price plus XSL times the
            // small price; quantity turns the same counts back into small units, with XSL rounded
            // to a whole number.
            planRow.setDecimal("Amount", (planRow.getDecimal(planRow.table.getFieldIndex("DSL"), -1).multiply(dUnitPrice).
                    add(planRow.getDecimal(planRow.table.getFieldIndex("ZSL"), -1).multiply(zUnitPrice))).
                    add(planRow.getDecimal(planRow.table.getFieldIndex("XSL"), -1).multiply(xUnitPrice)));
            // 计算数值
            planRow.setDecimal("quantity", (planRow.getDecimal(planRow.table.getFieldIndex("DSL"), -1).multiply(dwbl).
                    add((planRow.getDecimal(planRow.table.getFieldIndex("ZSL"), -1).multiply(zjbl)).
                            add(planRow.getDecimal(planRow.table.getFieldIndex("XSL"), -1).setScale(0, RoundingMode.HALF_UP)))));
        }

        handler.sendEmptyMessage(1);
    }

    /**
     * Splits XjAmount evenly over the month sections and writes it into row 0 of each, the blank
     * line added by onDateRangeSet(); the last month takes the remainder. It runs on the thread
     * pool from the amount watcher, so it reaches the views only through handler message 2.
     */
    public void distributeAmount() {
        // 总计划单
        BigDecimal xjAmount = summaryRow.getDecimal(summaryRow.table.getFieldIndex("XjAmount"), -1).setScale(2, RoundingMode.HALF_UP);
        // 计算月份
        int months = getClxy().sections.tables.size() - 1;
        if (months < 1) return;

        BigDecimal[] div = xjAmount.divideAndRemainder(BigDecimal.valueOf(months));
        Row sectionRow = null;
        for (int i = 1; i <= months; i++) {
            // 计算金额
            Table planItem = getClxy().sections.getTable(i);
            sectionRow = planItem.getRow(0);
            // Example: 100.00 over 3 months gives 33.00, 33.00 and 34.00.
            sectionRow.setDecimal("Amount", (i == months ? div[0].setScale(2, RoundingMode.HALF_UP).add(div[1]) : div[0]).setScale(2, RoundingMode.HALF_UP));
        }
        handler.sendEmptyMessage(2);
    }

    /**
     * Rebuilds the product rows of every month section from the product list in section 0,
     * splitting each product's quantity as evenly as possible. onDateRangeSet() calls it right
     * after creating the month sections, so on that path there is at least one month and each
     * section holds only its blank line.
     */
    public void allocateProducts() {
        int months = getClxy().sections.tables.size() - 1;

        Row sectionRow = null;

        // 遍历每一个产品明细计算分配数量并尽可能平均的分配至每一个计划
        for (int i = 0; i < getClxy().sections.getTable(0).rows.size(); i++) {
            sectionRow = getClxy().sections.getTable(0).getRow(i);

            // 单位1
            String dw = sectionRow.getString(sectionRow.table.getFieldIndex("ProductBigUnitName"));
            // 单位2
            String zjldw = sectionRow.getString(sectionRow.table.getFieldIndex("ZJLDW"));
            // 单位3
            String xw = sectionRow.getString(sectionRow.table.getFieldIndex("ProductSmallUnitName"));

            // 单位1-单位2
            BigDecimal dwbl = sectionRow.getDecimal(sectionRow.table.getFieldIndex("ProductConvertRate"), -1);
            // 单位2-单位3
            BigDecimal zjbl = sectionRow.getDecimal(sectionRow.table.getFieldIndex("ZJHSBL"), -1);

            // 单价
            BigDecimal price = sectionRow.getDecimal(sectionRow.table.getFieldIndex("Price"), -1);
            // 数量
            BigDecimal count = sectionRow.getDecimal(sectionRow.table.getFieldIndex("quantity"), -1);
            // 计算量
            BigDecimal[] div = count.divideAndRemainder(BigDecimal.valueOf(months));

            BigDecimal dQuantity = BigDecimal.ZERO;
            BigDecimal zQuantity = BigDecimal.ZERO;
            BigDecimal xQuantity = BigDecimal.ZERO;
            BigDecimal dQuantityFirst = BigDecimal.ZERO;
            BigDecimal zQuantityFirst = BigDecimal.ZERO;
            BigDecimal xQuantityFirst = BigDecimal.ZERO;

            // 是否使用多单位三级计算
            boolean isDzx = zjbl.compareTo(BigDecimal.ZERO) > 0 && !zjldw.equals("") ? true : false;

            // 单位1与单位3相同时只分配小单位，大、整均为0
            if (dw.equals(xw)) {
                //直接赋值
                xQuantityFirst = div[0];
                // Here whole units are not used even when they are set: the share goes into small
                // units and the last month adds the remainder. Example: 10 over 3 gives 3, 3 and
                // 4.
                xQuantity = div[0].add(div[1]);
            } else {
                // 先分大再分小
                BigDecimal[] p = div[0].divideAndRemainder(dwbl);
                dQuantityFirst = p[0];
                dQuantity = p[0];

                if (isDzx) {
                    //分整大小的计算
                    //分配整产品
                    BigDecimal[] z = p[1].divideAndRemainder(zjbl);
                    // The same big, whole and small split as in addProduct(). Example with dwbl 12
                    // and zjbl 4: 50 over 2 months gives a share of 25, which is 2 big plus 1 left
                    // over; 1 is under 4, so 0 whole and 1 small, and with no remainder both
                    // months get 25.
                    zQuantityFirst = z[0];
                    xQuantityFirst = z[1];
                    zQuantity = z[0];
                    // 剩余再分大
                    BigDecimal[] p1 = xQuantityFirst.add(div[1]).divideAndRemainder(dwbl);
                    dQuantity = dQuantity.add(p1[0]);
                    // 剩余再分整
                    BigDecimal[] z1 = p1[1].divideAndRemainder(zjbl);
                    zQuantity = zQuantity.add(z1[0]);
                    xQuantity = z1[1];
                } else {
                    //不分整
                    xQuantityFirst = p[1];
                    BigDecimal[] last = xQuantityFirst.add(div[1]).divideAndRemainder(dwbl);
                    dQuantity = dQuantityFirst.add(last[0]);
                    xQuantity = last[1];
                }
            }

            //格式化小数
            BigDecimal dUnitPrice = ConvertUtils.toBigDecimalOrZero((Object) ConvertUtils.formatDecimal(price.multiply(dwbl), 2, "0"));
            BigDecimal zUnitPrice = ConvertUtils.toBigDecimalOrZero((Object) ConvertUtils.formatDecimal(price.multiply(zjbl), 2, "0"));
            BigDecimal xUnitPrice = ConvertUtils.toBigDecimalOrZero((Object) ConvertUtils.formatDecimalOr(price, "0"));

            // 分配
            for (int j = 1; j <= months; j++) {
                // Each month gets a fresh copy of the product line, added only when its rounded
                // quantities sum to more than 0. The last month uses the remainder totals; if
                // those round to 0 it falls through to the check on the first-month values.
                Table planItem = getClxy().sections.getTable(j);

                // 复制新的产品至不同计划节
                Row planRow = planItem.newRow();
                Bill.copyProductLine(planRow, sectionRow);

                // 计算后大小量均为0则不添加
                if (j == months && dQuantity.add(zQuantity).add(xQuantity).setScale(0, RoundingMode.HALF_DOWN).intValue() > 0) {
                    // 设置量
                    planRow.setDecimal("DSL", dQuantity);
                    planRow.setDecimal("ZSL", zQuantity);
                    planRow.setDecimal("XSL", xQuantity);
                    planItem.addRow(planRow);
                } else if (dQuantityFirst.add(zQuantityFirst).add(xQuantityFirst).setScale(0, RoundingMode.HALF_DOWN).intValue() > 0) {
                    // 设置量
                    planRow.setDecimal("DSL", dQuantityFirst);
                    planRow.setDecimal("ZSL", zQuantityFirst);
                    planRow.setDecimal("XSL", xQuantityFirst);
                    planItem.addRow(planRow);
                }

                // 计算金额
                planRow.setDecimal("Amount", (planRow.getDecimal(planRow.table.getFieldIndex("DSL"), -1).multiply(dUnitPrice).
                        add(planRow.getDecimal(planRow.table.getFieldIndex("ZSL"), -1).multiply(zUnitPrice))).
                        add(planRow.getDecimal(planRow.table.getFieldIndex("XSL"), -1).multiply(xUnitPrice)).setScale(2, RoundingMode.HALF_UP));
                // 计算数值
                planRow.setDecimal("quantity", (planRow.getDecimal(planRow.table.getFieldIndex("DSL"), -1).multiply(dwbl).
                        add((planRow.getDecimal(planRow.table.getFieldIndex("ZSL"), -1).multiply(zjbl)).
                                add(planRow.getDecimal(planRow.table.getFieldIndex("XSL"), -1).setScale(0, RoundingMode.HALF_UP)))));
            }
        }

        // Posted to the UI thread: closes the loading dialog opened by onDateRangeSet() and asks
        // the listener to select page 2.
        activity.runOnUiThread(() -> {
            UiHelper.dismissProgress();
            if (listener != null) {
                ((TabSelectListener) listener).onPageSelected(2);
            }
        });
    }
}
