package app.sales.order;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.FragmentManager;

import com.ixrilor.android.control.BackButton;
import com.ixrilor.android.control.DelayBindRecyclerView;
import com.ixrilor.android.control.EditTextDelayOnChanged;
import com.ixrilor.android.control.StatisticsQuantityView;
import com.ixrilor.fenxiao.R;

import java.math.BigDecimal;
import java.util.Calendar;
import java.util.List;
import java.util.UUID;

import app.adapter.ActionItemAdapter;
import app.adapter.ProductSelectAdapter;
import app.adapter.SaleTagList;
import app.config.AppConfig;
import app.config.ProductInfo;
import app.config.UserSession;
import app.data.ColumnType;
import app.data.Field2;
import app.data.ResultSet;
import app.data.Row;
import app.data.Table;
import app.dialog.BaseFragment;
import app.sales.Customer;
import app.sales.ReturnPlan;
import app.sales.Settlement;
import app.sales.query.OrderDetailTempDao;
import app.sales.query.SalesQueries;
import app.sales.query.SalesRepository;
import app.ui.dialog.ThreeButtonDialog;
import app.ui.list.BadgeView;
import app.ui.list.HotKeyView;
import app.util.bind.ValueHelper;
import app.util2.DateUtils;
import app.util2.DbUtils;
import app.util2.FlyAnimator;
import app.util2.GuidHelper;
import app.util2.PrefsUtils;
import app.util2.UiHelper;
import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

/**
 * 订单申报：选择产品并按订单类型（销售、处理、还货、换货、退货订单）放入购物车，提交时进入订单结算页面。
 * The views are bound and the listeners wired by AddOrderProductFragment; this class holds the
 * state and the work behind them.
 */
public class SalesOrderFragment extends BaseFragment {
    /** The fixed id of the cart pseudo-category. */
    public static final UUID CART_ID = UUID.fromString("10000000-0000-0000-0000-000000000000");
    /** 各页签对应的临时表单据类型，与 OrderItemHelper.createSaleRecord 的类型名称一致 */
    public static final String[] ORDER_TYPE_NAMES = {"销售订单", "处理订单", "还货订单", "换货订单", "退货订单"};
    /** 购物车的排序方式 */
    public static final String[] SORT_NAMES = {"按录入顺序", "按产品名称", "按品牌"};

    public ConstraintLayout contentLayout2;
    public BackButton backButton;
    public RadioGroup tabGroup;
    public Button orderTab, dealOrderTab, repayOrderTab, swapOrderTab, returnOrderTab;
    public Button cartButton;
    public LinearLayout sortLayout;
    public ListView sortList;
    public LinearLayout sortContainer;
    public TextView sortText;
    public ImageView sortIcon;
    public StatisticsQuantityView quantityView;
    public TextView amountText;
    public Button paymentButton;
    public ListView categoryList;
    public DelayBindRecyclerView productGrid;
    public ImageView cartIcon;
    public RelativeLayout saleProductLayout;
    public RelativeLayout cartLayout;
    public FrameLayout categoryPopupFrame;
    public RelativeLayout stockOutPermissionLayout;
    public TextView stockOutLoadingText;
    public ImageView refreshButton;
    public TextView headerText;
    public LinearLayout titleLayout;
    public TextView titleText;
    public TextView subtitleText;
    public ImageView searchIcon;
    public EditTextDelayOnChanged searchInput;
    public ImageView clearIcon;
    public HotKeyView hotKeyView;
    public ConstraintLayout searchLayout;
    public TextView returnTotalView;
    public TextView salesTotalView;

    public ProductSelectAdapter categoryAdapter;
    public ActionItemAdapter productAdapter;
    public SaleTagList cartAdapter;
    public SortAdapter sortAdapter;
    public FragmentManager parentFragment;
    public BadgeView cartBadge;
    /**
     * One badge per tab, indexed like orderGroups.
     */
    public BadgeView[] typeBadges = new BadgeView[5];
    public Bitmap cartBitmap = null;
    public FlyAnimator flyAnimator = null;

    // 由订单申报页面（SelectWarehouseFragment）传入
    public ResultSet orderGroups;
    public Calendar calendar = Calendar.getInstance();
    public String remark = "";
    public UUID orderWarehouseId = GuidHelper.emptyGuid();
    public UUID processWarehouseId = GuidHelper.emptyGuid();
    public UUID returnWarehouseId = GuidHelper.emptyGuid();
    public UUID exchangeWarehouseId = GuidHelper.emptyGuid();
    public UUID[] warehouseIds;
    public int stockMode = 0;
    public UUID editingOrderId = GuidHelper.emptyGuid();
    public int editingIndex = 0;
    public UUID pendingId = GuidHelper.emptyGuid();
    public UUID pendingId2 = GuidHelper.emptyGuid();
    public String pendingRemark = "";
    public UUID vehicleId = GuidHelper.emptyGuid();
    public int requestCode = 0;
    public boolean notLoadOutOfStock = false;
    public boolean unitSales = false;
    public Customer customer = null;
    public boolean editable = true;
    public boolean fromSearch = false;
    public boolean inStore = true;
    public boolean phoneOrder = false;

