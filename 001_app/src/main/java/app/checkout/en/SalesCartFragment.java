package app.checkout.en;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.ixrilor.android.control.BackButton;
import com.ixrilor.android.control.DelayBindRecyclerView;
import com.ixrilor.android.control.EditTextDelayOnChanged;
import com.ixrilor.android.control.StatisticsQuantityView;
import com.ixrilor.fenxiao.R;
import com.ixrilor.fenxiao.application.CurrentApplication;

import app.dialog.BaseFragment;
import app.data.ColumnType;
import app.data.Field2;
import app.data.Row;
import app.data.ResultSet;
import app.data.Table;
import app.net.Settings2;
import app.util.bind.ValueHelper;
import app.util2.UiHelper;
import app.util2.DbUtils;
import app.util2.DateUtils;
import app.util2.ConvertUtils;
import app.util2.GuidHelper;
import app.util2.DesUtils;
import app.util2.FlyAnimator;
import app.adapter.ProductCategoryAdapter;
import app.adapter.ProductAdapter2;
import app.adapter.SaleProductAdapter;
import app.sales.ReturnPlan;
import app.sales.SearchHistory;
import app.sales.Customer;
import app.sales.BrandInfo;
import app.sales.SalesBillDraft;
import app.sales.Agreement;
import app.sales.SalesDetail2;
import app.sales.ProductCategory;
import app.sales.GiftUnit;
import app.sales.CustomerStock;
import app.sales.query.SalesQueries;
import app.sales.query.SalesRepository;
import app.sales.query.CheckoutTempDao;
import app.sales.query.ArchiveDownloader;
import app.ui.dialog.ChooseCxDialog;
import app.ui.dialog.PriceTypeDialog;
import app.ui.dialog.ThreeButtonDialog;
import app.ui.dialog.ConfirmDialog;
import app.config.UserSession;
import app.config.SaleType2;
import app.config.AppConfig;
import app.config.ProductInfo;
import app.config.PromotionItem;
import app.config.ResultChecker;
import app.config.DeliveryMode;
import app.ui.list.SaleItemView2;
import app.ui.list.BadgeView;
import app.ui.list.HotKeyView;

import java.lang.ref.WeakReference;
import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;
import io.reactivex.Observable;
import io.reactivex.schedulers.Schedulers;
import io.reactivex.android.schedulers.AndroidSchedulers;
import androidx.fragment.app.FragmentManager;
import com.google.gson.JsonObject;
import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

/**
 * Cart screen holding five bill tables in cartData, indexed by tabIndex. Tables 0 and 1 take bill
 * lines with ConsignmentType 0 and 1. showSubmitConfirm passes tables 0 to 4 on as Consignment,
 * Handle, Also, Exchange and BackStock. submit() checks the tables built by clone() and reports
 * through CartHandler messages.
 */
public class SalesCartFragment extends BaseFragment {
    public ProductAdapter2 promoAdapter;//促销商品适配器
    public SaleProductAdapter detailAdapter;//商品明细列表适配器
    public RelativeLayout noPermissionLayout;//无权限的主视图
    public TextView noPermissionText;//无权限的提示文字
    public ImageButton clearButton;
    public TextView clearText;
    // 当前促销计划信息区域
    public LinearLayout planInfoLayout;
    public TextView planNameText;
    public TextView planDateText;
    public ImageView cartImage;
    public ConstraintLayout searchHistoryLayout;
    public ImageView searchIcon;
    public EditTextDelayOnChanged searchEdit;
    public ImageView searchClearIcon;
    public HotKeyView searchHistoryView;
    public ConstraintLayout rootLayout;
    public StatisticsQuantityView planReturnStat;
    public StatisticsQuantityView returnStat;
    public StatisticsQuantityView saleAmountStat;
    public BadgeView cartBadge;
    public FragmentManager childManager;
    public BackButton backButton;
    // 分类选项卡
    public RadioGroup tabGroup;
    public Button saveButton;
    public Button returnButton;
    public Button holdButton;
    public EditText barcodeInput;
    public Button cancelButton;
    public Button checkoutButton;
    public Button printButton;
    public StatisticsQuantityView quantityStat;
    public Table sourceTable;
    public TextView amountText;
    public Button payButton;
    public ListView categoryList;//商品类别列表
    public DelayBindRecyclerView recyclerView;//商品明细列表
    public boolean hasPriceBelowMin;
    public ImageView cartIcon;
    public boolean hasPriceAboveMax;
    public RelativeLayout contentLayout;//有权限是的主视图
    public RelativeLayout sideLayout;
    public FrameLayout popupContainer;
    public ProductCategoryAdapter categoryAdapter;//商品类别适配器
    public final String TAG = SalesCartFragment.class.getSimpleName();
    /**
     * Must hold five tables: updateTotals, showCartSummary and the submit checks read indexes 0 to
     * 4 directly.
     */
    public ResultSet cartData = new ResultSet();
    //当前选中的Tab序号
    public int tabIndex = 0;
    //当前选中的类别ID
    public UUID categoryId = GuidHelper.emptyGuid();
    /**
     * Together with categoryId, this decides what refreshList loads. Under uuidAlpha it is the
     * chosen promotion; under other categories it is the chosen second-level item id.
     */
    public UUID promotionId = GuidHelper.emptyGuid();
    //当前所选类别的索引
    public int selectedPosition = -1;
    /**
     * Set only when the selected item is uuidKeySix, from its qtbm column. refreshList parses it
     * as the single day to query.
     */
    public String dateText = null;
    public UUID warehouseId = GuidHelper.emptyGuid();
    /**
     * One badge per cart table. updateTotals indexes 0 to 4, so all five must be assigned before
     * it runs.
     */
    public BadgeView[] tabBadges = new BadgeView[5];//选项卡标签
    public boolean singleUnitSale = false;
    //当前的客户
    public Customer customer = null;
    public List<UUID> extraList = null;
    public UUID sortId = GuidHelper.empty();
    public String note = "";
    //选项卡对应的单据类型
    public int[] tabTypeCodes = {303, 317, 309, 312, 304};
    public UUID depotId = GuidHelper.empty();
    public Bitmap emptyBitmap = null;
    /**
     * Read once when the fragment is created; later changes to UserSession.batchSaleEnabled are
     * not seen.
     */
    public boolean isBatchMode = UserSession.batchSaleEnabled;
    /**
     * CartHandler holds the fragment through a WeakReference, so queued messages do not keep a
     * closed screen alive.
     */
    public Handler handler = new CartHandler(this);
    public SalesBillDraft pageSession = new SalesBillDraft();
    public String searchPrefix = "";
    public boolean isImporting = false;
    public boolean isSubmitting = false;
    /**
     * Guard for showSubmitConfirm. It is non-zero only while a call is inside that method.
     */
    public int reentryCount = 0;
    public GiftUnit giftUnit = null;
    //动画处理
    public FlyAnimator popupHelper = null;
    /**
     * The animator is made on the first arrival, not at construction, because it needs activity,
     * rootLayout and cartIcon; those must be set before any item flies to the cart.
     */
    public FlyAnimator.ArrivalListener touchListener = new FlyAnimator.ArrivalListener() {
        @Override
        public void onArrived(View anchor) {
            SalesCartFragment fragment = SalesCartFragment.this;
            if (fragment.popupHelper == null) {
                fragment.popupHelper = new FlyAnimator(fragment.activity, fragment.rootLayout, fragment.cartIcon);
            }
            SalesCartFragment.this.popupHelper.animateToTarget(anchor);
        }
    };

    /**
     * Permission row for the current user. Field1 to Field4 gate tabs 0 to 3 and Field5 gates tab
     * 4. A null row means no restriction (see onTabChanged and hasReturnPermission).
     */
    public static Row findPermissionRecord() {
        return SalesQueries.fetchUserCdPermission(UserSession.userId, UUID.fromString("C069A3CC-4DE2-4F5F-BA2B-7B3AC5261764"));
    }

    /**
     * Handles message 9. The bundle's type is the table index of the failing line, so the radio is
     * moved to that tab and the cart view shown, putting the line in front of the user.
     * isSubmitting is released here.
     */
    public static void handleResultMessage(SalesCartFragment frag, Message msg) {
        UiHelper.dismissProgress();
        Bundle b_2 = msg.getData();
        int type = b_2.getInt("type");
        if (d.t.JsonUtil.getCheckedIndex(frag.tabGroup) != type) {
            d.t.JsonUtil.checkRadio(frag.tabGroup, type);
        }
        frag.switchToCart();
        frag.isSubmitting = false;
        UiHelper.showMessage(frag.activity, b_2.getString("message"));
    }

