/*
 * Shows the arrears detail list for one customer whose id arrives in pendingData, and binds its
 * views through the AndroidAnnotations view-change notifier. onCreate registers the fragment with
 * its own eventBus notifier and builds both adapters. onCreateView keeps the inflated root, and
 * onViewCreated fires eventBus so that onViewChanged looks up the list, the empty view and the two
 * pull-refresh layouts. When an id is present, onViewChanged reloads the list and gives each
 * refresh layout a pull header, with this fragment as their pull listener. onDestroyView drops the
 * root, list and refresh-layout references again.
 */
package app.customer.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.ixrilor.fenxiao.R;

import app.adapter.ProductCellAdapter;
import app.adapter.TypedItemAdapter;

import java.util.HashMap;
import java.util.UUID;

import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class ArrearsDetailFragment extends ArrearsFragment implements HasViews, OnViewChangedListener {

    /**
     * Collects the listeners registered during onCreate; firing it in onViewCreated is what runs
     * onViewChanged.
     */
    public final OnViewChangedNotifier eventBus = new OnViewChangedNotifier();

    public View rootView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The parent class may supply a view, so the detail layout is inflated only when it
        // returns null. Keeping the result in rootView is what lets internalFindViewById resolve
        // ids.
        rootView = super.onCreateView(inflater, container, savedInstanceState);
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_arrears_detail, container, false);
        }
        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // After these are cleared, internalFindViewById returns null and the fragment holds none
        // of the destroyed views until the next onCreateView.
        rootView = null;
        listView = null;
        refreshLayout = null;
        emptyRefreshLayout = null;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // This must run after the view exists, because it calls onViewChanged with this fragment
        // as the finder and every lookup goes through rootView.
        eventBus.notifyViewChanged(this);
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T extends View> T internalFindViewById(int id) {
        return rootView == null ? null : (T) rootView.findViewById(id);
    }

    @Override
    public void onViewChanged(HasViews finder) {
        listView = finder.internalFindViewById(R.id.listView_arrearsDetail);
        emptyView = finder.internalFindViewById(R.id.llEmpty);
        refreshLayout = finder.internalFindViewById(R.id.ssrl_reload);
        emptyRefreshLayout = finder.internalFindViewById(R.id.ssrl_reload2);
        // Tapping the title back view reloads the data; if the layout has no such view, no
        // listener is set.
        View button = finder.internalFindViewById(R.id.textView_title_back);
        if (button != null) {
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    reloadData();
                }
            });
        }
        // Only a pending customer id triggers loading. pendingData is cast to UUID, so any other
        // type stored there throws ClassCastException. When it is null, neither refresh layout
        // gets a pull listener or a header.
        if (pendingData != null) {
            requestId = (UUID) pendingData;
            reloadList(true);
            // Both refresh layouts get the same head layout with its progress bar hidden and a
            // downward arrow, so each one starts in the idle pull state.
            View headView = LayoutInflater.from(getContext()).inflate(R.layout.customer_list_company_head, null);
            View progressBar = headView.findViewById(R.id.pb_view);
            this.titleText = headView.findViewById(R.id.text_view);
            this.titleText.setText("下拉下载欠款明细");
            this.titleArrow = headView.findViewById(R.id.image_view);
            this.titleArrow.setVisibility(View.VISIBLE);
            this.titleArrow.setImageResource(R.drawable.down_arrow);
            progressBar.setVisibility(View.GONE);
            refreshLayout.setOnPullRefreshListener(this);
            refreshLayout.setHeaderView(headView);

            View footView = LayoutInflater.from(getContext()).inflate(R.layout.customer_list_company_head, null);
            View progressBar2 = footView.findViewById(R.id.pb_view);
            this.footerText = footView.findViewById(R.id.text_view);
            this.footerText.setText("下拉下载欠款明细");
            this.footerArrow = footView.findViewById(R.id.image_view);
            this.footerArrow.setVisibility(View.VISIBLE);
            this.footerArrow.setImageResource(R.drawable.down_arrow);
            progressBar2.setVisibility(View.GONE);
            emptyRefreshLayout.setOnPullRefreshListener(this);
            emptyRefreshLayout.setHeaderView(footView);
        }
    }

    public ArrearsDetailFragment() {
        new HashMap<>();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        OnViewChangedNotifier eventBus = this.eventBus;
        // The current notifier is swapped for eventBus so that the static registration below lands
        // in this fragment's own notifier. The previous notifier is restored after super.onCreate,
        // so later registrations go to whichever notifier was active before.
        OnViewChangedNotifier pre = OnViewChangedNotifier.replaceNotifier(eventBus);
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        customAdapter = new TypedItemAdapter(getActivity(), this);
        listAdapter = new ProductCellAdapter(getActivity(), this);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(pre);
    }
}
