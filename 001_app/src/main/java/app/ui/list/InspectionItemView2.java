/*
 * Shows one agreement row in a lazily bound recycler list: its amounts, its inspection status and,
 * fetched from the server, the latest inspection result and its photos. bindItem fills the text
 * views from a Row and records the row's ID in xyId. For rows needing inspection it also keeps a
 * CreditCheck per list position in the shared recordMap. The remote inspection fetch runs at bind
 * time, or later through load() when the list is fast scrolling. Each async result is compared
 * with xyId first, so a recycled view ignores answers meant for its previous row. startInspection
 * loads the full Agreement off the main thread and opens the inspection screen.
 */
package app.ui.list;

import io.reactivex.Observable;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.EventBus;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.Observer;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.ObservableEmitter;
import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;

import com.ixrilor.android.control.DelayBindRecyclerView;

import androidx.collection.ArrayMap;

import app.adapter.ImageAdapter;
import app.config.AppConfig;
import app.customer.ui.AgreementCheckFragment;
import app.customer.ui.AgreementEditFragment;
import app.customer.ui.PhotoCaptureFragment;
import app.data.ResultSet;
import app.data.Row;
import app.data.Table;
import app.main.MainActivity;
import app.net.Settings2;
import app.sales.Agreement;
import app.sales.CreditCheck;
import app.sales.Customer;
import app.sales.query.ArchiveDownloader;
import app.util.bind.ValueHelper;
import app.util2.DateUtils;
import app.util2.DesUtils;
import app.util2.GuidHelper;
import app.util2.UiHelper;


import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.UUID;

import org.json.JSONObject;

public class InspectionItemView2 extends RelativeLayout implements DelayBindRecyclerView.LazyItem {
    public TextView amountView;
    public Row inspectionData;
    public Animation expandAnimation;
    public TextView checkedView;
    public TextView rowIdView;
    /**
     * Customer handed to the inspection screen; create replaces this default instance with the
     * caller's.
     */
    public Customer khda = new Customer();
    public TextView resultView;
    public TextView noteView;

    public TextView dateView;
    public TextView brandNameView;
    public TextView remarkView;
    public LinearLayout arrowBar;
    public TextView statusView;
    /**
     * abnormalColor, normalColor and unexaminedColor colour resultView. This class never assigns
     * any of them.
     */
    public int abnormalColor;
    public TextView checkedAmountView;
    public LinearLayout statusBar;
    public int unexaminedColor;
    public Animation collapseAnimation;
    public TextView unpaidView;
    public DelayBindRecyclerView imageList;
    public MainActivity activity;
    public int position;
    public TextView payTypeView;
    public int normalColor;
    public ResultSet displayData;
    /**
     * False while a bind skipped the remote fetch during fast scrolling; load() sets it to true
     * once the fetch is started.
     */
    public boolean loaded;
    public ImageAdapter adapter = null;
    /**
     * Agreement ID of the bound row. It is the empty GUID until bindItem runs, and it is the key
     * that async callbacks check to drop stale results.
     */
    public UUID xyId = GuidHelper.emptyGuid();

    /**
     * Non-zero while startInspection's agreement load is running, so a second tap meanwhile is
     * ignored.
     */
    public int loadingCount = 0;
    public CreditCheck inspectionRecord = null;
    /**
     * Shared across rows by the caller and keyed by list position. It must be set before bindItem
     * reaches a row needing inspection, or containsKey throws.
     */
    public ArrayMap<Integer, CreditCheck> recordMap = null;

