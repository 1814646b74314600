/*
 * Inflates the offline order detail layout into an UploadDataItemView7 and binds its product,
 * quantity, price, cost, remark and barcode views. The instance initializer registers the view as
 * a listener on its own notifier. onFinishInflate inflates once and notifies, which triggers
 * onViewChanged to look up every view by id. Fields declared in the superclass are therefore
 * filled only after the first onFinishInflate call.
 */
package app.ui.list;

import org.androidannotations.api.view.OnViewChangedNotifier;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.HasViews;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixrilor.fenxiao.R;


public final class OfflineAddOrderDetailView extends UploadDataItemView7 implements HasViews, OnViewChangedListener {


    public OfflineAddOrderDetailView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Set on the first onFinishInflate so that later calls skip inflation.
     */
    public boolean inflated = false;
    public final OnViewChangedNotifier injector = new OnViewChangedNotifier();
    {
        // register this view as listener while its own notifier is the current one
        OnViewChangedNotifier top = OnViewChangedNotifier.replaceNotifier(injector);
        // Instance initializers run before the constructor body, so this swap happens during
        // construction. the current notifier is restored right after, so whatever was current before is kept.
        OnViewChangedNotifier.registerOnViewChangedListener((OnViewChangedListener) this);
        OnViewChangedNotifier.replaceNotifier(top);
    }
    @Override
    public void onViewChanged(HasViews vf) {
        // Eighteen fields are assigned here. Three of them are LinearLayout rows and the rest are
        // TextViews, so a layout that uses another view type for one of these ids makes its cast
        // throw ClassCastException.
        productName = (TextView)vf.internalFindViewById(R.id.lblCPMC);
        specView = (TextView)vf.internalFindViewById(R.id.lblGGXH);
        primaryQty = (TextView)vf.internalFindViewById(R.id.lblSLD);
        middleQty = (TextView)vf.internalFindViewById(R.id.lblSLZ);
        smallQty = (TextView)vf.internalFindViewById(R.id.lblSLX);
        dateView = (TextView)vf.internalFindViewById(R.id.lblSCRQ);
        primaryPrice = (TextView)vf.internalFindViewById(R.id.lblDJD);
        middlePrice = (TextView)vf.internalFindViewById(R.id.lblDJZ);
        smallPrice = (TextView)vf.internalFindViewById(R.id.lblDJX);
        rowNumber = (TextView)vf.internalFindViewById(R.id.tvRowId);
        secondaryUnitRow = (LinearLayout)vf.internalFindViewById(R.id.llMid);
        detailRow = (LinearLayout)vf.internalFindViewById(R.id.llSmall);
        remarkView = (TextView)vf.internalFindViewById(R.id.tvBZ);
        primaryCost = (TextView)vf.internalFindViewById(R.id.lblCBDJD);
        middleCost = (TextView)vf.internalFindViewById(R.id.lblCBDJZ);
        smallCost = (TextView)vf.internalFindViewById(R.id.lblCBDJX);
        barcodeRow = (LinearLayout)vf.internalFindViewById(R.id.llBottom);
        barcodeView = (TextView)vf.internalFindViewById(R.id.labTM);
    }

    @Override
    public <T extends View> T internalFindViewById(int resId) {
        return (T) findViewById(resId);
    }

    @Override
    public void onFinishInflate() {
        // Without this guard, each call would inflate the layout again and append a second set of
        // children.
        if (!this.inflated) {
            this.inflated = true;
            inflate(getContext(), R.layout.list_item_view_offline_add_order_detail, this);
            this.injector.notifyViewChanged((HasViews) this);
        }
        // super.onFinishInflate runs on every call, after the fields have been bound on the first
        // one.
        super.onFinishInflate();
    }


}