    /**
     * 校验购物车并提交
     */
    public void submit() {
        // Both flags are reset on each run. The table 0 price checks set them, and
        // showSubmitWarning reads them before the final confirm.
        hasPriceBelowMin = false;
        hasPriceAboveMax = false;
        ResultSet cart = new ResultSet();
        // cartData tables are sorted by RowId in place and then cloned into cart. Every removal
        // and field rewrite below goes through cart.
        for (int i = 0; i < cartData.getTableCount(); i++) {
            cartData.getTable(i).sort(new Field2[]{new Field2("RowId", ColumnType.Int)});
            cart.addTable(cartData.getTable(i).clone());
        }
        // Table 1 lines need a salesman warehouse. An emptyGuid salesmanId, or one without a bound
        // warehouse, stops the submit with message 0, which also re-enables payButton.
        if (cart.getTable(1).getRowCount() > 0) {
            if (UserSession.salesmanId.equals(GuidHelper.emptyGuid())) {
                // Message 0 needs obj set, because the handler calls toString on it.
                Message message = handler.obtainMessage();
                message.what = 0;
                message.obj = "\u60a8\u6709\u505a\u7684\u5904\u7406\u9500\u552e\u4f46\u60a8\u5e76\u6ca1\u6709\u5f00\u542f\u865a\u62df\u5e93\uff0c\u8bf7\u53d6\u6d88\u5904\u7406\u5355\u636e\u7684\u4ea7\u54c1\u4e4b\u540e\u518d\u63d0\u4ea4\uff01";
                message.sendToTarget();
                return;
            }
            if (!SalesRepository.isWarehouseBound(UserSession.salesmanId)) {
                Message message = handler.obtainMessage();
                message.what = 0;
                message.obj = "\u6ca1\u6709\u5904\u7406\u4ed3\u5e93\u7684\u4f7f\u7528\u6743\u9650\uff0c\u4e0d\u80fd\u8fdb\u884c\u5904\u7406\u9500\u552e\uff01\u8bf7\u53d6\u6d88\u5904\u7406\u5355\u636e\u7684\u4ea7\u54c1\u4e4b\u540e\u518d\u63d0\u4ea4\uff01";
                message.sendToTarget();
                return;
            }
        }
        if (cart.getTable(0).getRowCount() > 0) {
            // 组合促销的数量必须满足倍数要求
            List<UUID> promotionIds = new ArrayList<>();
            // Collects each distinct promotion that appears with PromotionGroup 0. Rows whose
            // PromotionID is emptyGuid are left out.
            for (Row row : cart.getTable(0).rows) {
                UUID promoId = row.getUuid(row.table.getFieldIndex("PromotionID"));
                if (!promoId.equals(GuidHelper.emptyGuid()) && row.getInt(row.table.getFieldIndex("PromotionGroup")) == 0
                        && !promotionIds.contains(promoId)) {
                    promotionIds.add(promoId);
                }
            }
            for (UUID promoId : promotionIds) {
                PromotionItem promotion = new PromotionItem();
                promotion.loadMainItem(promoId);
                boolean satisfied;
                // When the promotion has neither quantity set, any total passes. Otherwise the
                // summed DSL plus XSL of its rows, leaving out SaleType 1202, must divide evenly
                // by orderedQuantity when that is positive, else by soldQuantity. Example:
                // orderedQuantity 6 with DSL total 4 and XSL total 6 gives 10, remainder 4, and
                // message 1 stops the submit.
                if (promotion.orderedQuantity.intValue() != 0 || promotion.soldQuantity.intValue() != 0) {
                    int bigTotal = 0;
                    int smallTotal = 0;
                    for (Row row : cart.getTable(0).rows) {
                        if (row.getUuid(row.table.getFieldIndex("PromotionID")).compareTo(promoId) == 0
                                && row.getInt(row.table.getFieldIndex("SaleType")) != 1202) {
                            bigTotal = row.getInt(row.table.getFieldIndex("DSL")) + bigTotal;
                            smallTotal = row.getInt(row.table.getFieldIndex("XSL")) + smallTotal;
                        }
                    }
                    int total = bigTotal + smallTotal;
                    if (promotion.orderedQuantity.intValue() > 0
                            ? total % promotion.orderedQuantity.intValue() != 0
                            : total % promotion.soldQuantity.intValue() != 0) {
                        satisfied = false;
                    } else {
                        satisfied = true;
                    }
                } else {
                    satisfied = true;
                }
                if (!satisfied) {
                    handler.sendEmptyMessage(1);
                    return;
                }
            }
        }
        // Template with table 0's columns for return-plan lines that carry an amount but zero
        // quantity. Such lines are taken out of the bill tables below and checked separately.
        Table planTable = cart.getTable(0).clone();
        planTable.rows.clear();
        planTable.rows.clear();
        for (Table table : cart.tables) {
            Iterator<Row> iterator = table.rows.iterator();
            while (iterator.hasNext()) {
                Row row = iterator.next();
                // A zero-quantity row is removed from its table. When it has a fhjhid and fhlx 1,
                // it is first copied into planTable, since such a line carries an amount rather
                // than a quantity.
                if (row.getDecimal(row.table.getFieldIndex("quantity"), -1).compareTo(BigDecimal.ZERO) == 0) {
                    if (!row.getUuid(row.table.getFieldIndex("fhjhid")).equals(GuidHelper.emptyGuid())
                            && row.getInt(row.table.getFieldIndex("fhlx")) == 1) {
                        planTable.addRow(planTable.copyRow(row));
                    }
                    iterator.remove();
                    continue;
                }
                // SaleType 1201 lines must have a nonzero amount; the first one found stops the
                // submit.
                if (row.getInt(row.table.getFieldIndex("SaleType")) == 1201
                        && row.getDecimal(row.table.getFieldIndex("amount"), 2).compareTo(BigDecimal.ZERO) == 0) {
                    UiHelper.showMessage(getActivity(), row.getString(row.table.getFieldIndex("productName"))
                            + "\uff0c\u6b63\u5e38\u9500\u552e\uff0c\u91d1\u989d\u4e0d\u80fd\u4e3a0\u3002");
                    handler.sendEmptyMessage(3);
                    return;
                }
            }
        }
        int tableCount = cart.getTableCount();
        int validRows = 0;
        for (int type = 0; type < tableCount; type++) {
            for (Row row : cart.getTable(type).rows) {
                // With singleUnitSale on, a line without a promotion may have only one of dsl, zsl
                // and xsl positive. Example: dsl 1 with xsl 3 stops the submit with message 9
                // pointing at that line.
                int hasBig = row.getDouble(row.table.getFieldIndex("dsl"), -1) > 0.0 ? 1 : 0;
                int hasMid = row.getDouble(row.table.getFieldIndex("zsl"), -1) > 0.0 ? 1 : 0;
                int hasSmall = row.getDouble(row.table.getFieldIndex("xsl"), -1) > 0.0 ? 1 : 0;
                if (singleUnitSale && hasBig + hasMid + hasSmall > 1
                        && row.getUuid(row.table.getFieldIndex("promotionId")).compareTo(GuidHelper.emptyGuid()) == 0) {
                    Message message = handler.obtainMessage();
                    Bundle bundle = new Bundle();
                    bundle.putInt("type", type);
                    bundle.putInt("rowid", row.getInt(row.table.getFieldIndex("rowid")));
                    bundle.putString("message", "\u5f00\u542f\u4e86\u5355\u5355\u4f4d\u9500\u552e\uff0c\u4ea7\u54c1 "
                            + row.getString(row.table.getFieldIndex("productName"))
                            + " \u5305\u542b\u591a\u4e2a\u5355\u4f4d\uff0c\u8bf7\u4fee\u6539\u540e\u91cd\u65b0\u63d0\u4ea4");
                    message.setData(bundle);
                    message.what = 9;
                    handler.sendMessage(message);
                    return;
                }
                BigDecimal price = row.getDecimal(row.table.getFieldIndex("price"), -1);
                int saleType = row.getInt(row.table.getFieldIndex("saletype"));
                // A zero priceFactor for the line's saletype turns off both the zero-price check
                // and the amount check below.
                BigDecimal priceFactor = SalesQueries.queryMasterPrice(saleType);
                BigDecimal quantity = row.getDecimal(row.table.getFieldIndex("quantity"), -1);
                BigDecimal amount = row.getDecimal(row.table.getFieldIndex("amount"), -1);
                // The amount must equal price × quantity rounded half-up to 2 places. Example:
                // price 3.335 and quantity 3 give 10.005, so the expected amount is 10.01 and an
                // entered 10.00 is refused.
                BigDecimal expectedAmount = price.multiply(quantity).setScale(2, BigDecimal.ROUND_HALF_UP);
                Message message = handler.obtainMessage();
                Bundle bundle = new Bundle();
                bundle.putInt("rowid", row.getInt(row.table.getFieldIndex("rowid")));
                bundle.putInt("type", type);
                message.what = 9;
                String error = null;
                if (price.compareTo(BigDecimal.ZERO) == 0 && priceFactor.compareTo(BigDecimal.ZERO) != 0
                        && quantity.compareTo(BigDecimal.ZERO) > 0) {
                    error = "\u4ea7\u54c1\u3010" + row.getString(row.table.getFieldIndex("productname"))
                            + "\u3011\u7684\u5355\u4ef7\u4e3a0\uff0c\u4e0d\u5141\u8bb8\u6b63\u5e38\u9500\u552e!";
                } else if (priceFactor.compareTo(BigDecimal.ZERO) != 0 && amount.compareTo(expectedAmount) != 0
                        && quantity.compareTo(BigDecimal.ZERO) > 0) {
                    error = "\u4ea7\u54c1\u3010" + row.getString(row.table.getFieldIndex("productname"))
                            + "\u3011\u7684\u91d1\u989d\u4e3a\u3010" + amount.toPlainString()
                            + "\u3011\u4e0d\u6b63\u786e\uff0c\u4e0d\u5141\u8bb8\u9500\u552e\uff0c\u8bf7\u91cd\u65b0\u8f93\u5165\u6b63\u786e\u7684\u91d1\u989d\u518d\u63d0\u4ea4!";
                } else if (price.compareTo(BigDecimal.ZERO) != 0 && (saleType == SaleType2.ZP.code
                        || saleType == SaleType2.FL.code || saleType == SaleType2.CLF.code
                        || saleType == SaleType2.DJ.code || saleType == SaleType2.DFCL.code
                        || saleType == SaleType2.ZX.code || saleType == SaleType2.PC.code
                        || saleType == SaleType2.SY.code)) {
                    // Sale types ZP, FL, CLF, DJ, DFCL, ZX, PC and SY must carry a zero price.
                    error = "\u4ea7\u54c1\u3010" + row.getString(row.table.getFieldIndex("productName"))
                            + "\u3011\u975e\u6b63\u5e38\u9500\u552e\uff0c\u5355\u4ef7\u5fc5\u987b\u4e3a\u96f6!";
                }
                // Only the first of the three errors is reported, and the submit stops at the
                // first failing line.
                if (error != null) {
                    bundle.putString("message", error);
                    message.setData(bundle);
                    message.sendToTarget();
                    return;
                }
                // 最低售价、最高售价校验
                boolean priceOk;
                // Price limits apply only to lines whose fhjhid is emptyGuid and whose spsx is 0.
                // Plan lines and other spsx values always pass.
                if (row.getUuid(row.table.getFieldIndex("fhjhid")).equals(GuidHelper.emptyGuid())
                        && row.getInt(row.table.getFieldIndex("spsx")) == 0) {
                    BigDecimal salePrice = row.getDecimal(row.table.getFieldIndex("price"), -1);
                    if (type == 0) {
                        if (!row.getUuid(row.table.getFieldIndex("promotionId")).equals(GuidHelper.emptyGuid())) {
                            new PromotionItem().loadMainItem(row.getUuid(row.table.getFieldIndex("promotionID")));
                        }
                        // SFXSNXGJG decides whether table 0 limits apply. Value 1 checks them, 2
                        // skips them, and any other value checks them only when
                        // UserSession.limitPriceByDefault is set. Lines with quantity 0 or less
                        // are never limited.
                        int innerPriceFlag = row.getInt(row.table.getFieldIndex("SFXSNXGJG"));
                        if ((innerPriceFlag != 1 ? innerPriceFlag != 2 ? !UserSession.limitPriceByDefault : true : false)
                                || row.getInt(row.table.getFieldIndex("quantity")) <= 0) {
                            priceOk = true;
                        } else {
                            BigDecimal minPrice = row.getDecimal(row.table.getFieldIndex("zdsj"), -1);
                            BigDecimal maxPrice = row.getDecimal(row.table.getFieldIndex("zgsj"), -1);
                            // Limits bind only for jgjb 1, 3 or 7. A price below zdsj is blocked
                            // unless UserSession.isSaleAllowed(), which instead sets
                            // hasPriceBelowMin. A price above a positive zgsj is blocked unless
                            // UserSession.isMonthlyCollectionAllowed(), which sets
                            // hasPriceAboveMax. A zgsj of 0 or less means no upper limit.
                            if (salePrice.compareTo(minPrice) >= 0 || row.getInt(row.table.getFieldIndex("jgjb")) != 1
                                    && row.getInt(row.table.getFieldIndex("jgjb")) != 3 && row.getInt(row.table.getFieldIndex("jgjb")) != 7) {
                                if (maxPrice.compareTo(BigDecimal.ZERO) > 0 && salePrice.compareTo(maxPrice) > 0
                                        && (row.getInt(row.table.getFieldIndex("jgjb")) == 1 || row.getInt(row.table.getFieldIndex("jgjb")) == 3
                                        || row.getInt(row.table.getFieldIndex("jgjb")) == 7)) {
                                    if (!UserSession.isMonthlyCollectionAllowed()) {
                                        sendPriceLimitMessage(row, 1, type);
                                        priceOk = false;
                                    } else {
                                        hasPriceAboveMax = true;
                                        priceOk = true;
                                    }
                                } else {
                                    priceOk = true;
                                }
                            } else if (UserSession.isSaleAllowed()) {
                                hasPriceBelowMin = true;
                                priceOk = true;
                            } else {
                                sendPriceLimitMessage(row, 0, type);
                                priceOk = false;
                            }
                        }
                    } else if (type == 1) {
                        // Table 1 uses clzdsj and clzgsj with the same jgjb rule but no session
                        // override, so an out-of-range price always blocks.
                        BigDecimal handleMaxPrice = row.getDecimal(row.table.getFieldIndex("clzgsj"), -1);
                        if (salePrice.compareTo(row.getDecimal(row.table.getFieldIndex("clzdsj"), -1)) < 0
                                && (row.getInt(row.table.getFieldIndex("jgjb")) == 1 || row.getInt(row.table.getFieldIndex("jgjb")) == 3
                                || row.getInt(row.table.getFieldIndex("jgjb")) == 7)) {
                            sendPriceLimitMessage(row, 0, type);
                            priceOk = false;
                        } else if (handleMaxPrice.compareTo(BigDecimal.ZERO) > 0 && salePrice.compareTo(handleMaxPrice) > 0
                                && (row.getInt(row.table.getFieldIndex("jgjb")) == 1 || row.getInt(row.table.getFieldIndex("jgjb")) == 3
                                || row.getInt(row.table.getFieldIndex("jgjb")) == 7)) {
                            sendPriceLimitMessage(row, 1, type);
                            priceOk = false;
                        } else {
                            priceOk = true;
                        }
                    } else {
                        // Tables 2 to 4 have no price limits.
                        priceOk = true;
                    }
                } else {
                    priceOk = true;
                }
                if (!priceOk) {
                    return;
                }
                // Table 0 lines are checked against their return plan here. Zero-quantity plan
                // lines were moved to planTable and are checked in the loop after this one.
                if (type == 0 && !checkReturnPlan(row)) {
                    return;
                }
                // Only lines with nonzero Quantity are prepared for upload and counted in
                // validRows.
                if (row.getDecimal(row.table.getFieldIndex("Quantity"), -1).compareTo(BigDecimal.ZERO) != 0) {
                    // Table 2 keeps its XSQuantity as loaded; the other tables rewrite it as
                    // three-unit text.
                    if (type != 2) {
                        String quantityText = SalesQueries.formatQuantityThreeUnits(row.getInt(row.table.getFieldIndex("Quantity")),
                                row.getInt(row.table.getFieldIndex("ProductConvertRate")), row.getInt(row.table.getFieldIndex("zjhsbl")),
                                row.getString(row.table.getFieldIndex("productBigUnitName")), row.getString(row.table.getFieldIndex("zjldw")),
                                row.getString(row.table.getFieldIndex("productSmallUnitName")));
                        row.values[row.table.getFieldIndex("XSQuantity")] = quantityText;
                    }
                    // When stock display is on and barcode holds nothing but commas, barcode and
                    // zjtm are filled from the first product detail row, if there is one.
                    if (AppConfig.isDisplayStock() && row.getString(row.table.getFieldIndex("barcode")).replaceAll(",", "").isEmpty()) {
                        Table barcodes = SalesQueries.getProductDetail(row.getUuid("ProductID"));
                        if (barcodes.getRowCount() > 0) {
                            row.setValue("barcode", barcodes.getRow(0).getString("tm"));
                            row.setValue("zjtm", barcodes.getRow(0).getString("zjtm"));
                        }
                    }
                    String saleTypeName;
                    // A SaleType above 1200 puts its system remark in brackets in front of
                    // ProductNameold. Otherwise a promotion prefix or the bare name is used.
                    if (row.getInt(row.table.getFieldIndex("SaleType")) > 1200) {
                        saleTypeName = SalesQueries.getSystemRemark(row.getInt(row.table.getFieldIndex("SaleType")));
                    } else {
                        saleTypeName = "";
                    }
                    // Text from the first "--" on is dropped, because the tab 2 lists append the
                    // remaining quantity after "--". Example: "Tea--..." becomes "Tea".
                    String baseName = row.getString(row.table.getFieldIndex("ProductName")).split("--", -1)[0];
                    String oldName;
                    if (saleTypeName.isEmpty()) {
                        if (row.getUuid("PromotionID").compareTo(GuidHelper.emptyGuid()) != 0) {
                            PromotionItem promotion = new PromotionItem();
                            promotion.loadMainItem(row.getUuid("promotionId"));
                            // getSaleType() 1 and other values get different bracketed prefixes.
                            // Only the second kind has its unit quantities rebuilt below.
                            if (promotion.getSaleType() == 1) {
                                oldName = "" + "(\u7ec4\u4fc3)" + baseName;
                            } else {
                                oldName = "" + "(\u666e\u4fc3)" + baseName;
                                String smallQuantity;
                                // A nonzero xsdwlx puts the whole Quantity into one unit: 1 gives
                                // DSL = Quantity/ProductConvertRate, 2 gives ZSL =
                                // Quantity/zjhsbl, and 3 gives XSL = Quantity, with the other
                                // fields 0. Example: Quantity 48, ProductConvertRate 24 and xsdwlx
                                // 1 give DSL 2.00000000.
                                if (row.getInt("xsdwlx") != 0) {
                                    row.setValue("DSL",
                                            row.getInt("xsdwlx") == 1
                                            ? row.getDecimal("Quantity").divide(row.getDecimal("ProductConvertRate"), 8, BigDecimal.ROUND_HALF_UP).toPlainString()
                                            : "0");
                                    row.setValue("ZSL",
                                            row.getInt("xsdwlx") == 2
                                            ? row.getDecimal("Quantity").divide(row.getDecimal("zjhsbl"), 8, BigDecimal.ROUND_HALF_UP).toPlainString() : "0");
                                    if (row.getInt("xsdwlx") != 3) {
                                        smallQuantity = "0";
                                    } else {
                                        smallQuantity = row.getDecimal("Quantity") + "";
                                    }
                                } else {
                                    // xsdwlx 0 splits Quantity greedily. Example: Quantity 59,
                                    // ProductConvertRate 24 and zjhsbl 6 give DSL 2, ZSL 1 and XSL
                                    // 5. A zjhsbl of 0 leaves ZSL at 0 and the whole rest in XSL.
                                    int big = row.getInt("Quantity") / row.getInt("ProductConvertRate");
                                    int mid;
                                    if (row.getInt("zjhsbl") == 0) {
                                        mid = 0;
                                    } else {
                                        mid = (row.getInt("Quantity") - row.getInt("ProductConvertRate") * big) / row.getInt("zjhsbl");
                                    }
                                    int small = row.getInt("Quantity") - row.getInt("ProductConvertRate") * big - row.getInt("zjhsbl") * mid;
                                    row.setValue("DSL", "" + big);
                                    row.setValue("ZSL", "" + mid);
                                    smallQuantity = small + "";
                                }
                                row.setValue("XSL", smallQuantity);
                            }
                        } else {
                            oldName = "" + baseName;
                        }
                    } else {
                        oldName = "" + "(" + saleTypeName + ")" + baseName;
                    }
                    row.setValue("ProductNameold", oldName);
                    validRows++;
                }
            }
        }
        // Each amount-only plan line must pass checkReturnPlan. Those with zero amount are then
        // dropped, and the rest count toward validRows.
        Iterator<Row> planIterator = planTable.rows.iterator();
        while (planIterator.hasNext()) {
            Row row = planIterator.next();
            if (!checkReturnPlan(row)) {
                return;
            }
            if (row.getDecimal(row.table.getFieldIndex("amount"), -1).compareTo(BigDecimal.ZERO) == 0) {
                planIterator.remove();
                continue;
            }
            validRows++;
        }
        // Stock is checked only outside salesman mode, and only for tables 0 to 3.
        if (!UserSession.isSalesmanMode) {
            // 库存校验
            for (int type = 0; type < 5; type++) {
                if (type != 4) {
                    Table table = cart.getTable(type);
                    UUID warehouse = getWarehouseId(type);
                    for (Row row : table.rows) {
                        // Lines with nonzero spsx are not stock-checked.
                        if (row.getInt(row.table.getFieldIndex("spsx")) != 0) {
                            continue;
                        }
                        ProductInfo product = new ProductInfo(row.getUuid(row.table.getFieldIndex("productId")));
                        int stock;
                        // Batch mode checks the balance for the line's ProduceDate, but only for
                        // lines without a promotion and a plan. All other lines use the total
                        // on-hand stock.
                        if (isBatchMode && (row.getUuid(row.table.getFieldIndex("PromotionID")).compareTo(GuidHelper.emptyGuid()) == 0
                                && row.getUuid(row.table.getFieldIndex("fhjhid")).compareTo(GuidHelper.emptyGuid()) == 0)) {
                            stock = SalesQueries.getStockBalance(product.getDisplayId(), warehouse, row.getDate(row.table.getFieldIndex("ProduceDate")));
                        } else {
                            stock = SalesQueries.getStockOnHand(product.getDisplayId(), warehouse);
                        }
                        // Sums the quantity of every line in tables 0 to 3 that draws on the same
                        // warehouse, including this line. A line counts when it has the same
                        // product, or the zcpId under the deliveryType 2203 rule, and in batch
                        // mode the same ProduceDate. Example: stock 10 with 6 in table 0 and 5 in
                        // table 3 sums to 11, so the submit stops.
                        int soldQuantity = 0;
                        for (int other = 0; other < 5; other++) {
                            if (other != 4 && warehouse.equals(getWarehouseId(other))) {
                                for (Row otherRow : cart.getTable(other).rows) {
                                    UUID otherProductId = otherRow.getUuid(otherRow.table.getFieldIndex("productId"));
                                    if ((row.getUuid(row.table.getFieldIndex("productId")).equals(otherProductId) && row.getInt("spsx") == 0
                                            || otherRow.getUuid("productId").equals(product.zcpId) && product.deliveryType == 2203 && !product.isAvailable())
                                            && (!isBatchMode || DateUtils.compareDates(otherRow.getString("ProduceDate"), row.getString("ProduceDate")) == 0)) {
                                        soldQuantity = otherRow.getInt("quantity") + soldQuantity;
                                    }
                                }
                            }
                        }
                        if (soldQuantity > stock) {
                            String soldText = SalesQueries.formatConvertedQuantity(row.getUuid(row.table.getFieldIndex("productId")), soldQuantity);
                            String stockText = SalesQueries.formatConvertedQuantity(row.getUuid(row.table.getFieldIndex("productId")), stock);
                            String shortText = SalesQueries.formatConvertedQuantity(row.getUuid(row.table.getFieldIndex("productId")), soldQuantity - stock);
                            UiHelper.showMessage(getActivity(), row.getString(row.table.getFieldIndex("productName"))
                                    + "\uff0c\u5e93\u5b58\u4e0d\u8db3\uff0c\u603b\u5e93\u5b58\u3010"
                                    + stockText + "\u3011\uff0c\u9500\u552e\u3010" + soldText + "\u3011\uff0c\u7f3a\u5c11\u3010"
                                    + shortText
                                    + "\u3011\uff0c\u4e0d\u5141\u8bb8\u5927\u4e8e\u5e93\u5b58\u91cf\u51fa\u5e93\u3002\u5982\u9700\u5927\u4e8e\u5e93\u5b58\u91cf\u51fa\u5e93,\u8bf7\u8054\u7cfb\u516c\u53f8\u6587\u5458\uff0c\u5bf9\u60a8\u7684\u8d26\u53f7\u8bbe\u7f6e\u3010\u5141\u8bb8\u8d1f\u5e93\u5b58\u4e0a\u4f20\u3011\uff0c\u7ec8\u7aef\u91cd\u65b0\u8fdb\u884c\u767b\u5f55\u5373\u53ef\u3002");
                            handler.sendEmptyMessage(3);
                            return;
                        }
                    }
                }
            }
        }
        final Table finalPlanTable = planTable;
        final ResultSet finalCart = cart;
        // Nothing is left to submit after zero lines were removed, so message 2 is sent.
        if (validRows <= 0) {
            handler.sendEmptyMessage(2);
            return;
        }
        // 还货单校验订还货剩余量
        List<UUID> returnIds = new ArrayList<>();
        for (Row row : finalCart.getTable(2).rows) {
            // Return lines are grouped by dhcbid when UserSession.isDownloadBusy. Otherwise they
            // are grouped by zcpid, or by productId when zcpid is emptyGuid. Only the busy branch
            // walks these ids; the other branch needs only the list to be non-empty.
            int column;
            if (UserSession.isDownloadBusy) {
                column = row.table.getFieldIndex("dhcbid");
            } else if (row.getUuid(row.table.getFieldIndex("zcpid")).compareTo(GuidHelper.emptyGuid()) == 0) {
                column = row.table.getFieldIndex("productId");
            } else {
                column = row.table.getFieldIndex("zcpid");
            }
            UUID id = row.getUuid(column);
            boolean exists = false;
            for (UUID existing : returnIds) {
                if (id.compareTo(existing) == 0) {
                    exists = true;
                    break;
                }
            }
            if (!exists) {
                returnIds.add(id);
            }
        }
        if (returnIds.size() > 0) {
            String error;
            // Busy mode checks twice. First each dhcbid's total is checked against that record's
            // sysl. Then, only if all of those pass, each product + xslx + ppid total is checked
            // against queryCustomerQuantity. A missing record ends the loop with its own error.
            // Example: batches of 3 and 4 of one product against a customer remainder of 5 fail
            // the second check.
            if (UserSession.isDownloadBusy) {
                StringBuilder builder = new StringBuilder();
                HashMap<String, Map<String, String>> totals = new HashMap<>();
                Iterator<UUID> idIterator = returnIds.iterator();
                while (true) {
                    if (!idIterator.hasNext()) {
                        if (builder.length() <= 0) {
                            for (String key : totals.keySet()) {
                                Map<String, String> total = totals.get(key);
                                UUID brandId = ConvertUtils.toUuid(total.get("ppid"));
                                UUID productId = ConvertUtils.toUuid(total.get("cpid"));
                                int saleType = ConvertUtils.toInt(total.get("xslx"));
                                BigDecimal returnQuantity = ConvertUtils.toDecimal(total.get("xssl"));
                                int remaining = SalesQueries.queryCustomerQuantity(getCustomer().id, brandId, productId, saleType);
                                if (returnQuantity.intValue() > remaining) {
                                    ProductInfo product = new ProductInfo(productId);
                                    builder.append(product.productName);
                                    builder.append("\u8fd8\u8d27\u6570\u91cf");
                                    builder.append(SalesQueries.formatQuantityThreeUnits(returnQuantity.intValue(), product.conversionRate.intValue(),
                                            product.midUnitRatio, product.bigUnitName, product.midUnitName, product.smallUnit));
                                    builder.append("\uff0c\u8ba2\u8fd8\u8d27\u603b\u5269\u4f59\u91cf");
                                    builder.append(SalesQueries.formatQuantityThreeUnits(remaining, product.conversionRate.intValue(),
                                            product.midUnitRatio, product.bigUnitName, product.midUnitName, product.smallUnit));
                                    builder.append("\uff0c\u8fd8\u8d27\u6570\u91cf\u5927\u4e8e\u603b\u5269\u4f59\u8ba2\u8fd8\u8d27\u91cf\uff0c\u4e0d\u80fd\u8fd8\u8d27\u3002 \n");
                                }
                            }
                        }
                        error = builder.toString();
                        break;
                    }
                    UUID id = idIterator.next();
                    Row line = SalesQueries.loadExchangeHistoryRow(id);
                    if (line == null) {
                        error = "\u8be5\u4ea7\u54c1\u6ca1\u6709\u8ba2\u8fd8\u8d27\uff01\u8bf7\u91cd\u65b0\u4fee\u6539";
                        break;
                    }
                    BigDecimal quantity = finalCart.getTable(2).sumWhere("Quantity", "dhcbid", id);
                    String productId = line.getString(line.table.getFieldIndex("cpid"));
                    String saleType = line.getString(line.table.getFieldIndex("xslx"));
                    String brandId = line.getString(line.table.getFieldIndex("ppid"));
                    // The key is a plain concatenation of the three id strings. Totals for the
                    // same product, type and brand add up here across batches.
                    String key = productId + saleType + brandId;
                    if (totals.containsKey(key)) {
                        Map<String, String> total = totals.get(key);
                        total.put("xssl", ConvertUtils.toDecimal(total.get("xssl")).add(quantity).toPlainString());
                    } else {
                        HashMap<String, String> total = new HashMap<>();
                        total.put("cpid", productId);
                        total.put("xslx", saleType);
                        total.put("ppid", brandId);
                        total.put("xssl", quantity.toPlainString());
                        totals.put(key, total);
                    }
                    BigDecimal remaining = line.getDecimal(line.table.getFieldIndex("sysl"), -1).add(new BigDecimal("0"));
                    UUID lineProductId = line.getUuid(line.table.getFieldIndex("cpid"));
                    ProductInfo product = new ProductInfo(lineProductId);
                    if (remaining.compareTo(quantity) < 0) {
                        builder.append(product.productName);
                        builder.append("\u8fd8\u8d27\u6570\u91cf");
                        builder.append(SalesQueries.formatQuantityThreeUnits(quantity.intValue(), product.conversionRate.intValue(),
                                product.midUnitRatio, product.bigUnitName, product.midUnitName, product.smallUnit));
                        builder.append("\uff0c\u6279\u6b21\u8ba2\u8fd8\u8d27\u5269\u4f59\u91cf");
                        builder.append(SalesQueries.formatQuantityThreeUnits(remaining.intValue(), product.conversionRate.intValue(),
                                product.midUnitRatio, product.bigUnitName, product.midUnitName, product.smallUnit));
                        builder.append("\uff0c\u6279\u6b21\u5408\u8ba1\u8fd8\u8d27\u6570\u91cf\u5927\u4e8e\u6279\u6b21\u5269\u4f59\u8ba2\u8fd8\u8d27\u91cf\uff0c\u4e0d\u80fd\u8fd8\u8d27\u3002 \n");
                    }
                }
            } else {
                // Per line: when a CustomerStock row exists for the line's own product, it is
                // checked by productID; otherwise it is checked by its zcpid. The first error ends
                // the loop.
                error = "";
                for (Row row : finalCart.getTable(2).rows) {
                    UUID productId = row.getUuid(row.table.getFieldIndex("productID"));
                    UUID parentId = row.getUuid(row.table.getFieldIndex("zcpid"));
                    int saleType = row.getInt(row.table.getFieldIndex("xslx"));
                    error = CustomerStock.findByCustomerProductType(getCustomer().id, row.getUuid(row.table.getFieldIndex("brandId")), productId, saleType) != null
                            ? checkReturnQuantity(productId, row, finalCart)
                            : checkReturnQuantity(parentId, row, finalCart);
                    if (!"".equals(error)) {
                        break;
                    }
                }
            }
            if (!"".equals(error)) {
                UiHelper.showMessage(getActivity(), error);
                handler.sendEmptyMessage(3);
                return;
            }
        }
        PriceTypeDialog dialog = PriceTypeDialog.newInstance();
        // The price-type dialog appears only when loadItems finds something and
        // UserSession.confirmPriceType is on, and submit continues from its callback. Message 3 is
        // sent either way, right after the dialog opens, not after it closes.
        if (dialog.loadItems(finalCart) && UserSession.confirmPriceType) {
            dialog.showForSelection(getChildFragmentManager(), () -> showSubmitWarning(finalCart, finalPlanTable));
        } else {
            showSubmitWarning(finalCart, finalPlanTable);
        }
        handler.sendEmptyMessage(3);
    }

