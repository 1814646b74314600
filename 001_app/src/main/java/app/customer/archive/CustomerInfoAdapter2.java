/*
 * Supplies a DelayBindRecyclerView with CustomerInfoItemView rows, each showing one row's name, a
 * type label and a nested, collapsible list. When a row is bound it is stored and load is called.
 * load fills the labels at once, then runs a ProductQuerySubscribe on the io scheduler. The
 * resulting Table comes back through CustomerInfoObserver on the main thread, which installs a
 * fresh adapter on the nested list. The adapter's customerInfo is handed to each item view as it
 * is created, and from there to that nested adapter.
 */
package app.customer.archive;

import io.reactivex.schedulers.Schedulers;

import android.content.Context;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.ixrilor.android.control.DelayBindRecyclerView;
import com.ixrilor.fenxiao.R;

import app.data.Row;
import app.ui.binding.ImageRecyclerBinding;
import app.sales.Customer;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;

import java.util.UUID;

/**
 * @description 客户信息页列表的适配器
 */

public class CustomerInfoAdapter2 extends DelayBindRecyclerView.RecyclerAdapter {
    /**
     * Copied into an item view's customerBean only when onCreateViewHolder builds that view, so
     * assigning it later does not reach item views that already exist.
     */
    public Customer customerInfo = null;

    /**
     * Holds the bound row and the customer between bindItem and the asynchronous query result;
     * CustomerInfoObserver later reads itemBinding and customerBean back from this view.
     */
    public static class CustomerInfoItemView extends LinearLayout implements DelayBindRecyclerView.LazyItem {
        public ImageRecyclerBinding itemBinding = null;
        public Row dataSource = null;
        public Customer customerBean = null;

        public CustomerInfoItemView(Context context) {
            super(context);
            this.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

            // Inflated with attachToRoot false and then added by hand, so the layout root stays a
            // separate child that can be cast to ConstraintLayout for the binding.
            View inflate = LayoutInflater.from(context)
                    .inflate(R.layout.list_item_customer_info_cx_main, this, false);
            this.addView(inflate);

            // Required children are looked up one after another, and the first one missing stops
            // construction with a NullPointerException naming its ID, for example "Missing
            // required view with ID: listCX".
            ImageView ivDropwn = inflate.findViewById(R.id.ivDropwn);
            View child;
            if (ivDropwn == null) {
                String viewName = "ivDropwn";
                StringBuilder builder = new StringBuilder();
                builder.append("Missing required view with ID: ");
                builder.append(viewName);
                throw new NullPointerException(builder.toString());
            } else {
                child = inflate.findViewById(R.id.listCX);
                if (child == null) {
                    String viewName = "listCX";
                    StringBuilder builder = new StringBuilder();
                    builder.append("Missing required view with ID: ");
                    builder.append(viewName);
                    throw new NullPointerException(builder.toString());
                } else {
                    DelayBindRecyclerView listCX = (DelayBindRecyclerView) child;
                    child = inflate.findViewById(R.id.llCXContent);
                    if (child == null) {
                        String viewName = "llCXContent";
                        StringBuilder builder = new StringBuilder();
                        builder.append("Missing required view with ID: ");
                        builder.append(viewName);
                        throw new NullPointerException(builder.toString());
                    } else {
                        LinearLayout llCXContent = (LinearLayout) child;
                        child = inflate.findViewById(R.id.tvCXName);
                        if (child == null) {
                            String viewName = "tvCXName";
                            StringBuilder builder = new StringBuilder();
                            builder.append("Missing required view with ID: ");
                            builder.append(viewName);
                            throw new NullPointerException(builder.toString());
                        } else {
                            TextView tvCXName = (TextView) child;
                            child = inflate.findViewById(R.id.tvCXTypeName);
                            if (child == null) {
                                String viewName = "tvCXTypeName";
                                StringBuilder builder = new StringBuilder();
                                builder.append("Missing required view with ID: ");
                                builder.append(viewName);
                                throw new NullPointerException(builder.toString());
                            } else {
                                TextView tvCXTypeName = (TextView) child;
                                ConstraintLayout root = (ConstraintLayout) inflate;
                                this.itemBinding = new ImageRecyclerBinding(root, ivDropwn, listCX, llCXContent, tvCXName, tvCXTypeName);

                                // The nested list is vertical and not reversed; its adapter only
                                // arrives later, from CustomerInfoObserver.
                                this.itemBinding.recyclerView.setLayoutManager(new LinearLayoutManager(getContext(), RecyclerView.VERTICAL, false));

                                // Tapping the footer toggles the nested list. A visible list
                                // becomes GONE and the icon switches to the _up drawable; any
                                // other state, GONE or INVISIBLE, becomes VISIBLE with the plain
                                // drawable.
                                this.itemBinding.footerLayout.setOnClickListener(v -> {
                                    if (itemBinding.recyclerView.getVisibility() == View.VISIBLE) {
                                        itemBinding.recyclerView.setVisibility(View.GONE);
                                        itemBinding.iconImage
                                                .setImageDrawable(getResources().getDrawable(R.drawable.ic_expand_more_white_24dp_up));
                                    } else {
                                        itemBinding.recyclerView.setVisibility(View.VISIBLE);
                                        itemBinding.iconImage
                                                .setImageDrawable(getResources().getDrawable(R.drawable.ic_expand_more_white_24dp));
                                    }
                                });
                            }
                        }
                    }
                }
            }
        }

