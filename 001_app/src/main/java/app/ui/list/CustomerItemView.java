/*
 * Binds one customer list row onto a recycled or new row view. It fills the name, distance,
 * tax-free flag, visit-frequency badge, address, contact, code, avatar and VIP icon from a Row and
 * the Customer that the row's id finds. Every visibility and colour is set on both branches,
 * because a recycled view keeps whatever the previous row left. A sales summary is then loaded off
 * the main thread and handed to SalesSummaryObserver.
 */
package app.ui.list;

import com.bumptech.glide.BitmapTypeRequest;
import com.bumptech.glide.Glide;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;
import io.reactivex.Observable;
import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixrilor.android.control.SingleLineZoomTextView;
import com.ixrilor.fenxiao.R;

import app.data.Row;
import app.util.bind.ValueHelper;
import app.util2.DateUtils;
import app.util2.NumberUtils;
import app.sales.Customer;
import app.sales.query.SalesQueries;
import app.config.AppConfig;
import app.location.LocationInfo;

import java.util.Date;

public class CustomerItemView extends LinearLayout {

    public TextView titleView;
    public TextView subtitleView;
    public TextView countView;
    public TextView extraView;
    public ImageView avatarView;
    public ImageView vipView;
    public TextView nameView;
    public TextView tagView;
    public ImageView flagView;
    // 距离显示
    public TextView distanceView;
    public SingleLineZoomTextView addressView; //客户地址
    // 频率显示
    public TextView visitView;
    public TextView typeView;

    /**
     * Set on every bind with a non-null record, from the row's id field. The rest of bind reads it
     * for the flags, title, subtitle, avatar and sales summary.
     */
    public Customer customer = null;
    public Context context;

    public static CustomerItemView bind(Context context, View recycleView, Row record, boolean isMain, int position) {

        CustomerItemView view = (CustomerItemView) recycleView;

        if (view == null) {
            // A view built with new is not inflated from XML, so onFinishInflate is called by hand
            // here. This gives the child view fields a chance to be set before the writes below
            // use them.
            view = new SelectCustomerItemView(context, null, R.attr.list_item_select_product);
            view.onFinishInflate();
        }

        if (record != null) {
            view.context = context;
            ValueHelper.setTextSum(position, 1, view.countView);
            ValueHelper.setViewFromField(record.table, "KHMC", record, view.nameView);

            // 距离显示
            double AliLat = record.getDouble(record.table.getFieldIndex("AliLat"), -1);
            double AliLong = record.getDouble(record.table.getFieldIndex("AliLng"), -1);
            String distanceStr = "";
            // A coordinate of zero or below counts as unlocated, including the -1 default passed
            // to getDouble. It shows the not-located text without any distance work.
            if (AliLat <= 0 || AliLong <= 0) {
                distanceStr = "未定位";
            } else {
                double distance = NumberUtils.scaleDouble(record.getDouble(record.table.getFieldIndex("distance"), -1), 0).doubleValue();

                // A stored distance at or above 999999.99 is treated as invalid and recomputed
                // from the cached LocationInfo when one exists. If it is still that large
                // afterwards, the text is left empty.
                if (distance >= 999999.99)  //重新计算距离
                {
                    LocationInfo location = AppConfig.cachedSettingsB;
                    if (location != null) {
                        distance = SalesQueries.calculateDistance(AliLong, AliLat, location.longitude, location.latitude);
                    }
                }
                if (distance >= 999999.99) //临时错误判断
                {
                    distanceStr = "";
                } else if (distance < 500) {
                    distanceStr = (int) NumberUtils.scaleDouble(distance, 0).doubleValue() + "米";
                } else if (distance < 1000) {
                    distanceStr = ValueHelper.appendIntReturn(new StringBuilder(), (int) NumberUtils.scaleDouble(distance / 500, 0).doubleValue(), "里");
                } else {
                    distanceStr = (int) NumberUtils.scaleDouble(distance / 1000, 0).doubleValue() + "公里";
                }
            }
            view.distanceView.setText(distanceStr);

            view.customer = Customer.findById(record.getUuid(record.table.getFieldIndex("id")));

            if (view.customer.pztTaxFree) {
                view.flagView.setVisibility(VISIBLE);
            } else {
                view.flagView.setVisibility(GONE);
            }

            // 频率显示
            int freq = record.getInt(record.table.getFieldIndex("bfzq"));
            Date lastBfDate = record.getDate(record.table.getFieldIndex("zhbfsj"));

            Date today = DateUtils.getToday();

            // setBackground needs API 16 (JELLY_BEAN), so older devices take
            // setBackgroundDrawable. The blue style is reset on every bind so that a recycled view
            // does not keep an earlier orange style.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                view.visitView.setBackground(androidx.core.content.res.ResourcesCompat.getDrawable(view.getResources(), R.drawable.corner_shape_blue, null));
            } else {
                view.visitView.setBackgroundDrawable(view.getResources().getDrawable(R.drawable.corner_shape_blue));
            }
            view.visitView.setTextColor(androidx.core.content.ContextCompat.getColor(view.context, R.color.blue_main));

            String formatFreq = "";
            if (DateUtils.compareDays(today, lastBfDate) == 0) {
                formatFreq = freq + "天/次，今天已拜访";
            } else {
                // 相差天数
                long days = (today.getTime() - lastBfDate.getTime()) / 1000 / 60 / 60 / 24 + 1;
                // days is the elapsed whole days, truncated by long division, plus one: a last
                // visit 2.5 days before today gives 2 + 1 = 3. Above freq the badge turns orange,
                // and at 365 or more the never-visited text replaces the count.
                if (days <= freq) {
                    formatFreq = freq + "天/次，" + days + "天前拜访";
                } else {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                        view.visitView.setBackground(androidx.core.content.res.ResourcesCompat.getDrawable(view.getResources(), R.drawable.corner_shape_orange, null));
                    } else {
                        view.visitView.setBackgroundDrawable(view.getResources().getDrawable(R.drawable.corner_shape_orange));
                    }
                    view.visitView.setTextColor(androidx.core.content.ContextCompat.getColor(view.context, R.color.text_orangeList_background));

                    if (days >= 365) {
                        formatFreq = freq + "天/次，从未拜访";
                    } else {
                        formatFreq = freq + "天/次，" + days + "天前拜访";
                    }
                }
            } // if

