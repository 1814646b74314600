/*
 * Shows one order line with big, middle and small unit quantity fields and keeps the line amount
 * and order totals in step with typing. create wires the four edit fields to the host activity.
 * bindItem then load fill the fields from a Row and attach a watcher to each shown field, which
 * prices its unit and calls saveQuantity. saveQuantity shows the new amount, then on a pool
 * thread, locked on the order, rewrites the row, its section row, the product's total row and the
 * summary, and posts message 1 to refresh the first tab. removeRecord drops a product and
 * recomputes the same totals.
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

import androidx.recyclerview.widget.DiffUtil;

import com.ixrilor.android.control.DelayBindRecyclerView;
import com.ixrilor.fenxiao.application.CurrentApplication;

import app.util.bind.ValueHelper;
import app.data.Row;
import app.data.Table;
import app.util2.ConvertUtils;
import app.banner.ListDiffCallback;
import app.main.MainActivity;
import app.adapter.ItemCallbacks;
import app.adapter.StatefulListAdapter;
import app.sales.Bill;

import java.math.BigDecimal;
import java.math.RoundingMode;

/**
 * List item view for editing a product's quantities per unit and keeping the order totals in step
 */
public class ProductQuantityView extends RelativeLayout implements DelayBindRecyclerView.LazyItem
{
    public TextView productNameView;
    public TextView bigUnitLabel;
    public TextView middleUnitLabel;
    public TextView smallUnitLabel;
    public EditText amountEdit;
    /**
     * The Row currently bound; load reads all displayed values from it and the watchers write the
     * edited unit counts back into it.
     */
    public Row row;
    /**
     * True until the first load runs to its end; isLoaded returns its negation, so a load that
     * throws part way leaves the view reported as not loaded.
     */
    public boolean needsBind;
    public EditText bigQuantityEdit;
    public EditText middleQuantityEdit;
    public EditText smallQuantityEdit;

    public ItemCallbacks.PlanListener planListener;
    public Bill orderSession;
    public int position;

    /**
     * Kept up to date by the focus listeners set in load; each watcher saves only while its own
     * field has focus, so text put in by load itself does not start a save.
     */
    public boolean bigFocused;
    public boolean middleFocused;
    public boolean smallFocused;

    /**
     * Slot 0 is the line total and slots 1 to 3 are the big, middle and small amounts, each priced
     * to 2 decimals; load and saveQuantity both rebuild slot 0 as the sum of slots 1 to 3.
     */
    public BigDecimal[] quantities;
    /**
     * Read from the row in load. saveQuantity multiplies the big and middle counts by these rates
     * and adds the small count to get the row quantity.
     */
    public BigDecimal convertRate;
    public BigDecimal middleConvertRate;

    /**
     * Per-unit prices derived in load from the row's Price; they stay zero until the first load.
     */
    public BigDecimal bigUnitPrice;
    public BigDecimal middleUnitPrice;
    public BigDecimal smallUnitPrice;

    /**
     * Set only in create; the touch listener and the watchers call it, so on a view not built
     * through create it is null.
     */
    public MainActivity host;
    /**
     * Bound to the main looper, so message 1 sent from the pool thread in saveQuantity is handled
     * on the UI thread.
     */
    public Handler handler;

    @SuppressLint("ClickableViewAccessibility")
    public View.OnTouchListener touchListener;

    public ProductQuantityView(Context context)
    {
        super(context);

        this.position = 0;
        this.quantities = new BigDecimal[] { BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO };
        this.planListener = null;
        this.needsBind = true;
        this.bigUnitPrice = BigDecimal.ZERO;
        this.middleUnitPrice = BigDecimal.ZERO;
        this.smallUnitPrice = BigDecimal.ZERO;

        this.handler = new Handler(Looper.getMainLooper())
        {
            @Override
            public void handleMessage(Message message)
            {
                super.handleMessage(message);
                // Only message 1 is acted on, and only when a plan listener is set; the listener
                // is cast to OwnerHolder, so a listener of any other type throws
                // ClassCastException here.
                if (message.what == 1 && planListener != null)
                {
                    StatefulListAdapter.StateListener selectListener = ((OwnerHolder) planListener).owner.copyListener;
                    // The owner's copyListener is cast to TabSelectListener and told that page 0
                    // was selected, which refreshes the first tab after a save.
                    if (selectListener != null) ((TabSelectListener) selectListener).onPageSelected(0);
                }
            }
        };

        // On touch, reset the host's input mode and move focus to the touched field
        this.touchListener = (v, event) -> {
            // Only ACTION_UP is consumed: returning true keeps the up event from the field's own
            // touch handling, while every other action returns false and passes through.
            if (event.getAction() == MotionEvent.ACTION_UP)
            {
                host.exitSearchMode();
                host.enterSearchMode();
                v.requestFocus();
                return true;
            }
            return false;
        };
    }