        @Override
        public void load() {
            // Columns are resolved by name on the row's own table at each bind, so "cxmc", "LX"
            // and "id" must exist in whatever table supplied the row.
            itemBinding.firstText.setText(dataSource.getString(dataSource.table.getFieldIndex("cxmc")));
            // LX 1 gives the red "组合" label and LX 0 the green "普通" one; any other value leaves
            // the text and background as they were.
            if (dataSource.getInt(dataSource.table.getFieldIndex("LX")) == 1) {
                itemBinding.secondText.setText("组合");
                // setBackground exists only from API 16 (JELLY_BEAN), so older devices fall back
                // to the deprecated setBackgroundDrawable.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                    itemBinding.secondText.setBackgroundDrawable(getResources().getDrawable(R.drawable.rectangle_shape_red));
                } else {
                    itemBinding.secondText.setBackground(getResources().getDrawable(R.drawable.rectangle_shape_red));
                }
            } else if (dataSource.getInt(dataSource.table.getFieldIndex("LX")) == 0) {
                itemBinding.secondText.setText("普通");
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                    itemBinding.secondText.setBackgroundDrawable(getResources().getDrawable(R.drawable.rectangle_shape_green));
                } else {
                    itemBinding.secondText.setBackground(getResources().getDrawable(R.drawable.rectangle_shape_green));
                }
            }
            // The nested-list query is keyed by the row's own id, not by customerInfo; each bind
            // starts a new query.
            UUID customerId = dataSource.getUuid(dataSource.table.getFieldIndex("id"));
            // 查询结果在主线程绑定到列表
            Observable.create(new ProductQuerySubscribe(this, customerId))
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new CustomerInfoObserver(this));
        }

        @Override
        public void bindItem(int position, Row dataSource, boolean requestLayout) {
            // The row must be stored before load runs, because load reads it.
            this.dataSource = dataSource;
            load();
        }

        @Override
        public boolean isLoaded() {
            // Always true, since all work starts inside bindItem and the nested list fills in
            // asynchronously.
            return true;
        }
    }

    @Override
    public DelayBindRecyclerView.RecyclerAdapter.DelayBindViewHolder onCreateViewHolder(ViewGroup viewGroup, int position) {
        CustomerInfoItemView itemView = new CustomerInfoItemView(viewGroup.getContext());
        itemView.customerBean = customerInfo;
        return new DelayBindRecyclerView.RecyclerAdapter.DelayBindViewHolder(itemView);
    }
}
