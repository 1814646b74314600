/*
 * Shows one agreement inspection for a customer and saves it with its photos. The inspection photo
 * table keeps a placeholder row at index 0, which opens the camera; the real photos follow it, and
 * the camera result is added back through onPreLoad. saveInspection runs on an io thread. It
 * submits saveRecord, writes the XY_XYJC row locally, stores the photos and starts the upload,
 * then reports back on the main thread. The three load methods build a DES-encrypted JSON request
 * for the archive service and send each result table, or an error, through the emitter they are
 * given.
 */
package app.customer.ui;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.Observer;
import io.reactivex.schedulers.Schedulers;
import org.greenrobot.eventbus.EventBus;

import android.content.ContentValues;
import android.os.Bundle;
import android.os.Message;
import android.view.animation.Animation;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.ixrilor.android.control.BackButton;
import com.ixrilor.android.control.DelayBindRecyclerView;
import com.ixrilor.fenxiao.R;

import app.adapter.ImageAdapter;
import app.adapter.ProductAdapter;
import app.config.BillType;
import app.config.UserSession;
import app.data.Row;
import app.data.Table;
import app.dialog.BaseFragment;
import app.net.Settings2;
import app.sales.Agreement;
import app.sales.Bill;
import app.sales.CreditCheck;
import app.sales.Customer;
import app.sales.query.ArchiveDownloader;
import app.sales.query.SalesQueries;
import app.sales.query.UploadManager;
import app.util2.ConvertUtils;
import app.util2.DateUtils;
import app.util2.DbUtils;
import app.util2.DesUtils;
import app.util2.DeviceUtils;
import app.util2.GuidHelper;
import app.util2.UiHelper;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;

import org.json.JSONException;
import org.json.JSONObject;

public class AgreementCheckFragment extends BaseFragment {

    public RelativeLayout headerLayout;

    public LinearLayout bottomLayout;

    public DelayBindRecyclerView imageRecycler;

    public LinearLayout footerLayout;

    public TextView finishText;

    public TextView dateText;

    public TextView statusText;

    public EditText remarkEdit;

    public DelayBindRecyclerView recordRecycler;

    public DelayBindRecyclerView fileRecycler;

    public TextView saveText;

    public TextView countText;

    public TextView pageText;

    public TextView tipText;

    public TextView titleText;

    public TextView statusText2;

    public TextView rotateRightText;

    public CheckBox confirmCheck;

    public TextView deleteText;

    public TextView titleLabel;
    public Animation showAnim;
    public Animation hideAnim;

    public BackButton backButton;

    public int pageIndex;
    public int pageSize;
    public int totalPages;

    /**
     * Photo adapters opened by openGroupItem and openImageItem; each passes its backing data to
     * the photo viewer.
     */
    public ImageAdapter groupData = null;
    public ImageAdapter imageData = null;
    public ProductAdapter listAdapter = null;
    /**
     * Inspection photo rows shown by listAdapter, where row 0 is the camera entry and not a photo.
     */
    public Table dataTable = null;

    public Customer customerInfo = new Customer();
    /**
     * Must be set before saveInspection runs, because the background save reads and writes it
     * without a null check.
     */
    public CreditCheck saveRecord = null;
    /**
     * Must be set before opening the camera entry, viewing the agreement or calling the load
     * methods, since each reads its title or id.
     */
    public Agreement xyInfo = null;

    public static AgreementCheckFragment newInstance() {
        return new PromotionCheckFragment();
    }

    /**
     * Opens the photo viewer over the full imageData table, starting at the tapped adapter
     * position.
     */
    public void openImageItem(RecyclerView.ViewHolder vh) {
        PhotoCaptureFragment photo = PhotoCaptureFragment.newInstance();
        photo.context2 = this.activity;
        photo.setPhotoList(imageData.data);
        photo.index = vh.getAdapterPosition();
        activity.showFragment(photo, false);
    }

