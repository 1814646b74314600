/*
 * The concrete fragment wires the picker's views once its layout exists, using the
 * AndroidAnnotations view-change pattern. onCreate registers the fragment with its own notifier,
 * onCreateView inflates the layout, and onViewCreated fires the notifier so that onViewChanged
 * runs. onViewChanged looks up the views, hooks up the search box and the back and clear buttons,
 * and gives each of the three lists a vertical layout manager, an adapter and a click listener. It
 * then loads the top-level categories, which cascades through loadSmallCategories into
 * loadCustomers. The two nested item view subclasses use the same pattern to inflate their row
 * layouts and fill the view fields declared in the base class.
 */
package app.customer.archive;

import org.androidannotations.api.builder.FragmentBuilder;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.ixrilor.android.control.DelayBindRecyclerView;
import com.ixrilor.android.control.EditTextDelayOnChanged;
import com.ixrilor.fenxiao.R;

import app.data.ColumnType;
import app.data.Field2;
import app.data.Table;
import app.util2.DbUtils;
import app.util2.GuidHelper;
import app.util2.UiHelper;
import app.sales.query.SalesQueries;

import java.util.HashMap;
import java.util.UUID;

public final class CustomerChooseFragment extends CustomerChooseBaseFragment implements HasViews, OnViewChangedListener {

    /**
     * Collects the listeners registered during onCreate and notifies them from onViewCreated.
     */
    public final OnViewChangedNotifier viewLifecycle = new OnViewChangedNotifier();
    /**
     * Set in onCreateView and cleared in onDestroyView; internalFindViewById returns null while it
     * is null.
     */
    public View rootView;

    public CustomerChooseFragment() {
        new HashMap<>();
    }

    @Override
    public <T extends View> T internalFindViewById(int id) {
        // The view hierarchy hasn't been inflated yet
        if (rootView == null) return null;

        return rootView.findViewById(id);
    }

    public static CustomerChooseFragmentBuilder newBuilder() {
        return new CustomerChooseFragmentBuilder();
    }

    public static class CustomerChooseFragmentBuilder extends FragmentBuilder<CustomerChooseFragmentBuilder, CustomerChooseBaseFragment> {
        @Override
        public CustomerChooseBaseFragment build() {
            CustomerChooseFragment fragment = new CustomerChooseFragment();
            // Copies the builder's args, so any arguments put into the builder reach the fragment.
            fragment.setArguments(args);
            return fragment;
        }
    }

