/*
 * Edits one product line of a sale bill in a list row: bindRow reads the Row's unit names, rates
 * and price, splits its small-unit quantity across the big, mid and small boxes, resolves the sale
 * type, and starts background work for stock, per-product totals and a matching existing line.
 * Results and price reloads come back through the main-looper handler. Quantity buttons and price
 * or amount edits recompute the line and copy currentRow into the "editrow" row held in its
 * extras, which goes to the row change listener. While currentRow is null, onPriceEdited,
 * onAmountChanged and setPriceLevel write nothing to it.
 */
package app.ui.list;

import org.androidannotations.api.BackgroundExecutor;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.ixrilor.android.control.DelayBindRecyclerView;
import com.ixrilor.fenxiao.R;
import com.ixrilor.fenxiao.application.CurrentApplication;

import app.adapter.ProductRowBinder;
import app.config.AppConfig;
import app.config.BillType;
import app.config.ProductInfo;
import app.config.SaleType;
import app.config.UserSession;
import app.data.Row;
import app.data.Table;
import app.main.MainActivity;
import app.sales.StockRecord;
import app.sales.query.ExchangeDetailTempDao;
import app.sales.query.SalesQueries;
import app.ui.dialog.ListDialog;
import app.util.bind.ValueHelper;
import app.util2.AppUtils;
import app.util2.ConvertUtils;
import app.util2.GuidHelper;
import app.util2.NumberUtils;
import app.util2.UiHelper;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * 订货还货单-商品信息编辑列表项
 * 显示产品名称及图片、销售类型、大中小单位数量、单价和金额
 * 点击大中小单位数量的递增按钮增加该单位的数量，递减按钮减少该单位的数量，最小减至0
 * 输入的数量或价格不符合规则时显示提示信息
 */
public class SaleItemEditView2 extends ProductRowLayout implements DelayBindRecyclerView.LazyItem {

    /**
     * Position in the list, -1 until bindItem assigns it; bindRow stores it again and setRowNumber
     * shows it.
     */
    public int rowIndex = -1;

    /**
     * 列表绑定的原始行数据
     */
    public Row sourceRow;

    /**
     * 中单位与小单位的换算比例
     */
    public BigDecimal midToSmallRate = BigDecimal.ZERO;
    /**
     * 大单位与小单位的换算比例，从产品信息的字段ProductConvertRate中赋值可以得到数据
     */
    public BigDecimal bigToSmallRate = BigDecimal.ZERO;

    /**
     * 价格单位为0时显示大单位与单价，
     * 为1时显示中单位与单价（无中单位时为小单位），
     * 为2时显示小单位与单价
     */
    public int priceUnitMode = 0;

    /**
     * 销售类型
     */
    public int saleType = 0;
    /**
     * 销售类型名称
     */
    public String saleTypeName = "";
    /**
     * 产品的系统单价
     */
    public BigDecimal listPrice = BigDecimal.ZERO;
    /**
     * 产品的大单位数量
     */
    public BigDecimal bigQty = BigDecimal.ZERO;
    /**
     * 产品的中单位数量
     */
    public BigDecimal midQty = BigDecimal.ZERO;

    /**
     * 产品的小单位数量
     */
    public BigDecimal smallQty = BigDecimal.ZERO;
    /**
     * 按小单位计的单价
     */
    public BigDecimal unitPrice = BigDecimal.ZERO;
    /**
     * 销售类型的信息
     */
    public SaleType saleTypeItem = null;

    /**
     * 产品的对象实例
     */
    public ProductInfo product = null;
    /**
     * 产品大单位
     */
    public String bigUnitName = "";
    /**
     * 产品中单位
     */
    public String midUnitName = "";
    /**
     * 产品小单位
     */
    public String smallUnitName = "";


    /**
     * 产品名称
     */
    public String productName = "";
    /**
     * 产品的型号
     */
    public String productModel = "";

    /**
     * 同一产品在销售表中的行
     */
    public List<Row> saleRows = new ArrayList<>();

    /**
     * 销售类型表
     */
    public Table xslxTable = null;


    /**
     * 产品的显示名称
     */
    public TextView productNameView;
    /**
     * 销售类型的显示
     */
    public TextView saleTypeView;
    /**
     * 库存的显示
     */
    public TextView stockView;
    /**
     * 产品图片
     */
    public ImageView productImage;

    /**
     * 单价编辑框
     */
    public EditText priceEdit;
    /**
     * 展示价格单位的文本框
     */
    public TextView priceUnitView;

    /**
     * 金额编辑框
     */
    public EditText amountEdit;

    /**
     * 错误、提示信息控件
     */
    public TextView errorView;


    /**
     * 大单位数量递增按钮
     */
    public Button bigIncButton;
    /**
     * 大单位数量递减按钮
     */
    public Button bigDecButton;
    /**
     * 中单位数量递增按钮
     */
    public Button midIncButton;
    /**
     * 中单位数量递减按钮
     */
    public Button midDecButton;
    /**
     * 小单位数量递增按钮
     */
    public Button smallIncButton;
    /**
     * 小单位数量递减按钮
     */
    public Button smallDecButton;

    /**
     * 大单位布局
     */
    public LinearLayout bigUnitLayout;
    /**
     * 中单位布局
     */
    public LinearLayout midUnitLayout;
    public LinearLayout rateLayout;

    /**
     * 大单位数量输入框
     */
    public EditText bigQtyEdit;
    /**
     * 中单位数量输入框
     */
    public EditText midQtyEdit;
    /**
     * 小单位数量输入框
     */
    public EditText smallQtyEdit;
    /**
     * 大单位的小标题显示的是大单位名称
     */
    public TextView bigUnitName2;
    /**
     * 中单位的小标题显示中单位的名称
     */
    public TextView midUnitNameView;
    /**
     * 小单位的小标题显示的是小单位的名称
     */
    public TextView smallUnitNameView;
    /**
     * 行号显示控件
     */
    public TextView rowNumberView;

    /**
     * 价格级别
     */
    public int priceLevel;
    /**
     * 是否已绑定行数据
     */
    public boolean needsSave = false;
    /**
     * 来自行数据字段 SFXSNXGJG，决定单价是否可修改
     */
    public int priceModifyMode = 0;


    /**
     * 构造函数
     *
     * @param context      Context
     * @param attrs        AttributeSet
     * @param defStyleAttr int
     */
    public SaleItemEditView2(Context context, AttributeSet attrs, int defStyleAttr) {
        // Only this three-argument constructor exists; create builds rows through it with a null
        // AttributeSet.
        super(context, attrs, defStyleAttr);
    }


    /**
     * 绑定数据显示到列表中
     *
     * @param index Integer
     * @param row   Row
     * @param mode  boolean
     */
    @Override
    public void bindItem(int index, Row row, boolean mode) {
        // Called by the lazy-binding list. The index is also kept in the row's extras under
        // "RowIndex". With mode false the row is fully bound at once and isLoaded reports true;
        // with mode true only the title is filled and isLoaded stays false, so the list's later
        // load() call runs bindRow.
        rowIndex = index;
        sourceRow = row;
        row.extras.put("RowIndex", index);
        loadProductInfo();
        if (mode == false) {
            // 绑定行数据
            bindRow(sourceRow, rowIndex);
            needsSave = true;
        } else {
            needsSave = false;

        }
    }