    /**
     * 把购物车中已编辑的行合并到列表数据中
     */
    public void markEditedRows(Table mainTable) {
        // Each line of the current tab looks for a list row with the same productId (and the same
        // ProduceDate, except on tab 4). That row's PromotionID must match, and either both ids
        // are emptyGuid or the saleType matches. A match takes the line's fields and rowid;
        // otherwise a plain line is inserted after the candidate. The list row's extras editrow is
        // set to the cart line, which keeps a second line from merging into it.
        for (Row row : cartData.getTable(tabIndex).rows) {
            Iterator<Row> iterator = mainTable.rows.iterator();
            // Index of the candidate row; it is reset to -1 when the list runs out without one.
            int foundRowId = -1;
            boolean isMatch;
            while (true) {
                isMatch = true;
                if (!iterator.hasNext()) {
                    foundRowId = -1;
                    break;
                }
                Row detailRow = iterator.next();
                foundRowId++;
                UUID productId = detailRow.getUuid(detailRow.table.getFieldIndex("productId"));
                if (!row.getUuid(row.table.getFieldIndex("productId")).equals(productId)) {
                    continue;
                }
                if (tabIndex != 4) {
                    String produceDate = detailRow.getString(detailRow.table.getFieldIndex("ProduceDate"));
                    if (!row.getString(row.table.getFieldIndex("ProduceDate")).equals(produceDate)) {
                        continue;
                    }
                }
                UUID promoId = detailRow.getUuid(detailRow.table.getFieldIndex("PromotionID"));
                if (row.getUuid(row.table.getFieldIndex("PromotionID")).equals(promoId) && (detailRow.getUuid(detailRow.table.getFieldIndex("PromotionID"))
                        .equals(GuidHelper.emptyGuid()) && row.getUuid(row.table.getFieldIndex("PromotionID")).equals(GuidHelper.empty())
                        || detailRow.getInt(detailRow.table.getFieldIndex("saleType")) == row.getInt(row.table.getFieldIndex("saleType")))) {
                    break;
                }
            }
            // A cart line with no candidate in the list is not shown at all.
            if (foundRowId != -1) {
                Row mainTableRow = mainTable.getRow(foundRowId);
                // This labelled block only decides isMatch; breaking out of it keeps isMatch true.
                check: {
                    // In the promotion category with a promotion chosen, a line matches when
                    // promotion, product, ProduceDate and saleType agree and neither side has a
                    // fhjhid.
                    if (categoryId.compareTo(AppConfig.uuidAlpha) == 0 && promotionId.compareTo(GuidHelper.emptyGuid()) != 0
                            && !mainTableRow.getUuid(mainTableRow.table.getFieldIndex("PromotionID")).equals(GuidHelper.emptyGuid())
                            && !row.getUuid(row.table.getFieldIndex("PromotionID")).equals(GuidHelper.emptyGuid())) {
                        UUID promoId = row.getUuid(row.table.getFieldIndex("PromotionID"));
                        if (mainTableRow.getUuid(mainTableRow.table.getFieldIndex("PromotionID")).equals(promoId)
                                && mainTableRow.getUuid(mainTableRow.table.getFieldIndex("fhjhid")).equals(GuidHelper.emptyGuid())
                                && row.getUuid(row.table.getFieldIndex("fhjhid")).equals(GuidHelper.emptyGuid())) {
                            UUID productId = row.getUuid(row.table.getFieldIndex("productid"));
                            if (mainTableRow.getUuid(mainTableRow.table.getFieldIndex("productid")).equals(productId)) {
                                String produceDate = mainTableRow.getString(mainTableRow.table.getFieldIndex("ProduceDate"));
                                if (row.getString(row.table.getFieldIndex("ProduceDate")).equals(produceDate)
                                        && row.getInt(row.table.getFieldIndex("saleType")) == mainTableRow.getInt(mainTableRow.table.getFieldIndex("saleType"))) {
                                    break check;
                                }
                            }
                        }
                    }
                    // In the return-plan category, a line matches on the same fhjhid and productId
                    // when neither side has a promotion.
                    if (categoryId.compareTo(AppConfig.uuidTau) == 0
                            && !mainTableRow.getUuid(mainTableRow.table.getFieldIndex("fhjhid")).equals(GuidHelper.emptyGuid())
                            && !row.getUuid(row.table.getFieldIndex("fhjhid")).equals(GuidHelper.emptyGuid())) {
                        UUID planId = row.getUuid(row.table.getFieldIndex("fhjhid"));
                        if (mainTableRow.getUuid(mainTableRow.table.getFieldIndex("fhjhid")).equals(planId)
                                && mainTableRow.getUuid(mainTableRow.table.getFieldIndex("PromotionID")).equals(GuidHelper.emptyGuid())
                                && row.getUuid(row.table.getFieldIndex("PromotionID")).equals(GuidHelper.emptyGuid())) {
                            UUID productId = mainTableRow.getUuid(mainTableRow.table.getFieldIndex("productId"));
                            if (row.getUuid(row.table.getFieldIndex("productId")).equals(productId)) {
                                break check;
                            }
                        }
                    }
                    // Otherwise only plain lines match: no promotion and no fhjhid on either side,
                    // the same productId, and the same ProduceDate except on tab 4.
                    UUID productId = mainTableRow.getUuid(mainTableRow.table.getFieldIndex("productId"));
                    if (row.getUuid(row.table.getFieldIndex("productId")).equals(productId)
                            && mainTableRow.getUuid(mainTableRow.table.getFieldIndex("PromotionID")).equals(GuidHelper.emptyGuid())
                            && row.getUuid(row.table.getFieldIndex("PromotionID")).equals(GuidHelper.emptyGuid())
                            && mainTableRow.getUuid(mainTableRow.table.getFieldIndex("fhjhid")).equals(GuidHelper.emptyGuid())
                            && row.getUuid(row.table.getFieldIndex("fhjhid")).equals(GuidHelper.emptyGuid())) {
                        if (tabIndex != 4) {
                            String produceDate = mainTableRow.getString(mainTableRow.table.getFieldIndex("ProduceDate"));
                            if (!row.getString(row.table.getFieldIndex("ProduceDate")).equals(produceDate)) {
                                isMatch = false;
                            }
                        }
                    } else {
                        isMatch = false;
                    }
                }
                if (isMatch && mainTableRow.getExtra("editrow") == null) {
                    SaleItemView2.copyProductFields(row, mainTableRow);
                    Object rowId = row.getValue(row.table.getFieldIndex("rowid"));
                    mainTableRow.setValue(mainTableRow.table.getFieldIndex("rowid"), rowId);
                } else {
                    // Promotion and plan lines are never inserted as extra rows; they appear only
                    // by merging.
                    if (!row.getUuid(row.table.getFieldIndex("fhjhid")).equals(GuidHelper.emptyGuid())
                            || !row.getUuid(row.table.getFieldIndex("PromotionID")).equals(GuidHelper.emptyGuid())) {
                        continue;
                    }
                    //不合并
                    mainTableRow = mainTable.newRow();
                    SaleItemView2.copyProductFields(row, mainTableRow);
                    // The new row goes right after the candidate, so it sits next to the same
                    // product.
                    foundRowId++;
                    mainTable.insertRow(mainTableRow, foundRowId);
                }
                mainTableRow.extras.put("editrow", row);
            }
        }
    }

    @Override
    @SuppressLint("SetTextI18n")
    public void onMessage(String message) {
        // Handles scanned text. Empty text only beeps. While barcodeInput is set, the text is
        // appended to that field after a space and no lookup happens; onShake clears it before
        // activity.startScan().
        String code = message;
        if (message.equals("")) {
            UiHelper.playSound(R.raw.beep);
            return;
        }
        EditText input = this.barcodeInput;
        if (input != null) {
            input.setText(this.barcodeInput.getText().toString() + " " + message);
            return;
        }
        // Lookups need a customer, so the id is compared with GuidHelper.empty().
        if (getCustomer().id.compareTo(GuidHelper.empty()) == 0) {
            UiHelper.showMessage(activity, "\u8bf7\u9009\u62e9\u5ba2\u6237\u3002");
            return;
        }
        // A code of at least 13 characters that starts with AppConfig.getDzcbs() is cut to
        // characters 2 to 6. Example: with prefix "XY", "XY12345678901" looks up "12345".
        String tmpMessage = message.length() > 2 ? message.substring(0, 2) : "";
        if (tmpMessage.equals(AppConfig.getDzcbs()) && message.length() >= 13) {
            code = message.substring(2, 7);
        }

        Table table = null;
        // Tabs 0, 1 and 3 search stock. Tab 2 searches by customer and appends the remaining
        // quantity to ProductName. Tab 4 uses searchProductsForCustomer.
        switch (tabIndex) {
            case 0:
            case 1:
            case 3:
                if (isBatchMode) {
                    table = SalesQueries.searchProductsInStock(code, warehouseId, UserSession.isSalesmanMode || tabIndex == 4, getCustomer().id);
                } else {
                    table = SalesQueries.queryProducts(code, warehouseId, UserSession.isSalesmanMode || tabIndex == 4, getCustomer().id);
                }
                break;
            case 2:
                if (UserSession.isDownloadBusy) {
                    if (isBatchMode) {
                        table = SalesQueries.queryProductsForCustomer(code, getCustomer().id, warehouseId);
                    } else {
                        table = SalesQueries.getSaleProducts(code, getCustomer().id);
                    }
                    for (Row temRow : table.rows) {
                        String ss = temRow.getString(temRow.table.getFieldIndex("ProductName")) + "["
                                + temRow.getString(temRow.table.getFieldIndex("hhbh")) + "]--\u5269\u4f59"
                                + SalesQueries.formatLongQuantityThreeUnits(temRow.getInt(temRow.table.getFieldIndex("XSQuantity")),
                                temRow.getInt(temRow.table.getFieldIndex("ProductConvertRate")), temRow.getString(temRow.table.getFieldIndex("ProductBigUnitName")),
                                temRow.getString(temRow.table.getFieldIndex("ProductSmallUnitName")), temRow.getInt(temRow.table.getFieldIndex("zjhsbl")),
                                temRow.getString(temRow.table.getFieldIndex("zjldw")));
                        temRow.values[temRow.table.getFieldIndex("ProductName")] = ss;
                    }
                } else {
                    table = SalesQueries.queryProductsBySearch(code, getCustomer().id);
                    for (Row temRow : table.rows) {
                        String ss = temRow.getString(temRow.table.getFieldIndex("ProductName")) + "--\u5269\u4f59"
                                + SalesQueries.formatLongQuantityThreeUnits(temRow.getInt(temRow.table.getFieldIndex("XSQuantity")),
                                temRow.getInt(temRow.table.getFieldIndex("ProductConvertRate")), temRow.getString(temRow.table.getFieldIndex("ProductBigUnitName")),
                                temRow.getString(temRow.table.getFieldIndex("ProductSmallUnitName")), temRow.getInt(temRow.table.getFieldIndex("zjhsbl")),
                                temRow.getString(temRow.table.getFieldIndex("zjldw")));
                        temRow.values[temRow.table.getFieldIndex("ProductName")] = ss;
                    }
                }
                break;
            case 4://退货申报
                table = SalesQueries.searchProductsForCustomer(code, getCustomer().id);
                break;
        }
        String text;
        // A table with neither rows nor columns means the code matched nothing. A table with
        // columns but no rows, or a null table, gets a tab-specific message instead, and tab 2
        // also shows a toast.
        if (table != null && table.getRowCount() <= 0 && table.getFieldCount() <= 0) {
            text = code + "\uff1a\u672a\u627e\u5230\u8be5\u6761\u7801\u5bf9\u5e94\u7684\u4ea7\u54c1\u3002";
        } else {
            if (table != null && table.getRowCount() > 0) {
                showRows(table);
                return;
            }
            if (tabIndex == 2) {
                UiHelper.toast(code + "\uff1a\u6761\u7801\u672a\u6ce8\u518c\u6216\u6ca1\u6709\u8ba2\u8fd8\u8d27\u3002");
            }
            text = code + (tabIndex == 4
                    ? "\uff1a\u6761\u7801\u672a\u6ce8\u518c\u6216\u6ca1\u6709\u6b64\u4ea7\u54c1\u7684\u9500\u552e\u6743\u9650\u3002"
                    : "\uff1a\u6761\u7801\u672a\u6ce8\u518c\u6216\u6ca1\u6709\u5e93\u5b58\u3002");
        }
        UiHelper.showToast(text);
        UiHelper.playSound(R.raw.error);
    }

