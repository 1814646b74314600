package app.customer.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import app.util.bind.ValueHelper;

import com.ixrilor.fenxiao.R;

import k.a.a.e.a;
import k.a.a.e.b;
import k.a.a.e.c_2;

public final class ReportMainFragment extends HomeFragment implements a, b{
    public View rootView;
    public final c_2 lifecycleHelper = new c_2();

    public <T extends View> T b(int resourceID) {
        return rootView == null ? null : (T) rootView.findViewById(resourceID);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        c_2 previousBinder = c_2.b;
        c_2.b = lifecycleHelper;

        c_2.a((b) this);

        outStoreFilter.addAction("action.ixrilor.outStore");
        infoFilter.addAction("action.ixrilor.myInformation");

        super.onCreate(savedInstanceState);
        getActivity().registerReceiver(outStoreReceiver, outStoreFilter);
        getActivity().registerReceiver(infoReceiver, infoFilter);

        c_2.b = previousBinder;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if ((rootView = super.onCreateView(inflater, container, savedInstanceState)) == null) {
            rootView = inflater.inflate(R.layout.fragment_report_main, container, false);
        }
        return rootView;
    }

    @Override
    public void onDestroy() {
        getActivity().unregisterReceiver(outStoreReceiver);
        getActivity().unregisterReceiver(infoReceiver);
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        rootView = null;
        gridView = null;
        refreshLayout = null;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        lifecycleHelper.a((a) this);
    }

    public void a(a viewFinder) {
        gridView = viewFinder.b(R.id.gvMain);
        refreshLayout = viewFinder.b(R.id.ssrl);
        View scanView = viewFinder.b(R.id.tvScaner);
        View userCenterView = viewFinder.b(R.id.btnUserCenter);
        View titleView = viewFinder.b(R.id.textView_title_userCenter);

        if (scanView != null) {
            scanView.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    onShake();
                }
            });
        }

        if (userCenterView != null) {
            userCenterView.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    showUserCenter();
                }
            });
        }

        if (titleView != null) {
            titleView.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    showUserCenter();
                }
            });
        }

        viewReady = true;
        shakeEnabled = true;
        refreshLayout.setOnPullRefreshListener(ReportMainFragment.this);

        View headerView = LayoutInflater.from(getContext()).inflate(R.layout.customer_list_company_head, null);
        View loadingView = headerView.findViewById(R.id.pb_view);
        refreshText = headerView.findViewById(R.id.text_view);
        refreshArrow = headerView.findViewById(R.id.image_view);
        refreshText.setText("下拉数据下载");
        refreshArrow.setVisibility(View.VISIBLE);
        refreshArrow.setImageResource(R.drawable.down_arrow);
        loadingView.setVisibility(View.GONE);
        refreshLayout.setHeaderView(headerView);
    }

    public void syncData() {
        k.a.a.a.a(new k.a.a.a.b("", 0L, "") {
            @Override
            public void a() {
                try {
                    ReportMainFragment.super.syncData();
                } catch(Throwable throwable) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), throwable);
                }
            }
        });
    }

    public void loadTotals() {
        k.a.a.a.a(new k.a.a.a.b("refreshTipInfo", 0L, "") {
            @Override
            public void a() {
                try {
                    ReportMainFragment.super.loadTotals();
                } catch(Throwable throwable) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), throwable);
                }
            }
        });
    }

    public void refreshItemCounts() {
        k.a.a.b.a("", new Runnable() {
            public void run() {
                ReportMainFragment.super.refreshItemCounts();
            }
        }, 0L);
    }

    public void countUnreadMessages() {
        k.a.a.a.a(new k.a.a.a.b("", 0L, "") {
            @Override
            public void a() {
                try {
                    ReportMainFragment.super.countUnreadMessages();
                    return;
                } catch(Throwable throwable) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), throwable);
                    return;
                }
            }
        });
    }



    public final IntentFilter outStoreFilter = ValueHelper.newEmptyIntentFilter();
    public final BroadcastReceiver outStoreReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            if(ReportMainFragment.this.dataLoaded) {
                ReportMainFragment.this.sendRefreshTip();
            }
        }
    };

    public final IntentFilter infoFilter = new IntentFilter();
    public final BroadcastReceiver infoReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context ctx, Intent intent) {
            ReportMainFragment.this.countUnreadMessages();
        }
    };
}
