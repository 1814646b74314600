/*
 * Shows a list of rows from SalesQueries.getClcpRecord in a vertical RecyclerView, with a back
 * button that pops the fragment. onCreate registers the fragment as a listener on its own
 * notifier, and onCreateView supplies the root view. onViewCreated then fires that notifier, which
 * calls onViewChanged to look up the views and wire the adapter. Row taps are forwarded to the
 * inherited onItemClick, and onDestroyView drops the view references.
 */
package app.customer.ui;

import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

import com.ixrilor.fenxiao.R;

import app.adapter.EmptyStateListAdapter;
import app.sales.query.SalesQueries;

import java.util.HashMap;

public final class AgreementSelectFragment extends ListSelectFragment implements HasViews, OnViewChangedListener {
    public android.view.View rootView;
    public final OnViewChangedNotifier viewBinder = new OnViewChangedNotifier();

    public AgreementSelectFragment() {
        new HashMap<>();
    }

    @Override
    public <T extends android.view.View> T internalFindViewById(final int viewId) {
        // Returns null before onCreateView has stored a root and after onDestroyView has cleared
        // it.
        return rootView == null ? null : rootView.findViewById(viewId);
    }

    @Override
    public void onCreate(android.os.Bundle savedInstanceState) {
        // Register with this fragment's own notifier while creating, then restore the previous one.
        final OnViewChangedNotifier bus = viewBinder;
        OnViewChangedNotifier previous = OnViewChangedNotifier.replaceNotifier(bus);
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previous);
    }

    @Override
    public android.view.View onCreateView(final android.view.LayoutInflater inflater, final android.view.ViewGroup container, final android.os.Bundle savedInstanceState) {
        rootView = super.onCreateView(inflater, container, savedInstanceState);
        if (rootView == null) {
            // The fallback layout is inflated only when the base class creates no view. It must
            // contain the ids looked up in onViewChanged.
            rootView = inflater.inflate(R.layout.fragment_agreement_select_ask, container, false);
        }
        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        rootView = null;
        // Clearing the inherited recyclerView along with the root lets the destroyed view
        // hierarchy be released while the fragment object stays alive.
        super.recyclerView = null;
    }

    @Override
    public void onViewCreated(final android.view.View view, final android.os.Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Must run after super.onViewCreated so that rootView is already set. It calls
        // onViewChanged on the listener registered in onCreate, which is this fragment.
        viewBinder.notifyViewChanged(this);
    }

    @Override
    public void onViewChanged(final HasViews root) {
        super.recyclerView = (com.ixrilor.android.control.DelayBindRecyclerView) root.internalFindViewById(R.id.agreementSelect_ask_recyclerview);
        final android.view.View headerBackBtn = root.internalFindViewById(R.id.agreementSelect_ask_back);
        // The back button is optional in the layout; without it no click listener is attached.
        if (headerBackBtn != null) {
            headerBackBtn.setOnClickListener(new android.view.View.OnClickListener() {
                @Override
                public void onClick(android.view.View v) {
                    activity.popFragment(false, null, true);
                }
            });
        }
        final app.data.Table agreements = SalesQueries.getClcpRecord();
        final androidx.recyclerview.widget.LinearLayoutManager layoutManager = new androidx.recyclerview.widget.LinearLayoutManager(activity, androidx.recyclerview.widget.LinearLayoutManager.VERTICAL, false);
        recyclerView.setLayoutManager(layoutManager);
        dataSource = new EmptyStateListAdapter();
        dataSource.setData(agreements);
        recyclerView.setAdapter(dataSource);
        // Taps are forwarded with the tapped holder to onItemClick, which is inherited from
        // ListSelectFragment.
        dataSource.itemClickListener = new EmptyStateListAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(final androidx.recyclerview.widget.RecyclerView.ViewHolder holder) {
                AgreementSelectFragment.this.onItemClick(holder);
            }
        };
    }

}
