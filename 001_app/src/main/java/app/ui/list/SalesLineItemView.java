/*
 * Edits one product line of a plan: quantities in big (dsl), middle (zsl) and small (xsl) units, a
 * price shown per big unit, and an amount. create wires the host, bill, plan listener and summary
 * row; bindItem then sets currentRow, and load fills the fields and attaches focus-guarded
 * watchers. Quantity or price edits go through recalculate, which writes quantity, price and
 * amount back to currentRow, while an amount edit derives the price instead. Each edit then runs
 * refreshTotals, which sums the bill's first section into allDataRow on a pool thread and signals
 * the main-thread handler to call the owner's addProduct.
 */
package app.ui.list;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatEditText;
import androidx.recyclerview.widget.DiffUtil;

import com.ixrilor.android.control.DelayBindRecyclerView;
import com.ixrilor.android.control.EditTextDelayOnChanged;
import com.ixrilor.fenxiao.application.CurrentApplication;

import app.adapter.EmptyableListAdapter;
import app.banner.ListDiffCallback;
import app.data.Row;
import app.data.Table;
import app.main.MainActivity;
import app.sales.Bill;
import app.util.bind.ValueHelper;
import app.util2.ConvertUtils;

import java.math.BigDecimal;

public class SalesLineItemView extends RelativeLayout implements DelayBindRecyclerView.LazyItem {
    /**
     * Summary row that refreshTotals writes DSL, ZSL, XSL, CpAmount and HjAmount into.
     */
    public Row allDataRow;
    public MainActivity host;
    /**
     * Track focus of the three quantity fields; their watchers act only while their own field is
     * focused, so text set by load or recalculate doesn't trigger a recomputation.
     */
    public boolean dslFocused;
    public boolean zslFocused;
    public boolean xslFocused;
    public EmptyableListAdapter.PlanListener planListener = null;

    // 状态
    public Row currentRow;
    /**
     * Starts true; load sets it false, and isLoaded returns it unchanged.
     */
    public boolean bound = true;
    public Bill bill = null;

    // UI Controls
    public TextView unitLabel;
    public TextView productNameView;
    public EditText dslEdit;
    public TextView dslLabel;
    public EditText zslEdit;
    public TextView zslLabel;
    public EditText xslEdit;
    public TextView xslLabel;
    public EditText priceEdit;
    public EditTextDelayOnChanged amountEdit;

