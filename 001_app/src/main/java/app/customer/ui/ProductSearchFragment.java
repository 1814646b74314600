/*
 * Drives a product search screen with a category list, a sub-category card strip and a result
 * list. Picking a category or sub-category stores its id in productId or subItemId and posts
 * messages to a main-looper handler, whose message 3 runs searchProducts: a local SQL query on an
 * io thread whose rows fill spareAdapter. When rows come back, the first one is selected and
 * onRefresh posts message 4, which fetches pages for that row through CppcPageFetcher and
 * SearchResultObserver. Pull-to-refresh restarts paging and load-more advances it, and leaving the
 * search box records the typed keyword in a local search history table.
 */
package app.customer.ui;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import android.content.ContentValues;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.ixrilor.android.control.DelayBindListView;
import com.ixrilor.android.control.EditTextDelayOnChanged;
import com.ixrilor.android.control.SuperSwipeRefreshLayout;
import com.ixrilor.fenxiao.view.SearchEditTextView;

import app.adapter.DelayListAdapter;
import app.adapter.LogListAdapter;
import app.adapter.SelectableCardAdapter;
import app.adapter.SelectableItemAdapter2;
import app.config.AppConfig;
import app.data.Field2;
import app.data.ResultSet;
import app.data.Row;
import app.data.Table;
import app.dialog.BaseFragment;
import app.sales.SearchHistory;
import app.sales.query.SalesRepository;
import app.ui.list.HotKeyView;
import app.util.bind.ValueHelper;
import app.util2.DbUtils;
import app.util2.GuidHelper;

import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;

import java.lang.ref.WeakReference;
import java.util.UUID;

public class ProductSearchFragment extends BaseFragment implements SuperSwipeRefreshLayout.OnPullRefreshListener, SuperSwipeRefreshLayout.OnPushLoadMoreListener {
    public boolean firstLoad;

    public EditTextDelayOnChanged searchInput;
    public ImageView scanButton;
    public ImageView clearButton;
    public SearchEditTextView searchView;
    public ListView categoryList;
    public LinearLayout emptyLayout;
    public ListView subItemList;
    /** The "no more data" footer of subItemList and the search bar row. */
    public View footerView;
    public LinearLayout searchLayout;
    public LinearLayout subMenuLayout;
    public DelayBindListView productList;
    /**
     * Not a list position in the paths shown here. onRefresh resets it to 1 and onLoadMore adds 1
     * before each message 4, so after a refresh and two load-mores it is 3.
     */
    public int selectedCategoryIndex = 0;
    public SelectableItemAdapter2 categoryAdapter = null;
    public SelectableCardAdapter subItemAdapter = null;
    public LogListAdapter spareAdapter = null;
    public DelayListAdapter productAdapter = null;
    /**
     * Bound to b.flbid in the product query; selectCategory sets it from the chosen category row.
     */
    public UUID productId = GuidHelper.emptyGuid();
    /**
     * Bound to b.id in the product query; selectCategory clears it and selectSubItem sets it.
     */
    public UUID subItemId = GuidHelper.emptyGuid();
    public SuperSwipeRefreshLayout productRefresh;
    public SuperSwipeRefreshLayout billRefresh;
    public boolean loadingMore = false;
    /** The search panel with the saved keywords (ll_search_layout). */
    public ConstraintLayout emptyView;
    public ListView spareList;
    public HotKeyView hotKeyView;
    public View spareView = null;
    /**
     * Built on the main looper, so every message it handles runs on the UI thread, whichever
     * thread posted it.
     */
    public ProductSearchHandler handler = new ProductSearchHandler(this);

    /**
     * Stops both the refresh and the load-more indicators on both swipe layouts; both layouts must
     * already be bound.
     */
    public static void resetRefresh(ProductSearchFragment fr) {
        fr.productRefresh.setRefreshing(false);
        fr.productRefresh.setLoadMore(false);
        fr.billRefresh.setLoadMore(false);
        fr.billRefresh.setRefreshing(false);
    }

