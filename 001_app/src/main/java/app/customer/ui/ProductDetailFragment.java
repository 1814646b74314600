/*
 * Shows one product's details: name, specification, shelf life, barcodes, origin, last sale price,
 * price suggestions, batches, an HTML description and sales figures. onCreate registers this
 * fragment with its own view-change notifier. onViewCreated fires that notifier, which calls
 * onViewChanged. onViewChanged looks up every view, reads the product row for the inherited
 * product id, fills the views and starts the background loads. onDestroyView drops the view
 * references so lookups made after the view is gone return null.
 */
package app.customer.ui;

import androidx.recyclerview.widget.RecyclerView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.EditText;
import android.widget.TextView;
import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;

import com.ixrilor.fenxiao.R;

import app.adapter.HolderRecyclerAdapter;
import app.adapter.LegacyPhotoPagerAdapter;
import app.adapter.ProductPriceAdapter;
import app.data.Table;
import app.sales.query.SalesQueries;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.UUID;

import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

/**
 * Views are found through internalFindViewById against rootView, so they are only valid between
 * onCreateView and onDestroyView.
 */
public final class ProductDetailFragment extends ProductImageFragment2 implements HasViews, OnViewChangedListener {
    public TextView productName;
    public TextView specView;
    public TextView barCode1View;
    public TextView barCode2View;
    public TextView barCode3View;
    public TextView producingAreaView;
    public TextView expirationView;
    public TextView titleBackView;
    public TextView lastSalePriceView;
    public TextView nameEdit;
    public EditText codeEdit;
    public LinearLayout zjj1Layout;
    public LinearLayout batchLayout;
    public LinearLayout productDetailLayout;
    public FrameLayout salesFrame;
    public RecyclerView batchRecycler;
    public RecyclerView priceRecycler;
    /**
     * A value of 0 selects the regular product query in onViewChanged; any other value selects the
     * competitor product query.
     */
    public int priceType;


    public View rootView;
    /**
     * Holds the listeners registered in onCreate; onViewCreated calls notifyViewChanged on it,
     * which reaches onViewChanged.
     */
    public final OnViewChangedNotifier presenter = new OnViewChangedNotifier();

    public ProductDetailFragment() {
        new HashMap<>();
    }

