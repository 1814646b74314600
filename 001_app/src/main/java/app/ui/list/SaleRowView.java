/*
 * Edits one product line of a sale, stored in a Row of a data Table, in up to three units (big,
 * middle, small), and shows its stock, sale type and any attached plan. bindItem stores the row
 * and index and renders the name; load then shows or fetches the plan and calls bindRow, which
 * copies unit data into fields, picks the input mode and sale type, and starts a stock lookup
 * whose text comes back through uiHandler. Plus/minus buttons and the focus-loss callbacks
 * validate with checkQuantities, then saveQuantities writes the counts and total into the row.
 * saveQuantities also mirrors the row into the sale table through an "editrow" extra and tells the
 * adapter to save or delete the temp record. While bindRow and reloadFromRow rebuild state they
 * set row to null, so setPriceLevel, setXSLX and the focus handlers only change fields and write
 * nothing into the half-loaded row.
 */
package app.ui.list;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;
import io.reactivex.Observable;
import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixrilor.android.control.DelayBindRecyclerView;
import com.ixrilor.fenxiao.R;
import com.ixrilor.fenxiao.application.CurrentApplication;

import app.adapter.SaleRowAdapter2;
import app.config.AppConfig;
import app.config.ProductInfo;
import app.config.SaleType;
import app.config.UserSession;
import app.ui.dialog.ListPickerDialog;
import app.main.MainActivity;
import app.sales.query.OrderDetailTempDao;
import app.sales.query.SalesQueries;
import app.sales.ReturnPlan;
import app.sales.Settlement;
import app.sales.Warehouse;
import app.customer.ui.ProductImageFragment2;
import app.order.ui.SaleItemFragment2;
import app.data.Row;
import app.data.Table;
import app.util2.ConvertUtils;
import app.util2.DateUtils;
import app.util2.DbUtils;
import app.util2.GuidHelper;
import app.util2.NumberUtils;
import app.util2.UiHelper;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Map;
import java.util.UUID;

/**
 * Fields such as row, inputPanel, editing, locked, tempId, mode, viewType and rowNumber are
 * inherited, not declared here. With resubscribe=true, bindItem leaves isLoaded false and defers
 * load().
 */
public class SaleRowView extends OrderItemHelper implements DelayBindRecyclerView.LazyItem {
    /**
     * Set by showAgreement; when non-null, saveQuantities shows an error if the total in small
     * units exceeds its remainingQuantity.
     */
    public ReturnPlan agreement;
    /**
     * Read from the BrandId column by bindRow and passed to SalesQueries.getPriceInfo in
     * refreshPrice.
     */
    public UUID brandId = GuidHelper.emptyGuid();
    /**
     * Middle-to-small ratio from zjhsbl. When it is zero or below, the middle unit is hidden, and
     * quantityMode becomes 1 unless the big-unit rule in bindRow applies first.
     */
    public BigDecimal conversionRate = BigDecimal.ZERO;
    public EditText primaryQuantityEdit, secondaryQuantityEdit, thirdQuantityEdit;
    public TextView productNameView, bigUnitView, middleUnitView, smallUnitView, rowNumberView, agreementView,
            messageView;
    public Button primaryPlusButton, primaryMinusButton, secondaryPlusButton, secondaryMinusButton, thirdPlusButton,
            thirdMinusButton;
    public TextView saleTypeView;
    public LinearLayout bigUnitLayout, middleUnitLayout, smallUnitLayout;
    public TextView errorView;
    public ImageView clearImage;
    /**
     * Stays -1 until bindItem or bindRow assigns the list position.
     */
    public int rowIndex = -1;
    /**
     * Big-to-small ratio. The line total in small units is primary*productConvertRate +
     * secondary*conversionRate + third; with rates 12 and 6, an entry of 2 big, 1 middle and 3
     * small gives 24+6+3 = 33.
     */
    public BigDecimal productConvertRate = BigDecimal.ZERO;
    public int quantityMode = 0; //价格显示单位，0=大单位，1=中单位，其他=小单位
    /**
     * These hold the last saved counts, not the live edit text; the minus buttons test these
     * values, so a field typed but not yet saved can still read zero here.
     */
    public BigDecimal primaryQuantity = BigDecimal.ZERO;
    public BigDecimal secondaryQuantity = BigDecimal.ZERO;
    public BigDecimal thirdQuantity = BigDecimal.ZERO;
    /**
     * Stays null until setXSLX runs; updateSaleTypeLabel and reloadFromRow dereference it, so
     * setXSLX must have run first (bindRow does this).
     */
    public SaleType saleType = null;
    public ProductInfo product = null;
    /**
     * Parsed with DateUtils.parseDate for the stock check in checkQuantities.
     */
    public String produceDate = "2000-01-01";
    public String bigUnitName = "", middleUnitName = "", smallUnitName = "";
    public String productName = "", productModel = "";
    public UUID deliveryId = GuidHelper.emptyGuid();
    /**
     * Filled lazily by getXSLX. showSaleTypeDialog and hasSaleTypes read this field directly, so
     * getXSLX must already have run, which setXSLX in bindRow ensures.
     */
    public Table saleTypeTable = null;
    /**
     * Read from spsx; only the value 0 turns on the stock check in checkQuantities.
     */
    public int productStatus = 0;
    /**
     * Kept at 1 or above by setPriceLevel, and re-applied to the row when uiHandler handles
     * message 5.
     */
    public int priceLevel;