    /**
     * Sets categoryId before anything else, so later code sees the new category even when this
     * method returns early.
     */
    public final void loadCategory(int index) {
        Row curRow = this.categoryAdapter.getItem(index);
        if (curRow == null) {
            return;
        }
        Table categoryTable;
        if ((categoryId = curRow.getUuid(curRow.table.getFieldIndex("id"))).compareTo(AppConfig.uuidAlpha) == 0) { //促销
            categoryTable = SalesQueries.getCustomerPromotions(getCustomer().id);
            // In the promotion category, FLBID is forced to uuidAlpha and extras tip marks
            // promotions already in this tab's cart. Rows with nonzero QTBM or PX get their gift
            // products appended to cplbmc, with the trailing comma dropped.
            for (Row row : categoryTable.rows) {
                row.setValue("FLBID", AppConfig.uuidAlpha);
                //计算促销是否被选中
                for (Row temp : cartData.getTable(tabIndex).rows) {
                    UUID promotionID = temp.getUuid(temp.table.getFieldIndex("PromotionID"));
                    if (row.getUuid(row.table.getFieldIndex("id")).equals(promotionID)) {
                        row.extras.put("tip", "1");
                        break;
                    }
                }
                //更新赠送内容
                if (row.getInt(row.table.getFieldIndex("QTBM")) != 0 || row.getInt(row.table.getFieldIndex("PX")) != 0) {
                    Table giftTable = SalesQueries.getPromotionItems(row.getUuid(row.table.getFieldIndex("ID")));
                    StringBuilder tempStr = new StringBuilder();
                    for (Row temp : (ArrayList<Row>) giftTable.findRows("sfzcp", "1")) {
                        tempStr.append(temp.getString(temp.table.getFieldIndex("cpmc"))).append(" ");
                        tempStr.append(SalesQueries.formatQuantityTwoUnits(temp.getInt(temp.table.getFieldIndex("sl")), temp.getInt(temp.table.getFieldIndex("zlhsbl")),
                                temp.getString(temp.table.getFieldIndex("DDWMC")), temp.getString(temp.table.getFieldIndex("XDWMC"))));
                        tempStr.append(",");
                    }
                    String s = row.getString(row.table.getFieldIndex("cplbmc")) + ", \u8d60\uff1a"
                            + (tempStr.length() > 0 ? tempStr.toString().substring(0, tempStr.length() - 1) : "");
                    row.values[row.table.getFieldIndex("cplbmc")] = s;
                }
            }
        } else if (categoryId.compareTo(AppConfig.uuidTau) == 0) { //计划返还
            GuidHelper.emptyGuid();
            GuidHelper.emptyGuid();
            GuidHelper.emptyGuid();
            GuidHelper.emptyGuid();
            DateUtils.currentTime();
            GuidHelper.emptyGuid();
            DateUtils.today();
            UUID customerId = getCustomer().id;
            // One row per agreement, year and month whose plan still has sysl above zero (lx 3) or
            // syje above zero (lx 1). The customer id is bound as a parameter.
            categoryTable = DbUtils.query(ValueHelper.newBuilder("select distinct a.xyid id, '").append(AppConfig.uuidTau.toString())
                    .append("' flbid, a.year, a.month, '' qtbm, b.xymc cplbmc, 0 px, 0 count, 0 tip from xy_fhjh a\nleft join xy_clxy b on a.xyid = b.id \nwhere b.sfzf = '0'\nand b.isExamine = '1'\nand b.xysfwc = '0'\nand a.sfzf = '0' \nand b.hcdid ='00000000-0000-0000-0000-000000000000'\nand ((a.lx = 3 and a.sysl > 0) or (a.lx = 1 and a.syje > 0)) and b.khid = ? ")
                    .toString(), new String[]{customerId.toString()}).getTable(0);
        } else if (categoryId.compareTo(AppConfig.uuidSigma) == 0) {
            categoryTable = SalesQueries.getProductCategories(getCustomer().id, AppConfig.uuidSigma);
        } else if (categoryId.compareTo(AppConfig.uuidChi) == 0) {
            // uuidChi counts by the current tab's bill type, while uuidXi below always uses table
            // 0's.
            categoryTable = SalesQueries.queryCategorySales(tabTypeCodes[tabIndex], getCustomer().id);
        } else if (categoryId.compareTo(AppConfig.uuidXi) == 0) {
            categoryTable = SalesQueries.queryCategorySales(tabTypeCodes[0], getCustomer().id);
        } else if (categoryId.compareTo(AppConfig.uuidKeyOne) == 0) {
            categoryTable = SalesQueries.loadCategoryCounts(categoryId);
        } else if (categoryId.compareTo(AppConfig.uuidPhi) == 0) {
            if (UserSession.isDownloadBusy) {
                categoryTable = SalesQueries.getProductCategories2(categoryId, getCustomer().id);
            } else {
                categoryTable = SalesQueries.loadCustomerCategories(getCustomer().id);
            }
        } else if (categoryId.compareTo(AppConfig.uuidKeyFive) == 0) {
            categoryTable = SalesQueries.loadCategoriesByArea(depotId);
        } else {
            categoryTable = SalesQueries.loadCategoryCounts(getCustomer().id, categoryId, warehouseId, tabIndex, UserSession.isSalesmanMode);
        }

        // 标记购物车中已有产品的类别
        Table cart = cartData.getTable(tabIndex);
        // Sets tip true when a line of this tab has this row's cplbid and a positive quantity. A
        // plan line instead needs a positive quantity or amount, and its plan's year and month
        // must equal this row's.
        for (int productRow = 0; productRow < categoryTable.getRowCount(); productRow++) {
            Row r = categoryTable.getRow(productRow);
            r.setValue("tip", false);
            String catId = r.getString(r.table.getFieldIndex("id"));
            for (Row saleItem : cart.rows) {
                if (!saleItem.getString(saleItem.table.getFieldIndex("cplbid")).equals(catId)) {
                    continue;
                }
                if (!saleItem.getUuid(saleItem.table.getFieldIndex("fhjhid")).equals(GuidHelper.emptyGuid())) {
                    if (saleItem.getInt(saleItem.table.getFieldIndex("quantity")) <= 0
                            && saleItem.getDecimal(saleItem.table.getFieldIndex("amount"), -1).compareTo(BigDecimal.ZERO) <= 0) {
                        continue;
                    }
                    ReturnPlan plan = ReturnPlan.findById(saleItem.getUuid(saleItem.table.getFieldIndex("fhjhid")));
                    if (plan == null || plan.year != r.getInt(r.table.getFieldIndex("year")) || plan.month != r.getInt(r.table.getFieldIndex("month"))) {
                        continue;
                    }
                } else if (saleItem.getInt(saleItem.table.getFieldIndex("quantity")) <= 0) {
                    continue;
                }
                r.setValue("tip", true);
                break;
            }
        }
        this.categoryAdapter.selectedPosition = selectedPosition;
        int activePromoIdx = -1;
        // In the promotion category, the first promotion allowed for this customer is selected. If
        // none is allowed, a toast shows and both lists stay as they were.
        if (categoryId.compareTo(AppConfig.uuidAlpha) == 0) {
            // 获取第一个适用于该客户的促销
            int idx = -1;
            for (Row row : categoryTable.rows) {
                UUID pid = row.getUuid(row.table.getFieldIndex("id"));
                idx++;
                if (SalesRepository.isPromotionAllowed(getCustomer().id, pid)) {
                    activePromoIdx = idx;
                    break;
                }
            }
            if (activePromoIdx < 0) {
                UiHelper.toast("\u65e0\u9002\u7528\u4e8e\u8be5\u5ba2\u6237\u7684\u4fc3\u9500\u3002");
                return;
            }
        } else {
            activePromoIdx = 0;
        }
        ProductAdapter2 adapter = promoAdapter;
        adapter.selectedIndex = activePromoIdx;
        adapter.clear();
        adapter.addAll(categoryTable.rows);
        popupContainer.setVisibility(View.VISIBLE);
        // An empty category shows a placeholder name and clears the detail list.
        if (promoAdapter.getCount() <= 0) {
            //该类别无商品信息
            ProductCategoryAdapter categories = this.categoryAdapter;
            categories.selectedName = "\u65e0\u6570\u636e";
            categories.notifyDataSetChanged();
            DelayBindRecyclerView.RecyclerAdapter details = detailAdapter;
            details.setItems((details.data = new Table()).rows);
            return;
        }
        Row mainItem = (Row) promoAdapter.getItem(activePromoIdx);
        this.categoryAdapter.selectedName = mainItem.getString(mainItem.table.getFieldIndex("CPLBMC"));
        this.categoryAdapter.notifyDataSetChanged();
        // dateText is kept only for the uuidKeySix item.
        dateText = (promotionId = mainItem.getUuid(mainItem.table.getFieldIndex("id"))).equals(AppConfig.uuidKeySix)
                ? mainItem.getString(mainItem.table.getFieldIndex("qtbm")) : null;
        // The refresh goes through message 7, so refreshList runs later from the handler.
        sendRefresh();
    }

    /**
     * Text search for the current tab, used by scan and search results. Tab 2 appends the
     * remaining quantity to ProductName, and also hhbh in busy mode.
     */
    public final Table buildProductList(String message) {
        int tab = tabIndex;
        Table table;
        if (tab == 2) {
            if (UserSession.isDownloadBusy) {
                if (isBatchMode) {
                    table = SalesQueries.findOrderProducts(GuidHelper.empty(), getCustomer().id, warehouseId, message);
                } else {
                    table = SalesQueries.queryProductsWithDefaults(GuidHelper.empty(), getCustomer().id, message);
                }
                for (Row temRow : table.rows) {
                    String ss = temRow.getString(temRow.table.getFieldIndex("ProductName")) + "[" + temRow.getString(temRow.table.getFieldIndex("hhbh")) + "]--\u5269\u4f59"
                            + SalesQueries.formatLongQuantityThreeUnits(temRow.getInt(temRow.table.getFieldIndex("XSQuantity")), temRow.getInt(temRow.table.getFieldIndex("ProductConvertRate")),
                            temRow.getString(temRow.table.getFieldIndex("ProductBigUnitName")), temRow.getString(temRow.table.getFieldIndex("ProductSmallUnitName")),
                            temRow.getInt(temRow.table.getFieldIndex("zjhsbl")), temRow.getString(temRow.table.getFieldIndex("zjldw")));
                    temRow.values[temRow.table.getFieldIndex("ProductName")] = ss;
                }
            } else {
                table = SalesQueries.queryProducts(message, getCustomer().id, UserSession.isSalesmanMode);
                for (Row temRow : table.rows) {
                    String ss = temRow.getString(temRow.table.getFieldIndex("ProductName")) + "--\u5269\u4f59"
                            + SalesQueries.formatLongQuantityThreeUnits(temRow.getInt(temRow.table.getFieldIndex("XSQuantity")), temRow.getInt(temRow.table.getFieldIndex("ProductConvertRate")),
                            temRow.getString(temRow.table.getFieldIndex("ProductBigUnitName")), temRow.getString(temRow.table.getFieldIndex("ProductSmallUnitName")),
                            temRow.getInt(temRow.table.getFieldIndex("zjhsbl")), temRow.getString(temRow.table.getFieldIndex("zjldw")));
                    temRow.values[temRow.table.getFieldIndex("ProductName")] = ss;
                }
            }
        } else if (tab == 4) {
            table = SalesQueries.queryProductsForCustomer(message, GuidHelper.empty(), GuidHelper.empty(), getCustomer().id);
        } else {
            table = SalesQueries.searchProducts(message, GuidHelper.empty(), GuidHelper.empty(), warehouseId,
                    UserSession.isSalesmanMode, false, getCustomer().id, isBatchMode);
        }
        return table;
    }

    @Override
    public void reloadData() {
        // Back handling. A cart with lines but zero total quantity is discarded without asking.
        // With quantity, the user picks: 0 keeps this fragment as the stock record and closes; 1
        // clears the record, closes and deletes this customer's temp rows; 2 stays.
        int sum = 0;
        for (Table table : cartData.tables) {
            table.getFieldIndex("quantity");
            sum += table.sumField("quantity", -1).intValue();
        }
        if (hasCartItems()) {
            if (sum == 0) {
                cartData.clear();
                AppConfig.setStockRecord((SalesCartFragment) null);
                activity.closeFragment(true, "1", true);
            } else {
                ThreeButtonDialog dialog = new ThreeButtonDialog(activity);
                dialog.titleText = "\u6709\u6b63\u5728\u7f16\u8f91\u7684\u4ea7\u54c1\uff0c\u60a8\u8981\u8fdb\u884c\u6302\u5355\u5417\uff1f";
                dialog.contentText = "  \u6302\u5355\u540e\uff0c\u518d\u8fd4\u8fd8\u672c\u754c\u9762\u4ecd\u7136\u4fdd\u7559\u60a8\u73b0\u5728\u8f93\u5165\u7684\u5355\u636e\u5185\u5bb9?";
                dialog.leftText = "\u6302\u5355";
                dialog.middleText = "\u4e0d\u6302\u5355";
                dialog.rightText = "\u518d\u770b\u770b";
                dialog.listener = new ThreeButtonDialog.OnButtonClickListener() {
                    @Override
                    public void onButtonClick(int which) {
                        if (which != 0) {
                            if (which == 1) {
                                AppConfig.setStockRecord((SalesCartFragment) null);
                                SalesCartFragment.this.activity.closeFragment(true, "1", true);
                                DbUtils.execute("delete from xs_ckcbtemp where khid = ? and djdymk = ? ",
                                        new String[]{SalesCartFragment.this.getCustomer().id.toString(), "\u8f66\u9500\u51fa\u5e93"});
                            }
                        } else {
                            // 挂单
                            AppConfig.setStockRecord(SalesCartFragment.this);
                            SalesCartFragment.this.activity.closeFragment(true, "1", true);
                        }
                    }
                };
                dialog.show();
            }
        } else {
            AppConfig.setStockRecord((SalesCartFragment) null);
            activity.closeFragment(false, "", true);
        }
    }

    public final void reloadProducts() {
        UUID customerId = getCustomer().id;
        UUID warehouse = this.warehouseId;
        int tab = tabIndex;
        // selectedPosition is reset to -1 while the adapter highlights position 0. categoryId
        // takes row 0's id and promotionId is cleared.
        Table table = SalesQueries.loadCategories(customerId, warehouse, tab, UserSession.isSalesmanMode || tab == 4, false, UserSession.isDownloadBusy);
        selectedPosition = -1;
        ProductCategoryAdapter adapter = this.categoryAdapter;
        adapter.selectedPosition = 0;
        adapter.table = table;
        adapter.clear();
        adapter.addAll(table.rows);
        categoryList.setAdapter(this.categoryAdapter);
        Row item = this.categoryAdapter.getItem(0);
        if (item != null) {
            categoryId = item.getUuid(item.table.getFieldIndex("id"));
        }
        promotionId = GuidHelper.emptyGuid();
        sendRefresh();
    }

