/*
 * A base view for sale list rows that holds selection state and the data it is bound to, with
 * helpers for numbers, product images and stock display. formatDecimal and updateStockColor turn
 * row values into display text and colors. loadImage fetches product pictures through Glide and
 * falls back to a placeholder. copyRowFields copies a fixed set of product columns from one Row
 * into another. saleTable and rowPosition together choose the Table that getSaleTable returns.
 */
package app.ui.list;

import com.bumptech.glide.BitmapTypeRequest;
import com.bumptech.glide.DrawableTypeRequest;
import com.bumptech.glide.Glide;
import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.ixrilor.fenxiao.R;

import app.data.ResultSet;
import app.data.Row;
import app.data.Table;
import app.main.MainActivity;
import app.util2.FlyAnimator;
import app.util2.GuidHelper;


import java.math.BigDecimal;
import java.util.List;
import java.util.UUID;

public class SaleItemView11 extends ConstraintLayout {
    public Row selectedRow;
    public List<Row> selectedRows;
    public Context context;
    public MainActivity saleAdapter;
    public boolean selected=false;
    /**
     * Index of this row's Table within saleTable, -1 until it is assigned.
     */
    public int rowPosition = -1;
    public ResultSet saleTable = null;
    public UUID uniqueId= GuidHelper.emptyGuid();

    public FlyAnimator.ArrivalListener newShopClickListener = null;


    public SaleItemView11(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;
        setBackgroundColor(Color.WHITE);
        // Rows fill the parent's width and wrap their content height.
        setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    }


    /**
     * Zero of any scale, such as 0.00, gives an empty string. Otherwise trailing zeros are dropped
     * and no exponent is printed: 12.500 becomes 12.5, and 100.00, which stripTrailingZeros turns
     * into 1E+2, becomes 100. A null value throws.
     */
    public String formatDecimal(BigDecimal value) {
         if (value.compareTo(BigDecimal.ZERO)==0 ){
            return "";
        }else {
             return value.stripTrailingZeros().toPlainString();
         }
    }

    public void loadImage(String url, ImageView imageView) {
        BitmapTypeRequest request;
        // url must not be null. An empty url or the marker noImage loads the placeholder drawable
        // directly, with no network request.
        if (url.isEmpty() || url.equals("noImage")) {
            request = Glide.with(getContext())
                    .load(Integer.valueOf(R.drawable.addphoto_placeholder)).asBitmap();
        } else {
            // A real url is loaded as a bitmap, and the same placeholder is shown if loading
            // fails.
            DrawableTypeRequest builder = Glide.with(getContext()).fromString();
            builder.load(url);
            request = builder.asBitmap();
            request.error(R.drawable.addphoto_placeholder);
        }
        request.into(imageView);
    }