    /**
     * Requires a MainActivity context, or the cast throws. It calls onFinishInflate itself before
     * the three edit fields are used, registers those fields with the activity and makes the
     * activity the inputPanel.
     */
    public static SaleRowView create(Context context) {
        ProductQuantityEditItem view = new ProductQuantityEditItem(context, null,
                R.attr.list_item_upload_data);
        view.onFinishInflate();
        MainActivity activity = (MainActivity) context;
        activity.attachInputField(view.primaryQuantityEdit);
        activity.attachInputField(view.thirdQuantityEdit);
        activity.attachInputField(view.secondaryQuantityEdit);
        view.inputPanel = activity;

        view.primaryQuantityEdit.setOnTouchListener(view.touchListener);
        view.secondaryQuantityEdit.setOnTouchListener(view.touchListener);
        view.thirdQuantityEdit.setOnTouchListener(view.touchListener);

        // The image starts blank until bindRow calls loadProductImage.
        view.clearImage.setImageBitmap(null);
        return view;
    }

    /**
     * The row is detached during the reload, so the setXSLX and setPriceLevel calls update fields
     * only and do not write back or call setEditRowValue. Removing pending message 5 drops a
     * price-level sync queued by an earlier bindRow. The sale type is reset only when it changed.
     */
    public static void reloadFromRow(SaleRowView view) {
        Row row = view.row;
        view.row = null;
        view.loadQuantities(row);
        int saleTypeId = row.getInt(row.table.getFieldIndex("saleType"));
        view.uiHandler.removeMessages(5);
        if (saleTypeId != view.saleType.id) {
            view.setXSLX(saleTypeId);
        }
        view.setPriceLevel(row.getInt(row.table.getFieldIndex("jgjb")));
        view.setXTDJ(BigDecimal.ZERO);
        view.updateSaleTypeLabel();
        view.row = row;
    }

    public static void refreshSaleTypeLabel(SaleRowView view) {
        view.updateSaleTypeLabel();
    }

    public static void applyPriceLevel(SaleRowView view, int level) {
        view.setPriceLevel(level);
    }

    /**
     * Values below 1 are clamped to 1, and the row is written only when it is attached and
     * differs. For example, a row with jgjb 2 and level 0 stores 1 and calls setEditRowValue; a
     * row already at 1 given level 1 is left untouched.
     */
    private void setPriceLevel(int level) {
        if (level < 1) {
            level = 1;
        }
        this.priceLevel = level;
        if (this.row != null && this.row.getInt(this.row.table.getFieldIndex("jgjb")) != level) {
            this.row.setInt("jgjb", level);
            setEditRowValue(this.row);
        }
    }