    /**
     * When the box gains focus, the activity is notified, and the saved keyword panel opens if the
     * box is blank after trimming. When it loses focus with non-blank text, the keyword is
     * recorded under the type cpcx_pc, and the panel then closes in either case.
     */
    public void onSearchFocusChanged(final View view, boolean hasFocus) {
        if (searchInput == null) {
            return;
        }
        if (hasFocus) {
            activity.onSearchFocus();
            int editTextLength = ValueHelper.editTrimmedLength(searchInput);
            if (editTextLength <= 0) {
                showEmptyView();
            }
        } else {
            final int editTextLength2 = ValueHelper.editTrimmedLength(searchInput);
            if (editTextLength2 > 0) {
                final SearchHistory syHistory = ValueHelper.createCounter(searchInput, "cpcx_pc");
                // No stored entry exists for this keyword, so a new history row is inserted with a
                // fresh id, the keyword, the update time and a use count of 1.
                if (syHistory == null) {
                    final UUID elementId = ValueHelper.currentUuid();
                    final String newText = ValueHelper.trimmedChangedText(searchInput);
                    final ContentValues data = new ContentValues();
                    ValueHelper.putUuidValues(elementId, data, "id", "lx", "cpcx_pc");
                    ValueHelper.putValuesWithTime(data, "gjz", newText, "gxsj");
                    data.put("sypl", "1");
                    DbUtils.insert("xs_searchHistory", data);
                } else {
                    // An existing entry only has its use count raised by 1.
                    ValueHelper.setCounterSum(syHistory.useCount, 1, syHistory);
                }
            }
            hideEmptyView();
        }
    }

    /**
     * Highlights the row and takes its id as the category filter. The sub-category filter is
     * cleared so that one left from the previous category cannot combine with the new one. No
     * search is started here.
     */
    public final void selectCategory(int position) {
        categoryAdapter.selectedPosition = position;
        categoryAdapter.notifyDataSetChanged();
        Row row = categoryAdapter.getItem(position);
        productId = row.getUuid(row.table.getFieldIndex("id"));

        subItemId = GuidHelper.emptyGuid();
    }

    /**
     * Called by the pull listener and also by searchProducts after new rows arrive; either way,
     * paging restarts at 1 through message 4.
     */
    @Override
    public void onRefresh() {
        billRefresh.resetState();
        selectedCategoryIndex = 1;
        loadingMore = false;
        handler.sendEmptyMessage(4);
    }

    @Override
    public void onLoadMore() {
        int newValue = selectedCategoryIndex;
        newValue++;
        selectedCategoryIndex = newValue;
        loadingMore = true;
        handler.sendEmptyMessage(4);
    }

