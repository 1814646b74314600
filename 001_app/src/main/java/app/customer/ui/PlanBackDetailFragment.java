/*
 * Shows the detail of one plan-return record held in the inherited recordItem. The screen has a
 * year-month header, either cash amounts or product quantities depending on the record's LX field,
 * and a list of detail rows loaded through SalesQueries. onCreate creates the ScrollDataAdapter
 * and registers for view binding, and onViewCreated triggers onViewChanged. onViewChanged finds
 * the views, builds a header row, fills the texts and attaches the adapter. The header row is
 * added to bottomBar and is also handed to the adapter as its headerRow.
 */
package app.customer.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.ixrilor.fenxiao.R;

import app.adapter.ScrollDataAdapter;
import app.adapter.DetailAdapter2;
import app.config.AppConfig;
import app.config.ProductInfo;
import app.data.Table;
import app.main.MainActivity;
import app.sales.query.SalesQueries;
import app.ui.list.SalesOrderRow;
import app.util.bind.ValueHelper;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.HashMap;
import java.util.UUID;

import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class PlanBackDetailFragment extends OrderDetailFragment3 implements HasViews, OnViewChangedListener {
    public final OnViewChangedNotifier binder = new OnViewChangedNotifier();
    public View rootView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Make this fragment's notifier current while registering for view binding
        OnViewChangedNotifier previous = OnViewChangedNotifier.replaceNotifier(binder);
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        // The adapter is created before super.onCreate, so it already exists during the
        // superclass's onCreate and when onViewChanged later fills it.
        detailAdapter = new ScrollDataAdapter(getActivity(), this);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previous);
    }

    public PlanBackDetailFragment() {
        new HashMap<>();
    }

    @Override
    public <T extends View> T internalFindViewById(int id) {
        // Yields null before onCreateView and after onDestroyView, when rootView is null.
        return rootView == null ? null : rootView.findViewById(id);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = super.onCreateView(inflater, container, savedInstanceState);
        if (rootView == null) {
            // fragment_plan_back_detail is inflated only when the superclass supplies no view.
            rootView = inflater.inflate(R.layout.fragment_plan_back_detail, container, false);
        }
        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Dropping the view references lets the destroyed hierarchy be released while the fragment
        // lives on.
        rootView = null;
        titleText = null;
        priceText = null;
        dateText = null;
        statusText = null;
        nameText = null;
        tipText = null;
        itemList = null;
        scrollContainer = null;
        bottomBar = null;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        binder.notifyViewChanged(this);
    }

    @Override
    public void onViewChanged(HasViews finder) {
        // Field names do not match their content: titleText shows the year-month, priceText the
        // cash or product label, and statusText, dateText and nameText show je or sl, syje or
        // sysl, and their difference.
        this.titleText = (TextView) finder.internalFindViewById(R.id.agreementPbDetail_date);
        priceText = (TextView) finder.internalFindViewById(R.id.agreementPbDetail_name);
        this.dateText = (TextView) finder.internalFindViewById(R.id.agreementPbDetail_wf_text);
        this.statusText = (TextView) finder.internalFindViewById(R.id.agreementPbDetail_xy_text);
        this.nameText = (TextView) finder.internalFindViewById(R.id.agreementPbDetail_fh_text);
        this.tipText = (TextView) finder.internalFindViewById(R.id.agreementPbDetail_bz_text);
        itemList = (ListView) finder.internalFindViewById(R.id.agreementPbDetail_listview);
        scrollContainer = (ScrollView) finder.internalFindViewById(R.id.llEmpty);
        bottomBar = (LinearLayout) finder.internalFindViewById(R.id.agreementPbDetail_headerView);
        View backView = finder.internalFindViewById(R.id.agreementDetail_back);
        if (backView != null) {
            backView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The back view leaves this screen by popping the fragment through the
                    // activity.
                    activity.popFragment(false, null, true);
                }
            });
        }
        if (this.tipText != null) {
            this.tipText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Tapping the tip text hides it.
                    tipText.setVisibility(View.GONE);
                }
            });
        }
        MainActivity activity = this.activity;
        // LX selects the display mode: 1 means cash amounts and any other value means product
        // quantities. The same value picks the header label and the adapter's type.
        int lx = recordItem.getInt(recordItem.table.getFieldIndex("LX"));
        SalesOrderRow bindRow = SalesOrderRow.bindRow(activity, 0, null, null,
                null, lx);
        // The bound row is styled as a column header with a grey background and dark text; the
        // header and the list each get their own DetailTouchListener.
        bindRow.horizontalScrollView.setBackgroundResource(R.color.gary_background_line);
        bindRow.titleView.setTextColor(ContextCompat.getColor(activity, R.color.productName_black));
        bindRow.timeView.setTextColor(ContextCompat.getColor(activity, R.color.productName_black));
        bindRow.remarkView.setTextColor(ContextCompat.getColor(activity, R.color.productName_black));
        bindRow.operatorView.setTextColor(ContextCompat.getColor(activity, R.color.productName_black));
        bindRow.titleView.setText(lx == 1 ? "金额" : "数量");
        gestureHelper = bindRow;
        bottomBar.addView(bindRow);
        detailAdapter.headerRow = gestureHelper;
        gestureHelper.setOnTouchListener(new DetailTouchListener());
        itemList.setOnTouchListener(new DetailTouchListener());
        itemList.setEmptyView(scrollContainer);
        String y = recordItem.getString(recordItem.table.getFieldIndex("YEAR"));
        String moth = recordItem.getString(recordItem.table.getFieldIndex("MONTH"));
        // A one-character month is zero-padded, so MONTH "7" is shown as "07" while "11" is kept
        // as it is.
        this.titleText.setText(String.format("%1$s-%2$s", y, moth.length() <= 1 ?
                ValueHelper.concatStrings("0", moth) : moth));
        if (recordItem.getInt(recordItem.table.getFieldIndex("LX")) == 1) {
            // Both amounts are rounded half-up to two places before display. For example, je
            // 10.005 and syje 4 show 10.01 and 4.00, and the difference 6.01 is computed from the
            // rounded values.
            BigDecimal je = recordItem.getDecimal(recordItem.table.getFieldIndex("je"), -1).setScale(2, RoundingMode.HALF_UP);
            BigDecimal syje = recordItem.getDecimal(recordItem.table.getFieldIndex("syje"), -1).setScale(2, RoundingMode.HALF_UP);
            priceText.setText("现金");
            ValueHelper.setViewRounded(je, 2, RoundingMode.HALF_UP, statusText);
            ValueHelper.setViewRounded(syje, 2, RoundingMode.HALF_UP, dateText);
            ValueHelper.setViewRounded(je.subtract(syje), 2, RoundingMode.HALF_UP, nameText);
        } else {
            int sl = recordItem.getInt(recordItem.table.getFieldIndex("sl"));
            int sysl = recordItem.getInt(recordItem.table.getFieldIndex("sysl"));
            // CPID builds a ProductInfo whose name fills the label and whose formatQuantity
            // renders sl, sysl and their difference; for example, sl 10 and sysl 3 give a
            // difference of 7.
            ProductInfo info = new ProductInfo(recordItem.getUuid(recordItem.table.getFieldIndex("CPID")));
            priceText.setText(String.format("产品【%s】", info.productName));
            statusText.setText(info.formatQuantity(sl));
            dateText.setText(info.formatQuantity(sysl));
            nameText.setText(info.formatQuantity(sl - sysl));
        }
        // Detail rows are queried by the configured customer id, the record's XYID and its own ID,
        // and they replace whatever the adapter held before.
        UUID mRelatedSupplierId = AppConfig.getCustomerId();
        UUID id = recordItem.getUuid(recordItem.table.getFieldIndex("XYID"));
        UUID xyDetailId = recordItem.getUuid(recordItem.table.getFieldIndex("ID"));
        Table table = SalesQueries.loadPlanDetail(mRelatedSupplierId, id,
                xyDetailId);
        DetailAdapter2 fragment = PlanBackDetailFragment.this.detailAdapter;
        fragment.clear();
        fragment.addAll(table.rows);
        // type and itemAction are set before setAdapter, so the list's first layout already uses
        // the LX mode.
        PlanBackDetailFragment.this.detailAdapter.type =
                recordItem.getInt(recordItem.table.getFieldIndex("LX"));
        PlanBackDetailFragment.this.detailAdapter.itemAction = this::showTip;
        itemList.setAdapter(detailAdapter);
    }
}
