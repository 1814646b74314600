/*
 * A lazily bound list row for one sale line. bindItem, or load when the list asks later, fills the
 * views from the Row: the name with the model in smaller coloured text, a promotion badge, the
 * produce date and a three-unit quantity remark. Two jobs go to the shared single-thread executor.
 * One is a SaveRecordTask2 given the product and unit data. The other searches the sale table for
 * a row matching this one; when it finds one, it links it as "editrow", and the main-thread
 * handler copies that row's product fields in. While attached with a row bound, the view also
 * listens for a promotion broadcast and rebinds when the broadcast id matches the row's promotion.
 */
package app.ui.list;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.ixrilor.android.control.DelayBindRecyclerView;
import com.ixrilor.fenxiao.R;
import com.ixrilor.fenxiao.application.CurrentApplication;

import app.data.Row;
import app.main.MainActivity;
import app.sales.query.SalesQueries;
import app.util.bind.ValueHelper;
import app.util2.DateUtils;
import app.util2.GuidHelper;

import java.math.BigDecimal;
import java.util.Date;
import java.util.List;
import java.util.UUID;

public class SaleRowView5 extends OrderItemHelper implements DelayBindRecyclerView.LazyItem {

    public TextView rowNumberView;

    public TextView productNameView;

    public TextView messageView;

