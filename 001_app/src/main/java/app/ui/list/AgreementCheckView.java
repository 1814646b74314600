/*
 * Builds a list view that shows an agreement's check results, then fills it from the server in the
 * background. create sets up the view and binds a TableRowBinder whose dataTable is the agreement.
 * It then starts an RxJava request on a new thread, and the result table or error reaches a
 * ClxyDataObserver holding the view on the main thread. The context must be the MainActivity,
 * because the constructor casts it and the loading dialog is shown on it.
 */
package app.ui.list;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;
import io.reactivex.Observable;
import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;

import app.adapter.MultiTypeRecyclerAdapter;
import app.adapter.TableRowBinder;
import app.data.Table;
import app.main.MainActivity;
import app.net.Settings2;
import app.sales.Agreement;
import app.sales.query.ArchiveDownloader;
import app.util2.DesUtils;
import app.util2.UiHelper;

import com.ixrilor.android.control.DelayBindRecyclerView;


import org.json.JSONObject;

public class AgreementCheckView extends LinearLayout{

    public TableRowBinder adapter = null;
    public Agreement supplier = null;
    public RelativeLayout headerLayout;
    public int pageIndex = 0;
    public TextView statusView;
    public TextView titleView;
    public TextView tipView;
    public DelayBindRecyclerView recyclerView;
    public Table currentItem = null;
    public boolean dataLoaded = false;
    public MainActivity mainActivity;
    public MultiTypeRecyclerAdapter.ActionListener loadListener;//加载数据监听
    /**
     * Returns as soon as the request has started, so the list is still empty when the caller gets
     * the view. The agreement must be non-null with a non-null id, because the request body reads
     * it.
     */
    public static AgreementCheckView create(final Context context, Agreement suppier, MultiTypeRecyclerAdapter.ActionListener loadListener) {
        PlanDateHeaderView view = new PlanDateHeaderView(context);
        // Called by hand because the view is made in code, not from XML. It has to run before
        // titleView, recyclerView and headerLayout are used below.
        view.onFinishInflate();
        view.setClxy(suppier);
        view.setOnLoadDataListener(loadListener);
        view.titleView.setText("检查结果");
        view.recyclerView.setLayoutManager(new LinearLayoutManager(view.getContext()));
        view.headerLayout.setVisibility(View.GONE);

        view.adapter = new TableRowBinder();
        view.adapter.dataTable = view.getClxy();
        view.recyclerView.setAdapter(view.adapter);

        UiHelper.showLoading(view.mainActivity, "加载中", "协议检查数据加载中...");
        // Load the check results off the main thread and deliver them on the main thread
        Observable.create(emitter -> {
            JSONObject reqObj = new JSONObject();
            reqObj.put("xyid", view.getClxy().id.toString());
            reqObj.put("pageIndex", view.pageIndex);//记录页号
            // The JSON holds the agreement id as a string and the view's current pageIndex. It is
            // encrypted with DesUtils.KEY before it is sent.
            String reqData = DesUtils.encrypt(reqObj.toString(), DesUtils.KEY);
            final ArchiveDownloader service = new ArchiveDownloader();
            final Settings2 content = service.requestWithTimeout("list_xyjc_rq_pages", reqData);
            // Only code 0 counts as success, and then only the first table of the response is
            // emitted. Any other code becomes an error whose message is the response's name field.
            if (content.code == 0) {
                Table dataTable = content.source.getTable(0);
                emitter.onNext(dataTable);
                emitter.onComplete();
            } else {
                Throwable throwable = new Throwable(content.name);
                emitter.onError(throwable);
            }

        }).subscribeOn(Schedulers.newThread()).observeOn(AndroidSchedulers.mainThread()).subscribe(new ClxyDataObserver(view));

        return view;
    }

    /**
     * Throws ClassCastException unless the context is a MainActivity.
     */
    public AgreementCheckView(Context context) {
        super(context);
        mainActivity = (MainActivity) context;
    }

    public Agreement getClxy() {
        return supplier;
    }

    public void setClxy(Agreement suppier) {
        this.supplier = suppier;
    }

    public void setOnLoadDataListener(MultiTypeRecyclerAdapter.ActionListener listener) {
        loadListener = listener;
    }
}
