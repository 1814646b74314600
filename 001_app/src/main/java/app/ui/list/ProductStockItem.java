/*
 * Builds or reuses a grid tile for a GridItem. A new tile is created as a NineMoveGridItem and
 * inflated, while a recycled convertView is reused as it is. The tile then gets the item's title,
 * icon, background colour, bottom caption, three quantities and flag. For adapter type 2 in
 * customer mode it also sums warehouse stock on an io thread into large, middle and small unit
 * totals. That string is delivered on the main thread to a MessageSubscriber for the tile.
 */
package app.ui.list;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;
import io.reactivex.ObservableEmitter;
import io.reactivex.Observable;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixrilor.android.control.SingleLineZoomTextView;
import com.ixrilor.android.control.StatisticsQuantityView;
import com.ixrilor.fenxiao.R;

import app.util2.GuidHelper;
import app.sales.query.SalesQueries;
import app.config.AppConfig;
import app.config.UserSession;
import app.location.GridItem;
import app.util.bind.ValueHelper;
import app.data.Row;


import java.util.UUID;

public class ProductStockItem extends LinearLayout {
    public ProductStockItem(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * A non-null convertView must be a ProductStockItem. With a null item only the stock refresh
     * below can change the tile.
     */
    public static ProductStockItem getItemView(Context context, View convertView, GridItem item, int adapterType) {
        ProductStockItem pti;
        if (convertView == null) {
            pti = new NineMoveGridItem(context, null, R.attr.main_grid_item);
            // Called directly because the view is built in code rather than inflated from XML, so
            // the framework does not run this hook for it.
            pti.onFinishInflate();
        } else {
            pti = (ProductStockItem) convertView;
        }

        if (item != null) {
            pti.titleView.setText(item.title);
            pti.iconView.setImageResource(item.iconRes);
            pti.backgroundLayout.setBackgroundColor(pti.getResources().getColor(item.colorRes));
            pti.setBottomTitle(item.key);

            // the subtitle holds three space-separated quantities
            String[] values = item.subtitle.split(" ");
            // A subtitle with fewer than three parts throws ArrayIndexOutOfBoundsException; parts
            // after the third are ignored.
            pti.quantityView.setQuantities(values[0], values[1], values[2]);

            // INVISIBLE rather than GONE keeps the flag's layout space when it is hidden.
            if (item.showIcon) {
                pti.flagView.setVisibility(View.VISIBLE);
            } else {
                pti.flagView.setVisibility(View.INVISIBLE);
            }
            pti.item = item;
        }

        // The query runs on every call in this mode, recycled views included.
        if (adapterType == 2 && UserSession.isCustomerMode) {
            // sums the stock rows into large / middle / small unit totals off the main thread
            Observable.<String>create(emitter -> {
                UUID warehouseId = UserSession.warehouseId;
                UUID guid = GuidHelper.getGuid();
                int smallTotal = 0;
                int largeTotal = 0;
                int middleTotal = 0;
                for (Row row : SalesQueries.findProductsFiltered(warehouseId, warehouseId, guid, false, false, 0, "").rows) {
                    // Available stock starts from ZRKC, goes through readFieldPlus with RKSL and
                    // then has CKSL subtracted, then goes through readFieldPlus again with TZSL
                    // and has ycksl subtracted.
                    int openingStock = row.getInt(row.table.getFieldIndex("ZRKC"));
                    int afterOut = ValueHelper.readFieldPlus(row.table, "RKSL", row, openingStock) - row.getInt(row.table.getFieldIndex("CKSL"));
                    int available = ValueHelper.readFieldPlus(row.table, "TZSL", row, afterOut) - row.getInt(row.table.getFieldIndex("ycksl"));
                    int largeRatio = row.getInt(row.table.getFieldIndex("zlhsbl"));
                    int middleRatio = row.getInt(row.table.getFieldIndex("zjhsbl"));
                    int large;
                    // A largeRatio of 0 or 1 splits out no large units; otherwise whole large
                    // units are available / largeRatio. Example: available 25 and largeRatio 12
                    // give large 2.
                    if (largeRatio == 1 || largeRatio == 0) {
                        large = 0;
                    } else {
                        large = available / largeRatio;
                    }
                    int middle;
                    // Middle units come from remainderDiv; a middleRatio that is not positive
                    // splits out none.
                    if (middleRatio > 0) {
                        middle = ValueHelper.remainderDiv(large, largeRatio, available, middleRatio);
                    } else {
                        middle = 0;
                    }
                    largeTotal += large;
                    middleTotal += middle;
                    // Small units are what remains after the large and middle units are removed.
                    // Example: 25 with 2 large units of 12 and no middle units leaves 1.
                    smallTotal += available - largeRatio * large - middleRatio * middle;
                }
                // Same space-separated three-value form the tile reads from a subtitle, in large,
                // middle, small order.
                String totals = largeTotal + " " + middleTotal + " " + smallTotal;
                ObservableEmitter createEmitter = emitter;
                createEmitter.onNext(totals);
                createEmitter.onComplete();
            }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new MessageSubscriber(pti));
        }
        return pti;
    }

    public TextView titleView;
    public ImageView iconView;
    public LinearLayout backgroundLayout;
    public SingleLineZoomTextView bottomTitleView;
    public StatisticsQuantityView quantityView;
    public ImageView flagView;
    public GridItem item = null;

    /**
     * Keys other than these three leave the caption unchanged, so a recycled tile keeps its
     * earlier text; a null key throws NullPointerException in the string switch.
     */
    private void setBottomTitle(String key) {
        switch (key) {
            case "THSQ":
                bottomTitleView.setText("今日退货：");
                break;
            case "YHSQ":
                bottomTitleView.setText("今日要货：");
                break;
            case "KCGL":
                bottomTitleView.setText("产品合计：");
                break;
        }
    }
}
