/*
 * Binds a row that is either a product (type 0) or a warehouse header into a list item, and fills
 * in the product's stock and price figures from a background job. bind shows or hides the product
 * fields. If the row has no "tag" extra yet, it formats quantities and a price line on the shared
 * thread pool, stores them in the row, tags the row and posts message 0 to the main-thread
 * handler. The handler copies the stored strings into the text views. A row that is already tagged
 * skips the job and only posts the message; the row's values and extras are the state shared by
 * the worker and the UI thread.
 */
package app.ui.list;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.ixrilor.fenxiao.R;
import com.ixrilor.fenxiao.application.CurrentApplication;

import app.util.bind.ValueHelper;
import app.data.Row;
import app.util2.UiHelper;
import app.sales.query.SalesQueries;
import app.config.UserSession;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.HashMap;
import java.util.UUID;

public class InventoryItemView extends LinearLayout {

    public TextView idText;

    public TextView nameText;

    public TextView codeText;

    public TextView frozenText;

    public TextView availableText;

    public TextView todayText;

    public TextView priceText;

    /**
     * Row currently shown; the handler compares incoming results against it.
     */
    public Row row;

    public Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(final Message msg) {
            super.handleMessage(msg);
            // obj is null for the direct repaint of an already computed row, and is the row itself
            // when sent by the worker. Any other row means this view has since been rebound, so
            // the message is ignored.
            if (msg.what == 0 && (msg.obj == null || msg.obj == row)) {
                if (row.getInt(row.getTable().getFieldIndex("type")) == 0) {
                    // Pipe characters are stripped from the stored strings, and an empty result
                    // shows as "--". For example, "|" becomes "--".
                    String XSKYKC = row.getString(row.getTable().getFieldIndex("XSKYKC")).replaceAll("\\|", "");
                    String XSJRKC = row.getString(row.getTable().getFieldIndex("XSJRKC")).replaceAll("\\|", "");
                    String XSYCKSL = row.getString(row.getTable().getFieldIndex("XSYCKSL")).replaceAll("\\|", "");

                    if (XSKYKC.isEmpty()) {
                        XSKYKC = "--";
                    }
                    if (XSJRKC.isEmpty()) {
                        XSJRKC = "--";
                    }
                    if (XSYCKSL.isEmpty()) {
                        XSYCKSL = "--";
                    }
                    availableText.setText(String.format("可用：%s", XSKYKC));
                    todayText.setText(String.format("今日：%s", XSJRKC));
                    frozenText.setText(String.format("冻结：%s", XSYCKSL));
                    // The price line is the xsdj text built by the worker, prefixed with the
                    // unit-price label.
                    ValueHelper.appendFieldAndShow(row.getTable(), "xsdj", row, ValueHelper.newBuilder("单价："), priceText);

                }
            }
        }
    };

    public InventoryItemView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public static InventoryItemView bind(final Context context, View view, Row data) {
        InventoryItemView itemView;
        if (view == null) {
            itemView = new StockItemView(context, null, R.attr.list_item_upload_data);
            itemView.onFinishInflate();
        } else {
            itemView = (InventoryItemView) view;
        }
        if (data != null) {
            itemView.row = data;
            // rowId is shown in idText, and UiHelper picks the text size from its value.
            int rowId = data.getInt(data.getTable().getFieldIndex("rowId"));
            // Type 0 is a product row and makes every detail field visible. Any other type hides
            // them and shows only CKMC after two spaces, in the product-name colour.
            if (itemView.row.getInt(itemView.row.getTable().getFieldIndex("type")) == 0) {
                itemView.idText.setVisibility(VISIBLE);
                itemView.nameText.setTextColor(itemView.getResources().getColor(R.color.text_gray4));
                itemView.idText.setText(String.valueOf(rowId));
                UiHelper.setTextSizeByLength(itemView.idText, rowId);
                ValueHelper.setViewFromField(itemView.row.getTable(), "CPMC", itemView.row, itemView.nameText);
                ValueHelper.setViewFromField(itemView.row.getTable(), "GGXH", itemView.row, itemView.codeText);
                itemView.codeText.setVisibility(VISIBLE);

                itemView.idText.setVisibility(VISIBLE);
                itemView.availableText.setVisibility(VISIBLE);
                itemView.todayText.setVisibility(VISIBLE);
                itemView.frozenText.setVisibility(VISIBLE);
                itemView.priceText.setVisibility(VISIBLE);
            } else {
                itemView.codeText.setVisibility(GONE);
                itemView.idText.setVisibility(GONE);
                itemView.availableText.setVisibility(GONE);
                itemView.todayText.setVisibility(GONE);
                itemView.frozenText.setVisibility(GONE);
                itemView.priceText.setVisibility(GONE);
                ValueHelper.appendFieldAndShow(itemView.row.getTable(), "CKMC", itemView.row, ValueHelper.newBuilder("  "), itemView.nameText);
                itemView.nameText.setTextColor(itemView.getResources().getColor(R.color.productName_color));
            }
            // The worker sets the tag extra only after all derived fields are written, so its
            // presence means the figures can be shown without recomputing them.
            if (itemView.row.getExtra("tag") == null) {
                final InventoryItemView target = itemView;
                final Row item = itemView.row;
                // The task captures the row it was started for. If the view is recycled before the
                // task finishes, the handler ignores the result for a row the view no longer holds.
                CurrentApplication.threadPool.execute(() -> {
                    int kykc = item.getInt(item.getTable().getFieldIndex("KYKC"));
                    int ycksl = item.getInt(item.getTable().getFieldIndex("ycksl"));
                    int jrkc = item.getInt(item.getTable().getFieldIndex("jrkc"));
                    int ZLHSBL = item.getInt(item.getTable().getFieldIndex("ZLHSBL"));
                    int zjhsbl = item.getInt(item.getTable().getFieldIndex("zjhsbl"));
                    String zjjldwmc = item.getString(item.getTable().getFieldIndex("ZJJLDWMC"));
                    String lsjldwmc = item.getString(item.getTable().getFieldIndex("LSJLDWMC"));
                    String zjldw = item.getString(item.getTable().getFieldIndex("zjldw"));


                    // Each of the three raw counts is formatted with the same two ratios and unit
                    // names into the strings the handler later reads.
                    item.values[item.getTable().getFieldIndex("XSKYKC")] =
                            SalesQueries.formatQuantity(kykc, ZLHSBL, zjhsbl, zjjldwmc, zjldw, lsjldwmc);
                    item.values[item.getTable().getFieldIndex("XSYCKSL")] =
                            SalesQueries.formatQuantity(ycksl, ZLHSBL, zjhsbl, zjjldwmc, zjldw, lsjldwmc);
                    item.values[item.getTable().getFieldIndex("XSJRKC")] =
                            SalesQueries.formatQuantity(jrkc, ZLHSBL, zjhsbl, zjjldwmc, zjldw, lsjldwmc);

                    UUID warehouseId = UserSession.warehouseId;
                    UUID CPID = (item.getUuid(item.getTable().getFieldIndex("cpid")));
                    UUID PPID = (item.getUuid(item.getTable().getFieldIndex("ppid")));
                    // The price lookup uses the session warehouse and the row's cpid and ppid. The
                    // returned map supplies both the price and the jgjb value stored below.
                    HashMap<String, Object> priceInfo = SalesQueries.getPriceInfo(warehouseId, CPID, PPID);
                    BigDecimal price = (BigDecimal) priceInfo.get("price");

                    String show = "";

                    // A price line is built only when ZLHSBL is positive and the price is
                    // non-zero; otherwise xsdj stays empty. With equal unit names one price is
                    // shown, e.g. 2.5 gives "2.50/" plus lsjldwmc. Otherwise the larger-unit price
                    // is price × ZLHSBL, e.g. 2.5 × 12 gives "30.00/" plus zjjldwmc, then "2.50/"
                    // plus lsjldwmc.
                    if (ZLHSBL > 0 && price.compareTo(BigDecimal.ZERO) != 0) {
                        if (zjjldwmc.equals(lsjldwmc)) {
                            show = price.setScale(2, RoundingMode.HALF_UP) + "/" + lsjldwmc;
                        } else {
                            show = price.multiply(BigDecimal.valueOf(ZLHSBL)).setScale(2, RoundingMode.HALF_UP).toPlainString()
                                    + "/" + zjjldwmc + "    " + price.setScale(2, RoundingMode.HALF_UP) + "/" + lsjldwmc;
                        }
                    }
                    item.values[item.getTable().getFieldIndex("xsdj")] = show;
                    item.setValue(item.getTable().getFieldIndex("jgjb"), priceInfo.get("jgjb"));

                    // Stock values are the price times the raw available and frozen counts, e.g.
                    // 2.5 × 40 = 100.
                    item.setDecimal("XSKYKCJE", price.multiply(BigDecimal.valueOf(kykc)));
                    item.setDecimal("XSYCKSLJE", price.multiply(BigDecimal.valueOf(ycksl)));

                    // The tag is set last, so a row is only tagged once every derived field above
                    // exists.
                    item.extras.put("tag", "002");
                    // What = 0 is the only code the handler acts on.
                    target.handler.obtainMessage(0, item).sendToTarget();
                });

            } else {
                itemView.handler.sendEmptyMessage(0);
            }

            // Type 1 (warehouse) is drawn on white; any other value uses the product background
            // colour.
            int type = data.getInt(data.getTable().getFieldIndex("Type"));
            if (type == 1) {//仓库
                itemView.setBackgroundColor(ContextCompat.getColor(context, R.color.white));
            } else {//产品
                itemView.setBackgroundColor(ContextCompat.getColor(context, R.color.radioButton_customerMain_color));
            }
        }
        return itemView;
    }
}