    public static InspectionItemView2 create(Context context, ResultSet resultSet, ArrayMap<Integer, CreditCheck> map, Customer khda) {
        // PromotionItemView6 is returned as an InspectionItemView2, so it subclasses it.
        // onFinishInflate is called by hand because the view is built in code, and imageList is
        // used right after.
        PromotionItemView6 view = new PromotionItemView6(context);
        view.onFinishInflate();
        view.setDisplayData(resultSet);
        view.recordMap = map;
        view.setKHDA(khda);
        // Arrow rotations turn 0 to 180 degrees about the centre in 100 ms, and back again;
        // fillAfter keeps the end angle after each one finishes.
        view.expandAnimation = new RotateAnimation(0, 180, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        view.expandAnimation.setDuration(100);
        view.expandAnimation.setFillAfter(true);
        view.collapseAnimation = new RotateAnimation(180, 0, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        view.collapseAnimation.setDuration(100);
        view.collapseAnimation.setFillAfter(true);
        // Photos scroll horizontally.
        view.imageList.setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false));
        view.adapter = new ImageAdapter();
        view.imageList.setAdapter(view.adapter);
        // Open the tapped image in the photo viewer.
        view.adapter.itemClickListener = holder -> {
            PhotoCaptureFragment fragment = PhotoCaptureFragment.newInstance();
            // The viewer gets the adapter's whole photo list and opens at the tapped position.
            fragment.context2 = view.activity;
            fragment.setPhotoList(view.adapter.data);
            fragment.index = holder.getAdapterPosition();
            view.activity.pushFragment(fragment, false);
        };
        return view;
    }

    private ResultSet getDisplayData() {
        return this.displayData;
    }

    public void setDisplayData(ResultSet resultSet) {
        this.displayData = resultSet;
    }

    public InspectionItemView2(Context context) {
        super(context);
        // EventBus throws if an object registers twice, hence the check. onAttachedToWindow
        // repeats it because onDetachedFromWindow unregisters.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
        // The context must be a MainActivity, or this cast throws ClassCastException.
        this.activity = (MainActivity) context;
    }

    @Override // android.view.ViewGroup, android.view.View
    public void onAttachedToWindow() {
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
        super.onAttachedToWindow();
    }

    @Override // android.view.ViewGroup, android.view.View
    public void onDetachedFromWindow() {
        EventBus.getDefault().unregister(this);
        super.onDetachedFromWindow();
    }

    public void startInspection() {
        synchronized (this) {
            // The count is checked and incremented under the lock, so two quick taps start only
            // one load; every early exit below resets it to 0.
            if (this.loadingCount > 0) {
                return;
            }
            this.loadingCount++;
        }
        Row flag = AgreementEditFragment.getFlagTable();
        // A missing flag row lets the permission check pass; otherwise Field3 must be true.
        boolean canRead = flag == null || flag.getBoolean("Field3");
        if (!canRead) {
            this.loadingCount = 0;
            UiHelper.broadcastSnackbar("您没有生动化检测的权限无法使用该功能。");
        } else if (!this.inspectionData.getBoolean("isExamine")) {
            this.loadingCount = 0;
            UiHelper.broadcastSnackbar("协议还没有审核，无需检查。");
        } else if (!this.inspectionData.getBoolean("SFXYJC")) {
            this.loadingCount = 0;
            UiHelper.broadcastSnackbar("协议无需检查。");
        } else if (this.inspectionData.getBoolean("xysfwc")) {
            this.loadingCount = 0;
            UiHelper.broadcastSnackbar("协议已完成，无需检查。");
        } else {
            Observable.create(new ObservableOnSubscribe<Agreement>() {
                @Override
                public void subscribe(ObservableEmitter<Agreement> emitter) {
                    // Runs on an io thread. A null result becomes an error, so the observer still
                    // clears the loading state.
                    Agreement xyInfo = Agreement.load(InspectionItemView2.this.xyId);
                    if (xyInfo != null) {
                        emitter.onNext(xyInfo);
                        emitter.onComplete();
                        return;
                    }
                    final Throwable e = new Throwable("加载失败！");
                    emitter.onError(e);
                }
            }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Observer() {
                @Override
                public void onNext(Object data) {
                    Agreement xyInfo = (Agreement) data;
                    AgreementCheckFragment fragment = AgreementCheckFragment.newInstance();
                    // The inspection screen gets the customer set through setKHDA and the freshly
                    // loaded agreement.
                    fragment.customerInfo = InspectionItemView2.this.getKHDA();
                    fragment.xyInfo = xyInfo;
                    InspectionItemView2.this.activity.pushFragment(fragment, false);
                }

                @Override
                public void onError(Throwable e) {
                    UiHelper.dismissProgress();
                    // An error only hides the progress and allows another tap; no message is shown
                    // here.
                    InspectionItemView2.this.loadingCount = 0;
                }

                @Override
                public void onSubscribe(Disposable d) {
                    // Shown before the load starts; onComplete or onError dismisses it.
                    UiHelper.showLoading(InspectionItemView2.this.activity, "加载协议", "正在加载陈列协议，请稍等...");
                }

                @Override
                public void onComplete() {
                    UiHelper.dismissProgress();
                    InspectionItemView2.this.loadingCount = 0;
                }
            });
        }
    }

