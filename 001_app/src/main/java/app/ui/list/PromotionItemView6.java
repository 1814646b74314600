/*
 * Binds a customer promotion or inspection row and wires its taps. The constructor registers the
 * view with its own OnViewChangedNotifier and sets the normal, abnormal and unexamined colours.
 * The first onFinishInflate inflates customer_promotion_item_layout and fires the notifier, so
 * onViewChanged stores the children in inherited fields and attaches click listeners. Six of the
 * views start an inspection, the copy button opens an agreement creation screen prefilled from
 * inspectionData, and layout11 opens RedFlushFragment for the agreement xyId.
 */
package app.ui.list;

import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.ixrilor.android.control.DelayBindRecyclerView;
import com.ixrilor.fenxiao.R;

import app.config.UserSession;
import app.customer.ui.AgreementEditFragment;
import app.customer.ui.AgreementCreateFragment;
import app.customer.ui.RedFlushFragment;
import app.sales.Agreement;
import app.sales.Bill;
import app.util2.UiHelper;

import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class PromotionItemView6 extends InspectionItemView2 implements HasViews, OnViewChangedListener {

    @Override
    public void onViewChanged(HasViews viewFinder) {
        brandNameView = (TextView) viewFinder.internalFindViewById(R.id.item_promotion_name_text);
        amountView = (TextView) viewFinder.internalFindViewById(R.id.item_promotion_wf_text);
        payTypeView = (TextView) viewFinder.internalFindViewById(R.id.item_promotion_ze_text);
        rowIdView = (TextView) viewFinder.internalFindViewById(R.id.item_promotion_yfh_text);
        unpaidView = (TextView) viewFinder.internalFindViewById(R.id.item_promotion_number_text);
        checkedView = (TextView) viewFinder.internalFindViewById(R.id.item_promotion_cash_text);
        remarkView = (TextView) viewFinder.internalFindViewById(R.id.item_promotion_remark_text);
        dateView = (TextView) viewFinder.internalFindViewById(R.id.item_promotion_examine_date);
        resultView = (TextView) viewFinder.internalFindViewById(R.id.item_promotion_examine_sfyc);
        noteView = (TextView) viewFinder.internalFindViewById(R.id.item_promotion_examine_bz);
        // imageList is cast to DelayBindRecyclerView and statusBar and arrowBar to LinearLayout;
        // these casts fail at runtime if the layout uses other view types for these ids.
        imageList = (DelayBindRecyclerView) viewFinder.internalFindViewById(R.id.item_promotion_examine_recyclerview);
        statusBar = (LinearLayout) viewFinder.internalFindViewById(R.id.item_promotion_product_layout);
        statusView = (TextView) viewFinder.internalFindViewById(R.id.item_promotion_sfxyjc_text);
        arrowBar = (LinearLayout) viewFinder.internalFindViewById(R.id.item_promotion_cash_layout);
        checkedAmountView = (TextView) viewFinder.internalFindViewById(R.id.item_promotion_examine_czr);
        // These three views are only needed for their listeners, so they are kept in locals rather
        // than fields.
        View jianTou = viewFinder.internalFindViewById(R.id.item_promotion_examine_jiantou);
        View copyBtn = viewFinder.internalFindViewById(R.id.item_promotion_copy_btn);
        View layout11 = viewFinder.internalFindViewById(R.id.item_promotion_layout11);

        // Each lookup is null-checked, so a layout without one of these ids simply gets no
        // listener for it.
        if (brandNameView != null) {
            // brandNameView, jianTou, dateView, statusBar, resultView and checkedAmountView all
            // lead to the same startInspection call.
            brandNameView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    startInspection();
                }
            });
        }

        if (jianTou != null) {
            jianTou.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    startInspection();
                }
            });
        }

        if (dateView != null) {
            dateView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    startInspection();
                }
            });
        }

        if (statusBar != null) {
            statusBar.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    startInspection();
                }
            });
        }

        if (resultView != null) {
            resultView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    startInspection();
                }
            });
        }

        if (checkedAmountView != null) {
            checkedAmountView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    startInspection();
                }
            });
        }

        if (copyBtn!= null) {
            copyBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A tap that arrives too soon after the previous one, as judged by
                    // UiHelper.isShortInterval, is ignored, which keeps a double tap from opening
                    // two screens.
                    if (UiHelper.isShortInterval()) {
                        return;
                    }
                    // Copying needs the add-agreement permission checked by canEditField2; without
                    // it a snackbar explains this and nothing opens.
                    if (!AgreementEditFragment.canEditField2()) {
                        UiHelper.broadcastSnackbar("协议复制功能需要有添加协议的权限。您无添加协议的权限无法使用该功能。");
                        return;
                    }
                    AgreementEditFragment newAgreement = new AgreementCreateFragment();
                    // The new agreement model is built from this row's inspectionData for the
                    // customer from getKHDA and stamped with the current salesman GUID, user id
                    // and salesman code from UserSession.
                    newAgreement.agreementModel = Bill.createBill(inspectionData, getKHDA().id, UserSession.salesmanGuid, UserSession.userId, UserSession.salesmanCode);
                    // The fragment receives the khda field as its customer, while the model above
                    // takes its id from getKHDA().
                    newAgreement.customer = khda;
                    newAgreement.mode = 0;
                    newAgreement.copy = true;
                    activity.openFragment(newAgreement, false);

                }
            });
        }

        if (layout11 != null) {
            layout11.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        // Viewing needs the permission checked by canEditField1; otherwise only a
                        // snackbar is shown.
                        if (!AgreementEditFragment.canEditField1()) {
                            UiHelper.broadcastSnackbar("您无查看协议的权限无法使用该功能。");
                            return;
                        }
                        // The agreement is loaded by the xyId field before the fragment opens; any
                        // exception from loading or opening is printed and swallowed, so the tap
                        // then does nothing visible.
                        Agreement agreement = Agreement.load(xyId);
                        RedFlushFragment fragment = RedFlushFragment.newInstance();
                        fragment.agreement = agreement;
                        fragment.customer = getKHDA();
                        activity.openFragment(fragment, false);
                    }
                    catch (Exception ex) {
                        ex.printStackTrace();
                    }

                }
            });
        }
    }

    public boolean inflated = false;
    public final OnViewChangedNotifier bus = new OnViewChangedNotifier();

    @Override
    public void onFinishInflate() {
        // Inflates only once, even if onFinishInflate is called again.
        if (!inflated) {
            inflated = true;
            inflate(getContext(), R.layout.customer_promotion_item_layout, this);
            bus.notifyViewChanged(this);
        }
        super.onFinishInflate();
    }

    public PromotionItemView6(Context context) {
        super(context);
        // register this view with its own notifier while it is being constructed
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(this.bus);
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        // The three status colours are resolved while the notifier is still swapped; the order
        // does not matter to the registration, which happened on the line before.
        this.normalColor = ContextCompat.getColor(this.getContext(), R.color.ddzt_green);
        this.abnormalColor = ContextCompat.getColor(this.getContext(), R.color.red);
        this.unexaminedColor = ContextCompat.getColor(this.getContext(), R.color.blue);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }


    @Override
    public <T extends View> T internalFindViewById(int id) {
        // Limits lookups to this view's own subtree.
        return this.findViewById(id);
    }
}
