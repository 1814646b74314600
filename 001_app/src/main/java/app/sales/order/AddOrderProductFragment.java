/*
 * Builds the order-entry screen for one customer: a category list, a product popup and a cart
 * shown in one list, split across five order-type tabs, with the shared logic coming from
 * SalesOrderFragment. onCreate creates the adapters, registers this fragment with its
 * OnViewChangedNotifier and registers a broadcast receiver. onCreateView inflates the view, and
 * onViewCreated fires the notifier, which calls onViewChanged to bind views, attach listeners,
 * restore each tab's sort mode and either jump to a pending product or offer to load a saved
 * draft. onDestroyView drops every bound view and onDestroy unregisters the receiver. submitOrder
 * hands the base submit to a background thread, and onRefreshResult hands the base refresh
 * handling back to the UI thread.
 */
package app.sales.order;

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
import android.widget.EditText;
import android.widget.LinearLayout;

import androidx.recyclerview.widget.LinearLayoutManager;

import com.ixrilor.fenxiao.R;

import d.t.JsonUtil;

import app.util2.DbUtils;
import app.util2.DimenUtil;
import app.util2.GuidHelper;
import app.util2.PrefsUtils;
import app.util2.UiHelper;
import app.util.bind.ValueHelper;

import app.adapter.ActionItemAdapter;
import app.adapter.ProductSelectAdapter;
import app.adapter.SaleTagList;

import app.sales.Agreement;
import app.sales.Customer;
import app.sales.query.ArchiveDownloader;
import app.sales.query.SalesQueries;

import app.config.AppConfig;
import app.config.SwipeCallback;
import app.config.UserSession;

import app.customer.ui.AgreementEditFragment;
import app.customer.ui.ListSelectorFragment;
import app.customer.ui.PopupCategoryFragment;
import app.customer.ui.RedFlushFragment;

import app.data.Row;
import app.data.Table;

import app.ui.dialog.ConfirmDialog;
import app.ui.dialog.VoiceInputDialog;

import app.ui.list.BadgeView;

import java.util.UUID;
import androidx.fragment.app.FragmentActivity;
import org.androidannotations.api.BackgroundExecutor;
import org.androidannotations.api.UiThreadExecutor;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.ItemTouchHelper;


/**
 * Final subclass that gives the base screen its view lookup (HasViews) and view-binding callback
 * (OnViewChangedListener). All fields it binds are shared with SalesOrderFragment.
 */
public final class AddOrderProductFragment extends SalesOrderFragment implements HasViews, OnViewChangedListener {


    /**
     * 如果有未上传的数据，不能执行后续操作
     */
    public static void submitWithUploadCheck(AddOrderProductFragment frag) {
        // isLoading stops a second call while one is in progress. This method clears it only on
        // the pending-upload branch; on the sync branch it stays set here.
        if (!frag.isLoading) {
            frag.isLoading = true;
            // A sync is refused while the current salesman still has stock documents that are not
            // uploaded, so local changes are not overwritten by downloaded data.
            if (SalesQueries.hasPendingStockDocs(UserSession.salesmanGuid)) {
                // 1.有未上传数据，给出提示
                UiHelper.showMessage(frag.activity, "终端有待上传数据，请先到数据上传模块进行手动上传", new Object[0]);
                frag.isLoading = false;   // 复原状态
            } else {
                // 2.同步最新数据
                ArchiveDownloader task = new ArchiveDownloader(frag.activity);
                // syncData runs on the calling thread. Its boolean goes to onRefreshResult, which
                // reposts to the UI thread, so this method may be called from a background thread.
                frag.onRefreshResult(task.syncData());
            }
        }
    }

    /**
     * Row view for the sort-mode list. It inflates its own layout and binds its label and check
     * icon through a private notifier, the same way the fragment binds itself.
     */
    public static final class SortItemView extends SalesOrderFragment.SortItemView implements HasViews, OnViewChangedListener {

        /**
         * Guards against inflating the row layout twice if onFinishInflate is called again.
         */
        public boolean bound = false;
        /**
         * Holds this view's own registration, separate from the fragment's lifecycleHelper, so
         * notifying one never rebinds the other.
         */
        public final OnViewChangedNotifier lifecycleHelper = new OnViewChangedNotifier();

        public SortItemView(Context context) {
            super(context);
            // replaceNotifier swaps the static current notifier so the registration below lands in
            // lifecycleHelper. The previous notifier is put back straight away so other objects
            // still under construction keep registering into their own.
            OnViewChangedNotifier saved = OnViewChangedNotifier.replaceNotifier(lifecycleHelper);
            OnViewChangedNotifier.registerOnViewChangedListener(this);
            OnViewChangedNotifier.replaceNotifier(saved);
        }

