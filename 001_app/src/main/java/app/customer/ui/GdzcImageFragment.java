/*
 * Shows a set of attachment images in a slideshow and reports the chosen position back to the
 * previous screen. Two loaders send a DES-encrypted JSON request built from requestParams ids.
 * Each passes the first result table to an RxJava emitter, or signals an error. onPreLoad takes a
 * Message carrying the GDZC bill code and appends its table to dataTable. In loadMode 1 it also
 * saves each photo locally inside one transaction and starts uploads, then creates or refreshes
 * the banner. Pause and destroy release banner video, resume restarts autoplay, and reloadData
 * pops the fragment with or without a result.
 */
package app.customer.ui;

import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import app.banner.ImageBanner;
import app.config.BillType;
import app.data.Row;
import app.data.Table;
import app.dialog.BaseFragment;
import app.net.Settings2;
import app.sales.Bill;
import app.sales.query.ArchiveDownloader;
import app.sales.query.SalesQueries;
import app.sales.query.UploadManager;
import app.util2.DbUtils;
import app.util2.DesUtils;

import io.reactivex.ObservableEmitter;

import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class GdzcImageFragment extends BaseFragment {

    /**
     * Grows with every onPreLoad call; the banner is built on this table's rows list, so a refresh
     * shows newly appended rows.
     */
    public Table dataTable = Bill.attachmentSchema();
    public Table currentTable = null;
    public Row requestParams;
    public int selectedPosition;
    public boolean imagesReady;
    public ImageBanner slideshow;
    public boolean autoPlay = true;
    /**
     * Value 1 makes onPreLoad store and upload incoming photos; any other value only displays
     * them.
     */
    public int loadMode = 1;

    public LinearLayout dotLayout;
    public ViewPager viewPager;
    public LinearLayout loadingLayout;
    public TextView distanceView;
    public TextView countView;
    public TextView nameView;
    public TextView statusView;
    public TextView dateView;
    public TextView phoneView;
    public TextView priceView;
    public TextView remarkView;
    public ImageView photoView;
    public TextView addressView;

    public static GdzcImageFragment newInstance() {
        // Returns the AssetDetailFragment subclass, typed as this class.
        return new AssetDetailFragment();
    }

    /**
     * Emits exactly one table and then completes, or signals an error. JSON failures become
     * onError, while other exceptions, such as network errors, propagate to the caller.
     */
    public void loadGdzcImages(final ObservableEmitter callback) throws Exception {
        try {
            JSONObject json = new JSONObject();
            UUID id = requestParams.getUuid(requestParams.table.getFieldIndex("GDZCID"));
            json.put("gdzcid", id.toString());
            String request = json.toString();
            request = DesUtils.encrypt(request, DesUtils.KEY);
            ArchiveDownloader svc = new ArchiveDownloader();
            Settings2 result = svc.requestWithTimeout("list_gdzc_images", request);
            // Code 0 is success; only the first table of the response source is emitted, and on
            // failure result.name becomes the error message.
            if (result.code == 0) {
                final Table datatable = result.source.getTable(0);
                callback.onNext(datatable);
                callback.onComplete();
            } else {
                Throwable error = new Throwable(result.name);
                callback.onError(error);
            }
        } catch (JSONException e) {
            e.printStackTrace();
            Throwable error = new Throwable(e.getMessage());
            callback.onError(error);
        }
    }

    /**
     * Same flow as loadGdzcImages, but the request carries both the XYID and GDZCID values and
     * calls a different service operation.
     */
    public void loadClxyGdzcImages(final ObservableEmitter callback) throws Exception {
        try {
            JSONObject json = new JSONObject();
            UUID xyid = requestParams.getUuid(requestParams.table.getFieldIndex("XYID"));
            json.put("clxyid", xyid.toString());
            UUID gdzcid = requestParams.getUuid(requestParams.table.getFieldIndex("GDZCID"));
            json.put("gdzcid", gdzcid.toString());
            String request = json.toString();
            request = DesUtils.encrypt(request, DesUtils.KEY);
            ArchiveDownloader svc = new ArchiveDownloader();
            Settings2 result = svc.requestWithTimeout("list_clxy_gdzc_images", request);
            if (result.code == 0) {
                final Table datatable = result.source.getTable(0);
                callback.onNext(datatable);
                callback.onComplete();
            } else {
                Throwable error = new Throwable(result.name);
                callback.onError(error);
            }
        } catch (JSONException e) {
            e.printStackTrace();
            Throwable error = new Throwable(e.getMessage());
            callback.onError(error);
        }
    }

    @Override
    public void onPreLoad() {
        Object data = this.pendingData;
        // Only Message payloads are handled, and within them only the GDZC code; every other code
        // reaches default and does nothing.
        if (data instanceof Message) {
            Message message = (Message) data;
            Bundle bundle = message.getData();
            int type = message.what;
            BillType billType = BillType.fromCode(type);
            switch (billType) {
                case GDZC:
                    loadingLayout.setVisibility(View.GONE);
                    currentTable = (Table) bundle.getSerializable("datatable");
                    dataTable.addRows(currentTable.rows);
                    if (loadMode == 1) {
                        // All photo saves share one transaction; each row is marked SFSC true
                        // after its save, and the upload is started before the commit.
                        DbUtils.beginTransaction2();
                        for (Row item1 : currentTable.rows) {
                            UUID gdzcid = requestParams.getUuid(requestParams.table.getFieldIndex("GDZCID"));
                            SalesQueries.saveFixedAssetPhoto(item1, gdzcid.toString(), BillType.GDZC.code);
                            item1.setBoolean("SFSC", true);
                        }
                        UploadManager.start2();
                        DbUtils.commitTransaction();
                    }
                    // The banner is built once; later loads call refresh so it picks up the rows
                    // appended to dataTable.
                    if (slideshow == null) {
                        initSlideshow();
                    } else {
                        slideshow.refresh();
                    }
                    break;
                default:
                    break;
            }
        }
    }

    public void sendImageResult()
    {
        // A result with selectedPosition is sent only when a table has arrived and imagesReady is
        // set; otherwise the pop carries no message.
        if (currentTable != null && imagesReady)
        {
            Message message = new Message();
            message.what = BillType.GDZC.code;
            Bundle bundle = new Bundle();
            bundle.putInt("position", selectedPosition);
            message.setData(bundle);
            activity.popFragment(true, message, true);
        }
        else
            activity.popFragment(false, null, true);
    }

    public void initSlideshow()
    {
        slideshow = new ImageBanner(activity, viewPager, dotLayout, dataTable.rows, 0, 3000, false, 220, 220);
        slideshow.clickListener = new ImageBanner.OnBannerClickListener() {
            @Override
            public void onItemClicked(int position) {
                // An empty table gives the viewer nothing to show, so taps are ignored.
                if (dataTable.rows.size() < 1)
                    return;
                onDestroy();
                // Opens the full photo viewer on the whole dataTable, starting at the tapped
                // index.
                PhotoCaptureFragment fragment = PhotoCaptureFragment.newInstance();
                fragment.context2 = activity;
                fragment.setPhotoList(dataTable);
                fragment.index = position;
                activity.pushFragment(fragment, false);
            }

            @Override
            public void onItemSelected(int position) {
            }
        };
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Video is released both here and in onPause, so leaving the screen either way stops
        // playback.
        if (slideshow != null) slideshow.releaseVideo();
    }

    @Override
    public void onPause() {
        super.onPause();
        if (slideshow != null) slideshow.releaseVideo();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Re-posts the banner's autoplay runnable after its own interval, so sliding resumes after
        // onPause.
        if (slideshow != null && slideshow.autoPlayRunnable != null)
            slideshow.handler.postDelayed(slideshow.autoPlayRunnable, slideshow.intervalMillis);
    }

    @Override
    public void reloadData()
    {
        // Back navigation ends up here, so leaving the screen always goes through the result logic
        // in sendImageResult.
        sendImageResult();
    }
}
