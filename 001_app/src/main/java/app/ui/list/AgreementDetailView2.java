/*
 * Shows one agreement's details and loads its image list in the background. create fills every
 * text view from the Agreement, attaches an image click handler, and then calls getContractData.
 * getContractData fetches an image table off the main thread and gives it to both the adapter and
 * contractData. The click handler reads contractData again when it opens the photo fragment.
 */
package app.ui.list;

import android.content.Context;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixrilor.android.control.DelayBindRecyclerView;

import app.adapter.DetailRecyclerAdapter;
import app.customer.ui.PhotoCaptureFragment;
import app.data.Table;
import app.main.MainActivity;
import app.net.Settings2;
import app.sales.Agreement;
import app.sales.query.ArchiveDownloader;
import app.util.bind.ValueHelper;
import app.util2.DateUtils;
import app.util2.DesUtils;
import app.util2.UiHelper;

import io.reactivex.Observable;
import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.math.RoundingMode;

import org.json.JSONException;
import org.json.JSONObject;

public class AgreementDetailView2 extends LinearLayout {

    public MainActivity host;
    public TextView headerLabel;
    public TextView noteView;
    public TextView titleView;
    public TextView dateRangeView;
    public TextView typeView;
    public TextView profitView;
    public TextView subtitleView;
    public TextView amountView;
    public TextView statusTextView;
    public TextView reviewStatusView;
    public TextView priceView;
    public TextView countView;
    public TextView rateView;
    public TextView remarkView;
    public TextView dateView;
    /**
     * Image table from the last successful fetch. It is set in the same step as the adapter's
     * items, so any image the user can tap has a matching table here.
     */
    public Table contractData;
    public DelayBindRecyclerView imagesList;

    /**
     * Every field read in create and getContractData goes through getClxy, so this must be set
     * before either runs.
     */
    public Agreement agreement = null;

    public DetailRecyclerAdapter imagesAdapter = null;

    public Agreement getClxy() {
        return agreement;
    }

    public void setClxy(Agreement agreement) {
        this.agreement = agreement;
    }

    /**
     * The order of steps matters. The view fields must be assigned by onFinishInflate before any
     * text is set, and the adapter must exist before getContractData, because onNext writes into
     * imagesAdapter.
     */
    public static AgreementDetailView2 create(Context context, Agreement agreement) {
        AgreementDetailView2 agreementDetailView2 = new AgreementInfoView(context);
        agreementDetailView2.onFinishInflate();
        agreementDetailView2.setClxy(agreement);
        agreementDetailView2.headerLabel.setText("协议信息");
        ValueHelper.setLinearLayoutManager(0, false, agreementDetailView2.imagesList);
        agreementDetailView2.titleView.setText(agreementDetailView2.getClxy().title);
        agreementDetailView2.subtitleView.setText(agreementDetailView2.getClxy().code);
        agreementDetailView2.typeView.setText(agreementDetailView2.getClxy().signerName);
        // An empty reviewer shows a placeholder word instead of a blank field.
        agreementDetailView2.noteView.setText(agreementDetailView2.getClxy().reviewer.isEmpty() ? "无" : agreementDetailView2.getClxy().reviewer);
        agreementDetailView2.reviewStatusView.setText(agreementDetailView2.getClxy().examined ? "已审核" : "未审核");
        agreementDetailView2.profitView.setText(DateUtils.formatDateTime(agreementDetailView2.getClxy().signDate));
        // Joins the two formatted dates with the range word between them, as in "start至end".
        agreementDetailView2.dateRangeView.setText(String.format("%1$s至%2$s", DateUtils.formatDate(agreementDetailView2.getClxy().startDate), DateUtils.formatDate(agreementDetailView2.getClxy().endDate)));
        // Rounds half-up to two decimals before formatting. For example, 12.345 shows as "12.35元"
        // and 7 shows as "7.00元".
        agreementDetailView2.amountView.setText(String.format("%s元", agreementDetailView2.getClxy().totalAmount.setScale(2, RoundingMode.HALF_UP).toPlainString()));
        // The commission rate gets the same two-decimal rounding and the same currency suffix as
        // the amount.
        agreementDetailView2.priceView.setText(String.format("%s元", agreementDetailView2.getClxy().commissionRate.setScale(2, RoundingMode.HALF_UP).toPlainString()));
        agreementDetailView2.countView.setText(String.valueOf(agreementDetailView2.getClxy().forwardCount));
        agreementDetailView2.dateView.setText(agreementDetailView2.getClxy().userRemark);
        agreementDetailView2.statusTextView.setText(agreementDetailView2.getClxy().forwardRemark);
        agreementDetailView2.rateView.setText(agreementDetailView2.getClxy().systemRemark);
        agreementDetailView2.remarkView.setText(agreementDetailView2.getClxy().model);

        agreementDetailView2.imagesAdapter = new DetailRecyclerAdapter();
        agreementDetailView2.imagesList.setAdapter(agreementDetailView2.imagesAdapter);

        // The tapped holder's adapter position becomes the photo fragment's starting index. The
        // fragment receives the whole table and is pushed onto the host activity.
        agreementDetailView2.imagesAdapter.itemClickListener = holder -> {
            int itemPosition = holder.getAdapterPosition();
            PhotoCaptureFragment photoCaptureFragment = PhotoCaptureFragment.newInstance();
            photoCaptureFragment.context2 = agreementDetailView2.host;
            photoCaptureFragment.setPhotoList(agreementDetailView2.contractData);
            photoCaptureFragment.index = itemPosition;
            agreementDetailView2.host.pushFragment(photoCaptureFragment, false);
        };

        agreementDetailView2.getContractData();
        return agreementDetailView2;
    }

    /**
     * The Context is cast to MainActivity, so this view can only be built from a MainActivity
     * context; any other context throws ClassCastException.
     */
    public AgreementDetailView2(Context context) {
        super(context);
        this.host = (MainActivity) context;
    }

    /**
     * Sends the agreement id under "xyid" as JSON, encrypted with DesUtils.KEY, to the
     * "listclxyimages" request on an IO thread. The first table of a result whose code is 0 goes
     * back to the main thread. Any other code becomes an error whose message is the response's
     * name, which onError shows to the user.
     */
    public void getContractData() {
        Observable.create(emitter -> {
            try {
                JSONObject jSONObject = new JSONObject();
                jSONObject.put("xyid", getClxy().id.toString());
                String str = DesUtils.encrypt(jSONObject.toString(), DesUtils.KEY);
                Settings2 webService = new ArchiveDownloader().requestWithTimeout("listclxyimages", str);
                // The return after onComplete keeps the onError below from also firing on success.
                if (webService.code == 0) {
                    emitter.onNext(webService.source.getTable(0));
                    emitter.onComplete();
                    return;
                }
                emitter.onError(new Throwable(webService.name));
            } catch (JSONException e2) {
                e2.printStackTrace();
                emitter.onError(new Throwable(e2.getMessage()));
            }
        })
                .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer() {
                    @Override
                    public void onError(Throwable th) {
                        // Shows the error message on the host activity, with no format arguments.
                        UiHelper.showMessage(host, th.getMessage(), new Object[0]);
                    }

                    @Override
                    public void onNext(Object o) {
                        Table table = (Table) o;
                        // A null table leaves the previous data and list unchanged.
                        if (table != null) {
                            contractData = table;
                            // The adapter gets both the table itself and its row list.
                            imagesAdapter.data = table;
                            imagesAdapter.setItems(table.rows);
                        }
                    }

                    @Override
                    public void onComplete() {

                    }

                    @Override
                    public void onSubscribe(Disposable d) {
                    }
                });
    }
}
