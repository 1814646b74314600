/*
 * Shows one asset line in a lazily bound list: bindItem fills the name, quantity with unit and
 * amount from a Row, and load fetches a thumbnail for that row. load builds a JSON request from
 * two of the row's ids, encrypts it and sends it on an IO thread. The first returned table is
 * handled on the main thread, where it sets the play icon and the image. bound tells the list
 * whether load has already run; in attach mode bindItem clears it instead of loading, leaving the
 * fetch for later.
 */
package app.ui.list;

import android.content.Context;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixrilor.android.control.DelayBindRecyclerView;
import com.ixrilor.fenxiao.R;

import d.t.JsonUtil;

import app.data.Row;
import app.data.Table;
import app.image.ImageLoadHelper;
import app.main.MainActivity;
import app.net.Settings2;
import app.sales.query.ArchiveDownloader;
import app.util.bind.ValueHelper;
import app.util2.DesUtils;

import io.reactivex.Observable;
import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.math.RoundingMode;

import org.json.JSONException;
import org.json.JSONObject;

public class AttachmentItemView extends LinearLayout implements DelayBindRecyclerView.LazyItem {
    // UI Controls
    public ImageView thumbnailView;
    public ImageView playIconView;
    public TextView titleView;
    public TextView subtitleView;
    public TextView amountView;

    /**
     * Cast from the constructor's context, so the view must be built with a MainActivity context
     * or construction throws ClassCastException.
     */
    public MainActivity host;
    public Row row;
    public boolean bound;
    public Table dataSource;

    public AttachmentItemView(Context context) {
        super(context);
        host = (MainActivity)context;
    }

    public static AttachmentItemView create(Context context, Table table)
    {
        // Builds the FacilityItemView2 subtype and calls onFinishInflate by hand, since a view
        // made in code gets no inflate callback. dataSource must be set non-null before bindItem,
        // which calls getRowCount on it.
        AttachmentItemView view = new FacilityItemView2(context);
        view.onFinishInflate();
        view.dataSource = table;
        return view;
    }

    @Override
    public boolean isLoaded() {
        return bound;
    }

    @Override
    public void load() {
        // Remembers which row this request is for, so a result that arrives after the view was
        // rebound to another row can be recognised and dropped.
        final Row requested = row;
        Observable.create(emitter -> {
            try {
                JSONObject requestObj = new JSONObject();
                requestObj.put("clxyid", row.getUuid(row.table.getFieldIndex("XYID")).toString());
                requestObj.put("gdzcid", row.getUuid(row.table.getFieldIndex("GDZCID")).toString());
                String requestData = DesUtils.encrypt(requestObj.toString(), DesUtils.KEY);
                ArchiveDownloader downloader = new ArchiveDownloader();
                Settings2 response = downloader.requestWithTimeout("get_clxy_gdzc_image_single", requestData);
                // A nonzero response code ends the stream with an error carrying response.name;
                // onError does nothing, so the thumbnail keeps whatever it showed before.
                if (response.code != 0) {
                    emitter.onError(new Throwable(response.name));
                    return;
                }
                Table field1 = response.source.getTable(0);
                emitter.onNext(field1);
                emitter.onComplete();
            } catch (JSONException e) {
                e.printStackTrace();
                emitter.onError(new Throwable(e.getMessage()));
            }
        }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Observer<Object>() {
            @Override
            public void onSubscribe(Disposable disposable) {

            }

            @Override
            public void onNext(Object value) {
                // A recycled view may hold a newer row by now, and applying this stale result
                // would put the wrong image on it.
                if (requested != AttachmentItemView.this.row) {
                    return;
                }
                Table va = (Table) value;
                // No attachment rows: hide the play icon and show the add-photo placeholder.
                if(va == null || va.rows.size() < 1) {
                    playIconView.setVisibility(GONE);
                    thumbnailView.setImageResource(R.drawable.addphoto_placeholder);
                    return;
                }
                Row row = va.getRow(0);
                String ext = row.getString(row.table.getFieldIndex("FileExtension"));
                playIconView.setVisibility(JsonUtil.isVideoExtension(ext) ? VISIBLE : GONE);
                ImageLoadHelper.load(host, thumbnailView, row, 40, 40, "small_bitmap");
            }

            @Override
            public void onError(Throwable throwable) {

            }

            @Override
            public void onComplete() {

            }
        });
        // Set as soon as the request is subscribed, not when it completes, so a pending or failed
        // fetch still counts as loaded and is not repeated.
        bound = true;
    }

    @Override
    public void bindItem(int position, Row row, boolean attachMode) {
        this.row = row;
        dataSource.getRowCount();
        ValueHelper.setViewFromField(row.table, "ZCMC", row, titleView);
        // Quantity and unit name are joined with no separator, e.g. XZSL 12 and JLDWMC 箱 give 12箱.
        subtitleView.setText(String.format("%1$s%2$s",
                row.getString(this.row.table.getFieldIndex("XZSL")),
                row.getString(this.row.table.getFieldIndex("JLDWMC"))));
        // XZJE is rounded half-up to two places before the 元 suffix, so 3.456 shows as 3.46元.
        amountView.setText(String.format("%s元",
                row.getDecimal(row.table.getFieldIndex("XZJE"), -1).setScale(2, RoundingMode.HALF_UP).toPlainString()));
        if (!attachMode) {
            load();
        } else {
            bound = false;
        }
    }
}
