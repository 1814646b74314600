/*
 * Shows the salesman's profile screen, filling a personal-resource layout from static UserSession
 * fields through the AndroidAnnotations view-binding pattern. onCreate registers this fragment on
 * its own notifier and onCreateView keeps the root view. onViewCreated then fires onViewChanged,
 * which looks up the views, wires two click handlers and writes the session values into them.
 * onDestroyView drops every view reference, so the next view creation binds them again. Boolean
 * flags are shown as "是" or "否" (yes/no).
 */
package app.customer.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixrilor.fenxiao.R;

import app.config.AppConfig;
import app.config.UserSession;

import java.util.HashMap;

import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class ResourceFragment extends InfoFragmentBase implements HasViews, OnViewChangedListener {

    public View rootView;
    /**
     * This fragment's own notifier: onCreate makes it current so the listener registration lands
     * on it, and onViewCreated fires it.
     */
    public final OnViewChangedNotifier ankoContext = new OnViewChangedNotifier();

    @Override
    public <T extends View> T internalFindViewById(int id) {
        // Returns null before onCreateView and after onDestroyView, so any lookup outside the
        // view's lifetime yields null.
        return rootView == null ? null : (T)rootView.findViewById(id);
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        // The setText calls further down assume each of these lookups found its view. Only
        // backView and customerLayout are null-checked, so a layout missing any other id throws a
        // NullPointerException in this method.
        customerPhoto = (ImageView)hasViews.internalFindViewById(R.id.imageView_resource_head);
        customerName = (TextView)hasViews.internalFindViewById(R.id.textView_resource_name);
        customerAddress = (TextView)hasViews.internalFindViewById(R.id.textView_resource_login);
        storageNumberText = (TextView)hasViews.internalFindViewById(R.id.textView_resource_carNumber);
        dateText = (TextView)hasViews.internalFindViewById(R.id.textView_resource_business);
        moneyText = (TextView)hasViews.internalFindViewById(R.id.textView_resource_describe);
        documentTypeText = (TextView)hasViews.internalFindViewById(R.id.textView_resource_payCard);
        remarksText = (TextView)hasViews.internalFindViewById(R.id.textView_resource_intoStoreCamera);
        quantityText = (TextView)hasViews.internalFindViewById(R.id.textView_resource_outStoreCamera);
        priceText = (TextView)hasViews.internalFindViewById(R.id.textView_resource_orderDeclare);
        amountText = (TextView)hasViews.internalFindViewById(R.id.textView_resource_placeOrderStock);
        taxText = (TextView)hasViews.internalFindViewById(R.id.textView_resource_intoStoreDownloadStock);
        discountText = (TextView)hasViews.internalFindViewById(R.id.textView_resource_intoStoreDownloadHistorySale);
        totalText = (TextView)hasViews.internalFindViewById(R.id.textView_resource_saleModifyPrice);
        unitText = (TextView)hasViews.internalFindViewById(R.id.textView_resource_returnGoodsModifyPrice);
        codeText = (TextView)hasViews.internalFindViewById(R.id.textView_resource_modifyPreference);
        specText = (TextView)hasViews.internalFindViewById(R.id.textView_resource_allowRed);
        brandText = (TextView)hasViews.internalFindViewById(R.id.textView_resource_watchStock);
        colorText = (TextView)hasViews.internalFindViewById(R.id.textView_resource_manageDate);
        sizeText = (TextView)hasViews.internalFindViewById(R.id.textView_resource_firstUseAdvancePrice);
        noteText = (TextView)hasViews.internalFindViewById(R.id.textView_resource_allowNegativeStockUpload);
        createTimeText = (TextView)hasViews.internalFindViewById(R.id.textView_resource_ticketHead);
        auditTimeText = (TextView)hasViews.internalFindViewById(R.id.textView_resource_ticketFoot);
        View backView = hasViews.internalFindViewById(R.id.textView_title_back);
        View customerLayout = hasViews.internalFindViewById(R.id.llCustomer);
        // Tapping the back title calls the inherited reloadData.
        if (backView != null) {
            backView.setOnClickListener((View.OnClickListener)(new View.OnClickListener() {
                public final void onClick(View it) {
                    reloadData();
                }
            }));
        }

        if (customerLayout != null) {
            customerLayout.setOnClickListener((View.OnClickListener)(new View.OnClickListener() {
                public final void onClick(View it) {
                    // Opens a web page at the URL from AppConfig.buildWebsiteUrl, titled "业务员档案卡"
                    // (salesman profile card), and pushes it with false as the second argument.
                    WebViewFragment params = new WebViewFragment4();
                    params.url = AppConfig.buildWebsiteUrl();
                    params.title = "业务员档案卡";
                    activity.pushFragment(params, false);
                }
            }));
        }

        // Loads the photo keyed by UserSession.salesmanGuid into customerPhoto, using the hosting
        // activity.
        AppConfig.loadCustomerPhoto(activity, UserSession.salesmanGuid, customerPhoto);
        customerName.setText(UserSession.salesmanCode);
        customerAddress.setText(UserSession.lastErrorMessage);
        storageNumberText.setText(UserSession.loginTime);
        dateText.setText(UserSession.currentOrderNo);
        moneyText.setText(UserSession.sessionKey);
        // Each flag maps to text in the same way: true becomes "是" and false becomes "否".
        documentTypeText.setText(UserSession.canPrintOrder ? "是" : "否");
        remarksText.setText(UserSession.isApproved ? "是" : "否");
        quantityText.setText(UserSession.isDirty ? "是" : "否");
        priceText.setText(UserSession.isUploading ? "是" : "否");
        amountText.setText(UserSession.isMultiUser ? "是" : "否");
        taxText.setText(UserSession.hasExported ? "是" : "否");
        discountText.setText(UserSession.isDownloading ? "是" : "否");
        totalText.setText(UserSession.isPrintEnabled ? "是" : "否");
        unitText.setText(UserSession.isLocked ? "是" : "否");
        codeText.setText(UserSession.isCrossSaleAllowed ? "是" : "否");
        specText.setText(UserSession.isFirstRun ? "是" : "否");
        brandText.setText(UserSession.isCustomerMode ? "是" : "否");
        colorText.setText(UserSession.hasCompanyInfo ? "是" : "否");
        sizeText.setText(UserSession.isInventoryVisible ? "是" : "否");
        noteText.setText(UserSession.isSalesmanMode ? "是" : "否");
        createTimeText.setText(UserSession.customerName);
        auditTimeText.setText(UserSession.ticketFoot);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        OnViewChangedNotifier notifier = this.ankoContext;
        // replaceNotifier returns the notifier that was current before. The listener must be
        // registered while ankoContext is current. Restoring the previous notifier after
        // super.onCreate keeps later registrations elsewhere off this fragment's notifier.
        OnViewChangedNotifier previous = OnViewChangedNotifier.replaceNotifier(notifier);
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previous);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        // A view returned by the superclass is used as it is. Otherwise fragment_personal_resource
        // is inflated with attachToRoot false, leaving the fragment machinery to attach it.
        rootView = view != null ? view : inflater.inflate(R.layout.fragment_personal_resource, container, false);
        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // This runs after rootView has been set in onCreateView, so the lookups in onViewChanged
        // resolve against the new hierarchy.
        this.ankoContext.notifyViewChanged(this);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Clearing these stops the fragment from holding the destroyed view tree; onViewChanged
        // assigns them again on the next view creation.
        rootView = null;
        customerPhoto = null;
        customerName = null;
        customerAddress = null;
        storageNumberText = null;
        dateText = null;
        moneyText = null;
        documentTypeText = null;
        remarksText = null;
        quantityText = null;
        priceText = null;
        amountText = null;
        taxText = null;
        discountText = null;
        totalText = null;
        unitText = null;
        codeText = null;
        specText = null;
        brandText = null;
        colorText = null;
        sizeText = null;
        noteText = null;
        createTimeText = null;
        auditTimeText = null;
    }

    public ResourceFragment() {
        new HashMap<>();
    }
}