    /** 当前页签（订单类型）的序号 0-4 */
    public int orderType = 0;
    public int defaultSaleType = 0;
    /**
     * Sort mode per tab, an index into SORT_NAMES.
     */
    public int[] sortModes = new int[5];
    public UUID selectedId = GuidHelper.emptyGuid();
    public UUID selectedItemId = GuidHelper.emptyGuid();
    public int selectedIndex = -1;
    public UUID warehouseId = GuidHelper.emptyGuid();
    public boolean useDetailQuery = false;
    /** 最近一次输入的查询关键字；旧的查询结果与它不同时被丢弃 */
    public String sortRuleName = "";
    public EditText scanTarget = null;
    public boolean isLoading = false;
    public boolean isSubmitting = false;

    public SalesOrderFragment() {
    }

    public static AddOrderProductFragment newInstance() {
        return new AddOrderProductFragment();
    }

    /**
     * Bound to the main looper, so submitOrder may post results from any thread. Message 0 is a
     * failure with its text in obj, 1 means the checks passed, 6 redraws the categories, and 7
     * reloads products.
     */
    public Handler uiHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0:
                    // 提交失败，msg.obj 为提示内容
                    UiHelper.dismissProgress();
                    // Cleared on both outcomes, so another submit can start.
                    isSubmitting = false;
                    UiHelper.showMessage(activity, String.valueOf(msg.obj));
                    break;
                case 1:
                    // 检查通过，进入订单结算页面
                    UiHelper.dismissProgress();
                    isSubmitting = false;
                    openSubmitPage();
                    break;
                case 6:
                    categoryAdapter.notifyDataSetChanged();
                    break;
                case 7:
                    loadProducts();
                    break;
            }
        }
    };

    public FlyAnimator.ArrivalListener popupListener = new FlyAnimator.ArrivalListener() {
        @Override
        public void onArrived(View view) {
            // Created on first arrival, when contentLayout2 and cartIcon are already bound.
            if (flyAnimator == null) {
                flyAnimator = new FlyAnimator(activity, contentLayout2, cartIcon);
            }
            flyAnimator.startFly(view);
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Opened without groups from SelectWarehouseFragment, it takes the empty groups and
        // warehouse list of a new DeliveryOrderFragment.
        if (orderGroups == null) {
            // 直接打开（如电话报单）时使用订单申报页面的空白分组
            DeliveryOrderFragment template = new DeliveryOrderFragment();
            orderGroups = template.tableGroup;
            warehouseIds = template.warehouseIds;
        }
        // One empty id per tab, so indexing by tab never goes out of range.
        if (warehouseIds == null) {
            warehouseIds = new UUID[]{GuidHelper.emptyGuid(), GuidHelper.emptyGuid(), GuidHelper.emptyGuid(), GuidHelper.emptyGuid(), GuidHelper.emptyGuid()};
        }
        warehouseId = warehouseFor(orderType);
    }

    /** 页签对应的出库（或入库）仓库 */
    public final UUID warehouseFor(int type) {
        switch (type) {
            case 1:
                return processWarehouseId;
            case 2:
                return returnWarehouseId;
            case 3:
                return exchangeWarehouseId;
            case 4:
                return returnWarehouseId;
            default:
                return orderWarehouseId;
        }
    }

    /** 切换订单类型页签 */
    public void onOrderTypeChanged(RadioGroup group, int checkedId) {
        if (checkedId == R.id.rbDealOrder) {
            orderType = 1;
        } else if (checkedId == R.id.rbRepayOrder) {
            orderType = 2;
        } else if (checkedId == R.id.rbSwapOrder) {
            orderType = 3;
        } else if (checkedId == R.id.rbReturnOrder) {
            orderType = 4;
        } else {
            orderType = 0;
        }
        // warehouseId must change before loadCategories, whose queries use it. refreshTotals runs
        // last so the unit counts follow the new tab.
        warehouseId = warehouseFor(orderType);
        try {
            cartAdapter.setCurrentGroup(orderType);
        } catch (Exception e) {
            // 购物车数据集尚未设置
        }
        // Each tab keeps its own sort mode.
        sortText.setText(SORT_NAMES[sortModes[orderType]]);
        loadCategories();
        refreshTotals();
    }

    /** 读取当前页签的产品大类 */
    public final void loadCategories() {
        Table categories = SalesQueries.loadCategories(customer.id, warehouseId, orderType, !notLoadOutOfStock, false, orderType == 4);
        markCategories(categories, "id", "flbid");
        categoryAdapter.selectedPosition = -1;
        categoryAdapter.hint = "";
        categoryAdapter.setData(categories);
        // While the cart is shown it stays shown on a tab switch. With no categories, the previous
        // selectedId is kept and products are not reloaded.
        if (CART_ID.equals(selectedId)) {
            showCartList(sortModes[orderType]);
        } else if (categories.getRowCount() > 0) {
            categoryAdapter.selectedPosition = 0;
            Row first = categories.getRow(0);
            selectedId = first.getUuid(first.table.getFieldIndex("id"));
            selectedItemId = GuidHelper.emptyGuid();
            postRefresh();
        }
    }

    /** 购物车中已录入数量的类别显示提示标记 */
    public final void markCategories(Table categories, String idField, String cartField) {
        // A category gets the mark only if a cart row on the current tab points to it with a
        // quantity above zero. Zero or negative quantities leave it unmarked.
        Table cart = orderGroups.getTable(orderType);
        for (Row row : categories.rows) {
            row.setValue("tip", false);
            String id = row.getString(row.table.getFieldIndex(idField));
            for (Row item : cart.rows) {
                if (item.getString(item.table.getFieldIndex(cartField)).equals(id)
                        && item.getDecimal(item.table.getFieldIndex("Quantity"), -1).compareTo(BigDecimal.ZERO) > 0) {
                    row.setValue("tip", true);
                    break;
                }
            }
        }
    }

    /** 类别行上的小类标签被点按 */
    public void onSortClick(View view) {
        // The tag must be the Integer position of the category.
        selectedIndex = (Integer) view.getTag();
        loadCategory(selectedIndex);
    }

    /** 打开指定大类的下拉列表（促销、陈列协议等），并选中第一个可用项 */
    public final void loadCategory(int position) {
        Row category = categoryAdapter.getItem(position);
        if (category == null) {
            return;
        }
        selectedId = category.getUuid(category.table.getFieldIndex("id"));
        Table items;
        if (selectedId.compareTo(AppConfig.uuidAlpha) == 0) {
            // 促销列表带上下拉行需要的列（类别、名称、数量、标记）
            Table promotions = SalesQueries.getCustomerPromotions(customer.id);
            // Built with the same columns as the other category lists, so markCategories and the
            // popup adapter can treat promotions like any other item.
            items = new Table();
            items.addField("id", ColumnType.UUID);
            items.addField("flbid", ColumnType.UUID);
            items.addField("qtbm", ColumnType.String);
            items.addField("cplbmc", ColumnType.String);
            items.addField("count", ColumnType.Int);
            items.addField("tip", ColumnType.Boolean);
            for (Row promotion : promotions.rows) {
                Row row = items.newRow();
                row.setUuid("id", promotion.getUuid(promotion.table.getFieldIndex("id")));
                row.setUuid("flbid", AppConfig.uuidAlpha);
                row.setString("qtbm", "");
                row.setString("cplbmc", promotion.getString(promotion.table.getFieldIndex("cxmc")));
                row.setInt("count", 0);
                row.setBoolean("tip", false);
                items.addRow(row);
            }
        } else if (selectedId.compareTo(AppConfig.uuidTau) == 0) {
            items = DbUtils.query(ValueHelper.newBuilder("select distinct a.xyid id, '").append(AppConfig.uuidTau.toString())
                    .append("' flbid, a.year, a.month, '' qtbm, b.xymc cplbmc, 0 px, 0 count, 0 tip from xy_fhjh a\nleft join xy_clxy b on a.xyid = b.id \nwhere b.sfzf = '0'\nand b.isExamine = '1'\nand b.xysfwc = '0'\nand a.sfzf = '0' \nand b.hcdid ='00000000-0000-0000-0000-000000000000'\nand ((a.lx = 3 and a.sysl > 0) or (a.lx = 1 and a.syje > 0)) and b.khid = ? ")
                    .toString(), new String[]{customer.id.toString()}).getTable(0);
        } else {
            items = SalesQueries.loadCategoryCounts(customer.id, selectedId, warehouseId, orderType, !notLoadOutOfStock);
        }
        // Cart rows link to a promotion through PromotionID and to other items through cplbid.
        markCategories(items, "id", selectedId.compareTo(AppConfig.uuidAlpha) == 0 ? "PromotionID" : "cplbid");
        categoryAdapter.selectedPosition = position;
        int index = 0;
        // For promotions the first entry is not chosen blindly. The first one allowed for this
        // customer is picked. If none is allowed, the method returns before the popup opens, but
        // selectedPosition has already moved.
        if (selectedId.compareTo(AppConfig.uuidAlpha) == 0) {
            // 默认选中第一个适用于该客户的促销
            index = -1;
            for (int i = 0; i < items.getRowCount(); i++) {
                Row row = items.getRow(i);
                if (SalesRepository.isPromotionAllowed(customer.id, row.getUuid(row.table.getFieldIndex("id")))) {
                    index = i;
                    break;
                }
            }
            if (index < 0) {
                UiHelper.showToast("无适用于该客户的促销。");
                return;
            }
        }
        productAdapter.selectedIndex = index;
        productAdapter.clear();
        productAdapter.addAll(items.rows);
        categoryPopupFrame.setVisibility(View.VISIBLE);
        // An empty list clears the product grid and shows the hint instead of a selection.
        if (productAdapter.getCount() <= 0) {
            categoryAdapter.hint = "无数据";
            categoryAdapter.notifyDataSetChanged();
            cartAdapter.setData(new Table());
            return;
        }
        Row item = (Row) productAdapter.getItem(index);
        categoryAdapter.hint = item.getString(item.table.getFieldIndex("CPLBMC"));
        categoryAdapter.notifyDataSetChanged();
        selectedItemId = item.getUuid(item.table.getFieldIndex("id"));
        postRefresh();
    }

    /** 下拉列表中的一项被选中 */
    public void onProductClick(AdapterView<?> parent, View view, int position, long id) {
        Row item = (Row) productAdapter.getItem(position);
        UUID itemId = item.getUuid(item.table.getFieldIndex("id"));
        // A promotion not assigned to this customer cannot be selected, and the popup stays open.
        if (selectedId.equals(AppConfig.uuidAlpha) && !SalesRepository.isPromotionAllowed(customer.id, itemId)) {
            UiHelper.showMessage(activity, String.format("促销【%s】未指定当前客户，不能使用。", SalesRepository.getPromotionName(itemId)));
            return;
        }
        selectedItemId = itemId;
        productAdapter.selectedIndex = position;
        productAdapter.notifyDataSetChanged();
        categoryAdapter.hint = item.getString(item.table.getFieldIndex("CPLBMC"));
        categoryAdapter.notifyDataSetChanged();
        postRefresh();
        categoryPopupFrame.setVisibility(View.GONE);
    }

    public void onCloseClick(View view) {
        categoryPopupFrame.setVisibility(View.GONE);
    }

    /** 通过 Handler 在界面线程中重新加载产品列表 */
    public void postRefresh() {
        // Posted rather than run directly, so loading happens after the current click or selection
        // event has finished.
        uiHandler.sendEmptyMessage(7);
    }

    /** 按当前大类及下拉项读取产品，并合并购物车中已录入的数量 */
    public final void loadProducts() {
        // Skipped while the fragment is hidden, so posted refreshes do nothing then.
        if (!isVisible()) {
            return;
        }
        if (CART_ID.equals(selectedId)) {
            showCartList(sortModes[orderType]);
            return;
        }
        Table table;
        if (selectedId.compareTo(AppConfig.uuidAlpha) == 0) {
            table = SalesRepository.getPromotionProducts(warehouseId, selectedItemId, UserSession.hasCompanyInfo, customer.id);
        } else if (selectedId.compareTo(AppConfig.uuidTau) == 0) {
            Row item = (Row) productAdapter.getItem(productAdapter.selectedIndex);
            table = new ReturnPlan().querySalesProducts(selectedItemId, item.getInt(item.table.getFieldIndex("year")), item.getInt(item.table.getFieldIndex("month")));
        } else if (selectedId.compareTo(AppConfig.uuidXi) == 0) {
            // Covers the last 30 days up to tomorrow, so sales made today are included.
            table = SalesQueries.queryProductSales(customer.id, 303, selectedItemId, DateUtils.addDays(DateUtils.now(), -30), DateUtils.addDays(DateUtils.now(), 1));
        } else if (selectedId.compareTo(AppConfig.uuidKeyOne) == 0) {
            table = SalesQueries.queryProducts(selectedItemId, GuidHelper.emptyGuid(), warehouseId, customer.id);
        } else if (selectedId.compareTo(AppConfig.uuidSigma) == 0) {
            table = SalesQueries.getStockProducts(selectedItemId, customer.id, warehouseId);
        } else if (selectedId.compareTo(AppConfig.uuidKeyFive) == 0) {
            table = SalesQueries.loadCustomerProducts(selectedItemId, SalesQueries.getCustomerBmqyId(customer.id), customer.id);
        } else if (selectedId.compareTo(AppConfig.uuidEpsilon) == 0) {
            // Nothing is reloaded for this category. Its list comes only from refreshOrders, which
            // sets selectedId to it so that a later postRefresh cannot replace the search results.
            return;
        } else {
            // Out-of-stock products are included on the return tab or when the setting allows
            // them. The company-info flag never applies to returns.
            table = SalesRepository.getAvailableProducts(selectedId, selectedItemId, warehouseId,
                    !notLoadOutOfStock || orderType == 4, UserSession.hasCompanyInfo && orderType != 4, customer.id);
        }
        showProducts(table);
    }

    /** 显示查询结果：定位“扫码/查询”大类，并合并购物车中的数据后显示 */
    public static void refreshOrders(SalesOrderFragment host, Table table) {
        // No view is bound, so there is nothing to update.
        if (host.productGrid == null) {
            return;
        }
        for (int i = 0; i < host.categoryAdapter.getCount(); i++) {
            Row row = host.categoryAdapter.getItem(i);
            if (row.getUuid(row.table.getFieldIndex("id")).compareTo(AppConfig.uuidEpsilon) == 0) {
                host.categoryAdapter.selectedPosition = i;
                host.categoryAdapter.hint = "";
                host.categoryAdapter.notifyDataSetChanged();
                break;
            }
        }
        // Must be set before showProducts so that later refreshes keep the search results on
        // screen.
        host.selectedId = AppConfig.uuidEpsilon;
        host.showProducts(table);
    }

    /** 显示产品列表，已在购物车中的产品带上录入的数量 */
    public final void showProducts(Table table) {
        // Must run before setData so the rows carry their cart entries when the adapter first
        // binds them.
        mergeCartRows(table);
        cartAdapter.setData(table);
        productGrid.setAdapter(cartAdapter);
        updateCartIcon();
    }

    /** 把购物车中同一产品、同一生产日期与销售类型的数量带到列表行上 */
    public final void mergeCartRows(Table table) {
        Table cart = orderGroups.getTable(orderType);
        for (Row row : table.rows) {
            UUID productId = row.getUuid(row.table.getFieldIndex("ProductId"));
            for (Row item : cart.rows) {
                // A cart row matches only when product, sale type and production date all agree.
                // The first match wins. A product entered twice with different dates shows on
                // separate list rows.
                if (item.getUuid(item.table.getFieldIndex("ProductId")).equals(productId)
                        && item.getInt(item.table.getFieldIndex("SaleType")) == row.getInt(row.table.getFieldIndex("SaleType"))
                        && item.getString(item.table.getFieldIndex("ProduceDate")).equals(row.getString(row.table.getFieldIndex("ProduceDate")))) {
                    // The cart row itself is attached, so the list row can show the quantity
                    // already entered.
                    row.extras.put("editrow", item);
                    break;
                }
            }
        }
    }

    /** 购物车图标：切换到购物车 */
    public void showCart() {
        if (CART_ID.equals(selectedId)) {
            return;
        }
        // An empty cart is never shown; a hint appears instead.
        if (orderGroups.getTable(orderType).getRowCount() > 0) {
            selectedId = CART_ID;
            showCartList(sortModes[orderType]);
        } else {
            UiHelper.showToast("购物车中还没有添加任何产品！选择产品所在的大类，对产品直接进行编辑即可添加。");
        }
    }

    /** 按排序方式显示当前页签的购物车 */
    public void showCartList(int sortMode) {
        // Sorts the tab's table in place. Mode 0 restores entry order by RowId.
        Table cart = orderGroups.getTable(orderType);
        switch (sortMode) {
            case 1:
                cart.sort(new Field2("ProductName", ColumnType.String));
                break;
            case 2:
                cart.sort(new Field2("BrandName", ColumnType.String), new Field2("ProductName", ColumnType.String));
                break;
            default:
                cart.sort(new Field2("RowId", ColumnType.Int));
                break;
        }
        categoryAdapter.selectedPosition = -1;
        categoryAdapter.notifyDataSetChanged();
        cartAdapter.setData(cart);
        productGrid.setAdapter(cartAdapter);
        cartIcon.setImageBitmap(cartBitmap);
    }

    /** 有已录入产品的页签时，选中第一个这样的页签并显示购物车 */
    public void showCartIfNeeded() {
        // Opens the first tab, in tab order, that has rows. It does nothing when every tab is
        // empty.
        for (int i = 0; i < orderGroups.getTableCount(); i++) {
            if (orderGroups.getTable(i).getRowCount() > 0) {
                d.t.JsonUtil.checkRadio(tabGroup, i);
                selectedId = CART_ID;
                showCartList(sortModes[i]);
                return;
            }
        }
    }

    public void refreshOrderList() {
        selectedId = CART_ID;
        showCartList(sortModes[orderType]);
    }

    public void scrollToPosition(int position) {
        productGrid.scrollToPosition(position);
    }

    public final void updateCartIcon() {
        // While the cart is shown, showCartList has already set the cart image.
        if (CART_ID.equals(selectedId)) {
            return;
        }
        // Full when any tab has rows, not only the current one.
        cartIcon.setImageResource(orderGroups.getTotalRows() > 0 ? R.drawable.shopping_cart_full : R.drawable.shopping_cart);
    }

    /** 重新统计数量、金额与各页签的角标 */
    public void refreshTotals() {
        // No views bound yet, so there is nothing to update.
        if (quantityView == null) {
            return;
        }
        // Amounts are summed over every tab, with tab 4 counted as returns. The unit breakdown
        // below covers only the current tab. For sales 120.50 and returns 20.00, amountText shows
        // 100.50.
        double sales = 0, returns = 0;
        int big = 0, middle = 0, small = 0;
        for (int i = 0; i < orderGroups.getTableCount(); i++) {
            Table table = orderGroups.getTable(i);
            for (Row row : table.rows) {
                double amount = row.getDouble(row.table.getFieldIndex("Amount"), -1);
                if (i == 4) {
                    returns += amount;
                } else {
                    sales += amount;
                }
                // Rows from other tabs add to the amounts only, not to the unit counts.
                if (i != orderType) {
                    continue;
                }
                int quantity = row.getInt(row.table.getFieldIndex("Quantity"));
                int rate = row.getInt(row.table.getFieldIndex("ProductConvertRate"));
                int middleRate = row.getInt(row.table.getFieldIndex("zjhsbl"));
                // Splits a row's quantity in small units into big, middle and small units. With
                // Quantity 59, ProductConvertRate 24 and zjhsbl 6 this gives 2 big, then (59 - 48)
                // / 6 = 1 middle, and 59 - 48 - 6 = 5 small. A rate of 1 means no big unit, so
                // everything falls to middle and small.
                int bigCount = rate == 1 ? 0 : quantity / rate;
                int middleCount = middleRate > 0 ? (quantity - bigCount * rate) / middleRate : 0;
                big += bigCount;
                middle += middleCount;
                small += quantity - bigCount * rate - middleCount * middleRate;
            }
            // Each tab badge shows that tab's row count. A tab with no badge bound is skipped.
            if (typeBadges[i] != null) {
                if (table.getRowCount() > 0) {
                    typeBadges[i].setText(String.valueOf(table.getRowCount()));
                    typeBadges[i].show();
                } else {
                    typeBadges[i].hide();
                }
            }
        }
        int total = orderGroups.getTotalRows();
        if (total > 0) {
            cartBadge.setText(String.valueOf(total));
            cartBadge.show();
        } else {
            cartBadge.hide();
        }
        quantityView.setQuantities(String.valueOf(big), String.valueOf(middle), String.valueOf(small));
        amountText.setText(String.format("%.2f", sales - returns));
        salesTotalView.setText(String.format("%.2f", sales));
        returnTotalView.setText(String.format("%.2f", returns));
        updateCartIcon();
        Table categories = categoryAdapter.data;
        if (categories != null) {
            markCategories(categories, "id", "flbid");
            // Goes through the handler so the category list redraws after the marks are updated.
            uiHandler.sendEmptyMessage(6);
        }
    }

    public void toggleSortList() {
        if (sortLayout.getVisibility() == View.VISIBLE) {
            sortLayout.setVisibility(View.GONE);
            return;
        }
        sortAdapter.selectedIndex = sortModes[orderType];
        sortAdapter.notifyDataSetChanged();
        // The listener is set again on each opening and reads orderType when clicked, so the
        // choice goes to the tab current at that time.
        sortList.setOnItemClickListener((parent, view, position, id) -> {
            sortModes[orderType] = position;
            // Stored per tab under addOrder1 to addOrder5.
            PrefsUtils.putInt2("addOrder" + (orderType + 1), position);
            sortText.setText(SORT_NAMES[position]);
            sortLayout.setVisibility(View.GONE);
            // The new order applies at once only while the cart is shown; otherwise it applies the
            // next time the cart opens.
            if (CART_ID.equals(selectedId)) {
                showCartList(position);
            }
        });
        sortLayout.setVisibility(View.VISIBLE);
    }

    // 搜索框
    public void showSearchInput() {
        searchInput.setVisibility(View.VISIBLE);
        searchInput.requestFocus();
        searchIcon.setVisibility(View.GONE);
        clearIcon.setVisibility(View.VISIBLE);
        showSoftKeyboard(searchInput);
    }

    public void showSearchHints() {
        hotKeyView.loadHotKeys();
        searchLayout.setVisibility(View.VISIBLE);
    }

    public void hideSearchHints() {
        searchLayout.setVisibility(View.GONE);
    }

    public void onSearchFocusChanged(View view, boolean hasFocus) {
        if (searchInput == null) {
            return;
        }
        if (hasFocus) {
            if (ValueHelper.editTrimmedLength(searchInput) <= 0) {
                showSearchHints();
            }
        } else {
            hideKeyboard(view);
            hideSearchHints();
        }
    }

    /** 明细行上的输入框获得焦点时，扫码结果写入该输入框 */
    public void checkReturnPlan(EditText editText) {
        scanTarget = editText;
    }

    @Override
    public void onMessage(String barcode) {
        // An empty scan beeps and is otherwise ignored.
        if (barcode.equals("")) {
            UiHelper.playSound(R.raw.beep);
            return;
        }
        // While a detail input has focus, scans are appended to it with a space instead of
        // starting a search.
        if (scanTarget != null) {
            scanTarget.setText(scanTarget.getText().toString() + " " + barcode);
            return;
        }
        // Recorded before the background query starts, so results can be compared with the latest
        // keyword.
        sortRuleName = barcode;
        Observable.create(new ProductDataSource(this, barcode))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new ProductLoadObserver(this));
    }

    @Override
    public void onShake() {
        // Cleared so the next scan searches products instead of writing into the last focused
        // input.
        scanTarget = null;
        UiHelper.vibrate();
        activity.requestCameraPermission();
    }

    /** 同步（刷新）结束后重新读取类别 */
    public void onRefreshResult(boolean succeeded) {
        // Reset whether or not the refresh succeeded. Categories are reloaded only on success.
        isLoading = false;
        if (succeeded) {
            loadCategories();
            UiHelper.showToast("数据刷新完成");
        }
    }

    /** 询问是否加载上次未提交的产品：加载则读回临时表，否则清除临时表 */
    public void saveDrafts(boolean load) {
        // Declining deletes the saved rows for all tabs of this customer.
        if (!load) {
            clearTempOrders();
            return;
        }
        OrderDetailTempDao dao = new OrderDetailTempDao();
        // Index i is both the tab and the table in orderGroups, so ORDER_TYPE_NAMES must stay in
        // tab order.
        for (int i = 0; i < ORDER_TYPE_NAMES.length; i++) {
            Table table = orderGroups.getTable(i);
            List<Settlement> details = dao.findOrderDetails(customer, ORDER_TYPE_NAMES[i]);
            for (Settlement detail : details) {
                // Settlement field names do not match the cart columns they fill; the pairing
                // below decides the mapping. For example, amountDue becomes Quantity, amountPaid
                // becomes Price, balance becomes Amount and version becomes SaleType. Changing one
                // pair moves a value into another column.
                Row row = table.newRow();
                ProductInfo product = new ProductInfo(detail.orderId);
                row.extras.put("id", detail.recordId);
                // Set before addRow, so the restored rows get RowId 1, 2, 3… in read order. Sort
                // mode 0 relies on this.
                row.setValue("RowId", table.getRowCount() + 1);
                row.setUuid("ProductId", detail.orderId);
                row.setValue("ProductName", product.productName);
                row.setValue("ProductNameOld", product.productName);
                row.setValue("ProductModel", product.spec);
                row.setUuid("ProductBigUnitId", product.bigUnitId);
                row.setValue("ProductBigUnitName", product.bigUnitName);
                row.setUuid("ProductSmallUnitId", product.smallUnitId);
                row.setValue("ProductSmallUnitName", product.smallUnit);
                row.setValue("ProductConvertRate", product.conversionRate.toPlainString());
                row.setUuid("zjldwid", product.midUnitId);
                row.setValue("zjldw", product.midUnitName);
                row.setInt("zjhsbl", product.midUnitRatio);
                row.setUuid("BrandId", detail.sourceId);
                row.setValue("BrandName", detail.remark);
                row.setInt("jgjb", detail.status);
                row.setValue("Quantity", detail.amountDue.toPlainString());
                row.setValue("Price", detail.amountPaid.toPlainString());
                row.setValue("Amount", detail.balance.toPlainString());
                row.setUuid("PromotionID", detail.customerId);
                row.setInt("PromotionGroup", detail.paymentMethod);
                row.setInt("IsModel", detail.period);
                row.setInt("SaleType", detail.version);
                row.setValue("ProduceDate", DateUtils.formatDate(detail.createdDate));
                row.setInt("TeamNum", detail.sortOrder);
                row.setUuid("PromotionItemId", detail.itemId);
                row.setValue("XTDJ", detail.discount.toPlainString());
                row.setUuid("bjlx", detail.agentId);
                row.setUuid("rkckid", detail.areaId);
                row.setValue("bz", detail.title);
                row.setValue("hrscrq", DateUtils.formatDate(detail.dueDate));
                row.setUuid("dhcbid", detail.parentId);
                row.setInt("XSDWLX", detail.level);
                row.setValue("DSL", detail.unitPrice.toPlainString());
                row.setValue("ZSL", detail.totalPrice.toPlainString());
                row.setValue("XSL", detail.netPrice.toPlainString());
                row.setValue("DDW", detail.code);
                row.setValue("ZDW", detail.contact);
                row.setValue("XDW", detail.address);
                row.setValue("hhbh", detail.note);
                table.addRow(row);
            }
        }
        showCartIfNeeded();
        refreshTotals();
    }

    /** 删除该客户订单申报的临时表数据 */
    public void clearTempOrders() {
        // Removes this customer's rows for every order type, not only the current tab.
        DbUtils.executeStatement("delete from xs_ddcbtemp where khid = ? ", new String[]{customer.id.toString()});
    }

    /** 后台检查购物车，全部通过时进入订单结算页面 */
    public void submitOrder() {
        // One message per call; each path sends it once and then returns.
        Message message = uiHandler.obtainMessage();
        if (orderGroups.getTotalRows() <= 0) {
            message.what = 0;
            message.obj = "请录入要申报的产品信息！";
            uiHandler.sendMessage(message);
            return;
        }
        for (int i = 0; i < orderGroups.getTableCount(); i++) {
            for (Row row : orderGroups.getTable(i).rows) {
                // Fails only for rows with a positive quantity and a negative price. Zero-quantity
                // rows and zero prices pass.
                if (row.getDecimal(row.table.getFieldIndex("Quantity"), -1).compareTo(BigDecimal.ZERO) > 0
                        && row.getDecimal(row.table.getFieldIndex("Price"), -1).compareTo(BigDecimal.ZERO) < 0) {
                    message.what = 0;
                    message.obj = ValueHelper.newBuilder("产品【").append(row.getString(row.table.getFieldIndex("ProductName"))).append("】的单价不正确！").toString();
                    uiHandler.sendMessage(message);
                    return;
                }
            }
        }
        message.what = 1;
        uiHandler.sendMessage(message);
    }

    /** 把各类订单交给订单结算页面 */
    public final void openSubmitPage() {
        for (Table table : orderGroups.tables) {
            // The cart may have been sorted by name or brand for display. Resorting by RowId hands
            // the rows to the submit page in entry order. The tables are sorted in place, so the
            // cart view also returns to entry order.
            table.sort(new Field2("RowId", ColumnType.Int));
        }
        CalculateOrderTotalFragment fragment = OrderSubmitFragment.newInstance();
        // The same ResultSet is passed on, and the tab index of each table is kept. Index 4 is
        // still the return order.
        fragment.orderDocument = orderGroups;
        fragment.typeIds = warehouseIds;
        fragment.saleOrderId = orderWarehouseId;
        fragment.processOrderId = processWarehouseId;
        fragment.returnOrderId = returnWarehouseId;
        fragment.exchangeOrderId = exchangeWarehouseId;
        fragment.orderId = editingOrderId;
        fragment.selectedIndex = editingIndex;
        fragment.draftId = pendingId;
        fragment.orderCalendar = calendar;
        fragment.remark = remark;
        fragment.customer = customer;
        fragment.isModify = stockMode == 1;
        activity.showFragment(fragment, false);
    }

    /** 返回：购物车有数据时询问是否挂单 */
    @Override
    public void reloadData() {
        // An empty cart leaves at once and clears the payment record.
        if (orderGroups.getTotalRows() <= 0) {
            AppConfig.setPaymentRecord(null);
            activity.finishFragment(false, "", true);
            return;
        }
        ThreeButtonDialog dialog = new ThreeButtonDialog(activity);
        dialog.titleText = "有正在编辑的产品，您要进行挂单吗？";
        dialog.contentText = "  挂单后，再返还本界面仍然保留您现在输入的单据内容?";
        dialog.leftText = "挂单";
        dialog.middleText = "不挂单";
        dialog.rightText = "再看看";
        dialog.listener = which -> {
            // 0 keeps the temp rows (挂单). 1 deletes them before leaving. Any other choice stays on
            // the page.
            if (which == 0) {
                activity.finishFragment(true, "1", true);
            } else if (which == 1) {
                clearTempOrders();
                activity.finishFragment(true, "1", true);
            }
        };
        dialog.show();
    }

    /** 购物车排序方式列表 */
    public static class SortAdapter extends BaseAdapter {
        public final Context context;
        public int selectedIndex = 0;

        public SortAdapter(Context context) {
            this.context = context;
        }

        @Override
        public int getCount() {
            return SORT_NAMES.length;
        }

        @Override
        public Object getItem(int position) {
            return SORT_NAMES[position];
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            AddOrderProductFragment.SortItemView view;
            // A row is reused only if it is a SortItemView. New rows call onFinishInflate
            // themselves because they are built in code.
            if (convertView instanceof AddOrderProductFragment.SortItemView) {
                view = (AddOrderProductFragment.SortItemView) convertView;
            } else {
                view = new AddOrderProductFragment.SortItemView(context);
                view.onFinishInflate();
            }
            view.label.setText(SORT_NAMES[position]);
            view.checkIcon.setVisibility(position == selectedIndex ? View.VISIBLE : View.INVISIBLE);
            return view;
        }
    }

    /** 排序方式列表的一行：名称与选中标记 */
    public static class SortItemView extends LinearLayout {
        public TextView label;
        public ImageView checkIcon;

        public SortItemView(Context context) {
            super(context);
        }
    }
}
