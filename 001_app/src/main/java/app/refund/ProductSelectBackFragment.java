/*
 * Binds the return-line picking screen to view fields inherited from ReturnOrderFragment, using
 * the AndroidAnnotations HasViews/OnViewChangedListener pattern. onCreate registers the fragment
 * with its own notifier, builds the three adapters and listens for an update broadcast that
 * refreshes totals. onCreateView keeps the root view, and onViewCreated fires the notifier.
 * onViewChanged then finds each view, wires listeners, badges, the sub-category popup and the
 * product list. It fills the cart from copied-document data, offers to reload saved temporary
 * rows, or just selects a tab. onDestroyView drops view references, and onDestroy unregisters the
 * receiver.
 */
package app.refund;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;

import app.adapter.ExtendedSaleRowAdapter;
import app.adapter.SummaryItemAdapter;
import app.adapter.TaggedRowAdapter;
import app.config.AppConfig;
import app.config.SwipeCallback;
import app.config.UserSession;
import app.customer.ui.ListSelectorFragment;
import app.customer.ui.PopupCategoryFragment;
import app.data.Row;
import app.data.Table;
import app.sales.query.SalesQueries;
import app.ui.dialog.ConfirmDialog;
import app.ui.dialog.VoiceInputDialog;
import app.ui.list.BadgeView;
import app.util.bind.ValueHelper;
import app.util2.ConvertUtils;
import app.util2.DbUtils;
import app.util2.DimenUtil;
import app.util2.UiHelper;

import com.ixrilor.fenxiao.R;

import d.t.JsonUtil;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.UUID;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.ItemTouchHelper;


/**
 *
 * [退货]-选择退货明细
 */
public final class ProductSelectBackFragment extends ReturnOrderFragment implements HasViews, OnViewChangedListener
{
    /**
     * internalFindViewById searches under this view; it is null before onCreateView and after
     * onDestroyView, when every lookup returns null.
     */
    public View rootView;