    public void openGroupItem(RecyclerView.ViewHolder vh) {
        PhotoCaptureFragment photo = PhotoCaptureFragment.newInstance();
        photo.context2 = this.activity;
        photo.setPhotoList(groupData.data);
        photo.index = vh.getAdapterPosition();
        activity.showFragment(photo, false);
    }

    public void openRecordItem(RecyclerView.ViewHolder vh) {
        // The camera gets a Message with what set to the XYJC bill code and the agreement title
        // and customer name in its bundle; onPreLoad later reads the captured rows from
        // pendingData.
        if (vh.getAdapterPosition() == 0) {
            BaseFragment camera = CameraFragment2.newInstance();
            Message msg = new Message();
            msg.what = BillType.XYJC.code;
            Bundle bundle = new Bundle();
            bundle.putString("xymc", xyInfo.title);
            bundle.putString("customerName", customerInfo.name);
            msg.setData(bundle);
            camera.pendingData = msg;
            activity.showFragment(camera, false);
            return;
        }

        // the first row is the "take photo" entry, so it is left out of the preview
        Table files = Bill.attachmentSchema();
        files.addRows(dataTable.rows.subList(1, dataTable.rows.size()));
        PhotoCaptureFragment photo = PhotoCaptureFragment.newInstance();
        photo.context2 = this.activity;
        photo.setPhotoList(files);
        // The copy lacks row 0, so positions shift down by one: tapping adapter position 3 opens
        // index 2 of the copy, which is the same photo.
        photo.index = vh.getAdapterPosition() - 1;
        activity.showFragment(photo, false);
    }

    /**
     * position indexes dataTable.rows directly, camera row included, and the whole list is
     * redrawn.
     */
    public void removeItem(int position) {
        dataTable.rows.remove(position);
        listAdapter.notifyDataSetChanged();
    }

    @Override
    public void onPreLoad() {
        // Only acts when pendingData is a Message whose code maps to the BillType with ordinal 13,
        // and then expects a serialized Table under "datatable".
        if (pendingData instanceof Message) {
            Message msg = (Message) pendingData;
            Bundle bundle = msg.getData();
            if (BillType.fromCode(msg.what).ordinal() == 13) {
                Table table = (Table) bundle.getSerializable("datatable");
                for (Row row: table.rows) {
                    // copyRow rebuilds each incoming row for dataTable's own schema, and the rows
                    // are added after the existing ones so the camera entry stays at index 0.
                    dataTable.addRow(dataTable.copyRow(row));
                }
                listAdapter.setData(dataTable);
            }
        }
    }

    // guards against repeated taps while a save is running
    public int savingCount = 0;

