package app.customer.salequery;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;

import com.ixrilor.android.control.DelayBindRecyclerView;
import com.ixrilor.android.control.SingleLineZoomTextView;
import com.ixrilor.android.control.StatisticsQuantityView;
import com.ixrilor.android.control.SuperSwipeRefreshLayout;
import com.ixrilor.fenxiao.R;

import d.t.b0;

import app.adapter.decoration.SpacingConfig;
import app.config.AppConfig;
import app.customer.archive.CustomerChooseBaseFragment;
import app.util2.DateUtils;
import app.util2.GuidHelper;

import java.util.HashMap;
import java.util.UUID;

public final class SaleCountFragment extends SaleCountBaseFragment implements k.a.a.e.a, k.a.a.e.b {

    public SaleCountFragment() {
        new HashMap<>();
    }

    /**
     * Create the builder for this fragment.
     * @return The builder to create a new instance.
     */
    public static SaleCountFragmentBuilder newBuilder() {
        return new SaleCountFragmentBuilder();
    }

    /**
     * The builder to create new instances of {@link SaleCountFragment}.
     */
    public static class SaleCountFragmentBuilder extends k.a.a.c.b<SaleCountFragmentBuilder, SaleCountBaseFragment> {
    }

    public final k.a.a.e.c_2 injector = new k.a.a.e.c_2();
    public View rootView;

    @Override
    public void a(k.a.a.e.a finder) {
        nameView = (TextView) finder.b(R.id.tvCustomerName);
        startDateView = (TextView) finder.b(R.id.tvStartDate);
        endDateView = (TextView) finder.b(R.id.tvEndDate);
        refreshLayout = (SuperSwipeRefreshLayout) finder.b(R.id.ssrl);
        recyclerView = (DelayBindRecyclerView) finder.b(R.id.list);
        statisticsView = (StatisticsQuantityView) finder.b(R.id.statisticsQuantity);
        totalInfoView = (SingleLineZoomTextView) finder.b(R.id.bottom_info_total);
        tabGroup = (RadioGroup) finder.b(R.id.rgTab);
        View view;
        view = finder.b(R.id.textView_title_back);
        if (view != null) view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SaleCountFragment.this.reloadData();
            }
        });
        view = nameView;
        if (view != null) view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) { //打开选择客户
                SaleCountFragment.this.activity.pushFragment(CustomerChooseBaseFragment.newInstance(), false);
            }
        });
        view = endDateView;
        if (view != null) view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SaleCountFragment.this.showDatePicker();
            }
        });
        view = startDateView;
        if (view != null) view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SaleCountFragment.this.showDatePicker();
            }
        });
        tabGroup.setOnCheckedChangeListener(this::onTabChanged);
        b0.a(this.tabGroup, 0);
        this.startDateView.setText(DateUtils.getTodayString());
        this.endDateView.setText(DateUtils.getTodayString());
        UUID cid;
        if (!AppConfig.getCustomerId().equals(GuidHelper.emptyGuid())) {
            this.nameView.setText(AppConfig.getCustomerName());
            cid = AppConfig.getCustomerId();
        } else {
            this.nameView.setText("点击选择客户");
            cid = GuidHelper.emptyGuid();
        }
        this.customerId = cid;
        this.refreshLayout.setTargetScrollWithLayout(false);
        this.refreshLayout.setDefaultCircleProgressColor(Color.RED);
        this.refreshLayout.setTargetScrollWithLayout(false);
        this.refreshLayout.setDefaultCircleProgressColor(Color.RED);
        this.refreshLayout.setOnPullRefreshListener(new PullRefreshListener(this));
        this.refreshLayout.setOnPushLoadMoreListener(new LoadMoreListener(this));

        this.adapter = new ProductRowAdapter();
        LinearLayoutManager layoutManager = new LinearLayoutManager(this.activity);
        this.recyclerView.setLayoutManager(layoutManager);
        SpacingConfig spaceConfig = new SpacingConfig();
        spaceConfig.a(5);
        this.recyclerView.a(spaceConfig);
        this.recyclerView.setAdapter(this.adapter);
        this.refresh();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        k.a.a.e.c_2 defaultInstance = k.a.a.e.c_2.b;
        k.a.a.e.c_2.b = injector;
        k.a.a.e.c_2.a((k.a.a.e.b) this);
        super.onCreate(savedInstanceState);
        k.a.a.e.c_2.b = defaultInstance;
    }

    @Override
    public <T extends View> T b(int id) {
        return rootView == null ? null : (T) rootView.findViewById(id);
    }

    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = super.onCreateView(inflater, container, savedInstanceState);
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_query_customer_sale_count, container, false);
        }
        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        injector.a((k.a.a.e.a) this);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        rootView = null;

        nameView = null;
        startDateView = null;
        endDateView = null;
        refreshLayout = null;
        recyclerView = null;
        statisticsView = null;
        totalInfoView = null;
        tabGroup = null;
    }

    public final static class InflatedProductRowView extends ProductRowView implements k.a.a.e.a, k.a.a.e.b {
        public boolean inflated = false;

        public InflatedProductRowView(Context context) {
            super(context);
            final k.a.a.e.c_2 defaultInstance = k.a.a.e.c_2.b;
            k.a.a.e.c_2.b = injector;
            k.a.a.e.c_2.a((k.a.a.e.b) this);
            k.a.a.e.c_2.b = defaultInstance;
        }

        @Override
        public void a(k.a.a.e.a finder) {
            rowNumView = (TextView) finder.b(R.id.tvRowNum);
            productNameView = (TextView) finder.b(R.id.tvProductName);
            saleTypeView = (TextView) finder.b(R.id.tvSaleTypeName);
            quantityView = (TextView) finder.b(R.id.tvQuantity);
            moneyView = (TextView) finder.b(R.id.tvMoney);
        }

        public final k.a.a.e.c_2 injector = new k.a.a.e.c_2();

        @Override
        public void onFinishInflate() {
            if (!inflated) {
                inflated = true;
                inflate(getContext(), R.layout.list_item_customer_sale_count, this);
                injector.a((k.a.a.e.a) this);
            }
            super.onFinishInflate();
        }

        @Override
        public <T extends View> T b(int id) {
            return findViewById(id);
        }
    }
}