            view.visitView.setText(formatFreq);

            // 地址显示
            String address = record.getString(record.table.getFieldIndex("XXDZ")).trim();
            // The address is trimmed first, so an address made only of spaces is hidden like an
            // empty one.
            if ("".equals(address)) {
                view.addressView.setText("");
                view.addressView.setVisibility(GONE);
            } else {
                // 半角字符转为全角
                char[] chars = address.toCharArray();
                // Each space becomes U+3000, and every other char below U+007F is shifted by 65248
                // (0xFEE0). For example, 'A' (U+0041) becomes U+FF21.
                for (int i = 0; i < chars.length; i++) {
                    if (chars[i] == ' ') {
                        chars[i] = '\u3000';
                    } else if (chars[i] < '\u007f') {
                        chars[i] += 65248;
                    }
                }
                view.addressView.setText(new String(chars));
                view.addressView.setVisibility(VISIBLE);
            }

            view.titleView.setText(view.customer.contact);
            view.subtitleView.setText(view.customer.code);
            Customer customer = view.customer;
            //customer头像
            BitmapTypeRequest avatarRequest = Glide.with(view.context).load(customer.getPhotoUrl()).asBitmap();
            avatarRequest.centerCrop();
            avatarRequest.placeholder(R.drawable.ic_customer);
            avatarRequest.error(R.drawable.ic_customer);
            avatarRequest.into(view.avatarView);
            if (view.customer.specialFlag) {
                view.vipView.setVisibility(VISIBLE);
                //vip图标
                Glide.with(view.context).load(Integer.valueOf(R.drawable.ic_mm)).asBitmap().into(view.vipView);
            } else {
                view.vipView.setVisibility(GONE);
            }

            Customer customer1 = view.customer;
            // subscribeOn moves the SalesHistorySource work to Schedulers.io(), and observeOn
            // delivers its emissions to SalesSummaryObserver on the Android main thread.
            Observable.create(new SalesHistorySource(view, customer1))
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new SalesSummaryObserver(view));
        } // if

        // This runs even for a null record, so the highlight always follows isMain: a white name
        // on blue_main for the main row, and productName_black on a transparent background
        // otherwise.
        if (isMain) {
            view.nameView.setTextColor(Color.WHITE);
            view.setBackgroundColor(context.getResources().getColor(R.color.blue_main));
        } else {
            view.nameView.setTextColor(context.getResources().getColor(R.color.productName_black));
            view.setBackgroundColor(Color.TRANSPARENT);
        }

        return view;

    }

    public CustomerItemView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
}
