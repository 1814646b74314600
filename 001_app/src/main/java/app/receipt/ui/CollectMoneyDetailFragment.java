/*
 * Shows one bill's header fields and its detail lines. onCreateView binds the layout, attaches a
 * DetailAdapter to the list and starts the BillInfoOnSubscribe request on an IO thread. Results
 * come back on the main thread to BillDetailObserver, which calls setTable. setTable fills the
 * header from the first table of the ResultSet and gives the second table to the adapter. Each
 * DetailItemView row in that adapter shows a line number, kmmc and je.
 */
package app.receipt.ui;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.ixrilor.android.control.DelayBindRecyclerView;
import com.ixrilor.fenxiao.R;

import androidx.core.content.ContextCompat;

import app.dialog.BaseFragment;
import app.util2.DateUtils;
import app.util2.GuidHelper;
import app.ui.binding.ThreeTextBinding;
import app.ui.binding.CollectMoneyDetailBinding;
import app.adapter.decoration.SpacingConfig;
import app.data.ResultSet;
import app.data.Row;
import app.data.Table;


import java.util.Date;
import java.util.UUID;
import io.reactivex.Observable;
import io.reactivex.schedulers.Schedulers;
import io.reactivex.android.schedulers.AndroidSchedulers;

public class CollectMoneyDetailFragment extends BaseFragment {
    /**
     * Identifies the bill to load; if the caller does not assign it before onCreateView, the empty
     * GUID default is what gets queried.
     */
    public UUID instanceId = GuidHelper.emptyGuid();
    public CollectMoneyDetailBinding binding = null;
    public DetailAdapter adapter = null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_sfk_detail_on_line, container, false);

        binding = CollectMoneyDetailBinding.bind(view);

        // The adapter must exist before the request starts, because setTable writes to it when the
        // result arrives.
        adapter = new DetailAdapter();
        binding.listView.setLayoutManager(new LinearLayoutManager(binding.listView.getContext(), RecyclerView.VERTICAL, false));
        binding.listView.setAdapter(adapter);

        SpacingConfig spacing = new SpacingConfig();
        spacing.setHorizontalSpacing(5);
        spacing.setVerticalSpacing(5);
        binding.listView.setSpacingConfig(spacing);

        // The request starts each time the view is created, so recreating the view reloads the
        // bill.
        Observable.create(new BillInfoOnSubscribe(this))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new BillDetailObserver(this));

        binding.backButton.setOnClickListener(new HeaderBackClickListener(this));

        return binding.root;
    }

    public static class DetailAdapter extends DelayBindRecyclerView.RecyclerAdapter {
        @Override
        public DelayBindRecyclerView.RecyclerAdapter.DelayBindViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new DelayBindRecyclerView.RecyclerAdapter.DelayBindViewHolder(new DetailItemView(parent.getContext()));
        }
    }

    /**
     * Each list row inflates its item layout once in the constructor and keeps the binding, so
     * bindItem only has to set texts.
     */
    public static class DetailItemView extends LinearLayout implements DelayBindRecyclerView.LazyItem {
        public ThreeTextBinding itemBinding = null;

        public DetailItemView(Context context) {
            super(context);

            this.setLayoutParams(new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            LayoutInflater inflater = LayoutInflater.from(context);
            View porView = inflater.inflate(R.layout.list_item_sfk_detail_on_line, this, false);
            addView(porView);
            itemBinding = ThreeTextBinding.bind(porView);
        }

        @Override
        public void bindItem(int position, Row row, boolean selected) {
            // Shows a 1-based line number: position 0 displays "1".
            itemBinding.thirdText.setText(String.format("%s", position + 1));
            itemBinding.secondText.setText(row.getString(row.table.getFieldIndex("kmmc")));
            itemBinding.firstText.setText(row.getDecimal(row.table.getFieldIndex("je"), -1).toPlainString());
        }

        /**
         * Always reports loaded and load does nothing, so all row content comes from bindItem.
         */
        @Override
        public boolean isLoaded() {
            return true;
        }

        @Override
        public void load() {

        }
    }

    /**
     * Runs on the main thread through BillDetailObserver. It expects table 0 to hold at least one
     * row with lx, czrq, je, bz, czr and ppmc columns, and table 1 to hold the detail rows.
     */
    public void setTable(ResultSet resultSet) {
        //主数据
        Table table = resultSet.getTable(0);
        Row row = table.getRow(0);
        int lx = row.getInt(row.table.getFieldIndex("lx"));
        // Only these three lx values set a label, text colour and background; any other value
        // leaves typeText as the layout defines it.
        if (lx == 1928) {
            binding.typeText.setText("预收款");
            binding.typeText.setTextColor(ContextCompat.getColor(activity, R.color.history_backgroundColor1));
            binding.typeText.setBackgroundResource(R.drawable.corner_shape_history1);
        } else if (lx == 1933) {
            binding.typeText.setText("收欠款");
            binding.typeText.setTextColor(ContextCompat.getColor(activity, R.color.history_backgroundColor4));
            binding.typeText.setBackgroundResource(R.drawable.corner_shape_history4);
        } else if (lx == 1913) {
            binding.typeText.setText("一般费用单");
            binding.typeText.setTextColor(ContextCompat.getColor(activity, R.color.history_backgroundColor4));
            binding.typeText.setBackgroundResource(R.drawable.corner_shape_history4);
        }

        Date date = row.getDate(row.table.getFieldIndex("czrq"));
        // The time is appended through String.format("%s %s", " ", time), which yields two spaces.
        // The text therefore reads as the yy-MM-dd part, two spaces, then the HH:mm part.
        String strText = DateUtils.format2(date, "yy-MM-dd")
                + String.format("%s %s", " ", DateUtils.format2(date, "HH:mm"));

        binding.dateText.setText(strText);
        binding.amountText.setText(row.getDecimal(row.table.getFieldIndex("je"), -1).toPlainString());
        binding.remarkText.setText(row.getString(row.table.getFieldIndex("bz")));
        binding.operatorText.setText(row.getString(row.table.getFieldIndex("czr")));
        binding.brandText.setText(row.getString(row.table.getFieldIndex("ppmc")));

        //明细数据
        adapter.setData(resultSet.getTable(1));
    }
}
