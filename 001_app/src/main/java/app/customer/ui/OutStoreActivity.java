/*
 * Runs the leave-store step of a customer visit. It shows a visit summary that a Handler loop
 * refreshes each second, collects leave-store photos from the camera fragment, and saves the visit
 * when the user leaves. Before leaving, a chain of checks runs in a fixed order: an unfinished
 * stock cart, then sales, returns and loan records cached in AppConfig, then the customer's
 * agreements. Each check either sends the user to finish that item or clears it and calls the next
 * check, so the chain ends in leaveStore. leaveStore checks photos, asks how to leave, then calls
 * saveLeaveRecords to persist the visit, clear the session caches and start sync and upload.
 */
package app.customer.ui;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixrilor.android.control.AutoLineFeedLineLayout;
import com.ixrilor.fenxiao.R;
import com.ixrilor.fenxiao.application.CurrentApplication;

import d.t.JsonUtil;

import app.dialog.BaseFragment;
import app.data.Field2;
import app.data.Row;
import app.data.Table;
import app.util2.DateUtils;
import app.util2.DbUtils;
import app.util2.DesUtils;
import app.util2.GuidHelper;
import app.util2.UiHelper;
import app.main.MainActivity;
import app.sales.query.ArchiveDownloader;
import app.sales.query.SalesQueries;
import app.sales.query.SyncManager;
import app.sales.query.UploadManager;
import app.ui.dialog.ConfirmDialog;
import app.ui.dialog.ThreeButtonDialog;
import app.checkout.en.SalesCartFragment;
import app.config.AttendanceRecord;
import app.config.AppConfig;
import app.config.BillType;
import app.config.UserSession;

import io.reactivex.Observable;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import org.json.JSONObject;

public class OutStoreActivity extends BaseFragment {
    public boolean xyPending;

