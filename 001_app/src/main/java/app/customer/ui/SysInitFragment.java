/*
 * System initialisation screen that wipes all data once the user confirms. onViewChanged binds the
 * not-uploaded notice and shows it only when SalesQueries reports unsynced data. The init button
 * reads that visibility to decide whether a second, stronger confirmation is needed. The clearing
 * itself starts on a background executor after showInitDialog is called.
 */
package app.customer.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ixrilor.fenxiao.R;

import app.sales.query.SalesQueries;
import app.util2.UiHelper;

import java.util.HashMap;

import org.androidannotations.api.BackgroundExecutor;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class SysInitFragment extends ResetFragment implements HasViews, OnViewChangedListener {
    @Override
    public void clearAllData() {
        // Runs the inherited clear on a worker thread so the main thread is not blocked; any
        // Throwable goes to the default uncaught exception handler.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {
            @Override
            public void execute() {
                try {
                    SysInitFragment.super.clearAllData();
                } catch (Throwable e) {Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);}
            }
        });
    }

    public View rootView;

    public final OnViewChangedNotifier onViewChangedNotifier = new OnViewChangedNotifier();

    public SysInitFragment() {
        new HashMap<>();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Falls back to inflating the system initialise layout when the superclass supplies no
        // view.
        rootView = super.onCreateView(inflater, container, savedInstanceState);
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_sys_initialize, container, false);
        }
        return rootView;
    }

    @Override
    public void onDestroyView() {
        // Drops the bound views so the fragment does not keep the destroyed hierarchy.
        super.onDestroyView();
        rootView = null;
        messageView = null;
    }

    @Override
    public <T extends View> T internalFindViewById(int idRes) {
        return rootView == null ? null : (T) rootView.findViewById(idRes);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        onViewChangedNotifier.notifyViewChanged(this);
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        messageView = (TextView) hasViews.internalFindViewById(R.id.txtNotUpload);
        View initView = hasViews.internalFindViewById(R.id.txtSysInit);
        View returnView = hasViews.internalFindViewById(R.id.textView_title_back);

        if (initView != null) {
            initView.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // Cancelling this first dialog does nothing. The notice's visibility then
                    // decides the path: hidden means clear at once, while visible means a second
                    // warning about unsynced data must also be accepted.
                    if (UiHelper.showConfirm(activity,"提示", "确定要初始化吗？", "初始化", "取消")) {
                        if (messageView.getVisibility() != View.VISIBLE) {
                            // The dialog is shown before the background clear begins, on both the
                            // direct and the double-confirmed path.
                            showInitDialog();
                            clearAllData();
                            return;
                        }
                        if(UiHelper.showConfirm(activity,"提示", "还有未上传的数据,初始化操作会清除系统的所有数据，确认要进行初始化吗？", "初始化", "取消")){
                            showInitDialog();
                            clearAllData();
                        }
                    }
                }
            });
        }
        if (returnView != null) {
            // 设置返回事件
            returnView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    reloadData();
                }
            });
        }
        //设置提示
        if (SalesQueries.hasUnsyncedData()) {
            messageView.setVisibility(View.VISIBLE);
        } else {
            messageView.setVisibility(View.GONE);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Registers onViewChanged with this fragment's notifier during creation, then restores the
        // previous notifier after super.onCreate.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier);
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }
}
