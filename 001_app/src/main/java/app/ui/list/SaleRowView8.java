/*
 * Renders one sale line in a lazily bound recycler: product name and model, unit-formatted
 * quantity, stock text, promotion flags and row number. bindRow runs on the main thread and queues
 * two jobs on CurrentApplication.singleThreadExecutor: a SubmitRunnable, and a lambda that matches
 * the row against the sale table and posts message 8. uiHandler applies posted results on the main
 * looper. A cx_update receiver, registered while attached and unregistered on detach, rebinds the
 * row when a broadcast names its promotion.
 */
package app.ui.list;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixrilor.android.control.DelayBindRecyclerView;
import com.ixrilor.fenxiao.R;
import com.ixrilor.fenxiao.application.CurrentApplication;

import app.config.ProductInfo;
import app.data.Row;
import app.main.MainActivity;
import app.sales.query.SalesQueries;
import app.util.bind.ValueHelper;
import app.util2.GuidHelper;

import java.math.BigDecimal;
import java.util.List;
import java.util.UUID;

public class SaleRowView8 extends SaleItemView2 implements DelayBindRecyclerView.LazyItem {

    public TextView productNameText;
    public ImageView thumbnail;
    public TextView progressText;
    public TextView tipText;
    public TextView remarkText;
    public TextView saleFlagText;
    public ImageView promotionIcon;
    public TextView rowNumberText;

    public String productModel = "";
    public Row currentRow8;
    /**
     * Stays -1 until a bindItem or bindRow call supplies an index.
     */
    public int rowIndex = -1;
    /**
     * Starts as the empty GUID and is reread from PromotionID on each bindRow; updateReceiver
     * compares it with the broadcast's cxzbid.
     */
    public UUID promotionId = GuidHelper.emptyGuid();
    public ProductInfo product = null;
    public ProductInfo getProduct() {
        return this.product;
    }

    public void setProduct(ProductInfo value) {
        this.product = value;
    }

    @Override
    public void setRowNumber(int rowNumber) {
        // When rowNumberText is null the row number is skipped.
        if( rowNumberText != null )
        {
            ValueHelper.setTextSum( rowNumber, 1, rowNumberText);
        }
    }
    /**
     * Message what 0 binds msg.obj as a Row at index arg1, what 1 puts the String in obj into
     * progressText, and what 8 copies product fields from the row's editrow extra and rebinds.
     * Other codes are ignored. Because the handler runs on the main looper, executor threads can
     * post view updates through it.
     */
    public Handler uiHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 0:
                    bindRowOn(SaleRowView8.this, (Row)msg.obj, msg.arg1);
                    break;

                case 1:
                    progressText.setText((String) msg.obj);
                    break;

