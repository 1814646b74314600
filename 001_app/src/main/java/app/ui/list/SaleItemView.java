/*
 * Base row view for a sale list: a white, full-width ConstraintLayout that also holds helpers for
 * its subclasses. It keeps the current result set and a table index into it, and loads product
 * images with Glide. It styles a quantity label by whether the row's quantity is zero, copies
 * product columns between rows (including into a row's attached edit row), and formats and
 * computes money amounts.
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
import app.util2.FlyAnimator;
import app.main.MainActivity;
import app.sale.fragment2.EntryHandler;
import app.util.bind.ValueHelper;

import java.math.BigDecimal;

public class SaleItemView extends ConstraintLayout {
    public MainActivity productInfo;
    public boolean loaded = false;
    public  Row rowData;
    public ResultSet saleDataSet=null;
    public EntryHandler productOperator=null;
    /**
     * Index of the table in saleDataSet that getSaleTable returns; it starts at -1 until a caller
     * sets it.
     */
    public int selectedIndex=-1;
    public  Context context;
    /**
     * Arrival listener for FlyAnimator, stored only through getNewShopClick and setNewShopClick.
     */
    public FlyAnimator.ArrivalListener newShopClick = null;

    /**
     * Callback for a row added next to another; it receives the new row and the index of the row
     * it was added from.
     */
    public interface OnAddNewRowListener {
        void onNewRowAdded( Row newRow, int currentRowIndex);
    }

    public OnAddNewRowListener onAddNewRowListener = null;

    public void setOnAddNewRowListener(OnAddNewRowListener listener) {
        onAddNewRowListener = listener;
    }

    /**
     * An empty URL or the literal "noImage" shows the placeholder drawable; any other URL is
     * loaded as a bitmap into the given ImageView.
     */
    public void loadImage(String url, ImageView ivImage) {
        BitmapTypeRequest imageRequest;

        if(url.isEmpty()||url.equals("noImage")){
            imageRequest = Glide.with(getContext())
                    .load(Integer.valueOf(R.drawable.addphoto_placeholder))
                    .asBitmap();
        }
        else {
            DrawableTypeRequest builder = Glide.with(getContext()).fromString();
            builder.load(url);

            imageRequest = builder.asBitmap();
            // Because the placeholder is set through error(), it appears when loading the URL
            // fails.
            imageRequest.error(R.drawable.addphoto_placeholder); // 加载过程中显示的图片
        }
        imageRequest.into(ivImage);
    }

    public SaleItemView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context =context;
        setBackgroundColor(Color.WHITE);
        // Sets full parent width and content height on the row itself.
        ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        this.setLayoutParams(layoutParams);
    }

    /**
     * Returns null while no result set has been set; otherwise returns the table at selectedIndex.
     */
    public Table getSaleTable(){
        Table table=null;
        if(saleDataSet !=null){
            table =saleDataSet.getTable(selectedIndex);
        }

        return table;
    }

    /**
     * A null label is ignored. A zero quantity gives a transparent background with orange text;
     * any other value gives the shape8_over_red background with white text. The API-level branches
     * only choose between the newer and the older getColor and getDrawable calls.
     */
    public void applyQuantityStyle(TextView txt, Row saleRow){
        if(txt==null) return;
        // The field is looked up under the lowercase name quantity.
        int qtyIndex =saleRow.table.getFieldIndex("quantity");
        BigDecimal bc =saleRow.getDecimal(qtyIndex, -1);
        if(bc.compareTo(BigDecimal.ZERO)==0){
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                txt.setBackgroundColor(Color.TRANSPARENT);
                txt.setTextColor( getResources().getColor(R.color.orange_main,null));
            } else {
                 txt.setBackgroundColor(Color.TRANSPARENT);
                 txt.setTextColor(getResources().getColor(R.color.orange_main));
            }
        }
        else {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    txt. setBackground ( getContext ( ). getDrawable ( R.drawable.shape8_over_red)); // API 21
                } else {
                    txt.setBackground(getResources().getDrawable(R.drawable.shape8_over_red));   // API 16
                }
            } else {
                txt.setBackgroundDrawable(getResources().getDrawable(R.drawable.shape8_over_red));
            }
            txt.setTextColor(Color.WHITE);

        }
    }

    public void setSaleDataSet(ResultSet set){
        this.saleDataSet =set;
    }

    /**
     * Each field index is looked up separately in the source table and in the target table, so the
     * two tables may order their columns differently. Values are read with getString, so numeric
     * columns such as Quantity, Price and amount are written into the target as strings.
     */
    public static void copyProductFields(Row source, Row target){
        Object value;
        int index;

        value =source.getString(source.table.getFieldIndex("ProductId"));
        index=target.table.getFieldIndex("ProductId");
        target.values[index]=value;

        value =source.getString(source.table.getFieldIndex("ProductName"));
        index=target.table.getFieldIndex("ProductName");
        target.values[index]=value;

        value =source.getString(source.table.getFieldIndex("ProduceDate"));
        index=target.table.getFieldIndex("ProduceDate");
        target.values[index]=value;

        value =source.getString(source.table.getFieldIndex("ProductModel"));
        index=target.table.getFieldIndex("ProductModel");
        target.values[index]=value;

        value =source.getString(source.table.getFieldIndex("ProductBigUnitId"));
        index=target.table.getFieldIndex("ProductBigUnitId");
        target.values[index]=value;

        value =source.getString(source.table.getFieldIndex("ProductBigUnitName"));
        index=target.table.getFieldIndex("ProductBigUnitName");
        target.values[index]=value;

        value =source.getString(source.table.getFieldIndex("ProductSmallUnitId"));
        index=target.table.getFieldIndex("ProductSmallUnitId");
        target.values[index]=value;

        value =source.getString(source.table.getFieldIndex("ProductSmallUnitName"));
        index=target.table.getFieldIndex("ProductSmallUnitName");
        target.values[index]=value;

        value =source.getString(source.table.getFieldIndex("ProductConvertRate"));
        index=target.table.getFieldIndex("ProductConvertRate");
        target.values[index]=value;

        value =source.getString(source.table.getFieldIndex("Quantity"));
        index=target.table.getFieldIndex("Quantity");
        target.values[index]=value;
        value =source.getString(source.table.getFieldIndex("XSQuantity"));
        index=target.table.getFieldIndex("XSQuantity");
        target.values[index]=value;
        value =source.getString(source.table.getFieldIndex("Price"));
        index=target.table.getFieldIndex("Price");
        target.values[index]=value;
        value =source.getString(source.table.getFieldIndex("PdClm"));
        index=target.table.getFieldIndex("PdClm");
        target.values[index]=value;
        value =source.getString(source.table.getFieldIndex("PdZt"));
        index=target.table.getFieldIndex("PdZt");
        target.values[index]=value;

        // The source column pdlx is written into the target column PDLX.
        value =source.getString(source.table.getFieldIndex("pdlx"));
        index=target.table.getFieldIndex("PDLX");
        target.values[index]=value;

        value =source.getString(source.table.getFieldIndex("bz"));
        index=target.table.getFieldIndex("bz");
        target.values[index]=value;

        value =source.getString(source.table.getFieldIndex("PromotionID"));
        index=target.table.getFieldIndex("PromotionID");
        target.values[index]=value;


        value =source.getString(source.table.getFieldIndex("zjldwid"));
        index=target.table.getFieldIndex("zjldwid");
        target.values[index]=value;

        value =source.getString(source.table.getFieldIndex("zjldw"));
        index=target.table.getFieldIndex("zjldw");
        target.values[index]=value;

        value =source.getString(source.table.getFieldIndex("zjhsbl"));
        index=target.table.getFieldIndex("zjhsbl");
        target.values[index]=value;

        value =source.getString(source.table.getFieldIndex("cplbid"));
        index=target.table.getFieldIndex("cplbid");
        target.values[index]=value;

        value =source.getString(source.table.getFieldIndex("flbid"));
        index=target.table.getFieldIndex("flbid");
        target.values[index]=value;

        value =source.getString(source.table.getFieldIndex("amount"));
        index=target.table.getFieldIndex("amount");
        target.values[index]=value;
    }