    @Override
    public void onViewChanged(HasViews finder) {
        // Only the back and clear views are null-checked; the three lists and the search box are
        // used below without checks, so the layout must contain them.
        this.bigCategoryList = (DelayBindRecyclerView) finder.internalFindViewById(R.id.bigCategory);
        this.smallCategoryList = (DelayBindRecyclerView) finder.internalFindViewById(R.id.smallCategory);
        this.customerList = (DelayBindRecyclerView) finder.internalFindViewById(R.id.list);
        this.searchInput = (EditTextDelayOnChanged) finder.internalFindViewById(R.id.search_et_input);

        View titleViewBack = finder.internalFindViewById(R.id.textView_title_back);
        View searchViewDelete = finder.internalFindViewById(R.id.search_iv_delete);
        // 后退
	    if( titleViewBack != null) {
            titleViewBack.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    reloadData();
                }
            });
        }

	    // 清空查询
        if(searchViewDelete != null) {
            searchViewDelete.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    searchInput.setText("");
                }
            });
        }

        UiHelper.selectAllOnFocus(searchInput);

        // Attach focus listeners
        attachFocusListeners(new EditText[]{searchInput});

        // Each delayed text change replaces the customer list with search results, independent of
        // the selected categories.
        this.searchInput.setOnTextChangedDelayListener( new SearchTextWatcher(this));

        {
            // Each list gets its own LinearLayoutManager, because a layout manager can be attached
            // to only one RecyclerView.
            LinearLayoutManager layoutManager = new LinearLayoutManager(
                    getContext(),
                    RecyclerView.VERTICAL,
                    false
            );
            this.bigCategoryList.setLayoutManager(layoutManager);

            this.bigCategoryAdapter = new CategoryAdapter();
            // The listener is set before setAdapter, while no holder exists yet, because
            // CategoryAdapter copies it into each holder at creation.
            this.bigCategoryAdapter.itemClickListener = new BigCategoryClickListener(this);
            this.bigCategoryList.setAdapter(this.bigCategoryAdapter);
        }

        {
            LinearLayoutManager layoutManager = new LinearLayoutManager(
                    getContext(),
                    RecyclerView.VERTICAL,
                    false
            );
            this.smallCategoryList.setLayoutManager(layoutManager);

            this.smallCategoryAdapter = new CategoryAdapter();
            this.smallCategoryAdapter.itemClickListener = new SmallCategoryClickListener(this);
            this.smallCategoryList.setAdapter(this.smallCategoryAdapter);
        }

        {
            LinearLayoutManager layoutManager = new LinearLayoutManager(
                    getContext(),
                    RecyclerView.VERTICAL,
                    false
            );
            this.customerList.setLayoutManager(layoutManager);

            this.customerAdapter = new CustomerAdapter();
            // CustomerAdapter likewise passes this listener to each new holder, so it is assigned
            // before the adapter is attached.
            this.customerAdapter.itemClickListener = new CustomerClickListener(this);
            this.customerList.setAdapter(this.customerAdapter);
        }
        // 加载大分类
        {
            GuidHelper.emptyGuid();
            GuidHelper.emptyGuid();
            // Comparing this id against emptyGuid() below selects the first query form, which
            // lists top-level categories; the query text mirrors the one in loadSmallCategories.
            UUID bigCategoryId = GuidHelper.emptyGuid();

            Table bigCategories =  DbUtils.query(
                    (bigCategoryId.equals(GuidHelper.emptyGuid()))
                            ? new StringBuilder("SELECT DISTINCT FLB.ID" +
                                    ",FLB.KHLBMC" +
                                    ",FLB.FLBID AS FLBID " +
                                    ", 0 GS" +
                                    ", CASE WHEN FLB.KHLBMC = '业务员' THEN '1' ELSE '5' END AS PX "  +
                                    " FROM XS_KHLB FLB" +
                                    " INNER JOIN XS_KHLB KHLB ON FLB.ID = KHLB.FLBID" +
                                    " INNER JOIN XS_KHDA KHDA ON KHDA.KHLBID = KHLB.ID AND KHDA.ID IN ")
                            .append(SalesQueries.buildCustomerIdSubquery())
                            .toString()
                            : new StringBuilder("SELECT DISTINCT KHLB.ID" +
                                    ",KHLB.KHLBMC" +
                                    ", KHLB.FLBID" +
                                    ", 0 GS" +
                                    ", 5 PX" +
                                    " FROM XS_KHLB KHLB" +
                                    " INNER JOIN XS_KHDA KHDA ON KHDA.KHLBID = KHLB.ID ")
                            .append("WHERE KHLB.FLBID = '").append(bigCategoryId.toString()).append("' AND KHDA.ID IN ")
                            .append(SalesQueries.buildCustomerIdSubquery())
                            .toString()
            ).getTable(0).sort(
                    new Field2("px", ColumnType.Int),
                    new Field2("khlbmc")
            );

            // The first row is preselected and then drives loading of its second-level categories
            // and their customers, so this one block fills all three lists.
            if (bigCategories.getRowCount() > 0) {
                bigCategoryAdapter.selectedPosition = 0;
            }
            bigCategoryAdapter.setData(bigCategories);
            if (bigCategories.getRowCount() > 0) {
                loadSmallCategories(bigCategories.getRow(0));
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The notifier swap scopes the registration: while viewLifecycle is current,
        // registerOnViewChangedListener adds this fragment to it, and the previous notifier is
        // restored after super.onCreate.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(viewLifecycle);
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    @Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A view from the superclass is used if there is one; fragment_customer_choose is inflated
        // only when it returns null.
        rootView = (super.onCreateView(inflater, container, savedInstanceState));
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_customer_choose, container, false);
        }

        return rootView;
	}

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Clearing these references makes internalFindViewById report no views and stops the
        // fragment from holding destroyed views; the adapters are kept.
        rootView = null;
        bigCategoryList = null;
        smallCategoryList = null;
        customerList = null;
        searchInput = null;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Firing here, after the view exists, is what runs onViewChanged and so all list setup and
        // the initial data load.
        this.viewLifecycle.notifyViewChanged(this);
    }

    /**
     * Category row view whose layout is inflated into itself and whose nameView is found on the
     * first onFinishInflate.
     */
    public static final class InjectedCategoryItemView extends CustomerChooseBaseFragment.CategoryItemView implements HasViews, OnViewChangedListener {

        public boolean injected = false;
        public final OnViewChangedNotifier lifecycleHelper = new OnViewChangedNotifier();

        public InjectedCategoryItemView(Context context) {
            super(context);
            // Same scoped registration as in the fragment's onCreate, using this view's own
            // notifier.
            OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(lifecycleHelper);
            OnViewChangedNotifier.registerOnViewChangedListener(this);
            OnViewChangedNotifier.replaceNotifier(previousNotifier);
        }

        @Override
        public void onViewChanged(HasViews finder) {
            this.nameView = (TextView) finder.internalFindViewById(R.id.tvName);
        }

        @Override
        public <T extends View> T internalFindViewById(int id) {
            return findViewById(id);
        }

        @Override
        public void onFinishInflate() {
            // The injected flag keeps inflation to a single time even if onFinishInflate runs
            // again, since create calls it explicitly.
            if (!injected) {
                injected = true;
                // Inflating with this view as the root attaches the layout's children to this
                // LinearLayout, so that internalFindViewById can reach them.
                LinearLayout.inflate(getContext(), R.layout.list_item_customer_choose_category, this);
                lifecycleHelper.notifyViewChanged(this);
            }
            super.onFinishInflate();
        }
    }

    /**
     * Customer row counterpart, filling the six view fields that CustomerItemView.bindItem writes
     * to.
     */
    public static final class InjectedCustomerItemView extends CustomerChooseBaseFragment.CustomerItemView implements HasViews, OnViewChangedListener {

        public boolean injected = false;
        public final OnViewChangedNotifier lifecycleHelper = new OnViewChangedNotifier();

        public InjectedCustomerItemView(Context context) {
            super(context);
            OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(lifecycleHelper);
            OnViewChangedNotifier.registerOnViewChangedListener(this);
            OnViewChangedNotifier.replaceNotifier(previousNotifier);
        }

        @Override
        public void onViewChanged(HasViews finder) {
            // 头像
          this.avatarView = (ImageView) finder.internalFindViewById(R.id.imageView_customer_photo);
            // 行号
            this.lineNoView = (TextView) finder.internalFindViewById(R.id.txtLineNo);
            // 名称
            this.nameView = (TextView) finder.internalFindViewById(R.id.tvCustomerName);
            // 联系人
            this.contactView = (TextView) finder.internalFindViewById(R.id.tv_customer_contacts);
            // 电话
            this.phoneView = (TextView) finder.internalFindViewById(R.id.tv_phone);
            // 地址
            this.addressView = (TextView) finder.internalFindViewById(R.id.txtXXDZ);
        }

        @Override
        public <T extends View> T internalFindViewById(int id) {
            return findViewById(id);
        }

        @Override
        public void onFinishInflate() {
            if (!injected) {
                injected = true;
                // Same one-time inflate and notify as the category view, with the customer row
                // layout.
                LinearLayout.inflate(getContext(), R.layout.list_item_customer_choose, this);
                lifecycleHelper.notifyViewChanged(this);
            }
            super.onFinishInflate();
        }
    }
}