    @SuppressLint("HandlerLeak")
    public Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case BIND_ROW:
                    Row row = (Row) msg.obj;
                    SaleRowView5.this.bindRow(row, msg.arg1);
                    break;
                case UPDATE_QUANTITY:
                    String s = (String) msg.obj;
                    SaleRowView5.this.messageView.setText(s);
                    break;
                case UPDATE_ROW:
                    Row row2 = (Row) SaleRowView5.this.row.getExtra("editrow");
                    // With no linked row yet there is nothing to copy.
                    if (row2 == null)
                        break;
                    OrderItemHelper.copyProductFields(row2, SaleRowView5.this.row);
                    SaleRowView5.rebind(SaleRowView5.this);
                    break;
            }
        }
    };

    /**
     * The row passed to bindItem, kept so that load can bind it again later.
     */
    public Row saleRow;

    /**
     * Stays -1 until a row is bound.
     */
    public int rowIndex = -1;

    public UUID productId = GuidHelper.emptyGuid();

    public TextView remarkView;

    public ImageView arrowView;

    // Binds the current row again with the stored index; the row is cleared while binding.
    public static void rebind(SaleRowView5 view) {
        Row row = view.row;
        view.row = null;
        view.bindRow(row, view.rowIndex);
        // bindRow already sets row partway through; this restore leaves row pointing at the same
        // object afterwards.
        view.row = row;
    }

    /**
     * Set once a bind has run; isLoaded reports it to the lazy list.
     */
    public boolean modified = false;

    public TextView produceDateView;
    public UUID promotionId = GuidHelper.emptyGuid();
    public TextView promotionView;
    public Date produceDate;

    public SaleRowView5(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    private static final int BIND_ROW = 0;

    @Override
    public void bindItem(final int index, final Row row, boolean selected) {
        rowIndex = index;
        saleRow = row;
        // Also records the index in the row's extras under "RowIndex".
        row.extras.put("RowIndex", (Integer) rowIndex);
        bindRow(saleRow, rowIndex);
        modified = true;
    }

    public final void bindRow(Row row, final int index) {
        // The displayed number comes from the row's position in its own table, not from index,
        // which only updates rowIndex; a row missing from its table gives -1.
        setRowNumber(row.table.rows.indexOf(row));
        promotionId = row.getUuid(row.table.getFieldIndex("PromotionID"));
        String t1 = row.getString(row.table.getFieldIndex("productName"));
        String t2 = row.getString(row.table.getFieldIndex("ProductBigUnitName"));
        String t5 = row.getString(row.table.getFieldIndex("ZJLDW"));
        String t3 = row.getString(row.table.getFieldIndex("ProductSmallUnitName"));
        BigDecimal rate1 = row.getDecimal(row.table.getFieldIndex("zjhsbl"), -1);
        BigDecimal rate2 = row.getDecimal(row.table.getFieldIndex("ProductConvertRate"), -1);
        productId = row.getUuid(row.table.getFieldIndex("productID"));
        // With the name "Tea" and the model "500g", s is "Tea 500g" and both spans cover positions
        // 3 to 8, so the space and model show in the dialog text colour at 80% size while the name
        // keeps the default style.
        final String s = ValueHelper.concatThree(
                t1,
                " ",
                row.getString(row.table.getFieldIndex("ProductModel")));
        SpannableString ss = new SpannableString(s);
        ForegroundColorSpan colorSpan = new ForegroundColorSpan(
                ContextCompat.getColor(getContext(), R.color.date_dialog_textColor));
        ss.setSpan(colorSpan, t1.length(), s.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        RelativeSizeSpan sizeSpan = new RelativeSizeSpan(0.8f);
        ss.setSpan(sizeSpan, t1.length(), s.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        productNameView.setText(ss);
        if (row.getBoolean("lsxs"))
            promotionView.setVisibility(VISIBLE);
        else
            promotionView.setVisibility(GONE);

        SaveRecordTask2 task = null;
        // Runs on the shared single-thread executor, so it queues behind earlier tasks; it
        // receives this view, the product id, the ProductConvertRate value, the three unit names
        // and the zjhsbl rate as an int.
        CurrentApplication.singleThreadExecutor.execute(
                task = new SaveRecordTask2(SaleRowView5.this,
                        productId, rate2, t2, t5, t3, rate1.intValue()));

        loadProductImage(row, arrowView);

        produceDate = row.getDate(row.table.getFieldIndex("ProduceDate"));
        // A produce date that formats as 2000-01-01 counts as no date; INVISIBLE keeps the view's
        // space in the layout, so the row does not shift.
        if ("2000-01-01".equals(DateUtils.formatDate(produceDate))) {
            produceDateView.setVisibility(View.INVISIBLE);
        } else {
            produceDateView.setVisibility(VISIBLE);
            produceDateView.setText(DateUtils.formatDate(produceDate));
        }
        // A quantity of zero or less gives an empty remark, which setRemark hides.
        int qty = row.getInt(row.table.getFieldIndex("quantity"));
        String remark =
                (qty > 0) ?
                        SalesQueries.formatQuantityThreeUnits(qty, rate2.intValue(), rate1.intValue(), t2, t5, t3)
                        : "";
        setRemark(remark);

        // this.row is set only here, after the views are filled; the receiver and the UPDATE_ROW
        // case read it.
        this.row = row;
        rowIndex = index;
        applyQuantityStyle(rowNumberView, row);

        final Row finalEditRow = this.row;
        // Background search, skipped when the row has no promotion, when there is no sale table,
        // or when a row is already linked. The first table row with the same ProductId, SaleType,
        // ProduceDate text and promotion id is linked and its rowid copied. The rebind that
        // UPDATE_ROW triggers finds "editrow" already set, so the search does not run again for
        // that row.
        CurrentApplication.singleThreadExecutor.execute(() -> {
            if (finalEditRow.getUuid(finalEditRow.table.getFieldIndex("PromotionID")).equals(GuidHelper.emptyGuid()))
                return;
            if (getSaleTable() == null)
                return;
            if (finalEditRow.getExtra("editrow") != null)
                return;
            int count = getSaleTable().getRowCount();
            List<Row> rows = getSaleTable().rows;
            for (int i = 0; i < count; i++) {
                Row row1 = rows.get(i);
                if (row1.getUuid(row1.table.getFieldIndex("ProductId")).equals(
                        finalEditRow.getUuid(finalEditRow.table.getFieldIndex("ProductId")))) {
                    if (row1.getInt(row1.table.getFieldIndex("SaleType")) ==
                            finalEditRow.getInt(finalEditRow.table.getFieldIndex("SaleType"))) {
                        if (row1.getString(row1.table.getFieldIndex("ProduceDate")).equals(
                                finalEditRow.getString(finalEditRow.table.getFieldIndex("ProduceDate")))) {
                            if (row1.getUuid(row1.table.getFieldIndex("PromotionID")).equals(
                                    finalEditRow.getUuid(finalEditRow.table.getFieldIndex("promotionId")))) {
                                finalEditRow.setInt("rowid", row1.getInt(
                                        row1.table.getFieldIndex("rowid")));
                                finalEditRow.extras.put("editrow", row1);
                                handler.sendEmptyMessage(UPDATE_ROW);
                                break;
                            }
                        }
                    }
                }
            }
        });

        // Registers the receiver once while the row is attached.
        registerPromotionReceiver();
    }

    /**
     * Keeps registration and unregistration paired; Context.unregisterReceiver throws
     * IllegalArgumentException for a receiver that is not registered.
     */
    private boolean receiverRegistered = false;

    private void registerPromotionReceiver() {
        if (receiverRegistered)
            return;
        IntentFilter filter = new IntentFilter("com.ixrilor.action.cx_update");
        // inputPanel is the MainActivity set in create, and the receiver is registered through it.
        inputPanel.registerReceiver(receiver, filter);
        receiverRegistered = true;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Registers again after reattachment only when a row is already bound, so the broadcast
        // has a row to rebind.
        if (row != null)
            registerPromotionReceiver();
    }

    @Override
    protected void onDetachedFromWindow() {
        if (receiverRegistered) {
            inputPanel.unregisterReceiver(receiver);
            receiverRegistered = false;
        }
        super.onDetachedFromWindow();
    }

    public BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent == null)
                return;
            // The broadcast names a promotion by its id string under "cxzbid"; only a row with
            // that promotion rebinds.
            String id = intent.getStringExtra("cxzbid");
            if (SaleRowView5.this.row == null)
                return;
            if (!id.equals(promotionId.toString()))
                return;
            bindRow(row, rowIndex);
        }
    };

    /**
     * An empty text hides the remark; otherwise setText runs only when the shown text differs, so
     * an unchanged remark is not set again.
     */
    public final void setRemark(String quantityText) {
        if (quantityText.equals("")) {
            remarkView.setVisibility(GONE);
        } else {
            remarkView.setVisibility(VISIBLE);
            if (!ValueHelper.viewEquals(remarkView, quantityText))
                remarkView.setText(quantityText);
        }
    }

    private static final int UPDATE_QUANTITY = 1;
    private static final int UPDATE_ROW = 8;

    /**
     * Can run on any thread: the stock text is computed on the calling thread and passed to the
     * handler, which sets messageView on the main thread.
     */
    public void postPriceText(UUID productId, BigDecimal rate,
                              String bigUnit, String centralUnit, String smallUnit, int ratio) {
        String s = getStockText(tempId, productId, rate, bigUnit, centralUnit, smallUnit, ratio);
        handler.sendMessage(handler.obtainMessage(UPDATE_QUANTITY, s));
    }

    @Override
    public boolean isLoaded() {
        return modified;
    }

    /**
     * The context must be a MainActivity, because it becomes inputPanel and the cast fails
     * otherwise; a ProductCardItemView is built with the given style attribute and inflated by
     * calling onFinishInflate directly.
     */
    public static SaleRowView5 create(Context context) {
        ProductCardItemView view =
                new ProductCardItemView(context, null,
                        R.attr.list_item_upload_data);
        view.onFinishInflate();
        view.inputPanel = (MainActivity) context;
        view.row = null;
        return view;
    }

    @Override
    public void setRowNumber(int i) {
        if (rowNumberView == null)
            return;
        // Passes the zero-based table position and 1 to setTextSum.
        ValueHelper.setTextSum(i, 1, rowNumberView);
    }

    @Override
    public void load() {
        // Binds with the saleRow and rowIndex that bindItem saved.
        bindRow(saleRow, rowIndex);
        modified = true;
    }

}
