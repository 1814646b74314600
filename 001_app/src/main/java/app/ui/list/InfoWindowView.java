/*
 * Shows a customer's map info window. create builds a MapInfoWindow and fills in the customer
 * name, type, address, distance from the current location and picture. It also counts the
 * customer's reminders, products, promotions and brand balances through SalesQueries. Taps on the
 * window's buttons arrive at onButtonClick, which expects the listener to be a
 * MapInfoWindowListener and uses its fragment, row, target and marker to open the customer detail,
 * start navigation or close the window.
 */
package app.ui.list;

import com.bumptech.glide.BitmapTypeRequest;
import com.bumptech.glide.DrawableTypeRequest;
import com.bumptech.glide.Glide;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.amap.api.maps.model.LatLng;
import com.amap.api.navi.model.NaviLatLng;
import com.ixrilor.fenxiao.R;
import com.ixrilor.fenxiao.activity.NaviActivity;

import app.customer.ui.MapInfoWindowListener;
import app.data.Row;
import app.data.Table;
import app.sales.query.SalesQueries;
import app.util.bind.ValueHelper;
import app.util2.AppUtils;


import java.util.UUID;

public class InfoWindowView extends LinearLayout {
    public Context context;
    public TextView customerNameText;
    public TextView customerTypeText;
    public TextView addressText;
    public TextView distanceText;
    public ImageView pictureView;
    public TextView reminderText;
    public TextView returnText;
    public TextView promotionText;
    public TextView balanceText;
    /**
     * Set only by create when a row is given; onButtonClick casts it to MapInfoWindowListener.
     */
    public InfoWindowView.InfoWindowListener listener;

    public InfoWindowView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void onButtonClick(View button) {
        switch (button.getId()) {
            case R.id.button_infoWindow_lineMap_look: {
                MapInfoWindowListener windowListener = (MapInfoWindowListener) listener;
                windowListener.fragment.openCustomerDetail(windowListener.row);
                break;
            }
            case R.id.button_infoWindow_lineMap_navi: {
                MapInfoWindowListener windowListener = (MapInfoWindowListener) listener;
                // prefer the installed AMap app, otherwise navigate inside the app
                if (AppUtils.isPackageInstalled("com.autonavi.minimap")) {
                    Row row = windowListener.row;
                    // The start coordinates are left empty and labelled with the my-location name;
                    // the destination takes target's latitude and longitude and the KHMC customer
                    // name.
                    Intent intent = new Intent("android.intent.action.VIEW",
                            Uri.parse(ValueHelper.newBuilder("amapuri://route/plan/?sid=&slat=&slon=&sname=我的位置&did=&dlat=")
                                    .append(windowListener.target.latitude).append("&dlon=").append(windowListener.target.longitude).append("&dname=")
                                    .append(row.getString(row.table.getFieldIndex("KHMC"))).append("&dev=0&t=0").toString()));
                    windowListener.fragment.startActivity(intent);
                    // Breaking here skips the in-app fallback below.
                    break;
                }
                // Fallback: NaviActivity receives start and end as NaviLatLng extras, the start
                // taken from the fragment's lastLocation and the end from target.
                Intent intent = new Intent(windowListener.fragment.getActivity(), NaviActivity.class);
                NaviLatLng start = new NaviLatLng(windowListener.fragment.lastLocation.getLatitude(), windowListener.fragment.lastLocation.getLongitude());
                NaviLatLng end = new NaviLatLng(windowListener.target.latitude, windowListener.target.longitude);
                intent.putExtra("start", start);
                intent.putExtra("end", end);
                Activity activity = windowListener.fragment.getActivity();
                activity.startActivity(intent);
                break;
            }
            case R.id.image_infoWindow_lineMap_close:
                ((MapInfoWindowListener) listener).marker.hideInfoWindow();
                break;
            default:
                break;
        }
    }

    public interface InfoWindowListener {
        void onClickCustomer(Row row);

        void onClickMessage(Row row);
    }

    public static InfoWindowView create(Context context, Row row, LatLng locationPoint, LatLng targetPoint, InfoWindowView.InfoWindowListener listener) {
        // The view is created in code, so the framework never calls onFinishInflate on it; calling
        // it here runs the inflation step before the child views are used.
        MapInfoWindow newView = new MapInfoWindow(context, null, R.attr.list_item_upload_data);
        newView.onFinishInflate();
        InfoWindowView view = newView;
        view.setBackgroundColor(ContextCompat.getColor(context, R.color.no_color));
        // With a null row the view is returned with only its background set; listener and context
        // are assigned only in this branch.
        if (row != null) {
            view.listener = listener;
            view.context = context;
            ValueHelper.setViewFromField(row.table, "KHMC", row, view.customerNameText);
            ValueHelper.setViewFromField(row.table, "KHLBMC", row, view.customerTypeText);
            ValueHelper.setViewFromField(row.table, "XXDZ", row, view.addressText);
            // Arguments go longitude first, then latitude, for each point.
            double distanceValue = SalesQueries.calculateDistance(locationPoint.longitude, locationPoint.latitude, targetPoint.longitude, targetPoint.latitude);
            int originalDimen;
            originalDimen = (int) distanceValue;
            StringBuilder value = new StringBuilder();
            // above 1000 m the distance is shown in whole kilometres
            if (distanceValue > 1000) {
                // Integer division truncates: 2500.7 becomes 2500 and is shown as 2公里, while
                // exactly 1000 falls to the else branch as 1000米.
                value.append(originalDimen / 1000);
                value.append("公里");
            } else {
                value.append(originalDimen);
                value.append("米");
            }
            String distance = value.toString();
            view.distanceText.setText(String.format("距离我%s", distance));

            // The picture request is a centre-cropped bitmap with infowindow_picture as both
            // placeholder and error image, delivered to pictureView through BitmapImageTarget.
            DrawableTypeRequest builder = Glide.with(view.context).fromString();
            builder.load("");
            BitmapTypeRequest imageRequest = builder.asBitmap();
            imageRequest.centerCrop();
            imageRequest.error(R.drawable.infowindow_picture);
            imageRequest.placeholder(R.drawable.infowindow_picture);
            BitmapImageTarget target = new BitmapImageTarget(view, view.pictureView);

            imageRequest.into(target);

            // All four queries are keyed by the customer's ID field and return their tables
            // directly on the calling thread.
            UUID customerId = row.getUuid(row.table.getFieldIndex("ID"));
            Table table = SalesQueries.getReminders(customerId);
            Table returnList = SalesQueries.searchProductsForCustomer("", customerId);
            Table promotionList = SalesQueries.getCustomerPromotions(customerId);
            // Only the first table of the brand-balance result is counted.
            Table balance = SalesQueries.getBrandBalances(customerId).getTable(0);
            int count = 0;
            count = table.getRowCount();
            // Each label is written only when its count is above zero; otherwise it keeps the text
            // from the layout.
            if (count > 0) {
                view.reminderText.setText(String.format("提醒(%s)", count));
            }
            count = returnList.getRowCount();
            if (count > 0) {
                view.returnText.setText(String.format("订还货(%s)", count));
            }
            count = promotionList.getRowCount();
            if (count > 0) {
                view.promotionText.setText(String.format("促销(%s)", count));
            }
            count = balance.getRowCount();
            if (count > 0) {
                view.balanceText.setText(String.format("余额(%s)", count));
            }
        }
        return view;
    }
}
