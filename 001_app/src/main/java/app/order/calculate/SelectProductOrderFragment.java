/*
 * Runs a product selection screen that builds a cart for the current customer. onCreate registers
 * this fragment for view notifications and registers a broadcast receiver. Once onViewCreated
 * fires, onViewChanged binds the views and listeners and loads the categories and cart. It then
 * copies an earlier order into the cart from pendingData, opens a dialog when XS_HHDDCBTemp holds
 * rows for the customer, or switches to the cart. mPrimaryId picks what the list shows: a category
 * id, or the fixed 10000000 id that marks the cart, the only state in which the submit button
 * calls submitOrder.
 */
package app.order.calculate;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;

import com.ixrilor.android.control.BackButton;
import com.ixrilor.android.control.DelayBindRecyclerView;
import com.ixrilor.android.control.EditTextDelayOnChanged;
import com.ixrilor.android.control.StatisticsQuantityView;
import com.ixrilor.fenxiao.R;

import org.androidannotations.api.BackgroundExecutor;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

import app.adapter.ProductAdapter2;
import app.adapter.CategoryAdapter;
import app.adapter.TaggedRowBinder;
import app.config.AppConfig;
import app.config.SwipeCallback;
import app.config.UserSession;
import app.ui.dialog.ConfirmDialog;
import app.ui.dialog.VoiceInputDialog;
import app.sales.Customer;
import app.customer.ui.PopupCategoryFragment;
import app.customer.ui.ListSelectorFragment;
import app.sales.query.SalesQueries;
import app.sales.query.SalesRepository;
import app.ui.list.BadgeView;
import app.ui.list.HotKeyView;
import app.data.Row;
import app.data.Table;
import app.util2.ConvertUtils;
import app.util2.DbUtils;
import app.util2.DimenUtil;
import app.util2.GuidHelper;
import app.util2.UiHelper;
import app.util.bind.ValueHelper;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.HashMap;
import java.util.Iterator;
import java.util.UUID;

/**
 * As HasViews it resolves ids against contentView, and as OnViewChangedListener it receives
 * onViewChanged when onViewChangedNotifier fires from onViewCreated, which is where every view
 * field and listener is set.
 */
public final class SelectProductOrderFragment extends ProductSelectionFragment implements HasViews, OnViewChangedListener {
   /**
    * Owned by this fragment; onCreate registers the fragment with it and onViewCreated fires it,
    * so each new view triggers one onViewChanged call.
    */
   public final OnViewChangedNotifier onViewChangedNotifier = new OnViewChangedNotifier();
   /**
    * Starts with no actions; onCreate adds the one action before registering the receiver, so the
    * order of those two calls matters.
    */
   public final IntentFilter intentFilter = ValueHelper.newEmptyIntentFilter();
   /**
    * Root view returned by onCreateView; onDestroyView sets it back to null.
    */
   public View contentView;

   /**
    * Refreshes the totals whenever the "com.ixrilor.action.ptcp_update" broadcast arrives. It is
    * registered in onCreate and unregistered in onDestroy, so it outlives any single view.
    */
   public final BroadcastReceiver receiver = new BroadcastReceiver() {
      @Override
      public void onReceive(Context context, Intent intent) {
         SelectProductOrderFragment.this.refreshTotals();
      }
   };

