/*
 * Sets up a batch-number lookup screen. It finds the category, product, batch and side lists and
 * the search controls in the inflated layout. It then wires their click handlers and gives each
 * list its adapter and refresh layout. The wiring runs in onViewChanged, which fires from
 * onViewCreated through the injector registered in onCreate, so onCreateView must set rootView
 * first because every lookup goes through internalFindViewById. Loading and selection state live
 * in the inherited ProductSearchFragment: clicks here set an adapter's selectedPosition and then
 * call onRefresh or hideSubMenu, or post a code to the shared handler.
 */
package app.customer.ui;

import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;

import com.ixrilor.android.control.EditTextDelayOnChanged;
import com.ixrilor.fenxiao.R;

import app.adapter.DelayListAdapter;
import app.adapter.LogListAdapter;
import app.adapter.SelectableCardAdapter;
import app.adapter.SelectableItemAdapter2;
import app.ui.dialog.VoiceInputDialog;
import app.util.bind.ValueHelper;

import java.util.HashMap;

import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class BatchNumberQueryFragment extends ProductSearchFragment implements HasViews, OnViewChangedListener {

    @Override
    public void onViewChanged(HasViews finder) {
        searchView = finder.internalFindViewById(R.id.txt_search_edit);
        emptyLayout = finder.internalFindViewById(R.id.ll_product);
        categoryList = finder.internalFindViewById(R.id.lv_product_category_bigList);
        productList = finder.internalFindViewById(R.id.lv_productList);
        subItemList = finder.internalFindViewById(R.id.lv_batchNumberList);
        subMenuLayout = finder.internalFindViewById(R.id.popuWindowCategory_frameLayout);
        spareList = finder.internalFindViewById(R.id.lv_product_category_smallList);
        productRefresh = finder.internalFindViewById(R.id.ssrl_empty);
        billRefresh = finder.internalFindViewById(R.id.ssrl_productNumber);

        clearButton = finder.internalFindViewById(R.id.iv_search);
        searchInput = finder.internalFindViewById(R.id.search_et_input);
        scanButton = finder.internalFindViewById(R.id.search_iv_delete);
        hotKeyView = finder.internalFindViewById(R.id.searchHotKeyView);
        emptyView = finder.internalFindViewById(R.id.ll_search_layout);
        View button = finder.internalFindViewById(R.id.textView_title_back);
        View searchBackground = finder.internalFindViewById(R.id.ll_search_background_layout);
        View voice = finder.internalFindViewById(R.id.tv_speech);

        if (button != null) {
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    closeBase();
                }
            });
        }

        // Pressing clearButton opens the search field and the search overlay, both through
        // inherited show methods.
        if (clearButton != null) {
            clearButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showSearchInput();
                    showEmptyView();
                }
            });
        }

        if (searchBackground != null) {
            searchBackground.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    hideEmptyView();
                }
            });
        }

        if (searchInput != null) {
            searchInput.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showEmptyView();
                }
            });
        }

        if (scanButton != null) {
            scanButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // scanButton acts in two steps. With text present it only empties the field,
                    // so "abc" becomes "". On an already empty field it collapses the search:
                    // searchInput and scanButton are hidden, clearButton returns and the overlay
                    // closes.
                    if (searchInput.getText().length() > 0) {
                        searchInput.setText("");
                    } else {
                        searchInput.setVisibility(View.GONE);
                        clearButton.setVisibility(View.VISIBLE);
                        scanButton.setVisibility(View.GONE);
                        hideEmptyView();
                    }
                }
            });
        }

        if (voice != null) {
            voice.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    // Voice input stops here when the activity refuses it. Otherwise the dialog's
                    // labels, prompts and example values are filled in before show, and its result
                    // goes to a PopupMessageListener bound to this fragment; it is shown under the
                    // tag "voice" in the child fragment manager.
                    if (!activity.canStartVoiceInput())
                        return;
                    final VoiceInputDialog dialog = VoiceInputDialog.newInstance();
                    dialog.labels = new String[]{"我在倾听..."};
                    dialog.items = new String[]{"我在听，试着说...", "请说出产品名称，如..."};
                    dialog.values = new String[]{"某某酸奶", "某某薯片"};
                    dialog.resultCallback = new PopupMessageListener(BatchNumberQueryFragment.this);
                    dialog.show(getChildFragmentManager(), "voice");
                }
            });
        }

        if (categoryList != null) {
            categoryList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // The category is selected before message code 3 is queued, so by the time the
                    // handler processes that message the new selection is already recorded.
                    selectCategory(position);
                    hideSubMenu();
                    handler.sendEmptyMessage(3);
                }
            });
        }

        if (spareList != null) {
            spareList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // The pressed product's batches are loaded (the handler reads the selected product).
                    hideSubMenu();
                    spareAdapter.selectedPosition = position;
                    spareAdapter.notifyDataSetChanged();
                    onRefresh();
                }
            });
        }

        if (subItemList != null) {
            subItemList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // Choosing a batch only marks it selected, redraws the list and closes the
                    // side menu; unlike the product and spare lists it starts no reload.
                    subItemAdapter.selectedPosition = position;
                    subItemAdapter.notifyDataSetChanged();
                    hideSubMenu();
                }
            });
        }

        if (productList != null) {
            productList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // selectedPosition is set and the list redrawn before onRefresh, so the
                    // refresh starts with the new row already recorded.
                    productAdapter.selectedPosition = position;
                    productAdapter.notifyDataSetChanged();
                    onRefresh();
                }
            });
        }

        // The top search box's inner EditText gets the inherited focus listeners and
        // SearchTextWatcher3; searchInput gets its own focus listeners later, after the lists are
        // set up.
        attachFocusListeners(new EditText[]{searchView.editText});

        EditText editText = searchView.editText;
        SearchTextWatcher3 searchTextWatcher = new SearchTextWatcher3(this);
        editText.addTextChangedListener(searchTextWatcher);

        categoryAdapter = new SelectableItemAdapter2(getContext());
        // The category adapter reports clicks to the inherited itemClickListener.
        categoryAdapter.clickListener = itemClickListener;
        categoryList.setAdapter(categoryAdapter);

        spareAdapter = new LogListAdapter(getContext());
        spareList.setAdapter(spareAdapter);

        productAdapter = new DelayListAdapter(getContext());
        productList.setAdapter(productAdapter);
        billRefresh.setTargetScrollWithLayout(false);
        billRefresh.setDefaultCircleProgressColor(Color.RED);

        productRefresh.setTargetScrollWithLayout(false);
        productRefresh.setDefaultCircleProgressColor(Color.RED);

        footerView = LayoutInflater.from(activity).inflate(R.layout.no_more_data_footer_view, null, false);
        // Adding a footer before setAdapter makes the list wrap the adapter in a
        // header/footer-aware adapter, which older platform versions require for footers added
        // after the adapter is set. It is removed at once, so the batch list starts with no footer
        // shown.
        subItemList.addFooterView(footerView, null, false);

        subItemAdapter = new SelectableCardAdapter(getContext());
        subItemList.setAdapter(subItemAdapter);
        subItemList.removeFooterView(footerView);

        // billRefresh gets the load-more footer and this fragment as both pull and push listener;
        // productRefresh gets the same two listeners but no footer.
        View footer = ValueHelper.inflateLayoutFor(billRefresh, R.layout.system_information_load_more, null);
        billRefresh.setFooterView(footer);
        billRefresh.setOnPullRefreshListener(this);
        billRefresh.setOnPushLoadMoreListener(this);
        productRefresh.setOnPushLoadMoreListener(this);
        productRefresh.setOnPullRefreshListener(this);

        // Message code 1 is posted only after every list has its adapter and each refresh layout
        // has its listeners.
        handler.sendEmptyMessage(1);

        attachFocusListeners(new EditText[]{searchInput});

        // The hot-key view is keyed by the command string "cpcx_pc" and passes picked keys to a
        // TextUpdateListener for this fragment.
        hotKeyView.setCommandKey("cpcx_pc");
        hotKeyView.setHotKeyClickListener(new TextUpdateListener(this));

        EditTextDelayOnChanged editTextDelayOnChanged = searchInput;
        SearchTextWatcher4 textWatcher = new SearchTextWatcher4(this);
        // Text typed into searchInput reaches SearchTextWatcher4 through EditTextDelayOnChanged's
        // delayListener, with delayMillis set to 500, rather than through a plain text watcher.
        editTextDelayOnChanged.delayMillis = 500;
        editTextDelayOnChanged.delayListener = textWatcher;

        searchInput.setOnFocusChangeListener(this::onSearchFocusChanged);

    }

    /**
     * Per-instance notifier that holds this fragment as a listener from onCreate on; onViewCreated
     * fires it to run onViewChanged.
     */
    public final OnViewChangedNotifier injector = new OnViewChangedNotifier();

    @Override
    public void onCreate(Bundle x) {

        // The static OnViewChangedNotifier.b slot holds this fragment's injector only while super.onCreate runs. It
        // is then put back, so anything that reads it afterwards sees the earlier value again.
        OnViewChangedNotifier previous = OnViewChangedNotifier.replaceNotifier(injector);
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        super.onCreate(x);
        OnViewChangedNotifier.replaceNotifier(previous);

    }

    public BatchNumberQueryFragment() {
        HashMap<String, View> css = new HashMap<String, View>();
    }

    public View rootView;

    @Override
    public <T extends View> T internalFindViewById(int rId) {

        // Returns null before onCreateView sets rootView and after onDestroyView clears it. The
        // unchecked cast means a caller expecting the wrong view type fails at its own assignment.
        return rootView == null ? null : (T) rootView.findViewById(rId);

    }

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // A view already supplied by the parent class is kept. The batch-number layout is inflated
        // only when super returns null, with attachToRoot false because the fragment manager adds
        // the view to the container itself.
        rootView = super.onCreateView(inflater, container, savedInstanceState);

        if (rootView == null) {

            rootView = inflater.inflate(R.layout.fragment_product_batch_number_query_layout,
                    container, false);

        }

        return rootView;

    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {

        super.onViewCreated(view, savedInstanceState);
        // Must follow super.onViewCreated and relies on rootView from onCreateView; this call runs
        // onViewChanged, which binds and wires every view.
        injector.notifyViewChanged(this);

    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // Dropping the view references lets the destroyed hierarchy be collected while the
        // fragment instance lives on; the next onViewChanged binds them again.
        rootView = null;
        searchView = null;
        categoryList = null;
        productList = null;
        subItemList = null;
        subMenuLayout = null;
        spareList = null;
        productRefresh = null;
        billRefresh = null;

        clearButton = null;
        searchInput = null;
        scanButton = null;
        hotKeyView = null;
        emptyView = null;
    }
}
