/*
 * Sets up the delivery product-selection screen. onCreate builds the adapters and registers a
 * broadcast receiver that reloads products, onCreateView inflates the layout, and onViewCreated
 * fires the notifier that calls onViewChanged. onViewChanged binds the views, attaches click
 * handlers, chooses between a pending-data mode and a customer-row mode, loads five order tables
 * into sourceOrders and starts an online delivery check on them. Most state, such as categoryId,
 * cartData, submitting and the adapters, lives in the SalesFragment superclass and is shared with
 * these handlers. onDestroyView drops view references and onDestroy unregisters the receiver.
 */
package app.checkout.on;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;

import androidx.recyclerview.widget.LinearLayoutManager;

import com.ixrilor.android.control.EditTextDelayOnChanged;
import com.ixrilor.fenxiao.R;

import d.t.JsonUtil;

import app.adapter.CustomerItemAdapter;
import app.adapter.ExtendedItemAdapter;
import app.adapter.SaleProductAdapterWithTag;
import app.adapter.SelectableListAdapter;
import app.config.AppConfig;
import app.config.UserSession;
import app.customer.ui.AgreementEditFragment;
import app.customer.ui.ListSelectorFragment;
import app.customer.ui.PopupCategoryFragment;
import app.customer.ui.RedFlushFragment;
import app.data.Row;
import app.data.Table;
import app.sales.Agreement;
import app.sales.Customer;
import app.sales.SalesBillDraft;
import app.sales.query.SalesQueries;
import app.ui.dialog.VoiceInputDialog;
import app.util.bind.ValueHelper;
import app.util2.ConvertUtils;
import app.util2.DeliveryTask;
import app.util2.GuidHelper;
import app.util2.UiHelper;

import java.lang.reflect.Field;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import org.androidannotations.api.BackgroundExecutor;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;
import android.view.Menu;
import androidx.appcompat.widget.PopupMenu;
import androidx.fragment.app.FragmentManager;


/**
 * Implements HasViews so the notifier can look views up in rootView, and OnViewChangedListener so
 * onViewChanged runs once the view exists.
 */
