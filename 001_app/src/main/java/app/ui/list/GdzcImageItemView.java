/*
 * Recycler row that shows one fixed-asset line of an agreement: the name, quantity with unit, and
 * amount come from the bound Row, while the thumbnail is fetched from the server. bindItem fills
 * the text at once and then either loads the image or, while the list is scrolling, marks the row
 * as not loaded through isLoaded. load builds encrypted request parameters from the agreement id
 * and the row's GDZCID, runs the request on the io scheduler and applies the result on the main
 * thread. The agreement must be set through setClxy before load runs.
 */
package app.ui.list;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.Observer;
import io.reactivex.ObservableEmitter;
import io.reactivex.Observable;
import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.ixrilor.android.control.DelayBindRecyclerView;
import com.ixrilor.fenxiao.R;

import d.t.JsonUtil;

import app.data.Row;
import app.data.Table;
import app.image.ImageLoadHelper;
import app.main.MainActivity;
import app.net.Settings2;
import app.sales.Agreement;
import app.sales.query.ArchiveDownloader;
import app.util.bind.ValueHelper;
import app.util2.DesUtils;
import app.util2.UiHelper;


import java.math.RoundingMode;

import org.json.JSONException;
import org.json.JSONObject;

public class GdzcImageItemView extends ConstraintLayout implements DelayBindRecyclerView.LazyItem
{
    public MainActivity activity;
    public Row row;
    public ImageView thumbnail;
    public ImageView playIcon;
    public TextView titleView;
    public TextView subtitleView;
    public TextView amountView;
    public boolean bound;
    public Agreement clxy;

    public GdzcImageItemView(Context context)
    {
        super(context);
        // The context must be a MainActivity; any other context makes this cast throw
        // ClassCastException.
        activity = (MainActivity) context;
    }

    /**
     * Builds a FacilityItemView, calls onFinishInflate on it directly, and attaches the agreement
     * whose id load sends.
     */
    public static GdzcImageItemView create(Context context, Agreement agreement)
    {
        FacilityItemView instance = new FacilityItemView(context);
        instance.onFinishInflate();
        instance.setClxy(agreement);
        return instance;
    }

    @Override
    public void load()
    {
        // Remembers which row this request is for. onNext compares it with the current row and
        // drops the result if the view was rebound in the meantime, so a recycled view does not
        // show another row's image.
        final Row requestRow = row;
        Observable.create(emitter -> {
            try
            {
                JSONObject jsonParams = new JSONObject();
                jsonParams.put("clxyid", getClxy().id.toString());
                jsonParams.put("gdzcid", row.getUuid(row.table.getFieldIndex("GDZCID")).toString());
                // The JSON is sent DES-encrypted with DesUtils.KEY, not as plain text.
                String parm = DesUtils.encrypt(jsonParams.toString(), DesUtils.KEY);
                ArchiveDownloader service = new ArchiveDownloader();
                Settings2 returnValue = service.requestWithTimeout("get_clxy_gdzc_image_single", parm);
                ObservableEmitter createEmitter = emitter;
                // Code 0 means success, and the first table of the response is emitted. Any other
                // code fails with the response's name as the message.
                if (returnValue.code == 0)
                {
                    createEmitter.onNext(returnValue.source.getTable(0));
                    createEmitter.onComplete();
                }
                else
                    createEmitter.onError(new Throwable(returnValue.name));
            }
            catch (JSONException e)
            {
                e.printStackTrace();
                Throwable error = new Throwable(e.getMessage());
                emitter.onError(error);
            }
        }).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer()
                {
                    @Override
                    public void onSubscribe(Disposable d)
                    {
                    }

                    @Override
                    public void onNext(Object o)
                    {
                        if (row != requestRow)
                            return;
                        Table res = (Table) o;
                        // A table with at least one row shows its first file. A null or empty
                        // result resets the view to the placeholder and hides the play icon.
                        if (res != null && res.rows.size() >= 1)
                        {
                            Row row0 = res.getRow(0);
                            {
                                // The play overlay is shown only when the file extension is a
                                // video type.
                                playIcon.setVisibility(JsonUtil.isVideoExtension(row0.getString(row0.table.getFieldIndex("FileExtension"))) ? View.VISIBLE : View.GONE);
                                ImageLoadHelper.load(activity, thumbnail, row0, 40, 40, "small_bitmap");
                            }
                        }
                        else
                        {
                            playIcon.setVisibility(View.GONE);
                            thumbnail.setImageResource(R.drawable.addphoto_placeholder);
                        }
                    }

                    @Override
                    public void onError(Throwable e)
                    {
                        // Failures are shown to the user as a message, and the thumbnail keeps
                        // whatever it showed before.
                        UiHelper.showMessage(activity, e.getMessage());
                    }

                    @Override
                    public void onComplete()
                    {

                    }
                });
        // bound is set as soon as the request starts, not when it finishes, so isLoaded is already
        // true while the fetch is still running.
        bound = true;
    }

    @Override
    public boolean isLoaded()
    {
        return bound;
    }

    @Override
    public void bindItem(int position, Row row, boolean isScrolling)
    {
        this.row = row;
        ValueHelper.setViewFromField(row.table, "ZCMC", row, titleView);
        // Quantity and unit name are joined with no separator, e.g. XZSL 3 and JLDWMC 台 give 3台.
        subtitleView.setText(String.format("%1$s%2$s", row.getString(row.table.getFieldIndex("XZSL")), row.getString(row.table.getFieldIndex("JLDWMC"))));
        // The amount is rounded half-up to two places and printed without an exponent, e.g. 12.345
        // shows as 12.35元.
        amountView.setText(String.format("%s元", row.getDecimal(row.table.getFieldIndex("XZJE"), -1).setScale(2, RoundingMode.HALF_UP).toPlainString()));
        if (!isScrolling)
            load();
        else
            bound = false;
    }

    public Agreement getClxy()
    {
        return clxy;
    }

    public void setClxy(Agreement clxy)
    {
        this.clxy = clxy;
    }
}
