/*
 * Shows the stocktake detail list for one warehouse. onViewChanged finds the views and wires the
 * print-redirect, reload and product-image handlers. It then sets the title to the warehouse name,
 * fills the adapter from getStockCheckDetail(warehouseId) and colours the legend. The lifecycle
 * fixes the order: onCreate registers with binder and creates the adapter, onCreateView sets
 * rootView, onViewCreated fires the binding, and onDestroyView drops every bound view reference.
 */
package app.stocktake;

import android.os.Bundle;
import android.text.Spannable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import com.ixrilor.fenxiao.R;

import app.adapter.FlagItemAdapter;
import app.config.ProductInfo;
import app.customer.ui.DailyReportFragment;
import app.customer.ui.OrderPrintInfoFragment;
import app.customer.ui.ProductImageFragment2;
import app.data.Row;
import app.data.Table;
import app.sales.query.SalesQueries;
import app.util2.UiHelper;

import java.util.HashMap;
import java.util.UUID;
import androidx.fragment.app.FragmentActivity;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;


public final class KcpdSearchDetailFragment extends StocktakeWarehouseFragment implements HasViews, OnViewChangedListener {
    public final OnViewChangedNotifier binder = new OnViewChangedNotifier();
    //可为null
    public View rootView;
    @Override
    public <T extends View> T internalFindViewById(int id) {
        // Returns null until onCreateView has set rootView, and again after onDestroyView clears
        // it.
        return rootView == null ? null : (T) rootView.findViewById(id);
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // 临时替换当前通知器，注册完成后恢复原来的
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(binder);
        // The registration below reaches the notifier through the current notifier, so binder must be current
        // while it runs; the old value is put back afterwards.
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        FragmentActivity ctx = getActivity();
        // The adapter exists before super.onCreate runs. It is made once per instance and
        // re-attached to each new list, since onDestroyView clears only view references.
        adapter = new FlagItemAdapter(ctx, this);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    public KcpdSearchDetailFragment() {
        new HashMap<>();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // View references are released with the layout so none outlives it; the next onViewChanged
        // binds fresh ones.
        rootView = null;
        super.listView = null;
        super.titleText = null;
        super.countText = null;
        super.summaryText = null;
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = super.onCreateView(inflater, container, savedInstanceState);
        // The inherited onCreateView may supply a view; this layout is inflated only when it
        // returns null.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_kcpd_search_detail, container, false);
        }
        return rootView;
    }
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Binding runs here because internalFindViewById(int) needs rootView, which is only set once onCreateView
        // returns.
        binder.notifyViewChanged(this);
    }

    @Override
    public void onViewChanged(HasViews binder) {// View Binding

        // Each lookup yields null if the id is absent from the layout, which is why the listeners
        // below are attached only to views that were found.
        super.listView = binder.internalFindViewById(R.id.grid);
        super.titleText = binder.internalFindViewById(R.id.tvInfo);
        super.countText = binder.internalFindViewById(R.id.textView_title_back);
        super.summaryText = ((TextView) binder.internalFindViewById(R.id.btnPrint));
        if (super.summaryText != null) {
            super.summaryText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Printing is not offered here. Confirming the prompt opens the reprint screen
                    // instead, and cancelling does nothing.
                    if (UiHelper.showConfirm(getActivity(), "提示",
                            "盘点查询不再提供打印功能，补打单据请到单据补打模块！\r\n要转到单据补打模块吗？",
                            "单据补打", "取消")) {
                        OrderPrintInfoFragment fragment = DailyReportFragment.newInstance();
                        activity.showFragment(fragment, true);

                    }
                }
            });
        }
        if (super.countText != null) {
            super.countText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    reloadData();
                }
            });
        }
        if (super.listView != null) {
            super.listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // The tapped row's cpid column gives the product id for the image screen.
                    Row row = (Row) adapter.getItem(position);
                    UUID uuid = row.getUuid(row.table.getFieldIndex("cpid"));

                    ProductInfo productInfo = new ProductInfo(uuid);
                    ProductImageFragment2 fragment = ProductImageFragment2.newInstance();
                    fragment.product = productInfo;
                    activity.showFragment(fragment, false);
                }
            });
        }

        // These steps require countText, listView and titleText to be present in the layout.
        super.countText.setText(defaultWarehouseName + "--盘点明细");
        super.listView.setAdapter(adapter);

        // The detail query runs on the main thread each time the views are bound, and its rows
        // replace the adapter's contents.
        Table dt = SalesQueries.getStockCheckDetail(warehouseId);
        adapter.clear();
        adapter.addAll(dt.rows);



        String hintHeader = "绿色：盘盈，红色：盘亏，蓝色：盘平，黑色：未盘点。";
        // Offsets 0, 6, 12 and 18 are where the four two-character colour names start in the hint,
        // so each legend word is drawn in the colour it names.
        Spannable spannableHeader = UiHelper.createColorSpan(hintHeader, 0, 2, getResources().getColor(R.color.pd_ying));
        UiHelper.setColorSpan(spannableHeader, 6, 8, getResources().getColor(R.color.pd_kui));
        UiHelper.setColorSpan(spannableHeader, 12, 14, getResources().getColor(R.color.pd_ping));
        UiHelper.setColorSpan(spannableHeader, 18, 20, getResources().getColor(R.color.black_color_2));
        super.titleText.setText(spannableHeader);

    }



}