//设置编辑面板行中的值
    public void setEditRowValue( Row bindRow){
        if(bindRow==null) return;
        Object extra =bindRow.getExtra("editrow");
        if(extra!=null){
            Row editRow =(Row)extra;

            copyProductFields(bindRow, editRow);

        }
    }

//设置编辑面板行中的值
    public void copyEditRowFields( Row bindRow, String...fields){
        if(bindRow==null) return;
        Object extra =bindRow.getExtra("editrow");
        if(extra!=null){
            Row editRow =(Row)extra;
            for(String fieldName :fields){
                Object value = bindRow.getValue(fieldName);
                editRow.setValue(fieldName,value);
            }

        }
    }

    /**
     * A zero amount becomes an empty string.
     */
    public String formatAmount(BigDecimal amount){
        return formatAmountOr(amount,"");
    }
    /**
     * A zero value returns the caller's zero text instead of a number; any other value goes
     * through formatScaledStripped with decimalDigit digits.
     */
    public String formatScaled(BigDecimal value, int decimalDigit, String zero){
        String amountStr = zero;
        if (value.compareTo(BigDecimal.ZERO) != 0) {
            amountStr = ValueHelper.formatScaledStripped(value, decimalDigit,4);
        }
        return amountStr;
    }
    /**
     * Same as formatScaled with 8 digits.
     */
    public String formatAmountOr(BigDecimal amount, String zero){
        String amountStr =zero;
        if(amount.compareTo(BigDecimal.ZERO)!=0) {
            amountStr= ValueHelper.formatScaledStripped(amount,8,4);
        }
        return amountStr;
    }
    /**
     * Price type 0 multiplies companyPrice by price. Type 1 multiplies companyPrice by
     * unitQuantity when that quantity is positive. Any other type, or type 1 with a zero or
     * negative quantity, returns companyPrice itself formatted with 8 digits. Example:
     * companyPrice 3 and price 2.5 with type 0 give 7.5, formatted with 2 digits; type 1 with
     * quantity 0 returns the formatting of 3. A zero product gives "0".
     */
    public String calcAmount(final BigDecimal companyPrice, int priceType,
                                BigDecimal price, BigDecimal unitQuantity){
        BigDecimal amount;
        if(priceType == 0){
            amount = companyPrice.multiply(price);
        }
        else {
            if(priceType != 1 || unitQuantity.compareTo(BigDecimal.ZERO) <= 0) {
                return formatAmountOr(companyPrice, "0");
            }
            amount = companyPrice.multiply(unitQuantity);
        }

        return  formatScaled(amount, 2, "0");
    }

    public FlyAnimator.ArrivalListener getNewShopClick() {
        return newShopClick;
    }

    public void setNewShopClick(FlyAnimator.ArrivalListener newShopClick) {
        this.newShopClick = newShopClick;
    }

    public EntryHandler getProductOperator() {
        return productOperator;
    }

    public void setProductOperator(EntryHandler productOperator) {
        this.productOperator = productOperator;
    }


}