   @Override
   public void onViewChanged(HasViews hasViews) {
      // Each lookup returns null if contentView is null or the id is absent, which is why most
      // listeners below are attached only after a null check.
      this.rootLayout = (ConstraintLayout)hasViews.internalFindViewById(R.id.contentMain);
      this.backButton = (BackButton)hasViews.internalFindViewById(R.id.btnBack);
      this.statistics = (StatisticsQuantityView)hasViews.internalFindViewById(R.id.statisticsQuantity);
      this.totalText = (TextView)hasViews.internalFindViewById(R.id.tvAmountCount);
      this.submitButton = (Button)hasViews.internalFindViewById(R.id.btn_payment);
      this.categoryList = (ListView)hasViews.internalFindViewById(R.id.lv_product_category);
      this.productRecycler = (DelayBindRecyclerView)hasViews.internalFindViewById(R.id.gridList);
      this.checkoutButton = (Button)hasViews.internalFindViewById(R.id.button_bageView_shoppingCar);
      this.cartIcon = (ImageView)hasViews.internalFindViewById(R.id.image_shopping_cart);
      this.toolbar = (RelativeLayout)hasViews.internalFindViewById(R.id.relativeLayout_main_saleProduct);
      this.headerBar = (RelativeLayout)hasViews.internalFindViewById(R.id.rl_shopping_cart);
      this.categoryPanel = (FrameLayout)hasViews.internalFindViewById(R.id.popuWindowCategory_frameLayout);
      this.searchIcon = (ImageView)hasViews.internalFindViewById(R.id.iv_search);
      this.searchInput = (EditTextDelayOnChanged)hasViews.internalFindViewById(R.id.search_et_input);
      this.clearIcon = (ImageView)hasViews.internalFindViewById(R.id.search_iv_delete);
      this.hotKeyView = (HotKeyView)hasViews.internalFindViewById(R.id.searchHotKeyView);
      this.historyPanel = (ConstraintLayout)hasViews.internalFindViewById(R.id.ll_search_layout);
      // These three views are only wired to click listeners, so no fields keep them.
      View miScan = hasViews.internalFindViewById(R.id.miScan);
      View llSearchBackgroundLayout = hasViews.internalFindViewById(R.id.ll_search_background_layout);
      View tvSpeech = hasViews.internalFindViewById(R.id.tv_speech);
      if (this.cartIcon != null) {
         this.cartIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
               SelectProductOrderFragment.this.switchToCart();
            }
         });
      }

      if (this.submitButton != null) {
         this.submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
               SelectProductOrderFragment fragment = SelectProductOrderFragment.this;
               // isFastDoubleClick drops a repeated tap, and mSubmitting below stops a second
               // submit from starting while one is in flight.
               if (!UiHelper.isFastClick()) {
                  // this id marks the cart view: submitting is only possible from there
                  if (fragment.mPrimaryId.compareTo(UUID.fromString("10000000-0000-0000-0000-000000000000")) == 0) {
                     if (!fragment.mSubmitting) {
                        fragment.mSubmitting = true;
                        fragment.submitOrder();
                     }
                  } else if (fragment.mCachedCartTable.getRowCount() > 0) {
                     fragment.mPrimaryId = UUID.fromString("10000000-0000-0000-0000-000000000000");
                     fragment.requestRefresh();
                     UiHelper.showMessage(fragment.activity, R.string.in_cart_message);
                  } else {
                     // With an empty cart only a prompt is shown.
                     UiHelper.showMessage(fragment.activity, "请录入要订还货的产品信息！", new Object[0]);
                  }
               }
            }
         });
      }

      if (miScan != null) {
         miScan.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
               SelectProductOrderFragment.this.activity.startScan();
            }
         });
      }

      if (this.searchIcon != null) {
         this.searchIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
               SelectProductOrderFragment.this.showSearchBox();
               SelectProductOrderFragment.this.showHistory();
            }
         });
      }

      if (llSearchBackgroundLayout != null) {
         llSearchBackgroundLayout.setOnClickListener(new android.view.View.OnClickListener() {
            @Override
            public void onClick(View p1) {
               SelectProductOrderFragment.this.hideHistory();
            }
         });
      }

      if (this.searchInput != null) {
         this.searchInput.setOnClickListener(new android.view.View.OnClickListener() {
            @Override
            public void onClick(View p1) {
               SelectProductOrderFragment.this.showHistory();
            }
         });
      }

      if (this.clearIcon != null) {
         this.clearIcon.setOnClickListener(new android.view.View.OnClickListener() {
            @Override
            public void onClick(View p1) {
               SelectProductOrderFragment fragment = SelectProductOrderFragment.this;
               // The clear icon works in two steps: with text present it only empties the box, and
               // a tap on an already empty box hides the input and history and shows the search
               // icon again.
               if (fragment.searchInput.getText().length() > 0) {
                  fragment.searchInput.setText("");
               } else {
                  fragment.searchInput.setVisibility(View.GONE);
                  fragment.searchIcon.setVisibility(View.VISIBLE);
                  fragment.clearIcon.setVisibility(View.GONE);
                  fragment.hideHistory();
               }
            }
         });
      }

      if (tvSpeech != null) {
         tvSpeech.setOnClickListener(new android.view.View.OnClickListener() {
            @Override
            public void onClick(View view) {
               SelectProductOrderFragment fragment = SelectProductOrderFragment.this;
               // The voice dialog opens only when requestAudioPermission returns true; its result
               // goes to DismissTextListener, and it is shown from the child fragment manager
               // under the tag voice.
               if (fragment.activity.requestAudioPermission()) {
                  VoiceInputDialog dialog = VoiceInputDialog.newInstance();
                  dialog.resultListener = new DismissTextListener(fragment);
                  dialog.showDialog(fragment.getChildFragmentManager(), "voice");
               }
            }
         });
      }

      if (this.backButton != null) {
         this.backButton.setOnClickListener(new android.view.View.OnClickListener() {
            @Override
            public void onClick(View view) {
               SelectProductOrderFragment.this.onBackKey();
            }
         });
      }

      if (this.categoryList != null) {
         this.categoryList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int pos, long row) {
               // Picking a category clears selectedName, marks the tapped position, makes the
               // row's id the new mPrimaryId with an empty mSubPrimaryId, refreshes the list and
               // closes the category panel.
               SelectProductOrderFragment.this.productAdapter.selectedName = "";
               SelectProductOrderFragment.this.productAdapter.selectedPosition = pos;
               SelectProductOrderFragment.this.productAdapter.notifyDataSetChanged();
               Row item = SelectProductOrderFragment.this.productAdapter.getItem(pos);
               UUID categoryId = item.getUuid(item.table.getFieldIndex("id"));
               SelectProductOrderFragment.this.mPrimaryId = categoryId;
               SelectProductOrderFragment.this.mSubPrimaryId = GuidHelper.emptyGuid();
               SelectProductOrderFragment.this.requestRefresh();
               SelectProductOrderFragment.this.categoryPanel.setVisibility(View.GONE);
            }
         });
      }

      // From here on backButton, categoryList, productRecycler, searchInput and hotKeyView are
      // used without null checks, so the layout must provide all of them.
      this.backButton.title.setText("订还货");
      this.backButton.setSubtitle(AppConfig.getCustomerName());
      this.backButton.setSelected(true);
      this.shakeEnabled = true;
      // mCachedCartTable is the cart that mXsCpLb binds and that the submit button, the
      // pendingData copy and the saved-lines check all read.
      this.mCachedCartTable = this.getCartTable();
      this.countBadge = new BadgeView(this.activity, this.checkoutButton);
      this.countBadge.setBadgeBackgroundColor(this.getResources().getColor(R.color.pd_kui));
      this.countBadge.setTextSize(DimenUtil.getDimension(this.activity, R.dimen.badge_size));
      this.countBadge.setBadgePosition(2);
      this.mCustomer = Customer.findById(AppConfig.getCustomerId());
      this.mXsCpLb.customerInfo = this.mCustomer;
      this.mXsCpLb.table = this.mCachedCartTable;
      // Categories are queried with an empty parent id and the id that getCustomerBmqyId returns
      // for this customer; the same table backs productAdapter for categoryList.
      this.secondaryParentId = SalesQueries.getCustomerBmqyId(AppConfig.getCustomerId());
      Table categories = SalesRepository.getProductCategories(GuidHelper.emptyGuid(), this.secondaryParentId);
      this.productAdapter.selectedPosition = 0;
      this.productAdapter.table = categories;
      this.productAdapter.clear();
      this.productAdapter.addAll(categories.rows);
      this.categoryList.setAdapter(this.productAdapter);
      // The screen opens on the first category, matching selectedPosition 0, with an empty
      // mSubPrimaryId.
      Row firstItem = this.productAdapter.getItem(0);
      UUID categoryId = firstItem.getUuid(firstItem.table.getFieldIndex("id"));
      this.mPrimaryId = categoryId;
      this.mSubPrimaryId = GuidHelper.emptyGuid();
      this.requestRefresh();
      this.refreshTotals();
      this.mSaleTypeTable = SalesQueries.getConfigByIds(UserSession.defaultPriceCode, 0);
      this.mXsCpLb.newShopClickListener = this.popupListener;
      // The popup category fragment is committed into the categoryPanel frame with
      // categoryAdapter; its item clicks go to onItemSelected and its close clicks to
      // onHiddenMenuPane, while productAdapter clicks go to onCategoryClick.
      FragmentManager ownerActivity = this.activity.obtainFragmentManager();
      this.ownerActivity = ownerActivity;
      PopupCategoryFragment popupCategoryFragment = ListSelectorFragment.newInstance();
      popupCategoryFragment.adapter = this.categoryAdapter;
      popupCategoryFragment.itemClickListener = this::onItemSelected;
      popupCategoryFragment.clickListener = this::onHiddenMenuPane;
      ValueHelper.commitFragment(this.ownerActivity, R.id.popuWindowCategory_frameLayout, popupCategoryFragment);
      this.productAdapter.clickListener = this::onCategoryClick;
      this.cartBitmap = BitmapFactory.decodeResource(this.getResources(), R.drawable.shopping_cart_selected);
      this.mXsCpLb.recyclerView = this.productRecycler;
      LinearLayoutManager layoutManager = new LinearLayoutManager(this.activity);
      this.productRecycler.setLayoutManager(layoutManager);
      this.productRecycler.setAdapter(this.mXsCpLb);
      // The copy runs only when pendingData is non-empty and the cart has no rows; otherwise the
      // saved-lines check in the else branch runs instead.
      if (this.pendingData != null && !this.pendingData.toString().isEmpty() && this.mCachedCartTable.getRowCount() < 1) {
         // pendingData is "mode|orderId": mode 1 copies the lines as they are, mode 2 re-prices them with zero quantities
         String[] arrayVal = this.pendingData.toString().split("[|]", -1);
         // Splitting with limit -1 keeps trailing empty fields, so "2|" gives two entries, the
         // second one empty, rather than a single entry.
         if (arrayVal.length > 0) {
            mRecAllPageNo = ConvertUtils.toInt(arrayVal[0]);
         }

         // Modes 1 and 2 both read the order id from the second field; any other mode number falls
         // back to loadTempOrderLines.
         if (mRecAllPageNo == 1) {
            this.tempC = ConvertUtils.toUuid(arrayVal[1]);
            if (this.mCachedCartTable == null) {
               this.mCachedCartTable = getCartTable();
            }

            Table orderDetails = SalesQueries.loadOrderLines(this.tempC);
            if (orderDetails != null) {
               // Each loaded line is added as a copy made by the cart table's copyRow.
               for(Row row : orderDetails.rows) {
                  this.mCachedCartTable.addRow(this.mCachedCartTable.copyRow(row));
               }

               boolean pp = false;
               int rowId = 0;
               Iterator<Row> iterator = this.mCachedCartTable.rows.iterator();

               // One pass drops rows for which isPpActive returns true on their brandId and
               // numbers the rest from 1, so RowID has no gaps: of three rows with the second
               // dropped, the others get RowID 1 and 2.
               while(iterator.hasNext()) {
                  Row row = iterator.next();
                  UUID brandId_ = row.getUuid(row.table.getFieldIndex("brandId"));
                  if (SalesQueries.isPpActive(brandId_)) {
                     pp = true;
                     // Removal goes through the iterator so the walk over rows can continue.
                     iterator.remove();
                  } else {
                     ++rowId;
                     row.setInt("RowID", rowId);
                     BigDecimal amount = row.getDecimal(row.table.getFieldIndex("Amount"), -1);
                     BigDecimal quantity = row.getDecimal(row.table.getFieldIndex("Quantity"), -1);
                     // The unit price is recomputed from the copied totals at 8 decimal places.
                     // For example, Amount 10 and Quantity 3 give a Price of 3.33333333. A line
                     // with a zero Quantity keeps the loaded Price of 0.
                     if (quantity.compareTo(BigDecimal.ZERO) != 0) {
                        row.setDecimal("Price", amount.divide(quantity, 8, RoundingMode.HALF_UP));
                     }
                  }
               }

               // One toast covers all dropped rows, however many there were.
               if (pp) {
                  UiHelper.showToast("部分产品对应的品牌已作废，将被清除");
               }
            }
         } else if (mRecAllPageNo == 2) {
            this.tempC = ConvertUtils.toUuid(arrayVal[1]);
            if (this.mCachedCartTable == null) {
               this.mCachedCartTable = getCartTable();
            }

            Table orderDetails = SalesQueries.loadOrderLines(this.tempC);
            if (orderDetails != null) {
               this.mCachedCartTable.addRows(orderDetails.rows);
               // The toast reports the full loaded count against rowLimit before any trimming; the
               // loop then drops rows past the limit only after the brand check has removed its
               // rows.
               int rowLimit = AppConfig.getRowLimit();
               if (this.mCachedCartTable.getRowCount() > rowLimit) {
                  UiHelper.showToast(ValueHelper.newBuilder("当前要复制的单据明细条数为（")
                     .append(this.mCachedCartTable.getRowCount())
                     .append("），超出单据明细最大条数（")
                     .append(rowLimit)
                     .append("），单据复制将只复制前")
                     .append(rowLimit)
                     .append("条。如需调整请到【系统设置-参数配置】中进行设置。")
                     .toString());
               }

               int rowId = 0;
               boolean pp = false;
               Iterator<Row> iterator = this.mCachedCartTable.rows.iterator();

               while(iterator.hasNext()) {
                  Row row = iterator.next();
                  UUID brandId_ = row.getUuid(row.table.getFieldIndex("brandId"));
                  if (SalesQueries.isPpActive(brandId_)) {
                     pp = true;
                     iterator.remove();
                  } else {
                     UUID productId = row.getUuid(row.table.getFieldIndex("ProductID"));
                     UUID brandId = row.getUuid(row.table.getFieldIndex("BrandId"));
                     // getPriceInfo supplies both the current price and the jgjb value written to
                     // the row, looked up by customer, ProductID and BrandId.
                     HashMap<String, Object> priceInfo = SalesQueries.getPriceInfo(AppConfig.getCustomerId(), productId, brandId);
                     BigDecimal price = (BigDecimal)priceInfo.get("price");
                     // The current price for this mCustomer is scaled by the factor for the row's
                     // saleType. Quantity and Amount are reset to zero, so only the products and
                     // prices carry over.
                     BigDecimal discount = SalesQueries.queryMasterPrice(row.getInt(row.table.getFieldIndex("saleType")));
                     // The product is exact with no rounding, so its scale is the sum of both
                     // scales: a price of 20 and a factor of 0.9 give 18.0.
                     price = price.multiply(discount);
                     ++rowId;
                     row.setInt("RowID", rowId);
                     row.setDecimal("Price", price);
                     Object jgjbObj = priceInfo.get("jgjb");
                     row.setValue(row.table.getFieldIndex("jgjb"), jgjbObj);
                     row.setDecimal("Quantity", BigDecimal.ZERO);
                     row.setDecimal("Amount", BigDecimal.ZERO);
                     // rowId counts only rows that survive the brand check, and each row is
                     // numbered and priced before this test, so with a limit of 100 the kept rows
                     // are numbered 1 to 100 and later ones are dropped.
                     if (rowId > rowLimit) {
                        iterator.remove();
                     }
                  }
               }

               if (pp) {
                  UiHelper.showToast("部分产品对应的品牌已作废，将被清除");
               }
            }

            // tempC is cleared after the mode 2 copy, while mode 1 leaves it holding the copied
            // order's id.
            this.tempC = GuidHelper.emptyGuid();
         } else {
            this.loadTempOrderLines();
         }

         // After any pendingData path the temporary order is deleted and the cart shown.
         this.deleteTempOrder();
         this.switchToCart();
      } else {
         // Offers to reload the lines saved for this mCustomer in XS_HHDDCBTemp. This only happens
         // when no order record is open and the cart is empty.
         if (AppConfig.orderRecord == null && DbUtils.queryBoolean("select 1 from XS_HHDDCBTemp where khid = ?", new String[]{this.mCustomer.id.toString()}) && this.mCachedCartTable.getRowCount() < 1) {
            ConfirmDialog.ConfirmDialogBuilder dialog = new ConfirmDialog.ConfirmDialogBuilder(this.activity);
            dialog.title = "提示";
            dialog.message = "有已添加的产品，是否加载？";
            dialog.confirmText = "加载";
            dialog.cancelText = "取消";
            dialog.cancelable = false;
            // Only the confirm button gets a listener, which runs restoreCart; unlike the other
            // branches, this one does not call switchToCart.
            dialog.confirmListener = this::restoreCart;
            dialog.show();
         } else {
            this.switchToCart();
         }

      }

      // Clearing pendingData after use means a later onViewChanged for a new view does not repeat
      // the copy.
      this.pendingData = null;
      // Swipe gestures on productRecycler go through SwipeCallback, built over the same mXsCpLb
      // adapter.
      SwipeCallback touchHelperCallback = new SwipeCallback(this.mXsCpLb);
      ItemTouchHelper touchHelper = new ItemTouchHelper(touchHelperCallback);
      touchHelper.attachToRecyclerView(this.productRecycler);
      this.attachFocusListeners(new EditText[]{this.searchInput});
      this.hotKeyView.setCommandKey("cpcx_dh");
      this.hotKeyView.setHotKeyClickListener(new ResultTextListener(this));
      // Search text changes reach DelayedTextWatcher through the input's delayListener, with
      // delayMillis set to 500.
      EditTextDelayOnChanged input = this.searchInput;
      DelayedTextWatcher textWatcher = new DelayedTextWatcher(this);
      input.delayMillis = 500;
      input.delayListener = textWatcher;
      this.searchInput.setOnFocusChangeListener(this::onSearchFocusChanged);
   }

   @Override
   public void onCreate(Bundle savedInstanceState) {
      // The swap makes registerOnViewChangedListener add this fragment to its own
      // onViewChangedNotifier; super.onCreate runs while the swap is active, and the previous
      // notifier is restored at the end.
      OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(this.onViewChangedNotifier);
      OnViewChangedNotifier.registerOnViewChangedListener(this);
      // productAdapter holds the CategoryAdapter shown in categoryList, while categoryAdapter
      // holds the ProductAdapter2 passed to the popup fragment in onViewChanged.
      this.productAdapter = new CategoryAdapter(this.getActivity(), this);
      this.categoryAdapter = new ProductAdapter2(this.getActivity(), this);
      this.mXsCpLb = new TaggedRowBinder(this.getActivity(), this);
      // The action must be added before registerReceiver so the receiver is registered for it.
      this.intentFilter.addAction("com.ixrilor.action.ptcp_update");
      super.onCreate(savedInstanceState);
      this.getActivity().registerReceiver(this.receiver, this.intentFilter);
      OnViewChangedNotifier.replaceNotifier(previousNotifier);
   }

   @Override
   public <T extends View> T internalFindViewById(int id) {
      // Returns null before onCreateView and after onDestroyView, when contentView is null.
      return contentView == null ? null : contentView.findViewById(id);
   }

   @Override
   public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
      // A view from the superclass is kept; this fragment's layout is inflated only when super
      // returns null, with attachToRoot false so the fragment manager adds it to container.
      this.contentView = super.onCreateView(inflater, container, savedInstanceState);
      if (this.contentView == null) {
         this.contentView = inflater.inflate(R.layout.fragment_select_product_order_new, container, false);
      }

      return this.contentView;
   }

   @Override
   public void onDestroy() {
      this.getActivity().unregisterReceiver(this.receiver);
      super.onDestroy();
   }

   @Override
   public void onDestroyView() {
      // Drops every bound view after super runs, so the fragment keeps no views of a destroyed
      // tree; the next onViewChanged binds fresh ones.
      super.onDestroyView();
      this.contentView = null;
      this.rootLayout = null;
      this.backButton = null;
      this.statistics = null;
      this.totalText = null;
      this.submitButton = null;
      this.categoryList = null;
      this.productRecycler = null;
      this.checkoutButton = null;
      this.cartIcon = null;
      this.categoryPanel = null;
      this.searchIcon = null;
      this.searchInput = null;
      this.clearIcon = null;
      this.hotKeyView = null;
      this.historyPanel = null;
   }

   @Override
   public void onViewCreated(View view, Bundle savedInstanceState) {
      super.onViewCreated(view, savedInstanceState);
      // Fires the notifier after the superclass has handled the view, which runs onViewChanged and
      // binds all views.
      this.onViewChangedNotifier.notifyViewChanged(this);
   }

   @Override
   public void submitOrder() {
      // The inherited submitOrder runs as a BackgroundExecutor task off the UI thread; any
      // Throwable it throws is handed to the default uncaught exception handler along with the
      // current thread.
      BackgroundExecutor.Task task = new BackgroundExecutor.Task("", 0L, "") {
         @Override
         public void execute() {
            try {
               SelectProductOrderFragment.super.submitOrder();
            } catch (Throwable thx) {
               Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), thx);
            }

         }
      };
      BackgroundExecutor.execute(task);
   }
}