    public Row visitRow;
    /**
     * Set by loadAgreements to the number of agreements queried for this customer. The observers
     * it creates can read it through this instance.
     */
    public int pendingCheckCount;
    public TextView cashLabel;
    public TextView cardLabel;
    public TextView prepayLabel;
    public TextView receivableLabel;
    public TextView discountLabel;
    public TextView transferLabel;
    public TextView totalLabel;
    public TextView checkInLabel;
    public TextView checkOutLabel;
    public TextView durationLabel;
    public TextView hintLabel;
    public TextView statusLabel;
    public EditText noteInput;
    public ImageView photoView;
    public AutoLineFeedLineLayout photoContainer;
    /**
     * Starts as the empty GUID. It keys the summary query, the agreement query and each saved
     * leave photo, so it must be set before those run.
     */
    public UUID customerId = GuidHelper.emptyGuid();
    public String customerName = "";
    public int photoWidth = 0;
    public int photoHeight = 0;
    /**
     * Cleared in loadAgreements before any agreement request is sent.
     */
    public boolean needCheck = false;
    /**
     * Drives the once-a-second summary refresh. Message 0 refreshes and schedules the next 0.
     * Message 1 stops the loop. Both are handled on the looper of the thread that built this
     * fragment.
     */
    public Handler timerHandler = new Handler(Looper.myLooper()) {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                // Removing queued 0 messages before posting the next one keeps only one tick
                // pending, even if several 0 messages arrive close together.
                case 0:
                    //清除队列
                    timerHandler.removeMessages(0);
                    refreshSummary();
                    //发送消息调用
                    timerHandler.sendEmptyMessageDelayed(0, 1000);
                    break;
                // Cancels only the pending tick. Nothing reschedules it, so the summary stops
                // updating.
                case 1:
                    timerHandler.removeMessages(0);
                    break;
            }
        }
    };
    /**
     * Null until the first photo batch arrives. leaveStore treats null or empty as "no leave photo
     * taken", and saveLeaveRecords saves each of its rows as an attachment.
     */
    public Table photoTable = null;
    /**
     * Holds the scaled preview bitmaps in arrival order, parallel to photoViews. A thumbnail's
     * view id is used as the index into this list.
     */
    public List<Bitmap> photos = new ArrayList<>();
    public List<ImageView> photoViews = new ArrayList<>();
    public View.OnClickListener imgonclick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // onPreLoad set this id to the loop index of the row that produced the thumbnail.
            int index = v.getId();
            Bitmap b = photos.get(index);
            photoView.setImageBitmap(b);
        }
    };

    //拍照
    public final void takePhoto(BillType photoType) {
        // Opens the camera fragment for the given photo type. The type code goes into
        // Message.what, and the customer id and name go into its data Bundle. The Message is
        // passed through the camera fragment's pendingData.
        var c = CameraFragment2.createWithParent(this);
        var params = new Bundle();
        params.putString("customerId", this.customerId.toString());
        params.putString("customerName", this.customerName);

        var wrapper = new Message();
        wrapper.what = photoType.code;
        wrapper.setData(params);
        c.pendingData = wrapper;
        activity.pushFragment(c, false);
    }

    /**
     * Takes in a photo batch handed back as pendingData. It returns early unless pendingData is a
     * Message whose Bundle holds a "datatable" Table. Each row is copied into photoTable, and its
     * image gets a preview entry and a thumbnail.
     */
    @Override
    public void onPreLoad() {
        if (pendingData == null)
            return;
        if (!(pendingData instanceof Message))
            return;
        var msg = (Message) pendingData;

        var params = msg.getData();
        var newTable = (Table) params.get("datatable");
        if (newTable == null)
            return;

        // The first batch defines photoTable's columns: the clone keeps the schema and the rows
        // are cleared. Later batches append rows using those same columns.
        if (this.photoTable == null) {
            this.photoTable = newTable.clone();
            this.photoTable.rows.clear();
        }
        for (int i = 0; i < newTable.getRowCount(); i++) {
            Row row = newTable.getRow(i);
            Row newRow = this.photoTable.newRow();
            // Copies only the columns that photoTable has, matched by name. A column that exists
            // only in a later batch is dropped.
            for (Field2 col : this.photoTable.getFields()) {
                newRow.setValue(col.name, row.getValue(col.name));
            }
            this.photoTable.addRow(newRow);
            // The full path is the directory in fileAddress joined directly to fileName. No
            // separator is added, so fileAddress must already end with one.
            String fileAddress = row.getString(row.table.getFieldIndex("fileAddress")) + row.getString(row.table.getFieldIndex("fileName"));
            Bitmap bitmap = BitmapFactory.decodeFile(fileAddress);
            // The scaled copy feeds the large preview. The thumbnail below is given the unscaled
            // decode.
            Bitmap scaled = AppConfig.scaleBitmap(bitmap, photoWidth, photoHeight);
            photos.add(scaled);
            ImageView iv = new ImageView(activity);
            iv.setImageBitmap(bitmap);
            iv.setOnClickListener(imgonclick);
            iv.setId(i);
            // Inserting at childCount-1 keeps the container's last child at the end. With 3
            // children the thumbnail goes in at index 2. With 0 children the index is -1, which
            // ViewGroup treats as append.
            photoContainer.addView(iv, photoContainer.getChildCount() - 1);
            photoViews.add(iv);
        }
        // The preview is reset to the first photo ever added, not the first of this batch.
        if (photos.size() > 0)
            photoView.setImageBitmap(photos.get(0));
    }

    //检查未提交的销售订单
    public void checkUnfinishedSales() {
        // First link of the pending-record chain after the stock cart. If AppConfig.paymentRecord
        // still has pending items, a dialog asks whether to finish it. Confirming opens that
        // record and stops the chain there. Declining clears the record and moves on to the
        // returns check.
        var order = AppConfig.paymentRecord;
        if (order != null && order.hasPendingItems()) {
            // The progress indicator is hidden before the dialog appears. When nothing is pending,
            // the next check is responsible for hiding it.
            UiHelper.dismissProgress();

            ConfirmDialog dialog = new ConfirmDialog(activity);
            dialog.title = "提示";
            dialog.content = "您还有销售订单没有提交，是否要去完成该订单？";
            dialog.confirmText = "完成订单";
            dialog.cancelText = "取消";
            dialog.setCancelable(true);
            dialog.confirmListener = param -> {
                if (param) {
                    activity.pushFragment(order, false);
                } else {
                    // The cached record is cleared before the chain continues, so a later pass
                    // through the chain does not ask about it again.
                    AppConfig.setPaymentRecord(null);
                    checkUnfinishedReturns();
                }
            };
            dialog.setOnCancelListener(null);
            dialog.cancelListener = null;
            dialog.customView = null;
            dialog.hideCancel = false;
            dialog.setCanceledOnTouchOutside(true);
            dialog.dismissListener = null;
            dialog.singleButton = false;
            dialog.show();
        } else {
            checkUnfinishedReturns();
        }
    }

    //检查未提交的订还货单
    public void checkUnfinishedReturns() {
        // Same pattern for AppConfig.orderRecord, which counts as pending when its cart table has
        // any rows. Declining clears it and continues with the loan check.
        var order = AppConfig.orderRecord;
        if (order != null && order.getCartTable().getRowCount() > 0) {
            UiHelper.dismissProgress();

            ConfirmDialog dialog = new ConfirmDialog(activity);
            dialog.title = "提示";
            dialog.content = "您还有订还货单没有完成提交，是否要去完成该订还货单？";
            dialog.confirmText = "完成订还货单";
            dialog.cancelText = "取消";
            dialog.setCancelable(true);
            dialog.confirmListener = param -> {
                if (param) {
                    activity.pushFragment(order, false);
                } else {
                    AppConfig.setOrderRecord(null);
                    checkUnfinishedLoans();
                }
            };
            dialog.setOnCancelListener(null);
            dialog.cancelListener = null;
            dialog.customView = null;
            dialog.hideCancel = false;
            dialog.setCanceledOnTouchOutside(true);
            dialog.dismissListener = null;
            dialog.singleButton = false;
            dialog.show();
        } else {
            checkUnfinishedLoans();
        }
    }

    //检查未提交的借货/退货转订还货单
    public void checkUnfinishedLoans() {
        // Same pattern for AppConfig.pricingRecord, which counts as pending when its cart table
        // has rows. Declining clears it and continues with the agreement check, the last step
        // before leaveStore.
        var order = AppConfig.pricingRecord;
        if (order != null && order.getCartTable().getRowCount() > 0) {
            UiHelper.dismissProgress();

            ConfirmDialog dialog = new ConfirmDialog(activity);
            dialog.title = "提示";
            dialog.content = "您还有借货/退货转订还货单没有完成提交，是否要去完成该单？";
            dialog.confirmText = "去完成";
            dialog.cancelText = "取消";
            dialog.setCancelable(true);
            dialog.confirmListener = param -> {
                if (param) {
                    activity.pushFragment(order, false);
                } else {
                    AppConfig.setPricingRecord(null);
                    loadAgreements();
                }
            };
            dialog.setOnCancelListener(null);
            dialog.cancelListener = null;
            dialog.customView = null;
            dialog.hideCancel = false;
            dialog.setCanceledOnTouchOutside(true);
            dialog.dismissListener = null;
            dialog.singleButton = false;
            dialog.show();
        } else {
            loadAgreements();
        }
    }

    //检查照片并离店
    public final void leaveStore() {
        // Checks the required photos, then offers the leave choices. When a photo is missing, it
        // starts the matching capture and returns, so the user must trigger leaving again
        // afterwards.
        UiHelper.dismissProgress();

        // When the session is approved, at least one in-store photo must exist for the current
        // visit session. Otherwise a broadcast with JumpFlag 1 is sent and leaving stops here.
        if (UserSession.isApproved) {
            //检查进门照片
            final Table inStorePhotos = SalesQueries.findAttachment(AppConfig.uuidSession, BillType.JDPZ);
            if (inStorePhotos.getRowCount() <= 0) {
                UiHelper.showToast("进店没有拍照！需要拍摄进店照片。");
                Intent intent = new Intent("action.ixrilor.instore.camera");
                intent.putExtra("JumpFlag", 1);
                activity.sendBroadcast(intent);
                return;
            }
        }

        // When the session is marked dirty, at least one leave photo must already be in
        // photoTable. Otherwise the camera is opened with the leave photo type.
        if (UserSession.isDirty) {
            //是否需要拍照
            if (photoTable == null || photoTable.getRowCount() <= 0) {
                UiHelper.showToast("离店没有拍照！需要拍摄离店照片。");
                try {
                    takePhoto(BillType.LDPZ);
                } catch (RuntimeException ex) {
                    // If the camera cannot be started, the pending-permission flag is cleared, so
                    // the activity is not left waiting for a permission result that will never
                    // come.
                    activity.isPendingPermission = false;
                    UiHelper.showMessage(activity, "拍照失败，请关闭程序后重新登录！", new Object[0]);
                }
                return;
            }
        }

        // The next customer decides the dialog's shape. The buttons are: 0 = leave, 1 = leave and
        // visit next, 2 = cancel.
        Row nextRow = AppConfig.getNextCustomer();
        ThreeButtonDialog dlg = new ThreeButtonDialog(activity);
        dlg.title = "离店提示";
        dlg.leftText = "离店";
        dlg.middleText = "离店并\n拜访下一家";
        dlg.rightText = "取消";
        ThreeButtonDialog.OnButtonClickListener listener;
        // The identity comparison means a next row that is the same object as the current customer
        // counts as "no next customer".
        if (nextRow != null && nextRow != AppConfig.currentCustomer) {
            dlg.content = "您确定离店吗？\n下一家：" + nextRow.getString(nextRow.table.getFieldIndex("KHMC"));
            listener = pos -> {
                switch (pos) {
                    case 0:
                        // If saving fails, nothing else happens: the timer keeps running and no
                        // broadcast goes out, so the user stays on this screen and can try again.
                        if (!saveLeaveRecords())
                            return;
                        //关闭定时器
                        timerHandler.sendEmptyMessage(1);
                        Intent intent = new Intent("action.ixrilor.outStore");
                        activity.sendBroadcast(intent);
                        //更改标题
                        intent = new Intent("action.ixrilor.customerMainTitleChanged");
                        activity.sendBroadcast(intent);
                        break;
                    case 1:
                        // getNextCustomer is called again after saveLeaveRecords has reset the
                        // customer state. The value assigned below is therefore not necessarily
                        // the nextRow shown in the dialog text.
                        if (!saveLeaveRecords())
                            return;
                        //关闭定时器
                        timerHandler.sendEmptyMessage(1);

                        //拜访下一家，设置当前客户并回到主页
                        AppConfig.currentCustomer = AppConfig.getNextCustomer();
                        // The home fragment is opened with both newVisit and resumeVisit false,
                        // and true is passed as the second pushFragment argument.
                        var home = HomeFragment2.newInstance(activity);
                        home.newVisit = false;
                        home.resumeVisit = false;
                        activity.pushFragment(home, true);

                        //更改标题
                        intent = new Intent("action.ixrilor.customerMainTitleChanged");
                        activity.sendBroadcast(intent);
                        break;
                }
            };
        } else {
            // With no next customer, only button 2 cancels. Buttons 0 and 1 both take the default
            // branch and leave.
            dlg.content = "您确定离店吗？\n没有下一家客户";
            listener = pos -> {
                switch (pos) {
                    case 2:
                        break;
                    default:
                        if (!saveLeaveRecords())
                            return;

                        //关闭定时器
                        timerHandler.sendEmptyMessage(1);
                        Intent intent = new Intent("action.ixrilor.outStore");
                        activity.sendBroadcast(intent);
                        //更改标题
                        intent = new Intent("action.ixrilor.customerMainTitleChanged");
                        activity.sendBroadcast(intent);
                        break;
                }
            };
        }
        // The listener is chosen before show, so the dialog shows the content and handlers that
        // match the next-customer case.
        dlg.listener = listener;
        dlg.show();
    }

    //检查协议
    public void checkAgreementsBeforeLeave() {
        // Asks whether to check outstanding agreements. Confirming sends the agreement-check
        // broadcast. The other button, labelled leave, goes straight to leaveStore, which still
        // runs the photo checks.
        UiHelper.dismissProgress();

        ConfirmDialog dialog = new ConfirmDialog(activity);
        dialog.title = "提示";
        dialog.content = "您还有协议未检查，是否要去检查？";
        dialog.confirmText = "去检查";
        dialog.cancelText = "离店";
        dialog.setCancelable(true);
        dialog.confirmListener = param -> {
            if (param) {
                Intent intent = new Intent("action.ixrilor.xyjc");
                activity.sendBroadcast(intent);
            } else {
                leaveStore();
            }
        };
        dialog.setOnCancelListener(null);
        dialog.cancelListener = null;
        dialog.customView = null;
        dialog.hideCancel = false;
        dialog.setCanceledOnTouchOutside(true);
        dialog.dismissListener = null;
        dialog.singleButton = false;
        dialog.show();
    }

    //保存暂存的拜访数据，并离店
    public final boolean saveLeaveRecords() {
        // Persists the visit and clears the cached visit state. It returns true on success and
        // false after logging and showing the error. Callers stop the leave flow on false.
        try {
            // With no note field, an empty remark is stored.
            String remark = noteInput != null ? noteInput.getText().toString() : "";

            //更新本次拜访记录
            final var r = AttendanceRecord.findById(AppConfig.uuidSession);
            // Looks up the attendance record for the current session id. The end time is the
            // moment of saving, not the "leave" time last shown on the summary.
            r.endTime = DateUtils.now();
            r.visitNote = remark;
            // The record is updated and then saved. Both run before any photo is saved or any
            // cache is cleared, so a failure here leaves all session state as it was.
            JsonUtil.update(r);
            JsonUtil.save(r);

            //更新本次拜访的图片
            if (photoTable != null && photoTable.getRowCount() > 0) {
                // Each leave photo is saved as an attachment with its row id, the session id, the
                // leave-photo type code, the joined path, its size and the customer id.
                for (Row dr : photoTable.rows) {
                    try {
                        //保存图片
                        SalesQueries.saveAttachment(dr.getUuid(dr.table.getFieldIndex("id")), AppConfig.uuidSession, BillType.LDPZ.code,
                                dr.getString(dr.table.getFieldIndex("fileAddress")) + dr.getString(dr.table.getFieldIndex("fileName")), dr.getLong("fileSize"), GuidHelper.emptyGuid(), this.customerId);
                    } catch (Exception ex) {
                        // A failure on one photo is only logged. The remaining photos are still
                        // saved, and leaving still succeeds.
                        SalesQueries.writeLog("离店照片保存失败", ex.getMessage());
                    }
                }
            }

            //成功，清除会话中缓存的数据
            AppConfig.resetCustomer();
            // The cached records for this visit are cleared only after the record and photos are
            // saved. An exception partway through this block returns false with some caches
            // already cleared.
            AppConfig.setJeHandler(null);
            AppConfig.setStockRecord(null);
            AppConfig.setOrderRecord(null);
            AppConfig.setPaymentRecord(null);
            // The account record is released to stateHolder while the reference still exists, and
            // only then set to null.
            AppConfig.stateHolder.release(AppConfig.accountRecord);
            AppConfig.accountRecord = null;
            AppConfig.setVisitRecord(null);
            AppConfig.pendingRecord = null;

            // Sync and upload start after the local save, so the visit's new data is on disk when
            // they run.
            SyncManager.start();
            UploadManager.start2();

            return true;
        } catch (Exception ex) {
            SalesQueries.writeLog("离店失败", ex.getMessage());
            UiHelper.showMessage(activity, "离店失败！" + ex.getMessage(), new Object[0]);
            return false;
        }
    }

    /**
     * Fills the summary labels. It works out the check-in time, the current time and the visit
     * length, then the payment totals recorded for this customer since check-in. The Handler loop
     * calls it about once per second.
     */
    public final void refreshSummary() {
        //进店时间
        String visitTime = AppConfig.pendingRecord;
        // With no cached check-in time, the latest attendance row is used, but only if it belongs
        // to this customer. Otherwise "now" is used, so the duration reads 0.
        if (TextUtils.isEmpty(visitTime)) {
            final UUID uuidKhid = customerId;
            String sql = "SELECT DDSJ, KHID FROM XS_YWYKQCB ORDER BY DDSJ DESC LIMIT 1 ";
            Table dt = DbUtils.query(sql).getTable(0);
            Row lastRow;
            Date d;
            if (dt.getRowCount() > 0 && (lastRow = dt.getRow(0)).getUuid(lastRow.table.getFieldIndex("KHID")).equals(uuidKhid)) {
                d = lastRow.getDate(lastRow.table.getFieldIndex("DDSJ"));
            } else {
                d = DateUtils.now();
            }
            visitTime = DateUtils.formatDateTime(d);
        }
        // The time is round-tripped through a string. The check-in value used below therefore has
        // the precision of formatDateTime, whichever source it came from.
        Date enterDate = DateUtils.parseDate(visitTime);
        String str = DateUtils.format2(enterDate, "HH:mm");
        checkInLabel.setText(String.format("进店：%s", str));
        //离店时间
        Date leaveDate = DateUtils.now();
        str = DateUtils.format2(leaveDate, "HH:mm");
        checkOutLabel.setText(String.format("离店：%s", str));
        //拜访时长
        double minutes = (leaveDate.getTime() - enterDate.getTime()) / 60000d;
        str = BigDecimal.valueOf(minutes).setScale(0, BigDecimal.ROUND_HALF_UP).toPlainString();
        durationLabel.setText(String.format("时长：%s分钟", str));

        //刷新销售单
        BigDecimal xianjin, saje, sa, yingshou, zwye;
        final UUID uuidKhid = customerId;
        // Unions three sources into one set of columns: outbound bills with their finance rows,
        // order bills with finance rows, and receipt bills. The outer query keeps rows for this
        // customer dated from check-in to now, and sums each column.
        String sql = "SELECT SUM(SYKHYE) SYKHYE,SUM(SJK) SJK,SUM(YSK) YSK, SUM(ML) ML, SUM(SKJE) SKJE, SUM(ZWYS)ZWYS FROM ( " +
                "select A.RQ RQ,A.KHID KHID, sum(B.SYKHYE) SYKHYE, SUM(CASE WHEN CKLXID = '304' THEN -B.SJK ELSE B.SJK END) SJK, " +
                "SUM(CASE WHEN B.ZWYS = 1 THEN 0 WHEN CKLXID = '304' THEN -B.YSK ELSE B.YSK END )YSK, SUM(CASE WHEN CKLXID = '304' THEN -B.ML ELSE B.ML END) ML,SUM(B.SwipeAmount) SKJE, " +
                "SUM(CASE WHEN B.ZWYS = 1 THEN B.YSK ELSE 0 END) ZWYS  " +
                "FROM XS_CKZB A INNER JOIN XS_CKCWB B ON A.ID = B.CKZBID " +
                "WHERE (B.yskcbid = '00000000-0000-0000-0000-000000000000' or A.cklxid = '304')" +
                "GROUP BY A.ID  " +
                "UNION ALL  " +
                "SELECT a.RQ RQ, A.KHID KHID, SUM(B.SYKHYE) SYKHYE,SUM(B.SJK) SJK,SUM(B.YSK) YSK, sum(B.ml) ml, SUM(b.SwipeAmount) skje,0 ZWYS  " +
                "FROM XS_HHDD a inner join xs_ckcwb b on a.id = b.ckzbid  " +
                "WHERE B.yskcbid = '00000000-0000-0000-0000-000000000000'  " +
                "GROUP BY a.id  " +
                "UNION ALL " +
                "SELECT A.CZRQ RQ, A.WLDWID KHID, 0 SYKHYE, CASE WHEN B.SFZWYSK = 1 THEN 0 WHEN LX = '1913' THEN -A.SJJE ELSE A.SJJE END AS SJK, A.YSK YSK,A.yhje ML,A.SKJE SKJE,CASE WHEN B.SFZWYSK = 1 THEN A.SJJE ELSE 0 END AS ZWYS " +
                "FROM CW_CQKDZB A INNER JOIN CW_CQKDCB B ON A.ID = B.ZBID " +
                "GROUP BY A.ID " +
                ") WHERE KHID = ? AND RQ >= ? AND RQ <= ? ";
        // The parameters bind in order to KHID, the start of the RQ range and the end of the RQ
        // range. The range bounds come from the same formatter, so they compare as strings in the
        // same format.
        Table dt = DbUtils.queryHelper(sql, new String[]{uuidKhid.toString(),
                DateUtils.formatDateTime(DateUtils.parseDate(visitTime)), DateUtils.formatDateTime(DateUtils.now())}).getTable(0);

        Row r;
        // An aggregate query without GROUP BY normally returns one row even when nothing matches,
        // with NULL sums. The blank-row branch covers a result with no rows.
        if (dt.getRowCount() > 0) {
            r = dt.getRow(0);
        } else {
            r = dt.newRow();
        }
        //现金
        xianjin = r.getDecimal(r.table.getFieldIndex("SJK"), 2);
        if (xianjin.compareTo(BigDecimal.ZERO) == 0) {
            cashLabel.setText("现金：--");
            cashLabel.setTextColor(activity.getResources().getColor(R.color.outStore_text_background));
        } else {
            cashLabel.setText(String.format("现金：%s", xianjin.stripTrailingZeros().toPlainString()));
            cashLabel.setTextColor(activity.getResources().getColor(R.color.productName_black));
        }
        //刷卡
        saje = r.getDecimal(r.table.getFieldIndex("SKJE"), 2);
        if (saje.compareTo(BigDecimal.ZERO) == 0) {
            cardLabel.setText("刷卡：--");
            cardLabel.setTextColor(activity.getResources().getColor(R.color.outStore_text_background));
        } else {
            cardLabel.setText(String.format("刷卡：%s", saje.stripTrailingZeros().toPlainString()));
            cardLabel.setTextColor(activity.getResources().getColor(R.color.productName_black));
        }
        //预收
        sa = r.getDecimal(r.table.getFieldIndex("SYKHYE"), 2);
        if (sa.compareTo(BigDecimal.ZERO) == 0) {
            prepayLabel.setText("预收：--");
            prepayLabel.setTextColor(activity.getResources().getColor(R.color.outStore_text_background));
        } else {
            prepayLabel.setText("预收：--");
            prepayLabel.setTextColor(activity.getResources().getColor(R.color.productName_black));
        }
        //应收
        yingshou = r.getDecimal(r.table.getFieldIndex("YSK"), 2);
        if (yingshou.compareTo(BigDecimal.ZERO) == 0) {
            receivableLabel.setText("应收：--");
            receivableLabel.setTextColor(activity.getResources().getColor(R.color.outStore_text_background));
        } else {
            receivableLabel.setText(String.format("应收：%s", yingshou.stripTrailingZeros().toPlainString()));
            receivableLabel.setTextColor(activity.getResources().getColor(R.color.productName_black));
        }

        //转预收款
        zwye = r.getDecimal(r.table.getFieldIndex("ZWYS"), 2);
        if (zwye.compareTo(BigDecimal.ZERO) == 0) {
            transferLabel.setText("转预收：--");
            transferLabel.setTextColor(activity.getResources().getColor(R.color.outStore_text_background));
        } else {
            transferLabel.setText(String.format("转预收：%s", zwye.stripTrailingZeros().toPlainString()));
            transferLabel.setTextColor(activity.getResources().getColor(R.color.productName_black));
        }
        //优惠
        sa = r.getDecimal(r.table.getFieldIndex("ML"), 2);
        if (sa.compareTo(BigDecimal.ZERO) == 0) {
            discountLabel.setText("优惠：--");
            discountLabel.setTextColor(activity.getResources().getColor(R.color.outStore_text_background));
        } else {
            discountLabel.setText(String.format("优惠：%s", sa.stripTrailingZeros().toPlainString()));
            discountLabel.setTextColor(activity.getResources().getColor(R.color.productName_black));
        }
        //合计显示现金金额
        totalLabel.setText(xianjin.stripTrailingZeros().toPlainString());
    }

    //开始检查协议
    public void loadAgreements() {
        // Finds this customer's agreements that match the flag filters and have an empty hcdid.
        // With none, it goes straight to leaveStore. Otherwise it sends one background request per
        // agreement and leaves the next step to the observers.
        String sql3 = "SELECT * FROM XY_CLXY WHERE KHID = ? and sfzf = '0' \n" +
                "and xysfwc = '0' \n" +
                "and sfxyjc = '1' \n" +
                "and isExamine = '1' \n" +
                " and hcdid ='00000000-0000-0000-0000-000000000000'";
        Table agreementTable = DbUtils.queryHelper(sql3, new String[]{customerId.toString()}).getTable(0);

        int agreementCount = agreementTable.rows.size();
        this.pendingCheckCount = agreementCount;
        if (agreementCount < 1) {
            leaveStore();
            return;
        }

        // needCheck is reset before any request starts, so a value left over from an earlier
        // attempt does not carry into this one.
        needCheck = false;
        for (var row : agreementTable.rows) {
            // Each agreement gets its own task, and the requests run concurrently. Responses can
            // therefore reach the observers in any order.
            CurrentApplication.threadPool.execute(() -> {
                Observable.create((ObservableOnSubscribe<Table>) e -> {
                    JSONObject jo = new JSONObject();
                    jo.put("xyid", row.getUuid(row.table.getFieldIndex("ID")).toString());
                    jo.put("pageIndex", 0);
                    // The request body is JSON holding the agreement id and page index 0. It is
                    // encrypted with DesUtils under its key before it is sent.
                    var requestParams = DesUtils.encrypt(jo.toString(), DesUtils.KEY);
                    var archive = new ArchiveDownloader();
                    var response = archive.requestWithTimeout("list_xyjc_rq_pages", requestParams);

                    // Response code 0 emits the first result table and completes. Any other code
                    // ends the stream with an error carrying the response name.
                    if (response.code == 0) {
                        e.onNext(response.source.getTable(0));
                        e.onComplete();
                    } else {
                        // The network work runs on the io scheduler and the results are delivered
                        // on the main thread. Each stream gets its own observer, which is given
                        // this fragment.
                        e.onError(new Throwable(response.name));
                    }

                })
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(new OrderCountObserver(this));
            });
        }
    }

    /**
     * Builds a CustomerOutFragment and binds it to the given activity before it is shown.
     */
    public static CustomerOutFragment newInstance(MainActivity mainActivity) {
        CustomerOutFragment fa = new CustomerOutFragment();
        fa.activity = mainActivity;
        return fa;
    }

    //销售单对话框回调
    public void finishPendingOrder(SalesCartFragment cartFragment, boolean val) {
        // Callback for the unfinished stock-cart dialog. true opens the cart. false clears the
        // cached stock record and starts the chain of pending-record checks.
        if (val) {
            activity.pushFragment(cartFragment, false);
        } else {
            AppConfig.setStockRecord(null);
            checkUnfinishedSales();
        }
    }

    @Override
    public void onDestroy() {
        // Dropping every queued message stops the refresh loop, so refreshSummary never runs
        // against the labels of a destroyed fragment.
        if (timerHandler != null) {
            timerHandler.removeCallbacksAndMessages(null);
        }
        super.onDestroy();
    }
}
