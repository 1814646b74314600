/*
 * Adds AndroidAnnotations view binding to MessageListFragment2 for the system information list.
 * onCreate registers this fragment with its own notifier and creates the IndexedItemAdapter3
 * before super.onCreate. onViewChanged, fired from onViewCreated, finds the filter radio group,
 * the list and the two pull-to-refresh layouts. It makes a tapped row open an
 * OutboundDetailFragment and attaches the refresh and load-more listeners. onDestroyView nulls the
 * view references.
 */
package app.customer.ui;

import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RadioGroup;

import com.ixrilor.android.control.SuperSwipeRefreshLayout;

import androidx.fragment.app.FragmentActivity;
import d.t.JsonUtil;

import app.adapter.IndexedItemAdapter3;
import app.data.Row;
import app.dialog.BaseFragment;
import app.util.bind.ValueHelper;

import java.util.HashMap;

import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class SystemInformationFragment extends MessageListFragment2 implements HasViews, OnViewChangedListener {
    public View rootView;
    public final OnViewChangedNotifier lifecycleHelper = new OnViewChangedNotifier();

    @Override
    public void onViewChanged(HasViews viewFinder) {
        filterGroup = (RadioGroup)viewFinder.internalFindViewById(com.ixrilor.fenxiao.R.id.radioGroup_listData);
        listView = (ListView)viewFinder.internalFindViewById(com.ixrilor.fenxiao.R.id.listView_listData);
        refreshLayout = (SuperSwipeRefreshLayout)viewFinder.internalFindViewById(com.ixrilor.fenxiao.R.id.superSwipeRefreshLayout_loadData);
        emptyRefreshLayout = (SuperSwipeRefreshLayout)viewFinder.internalFindViewById(com.ixrilor.fenxiao.R.id.superSwipeRefreshLayout_llEmpty);

        View backView = viewFinder.internalFindViewById(com.ixrilor.fenxiao.R.id.textView_title_back);
        if (backView != null) {
            backView.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    SystemInformationFragment.this.reloadData();
                }
            });
        }

        // A tap reads the row at that adapter position and passes it as pendingData to a new
        // OutboundDetailFragment, which the activity then opens.
        AdapterView itemView = listView;
        if (itemView != null) {
            itemView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
                    Row row = (Row)adapter.getItem(position);
                    BaseFragment fragmet = OutboundDetailFragment.newInstance();

                    fragmet.pendingData = row;
                    activity.openFragment(fragmet, false);
                }
            });
        }

        // The change listener is attached before checkRadio selects index 0, so that first
        // selection can reach onFilterChanged.
        filterGroup.setOnCheckedChangeListener(this::onFilterChanged);
        JsonUtil.checkRadio(filterGroup, 0);

        // Both refresh layouts get the same settings: the target view does not scroll with the
        // pull, and the progress circle is red.
        refreshLayout.setTargetScrollWithLayout(false);
        refreshLayout.setDefaultCircleProgressColor(Color.RED);
        emptyRefreshLayout.setTargetScrollWithLayout(false);
        emptyRefreshLayout.setDefaultCircleProgressColor(Color.RED);

        // The list layout and the empty-state layout each get their own pull listener, so refresh
        // works whether or not rows are shown.
        refreshLayout.setOnPullRefreshListener(new SwipeRefreshListener3(this));
        emptyRefreshLayout.setOnPullRefreshListener(new StockOutRefreshListener(this));

        // The load-more footer is inflated for refreshLayout without a parent; only that layout
        // gets push-to-load-more.
        View listViewFooter = ValueHelper.inflateLayoutFor(refreshLayout, com.ixrilor.fenxiao.R.layout.system_information_load_more, (ViewGroup)null);

        refreshLayout.setFooterView(listViewFooter);
        refreshLayout.setOnPushLoadMoreListener(new PullRefreshListener3(this));
    }

    public void onCreate(Bundle savedInstanceState) {
        // 临时替换当前通知器，以便注册视图变化监听
        OnViewChangedNotifier notifier = this.lifecycleHelper;
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(notifier);
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        FragmentActivity hostActivity = this.getActivity();
        // The adapter exists before super.onCreate runs, so the superclass sees it assigned.
        this.adapter = new IndexedItemAdapter3(hostActivity, this);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    public SystemInformationFragment(){
        new HashMap<>();
    }

    /**
     * Returns null before onCreateView and after onDestroyView, because rootView is unset then.
     */
    public <T extends View> T internalFindViewById(int id) {
        return this.rootView == null ? null : this.rootView.findViewById(id);
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A view from the superclass is kept; otherwise the system information layout is inflated
        // without attaching it to container.
        this.rootView = super.onCreateView(inflater, container, savedInstanceState);
        if (this.rootView == null) {
            this.rootView = inflater.inflate(com.ixrilor.fenxiao.R.layout.fragment_system_information, container, false);
        }

        return this.rootView;
    }

    public void onDestroyView() {
        super.onDestroyView();
        this.rootView = null;
        this.filterGroup = null;
        this.listView = null;
        this.refreshLayout = null;
        this.emptyRefreshLayout = null;

    }

    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Fires onViewChanged once the view exists, so view lookups succeed against rootView.
        this.lifecycleHelper.notifyViewChanged((HasViews)this);
    }
}