    @Override // com.ixrilor.android.control.DelayBindRecyclerView.LazyItem
    public void bindItem(int position2, Row row, boolean fastScrolling) {
        int i = position2;
        this.inspectionData = row;
        this.position = i;
        // Both amounts are rounded to two places with HALF_UP: XYJE 1000.005 becomes 1000.01, and
        // SYJE 250.5 becomes 250.50.
        BigDecimal AGREE_AMOUNT = row.getDecimal(row.table.getFieldIndex("XYJE"), -1).setScale(2, RoundingMode.HALF_UP);
        BigDecimal PAY_AMOUNT = this.inspectionData.getDecimal(row.table.getFieldIndex("SYJE"), -1).setScale(2, RoundingMode.HALF_UP);
        ValueHelper.setViewFromField(row.table, "XYMC", row, this.brandNameView);
        ValueHelper.setViewFromField(row.table, "XYBH", row, this.unpaidView);
        // rowIdView gets XYJE minus SYJE, which is 749.51 for the amounts above; payTypeView gets
        // XYJE and amountView gets SYJE.
        this.rowIdView.setText(AGREE_AMOUNT.subtract(PAY_AMOUNT).toPlainString());
        this.payTypeView.setText(AGREE_AMOUNT.toPlainString());
        this.amountView.setText(PAY_AMOUNT.toPlainString());
        // A non-zero KHYJ shows the arrow bar with the value rounded to two places. Zero hides it
        // with INVISIBLE, which keeps its space in the layout.
        if (row.getDecimal(row.table.getFieldIndex("KHYJ"), -1).compareTo(BigDecimal.ZERO) != 0) {
            this.arrowBar.setVisibility(View.VISIBLE);
            ValueHelper.setViewRounded(row.getDecimal(row.table.getFieldIndex("KHYJ"), -1), 2, RoundingMode.HALF_UP, this.checkedView);
        } else {
            this.arrowBar.setVisibility(View.INVISIBLE);
        }

        ValueHelper.setViewFromField(row.table, "YHBZ", row, this.remarkView);
        // xyId is updated before any fetch below, so their stale-result checks compare against
        // this row.
        this.xyId = row.getUuid(row.table.getFieldIndex("ID"));

        // The status bar shows only for rows with isExamine and SFXYJC both true; the text then
        // depends on xysfwc.
        if (!row.getBoolean("isExamine")) {
            this.statusView.setText("未审核");
            this.statusBar.setVisibility(View.GONE);
        } else if (row.getBoolean("SFXYJC")) {
            if (row.getBoolean("xysfwc")) {
                this.statusBar.setVisibility(View.VISIBLE);
                this.statusView.setText("已完成，无需检查");
            } else {
                this.statusBar.setVisibility(View.VISIBLE);
                this.statusView.setText("需检查");
            }

            // Keep an inspection record per agreement row, reusing a stored one if present.
            if (!this.xyId.equals(GuidHelper.emptyGuid()) && !this.recordMap.containsKey(this.position)) {
                // A stored record for this session and agreement is revived by clearing deleted.
                // Otherwise a new one gets a fresh creditId, the agreement as creditTypeId and the
                // session as businessCostId.
                CreditCheck record = CreditCheck.findByCostAndCreditId(AppConfig.uuidSession, this.xyId);
                if (record != null) {
                    record.deleted = false;
                    this.inspectionRecord = record;
                } else {
                    this.inspectionRecord = new CreditCheck();
                    this.inspectionRecord.creditId = GuidHelper.generateGuidNow();
                    this.inspectionRecord.creditTypeId = this.xyId;
                    this.inspectionRecord.businessCostId = AppConfig.uuidSession;
                }

                this.inspectionRecord.extras.put("position", this.position);
                // A position already in the map is skipped above, so later binds at that position
                // keep this record; the record also carries its position in extras.
                this.recordMap.put(this.position, this.inspectionRecord);
            }
        } else {
            this.statusBar.setVisibility(View.GONE);
            this.statusView.setText("无需检查");
        }
        // During fast scrolling the network fetch is skipped and loaded stays false, so isLoaded
        // reports that the row still needs load().
        if (!fastScrolling) {
            if (row.getBoolean("SFXYJC")) {
                loadInspections();
            }

            this.loaded = true;
        } else {
            this.loaded = false;
        }
    }

