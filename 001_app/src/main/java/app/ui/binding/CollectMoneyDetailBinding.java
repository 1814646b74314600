package app.ui.binding;

import android.view.View;
import android.widget.TextView;

import com.ixrilor.android.control.DelayBindRecyclerView;
import com.ixrilor.fenxiao.R;

/**
 * Views of the online receipt detail page (layout fragment_sfk_detail_on_line): back button,
 * bill type, date, amount, remark, operator, brand and the detail list.
 */
public final class CollectMoneyDetailBinding {
    public final View root;
    public final View backButton;
    public final TextView typeText;
    public final TextView dateText;
    public final TextView amountText;
    public final TextView remarkText;
    public final TextView operatorText;
    public final TextView brandText;
    public final DelayBindRecyclerView listView;

    public CollectMoneyDetailBinding(View root, View backButton, TextView typeText, TextView dateText, TextView amountText,
            TextView remarkText, TextView operatorText, TextView brandText, DelayBindRecyclerView listView) {
        this.root = root;
        this.backButton = backButton;
        this.typeText = typeText;
        this.dateText = dateText;
        this.amountText = amountText;
        this.remarkText = remarkText;
        this.operatorText = operatorText;
        this.brandText = brandText;
        this.listView = listView;
    }

    /**
     * Every view is required; the first missing id is reported.
     */
    public static CollectMoneyDetailBinding bind(View root) {
        // ids and names are parallel arrays, so names[i] must be the name of ids[i]; the
        // constructor call below relies on these positions.
        int[] ids = {R.id.textView_title_back, R.id.tv_sfk_type, R.id.tv_sfk_date, R.id.tv_sfk_amount, R.id.tv_sfk_remark,
                R.id.tv_sfk_operator, R.id.tv_sfk_brand, R.id.rv_sfk_detail};
        String[] names = {"textView_title_back", "tv_sfk_type", "tv_sfk_date", "tv_sfk_amount", "tv_sfk_remark",
                "tv_sfk_operator", "tv_sfk_brand", "rv_sfk_detail"};
        View[] views = new View[ids.length];
        for (int i = 0; i < ids.length; i++) {
            views[i] = root.findViewById(ids[i]);
            if (views[i] == null) {
                // This fails here, naming the missing id, rather than leaving a null view to fail
                // later.
                throw new NullPointerException("Missing required view with ID: ".concat(names[i]));
            }
        }
        // The casts assume the layout uses these view types; any other type throws
        // ClassCastException here.
        return new CollectMoneyDetailBinding(root, views[0], (TextView) views[1], (TextView) views[2], (TextView) views[3],
                (TextView) views[4], (TextView) views[5], (TextView) views[6], (DelayBindRecyclerView) views[7]);
    }
}