    /**
     * replaceNotifier returns the notifier that was active before. The listener registration
     * therefore lands in presenter, and the earlier notifier is restored once super.onCreate has
     * run.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // super.onCreate 期间使用本页的通知器，并注册视图变更监听
        OnViewChangedNotifier use = OnViewChangedNotifier.replaceNotifier(presenter);
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        // The image pager adapter is assigned before super.onCreate runs.
        imageAdapter = new LegacyPhotoPagerAdapter(getActivity(), this);
        super.onCreate(savedInstanceState);

        OnViewChangedNotifier.replaceNotifier(use);
    }

    @Override
    public <T extends View> T internalFindViewById(int id) {
        // Returns null whenever no view exists, including before onCreateView and after
        // onDestroyView.
        return rootView == null ? null : rootView.findViewById(id);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
        // A view supplied by the parent class takes precedence; otherwise the detail layout is
        // inflated unattached, because the fragment manager attaches the returned view itself.
        if ((rootView = super.onCreateView(inflater, parent, savedInstanceState)) == null) {
            rootView = inflater.inflate(R.layout.fragment_product_detail_display, parent, false);
        }
        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // This call runs onViewChanged through the listener registered in onCreate, so it must
        // come after super.onViewCreated has returned the root view.
        presenter.notifyViewChanged(this);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // Clearing rootView makes internalFindViewById return null; the other fields are cleared
        // so no destroyed view stays referenced.
        rootView = null;
        imagePager = null;
        dotsContainer = null;
        emptyStub = null;
        productName = null;
        specView = null;
        lastSalePriceView = null;
        expirationView = null;
        barCode1View = null;
        barCode2View = null;
        barCode3View = null;
        producingAreaView = null;
        webView = null;
        titleBackView = null;
        salesLayout = null;
        firstDateView = null;
        firstQuantityView = null;
        firstAmountView = null;
        secondLayout = null;
        secondDateView = null;
        secondQuantityView = null;
        secondAmountView = null;
        batchLayout = null;
        batchRecycler = null;
        priceRecycler = null;
    }

    @Override
    public void onViewChanged(HasViews view) {
        imagePager = view.internalFindViewById(R.id.viewPager_product_detailDisplay);
        dotsContainer = view.internalFindViewById(R.id.line_product_viewPagerDot);
        rootLayout = view.internalFindViewById(R.id.cl_xs_layout);
        emptyStub = view.internalFindViewById(R.id.stub_import_display);
        productName = view.internalFindViewById(R.id.tvProductName);
        specView = view.internalFindViewById(R.id.textView_detailDisplay_specifications);
        lastSalePriceView = view.internalFindViewById(R.id.tv_jylsj);
        expirationView = view.internalFindViewById(R.id.tvExpirationDate);
        barCode1View = view.internalFindViewById(R.id.tv_barCode1);
        barCode2View = view.internalFindViewById(R.id.tv_barCode2);
        barCode3View = view.internalFindViewById(R.id.tv_barCode3);
        producingAreaView = view.internalFindViewById(R.id.tvProducingArea);
        webView = view.internalFindViewById(R.id.webView);
        productDetailLayout = view.internalFindViewById(R.id.ll_Product_detail);
        nameEdit = view.internalFindViewById(R.id.tv_bz);
        codeEdit = view.internalFindViewById(R.id.et_scrq);
        titleBackView = view.internalFindViewById(R.id.textView_title_back);
        salesLayout = view.internalFindViewById(R.id.ll_zjj_content);
        zjj1Layout = view.internalFindViewById(R.id.ll_zjj1_layout);
        firstDateView = view.internalFindViewById(R.id.tv_zjj1_rq);
        firstQuantityView = view.internalFindViewById(R.id.tv_zjj1_sl);
        firstAmountView = view.internalFindViewById(R.id.tv_zjj1_dj);
        secondLayout = view.internalFindViewById(R.id.ll_zjj2_layout);
        secondDateView = view.internalFindViewById(R.id.tv_zjj2_rq);
        secondQuantityView = view.internalFindViewById(R.id.tv_zjj2_sl);
        secondAmountView = view.internalFindViewById(R.id.tv_zjj2_dj);
        batchLayout = view.internalFindViewById(R.id.ll_product_batch_layout);
        batchRecycler = view.internalFindViewById(R.id.rv_Product_Batch);
        priceRecycler = view.internalFindViewById(R.id.dbr_product_price_list);
        // The inherited contentGroup field points at the price list.
        contentGroup = priceRecycler;
        salesFrame = view.internalFindViewById(R.id.frame_sales);
        // 处理返回
        if (titleBackView != null)
            titleBackView.setOnClickListener(
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            goBack();
                        }
                    });

        LinearLayoutManager priceLayoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false);
        // The price suggestions appear as a vertical list; PriceListSubscriber fills it later
        // through RecyclerBindObserver.
        priceRecycler.setLayoutManager(priceLayoutManager);
        priceAdapter = new ProductPriceAdapter();
        priceRecycler.setAdapter(priceAdapter);

        // 取产品
        Table table;
        if (priceType == 0)
            table = SalesQueries.getProductDetail(product.productId);
        else
            table = SalesQueries.getCompetitorProduct(product.productId);
        // Fields are filled only when the query returns at least one row, and only the first row
        // is used.
        if (table != null && table.getRowCount() > 0) {
            currentRow = table.getRow(0);

            final UUID productId = currentRow.getUuid(currentRow.table.getFieldIndex("id"));

            // Shelf life is stored in days. For example, 0 shows "--", 20 shows "20天" and 45 shows
            // 45 / 30 = 1, so "1个月"; integer division drops the remaining days.
            if (currentRow.getInt(currentRow.table.getFieldIndex("bzq")) == 0) {
                expirationView.setText("--");
            } else {
                int validityDays = currentRow.getInt(currentRow.table.getFieldIndex("bzq"));//总保质期天数
                if (validityDays < 30) {  //若期限未达月，以天为单位直接显示
                    expirationView.setText(currentRow.getInt(currentRow.table.getFieldIndex("bzq")) + "天");
                } else {
                    expirationView.setText((validityDays / 30) + "个月");
                }
            }
            // The three labels show the large, middle and small unit barcodes in that order.
            barCode1View.setText("大：" + currentRow.getString(currentRow.table.getFieldIndex("zjtm")));
            barCode2View.setText("中：" + currentRow.getString(currentRow.table.getFieldIndex("zdwtm")));
            barCode3View.setText("小：" + currentRow.getString(currentRow.table.getFieldIndex("tm")));

            if (barCode2View.getText().length() <= 0)
                barCode2View.setVisibility(View.GONE);
            if (barCode3View.getText().length() <= 0)
                barCode3View.setVisibility(View.GONE);

            titleBackView.setText(currentRow.getString(currentRow.table.getFieldIndex("CPMC")));// 顶部产品名称
            // The retail counting unit is read here because the last-price label below uses it as
            // the suffix.
            final String countUnit = currentRow.getString(currentRow.table.getFieldIndex("lsjldw"));
            productName.setText(currentRow.getString(currentRow.table.getFieldIndex("CPMC")));
            specView.setText(currentRow.getString(currentRow.table.getFieldIndex("GGXH")));
            producingAreaView.setText(currentRow.getString(currentRow.table.getFieldIndex("cpcd")));

            // 加载价格建议列表
            Observable.create(new PriceListSubscriber(this))
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new RecyclerBindObserver(this));

            // 获取最近销售价格
            BigDecimal lastSellPrice = SalesQueries.getAmount(getDataManager().id, productId);
            // A zero amount is shown as "--". Otherwise the price is rounded half up to two places
            // and suffixed with the unit, so 12.345 becomes "12.35/" followed by the counting
            // unit.
            if (lastSellPrice.compareTo(BigDecimal.ZERO) == 0) {
                lastSalePriceView.setText("--");
            } else {
                lastSalePriceView.setText(new StringBuilder(lastSellPrice.setScale(2, BigDecimal.ROUND_HALF_UP).toString()).append("/").append(countUnit).toString());
            }
        }

        // These listeners keep the page dots in step with the image pager and react to the pager's
        // layout passes.
        imagePager.addOnPageChangeListener(new PageDotListener(this));
        imagePager.getViewTreeObserver().addOnGlobalLayoutListener(new PagerLayoutListener(this));

        // The sccpxq column holds HTML markup, which loadData renders directly; nothing is loaded
        // when the product row is missing or the value is empty.
        if (currentRow != null) {
            String productDetailUrl = currentRow.getString(currentRow.table.getFieldIndex("sccpxq"));
            if (!productDetailUrl.equals("")) {
                WebSettings webSettings = webView.getSettings();
                webSettings.setJavaScriptEnabled(true);// 设置支持Javascript
                webSettings.setSupportZoom(true);// 设置支持缩放
                webSettings.setDefaultTextEncodingName("UTF-8");// 设置编码格式
                webSettings.setUseWideViewPort(true);
                webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);// 自适应屏幕
                webSettings.setLoadWithOverviewMode(true);
                webView.setWebChromeClient(new ProgressChromeClient());
                webView.setWebViewClient(new ErrorWebViewClient());
                // Exposes the inherited jsBridge object to the page's JavaScript under
                // jsInterfaceName.
                webView.addJavascriptInterface(jsBridge, jsInterfaceName);
                webView.loadData(productDetailUrl, "text/html; charset=UTF-8", null);
            }
        }

        // 加载批次
        holderAdapter = new HolderRecyclerAdapter(activity);
        batchRecycler.setAdapter(holderAdapter);
        // Batches are laid out two per row in a vertical grid.
        GridLayoutManager layoutManager = new GridLayoutManager(activity, 2, GridLayoutManager.VERTICAL, false);
        batchRecycler.setLayoutManager(layoutManager);

        showSalesFragment();

        // The customer sales data is only requested when a data manager is available.
        if (getDataManager() != null) {
            Observable.create(new CustomerDataSource(this))
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new SalesSubscriber(this));
        }

        // No scheduler is set, so CppcPageLoader runs synchronously on the calling main thread
        // during onViewChanged.
        Observable.create(new CppcPageLoader(this))
                .subscribe(new ListDataObserver(this));
    }
}