    @Override // com.ixrilor.android.control.DelayBindRecyclerView.LazyItem
    public void load() {
        // Same rule as in bindItem: only rows with SFXYJC set fetch inspection results.
        if (this.inspectionData.getBoolean("SFXYJC")) {
            loadInspections();
        }

        this.loaded = true;
    }

    @Override // com.ixrilor.android.control.DelayBindRecyclerView.LazyItem
    public boolean isLoaded() {
        return this.loaded;
    }

    @Subscribe
    public void chenLieXieYiSaveFinished(String message) {
        // Every registered row reloads on this action, and each drops the answer if its xyId
        // changed meanwhile.
        if (message.equals("action.ixrilor.chenliexieyi_jiancha_save_finished")) {
            loadInspections();
        }
    }

    public Customer getKHDA() {
        return this.khda;
    }

    public void setKHDA(Customer customerData) {
        this.khda = customerData;
    }

    /**
     * Static, and given the view explicitly. It expects at least one row and shows only row 0,
     * which loadInspections ensures before calling.
     */
    public static void bindInspection(InspectionItemView2 inspectionItemView, Table data) {
        Row row = data.getRow(0);
        // Captured now so the image result can be dropped if the view is rebound before it
        // arrives.
        final UUID loadId = inspectionItemView.xyId;

        inspectionItemView.dateView.setText(DateUtils.format2(row.getDate(row.table.getFieldIndex("jcrq")), "yyyy-MM-dd HH:mm"));
        // The remark line shows only when yhbz is non-empty. Otherwise it is hidden, so a recycled
        // view does not keep an old note.
        if (!TextUtils.isEmpty(row.getString(row.table.getFieldIndex("yhbz")))) {
            inspectionItemView.noteView.setText(String.format("备注：%s", row.getString(row.table.getFieldIndex("yhbz"))));
            inspectionItemView.noteView.setVisibility(View.VISIBLE);
        } else {
            inspectionItemView.noteView.setVisibility(View.GONE);
        }

        // sfyc false selects the normal text and colour, and true selects the abnormal ones.
        if (!row.getBoolean("sfyc")) {
            inspectionItemView.resultView.setText("检查正常");
            inspectionItemView.resultView.setTextColor(inspectionItemView.normalColor);
        } else {
            inspectionItemView.resultView.setText("检查异常");
            inspectionItemView.resultView.setTextColor(inspectionItemView.abnormalColor);
        }

        // checkedAmountView shows CZR in parentheses.
        inspectionItemView.checkedAmountView.setText(String.format("(%s)", row.getString(row.table.getFieldIndex("CZR"))));
        inspectionItemView.imageList.setVisibility(View.VISIBLE);

        // Load the images attached to this inspection.
        Observable.create(emitter -> {
            // The table gets its four columns up front, so an empty table is still emitted to
            // ListDataSubscriber when the request fails.
            final Table images = new Table();
            images.addField("fileaddress");
            images.addField("filename");
            images.addField("fileextension");
            images.addField("filesize");

            JSONObject jsonObject = new JSONObject();
            // The request names the agreement, the inspection date and the inspection id, and the
            // JSON is encrypted with DesUtils before sending.
            jsonObject.put("xyid", loadId.toString());
            jsonObject.put("jcrq", row.getString(row.table.getFieldIndex("jcrq")));
            jsonObject.put("type", "1");
            jsonObject.put("xyjcid", row.getString(row.table.getFieldIndex("id")));
            String data1 = jsonObject.toString();

            String encryptData = DesUtils.encrypt(data1, DesUtils.KEY);
            final String method = "list_xyjc_images_by_jcrq";

            Settings2 response = new ArchiveDownloader().requestWithTimeout(method, encryptData);
            // A non-zero code leaves the table empty rather than raising an error. Exceptions
            // thrown in this block, such as from JSONObject.put, reach the subscriber as errors.
            if (response.code == 0) {
                Table table = response.source.getTable(0);
                images.addRows(table.rows);
            }
            // Runs on a thread of its own from Schedulers.newThread. The result is delivered on
            // the main thread and dropped there if xyId no longer equals loadId.
            emitter.onNext(images);
            emitter.onComplete();
        })
                .subscribeOn(Schedulers.newThread()).observeOn(AndroidSchedulers.mainThread())
                .filter(images -> loadId.equals(inspectionItemView.xyId))
                .subscribe(new ListDataSubscriber(inspectionItemView));
    }

