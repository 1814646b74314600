package app.ui.list;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixrilor.fenxiao.R;

import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

/**
 * View-binding subclass of InfoWindowView: inflates the map marker popup, binds its texts and picture and sends the look, navigate and close buttons to onButtonClick.
 */
public final class MapInfoWindow extends InfoWindowView implements HasViews, OnViewChangedListener {
    public boolean inflated = false;
    public final OnViewChangedNotifier binder = new OnViewChangedNotifier();

    public MapInfoWindow(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(binder);
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    @Override
    public void onFinishInflate() {
        // Inflation runs once; a second call only reaches the superclass.
        if (!inflated) {
            inflated = true;
            inflate(getContext(), R.layout.view_map_info_window, this);
            binder.notifyViewChanged(this);
        }
        super.onFinishInflate();
    }

    @Override
    public void onViewChanged(HasViews finder) {
        customerNameText = finder.internalFindViewById(R.id.tvCustomerName);
        customerTypeText = finder.internalFindViewById(R.id.tvCustomerType);
        addressText = finder.internalFindViewById(R.id.tvAddress);
        distanceText = finder.internalFindViewById(R.id.tvDistance);
        pictureView = finder.internalFindViewById(R.id.ivPicture);
        reminderText = finder.internalFindViewById(R.id.tvReminder);
        returnText = finder.internalFindViewById(R.id.tvReturn);
        promotionText = finder.internalFindViewById(R.id.tvPromotion);
        balanceText = finder.internalFindViewById(R.id.tvBalance);
        View.OnClickListener clickListener = view -> MapInfoWindow.this.onButtonClick(view);
        View button_infoWindow_lineMap_lookView = finder.internalFindViewById(R.id.button_infoWindow_lineMap_look);
        if (button_infoWindow_lineMap_lookView != null) {
            button_infoWindow_lineMap_lookView.setOnClickListener(clickListener);
        }
        View button_infoWindow_lineMap_naviView = finder.internalFindViewById(R.id.button_infoWindow_lineMap_navi);
        if (button_infoWindow_lineMap_naviView != null) {
            button_infoWindow_lineMap_naviView.setOnClickListener(clickListener);
        }
        View image_infoWindow_lineMap_closeView = finder.internalFindViewById(R.id.image_infoWindow_lineMap_close);
        if (image_infoWindow_lineMap_closeView != null) {
            image_infoWindow_lineMap_closeView.setOnClickListener(clickListener);
        }
    }

    @Override
    public <T extends View> T internalFindViewById(int id) {
        return findViewById(id);
    }
}
