/*
 * Builds the operation-info section of an agreement form on top of AgreementFormView, whose fields
 * and helpers it fills in and uses. The constructor registers the view with its own notifier, and
 * onFinishInflate inflates the layout once and then fires that notifier. The notifier's callback,
 * onViewChanged, binds the inherited fields and attaches listeners: the date fields open pickers
 * bounded by each other, the button fetches a bill number in the background, the select view opens
 * a fragment, and the switch updates the signed state.
 */
package app.ui.list;

import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatEditText;

import com.ixrilor.fenxiao.R;
import com.ixrilor.fenxiao.view.UISwitchButton;

import app.customer.ui.ListSelectFragment;
import app.net.Settings2;
import app.sales.TableName;
import app.sales.query.ArchiveDownloader;
import app.util2.DesUtils;

import org.androidannotations.api.BackgroundExecutor;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

import org.json.JSONObject;

public final class OperationInfoView extends AgreementFormView implements HasViews, OnViewChangedListener {

    public final OnViewChangedNotifier presenter;
    public boolean inflated;

    public OperationInfoView(Context context) {
        super(context);
        inflated = false;
        this.presenter = new OnViewChangedNotifier();

        // replaceNotifier swaps the static current notifier so that registerOnViewChangedListener
        // attaches this view to its own presenter; restoring the previous one leaves any outer
        // notifier untouched.
        OnViewChangedNotifier previous = OnViewChangedNotifier.replaceNotifier(this.presenter);
        OnViewChangedNotifier.registerOnViewChangedListener((OnViewChangedListener) this);
        OnViewChangedNotifier.replaceNotifier(previous);
    }

    @Override
    public <T extends View> T internalFindViewById(int resId) {
        // Searches this view's own tree, so binding only finds children added by the inflate call
        // in onFinishInflate.
        return findViewById(resId);
    }

    @Override
    public void onViewChanged(final HasViews v) {

        // Each cast assumes the widget type used in the layout; an id that is absent leaves its
        // field null, which is why each listener below is guarded by a null check.
        this.agreementNoText = (TextView) v.internalFindViewById(R.id.item_info_number_text);
        this.agreementNameText = (EditText) v.internalFindViewById(R.id.item_info_name_text);
        this.startDateText = (TextView) v.internalFindViewById(R.id.item_info_start_text);
        this.endDateText = (TextView) v.internalFindViewById(R.id.item_info_end_text);
        this.productModelEdit = (AppCompatEditText) v.internalFindViewById(R.id.item_info_project_text);
        this.signedSwitch = (UISwitchButton) v.internalFindViewById(R.id.item_info_switchButton);
        this.customerOpinionEdit = (EditText) v.internalFindViewById(R.id.item_info_cash_text);
        this.payRemarkEdit = (EditText) v.internalFindViewById(R.id.item_info_remark_text);
        this.shipRemarkEdit = (EditText) v.internalFindViewById(R.id.item_info_backRemark_text);
        this.clearButton = (Button) v.internalFindViewById(R.id.item_info_get_number_btn);

        View itemInfoSelectAsk = v.internalFindViewById(R.id.item_info_select_ask);

        if (startDateText != null) {
            // 设定开始时间
            startDateText.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Each picker gets the opposite date field and the message to show when the
                    // chosen dates would be out of order; the start and end pickers pass different
                    // final flags.
                    showDatePicker(startDateText, endDateText,
                            "设置的开始时间不能大于结束时间",
                            false);
                }
            });
        }

        if (endDateText != null) {
            // 设定结束时间
            endDateText.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    showDatePicker(endDateText, startDateText,
                            "设置的结束时间不能小于开始时间", true);
                }
            });
        }

        if (clearButton != null) {
            clearButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {

                    //请求网络，获取单据编号
                    TextView numberText = agreementNoText;
                    // Runs off the UI thread because the number request goes over the network.
                    BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {
                        @Override
                        public void execute() {
                            TableName billType = TableName.XY_CLXY_CLXY;
                            JSONObject object = new JSONObject();
                            String number;
                            try {
                                object.put("billType", billType.tableName);
                                // The request body is the JSON {"billType": tableName}, encrypted
                                // with DesUtils.KEY before it is sent as "get_bill_number".
                                String payload = DesUtils.encrypt(object.toString(), DesUtils.KEY);
                                Settings2 result = new ArchiveDownloader().requestWithTimeout("get_bill_number", payload);
                                // Only code 0 means remark holds the new number; any other code or
                                // any thrown exception leaves number empty, so the number field is
                                // blanked.
                                if (result.code == 0) {
                                    number = result.remark;
                                } else {
                                    number = "";
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                                number = "";
                            }
                            // An effectively final copy is needed because the lambda cannot
                            // capture number, which is assigned in several branches.
                            String shown = number;
                            // post hands setText to the UI thread, since views must not be changed
                            // from the background task.
                            numberText.post(() -> numberText.setText(shown));
                        }
                    });
                }
            });
        }

        if (itemInfoSelectAsk != null) {
            itemInfoSelectAsk.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    host.showFragment(ListSelectFragment.newInstance(), false);
                }
            });
        }

        if (signedSwitch != null) {
            signedSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean check) {
                    // Every toggle forwards the new checked state to setSigned.
                    setSigned(check);
                }
            });
        }
    }

    @Override
    public void onFinishInflate() {
        // The flag makes inflation and notification happen at most once. Notifying after inflate
        // guarantees the children exist before onViewChanged binds them.
        if (!inflated) {
            inflated = true;
            inflate(getContext(), R.layout.agreement_operation_info_item_layout, this);
            presenter.notifyViewChanged((HasViews) this);
        }
        super.onFinishInflate();
    }

}
