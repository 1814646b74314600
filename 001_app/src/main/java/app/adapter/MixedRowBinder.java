/*
 * RecyclerView adapter for a page built from a fixed set of sections. getItemViewType returns the
 * position, so positions 0 to 3 map to an agreement form, a fixed-asset section, an agreement
 * photo view and a return plan view. Every section is created with dataTable, and the form also
 * gets customerFilter, so both fields must be set before holders are created.
 */
package app.adapter;

import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.recyclerview.widget.RecyclerView;

import com.ixrilor.android.control.DelayBindRecyclerView;

import app.sales.Bill;
import app.sales.Customer;
import app.ui.list.AgreementFormView;
import app.ui.list.AgreementPhotoView;
import app.ui.list.FixedAssetSection;
import app.ui.list.ReturnPlanView2;

public class MixedRowBinder extends DelayBindRecyclerView.RecyclerAdapter {
    public Bill dataTable=null;
    public Customer customerFilter=null;

    @Override
    public DelayBindViewHolder createItemViewHolder(ViewGroup parent, int viewType) {
        DelayBindViewHolder vh;
        LinearLayout layout=null;
            // Because each position has its own view type, a holder can only ever be reused for
            // the position it was made for.
            switch (viewType) {
                case 0:
                    AgreementFormView ss = AgreementFormView.create(parent.getContext(), dataTable);
                    layout= ss;
                    ss.setKhda(customerFilter);
                    break;
                case 1:
                    layout= FixedAssetSection.create(parent.getContext(), dataTable);
                    break;
                case 2:
                    layout= AgreementPhotoView.create(parent.getContext(), dataTable);
                    break;
                case 3:
                    layout= ReturnPlanView2.create(parent.getContext(), dataTable);
                    break;
            }

        vh = new DelayBindViewHolder(layout);
        vh.clickListener = itemClickListener;
        return vh;
    }

    // 每个位置使用独立的视图类型
    @Override
    public int getItemViewType(int position) {
        return position;
    }
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return this.createItemViewHolder(parent, viewType);
    }

}
