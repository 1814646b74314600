/*
 * Screen listing data waiting to be uploaded, built on ListFragment with its controls found by id
 * lookups in the root view. onCreate sends listener registration to the fragment's own notifier,
 * onCreateView keeps or inflates the root view, and onViewCreated fires that notifier so
 * onViewChanged finds the controls, wires clicks and tabs, creates the badges and fills the list
 * from UploadManager. Error display and summary loading from the parent are posted to the UI
 * thread, and uploadAll runs on a background executor. onDestroyView drops the view references it
 * bound, so no lookups or stale views outlive the view.
 */
package app.customer.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.LinearLayout;

import com.ixrilor.fenxiao.R;

import d.t.JsonUtil;

import app.adapter.ProductItemAdapter;
import app.adapter.UploadListAdapter;
import app.data.Table;
import app.sales.query.UploadManager;
import app.ui.list.BadgeView;
import app.util2.DimenUtil;

import java.util.HashMap;

import org.androidannotations.api.BackgroundExecutor;
import org.androidannotations.api.UiThreadExecutor;
import org.androidannotations.api.builder.FragmentBuilder;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class UploadDataFragment extends ListFragment implements HasViews, OnViewChangedListener {
    public android.widget.ListView listView;

    /**
     * Set in onCreateView and cleared in onDestroyView; id lookups go through it.
     */
    public View rootView;

    public static Presenter createPresenter() {
        return new Presenter();
    }

    public UploadDataFragment() {
        super();
        new HashMap<>();
    }

    @Override
    public <T extends View> T internalFindViewById(int id) {
        // Returns null before onCreateView has run or after onDestroyView, instead of throwing.
        View v = rootView;
        return v == null ? null : v.findViewById(id);
    }

    /**
     * 查找控件并绑定事件，随后加载待上传列表
     * @param dialog 用于查找控件
     */
    @Override
    public void onViewChanged(HasViews dialog) {
        /*bind component event*/
        tabGroup = dialog.internalFindViewById(R.id.rgTab);
        // tabGroup and expandableList are used without null checks below, so the layout must
        // contain rgTab and grid.
        expandableList = (ExpandableListView) dialog.internalFindViewById(R.id.grid);

        syncLayout = (LinearLayout) dialog.internalFindViewById(R.id.llXSSJSC);
        uploadLayout = (LinearLayout) dialog.internalFindViewById(R.id.llWJSC);

        listView = dialog.internalFindViewById(R.id.listFileUpload);
        scrollView = dialog.internalFindViewById(R.id.llEmpty);
        primaryText = dialog.internalFindViewById(R.id.btnRefresh);
        secondaryText = dialog.internalFindViewById(R.id.btnUpload);

        primaryButton = dialog.internalFindViewById(R.id.rbtnXSSC_);
        secondaryButton = dialog.internalFindViewById(R.id.rbtnWJSC_);
        View btnTitleBack = dialog.internalFindViewById(R.id.textView_title_back);

        // These three controls are optional: each click listener is attached only if its view
        // exists. btnRefresh runs uploadFiles, btnUpload runs stopUpload and the title back view
        // runs reloadData.
        if (primaryText != null) primaryText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                uploadFiles();
            }
        });
        if (secondaryText != null) secondaryText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                stopUpload();
            }
        });
        if (btnTitleBack != null) btnTitleBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                reloadData();
            }
        });
        /*bind component status*/
        tabGroup.setOnCheckedChangeListener(this);
        // Group clicks go to onGroupClick, and expanding a group calls collapseOthers.
        expandableList.setOnGroupClickListener(this::onGroupClick);
        expandableList.setOnGroupExpandListener(this::collapseOthers);

        // The summary load is handed to the UI thread executor rather than run inline.
        loadSummary();
        /*bind component display*/
        View[] views = {primaryButton, secondaryButton};
        // Each badge is paired by index with the two buttons, so badges must not hold more than
        // two entries.
        for (int i=0;i<badges.length;i++) {
            badges[i] = new BadgeView(getActivity(), views[i]);
            badges[i].setBadgeBackgroundColor(getResources().getColor(R.color.orange_main));
            badges[i].setTextSize(DimenUtil.getDimensionPx(getActivity(),R.dimen.badge_size));
            badges[i].setBadgePosition(6);
        }
        /*get Arguments*/
        if (pendingData != null && !pendingData.toString().equals(""))
            loadFlag = pendingData.toString();
        // A new handler is created on every view binding.
        handler = new UploadHandler();
        /*load list*/
        UploadManager.loadPendingUploads();
        //noinspection unchecked
        resultAdapter.clear();
        // The adapter is cleared first so that a repeated binding does not duplicate entries; a
        // null or empty pending list leaves it empty.
        if (UploadManager.pendingUploads != null && UploadManager.pendingUploads.size() > 0)
            resultAdapter.addAll(UploadManager.pendingUploads);
        // scrollView is shown in place of the list whenever the adapter has no items.
        listView.setEmptyView(scrollView);
        listView.setAdapter(resultAdapter);
        // The pending-upload count goes on the badge at index 1, the one attached to
        // secondaryButton.
        setBadgeCount(UploadManager.pendingUploads.size(), 1);

        /*bind listener*/
        UploadManager.listener = new CountCallback2(this);
        // The tab listener was attached earlier, so selecting tab 0 here happens with the
        // fragment's own handler already in place.
        JsonUtil.checkTab(tabGroup, 0);
    }

    public final OnViewChangedNotifier eventBus = new OnViewChangedNotifier();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The fragment's notifier is swapped in so the registration below goes to eventBus, and
        // the previous notifier is kept for restoring.
        OnViewChangedNotifier last = OnViewChangedNotifier.replaceNotifier(eventBus);//register
        // This registration is what lets eventBus.notifyViewChanged later call onViewChanged.
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        adapter = new UploadListAdapter(getActivity(), this);
        resultAdapter = new ProductItemAdapter(getActivity(), this);
        // Both adapters are created before the parent's onCreate, which still runs while eventBus
        // is the active notifier.
        super.onCreate(savedInstanceState);
        // Restoring the previous notifier keeps this fragment's registration off any shared
        // notifier.
        OnViewChangedNotifier.replaceNotifier(last);//release
    }

    @Override
    public void showUploadError(final Table result) {
        // The parent's error display runs on the UI thread with no delay, whatever thread calls
        // this.
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                UploadDataFragment.super.showUploadError(result);
            }
        }, 0L);
    }

    /**
     * 右侧上传检查数量
     */
    @Override
    public void loadSummary() {
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                UploadDataFragment.super.loadSummary();
            }
        }, 0L);
    }

    @Override
    public void uploadAll() {
        // The parent's uploadAll runs off the UI thread; any throwable is passed to the default
        // uncaught handler instead of being lost in the executor.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {
            @Override
            public void execute() {
                try {
                    UploadDataFragment.super.uploadAll();
                } catch (Throwable t) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), t);
                }
            }
        });
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // The parent sets up first, then eventBus triggers onViewChanged so the controls are found
        // in the finished view.
        super.onViewCreated(view, savedInstanceState);
        //绑定id
        eventBus.notifyViewChanged(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The parent's view is used if it made one; otherwise fragment_upload_data is inflated
        // without attaching it to the container.
        rootView = super.onCreateView(inflater, container, savedInstanceState);
        if (rootView == null)
            rootView = inflater.inflate(R.layout.fragment_upload_data, container, false);
        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // With rootView null, internalFindViewById returns null until a new view is created.
        rootView = null;
        tabGroup = null;
        expandableList = null;

        syncLayout = null;
        uploadLayout = null;
        listView = null;
        scrollView = null;
        primaryText = null;
        secondaryText = null;

        primaryButton = null;
        secondaryButton = null;
    }

    public static class Presenter extends FragmentBuilder<Presenter,ListFragment> {
        @Override
        public ListFragment build() {
            // The builder's collected args become the fragment's arguments.
            UploadDataFragment fragment = new UploadDataFragment();
            fragment.setArguments(args);
            return fragment;
        }
    }
}
