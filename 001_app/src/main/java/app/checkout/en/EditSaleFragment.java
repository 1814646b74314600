/*
 * Lets the user pick products for a sales-out document, keeps the picks in five cart tables and
 * can rebuild a cart from a pipe-separated pending payload. onCreate installs this fragment's view
 * notifier, creates the category and promotion adapters and registers a broadcast receiver.
 * onCreateView supplies the layout, and onViewCreated fires the notifier, which calls
 * onViewChanged. onViewChanged binds every view, attaches the click handlers, builds the cart
 * tables and restores pending data. The overrides at the end move inherited work onto the UI
 * thread or a background executor, and onDestroyView drops the view references again.
 */
package app.checkout.en;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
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
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;

import com.ixrilor.android.control.BackButton;
import com.ixrilor.android.control.DelayBindRecyclerView;
import com.ixrilor.android.control.EditTextDelayOnChanged;
import com.ixrilor.android.control.StatisticsQuantityView;
import com.ixrilor.fenxiao.R;

import app.adapter.CategoryAdapter;
import app.adapter.ProductAdapter2;
import app.adapter.ProductCategoryAdapter;
import app.adapter.SaleProductAdapter;
import app.config.AppConfig;
import app.config.DeliveryMode;
import app.config.PromotionItem;
import app.config.SwipeCallback;
import app.config.UserSession;
import app.customer.ui.AgreementEditFragment;
import app.customer.ui.ListSelectorFragment;
import app.customer.ui.AgreementEditFragment;
import app.customer.ui.PopupCategoryFragment;
import app.data.ColumnType;
import app.data.ResultSet;
import app.data.Row;
import app.data.Table;
import app.sales.Agreement;
import app.sales.BrandInfo;
import app.sales.Customer;
import app.sales.ReceivableBill;
import app.sales.query.ArchiveDownloader;
import app.sales.query.SalesQueries;
import app.ui.dialog.ConfirmDialog;
import app.ui.dialog.VoiceInputDialog;
import app.ui.list.BadgeView;
import app.ui.list.HotKeyView;
import app.util.bind.ValueHelper;
import app.util2.ConvertUtils;
import app.util2.DateUtils;
import app.util2.DbUtils;
import app.util2.DimenUtil;
import app.util2.GuidHelper;
import d.t.JsonUtil;
import app.util2.UiHelper;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;

import org.androidannotations.api.BackgroundExecutor;
import org.androidannotations.api.UiThreadExecutor;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

/**
 * 车销出库产品选择。
 */

public final class EditSaleFragment extends SalesCartFragment implements HasViews, OnViewChangedListener {

    /**
     * Inflated layout. It is set in onCreateView and cleared in onDestroyView, so view lookups
     * only succeed between those two calls.
     */
    public View rootView;
    /**
     * Collects view listeners while onCreate runs. onViewCreated fires it with this fragment as
     * the view finder, which leads into onViewChanged.
     */
    public final OnViewChangedNotifier onViewChangedNotifier = new OnViewChangedNotifier();
    @Override
    public <T extends View> T internalFindViewById(int id) {
        // Before onCreateView or after onDestroyView there is no layout, so lookups return null
        // instead of throwing. The null checks around each listener in onViewChanged depend on
        // this.
        if (rootView == null) {
            return null;
        }
        return rootView.findViewById(id);
    }