    private Bill getClxy() { return orderSession; }

    private int getPosition() { return position; }

    @Override
    public void bindItem(int index, Row content, boolean firstTime)
    {
        // The index and firstTime arguments are ignored; every bind reloads everything, including
        // a fresh set of watchers.
        row = content;
        load();
    }

    /**
     * Reports loaded once the first load has run, i.e. when no bind is needed.
     */
    @Override
    public boolean isLoaded() { return !needsBind; }

    public void setClxy(Bill clxy) { this.orderSession = clxy; }

    public void setPlanListener(ItemCallbacks.PlanListener listener) { planListener = listener; }

    public void setPosition(int pos) { position = pos; }

    /**
     * Uses compareTo, so a zero of any scale such as 0.00 also yields the fallback; any other
     * amount goes through ValueHelper.formatScaledStripped at the given scale. A null amount
     * throws.
     */
    public String formatAmount(BigDecimal amount, int scale, String fallback)
    {
        return amount.compareTo(BigDecimal.ZERO) != 0 ? ValueHelper.formatScaledStripped(amount, scale, 4) : fallback;
    }

    /**
     * Static factory method
     */
    public static ProductQuantityView create(Context context, ItemCallbacks.PlanListener listener, Bill clxy, int position)
    {
        // onFinishInflate is called by hand right after construction, before the edit fields are
        // read below.
        ProductQuantityView view = new PlanSubItemView(context);
        view.onFinishInflate();

        // The context must be a MainActivity; any other context makes this cast throw.
        MainActivity activity = (MainActivity) context;
        activity.attachInputField(view.bigQuantityEdit);
        activity.attachInputField(view.middleQuantityEdit);
        activity.attachInputField(view.smallQuantityEdit);
        activity.attachInputField(view.amountEdit);
        view.host = activity;

        // All four fields share the one touch listener built in the constructor.
        view.bigQuantityEdit.setOnTouchListener(view.touchListener);
        view.middleQuantityEdit.setOnTouchListener(view.touchListener);
        view.smallQuantityEdit.setOnTouchListener(view.touchListener);
        view.amountEdit.setOnTouchListener(view.touchListener);

        view.setPlanListener(listener);
        view.setPosition(position);
        view.setClxy(clxy);
        return view;
    }