    /**
     * Bound to the main looper so the stock task on the executor thread can post its text. Callers
     * remove a pending code before sending it again, so repeated requests run once.
     */
    public Handler uiHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // 1=显示库存文本，2=刷新销售类型和价格，5=恢复价格级别并同步编辑行，8=从行数据重新加载
            switch (msg.what) {
                case 1:
                    messageView.setText((String) msg.obj);
                    break;
                case 2:
                    refreshSaleTypeLabel(SaleRowView.this);
                    refreshPrice();
                    break;
                case 5:
                    applyPriceLevel(SaleRowView.this, priceLevel);
                    setEditRowValue(row);
                    sendPtcpUpdate();
                    // Refreshes the temp record only when the line has a positive total in small
                    // units. It uses the linked editrow, or a fresh table row with copied product
                    // fields when none is linked, builds a Settlement from it and passes it to the
                    // adapter's deleteTempItem. The listener must be a SaleRowAdapter2 for the
                    // cast to succeed.
                    if (primaryQuantity.multiply(productConvertRate).add(thirdQuantity)
                            .add(secondaryQuantity.multiply(conversionRate)).compareTo(BigDecimal.ZERO) > 0) {
                        Row oldRow = (Row) row.getExtra("editrow");
                        if (oldRow == null) {
                            oldRow = row.table.newRow();
                            copyProductFields(row, oldRow);
                        }
                        OrderDetailTempDao.OrderDetailTempMarker listener = getDataRowChangeListener();
                        Settlement tempSale = createSaleRecord(oldRow, getKhda(), mode);
                        ((SaleRowAdapter2) listener).deleteTempItem(tempSale);
                    }
                    break;
                case 8:
                    reloadFromRow(SaleRowView.this);
            }
        }
    };
    public boolean loaded = false;
    @SuppressLint("ClickableViewAccessibility")
    public View.OnTouchListener touchListener = (v, event) -> {
        if (event.getAction() == MotionEvent.ACTION_UP) {
            inputPanel.exitSearchMode();
            inputPanel.enterSearchMode();
            v.requestFocus();
            return true;
        }
        return false;
    };

    private ProductInfo getProduct() {
        return product;
    }

    private void setProduct(ProductInfo product) {
        this.product = product;
    }

    /**
     * Builds an image dialog holding a sale fragment that shares this row's product, getKhda
     * result, sale types, plan and row. currentRow must carry the RowIndex extra put by bindItem,
     * or unboxing the null extra throws.
     */
    public void showProductDialog() {
        ProductImageFragment2 dialog = ProductImageFragment2.newInstance();
        dialog.product = getProduct();
        getXSLX();
        dialog.dataManager = getKhda();
        SaleItemFragment2 fragment = SaleItemFragment2.newInstance10(inputPanel, getProductOperator());
        fragment.saleConfig = dialog.product;
        fragment.productInfo = dialog.dataManager;
        fragment.typeList = getXSLX();
        fragment.sourceRow = currentRow;
        fragment.rowIndex = (Integer) currentRow.getExtra("RowIndex");
        fragment.stockInfo = agreement;
        fragment.uuidHolder = Warehouse.loadById(tempId);
        fragment.defaultUuid = tempId;
        fragment.listener = onAddNewRowListener;
        fragment.locked = editing;
        dialog.salesFragment = fragment;
        dialog.imageListener = fragment;
        inputPanel.pushFragment(dialog, false);
    }

    public Row currentRow;

    /**
     * Runs the query once and caches the table on the view; nothing here resets it when the view
     * is rebound to another row.
     */
    @Override
    public Table getXSLX() {
        if (saleTypeTable == null) {
            saleTypeTable = DbUtils.query("select * from xt_mjcs where fid = 1200 and lx = 0 and jgb = 0")
                    .getTable(0);
        }
        return saleTypeTable;
    }

    /**
     * Does nothing when there are one or no sale types. The price shown is taken from the brand
     * product table's dj when both session flags are on and dj is non-zero, otherwise from
     * getPriceInfo. It is then scaled to the display unit. Picking a row calls setXSLX with that
     * row's id.
     */
    public void showSaleTypeDialog() {
        if (saleTypeTable.getRowCount() <= 1) {
            return;
        }
        String title = "选择销售类型";
        BigDecimal xtdj = BigDecimal.ZERO;
        if (UserSession.priceEditable && UserSession.printEnabled) {
            Table priceTable = SalesQueries.findBrandProducts(getProduct().productId, getKhda().id);
            if (priceTable != null && priceTable.getRowCount() > 0) {
                Row rowData = priceTable.getRow(0);
                BigDecimal rowDj = rowData.getDecimal(rowData.table.getFieldIndex("dj"), -1);
                if (rowDj.compareTo(BigDecimal.ZERO) != 0) {
                    xtdj = rowDj;
                }
            }
        }
        if (xtdj.compareTo(BigDecimal.ZERO) == 0) {
            Map<String, Object> priceInfo = SalesQueries.getPriceInfo(getKhda().id, getProduct().productId,
                    getProduct().getPpid());
            xtdj = (BigDecimal) priceInfo.get("price");
        }
        Bundle args = new Bundle();
        args.putString("title", title);
        // Scales the small-unit price to the display unit. Mode 0 multiplies by
        // productConvertRate, so 1.50 at rate 12 shows 18.00; mode 1 multiplies by conversionRate
        // only when it is positive; mode 2 keeps the small-unit price.
        if (quantityMode == 0) {
            xtdj = xtdj.multiply(productConvertRate);
        } else if (quantityMode == 1) {
            if (conversionRate.compareTo(BigDecimal.ZERO) > 0) {
                xtdj = xtdj.multiply(conversionRate);
            }
        }
        args.putString("unitName", "销售类型");
        args.putSerializable("price", xtdj);
        ListPickerDialog dialog = ListPickerDialog.newInstance(args);
        dialog.itemData = saleTypeTable;
        dialog.showWithCallback(inputPanel.getSupportFragmentManager(), result -> setXSLX(result.getInt(result.table.getFieldIndex("id"))));
    }

    /**
     * Unlike showSaleTypeDialog, this passes brandId rather than getPpid() as the third argument
     * to getPriceInfo.
     */
    public void refreshPrice() {
        Map<String, Object> map = SalesQueries.getPriceInfo(getKhda().id, getProduct().productId, brandId);
        BigDecimal price = (BigDecimal) map.get("price");
        setXTDJ(price);
    }

    /**
     * A plan cached in the fhjh extra is shown at once; otherwise the two subscribers are run off
     * the main thread and their result is observed on it. bindRow runs synchronously after that,
     * so the async result can arrive after binding.
     */
    @Override
    public void load() {
        if (currentRow.getExtra("fhjh") != null) {
            showAgreement((ReturnPlan) currentRow.getExtra("fhjh"));
        } else {
            Observable.create(new ProductSubscriber(SaleRowView.this))
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new ShipmentSubscriber(SaleRowView.this));
        }
        bindRow(currentRow, rowIndex);
        loaded = true;
    }

    public SaleRowView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * RowIndex is stored in the row extras for showProductDialog. The model part of the name is
     * recoloured and shrunk to 0.8 from productName.length() to the end. For example, name "Tea"
     * and model "500g" style the range 3 to 8, which covers the space and the model. The row
     * number comes from the row's position in its table.
     */
    @Override
    public void bindItem(int index, Row row, boolean resubscribe) {
        rowIndex = index;
        currentRow = row;
        this.currentRow.extras.put("RowIndex", (Integer) index);
        this.deliveryId = this.currentRow.getUuid(this.currentRow.table.getFieldIndex("fhjhid"));
        this.productName = this.currentRow.getString(this.currentRow.table.getFieldIndex("productName"));
        this.productModel = this.currentRow.getString(this.currentRow.table.getFieldIndex("ProductModel"));
        String tvProductName = this.productName + " " + this.productModel;

        SpannableString spanProductName = new SpannableString(tvProductName);
        int colorProductModel = androidx.core.content.ContextCompat.getColor(getContext(), R.color.date_dialog_textColor);
        ForegroundColorSpan colorSpan = new ForegroundColorSpan(colorProductModel);
        spanProductName.setSpan(colorSpan, this.productName.length(), tvProductName.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        RelativeSizeSpan sizeSpan = new RelativeSizeSpan(0.8f);
        spanProductName.setSpan(sizeSpan, this.productName.length(), tvProductName.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        this.productNameView.setText(spanProductName);
        this.setRowNumber(this.currentRow.table.indexOfRow(this.currentRow));
        this.hideError();
        if (resubscribe == false) {
            this.load();
        } else {
            this.loaded = false;
        }
    }

    /**
     * The row stays detached until quantities are loaded, so setXSLX and setPriceLevel only change
     * fields meanwhile. rowNumber (from xsdwlx) is the unit lock used by updateEditableFields and
     * is separate from the displayed number set by setRowNumber.
     */
    public final void bindRow(Row row, int rowIndex) {
        this.row = null;
        setProduct(new ProductInfo(row.getUuid(row.table.getFieldIndex("productId"))));
        brandId = row.getUuid(row.table.getFieldIndex("BrandId"));
        produceDate = row.getString(row.table.getFieldIndex("ProduceDate"));
        bigUnitName = row.getString(row.table.getFieldIndex("ProductBigUnitName"));
        middleUnitName = row.getString(row.table.getFieldIndex("ZJLDW"));
        smallUnitName = row.getString(row.table.getFieldIndex("ProductSmallUnitName"));
        conversionRate = row.getDecimal(row.table.getFieldIndex("zjhsbl"), -1);
        productConvertRate = row.getDecimal(row.table.getFieldIndex("ProductConvertRate"), -1);
        viewType = row.getInt(row.table.getFieldIndex("mrxsdw"));
        rowNumber = row.getInt(row.table.getFieldIndex("xsdwlx"));
        productStatus = row.getInt(row.table.getFieldIndex("spsx"));
        String currentBigUnit = this.bigUnitName;
        String currentMiddleUnit = this.middleUnitName;
        String currentSmallUnit = this.smallUnitName;

        bigUnitView.setText(currentBigUnit);
        middleUnitView.setText(currentMiddleUnit);
        smallUnitView.setText(currentSmallUnit);

        // Uses INVISIBLE, not GONE, so the big-unit slot keeps its space when the big and small
        // unit names match.
        if (!currentBigUnit.equals(currentSmallUnit)) {
            bigUnitLayout.setVisibility(View.VISIBLE);
        } else {
            bigUnitLayout.setVisibility(View.INVISIBLE);
        }

        if (conversionRate.compareTo(BigDecimal.ZERO) > 0 && !currentMiddleUnit.equals("")) {
            middleUnitLayout.setVisibility(View.VISIBLE);
        } else {
            middleUnitLayout.setVisibility(View.GONE);
        }

        // For example, viewType 3 with rate 6 and a named middle unit gives mode 1, while viewType
        // 4 with the same data gives mode 2. A rate of zero or an empty middle name gives mode 1
        // for any viewType not caught by the first branch.
        if ((viewType == 1 && AppConfig.isBigPriceSales()) || viewType == 2) {
            quantityMode = 0;
        } else if ((viewType == 3 && conversionRate.compareTo(BigDecimal.ZERO) > 0 && !"".equals(currentMiddleUnit))
                || conversionRate.compareTo(BigDecimal.ZERO) <= 0 || currentMiddleUnit.equals("")) {
            quantityMode = 1;
        } else {
            quantityMode = 2;
        }

        loadQuantities(row);
        // A row whose rowid is 0 gets its producedate copied into dyyscrq.
        if (row.getInt(row.table.getFieldIndex("rowid")) == 0) {
            row.setValue(row.table.getFieldIndex("dyyscrq"), row.getValue(row.table.getFieldIndex("producedate")));
        }
        this.row = row;
        this.rowIndex = rowIndex;

        // For locked rows or rows already mirrored, the stored sale type is restored and the
        // queued message 2 is cancelled, so refreshPrice does not run for them; the label is
        // updated at once and message 5 restores the price level. Other rows get sale type 1204,
        // which setXSLX replaces with the first type if 1204 is absent.
        if (locked || row.getExtra("editrow") != null) {
            setXSLX(row.getInt(row.table.getFieldIndex("saleType")));
            uiHandler.removeMessages(2);
            updateSaleTypeLabel();
            priceLevel = row.getInt(row.table.getFieldIndex("jgjb"));
            uiHandler.sendEmptyMessage(5);
        } else {
            setXSLX(1204);
        }

        // Values are captured into locals before the executor task so the background lookup uses
        // this bind's data even if the view is rebound meanwhile.
        UUID finalProductId = getProduct().getDisplayId();
        DateUtils.parseDate(produceDate);
        BigDecimal finalProductConvertRate = row.getDecimal(row.table.getFieldIndex("ProductConvertRate"), -1);
        String finalProductBigUnitName = row.getString(row.table.getFieldIndex("ProductBigUnitName"));
        String finalProductZjldwName = row.getString(row.table.getFieldIndex("zjldw"));
        String finalProductSmallUnitName = row.getString(row.table.getFieldIndex("ProductSmallUnitName"));
        int finalZjhsbl = row.getInt(row.table.getFieldIndex("zjhsbl"));
        // The single-thread executor runs lookups in submit order, so the latest bind's stock text
        // is posted last as message 1.
        CurrentApplication.singleThreadExecutor.execute(() -> {
            String stockText = getStockText(tempId, finalProductId, finalProductConvertRate, finalProductBigUnitName,
                    finalProductZjldwName, finalProductSmallUnitName, finalZjhsbl);
            Handler h = uiHandler;
            h.sendMessage(h.obtainMessage(1, stockText));
        });

        loadProductImage(row, clearImage);
    }

    @Override
    public void setRowNumber(int rowNumber) {
        // Shows the position 1-based, so index 0 displays as "1".
        if (rowNumberView != null) {
            rowNumberView.setText(String.valueOf(rowNumber + 1));
        }
    }

    /**
     * A plus button counts only if its field is enabled or the view is not editing. It adds 1 to
     * that field's text (for example "2" becomes 3), checks it against the other two fields, and
     * writes and saves only if the check passes; newShopClick is notified either way. Minus
     * buttons skip the enabled test, stop when the saved count is zero, floor at 0 and save
     * without checking. Unknown ids return silently.
     */
    public void onQuantityClick(View view) {
        BigDecimal primary = ConvertUtils.toBigDecimalOrZero((Object) primaryQuantityEdit.getText().toString().trim());
        BigDecimal secondary = ConvertUtils.toBigDecimalOrZero((Object) secondaryQuantityEdit.getText().toString().trim());
        BigDecimal third = ConvertUtils.toBigDecimalOrZero((Object) thirdQuantityEdit.getText().toString().trim());
        if (view.getId() == primaryPlusButton.getId()) {
            if (primaryQuantityEdit.isEnabled() || !editing) {
                primaryQuantityEdit.clearFocus();
                BigDecimal number = ConvertUtils.toBigDecimalOrZero((Object) primaryQuantityEdit.getText().toString());
                number = number.add(BigDecimal.ONE);
                if (checkQuantities(number, secondary, third)) {
                    primaryQuantityEdit.setText(formatAmount(number));
                    UiHelper.focusEditText(primaryQuantityEdit, false);
                    saveQuantities();
                }
                if (newShopClick != null) {
                    newShopClick.onArrived(view);
                }
                return;
            }
        } else if (view.getId() == primaryMinusButton.getId()) {
            if (primaryQuantity.compareTo(BigDecimal.ZERO) == 0) {
                return;
            }
            primaryQuantityEdit.clearFocus();
            BigDecimal number = ConvertUtils.toBigDecimalOrZero((Object) primaryQuantityEdit.getText().toString());
            number = number.subtract(BigDecimal.ONE);
            if (number.compareTo(BigDecimal.ZERO) < 0) {
                number = BigDecimal.ZERO;
            }
            primaryQuantityEdit.setText(formatAmount(number));
            UiHelper.focusEditText(primaryQuantityEdit, false);
            saveQuantities();
            return;
        } else if (view.getId() == secondaryPlusButton.getId()) {
            if (secondaryQuantityEdit.isEnabled() || !editing) {
                secondaryQuantityEdit.clearFocus();
                BigDecimal number = ConvertUtils.toBigDecimalOrZero((Object) secondaryQuantityEdit.getText().toString());
                number = number.add(BigDecimal.ONE);
                if (checkQuantities(primary, number, third)) {
                    secondaryQuantityEdit.setText(formatAmount(number));
                    UiHelper.focusEditText(secondaryQuantityEdit, false);
                    saveQuantities();
                }
                if (newShopClick != null) {
                    newShopClick.onArrived(view);
                }
                return;
            }
        } else if (view.getId() == secondaryMinusButton.getId()) {
            if (secondaryQuantity.compareTo(BigDecimal.ZERO) == 0) {
                return;
            }
            secondaryQuantityEdit.clearFocus();
            BigDecimal number = ConvertUtils.toBigDecimalOrZero((Object) secondaryQuantityEdit.getText().toString());
            number = number.subtract(BigDecimal.ONE);
            if (number.compareTo(BigDecimal.ZERO) < 0) {
                number = BigDecimal.ZERO;
            }
            secondaryQuantityEdit.setText(formatAmount(number));
            UiHelper.focusEditText(secondaryQuantityEdit, false);
            saveQuantities();
            return;
        } else if (view.getId() == thirdPlusButton.getId()) {
            if (thirdQuantityEdit.isEnabled() || !editing) {
                thirdQuantityEdit.clearFocus();
                BigDecimal number = ConvertUtils.toBigDecimalOrZero((Object) thirdQuantityEdit.getText().toString());
                number = number.add(BigDecimal.ONE);
                if (checkQuantities(primary, secondary, number)) {
                    thirdQuantityEdit.setText(formatAmount(number));
                    UiHelper.focusEditText(thirdQuantityEdit, false);
                    saveQuantities();
                }
                if (newShopClick != null) {
                    newShopClick.onArrived(view);
                }
                return;
            }
        } else if (view.getId() == thirdMinusButton.getId()) {
            if (thirdQuantity.compareTo(BigDecimal.ZERO) == 0) {
                return;
            }
            thirdQuantityEdit.clearFocus();
            BigDecimal number = ConvertUtils.toBigDecimalOrZero((Object) thirdQuantityEdit.getText().toString());
            number = number.subtract(BigDecimal.ONE);
            if (number.compareTo(BigDecimal.ZERO) < 0) {
                number = BigDecimal.ZERO;
            }
            thirdQuantityEdit.setText(formatAmount(number));
            UiHelper.focusEditText(thirdQuantityEdit, false);
            saveQuantities();
            return;
        } else {
            return;
        }
        // Reached only when a plus button is pressed on a disabled field while editing.
        UiHelper.showToastRes(inputPanel, R.string.msg_ddw);
    }

    /**
     * Ignored while the row is detached. If the focused field fails validation, it reverts to the
     * last saved count. Otherwise the unit lock is recomputed and applied, and the row is saved
     * only if this field still has focus.
     */
    public void onPrimaryFocusLost() {
        if (this.row == null) {
            return;
        }
        if (primaryQuantityEdit.hasFocus() && !validateInput()) {
            primaryQuantityEdit.clearFocus();
            primaryQuantityEdit.setText(formatAmount(primaryQuantity));
            return;
        }
        rowNumber = getXSDWLX();
        updateEditableFields();
        if (primaryQuantityEdit.hasFocus()) {
            saveQuantities();
        }
    }

    public void onSecondaryFocusLost() {
        if (this.row == null) {
            return;
        }
        if (secondaryQuantityEdit.hasFocus() && !validateInput()) {
            secondaryQuantityEdit.clearFocus();
            secondaryQuantityEdit.setText(formatAmount(secondaryQuantity));
            return;
        }
        rowNumber = getXSDWLX();
        updateEditableFields();
        if (secondaryQuantityEdit.hasFocus()) {
            saveQuantities();
        }
    }

    public void onThirdFocusLost() {
        if (this.row == null) {
            return;
        }
        if (thirdQuantityEdit.hasFocus() && !validateInput()) {
            thirdQuantityEdit.clearFocus();
            thirdQuantityEdit.setText(formatAmount(thirdQuantity));
            return;
        }
        rowNumber = getXSDWLX();
        updateEditableFields();
        if (thirdQuantityEdit.hasFocus()) {
            saveQuantities();
        }
    }

    /**
     * Returns 0 (all fields enabled) unless the view is editing. When editing, the first field
     * holding a positive number, checked in the order primary, secondary, third, gives 1, 2 or 3.
     * For example, primary "0" and secondary "2" give 2, so only the secondary field stays
     * enabled.
     */
    private int getXSDWLX() {
        int mode = 0;
        if (editing) {
            if (ConvertUtils.toDouble(primaryQuantityEdit.getText().toString()) > 0) {
                mode = 1;
            } else if (ConvertUtils.toDouble(secondaryQuantityEdit.getText().toString()) > 0) {
                mode = 2;
            } else if (ConvertUtils.toInt(thirdQuantityEdit.getText().toString()) > 0) {
                mode = 3;
            }
        }
        return mode;
    }

    /**
     * With no sale types it sets a placeholder type 0, warns once unless an alert is already
     * showing, and sends no refresh. An id missing from the table falls back to the first row, and
     * that row's id is also written to the attached row. For example, 1204 absent with 1201 first
     * yields 1201 and a hidden label. A single message 2 is queued at the end.
     */
    private void setXSLX(int saleTypeID) {
        BigDecimal unitPrice;
        String saleTypeName;
        if (getXSLX().getRowCount() < 1) {
            saleType = new SaleType(0, "无销售类型", BigDecimal.ZERO);
            if (!UiHelper.isAlertShowing()) {
                UiHelper.showMessage(inputPanel, "未找到销售类型，请到后台【用户权限】对应【销售类型】重新保存后下载数据");
            }
            return;
        }
        ArrayList<Row> rows = (ArrayList<Row>) getXSLX().findRows("id", saleTypeID);
        if (rows.size() > 0) {
            unitPrice = rows.get(0).getDecimal(rows.get(0).table.getFieldIndex("jgb"), -1);
            saleTypeName = rows.get(0).getString(rows.get(0).table.getFieldIndex("mc"));
        } else {
            saleTypeID = getXSLX().getRow(0).getInt(getXSLX().getRow(0).table.getFieldIndex("id"));
            unitPrice = getXSLX().getRow(0).getDecimal(getXSLX().getRow(0).table.getFieldIndex("jgb"), -1);
            saleTypeName = getXSLX().getRow(0).getString(getXSLX().getRow(0).table.getFieldIndex("mc"));
        }
        saleType = new SaleType(saleTypeID, saleTypeName, unitPrice);

        if (this.row != null && this.row.getInt(this.row.table.getFieldIndex("saleType")) != saleTypeID) {
            this.row.setInt("saleType", saleTypeID);
        }

        uiHandler.removeMessages(2);
        uiHandler.sendEmptyMessage(2);
    }

    public final void updateSaleTypeLabel() {
        // Id 1201 hides the label but keeps its space.
        if (saleType.id == 1201) {
            saleTypeView.setText("");
            saleTypeView.setVisibility(View.INVISIBLE);
        } else {
            saleTypeView.setText(saleType.name);
            saleTypeView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public boolean isLoaded() {
        return loaded;
    }

    /**
     * Reads dsl, zsl and xsl into the saved counts and the three fields, then applies the current
     * unit lock; rowNumber must already be set, as bindRow does before calling this.
     */
    public final void loadQuantities(Row row) {
        primaryQuantity = row.getDecimal(row.table.getFieldIndex("dsl"), -1);
        secondaryQuantity = row.getDecimal(row.table.getFieldIndex("zsl"), -1);
        thirdQuantity = row.getDecimal(row.table.getFieldIndex("xsl"), -1);
        primaryQuantityEdit.setText(formatAmount(primaryQuantity));
        secondaryQuantityEdit.setText(formatAmount(secondaryQuantity));
        thirdQuantityEdit.setText(formatAmount(thirdQuantity));
        updateEditableFields();
    }

    /**
     * Nothing is stored when agreementView is null; a null plan is stored and nothing is drawn.
     * The text shows the remaining amount, then "= agreement - returned", where returned is
     * quantity minus remaining as ints (50 and 20 give 30). Only the remaining part is blue and
     * clickable, and LinkMovementMethod makes that click reach the span.
     */
    public final void showAgreement(ReturnPlan returnPlan) {
        if (agreementView == null) {
            return;
        }
        this.agreement = returnPlan;
        if (returnPlan == null) {
            return;
        }
        ProductInfo product = new ProductInfo(returnPlan.productId);
        agreementView.setText("协议：" + product.formatQuantity(returnPlan.quantity.intValue()));

        SpannableStringBuilder builder = new SpannableStringBuilder();
        String agreementValue = "剩余：" + product.formatQuantity(returnPlan.remainingQuantity.intValue());
        builder.append(agreementValue);
        builder.append(" \n\r= ");
        builder.append("协议：" + product.formatQuantity(returnPlan.quantity.intValue()));
        builder.append(" - ");
        builder.append("已返：" + product.formatQuantity(returnPlan.quantity.intValue() - returnPlan.remainingQuantity.intValue()));
        ClickableSpan clickSpan = new ClickableSpan() {
            @Override
            public void onClick(View view) {
                ProductInfo product = new ProductInfo(agreement.productId);
                String text;
                EditText editText;
                // Index 2 of the split fills the primary field, 1 the secondary and 0 the third. A
                // ratio of 1 puts the whole remainder in the third field. In editing mode only the
                // largest non-zero unit is filled, matching the one-unit lock; otherwise every
                // non-zero unit is filled and the small part is focused last.
                int[] values = product.splitQuantity(agreement.remainingQuantity.intValue());
                if (product.conversionRate.intValue() == 1) {
                    editText = thirdQuantityEdit;
                    text = "" + agreement.remainingQuantity;
                } else if (editing) {
                    if (values[2] > 0) {
                        editText = primaryQuantityEdit;
                        text = "" + values[2];
                    } else if (product.midUnitRatio > 0 && values[1] > 0) {
                        editText = secondaryQuantityEdit;
                        text = "" + values[1];
                    } else {
                        if (values[0] <= 0) {
                            return;
                        }
                        editText = thirdQuantityEdit;
                        text = "" + values[0];
                    }
                } else {
                    // 可以填不同单位的数量
                    if (values[2] > 0) {
                        primaryQuantityEdit.requestFocus();
                        primaryQuantityEdit.setText("" + values[2]);
                    }
                    if (product.midUnitRatio > 0 && values[1] > 0) {
                        secondaryQuantityEdit.requestFocus();
                        secondaryQuantityEdit.setText("" + values[1]);
                    }
                    if (values[0] <= 0) {
                        return;
                    }
                    editText = thirdQuantityEdit;
                    text = "" + values[0];
                }
                editText.requestFocus();
                editText.setText(text);
            }

            @Override
            public void updateDrawState(TextPaint paint) {
                paint.setUnderlineText(false);
            }

        };
        builder.setSpan(clickSpan, 0, agreementValue.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        builder.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.blue2)), 0, agreementValue.length(),
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        agreementView.setText(builder);
        agreementView.setMovementMethod(LinkMovementMethod.getInstance());
    }

    /**
     * Checks run in order, and each failure shows a toast and returns false. Sale types must
     * exist, each count must be at most Integer.MAX_VALUE, and a middle count needs a non-zero
     * conversionRate. When productStatus is 0, checkDate tests stock for the int total in small
     * units.
     */
    public boolean checkQuantities(BigDecimal primary, BigDecimal secondary, BigDecimal third) {
        if (!hasSaleTypes()) {
            return false;
        }
        BigDecimal maxQuantity = BigDecimal.valueOf(Integer.MAX_VALUE);
        if (primary.compareTo(maxQuantity) > 0 || secondary.compareTo(maxQuantity) > 0
                || third.compareTo(maxQuantity) > 0) {
            UiHelper.showToast("输入的数量过大，请重新输入！");
            return false;
        }
        if (primary.compareTo(BigDecimal.ZERO) > 0) {
            if (NumberUtils.toDouble(primary.multiply(productConvertRate)) > 0) {
                UiHelper.showToast("输入的大单位数量无法根据换算比率转换成小单位数量，请重新输入！");
                return false;
            }
        }
        if (secondary.compareTo(BigDecimal.ZERO) > 0) {
            if (conversionRate.compareTo(BigDecimal.ZERO) == 0) {
                UiHelper.showToast("中单位换算比率没有设置，无法输入中单位数量，请重新输入！");
                return false;
            }
            if (NumberUtils.toDouble(secondary.multiply(conversionRate)) > 0) {
                UiHelper.showToast("输入的中单位数量无法根据换算比率转换成小单位数量，请重新输入！");
                return false;
            }
        }
        if (productStatus == 0) {
            // 库存管理
            boolean success = checkDate(this.tempId, getProduct().productId, DateUtils.parseDate(produceDate),
                    secondary.multiply(this.conversionRate)
                            .add(primary.multiply(this.productConvertRate)).add(third).intValue(),
                    0, false);
            if (!success && productStatus == 0) {
                UiHelper.showToast("库存不足！");
                return false;
            }
        }
        return true;
    }

    /**
     * Reads the three fields untrimmed, with unparsable text counted as zero.
     */
    public boolean validateInput() {
        return checkQuantities(
                ConvertUtils.toBigDecimalOrZero((Object) primaryQuantityEdit.getText().toString()),
                ConvertUtils.toBigDecimalOrZero((Object) secondaryQuantityEdit.getText().toString()),
                ConvertUtils.toBigDecimalOrZero((Object) this.thirdQuantityEdit.getText().toString()));
    }

    /**
     * Reads saleTypeTable directly, so getXSLX must have run first; with no rows it shows the
     * setup message and returns false.
     */
    public final boolean hasSaleTypes() {
        if (saleTypeTable.getRowCount() > 0) {
            return true;
        }
        UiHelper.showMessage(inputPanel, "没有指定销售类型，无法完成销售。\n\n请到后台【资料】-【公共参数】-【销售类型】，为相应的销售单添加销售类型。\n\n添加完成之后终端进行数据下载。");
        return false;
    }

    /**
     * The early return skips the reset when the error is already hidden.
     */
    public final void hideError() {
        if (errorView.getVisibility() == View.GONE) {
            return;
        }
        errorView.setVisibility(View.GONE);
        errorView.setError(null);
        errorView.setText("");
    }

    public final void updateEditableFields() {
        // rowNumber 0 enables all three fields; 1, 2 or 3 enables only the primary, secondary or
        // third field.
        primaryQuantityEdit.setEnabled(rowNumber == 1 || rowNumber == 0);
        secondaryQuantityEdit.setEnabled(rowNumber == 2 || rowNumber == 0);
        thirdQuantityEdit.setEnabled(rowNumber == 3 || rowNumber == 0);
    }

    /**
     * Returns false only when there are no sale types; an over-plan total shows the error but is
     * still saved. The row must be attached, since it is written unconditionally. It stores the
     * total (2 big at 12, 0 middle, 3 small gives 27), resets Amount to "0.00", and writes DSL,
     * ZSL, XSL and the unit lock before syncing the sale table.
     */
    public final boolean saveQuantities() {
        if (!hasSaleTypes()) {
            return false;
        }
        BigDecimal number = ConvertUtils.toBigDecimalOrZero((Object) primaryQuantityEdit.getText().toString().trim());
        BigDecimal number2 = ConvertUtils.toBigDecimalOrZero((Object) secondaryQuantityEdit.getText().toString().trim());
        BigDecimal number3 = ConvertUtils.toBigDecimalOrZero((Object) thirdQuantityEdit.getText().toString().trim());
        BigDecimal total = number.multiply(productConvertRate);
        total = number2.multiply(conversionRate).add(total).add(number3);
        if (agreement != null && agreement.remainingQuantity.compareTo(total) < 0) {
            errorView.setVisibility(View.VISIBLE);
            errorView.setError("");
            errorView.setText("数量大于协议剩余数量。");
        } else {
            hideError();
        }
        primaryQuantity = number;
        secondaryQuantity = number2;
        thirdQuantity = number3;
        this.row.setDecimal("quantity", total);
        this.row.values[this.row.table.getFieldIndex("Amount")] = "0.00";
        this.row.setDecimal("DSL", primaryQuantity);
        this.row.setDecimal("ZSL", secondaryQuantity);
        this.row.setDecimal("XSL", thirdQuantity);
        this.row.setInt("XSDWLX", rowNumber);
        Table tableSales = getSaleTable();
        if (tableSales != null) {
            // An already-linked row gets the new values copied in. A total of zero or less unlinks
            // it instead: rowid becomes "0", the mirror row is removed from the sale table, the
            // extra is cleared and the adapter's deleteTempRecord is called.
            if (this.row.getExtra("editrow") != null) {

                Row oldRow = (Row) this.row.getExtra("editrow");
                copyProductFields(this.row, oldRow);
                if (this.row.getInt(this.row.table.getFieldIndex("quantity")) <= 0) {
                    this.row.values[this.row.table.getFieldIndex("rowid")] = "0";
                    tableSales.rows.remove(oldRow);
                    this.row.extras.put("editrow", null);

                    OrderDetailTempDao.OrderDetailTempMarker listener = getDataRowChangeListener();
                    Settlement tempSale = createSaleRecord(oldRow, getKhda(), mode);
                    ((SaleRowAdapter2) listener).deleteTempRecord(tempSale);
                } else {
                    OrderDetailTempDao.OrderDetailTempMarker listener = getDataRowChangeListener();
                    Settlement tempSale = createSaleRecord(oldRow, getKhda(), mode);
                    ((SaleRowAdapter2) listener).deleteTempItem(tempSale);
                }
            } else if (locked) {
                Row newRow = tableSales.newRow();
                int rowId = tableSales.getMaxLength("rowid") + 1;
                newRow.setInt("rowid", rowId);
                this.row.setInt("rowid", rowId);
                this.row.extras.put("editrow", newRow);
                copyProductFields(this.row, newRow);
                OrderDetailTempDao.OrderDetailTempMarker listener = getDataRowChangeListener();
                Settlement tempSale = createSaleRecord(newRow, getKhda(), mode);
                ((SaleRowAdapter2) listener).deleteTempItem(tempSale);
            } else {
                tableSales = getSaleTable();
                if (tableSales != null) {

                    int maxRows = AppConfig.getRowLimit();
                    // At the row limit the line is reset to empty: sale type 1204, blank
                    // quantities and amount, rowid 0 and an empty-GUID oldid. The row is detached
                    // while the edits are cleared so any focus handler that runs returns early,
                    // and it is then rebound.
                    if (tableSales.getRowCount() >= maxRows) {
                        UiHelper.showToast("单据明细最大允许" + maxRows
                                + "条，当前已大于录单上限，如需调整请到【系统设置-参数配置-单据明细最大条数】中进行设置");
                        Row row = this.row;
                        this.row = null;
                        row.setInt("saleType", 1204);
                        int i = row.table.getFieldIndex("DSL");
                        row.values[i] = "";
                        i = row.table.getFieldIndex("ZSL");
                        row.values[i] = "";
                        i = row.table.getFieldIndex("XSL");
                        row.values[i] = "";
                        i = row.table.getFieldIndex("RowId");
                        row.values[i] = "0";
                        i = row.table.getFieldIndex("quantity");
                        row.values[i] = "";
                        i = row.table.getFieldIndex("Amount");
                        row.values[i] = "";
                        String uuid = GuidHelper.emptyGuid().toString();
                        i = row.table.getFieldIndex("oldid");
                        row.values[i] = uuid;
                        primaryQuantityEdit.setText("");
                        thirdQuantityEdit.setText("");
                        secondaryQuantityEdit.setText("");
                        primaryQuantityEdit.clearFocus();
                        secondaryQuantityEdit.clearFocus();
                        thirdQuantityEdit.clearFocus();
                        primaryQuantityEdit.setEnabled(true);
                        thirdQuantityEdit.setEnabled(true);
                        secondaryQuantityEdit.setEnabled(true);
                        this.row = row;
                        bindRow(this.row, rowIndex);
                    } else {
                        // Both rows share the new rowid, one above getMaxLength("rowid"), so 7
                        // gives 8. The mirror row is added to the sale table and saved through
                        // saveTempItem.
                        Row newRow = tableSales.newRow();
                        int rowId = tableSales.getMaxLength("rowid") + 1;
                        newRow.setInt("rowid", rowId);
                        this.row.setInt("rowid", rowId);
                        this.row.setInt("ConsignmentType", mode);
                        this.row.setInt("XSLX", mode);
                        this.row.setInt("isNew", 1);
                        this.row.extras.put("editrow", newRow);
                        copyProductFields(this.row, newRow);
                        tableSales.addRow(newRow);
                        OrderDetailTempDao.OrderDetailTempMarker listener = getDataRowChangeListener();
                        Settlement tempSale = createSaleRecord(newRow, getKhda(), mode);
                        ((SaleRowAdapter2) listener).saveTempItem(tempSale);
                    }
                }
            }
        }
        // Runs for every saving branch, including the row-limit reset.
        sendPtcpUpdate();
        applyQuantityStyle(rowNumberView, this.row);
        return true;
    }

    /** First-commit name of onQuantityClick (ProductQuantityEditItem calls it so). */
    public void onQuantityButtonClick(View v) {
        // The view is passed straight through; onQuantityClick matches its id, so any other view
        // does nothing.
        onQuantityClick(v);
    }
}