    /**
     * Each category view must carry its Integer position as its tag; a missing tag fails on
     * unboxing. The row is selected at once, and message 2 then loads its sub-categories on the
     * handler.
     */
    public View.OnClickListener itemClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            int position = (Integer) view.getTag();
            selectCategory(position);
            Message msg = handler.obtainMessage();
            msg.what = 2;
            msg.arg1 = position;
            msg.sendToTarget();
        }
    };

    public final void hideSubMenu() {
        if (subMenuLayout != null && subMenuLayout.getVisibility() == View.VISIBLE) {
            subMenuLayout.setVisibility(View.GONE);
        }
    }

    public final void showSearchInput() {
        searchInput.setVisibility(View.VISIBLE);
        searchInput.requestFocus();
        clearButton.setVisibility(View.GONE);
        scanButton.setVisibility(View.VISIBLE);
        showSoftKeyboard(searchInput);
    }

    /**
     * An open sub-menu is closed first, and the base reload runs only when no sub-menu is showing;
     * closeBase skips this check.
     */
    @Override
    public void reloadData() {
        if (this.subMenuLayout.getVisibility() == View.VISIBLE) {
            hideSubMenu();
        }
        else{
            super.reloadData();
        }
    }

    public void closeBase() {
        super.reloadData();
    }

    public final void showEmptyView() {
        // Hot keys are reloaded each time the panel is shown.
        hotKeyView.loadHotKeys();
        emptyView.setVisibility(View.VISIBLE);
    }

    public final void hideEmptyView() {
        emptyView.setVisibility(View.GONE);
    }

    public final void searchProducts(final String searchKeyword) {
        // keyword holds the String instance of the latest call. The check in the worker compares
        // references, so any later call, even one with equal text, supersedes this one.
        keyword = searchKeyword;
        Observable.create(
                new ObservableOnSubscribe<Table>() {
                    @Override
                    public void subscribe(ObservableEmitter<Table> observableEmitter) {
                        Table tbProduct = null;

                        // The filters are read when the query starts on the io thread, not when
                        // searchProducts was called.
                        UUID catId = productId;
                        UUID subCatId = subItemId;
                        // Each id filter is bypassed when its bound argument equals the all-zero
                        // GUID written in the query; zpdz is always returned as an empty string.
                        String sql = "select a.id, a.cpmc cpmc, a.ggxh ggxh,\n" +
                                "'' zpdz from xs_cpda a\n" +
                                "left join xs_cplb b on a.cplbid = b.id\n" +
                                "where \n" +
                                "(? = '00000000-0000-0000-0000-000000000000' or b.id = ? )\n" +
                                "and (? = '00000000-0000-0000-0000-000000000000' or b.flbid = ?) " +
                                "and (a.cpmc like ?" +
                                "         or a.tm like ?" +
                                "         or a.zjtm like ?" +
                                "         or a.zjm like ?)";

                        // Arguments follow the placeholder order: subCatId twice for b.id, catId
                        // twice for b.flbid, then the keyword wrapped in percent signs for the
                        // four LIKE columns. So the keyword ab becomes %ab%, and the empty keyword
                        // used by message 3 gives %%, which matches any non-null value.
                        ResultSet rsProduct = DbUtils.query(sql, new String[]{
                                subCatId.toString(), subCatId.toString(),
                                catId.toString(), catId.toString(),
                                ValueHelper.concatThree("%", searchKeyword, "%"),
                                ValueHelper.concatThree("%", searchKeyword, "%"),
                                ValueHelper.concatThree("%", searchKeyword, "%"),
                                ValueHelper.concatThree("%", searchKeyword, "%")
                        });
                        tbProduct = rsProduct.getTable(0);

                        // A newer search has started meanwhile; drop this result
                        if (keyword != searchKeyword)
                        {
                            observableEmitter.onComplete();
                            return;
                        }

                        observableEmitter.onNext(tbProduct);
                        observableEmitter.onComplete();
                    }
                })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer() {
                    @Override
                    public void onNext(Object obj) {
                        // Rows replace the whole result list. With at least one row, the first is
                        // selected and onRefresh loads its pages; an empty result leaves the list
                        // empty and fetches nothing.
                        Table tb = (Table)obj;
                        spareAdapter.clear();
                        spareAdapter.addAll(tb.rows);
                        spareAdapter.notifyDataSetChanged();

                        if (tb.getRowCount() > 0) {
                            spareAdapter.selectedPosition = 0;
                            spareAdapter.notifyDataSetChanged();

                            onRefresh();
                        }
                    }

                    @Override
                    public void onComplete() {

                    }

                    @Override
                    public void onSubscribe(Disposable d) {

                    }

                    @Override
                    public void onError(Throwable e) {

                    }
                });

    }

    /**
     * A negative position, used when a category has no sub-categories, clears the sub-category
     * filter. Either way, message 3 reruns the product query with an empty keyword.
     */
    public final void selectSubItem(int position) {
        SelectableCardAdapter cardAdapter = this.subItemAdapter;
        cardAdapter.selectedPosition = position;
        cardAdapter.notifyDataSetChanged();

        UUID rowId;
        if(position>=0) {
            Row subItemRow = this.subItemAdapter.getItem(position);
            rowId = subItemRow.getUuid(subItemRow.table.getFieldIndex("id"));
        }
        else {
            rowId = GuidHelper.emptyGuid();
        }

        subItemId = rowId;
        handler.sendEmptyMessage(3);
    }

    /**
     * Holds the fragment only through a weak reference, so messages that arrive after the fragment
     * is collected are dropped.
     */
    public static class ProductSearchHandler extends Handler {
        public ProductSearchHandler(ProductSearchFragment activity) {
            super(Looper.getMainLooper());
            this.activityRef = new WeakReference<ProductSearchFragment>(activity);
        }
        public WeakReference<ProductSearchFragment> activityRef = null;
        @Override
        public void handleMessage(Message msg) {
            if (this.activityRef == null) {
                return;
            }
            final ProductSearchFragment activity = this.activityRef.get();
            if (activity == null) {
                return;
            }
            super.handleMessage(msg);
            switch (msg.what) {
                // Loads the top-level categories sorted by cplbmc and puts a fixed entry with id
                // AppConfig.uuidOmega at index 0. Index 1 is selected, the sub-menu hidden and a
                // search started only when at least one real category follows it.
                case 1:
                    final Table categories = SalesRepository.getCategoryNames(GuidHelper.emptyGuid()).sort(new Field2[]{new Field2("cplbmc", Field2.SortOrder.ASC)});
                    Row firstItem = categories.newRow();
                    firstItem.setUuid("id", AppConfig.uuidOmega);
                    final String pId = GuidHelper.emptyGuid().toString();
                    firstItem.values[firstItem.table.getFieldIndex("flbid")] = pId;
                    firstItem.values[firstItem.table.getFieldIndex("cplbmc")] = "查询";
                    categories.insertRow(firstItem, 0);
                    activity.categoryAdapter.clear();
                    activity.categoryAdapter.addAll(categories.rows);
                    if (categories.getRowCount() > 1) {
                        activity.selectCategory(1);
                        activity.hideSubMenu();
                        activity.handler.sendEmptyMessage(3);
                    }
                    break;
                // arg1 is the clicked category position. Its child categories, sorted by cplbmc,
                // fill the card strip. The first one is selected, or -1 when there are none, and
                // the sub-menu is made visible.
                case 2:
                    final int categoryIndex = msg.arg1;
                    Row category = activity.categoryAdapter.getItem(categoryIndex);
                    UUID categoryId = category.getUuid(category.table.getFieldIndex("id"));
                    activity.categoryAdapter.selectedPosition = categoryIndex;
                    activity.categoryAdapter.notifyDataSetChanged();

                    final Table subItems = SalesRepository.getCategoryNames(categoryId).sort(new Field2[]{new Field2("cplbmc", Field2.SortOrder.ASC)});
                    activity.subItemAdapter.clear();
                    activity.subItemAdapter.addAll(subItems.rows);
                    if (subItems.getRowCount() > 0) {
                        activity.selectSubItem(0);
                    } else {
                        activity.selectSubItem(-1);
                    }
                    activity.subItemAdapter.notifyDataSetChanged();
                    if (activity.subMenuLayout != null && activity.subMenuLayout.getVisibility() != View.VISIBLE) {
                        activity.subMenuLayout.setVisibility(View.VISIBLE);
                    }
                    break;
                case 3:
                    activity.searchProducts("");
                    break;
                // Needs a selected result row, so with an empty list nothing is fetched. The
                // keyword comes from searchView, not searchInput. No scheduler is applied, so
                // CppcPageFetcher runs on the main thread within this handler call.
                case 4:
                    LogListAdapter logAdapter = activity.spareAdapter;
                    Row selectedBatch = null;
                    if (logAdapter.getCount() > 0) {
                        selectedBatch = logAdapter.getItem(logAdapter.selectedPosition);
                    }
                    if (selectedBatch == null) {
                        return;
                    }
                    final String searchWord = activity.searchView.getText().toString();
                    final UUID logId = selectedBatch.getUuid(selectedBatch.table.getFieldIndex("id"));
                    Observable.create(new CppcPageFetcher(activity, searchWord, logId))
                            .subscribe(new SearchResultObserver(activity));

                    break;
                // msg.obj must be non-null; its text is put into the search box after the box is
                // shown and focused.
                case 6:
                    activity.showSearchInput();
                    String searchWord1 = msg.obj.toString();
                    activity.searchInput.setText(searchWord1);
                    break;
                default:
                    break;
            }
        }
    }

    public String keyword = "";

    /**
     * Factory that creates a BatchNumberQueryFragment.
     */
    public static BatchNumberQueryFragment newInstance() {
        return new BatchNumberQueryFragment();
    }

    /**
     * The pull and push distance and enable callbacks are required by the listener interfaces and
     * do nothing here.
     */
    @Override
    public void onPullEnable(boolean refreshing) {

    }

    @Override
    public void onPushEnable(boolean loading) {

    }

    @Override
    public void onPullDistance(int distance) {

    }

    @Override
    public void onPushDistance(int progress) {

    }
}