        @Override
        public <T extends View> T internalFindViewById(int resId) {
            // Lookup is scoped to this row view and returns null when the id is not among its
            // children.
            return this.findViewById(resId);
        }

        @Override
        public void onViewChanged(HasViews finder) {
            // Runs once, from notifyViewChanged after inflation. The bound views are fields of the
            // base row class.
            super.label = finder.internalFindViewById(R.id.tv_sort_name);
            super.checkIcon = finder.internalFindViewById(R.id.iv_duihao);
        }


        @Override
        public void onFinishInflate() {
            if (!this.bound) {
                this.bound = true;
                // Inflating with this view as root adds the layout's children to this row. Binding
                // runs before super.onFinishInflate, so any base use of label or checkIcon there
                // finds them already set.
                LinearLayout.inflate(this.getContext(), R.layout.list_item_text_image, this);
                this.lifecycleHelper.notifyViewChanged(this);
            }

            super.onFinishInflate();
        }
    }

    /**
     * Registration must happen here, before onViewCreated calls notifyViewChanged; otherwise
     * onViewChanged never runs and no view is bound. The notifier swap wraps all of onCreate,
     * including super.onCreate, and is restored only at the end.
     */
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        // 保存当前的通知器
        OnViewChangedNotifier saved = OnViewChangedNotifier.replaceNotifier(lifecycleHelper);

        // 注册视图绑定回调
        OnViewChangedNotifier.registerOnViewChangedListener(this);

        // Each adapter gets the current activity and this fragment, which serves as its callback
        // target.
        FragmentActivity activity = super.getActivity();
        super.categoryAdapter = new ProductSelectAdapter(activity, this);

        activity = super.getActivity();
        super.productAdapter = new ActionItemAdapter(activity, this);

        activity = super.getActivity();
        super.cartAdapter = new SaleTagList(activity, this);

        // 注册需要接收的广播
        this.actionFilter.addAction("com.ixrilor.action.ptcp_delete");
        // Any one of these three actions reaches updateReceiver, which only recalculates the
        // totals.
        this.actionFilter.addAction("com.ixrilor.action.cx_update");
        this.actionFilter.addAction("com.ixrilor.action.ptcp_update");

        // The adapters and filter are set up before the base onCreate runs, so the base code sees
        // them already created.
        super.onCreate(savedInstanceState);

        // 注册广播接收器
        super.getActivity().registerReceiver(this.updateReceiver, this.actionFilter);