    public void updateStockColor(TextView stockTextView, Row saleRow) {
        // A missing text view is allowed and leaves nothing to do.
        if (stockTextView == null) return;

        BigDecimal dsl = saleRow.getDecimal(saleRow.table.getFieldIndex("dsl"), -1);
        BigDecimal zsl = saleRow.getDecimal(saleRow.table.getFieldIndex("zsl"), -1);
        BigDecimal xsl = saleRow.getDecimal(saleRow.table.getFieldIndex("xsl"), -1);

        // The label gets a transparent background and orange text only when dsl, zsl and xsl all
        // compare equal to zero. Any nonzero value gives the shape8_over_red background and white
        // text; for example, dsl 0, zsl 0 and xsl 3 takes the second branch.
        if (dsl.compareTo(BigDecimal.ZERO) == 0 && zsl.compareTo(BigDecimal.ZERO) == 0 && xsl.compareTo(BigDecimal.ZERO) == 0) {
            stockTextView.setBackgroundColor(Color.TRANSPARENT);
            // getColor with a Theme argument exists only from API 23, so older versions use the
            // one-argument form.
            int color = android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M ? getResources().getColor(R.color.orange_main, null) : getResources().getColor(R.color.orange_main);
            stockTextView.setTextColor(color);
        } else {
            // setBackground needs API 16 and Context.getDrawable needs API 21. The three branches
            // pick the call each version supports.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) {
                stockTextView.setBackground(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP ? getContext().getDrawable(R.drawable.shape8_over_red) : getResources().getDrawable(R.drawable.shape8_over_red));
            } else {
                stockTextView.setBackgroundDrawable(getResources().getDrawable(R.drawable.shape8_over_red));
            }
            stockTextView.setTextColor(Color.WHITE);
        }
    }

    /**
     * Synchronized on this view, so removals made through it do not overlap. A null or empty list
     * returns at once, and remove drops only the first element equal to selected.
     */
    public synchronized void removeSelected(Row selected) {
        if (selectedRows == null || selectedRows.size() == 0) {
            return;
        }
        selectedRows.remove(selected);
    }

    // 拷贝数据函数
    public static void copyRowFields(Row sourceSelectedRow, Row copiedRow) {
        // Each column index is looked up by name separately in the source table and in the target
        // table. The two tables may therefore order their columns differently, but both are
        // expected to contain every listed column.
        String rowIdTxt = (sourceSelectedRow.getString(sourceSelectedRow.table.getFieldIndex("RowId")));
        // Each value is stored in its getString form, so the target holds a String whatever the
        // source column's type.
        copiedRow.values[copiedRow.table.getFieldIndex("RowId")] = rowIdTxt;

        String idText = (sourceSelectedRow.getString(sourceSelectedRow.table.getFieldIndex("ProductId")));
        copiedRow.values[copiedRow.table.getFieldIndex("ProductId")] = idText;

        String nameText = (sourceSelectedRow.getString(sourceSelectedRow.table.getFieldIndex("ProductName")));
        copiedRow.values[copiedRow.table.getFieldIndex("ProductName")] = nameText;

        String specText = (sourceSelectedRow.getString(sourceSelectedRow.table.getFieldIndex("ProductModel")));
        copiedRow.values[copiedRow.table.getFieldIndex("ProductModel")] = specText;

        String bigUnitId = (sourceSelectedRow.getString(sourceSelectedRow.table.getFieldIndex("ProductBigUnitId")));
        copiedRow.values[copiedRow.table.getFieldIndex("ProductBigUnitId")] = bigUnitId;

        String bigUnitName = (sourceSelectedRow.getString(sourceSelectedRow.table.getFieldIndex("ProductBigUnitName")));
        copiedRow.values[copiedRow.table.getFieldIndex("ProductBigUnitName")] = bigUnitName;

        String smallUnitId = (sourceSelectedRow.getString(sourceSelectedRow.table.getFieldIndex("ProductSmallUnitId")));
        copiedRow.values[copiedRow.table.getFieldIndex("ProductSmallUnitId")] = smallUnitId;

        String smallUnitName = (sourceSelectedRow.getString(sourceSelectedRow.table.getFieldIndex("ProductSmallUnitName")));
        copiedRow.values[copiedRow.table.getFieldIndex("ProductSmallUnitName")] = smallUnitName;
        
        String convertRate = (sourceSelectedRow.getString(sourceSelectedRow.table.getFieldIndex("ProductConvertRate")));
        copiedRow.values[copiedRow.table.getFieldIndex("ProductConvertRate")] = convertRate;

        String dateText = (sourceSelectedRow.getString(sourceSelectedRow.table.getFieldIndex("ProduceDate")));
        copiedRow.values[copiedRow.table.getFieldIndex("ProduceDate")] = dateText;

        String qtyText = (sourceSelectedRow.getString(sourceSelectedRow.table.getFieldIndex("Quantity")));
        copiedRow.values[copiedRow.table.getFieldIndex("Quantity")] = qtyText;
        
        String xsQuantity = (sourceSelectedRow.getString(sourceSelectedRow.table.getFieldIndex("XSQuantity")));
        copiedRow.values[copiedRow.table.getFieldIndex("XSQuantity")] = xsQuantity;

        // 品牌信息
        String brandId = (sourceSelectedRow.getString(sourceSelectedRow.table.getFieldIndex("BrandId")));
        copiedRow.values[copiedRow.table.getFieldIndex("BrandId")] = brandId;

        String brandName = (sourceSelectedRow.getString(sourceSelectedRow.table.getFieldIndex("BrandName")));
        copiedRow.values[copiedRow.table.getFieldIndex("BrandName")] = brandName;
        
        String saleType = (sourceSelectedRow.getString(sourceSelectedRow.table.getFieldIndex("SaleType")));
        copiedRow.values[copiedRow.table.getFieldIndex("SaleType")] = saleType;

        String promoId = (sourceSelectedRow.getString(sourceSelectedRow.table.getFieldIndex("PromotionID")));
        copiedRow.values[copiedRow.table.getFieldIndex("PromotionID")] = promoId;
        // 类别ID
        String cplbId = (sourceSelectedRow.getString(sourceSelectedRow.table.getFieldIndex("CPLBID")));
        copiedRow.values[copiedRow.table.getFieldIndex("CPLBID")] = cplbId;

        String bzText = (sourceSelectedRow.getString(sourceSelectedRow.table.getFieldIndex("bz")));
        copiedRow.values[copiedRow.table.getFieldIndex("bz")] = bzText;

        // 追加的计量单位和换算比例字段
        String zjldwid = (sourceSelectedRow.getString(sourceSelectedRow.table.getFieldIndex("zjldwid")));
        copiedRow.values[copiedRow.table.getFieldIndex("zjldwid")] = zjldwid;

        String zjldw = (sourceSelectedRow.getString(sourceSelectedRow.table.getFieldIndex("zjldw")));
        copiedRow.values[copiedRow.table.getFieldIndex("zjldw")] = zjldw;

        String zjhsbl = (sourceSelectedRow.getString(sourceSelectedRow.table.getFieldIndex("zjhsbl")));
        copiedRow.values[copiedRow.table.getFieldIndex("zjhsbl")] = zjhsbl;

        String sfpd = (sourceSelectedRow.getString(sourceSelectedRow.table.getFieldIndex("sfpd")));
        copiedRow.values[copiedRow.table.getFieldIndex("sfpd")] = sfpd;

        String dslText = (sourceSelectedRow.getString(sourceSelectedRow.table.getFieldIndex("DSL")));
        copiedRow.values[copiedRow.table.getFieldIndex("DSL")] = dslText;

        String zslText = (sourceSelectedRow.getString(sourceSelectedRow.table.getFieldIndex("ZSL")));
        copiedRow.values[copiedRow.table.getFieldIndex("ZSL")] = zslText;

        String xslText = (sourceSelectedRow.getString(sourceSelectedRow.table.getFieldIndex("XSL")));
        copiedRow.values[copiedRow.table.getFieldIndex("XSL")] = xslText;
 
        // flbid is the last column copied. Any column not named in this method keeps its earlier
        // value in copiedRow.
        String flbid = (sourceSelectedRow.getString(sourceSelectedRow.table.getFieldIndex("flbid")));
        copiedRow.values[copiedRow.table.getFieldIndex("flbid")] = flbid;
    }

    public FlyAnimator.ArrivalListener getNewShopClick() {
        return newShopClickListener;
    }

    public Table getSaleTable() {
        // Returns null when no result set has been given. Otherwise rowPosition must be a valid
        // table index by the time this is called.
        return saleTable != null ? saleTable.getTable(rowPosition) : null;
    }

    public void setNewShopClick(FlyAnimator.ArrivalListener mNewShopClick) {
        this.newShopClickListener = mNewShopClick;
    }

    public void setSaleDataSet(ResultSet saleTable) {
        // Only the reference is stored, and getSaleTable reads it again on each call.
        this.saleTable = saleTable;
    }

}
