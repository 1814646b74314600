/*
 * Price list view that inflates its own layout, then wires the pull-to-refresh container, a
 * load-more footer, item clicks and an adapter before starting the first price load. The
 * constructor registers the view on a private notifier. onFinishInflate inflates once and fires
 * that notifier, which calls onViewChanged, so no view field is usable until onFinishInflate has
 * run. create bundles construction and that call.
 */
package app.ui.list;

import org.androidannotations.api.view.OnViewChangedNotifier;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.HasViews;
import android.annotation.SuppressLint;
import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.ixrilor.android.control.SuperSwipeRefreshLayout;
import com.ixrilor.fenxiao.R;

import app.adapter.ContextItemAdapter;
import app.config.ProductInfo;
import app.sales.Customer;
import app.sales.PriceOption;
import app.util.bind.ValueHelper;


@SuppressLint({ "ViewConstructor" })
public final class HistoryPriceListView extends PriceListView implements HasViews, OnViewChangedListener
{
  public final OnViewChangedNotifier busHelper;
  public boolean inflated;
  
  public HistoryPriceListView(final Context context, final ProductInfo productInfo, final Customer customer, final PriceOption priceOption, final int sample) {
    super(context, productInfo, customer, priceOption, sample);
    this.inflated = false;
    this.busHelper = new OnViewChangedNotifier();
    // The static notifier is swapped for busHelper only long enough to register this listener and
    // is then restored, so the registration lands on this view's own notifier and not on whichever
    // one was current.
    final OnViewChangedNotifier current = OnViewChangedNotifier.replaceNotifier(this.busHelper);
    OnViewChangedNotifier.registerOnViewChangedListener((OnViewChangedListener)this);
    OnViewChangedNotifier.replaceNotifier(current);
  }
  
  @Override
  public void onViewChanged(final HasViews view) {
    // Runs after the layout is inflated, so these lookups find the children of
    // view_choose_history_product_price_layout.
    refreshLayout = (SuperSwipeRefreshLayout) view.internalFindViewById(R.id.ssr);
    listView = (ListView) view.internalFindViewById(R.id.listView);
    refreshLayout.setTargetScrollWithLayout(false);
    refreshLayout.setDefaultCircleProgressColor(-65536);
    refreshLayout.setOnPullRefreshListener(new RefreshListener(this));
    View footer = ValueHelper.inflateLayout(refreshLayout, R.layout.system_information_load_more, null);
    refreshLayout.setFooterView(footer);
    refreshLayout.setOnPushLoadMoreListener(new PageLoadListener(this));
    listView.setOnItemClickListener(this::onItemClick);
    // The same adapter instance is kept in the adapter field and set on the list.
    ContextItemAdapter itemAdapter = adapter = new ContextItemAdapter(getContext());
    listView.setAdapter(itemAdapter);
    loadPriceList();
  }
  
  public static PriceListView create(final Context context, final ProductInfo productInfo, final Customer customer, final PriceOption priceOption, final int sample) {
    final HistoryPriceListView ret = new HistoryPriceListView(context, productInfo, customer, priceOption, sample);
    // The view is constructed in code, so onFinishInflate is called here to inflate the layout and
    // fire onViewChanged.
    ret.onFinishInflate();
    return ret;
  }
  
  @Override
  public <T extends View> T internalFindViewById(final int id) {
    return (T)this.findViewById(id);
  }
  
  @Override
  public void onFinishInflate() {
    // The inflated flag keeps a second onFinishInflate call from inflating the layout again or
    // re-running onViewChanged.
    if (!this.inflated) {
      this.inflated = true;
      LinearLayout.inflate(this.getContext(), R.layout.view_choose_history_product_price_layout, this);
      this.busHelper.notifyViewChanged((HasViews) this);
    }
    super.onFinishInflate();
  }
}
