/*
 * Holds the state and behaviour of a sales-order product picker: a category list, a popup list of
 * entries for the chosen category, and a grid of products filtered by the current categoryId and
 * productId. Clicks go through selectCategory and onProductItemClick, which update those two ids
 * and call refreshProducts. The grid reload itself runs on the main thread inside messageHandler.
 * markTips flags categories that have cart rows with a positive quantity and posts a repaint. The
 * adapters and views are public fields that a subclass has to assign before any of these methods
 * runs.
 */
package app.sale.select;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;

import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;

import app.data.Row;
import app.data.Table;
import app.dialog.BaseFragment;
import app.util2.GuidHelper;
import app.util2.UiHelper;
import app.adapter.ActionItemAdapter;
import app.adapter.GridAdapter;
import app.adapter.ProductSelectAdapter;
import app.config.AppConfig;
import app.config.ProductInfo;
import app.sales.query.SalesQueries;
import app.sales.query.SalesRepository;
import app.customer.ui.ProductImageFragment2;

import com.ixrilor.android.control.DelayBindRecyclerView;

import androidx.collection.ArrayMap;

import java.util.UUID;

/**
 * 选择商品 销售订单商品选择界面
 */
public class BaseSaleProductSelectFragment extends BaseFragment {
    public Button paymentButton;
    public ListView categoryListView;
    public DelayBindRecyclerView productGrid;
    public RelativeLayout saleProductLayout;
    public FrameLayout categoryPopupLayout;

    public ProductSelectAdapter categoryAdapter;
    public ActionItemAdapter productListAdapter;
    public GridAdapter gridAdapter;
    /**
     * Stays null unless set from outside; the subclass's payment handler hands it back as "bean2".
     */
    public Table selectedBean = null;
    /**
     * Index of the category whose popup list is open; -1 until a category click sets it, and
     * onProductItemClick reads the category at this index.
     */
    public int selectedIndex = -1;
    public FragmentManager fragmentManager;

    /**
     * Empty GUID by default; passed to the product search and the promotion check, and copied to
     * the grid adapter when the views bind.
     */
    public UUID sessionId = GuidHelper.emptyGuid();
    /**
     * The subclass gives this same map to the grid adapter, so markTips and selectCategory, which
     * read gridAdapter.cartItems, see these rows.
     */
    public ArrayMap<String, Row> cartItems = new ArrayMap<>();
    /**
     * categoryId and productId together form the grid filter; when both are the empty GUID, the
     * grid shows an empty table instead of running a query.
     */
    public UUID categoryId = GuidHelper.emptyGuid();
    public UUID productId = GuidHelper.emptyGuid();
    public View anchorView;

    /**
     * Returns the concrete subclass, which creates the adapters and binds the views.
     */
    public static SaleProductSelectFragment newInstance() {
        return new SaleProductSelectFragment();
    }

    @Override
    public void reloadData() {
        // Reloading is handled by closing this screen without a result message.
        activity.closeFragment(false, null, true);
    }

    /**
     * 通知主线程刷新商品列表。
     */
    public void refreshProducts() {
        // Code 7 selects the grid-reload branch of messageHandler, so the query and setData run on
        // the main looper even when called from another thread.
        messageHandler.sendEmptyMessage(7);
    }