    /**
     * Starts empty; its one action is added in onCreate, before the receiver is registered with
     * it.
     */
    public final IntentFilter updateFilter = ValueHelper.newEmptyIntentFilter();
    /**
     * Installed as the global notifier only while onCreate runs, so this fragment's listener
     * registration lands here and is fired once per view creation from onViewCreated.
     */
    public final OnViewChangedNotifier eventBus = new OnViewChangedNotifier();
    /**
     * Registered in onCreate and unregistered in onDestroy, so totals refresh for the fragment's
     * whole lifetime, even while no view exists.
     */
    public final BroadcastReceiver updateReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            ProductSelectBackFragment.this.refreshTotals();
        }
    };

    @Override
    public void onViewChanged(HasViews finder)
    {
        // Views are looked up again on each call, because onDestroyView nulls them. Listener
        // targets are null-checked, but tabLayout, searchText, hotKeyView, typeGroup and
        // productList are used unchecked below, so the layout must contain them.
        rootLayout = finder.internalFindViewById(R.id.contentMain);

        cartImage = finder.internalFindViewById(R.id.image_shopping_cart);
        if (cartImage != null)
        {
            cartImage.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    clearCart();
                }
            });
        }
        cartBadgeButton = finder.internalFindViewById(R.id.button_bageView_shoppingCar);

        tabLayout = finder.internalFindViewById(R.id.rl_tab);
        todayBackRadio = finder.internalFindViewById(R.id.rbTodayBack);
        radioTypeB = finder.internalFindViewById(R.id.rbZCP);
        radioTypeC = finder.internalFindViewById(R.id.rbCLP);
        radioTypeD = finder.internalFindViewById(R.id.rbTHP);
        layoutCategory = finder.internalFindViewById(R.id.ll_tab);
        typeGroup = finder.internalFindViewById(R.id.rgTab);

        todayBackButton = finder.internalFindViewById(R.id.rbTodayBack_);
        zcpButton = finder.internalFindViewById(R.id.rbZCP_);
        clpButton = finder.internalFindViewById(R.id.rbCLP_);
        resetButton = finder.internalFindViewById(R.id.rbTHP_);

        statsView = finder.internalFindViewById(R.id.statisticsQuantity);
        totalAmountText = finder.internalFindViewById(R.id.tvAmountCount);

        paymentButton = finder.internalFindViewById(R.id.btn_payment);
        if (paymentButton != null)
        {
            paymentButton.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    submit();
                }
            });
        }
        categoryList = finder.internalFindViewById(R.id.lv_product_category);
        productList = finder.internalFindViewById(R.id.gridList);
        scrollContainer = finder.internalFindViewById(R.id.llEmpty);

        menuLayout = finder.internalFindViewById(R.id.relativeLayout_main_saleProduct);
        searchLayout = finder.internalFindViewById(R.id.rl_shopping_cart);
        subCategoryLayout = finder.internalFindViewById(R.id.popuWindowCategory_frameLayout);
        remarkEdit = finder.internalFindViewById(R.id.txtBZ);

        searchIcon = finder.internalFindViewById(R.id.iv_search);
        searchText = finder.internalFindViewById(R.id.search_et_input);
        voiceImage = finder.internalFindViewById(R.id.search_iv_delete);

        hotKeyView = finder.internalFindViewById(R.id.searchHotKeyView);
        suggestionLayout = finder.internalFindViewById(R.id.ll_search_layout);
        radioFirst = finder.internalFindViewById(R.id.rbtn2);
        radioSecond = finder.internalFindViewById(R.id.rbtn1);
        radioThird = finder.internalFindViewById(R.id.rbtn0);

        bottomPanel = finder.internalFindViewById(R.id.print_layout);


        // These four views only receive click handlers, so they stay local rather than becoming
        // fields.
        View customerRowView = finder.internalFindViewById(R.id.miScan);
        View outSearchView = finder.internalFindViewById(R.id.ll_search_background_layout);
        View tvSpeechView = finder.internalFindViewById(R.id.tv_speech);
        View relativeLayout_rightView = finder.internalFindViewById(R.id.textView_title_back);

        // The search icon both opens the search box and shows the suggestion panel.
        if (searchIcon != null)
        {
            searchIcon.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    showSearch();
                    showSuggestions();
                }
            });
        }

        // Tapping the scan row runs the same handler as a shake.
        if (customerRowView != null)
        {
            customerRowView.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    onShake();
                }
            });
        }

        if (outSearchView != null)
        {
            // 点击非EditText区域隐藏搜索
            outSearchView.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    hideSuggestions();
                }
            });
        }

        if (searchText != null)
        {
            searchText.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    showSuggestions();
                }
            });
        }

        if (voiceImage != null)
        {
            // Works as a clear button with two stages: a tap with text present empties the box,
            // and a tap on an empty box collapses search back to the icon and hides suggestions.
            voiceImage.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    if (searchText.getText().length() > 0)
                    {
                        searchText.setText("");
                    }
                    else
                    {
                        searchText.setVisibility(View.GONE);
                        searchIcon.setVisibility(View.VISIBLE);
                        voiceImage.setVisibility(View.GONE);
                        hideSuggestions();
                    }
                }
            });
        }

        if (tvSpeechView != null)
        {
            // 语音识别
            tvSpeechView.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    // The dialog opens only when the activity reports record permission; the
                    // recognised text goes to SearchDelayListener, which feeds the search.
                    if (activity.hasRecordPermission())
                    {
                        VoiceInputDialog dialog = VoiceInputDialog.newInstance();
                        dialog.resultCallback = new SearchDelayListener(ProductSelectBackFragment.this);
                        dialog.show(getChildFragmentManager(), "voice");
                    }
                }
            });
        }

        if (relativeLayout_rightView != null)
        {

            // The title's back view runs reloadData, which decides whether the current order is
            // kept or discarded on exit.
            relativeLayout_rightView.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    reloadData();
                }
            });
        }

        if (categoryList != null)
        {
            categoryList.setOnItemClickListener(new AdapterView.OnItemClickListener()
            {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id)
                {
                    selectTab(position);
                }
            });
        }

        // This finds the same id as remarkEdit. Each edit stores the remark in tabNotes under
        // selectedTab, so each tab keeps its own note.
        TextView txtBZ = finder.internalFindViewById(R.id.txtBZ);
        if (txtBZ != null)
        {
            txtBZ.addTextChangedListener(new TextWatcher()
            {
                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count)
                {

                }

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after)
                {

                }

                @Override
                public void afterTextChanged(Editable s)
                {
                    tabNotes[selectedTab] = remarkEdit.getText().toString();
                }
            });
        }

        shakeEnabled = true;

        currentWarehouseId = UserSession.companyId;

        // When isDownloadBusy is false the whole tab bar is hidden; when true only the "today
        // back" option is hidden, both its radio and its button.
        if (!UserSession.isDownloadBusy)
        {
            tabLayout.setVisibility(View.GONE);
        }
        else
        {
            todayBackRadio.setVisibility(View.GONE);
            todayBackButton.setVisibility(View.GONE);
        }

        cartBadge = new BadgeView(activity, cartBadgeButton);
        cartBadge.setBadgeBackgroundColor(getResources().getColor(R.color.pd_kui));
        cartBadge.setTextSize(DimenUtil.getDimension(getActivity(),R.dimen.badge_size));
        cartBadge.setBadgePosition(2);

        // Index order matches badge: 0 today-back, 1 ZCP, 2 CLP, 3 THP. Slots hidden above, and
        // any GONE button, get no badge. For example, with isDownloadBusy false, only indexes 0
        // and 1 get badges. badge may not be longer than these four entries.
        View[] radio = new View[]{todayBackButton, zcpButton, clpButton, resetButton};
        for (int i = 0; i < badge.length; i++)
        {
            // 没启用的不显示徽章
            if ((UserSession.isDownloadBusy && i == 0) || (!UserSession.isDownloadBusy && (i == 2 || i == 3)))
            {
                continue;
            }
            if (radio[i].getVisibility() != View.GONE)
            {
                badge[i] = new BadgeView(getActivity(), radio[i]);
                badge[i].setBadgeBackgroundColor(getResources().getColor(R.color.orange_main));
                badge[i].setTextSize(DimenUtil.getDimension(getActivity(),R.dimen.badge_size));
                badge[i].setBadgePosition(6);
            }
        }

        // The adapter works on the fragment's own cartGroups and customer, so quantities edited in
        // the list land in the same tables the totals read.
        productAdapter.saleDataSet = this.cartGroups;
        productAdapter.customerInfo = this.customer;

        attachFocusListeners(new EditText[]{searchText});
        hotKeyView.setCommandKey("cpcx_th");
        hotKeyView.setHotKeyClickListener(new TextSetterCallback(this));
        // Typing waits 500 ms of inactivity before DelayedSearchWatcher fires, so a search is not
        // started on each keystroke.
        DelayedSearchWatcher listener = new DelayedSearchWatcher(this);
        searchText.delayMillis = 500;
        searchText.delayListener = listener;
        searchText.setOnFocusChangeListener(this::onSearchFocus);

        typeGroup.setOnCheckedChangeListener(this::onTypeChanged);
        attachFocusListeners(new EditText[]{remarkEdit});

        // Checks the radio for selectedTab so the group matches the tab restored from earlier
        // state.
        JsonUtil.checkRadio(typeGroup, selectedTab);

        productAdapter.newShopClickListener = this.flyCallback;
        this.hostManager = activity.getSupportFragmentManager();
        // The category popup is committed into the popuWindowCategory frame. Item clicks go to
        // onSubCategoryClick, and its outer click hides the popup.
        PopupCategoryFragment frag = ListSelectorFragment.newInstance();
        frag.adapter = this.subCategoryAdapter;
        frag.itemClickListener = this::onSubCategoryClick;
        frag.clickListener = this::hideSubCategories;
        ValueHelper.commitFragment(this.hostManager, R.id.popuWindowCategory_frameLayout, frag);

        categoryAdapter.clickListener = this::onCategoryTagClick;

        BitmapFactory.decodeResource(getResources(), R.drawable.shopping_cart);
        // The selected cart image is kept for the cart animation; the unselected image is decoded
        // but not stored.
        this.cartChangeBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.shopping_cart_selected);


        LinearLayoutManager layout = new LinearLayoutManager(activity);
        productList.setLayoutManager(layout);

        productList.setAdapter(this.productAdapter);

        // 加载复制单据
        if (pendingData != null && cartGroups.isEmpty())
        {
            // pendingData is read as "loadType|documentId" with an optional "|copyType". The "|"
            // is matched literally and trailing empty parts are kept. For example, "2|<id>|1"
            // gives loadType 2 and copyType 1, while a single part falls through to
            // loadWarehouseRows.
            String[] items = pendingData.toString().split("[|]", -1);
            if (items.length > 1)
            {
                int loadType = ConvertUtils.toInt(items[0]);
                UUID djid = ConvertUtils.toUuid(items[1]);
                int copyType = 0;
                if (items.length >= 3)
                {
                    copyType = ConvertUtils.toInt(items[2]);
                }

                // If the source document has more lines than the configured limit, a toast warns
                // first. With a limit of 50 and 80 source lines, the loop stops once the target
                // table reaches 50 rows.
                Table table = SalesQueries.queryVoucherLines(djid, false, 0);
                int sumLimit = AppConfig.getRowLimit();
                if (table.getRowCount() > sumLimit)
                {
                    UiHelper.showToast(ValueHelper.newBuilder("当前单据明细条数为（").append(table.getRowCount()).append("），超出单据明细最大条数（").append(sumLimit).append("），单据复制将只复制前").append(sumLimit).append("条。如需调整请到【系统设置-参数配置】中进行设置。").toString());
                }

                for (Row r : table.rows)
                {
                    if (this.cartGroups.tables.get(loadType).getRowCount() >= sumLimit)
                    {
                        break;
                    }
                    // Each copied line is repriced from the current warehouse price times the
                    // master price for its SaleType, and takes the current price level jgjb,
                    // rather than keeping the source document's prices.
                    HashMap<String, Object> priceInfo = SalesQueries.getPriceInfo(UserSession.warehouseId, r.getUuid(r.table.getFieldIndex("ProductID")), r.getUuid(r.table.getFieldIndex("BrandId")));
                    r.setDecimal("Price", ((BigDecimal) priceInfo.get("price")).multiply(SalesQueries.queryMasterPrice(r.getInt(r.table.getFieldIndex("SaleType")))));
                    r.setValue(r.table.getFieldIndex("jgjb"), priceInfo.get("jgjb"));
                    // Unless copyType is 1, every quantity field and the amount are zeroed, so
                    // only the product lines are copied and the user enters new quantities.
                    if (copyType != 1)
                    {
                        r.setDecimal("Quantity", BigDecimal.ZERO);
                        r.setDecimal("Amount", BigDecimal.ZERO);
                        r.values[r.table.getFieldIndex("dsl")] = "0";
                        r.values[r.table.getFieldIndex("zsl")] = "0";
                        r.values[r.table.getFieldIndex("xsl")] = "0";
                    }
                    // The row is always copied through table 1, whatever loadType is, then added
                    // to the loadType table.
                    Row newRow = this.cartGroups.getTable(1).copyRow(r);
                    this.cartGroups.tables.get(loadType).addRow(newRow);
                }
            }
            else
            {
                loadWarehouseRows();
            }
            deleteTempCart();
            autoSelectTab();
        }
        else if (AppConfig.inventoryRecord == null && DbUtils.queryBoolean("select 1 from XS_CKCBTemp where khid = ? and djdymk = ? ", new String[]{customer.id.toString(), "车辆退货"}) && this.cartGroups.isEmpty())
        {
            ConfirmDialog.ConfirmDialogBuilder builder = new ConfirmDialog.ConfirmDialogBuilder(activity);
            builder.title = "提示";
            builder.message = "有已添加的产品，是否加载？";
            builder.positiveText = "加载";
            builder.negativeText = "取消";
            builder.cancelable = false;
            builder.listener = this::onVisibleChanged;
            builder.show();
        }
        else
        {
            autoSelectTab();
        }
        // Cleared so that a later view recreation does not import the same document again.
        pendingData = null;

        // Print count "1" checks rbtn1, "2" checks rbtn2, and any other value or no setting checks
        // rbtn0.
        if (AppConfig.getPrintNum() != null)
        {
            int typeCode = ConvertUtils.toInt(AppConfig.getPrintNum());
            RadioButton button;
            if (typeCode == 1)
            {
                button = radioSecond;
            }
            else if (typeCode == 2)
            {
                button = radioFirst;
            }
            else
            {
                button = radioThird;
            }
            button.setChecked(true);
        }
        else
        {
            radioThird.setChecked(true);
        }

        // Swipes on product rows are handled by SwipeCallback acting on productAdapter.
        SwipeCallback callback = new SwipeCallback(productAdapter);
        ItemTouchHelper helper = new ItemTouchHelper(callback);
        helper.attachToRecyclerView(productList);
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // Swapping the global notifier makes the registration below go into eventBus. The previous
        // notifier is restored at the end, so other registrations are unaffected.
        OnViewChangedNotifier old = OnViewChangedNotifier.replaceNotifier(this.eventBus);

        OnViewChangedNotifier.registerOnViewChangedListener(this);
        this.categoryAdapter = new TaggedRowAdapter(getActivity(), this);
        this.subCategoryAdapter = new SummaryItemAdapter(getActivity(), this);
        this.productAdapter = new ExtendedSaleRowAdapter(getActivity(), this);

        // The action is added before super.onCreate, and the receiver is registered after it with
        // the complete filter.
        updateFilter.addAction("com.ixrilor.action.ptcp_update");
        super.onCreate(savedInstanceState);
        getActivity().registerReceiver(updateReceiver, updateFilter);

        OnViewChangedNotifier.replaceNotifier(old);
    }

    @SuppressWarnings("unchecked")
    @Override
    public <T extends View> T internalFindViewById(int id)
    {
        // The cast is unchecked: asking for a view as the wrong type fails with ClassCastException
        // at the caller's assignment, not here.
        return rootView == null ? null : (T) rootView.findViewById(id);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // A view supplied by the superclass is reused; otherwise the layout is inflated without
        // attaching it to the container.
        View view = super.onCreateView(inflater, container, savedInstanceState);
        if (view != null)
        {
            this.rootView = view;
        }
        else
        {
            this.rootView = inflater.inflate(R.layout.fragment_select_product_back_new, container, false);
        }
        return rootView;
    }

    @Override
    public void onDestroy()
    {
        // Unregistered before super.onDestroy, while getActivity() still returns the activity it
        // was registered with.
        getActivity().unregisterReceiver(updateReceiver);
        super.onDestroy();
    }

    @Override
    public void onDestroyView()
    {
        super.onDestroyView();
        // Drops the view references set in onViewChanged so the detached hierarchy can be
        // garbage-collected; the next onViewChanged sets them again.
        this.rootView = null;

        rootLayout = null;

        tabLayout = null;
        todayBackRadio = null;
        typeGroup = null;

        todayBackButton = null;
        zcpButton = null;
        clpButton = null;
        resetButton = null;

        statsView = null;
        totalAmountText = null;

        paymentButton = null;
        categoryList = null;
        productList = null;
        cartBadgeButton = null;
        cartImage = null;
        subCategoryLayout = null;

        remarkEdit = null;
        searchIcon = null;
        searchText = null;
        voiceImage = null;

        hotKeyView = null;
        suggestionLayout = null;
        radioFirst = null;
        radioSecond = null;
        radioThird = null;

        bottomPanel = null;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);
        // Fired after super so that rootView, set in onCreateView, is available to the lookups in
        // onViewChanged.
        this.eventBus.notifyViewChanged(this);
    }


}
