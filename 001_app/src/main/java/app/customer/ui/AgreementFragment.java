/*
 * Shows a customer's agreement records from the local XY_CLXY table in a recycler list, downloads
 * fresh records on pull, and opens an agreement editor for new ones. onRefresh runs the download
 * on an I/O thread and then, on the main thread, stops both refresh spinners and calls
 * refreshList, which queries the database again and rebuilds the adapter. customerInfo supplies
 * the id for the download and for the query, and is also handed to the adapter and to the editor.
 * The public view fields must be bound before onRefresh or refreshList runs.
 */
package app.customer.ui;

import io.reactivex.Observable;
import io.reactivex.Observer;
import io.reactivex.schedulers.Schedulers;

import android.view.View;
import android.widget.Button;

import com.ixrilor.android.control.DelayBindRecyclerView;
import com.ixrilor.android.control.SuperSwipeRefreshLayout;
import com.ixrilor.fenxiao.R;

import app.adapter.DetailListAdapter;
import app.config.UserSession;
import app.data.ResultSet;
import app.data.Table;
import app.dialog.BaseFragment;
import app.main.MainActivity;
import app.sales.Bill;
import app.sales.Customer;
import app.sales.query.ArchiveDownloader;
import app.util2.DbUtils;
import app.util2.UiHelper;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;

public class AgreementFragment extends BaseFragment
  implements SuperSwipeRefreshLayout.OnPullRefreshListener
{
  /**
   * Replaced by a new adapter on every refreshList call, so nothing held by the previous adapter
   * carries over.
   */
  public DetailListAdapter clxyAdapter = null;

  public DelayBindRecyclerView clxyRecycler;

  public Button addButton;

  /**
   * Holds one attachment table per agreement row, in the same order as the rows of queryResult,
   * and is given to the adapter as headerAdapter.
   */
  public ResultSet detailGroups;

  public Table currentRow;

  public SuperSwipeRefreshLayout pushRefreshLayout;

  public SuperSwipeRefreshLayout refreshLayout;

  /**
   * Entry counter that addClxy uses to turn away a nested call while one is already running.
   */
  public int loading = 0;

  public Table queryResult;

  public Customer customerInfo;

  public AgreementFragment()
  {
    customerInfo = new Customer();
    queryResult = new Table();
    detailGroups = new ResultSet();
  }

  @Override
  public void onPullEnable(boolean paramBoolean)
  {
  }

  @Override
  public void onPullDistance(int paramInt)
  {
  }

  // Downloads the customer's agreements in the background, then reloads the list
  @Override
  public void onRefresh()
  {
    // Only completion or an error is ever signalled, never an item; an exception thrown by the
    // download reaches onError through Observable.create.
    Observable.create(emitter -> {
      new ArchiveDownloader().downloadDisplayAgreement(customerInfo.id);
      emitter.onComplete();
    }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Observer<Object>() {
      @Override
      public void onComplete() {
        refreshLayout.setRefreshing(false);
        pushRefreshLayout.setRefreshing(false);
        refreshList();
      }

      @Override
      public void onSubscribe(Disposable disposable) {
      }

      // A failed download still stops both spinners and reloads from the local table, so the list
      // shows whatever was stored before.
      @Override
      public void onError(Throwable throwable) {
        refreshLayout.setRefreshing(false);
        pushRefreshLayout.setRefreshing(false);
        refreshList();
      }

      @Override
      public void onNext(Object value) {
      }
    });
  }

  public synchronized void addClxy()
  {
    this.loading += 1;
    // Any entry after the first returns at once; each return that gets past this guard sets the
    // counter back to 0.
    if (this.loading > 1)
      return;

    if (!AgreementCreateFragment.canEditField2())
    {
      UiHelper.broadcastSnackbar(getResources().getString(R.string.msg_clxy_not_add));
      this.loading = 0;
      return;
    }
    AgreementCreateFragment localag = new AgreementCreateFragment();
    // The new bill is tied to this customer and to the salesman and user of the current session.
    localag.agreementModel = Bill.createEmptyBill(customerInfo.id, UserSession.salesmanGuid, UserSession.userId, UserSession.salesmanCode);
    localag.customer = customerInfo;
    this.activity.pushFragment(localag, false);
    this.loading = 0;
  }

  public void refreshList() {
    // The download callback can arrive after the fragment is detached; returning here keeps it
    // from touching views at that point.
    if (!isAdded())
      return;

    this.queryResult.rows.clear();
    this.detailGroups.clear();
    // Selects this customer's rows that have sfzf '0' and a fixed hcdid value, newest xycjsj
    // first.
    this.queryResult = DbUtils.queryHelper("SELECT * FROM XY_CLXY WHERE KHID = ? and sfzf = '0' \nand hcdid ='00000000-0000-0000-0000-000000000000' \norder by xycjsj desc ", new String[] { this.customerInfo.id.toString() }).getTable(0);

    // Example: three agreement rows produce three attachment tables, each holding one blank row
    // built from Bill.attachmentSchema.
    for (int i = 0; i < this.queryResult.rows.size(); i++)
    {
      this.currentRow = Bill.attachmentSchema();
      this.currentRow.addRow(this.currentRow.newRow());
      this.detailGroups.addTable(this.currentRow);
    }

    this.clxyAdapter = new DetailListAdapter();
    this.clxyAdapter.setData(this.queryResult);
    this.clxyAdapter.headerAdapter = this.detailGroups;
    this.clxyAdapter.sortHelper = this.customerInfo;

    this.clxyRecycler.setAdapter(this.clxyAdapter);

    // The add button and pushRefreshLayout show only when the query returned no rows.
    if (this.queryResult.getRowCount() > 0) {
      this.addButton.setVisibility(View.GONE);
      this.pushRefreshLayout.setVisibility(View.GONE);
    } else {
      this.addButton.setVisibility(View.VISIBLE);
      this.pushRefreshLayout.setVisibility(View.VISIBLE);
    }
  }

  public static PromotionFragment newInstance(MainActivity parentActivity) {
    PromotionFragment localAgreementFragment = new PromotionFragment();
    localAgreementFragment.activity = parentActivity;
    return localAgreementFragment;
  }
}