    /**
     * Only the first of overlapping calls goes on; every path that ends a save sets savingCount
     * back to 0 so the next tap can save again.
     */
    public synchronized void saveInspection() {
        if (++savingCount > 1) {
            return;
        }
        // One row or fewer means only the camera entry is present, so there is nothing to save.
        if (dataTable.getRowCount() <= 1) {
            savingCount = 0;
            UiHelper.showSnackbarRes(R.string.msg_xyjc_wpz);
            return;
        }

        Observable.create(emitter -> {
            saveRecord.operatorId = UserSession.salesmanGuid;
            saveRecord.customerId = customerInfo.id;
            saveRecord.operator = UserSession.salesmanCode;
            saveRecord.checkDate = DateUtils.now();
            saveRecord.mobileId = DeviceUtils.getDeviceId2();
            saveRecord.companyGuid = GuidHelper.emptyGuid();
            // A code of zero or more counts as accepted; any negative code skips all local writes
            // and goes to onError with result.name as the message.
            Settings2 result = saveRecord.save();
            ConvertUtils.toInt(saveRecord.extras.get("position"));
            if (result.code >= 0) {
                // Set before either branch, so both the update and the insert store sfsc as "1".
                saveRecord.deleted = true;
                // loaded marks a row that already exists locally, so it is updated by id rather
                // than inserted twice.
                if (saveRecord.loaded) {
                    DbUtils.beginTransaction2();
                    try {
                        String sql = "update xy_xyjc set sfsc = ?, jcrq = ?, sfyc = ?, yhbz = ? "
                                + "  where id = ?";
                        DbUtils.executeStatement(sql, new String[] {
                                ConvertUtils.boolToString(saveRecord.deleted),
                                DateUtils.formatDate(saveRecord.checkDate),
                                ConvertUtils.boolToString(saveRecord.abnormal),
                                saveRecord.userFlag,
                                saveRecord.creditId.toString()
                        });
                        DbUtils.commitTransaction();
                    }
                    catch (Exception e) {
                        DbUtils.rollbackTransaction();
                        // Rethrowing inside Observable.create makes RxJava send the exception to
                        // onError, which resets the guard and shows the message.
                        throw e;
                    }
                }
                else {
                    // The transaction opens before the insert so a failed or zero-row insert can
                    // be rolled back.
                    DbUtils.beginTransaction2();
                    ContentValues values = new ContentValues();
                    values.put("id", saveRecord.creditId.toString());
                    values.put("xyid", saveRecord.creditTypeId.toString());
                    values.put("ywykqcbid", saveRecord.businessCostId.toString());
                    values.put("khid", saveRecord.customerId.toString());
                    values.put("sfyc", ConvertUtils.boolToString(saveRecord.abnormal));
                    values.put("yhbz", saveRecord.userFlag);
                    values.put("jcrq", DateUtils.formatDateTime(saveRecord.checkDate));
                    values.put("czr", saveRecord.operator);
                    values.put("czrid", saveRecord.operatorId.toString());
                    values.put("mobileid", saveRecord.mobileId);
                    values.put("companyguid", saveRecord.companyGuid.toString());
                    values.put("sfsc", saveRecord.deleted ? "1" : "0");
                    long inserted;
                    try {
                        inserted = DbUtils.insert("XY_XYJC", values);
                    }
                    catch (Exception e) {
                        DbUtils.rollbackTransaction();
                        throw e;
                    }
                    if (inserted > 0) {
                        DbUtils.commitTransaction();
                        // Later saves of this same record take the update branch.
                        saveRecord.loaded = true;
                    }
                    else {
                        DbUtils.rollbackTransaction();
                        throw new Exception("未能正常保存协议检查数据");
                    }
                }
                SalesQueries.saveInspectionPhotos(saveRecord.creditId, dataTable);

                // The upload starts before the short pause, and only then is success emitted, so
                // the screen closes after the upload has begun.
                UploadManager.start2();
                Thread.sleep(2000L);
                emitter.onNext(1);
                emitter.onComplete();
            } else {
                Throwable error = new Throwable(result.name);
                emitter.onError(error);
            }
        })
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(new Observer() {
                @Override
                public void onComplete() {
                    savingCount = 0;
                    UiHelper.dismissProgress();
                    UiHelper.showToast("协议检查，保存成功。");

                    // Other screens subscribed to EventBus receive this string event and can
                    // refresh after the save.
                    EventBus eventBus = EventBus.getDefault();
                    eventBus.post("action.ixrilor.chenliexieyi_jiancha_save_finished");

                    activity.popFragment(false, null, true);
                }

                @Override
                public void onError(Throwable t) {
                    savingCount = 0;
                    UiHelper.dismissProgress();
                    String message = t.getMessage() != null ? t.getMessage() : t.toString();
                    // A timeout is found by searching the message text for the exception name and
                    // gets a friendlier retry hint; any other error is shown as it is.
                    if (message.indexOf("SocketTimeoutException") >= 0) {
                        UiHelper.showMessage(activity, "网络慢，保存超时，点击保存重新提交。");
                    }
                    else {
                        UiHelper.showMessage(activity, message);
                    }
                }

                @Override
                public void onSubscribe(Disposable d) {
                    // The loading dialog opens when the subscription starts, and onComplete and
                    // onError both dismiss it.
                    UiHelper.showLoading(activity, "保存", "正在保存请稍等...");
                }

                @Override
                public void onNext(Object obj) {
                    Integer result = (Integer) obj;
                }
            });
    }

