/*
 * Shows one inspection record of an agreement. bindItem writes the date, remark, result and
 * inspector from a Row, and the record's photos are fetched lazily into a four-column grid. load
 * sends an encrypted JSON query on an io thread and hands the first result table to the adapter on
 * the main thread. made wires up the grid and a click handler that opens the photo viewer.
 */
package app.ui.list;

import android.content.Context;
import android.text.TextUtils;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;

import com.ixrilor.android.control.DelayBindRecyclerView;

import app.adapter.LoadingRecyclerAdapter;
import app.adapter.decoration.SpacingConfig;
import app.customer.ui.PhotoCaptureFragment;
import app.data.Row;
import app.data.Table;
import app.main.MainActivity;
import app.net.Settings2;
import app.sales.Agreement;
import app.sales.query.ArchiveDownloader;
import app.util2.DateUtils;
import app.util2.DesUtils;

import io.reactivex.Observable;
import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import org.json.JSONObject;

public class InspectionItemView extends LinearLayout implements DelayBindRecyclerView.LazyItem {

    public MainActivity activity;
    public Agreement pagreement;
    public Table ptable;

    public Row trow;
    public boolean haloaded;
    public DelayBindRecyclerView archiveSummary;

    public TextView recr;
    public TextView reha;
    public TextView cztext;
    public TextView bzText;


    public LoadingRecyclerAdapter adatp;


    public int normalColor;
    public int qidColor;

    @Override
    public void load()
    {
        // The row is captured so the callbacks can tell whether this view was rebound to another
        // row before the response arrived. If it was, the stale result is dropped.
        final Row boundRow = trow;

        Observable.<Table>create(emitter -> {
            JSONObject jo = new JSONObject();
            jo.put("xyid", getClxy().id.toString());
            jo.put("jcrq", trow.getString(trow.table.getFieldIndex("jcrq")));
            jo.put("type", "0");
            jo.put("xyjcid", trow.getString(trow.table.getFieldIndex("id")));
            // The query is sent encrypted by DesUtils with DesUtils.KEY, not as plain JSON.
            String oid = DesUtils.encrypt(jo.toString(), DesUtils.KEY);
            ArchiveDownloader request = new ArchiveDownloader();

            Settings2 saoBody = request.requestWithTimeout("list_xyjc_images_by_jcrq", oid);


            // Code 0 means success, and only the first table of the response is used. Any other
            // code becomes an error whose message is saoBody.name.
            if (saoBody.code == 0) {//请求成功
                Table wt = saoBody.source.getTable(0);
                emitter.onNext(wt);

                emitter.onComplete();
            } else {
                //请求失败
                Throwable ex = new Throwable(saoBody.name);
                emitter.onError(ex);
            }

        }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Observer<Table>() {
            @Override
            public void onSubscribe(Disposable disposable) {

            }

            @Override
            public void onNext(Table table) {
                if (trow != boundRow) {
                    return;
                }
                ptable = table;
                adatp.data = table;
                adatp.setItems(table.rows);


            }


            @Override
            public void onError(Throwable ex) {
                if (trow != boundRow) {
                    return;
                }
                // On failure the grid is emptied, so photos from a previous row do not stay
                // visible.
                adatp.setData((Table) null);
            }

            @Override
            public void onComplete() {

            }
        });
        // This flag is set as soon as the request starts, not when it finishes. So isLoaded
        // reports true while the request is still running.
        haloaded = true;
    }

    @Override
    public void bindItem(int position, Row row, boolean isSelected) {
        trow = row;

        recr.setText(DateUtils.format2(row.getDate(row.table.getFieldIndex("jcrq")), "yyyy-MM-dd HH:mm"));
        if (!TextUtils.isEmpty(trow.getString(trow.table.getFieldIndex("yhbz")))) {
            bzText.setText(String.format("备注：%s", trow.getString(trow.table.getFieldIndex("yhbz"))));
        } else {
            bzText.setText("备注：无");
        }
        // When sfyc is true, the abnormal text is shown in qidColor; otherwise the normal text is
        // shown in normalColor. Both colours are 0 until assigned.
        if (row.getBoolean("sfyc")) {
            reha.setText("检查异常");
            reha.setTextColor(qidColor);
        } else {
            reha.setText("检查正常");
            reha.setTextColor(normalColor);
        }
        cztext.setText(String.format("(检查人：%s)", trow.getString(trow.table.getFieldIndex("CZR"))));
        // For a selected item the fetch is skipped and haloaded is cleared, so isLoaded reports
        // that the photos are still to be loaded.
        if (!isSelected) {
            load();
        } else {

            haloaded = false;
        }

    }

    @Override
    public boolean isLoaded() {
        return haloaded;
    }


    public Agreement getClxy() {
        return pagreement;
    }

    public void setClxy(Agreement pagreement) {
        this.pagreement = pagreement;
    }




    /**
     * Builds an AgreementDetailView and inflates it by calling onFinishInflate. It then attaches
     * the agreement, a spacing decoration, a four-column grid and the adapter. A tap opens
     * PhotoCaptureFragment on ptable at the tapped adapter position.
     */
    public static  InspectionItemView made(Context context,Agreement ph)
    {
        AgreementDetailView ins=new  AgreementDetailView(context);
       final  InspectionItemView k=ins;
        ins.onFinishInflate();
        ins.setClxy(ph);

        ins.archiveSummary.addItemDecoration(new SpacingConfig("bottom_decoration", 10));
        ins.archiveSummary.setLayoutManager(new GridLayoutManager(ins.getContext(), 4));
        ins.archiveSummary.setAdapter(ins.adatp);
        ins.adatp.itemClickListener = itemHolder -> {
                PhotoCaptureFragment fd=  PhotoCaptureFragment.newInstance();
                fd.context2 = k.activity;
                fd.setPhotoList(k.ptable);
                fd.index = itemHolder.getAdapterPosition();
                k.activity.pushFragment(fd, false);
        };

        return ins;

    }

    /**
     * The context must be a MainActivity. It is cast here and later used to push the photo
     * fragment.
     */
    public InspectionItemView(Context context) {
        super(context);
        this.activity = (MainActivity) context;
        this.adatp = new LoadingRecyclerAdapter();

    }


}