    /**
     * 加载产品名称、型号并显示
     */
    public final void loadProductInfo() {
        // Reads name and model from the row and builds a ProductInfo from its productId before the
        // title is drawn. Any warning left from the row this recycled view showed before is
        // hidden.
        productName = sourceRow.getString(sourceRow.table.getFieldIndex("productName"));
        setProduct(new ProductInfo(sourceRow.getUuid(sourceRow.table.getFieldIndex("productId"))));
        productModel = sourceRow.getString(sourceRow.table.getFieldIndex("ProductModel"));
        setRowNumber(rowIndex);
        // 每次加载该条目时都隐藏警告
        hideError();
        // deliveryType picks the title prefix: 2201 gives the plain name, 2202 the name with
        // "(主)", 2203 the name with "(子)"; any other value leaves the prefix empty, so the title
        // holds only the text after it.
        String productTypeName = "";
        if (product.deliveryType == 2201) {
            productTypeName = product.productName;
        }
        if (product.deliveryType == 2202) {
            productTypeName = ValueHelper.appendTwoReturn(new StringBuilder(), product.productName, "(主)");
        }
        if (product.deliveryType == 2203) {
            productTypeName = ValueHelper.appendTwoReturn(new StringBuilder(), product.productName, "(子)");
        }
        String productCodeName = ValueHelper.builderOf(productTypeName, " ").append(productModel).toString();
        SpannableString spanProductString = new SpannableString(productCodeName);
        ForegroundColorSpan colorText = new ForegroundColorSpan(ContextCompat.getColor(getContext(), R.color.date_dialog_textColor));
        // Both spans start at the prefix length and run to the end, so everything after the prefix
        // shows in the dialog text colour at 0.8 size; a 4-character prefix such as "A(主)" leaves
        // characters 0 to 3 unstyled.
        spanProductString.setSpan(colorText, productTypeName.length(), productCodeName.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        RelativeSizeSpan spanSize = new RelativeSizeSpan(0.8f);
        spanProductString.setSpan(spanSize, productTypeName.length(), productCodeName.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        this.productNameView.setText(spanProductString);
        // The colour of the whole view is set only for the three known delivery types; for any
        // other type the view keeps the colour it had.
        if (getProduct().deliveryType == 2201) {
            this.productNameView.setTextColor(getResources().getColor(R.color.text_color));
        } else if (getProduct().deliveryType == 2202) {
            this.productNameView.setTextColor(getResources().getColor(R.color.ics_swatch_orange16));
        } else if (getProduct().deliveryType == 2203) {
            this.productNameView.setTextColor(getResources().getColor(R.color.ics_swatch_green16));
        }

    }

    /**
     * 该方法将被调用将要绑定的行的行数据传递给该对象
     *
     * @param r     要绑定的行数据
     * @param index int
     */
    public final void bindRow(Row r, int index) {
        // currentRow is cleared first, so while the boxes are refilled below, onPriceEdited and
        // onAmountChanged return early and setPriceLevel writes nothing to the row; it is restored
        // before setXSLX runs.
        currentRow = null;
        this.saleType = r.getInt(r.table.getFieldIndex("saleType"));
        bigUnitName = r.getString(r.table.getFieldIndex("ProductBigUnitName"));
        midUnitName = r.getString(r.table.getFieldIndex("ZJLDW"));
        smallUnitName = r.getString(r.table.getFieldIndex("ProductSmallUnitName"));
        this.midToSmallRate = r.getDecimal(r.table.getFieldIndex("zjhsbl"), -1);
        this.bigToSmallRate = r.getDecimal(r.table.getFieldIndex("ProductConvertRate"), -1);
        this.unitPrice = r.getDecimal(r.table.getFieldIndex("Price"), -1);
        String bigUnitName = this.bigUnitName;

        String midUnitName = this.midUnitName;
        String smallUnitName = this.smallUnitName;
        this.bigUnitName2.setText(bigUnitName);
        this.midUnitNameView.setText(midUnitName);
        this.smallUnitNameView.setText(smallUnitName);
        // 大单位与小单位不同时才显示大单位输入框
        if (!bigUnitName.equals(smallUnitName)) {
            this.bigUnitLayout.setVisibility(View.VISIBLE);
        } else {
            this.bigUnitLayout.setVisibility(View.INVISIBLE);
        }
        // 如果中间单位不为空才显示中转小单位输入框，表示存在中单位
        if (this.midToSmallRate.compareTo(BigDecimal.ZERO) > 0 && !midUnitName.equals("")) {
            this.midUnitLayout.setVisibility(View.VISIBLE);
        } else {
            this.midUnitLayout.setVisibility(View.GONE);
        }
        // priceUnitMode follows the item order of showUnitDialog: 0 is the big unit, 1 the mid
        // unit (or the small unit when there is no mid), 2 the small unit. In small-price mode the
        // label shows the small unit, and mode 2 or 1 is chosen so that onPriceEdited does not
        // divide the typed price.
        if (AppConfig.isBigPriceSales()) {
            ValueHelper.setViewConcat("元/", bigUnitName, this.priceUnitView);
            priceUnitMode = 0;
        } else {
            ValueHelper.setViewConcat("元/", smallUnitName, this.priceUnitView);
            if (this.midToSmallRate.compareTo(BigDecimal.ZERO) > 0 && !midUnitName.equals("")) {
                // 大中小单位的唯一区别
                priceUnitMode = 2;
            } else {
                priceUnitMode = 1;
            }
        }
        // 根据用户输入的数量来计算三种单位分别的数量
        splitQuantity(r);
        // The sale-type table has to be loaded before setXSLX below reads it through getXSLX.
        this.xslxTable = SalesQueries.getConfigByIds(UserSession.defaultPriceCode, 0);
        // A row with no sale type gets 1201, written both to the field and to the row's raw
        // values.
        if (this.saleType == 0) {
            this.saleType = 1201;
            r.values[r.table.getFieldIndex("saleType")] = "1201";
        }

        this.priceEdit.setText(formatDecimal(unitPrice, "0"));

        // A zero amount leaves the amount box empty instead of showing 0.
        BigDecimal amountValue = r.getDecimal(r.table.getFieldIndex("Amount"), -1);
        if (amountValue.compareTo(BigDecimal.ZERO) == 0)
            this.amountEdit.setText("");
        else
            this.amountEdit.setText(amountValue.toPlainString());
        // currentRow is set back before setXSLX so that a sale type fallback made there is written
        // into this row.
        currentRow = r;
        this.rowIndex = index;
        applyQuantityStyle(rowNumberView, r);
        // 根据当前的销售类型加载对应的销售类型信息
        setXSLX(saleType);
        // When loaded is set or the row is already merged, removeMessages(2) cancels the price
        // reload that setXSLX just queued, if still pending, so loadPriceLevel does not replace
        // the stored price; message 5 instead redisplays the current unitPrice and amount.
        if (loaded || r.getExtra("editrow") != null) {
            handler.removeMessages(2);
            // 显示销售类型
            showSaleTypeName();
            handler.sendEmptyMessage(5);
            // 取行数据中的价格级别
            int level = r.getInt(r.table.getFieldIndex("jgjb"));
            priceLevel = level;
            if (level == 1 || level == 3 || level == 7)
                sendRefreshMessage();
            boolean b;
            // A sale type whose price ratio is zero always locks the price and amount boxes;
            // otherwise SFXSNXGJG decides through getAllowModifyPrice.
            if (this.saleTypeItem != null && this.saleTypeItem.price.compareTo(BigDecimal.ZERO) == 0) {
                b = false;
            } else {
                // 通过该字段赋值来判断该产品是否可以修改价格
                priceModifyMode = currentRow.getInt(currentRow.table.getFieldIndex("SFXSNXGJG"));
                b = getAllowModifyPrice();
            }
            setDJEnable(b);
        }

        // 根据产品id产品大中小单位及它们的换算比例获取当前的库存
        UUID pId = getProduct().getDisplayId();
        // 大单位转小单位的比例
        int byl = r.getInt(r.table.getFieldIndex("ProductConvertRate"));
        String bigUnitName1 = r.getString(r.table.getFieldIndex("ProductBigUnitName"));
        // 中间单位的名称
        String zjldw = r.getString(r.table.getFieldIndex("zjldw"));
        String smallUnitName1 = r.getString(r.table.getFieldIndex("ProductSmallUnitName"));
        // 中间单位转小单位的比例
        int zjhsbl = r.getInt(r.table.getFieldIndex("zjhsbl"));
        // 获取当前产品的库存
        CurrentApplication.singleThreadExecutor.execute(() -> showStock(pId, byl, bigUnitName1, zjldw, smallUnitName1, zjhsbl));

        // saleRows is cleared here and refilled by the pool task. The task sums Quantity over the
        // sale table: when loaded, only rows with this product and sale type; otherwise every row
        // of this product, which are also collected into saleRows. The total is formatted in three
        // units and posted as message 7, with empty text when it is zero.
        saleRows.clear();
        CurrentApplication.threadPool.execute(() -> {
            // A big rate that truncates to 0 ends the task without posting anything.
            if (this.bigToSmallRate.intValue() == 0) {
                ValueHelper.appendPair(new StringBuilder(), productName, "整理换算比率为0！");
                return;
            }
            Table tt = getSaleTable();
            if (tt == null) {
                return;
            }
            int tempQty = 0;
            if (loaded) {
                for (Row temp : tt.rows) {
                    if (temp.getUuid(temp.table.getFieldIndex("productId")).equals(getProduct().productId)
                            && temp.getInt(temp.table.getFieldIndex("saleType")) == saleType) {
                        tempQty = ValueHelper.addIntField(temp.table, "Quantity", temp, tempQty);
                    }
                }
            } else {
                for (Row temp : tt.rows) {
                    if (temp.getUuid(temp.table.getFieldIndex("productId")).equals(getProduct().productId)) {
                        tempQty = ValueHelper.addIntField(temp.table, "Quantity", temp, tempQty);
                        saleRows.add(temp);
                    }
                }
            }
            Message m = handler.obtainMessage();
            m.what = 7;
            m.obj = "";
            if (tempQty != 0) {
                boolean multiUnit = UserSession.isMultiUnitDisplay;
                m.obj = SalesQueries.formatQuantityThreeUnits(tempQty, this.bigToSmallRate.intValue(), this.midToSmallRate.intValue(), this.bigUnitName, this.midUnitName, this.smallUnitName);
            }
            handler.sendMessage(m);
        });
        ImageView imageView = this.productImage;
        String imgUrl = "";
        if (r.getExtra("imgUrl") != null) {
            imgUrl = r.getExtra("imgUrl").toString();
            loadImage(imgUrl, imageView);
        } else {
            final Table t = SalesQueries.findAttachment(r.getUuid(r.table.getFieldIndex("productId")), BillType.CPZP);
            if (t.getRowCount() > 0) {
                final Row sr = t.getRow(0);
                String fileAddress = sr.getString(sr.table.getFieldIndex("fileAddress"));
                if (fileAddress.trim().isEmpty()) {
                    StringBuilder builder = ValueHelper.newBuilder("https://");
                    builder.append(AppConfig.getServerAddress());
                    imgUrl = ValueHelper.appendFieldReturn(sr.table, "weburl", sr, builder);
                } else {
                    imgUrl = ValueHelper.appendFieldReturn(sr.table, "fileName", sr, ValueHelper.newBuilder(fileAddress));
                }
                r.extras.put("imgUrl", imgUrl);
            }
            loadImage(imgUrl, imageView);
        }
        // Only for a row that is neither loaded nor merged: the task searches rows for the same
        // product, taking the first with the same sale type, or else the first with another type.
        // The match is removed from rows, its fields are copied into r, and it becomes r's
        // "editrow"; message 8 then redraws through onRowLoaded.
        if (r.getExtra("editrow") == null && loaded == false) {
            CurrentApplication.singleThreadExecutor.execute(() -> {
                Row temp = null;
                ArrayList<Row> tempList = new ArrayList<Row>();
                for (Row temp2 : rows) {
                    if (r.getUuid(r.table.getFieldIndex("productId")).equals(temp2.getUuid(temp2.table.getFieldIndex("productId")))) {
                        if (r.getInt(r.table.getFieldIndex("saleType")) == temp2.getInt(temp2.table.getFieldIndex("saleType"))) {
                            temp = temp2;
                            break;
                        } else {
                            tempList.add(temp2);
                        }
                    }
                }
                // No row of this product at all means there is nothing to merge.
                if (temp == null) {
                    if (tempList.size() == 0) {
                        return;
                    }
                    temp = tempList.get(0);
                }

                removeRow(temp);
                copyProductFields(temp, r);
                // The rowid is carried over so r keeps the id of the line it takes over.
                Object rowid = temp.getValue(temp.table.getFieldIndex("rowid"));
                r.setValue(r.table.getFieldIndex("rowid"), rowid);
                r.extras.put("editrow", temp);
                // 发送通知，表示该条目原来存在
                handler.sendEmptyMessage(8);
            });
        }
    }

    /**
     * 检查价格范围
     *
     * @param view 列表项
     */
    public static void checkPriceRange(SaleItemEditView2 view) {
        // Runs from message 9. Rows whose spsx is non-zero are never checked.
        Row row = view.currentRow;
        if (row == null) {
            return;
        }
        BigDecimal price = row.getDecimal(row.table.getFieldIndex("Price"), -1);
        boolean special = view.currentRow.getInt(view.currentRow.table.getFieldIndex("spsx")) != 0;
        if (special) {
            return;
        }
        BigDecimal minPrice = view.currentRow.getDecimal(view.currentRow.table.getFieldIndex("zdsj"), -1);
        BigDecimal maxPrice = view.currentRow.getDecimal(view.currentRow.table.getFieldIndex("zgsj"), -1);
        // Only price levels 1, 3 and 7 are checked. Example: price 8 with zdsj 9 shows the minimum
        // warning; a zgsj of 0 means no upper limit, so price 50 with zgsj 0 passes and the error
        // is hidden.
        if (price.compareTo(minPrice) < 0 && (view.priceLevel == 1 || view.priceLevel == 3 || view.priceLevel == 7)) {
            view.showPriceWarning(minPrice, 0);
            return;
        }
        if (maxPrice.doubleValue() > 0 && price.compareTo(maxPrice) > 0 && (view.priceLevel == 1 || view.priceLevel == 3 || view.priceLevel == 7)) {
            view.showPriceWarning(maxPrice, 1);
            return;
        }
        view.hideError();
    }

    /**
     * 销售价格输入框是否可接收输入事件，修改值
     * <ul>
     *     <li>1-可改</li>
     *     <li>2-不可改</li>
     *     <li>其他-取用户设置</li>
     * </ul>
     * @return true:价格可改
     */
    private boolean getAllowModifyPrice() {
        // SFXSNXGJG 1 always allows edits and 2 always forbids them; any other value falls back to
        // the session flag read below.
        if (priceModifyMode == 1) {
            return true;
        }
        if (priceModifyMode == 2) {
            return false;
        }
        return UserSession.isPrintEnabled;
    }

    private Map<String, Object> getJgMap() {
        // Price info is keyed by the customer from getKhda plus the product id and ppid; the
        // returned map carries "price" and "jgjb", as applyDefaults and loadPriceLevel read them.
        return SalesQueries.getPriceInfo(getKhda().id, getProduct().productId, getProduct().getPpid());
    }

    /**
     * 设置价格的级别
     *
     * @param jgjb int
     */
    private void setPriceLevel(int jgjb) {
        //如果当前的价格级别小于1则重置为1
        priceLevel = jgjb < 1 ? 1 : jgjb;
        //如果当前绑定的行不为空，且行数据的价格级别不等于当前的价格级别
        if (currentRow != null && currentRow.getInt(currentRow.table.getFieldIndex("jgjb")) != priceLevel) {
            // Example: jgjb 0 becomes level 1. The row is written only when its jgjb differs, and
            // setEditRowValue then copies the change into the editrow.
            currentRow.setInt("jgjb", priceLevel);
            // 设置编辑的行数据的响应内容的值与当前当前行对象的内容一致，调用该方法前请将每个字段值得值设置完整
            setEditRowValue(currentRow);
        }
    }

    private void setXSLX(int saleType) {
        // An empty table installs a placeholder type 0 with price ratio 0 and returns without
        // posting message 2, so no price is loaded; the alert is shown only when no other alert is
        // up.
        if (getXSLX().getRowCount() < 1) {
            saleTypeItem = new SaleType(0, "无销售类型", BigDecimal.ZERO);
            if (!UiHelper.isAlertShowing()) {
                UiHelper.showMessage(productAdapter, "未找到销售类型，请到后台【用户权限】对应【销售类型】重新保存后下载数据");
            }
            return;
        }
        BigDecimal jgb;
        // When the requested id is missing, the id of the first table row replaces it, and that
        // fallback id is written into currentRow and this.saleType.
        ArrayList<Row> rs = (ArrayList<Row>) getXSLX().findRows("id", saleType);
        if (rs.size() > 0) {
            jgb = rs.get(0).getDecimal(rs.get(0).table.getFieldIndex("jgb"), -1);
            saleTypeName = rs.get(0).getString(rs.get(0).table.getFieldIndex("mc"));
        } else {
            Row row = getXSLX().getRow(0);
            saleType = row.getInt(row.table.getFieldIndex("id"));
            jgb = row.getDecimal(row.table.getFieldIndex("jgb"), -1);
            saleTypeName = row.getString(row.table.getFieldIndex("mc"));
        }

        saleTypeItem = new SaleType(saleType, saleTypeName, jgb);
        if (currentRow != null && currentRow.getInt(currentRow.table.getFieldIndex("saleType")) != saleType) {
            currentRow.setInt("saleType", saleType);
        }
        this.saleType = saleType;

        // Message 2 runs on the main looper: it shows the name and calls loadPriceLevel, which in
        // turn posts message 5.
        Message m2 = handler.obtainMessage();
        m2.what = 2;
        m2.obj = saleTypeName;
        m2.arg1 = saleType;
        m2.sendToTarget();
    }

    @Override
    public void load() {
        // Lazy-binding callback for rows bound with mode true: runs the full bind and marks the
        // row loaded.
        bindRow(sourceRow, rowIndex);
        needsSave = true;
    }

    @Override
    public boolean isLoaded() {
        // needsSave is what the list reads as the loaded state.
        return needsSave;
    }

    public final void showSaleTypeName() {
        // saleTypeItem must already be set by setXSLX.
        saleTypeView.setText(saleTypeItem.name);
        saleTypeView.setVisibility(View.VISIBLE);
    }

    /**
     * 弹出价格单位选择列表
     */
    public void showUnitDialog() {
        // Items are the big unit, then, only when the big and small names differ, the mid unit if
        // it is named and the small unit; the list thus has one, two or three entries, and the
        // chosen index becomes priceUnitMode.
        List<String> items = new ArrayList<String>();
        ValueHelper.appendToList(ValueHelper.newBuilder("元/"), bigUnitName, items);
        // 将中单位的名称加入到价格单位列表中来这个单位的价格是中单位的单价
        if (!bigUnitName.equals(smallUnitName)) {
            if (!midUnitName.isEmpty()) {
                ValueHelper.appendToList(ValueHelper.newBuilder("元/"), midUnitName, items);
            }
            ValueHelper.appendToList(ValueHelper.newBuilder("元/"), smallUnitName, items);
        }
        ArrayList<String> s = new ArrayList<String>();
        for (int i = 0; i < items.size(); i++) {
            String priceLabel;
            // Each entry starts with the price in that unit: with unitPrice 1.5, bigToSmallRate 12
            // and midToSmallRate 4 the labels begin with 18, 6 and 1.5.
            if (i == 0) {
                priceLabel = formatOrDefault(unitPrice.multiply(bigToSmallRate), 2, "0");
            } else if (i == 1 && items.size() == 3) {
                priceLabel = formatOrDefault(unitPrice.multiply(midToSmallRate), 2, "0");
            } else {
                priceLabel = formatDecimal(unitPrice, "0");
            }
            s.add(ValueHelper.newBuilder(priceLabel).append(items.get(i)).toString());
        }
        ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(getContext(), R.layout.simple_spinner_item2, s);
        Context context = getContext();
        DialogInterface.OnClickListener itemClick = (dialog, which) -> {
            // Picking the unit already shown does nothing. If priceEdit had focus, focus moves to
            // amountEdit while the text changes, so onPriceEdited returns early instead of taking
            // the new text as a typed price, and then focus comes back.
            if (!priceUnitView.getText().toString().equals(items.get(which))) {
                String text = items.get(which);
                boolean focus = false;
                if (priceEdit.hasFocus()) {
                    amountEdit.requestFocus();
                    focus = true;
                }
                priceEdit.setText(formatUnitPrice(unitPrice, which, bigToSmallRate, midToSmallRate));
                if (focus) {
                    priceEdit.requestFocus();
                }
                priceUnitView.setText(text);
                priceUnitMode = which;
            }
        };
        ListDialog listDialog = new ListDialog(context);
        listDialog.title = "选择销售单位";
        listDialog.setCancelable(true);
        listDialog.setOnCancelListener(null);
        listDialog.itemClickListener = itemClick;
        listDialog.listAdapter = arrayAdapter;
        listDialog.show();
    }

    /**
     * 发送刷新列表数据
     */
    public void sendRefreshMessage() {
        // Message 9 runs checkPriceRange on the main looper.
        handler.sendEmptyMessage(9);
    }


    /**
     * 根据输入的金额反算单价
     */
    public void onAmountChanged() {
        // Acts only for a bound row while the amount box has focus, so amount text set by code is
        // ignored.
        if (currentRow == null) {
            return;
        }
        if (amountEdit.hasFocus() == false) {
            return;
        }
        // The raw box counts are summed only to test that some quantity was entered; the division
        // uses the small-unit total. Example: 2 big at 12, 1 mid at 4 and 3 small give 31; an
        // amount of 93 gives unit price 3.00000000 at scale 8.
        double bigQtyD = this.bigQty.doubleValue();
        double smallQtyD = this.smallQty.doubleValue();
        double sumBigSmall = bigQtyD + smallQtyD;
        double midQtyD = this.midQty.doubleValue();
        double qtyDouble = sumBigSmall + midQtyD;
        if (qtyDouble > 0) {
            BigDecimal amount = ValueHelper.parseEditScaled(amountEdit, 2, 4);
            BigDecimal quantity2 = bigQty.multiply(bigToSmallRate).
                    add(midQty.multiply(midToSmallRate)).
                    add(smallQty);
            unitPrice = amount.divide(quantity2, 8, RoundingMode.HALF_UP);
            StringBuilder logBuilder = ValueHelper.newBuilder("手动修改金额导致单价变化。 ");
            logBuilder.append(productName).append("，").append(productModel).append("，修改单价为：").append(unitPrice.toPlainString());
            SalesQueries.writeLog("订还货修改单价", logBuilder.toString());
            priceEdit.setText(formatUnitPrice(unitPrice, priceUnitMode, bigToSmallRate, midToSmallRate));
            currentRow.setDecimal("Amount", amount);
            currentRow.setDecimal("price", unitPrice);
            // A typed amount sets price level 7, which makes checkPriceRange check the new price;
            // pending "priceValueChange" background tasks are cancelled, the range check is queued
            // and the editrow is submitted.
            priceLevel = 7;
            setPriceLevel(7);
            setEditRowValue(currentRow);
            sendUpdateBroadcast();
            BackgroundExecutor.cancelAll("priceValueChange", true);
            sendRefreshMessage();
            saveEditRow();
        }
    }

    /**
     * 根据输入的单价（按当前价格单位）换算为小单位单价并重算金额
     */
    public void onPriceEdited() {
        // Acts only for a bound row while the price box has focus, so price text set by code is
        // ignored.
        if (currentRow == null) {
            return;
        }
        if (priceEdit.hasFocus() == false) {
            return;
        }
        BigDecimal price = ValueHelper.parseEditDecimal(priceEdit);

        // The typed price is per display unit and is stored per small unit: mode 0 divides by
        // bigToSmallRate (18 at 12 gives 1.5); mode 1 with a mid unit divides by midToSmallRate (6
        // at 4 gives 1.5); otherwise the price is already per small unit.
        if (priceUnitMode == 0) {
            price = price.divide(bigToSmallRate, 8, RoundingMode.HALF_UP);
        } else if (!midUnitName.equals("") && midToSmallRate.compareTo(BigDecimal.ZERO) > 0 && priceUnitMode == 1) {
            price = price.divide(this.midToSmallRate, 8, RoundingMode.HALF_UP);
        }
        unitPrice = price;
        currentRow.setDecimal("Price", price);
        priceLevel = 7;
        setPriceLevel(7);
        StringBuilder priceBuilder = ValueHelper.newBuilder("手动修改单价。 ");
        priceBuilder.append(productName).append("，").append(productModel).append("，修改单价为：").append(price.toPlainString());
        SalesQueries.writeLog("修改单价", priceBuilder.toString());


        // The amount is recomputed only when some quantity is entered, rounded half up to 2
        // places, e.g. 1.5 × 31 = 46.50. The range check is queued either way.
        double bigQtyD = this.bigQty.doubleValue();
        double smallQtyD = this.smallQty.doubleValue();
        double qtyDouble = bigQtyD + smallQtyD;
        double midQtyD = this.midQty.doubleValue();
        qtyDouble += midQtyD;
        if (qtyDouble > 0) {
            BigDecimal quantity = bigQty.multiply(this.bigToSmallRate).add(smallQty).add(midQty.multiply(midToSmallRate));
            BigDecimal amount = unitPrice.multiply(quantity).setScale(2, RoundingMode.HALF_UP);
            amountEdit.setText(formatAmount(amount));
            currentRow.setDecimal("Amount", amount);
            // 设置编辑的行数据的响应内容的值与当前当前行对象的内容一致，调用该方法前请将每个字段值得值设置完整
            setEditRowValue(currentRow);
            sendUpdateBroadcast();
            saveEditRow();
        }
        BackgroundExecutor.cancelAll("priceValueChange", true);
        sendRefreshMessage();
    }

    /**
     * 当销售类型发生变更时
     *
     * @param r Row
     */
    public void onSaleTypeChanged(Row r) {
        // r is a row of the sale-type table; its id goes through setXSLX, which falls back to the
        // first type when the id is unknown and queues the price reload.
        setXSLX(r.getInt(r.table.getFieldIndex("id")));
    }

    /**
     * 根据销售类型加载价格及是否可改价
     *
     * @param view 列表项
     */
    public static void loadPriceLevel(SaleItemEditView2 view) {
        // Runs from message 2. Types 1202 to 1209, or a zero price ratio, give unit price 0, level
        // 6 and locked price boxes; any other type gets the listed price times the ratio, e.g. 10
        // × 0.9 = 9, with the boxes unlocked. Both paths queue message 5 to show and save the
        // result.
        int s = view.saleTypeItem.id;
        HashMap<String, Object> jgMap = SalesQueries.getPriceInfo(view.getKhda().id, view.getProduct().productId, view.getProduct().getPpid());
        view.listPrice = (BigDecimal) jgMap.get("price");
        view.priceLevel = (Integer) jgMap.get("jgjb");
        if (s != 1202 && s != 1203 && s != 1204 && s != 1205 && s != 1206 && s != 1207 && s != 1208 && s != 1209
                && view.saleTypeItem.price.compareTo(BigDecimal.ZERO) != 0) {
            view.setDJEnable(true);
            view.unitPrice = view.listPrice.multiply(view.saleTypeItem.price);
            view.handler.sendEmptyMessage(5);
        } else {
            view.unitPrice = BigDecimal.ZERO;
            view.priceLevel = 6;
            view.handler.sendEmptyMessage(5);
            view.setDJEnable(false);
        }
    }

    /**
     * 已存在的行加载完成后，按该行数据刷新显示
     *
     * @param view 列表项
     */
    public static void onRowLoaded(SaleItemEditView2 view) {
        // Runs from message 8 after a matching row was merged into currentRow. currentRow is
        // cleared while the boxes are refilled so those edits write nothing back, then restored.
        Row row = view.currentRow;
        view.currentRow = null;
        view.splitQuantity(row);
        view.setPriceLevel(view.priceLevel = row.getInt(row.table.getFieldIndex("jgjb")));
        int rowSaleType = row.getInt(row.table.getFieldIndex("saleType"));
        // A pending message 5 from bindRow is dropped so it does not redisplay the old unitPrice
        // over the row's own price; a different stored sale type goes through setXSLX, which
        // queues message 2 and so a fresh price load.
        view.handler.removeMessages(5);
        if (rowSaleType != view.saleType) {
            view.setXSLX(rowSaleType);
        }
        BigDecimal price = row.getDecimal(row.table.getFieldIndex("price"), -1);
        view.priceEdit.setText(view.formatUnitPrice(price, view.priceUnitMode, view.bigToSmallRate, view.midToSmallRate));
        // unitPrice keeps the row's price at scale 8, the scale the price back-calculations use.
        view.unitPrice = price.setScale(8, RoundingMode.HALF_UP);
        view.showSaleTypeName();
        view.amountEdit.setText(view.formatAmount(row.getDecimal(row.table.getFieldIndex("Amount"), -1).setScale(2, RoundingMode.HALF_UP)));
        view.currentRow = row;
        int level = view.priceLevel;
        if (level == 1 || level == 3 || level == 7) {
            view.sendRefreshMessage();
        }
    }

    /**
     * These static helpers let the handler and callers reach instance methods with the view passed
     * in.
     */
    public static void refreshSaleTypeView(SaleItemEditView2 view) {
        view.showSaleTypeName();
    }

    public static void setPriceLevelOf(SaleItemEditView2 view, int level) {
        view.setPriceLevel(level);
    }

    public static void setEditRowOf(SaleItemEditView2 view, Row r) {
        view.setEditRowValue(r);
    }

    /**
     * Price and amount are locked or unlocked together, since each is derived from the other.
     */
    private void setDJEnable(boolean b) {
        priceEdit.setEnabled(b);
        amountEdit.setEnabled(b);
    }

    /**
     * 设置编辑的行数据的响应内容的值与当前当前行对象的内容一致
     * 调用该方法前请将每个字段值得值设置完整
     *
     * @param r 当前绑定的行数据
     */
    private void setEditRowValue(Row r) {
        // Copies the product fields of r into the linked editrow, if there is one; callers set
        // every field on r first because all of them are copied.
        if (r == null) {
            return;
        }
        Object tempObject = r.getExtra("editrow");
        if (tempObject != null) {
            copyProductFields(r, (Row) tempObject);
        }
    }


    /**
     * 界面刷新消息处理
     */
    public Handler handler = new Handler(Looper.getMainLooper()) {
        // Runs on the main thread; background tasks only post here. Code 1 sets the stock text, 2
        // shows the sale type and reloads the price, 5 redisplays and saves, 8 refreshes from a
        // merged row, 9 checks the price range.
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 1:
                    stockView.setText((String) msg.obj);
                    break;
                case 2:
                    refreshSaleTypeView(SaleItemEditView2.this);
                    loadPriceLevel(SaleItemEditView2.this);
                    break;
                case 5:
                    // Clearing focus first makes onPriceEdited return early on the text set here.
                    // The small-unit quantity times unitPrice gives the amount; both are written
                    // as plain strings into the price and amount fields, copied into the editrow,
                    // and saved only when the quantity is above zero.
                    priceEdit.clearFocus();
                    priceEdit.setText(formatUnitPrice(unitPrice, priceUnitMode, bigToSmallRate, midToSmallRate));
                    setPriceLevelOf(SaleItemEditView2.this, priceLevel);
                    BigDecimal quantity = bigQty.multiply(bigToSmallRate).
                            add(smallQty).add(midQty.multiply(midToSmallRate));
                    BigDecimal amount = unitPrice.multiply(quantity).setScale(2, RoundingMode.HALF_UP);
                    amountEdit.setText(formatAmount(amount));
                    if (currentRow != null) {
                        int priceIndex = currentRow.table.getFieldIndex("price");
                        currentRow.values[priceIndex] = unitPrice.toPlainString();
                        int amountIndex = currentRow.table.getFieldIndex("amount");
                        currentRow.values[amountIndex] = amount.toPlainString();
                    }
                    setEditRowOf(SaleItemEditView2.this, currentRow);
                    sendUpdateBroadcast();
                    if (quantity.compareTo(BigDecimal.ZERO) > 0) {
                        saveEditRow();
                    }
                    break;
                case 8:
                    onRowLoaded(SaleItemEditView2.this);
                    break;
                case 9:
                    checkPriceRange(SaleItemEditView2.this);
                    break;
            }

        }
    };