    /**
     * Message 1, sent at the end of refreshTotals, arrives here on the main thread. planListener
     * must be an ItemClickHolder, and its owner's addProduct runs on the thread pool with this
     * row's ProductId.
     */
    public Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == 1) {
                if (planListener != null) {
                    String productID = currentRow.getString(currentRow.table.getFieldIndex("ProductId"));
                    ShipmentPlanView owner = ((ItemClickHolder)planListener).owner;
                    CurrentApplication.threadPool.execute(() -> owner.addProduct(productID));
                }
            }
        }
    };

    /**
     * On finger up, leaves and re-enters the host's search mode and focuses the touched field,
     * consuming the event; other actions fall through to default handling.
     */
    @SuppressLint("ClickableViewAccessibility")
    public View.OnTouchListener touchListener = (v, event) -> {
        if(event.getAction() == MotionEvent.ACTION_UP){
            host.exitSearchMode();
            host.enterSearchMode();
            v.requestFocus();
            return true;
        }
        return false;
    };

    // ---- 属性 ----
    public BigDecimal convertRate = BigDecimal.ZERO;

    // ---- 方法 ----
    public void setAllDataRow(Row allDataRow) {
        this.allDataRow = allDataRow;
    }

    public void setCZ_CLXY(Bill bill) {
        this.bill = bill;
    }

    public void setPlanListener(EmptyableListAdapter.PlanListener listener) {
        this.planListener = listener;
    }


    public EditTextDelayOnChanged.OnTextChangedDelayListener amountChangeListener = new EditTextDelayOnChanged.OnTextChangedDelayListener() {
        @Override
        public void onDelayedTextChanged(AppCompatEditText appCompatEditText, Editable editable) {
            // Only user typing counts: recalculate sets this field's text while it is unfocused,
            // and that must not feed back into the price. An emptied field is ignored unless the
            // host reports a connection error.
            if (!amountEdit.hasFocus()) return;
            if (editable.toString().isEmpty() && !host.isConnectionError())
                return;

            // 重新计算单价/价格
            BigDecimal amount = ConvertUtils.toBigDecimalOrZero(editable.toString());
            BigDecimal d = currentRow.getDecimal(currentRow.table.getFieldIndex("quantity"), -1);
            // A zero quantity would make the division throw ArithmeticException, so the edit is
            // dropped. Example: amount 25 over quantity 3 gives price 8.33333333; with convertRate
            // 12 the shown price is 99.99999996, rounded to 100.00.
            if (d.signum() == 0) return;
            BigDecimal price = amount.divide(d, 8, BigDecimal.ROUND_HALF_UP);
            // The raw typed text is stored as Amount without reformatting.
            currentRow.values[currentRow.table.getFieldIndex("Amount")] = editable.toString();
            currentRow.setDecimal("Price", price);
            priceEdit.setText(ConvertUtils.formatDecimalOr(price.multiply(convertRate).setScale(2, BigDecimal.ROUND_HALF_UP), ""));

            refreshTotals();
        }
    };

    /**
     * Runs off the main thread and needs bill and allDataRow set, as create does. HjAmount is
     * XjAmount plus the rounded product amount: line amounts 10.005 and 5 sum to 15.005, giving
     * CpAmount 15.01, and with XjAmount 3 HjAmount becomes 18.01.
     */
    public void refreshTotals() {
        // 在子线程中计算Dsl/Zsl/Xsl/CpAmount/HjAmount
        CurrentApplication.threadPool.execute(() -> {
            Table table = getCz_CLXY().sections.getTable(0);
            table.getFieldIndex("DSL");
            getAllDataRow().setDecimal("DSL", table.sumField("DSL", -1));
            table.getFieldIndex("ZSL");
            getAllDataRow().setDecimal("ZSL", table.sumField("ZSL", -1));
            table.getFieldIndex("XSL");
            getAllDataRow().setDecimal("XSL", table.sumField("XSL", -1));
            table.getFieldIndex("amount");
            BigDecimal amount = table.sumField("amount", -1).setScale(2, BigDecimal.ROUND_HALF_UP);
            getAllDataRow().setDecimal("CpAmount", amount);
            Row dataRow = getAllDataRow();
            getAllDataRow().setDecimal("HjAmount", dataRow.getDecimal(dataRow.table.getFieldIndex("XjAmount"), -1).add(amount));
            // Hands off to the handler so the listener call starts from the main thread after the
            // totals are written.
            handler.sendEmptyMessage(1);
        });
    }

    public static SalesLineItemView create(Context context, EmptyableListAdapter.PlanListener listener, Row row, Bill bill)
    {
        // Builds the PlanItemItemView subtype and calls onFinishInflate by hand so the edit fields
        // exist before they are wired. The context must be a MainActivity; host is set only here,
        // and the touch listener and watchers use it.
        PlanItemItemView view = new PlanItemItemView(context);
        view.onFinishInflate();
        MainActivity host = (MainActivity)context;
        host.attachInputField(view.dslEdit);
        host.attachInputField(view.zslEdit);
        host.attachInputField(view.xslEdit);
        host.attachInputField(view.priceEdit);
        host.attachInputField(view.amountEdit);
        view.setCZ_CLXY(bill);
        view.host = host;

        view.dslEdit.setOnTouchListener(view.touchListener);
        view.zslEdit.setOnTouchListener(view.touchListener);
        view.xslEdit.setOnTouchListener(view.touchListener);
        view.priceEdit.setOnTouchListener(view.touchListener);
        view.amountEdit.setOnTouchListener(view.touchListener);
        view.setPlanListener(listener);
        view.setAllDataRow(row);
        return view;
    }

    public SalesLineItemView(Context context) {
        super(context);
    }

    private Row getAllDataRow() {
        return allDataRow;
    }


    @Override
    public boolean isLoaded() {
        return bound;
    }

    @Override
    public void load() {
        // Unit names and rates are read fresh from currentRow, so load must follow bindItem;
        // convertRate is kept in the field for the amount listener.
        String bigUnit = currentRow.getString(currentRow.table.getFieldIndex("ProductBigUnitName"));
        String zj = currentRow.getString(currentRow.table.getFieldIndex("ZJLDW"));
        String smallUnit = currentRow.getString(currentRow.table.getFieldIndex("ProductSmallUnitName"));
        convertRate = currentRow.getDecimal(currentRow.table.getFieldIndex("ProductConvertRate"), -1);
        BigDecimal zjhsbl = currentRow.getDecimal(currentRow.table.getFieldIndex("ZJHSBL"), -1);
        BigDecimal value = currentRow.getDecimal(currentRow.table.getFieldIndex("Price"), -1);

        ValueHelper.setViewFromField(currentRow.table, "productName", currentRow, productNameView);
        dslLabel.setText(bigUnit);
        zslLabel.setText(zj);
        xslLabel.setText(smallUnit);

        // The stored price is multiplied by convertRate for display, matching the 元/big-unit
        // label: stored 1.25 with rate 12 shows 15.00.
        value = value.multiply(convertRate).setScale(2, BigDecimal.ROUND_HALF_UP);

        // The previous watcher, kept in the view's tag, is removed before setText so a recycled
        // view doesn't run an old row's watcher on the new text; the new watcher is tagged below
        // for the next load.
        if (priceEdit.getTag() instanceof TextWatcher)
            priceEdit.removeTextChangedListener((TextWatcher)priceEdit.getTag());
        priceEdit.setText(ConvertUtils.formatDecimal(value));
        ValueHelper.setViewConcat("元/", bigUnit, unitLabel);
        amountEdit.setText(ValueHelper.formatScaledPlain(currentRow, currentRow.table.getFieldIndex("Amount"), -1, 2, 0));

        TextWatcher priceWatcher = new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            public void onTextChanged(CharSequence s, int start, int before, int count) {}
            public void afterTextChanged(Editable s) {
                if (!priceEdit.hasFocus()) return;
                if (s.toString().isEmpty() && !host.isConnectionError())
                    return;
                recalculate();
                refreshTotals();
            }
        };
        priceEdit.addTextChangedListener(priceWatcher);
        priceEdit.setTag(priceWatcher);
        amountEdit.delayMillis = 200;
        amountEdit.delayListener = amountChangeListener;

        // The big-unit field appears only when the big and small unit names differ. Otherwise it
        // is hidden but keeps its space, loses its watcher and reads 0, so recalculate counts no
        // big units.
        if (!bigUnit.equals(smallUnit)) {
            dslEdit.setVisibility(VISIBLE);
            dslLabel.setVisibility(VISIBLE);
            if (dslEdit.getTag() instanceof TextWatcher)
                dslEdit.removeTextChangedListener((TextWatcher)dslEdit.getTag());
            dslEdit.setText(ConvertUtils.formatDecimal(currentRow.getDecimal(currentRow.table.getFieldIndex("DSL"), -1)));
            dslEdit.setOnFocusChangeListener((view, hasFocus) -> dslFocused = hasFocus);
            // 独立文本变化监听器
            TextWatcher dslWatcher = new TextWatcher() {
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
                public void onTextChanged(CharSequence s, int start, int before, int count) {}
                public void afterTextChanged(Editable editable) {
                    if (!dslFocused) return;
                    if (editable.toString().isEmpty() && !host.isConnectionError())
                        return;
                    recalculate();
                    refreshTotals();
                }
            };
            dslEdit.addTextChangedListener(dslWatcher);
            dslEdit.setTag(dslWatcher); // 存储监听器引用
        }
        else {
            dslEdit.setVisibility(INVISIBLE);
            dslLabel.setVisibility(INVISIBLE);
            if (dslEdit.getTag() instanceof TextWatcher)
                dslEdit.removeTextChangedListener((TextWatcher)dslEdit.getTag());
            dslEdit.setText(ConvertUtils.formatDecimal(BigDecimal.ZERO));
        }

        // The middle-unit field needs a positive ZJHSBL and a non-empty ZJLDW; otherwise it is
        // removed from the layout and zeroed in the same way.
        if (zjhsbl.compareTo(BigDecimal.ZERO) > 0 && !zj.equals("")) {
            zslEdit.setVisibility(VISIBLE);
            zslLabel.setVisibility(VISIBLE);
            if (zslEdit.getTag() instanceof TextWatcher)
                zslEdit.removeTextChangedListener((TextWatcher)zslEdit.getTag());
            zslEdit.setText(ConvertUtils.formatDecimal(currentRow.getDecimal(currentRow.table.getFieldIndex("ZSL"), -1)));
            zslEdit.setOnFocusChangeListener((view, hasFocus) -> zslFocused = hasFocus);
            // 独立文本变化监听器
            TextWatcher zslWatcher = new TextWatcher() {
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
                public void onTextChanged(CharSequence s, int start, int before, int count) {}
                public void afterTextChanged(Editable editable) {
                    if (!zslFocused) return;
                    if (editable.toString().isEmpty() && !host.isConnectionError())
                        return;
                    recalculate();
                    refreshTotals();
                }
            };
            zslEdit.addTextChangedListener(zslWatcher);
            zslEdit.setTag(zslWatcher); // 存储监听器引用
        }
        else {
            zslEdit.setVisibility(GONE);
            zslLabel.setVisibility(GONE);
            if (zslEdit.getTag() instanceof TextWatcher)
                zslEdit.removeTextChangedListener((TextWatcher)zslEdit.getTag());
            zslEdit.setText(ConvertUtils.formatDecimal(BigDecimal.ZERO));
        }

        if (xslEdit.getTag() instanceof TextWatcher)
            xslEdit.removeTextChangedListener((TextWatcher)xslEdit.getTag());
        xslEdit.setText(ConvertUtils.formatDecimal(currentRow.getDecimal(currentRow.table.getFieldIndex("XSL"), -1)));
        xslEdit.setOnFocusChangeListener((view, hasFocus) -> xslFocused = hasFocus);
        // 独立文本变化监听器
        TextWatcher xslWatcher = new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            public void onTextChanged(CharSequence s, int start, int before, int count) {}
            public void afterTextChanged(Editable editable) {
                if (!xslFocused) return;
                if (editable.toString().isEmpty() && !host.isConnectionError())
                    return;
                recalculate();
                refreshTotals();
            }
        };
        xslEdit.addTextChangedListener(xslWatcher);
        xslEdit.setTag(xslWatcher); // 存储监听器引用

        bound = false;
    }

    /**
     * 根据输入值重新计算相关字段
     */
    public void recalculate()
    {
        // Rates are reread from currentRow here, and the quantity and price fields are parsed as
        // they read now.
        BigDecimal convertRate = currentRow.getDecimal(currentRow.table.getFieldIndex("ProductConvertRate"), -1);
        BigDecimal zjhsbl = currentRow.getDecimal(currentRow.table.getFieldIndex("ZJHSBL"), -1);
        BigDecimal dsl = ValueHelper.parseEditDecimal(dslEdit);
        BigDecimal zsl = ValueHelper.parseEditDecimal(zslEdit);
        BigDecimal xsl = ValueHelper.parseEditDecimal(xslEdit);
        BigDecimal quantity = ValueHelper.sumDecimalProduct(zsl, zjhsbl, dsl.multiply(convertRate), xsl);
        // The price typed per big unit is rounded to two places, then divided by
        // ProductConvertRate to eight places, e.g. 15.00 / 12 = 1.25000000; a zero rate makes this
        // divide throw ArithmeticException.
        BigDecimal price = ValueHelper.parseEditScaled(priceEdit, 2, BigDecimal.ROUND_HALF_UP).divide(convertRate, 8, BigDecimal.ROUND_HALF_UP);
        // amount = price × quantity rounded to two places, e.g. 1.25 × 30 = 37.50.
        BigDecimal amount = price.multiply(quantity).setScale(2, BigDecimal.ROUND_HALF_UP);

        // 更新数据行中的对应字段
        currentRow.setDecimal("dsl", dsl);
        currentRow.setDecimal("zsl", zsl);
        currentRow.setDecimal("xsl", xsl);
        currentRow.setDecimal("price", price);
        // intValue drops any fraction, so a quantity of 2.5 is stored as 2 in both quantity and
        // sl.
        currentRow.setInt("quantity", quantity.intValue());
        currentRow.setInt("sl", quantity.intValue());
        currentRow.values[currentRow.table.getFieldIndex("Amount")] = amount.toPlainString();
        // amountEdit is unfocused here, so its delayed listener ignores this text.
        amountEdit.setText(amount.toPlainString());
    }

    @Override
    public void bindItem(int position, Row row, boolean attachMode)
    {
        // position and attachMode are ignored; every bind loads immediately.
        currentRow = row;
        load();
    }

    public Bill getCz_CLXY() {
        return bill;
    }

    /**
     * When result is true, finds the plan row with this ProductId and clones planItem before
     * removing it, so DiffUtil can compare the old and new lists keyed by ProductId and
     * productName. The changes go to the owner's adapter, then removeProduct tells the owner. A
     * missing row or null listener does nothing.
     */
    public void removeSelectedRow(boolean result)
    {
        if(result && planListener != null)
        {
            String productId = currentRow.getString(currentRow.table.getFieldIndex("ProductId"));
            ItemClickHolder listener = (ItemClickHolder)planListener;
            //在原始Table中查找需要删除的那行数据
            Row row = listener.owner.planItem.findRow("ProductId", productId);
            if(row != null)
            {
                //克隆原始数据，用于计算差异
                Table old_table = listener.owner.planItem.clone();
                //从原始数据中删除该行数据
                listener.owner.planItem.rows.remove(row);
                //计算出克隆的旧Table与新的Table的差异
                DiffUtil.DiffResult diffResult = DiffUtil.calculateDiff(new ListDiffCallback(old_table, listener.owner.planItem, "ProductId", "productName"));
                //刷新
                diffResult.dispatchUpdatesTo(listener.owner.adapter);
                listener.owner.removeProduct(row);
            }
        }
    }
}
