/*
 * Builds the agreement query screen on top of OrderListFragment3, using the AndroidAnnotations
 * view-changed protocol. onCreate registers this fragment with its own notifier, onCreateView
 * supplies the root view, and onViewCreated fires onViewChanged, which looks up the views through
 * internalFindViewById and wires them. When pendingData equals "XZXY" the screen works as a
 * picker: the add icon is hidden and rows are loaded for GuidHelper.defaultGuid(). Otherwise the
 * current customer's rows are listed, with the customer's name as subtitle. onDestroyView drops
 * the view references, so they are looked up again when the view is next created.
 */
package app.customer.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.recyclerview.widget.LinearLayoutManager;

import com.ixrilor.android.control.BackButton;
import com.ixrilor.android.control.DelayBindRecyclerView;
import com.ixrilor.fenxiao.R;

import androidx.appcompat.widget.PopupMenu;

import app.util2.GuidHelper;
import app.adapter.DelayBindAdapter;
import app.sales.query.SalesRepository;

import java.util.HashMap;

import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class AgreementQueryFragment extends OrderListFragment3 implements HasViews, OnViewChangedListener {
    public View rootView;
    public final OnViewChangedNotifier lifecycleHelper = new OnViewChangedNotifier();

    @Override
    public void onViewChanged(HasViews viewFinder) {
        // This runs after onViewCreated, so rootView is set and each lookup searches the inflated
        // layout; an id that is absent gives null.
        listView = (DelayBindRecyclerView)viewFinder.internalFindViewById(com.ixrilor.fenxiao.R.id.query_recyclerView);
        backButton = (BackButton)viewFinder.internalFindViewById(R.id.query_back);
        emptyImage = (ImageView)viewFinder.internalFindViewById(R.id.query_add);

        if (backButton != null) {
            backButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    AgreementQueryFragment.this.activity.popFragment(false, null, true);
                }
            });
        }

        if (emptyImage != null) {
            emptyImage.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    // The popup menu is built on the first tap and reused afterwards, so the menu
                    // resource is inflated once per fragment instance; chosen items go to
                    // onMenuItemSelected.
                    if (AgreementQueryFragment.this.menuHandler == null) {
                        AgreementQueryFragment.this.menuHandler = new PopupMenu(AgreementQueryFragment.this.activity, emptyImage);
                        AgreementQueryFragment.this.menuHandler.getMenuInflater().inflate(R.menu.menu_agreement_query, AgreementQueryFragment.this.menuHandler.getMenu());
                        AgreementQueryFragment.this.menuHandler.setOnMenuItemClickListener(item -> onMenuItemSelected(item));
                    }
                    AgreementQueryFragment.this.menuHandler.show();
                }
            });
        }

        // From here on the code dereferences backButton, emptyImage and listView directly, so the
        // layout must contain query_back, query_add and query_recyclerView.
        backButton.setSelected(true);

        if (pendingData != null && pendingData.equals("XZXY")) {
            backButton.title.setText("选择协议");
            emptyImage.setVisibility(View.GONE);
        }else {
            backButton.title.setText("协议查询");
            backButton.setSubtitle(customer.name);
        }

        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false);
        listView.setLayoutManager(layoutManager);

        // The same "XZXY" test chooses the query key: picker mode passes the default GUID instead
        // of a customer id, so customer is only read in the other branch.
        if (pendingData != null && pendingData.equals("XZXY")) {
            dataSource = SalesRepository.getVisitNotes(GuidHelper.defaultGuid());
        }else {
            dataSource = SalesRepository.getVisitNotes(customer.id);
        }

        // The adapter receives its data before it is attached to the list, and each item tap is
        // forwarded to openDetail.
        listAdapter = new DelayBindAdapter();
        listAdapter.setData(dataSource);
        listView.setAdapter(listAdapter);
        listAdapter.itemClickListener = this::openDetail;
    }

    public void onCreate(Bundle savedInstanceState) {
        // 临时替换当前通知器，以便注册视图变化监听
        OnViewChangedNotifier notifier = this.lifecycleHelper;
        // replaceNotifier returns the notifier that was current, so it can be put back after
        // super.onCreate; the listener must be registered while lifecycleHelper is installed.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(notifier);
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    public AgreementQueryFragment(){
        new HashMap<>();
    }

    /**
     * Returns null before onCreateView and after onDestroyView, because rootView is unset at those
     * times.
     */
    public <T extends View> T internalFindViewById(int id) {
        return this.rootView == null ? null : this.rootView.findViewById(id);
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A view returned by the superclass is kept; only when it returns null is the agreement
        // query layout inflated, without attaching it to container.
        this.rootView = super.onCreateView(inflater, container, savedInstanceState);
        if (this.rootView == null) {
            this.rootView = inflater.inflate(com.ixrilor.fenxiao.R.layout.fragment_agreement_query, container, false);
        }

        return this.rootView;
    }

    public void onDestroyView() {
        super.onDestroyView();
        this.rootView = null;
        this.listView = null;
        this.backButton = null;
        this.emptyImage = null;

    }

    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Calls onViewChanged on the listeners registered with lifecycleHelper in onCreate, which
        // here is this fragment.
        this.lifecycleHelper.notifyViewChanged((HasViews)this);
    }
}