    @Override
    public void load()
    {
        // Each field index is looked up by name in the row's table on every read.
        String bigUnitName = row.getString(row.table.getFieldIndex("ProductBigUnitName"));
        String midUnitName = row.getString(row.table.getFieldIndex("ZJLDW"));
        String smallUnitName = row.getString(row.table.getFieldIndex("ProductSmallUnitName"));
        convertRate = row.getDecimal(row.table.getFieldIndex("ProductConvertRate"), -1);
        middleConvertRate = row.getDecimal(row.table.getFieldIndex("ZJHSBL"), -1);
        BigDecimal price = row.getDecimal(row.table.getFieldIndex("Price"), -1);

        ValueHelper.setViewFromField(row.table, "productName", row, productNameView);
        bigUnitLabel.setText(bigUnitName);
        middleUnitLabel.setText(midUnitName);
        smallUnitLabel.setText(smallUnitName);

        String zeroStore = "0";
        // The rate product is formatted to a string and parsed back, so the stored price is the
        // formatted value; for example price 1.5 and rate 12 give 18.0 before formatting, while a
        // zero product falls back to "0".
        bigUnitPrice = ConvertUtils.toBigDecimalOrZero(formatAmount(price.multiply(convertRate), 2, zeroStore));
        middleUnitPrice = ConvertUtils.toBigDecimalOrZero(formatAmount(price.multiply(middleConvertRate), 2, zeroStore));
        // The small unit uses the price directly, with no rate, formatted at scale 8.
        smallUnitPrice = ConvertUtils.toBigDecimalOrZero(price.compareTo(BigDecimal.ZERO) != 0 ? ValueHelper.formatScaledStripped(price, 8, 4) : zeroStore);

        // Each slot is count times unit price, rounded half up to 2 places; for example DSL 3 at
        // 18 gives 54.00.
        quantities[1] = row.getDecimal(row.table.getFieldIndex("DSL"), -1).multiply(bigUnitPrice).setScale(2, RoundingMode.HALF_UP);
        quantities[2] = row.getDecimal(row.table.getFieldIndex("ZSL"), -1).multiply(middleUnitPrice).setScale(2, RoundingMode.HALF_UP);
        quantities[3] = row.getDecimal(row.table.getFieldIndex("XSL"), -1).multiply(smallUnitPrice).setScale(2, RoundingMode.HALF_UP);
        quantities[0] = quantities[1].add(quantities[2]).add(quantities[3]);

        // The amount field shows the row's stored Amount, not the sum just placed in slot 0.
        amountEdit.setText(ValueHelper.formatFieldDecimal(row, row.table.getFieldIndex("Amount"), -1, 2, 0));

        // The big field shows only when the big and small unit names differ; INVISIBLE keeps its
        // space in the layout, whereas the middle field uses GONE.
        if (!bigUnitName.equals(smallUnitName))
        {
            bigQuantityEdit.setVisibility(View.VISIBLE);
            bigUnitLabel.setVisibility(View.VISIBLE);

            // The previous watcher is kept in the tag and removed before setText, so it neither
            // reacts to the new row's text nor stacks with the new watcher on a rebind.
            if (bigQuantityEdit.getTag() instanceof TextWatcher) bigQuantityEdit.removeTextChangedListener((TextWatcher) bigQuantityEdit.getTag());

            bigQuantityEdit.setText(ConvertUtils.toDisplayString(row.getDecimal(row.table.getFieldIndex("DSL"), -1)));

            // Replaces any focus listener set by an earlier load.
            bigQuantityEdit.setOnFocusChangeListener((v, hasFocus) -> bigFocused = hasFocus);

            TextWatcher bigWatcher = new TextWatcher()
            {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int after) { }

                @Override
                public void afterTextChanged(Editable s)
                {
                    if (!bigFocused) return;
                    // Empty text is ignored unless the host reports a connection error; in that
                    // case processing goes on and saves.
                    if (s.toString().isEmpty() && !host.isConnectionError()) return;
                    // For example text "4" with a big unit price of 18 gives 72.00 in slot 1.
                    quantities[1] = ConvertUtils.toBigDecimalOrZero(s.toString()).multiply(bigUnitPrice).setScale(2, BigDecimal.ROUND_HALF_UP);
                    saveQuantity("DSL", s.toString(), row.getUuid(row.table.getFieldIndex("ProductId")).toString());
                }
            };
            bigQuantityEdit.addTextChangedListener(bigWatcher);
            bigQuantityEdit.setTag(bigWatcher);
        }
        else
        {
            bigQuantityEdit.setVisibility(View.INVISIBLE);
            bigUnitLabel.setVisibility(View.INVISIBLE);
        }