    /**
     * EventBus event; only cmd XZCX, in any letter case, is handled. It offers today's valid
     * promotions that contain cpid and are assigned to all customers, to this customer, or to its
     * category, ordered by LX and then KSRQ. Nothing shows when none match.
     */
    @Subscribe
    public void loadCXChoose(JsonObject data) {
        if (!data.get("cmd").getAsString().equalsIgnoreCase("XZCX")) {
            return;
        }
        UUID cpid = ConvertUtils.toUuid(data.get("cpid").getAsString());
        Customer cus = getCustomer();
        String sql = "select DISTINCT a.ID, a.CXMC, a.LX \n" +
                "from XS_CXZB a\n" +
                "left join xs_cxcb cxcb on a.id = cxcb.cxzbid\n" +
                "inner join (select distinct cxzbid from xs_cxfp a\n" +
                "where a.khid = '00000000-0000-0000-0000-000000000000'\n" +
                "and a.khlbid = '00000000-0000-0000-0000-000000000000'\n" +
                "and a.sfzf = 0\n" +
                "union\n" +
                "select distinct cxzbid from xs_cxfp a\n" +
                "where a.khid = ?\n" +
                "and a.sfzf = 0\n" +
                "union\n" +
                "select distinct cxzbid from xs_cxfp a\n" +
                "where  a.khlbid = ?\n" +
                "and a.sfzf = 0\n" +
                ") b on a.id = b.cxzbid\n" +
                " WHERE a.JSRQ >= ? AND a.KSRQ <= ? \n" +
                "AND a.SFZF = 0 \n" +
                "and cxcb.cpid = ?\n" +
                "and cxcb.sfzf = '0'\n" +
                "ORDER BY a.LX, a.KSRQ ";
        Table cxTable = DbUtils.query(
                sql,
                new String[] { cus.id.toString(), cus.categoryId.toString(), DateUtils.todayText(), DateUtils.todayText(), cpid.toString()}
        ).getTable(0);
        if (cxTable.getRowCount() > 0) {
            ChooseCxDialog cxDialog = new ChooseCxDialog();
            cxDialog.listener = new ChooseCxDialog.OnItemSelectedListener() {
                @Override
                public void onItemSelected(Row row) {
                    ProductCategoryAdapter adapter;
                    int index;
                    // The promotion category's list position is assumed: 3, or 4 when a uuidSigma
                    // category row is listed.
                    if (SalesCartFragment.this.categoryAdapter.table.findRow("id", String.valueOf(AppConfig.uuidSigma)) == null) {
                        adapter = SalesCartFragment.this.categoryAdapter;
                        index = 3;
                    } else {
                        adapter = SalesCartFragment.this.categoryAdapter;
                        index = 4;
                    }
                    adapter.selectedPosition = index;
                    SalesCartFragment fragment = SalesCartFragment.this;
                    // Jumps to that promotion and refreshes directly, not through message 7.
                    fragment.categoryId = AppConfig.uuidAlpha;
                    fragment.promotionId = row.getUuid(row.table.getFieldIndex("id"));
                    SalesCartFragment.this.categoryAdapter.notifyDataSetChanged();
                    SalesCartFragment.this.refreshList();
                }
            };
            DelayBindRecyclerView.RecyclerAdapter adapter = cxDialog.adapter;
            adapter.data = cxTable;
            adapter.setItems(cxTable.rows);
            cxDialog.show(getChildFragmentManager(), "cxfragment");
        }
    }

