/*
 * Sets up the screen for creating a new agreement for one customer. The agreement layout is
 * inflated only when the parent builds no view. onCreate registers this fragment with its own
 * OnViewChangedNotifier, and onViewCreated fires it, so onViewChanged runs after each view
 * creation. onViewChanged finds the list and buttons, wires their clicks, and fills the list with
 * a four-row id table shown through a MixedRowBinder over the agreement model. onDestroyView drops
 * the bound view references so the next view creation binds them again.
 */
package app.customer.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.LinearLayoutManager;

import app.adapter.MixedRowBinder;
import app.data.Row;
import app.data.Table;
import app.util2.UiHelper;

import com.ixrilor.fenxiao.R;

import java.util.HashMap;

import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class AgreementCreateFragment extends AgreementEditFragment implements HasViews, OnViewChangedListener {
    public final OnViewChangedNotifier bindingHelper = new OnViewChangedNotifier();

    public AgreementCreateFragment() {
        new HashMap<>();
    }

    /**
     * Looks views up under the root kept by onCreateView, and returns null before that view exists
     * or after onDestroyView clears rootView.
     */
    public <T extends View> T internalFindViewById(int resourceID) {
        return rootView == null ? null : (T) rootView.findViewById(resourceID);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The library keeps one current notifier. Swapping in bindingHelper makes the registration
        // below attach this fragment to it, and the previous notifier is put back after
        // super.onCreate so later registrations elsewhere are not redirected here.
        OnViewChangedNotifier previousBinder = OnViewChangedNotifier.replaceNotifier(bindingHelper);

        OnViewChangedNotifier.registerOnViewChangedListener(this);

        super.onCreate(savedInstanceState);

        OnViewChangedNotifier.replaceNotifier(previousBinder);
    }

    public View rootView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The parent's view is used if it builds one; only a null result inflates the agreement
        // layout, which is not attached to container.
        if ((rootView = super.onCreateView(inflater, container, savedInstanceState)) == null) {
            rootView = inflater.inflate(R.layout.fragment_agreement_operation, container, false);
        }
        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Clearing these means the fragment holds no views between onDestroyView and the next
        // onCreateView; onViewChanged finds them again then.
        rootView = null;
        recycler = null;
        confirmButton = null;
        backButton = null;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Runs onViewChanged with this fragment as the finder, so every lookup goes through the
        // rootView set in onCreateView.
        bindingHelper.notifyViewChanged(this);
    }

    public void onViewChanged(HasViews viewFinder) {
        recycler = viewFinder.internalFindViewById(R.id.agreementOperation_recyclerView);
        confirmButton = viewFinder.internalFindViewById(R.id.agreementOperation_copy);
        backButton = viewFinder.internalFindViewById(R.id.agreementOperation_back);
        View button = viewFinder.internalFindViewById(R.id.agreementOperation_submit_btn);

        if (backButton != null) {
            backButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View param1View) {
                    showExitConfirm();
                }
            });
        }

        if (confirmButton != null) {
            confirmButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View param1View) {
                    // Copying needs the add-agreement permission checked by canEditField2; without
                    // it only a message is shown and no screen opens.
                    if (!canEditField2()) {
                        UiHelper.showToast("协议复制功能需要有添加协议的权限。您无添加协议的权限无法使用该功能。");
                    } else {
                        // 添加
                        AgreementQueryFragment f = OrderListFragment3.newInstance();
                        // The query screen gets the current customer and a fixed pending value
                        // before showFragment displays it.
                        f.customer = customer;
                        f.pendingData = "XZXY";
                        activity.showFragment(f, false);
                    }
                }
            });
        }

        if (button != null) {
            button.setOnClickListener(new View.OnClickListener() {
                public void onClick(View param1View) {
                    confirmSave();
                }
            });
        }

        // The header shows a fixed title with the customer's name as its subtitle.
        backButton.title.setText("新增协议");
        backButton.setSubtitle(customer.name);
        backButton.setSelected(true);

        // The copy button is hidden once submitted is set and shown while it is not.
        confirmButton.setVisibility(submitted ? View.GONE : View.VISIBLE);

        recycler.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false));

        // Each row carries only an id column; the four rows with ids 1, 2, 3 and 4, in that order,
        // become the binder's items.
        Table fields = new Table();
        fields.addField("id");

        Row row;

        row = fields.newRow();
        row.setInt("id", 1);
        fields.addRow(row);

        row = fields.newRow();
        row.setInt("id", 2);
        fields.addRow(row);

        row = fields.newRow();
        row.setInt("id", 3);
        fields.addRow(row);

        row = fields.newRow();
        row.setInt("id", 4);
        fields.addRow(row);

        // The binder gets the agreement model as its data table, this id table as its items and
        // the customer as a filter, and is kept in agreementInfo before it becomes the list's
        // adapter.
        agreementInfo = new MixedRowBinder();
        agreementInfo.dataTable = agreementModel;
        agreementInfo.data = fields;
        agreementInfo.setItems(fields.rows);
        agreementInfo.customerFilter = customer;

        recycler.setAdapter(agreementInfo);
    }
}
