/*
 * A delivery task row, built on DeliveryOrderView, that inflates its own layout and binds its
 * fields through the AndroidAnnotations view notifier. The constructor registers the view with a
 * private notifier. onFinishInflate inflates the layout once and fires that notifier.
 * onViewChanged then fills the inherited text, layout and button fields and wires each clickable
 * view it finds to onClick5. Callers must run onFinishInflate before using any of these fields.
 */
package app.ui.list;

import org.androidannotations.api.view.OnViewChangedNotifier;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.HasViews;
import android.content.Context;
import android.view.View;

import com.ixrilor.fenxiao.R;


public final class ReturnItemInflater extends DeliveryOrderView implements HasViews, OnViewChangedListener {  public boolean inflated = false;
    public final OnViewChangedNotifier injector = new OnViewChangedNotifier();

    public ReturnItemInflater(Context context) {
        super(context);
        // Registers this view with its own notifier, then restores the previous one
        OnViewChangedNotifier old = OnViewChangedNotifier.replaceNotifier(injector);
        OnViewChangedNotifier.registerOnViewChangedListener((OnViewChangedListener) this);
        OnViewChangedNotifier.replaceNotifier(old);
    }


    @Override
    public <T extends View> T internalFindViewById(int id) {
        return (T) findViewById(id);
    }

    @Override
    public void onViewChanged(HasViews finder) {
        // Looked up through the finder passed in, which here is this view itself, so the ids
        // resolve within the inflated layout.
        titleText = finder.internalFindViewById(R.id.lblHH);
        nameText = finder.internalFindViewById(R.id.lblKHMC);
        addressText = finder.internalFindViewById(R.id.lblKHDZ);
        contactText = finder.internalFindViewById(R.id.lblLXR);
        phoneText = finder.internalFindViewById(R.id.lblDH);
        dateText = finder.internalFindViewById(R.id.ddrq);
        distanceText = finder.internalFindViewById(R.id.lbljl);
        selectedLayout = finder.internalFindViewById(R.id.ll_menu);
        colorLayout = finder.internalFindViewById(R.id.ll_main);

        navButton = finder.internalFindViewById(R.id.btn_zrps);
        shipButton = finder.internalFindViewById(R.id.btn_qxps);
        cancelButton = finder.internalFindViewById(R.id.btn_ps);
        phoneLayout = finder.internalFindViewById(R.id.ll_lxr_dh);
        // These two views are not kept in fields; they only get the click handler.
        final View onClick = finder.internalFindViewById(R.id.btn_dh);
        final View onClick2 = finder.internalFindViewById(R.id.btn_dhlx);


        // Each listener is attached only if its id exists in the inflated layout, so a layout
        // without one of these views just leaves that action out.
        if(navButton !=null) {
            navButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // All five clickables share onClick5, which receives the clicked view itself.
                    ReturnItemInflater.this.onClick5(v);
                }
            });
        }

        if(cancelButton !=null) {
            cancelButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ReturnItemInflater.this.onClick5(v);
                }
            });
        }

        if(shipButton !=null) {
            shipButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ReturnItemInflater.this.onClick5(v);
                }
            });
        }

        if(onClick !=null) {
            onClick.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ReturnItemInflater.this.onClick5(v);
                }
            });
        }

        if(onClick2 !=null) {
            onClick2.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ReturnItemInflater.this.onClick5(v);
                }
            });
        }
    }

    @Override
    public void onFinishInflate() {
        // Guards against a second inflation, which would add another copy of the layout as
        // children of this view.
        if (!inflated) {
            inflated = true;
            inflate(getContext(),R.layout.list_item_distribution_task, this);
            injector.notifyViewChanged((HasViews) this);
        }
        super.onFinishInflate();
    }
}
