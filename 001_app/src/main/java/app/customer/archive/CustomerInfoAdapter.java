/*
 * Lists records, each drawn by a CustomerInfoItemView that shows an HHBH number, a bz note and a
 * collapsible inner list. Each bind runs load, which fills the two texts and starts a background
 * query for the record's detail ids; the result is delivered on the main thread to
 * DetailLoadCallback. The adapter's filter customer is copied into each item view when the view is
 * created.
 */
package app.customer.archive;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.ixrilor.android.control.DelayBindRecyclerView;
import com.ixrilor.fenxiao.R;

import app.data.Row;
import app.ui.binding.ImageRecyclerListBinding;
import app.sales.Customer;

import java.util.UUID;

public class CustomerInfoAdapter extends DelayBindRecyclerView.RecyclerAdapter {

	@Override
	public DelayBindRecyclerView.RecyclerAdapter.DelayBindViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
		CustomerInfoItemView view = new CustomerInfoItemView(viewGroup.getContext());
		// Only views created after filter is set receive it; views that already exist keep the
		// earlier value.
		view.customer = filter;
		return new DelayBindRecyclerView.RecyclerAdapter.DelayBindViewHolder(view);
	}

	public Customer filter = null;

	public static class CustomerInfoItemView extends LinearLayout implements DelayBindRecyclerView.LazyItem {

		public CustomerInfoItemView(@NonNull Context context) {
			super(context);

			this.setLayoutParams(new LayoutParams(
					LayoutParams.MATCH_PARENT,
					LayoutParams.WRAP_CONTENT
			));

			// The layout is inflated with attachToRoot false and then added by hand. The checks
			// below fail early, naming the missing id, if the layout lacks a required child.
			View layout = LayoutInflater
					.from(getContext())
					.inflate(R.layout.list_item_customer_info_dhh_main,
							this,
							false);
			this.addView(layout);

			ImageView ivDropwn = layout.findViewById(R.id.ivDropwn);
			if (ivDropwn == null) {
				throw new NullPointerException("Missing required view with ID: ".concat("ivDropwn"));
			}
			DelayBindRecyclerView listHHDetail = layout.findViewById(R.id.listHHDetail);
			if (listHHDetail == null) {
				throw new NullPointerException("Missing required view with ID: ".concat("listHHDetail"));
			}
			LinearLayout llCXContent = layout.findViewById(R.id.llCXContent);
			if (llCXContent == null) {
				throw new NullPointerException("Missing required view with ID: ".concat("llCXContent"));
			}
			TextView tvBZ = layout.findViewById(R.id.tvBZ);
			if (tvBZ == null) {
				throw new NullPointerException("Missing required view with ID: ".concat("tvBZ"));
			}
			TextView tvDHHBH = layout.findViewById(R.id.tvDHHBH);
			if (tvDHHBH == null) {
				throw new NullPointerException("Missing required view with ID: ".concat("tvDHHBH"));
			}

			// The root of the inflated layout must be a ConstraintLayout for this cast.
			this.binding = new ImageRecyclerListBinding(
					(ConstraintLayout) layout,
					ivDropwn,
					listHHDetail,
					llCXContent,
					tvBZ,
					tvDHHBH
			);
 			 
			binding.recyclerView.setLayoutManager(
					new	 LinearLayoutManager(
							getContext(),
							RecyclerView.VERTICAL,
							false
					)
			);

			// The footer toggles the inner list between visible and gone and swaps the arrow icon
			// to match; the starting visibility is whatever the layout gives the list.
			binding.footerLayout.setOnClickListener(v -> {
				if (binding.recyclerView.getVisibility() == GONE) {
					binding.recyclerView.setVisibility(VISIBLE);
					binding.iconImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_expand_more_white_24dp));
				} else {
					binding.recyclerView.setVisibility(GONE);
					binding.iconImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_expand_more_white_24dp_up));
				}
			});
		}

		public ImageRecyclerListBinding binding = null;

		public Row dataRow = null;
		/**
		 * @see CustomerInfoAdapter#filter
		 */
		public Customer customer = null;

		@Override
		public void load() {
			binding.secondText.setText(dataRow.getString(dataRow.table.getFieldIndex("HHBH")));
			binding.firstText.setText(dataRow.getString(dataRow.table.getFieldIndex("bz")));
			// The record's id becomes the hhzbid parameter of the detail query. subscribeOn moves
			// the query to the io scheduler wherever it appears in the chain, and observeOn
			// delivers the table on the main thread so the callback can touch views.
			UUID hhzbid = dataRow.getUuid(dataRow.table.getFieldIndex("id"));
			// 查询结果交给 CustomerIdsObserver 处理
			Observable.create(new CustomerIdsOnSubscribe(this, hhzbid))
					.observeOn(AndroidSchedulers.mainThread())
					.subscribeOn(Schedulers.io())
					.subscribe(new DetailLoadCallback(this));
		}

		@Override
		public void bindItem(int i, Row row, boolean selected) {
			this.dataRow = row;
			// Every bind, including the rebind of a recycled view, starts a new query.
			load();
		}

		@Override
		public boolean isLoaded() {
			return true;
		}
	}

}