    // 在主线程处理提示和列表刷新
    public Handler messageHandler = new Handler(
            Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
            case 6:
                categoryAdapter.notifyDataSetChanged();
                break;
            case 1:
                UiHelper.dismissProgress();
                UiHelper.showMessage(activity, "组合促销不满足促销条件!");
                break;
            case 4:
                UiHelper.dismissProgress();
                UiHelper.showMessage(activity, "开启了单单位销售，产品 " + msg.getData().getString("productName") + " 包含多个单位，请修改后重新提交");
                break;
            case 3:
                UiHelper.dismissProgress();
                break;
            case 2:
                UiHelper.dismissProgress();
                UiHelper.showMessage(activity, "请录入要申报的产品信息！");
                break;
            case 7:
                // Both ids empty: show an empty table rather than running an unfiltered search.
                if (productId.equals(GuidHelper.emptyGuid()) && categoryId.equals(GuidHelper.emptyGuid())) {
                    Table emptyTable = new Table();
                    gridAdapter.setData(emptyTable);
                } else {
                    // Search with an empty keyword, limited to the current category, product id
                    // and session.
                    Table products = SalesQueries
                            .searchProducts("", categoryId, productId, false, GuidHelper.emptyGuid(), sessionId);
                    gridAdapter.setData(products);
                }
                break;
            default:
                break;
            }
        }
    };
    /**
     * 刷新商品分类标志
     */
    public void markTips() {
        // Called on the thread pool by the subclass; here it only changes row flags and leaves the
        // adapter notification to message 6 on the main thread. Example: a category with id X is
        // flagged if any cart row has flbid X and quantity 2, but not if every such row has
        // quantity 0.
        Table categories = categoryAdapter.data;
        final int recordCount = categories.getRowCount();
        final ArrayMap<String, Row> cartItems = gridAdapter.cartItems;
        for (int i = 0; i < recordCount; i++) {
            Row category = categories.getRow(i);
            // Cleared first so a category whose cart rows have dropped to zero loses its flag.
            category.setBoolean("tip", false);
            String categoryId = category.getString(category.table.getFieldIndex("id"));
            for (Row products : cartItems.values()) {
                if (categoryId.equals(products.getString(products.table.getFieldIndex("flbid"))) && products.getInt(products.table.getFieldIndex("quantity")) > 0) {
                    category.setBoolean("tip", true);
                    break;
                }
            }
        }
        messageHandler.sendEmptyMessage(6);
    }

    /**
     * 选择并刷新产品列表
     */
    public final void selectCategory(int index) {
        // If no row comes back, the selection and both ids stay as they were.
        Row category = categoryAdapter.getItem(index);
        if (category == null)
            return;

        categoryId = category.getUuid(category.table.getFieldIndex("id"));

        // Loads the entries shown in the popup for this category; each gets a tip flag when some
        // cart row with a matching cplbid has a positive quantity.
        Table products = SalesQueries.loadProducts(categoryId, 0, AppConfig.getStoreId(), false);
        int recordCount = products.getRowCount();
        ArrayMap<String, Row> cartItems = gridAdapter.cartItems;
        for (int i = 0; i < recordCount; i++) {
            Row product = products.getRow(i);
            product.setBoolean("tip", false);
            String productId = product.getString(product.table.getFieldIndex("id"));

            for (Row cartItem : cartItems.values()) {
                if (productId.equals(cartItem.getString(cartItem.table.getFieldIndex("cplbid")))
                        && cartItem.getInt(cartItem.table.getFieldIndex("quantity")) > 0) {
                    product.setBoolean("tip", true);
                    break;
                }
            }
        }
        categoryAdapter.selectedPosition = index;
        // The popup selection always resets to its first entry, matching the productId chosen
        // below.
        productListAdapter.selectedIndex = 0;
        productListAdapter.clear();
        productListAdapter.addAll(products.rows);
        categoryPopupLayout.setVisibility(View.VISIBLE);
        // A non-empty list makes its first entry the product filter and reloads the grid; an empty
        // list shows a no-data hint and clears the grid instead of querying.
        if (productListAdapter.getCount() > 0) {
            Row row = (Row) productListAdapter.getItem(0);
            if (row != null) {
                categoryAdapter.hint = row.getString(row.table.getFieldIndex("CPLBMC"));
                categoryAdapter.notifyDataSetChanged();
                productId = row.getUuid(row.table.getFieldIndex("id"));

            }
            // Runs even if the first item came back null, in which case productId keeps its
            // earlier value.
            refreshProducts();
        } else {
            categoryAdapter.hint = "无数据";
            categoryAdapter.notifyDataSetChanged();
            gridAdapter.clearItems();
        }
    }



    /**
     * 打开商品详情
     */
    public void openDetail(RecyclerView.ViewHolder item) {
        ProductImageFragment2 grid = ProductImageFragment2.newInstance();
        // The holder's adapter position indexes the grid data; the row's productId column, not its
        // id, identifies the product for the detail screen.
        Row product = gridAdapter.getItem(item.getAdapterPosition());
        grid.product = new ProductInfo(product.getUuid(product.table.getFieldIndex("productId")));
        activity.showFragment(grid, false);
    }

    /**
     * 点击商品分类
     */
    public void onCategoryClick(View view) {
        // The view tag has to hold the category index as an Integer; it is stored in selectedIndex
        // before selectCategory runs, so onProductItemClick later reads the same category.
        this.selectCategory(selectedIndex = (int) (view.getTag()));
    }
    /**
     * 点击商品明细
     */
    public void onProductItemClick(AdapterView<?> arg0, View arg1, int position, long id) {
        // The category comes from selectedIndex, the one whose popup is open, not from the clicked
        // view.
        Row category = categoryAdapter.getItem(selectedIndex);
        Row product = (Row) productListAdapter.getItem(position);
        categoryId = category.getUuid(category.table.getFieldIndex("id"));
        UUID promotionId = product.getUuid(product.table.getFieldIndex("id"));
        // Entries under any category other than AppConfig.uuidAlpha are always accepted; under
        // that category the entry id is treated as a promotion and has to pass the session check.
        if (!categoryId.equals(AppConfig.uuidAlpha)
                || SalesRepository.isPromotionAllowed(sessionId, promotionId)) {
            productId = promotionId;
            categoryAdapter.hint = product.getString(product.table.getFieldIndex("CPLBMC"));
            categoryAdapter.notifyDataSetChanged();
            productListAdapter.selectedIndex = position;
            productListAdapter.notifyDataSetChanged();
            refreshProducts();
            categoryPopupLayout.setVisibility(View.GONE);
        } else {
            // A rejected promotion leaves the filters, the selection and the open popup unchanged.
            UiHelper.showMessage(activity, String.format("促销【%s】未指定当前客户，不能使用。",
                    SalesRepository.getPromotionName(promotionId)));
        }
    }
    /**
     * 隐藏滑动窗口
     */
    public void hidePopup(View view) {
        categoryPopupLayout.setVisibility(View.GONE);
    }
}
