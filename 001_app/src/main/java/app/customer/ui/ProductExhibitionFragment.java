/*
 * Drives three linked lists from the adapters of SyncListFragment. When the views are bound, the
 * first list is filled from SalesRepository.getCategoryCounts for the empty id, row 0 is selected,
 * parentId is set from its ID column, and then loadItems and loadDetails run. A click in the first
 * list sets parentId and runs both loads. A click in the second sets selectedId and runs only
 * loadDetails. A click in the third opens a ProductImageFragment2 for that row's ProductId.
 */
package app.customer.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.fragment.app.FragmentActivity;

import com.ixrilor.fenxiao.R;

import app.adapter.SimpleRowAdapter;
import app.adapter.SelectableListAdapter4;
import app.config.ProductInfo;
import app.data.Row;
import app.data.Table;
import app.sales.query.SalesRepository;
import app.util2.GuidHelper;

import java.util.HashMap;
import java.util.UUID;

import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class ProductExhibitionFragment extends SyncListFragment implements HasViews , OnViewChangedListener {
  public final OnViewChangedNotifier binder = new OnViewChangedNotifier();

  public View rootView;

  @Override
  public void onViewChanged(final HasViews finder) {
    this.mainList = (ListView)finder.internalFindViewById(R.id.lvProductCategory1);
    this.detailList = (ListView)finder.internalFindViewById(R.id.lvProductCategory2);
    this.secondList = (ListView)finder.internalFindViewById(R.id.lvProduct);
    final View backButton = finder.internalFindViewById(R.id.textView_title_back);
    if (backButton != null) backButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(final View p1) {
        // The back button calls reloadData instead of popping the fragment.
        reloadData();
      }
    });
    final AdapterView list1 = this.mainList;
    if (list1 != null) list1.setOnItemClickListener(new AdapterView.OnItemClickListener() {
      @Override
      public void onItemClick(final AdapterView<?> parent, final View view, final int position,
          final long id) {
        // The row is read from detailAdapter, the adapter that mainList shows, and its ID column
        // becomes parentId.
        final Row row = (Row)detailAdapter.getItem(position);
        final UUID idValue = row.getUuid(row.table.getFieldIndex("ID"));
        parentId = idValue;
        final SelectableListAdapter4 adapter = detailAdapter;
        // Storing the clicked position and notifying lets the adapter redraw the selected row.
        adapter.selectedIndex = position;
        adapter.notifyDataSetChanged();
        // Both loads run after the parent changes, with loadItems first.
        loadItems();
        loadDetails();
      }
    });
    final AdapterView list2 = this.detailList;
    if (list2 != null) list2.setOnItemClickListener(new AdapterView.OnItemClickListener() {
      @Override
      public void onItemClick(final AdapterView<?> parent, final View view, final int position,
          final long id) {
        // Clicks on detailList read itemAdapter. Only loadDetails runs, so parentId keeps its
        // value.
        final Row row = (Row)itemAdapter.getItem(position);
        final UUID idValue = row.getUuid(row.table.getFieldIndex("ID"));
        selectedId = idValue;
        final SelectableListAdapter4 adapter = itemAdapter;
        adapter.selectedIndex = position;
        adapter.notifyDataSetChanged();
        loadDetails();
      }
    });
    final AdapterView list3 = this.secondList;
    if (list3 != null) list3.setOnItemClickListener(new AdapterView.OnItemClickListener() {
      @Override
      public void onItemClick(final AdapterView<?> parent, final View view, final int position,
          final long id) {
        // Products are keyed by the ProductId column, not by ID.
        final Row row = (Row)secondAdapter.getItem(position);
        final UUID productId = row.getUuid(row.table.getFieldIndex("ProductId"));
        final ProductImageFragment2 fragment = ProductImageFragment2.newInstance();
        fragment.product = new ProductInfo(productId);
        // The product screen is pushed onto the activity's fragment stack.
        activity.pushFragment(fragment, false);
      }
    });
    // The first list is refilled on every view binding, and its selection is reset to row 0.
    final Table table = SalesRepository.getCategoryCounts(GuidHelper.emptyGuid());
    final SelectableListAdapter4 adapter = detailAdapter;
    adapter.selectedIndex = 0;
    adapter.clear();
    adapter.addAll(table.rows);

    this.mainList.setAdapter(this.detailAdapter);
    final UUID value;
    // With no rows, parentId falls back to the empty id instead of reading row 0.
    if (this.detailAdapter.getCount() > 0) {
      final Row row = (Row)detailAdapter.getItem(detailAdapter.selectedIndex);
      final UUID idValue = row.getUuid(row.table.getFieldIndex("ID"));
      value = idValue;
    } else {
      value = GuidHelper.emptyGuid();
    }

    this.parentId = value;
    loadItems();
    loadDetails();
  }

  @Override
  public void onCreate(final Bundle savedInstanceState) {
    OnViewChangedNotifier previous = OnViewChangedNotifier.replaceNotifier(this.binder);
    OnViewChangedNotifier.registerOnViewChangedListener(this);
    FragmentActivity activity2 = getActivity();
    // The adapters are created in onCreate, before any view exists, so they outlive view
    // recreation; onDestroyView clears only the list references.
    this.detailAdapter = new SelectableListAdapter4(activity2, this);
    FragmentActivity activity3 = getActivity();
    this.itemAdapter = new SelectableListAdapter4(activity3, this);
    FragmentActivity activity4 = getActivity();
    this.secondAdapter = new SimpleRowAdapter(activity4, this);
    // The earlier notifier is restored after super.onCreate, so binder only holds this fragment's
    // own registration.
    super.onCreate(savedInstanceState);
    OnViewChangedNotifier.replaceNotifier(previous);
  }

  public ProductExhibitionFragment() {
    // Leftover allocation of an unused map.
    new HashMap<>();
  }

  @Override
  public <T extends View >T  internalFindViewById(final int id) {
    T view;
    // A null rootView makes every lookup return null.
    if (this.rootView == null) {
      view = null;
    } else {
      view = this.rootView.findViewById(id);
    }

    return view;
  }

  @Override
  public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
    this.rootView = super.onCreateView(inflater, container, savedInstanceState);
    if (this.rootView == null) {
      this.rootView = inflater.inflate(R.layout.fragment_product_exhibition, container, false);
    }

    return this.rootView;
  }

  @Override
  public void onDestroyView() {
    super.onDestroyView();
    this.rootView = null;
    this.mainList = null;
    this.detailList = null;
    this.secondList = null;
  }

  @Override
  public void onViewCreated(final View view, final Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);
    // This triggers onViewChanged, which binds the lists and loads their data.
    this.binder.notifyViewChanged(this);
  }

}
