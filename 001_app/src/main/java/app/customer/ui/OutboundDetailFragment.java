/*
 * Shows one outbound sales record: the customer's photo, name and address, the order header fields
 * and the list of order items. loadDetail takes the record ids from pendingData, shows a progress
 * dialog and calls fetchDetail, which sends an encrypted request and passes the returned ResultSet
 * to messageHandler. The handler fills the views and marks the message read in the background.
 * When the data is incomplete, or the request fails, a tappable message is shown instead, and
 * tapping it calls loadDetail again.
 */
package app.customer.ui;

import androidx.core.graphics.drawable.RoundedBitmapDrawable;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.BitmapImageViewTarget;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.view.ViewStub;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.ixrilor.fenxiao.R;
import com.ixrilor.fenxiao.application.CurrentApplication;

import d.t.JsonUtil;

import com.bumptech.glide.BitmapTypeRequest;

import app.adapter.HeaderRowAdapter;
import app.config.AppConfig;
import app.config.BillType;
import app.data.ResultSet;
import app.data.Row;
import app.data.Table;
import app.dialog.BaseFragment;
import app.net.Settings2;
import app.sales.query.ArchiveDownloader;
import app.sales.query.SalesQueries;
import app.ui.dialog.ProgressDialog2;
import androidx.core.graphics.drawable.RoundedBitmapDrawableFactory;
import app.util2.ConvertUtils;
import app.util2.DateUtils;
import app.util2.DbUtils;
import app.util2.DesUtils;
import app.util2.GuidHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class OutboundDetailFragment extends BaseFragment
{
    /**
     * All three ids start as the empty GUID and are set by loadDetail; ckzbId keys the request and
     * the photo lookup, hcdId controls statusLayout, and rowId is the message that gets marked
     * read.
     */
    public UUID ckzbId = GuidHelper.emptyGuid();
    public UUID hcdId = GuidHelper.emptyGuid();
    public UUID rowId = GuidHelper.emptyGuid();
    public ImageView photoView;
    public ListView itemListView;
    public ViewStub errorStub;
    public TextView networkErrorView;

    /**
     * Built once in loadDetail and reused on every retry.
     */
    public ProgressDialog2 loadingDialog;

    public HeaderRowAdapter itemAdapter;

    public TextView orderNoView;
    public TextView customerNameView;
    public TextView addressView;
    public TextView dateView;
    public TextView amountView;
    public TextView remarkView;
    public TextView sourceView;

    public LinearLayout statusLayout;

    // Expects the customer, the order header and the order items as the first three tables
    public Handler messageHandler = new Handler(Looper.myLooper()) {
        @Override
        public void handleMessage(Message paramAnonymousMessage) {
            super.handleMessage(paramAnonymousMessage);
            // A null or non-ResultSet payload is ignored.
            if (!(paramAnonymousMessage.obj instanceof ResultSet)) {
                return;
            }
            ResultSet resultSet = (ResultSet) paramAnonymousMessage.obj;
            if (resultSet.getTableCount() > 0) {
                Table localTable1 = resultSet.getTable(0);
                Table localTable2 = resultSet.getTable(1);
                Table localTable3 = resultSet.getTable(2);
                // All three tables need at least one row; otherwise the reload message is shown.
                if ((localTable1 != null)
                        && (localTable1.getRowCount() > 0)
                        && (localTable2 != null)
                        && (localTable2.getRowCount() > 0)
                        && (localTable3 != null)
                        && (localTable3.getRowCount() > 0)) {
                    Row customerRow = localTable1.getRow(0);

                    // The photo is the customer's KHDM attachment, found through the customer id
                    // stored on this XS_CKZB record; with no attachment the path stays empty.
                    Object attachment = SalesQueries.findAttachment(DbUtils.queryUuid("select KHID from XS_CKZB where ID=?", new String[]{OutboundDetailFragment.this.ckzbId.toString()}), BillType.KHDM);
                    String str = "";
                    if (((Table) attachment).getRowCount() > 0) {
                        attachment = ((Table) attachment).getRow(0);

                        // A stored fileAddress gives a local path made of fileAddress plus
                        // fileName; otherwise a server URL is built from webUrl.
                        if (!((Row) attachment).getString(((Row) attachment).table.getFieldIndex("fileAddress")).isEmpty()) {
                            str = ((Row) attachment).getString(((Row) attachment).table.getFieldIndex("fileAddress")) + ((Row) attachment).getString(((Row) attachment).table.getFieldIndex("fileName"));
                        } else {
                            str = AppConfig.baseDir + ((Row) attachment).getString(((Row) attachment).table.getFieldIndex("webUrl")).substring(1);
                            str = "https://" + AppConfig.getServerAddress() + str.substring(AppConfig.getLocalRootPath().length() - 1);
                        }
                    }
                    BitmapTypeRequest request = Glide.with(OutboundDetailFragment.this.getActivity()).load(str).asBitmap();

                    // Placeholder and error share one drawable, and setResource is overridden to
                    // show the loaded bitmap as a circular drawable.
                    request.centerCrop();
                    request.error(R.drawable.infowindow_picture);
                    request.placeholder(R.drawable.infowindow_picture);
                    request.into(new BitmapImageViewTarget(photoView) {
                        @Override
                        public void setResource(Bitmap paramAnonymous2Bitmap) {
                            RoundedBitmapDrawable localObject = RoundedBitmapDrawableFactory.create(OutboundDetailFragment.this.getActivity().getResources(), paramAnonymous2Bitmap);
                            localObject.setCircular(true);
                            photoView.setImageDrawable(localObject);
                        }
                    });
                    customerNameView.setText(customerRow.getString(customerRow.table.getFieldIndex("KHMC")));
                    addressView.setText(customerRow.getString(customerRow.table.getFieldIndex("XXDZ")));
                    Row orderRow = localTable2.getRow(0);
                    orderNoView.setText(String.valueOf(orderRow.getInt(orderRow.table.getFieldIndex("CKDH"))));
                    dateView.setText(DateUtils.formatDate(orderRow.getDate(orderRow.table.getFieldIndex("RQ"))));
                    amountView.setText(orderRow.getDecimal(orderRow.table.getFieldIndex("HJJE"), -1).toPlainString());
                    // statusLayout is shown only when hcdId differs from the empty GUID.
                    if (OutboundDetailFragment.this.hcdId.compareTo(GuidHelper.emptyGuid()) != 0) {
                        statusLayout.setVisibility(View.VISIBLE);
                    } else {
                        statusLayout.setVisibility(View.GONE);
                    }
                    sourceView.setText(orderRow.getString(orderRow.table.getFieldIndex("DJLYMC")));
                    remarkView.setText(orderRow.getString(orderRow.table.getFieldIndex("BZ")));
                    // Clearing first keeps rows from an earlier load out of the list.
                    itemAdapter.clear();
                    itemAdapter.addAll(localTable3.rows);
                    itemListView.setAdapter(itemAdapter);
                    loadingDialog.dismiss();
                    errorStub.setVisibility(View.GONE);
                    ArchiveDownloader downloader = new ArchiveDownloader();
                    // Copying the id into a local before the task starts means a later loadDetail
                    // that changes rowId cannot change which message is marked read.
                    UUID messageRowId = OutboundDetailFragment.this.rowId;
                    CurrentApplication.threadPool.execute(() -> downloader.markMessageRead(messageRowId));
                } else {
                    loadingDialog.dismiss();
                    // The ViewStub is inflated only on the first failure, since a stub can be
                    // inflated once; later failures reuse networkErrorView.
                    if (networkErrorView != null) {
                        networkErrorView.setText("没有获取到消息内容，\n点击屏幕可以重新加载");
                    } else {
                        View localView = errorStub.inflate();
                        networkErrorView = (TextView) localView.findViewById(R.id.textView_networkError);
                        networkErrorView.setText("没有获取到消息内容，\n点击屏幕可以重新加载");
                        // Tapping reruns loadDetail; pendingData is null by then, so the stored
                        // ids are reused.
                        localView.setOnClickListener(paramAnonymous2View -> OutboundDetailFragment.this.loadDetail());
                    }
                }
            }
        }
    };

    public void loadDetail() {
        Object localObject;
        // pendingData may be a JSON object with ckzbid, hcdid and rowid, or a Row with Field1,
        // Field2 and id; it is cleared once read so that retries keep the stored ids.
        if ((pendingData instanceof JSONObject)) {
            try {
                localObject = (JSONObject) pendingData;
                ckzbId = ConvertUtils.toUuid(((JSONObject) localObject).getString("ckzbid"));
                hcdId = ConvertUtils.toUuid(((JSONObject) localObject).getString("hcdid"));
                rowId = ConvertUtils.toUuid(((JSONObject) localObject).getString("rowid"));
                pendingData = null;
            } catch (JSONException localJSONException) {
                localJSONException.printStackTrace();
            }
        } else if ((pendingData instanceof Row)) {
            localObject = (Row) pendingData;
            ckzbId = ((Row) localObject).getUuid(((Row) localObject).table.getFieldIndex("Field1"));
            hcdId = ((Row) localObject).getUuid(((Row) localObject).table.getFieldIndex("Field2"));
            rowId = ((Row) localObject).getUuid(((Row) localObject).table.getFieldIndex("id"));
            pendingData = null;
        }
        // The dialog is built only once; texts set while it is showing are also written to
        // messageView.
        if (loadingDialog == null) {
            loadingDialog = new ProgressDialog2(activity);
            loadingDialog.titleText = "明细信息";
            if (loadingDialog.isShowing()) {
                loadingDialog.messageView.setText("明细信息");
            }
            loadingDialog.contentText = "正在加载数据......";
            if (loadingDialog.isShowing()) {
                loadingDialog.messageView.setText("正在加载数据......");
            }
        }
        loadingDialog.show();

        // fetchDetail runs synchronously on the thread that called loadDetail.
        fetchDetail();
    }

    public void fetchDetail() {
        try {
            // The request body is a one-element list holding one map from ckzbid to the id,
            // serialised by JsonUtil and encrypted with DesUtils.KEY.
            ArrayList<Map<String, String>> localArrayList = new ArrayList<>(1);
            HashMap<String, String> localHashMap = new HashMap<>(1);
            localHashMap.put("ckzbid", ckzbId.toString());
            localArrayList.add(localHashMap);
            String str = DesUtils.encrypt(JsonUtil.toJson(localArrayList), DesUtils.KEY);
            ArchiveDownloader localArchiveDownloader = new ArchiveDownloader();
            Settings2 localContent = localArchiveDownloader.requestWithTimeout("download_xs_ckzb_info", str);
            // Sending through messageHandler means the views are filled on the handler's thread,
            // whichever thread this method runs on.
            Message localMessage = messageHandler.obtainMessage();
            localMessage.obj = localContent.source;
            localMessage.sendToTarget();
        } catch (Exception localException) {
            activity.runOnUiThread(() -> {
                loadingDialog.dismiss();
                if (networkErrorView != null) {
                    networkErrorView.setText("网络欠佳，点击屏幕\n可以重新加载");
                } else {
                    View localView = errorStub.inflate();
                    networkErrorView = (TextView) localView.findViewById(R.id.textView_networkError);
                    networkErrorView.setText("网络欠佳，点击屏幕\n可以重新加载");
                    localView.setOnClickListener(paramAnonymous2View -> OutboundDetailFragment.this.loadDetail());
                }
            });
        }
    }

    public static OutboundDetailFragment newInstance() {
        return new SalesOrderInfoFragment();
    }
}