    //刷新商品列表
    public void refreshList() {
        // Skipped while the fragment is not visible. Any exception while loading is printed and
        // swallowed.
        if (!isVisible()) {
            return;
        }
        try {
            detailAdapter.loadItems(tabIndex);
            planInfoLayout.setVisibility(View.GONE);
            detailAdapter.stockId = warehouseId;
            detailAdapter.shoppingCartMode = false;
            detailAdapter.discountMode = singleUnitSale;
            // With neither a category nor a promotion chosen, the detail list is emptied.
            if (promotionId.equals(GuidHelper.empty()) && categoryId.equals(GuidHelper.empty())) {
                Table table = new Table();
                DelayBindRecyclerView.RecyclerAdapter adapter = detailAdapter;
                adapter.data = table;
                adapter.setItems(table.rows);
                recyclerView.setAdapter(detailAdapter);
                return;
            }
            // The cart category shows all five tables through showCartSummary.
            if (categoryId.equals(UUID.fromString("10000000-0000-0000-0000-000000000000"))) { //购物车类别
                showCartSummary();
                return;
            }
            updateCartIcon();
            if (categoryId.compareTo(AppConfig.uuidAlpha) == 0 && promotionId.compareTo(GuidHelper.emptyGuid()) != 0) { //选择了促销类别
                Table table = SalesRepository.getPromotionProducts(warehouseId, promotionId, false, getCustomer().id);
                markEditedRows(table);
                detailAdapter.setData(table);
                recyclerView.setAdapter(detailAdapter);
                return;
            }
            if (categoryId.compareTo(AppConfig.uuidTau) == 0) { //计划返还类别
                // Year and month come from the selected second-level row, so
                // promoAdapter.selectedIndex must point at a valid row here.
                ReturnPlan plan = new ReturnPlan();
                Row item = (Row) promoAdapter.getItem(promoAdapter.selectedIndex);
                int year = item.getInt(item.table.getFieldIndex("year"));
                int month = item.getInt(item.table.getFieldIndex("month"));
                Table table = plan.querySalesProducts(promotionId, year, month);
                markEditedRows(table);
                detailAdapter.setData(table);
                planInfoLayout.setVisibility(View.VISIBLE);
                planNameText.setText(item.getString(item.table.getFieldIndex("cplbmc")));
                planDateText.setText("\u8ba1\u5212\uff1a" + year + "-" + month);
                recyclerView.setAdapter(detailAdapter);
                return;
            }
            if (categoryId.compareTo(AppConfig.uuidSigma) == 0) {
                Table table = SalesQueries.getStockProducts(promotionId, getCustomer().id, warehouseId);
                markEditedRows(table);
                detailAdapter.setData(table);
                recyclerView.setAdapter(detailAdapter);
                return;
            }
            if (categoryId.compareTo(AppConfig.uuidXi) == 0) {
                // uuidKeySix loads a single day, from dateText to dateText + 1 day.
                if (promotionId.equals(AppConfig.uuidKeySix)) {
                    Date selectedDate = DateUtils.parseDate(dateText);
                    Date nextDay = DateUtils.addDays(selectedDate, 1);
                    Table table = SalesQueries.queryProductSales(getCustomer().id, tabTypeCodes[0], GuidHelper.empty(), selectedDate, nextDay);
                    markEditedRows(table);
                    detailAdapter.setData(table);
                    recyclerView.setAdapter(detailAdapter);
                    return;
                }
                // Any other item id (not uuidKeyEight and not emptyGuid) loads that item's
                // products. Otherwise the range is the last 30 days, today − 30 to today + 1.
                if (!promotionId.equals(AppConfig.uuidKeyEight) && !promotionId.equals(GuidHelper.emptyGuid())) { //分类分页
                    Table table = SalesQueries.findProductsByCustomer(getCustomer().id, tabTypeCodes[0], promotionId);
                    markEditedRows(table);
                    detailAdapter.setData(table);
                    recyclerView.setAdapter(detailAdapter);
                    return;
                }
                Date startDate = DateUtils.addDays(DateUtils.today(), -30);
                Date endDate = DateUtils.addDays(DateUtils.today(), 1);
                int tab = tabIndex;
                Table table;
                // Tabs 0 and 1 use the warehouse-aware queries; other tabs query sales history
                // only.
                if (tab != 0 && tab != 1) {
                    table = SalesQueries.queryProductSales(getCustomer().id, tabTypeCodes[0], GuidHelper.empty(), startDate, endDate);
                } else if (isBatchMode) {
                    table = SalesQueries.getSaleProductList(getCustomer().id, warehouseId, tabTypeCodes[0], GuidHelper.empty(), startDate, endDate);
                } else {
                    table = SalesQueries.queryCustomerProductSales(getCustomer().id, warehouseId, tabTypeCodes[0], GuidHelper.empty(), startDate, endDate);
                }
                markEditedRows(table);
                detailAdapter.setData(table);
                recyclerView.setAdapter(detailAdapter);
                return;
            }
            if (categoryId.compareTo(AppConfig.uuidChi) == 0) {
                if (promotionId.equals(AppConfig.uuidKeySix)) {
                    Date selectedDate = DateUtils.parseDate(dateText);
                    Date nextDay = DateUtils.addDays(selectedDate, 1);
                    Table table = SalesQueries.queryProductSales(getCustomer().id, tabTypeCodes[tabIndex], GuidHelper.empty(), selectedDate, nextDay);
                    markEditedRows(table);
                    detailAdapter.setData(table);
                    recyclerView.setAdapter(detailAdapter);
                    return;
                }
                if (!promotionId.equals(AppConfig.uuidKeyEight) && !promotionId.equals(GuidHelper.emptyGuid())) { //分类分页
                    Table table = SalesQueries.findProductsByCustomer(getCustomer().id, tabTypeCodes[tabIndex], promotionId);
                    markEditedRows(table);
                    detailAdapter.setData(table);
                    recyclerView.setAdapter(detailAdapter);
                    return;
                }
                Date startDate = DateUtils.addDays(DateUtils.today(), -30);
                Date endDate = DateUtils.addDays(DateUtils.today(), 1);
                Table table = SalesQueries.queryProductSales(getCustomer().id, tabTypeCodes[tabIndex], GuidHelper.empty(), startDate, endDate);
                markEditedRows(table);
                detailAdapter.setData(table);
                recyclerView.setAdapter(detailAdapter);
                return;
            }
            // Tab 2 filters by categoryId and promotionId, except under uuidPhi, where in busy
            // mode the promotion id becomes the third filter.
            if (tabIndex == 2) { //还货表分页
                UUID flbid = GuidHelper.emptyGuid();
                UUID id = GuidHelper.emptyGuid();
                UUID idx = GuidHelper.empty();
                if (!categoryId.equals(AppConfig.uuidPhi)) {
                    flbid = categoryId;
                    id = promotionId;
                }
                Table table;
                if (UserSession.isDownloadBusy) {
                    if (categoryId.equals(AppConfig.uuidPhi) && !promotionId.equals(GuidHelper.empty())) {
                        idx = promotionId;
                    }
                    if (isBatchMode) {
                        table = SalesQueries.findOrderProducts(flbid, id, idx, getCustomer().id, warehouseId, "");
                    } else {
                        table = SalesQueries.queryStockProducts(flbid, id, idx, getCustomer().id);
                    }
                    for (Row temRow : table.rows) {
                        if (!temRow.getString(temRow.table.getFieldIndex("hhbh")).equals("")) {
                            String ss = temRow.getString(temRow.table.getFieldIndex("ProductName")) + "[" + temRow.getString(temRow.table.getFieldIndex("hhbh")) + "]";
                            temRow.values[temRow.table.getFieldIndex("ProductName")] = ss;
                        }
                    }
                } else if (categoryId.equals(AppConfig.uuidPhi) && !promotionId.equals(GuidHelper.empty())) {
                    Row item = (Row) promoAdapter.getItem(promoAdapter.selectedIndex);
                    int saletype = item.getInt(item.table.getFieldIndex("saleType"));
                    table = SalesRepository.queryRepayItems(promotionId, saletype, warehouseId, getCustomer().id, isBatchMode);
                } else {
                    table = SalesRepository.queryRepayProducts(categoryId, promotionId, warehouseId, getCustomer().id, isBatchMode);
                }
                markEditedRows(table);
                detailAdapter.setData(table);
                recyclerView.setAdapter(detailAdapter);
                return;
            }
            if (categoryId.compareTo(AppConfig.uuidKeyOne) == 0) {
                UUID loadCategid = GuidHelper.empty();
                // A selectedIndex below 0 leaves the flbid filter at GuidHelper.empty().
                if (promoAdapter.selectedIndex >= 0) {
                    Row mainItem = (Row) promoAdapter.getItem(promoAdapter.selectedIndex);
                    loadCategid = mainItem.getUuid(mainItem.table.getFieldIndex("flbid"));
                }
                Table table = SalesQueries.queryProducts(promotionId, loadCategid, warehouseId, getCustomer().id);
                markEditedRows(table);
                detailAdapter.setData(table);
                recyclerView.setAdapter(detailAdapter);
                return;
            }
            if (categoryId.compareTo(AppConfig.uuidKeyFive) == 0) {
                Table table;
                if (tabIndex == 4) {
                    table = SalesQueries.loadCustomerProducts(promotionId, depotId, getCustomer().id);
                } else {
                    table = SalesQueries.queryProducts(promotionId, warehouseId, UserSession.isSalesmanMode, depotId, getCustomer().id, isBatchMode);
                }
                markEditedRows(table);
                detailAdapter.setData(table);
                recyclerView.setAdapter(detailAdapter);
                return;
            }
            detailAdapter.stockId = warehouseId;
            Table table = SalesRepository.getAvailableProducts(categoryId, promotionId, warehouseId,
                    UserSession.isSalesmanMode || tabIndex == 4, isBatchMode && tabIndex != 4, getCustomer().id);
            markEditedRows(table);
            detailAdapter.setData(table);
            recyclerView.setAdapter(detailAdapter);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void clearTempCart() {
        DbUtils.execute("delete from xs_ckcbtemp where khid = ? and djdymk = ? ",
                new String[]{getCustomer().id.toString(), "\u8f66\u9500\u51fa\u5e93"});
    }

    //产品提示
    public void refreshTipsAsync() {
        // Recomputes tips on CurrentApplication.executor, reading the category table and this
        // tab's cart table off the main thread; message 6 redraws the list afterwards.
        // updateTotals below runs at once and does not wait for it.
        CurrentApplication.executor.execute(() -> {
            Table table = categoryAdapter.table;
            int count = table.getRowCount();
            Table table2 = cartData.getTable(tabIndex);
            int groupSize = table2.getRowCount();
            for (int i = 0; i < count; i++) {
                Row row = table.getRow(i);
                row.setValue("tip", false);
                String catId = row.getString(row.table.getFieldIndex("id"));
                // Matching stops once the cart table's row count differs from the count taken at
                // the start.
                for (int j = 0; j < groupSize && groupSize == table2.getRowCount(); j++) {
                    Row saleItem = table2.getRow(j);
                    // Promotion lines count under uuidAlpha and plan lines under uuidTau, whatever
                    // their flbid; when both are set, the plan wins.
                    String flbid = saleItem.getString(saleItem.table.getFieldIndex("flbid"));
                    if (!saleItem.getUuid(saleItem.table.getFieldIndex("PromotionID")).equals(GuidHelper.emptyGuid())) {
                        flbid = AppConfig.uuidAlpha.toString();
                    }
                    if (!saleItem.getUuid(saleItem.table.getFieldIndex("fhjhid")).equals(GuidHelper.emptyGuid())) {
                        flbid = AppConfig.uuidTau.toString();
                    }
                    if (catId.equals(flbid) && (saleItem.getInt(saleItem.table.getFieldIndex("quantity")) > 0
                            || saleItem.getDecimal(saleItem.table.getFieldIndex("amount"), -1).compareTo(BigDecimal.ZERO) > 0)) {
                        row.setValue("tip", true);
                        break;
                    }
                }
            }
            handler.sendEmptyMessage(6);
        });
        updateTotals();
    }

    // 统计购物车的总数和总金额
    @SuppressLint({"SetTextI18n", "DefaultLocale"})
    public final void updateTotals() {
        // Sale amount sums tables 0 and 1, leaving out plan lines with fhlx 1. Refund sums table
        // 4. Plan amount sums fhlx 1 plan lines from any table. Unit totals cover only the current
        // tab. The net shown is sale − refund − plan: 100, 20 and 30 show 50.00.
        int cartSize = cartData.getTableCount();
        double piecesTotal = 0.0;
        double planAmount = 0.0;
        double packageSale = 0.0;
        double packageRefund = 0.0;
        double moneySale = 0.0;
        double moneyRefund = 0.0;
        for (int i = 0; i < cartSize; i++) {
            Table table = cartData.getTable(i);
            int rowCount = table.getRowCount();
            for (int j = 0; j < rowCount; j++) {
                Row item = table.getRow(j);
                if ((i == 0 || i == 1)
                        && (item.getUuid(item.table.getFieldIndex("fhjhid")).equals(GuidHelper.emptyGuid()) || item.getInt(item.table.getFieldIndex("fhlx")) != 1)) {
                    moneySale += item.getDouble(item.table.getFieldIndex("Amount"), 2);
                }
                if (i == 4) {
                    moneyRefund += item.getDouble(item.table.getFieldIndex("Amount"), 2);
                }
                if (!item.getUuid(item.table.getFieldIndex("fhjhid")).equals(GuidHelper.emptyGuid()) && item.getInt(item.table.getFieldIndex("fhlx")) == 1) {
                    planAmount += item.getDouble(item.table.getFieldIndex("Amount"), 2);
                } else if (i == tabIndex) {
                    double smallQuantity;
                    // singleUnitSale lines without a promotion already hold dsl, zsl and xsl;
                    // other lines are split from Quantity.
                    if (singleUnitSale && item.getUuid(item.table.getFieldIndex("promotionId")).equals(GuidHelper.emptyGuid())) {
                        packageSale += item.getDouble(item.table.getFieldIndex("dsl"), -1);
                        packageRefund += item.getDouble(item.table.getFieldIndex("zsl"), -1);
                        smallQuantity = item.getDouble(item.table.getFieldIndex("xsl"), -1);
                    } else {
                        int quantity = item.getInt(item.table.getFieldIndex("Quantity"));
                        int convertRate = item.getInt(item.table.getFieldIndex("ProductConvertRate"));
                        int midRate = item.getInt(item.table.getFieldIndex("zjhsbl"));
                        int bigQuantity;
                        // A ProductConvertRate of 1 puts nothing in the first figure. Example:
                        // Quantity 59, rate 24 and zjhsbl 6 give 2, 1 and 5.
                        if (convertRate == 1) {
                            bigQuantity = 0;
                        } else {
                            bigQuantity = quantity / convertRate;
                        }
                        int midQuantity;
                        if (midRate > 0) {
                            midQuantity = (quantity - bigQuantity * convertRate) / midRate;
                        } else {
                            midQuantity = 0;
                        }
                        int rest = quantity - convertRate * bigQuantity - midRate * midQuantity;
                        packageSale += bigQuantity;
                        packageRefund += midQuantity;
                        smallQuantity = rest;
                    }
                    piecesTotal += smallQuantity;
                }
            }
        }
        // The badge shows the line count over all tables, not the quantity.
        int total = cartData.getTotalRows();
        if (total > 0) {
            cartBadge.setText("" + total);
            cartBadge.show();
        } else {
            cartBadge.hide();
        }
        updateCartIcon();
        DecimalFormat format = new DecimalFormat("#.##");
        quantityStat.setQuantities(format.format(packageSale), format.format(packageRefund), format.format(piecesTotal));
        saleAmountStat.setSmallValue(String.format("%.2f", moneySale));//销售金额
        returnStat.setSmallValue(String.format("%.2f", Double.valueOf(moneyRefund)));//退货金额
        planReturnStat.setSmallValue(String.format("%.2f", Double.valueOf(planAmount)));
        amountText.setText(String.format("%.2f", Double.valueOf(moneySale - moneyRefund - planAmount)));
        for (int i = 0; i < 5; i++) {
            int rowCount = cartData.getTable(i).getRowCount();
            if (rowCount > 0) {
                tabBadges[i].setText("" + rowCount);
                tabBadges[i].show();
            } else {
                tabBadges[i].hide();
            }
        }
    }

    /**
     * True when any table has a line, even one with zero quantity.
     */
    public boolean hasCartItems() {
        for (Table t : cartData.tables) {
            if (t.getRowCount() > 0) {
                return true;
            }
        }
        return false;
    }

    public final void showSearchHistory() {
        searchHistoryView.loadHotKeys();
        searchHistoryLayout.setVisibility(View.VISIBLE);
    }

    // 显示购物车内容
    public final void showCartSummary() {
        // The cart view swaps in emptyBitmap; updateCartIcon leaves the icon alone while the cart
        // category is active.
        cartIcon.setImageBitmap(emptyBitmap);
        SaleProductAdapter adapter = detailAdapter;
        adapter.shoppingCartMode = true;
        Table completeList = new Table();
        completeList.addField("typeName");
        completeList.addField("djlx");
        // Builds one flat list. Each non-empty table gets a header row (extras type -1, djlx =
        // table index) followed by its lines, tagged with extras type = table index and ckid =
        // getWarehouseId of that table. Header rows belong to completeList, while the lines stay
        // in cartData.
        ArrayList<Row> allRows = new ArrayList<>();
        int saleCount = cartData.getTable(0).getRowCount();
        Integer headerType = -1;
        if (saleCount > 0) {
            Row row = completeList.newRow();
            row.values[row.table.getFieldIndex("typeName")] = "\u9500\u552e";
            row.setInt("djlx", 0);
            row.extras.put("type", headerType);
            completeList.addRow(row);
            allRows.add(row);
            for (Row item : cartData.getTable(0).rows) {
                Integer type = 0;
                item.extras.put("type", type);
                String id = getWarehouseId(0).toString();
                item.extras.put("ckid", id);
                allRows.add(item);
            }
        }
        if (cartData.getTable(1).getRowCount() > 0) {
            Row row = completeList.newRow();
            row.values[row.table.getFieldIndex("typeName")] = "\u5904\u7406\u9500\u552e";
            row.setInt("djlx", 1);
            row.extras.put("type", headerType);
            completeList.addRow(row);
            allRows.add(row);
            for (Row item : cartData.getTable(1).rows) {
                Integer type = 1;
                item.extras.put("type", type);
                String id = getWarehouseId(1).toString();
                item.extras.put("ckid", id);
                allRows.add(item);
            }
        }
        if (cartData.getTable(2).getRowCount() > 0) {
            Row row = completeList.newRow();
            row.values[row.table.getFieldIndex("typeName")] = "\u8fd8\u8ba2\u8d27";
            row.setInt("djlx", 2);
            row.extras.put("type", headerType);
            completeList.addRow(row);
            allRows.add(row);
            for (Row item : cartData.getTable(2).rows) {
                Integer type = 2;
                item.extras.put("type", type);
                String id = getWarehouseId(2).toString();
                item.extras.put("ckid", id);
                allRows.add(item);
            }
        }
        if (cartData.getTable(3).getRowCount() > 0) {
            Row row = completeList.newRow();
            row.values[row.table.getFieldIndex("typeName")] = "\u6362\u8d27\u5355";
            row.setInt("djlx", 3);
            row.extras.put("type", headerType);
            completeList.addRow(row);
            allRows.add(row);
            for (Row item : cartData.getTable(3).rows) {
                Integer type = 3;
                item.extras.put("type", type);
                String id = getWarehouseId(3).toString();
                item.extras.put("ckid", id);
                allRows.add(item);
            }
        }
        if (cartData.getTable(4).getRowCount() > 0) {
            Row row = completeList.newRow();
            row.values[row.table.getFieldIndex("typeName")] = "\u9000\u8d27\u5355";
            row.setInt("djlx", 4);
            row.extras.put("type", headerType);
            completeList.addRow(row);
            allRows.add(row);
            for (Row item : cartData.getTable(4).rows) {
                Integer type = 4;
                item.extras.put("type", type);
                String id = getWarehouseId(4).toString();
                item.extras.put("ckid", id);
                allRows.add(item);
            }
        }
        adapter.setItems(allRows);
    }

    //获取历史订单
    public static void loadRemoteData(SalesCartFragment frag, String string) {
        // Runs TranslateSubscriber on the io scheduler and hands the result to SearchTaskCallback
        // on the main thread.
        Observable.create(new TranslateSubscriber(frag, string)).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new SearchTaskCallback(frag));
    }

    /**
     * 把暂存的明细加入购物车表格
     */
    public final void fillRows(Table targetTable, List<SalesDetail2> rows) {
        // Each line gets extras id = the stored item id and extras editrow = the line itself.
        for (SalesDetail2 item : rows) {
            Row row = targetTable.newRow();
            UUID uuid = item.id;
            row.extras.put("id", uuid);
            ProductInfo product = new ProductInfo(item.productId);
            BrandInfo brand = BrandInfo.findById(product.getPpid());
            // One category lookup per line. When no row is found, category keeps its defaults and
            // flbid gets whatever parentId holds then.
            Cursor cursor = DbUtils.rawQuery("SELECT ID, [FLBID], [QTBM], [CPLBMC], [PX], [SFZF] FROM [XS_CPLB] where id = ? ",
                    new String[]{product.categoryId.toString()});
            ProductCategory category = new ProductCategory();
            if (cursor.moveToNext()) {
                category.id = ValueHelper.readCursorUuid(cursor, "ID");
                category.parentId = ValueHelper.readCursorUuid(cursor, "FLBID");
                category.name = cursor.getString(cursor.getColumnIndex("CPLBMC"));
            }
            cursor.close();
            ReturnPlan plan = ReturnPlan.findById(item.deliveryPlanId);
            row.setValue("ProductId", item.productId);
            row.values[row.table.getFieldIndex("ProductName")] = product.productName;
            row.values[row.table.getFieldIndex("ProductModel")] = product.spec;
            row.setValue("ProductBigUnitId", product.bigUnitId);
            row.values[row.table.getFieldIndex("ProductBigUnitName")] = product.bigUnitName;
            row.setValue("ProductSmallUnitId", product.smallUnitId);
            row.values[row.table.getFieldIndex("ProductSmallUnitName")] = product.smallUnit;
            row.setInt("ProductConvertRate", product.conversionRate.intValue());
            row.values[row.table.getFieldIndex("ProduceDate")] = DateUtils.formatDate(item.productionDate);
            row.setInt("SaleType", item.saleType);
            row.setInt("Quantity", item.quantity.intValue());
            row.values[row.table.getFieldIndex("XSQuantity")] = "";
            row.setValue("Price", item.unitPrice);
            row.setInt("ShelfLife", product.packSize);
            row.setInt("jgjb", item.priceLevel);
            row.setValue("Amount", item.amount);
            row.values[row.table.getFieldIndex("ProductNameOld")] = product.productName;
            row.setInt("ConsignmentType", item.salesType);
            row.setValue("BrandId", item.brandId);
            row.values[row.table.getFieldIndex("BrandName")] = brand.name;
            row.values[row.table.getFieldIndex("barCode")] = product.barcode;
            row.setValue("PromotionID", item.reverseBillId);
            row.setInt("PromotionGroup", item.promotionGroup);
            row.values[row.table.getFieldIndex("IsModel")] = "0";
            row.setInt("TeamNum", item.reverseNo);
            row.setValue("PromotionItemId", item.extraId);
            row.setInt("PromotionType", item.extraCount);
            row.setValue("SLJFXS", item.quantityPointRatio);
            row.setValue("JEJFXS", item.amountPointRatio);
            row.setValue("JF", item.points);
            row.setValue("XTDJ", item.systemPrice);
            row.setValue("CKCKID", item.warehouseId);
            row.setValue("bjlx", item.quoteType);
            row.setInt("saletype", item.saleType);
            row.setValue("DDZBID", item.orderBillId);
            row.setValue("DDCBID", item.orderDetailId);
            row.values[row.table.getFieldIndex("isNew")] = "0";
            row.setValue("zjldwid", product.midUnitId);
            row.values[row.table.getFieldIndex("zjldw")] = product.midUnitName;
            row.setInt("zjhsbl", product.midUnitRatio);
            row.setValue("ZDSJ", product.minPrice);
            row.values[row.table.getFieldIndex("bz")] = "";
            row.setValue("CLZDSJ", product.spareAmount);
            row.values[row.table.getFieldIndex("hrscrq")] = DateUtils.formatDate(item.hrDate);
            row.values[row.table.getFieldIndex("zjtm")] = product.midBarcode;
            row.values[row.table.getFieldIndex("dyyscrq")] = DateUtils.formatDate(item.printDate);
            row.values[row.table.getFieldIndex("zdwtm")] = product.midBarcode;
            //产品类别
            row.setValue("cplbid", product.categoryId);
            row.setValue("flbid", category.parentId);
            row.setValue("zcpid", product.zcpId);
            row.setInt("xtdjjgjb", item.systemPriceLevel);
            row.setValue("sccjdj", item.factoryPrice);
            row.setInt("sccjjgjb", item.factoryPriceLevel);
            row.setValue("dhcbid", item.exchangeId);
            row.values[row.table.getFieldIndex("hhbh")] = item.extraText;
            row.setValue("DSL", item.baseQuantity);
            row.setValue("ZSL", item.mainQuantity);
            row.setValue("XSL", item.salesQuantity);
            row.values[row.table.getFieldIndex("DDW")] = item.baseUnit;
            row.values[row.table.getFieldIndex("ZDW")] = item.mainUnit;
            row.values[row.table.getFieldIndex("XDW")] = item.salesUnit;
            row.setInt("XSDWLX", item.unitType);
            row.setValue("YWYCBJ", item.salesmanCost);
            row.setInt("MRXSDW", product.defaultSaleUnit);
            row.setInt("MRDYDW", product.defaultPrintUnit);
            row.setValue("ZGSJ", product.maxPrice);
            row.setValue("clzgsj", product.clearAmount);
            row.setInt("spsx", product.sortOrder);
            row.setInt("sfxsnxgjg", product.saleMode);
            row.setInt("sfthnxgjg", product.discountMode);
            row.setInt("XSLX", item.salesType);//销售类型
            row.setValue("fhjhid", item.deliveryPlanId);//返还计划ID
            // fhlx comes from the plan's type; without a plan it is "0", so the line is not
            // treated as a fhlx 1 amount line.
            if (plan != null) {
                row.setInt("fhlx", plan.type);
            } else {
                row.values[row.table.getFieldIndex("fhlx")] = "0";//返还类型
            }
            row.values[row.table.getFieldIndex("lsxs")] = "0";
            row.extras.put("editrow", row);
            targetTable.addRow(row);
        }
    }

    /**
     * Only table 1 can use the salesman warehouse, and only in busy mode with a salesmanId other
     * than emptyGuid. Everything else uses companyId.
     */
    public final UUID getWarehouseId(int type) {
        if (type != 1) {
            return UserSession.companyId;
        }
        if (UserSession.isDownloadBusy && !UserSession.salesmanId.equals(GuidHelper.emptyGuid())) {
            return UserSession.salesmanId;
        }
        return UserSession.companyId;
    }

    /**
     * When enabled, refills tables 0 to 4 from the temp store, one module label per table in index
     * order, then jumps to the first non-empty tab. When disabled, deletes this customer's temp
     * rows.
     */
    public void onSyncChanged(boolean isEnabled) {
        if (isEnabled) {
            CheckoutTempDao dao = new CheckoutTempDao();
            fillRows(cartData.getTable(0), dao.queryItems(getCustomer().id, "\u9500\u552e\u5355"));
            fillRows(cartData.getTable(1), dao.queryItems(getCustomer().id, "\u5904\u7406\u5355"));
            fillRows(cartData.getTable(2), dao.queryItems(getCustomer().id, "\u8fd8\u8d27\u5355"));
            fillRows(cartData.getTable(3), dao.queryItems(getCustomer().id, "\u6362\u8d27\u5355"));
            fillRows(cartData.getTable(4), dao.queryItems(getCustomer().id, "\u9000\u8d27\u5355"));
            selectFirstNonEmpty();
        } else {
            clearTempCart();
        }
    }

    /**
     * Gaining focus enters search mode and shows the history when the box is empty. Losing focus
     * hides the keyboard, records the trimmed text under cpcx_cx (a new row with count 1, or the
     * existing count + 1), then hides the history.
     */
    public void onSearchFocusChanged(View searchView, boolean hasFocus) {
        if (searchEdit == null) {
            return;
        }
        if (hasFocus) {
            activity.enterSearchMode();
            if (ValueHelper.editTrimmedLength(searchEdit) <= 0) {
                showSearchHistory();
            }
        } else {
            try {
                ((InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE))
                        .hideSoftInputFromWindow(searchView.getWindowToken(), 0);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            if (ValueHelper.editTrimmedLength(searchEdit) > 0) {
                // 记录搜索历史
                SearchHistory counter = ValueHelper.createCounter(searchEdit, "cpcx_cx");
                if (counter == null) {
                    UUID id = ValueHelper.currentUuid();
                    String keyword = ValueHelper.trimmedChangedText(searchEdit);
                    ContentValues v = new ContentValues();
                    ValueHelper.putUuidValues(id, v, "id", "lx", "cpcx_cx");
                    ValueHelper.putValuesWithTime(v, "gjz", keyword, "gxsj");
                    v.put("sypl", "1");
                    DbUtils.insert("xs_searchHistory", v);
                } else {
                    ValueHelper.setCounterSum(counter.useCount, 1, counter);
                }
            }
            hideSearchHistory();
        }
    }

    /**
     * 显示提交本次销售前的确认对话框
     */
    public void showSubmitConfirm(ResultSet cart, Table table) {
        // A call made while another is running returns at once. The counter is reset when the
        // running call ends or fails.
        if (++reentryCount > 1) {
            return;
        }
        ResultSet results = new ResultSet();
        ArrayList<Object> extraInfo = new ArrayList<>();
        try {
            // The order differs from cartData: position 2 gets cart table 4, and positions 3 and 4
            // get tables 2 and 3. extraInfo carries the tables, extraList, sortId and note in that
            // order as pendingData.
            results.addTable(cart.getTable(0).clone());
            results.getTable(0).name = "Consignment";
            results.addTable(cart.getTable(1).clone());
            results.getTable(1).name = "Handle";
            results.addTable(cart.getTable(4).clone());
            results.getTable(2).name = "BackStock";
            results.addTable(cart.getTable(2).clone());
            results.getTable(3).name = "Also";
            results.addTable(cart.getTable(3).clone());
            results.getTable(4).name = "Exchange";
            extraInfo.add(results);
            extraInfo.add(extraList);
            extraInfo.add(sortId);
            extraInfo.add(note);
        } catch (RuntimeException ex) {
            // A runtime failure while copying releases the guard, and message 3 dismisses the
            // progress.
            reentryCount = 0;
            UiHelper.showMessage(activity, ex.getMessage());
            handler.sendEmptyMessage(3);
            return;
        }
        CardPayment fragment = CardPayment.newInstance();
        fragment.loadingDialog = pageSession;
        fragment.pendingData = extraInfo;
        fragment.customer = getCustomer();
        fragment.activeTable = table;
        activity.showFragment(fragment, false);
        reentryCount = 0;
    }

    /**
     * Closes whatever the result; this is the callback of message 8's dialog.
     */
    public void onDialogClosed(boolean confirmed) {
        activity.closeFragment(false, "", true);
    }

    //显示扫描结果
    public final void showRows(Table table) {
        // Scan results show under the uuidEpsilon category, and the highlight moves to that row if
        // the list has it.
        for (int j = 0; j < this.categoryAdapter.getCount(); j++) {
            Row item = this.categoryAdapter.getItem(j);
            if (item.getUuid(item.table.getFieldIndex("ID")).compareTo(AppConfig.uuidEpsilon) == 0) {
                this.categoryAdapter.selectedPosition = j;
                break;
            }
        }
        categoryId = AppConfig.uuidEpsilon;
        detailAdapter.shoppingCartMode = false;
        updateCartIcon();
        ProductCategoryAdapter adapter = this.categoryAdapter;
        adapter.selectedName = "1";
        adapter.notifyDataSetChanged();
        markEditedRows(table);
        DelayBindRecyclerView.RecyclerAdapter details = detailAdapter;
        details.data = table;
        details.setItems(table.rows);
        recyclerView.setAdapter(detailAdapter);
        popupContainer.setVisibility(View.GONE);
    }

    /**
     * Sums the quantity of all table 2 lines with this productID and the row's saleType, then
     * compares it with queryCustomerQuantity for the row's brand. Returns "" when within the
     * limit, else the message. Example: a total of 7 against a remainder of 5 fails.
     */
    public final String checkReturnQuantity(UUID productId, Row row, ResultSet cart) {
        int saleType = row.getInt(row.table.getFieldIndex("saleType"));
        int total = 0;
        for (Row other : cart.getTable(2).rows) {
            if (other.getUuid(other.table.getFieldIndex("productID")).compareTo(productId) == 0
                    && other.getInt(other.table.getFieldIndex("saleType")) == saleType) {
                total = other.getInt(other.table.getFieldIndex("quantity")) + total;
            }
        }
        int remaining = SalesQueries.queryCustomerQuantity(getCustomer().id, row.getUuid(row.table.getFieldIndex("brandId")), productId, saleType);
        if (total > remaining + 0) {
            return new StringBuilder(row.getString(row.table.getFieldIndex("productNameOld"))).append("\u8ba2\u8fd8\u8d27\u5269\u4f59\u91cf")
                    .append(SalesQueries.formatQuantityTwoUnits(remaining, row.getDecimal(row.table.getFieldIndex("ProductConvertRate"), -1).intValue(),
                    row.getString(row.table.getFieldIndex("productBigUnitName")), row.getString(row.table.getFieldIndex("productSmallUnitName"))))
                    .append("\uff0c\u4e0d\u8db3\u51fa\u5e93\u91cf,\u8bf7\u4fee\u6539\u6570\u91cf").toString();
        }
        return "";
    }

    /**
     * 校验返还计划行是否允许提交
     */
    public final boolean checkReturnPlan(Row row) {
        int quantity = row.getInt(row.table.getFieldIndex("quantity"));
        BigDecimal amount = row.getDecimal(row.table.getFieldIndex("amount"), -1);
        // plan may be null. For lines with a fhjhid, a null plan throws inside the try below and
        // is reported there, which is why that message tests plan.
        ReturnPlan plan = ReturnPlan.findById(row.getUuid(row.table.getFieldIndex("fhjhid")));
        if (!row.getUuid(row.table.getFieldIndex("fhjhid")).equals(GuidHelper.emptyGuid())) {
            Agreement agreement;
            try {
                agreement = Agreement.load(plan.xyId);
            } catch (Exception ex) {
                UiHelper.showMessage(getActivity(), row.getString(row.table.getFieldIndex("productName"))
                        + "\uff0c\u8fd4\u8fd8\u8ba1\u5212\uff1a" + (plan != null ? plan.year + "-" + plan.month : "")
                        + "\uff0c\u83b7\u53d6\u4e0d\u5230\u534f\u8bae\u4fe1\u606f\uff0c\u65e0\u6cd5\u5b8c\u6210\u8fd4\u8fd8\u3002\n");
                handler.sendEmptyMessage(3);
                return false;
            }
            // An agreement whose planId differs from GuidHelper.empty() is refused.
            if (!agreement.planId.equals(GuidHelper.empty())) {
                UiHelper.showMessage(getActivity(), row.getString(row.table.getFieldIndex("productName"))
                        + "\uff0c\u8fd4\u8fd8\u8ba1\u5212\uff1a" + plan.year + "-" + plan.month
                        + "\uff0c\u5176\u534f\u8bae\u5df2\u7ecf\u7ea2\u51b2\uff0c\u65e0\u6cd5\u534f\u8bae\u8fd4\u56de\u3002\n");
                handler.sendEmptyMessage(3);
                return false;
            }
            // Server check: fhjhid, quantity and amount go DES-encrypted to
            // check_clxy_fhjh_status, and code -1 refuses with the server's name text. Any
            // exception while building or sending is printed, and the line goes on to the local
            // checks.
            JSONObject object = new JSONObject();
            try {
                object.put("fhjhid", plan.recordId.toString());
                object.put("fhsl", quantity);
                object.put("fhje", amount);
                String body = DesUtils.encrypt(object.toString(), DesUtils.KEY);
                Settings2 result = new ArchiveDownloader().requestWithTimeout("check_clxy_fhjh_status", body);
                if (result != null && result.code == -1) {
                    UiHelper.showMessage(getActivity(),
                            String.format("%s,\u8fd4\u8fd8\u8ba1\u5212\uff1a%s, \u8fd4\u8fd8\u5931\u8d25\uff0c%s",
                            row.getString(row.table.getFieldIndex("productName")), plan.year + "-" + plan.month, result.name));
                    handler.sendEmptyMessage(3);
                    return false;
                }
            } catch (JSONException ex) {
                ex.printStackTrace();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        // fhlx 3 lines are limited by plan.remainingQuantity and fhlx 1 lines by remainingAmount.
        // Example: an amount of 60 against a remainder of 50.00 is refused.
        if (!row.getUuid(row.table.getFieldIndex("fhjhid")).equals(GuidHelper.emptyGuid()) && row.getInt(row.table.getFieldIndex("fhlx")) == 3
                && plan.remainingQuantity.intValue() < quantity) {
            ProductInfo product = new ProductInfo(row.getUuid(row.table.getFieldIndex("productid")));
            UiHelper.showMessage(getActivity(), row.getString(row.table.getFieldIndex("productName"))
                    + "\uff0c\u8fd4\u8fd8\u8ba1\u5212\uff1a" + plan.year + "-" + plan.month + "\uff0c\u8fd4\u8fd8\u6570\u91cf\u3010"
                    + product.formatQuantity(quantity) + "\u3011\uff0c\u8d85\u51fa\u4e86\u534f\u8bae\u5269\u4f59\u6570\u91cf\u3010"
                    + product.formatQuantity(plan.remainingQuantity.intValue()) + "\u3011\uff0c\u65e0\u6cd5\u5b8c\u6210\u8fd4\u8fd8\u3002\n");
            handler.sendEmptyMessage(3);
            return false;
        }
        // Lines without a fhjhid, or with other fhlx values, pass.
        if (row.getUuid(row.table.getFieldIndex("fhjhid")).equals(GuidHelper.emptyGuid()) || row.getInt(row.table.getFieldIndex("fhlx")) != 1
                || plan.remainingAmount.compareTo(amount) >= 0) {
            return true;
        }
        UiHelper.showMessage(getActivity(), row.getString(row.table.getFieldIndex("productName"))
                + "\uff0c\u8fd4\u8fd8\u8ba1\u5212\uff1a" + plan.year + "-" + plan.month + "\uff0c\u8fd4\u8fd8\u91d1\u989d\u3010"
                + amount.setScale(2, BigDecimal.ROUND_HALF_UP).toPlainString()
                + "\u3011\uff0c\u8d85\u51fa\u4e86\u534f\u8bae\u5269\u4f59\u91d1\u989d\u3010"
                + plan.remainingAmount.setScale(2, BigDecimal.ROUND_HALF_UP).toPlainString()
                + "\u3011\uff0c\u65e0\u6cd5\u5b8c\u6210\u8fd4\u8fd8\u3002\n");
        handler.sendEmptyMessage(3);
        return false;
    }

    /**
     * 把单据明细加入对应的购物车
     */
    public final void loadPromotions(UUID billId, int set) {
        // An unknown bill id does nothing. singleUnitSale is taken from the bill's customer, so it
        // changes for the whole screen.
        Row bill = SalesQueries.findOutboundOrder(billId);
        if (bill == null) {
            return;
        }
        singleUnitSale = UserSession.isDdwxsEnabled(bill.getUuid(bill.table.getFieldIndex("KHID")));
        List<Row> rowsInfo = SalesQueries.queryVoucherLines(billId, true, 1).rows;
        List<Row> newRow = new ArrayList<>();
        // 合并同一促销的相同产品
        while (rowsInfo.size() > 0) {
            // Takes lines in order. A promotion line absorbs later lines with the same
            // PromotionID, productid, TeamNum and saleType, summing quantity, amount, DSL, ZSL and
            // XSL, so 6 and 4 become one line of 10. Merged lines get the fixed date 2000-01-01 in
            // ProduceDate and dyyscrq.
            Row row = rowsInfo.remove(0);
            newRow.add(row);
            if (row.getUuid(row.table.getFieldIndex("PromotionID")).equals(GuidHelper.emptyGuid())) {
                continue;
            }
            // Walks backwards so remove(j) does not shift lines still to be visited.
            for (int j = rowsInfo.size() - 1; j >= 0; j--) {
                Row r1 = rowsInfo.get(j);
                if (row != r1 && !r1.getUuid(r1.table.getFieldIndex("PromotionID")).equals(GuidHelper.emptyGuid())
                        && row.getUuid(row.table.getFieldIndex("PromotionID")).equals(r1.getUuid(r1.table.getFieldIndex("PromotionID")))
                        && row.getUuid(row.table.getFieldIndex("productid")).equals(r1.getUuid(r1.table.getFieldIndex("productid")))
                        && row.getInt(row.table.getFieldIndex("TeamNum")) == r1.getInt(r1.table.getFieldIndex("TeamNum"))
                        && row.getInt(row.table.getFieldIndex("saleType")) == r1.getInt(r1.table.getFieldIndex("saleType"))) {
                    row.setValue("quantity", row.getDecimal(row.table.getFieldIndex("quantity"), -1).add(r1.getDecimal(r1.table.getFieldIndex("quantity"), -1)));
                    row.setValue("amount", row.getDecimal(row.table.getFieldIndex("amount"), -1).add(r1.getDecimal(r1.table.getFieldIndex("amount"), -1)));
                    row.setValue("DSL", row.getDecimal(row.table.getFieldIndex("DSL"), -1).add(r1.getDecimal(r1.table.getFieldIndex("DSL"), -1)));
                    row.setValue("ZSL", row.getDecimal(row.table.getFieldIndex("ZSL"), -1).add(r1.getDecimal(r1.table.getFieldIndex("ZSL"), -1)));
                    row.setValue("XSL", row.getDecimal(row.table.getFieldIndex("XSL"), -1).add(r1.getDecimal(r1.table.getFieldIndex("XSL"), -1)));
                    row.values[row.table.getFieldIndex("ProduceDate")] = "2000-01-01";
                    row.values[row.table.getFieldIndex("dyyscrq")] = "2000-01-01";
                    rowsInfo.remove(j);
                }
            }
        }
        Iterator<Row> iterator = newRow.iterator();
        boolean hasBrandRemoved = false;
        while (iterator.hasNext()) {
            Row temp = iterator.next();
            //品牌已作废的产品从结果中去除
            if (SalesQueries.isPpActive(temp.getUuid(temp.table.getFieldIndex("brandId")))) {
                iterator.remove();
                hasBrandRemoved = true;
                continue;
            }
            UUID promoId = temp.getUuid(temp.table.getFieldIndex("PromotionID"));
            if (promoId.compareTo(GuidHelper.empty()) != 0) {
                // An invalid promotion is cleared, so the line loads as a plain line.
                if (!SalesQueries.isCxzbValid(promoId)) {
                    //将无效的促销清空
                    temp.setValue("PromotionID", GuidHelper.emptyGuid());
                    temp.setInt("promotionGroup", 0);
                } else {
                    PromotionItem item = new PromotionItem();
                    item.loadMainItem(promoId);
                    if (item.saleType == 1) {
                        temp.values[temp.table.getFieldIndex("PromotionType")] = "1";
                    }
                    // Promotion lines always carry the fixed date, the same as merged lines.
                    temp.values[temp.table.getFieldIndex("ProduceDate")] = "2000-01-01";
                    temp.values[temp.table.getFieldIndex("dyyscrq")] = "2000-01-01";
                    // findItem receives whether ConsignmentType differs from 1202. promotionItemId
                    // is left as loaded when no item matches.
                    boolean cons = temp.getInt(temp.table.getFieldIndex("ConsignmentType")) != 1202;
                    PromotionItem sel = item.findItem(temp.getUuid(temp.table.getFieldIndex("ProductID")), cons);
                    if (sel != null) {
                        String promotionItemId = sel.itemId.toString();
                        temp.values[temp.table.getFieldIndex("promotionItemId")] = promotionItemId;
                    }
                }
            }
            // set 0 routes by ConsignmentType: 0 goes to table 0, 1 to table 1, and anything else
            // is skipped. Any other set value is the target table index.
            if (set == 0) {
                Row copy;
                Table target;
                if (temp.getInt(temp.table.getFieldIndex("ConsignmentType")) == 0) {
                    copy = cartData.getTable(0).copyRow(temp);
                    target = cartData.getTable(0);
                } else {
                    if (temp.getInt(temp.table.getFieldIndex("ConsignmentType")) != 1) {
                        continue;
                    }
                    //处理单
                    copy = cartData.getTable(1).copyRow(temp);
                    target = cartData.getTable(1);
                }
                target.addRow(copy);
            } else {
                if (set == 2) {
                    if (UserSession.isDownloadBusy) {
                        Row row = SalesQueries.findRepayBatch(temp.getUuid(temp.table.getFieldIndex("dhcbid")));
                        if (row != null) {
                            String ss = temp.getString(temp.table.getFieldIndex("ProductName")) + "[" + row.getString(row.table.getFieldIndex("hhbh"))
                                    + "]--\u5269\u4f59" + SalesQueries.formatLongQuantityThreeUnits(row.getInt(row.table.getFieldIndex("sysl")),
                                    temp.getInt(temp.table.getFieldIndex("ProductConvertRate")), temp.getString(temp.table.getFieldIndex("ProductBigUnitName")),
                                    temp.getString(temp.table.getFieldIndex("ProductSmallUnitName")), temp.getInt(temp.table.getFieldIndex("zjhsbl")),
                                    temp.getString(temp.table.getFieldIndex("zjldw")));
                            temp.values[temp.table.getFieldIndex("ProductName")] = ss;
                        }
                    } else {
                        UUID productId = temp.getUuid(temp.table.getFieldIndex("ProductID"));
                        Row product = SalesQueries.getProductDetail(productId).getRow(0);
                        // For dkwlx 2203 products, zcpid is set when the parent product has more
                        // remaining customer quantity than the product itself.
                        if (product.getInt(product.table.getFieldIndex("dkwlx")) == 2203) {
                            int sysl = SalesQueries.queryCustomerQuantity(getCustomer().id, temp.getUuid(temp.table.getFieldIndex("BrandID")), productId,
                                    temp.getInt(temp.table.getFieldIndex("SaleType")));
                            if (SalesQueries.queryCustomerQuantity(getCustomer().id, temp.getUuid(temp.table.getFieldIndex("BrandID")),
                                    product.getUuid(product.table.getFieldIndex("zcpid")), temp.getInt(temp.table.getFieldIndex("SaleType"))) > sysl) {
                                String parentId = product.getUuid(product.table.getFieldIndex("zcpid")).toString();
                                temp.values[temp.table.getFieldIndex("zcpid")] = parentId;
                            }
                        }
                    }
                }
                Row copy = cartData.tables.get(set).copyRow(temp);
                cartData.tables.get(set).addRow(copy);
            }
        }
        if (hasBrandRemoved) {
            UiHelper.toast("\u90e8\u5206\u4ea7\u54c1\u5bf9\u5e94\u7684\u54c1\u724c\u5df2\u4f5c\u5e9f\uff0c\u5c06\u88ab\u6e05\u9664");
        }
    }

    /**
     * 切换单据类型选项卡
     */
    public void onTabChanged(RadioGroup group, int checkedId) {
        // tabIndex is updated before the checks; the refusing paths re-check a radio so the
        // visible tab follows.
        int oldTab = tabIndex;
        int newTab = tabIndex = d.t.JsonUtil.getCheckedIndex(tabGroup);
        boolean virtualEnabled = UserSession.isDownloadBusy;
        boolean canContinue = false;
        // Tab 1 needs UserSession.isDownloadBusy; otherwise the previous tab is restored.
        if (!virtualEnabled && newTab == 1) {
            d.t.JsonUtil.checkRadio(tabGroup, oldTab);
            UiHelper.showMessage(activity, "\u6ca1\u6709\u5f00\u542f\u865a\u62df\u5e93\u7684\u529f\u80fd\uff01\u65e0\u6cd5\u8fdb\u884c\u5904\u7406\u9500\u552e\u3002\n\u8bf7\u8054\u7cfb\u540e\u53f0\u7ba1\u7406\u5458\uff0c\u5728\u540e\u53f0\u3010\u8d44\u6599\u3011-\u3010\u4ed3\u5e93\u6863\u6848\u3011\u627e\u5230\u4ed3\u5e93\uff0c\u5f00\u542f\u865a\u62df\u4ed3\u5e93\u3002\n\u7ec8\u7aef\u9000\u51fa\u91cd\u65b0\u767b\u5f55\u3002");
            return;
        }
        // In DeliveryMode.ChunPeisong only tab 4 is allowed.
        if (tabIndex != 4 && UserSession.deliveryMode == DeliveryMode.ChunPeisong) {
            UiHelper.showMessageRes(getActivity(), R.string.psyhwsqtz);
            d.t.JsonUtil.checkRadio(tabGroup, 4);
            return;
        }
        categoryAdapter.selectedName = "";
        if (tabIndex == 2) {
            clearButton.setVisibility(View.VISIBLE);
            clearText.setVisibility(View.VISIBLE);
        } else {
            clearButton.setVisibility(View.GONE);
            clearText.setVisibility(View.GONE);
        }
        int position = tabIndex;
        // Tabs 0 to 3 hide the content when the permission row exists and its Field1 to Field4 is
        // false; tab 4 uses hasReturnPermission. Only the path that shows the content goes on to
        // reload.
        permission: {
            if (position == 0) {
                Row row = findPermissionRecord();
                if (row != null && !row.getBoolean("Field1")) {
                    contentLayout.setVisibility(View.GONE);
                    noPermissionLayout.setVisibility(View.VISIBLE);
                    noPermissionText.setText(String.format("\u60a8\u8fd8\u6ca1\u6709\u6dfb\u52a0\u9500\u552e\u7684\u6743\u9650%s\uff0c",
                            getString(R.string.no_permissions)));
                    break permission;
                }
            }
            if (position == 1) {
                Row row = findPermissionRecord();
                if (row != null && !row.getBoolean("Field2")) {
                    contentLayout.setVisibility(View.GONE);
                    noPermissionLayout.setVisibility(View.VISIBLE);
                    noPermissionText.setText(String.format("\u60a8\u8fd8\u6ca1\u6709\u6dfb\u52a0\u5904\u7406\u7684\u6743\u9650%s\uff0c",
                            getString(R.string.no_permissions)));
                    break permission;
                }
            }
            if (position == 2) {
                Row row = findPermissionRecord();
                if (row != null && !row.getBoolean("Field3")) {
                    contentLayout.setVisibility(View.GONE);
                    noPermissionLayout.setVisibility(View.VISIBLE);
                    noPermissionText.setText(String.format("\u60a8\u8fd8\u6ca1\u6709\u6dfb\u52a0\u8fd8\u8d27\u7684\u6743\u9650%s\uff0c",
                            getString(R.string.no_permissions)));
                    break permission;
                }
            }
            if (position == 3) {
                Row row = findPermissionRecord();
                if (row != null && !row.getBoolean("Field4")) {
                    contentLayout.setVisibility(View.GONE);
                    noPermissionLayout.setVisibility(View.VISIBLE);
                    noPermissionText.setText(String.format("\u60a8\u8fd8\u6ca1\u6709\u6dfb\u52a0\u6362\u8d27\u7684\u6743\u9650%s\uff0c",
                            getString(R.string.no_permissions)));
                    break permission;
                }
            }
            if (position != 4 || hasReturnPermission()) {
                contentLayout.setVisibility(View.VISIBLE);
                noPermissionLayout.setVisibility(View.GONE);
                canContinue = true;
            } else {
                contentLayout.setVisibility(View.GONE);
                noPermissionLayout.setVisibility(View.VISIBLE);
                noPermissionText.setText(String.format("\u60a8\u8fd8\u6ca1\u6709\u6dfb\u52a0\u9000\u8d27\u7684\u6743\u9650%s\uff0c",
                        getString(R.string.no_permissions)));
            }
        }
        if (!canContinue) {
            return;
        }
        // Warehouse for the new tab's product queries; tabs 0, 2 and 3 always use companyId.
        switch (tabIndex) {
            case 0:
                warehouseId = UserSession.companyId;
                break;
            case 1:
                if (!UserSession.isDownloadBusy || UserSession.salesmanId.equals(GuidHelper.emptyGuid())) {
                    warehouseId = UserSession.companyId;
                } else {
                    warehouseId = UserSession.salesmanId;
                }
                break;
            case 2:
            case 3:
                warehouseId = UserSession.companyId;
                break;
            case 4:
                if (!UserSession.isDownloadBusy || UserSession.divisionId.equals(GuidHelper.emptyGuid())) {
                    warehouseId = UserSession.companyId;
                } else {
                    warehouseId = UserSession.salesmanId;
                }
                break;
        }
        reloadProducts();//刷新商品数据页面
        refreshTipsAsync();
        popupContainer.setVisibility(View.GONE);
    }

    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        // The category comes from selectedPosition, which onCategoryClick sets. A promotion not
        // assigned to the customer is refused and nothing changes.
        Row curRow = categoryAdapter.getItem(selectedPosition);
        Row curPromo = (Row) promoAdapter.getItem(position);
        categoryId = curRow.getUuid(curRow.table.getFieldIndex("id"));
        UUID itemId = curPromo.getUuid(curPromo.table.getFieldIndex("id"));
        if (categoryId.equals(AppConfig.uuidAlpha) && !SalesRepository.isPromotionAllowed(getCustomer().id, itemId)) {
            UiHelper.showMessage(activity, String.format("\u4fc3\u9500\u3010%s\u3011\u672a\u6307\u5b9a\u5f53\u524d\u5ba2\u6237\uff0c\u4e0d\u80fd\u4f7f\u7528\u3002",
                    SalesRepository.getPromotionName(itemId)));
            return;
        }
        promotionId = itemId;
        categoryAdapter.selectedName = curPromo.getString(curPromo.table.getFieldIndex("CPLBMC"));
        categoryAdapter.notifyDataSetChanged();
        ProductAdapter2 adapter = promoAdapter;
        adapter.selectedIndex = position;
        adapter.notifyDataSetChanged();
        dateText = promotionId.equals(AppConfig.uuidKeySix) ? curPromo.getString(curPromo.table.getFieldIndex("qtbm")) : null;
        sendRefresh();
        FrameLayout container = this.popupContainer;
        if (container != null) {
            container.setVisibility(View.GONE);
        }
    }

    /**
     * 发送单价低于最低售价或高于最高售价的提示
     */
    public final void sendPriceLimitMessage(Row row, int limitType, int type) {
        // limitType 0 reports the lower limit and 1 the upper. Type 1 reads clzdsj or clzgsj,
        // other types zdsj or zgsj. Message 9 then switches to that tab.
        BigDecimal price = row.getDecimal(row.table.getFieldIndex("price"), -1);
        BigDecimal limitPrice = row.getDecimal(row.table.getFieldIndex(limitType == 0 ? type == 1 ? "clzdsj" : "zdsj" : type == 1 ? "clzgsj" : "zgsj"), -1);
        BigDecimal convertRate = row.getDecimal(row.table.getFieldIndex("productconvertrate"), -1);
        BigDecimal midRate = row.getDecimal(row.table.getFieldIndex("zjhsbl"), -1);
        int defaultUnit = row.getInt(row.table.getFieldIndex("mrxsdw"));
        String noText = "";
        int unit;
        // Unit for the text: big when mrxsdw is 2, or 1 with AppConfig.isBigPriceSales(); middle
        // when mrxsdw is 3 and zjhsbl is positive with a non-empty zjldw; small otherwise.
        if (defaultUnit == 1 && AppConfig.isBigPriceSales() || defaultUnit == 2) {
            unit = 1;
        } else if (defaultUnit == 3 && row.getInt(row.table.getFieldIndex("zjhsbl")) > 0 && !row.getString(row.table.getFieldIndex("zjldw")).equals("")) {
            unit = 2;
        } else {
            unit = 3;
        }
        String priceText;
        String limitText;
        if (unit != 1) {
            if (unit == 2) {
                StringBuilder priceBuilder = new StringBuilder();
                ValueHelper.appendUnitPrice(price, midRate, 2, 4, priceBuilder);
                priceText = priceBuilder.append("/").append(row.getString(row.table.getFieldIndex("zjldw"))).toString();
                StringBuilder limitBuilder = new StringBuilder();
                ValueHelper.appendUnitPrice(limitPrice, midRate, 2, 4, limitBuilder);
                limitText = limitBuilder.append("/").append(row.getString(row.table.getFieldIndex("zjldw"))).toString();
            } else {
                // Small-unit prices are rounded half-up to 2 places with trailing zeros dropped:
                // 3.50 shows as 3.5 and 3.456 as 3.46.
                priceText = price.setScale(2, BigDecimal.ROUND_HALF_UP).stripTrailingZeros().toPlainString() + "/"
                        + row.getString(row.table.getFieldIndex("productsmallunitname"));
                limitText = limitPrice.setScale(2, BigDecimal.ROUND_HALF_UP).stripTrailingZeros().toPlainString() + "/"
                        + row.getString(row.table.getFieldIndex("productsmallunitname"));
            }
        } else {
            StringBuilder priceBuilder = new StringBuilder();
            ValueHelper.appendMultiplied(price, convertRate, 2, 4, priceBuilder);
            priceText = priceBuilder.append("/").append(row.getString(row.table.getFieldIndex("productbigunitname"))).toString();
            StringBuilder limitBuilder = new StringBuilder();
            ValueHelper.appendUnitPrice(limitPrice, convertRate, 2, 4, limitBuilder);
            limitBuilder.append("/");
            limitText = limitBuilder.append(row.getString(row.table.getFieldIndex("productbigunitname"))).toString();
        }
        StringBuilder builder = ValueHelper.newBuilder("\u3010");
        builder.append(row.getString(row.table.getFieldIndex("productname"))).append("\u3011");
        if (type == 1) {
            builder.append("\u5904\u7406");
        }
        builder.append("\u9500\u552e\u5355\u4ef7\u4e3a").append(priceText).append("\uff0c\u4ea7\u54c1");
        builder.append(type == 1 ? "\u5904\u7406" : noText)
                .append(limitType == 0 ? "\u6700\u4f4e" : "\u6700\u9ad8").append("\u552e\u4ef7\u4e3a").append(limitText)
                .append("\uff0c\u8bf7\u91cd\u65b0\u8c03\u6574\u5355\u4ef7\uff01");
        Bundle bundle = new Bundle();
        bundle.putString("message", builder.toString());
        bundle.putInt("rowid", row.getInt(row.table.getFieldIndex("rowid")));
        bundle.putInt("type", type);
        Message message = handler.obtainMessage();
        message.what = 9;
        message.setData(bundle);
        message.sendToTarget();
    }

    /**
     * No permission row means allowed.
     */
    public static boolean hasReturnPermission() {
        Row row = findPermissionRecord();
        return row == null || row.getBoolean("Field5");
    }

    public static void showRowsOf(SalesCartFragment frag, Table table) {
        frag.showRows(table);
    }

    public static Table buildProductListOf(SalesCartFragment frag, String message) {
        return frag.buildProductList(message);
    }

    public static EditSaleFragment newInstance() {
        return new EditSaleFragment();
    }

    public final void showSearchBox() {
        searchEdit.setVisibility(View.VISIBLE);
        searchEdit.requestFocus();
        searchIcon.setVisibility(View.GONE);
        searchClearIcon.setVisibility(View.VISIBLE);
        showSoftKeyboard(searchEdit);
    }

    public void setBarcodeInput(EditText barcodeInput) {
        this.barcodeInput = barcodeInput;
    }

    public void onIdsSelected(ArrayList<String> list, String string) {
        showProductTable(buildProductList(string));
    }

    /**
     *  点击产品分类
     */
    public void onCategoryClick(View view) {
        loadCategory(selectedPosition = ((Integer) view.getTag()).intValue());
    }

    /**
     * 价格超出范围时先提示，再确认提交
     */
    public void showSubmitWarning(final ResultSet cart, final Table table) {
        // Out-of-range prices that were let through get one more confirm through message 10. The
        // cart and plan table travel in the bundle as Serializable.
        if (!hasPriceBelowMin && !hasPriceAboveMax) {
            showSubmitConfirm(cart, table);
        } else {
            String content = "选择的产品中，销售价有";
            if (hasPriceBelowMin && hasPriceAboveMax) {
                content += "低于最低售价和高于最高售价，";
            } else if (hasPriceBelowMin) {
                content += "低于最低售价，";
            } else {
                content += "高于最高售价，";
            }
            content += "是否继续提交?";
            Message message = handler.obtainMessage();
            Bundle data = new Bundle();
            data.putString("content", content);
            data.putSerializable("dataset", cart);
            data.putSerializable("datatable", table);
            message.setData(data);
            message.what = 10;
            handler.sendMessage(message);
        }
    }

    public void showProductTable(Table table) {
        showRows(table);
    }

    public void hideCart(View popupview) {
        popupContainer.setVisibility(View.GONE);
    }

    @Override
    public void onPreLoad() {
        // Pending message 1 shows a search by strContent, and 99999 goes through onIdsSelected.
        // Any other Message stays pending. Without a Message, tab -1 selects tab 0 and the totals
        // refresh.
        Object pending = pendingData;
        if (pending instanceof Message) {
            Message msg = (Message) pending;
            Bundle bundle = msg.getData();
            int what = msg.what;
            if (what != 1) {
                if (what != 99999) {
                    return;
                }
                onIdsSelected(bundle.getStringArrayList("ids"), bundle.getString("strContent"));
            } else {
                bundle.getString("id");
                showRows(buildProductList(bundle.getString("strContent")));
            }
            pendingData = null;
        } else {
            if (tabIndex == -1) {
                d.t.JsonUtil.checkRadio(tabGroup, 0);
            }
            updateTotals();
        }
    }

    /**
     * isImporting is cleared whatever reload is.
     */
    public void onImportFinished(boolean reload) {
        if (reload) {
            reloadProducts();
            refreshTipsAsync();
        }
        isImporting = false;
        popupContainer.setVisibility(View.GONE);
        clearText.setVisibility(View.GONE);
    }

    public void scrollToItem(int position) {
        recyclerView.scrollToPosition(position);
    }

    @Override
    public void onShake() {
        // Clears barcodeInput so the camera result is looked up as a product rather than typed
        // into a field.
        barcodeInput = null;
        UiHelper.vibrate();
        activity.startScan();
    }

    public void sendRefresh() {
        handler.sendEmptyMessage(7);
    }

    public final void updateCartIcon() {
        // Skipped while the cart category is shown, keeping the image that showCartSummary set.
        if (categoryId.toString().equals("10000000-0000-0000-0000-000000000000")) {
            return;
        }
        ResultChecker checker = new ResultChecker();
        if (checker.hasAnyRow(cartData)) {
            cartIcon.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.shopping_cart_full));
        } else {
            cartIcon.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.shopping_cart));
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registers on resume and unregisters on stop; the isRegistered checks avoid EventBus's
        // error on double registration.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
    }

