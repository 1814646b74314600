/*
 * Shows one batch Row in a list: its pch field as text, and its rq date formatted with an inbound
 * suffix. bindItem stores the row and loads it at once. load marks the item bound, and isLoaded
 * reports that to the lazy-binding RecyclerView.
 */
package app.ui.list;

import android.content.Context;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.ixrilor.android.control.DelayBindRecyclerView;

import app.data.Row;
import app.util2.DateUtils;

/**
 * 批次列表项视图
 */
public class BatchItemView2 extends ConstraintLayout implements DelayBindRecyclerView.LazyItem {
    public Row data = null;
    public TextView batchNoView;
    public TextView dateView;
    public boolean selected = false;
    public boolean bound = false;
    
    public BatchItemView2(Context context) {
        super(context, null, 0);
    }
    
    @Override
    public void load() {
        // Until batchNoView is assigned, load changes nothing and bound stays false, so the item
        // still reports as not loaded.
        if (batchNoView == null) return;
        batchNoView.setText(data.getString(data.table.getFieldIndex("pch")));
        dateView.setText(DateUtils.formatDate(data.getDate(data.table.getFieldIndex("rq"))) + " 入库");
        setSelected(selected);
        bound = true;
    }
    
    public static BatchItemView2 create(Context context) {
        // The item returned is a ProductBatchItemView2. Its onFinishInflate is called directly
        // because building a view in code never triggers the framework's inflate callback.
        ProductBatchItemView2 holder = new ProductBatchItemView2(context);
        holder.onFinishInflate();
        return holder;
    }
    
    @Override
    public void bindItem(int position, Row data, boolean delayEnable) {
        this.data = data;
        load();
    }
    
    @Override
    public boolean isLoaded() {
        return bound;
    }
}
