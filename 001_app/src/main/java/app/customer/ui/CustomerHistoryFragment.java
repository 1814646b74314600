/*
 * Binds the customer history screen onto fields inherited from VisitReportFragment. onCreate
 * registers this fragment with its own OnViewChangedNotifier. onCreateView stores the root view,
 * and onViewCreated fires onViewChanged. onViewChanged looks up the views, wires the back and
 * calendar buttons, sets up the refresh layout, loading dialog, adapter and list, and issues the
 * first query. internalFindViewById resolves ids against the stored root, so lookups succeed only
 * between onCreateView and onDestroyView, and onDestroyView drops the root and view references
 * again.
 */
package app.customer.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.internal.view.SupportMenu;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.adapter.CustomerHistoryAdapter;
import app.dialog.BillDetailPresenter;
import android.app.DatePickerDialog;
import app.ui.dialog.ProgressDialog2;
import app.util.bind.ValueHelper;

import com.ixrilor.android.control.SuperSwipeRefreshLayout;
import com.ixrilor.fenxiao.R;

import java.util.Calendar;
import java.util.HashMap;

import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

/**
 * 客户详情——历史记录
 */

public final class CustomerHistoryFragment extends VisitReportFragment implements HasViews, OnViewChangedListener

{

    /**
     * onCreate makes this notifier current while the superclass runs, so this fragment's
     * registration lands here; onViewCreated later triggers it.
     */
    public final OnViewChangedNotifier bindingHelper = new OnViewChangedNotifier();
    /**
     * Set in onCreateView and cleared in onDestroyView; while null, every internalFindViewById
     * call returns null.
     */
    public View rootView;

    public CustomerHistoryFragment()
    {

        new HashMap<>();

    }

    @Override
    public void onViewChanged(HasViews finder)
    {

        CustomerHistoryFragment self = this;


        // finder is this fragment, so ids absent from the inflated layout come back null.
        // refreshLayout and recyclerView must be present, because later steps call methods on them
        // directly.
        this.refreshLayout = ((SuperSwipeRefreshLayout) finder.internalFindViewById(R.id.superSwipeRefreshLayout_customerInfo_history));
        this.recyclerView = ((RecyclerView) finder.internalFindViewById(R.id.recyclerView_customerInfo_history));
        this.emptyView = ((RelativeLayout) finder.internalFindViewById(R.id.relativeLayout_month_bar));
        this.hintText = ((TextView) finder.internalFindViewById(R.id.textView_history_month));
        View backButton = finder.internalFindViewById(R.id.textView_title_back);
        View calendarButton = finder.internalFindViewById(R.id.imageView_history_calendar);

        // Listeners are attached only to buttons the layout actually contains.
        if (backButton != null)
        {
            backButton.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    self.goBack();
                }
            });
        }

        if (calendarButton != null)
        {
            final CustomerHistoryFragment fragment = this;
            calendarButton.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    // 默认选中今天
                    Calendar calendar = Calendar.getInstance();
                    // The picker opens on today's date in the Holo light theme. The chosen values
                    // go to onDateSelected together with the same Calendar; Calendar.MONTH is
                    // zero-based, so a January pick arrives as month 0.
                    new DatePickerDialog(fragment.getActivity(), DatePickerDialog.THEME_HOLO_LIGHT,
                            (picker, year, month, day) -> fragment.onDateSelected(calendar, picker, year, month, day),
                            calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH)).show();
                }
            });
        }

        this.refreshLayout.setTargetScrollWithLayout(false);
        this.refreshLayout.setDefaultCircleProgressColor(SupportMenu.CATEGORY_MASK);
        // The load-more layout becomes the refresh layout's footer, shown when the user pushes up
        // past the list end.
        View loadMoreView = ValueHelper.inflateLayoutFor(this.refreshLayout, R.layout.system_information_load_more, null);
        this.refreshLayout.setFooterView(loadMoreView);

        // The dialog is built only once per fragment instance and reused when the view is rebuilt.
        // Title and message are stored on it and, if it is already showing, written straight into
        // its textView.
        if (this.progressDialog == null)
        {
            ProgressDialog2 loadingDialog = new ProgressDialog2(activity);

            this.progressDialog = loadingDialog;
            loadingDialog.title = "历史记录";
            if (loadingDialog.isShowing())
            {
                loadingDialog.textView.setText("历史记录");
            }

            ProgressDialog2 dialog = this.progressDialog;
            dialog.message = "正在加载数据......";
            if (dialog.isShowing())
            {
                dialog.textView.setText("正在加载数据......");
            }
        }

        // Shown before the first query is issued with argument 0.
        this.progressDialog.show();
        // A fresh adapter and layout manager replace any left from an earlier view of this
        // fragment.
        this.listAdapter = new CustomerHistoryAdapter(activity);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false);
        this.layoutManager = layoutManager;
        this.recyclerView.setLayoutManager(layoutManager);
        this.recyclerView.setAdapter(this.listAdapter);

        this.queryVisitRecords(0);

        // Pull-to-refresh and push-to-load-more are handled by two listener objects holding this
        // fragment, and a scroll listener is added to the list.
        this.refreshLayout.setOnPullRefreshListener(new RefreshListener(this));

        this.refreshLayout.setOnPushLoadMoreListener(new RefreshListener2(this));

        this.recyclerView.addOnScrollListener(new AssetScrollListener(this));

        // Tapping a month header in the list opens showDatePicker; row actions go to a
        // BillDetailPresenter bound to the activity.
        this.listAdapter.monthClickListener = this::showDatePicker;
        this.listAdapter.actionListener = new BillDetailPresenter(activity);

    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // Swaps the notifier around super.onCreate so the registration targets this fragment's
        // notifier, then restores the previous one so other components keep theirs.
        OnViewChangedNotifier prev = OnViewChangedNotifier.replaceNotifier(this.bindingHelper);
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(prev);
    }

    @Override
    public <T extends View> T internalFindViewById(int viewId)
    {

        // Before onCreateView or after onDestroyView this yields null instead of throwing. The
        // cast is unchecked, so a wrong view type fails with ClassCastException at the caller's
        // assignment.
        View root = this.rootView;

        View found;
        if (root == null)
        {

            found = null;

        } else
        {

            found = root.findViewById(viewId);

        }

        return (T) found;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle
            savedInstanceState)
    {

        // A view from the superclass takes precedence. The history layout is inflated only when
        // super returns null, unattached to container as fragments require.
        View superView = super.onCreateView(inflater, container, savedInstanceState);
        View contentView;
        if (superView == null)
        {

            contentView = inflater.inflate(R.layout.fragment_customer_info_history, container, false);
        } else
        {

            contentView = superView;

        }

        this.rootView = contentView;
        return this.rootView;

    }

    @Override
    public void onDestroyView()
    {
        super.onDestroyView();
        // Cleared after super has run, so the superclass still sees the views while tearing down;
        // the fragment itself may outlive this view tree.
        this.rootView = null;
        this.refreshLayout = null;
        this.recyclerView = null;
        this.emptyView = null;
        this.hintText = null;

    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);
        // Runs binding only after the root is stored and super has finished, so the lookups in
        // onViewChanged resolve.
        bindingHelper.notifyViewChanged(this);
    }

}
