/*
 * Handles taps from the customer arrears list. A customer tap opens the agreement in a
 * RedFlushFragment when the user may view agreements, and a record tap opens an image fragment for
 * that row. Both push the new fragment onto the host activity.
 */
package app.customer.archive;

import app.customer.ui.AgreementEditFragment;
import app.customer.ui.GdzcImageFragment;
import app.customer.ui.RedFlushFragment;
import app.data.Row;
import app.sales.Agreement;
import app.ui.list.CustomerArrearsView;
import app.util.bind.ValueHelper;
import app.util2.UiHelper;

import java.util.UUID;

public class ProtocolViewListener implements CustomerArrearsView.ArrearsListener {
    public final CustomerVisitFragment activity;

    public ProtocolViewListener(final CustomerVisitFragment fragment) {
        activity = fragment;
    }

    @Override
    public void onCustomerSelected(UUID customerId) {
        try {
            // Without this permission the user sees a snackbar and no agreement is loaded.
            if (!AgreementEditFragment.canEditField1()) {
                UiHelper.broadcastSnackbar("您无查看协议的权限无法使用该功能。");
                return;
            }
            Agreement agreement = Agreement.load(customerId);
            RedFlushFragment nextFragment = RedFlushFragment.newInstance();
            nextFragment.agreement = agreement;
            nextFragment.customer = activity.customer;
            activity.activity.pushFragment(nextFragment, false);
        } catch (final Exception ex) {
            // Any failure while loading the agreement or building the fragment is shown in a
            // message dialog with the exception text appended.
            UiHelper.showMessage(activity.activity, "提醒", ValueHelper.appendExceptionMessage(ex, ValueHelper.newBuilder("无法初始化协议内容。错误信息：")));
        }
    }

    @Override
    public void onRecordSelected(Row record) {
        GdzcImageFragment fragment = GdzcImageFragment.newInstance();
        // The tapped row itself becomes the request parameters. Load mode 3 and autoPlay off are
        // passed to GdzcImageFragment as they are.
        fragment.requestParams = record;
        fragment.loadMode = 3;
        fragment.autoPlay = false;
        activity.activity.pushFragment(fragment, false);
    }
}