    /**
     * 数量输入框的触摸监听
     */
    public View.OnTouchListener touchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View view, MotionEvent event) {
            // Only ACTION_UP acts; returning true consumes it, so the soft keyboard is hidden and
            // the app's input panel is shown before the box takes focus.
            if (event.getAction() != MotionEvent.ACTION_UP) {
                return false;
            }
            productAdapter.hideSoftKeyboard();
            productAdapter.showInputPanel();
            view.requestFocus();
            return true;
        }
    };

    /**
     * 点击增加或者减少数量
     *
     * @param view View
     */
    public void onQtyButtonClick(View view) {
        // All three boxes are read first so that checkQuantities validates the whole new
        // combination, not only the changed box.
        BigDecimal bq = ValueHelper.parseTrimmedDecimal(bigQtyEdit);
        BigDecimal mq = ValueHelper.parseTrimmedDecimal(midQtyEdit);
        BigDecimal sq = ValueHelper.parseTrimmedDecimal(smallQtyEdit);
        // Increments validate the box value plus 1 and recompute; the newShopClick callback runs
        // whether or not validation passed.
        if (view.getId() == this.bigIncButton.getId()) {
            bigQtyEdit.clearFocus();
            bq = ValueHelper.parseEditDecimal(bigQtyEdit).add(BigDecimal.ONE);
            if (checkQuantities(bq, mq, sq)) {
                bigQtyEdit.setText(formatDecimal(bq, ""));
                UiHelper.focusEditText(bigQtyEdit, false);
                recalcRow();
            }
            if (this.newShopClick != null) {
                this.newShopClick.onArrived(view);
            }
        } else if (view.getId() == this.bigDecButton.getId()) {
            // Decrements stop when the last recalculated count for that unit is zero, and clamp
            // the new value at 0, e.g. 0.5 − 1 becomes 0.
            if (bigQty.compareTo(BigDecimal.ZERO) == 0)
                return;
            bigQtyEdit.clearFocus();
            bq = ValueHelper.parseEditDecimal(bigQtyEdit).subtract(BigDecimal.ONE);
            if (bq.compareTo(BigDecimal.ZERO) < 0) {
                bq = BigDecimal.ZERO;
            }
            if (!checkQuantities(bq, mq, sq))
                return;
            bigQtyEdit.setText(formatDecimal(bq, ""));
            UiHelper.focusEditText(bigQtyEdit, false);
            recalcRow();
        } else if (view.getId() == this.midIncButton.getId()) {
            midQtyEdit.clearFocus();
            mq = ValueHelper.parseEditDecimal(midQtyEdit).add(BigDecimal.ONE);
            if (checkQuantities(bq, mq, sq)) {
                midQtyEdit.setText(formatAmount(mq));
                UiHelper.focusEditText(midQtyEdit, false);
                recalcRow();
            }
            if (this.newShopClick != null) {
                this.newShopClick.onArrived(view);
            }
        } else if (view.getId() == this.midDecButton.getId()) {
            if (midQty.compareTo(BigDecimal.ZERO) == 0)
                return;
            midQtyEdit.clearFocus();
            mq = ValueHelper.parseEditDecimal(midQtyEdit).subtract(BigDecimal.ONE);
            if (mq.compareTo(BigDecimal.ZERO) < 0) {
                mq = BigDecimal.ZERO;
            }
            if (!checkQuantities(bq, mq, sq))
                return;
            midQtyEdit.setText(formatAmount(mq));
            UiHelper.focusEditText(midQtyEdit, false);
            recalcRow();
        } else if (view.getId() == this.smallIncButton.getId()) {
            smallQtyEdit.clearFocus();
            sq = ValueHelper.parseEditDecimal(smallQtyEdit).add(BigDecimal.ONE);
            if (checkQuantities(bq, mq, sq)) {
                smallQtyEdit.setText(formatAmount(sq));
                UiHelper.focusEditText(smallQtyEdit, false);
                recalcRow();
            }
            if (this.newShopClick != null) {
                this.newShopClick.onArrived(view);
            }
        } else if (view.getId() == this.smallDecButton.getId()) {
            if (smallQty.compareTo(BigDecimal.ZERO) == 0)
                return;
            smallQtyEdit.clearFocus();
            sq = ValueHelper.parseEditDecimal(smallQtyEdit).subtract(BigDecimal.ONE);
            if (sq.compareTo(BigDecimal.ZERO) < 0) {
                sq = BigDecimal.ZERO;
            }
            if (!checkQuantities(bq, mq, sq))
                return;
            smallQtyEdit.setText(formatAmount(sq));
            UiHelper.focusEditText(smallQtyEdit, false);
            recalcRow();
        }

    }

    /**
     * 获取当前的销售库存
     */
    public void showStock(final UUID pId, int byl, String bigUnitName1, String zjldw, String smallUnitName1, int zjhsbl) {
        // 获取当前产品的库存
        int qty = SalesQueries.getAvailableStock2(pId);
        // Runs on the single-thread executor; a stock of 0 shows "无库存", any other stock is split
        // into the three units with the passed rates and names, and the text reaches stockView
        // through message 1.
        String qtyText = "";
        if (qty == 0) {
            qtyText = "无库存";
        } else {
            qtyText = SalesQueries.formatQuantityThreeUnits(qty, byl, zjhsbl, bigUnitName1, zjldw, smallUnitName1);
        }
        this.handler.sendMessage(this.handler.obtainMessage(1, qtyText));
    }

    /**
     * 将行数据重置为默认的销售类型、价格，并清空数量和金额
     */
    public final void applyDefaults(Row r) {
        // Restores the row to sale type 1201 with the customer's listed price and level, blanks
        // DSL, ZSL, XSL, quantity and Amount, and sets RowId to 0; price and xtdj both get the
        // listed price.
        Map<String, Object> jgMap = getJgMap();
        int jgjb = (Integer) jgMap.get("jgjb");
        BigDecimal price = (BigDecimal) jgMap.get("price");
        r.setInt("saleType", 1201);
        int dslIndex = r.table.getFieldIndex("DSL");
        r.values[dslIndex] = "";
        int zslIndex = r.table.getFieldIndex("ZSL");
        r.values[zslIndex] = "";
        int xslIndex = r.table.getFieldIndex("XSL");
        r.values[xslIndex] = "";
        int rowIdIndex = r.table.getFieldIndex("RowId");
        r.values[rowIdIndex] = "0";
        int quantity = r.table.getFieldIndex("quantity");
        r.values[quantity] = "";
        int amountIndex = r.table.getFieldIndex("Amount");
        r.values[amountIndex] = "";
        // 设置价格级别字段的值
        r.setInt("jgjb", jgjb);
        // 设置单价
        r.setDecimal("price", price);
        // 设置系统单价
        r.setDecimal("xtdj", price);
    }

    /**
     * Needs a bound currentRow. Example: 2 big at 12, 1 mid at 4 and 3 small give 31 small units;
     * at 1.5 each the amount is 46.50.
     */
    public final void recalcRow() {
        // bigQty 表示大单位的输入框数量，其值1等于bigToSmallRate个小单位
        bigQty = ValueHelper.parseTrimmedDecimal(bigQtyEdit);
        // midQty 表示中单位的输入框数量，其值1等于midToSmallRate个小单位
        midQty = ValueHelper.parseTrimmedDecimal(midQtyEdit);
        // smallQty 表示小单位的数量
        smallQty = ValueHelper.parseTrimmedDecimal(smallQtyEdit);
        // quantity 为换算成小单位的总数量
        BigDecimal quantity = bigQty.multiply(this.bigToSmallRate).add(midQty.multiply(this.midToSmallRate)).add(smallQty);
        // amount 为单价乘以换算成小单位的数量后得到的金额
        BigDecimal amount = unitPrice.multiply(quantity).setScale(2, RoundingMode.HALF_UP);
        // 如果当前的单价与当前字段值不一样则更新字段值
        if (ValueHelper.compareFieldTo(currentRow.table, "price", currentRow, -1, unitPrice) != 0) {
            currentRow.values[currentRow.table.getFieldIndex("price")] = unitPrice.toPlainString();
        }
        amountEdit.setText(formatAmount(amount));

        currentRow.setDecimal("quantity", quantity);
        currentRow.setDouble("Amount", amount.doubleValue());
        // xtdj always takes listPrice, the value loadPriceLevel last read.
        currentRow.values[currentRow.table.getFieldIndex("xtdj")] = listPrice.toPlainString();

        Table tt = getSaleTable();
        if (tt != null) {
            // With a linked editrow the line is updated while its quantity is above zero; at zero
            // it is taken out of the sale table, rowid is reset to 0, the link is cleared and the
            // detail is removed through the listener.
            if (this.currentRow.getExtra("editrow") != null) {
                Row temp = (Row) this.currentRow.getExtra("editrow");
                ProductRowLayout.copyProductFields(this.currentRow, temp);
                if (this.currentRow.getInt(this.currentRow.table.getFieldIndex("quantity")) > 0) {
                    // The change listener is cast to ProductRowBinder, and the line is rebuilt as
                    // a StockRecord with the customer from getKhda before it is submitted.
                    ExchangeDetailTempDao.ExchangeDetailTempMarker dataRowChangeListener = getDataRowChangeListener();
                    StockRecord data = ProductRowLayout.buildProductRow(temp, getKhda());
                    ((ProductRowBinder) dataRowChangeListener).submitRow(data);
                } else {
                    this.currentRow.values[this.currentRow.table.getFieldIndex("rowid")] = "0";
                    tt.rows.remove(temp);
                    this.currentRow.extras.put("editrow", null);

                    ExchangeDetailTempDao.ExchangeDetailTempMarker dataRowChangeListener = getDataRowChangeListener();
                    StockRecord data = ProductRowLayout.buildProductRow(temp, getKhda());
                    ((ProductRowBinder) dataRowChangeListener).removeExchangeDetail(data);
                }
            } else if (loaded == false) {
                Table st = getSaleTable();
                if (st != null) {
                    // New lines are refused once the sale table holds the configured limit: with a
                    // limit of 200 and 200 rows, the row is reset with applyDefaults, every box is
                    // cleared and the row is rebound. currentRow is null during the reset, so
                    // onPriceEdited and onAmountChanged return early.
                    int rowLimit = AppConfig.getRowLimit();
                    if (st.getRowCount() >= rowLimit) {
                        Row cr = currentRow;
                        ValueHelper.logConcat("单据明细最大允许", rowLimit, "条，当前已大于录单上限，如需调整请到【系统设置-参数配置-单据明细最大条数】中进行设置");
                        currentRow = null;
                        applyDefaults(cr);
                        amountEdit.setText("");
                        priceEdit.setText("");
                        bigQtyEdit.setText("");
                        smallQtyEdit.setText("");
                        midQtyEdit.setText("");
                        bigQtyEdit.clearFocus();
                        midQtyEdit.clearFocus();
                        smallQtyEdit.clearFocus();
                        bigQtyEdit.setEnabled(true);
                        smallQtyEdit.setEnabled(true);
                        midQtyEdit.setEnabled(true);
                        currentRow = cr;
                        bindRow(cr, rowIndex);
                    } else {
                        // Otherwise a new sale-table row gets its rowid from
                        // ValueHelper.addAndStoreField with step 1 and a fresh GUID under "id", is
                        // added to the table and is saved as a new detail.
                        Row temp = st.newRow();
                        int rowid = ValueHelper.addAndStoreField(st, "rowid", 1, temp, "rowid");
                        currentRow.setInt("rowid", rowid);
                        this.currentRow.extras.put("editrow", temp);
                        ProductRowLayout.copyProductFields(this.currentRow, temp);
                        st.addRow(temp);
                        UUID id = GuidHelper.generateGuidNow();
                        temp.extras.put("id", id);
                        // 获取数据行修改的监听器，保存新增的明细行
                        ExchangeDetailTempDao.ExchangeDetailTempMarker dataRowChangeListener = getDataRowChangeListener();
                        StockRecord data = ProductRowLayout.buildProductRow(temp, getKhda());
                        ((ProductRowBinder) dataRowChangeListener).saveExchangeDetail(data);
                    }
                }
            } else {
                // A loaded row without an editrow gets a new linked row that keeps the row's "id"
                // extra and is submitted; this branch does not add it to the sale table.
                Row editRow = tt.newRow();
                int rowid = ValueHelper.addAndStoreField(tt, "rowid", 1, editRow, "rowid");
                currentRow.setInt("rowid", rowid);
                this.currentRow.extras.put("editrow", editRow);
                ProductRowLayout.copyProductFields(this.currentRow, editRow);
                if (this.currentRow.getExtra("id") != null) {
                    Object id = this.currentRow.getExtra("id");
                    editRow.extras.put("id", id);
                }
                ExchangeDetailTempDao.ExchangeDetailTempMarker dataRowChangeListener = getDataRowChangeListener();
                StockRecord data = ProductRowLayout.buildProductRow(editRow, getKhda());
                ((ProductRowBinder) dataRowChangeListener).submitRow(data);
            }
        }
        // The same per-product total as in bindRow is recomputed after the change and posted as
        // message 7.
        saleRows.clear();
        CurrentApplication.threadPool.execute(() -> {
            if (this.bigToSmallRate.intValue() == 0) {
                ValueHelper.appendPair(new StringBuilder(), productName, "整理换算比率为0！");
                return;
            }
            Table saleTable = getSaleTable();
            if (saleTable == null) {
                return;
            }
            int qty = 0;
            if (loaded) {
                for (Row temp : saleTable.rows) {
                    if (temp.getUuid(temp.table.getFieldIndex("productId")).equals(getProduct().productId)
                            && temp.getInt(temp.table.getFieldIndex("saleType")) == saleType) {
                        qty = ValueHelper.addIntField(temp.table, "Quantity", temp, qty);
                    }
                }
            } else {
                for (Row temp : saleTable.rows) {
                    if (temp.getUuid(temp.table.getFieldIndex("productId")).equals(getProduct().productId)) {
                        qty = ValueHelper.addIntField(temp.table, "Quantity", temp, qty);
                        saleRows.add(temp);
                    }
                }
            }
            Message m = handler.obtainMessage();
            m.what = 7;
            m.obj = "";
            if (qty != 0) {
                boolean multiUnit = UserSession.isMultiUnitDisplay;
                m.obj = SalesQueries.formatQuantityThreeUnits(qty, this.bigToSmallRate.intValue(), this.midToSmallRate.intValue(), bigUnitName, midUnitName, smallUnitName);
            }
            handler.sendMessage(m);
        });
        // Other screens are told of the change through the update broadcast.
        sendUpdateBroadcast();
        applyQuantityStyle(rowNumberView, currentRow);


    }

    public final void saveEditRow() {
        // Creates and links an editrow from currentRow when none exists, carrying over its "id"
        // extra, then submits it; the new row is not added to the sale table. Needs a bound
        // currentRow.
        Row r_temp = (Row) this.currentRow.getExtra("editrow");
        if (r_temp == null) {
            r_temp = this.getSaleTable().newRow();
            this.currentRow.extras.put("editrow", r_temp);
            ProductRowLayout.copyProductFields(this.currentRow, r_temp);
            if (this.currentRow.getExtra("id") != null) {
                Object id = this.currentRow.getExtra("id");
                r_temp.extras.put("id", id);
            }
        }
        ExchangeDetailTempDao.ExchangeDetailTempMarker dataRowChangeListener = getDataRowChangeListener();
        StockRecord data = ProductRowLayout.buildProductRow(r_temp, getKhda());
        ((ProductRowBinder) dataRowChangeListener).submitRow(data);

    }

    /**
     * 发送产品更新广播
     */
    public final void sendUpdateBroadcast() {
        // setPackage limits delivery to receivers in this app's package.
        Intent intent = new Intent("com.ixrilor.action.ptcp_update");
        intent.setPackage(AppUtils.packageName);
        context.sendBroadcast(intent);
    }

    /**
     * 将行数据中的总数量拆分到大单位、中单位和小单位的数量框中
     * @param r
     */
    public final void splitQuantity(Row r) {
        // A bigToSmallRate of 0 or 1 puts nothing in the big box. Example: 27 small units at big
        // rate 12 give 27 / 12 = 2 big by integer division; the remainder goes to the mid box when
        // midToSmallRate is not 0, and what is left to the small box. Rates are truncated by
        // intValue.
        int quantity = r.getInt(r.table.getFieldIndex("quantity"));
        int bigQty = 0, midQty = 0, smallQty = 0;
        // 换算比例为1或0时不计大单位数量
        if (this.bigToSmallRate.intValue() == 1 || this.bigToSmallRate.intValue() == 0) {
            bigQty = 0;
        } else {
            bigQty = quantity / this.bigToSmallRate.intValue();
        }
        // 如果中单位转小单位的比例不为0
        if (this.midToSmallRate.intValue() != 0) {
            midQty = ValueHelper.subtractScaledInt(this.bigToSmallRate, bigQty, quantity) / this.midToSmallRate.intValue();
        }
        int smallTotalQty = ValueHelper.subtractScaledInt(this.bigToSmallRate, bigQty, quantity);
        smallQty = ValueHelper.subtractScaledInt(this.midToSmallRate, midQty, smallTotalQty);
        // The fields mirror the boxes, so the decrement buttons start from these values.
        this.bigQty = BigDecimal.valueOf(bigQty);
        this.midQty = BigDecimal.valueOf(midQty);
        this.smallQty = BigDecimal.valueOf(smallQty);
        bigQtyEdit.setText(formatAmount(this.bigQty));
        midQtyEdit.setText(formatAmount(this.midQty));
        smallQtyEdit.setText(formatAmount(this.smallQty));
    }

    public boolean checkQuantities(BigDecimal bigQty, BigDecimal midQty, BigDecimal smallQty) {
        String msgText = "";
        // Checks run in order and only the first failure is shown, as a toast. A count above
        // Integer.MAX_VALUE, e.g. 3000000000, is refused, as is a mid count when midToSmallRate is
        // 0.
        if (bigQty.compareTo(BigDecimal.valueOf(Integer.MAX_VALUE)) > 0 || midQty.compareTo(BigDecimal.valueOf(Integer.MAX_VALUE)) > 0 || smallQty.compareTo(BigDecimal.valueOf(Integer.MAX_VALUE)) > 0) {
            msgText = "输入的数量过大，请重新输入！";
        } else if (bigQty.compareTo(BigDecimal.ZERO) > 0) {
            BigDecimal bigToSmallQty = bigQty.multiply(this.bigToSmallRate);
            if (NumberUtils.toDouble(bigToSmallQty) > 0) {
                msgText = "输入的大单位数量无法根据换算比率转换成小单位数量，请重新输入！";
            }
        }
        if (msgText.isEmpty() && midQty.compareTo(BigDecimal.ZERO) > 0) {
            if (this.midToSmallRate.compareTo(BigDecimal.ZERO) == 0) {
                msgText = "中单位换算比率没有设置，无法输入中单位数量，请重新输入！";
            } else {
                BigDecimal midEditPrice = midQty.multiply(this.midToSmallRate);
                if (NumberUtils.toDouble(midEditPrice) > 0) {
                    msgText = "输入的中单位数量无法根据换算比率转换成小单位数量，请重新输入！";
                }
            }
        }
        if (msgText.isEmpty()) {
            // A zero unit price blocks the entry unless the sale type's price ratio is also zero.
            if (unitPrice.compareTo(BigDecimal.ZERO) == 0) {
                if (saleTypeItem.price.compareTo(BigDecimal.ZERO) != 0) {
                    msgText = "该产品的单价为0，不允许正常销售!";
                }
            }
        }

        if (!msgText.isEmpty()) {
            UiHelper.showToast(msgText);
            return false;
        }
        return true;
    }

    public boolean checkQuantityInput() {
        // Applies checkQuantities to the current box contents.
        BigDecimal bigQty = ValueHelper.parseTrimmedDecimal(bigQtyEdit);
        BigDecimal midQty = ValueHelper.parseTrimmedDecimal(midQtyEdit);
        String smallQtyStr = smallQtyEdit.getText().toString().trim();
        BigDecimal smallQty = ConvertUtils.toBigDecimalOrZero(smallQtyStr);
        return checkQuantities(bigQty, midQty, smallQty);
    }

    /**
     * 显示价格超出范围的提示
     *
     * @param price 最低价或最高价
     * @param type  0-低于最低价，其他-高于最高价
     */
    public void showPriceWarning(BigDecimal price, int type) {
        // The limit is stored per small unit and shown in the display unit: mode 1 uses the mid
        // rate when there is one, mode 2 or mode 1 without a mid unit shows the small-unit price,
        // and any other mode shows it per big unit.
        int mode = priceUnitMode;
        StringBuilder builder;
        String unitName;
        if (mode != 1) {
            if (mode != 2) {
                builder = new StringBuilder();
                ValueHelper.appendScaled(price, bigToSmallRate, 2, 4, builder);
                builder.append("/");
                unitName = this.bigUnitName;
            } else {
                builder = new StringBuilder();
                ValueHelper.appendStripped(price, builder, "/");
                unitName = smallUnitName;
            }
        } else if (midToSmallRate.compareTo(BigDecimal.ZERO) > 0) {
            builder = new StringBuilder();
            ValueHelper.appendScaled(price, midToSmallRate, 2, 4, builder);
            builder.append("/");
            unitName = midUnitName;
        } else {
            builder = new StringBuilder();
            ValueHelper.appendStripped(price, builder, "/");
            unitName = smallUnitName;
        }
        String priceText = builder.append(unitName).toString();
        StringBuilder msgBuilder = new StringBuilder();
        // type 0 is the minimum; the text is a hint when the session allows the sale and a request
        // to adjust when it does not. The maximum uses isMonthlyCollectionAllowed the same way.
        if (type == 0) {
            if (!UserSession.isSaleAllowed()) {
                ValueHelper.appendTriple(msgBuilder, "低于最低价(", priceText, ")，请调整");
            } else {
                ValueHelper.appendTriple(msgBuilder, "提示！产品最低售价(", priceText, ")");
            }
        } else if (!UserSession.isMonthlyCollectionAllowed()) {
            ValueHelper.appendTriple(msgBuilder, "高于最高价(", priceText, ")，请调整");
        } else {
            ValueHelper.appendTriple(msgBuilder, "提示！产品最高售价(", priceText, ")");
        }
        showError(msgBuilder.toString());
    }

    public final void showError(String text) {
        errorView.setVisibility(View.VISIBLE);
        // setError with non-null text marks the view with the error icon; hideError clears it with
        // null.
        errorView.setError("");
        errorView.setText(text);
    }

    public final void hideError() {
        // Returns at once when the view is already hidden.
        if (errorView.getVisibility() == View.GONE) {
            return;
        }
        errorView.setVisibility(View.GONE);
        errorView.setError(null);
        errorView.setText("");
    }

    public ProductInfo getProduct() {
        return product;
    }

    public Table getXSLX() {
        return xslxTable;
    }

    public void setProduct(ProductInfo product) {
        this.product = product;
    }

    @Override
    public void setRowNumber(int i) {
        TextView view = rowNumberView;
        // Does nothing before rowNumberView is bound.
        if (view != null) {
            ValueHelper.setOffsetText(i, 1, view);
        }
    }

    public static SaleItemEditView2 create(Context context) {
        // The row is built in code rather than inflated, so onFinishInflate is called directly.
        // The context must be a MainActivity: it registers every edit box as an input field, and
        // each box gets touchListener so the app's input panel is used.
        OrderRowView view = new OrderRowView(context, null, R.attr.list_item_upload_data);
        view.onFinishInflate();
        MainActivity productAdapter = (MainActivity) context;
        productAdapter.attachInputField(view.bigQtyEdit);
        productAdapter.attachInputField(view.smallQtyEdit);
        productAdapter.attachInputField(view.midQtyEdit);
        productAdapter.attachInputField(view.priceEdit);
        productAdapter.attachInputField(view.amountEdit);
        view.productAdapter = productAdapter;
        view.priceEdit.setOnTouchListener(view.touchListener);
        view.amountEdit.setOnTouchListener(view.touchListener);
        view.bigQtyEdit.setOnTouchListener(view.touchListener);
        view.midQtyEdit.setOnTouchListener(view.touchListener);
        view.smallQtyEdit.setOnTouchListener(view.touchListener);
        view.productImage.setImageBitmap(null);
        view.currentRow = null;
        return view;
    }
}
