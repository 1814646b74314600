/*
 * Binds the stocktake submit screen on top of KhpdSaveFragment. It shows the customer name, the
 * remark and row totals for own and competitor products, and routes the submit button through a
 * confirmation dialog into submitRecord. The base class's onCreate runs with this fragment's
 * notifier installed, and onViewCreated then fires onViewChanged to bind the views after
 * inflation.
 */
package app.inventory.stocktake;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.ixrilor.android.control.BackButton;
import com.ixrilor.fenxiao.R;

import app.config.AppConfig;
import app.ui.dialog.ConfirmDialog;

import java.util.HashMap;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;


public final class KhpdSubmitFragment extends KhpdSaveFragment implements HasViews, OnViewChangedListener {

    public final OnViewChangedNotifier viewChangedNotifier = new OnViewChangedNotifier();

    public View contentView;

    @Override
    public <T extends View> T internalFindViewById(int id) {
        View view = this.contentView;
        if (view == null) {
            return null;
        }
        return view.findViewById(id);
    }

    @Override
    public void onCreate(Bundle bundle) {
        // Make this fragment's notifier current while the base class is created.
        OnViewChangedNotifier notifier = this.viewChangedNotifier;
        // The previous notifier is saved and restored after super.onCreate, so this fragment's
        // notifier is current only during creation.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(notifier);
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        super.onCreate(bundle);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        this.contentView = super.onCreateView(layoutInflater, viewGroup, bundle);
        if (this.contentView == null) {
            // fragment_khpd_submit is inflated only when the superclass supplies no view.
            this.contentView = layoutInflater.inflate(R.layout.fragment_khpd_submit, viewGroup, false);
        }
        return this.contentView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // View references are cleared with the view; productData and remark are kept for the next
        // binding.
        this.contentView = null;
        this.backButton = null;
        this.remarkEdit = null;
        this.customerNameText = null;
        this.competitorTotalText = null;
        this.ownTotalText = null;
    }

    @Override
    public void onViewCreated(View view, Bundle bundle) {
        super.onViewCreated(view, bundle);
        // Binding runs only after the base class has set up the view.
        this.viewChangedNotifier.notifyViewChanged(this);
    }

    // Binds the views and listeners once the layout is available.
    @Override
    public void onViewChanged(HasViews views) {
        this.backButton = (BackButton) views.internalFindViewById(R.id.txtkhpdmc);
        this.remarkEdit = (EditText) views.internalFindViewById(R.id.txtBZ);
        this.customerNameText = (TextView) views.internalFindViewById(R.id.lblKHMC);
        this.competitorTotalText = (TextView) views.internalFindViewById(R.id.lblJPHJ);
        this.ownTotalText = (TextView) views.internalFindViewById(R.id.lblBPHJ);
        View submitView = views.internalFindViewById(R.id.btnSubmit);
        if (submitView != null) {
            submitView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    KhpdSaveFragment khpdSaveFragment = KhpdSubmitFragment.this;
                    ConfirmDialog.ConfirmDialogBuilder builder = new ConfirmDialog.ConfirmDialogBuilder(khpdSaveFragment.activity);
                    builder.message = "确认要提交客户盘点单吗？";
                    builder.positiveText = "提交";
                    builder.negativeText = "取消";
                    // Only the positive button passes true, which starts the delayed save;
                    // cancelling leaves the data untouched.
                    builder.callback = confirmed -> khpdSaveFragment.submitRecord(confirmed);
                    builder.show();
                }
            });
        }
        if (this.backButton != null) {
            this.backButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The back button triggers reloadData rather than popping the fragment.
                    KhpdSubmitFragment.this.reloadData();
                }
            });
        }
        attachFocusListeners(new EditText[]{this.remarkEdit});
        // productData must be set before the view is created, because both totals below read its
        // tables without a null check.
        this.remarkEdit.setText(this.remark);
        this.customerNameText.setText(AppConfig.getCustomerName());
        TextView textView = this.ownTotalText;
        Object[] ownArgs = new Object[1];
        // For example, with 3 rows in table 0 the label reads 本品合计3条.
        ownArgs[0] = Integer.valueOf(this.productData.getTable(0).getRowCount());
        textView.setText(String.format("本品合计%1$s条", ownArgs));
        TextView competitorView = this.competitorTotalText;
        Object[] competitorArgs = new Object[1];
        // The competitor total counts table 1 the same way.
        competitorArgs[0] = Integer.valueOf(this.productData.getTable(1).getRowCount());
        competitorView.setText(String.format("竞品合计%1$s条", competitorArgs));
        this.backButton.title.setText("客户盘点提交");
        this.backButton.setSubtitle(AppConfig.getCustomerName());
    }

    public KhpdSubmitFragment() {
        new HashMap<>();
    }
}
