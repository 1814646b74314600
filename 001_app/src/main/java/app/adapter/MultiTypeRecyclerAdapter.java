/*
 * Recycler adapter whose view type is simply the item position. Position 0 shows an
 * AgreementDetailView2, 1 a FixedAssetView, 2 a ReturnPlanView and 3 an AgreementCheckView. Each
 * view receives the shared Agreement config, and the check view also receives the ActionListener.
 */
package app.adapter;

import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.recyclerview.widget.RecyclerView;

import com.ixrilor.android.control.DelayBindRecyclerView;

import app.sales.Agreement;
import app.ui.list.AgreementCheckView;
import app.ui.list.AgreementDetailView2;
import app.ui.list.FixedAssetView;
import app.ui.list.ReturnPlanView;

public class MultiTypeRecyclerAdapter extends DelayBindRecyclerView.RecyclerAdapter {
    /**
     * Read only when holders are created, so set it before the list first lays out its items.
     */
    public Agreement config = null;
    /**
     * Passed only to AgreementCheckView, at creation time.
     */
    public ActionListener listener;

    @Override
    public DelayBindViewHolder createItemViewHolder(ViewGroup parent, int viewType) {
        LinearLayout view = null;
        switch (viewType) {
            case 0:
                view = AgreementDetailView2.create(parent.getContext(), config);
                break;
            case 1:
                view = FixedAssetView.create(parent.getContext(), config);
                break;
            case 2:
                view = ReturnPlanView.create(parent.getContext(), config);
                break;
            case 3:
                view = AgreementCheckView.create(parent.getContext(), config, listener);
                break;
        }
        return new DelayBindViewHolder(view);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createItemViewHolder(parent, viewType);
    }

    @Override
    public int getItemViewType(int position) {
        // Every position gets its own type, so holders are never recycled between positions;
        // position 2 always maps to case 2.
        return position;
    }

    /**
     * Callback with no arguments, handed to AgreementCheckView.
     */
    public interface ActionListener {

        void onAction();
    }
}
