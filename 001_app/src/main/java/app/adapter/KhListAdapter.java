/*
 * Creates holders for a delay-bind recycler list. View type -1 gets the ll_empty_gone layout,
 * stretched to fill the list. Every other type gets an UploadDataItemView that is given khInfo and
 * is full width with a height that wraps its content.
 */
package app.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.ixrilor.android.control.DelayBindRecyclerView;
import com.ixrilor.fenxiao.R;

import app.sales.Customer;
import app.ui.list.UploadDataItemView;

public class KhListAdapter extends DelayBindRecyclerView.RecyclerAdapter {
    /**
     * Starts as an empty Customer, so each new item view receives an object; replacing it affects
     * only views created afterwards.
     */
    public Customer khInfo = new Customer();

    @Override
    public DelayBindViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        Context context = parent.getContext();
        View view;
        LinearLayout.LayoutParams params;
        // Only -1 selects the empty layout here; any other negative type still gets an item view.
        if (viewType == -1) {
            // Inflated without a root, so layout params are set explicitly below.
            view = LinearLayout.inflate(context, R.layout.ll_empty_gone, null);
            params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        } else {
            UploadDataItemView view1 = UploadDataItemView.create(context);
            view1.setKHDA(khInfo);
            view = view1;
            params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        }
        view.setLayoutParams(params);
        return new DelayBindViewHolder(view);
    }
}