    public final void loadInspections() {
        // Captured so the answer can be matched against whichever row is bound when it arrives.
        final UUID loadId = this.xyId;
        Observable.create(emitter -> {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("xyid", loadId.toString());
            // Asks for the first page only.
            jsonObject.put("pageIndex", 0);
            jsonObject.put("type", "1");
            String data = jsonObject.toString();

            String encryptData = DesUtils.encrypt(data, DesUtils.KEY);
            final String method = "list_xyjc_rq_pages";

            Settings2 rpcResult = new ArchiveDownloader().requestWithTimeout(method, encryptData);
            // A zero code emits the first table. Any other code becomes an error carrying the
            // result's name, and onError below ignores it, leaving the views unchanged.
            if (rpcResult.code == 0) {
                Table inspections = rpcResult.source.getTable(0);
                emitter.onNext(inspections);
                emitter.onComplete();
            } else {
                final Throwable e = new Throwable(rpcResult.name);
                emitter.onError(e);
            }
        })
                .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer() {
                    @Override
                    public void onSubscribe(Disposable d) {
                    }

                    @Override
                    public void onNext(Object data) {
                        // The view may have been rebound to another agreement while the request
                        // ran.
                        if (!loadId.equals(InspectionItemView2.this.xyId)) {
                            return;
                        }
                        Table inspections = (Table) data;
                        // With no inspections, the row shows the unchecked state stamped with the
                        // current time, and hides the note and the photos.
                        if (inspections == null || inspections.rows.size() < 1) {
                            InspectionItemView2.this.noteView.setVisibility(View.GONE);
                            InspectionItemView2.this.checkedAmountView.setText("");
                            InspectionItemView2.this.imageList.setVisibility(View.GONE);
                            InspectionItemView2.this.dateView.setText(DateUtils.format2(DateUtils.now(), "yyyy-MM-dd HH:mm"));
                            InspectionItemView2.this.resultView.setTextColor(InspectionItemView2.this.unexaminedColor);
                            InspectionItemView2.this.resultView.setText("未检查");
                            return;
                        }
                        // At least one inspection exists here, which meets bindInspection's need
                        // for row 0.
                        InspectionItemView2.bindInspection(InspectionItemView2.this, inspections);
                    }

                    @Override
                    public void onError(Throwable e) {
                    }

                    @Override
                    public void onComplete() {
                    }
                });
    }
}