    public void viewAgreement() {
        try {
            // Users without permission for this field only get a snackbar; any failure while
            // loading the agreement is printed and the screen stays as it is.
            if (!AgreementEditFragment.canEditField1()) {
                UiHelper.broadcastSnackbar("您无查看协议的权限无法使用该功能。");
                return;
            }
            Agreement agreement = Agreement.load(xyInfo.id);
            RedFlushFragment redFlush = RedFlushFragment.newInstance();
            redFlush.agreement = agreement;
            redFlush.customer = this.customerInfo;
            activity.showFragment(redFlush, false);
        }
        catch (Exception exp) {
            exp.printStackTrace();
        }
    }

    public void loadInspectPages(ObservableEmitter emitter) throws Exception {
        JSONObject data = new JSONObject();
        // Asks for the inspection date pages of this agreement starting at page 0; only code 0
        // counts as success, and JSON or encryption exceptions go to the caller.
        data.put("xyid", xyInfo.id.toString());
        data.put("pageIndex", 0);
        String sign = DesUtils.encrypt(data.toString(), DesUtils.KEY);
        ArchiveDownloader archive = new ArchiveDownloader();
        Settings2 result = archive.requestWithTimeout("list_xyjc_rq_pages", sign);
        if (result.code == 0) {
            Table table = result.source.getTable(0);
            emitter.onNext(table);
            emitter.onComplete();
        }
        else {
            Throwable error = new Throwable(result.name);
            emitter.onError(error);
        }
    }
    public void loadClImages(ObservableEmitter emitter) throws Exception {
        try {
            JSONObject data = new JSONObject();
            // The id object is put as-is, not as a string as in the other requests; a
            // JSONException is turned into an emitter error, while other exceptions go to the
            // caller.
            data.put("xyid", xyInfo.id);

            String sign = DesUtils.encrypt(data.toString(), DesUtils.KEY);
            ArchiveDownloader archive = new ArchiveDownloader();
            Settings2 result = archive.requestWithTimeout("listclxyimages", sign);
            if (result.code == 0) {
                Table table = result.source.getTable(0);
                emitter.onNext(table);
                emitter.onComplete();
            }
            else {
                Throwable error = new Throwable(result.name);
                emitter.onError(error);
            }
        }
        catch (JSONException exp) {
            exp.printStackTrace();
            Throwable error = new Throwable(exp.getMessage());
            emitter.onError(error);
        }
    }

    /**
     * The row must come from a table that has "jcrq" and "id" fields, because both are looked up
     * by name in row.table.
     */
    public void loadImageFiles(Row row, ObservableEmitter emitter) throws Exception {
        Table files = new Table();
        files.addField("fileaddress");
        files.addField("filename");
        files.addField("fileextension");
        files.addField("filesize");

        JSONObject data = new JSONObject();
        data.put("xyid", xyInfo.id.toString());
        data.put("jcrq", row.getString(row.table.getFieldIndex("jcrq")));
        data.put("type", "1");
        data.put("xyjcid", row.getString(row.table.getFieldIndex("id")));

        String sign = DesUtils.encrypt(data.toString(), DesUtils.KEY);
        ArchiveDownloader archive = new ArchiveDownloader();
        Settings2 result = archive.requestWithTimeout("list_xyjc_images_by_jcrq", sign);
        // A non-zero code does not raise an error: the four-field table is still emitted, just
        // with no rows.
        if (result.code == 0) {
            Table table = result.source.getTable(0);
            files.addRows(table.rows);
        }

        emitter.onNext(files);
        emitter.onComplete();
    }
}