        // 恢复原来的通知器
        OnViewChangedNotifier.replaceNotifier(saved);
    }

    @Override
    public void onViewChanged(HasViews finder) {
        // finder is this fragment, so every lookup goes through rootView and returns null for an
        // id the layout lacks. The listener blocks below check for null, but the title, tab, badge
        // and list setup further down dereferences backButton, tabGroup, cartButton, searchInput,
        // hotKeyView, sortList and productGrid directly, so those ids must exist.
        super.contentLayout2 = finder.internalFindViewById(R.id.contentMain);
        super.backButton = finder.internalFindViewById(R.id.textView_title_back);
        super.tabGroup = finder.internalFindViewById(R.id.rgTab);
        super.orderTab = finder.internalFindViewById(R.id.rb_order_);
        super.dealOrderTab = finder.internalFindViewById(R.id.rbDealOrder_);
        super.repayOrderTab = finder.internalFindViewById(R.id.rbRepayOrder_);
        super.swapOrderTab = finder.internalFindViewById(R.id.rbSwapOrder_);
        super.returnOrderTab = finder.internalFindViewById(R.id.rbReturnOrder_);
        super.cartButton = finder.internalFindViewById(R.id.button_bageView_shoppingCar);
        super.sortLayout = finder.internalFindViewById(R.id.linearLayout_orderSort);
        super.sortList = finder.internalFindViewById(R.id.list_sort);
        this.sortContainer = finder.internalFindViewById(R.id.ll_sort);
        this.sortText = finder.internalFindViewById(R.id.tv_sort);
        super.sortIcon = finder.internalFindViewById(R.id.iv_sort);
        super.quantityView = finder.internalFindViewById(R.id.statisticsQuantity);
        super.amountText = finder.internalFindViewById(R.id.tvAmountCount);
        this.paymentButton = finder.internalFindViewById(R.id.btn_payment);
        this.categoryList = finder.internalFindViewById(R.id.lv_product_category);
        super.productGrid = finder.internalFindViewById(R.id.gridList);
        super.cartIcon = finder.internalFindViewById(R.id.image_shopping_cart);
        super.saleProductLayout = finder.internalFindViewById(R.id.relativeLayout_main_saleProduct);
        super.cartLayout = finder.internalFindViewById(R.id.rl_shopping_cart);
        super.categoryPopupFrame = finder.internalFindViewById(R.id.popuWindowCategory_frameLayout);
        super.stockOutPermissionLayout = finder.internalFindViewById(R.id.relative_stock_out_permissions);
        super.stockOutLoadingText = finder.internalFindViewById(R.id.text_stock_out_loading);
        super.refreshButton = finder.internalFindViewById(R.id.miRefresh);
        super.headerText = finder.internalFindViewById(R.id.tvHeader);
        super.titleLayout = finder.internalFindViewById(R.id.ll_title);
        super.titleText = finder.internalFindViewById(R.id.tv_title);
        super.subtitleText = finder.internalFindViewById(R.id.tv_title2);
        super.searchIcon = finder.internalFindViewById(R.id.iv_search);
        super.searchInput = finder.internalFindViewById(R.id.search_et_input);
        super.clearIcon = finder.internalFindViewById(R.id.search_iv_delete);
        super.hotKeyView = finder.internalFindViewById(R.id.searchHotKeyView);
        super.searchLayout = finder.internalFindViewById(R.id.ll_search_layout);
        super.returnTotalView = finder.internalFindViewById(R.id.tv_thhj);
        super.salesTotalView = finder.internalFindViewById(R.id.tv_xshj);

        // These three views are needed only to attach click listeners, so they stay local instead
        // of becoming fields.
        View miScan = finder.internalFindViewById(R.id.miScan);
        View semitransparentBackground = finder.internalFindViewById(R.id.ll_search_background_layout);
        View tvSpeech = finder.internalFindViewById(R.id.tv_speech);

        // 设置控件的点击事件

        if (this.cartIcon != null) {
            this.cartIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AddOrderProductFragment.this.showCart();
                }
            });
        }
        // 底部 购物车 / 提交按钮
        if (this.paymentButton != null) {
            // Works in two steps. The fixed UUID with a leading 1 marks the cart as the current
            // selection: while it is selected, a tap submits; otherwise a tap switches to the
            // cart.
            this.paymentButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AddOrderProductFragment fragment = AddOrderProductFragment.this;
                    // isFastClick drops rapid double taps. Once isSubmitting is set below, this
                    // handler will not submit again while the flag stays true.
                    if (!UiHelper.isFastClick() && !fragment.isSubmitting) {
                        if (fragment.selectedId.compareTo(UUID.fromString("10000000-0000-0000-0000-000000000000")) == 0) {
                            fragment.isSubmitting = true;
                            // The progress dialog is shown on the UI thread before submitOrder
                            // moves the base submit to a background thread.
                            UiHelper.showProgress(fragment.activity, "数据提交", "正在提交,请稍候...");
                            fragment.submitOrder();
                        } else {
                            Table table = fragment.orderGroups.getTable(fragment.orderType);
                            // Example: the current tab is empty and tab 2 holds 3 rows. The loop
                            // checks radio 2, table now refers to tab 2's rows, and the check
                            // below passes. If every tab is empty, table ends as the last tab's
                            // empty table and the message is shown.
                            if (table.getRowCount() == 0) {
                                // 当前页签没有产品时，切换到第一个有产品的页签
                                for (int i = 0; i < fragment.tabGroup.getChildCount(); i++) {
                                    table = fragment.orderGroups.getTable(i);
                                    if (table.getRowCount() > 0) {
                                        JsonUtil.checkRadio(fragment.tabGroup, i);
                                        break;
                                    }
                                }
                            }
                            if (table.getRowCount() > 0) {
                                // Switching to the cart sets the cart marker, so the next tap on
                                // this button takes the submit branch.
                                fragment.selectedId = UUID.fromString("10000000-0000-0000-0000-000000000000");
                                // The cart is listed with the sort mode saved for the current
                                // orderType.
                                fragment.showCartList(fragment.sortModes[fragment.orderType]);
                                UiHelper.showToast(fragment.activity, R.string.in_cart_message);
                            } else {
                                UiHelper.showMessage(fragment.activity, "请录入要申报的产品信息！", new Object[0]);
                            }
                        }
                    }
                }
            });
        }

        if (this.refreshButton != null) {
            this.refreshButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AddOrderProductFragment fragment = AddOrderProductFragment.this;
                    // Syncs from a background thread, using the same empty id, zero delay and
                    // empty serial as the task in submitOrder.
                    BackgroundExecutor.execute(new SyncTask(fragment, "", 0L, ""));
                }
            });
        }

        if (this.titleLayout != null) {
            this.titleLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AddOrderProductFragment fragment = AddOrderProductFragment.this;
                    // The title only does something when the uuidTau category is selected. In that
                    // case the selected product row's id is treated as an agreement id.
                    if (fragment.selectedId.compareTo(AppConfig.uuidTau) == 0) {
                        ActionItemAdapter adapter = fragment.productAdapter;
                        // The row comes from the productAdapter's current selectedIndex, so a row
                        // must already be selected in that list.
                        Row item = (Row) adapter.getItem(adapter.selectedIndex);
                        UUID uuid = item.getUuid(item.table.getFieldIndex("id"));
                        try {
                            // The permission check comes first; without it only a tip is shown and
                            // nothing is loaded.
                            if (!AgreementEditFragment.canEditField1()) {
                                UiHelper.showTip("您无查看协议的权限无法使用该功能。");
                            } else {
                                Agreement agreement = Agreement.load(uuid);
                                // The agreement's customer is looked up separately and handed to
                                // the edit screen along with the agreement.
                                Customer agreementCustomer = Customer.findById(agreement.customerId);
                                AgreementEditFragment editFragment = AgreementEditFragment.newInstance();
                                editFragment.agreementRecord = agreement;
                                editFragment.customer = agreementCustomer;
                                fragment.activity.showFragment(editFragment, false);
                            }
                        } catch (Exception error) {
                            // Any failure while loading the agreement or its customer ends here,
                            // and the user sees the error text appended to a fixed prefix.
                            error.printStackTrace();
                            UiHelper.showMessage(fragment.activity, "提醒",
                                    new Object[]{ValueHelper.appendMessage(error,
                                            ValueHelper.newBuilder("无法初始化协议内容。错误信息："))});
                        }
                    }
                }
            });
        }

        if (miScan != null) {
            miScan.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AddOrderProductFragment fragment = AddOrderProductFragment.this;
                    // scanTarget is cleared before the scan starts, so a scan started from this
                    // button carries no target.
                    fragment.scanTarget = null;
                    fragment.activity.startScan();
                }
            });
        }

        if (super.backButton != null) {
            super.backButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The back button reloads the data; it does not pop the fragment.
                    AddOrderProductFragment.this.reloadData();
                }
            });
        }

        if (super.searchIcon != null) {
            super.searchIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    SalesOrderFragment fragment = AddOrderProductFragment.this;
                    // Both the input field and the hint list are shown, so the user can pick a hot
                    // key without typing.
                    fragment.showSearchInput();
                    fragment.showSearchHints();
                }
            });
        }

        if (semitransparentBackground != null) {
            semitransparentBackground.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AddOrderProductFragment.this.hideSearchHints();
                }
            });
        }

        if (super.searchInput != null) {
            super.searchInput.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AddOrderProductFragment.this.showSearchHints();
                }
            });
        }

        if (super.clearIcon != null) {
            super.clearIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    SalesOrderFragment fragment = AddOrderProductFragment.this;
                    // The first tap on the clear icon only empties the text. A tap on an already
                    // empty field collapses the search back to the icon and hides the hints.
                    if (fragment.searchInput.getText().length() > 0) {
                        fragment.searchInput.setText("");
                    } else {
                        fragment.searchInput.setVisibility(View.GONE);
                        fragment.searchIcon.setVisibility(View.VISIBLE);
                        fragment.clearIcon.setVisibility(View.GONE);
                        fragment.hideSearchHints();
                    }
                }
            });
        }

        if (tvSpeech != null) {
            tvSpeech.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AddOrderProductFragment fragment = AddOrderProductFragment.this;
                    // The dialog opens only when requestAudioPermission returns true; otherwise
                    // the tap does nothing here.
                    if (fragment.activity.requestAudioPermission()) {
                        VoiceInputDialog dialog = VoiceInputDialog.newInstance();
                        // Recognised speech goes to ProductVoiceListener, which is bound to this
                        // fragment.
                        dialog.resultListener = new ProductVoiceListener(fragment);
                        dialog.showDialog(fragment.getChildFragmentManager(), "voice");
                    }
                }
            });
        }

        // The sort container, the sort text and the sort icon all toggle the same sort list, so
        // the whole header row acts as one target.
        if (this.sortContainer != null) {
            this.sortContainer.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AddOrderProductFragment.this.toggleSortList();
                }
            });
        }

        if (this.sortText != null) {
            this.sortText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AddOrderProductFragment.this.toggleSortList();
                }
            });
        }

        if (super.sortIcon != null) {
            super.sortIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AddOrderProductFragment.this.toggleSortList();
                }
            });
        }

        if (this.categoryList != null) {
            this.categoryList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    SalesOrderFragment fragment = AddOrderProductFragment.this;
                    // Picking a category clears the hint left by an earlier product jump and moves
                    // the highlight before reading the row.
                    fragment.categoryAdapter.hint = "";
                    fragment.categoryAdapter.selectedPosition = position;
                    fragment.categoryAdapter.notifyDataSetChanged();
                    Row item = fragment.categoryAdapter.getItem(position);
                    // selectedItemId is reset to the empty GUID, so no single product stays
                    // selected inside the new category.
                    fragment.selectedId = item.getUuid(item.table.getFieldIndex("id"));
                    fragment.selectedItemId = GuidHelper.emptyGuid();
                    // The uuidAlpha and uuidTau categories open their item list through
                    // loadCategory and leave the popup open. Any other category refreshes the
                    // product list and hides the popup.
                    if (!fragment.selectedId.equals(AppConfig.uuidAlpha) && !fragment.selectedId.equals(AppConfig.uuidTau)) {
                        fragment.postRefresh();
                        fragment.categoryPopupFrame.setVisibility(View.GONE);
                    } else {
                        fragment.selectedIndex = position;
                        fragment.loadCategory(position);
                    }
                }
            });
        }

        // 设置标题
        super.backButton.title.setText("订单申报");
        // The subtitle shows the customer's name under the fixed screen title.
        super.backButton.setSubtitle(super.customer.name);
        super.backButton.setSelected(true);

        //
        // 逻辑初始化
        //

        shakeEnabled = true;
        // 初始化购物车的显示
        super.cartAdapter.saleDataSet = super.orderGroups;
        // The cart adapter and this fragment share the same orderGroups object, so both see the
        // same rows. Tab changes go to onOrderTypeChanged.
        super.tabGroup.setOnCheckedChangeListener(AddOrderProductFragment.this::onOrderTypeChanged);
        super.cartAdapter.newShopListener = popupListener;
        // Rows read in the cart by scanning are checked by checkReturnPlan.
        super.cartAdapter.scanReadListener = AddOrderProductFragment.this::checkReturnPlan;
        // 设置客户信息
        super.cartAdapter.customer = customer;

        // parentFragment holds the activity's support FragmentManager; the category popup below is
        // committed through it.
        this.parentFragment = activity.getSupportFragmentManager();

        // 设置页签角标的显示
        View[] views = {
                super.orderTab,
                super.dealOrderTab,
                super.repayOrderTab,
                super.swapOrderTab,
                super.returnOrderTab};

        // views lists the tabs in tab-index order, so typeBadges[i] is attached to tab i.
        // typeBadges must have at most five entries, or views[i] goes out of range.
        for (int i = 0; i < super.typeBadges.length; i++) {
            super.typeBadges[i] = new BadgeView(getActivity(), views[i]);
            super.typeBadges[i].setBadgeBackgroundColor(getResources().getColor(R.color.orange_main));
            super.typeBadges[i].setTextSize(DimenUtil.getDimension(activity, R.dimen.badge_size));
            super.typeBadges[i].setBadgePosition(6);
        }

        // 设置购物车角标的显示
        super.cartBadge = new BadgeView(activity, super.cartButton);
        super.cartBadge.setBadgeBackgroundColor(getResources().getColor(R.color.pd_kui));
        super.cartBadge.setTextSize(DimenUtil.getDimension(activity, R.dimen.badge_size));
        // The cart badge uses a different colour and position from the tab badges.
        super.cartBadge.setBadgePosition(2);

        // 读取各页签保存的排序方式
        super.sortModes[0] = PrefsUtils.getInt2("addOrder1", 0);
        // Each tab keeps its own saved sort mode, defaulting to 0. Keys run from addOrder1 to
        // addOrder5 for indexes 0 to 4; for example, tab index 3 reads addOrder4.
        super.sortModes[1] = PrefsUtils.getInt2("addOrder2", 0);
        super.sortModes[2] = PrefsUtils.getInt2("addOrder3", 0);
        super.sortModes[3] = PrefsUtils.getInt2("addOrder4", 0);
        super.sortModes[4] = PrefsUtils.getInt2("addOrder5", 0);

        // The sort adapter is created and attached only when it does not exist yet, and it is kept
        // for the life of the fragment.
        if (super.sortAdapter == null) {
            super.sortAdapter = new SalesOrderFragment.SortAdapter(activity);
            sortList.setAdapter(super.sortAdapter);
        }
        // Selects the radio button that matches the current orderType.
        JsonUtil.checkRadio(tabGroup, orderType);

        // 加载产品类别弹窗
        PopupCategoryFragment child2 = ListSelectorFragment.newInstance();
        // The popup shares productAdapter with this fragment, so a selection made in the popup is
        // the selectedIndex that the title click and the jump code below read.
        child2.adapter = productAdapter;
        child2.itemClickListener = this::onProductClick;
        child2.clickListener = this::onCloseClick;
        FragmentManager transaction = this.parentFragment;
        // 将弹窗放入类别容器
        ValueHelper.commitFragment(transaction, R.id.popuWindowCategory_frameLayout, child2);

        // Clicks on the category adapter's sort control go to onSortClick.
        categoryAdapter.clickListener = this::onSortClick;

        // 加载购物车图标
        BitmapFactory.decodeResource(getResources(), R.drawable.shopping_cart);
        // cartBitmap keeps the selected-state cart icon.
        cartBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.shopping_cart_selected);

        // 初始化产品列表的Adapter
        this.cartAdapter.recyclerView = super.productGrid;
        // The cart adapter is what productGrid displays, as a vertical list. The adapter also
        // keeps a reference to that RecyclerView.
        LinearLayoutManager layout = new LinearLayoutManager(activity);
        super.productGrid.setLayoutManager(layout);
        super.productGrid.setAdapter(cartAdapter);
        categoryList.setAdapter(categoryAdapter);

        // pendingData is set when the screen opens with a target product. It is cleared once this
        // block has run, so a later view rebind does not repeat the jump.
        if (pendingData != null) {
            String productKey = "";
            // The label lets the cart-scroll case leave early, skipping the shared hint update,
            // refresh and popup hide at the end of the stock-mode branch.
            loadOrder:
            if (!pendingId.equals(GuidHelper.emptyGuid())) {
                // 显示选中的订单项
                if (orderGroups.isEmpty()) {
                    UUID goodsId = pendingId;
                    selectedId = AppConfig.uuidAlpha;
                    // 类别
                    for (int i = 0; i < categoryAdapter.getCount(); i++) {
                        // Searches for the category whose ID equals uuidAlpha. If none matches,
                        // selectedIndex keeps whatever value it already had.
                        Row row = categoryAdapter.getItem(i);
                        if (row != null) {
                            UUID uuidAlpha = row.getUuid(row.table.getFieldIndex("ID"));
                            if (uuidAlpha.equals(AppConfig.uuidAlpha)) {
                                selectedIndex = i;
                                break;
                            }
                        }
                    }
                    // This must run before the product search below, which reads productAdapter
                    // after this call.
                    loadCategory(selectedIndex);
                    // 产品
                    for (int i = 0; i < productAdapter.getCount(); i++) {
                        Row row = (Row) productAdapter.getItem(i);
                        if (row != null) {
                            if (ValueHelper.fieldUuidEquals(row.table, "ID", row, goodsId)) {
                                productAdapter.selectedIndex = i;
                                // The product's category name becomes the category list's hint.
                                productKey = row.getString(row.table.getFieldIndex("CPLBMC"));
                                break;
                            }
                        }
                    }
                    // selectedItemId is set to the target id even when no row in the list matched
                    // it.
                    selectedItemId = goodsId;
                    categoryAdapter.hint = productKey;
                    categoryAdapter.notifyDataSetChanged();
                    postRefresh();
                    categoryPopupFrame.setVisibility(View.GONE);
                }
            } else {
                // 指定了产品时定位到该产品
                if (stockMode == 3)
                    if (orderGroups.isEmpty()) {
                        // This branch runs only in stock mode 3 with an empty cart. pendingRemark
                        // is matched against hhbh, pendingId2 is the product id, and
                        // defaultSaleType picks which cart row to scroll to.
                        String barcode = this.pendingRemark;
                        UUID goodsId = this.pendingId2;
                        int saleType = this.defaultSaleType;

                        // The field and the radio button are both moved to tab 2, so they agree
                        // before any listing happens.
                        orderType = 2;
                        JsonUtil.checkRadio(tabGroup, 2);

                        // Drops any queued uiHandler messages with what code 7 before the
                        // selection changes.
                        this.uiHandler.removeMessages(7);

                        // 选择类别
                        selectedId = AppConfig.uuidPhi;
                        // The uuidPhi category is selected with no product chosen yet; the
                        // branches below may pick one.
                        selectedItemId = GuidHelper.emptyGuid();

                        // When not paused, the product's DKWLX value decides the path: 2202
                        // selects the product in the first item group, and any other value scrolls
                        // the cart instead. When paused, the product is matched by hhbh against
                        // the remark.
                        if (!UserSession.isPaused) {
                            int stockType = DbUtils.queryInt("SELECT DKWLX FROM XS_CPDA WHERE ID = ? ", new String[]{goodsId.toString()});
                            if (stockType == 2202) {
                                // 选择品项
                                selectedIndex = 0;
                                loadCategory(selectedIndex);
                                // 选择产品
                                for (int i = 0; i < productAdapter.getCount(); i++) {
                                    Row row = (Row) productAdapter.getItem(i);
                                    if (row != null) {
                                        if (ValueHelper.fieldUuidEquals(row.table, "ID", row, goodsId)) {
                                            productAdapter.selectedIndex = i;
                                            selectedItemId = row.getUuid(row.table.getFieldIndex("ID"));
                                            productKey = row.getString(row.table.getFieldIndex("cplbmc"));
                                            break;
                                        }
                                    }
                                }
                            } else {
                                // The cart is rebuilt first, so the search runs over current rows.
                                // A row must match both productID and SaleType.
                                refreshOrderList();
                                // 滚动到购物车中对应的产品
                                for (int i = 0; i < cartAdapter.getDataCount(); i++) {
                                    Row row = cartAdapter.items.get(i);
                                    if (row != null) {
                                        if (ValueHelper.fieldUuidEquals(row.table, "productID", row, goodsId)) {
                                            if (row.getInt(row.table.getFieldIndex("SaleType")) == saleType) {
                                                // The index is copied to a local so the delayed
                                                // lambda can capture it.
                                                int position = i;
                                                // The scroll is posted 300 ms later through
                                                // uiHandler instead of running inline.
                                                uiHandler.postDelayed(() -> {
                                                    scrollToPosition(position);
                                                }, 300L);
                                                break;
                                            }
                                        }
                                    }
                                }
                                // Leaves the cart showing: the hint, refresh and popup hide that
                                // follow are skipped.
                                break loadOrder;
                            }
                        } else {
                            // 选择品项
                            selectedIndex = 0;
                            loadCategory(selectedIndex);
                            // 按货号选择产品
                            for (int i = 0; i < productAdapter.getCount(); i++) {
                                Row row = (Row) productAdapter.getItem(i);
                                if (row != null) {
                                    // fieldEquals compares the hhbh column as a string against
                                    // pendingRemark.
                                    if (ValueHelper.fieldEquals(row.table, "hhbh", row, barcode)) {
                                        productAdapter.selectedIndex = i;
                                        selectedItemId = row.getUuid(row.table.getFieldIndex("ID"));
                                        productKey = row.getString(row.table.getFieldIndex("cplbmc"));
                                        break;
                                    }
                                }
                            }
                        }

                        // Common ending for both lookups: set the hint, refresh the list and hide
                        // the category popup.
                        categoryAdapter.hint = productKey;
                        categoryAdapter.notifyDataSetChanged();
                        postRefresh();
                        categoryPopupFrame.setVisibility(View.GONE);
                    }
            }

            // Runs after every pending-target path, including one where nothing matched.
            this.clearTempOrders();

            // 显示购物车
            this.showCartIfNeeded();
        } else {
            // With no pending target, a draft is offered only when AppConfig.paymentRecord is
            // null, XS_DDCBTemp has a row for this customer and the cart is still empty.
            if (AppConfig.paymentRecord == null
                    && DbUtils.queryBoolean("select 1 from XS_DDCBTemp where khid = ?", new String[]{customer.id.toString()})
                    && orderGroups.isEmpty()) {
                // 弹出草稿加载窗口
                ConfirmDialog.ConfirmDialogBuilder builder = new ConfirmDialog.ConfirmDialogBuilder(activity);
                builder.title = "提示";
                builder.message = "有已添加的产品，是否加载？";
                builder.positiveText = "加载";
                builder.negativeText = "取消";
                // The dialog cannot be dismissed by cancelling; the user has to pick a button, and
                // the choice goes to saveDrafts.
                builder.cancelable = false;
                builder.listener = AddOrderProductFragment.this::saveDrafts;
                builder.show();
            } else {
                // 显示购物车
                this.showCartIfNeeded();
            }
        }
        // Cleared on both branches, whether or not a target was handled.
        pendingData = null;

        //
        // 绑定控件事件
        //
        super.attachFocusListeners(new EditText[]{searchInput});
        // The hot-key view loads its entries under this command key. A tapped hint is handled by
        // SearchHintListener.
        super.hotKeyView.setCommandKey("cpcx_dd");
        super.hotKeyView.setHotKeyClickListener(new SearchHintListener(this));

        SearchQueryWatcher queryWatcher = new SearchQueryWatcher(this);
        // 文本改变后延时500毫秒回调
        super.searchInput.delayMillis = 500;
        // queryWatcher is called only through the input's delayed callback, not on every
        // keystroke.
        super.searchInput.delayListener = queryWatcher;

        super.searchInput.setOnFocusChangeListener(this::onSearchFocusChanged);

        // Swipe gestures on productGrid rows go to SwipeCallback, which is bound to the cart
        // adapter.
        SwipeCallback swipeCallback = new SwipeCallback(cartAdapter);
        ItemTouchHelper recyclerItemTouchHelper = new ItemTouchHelper(swipeCallback);
        recyclerItemTouchHelper.attachToRecyclerView(productGrid);
    }

    @Override
    public <T extends View> T internalFindViewById(int resId) {
        // Returns null before onCreateView or after onDestroyView, which the null checks in
        // onViewChanged tolerate.
        return rootView == null ? null : rootView.findViewById(resId);
    }

    @Override
    public void onRefreshResult(final boolean r) {
        // The base result handling always runs on the UI thread, with no delay, whichever thread
        // reported the sync result.
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                AddOrderProductFragment.super.onRefreshResult(r);
            }
        }, 0L);
    }

    /**
     * Set by onCreateView and cleared by onDestroyView. Every view lookup goes through it.
     */
    public View rootView;

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
        // The base class view is used when it provides one; this fragment's layout is inflated
        // only when it returns null.
        rootView = super.onCreateView(inflater, parent, savedInstanceState);
        if (rootView == null) {
            rootView = inflater.inflate(
                    R.layout.fragment_select_product_add_order_new, parent, false);
        }
        return rootView;
    }

    @Override
    public void onDestroy() {
        // Pairs with the registerReceiver call in onCreate. Both use the activity, so the receiver
        // stays registered across view rebuilds until the fragment is destroyed.
        super.getActivity().unregisterReceiver(this.updateReceiver);
        super.onDestroy();
    }


    /**
     * Field initialisers run before onCreate, so these three are ready when onCreate registers
     * with them.
     */
    public final OnViewChangedNotifier lifecycleHelper = new OnViewChangedNotifier();
    public final IntentFilter actionFilter = ValueHelper.newEmptyIntentFilter();
    /**
     * The intent's contents are ignored; any matching broadcast just triggers refreshTotals. A
     * receiver registered without a handler runs on the main thread.
     */
    public final BroadcastReceiver updateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            AddOrderProductFragment.this.refreshTotals();
        }
    };

    @Override
    public void onDestroyView() {
        // The references are dropped after the base teardown, so this fragment does not hold
        // destroyed views. The next onViewCreated binds them again.
        super.onDestroyView();

        // 解除绑定的变量值
        this.rootView = null;
        super.contentLayout2 = null;
        super.backButton = null;
        super.tabGroup = null;
        super.orderTab = null;
        super.dealOrderTab = null;
        super.repayOrderTab = null;
        super.swapOrderTab = null;
        super.returnOrderTab = null;
        super.cartButton = null;
        super.sortLayout = null;
        super.sortList = null;
        this.sortContainer = null;
        this.sortText = null;
        super.sortIcon = null;
        super.quantityView = null;
        super.amountText = null;
        this.paymentButton = null;
        this.categoryList = null;
        super.productGrid = null;
        super.cartIcon = null;
        super.saleProductLayout = null;
        super.categoryPopupFrame = null;
        super.stockOutPermissionLayout = null;
        super.stockOutLoadingText = null;
        super.refreshButton = null;
        super.headerText = null;
        super.titleLayout = null;
        super.titleText = null;
        super.subtitleText = null;
        super.searchIcon = null;
        super.searchInput = null;
        super.clearIcon = null;
        super.hotKeyView = null;
        super.searchLayout = null;
        super.returnTotalView = null;
        super.salesTotalView = null;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Must come after the base onViewCreated. It calls back into onViewChanged, which depends
        // on the registration made in onCreate.
        this.lifecycleHelper.notifyViewChanged(this);
    }


    @Override
    public void submitOrder() {
        // The base submit runs off the UI thread. Any throwable goes to the default
        // uncaught-exception handler, so a failure surfaces there instead of disappearing inside
        // the executor.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {
            @Override
            public void execute() {
                try {
                    AddOrderProductFragment.super.submitOrder();
                } catch (Throwable error) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), error);
                }
            }
        });
    }


}