    /**
     * 获取当前客户 —— 延迟加载客户对象
     * @return 当前客户
     */
    public Customer getCustomer() {
        // Loaded once. A later change of AppConfig.getCustomerId() is not seen while customer is
        // set.
        if (customer == null) {
            customer = Customer.findById(AppConfig.getCustomerId());
        }
        return customer;
    }

    public final void hideSearchHistory() {
        searchHistoryLayout.setVisibility(View.GONE);
    }

    /**
     * Switches to the first table with lines and shows the cart; does nothing when cartData is
     * empty.
     */
    public void selectFirstNonEmpty() {
        if (!cartData.isEmpty()) {
            for (int i = 0; i < cartData.getTableCount(); i++) {
                if (cartData.getTable(i).getRowCount() > 0) {
                    tabIndex = i;
                    d.t.JsonUtil.checkRadio(tabGroup, i);
                    switchToCart();
                    return;
                }
            }
        }
    }

    /**
     * 切换为购物车的主视图
     */
    public void switchToCart() {
        // Does nothing when the cart is already shown; with an empty cart, only a toast appears.
        if (categoryId.compareTo(UUID.fromString("10000000-0000-0000-0000-000000000000")) != 0) {
            if (!cartData.isEmpty()) {
                categoryId = UUID.fromString("10000000-0000-0000-0000-000000000000");
                showCartSummary();
            } else {
                UiHelper.showToast("\u8d2d\u7269\u8f66\u4e2d\u8fd8\u6ca1\u6709\u6dfb\u52a0\u4efb\u4f55\u4ea7\u54c1\uff01\u9009\u62e9\u4ea7\u54c1\u6240\u5728\u7684\u5927\u7c7b\uff0c\u5bf9\u4ea7\u54c1\u76f4\u63a5\u8fdb\u884c\u7f16\u8f91\u5373\u53ef\u6dfb\u52a0\u3002");
            }
        }
    }