public final class SelectProductFragment extends SalesFragment implements HasViews, OnViewChangedListener {
    /**
     * Per-fragment notifier: onCreate installs it as the current one while registering this
     * fragment, and onViewCreated fires it.
     */
    public final OnViewChangedNotifier listenerHelper = new OnViewChangedNotifier();
    public View rootView;
    public final IntentFilter filter = ValueHelper.newIntentFilter();
    /**
     * Receives broadcasts matching filter, whose action onCreate adds, and reloads the product
     * list on each one.
     */
    public final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            SelectProductFragment.this.reloadProducts();
        }
    };

    @Override
    public <T extends View> T internalFindViewById(final int id) {
        // Returns null before onCreateView and after onDestroyView, so lookups then leave the
        // fields null, which the null checks on the listener setup below tolerate.
        return (this.rootView == null) ? null : this.rootView.findViewById(id);
    }

    @Override
    public void onViewChanged(HasViews views) {
        // Every view reference is copied into superclass fields first, because the handlers and
        // the setup further down read them from there.
        this.rootLayout = views.internalFindViewById(R.id.contentMain);
        this.typeGroup = views.internalFindViewById(R.id.rgTab);
        this.saleButton = views.internalFindViewById(R.id.rb_order_);
        this.handleButton = views.internalFindViewById(R.id.rbDealOrder_);
        this.repayButton = views.internalFindViewById(R.id.rbRepayOrder_);
        this.exchangeButton = views.internalFindViewById(R.id.rbSwapOrder_);
        this.returnButton = views.internalFindViewById(R.id.rbReturnOrder_);
        this.saleRadio = views.internalFindViewById(R.id.rb_order);
        this.handleRadio = views.internalFindViewById(R.id.rbDealOrder);
        this.repayRadio = views.internalFindViewById(R.id.rbRepayOrder);
        this.exchangeRadio = views.internalFindViewById(R.id.rbSwapOrder);
        this.returnRadio = views.internalFindViewById(R.id.rbReturnOrder);
        this.planInfoLayout = views.internalFindViewById(R.id.ll_title);
        this.planCategoryText = views.internalFindViewById(R.id.tv_title);
        this.planPeriodText = views.internalFindViewById(R.id.tv_title2);
        this.backButton = views.internalFindViewById(R.id.textView_title_back);
        this.quantityStats = views.internalFindViewById(R.id.statisticsQuantity);
        this.totalText = views.internalFindViewById(R.id.tvAmountCount);
        this.paymentButton = views.internalFindViewById(R.id.btn_payment);
        this.categoryList = views.internalFindViewById(R.id.lv_product_category);
        this.productRecyclerView = views.internalFindViewById(R.id.gridList);
        this.cartButton = views.internalFindViewById(R.id.button_bageView_shoppingCar);
        this.cartImage = views.internalFindViewById(R.id.image_shopping_cart);
        this.actionBarLayout = views.internalFindViewById(R.id.relativeLayout_main_saleProduct);
        this.searchTypeLayout = views.internalFindViewById(R.id.rl_shopping_cart);
        this.choiceLayout = views.internalFindViewById(R.id.popuWindowCategory_frameLayout);
        this.searchIcon = views.internalFindViewById(R.id.iv_search);
        this.searchEdit = views.internalFindViewById(R.id.search_et_input);
        this.searchDeleteIcon = views.internalFindViewById(R.id.search_iv_delete);
        this.hotKeyView = views.internalFindViewById(R.id.searchHotKeyView);
        this.hotKeyLayout = views.internalFindViewById(R.id.ll_search_layout);
        this.returnStats = views.internalFindViewById(R.id.tv_thhj);
        this.salesStats = views.internalFindViewById(R.id.tv_xshj);
        this.moreMenuIcon = views.internalFindViewById(R.id.menu_more);
        final View searchBackground = views.internalFindViewById(R.id.ll_search_background_layout);
        final View speechView = views.internalFindViewById(R.id.tv_speech);
        final View scanView = views.internalFindViewById(R.id.miScan);
        if (this.planInfoLayout != null) {
            this.planInfoLayout.setOnClickListener((View.OnClickListener)new View.OnClickListener() {
                public void onClick(final View v) {
                    final SelectProductFragment fragment = SelectProductFragment.this;
                    // Acts only when the current category is uuidTau, taking the row selected in
                    // subCategoryAdapter and using its id as the agreement id.
                    if (fragment.categoryId.compareTo(AppConfig.uuidTau) == 0) {
                        final SelectableListAdapter productAdapter = fragment.subCategoryAdapter;
                        final Row row = (Row)productAdapter.getItem(productAdapter.selectedIndex);
                        final UUID uuid = row.getUuid(row.table.getFieldIndex("id"));
                        try {
                            // Without the canEditField1 permission only a snackbar is shown;
                            // otherwise the agreement and its customer are loaded and handed to a
                            // new RedFlushFragment.
                            if (!AgreementEditFragment.canEditField1()) {
                                UiHelper.broadcastSnackbar("您无查看协议的权限无法使用该功能。");
                            }
                            else {
                                final Agreement agreement = Agreement.load(uuid);
                                final Customer customer = Customer.findById(agreement.customerId);
                                final RedFlushFragment instance = RedFlushFragment.newInstance();
                                instance.agreement = agreement;
                                instance.customer = customer;
                                fragment.activity.showFragment(instance, false);
                            }
                        }
                        catch (Exception ex) {
                            ex.printStackTrace();
                            UiHelper.showMessage(fragment.activity, "提醒", new Object[] { ValueHelper.appendExceptionMessage(ex, ValueHelper.newBuilder("无法初始化协议内容。错误信息：")) });
                        }
                    }
                }
            });
        }
        if (this.cartImage != null) {
            this.cartImage.setOnClickListener((View.OnClickListener)new View.OnClickListener() {
                public void onClick(final View v) {
                    // Tapping the cart image opens the cart view.
                    SelectProductFragment.this.showCart();
                }
            });
        }
        if (this.paymentButton != null) {
            this.paymentButton.setOnClickListener((View.OnClickListener)new View.OnClickListener() {
                public void onClick(final View v) {
                    final SelectProductFragment fragment = SelectProductFragment.this;
                    // Guards run in order: the fragment must be initialized, rapid repeat taps are
                    // dropped by isFastClick, and the main-brand check comes before any cart
                    // logic.
                    if (fragment.checkInitialized()) {
                        if (!UiHelper.isFastClick()) {
                            // When not in wifi-only sync mode and no main brand exists, message 8
                            // goes to uiHandler and nothing else happens on this tap.
                            if (!UserSession.isSyncWifiOnly && SalesQueries.getMainBrand() == null) {
                                fragment.uiHandler.sendEmptyMessage(8);
                            }
                            else if (fragment.categoryId.compareTo(UUID.fromString("10000000-0000-0000-0000-000000000000")) == 0) {
                                if (!fragment.submitting) {
                                    fragment.submitting = true;
                                    fragment.submit();
                                }
                            }
                            else {
                                // Otherwise the cart for the current type is checked. If it is
                                // empty, the type tabs are scanned by index and the first
                                // non-empty one is checked in typeGroup.
                                Table cartTable = fragment.cartData.getTable(fragment.currentType);
                                if (cartTable.getRowCount() == 0) {
                                    for (int i = 0; i < fragment.typeGroup.getChildCount(); ++i) {
                                        cartTable = fragment.cartData.getTable(i);
                                        if (cartTable.getRowCount() > 0) {
                                            JsonUtil.checkRadio(fragment.typeGroup, i);
                                            break;
                                        }
                                    }
                                }
                                // After the scan, cartTable is either the first non-empty table or
                                // the last one tried. The message branch is therefore reached only
                                // when every scanned cart is empty. For example, with currentType
                                // 0 empty and tab 2 holding three rows, tab 2 is checked and the
                                // category switches.
                                if (cartTable.getRowCount() > 0) {
                                    // Switching to the fixed id sends the next tap into the submit
                                    // branch above.
                                    fragment.categoryId = UUID.fromString("10000000-0000-0000-0000-000000000000");
                                    fragment.reloadProducts();
                                    UiHelper.showToast(fragment.activity, R.string.in_cart_message);
                                }
                                else {
                                    UiHelper.showMessage(fragment.activity, "请录入要配送的产品信息！", new Object[0]);
                                }
                            }
                        }
                    }
                }
            });
        }
        if (this.searchIcon != null) {
            this.searchIcon.setOnClickListener((View.OnClickListener)new View.OnClickListener() {
                public void onClick(final View v) {
                    final SelectProductFragment fragment = SelectProductFragment.this;
                    // Opening search also shows the hot-key panel.
                    fragment.showSearch();
                    fragment.showHotKeys();
                }
            });
        }
        if (searchBackground != null) {
            searchBackground.setOnClickListener((View.OnClickListener)new View.OnClickListener() {
                public void onClick(final View v) {
                    // Tapping the dimmed search background closes the hot-key panel.
                    SelectProductFragment.this.hideHotKeys();
                }
            });
        }
        if (this.searchEdit != null) {
            this.searchEdit.setOnClickListener((View.OnClickListener)new View.OnClickListener() {
                public void onClick(final View v) {
                    SelectProductFragment.this.showHotKeys();
                }
            });
        }
        if (this.searchDeleteIcon != null) {
            this.searchDeleteIcon.setOnClickListener((View.OnClickListener)new View.OnClickListener() {
                public void onClick(final View v) {
                    final SelectProductFragment fragment = SelectProductFragment.this;
                    // A first tap clears any text. A tap on an already empty box hides the search
                    // field, the delete icon and the hot keys, and shows the search icon again.
                    if (fragment.searchEdit.getText().length() > 0) {
                        fragment.searchEdit.setText((CharSequence)"");
                    }
                    else {
                        fragment.searchEdit.setVisibility(View.GONE);
                        fragment.searchIcon.setVisibility(View.VISIBLE);
                        fragment.searchDeleteIcon.setVisibility(View.GONE);
                        fragment.hideHotKeys();
                    }
                }
            });
        }
        if (speechView != null) {
            speechView.setOnClickListener((View.OnClickListener)new View.OnClickListener() {
                public void onClick(final View v) {
                    final SelectProductFragment fragment = SelectProductFragment.this;
                    // Voice input opens only when the activity allows it, and the spoken result
                    // goes to an InputDialogCallback bound to this fragment.
                    if (fragment.activity.canStartVoiceInput()) {
                        final VoiceInputDialog instance = VoiceInputDialog.newInstance();
                        instance.resultCallback = new InputDialogCallback(fragment);
                        instance.show(fragment.getChildFragmentManager(), "voice");
                    }
                }
            });
        }
        if (scanView != null) {
            scanView.setOnClickListener((View.OnClickListener)new View.OnClickListener() {
                public void onClick(final View v) {
                    final SelectProductFragment fragment = SelectProductFragment.this;
                    // inputTarget is cleared before onShake, so a target set earlier through the
                    // adapter's scanReadListener is not carried into this call.
                    fragment.inputTarget = null;
                    fragment.onShake();
                }
            });
        }
        if (this.backButton != null) {
            this.backButton.setOnClickListener((View.OnClickListener)new View.OnClickListener() {
                public void onClick(final View v) {
                    // The back/title button reloads the fragment's data rather than leaving the
                    // screen.
                    SelectProductFragment.this.reloadData();
                }
            });
        }
        if (this.moreMenuIcon != null) {
            this.moreMenuIcon.setOnClickListener((View.OnClickListener)new View.OnClickListener() {
                public void onClick(final View v) {
                    final SelectProductFragment fragment = SelectProductFragment.this;
                    // The popup menu is built and inflated on the first tap only, then reused; its
                    // item clicks go to onMenuItemClick.
                    if (fragment.popup == null) {
                        final PopupMenu popup = new PopupMenu(fragment.activity, fragment.moreMenuIcon);
                        fragment.popup = popup;
                        final Menu menu = popup.getMenu();
                        popup.getMenuInflater().inflate(R.menu.menu_item_one, menu);
                        fragment.popup.setOnMenuItemClickListener(item -> fragment.onMenuItemClick(item));
                    }
                    fragment.popup.show();
                }
            });
        }
        if (this.categoryList != null) {
            this.categoryList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    final SelectProductFragment fragment = SelectProductFragment.this;
                    final CustomerItemAdapter adapter = fragment.categoryAdapter;
                    // The keyword is cleared, the tapped row marked selected and the list redrawn
                    // before the category id is read from that row.
                    adapter.keyword = "";
                    adapter.selectedIndex = position;
                    adapter.notifyDataSetChanged();
                    final Row item = fragment.categoryAdapter.getItem(position);
                    fragment.categoryId = item.getUuid(item.table.getFieldIndex("id"));
                    // Choosing a top-level category resets subCategoryId to the empty GUID.
                    fragment.subCategoryId = GuidHelper.emptyGuid();
                    // Ordinary categories reload products at once and hide the sub-category panel.
                    // uuidAlpha and uuidTau instead remember the position and go through
                    // selectCategory.
                    if (!fragment.categoryId.equals(AppConfig.uuidAlpha) && !fragment.categoryId.equals(AppConfig.uuidTau)) {
                        fragment.reloadProducts();
                        fragment.choiceLayout.setVisibility(View.GONE);
                    }
                    else {
                        fragment.categoryPosition = position;
                        fragment.selectCategory(position);
                    }
                }
            });
        }
        if (pendingData != null) {
            // pendingData is split on the pipe character into a flag, a session id and a customer
            // id. The limit -1 keeps trailing empty fields, so "1|x|" still yields three elements.
            // A flag of 1 sets ckzbidMode and the alternate title.
            final String[] split = pendingData.toString().split("[|]", -1);
            ckzbidMode = (ConvertUtils.toInt(split[0]) == 1);
            sessionId = ConvertUtils.toUuid(split[1]);
            customer = Customer.findById(ConvertUtils.toUuid(split[2]));
            titleStr = "配送出库(红冲改单)";
        }
        // When ckzbidMode is false, because pendingData is null or its flag is not 1, the title,
        // customer and defaultTab come from customerRow. This replaces any customer parsed above.
        if (!ckzbidMode) {
            titleStr = "配送出库";
            final Row customerRow = this.customerRow;
            customer = Customer.findById(customerRow.getUuid(customerRow.table.getFieldIndex("id")));
            final Row customerRow2 = this.customerRow;
            defaultTab = customerRow2.getInt(customerRow2.table.getFieldIndex("rowType"));
        }
        // customer must have been set by one of the branches above by this point; singleUnitOnly
        // follows whether that customer is verified.
        singleUnitOnly = customer.isVerified();
        // Force the overflow menu even on devices with a hardware menu key
        try {
            final ViewConfiguration value = ViewConfiguration.get((Context)this.getActivity());
            final Field declaredField = ViewConfiguration.class.getDeclaredField("sHasPermanentMenuKey");
            if (declaredField != null) {
                declaredField.setAccessible(true);
                declaredField.setBoolean(value, false);
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
        shakeEnabled = true;
        // Builds one source table for each index 0 to 4. In ckzbidMode the table comes by session
        // id; otherwise by owner, customer and createTime when defaultTab is 2, or by the ddzbid
        // stored on customerRow. This step relies on ckzbidMode, sessionId and customer being
        // settled above.
        for (int i = 0; i < 5; ++i) {
            Table table;
            if (!ckzbidMode) {
                if (defaultTab == 2) {
                    table = SalesQueries.findOrder(ownerId, customer.id, i, createTime);
                }
                else {
                    final Row customerRow3 = this.customerRow;
                    table = SalesQueries.queryOrderHeader(customerRow3.getUuid(customerRow3.table.getFieldIndex("ddzbid")), i);
                }
            }
            else {
                table = SalesQueries.queryOutboundOrders(sessionId, i);
            }
            // Tables are added in index order.
            sourceOrders.addTable(table);
        }
        // The online delivery check starts with zero delay over the collected tables, and its
        // results go to an OnlineCheckCallback for this fragment.
        new DeliveryTask().startDelivery(sourceOrders, ckzbidMode, new OnlineCheckCallback(this), 0, TimeUnit.MILLISECONDS);
        typeGroup.setOnCheckedChangeListener(this::onTypeChanged);
        // The product adapter sends new-shop events to arrivalListener and scan reads to
        // setInputTarget, and it uses the activity as its context.
        productAdapter.newShopListener = arrivalListener;
        productAdapter.scanReadListener = this::setInputTarget;
        productAdapter.context = activity;
        fragmentHost = activity.getSupportFragmentManager();
        // A selector fragment shares subCategoryAdapter and is committed into the choiceLayout
        // frame, which the category click handler hides for ordinary categories. Item and close
        // clicks in it return to onChoiceItemClick and onChoiceCloseClick.
        final PopupCategoryFragment selector = ListSelectorFragment.newInstance();
        selector.adapter = subCategoryAdapter;
        selector.itemClickListener = this::onChoiceItemClick;
        selector.clickListener = this::onChoiceCloseClick;
        ValueHelper.commitFragment(fragmentHost, R.id.popuWindowCategory_frameLayout, selector);
        categoryAdapter.clickListener = this::onCategoryClick;
        categoryList.setAdapter(categoryAdapter);
        BitmapFactory.decodeResource(getResources(), R.drawable.shopping_cart);
        // cartBitmap holds the selected shopping-cart image.
        cartBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.shopping_cart_selected);
        final LinearLayoutManager linearLayoutManager = new LinearLayoutManager((Context)activity);
        productRecyclerView.setLayoutManager(linearLayoutManager);
        productRecyclerView.setAdapter(productAdapter);
        // The title comes from titleStr as chosen above, and the subtitle from the customer's
        // name.
        backButton.title.setText(titleStr);
        backButton.setSubtitle(customer.name);
        backButton.setSelected(true);
        attachFocusListeners(new EditText[] { searchEdit });
        // Hot keys are loaded under the command key cpcx_ps, and a chosen hot key is handled by
        // SearchTextCallback.
        hotKeyView.setCommandKey("cpcx_ps");
        hotKeyView.setHotKeyClickListener(new SearchTextCallback(this));
        final EditTextDelayOnChanged searchEdit = this.searchEdit;
        final DelayedTextWatcher textWatcher = new DelayedTextWatcher(this);
        // Search text changes reach a DelayedTextWatcher through delayListener, with delayMillis
        // set to 500.
        searchEdit.delayMillis = 500;
        searchEdit.delayListener = textWatcher;
        // Focus changes on the search box go to onSearchFocusChanged.
        this.searchEdit.setOnFocusChangeListener(this::onSearchFocusChanged);
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        final OnViewChangedNotifier notifier = this.listenerHelper;
        // The global the current notifier is swapped to this fragment's helper for the duration of onCreate and
        // restored afterwards. Any early return before the restore would leave the wrong helper
        // installed.
        final OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(notifier);
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        // onViewChanged later wires these adapters into the views, so they are created here,
        // before any view exists.
        this.categoryAdapter = new ExtendedItemAdapter((Context)this.getActivity(), this);
        this.subCategoryAdapter = new SelectableListAdapter((Context)this.getActivity(), this);
        this.productAdapter = new SaleProductAdapterWithTag((Context)this.getActivity(), this);
        // This is the action the receiver listens for; it must be added before registerReceiver
        // below.
        this.filter.addAction("com.ixrilor.action.ptcp_update");
        this.billDraft = new SalesBillDraft();
        super.onCreate(savedInstanceState);
        // Paired with the unregister in onDestroy.
        this.getActivity().registerReceiver(this.receiver, this.filter);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    @Override
    public View onCreateView(final LayoutInflater layoutInflater, final ViewGroup viewGroup, final Bundle bundle) {
        // A view supplied by the superclass is used when present; otherwise the fragment's own
        // layout is inflated without attaching it to the container.
        if ((this.rootView = super.onCreateView(layoutInflater, viewGroup, bundle)) == null) {
            this.rootView = layoutInflater.inflate(R.layout.fragment_select_product_distributor_new, viewGroup, false);
        }
        return this.rootView;
    }

    @Override
    public void onDestroy() {
        // Undoes the registration made in onCreate, before the superclass teardown runs.
        this.getActivity().unregisterReceiver(this.receiver);
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // View references are dropped so the destroyed hierarchy is not held, and later
        // internalFindViewById calls return null.
        this.rootView = null;
        this.rootLayout = null;
        this.typeGroup = null;
        this.saleButton = null;
        this.handleButton = null;
        this.repayButton = null;
        this.exchangeButton = null;
        this.returnButton = null;
        this.planInfoLayout = null;
        this.planCategoryText = null;
        this.planPeriodText = null;
        this.backButton = null;
        this.quantityStats = null;
        this.totalText = null;
        this.paymentButton = null;
        this.categoryList = null;
        this.productRecyclerView = null;
        this.cartButton = null;
        this.cartImage = null;
        this.choiceLayout = null;
        this.searchIcon = null;
        this.searchEdit = null;
        this.searchDeleteIcon = null;
        this.hotKeyView = null;
        this.hotKeyLayout = null;
        this.returnStats = null;
        this.salesStats = null;
        this.moreMenuIcon = null;
    }

    @Override
    public void onViewCreated(final View view, final Bundle bundle) {
        super.onViewCreated(view, bundle);
        // Fires onViewChanged through the notifier now that the view exists; all view binding and
        // screen setup depend on this call.
        this.listenerHelper.notifyViewChanged(this);
    }

    // Runs the submission on a background thread
    @Override
    public void submit() {
        // super.submit runs as a BackgroundExecutor task with an empty id and serial and no delay,
        // so it does not run on the calling thread.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {
            @Override
            public void execute() {
                try {
                    SelectProductFragment.super.submit();
                }
                catch (final Throwable t) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), t);
                }
            }
        });
    }
}