    @Override
    public void onViewChanged(HasViews viewFinder) {
        backButton = (BackButton) viewFinder.internalFindViewById(R.id.textView_title_back);
        tabGroup = (RadioGroup) viewFinder.internalFindViewById(R.id.rgTab);
        checkoutButton = (Button) viewFinder.internalFindViewById(R.id.rb_order_);
        saveButton = (Button) viewFinder.internalFindViewById(R.id.rbDealOrder_);
        holdButton = (Button) viewFinder.internalFindViewById(R.id.rbRepayOrder_);
        printButton = (Button) viewFinder.internalFindViewById(R.id.rbSwapOrder_);
        returnButton = (Button) viewFinder.internalFindViewById(R.id.rbReturnOrder_);
        cancelButton = (Button) viewFinder.internalFindViewById(R.id.button_bageView_shoppingCar);
        quantityStat = (StatisticsQuantityView) viewFinder.internalFindViewById(R.id.statisticsQuantity);
        amountText = (TextView) viewFinder.internalFindViewById(R.id.tvAmountCount);
        payButton = (Button) viewFinder.internalFindViewById(R.id.btn_payment);
        categoryList = (ListView) viewFinder.internalFindViewById(R.id.lv_product_category);
        recyclerView = (DelayBindRecyclerView) viewFinder.internalFindViewById(R.id.gridList);
        cartIcon = (ImageView) viewFinder.internalFindViewById(R.id.image_shopping_cart);
        contentLayout = (RelativeLayout) viewFinder.internalFindViewById(R.id.relativeLayout_main_saleProduct);
        sideLayout = (RelativeLayout) viewFinder.internalFindViewById(R.id.rl_shopping_cart);
        popupContainer = (FrameLayout) viewFinder.internalFindViewById(R.id.popuWindowCategory_frameLayout);
        noPermissionLayout = (RelativeLayout) viewFinder.internalFindViewById(R.id.relative_stock_out_permissions);
        noPermissionText = (TextView) viewFinder.internalFindViewById(R.id.text_stock_out_loading);
        clearButton = (ImageButton) viewFinder.internalFindViewById(R.id.miRefresh);
        clearText = (TextView) viewFinder.internalFindViewById(R.id.tvHeader);

        planInfoLayout = (LinearLayout) viewFinder.internalFindViewById(R.id.ll_title);
        planNameText = (TextView) viewFinder.internalFindViewById(R.id.tv_title);
        planDateText = (TextView) viewFinder.internalFindViewById(R.id.tv_title2);
        cartImage = (ImageView) viewFinder.internalFindViewById(R.id.tv_speech);
        searchHistoryLayout = (ConstraintLayout) viewFinder.internalFindViewById(R.id.ll_search_layout);
        searchClearIcon = (ImageView) viewFinder.internalFindViewById(R.id.iv_search);
        searchEdit = (EditTextDelayOnChanged) viewFinder.internalFindViewById(R.id.search_et_input);
        searchIcon = (ImageView) viewFinder.internalFindViewById(R.id.search_iv_delete);
        searchHistoryView = (HotKeyView) viewFinder.internalFindViewById(R.id.searchHotKeyView);
        rootLayout = (ConstraintLayout) viewFinder.internalFindViewById(R.id.contentMain);
        planReturnStat = (StatisticsQuantityView) viewFinder.internalFindViewById(R.id.tv_fhxy);
        returnStat = (StatisticsQuantityView) viewFinder.internalFindViewById(R.id.tv_thhj);
        saleAmountStat = (StatisticsQuantityView) viewFinder.internalFindViewById(R.id.tv_xshj);
        // These two views are kept only as locals, because they are needed just to attach click
        // listeners.
        View placeholderView = viewFinder.internalFindViewById(R.id.ll_search_background_layout);
        View miScan = viewFinder.internalFindViewById(R.id.miScan);


        // Tapping the collapsed search icon opens the search box and its history panel in one
        // step.
        if (searchClearIcon != null) {
            searchClearIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showSearchBox();
                    showSearchHistory();
                }
            });
        }
        // Starts StockRefreshTask on the AndroidAnnotations background executor with an empty task
        // id, no delay and an empty serial, so it runs off the UI thread and is not queued behind
        // other serial tasks.
        if (clearButton != null) {
            clearButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    BackgroundExecutor.execute(new StockRefreshTask(EditSaleFragment.this, "", 0L, ""));
                }
            });
        }
        if (cartIcon != null) {
            cartIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    switchToCart();
                }
            });
        }
        // The pay button works in two stages. A first press with any other category shows the cart
        // summary and stores the fixed UUID in categoryId. A second press, with that UUID already
        // stored, submits the cart.
        if (payButton != null) {
            payButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // isFastClick drops rapid repeat taps, and isSubmitting drops taps while a
                    // submit is still running. Both checks must pass before anything happens.
                    if (!UiHelper.isFastClick() && !isSubmitting) {
                        if (categoryId.compareTo(UUID.fromString("10000000-0000-0000-0000-000000000000")) == 0) {
                            // The flag is raised before the loading dialog and submit, so a tap
                            // during the background submit is ignored. This handler never lowers
                            // it again.
                            isSubmitting = true;
                            UiHelper.showLoading(activity, "数据提交", "正在提交,请稍候...");
                            submit();
                        } else {
                            // Starts from the current tab's table. If that table is empty, the
                            // first tab that has rows is chosen instead, so the summary never
                            // opens on an empty tab while another tab holds items.
                            Table table = cartData.getTable(tabIndex);
                            if (table.getRowCount() == 0) {
                                //当前标签页为空时切换到第一个有数据的标签页
                                for (int x = 0; x < tabGroup.getChildCount(); x++) {
                                    table = cartData.getTable(x);
                                    if (table.getRowCount() > 0) {
                                        JsonUtil.selectTab(tabGroup, x);
                                        break;
                                    }
                                }
                            }
                            if (table.getRowCount() > 0) {
                                // Storing the marker UUID here makes the next press of this button
                                // take the submit branch.
                                categoryId = UUID.fromString("10000000-0000-0000-0000-000000000000");
                                showCartSummary();
                                UiHelper.showMessageRes(activity, R.string.in_cart_message);
                            } else {
                                UiHelper.showMessage(activity, "请录入要销售的产品信息！");
                            }
                        }
                    }
                }
            });
        }

        if (planInfoLayout != null) {
            planInfoLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Acts only while the uuidTau category is active. It takes the promotion row
                    // at promoAdapter.selectedIndex, loads its Agreement and that agreement's
                    // customer, and opens the agreement editor. This needs selectedIndex to point
                    // at an existing row.
                    if (categoryId.compareTo(AppConfig.uuidTau) == 0) {
                        ProductAdapter2 adapter = promoAdapter;
                        Row item = (Row) adapter.getItem(adapter.selectedIndex);
                        UUID id = item.getUuid(item.table.getFieldIndex("id"));
                        try {
                            // Without the permission checked by canEditField1 only a tip is shown.
                            // Any exception thrown while loading the agreement or customer is
                            // turned into a message that includes the error text.
                            if (!AgreementEditFragment.canEditField1()) {
                                UiHelper.showTip("您无查看协议的权限无法使用该功能。");
                            } else {
                                Agreement agreement = Agreement.load(id);
                                Customer agreementCustomer = Customer.findById(agreement.customerId);
                                AgreementEditFragment fragment = AgreementEditFragment.newInstance();
                                fragment.agreementRecord = agreement;
                                fragment.customer = agreementCustomer;
                                activity.showFragment(fragment, false);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            UiHelper.showMessage(activity, "提醒",
                                    new Object[]{ValueHelper.appendMessage(e,
                                            ValueHelper.newBuilder("无法初始化协议内容。错误信息："))});
                        }
                    }
                }
            });
        }
        // Tapping the background placeholder closes the search history panel.
        if (placeholderView != null) {
            placeholderView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    hideSearchHistory();
                }
            });
        }
        if (searchEdit != null) {
            searchEdit.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showSearchHistory();
                }
            });
        }
        if (searchIcon != null) {
            searchIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The delete icon has two steps. The first tap clears any text. A tap on an
                    // already empty field collapses the box back to the search icon and hides the
                    // history.
                    if (searchEdit.getText().length() > 0) {
                        searchEdit.setText("");
                    } else {
                        searchEdit.setVisibility(View.GONE);
                        searchClearIcon.setVisibility(View.VISIBLE);
                        searchIcon.setVisibility(View.GONE);
                        hideSearchHistory();
                    }
                }
            });
        }
        if (miScan != null) {
            miScan.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // barcodeInput is reset before the scanner starts, so the field holds nothing
                    // from an earlier entry when the scan result arrives.
                    barcodeInput = null;
                    activity.startScan();
                }
            });
        }
        if (cartImage != null) {
            cartImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Voice search opens only when checkRecordPermission returns true. The
                    // recognised text goes to a SearchDelayCallback bound to this fragment, and
                    // the dialog lives in the child fragment manager under the tag "voice".
                    if (activity.checkRecordPermission()) {
                        VoiceInputDialog dialog = VoiceInputDialog.newInstance();
                        dialog.resultListener = new SearchDelayCallback(EditSaleFragment.this);
                        dialog.show(getChildFragmentManager(), "voice");
                    }
                }
            });
        }
        if (backButton != null) {
            backButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The title back button reloads the data through reloadData.
                    reloadData();
                }
            });
        }

        if (categoryList != null) {
            categoryList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // A category tap clears the popup's selected program name, marks the tapped
                    // position and redraws the list. promotionId is reset to empty on every tap.
                    ProductCategoryAdapter adapter = categoryAdapter;
                    adapter.selectedName = "";
                    adapter.selectedPosition = position;
                    adapter.notifyDataSetChanged();
                    Row item = categoryAdapter.getItem(position);
                    categoryId = item.getUuid(item.table.getFieldIndex("id"));
                    promotionId = GuidHelper.emptyGuid();
                    // Ordinary categories refresh the product list at once and hide the popup. The
                    // uuidAlpha and uuidTau categories instead load their program list with
                    // loadCategory and remember the position, leaving the popup as it is.
                    if (!categoryId.equals(AppConfig.uuidAlpha) && !categoryId.equals(AppConfig.uuidTau)) {
                        sendRefresh();
                        popupContainer.setVisibility(View.GONE);
                    } else {
                        selectedPosition = position;
                        loadCategory(position);
                    }
                }
            });
        }

        // The title is fixed and the subtitle shows the current customer's name. These run outside
        // the null guards, so backButton must exist in the layout.
        backButton.title.setText("车销出库");
        backButton.setSubtitle(AppConfig.getCustomerName());
        backButton.setSelected(true);
        shakeEnabled = true;

        // Cart setup runs only when the wifi-only sync flag is set or a main brand exists.
        // Otherwise the else branch at the end only sends handler message 8.
        if (UserSession.isSyncWifiOnly || SalesQueries.getMainBrand() != null) {
            //初始化表
            for (int x = 0; x < 5; x++) {
                ResultSet resultSet = cartData;
                // The column template is built only when sourceTable is still null, so later runs
                // reuse it. Each of the five tables is added as its own clone of the template.
                if (sourceTable == null) {
                    Table tableBig = new Table();
                    sourceTable = tableBig;
                    tableBig.name = "Table";
                    tableBig.addField("RowId", ColumnType.Float);
                    tableBig.addField("ProductId", ColumnType.UUID);
                    tableBig.addField("ProductName", ColumnType.String);
                    tableBig.addField("ProductModel", ColumnType.String);
                    tableBig.addField("ProductBigUnitId", ColumnType.UUID);
                    tableBig.addField("ProductBigUnitName", ColumnType.String);
                    tableBig.addField("ProductSmallUnitId", ColumnType.UUID);
                    tableBig.addField("ProductSmallUnitName", ColumnType.String);
                    tableBig.addField("ProductConvertRate", ColumnType.BigDecimal);
                    tableBig.addField("ProduceDate", ColumnType.Date);
                    tableBig.addField("SaleType", ColumnType.Int);
                    tableBig.addField("Quantity", ColumnType.BigDecimal);
                    tableBig.addField("XSQuantity", ColumnType.String);
                    tableBig.addField("Price", ColumnType.BigDecimal);
                    tableBig.addField("ShelfLife", ColumnType.Int);
                    tableBig.addField("jgjb", ColumnType.Int);
                    tableBig.addField("Amount", ColumnType.BigDecimal);
                    tableBig.addField("ProductNameOld", ColumnType.String);
                    tableBig.addField("ConsignmentType", ColumnType.Int);
                    tableBig.addField("BrandId", ColumnType.UUID);
                    tableBig.addField("BrandName", ColumnType.String);
                    tableBig.addField("barCode", ColumnType.String);
                    // The fields given setValue at declaration get fixed values: the empty GUID
                    // for the promotion and order ids, 0 for the integer flags, 0.00 for the
                    // decimals and 1 for isNew.
                    tableBig.addField("PromotionID", ColumnType.UUID).setValue(GuidHelper.emptyGuid());
                    tableBig.addField("PromotionGroup", ColumnType.Int).setValue(0);
                    tableBig.addField("IsModel", ColumnType.Int).setValue(0);
                    tableBig.addField("TeamNum", ColumnType.Int).setValue(0);
                    tableBig.addField("PromotionItemId", ColumnType.UUID).setValue(GuidHelper.emptyGuid());
                    tableBig.addField("PromotionType", ColumnType.Int).setValue(0);
                    tableBig.addField("SLJFXS", ColumnType.BigDecimal).setValue(0.00);
                    tableBig.addField("JEJFXS", ColumnType.BigDecimal).setValue(0.00);
                    tableBig.addField("JF", ColumnType.BigDecimal).setValue(0.00);
                    tableBig.addField("XTDJ", ColumnType.BigDecimal);
                    tableBig.addField("CKCKID", ColumnType.UUID);
                    tableBig.addField("bjlx", ColumnType.UUID).setValue(GuidHelper.emptyGuid());
                    tableBig.addField("XSLX", ColumnType.Int);
                    tableBig.addField("DDZBID", ColumnType.UUID).setValue(GuidHelper.emptyGuid());
                    tableBig.addField("DDCBID", ColumnType.UUID).setValue(GuidHelper.emptyGuid());
                    tableBig.addField("isNew", ColumnType.Boolean).setValue(1);
                    tableBig.addField("zjldwid", ColumnType.UUID);
                    tableBig.addField("zjldw", ColumnType.String);
                    tableBig.addField("zjhsbl", ColumnType.Int);
                    tableBig.addField("ZDSJ", ColumnType.BigDecimal);
                    tableBig.addField("bz", ColumnType.String);
                    tableBig.addField("CLZDSJ", ColumnType.BigDecimal);
                    tableBig.addField("hrscrq", ColumnType.Date);
                    tableBig.addField("zjtm", ColumnType.String);
                    tableBig.addField("dyyscrq", ColumnType.Date);
                    tableBig.addField("zdwtm", ColumnType.String);
                    tableBig.addField("cplbid", ColumnType.UUID);
                    tableBig.addField("flbid", ColumnType.UUID);
                    tableBig.addField("zcpid", ColumnType.UUID).setValue(GuidHelper.emptyGuid());
                    tableBig.addField("xtdjjgjb", ColumnType.Int);
                    tableBig.addField("sccjdj", ColumnType.BigDecimal);
                    tableBig.addField("sccjjgjb", ColumnType.Int);
                    tableBig.addField("dhcbid", ColumnType.UUID);
                    tableBig.addField("hhbh", ColumnType.String);
                    tableBig.addField("DSL", ColumnType.BigDecimal);
                    tableBig.addField("ZSL", ColumnType.BigDecimal);
                    tableBig.addField("XSL", ColumnType.BigDecimal);
                    tableBig.addField("DDW", ColumnType.String);
                    tableBig.addField("ZDW", ColumnType.String);
                    tableBig.addField("XDW", ColumnType.String);
                    tableBig.addField("XSDWLX", ColumnType.Int);
                    tableBig.addField("SFXSNXGJG", ColumnType.Int);
                    tableBig.addField("SFTHNXGJG", ColumnType.Int);
                    tableBig.addField("MRXSDW", ColumnType.Int);
                    tableBig.addField("MRDYDW", ColumnType.Int);
                    tableBig.addField("ZGSJ", ColumnType.BigDecimal);
                    tableBig.addField("CLZGSJ", ColumnType.BigDecimal);
                    tableBig.addField("SPSX", ColumnType.Int);

                    tableBig.addField("YWYCBJ", ColumnType.BigDecimal);
                    tableBig.addField("lsxs", ColumnType.Boolean);
                    tableBig.addField("fhjhid", ColumnType.UUID);
                    tableBig.addField("fhlx", ColumnType.Int);
                    tableBig.addField("dybzq", ColumnType.String);

                }

                // Adds one clone per loop pass, so the five tables share one column layout.
                resultSet.addTable(sourceTable.clone());
            }

            // The detail adapter renders cartData directly, so changes to the cart tables appear
            // in the recycler list.
            detailAdapter = new SaleProductAdapter(activity, recyclerView);
            detailAdapter.saleData = cartData;

            // Tab changes are handled by onTabChanged.
            tabGroup.setOnCheckedChangeListener(this::onTabChanged);

            // Row touches go to the shared touchListener, and barcode scans from a row go to
            // setBarcodeInput.
            detailAdapter.shopClickListener = touchListener;
            detailAdapter.scanListener = this::setBarcodeInput;

            // childManager holds the activity's support fragment manager. The category popup is
            // committed through it below.
            childManager = activity.getSupportFragmentManager();
            // The array order ties badge x to button x. The loop is bounded by tabBadges.length,
            // so that array must not be longer than these five buttons.
            View[] buttons = {checkoutButton, saveButton, holdButton, printButton, returnButton};
            for (int x = 0;  x < tabBadges.length; x++) {
                tabBadges[x] = new BadgeView(getActivity(), buttons[x]);
                tabBadges[x].setBadgeBackgroundColor(ContextCompat.getColor(activity, R.color.orange_main));
                tabBadges[x].setTextSize(DimenUtil.getDimension(activity, R.dimen.badge_size));
                tabBadges[x].setBadgePosition(6);
            }

            // A separate badge sits on cancelButton, with its own colour and position 2.
            cartBadge = new BadgeView(activity, cancelButton);
            cartBadge.setBadgeBackgroundColor(ContextCompat.getColor(activity, R.color.pd_kui));
            cartBadge.setTextSize(DimenUtil.getDimen(activity, R.dimen.badge_size));
            cartBadge.setBadgePosition(2);

            // The single-unit-sale flag and the warehouse id are both read for the current
            // customer, before any pending rows are restored.
            singleUnitSale = UserSession.isDdwxsEnabled(AppConfig.getCustomerId());
            warehouseId = SalesQueries.getCustomerBmqyId(getCustomer().id);
            // In the ChunPeisong delivery mode the fragment opens on tab 4 instead of the stored
            // tabIndex.
            if (UserSession.currentSaleType == DeliveryMode.ChunPeisong) {
                tabIndex = 4;
            }
            JsonUtil.selectTab(tabGroup, tabIndex);

            // The popup shares promoAdapter with this fragment, so selectedIndex set in the popup
            // is the index read by the plan-info click. It is committed into the popup frame
            // layout.
            PopupCategoryFragment popupCategoryFragment = ListSelectorFragment.newInstance();
            popupCategoryFragment.adapter = promoAdapter;
            popupCategoryFragment.itemClickListener = this::onItemSelected;
            popupCategoryFragment.clickListener = this::hideCart;
            FragmentManager fragment = childManager;
            ValueHelper.commitFragment(fragment, R.id.popuWindowCategory_frameLayout, popupCategoryFragment);

            categoryAdapter.clickListener = this::onCategoryClick;

            // The shopping-cart drawable is decoded once here and kept in emptyBitmap.
            emptyBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.shopping_cart_selected);
            LinearLayoutManager linearLayoutManager = new LinearLayoutManager(activity);
            recyclerView.setLayoutManager(linearLayoutManager);
            recyclerView.setAdapter(detailAdapter);

            // Pending data is applied only to an empty cart, so existing rows are never
            // overwritten. A Table payload skips the string parsing below and is only cleared
            // afterwards.
            if (pendingData != null && cartData.isEmpty()) {
                if (!(pendingData instanceof Table)) {
                    //数据以“|”分隔：类型|标签页|...
                    String pendingDataString = pendingData.toString();
                    // The limit -1 keeps trailing empty fields. For example "3|2|a|b||" gives six
                    // parts with p[4] and p[5] empty, while the default split would drop them and
                    // give four.
                    String[] p = pendingDataString.split("[|]", -1);
                    // A payload needs at least a type in p[0] and a tab index in p[1]. A shorter
                    // one changes nothing except that pendingData is cleared.
                    if (p.length > 1) {
                        int type = ConvertUtils.toInt(p[0]);
                        tabIndex = ConvertUtils.toInt(p[1]);
                        // The labelled block lets the type 1 scroll path leave early with break
                        // parse while still reaching updateTotals and selectFirstNonEmpty.
                        parse:
                        {
                            if (p.length >= 3) {
                                // Type 3 rebuilds cash rows from a print id. p[2] is the print id,
                                // kept in sortId, and p[3] is a GUID that is used as a customer id
                                // when no customer is set and as a document id when the print id
                                // is empty.
                                if (type == 3) {//打印id
                                    UUID sortId = ConvertUtils.toUuid(p[2]);//打印id
                                    this.sortId = sortId;
                                    UUID khid = ConvertUtils.toUuid(p[3]);

                                    // With no current customer (the empty GUID), the customer is
                                    // taken from the KHID field of the last checkout record found
                                    // for p[3].
                                    if (AppConfig.getCustomerId().equals(GuidHelper.emptyGuid())) {
                                        Row bill = SalesQueries.findLastCheckoutRecord(khid);
                                        int khidField = bill.table.getFieldIndex("KHID");
                                        customer = Customer.findById(bill.getUuid(khidField));
                                    }
                                    // An empty print id means p[3] is the only document. Otherwise
                                    // every XS_CKZB document with this PRINTID whose id equals its
                                    // own hcdid is collected.
                                    if (sortId.compareTo(GuidHelper.emptyGuid()) == 0) {
                                        ArrayList<UUID> list = new ArrayList<>();
                                        extraList = list;
                                        list.add(khid);
                                    } else {
                                        ArrayList<UUID> list = new ArrayList<>();
                                        for (Row row : DbUtils.queryHelper("SELECT ID FROM XS_CKZB WHERE PRINTID = ? and id = hcdid", new String[]{this.sortId.toString()}).getTable(0).rows) {
                                            list.add(row.getUuid(row.table.getFieldIndex("ID")));
                                        }
                                        extraList = list;
                                    }
                                    //查找当前单据是什么类型
                                    for (UUID guid : extraList){
                                        String sortProgram = DbUtils.queryStringArgs("SELECT CKLXID FROM XS_CKZB WHERE ID = ?", new String[]{guid.toString()});
                                        List<String> sortList = new ArrayList<>(Arrays.asList("303", "317", "309", "312", "304"));
                                        tabIndex = sortList.indexOf(sortProgram);
                                        loadPromotions(guid,tabIndex);
                                        note = p[5];
                                    }
                                    // Reads the receivable headers that share the print id,
                                    // keeping only rows whose HCDID is the empty GUID or equal to
                                    // their own ID. DISTINCT collapses the duplicates caused by
                                    // the join to detail lines, and the brand comes from the
                                    // delivery plan when one is linked.
                                    Cursor cursorMobileTask = DbUtils.rawQueryWithArgs("SELECT DISTINCT "
                                            + " A.[ID] ,A.[DJBH] ,A.[LX] ,A.[WLDWID] ,ifnull(C.PPID , A.PPID) PPID ,A.[ZYID] ,A.[KMID] ,A.[JE]"
                                            + " ,A.[SJJE] ,A.[SKFS] ,A.[SKJE] ,A.[SKFY] ,A.[SHR] ,A.[SHRQ] ,A.[BZ] ,A.[CZR] ,A.[CZRQ]"
                                            + " ,A.[BMID] ,A.[CKID] ,A.[YWYID] ,A.[IsExamine] ,A.[SYJE] ,A.[companyGuid] ,A.[sfzf]"
                                            + " ,A.[HCDID] ,A.[sfsc] ,A.[mobileID] ,A.[ysk] ,A.[yhje] ,A.[PRINTID]"
                                            + " FROM [CW_CQKDZB] A INNER JOIN [CW_CQKDCB] B ON B.ZBID = A.ID"
                                            + " LEFT JOIN [XY_FHJH] C ON C.ID = B.FHJHID"
                                            + " WHERE A.PRINTID = ? AND (A.HCDID = '00000000-0000-0000-0000-000000000000' OR A.ID = A.HCDID)"
                                            , new String[]{this.sortId.toString()});

                                    List<ReceivableBill> bills = new ArrayList<>();
                                    ReceivableBill bill;
                                    UUID fhjhUiid = GuidHelper.emptyGuid();
                                    UUID companyid = GuidHelper.emptyGuid();
                                    UUID taskGuid = GuidHelper.emptyGuid();
                                    UUID mobileTask = GuidHelper.emptyGuid();
                                    BigDecimal cash = BigDecimal.ZERO;
                                    DateUtils.defaultDate();
                                    DateUtils.now();
                                    UUID HCDID = GuidHelper.emptyGuid();
                                    UUID bmid = GuidHelper.emptyGuid();
                                    UUID ID = GuidHelper.emptyGuid();
                                    BigDecimal yhjeglobal = BigDecimal.ZERO;
                                    UUID ysk = GuidHelper.emptyGuid();
                                    BigDecimal amount = BigDecimal.ZERO;
                                    UUID sfsc = GuidHelper.emptyGuid();
                                    UUID mobileID = GuidHelper.emptyGuid();
                                    List<Object> yhjeList = new ArrayList<>();
                                    DateUtils.defaultDate();
                                    UUID bmqyId = GuidHelper.emptyGuid();
                                    UUID warehouseID = GuidHelper.emptyGuid();

                                    // Each cursor row becomes a ReceivableBill. The cursor is
                                    // closed before the cart rows are built, so no database cursor
                                    // stays open while the table changes.
                                    while (cursorMobileTask.moveToNext()) {
                                        bill = new ReceivableBill(cursorMobileTask);
                                        bills.add(bill);
                                    }
                                    cursorMobileTask.close();

                                    // Each bill becomes one row named "现金" (cash) in table 0. It
                                    // carries the plan id, fhlx "1", the amount, the brand name
                                    // and id, and the account id stored in zcpid. All of these are
                                    // written as strings into the values array.
                                    Table bigCashTable = cartData.getTable(0);
                                    for (ReceivableBill yfk : bills) {
                                        BrandInfo brandInfo = BrandInfo.findById(yfk.brandId);
                                        Row row = bigCashTable.newRow();
                                        row.values[row.table.getFieldIndex("ProductName")] = "现金";

                                        String fhjhId = yfk.deliveryPlanId.toString();
                                        row.values[row.table.getFieldIndex("fhjhid")] = fhjhId;
                                        row.values[row.table.getFieldIndex("fhlx")] = "1";
                                        // toPlainString avoids scientific notation, e.g. a
                                        // BigDecimal of 1E+3 is stored as "1000" rather than
                                        // "1E+3".
                                        String amountStr = yfk.amount.toPlainString();
                                        row.values[row.table.getFieldIndex("amount")] = amountStr;
                                        String brandName = brandInfo.name;
                                        row.values[row.table.getFieldIndex("BrandName")] = brandName;
                                        String uuidStr = yfk.brandId.toString();
                                        row.values[row.table.getFieldIndex("BrandId")] = uuidStr;
                                        String ysk2 = yfk.accountId.toString();
                                        row.values[row.table.getFieldIndex("zcpid")] = ysk2;
                                        bigCashTable.addRow(row);
                                    }
                                } else if (type == 4) {
                                    // Type 4 copies the lines of document p[2] into the cart, with
                                    // p[4] as the repeat type. cacheTabIndex keeps the tab taken
                                    // from p[1] for the routing below.
                                    UUID sortId = ConvertUtils.toUuid(p[2]);//单据id
                                    int repeatType = ConvertUtils.toInt(p[4]);
                                    int cacheTabIndex = tabIndex;
                                    Table cacheTable = SalesQueries.queryVoucherLines(sortId, true,0);
                                    // The row limit is read once. The toast only warns when the
                                    // document has more lines than the limit, and the per-table
                                    // checks further down enforce it.
                                    int printItemCount = AppConfig.getRowLimit();
                                    if (cacheTable.getRowCount() > printItemCount) {
                                        UiHelper.showToast(ValueHelper.newBuilder("当前要复制的单据明细条数为（")
                                                .append(cacheTable.getRowCount()).append("），超出单据明细最大条数（")
                                                .append(printItemCount).append("），单据复制将只复制前").append(printItemCount)
                                                .append("条。如需调整请到【系统设置-参数配置】中进行设置。").toString());
                                    }
                                    // An explicit iterator is used so that rows can be removed
                                    // during the loop without a ConcurrentModificationException.
                                    Iterator<Row> iterator = cacheTable.rows.iterator();
                                    boolean hasExpired = false;
                                    while (iterator.hasNext()) {
                                        Row row = iterator.next();
                                        //如果产品的品牌已作废，就把该产品过滤掉。
                                        UUID brandId = row.getUuid(row.table.getFieldIndex("brandId"));
                                        // Rows whose brand id makes isPpActive return true are
                                        // removed, and hasExpired is set so a single toast is
                                        // shown after the loop.
                                        if (SalesQueries.isPpActive(brandId)) {
                                            iterator.remove();
                                            hasExpired = true;
                                            continue;
                                        }
                                        // The current price comes from the "price" entry of the
                                        // map returned for this customer, product and brand. It is
                                        // scaled by the sale type further down.
                                        BigDecimal price = (BigDecimal) SalesQueries.getPriceInfo(getCustomer().id, row.getUuid(row.table.getFieldIndex("ProductID")), row.getUuid(row.table.getFieldIndex("BrandId"))).get("price");
                                        UUID promotionId = row.getUuid(row.table.getFieldIndex("PromotionID"));
                                        // Rows with a promotion are checked against it. An invalid
                                        // promotion is cleared together with its group. A valid
                                        // one sets PromotionType "1" when its saleType is 1, fixes
                                        // both date fields to "2000-01-01" and stores the matching
                                        // promotion item id when findItem returns one.
                                        if (promotionId.compareTo(GuidHelper.emptyGuid()) != 0) {
                                            if (!SalesQueries.isCxzbValid(promotionId)) {
                                                row.setValue("PromotionID",GuidHelper.emptyGuid());
                                                row.setInt("promotionGroup",0);
                                            } else {
                                                PromotionItem promotionItem = new PromotionItem();
                                                promotionItem.loadMainItem(promotionId);
                                                if (promotionItem.saleType == 1) {
                                                    row.values[row.table.getFieldIndex("PromotionType")] = "1";
                                                }
                                                row.values[row.table.getFieldIndex("ProduceDate")] = "2000-01-01";
                                                row.values[row.table.getFieldIndex("dyyscrq")] = "2000-01-01";
                                                // isXXL is true for every ConsignmentType except
                                                // 1202 and is passed to findItem together with the
                                                // product id.
                                                boolean isXXL = row.getInt(row.table.getFieldIndex("ConsignmentType")) != 1202;

                                                PromotionItem tempPI = promotionItem.findItem(row.getUuid(row.table.getFieldIndex("ProductID")),isXXL);
                                                if (tempPI != null) {
                                                    String itemId = tempPI.itemId.toString();
                                                    row.values[row.table.getFieldIndex("promotionItemId")] = itemId;
                                                }
                                            }
                                            // Unless the repeat type is 1, the promotion group of
                                            // a promoted row is reset to zero.
                                            if (repeatType != 1) {
                                                row.setDecimal("PromotionGroup", BigDecimal.ZERO);
                                            }
                                        }

                                        // The unit price is the looked-up price times the factor
                                        // for the row's SaleType, e.g. 2.50 × 12 = 30.00.
                                        BigDecimal xslPrice = price.multiply(SalesQueries.queryMasterPrice(row.getInt(row.table.getFieldIndex("SaleType"))));
                                        // Repeat type 1 keeps the quantities, and negates them
                                        // when the source document's hcdid is set and differs from
                                        // its own id, e.g. Quantity 5 becomes -5. Any other repeat
                                        // type zeroes the quantities, the amount and xsdwlx, so
                                        // only the product and price are copied.
                                        if (repeatType == 1) {
                                            UUID HCDID = DbUtils.queryUuid("select hcdid from xs_ckzb where id = ? ", new String[]{sortId.toString()});
                                            if (HCDID.compareTo(GuidHelper.emptyGuid()) != 0 && HCDID.compareTo(sortId) != 0) {
                                                row.setDecimal("Quantity", row.getDecimal(row.table.getFieldIndex("Quantity"), -1).negate());
                                                row.setDecimal("Amount", row.getDecimal(row.table.getFieldIndex("Amount"), -1).negate());
                                                row.setDecimal("dsl", row.getDecimal(row.table.getFieldIndex("dsl"), -1).negate());
                                                row.setDecimal("zsl", row.getDecimal(row.table.getFieldIndex("zsl"), -1).negate());
                                                row.setDecimal("xsl", row.getDecimal(row.table.getFieldIndex("xsl"), -1).negate());
                                            }
                                        } else {
                                            row.setDecimal("Quantity", BigDecimal.ZERO);
                                            row.setDecimal("Amount", BigDecimal.ZERO);
                                            row.setDecimal("dsl", BigDecimal.ZERO);
                                            row.setDecimal("zsl", BigDecimal.ZERO);
                                            row.setDecimal("xsl", BigDecimal.ZERO);
                                            row.setDecimal("xsdwlx", BigDecimal.ZERO);
                                        }
                                        row.setDecimal("Price", xslPrice);

                                        Row newRow;
                                        Table targetTable;
                                        // When copying into tab 0, rows with ConsignmentType 0 go
                                        // to table 0, rows with ConsignmentType 1 go to table 1
                                        // and all other rows are dropped. Other tabs take every
                                        // row into the table at cacheTabIndex.
                                        if (cacheTabIndex == 0) {
                                            int targetIndex;
                                            if (row.getInt(row.table.getFieldIndex("ConsignmentType")) == 0) {
                                                targetIndex = 0;
                                                // A full target table skips the row, e.g. with a
                                                // limit of 50 and table 0 already holding 50 rows,
                                                // later rows for table 0 are dropped while table 1
                                                // can still fill.
                                                if (cartData.getTable(targetIndex).getRowCount() >= printItemCount) {
                                                    continue;
                                                }
                                            } else if (row.getInt(row.table.getFieldIndex("ConsignmentType")) == 1) {
                                                targetIndex = 1;
                                                if (cartData.getTable(targetIndex).getRowCount() >= printItemCount) {
                                                    continue;
                                                }
                                            } else {
                                                continue;
                                            }
                                            // copyRow builds the row against the target table's
                                            // columns, and addRow then appends it.
                                            newRow = cartData.getTable(targetIndex).copyRow(row);
                                            targetTable = cartData.getTable(targetIndex);
                                        } else {
                                            if (cartData.tables.get(cacheTabIndex).getRowCount() >= printItemCount) {
                                                continue;
                                            }
                                            newRow = cartData.tables.get(cacheTabIndex).copyRow(row);
                                            targetTable = cartData.tables.get(cacheTabIndex);
                                        }
                                        targetTable.addRow(newRow);

                                    }
                                    if(hasExpired){
                                        UiHelper.showToast("部分产品对应的品牌已作废，将被清除");
                                    }
                                } else {
                                    // programName becomes the category adapter's selectedName. It
                                    // stays empty when no matching program row is found.
                                    String programName = "";
                                    // Type 2 opens the uuidAlpha category on program p[2]. It
                                    // finds that category's position, loads its program list,
                                    // marks the row whose ID matches, then refreshes the list and
                                    // hides the popup. If uuidAlpha is not in the list,
                                    // selectedPosition keeps its earlier value.
                                    if (type == 2) {
                                        UUID id = ConvertUtils.toUuid(p[2]);
                                        categoryId = AppConfig.uuidAlpha;
                                        for (int x = 0; x < categoryAdapter.getCount(); x++) {
                                            Row item = categoryAdapter.getItem(x);
                                            if (item == null) {
                                                continue;
                                            }
                                            if (item.getUuid(item.table.getFieldIndex("ID")).equals(AppConfig.uuidAlpha)) {
                                                selectedPosition = x;
                                                break;
                                            }
                                        }
                                        loadCategory(selectedPosition);

                                        for (int x = 0; x < promoAdapter.getCount(); x++) {
                                            Row item = (Row) promoAdapter.getItem(x);
                                            if (item == null) {
                                                continue;
                                            }
                                            if (ValueHelper.uuidFieldEquals(item.table, "ID", item, id)) {
                                                promoAdapter.selectedIndex = x;
                                                programName = item.getString(item.table.getFieldIndex("CPLBMC"));
                                                break;
                                            }
                                        }
                                        promotionId = id;
                                        ProductCategoryAdapter adapter = categoryAdapter;
                                        adapter.selectedName = programName;
                                        adapter.notifyDataSetChanged();
                                        sendRefresh();
                                        popupContainer.setVisibility(View.GONE);
                                    } else if (type == 1) {
                                        String scanCode = p[3];
                                        UUID id = ConvertUtils.toUuid(p[2]);
                                        int repeatType = ConvertUtils.toInt(p[4]);
                                        JsonUtil.selectTab(tabGroup, tabIndex);
                                        handler.removeMessages(7);
                                        categoryId = AppConfig.uuidPhi;
                                        promotionId = GuidHelper.emptyGuid();
                                        // While not paused, a product whose DKWLX is 2202 is
                                        // looked up as a program row by ID in the first category.
                                        // Any other product refreshes the list and scrolls to the
                                        // detail row with the same productID and SaleType.
                                        if (!UserSession.isPaused) {
                                            int svrClass = DbUtils.queryInt("SELECT DKWLX FROM XS_CPDA WHERE ID = ? ", new String[]{id.toString()});
                                            if (svrClass == 2202) {
                                                selectedPosition = 0;
                                                loadCategory(0);
                                                for (int x = 0; x < promoAdapter.getCount(); x++) {
                                                    Row item = (Row) promoAdapter.getItem(x);
                                                    if (item == null) {
                                                        continue;
                                                    }
                                                    if (ValueHelper.uuidFieldEquals(item.table, "ID", item, id)) {
                                                        promoAdapter.selectedIndex = x;
                                                        promotionId = item.getUuid(item.table.getFieldIndex("ID"));
                                                        programName = item.getString(item.table.getFieldIndex("cplbmc"));
                                                        break;
                                                    }
                                                }
                                            } else {
                                                refreshList();
                                                for (int x = 0; x < detailAdapter.getItemCount(); x++) {
                                                    Row row = detailAdapter.getItem(x);
                                                    if (row == null) {
                                                        continue;
                                                    }
                                                    if (ValueHelper.uuidFieldEquals(row.table, "productID", row, id)) {
                                                        if (row.getInt(row.table.getFieldIndex("SaleType")) == repeatType) {
                                                            // The index is copied to a final local because the
                                                            // lambda can only capture effectively final
                                                            // variables. The scroll runs 300 ms later through
                                                            // the handler rather than at once.
                                                            int finalEntryIndex = x;
                                                            handler.postDelayed(() -> scrollToItem(finalEntryIndex), 300);
                                                            break;
                                                        }
                                                    }
                                                }
                                                // Leaving the labelled block skips the category
                                                // selection and refresh that type 1 does at its end.
                                                // updateTotals and selectFirstNonEmpty below
                                                // still run.
                                                break parse;
                                            }
                                        } else {
                                            // While paused, the first category is loaded and the
                                            // program row whose hhbh text equals the scanned code
                                            // is selected instead.
                                            selectedPosition = 0;
                                            loadCategory(0);
                                            for (int x = 0; x < promoAdapter.getCount(); x++) {
                                                Row item = (Row) promoAdapter.getItem(x);
                                                if (item == null) {
                                                    continue;
                                                }
                                                if (ValueHelper.textFieldEquals(item.table, "hhbh", item, scanCode)) {
                                                    promoAdapter.selectedIndex = x;
                                                    promotionId = item.getUuid(item.table.getFieldIndex("ID"));
                                                    programName = item.getString(item.table.getFieldIndex("cplbmc"));
                                                    break;
                                                }
                                            }
                                        }
                                        // This tail is shared by the type 1 paths that did not
                                        // leave through break parse. It shows the program name,
                                        // refreshes the list and hides the popup.
                                        ProductCategoryAdapter adapter = categoryAdapter;
                                        adapter.selectedName = programName;
                                        adapter.notifyDataSetChanged();
                                        sendRefresh();
                                        popupContainer.setVisibility(View.GONE);
                                    }
                                }
                            }
                        }
                        // Every parsed payload ends with the totals recomputed and the first tab
                        // that has rows selected.
                        updateTotals();
                        selectFirstNonEmpty();
                    }
                }
            } else {
                // Without pending data, a saved temporary cart for this customer under the "车销出库"
                // module is offered only when no stock record is active and the cart is empty. The
                // dialog cannot be dismissed without a choice, and its answer goes to
                // onSyncChanged.
                if (AppConfig.stockRecord == null && DbUtils.queryBoolean("select 1 from XS_CKCBTemp where khid = ? and djdymk = ? ", new String[]{getCustomer().id.toString(), "车销出库"})) {
                    if (cartData.isEmpty()) {
                        ConfirmDialog.ConfirmDialogBuilder builder = new ConfirmDialog.ConfirmDialogBuilder(activity);
                        builder.title = "提示";
                        builder.message = "有已添加的产品，是否加载？";
                        builder.positiveText = "加载";
                        builder.negativeText = "取消";
                        builder.cancelable = false;
                        builder.confirmListener = this::onSyncChanged;
                        builder.show();
                    } else {
                        selectFirstNonEmpty();
                    }
                } else {
                    selectFirstNonEmpty();
                }
            }
            // Clearing pendingData means a later run of onViewChanged does not apply the same
            // payload again.
            pendingData = null;

            // The search field gets the shared focus listeners.
            attachFocusListeners(new EditText[]{searchEdit});

            // History entries are stored under the key "cpcx_cx". Tapping one puts its text into
            // the search field through TextSetCallback.
            searchHistoryView.setCommandKey("cpcx_cx");
            searchHistoryView.setHotKeyClickListener(new TextSetCallback(this));

            EditTextDelayOnChanged searchInput = searchEdit;
            // The search field gets delayMillis 500 with a SearchInputWatcher as its
            // delayListener. Focus changes go to onSearchFocusChanged.
            SearchInputWatcher delayListener = new SearchInputWatcher(this);
            searchInput.delayMillis = 500;
            searchInput.delayListener = delayListener;
            searchEdit.setOnFocusChangeListener(this::onSearchFocusChanged);

            // Swipe gestures on cart rows are handled by SwipeCallback, which works on
            // detailAdapter.
            ItemTouchHelper touchHelper = new ItemTouchHelper(new SwipeCallback(detailAdapter));
            touchHelper.attachToRecyclerView(recyclerView);
            // The adapter receives the customer last, after all rows have been restored.
            detailAdapter.customerInfo = getCustomer();
        } else {
            // Without the wifi-only flag or a main brand, none of the cart setup above runs and
            // only message 8 is sent.
            handler.sendEmptyMessage(8);
        }


    }

    /**
     * Uses the view built by the superclass when it returns one, and otherwise inflates this
     * layout. attachToRoot is false because the fragment manager adds the view to the container.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = super.onCreateView(inflater, container, savedInstanceState);
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.select_product_consignment_new_edit, container, false);
        }
        return rootView;
    }

    /**
     * Firing the notifier here is what calls onViewChanged, so all view binding happens only after
     * the layout exists.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        onViewChangedNotifier.notifyViewChanged(this);
    }
    /**
     * Every bound view reference is set to null after the view is destroyed, and rootView is
     * cleared too, so later lookups through internalFindViewById return null.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        rootView = null;
        backButton = null;
        tabGroup = null;
        checkoutButton = null;
        saveButton = null;
        holdButton = null;
        printButton = null;
        returnButton = null;
        cancelButton = null;
        quantityStat = null;
        amountText = null;
        payButton = null;
        categoryList = null;
        recyclerView = null;
        cartIcon = null;
        contentLayout = null;
        popupContainer = null;
        noPermissionLayout = null;
        noPermissionText = null;
        clearButton = null;
        clearText = null;
        planInfoLayout = null;
        planNameText = null;
        planDateText = null;
        cartImage = null;
        searchHistoryLayout = null;
        searchClearIcon = null;
        searchEdit = null;
        searchIcon = null;
        searchHistoryView = null;
        rootLayout = null;
        planReturnStat = null;
        returnStat = null;
        saleAmountStat = null;
    }

    /**
     * 终端有待上传数据时提示先上传，否则进行同步。
     */
    public static void uploadGuard(EditSaleFragment self) {
        // isImporting blocks repeated syncs. It is reset here only on the pending-upload branch; the
        // sync path passes its result to onSyncChanged.
        if (!self.isImporting) {
            // The flag is raised before the pending-upload query, so a second call made while this
            // one is still running returns at once.
            self.isImporting = true;
            // Documents still waiting for upload by the current salesman stop the sync and show a
            // message. Only then is the flag lowered here.
            if (SalesQueries.hasPendingStockDocs(UserSession.salesmanGuid)) {
                UiHelper.showMessage(self.activity,"终端有待上传数据，请先到数据上传模块进行手动上传");
                self.isImporting = false;
            } else {
                // The sync result is passed to onSyncChanged, which moves the rest of the work to
                // the UI thread whatever thread this runs on.
                ArchiveDownloader uploadControl = new ArchiveDownloader(self.activity);
                self.onSyncChanged(uploadControl.syncData());
            }
        }
    }



    /**
     * Any broadcast that matches receiverFilter refreshes the tips asynchronously.
     */
    public final BroadcastReceiver updateReceiver = new BroadcastReceiver(){
        @Override
        public void onReceive(Context context, Intent intent) {
            refreshTipsAsync();
        }
    };

    /**
     * The filter starts with no actions. onCreate adds the two update actions before the receiver
     * is registered.
     */
    public final IntentFilter receiverFilter = ValueHelper.newEmptyIntentFilter();
    @Override
    public void onCreate(Bundle state) {
        // This fragment's notifier is swapped in so that registering the listener adds this
        // fragment to it. The earlier notifier is put back at the end of onCreate, so other views
        // keep their own.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier);
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        // Both adapters are created before super.onCreate and before any view exists, so
        // onViewChanged can use them at once.
        categoryAdapter = new CategoryAdapter(getActivity(),this);
        promoAdapter = new ProductAdapter2(getActivity(), this);
        receiverFilter.addAction("com.ixrilor.action.cx_update");
        receiverFilter.addAction("com.ixrilor.action.ptcp_update");
        super.onCreate(state);
        // Registration happens on the activity after both actions are added. It must be paired
        // with the unregisterReceiver call in onDestroy.
        getActivity().registerReceiver(updateReceiver, receiverFilter);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    @Override
    public void onDestroy() {
        // The receiver is removed before super.onDestroy while getActivity() still returns the
        // activity. This matches the registration in onCreate.
        getActivity().unregisterReceiver(updateReceiver);
        super.onDestroy();
    }

    @Override
    public void onSyncChanged(final boolean visible) {
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                superSyncChanged(visible);
            }
        }, 0L);
    }


    /**
     * Calls the superclass version, so that the Runnable above does not call this override again
     * and loop.
     */
    private void superSyncChanged(boolean visible) {
        super.onSyncChanged(visible);
    }

    @Override
    public void submit() {
        BackgroundExecutor.Task task = new BackgroundExecutor.Task("", 0L, "") {
            @Override
            public void execute() {
                try {
                    superSubmit();
                } catch (Throwable e) {
                    Thread.UncaughtExceptionHandler eh = Thread.getDefaultUncaughtExceptionHandler();
                    eh.uncaughtException(Thread.currentThread(), e);
                }
            }
        };
        BackgroundExecutor.execute(task);
    }

    /**
     * Calls the superclass submit so that the background task does not re-enter this override.
     */
    private void superSubmit() {
        super.submit();
    }

    @Override
    public void showProductTable(final Table table) {
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                showRows(table);
            }
        }, 0L);
    }

    @Override
    public void onIdsSelected(ArrayList<String> ids, final String keyword) {
        BackgroundExecutor.Task task = new BackgroundExecutor.Task("", 0L, "") {
            @Override
            public void execute() {
                try {
                    Table table = buildProductList(keyword);
                    showProductTable(table);
                } catch (Throwable e) {
                    Thread.UncaughtExceptionHandler eh = Thread.getDefaultUncaughtExceptionHandler();
                    eh.uncaughtException(Thread.currentThread(), e);
                }
            }
        };
        BackgroundExecutor.execute(task);

    }


}
