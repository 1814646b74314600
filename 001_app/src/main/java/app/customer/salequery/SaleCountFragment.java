/*
 * A fragment for a customer's sale counts that binds its layout views into fields inherited from
 * SaleCountBaseFragment through the AndroidAnnotations view notifier. onCreate registers the
 * fragment with its own notifier, and onCreateView supplies the root view. onViewCreated fires the
 * notifier, so onViewChanged binds the views, sets click and tab listeners, fills in today's dates
 * and the stored customer, hooks up the pull-refresh and load-more listeners, and calls refresh.
 * onDestroyView drops every view reference. InflatedProductRowView binds one list item's views the
 * same way.
 */
package app.customer.salequery;

import org.androidannotations.api.builder.FragmentBuilder;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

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

import d.t.JsonUtil;

import app.adapter.decoration.SpacingConfig;
import app.config.AppConfig;
import app.customer.archive.CustomerChooseBaseFragment;
import app.util2.DateUtils;
import app.util2.GuidHelper;

import java.util.HashMap;
import java.util.UUID;

public final class SaleCountFragment extends SaleCountBaseFragment implements HasViews, OnViewChangedListener {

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
    public static class SaleCountFragmentBuilder extends FragmentBuilder<SaleCountFragmentBuilder, SaleCountBaseFragment> {
        @Override
        public SaleCountBaseFragment build() {
            SaleCountFragment fragment = new SaleCountFragment();
            fragment.setArguments(args);
            return fragment;
        }
    }

    /**
     * Holds the listeners registered during onCreate. Calling notifyViewChanged on it in
     * onViewCreated is what runs onViewChanged.
     */
    public final OnViewChangedNotifier injector = new OnViewChangedNotifier();
    public View rootView;

    @Override
    public void onViewChanged(HasViews finder) {
        // Each lookup goes through internalFindViewById, so it yields null while rootView is
        // unset.
        nameView = (TextView) finder.internalFindViewById(R.id.tvCustomerName);
        startDateView = (TextView) finder.internalFindViewById(R.id.tvStartDate);
        endDateView = (TextView) finder.internalFindViewById(R.id.tvEndDate);
        refreshLayout = (SuperSwipeRefreshLayout) finder.internalFindViewById(R.id.ssrl);
        recyclerView = (DelayBindRecyclerView) finder.internalFindViewById(R.id.list);
        statisticsView = (StatisticsQuantityView) finder.internalFindViewById(R.id.statisticsQuantity);
        totalInfoView = (SingleLineZoomTextView) finder.internalFindViewById(R.id.bottom_info_total);
        tabGroup = (RadioGroup) finder.internalFindViewById(R.id.rgTab);
        View view;
        view = finder.internalFindViewById(R.id.textView_title_back);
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
        // The end and start date views both open the same picker through showDatePicker.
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
        // Unlike the click targets above, tabGroup, the date views, nameView and refreshLayout are
        // used without null checks, so the layout must contain them. The tab listener is attached
        // before the first tab is checked.
        tabGroup.setOnCheckedChangeListener(this::onTabChanged);
        JsonUtil.checkRadio(this.tabGroup, 0);
        this.startDateView.setText(DateUtils.getTodayString());
        this.endDateView.setText(DateUtils.getTodayString());
        UUID cid;
        // A stored customer id other than the empty guid selects that customer and shows its
        // stored name. Otherwise a prompt text is shown and customerId is the empty guid.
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
        // A pull-down resets to page 1 and a push-up advances one page, and both then call
        // loadSaleCount.
        this.refreshLayout.setOnPullRefreshListener(new PullRefreshListener(this));
        this.refreshLayout.setOnPushLoadMoreListener(new LoadMoreListener(this));

        // The list gets a new ProductRowAdapter, a vertical layout and spacing of 5, and refresh
        // then loads data once the views are bound.
        this.adapter = new ProductRowAdapter();
        LinearLayoutManager layoutManager = new LinearLayoutManager(this.activity);
        this.recyclerView.setLayoutManager(layoutManager);
        SpacingConfig spaceConfig = new SpacingConfig();
        spaceConfig.setSpacing(5);
        this.recyclerView.addItemDecoration(spaceConfig);
        this.recyclerView.setAdapter(this.adapter);
        this.refresh();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Swaps in this fragment's notifier so the static register call attaches the fragment to
        // injector, then restores the previous notifier so later registrations go elsewhere.
        OnViewChangedNotifier defaultInstance = OnViewChangedNotifier.replaceNotifier(injector);
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(defaultInstance);
    }

    @Override
    public <T extends View> T internalFindViewById(int id) {
        // Returns null before onCreateView and after onDestroyView, when rootView is null.
        return rootView == null ? null : (T) rootView.findViewById(id);
    }

    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A view from the superclass is kept, and the layout is inflated only when the superclass
        // returns null.
        rootView = super.onCreateView(inflater, container, savedInstanceState);
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_query_customer_sale_count, container, false);
        }
        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Runs onViewChanged only after the root view exists, so the lookups can find their views.
        injector.notifyViewChanged(this);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Clearing these references lets the old view hierarchy be released while the fragment
        // lives on. Any callback that reads a view field after this gets null.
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

    /**
     * A list item view that inflates its item layout and binds its row number, product name, sale
     * type name, quantity and money text views into fields inherited from ProductRowView.
     */
    public final static class InflatedProductRowView extends ProductRowView implements HasViews, OnViewChangedListener {
        public boolean inflated = false;

        public InflatedProductRowView(Context context) {
            super(context);
            // Field initializers run before this body, so injector already exists here even though
            // it is declared below.
            OnViewChangedNotifier defaultInstance = OnViewChangedNotifier.replaceNotifier(injector);
            OnViewChangedNotifier.registerOnViewChangedListener(this);
            OnViewChangedNotifier.replaceNotifier(defaultInstance);
        }

        @Override
        public void onViewChanged(HasViews finder) {
            rowNumView = (TextView) finder.internalFindViewById(R.id.tvRowNum);
            productNameView = (TextView) finder.internalFindViewById(R.id.tvProductName);
            saleTypeView = (TextView) finder.internalFindViewById(R.id.tvSaleTypeName);
            quantityView = (TextView) finder.internalFindViewById(R.id.tvQuantity);
            moneyView = (TextView) finder.internalFindViewById(R.id.tvMoney);
        }

        public final OnViewChangedNotifier injector = new OnViewChangedNotifier();

        @Override
        public void onFinishInflate() {
            // The inflated flag makes sure the item layout is added only once even if this runs
            // again. The notification that follows binds the fields to the new children.
            if (!inflated) {
                inflated = true;
                inflate(getContext(), R.layout.list_item_customer_sale_count, this);
                injector.notifyViewChanged(this);
            }
            super.onFinishInflate();
        }

        @Override
        public <T extends View> T internalFindViewById(int id) {
            // Searches this view's own children.
            return findViewById(id);
        }
    }
}