        // The middle field is dropped when its rate is not positive or its name is empty, the same
        // test saveQuantity uses to decide whether a middle unit exists.
        if (middleConvertRate.compareTo(BigDecimal.ZERO) <= 0 || midUnitName.equals(""))
        {
            middleQuantityEdit.setVisibility(View.GONE);
            middleUnitLabel.setVisibility(View.GONE);
        }
        else
        {
            middleQuantityEdit.setVisibility(View.VISIBLE);
            middleUnitLabel.setVisibility(View.VISIBLE);

            if (middleQuantityEdit.getTag() instanceof TextWatcher) middleQuantityEdit.removeTextChangedListener((TextWatcher) middleQuantityEdit.getTag());

            middleQuantityEdit.setText(ConvertUtils.toDisplayString(row.getDecimal(row.table.getFieldIndex("ZSL"), -1)));

            middleQuantityEdit.setOnFocusChangeListener((v, hasFocus) -> middleFocused = hasFocus);

            TextWatcher midWatcher = new TextWatcher()
            {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int after) { }

                @Override
                public void afterTextChanged(Editable s)
                {
                    if (!middleFocused) return;
                    if (s.toString().isEmpty() && !host.isConnectionError()) return;
                    quantities[2] = ConvertUtils.toBigDecimalOrZero(s.toString()).multiply(middleUnitPrice).setScale(2, BigDecimal.ROUND_HALF_UP);
                    saveQuantity("ZSL", s.toString(), row.getUuid(row.table.getFieldIndex("ProductId")).toString());
                }
            };
            middleQuantityEdit.addTextChangedListener(midWatcher);
            middleQuantityEdit.setTag(midWatcher);
        }

        // The small field is always shown and always rewired, with the same remove-then-add
        // handling of its tagged watcher.
        if (smallQuantityEdit.getTag() instanceof TextWatcher) smallQuantityEdit.removeTextChangedListener((TextWatcher) smallQuantityEdit.getTag());

        smallQuantityEdit.setText(ConvertUtils.toDisplayString(row.getDecimal(row.table.getFieldIndex("XSL"), -1)));

        smallQuantityEdit.setOnFocusChangeListener((v, hasFocus) -> smallFocused = hasFocus);

        TextWatcher smallWatcher = new TextWatcher()
        {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int after) { }

            @Override
            public void afterTextChanged(Editable s)
            {
                if (!smallFocused) return;
                if (s.toString().isEmpty() && !host.isConnectionError()) return;
                quantities[3] = ConvertUtils.toBigDecimalOrZero(s.toString()).multiply(smallUnitPrice).setScale(2, BigDecimal.ROUND_HALF_UP);
                saveQuantity("XSL", s.toString(), row.getUuid(row.table.getFieldIndex("ProductId")).toString());
            }
        };
        smallQuantityEdit.addTextChangedListener(smallWatcher);
        smallQuantityEdit.setTag(smallWatcher);

        // Cleared only at the very end, so isLoaded turns true only after every field and watcher
        // is in place.
        needsBind = false;
    }

    public void saveQuantity(String unitField, String newValue, String productId)
    {
        // Runs on the calling thread before the background work; for example slots 54.00, 0 and
        // 7.50 show 61.50 at once.
        quantities[0] = quantities[1].add(quantities[2]).add(quantities[3]);
        amountEdit.setText(String.valueOf(quantities[0]));

        // The background task works on the row, rates and line total as they are now, so a later
        // rebind or edit does not change what it writes; saves on the same order run one at a time.
        final Row row = this.row;
        final BigDecimal convertRate = this.convertRate;
        final BigDecimal middleConvertRate = this.middleConvertRate;
        final BigDecimal lineTotal = quantities[0];
        final Bill clxy = getClxy();

        CurrentApplication.threadPool.execute(() -> {
            synchronized (clxy)
            {
            Row summaryTable = getClxy().summary;
            // Section table 0 holds one total row per product, and the table at this view's
            // position holds its own section's rows; both are found by ProductId, and a missing
            // row makes the later calls throw.
            Row totalItem = getClxy().sections.getTable(0).findRow("ProductId", productId);
            Row sectionItem = getClxy().sections.getTable(getPosition()).findRow("ProductId", productId);
            // The typed value is stored as an integer in the bound row and its section row alike.
            row.setValue(row.table.getFieldIndex(unitField), ConvertUtils.toInteger(newValue));
            sectionItem.setValue(sectionItem.table.getFieldIndex(unitField), ConvertUtils.toInteger(newValue));

            // Adjust sell amount of this product
            BigDecimal sumamount = totalItem.getDecimal(totalItem.table.getFieldIndex("Amount"), -1);
            // The summary total is rebuilt by subtracting the product's old total amount and then
            // adding the new one below, so the other products' amounts are left alone.
            summaryTable.setDecimal("CpAmount", summaryTable.getDecimal(summaryTable.table.getFieldIndex("CpAmount"), -1).subtract(sumamount));
            // This must run before the next line overwrites the row's Amount, since it takes the
            // row's old amount out of the total; for example total 100, old 30, new 45 gives 70
            // here and 115 after the add below.
            totalItem.setDecimal("Amount", totalItem.getDecimal(totalItem.table.getFieldIndex("Amount"), -1).subtract(row.getDecimal(row.table.getFieldIndex("Amount"), -1)));
            // A zero line total is stored as an empty string, in the bound row and the section row
            // alike.
            row.values[row.table.getFieldIndex("Amount")] = lineTotal.compareTo(BigDecimal.ZERO) == 0 ? "" : String.valueOf(lineTotal);
            sectionItem.values[sectionItem.table.getFieldIndex("Amount")] = lineTotal.compareTo(BigDecimal.ZERO) == 0 ? "" : String.valueOf(lineTotal);
            totalItem.setDecimal("Amount", totalItem.getDecimal(totalItem.table.getFieldIndex("Amount"), -1).add(row.getDecimal(row.table.getFieldIndex("Amount"), -1)));
            summaryTable.setDecimal("CpAmount", summaryTable.getDecimal(summaryTable.table.getFieldIndex("CpAmount"), -1).add(totalItem.getDecimal(totalItem.table.getFieldIndex("Amount"), -1)));

            // Adjust total quantity
            totalItem.setDecimal("quantity", totalItem.getDecimal(totalItem.table.getFieldIndex("quantity"), -1).subtract(row.getDecimal(row.table.getFieldIndex("quantity"), -1)));

            // Only the small count is rounded; for example DSL 2 at rate 12, ZSL 1 at rate 6 and
            // XSL 3 give 24 + 6 + 3 = 33.
            row.setDecimal("quantity", row.getDecimal(row.table.getFieldIndex("DSL"), -1).multiply(convertRate).add(row.getDecimal(row.table.getFieldIndex("ZSL"), -1).multiply(middleConvertRate).add(row.getDecimal(row.table.getFieldIndex("XSL"), -1).setScale(0, RoundingMode.HALF_UP))));
            // The section row is recomputed from its own unit fields with the same rates.
            sectionItem.setDecimal("quantity", sectionItem.getDecimal(sectionItem.table.getFieldIndex("DSL"), -1).multiply(convertRate).add(sectionItem.getDecimal(sectionItem.table.getFieldIndex("ZSL"), -1).multiply(middleConvertRate).add(sectionItem.getDecimal(sectionItem.table.getFieldIndex("XSL"), -1).setScale(0, RoundingMode.HALF_UP))));

            // Adds the new row quantity back after the old one was taken out above, so the other
            // rows' share of the total is unchanged.
            totalItem.setDecimal("quantity", totalItem.getDecimal(totalItem.table.getFieldIndex("quantity"), -1).add(row.getDecimal(row.table.getFieldIndex("quantity"), -1)));

            String bigName = totalItem.getString(totalItem.table.getFieldIndex("ProductBigUnitName"));
            String midName = totalItem.getString(totalItem.table.getFieldIndex("ZJLDW"));
            String smallName = totalItem.getString(totalItem.table.getFieldIndex("ProductSmallUnitName"));
            BigDecimal bigRate = totalItem.getDecimal(totalItem.table.getFieldIndex("ProductConvertRate"), -1);
            BigDecimal midRate = totalItem.getDecimal(totalItem.table.getFieldIndex("ZJHSBL"), -1);
            BigDecimal remaining = totalItem.getDecimal(totalItem.table.getFieldIndex("quantity"), -1);
            // A middle unit counts only with a positive rate and a non-empty name.
            boolean hasMidUnit = midRate.compareTo(BigDecimal.ZERO) > 0 && !midName.equals("");

            BigDecimal bigQty = BigDecimal.ZERO;
            BigDecimal midQty = BigDecimal.ZERO;
            // With no split, the whole quantity stays in the small unit.
            BigDecimal smallQty = remaining;

            // Equal big and small names mean there is no separate big unit, so the quantity is
            // split only into middle and small units.
            if (bigName.equals(smallName))
            {
                if (hasMidUnit)
                {
                    BigDecimal[] divmod = remaining.divideAndRemainder(midRate);
                    midQty = divmod[0];
                    smallQty = divmod[1];
                }
            }
            else
            {
                // For example 30 with big rate 12 and middle rate 6 gives 2 big with 6 left, then
                // 1 middle and 0 small; bigRate must be nonzero here, since divideAndRemainder
                // throws ArithmeticException on a zero divisor.
                BigDecimal[] divmod = remaining.divideAndRemainder(bigRate);
                if (!hasMidUnit)
                {
                    bigQty = divmod[0];
                    smallQty = divmod[1];
                }
                else
                {
                    bigQty = divmod[0];
                    BigDecimal[] divmod2 = divmod[1].divideAndRemainder(midRate);
                    midQty = divmod2[0];
                    smallQty = divmod2[1];
                }
            }

            // The product's old unit counts leave the summary before the total row is overwritten,
            // and the new ones are added back below, the same subtract-then-add pattern used for
            // the amounts.
            summaryTable.setDecimal("DSL", summaryTable.getDecimal(summaryTable.table.getFieldIndex("DSL"), -1).subtract(totalItem.getDecimal(totalItem.table.getFieldIndex("DSL"), -1)));
            summaryTable.setDecimal("ZSL", summaryTable.getDecimal(summaryTable.table.getFieldIndex("ZSL"), -1).subtract(totalItem.getDecimal(totalItem.table.getFieldIndex("ZSL"), -1)));
            summaryTable.setDecimal("XSL", summaryTable.getDecimal(summaryTable.table.getFieldIndex("XSL"), -1).subtract(totalItem.getDecimal(totalItem.table.getFieldIndex("XSL"), -1)));

            totalItem.setDecimal("DSL", bigQty);
            totalItem.setDecimal("ZSL", midQty);
            totalItem.setDecimal("XSL", smallQty);

            summaryTable.setDecimal("DSL", summaryTable.getDecimal(summaryTable.table.getFieldIndex("DSL"), -1).add(totalItem.getDecimal(totalItem.table.getFieldIndex("DSL"), -1)));
            summaryTable.setDecimal("ZSL", summaryTable.getDecimal(summaryTable.table.getFieldIndex("ZSL"), -1).add(totalItem.getDecimal(totalItem.table.getFieldIndex("ZSL"), -1)));
            summaryTable.setDecimal("XSL", summaryTable.getDecimal(summaryTable.table.getFieldIndex("XSL"), -1).add(totalItem.getDecimal(totalItem.table.getFieldIndex("XSL"), -1)));

            // The grand total is XjAmount plus the recomputed CpAmount.
            summaryTable.setDecimal("HjAmount", summaryTable.getDecimal(summaryTable.table.getFieldIndex("XjAmount"), -1).add(summaryTable.getDecimal(summaryTable.table.getFieldIndex("CpAmount"), -1)));
            // Hands the refresh to the main-thread handler, since this runs on a pool thread.
            handler.sendEmptyMessage(1);
            }
        });
    }

    public void removeRecord(boolean showDeleteButton)
    {
        // Nothing happens unless the delete flag is set and a plan listener exists.
        if (showDeleteButton && planListener != null)
        {
            String productId = row.getString(row.table.getFieldIndex("ProductId"));
            OwnerHolder listener = (OwnerHolder) planListener;

            Row order = listener.owner.orderItem.findRow("ProductId", productId);
            Row product = listener.owner.productList.findRow("ProductId", productId);
            // Both rows must be found; otherwise no list or total is changed.
            if (product != null && order != null)
            {
                // The list is cloned before removal so that DiffUtil can compare the old and new
                // lists, matched on ProductId and productName, and send the adapter only the
                // changes.
                Table oldList = listener.owner.productList.clone();

                listener.owner.orderItem.rows.remove(order);
                listener.owner.productList.rows.remove(product);

                DiffUtil.calculateDiff(new ListDiffCallback(oldList, listener.owner.productList, "ProductId", "productName")).dispatchUpdatesTo(listener.owner.adapter);

                DeliveryItemEditor activity = listener.owner;
                Row summaryTable = activity.getClxy().summary;
                Row totalItem = activity.getClxy().sections.getTable(0).findRow("ProductId", product.getString(product.table.getFieldIndex("ProductId")));
                BigDecimal itemQty = totalItem.getDecimal(totalItem.table.getFieldIndex("quantity"), -1);
                // The new product quantity comes from ValueHelper.subtractFieldDecimal applied to
                // the product row's quantity field and itemQty.
                BigDecimal result = ValueHelper.subtractFieldDecimal(product.table, "quantity", product, -1, itemQty);

                // Rounded HALF_DOWN to an int, so 2.5 becomes 2 and 2.6 becomes 3.
                totalItem.setInt("quantity", result.setScale(0, RoundingMode.HALF_DOWN).intValue());
                // When nothing of the product is left, its amount and unit counts are taken out of
                // the summary, its total row is dropped and the method returns at once.
                if (totalItem.getDecimal(totalItem.table.getFieldIndex("quantity"), -1).compareTo(BigDecimal.ZERO) <= 0)
                {
                    summaryTable.setDecimal("CpAmount", ValueHelper.subtractFieldDecimal(totalItem.table, "Amount", totalItem, -1, summaryTable.getDecimal(summaryTable.table.getFieldIndex("CpAmount"), -1)));
                    summaryTable.setDecimal("DSL", ValueHelper.subtractFieldDecimal(totalItem.table, "DSL", totalItem, -1, summaryTable.getDecimal(summaryTable.table.getFieldIndex("DSL"), -1)));
                    summaryTable.setDecimal("ZSL", ValueHelper.subtractFieldDecimal(totalItem.table, "ZSL", totalItem, -1, summaryTable.getDecimal(summaryTable.table.getFieldIndex("ZSL"), -1)));
                    summaryTable.setDecimal("XSL", ValueHelper.subtractFieldDecimal(totalItem.table, "XSL", totalItem, -1, summaryTable.getDecimal(summaryTable.table.getFieldIndex("XSL"), -1)));
                    summaryTable.setDecimal("HjAmount", ValueHelper.sumDecimalWithField(summaryTable.table, "CpAmount", summaryTable, -1, summaryTable.getDecimal(summaryTable.table.getFieldIndex("XjAmount"), -1)));
                    activity.getClxy().sections.getTable(0).rows.remove(totalItem);
                    if (activity.copyListener != null) ((TabSelectListener) activity.copyListener).onPageSelected(0);
                    return;
                }
                // Deduct the leaving amount from the total
                BigDecimal totalAmount = summaryTable.getDecimal(summaryTable.table.getFieldIndex("CpAmount"), -1);
                summaryTable.setDecimal("CpAmount", ValueHelper.subtractFieldDecimal(totalItem.table, "Amount", totalItem, -1, totalAmount));
                // Remove the deleted product's amount from the item
                BigDecimal userCusAmount = totalItem.getDecimal(totalItem.table.getFieldIndex("Amount"), -1);
                totalItem.setDecimal("Amount", ValueHelper.subtractFieldDecimal(product.table, "Amount", product, -1, userCusAmount));
                // Add the item's remaining amount back to the total
                BigDecimal lastCusAmount = summaryTable.getDecimal(summaryTable.table.getFieldIndex("CpAmount"), -1);
                summaryTable.setDecimal("CpAmount", ValueHelper.sumDecimalWithField(totalItem.table, "Amount", totalItem, -1, lastCusAmount));
                // Unit name, unit conversion rates
                String bigName = totalItem.getString(totalItem.table.getFieldIndex("ProductBigUnitName"));
                String midName = totalItem.getString(totalItem.table.getFieldIndex("ZJLDW"));
                String smallName = totalItem.getString(totalItem.table.getFieldIndex("ProductSmallUnitName"));
                BigDecimal bigRate = totalItem.getDecimal(totalItem.table.getFieldIndex("ProductConvertRate"), -1);
                BigDecimal midRate = totalItem.getDecimal(totalItem.table.getFieldIndex("ZJHSBL"), -1);
                BigDecimal remaining = totalItem.getDecimal(totalItem.table.getFieldIndex("quantity"), -1);
                boolean hasMidUnit = midRate.compareTo(BigDecimal.ZERO) > 0 && !midName.equals("");

                BigDecimal bigQty = BigDecimal.ZERO;
                BigDecimal midQty = BigDecimal.ZERO;
                BigDecimal smallQty = remaining;

                // The same split as in saveQuantity, with the branches in the other order; for
                // example 30 with big rate 12 and middle rate 6 gives 2, 1 and 0.
                if (bigName.equals(smallName))
                {
                    if (hasMidUnit)
                    {
                        BigDecimal[] divmod = remaining.divideAndRemainder(midRate);
                        midQty = divmod[0];
                        smallQty = divmod[1];
                    }
                }
                else
                {
                    BigDecimal[] divmod = remaining.divideAndRemainder(bigRate);
                    if (hasMidUnit)
                    {
                        bigQty = divmod[0];
                        BigDecimal[] divmod2 = divmod[1].divideAndRemainder(midRate);
                        midQty = divmod2[0];
                        smallQty = divmod2[1];
                    }
                    else
                    {
                        bigQty = divmod[0];
                        smallQty = divmod[1];
                    }
                }
                // The product's old unit counts leave the summary here and its new ones are added
                // back after the total row is updated.
                BigDecimal dslVal = summaryTable.getDecimal(summaryTable.table.getFieldIndex("DSL"), -1);
                summaryTable.setDecimal("DSL", ValueHelper.subtractFieldDecimal(totalItem.table, "DSL", totalItem, -1, dslVal));
                BigDecimal zslVal = summaryTable.getDecimal(summaryTable.table.getFieldIndex("ZSL"), -1);
                summaryTable.setDecimal("ZSL", ValueHelper.subtractFieldDecimal(totalItem.table, "ZSL", totalItem, -1, zslVal));
                BigDecimal xslVal = summaryTable.getDecimal(summaryTable.table.getFieldIndex("XSL"), -1);
                summaryTable.setDecimal("XSL", ValueHelper.subtractFieldDecimal(totalItem.table, "XSL", totalItem, -1, xslVal));
                totalItem.setDecimal("DSL", bigQty);
                totalItem.setDecimal("ZSL", midQty);
                totalItem.setDecimal("XSL", smallQty);
                BigDecimal dslVal2 = summaryTable.getDecimal(summaryTable.table.getFieldIndex("DSL"), -1);
                summaryTable.setDecimal("DSL", ValueHelper.sumDecimalWithField(totalItem.table, "DSL", totalItem, -1, dslVal2));
                BigDecimal zslVal2 = summaryTable.getDecimal(summaryTable.table.getFieldIndex("ZSL"), -1);
                summaryTable.setDecimal("ZSL", ValueHelper.sumDecimalWithField(totalItem.table, "ZSL", totalItem, -1, zslVal2));
                BigDecimal xslVal2 = summaryTable.getDecimal(summaryTable.table.getFieldIndex("XSL"), -1);
                summaryTable.setDecimal("XSL", ValueHelper.sumDecimalWithField(totalItem.table, "XSL", totalItem, -1, xslVal2));
                BigDecimal finalAmount = summaryTable.getDecimal(summaryTable.table.getFieldIndex("XjAmount"), -1);
                // The grand total is rebuilt from CpAmount and XjAmount.
                summaryTable.setDecimal("HjAmount", ValueHelper.sumDecimalWithField(summaryTable.table, "CpAmount", summaryTable, -1, finalAmount));
                // Refreshes tab 0 directly within this call rather than through the handler.
                if (activity.copyListener != null) ((TabSelectListener) activity.copyListener).onPageSelected(0);
            }
        }
    }
}