    /**
     * Messages 0, 1 and 4 reset isSubmitting and show text, and 0 also re-enables payButton.
     * Messages 2 and 3 dismiss progress and fall through to the reset after the switch. 6 redraws
     * the categories, 7 refreshes the list, 8 disables payButton and asks before closing, 9 shows
     * a line error, 10 confirms out-of-range prices, and 11 loads history from obj.
     */
    public static class CartHandler extends Handler {
        public WeakReference<SalesCartFragment> owner = null;

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            WeakReference<SalesCartFragment> owner = this.owner;
            // When the fragment has been collected, the message is dropped.
            if (owner == null) {
                return;
            }
            SalesCartFragment frag = owner.get();
            if (frag == null) {
                return;
            }
            switch (msg.what) {
                case 0:
                    UiHelper.dismissProgress();
                    frag.payButton.setEnabled(true);
                    frag.isSubmitting = false;
                    UiHelper.showMessage(frag.activity, msg.obj.toString());
                    return;
                case 1://不满足促销
                    UiHelper.dismissProgress();
                    frag.isSubmitting = false;
                    UiHelper.showMessage(frag.activity, "组合促销不满足促销条件!");
                    return;
                case 2: // 没有数据
                    UiHelper.dismissProgress();
                    UiHelper.showMessage(frag.activity, "请录入要申报的产品信息！");
                    break;
                case 3:
                    UiHelper.dismissProgress();
                    break;
                case 4: //单单位销售不满足
                    UiHelper.dismissProgress();
                    frag.isSubmitting = false;
                    UiHelper.showMessage(frag.activity, ValueHelper.newBuilder("开启了单单位销售，产品 ").append(msg.getData().getString("productName")).append(" 包含多个单位，请修改后重新提交").toString());
                    return;
                case 6:
                    frag.categoryAdapter.notifyDataSetChanged();
                    return;
                case 7: //刷新列表
                    frag.refreshList();
                    return;
                case 8: {
                    frag.payButton.setEnabled(false);
                    ConfirmDialog.Builder builder = new ConfirmDialog.Builder(frag.activity);
                    builder.setTitle(android.R.string.dialog_alert_title);
                    builder.setMessage(R.string.no_zhpp_msg);
                    builder.setPositiveButton(android.R.string.ok);
                    builder.listener = result -> frag.onDialogClosed(result);
                    builder.cancelable = false;
                    builder.negativeText = null;
                    builder.show();
                    return;
                }
                case 9:
                    handleResultMessage(frag, msg);
                    return;
                case 10: { // submit data
                    Bundle data = msg.getData();
                    ConfirmDialog.Builder builder = new ConfirmDialog.Builder(frag.activity);
                    builder.title = "\u6ce8\u610f";
                    builder.positiveText = "\u7ee7\u7eed";
                    builder.negativeText = "\u53d6\u6d88";
                    builder.message = data.getString("content");
                    // Only a positive answer continues to showSubmitConfirm.
                    builder.listener = result -> {
                        if (result) {
                            frag.showSubmitConfirm((ResultSet) data.getSerializable("dataset"),
                                    (Table) data.getSerializable("datatable"));
                        }
                    };
                    builder.show();
                    return;
                }
                case 11:
                    // Message 11 needs obj; its text is the query passed to loadRemoteData.
                    loadRemoteData(frag, msg.obj.toString());
                    return;
                default:
                    return;
            }
            // Reached only from cases 2 and 3.
            frag.isSubmitting = false;
        }

        public CartHandler(SalesCartFragment frag) {
            owner = new WeakReference<>(frag);
        }
    }
}