                case 8:
                    Row fddt = (Row)currentRow.getExtra("editrow");
                    if( fddt != null )
                    {
                        SaleItemView2.copyProductFields(fddt, currentRow);
                        rebindCurrent(SaleRowView8.this);
                    }
                    break;
            }
        }
    };

    /**
     * currentRow is cleared for the duration of bindRow and restored afterwards, so bindRow sees
     * it as null until it assigns the row itself.
     */
    public static void rebindCurrent(SaleRowView8 item)
    {
        Row currentRow = item.currentRow;
        item.currentRow = null;
        item.bindRow(currentRow, item.rowIndex);
        item.currentRow = currentRow;
    }
    public final void bindRow(Row item, int rowId)
    {
        // The number shown is the row's position in its table, not the rowId argument.
        setRowNumber(item.table.rows.indexOf(item));
        promotionId = item.getUuid(item.table.getFieldIndex("PromotionID"));
        if(item.getBoolean("lsxs")) saleFlagText.setVisibility(VISIBLE);
        else saleFlagText.setVisibility(GONE);

        item.getString(item.table.getFieldIndex("productName"));
        String productBigUnitName = item.getString(item.table.getFieldIndex("ProductBigUnitName"));
        String productMiddleUnitName = item.getString(item.table.getFieldIndex("ZJLDW"));
        String productSmallUnitName = item.getString(item.table.getFieldIndex("ProductSmallUnitName"));
        // intValue truncates these rates when they are passed on below, so a rate of 12.5 is used
        // as 12.
        BigDecimal productMiddleUnitConvertRate = item.getDecimal(item.table.getFieldIndex("zjhsbl"), -1);
        BigDecimal productSmallUnitConvertRate = item.getDecimal(item.table.getFieldIndex("ProductConvertRate"), -1);
        // A new ProductInfo is built from productID on every bind. Its pendingReview flag drives
        // promotionIcon, and its deliveryType drives the name styling below.
        setProduct(new ProductInfo(item.getUuid(item.table.getFieldIndex("productID"))));
        if(product.pendingReview) promotionIcon.setVisibility(VISIBLE);
        else promotionIcon.setVisibility(GONE);
        productModel = item.getString(item.table.getFieldIndex("ProductModel"));
        SubmitRunnable target = new SubmitRunnable(this, getProduct().getDisplayId(), productSmallUnitConvertRate, productBigUnitName, productMiddleUnitName, productSmallUnitName, productMiddleUnitConvertRate.intValue());
        // Runs off the main thread on the shared single-thread executor, after any jobs already
        // queued there.
        CurrentApplication.singleThreadExecutor.execute(target);
        // stockId, inherited from the superclass, is written into the row's ckckid field.
        item.setUuid("ckckid", stockId);
        loadProductImage(item, thumbnail);
        tipText.setVisibility(View.INVISIBLE);
        int qty = item.getInt(item.table.getFieldIndex("quantity"));
        // A quantity above zero is split into big, middle and small units by
        // formatQuantityThreeUnits; zero or a negative value hides the remark through setRemark.
        if (qty > 0) {
            setRemark(SalesQueries.formatQuantityThreeUnits(qty, productSmallUnitConvertRate.intValue(), productMiddleUnitConvertRate.intValue(), productBigUnitName, productMiddleUnitName, productSmallUnitName));
        } else setRemark("");
        currentRow = item;
        rowIndex = rowId;
        highlightStock(rowNumberText, item);
        // The lambda captures this bind's row in current, so it keeps working on that row even if
        // the view is rebound before the job runs.
        Row current = this.currentRow;
        Runnable target2 = () -> {
            // The lambda returns early when the row has no promotion, when there is no sale table,
            // or when the row already has an editrow match.
            if (current.getUuid(current.table.getFieldIndex("PromotionID")).equals(GuidHelper.emptyGuid())) return;
            if (getSaleTable() == null) return;
            if (current.getExtra("editrow") != null) return;
            // find the sale-table row with the same product, sale type, date, promotion and team
            int rowCount = getSaleTable().getRowCount();
            List<Row> rows = getSaleTable().rows;
            for (int i = 0; i < rowCount; i++) {
                Row tmprow = rows.get(i);
                if (!tmprow.getUuid(tmprow.table.getFieldIndex("ProductId")).equals(current.getUuid(current.table.getFieldIndex("ProductId")))
                        || tmprow.getInt(tmprow.table.getFieldIndex("SaleType")) != current.getInt(current.table.getFieldIndex("SaleType"))
                        || !tmprow.getString(tmprow.table.getFieldIndex("ProduceDate")).equals(current.getString(current.table.getFieldIndex("ProduceDate")))
                        || !tmprow.getUuid(tmprow.table.getFieldIndex("PromotionID")).equals(current.getUuid(current.table.getFieldIndex("promotionId")))
                        || tmprow.getInt(tmprow.table.getFieldIndex("teamNum")) != current.getInt(current.table.getFieldIndex("teamNum"))) {
                    continue;
                }
                // On the first matching row, this row takes the sale row's rowid, stores that row
                // as editrow, copies its product fields and posts message 8 to rebind; later rows
                // are not examined.
                current.setInt("rowid",  tmprow.getInt(tmprow.table.getFieldIndex("rowid")));
                current.extras.put("editrow", tmprow);
                SaleItemView2.copyProductFields(tmprow, current);
                this.uiHandler.sendEmptyMessage(8);
                break;
            }
        };
        CurrentApplication.singleThreadExecutor.execute(target2);
        IntentFilter filter = new IntentFilter("com.ixrilor.action.cx_update");
        // A receiver is registered once while attached. A cx_update broadcast whose cxzbid equals
        // promotionId rebinds the current row.
        if (!receiverRegistered) {
            this.feedback.registerReceiver(updateReceiver, filter);
            receiverRegistered = true;
        }

        String remark_productName = "";
        // deliveryType 2201 shows the plain name, 2202 appends (主) and 2203 appends (子); any other
        // value leaves the name empty, so only the model is shown.
        if(getProduct().deliveryType == 2201) remark_productName = getProduct().productName;
        if(getProduct().deliveryType == 2202) remark_productName = ValueHelper.appendTwoReturn(new StringBuilder(),getProduct().productName,"(主)");
        if(getProduct().deliveryType == 2203) remark_productName = ValueHelper.appendTwoReturn(new StringBuilder(),getProduct().productName,"(子)");

        // For name ABC and model X1 the text is "ABC X1", and both spans run from 3 to 6, so the
        // space and model are tinted and drawn at 0.8 size.
        String text = ValueHelper.newBuilderPair(remark_productName, " ").append(productModel).toString();
        SpannableString ss = new SpannableString(text);
        ss.setSpan(new ForegroundColorSpan(androidx.core.content.ContextCompat.getColor(getContext(), R.color.date_dialog_textColor)),remark_productName.length(),text.length(),Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        ss.setSpan(new RelativeSizeSpan(0.8f),remark_productName.length(),text.length(),Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        productNameText.setText(ss);
        // The whole name line is recolored by delivery type; for other types the text color is
        // left unchanged.
        if(getProduct().deliveryType == 2201) productNameText.setTextColor(getResources().getColor(R.color.text_color));
        else if(getProduct().deliveryType == 2202) productNameText.setTextColor(getResources().getColor(R.color.ics_swatch_orange16));
        else if(getProduct().deliveryType == 2203) productNameText.setTextColor(getResources().getColor(R.color.ics_swatch_green16));
    }

    public static SaleRowView8 create(Context context)
    {
        // feedback must be a MainActivity, because bindRow uses it to register updateReceiver.
        SaleRowView8 result = new PreviewEditItemView3(context, null, R.attr.list_item_upload_data);
        result.onFinishInflate();
        result.feedback = (MainActivity)context;
        return result;
    }

    public static void bindRowOn(SaleRowView8 recycleView, Row row, int rowId) {
        recycleView.bindRow(row, rowId);
    }

    public boolean loaded = false;

    @Override
    public void bindItem(int position, Row row, boolean isLoaded) {
        // The position is also stored in the row's RowIndex extra; the isLoaded argument is
        // ignored and the row is always bound immediately.
        rowIndex = position;
        currentRow8 = row;
        currentRow8.extras.put("RowIndex", rowIndex);
        bindRow(currentRow8, rowIndex);
        loaded = true;
    }

    @Override
    public void load() {
        // Requires an earlier bindItem call, because currentRow8 and rowIndex come from it.
        bindRow(currentRow8, rowIndex);
        loaded = true;
    }

    @Override
    public boolean isLoaded() {
        return loaded;
    }

    @Override
    public void init2() {
        // Resets the inherited orderSaleType to 0.
        orderSaleType = 0;
    }

    public SaleRowView8(Context context, AttributeSet attrs, int defaultRes) {
        super(context, attrs, defaultRes);
    }

    private boolean receiverRegistered = false;

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Registers on attach only once a row has been bound and feedback is set; bindRow also
        // registers, and the shared flag prevents a double registration.
        if (!receiverRegistered && currentRow != null && this.feedback != null) {
            this.feedback.registerReceiver(updateReceiver, new IntentFilter("com.ixrilor.action.cx_update"));
            receiverRegistered = true;
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Unregistering on detach keeps the activity from delivering broadcasts to a detached
        // view, and clearing the flag allows registration again on the next attach or bind.
        if (receiverRegistered) {
            this.feedback.unregisterReceiver(updateReceiver);
            receiverRegistered = false;
        }
    }

    public BroadcastReceiver updateReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            // Broadcasts that arrive before any row is bound, or that name another promotion, are
            // ignored.
            if(intent==null) return ;
            String id = intent.getStringExtra("cxzbid");
            if(currentRow==null) return;
            if(!id.equals(promotionId.toString())) return;
            bindRow(currentRow, rowIndex);
        }
    };


    public final void setRemark(String text)
    {
        // An empty string hides the remark; otherwise the remark is shown, and its text is
        // replaced only when it differs from what is displayed.
        if( text.equals("") ) remarkText.setVisibility(View.GONE);
        else {
            remarkText.setVisibility(View.VISIBLE);
            if( !ValueHelper.viewEquals(remarkText, text) ) remarkText.setText(text);
        }

    }

    /**
     * Builds the stock text on the calling thread and posts it as message 1, so progressText is
     * updated on the main looper.
     */
    public void postProductText(UUID productId, BigDecimal rate, String bigUnitName, String middleUnitName, String smallUnitName, int rateBigToMiddle)
    {
        String text = stockText(stockId, productId, rate, bigUnitName, middleUnitName, smallUnitName, rateBigToMiddle);
        uiHandler.sendMessage(uiHandler.obtainMessage(1, (Object)text));
    }

}
