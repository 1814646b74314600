/*
 * Edits an existing customer or creates a new one. Form fields, picks from the route, group,
 * channel and pay-type dialogs, and map location fixes fill the text fields and id fields.
 * saveCustomer then reads them all, sends an encrypted JSON record to a server query and writes
 * the customer locally on an io thread. After a new customer is saved, confirmVisitStore can offer
 * a visit, which enterStoreWithCustomer sets up through shared AppConfig state and broadcasts.
 * Location updates run only while resumed and only in editMode 0, filling the coordinate and
 * address fields that saving later reads.
 */
package app.customer.ui;

import app.util.bind.ValueHelper;
import androidx.core.graphics.drawable.RoundedBitmapDrawableFactory;

import androidx.core.graphics.drawable.RoundedBitmapDrawable;
import com.bumptech.glide.BitmapTypeRequest;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.target.BitmapImageViewTarget;
import io.reactivex.ObservableEmitter;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Message;
import android.util.SparseArray;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationListener;
import com.amap.api.maps.AMap;
import com.amap.api.maps.TextureMapView;
import com.ixrilor.fenxiao.R;

import d.t.JsonUtil;

import com.google.gson.JsonObject;
import app.dialog.BaseFragment;
import app.data.Row;
import app.data.Table;
import app.util2.GuidHelper;
import app.util2.AppUtils;
import app.util2.UiHelper;
import app.util2.DateUtils;
import app.util2.DesUtils;
import app.util2.ConvertUtils;
import app.util2.LocationUtils;
import app.util2.PrefsUtils;
import app.main.MainActivity;
import app.adapter.StringItemAdapter2;
import app.adapter.SelectableItemAdapter;
import app.sales.query.SalesQueries;
import app.sales.query.SyncManager;
import app.sales.query.UploadManager;
import app.sales.ArrivalStore;
import app.ui.dialog.ConfirmDialog;
import app.config.AppConfig;
import app.config.ClickThrottle;
import app.config.DeliveryMode;
import app.config.DeviceType;
import app.config.UserSession;

import io.reactivex.Observable;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.Observer;

import java.util.Date;
import java.util.UUID;

public class CustomerEditFragment extends BaseFragment implements AMapLocationListener {

    public LinearLayout extraLayout;
    public LinearLayout detailLayout;
    public RelativeLayout locationLayout;
    public ImageView locationIcon;
    public RelativeLayout mapLayout;
    public ImageView addressIcon;
    public TextView titleText;
    public TextView accuracyText;
    public TextView latitudeLabelText;
    public TextView latitudeText;
    public TextView longitudeLabelText;
    public TextView longitudeText;
    public TextView addressText;
    public RadioGroup modeRadioGroup;
    public EditText nameEdit;
    public EditText customerCodeEdit;
    public EditText customerCodeInputEdit;
    public EditText contactNameEdit;
    public EditText phoneEdit;
    public EditText addressEdit;
    public EditText remarkEdit;
    public EditText routeNameEdit;
    public EditText channelTypeEdit;
    public EditText channelNameEdit;
    public EditText routeEdit;
    public EditText payTypeEdit;
    public EditText periodEdit;
    public EditText lineNameEdit;
    public ImageView photoImage;

    public AMap aMap;
    /**
     * 2 means modify an existing customer whose editCustomerId must already be set; any other
     * value saves as a new customer, and only 0 starts location updates on resume.
     */
    public int editMode = 0;
    /**
     * Maps pay-type ids to display names; onPayTypeSelected searches it by name to set payTypeId.
     */
    public SparseArray<String> payTypeCodes;
    /**
     * Sent as skfsid on save and passed to the local save; only onPayTypeSelected changes it.
     */
    public int payTypeId = 401;
    /**
     * Stays the empty GUID until set for editing; saveCustomer generates one for a new customer
     * and refuses to save in mode 2 while it is still empty.
     */
    public UUID editCustomerId = GuidHelper.emptyGuid();//客户ID
    public UUID routeId = GuidHelper.emptyGuid();//线路ID
    public UUID channelId = GuidHelper.emptyGuid();//渠道ID
    public UUID channelTypeId = GuidHelper.emptyGuid();//渠道类型ID
    public StringItemAdapter2 payTypeOptions;
    public UUID customerGroupId = GuidHelper.emptyGuid(); //集团ID
    public int pendingRequestCode;
    public int pendingFlags;
    public double pendingLatitude;
    public double pendingLongitude;

    public TextureMapView mapView;//地图
    public int sourceIndex;
    public int targetIndex;
    /**
     * routeAdapter supplies the rows that onRouteSelected reads by position.
     */
    public SelectableItemAdapter channelAdapter, routeAdapter;
    /**
     * While null, onPause and onResume skip all location calls and also skip mapView.onPause and
     * mapView.onResume.
     */
    public AMapLocationClient locationClient = null;
    public boolean locationStarted = false;
    public ClickThrottle selectionState = new ClickThrottle();
    /**
     * Last city reported by a location fix; used to cut the detailed address so it starts at the
     * city.
     */
    public String city = "";

    @Override
    public void onPreLoad() {
        /// 整个页面加载之前调用相关数据(如果有)
        if (pendingData != null) {
            // A String is "kind|id|name": kind 0 sets the channel, kind 1 the channel type, any
            // other kind is ignored. For example "1|id|name" puts name into channelTypeEdit and
            // the parsed id into channelTypeId.
            if (pendingData instanceof String) {
                // The pipe is escaped because split takes a regex; kinds 0 and 1 need at least
                // three parts, or indexing the array throws.
                String[] idnameArr = ((String) pendingData).split("\\|");
                switch (idnameArr[0]) {
                    case "0": //渠道
                        channelNameEdit.setText(idnameArr[2]);
                        channelId = ConvertUtils.parseUuid(idnameArr[1]);
                        break;
                    case "1": //渠道类型
                        channelTypeEdit.setText(idnameArr[2]);
                        channelTypeId = ConvertUtils.parseUuid(idnameArr[1]);
                        break;
                }
            } else if (pendingData instanceof Message) {
                Message message = (Message) pendingData;
                // The Message's bundle must hold a Table under "datatable"; only its last row is
                // used, and fileAddress plus fileName form the photo URL.
                Table table = (Table) message.getData().get("datatable");
                if (table != null && table.getRowCount() > 0) {
                    Row r = table.getRow(table.getRowCount() - 1);
                    String photoUrl = r.getString(r.table.getFieldIndex("fileAddress")) + r.getString(r.table.getFieldIndex("fileName"));
                    BitmapTypeRequest builder = Glide.with(activity)
                            .load(photoUrl).asBitmap();
                    builder.centerCrop();
                    // Memory and disk caching are both off, so each load fetches the image from
                    // the URL again.
                    builder.skipMemoryCache(true);
                    builder.diskCacheStrategy(DiskCacheStrategy.NONE); //不使用磁盘缓存
                    builder.placeholder(R.drawable.infowindow_picture);
                    builder.error(R.drawable.infowindow_picture);
                    // Overrides the default bitmap display to show the photo as a circular
                    // drawable.
                    builder.into(new BitmapImageViewTarget(photoImage) {
                        @Override
                        public void setResource(Bitmap mBitmap) {
                            RoundedBitmapDrawable bitmapDrawable = RoundedBitmapDrawableFactory.create(activity.getResources(), mBitmap);
                            bitmapDrawable.setCircular(true);
                            photoImage.setImageDrawable(bitmapDrawable);
                        }
                    });
                }
            }
        }
    }

    public static CustomerEditFragment2 newInstance() {
        return new CustomerEditFragment2();
    }

    @Override
    public void onMessage(String data) {
        // Whatever text arrives lands in the customer code field, which saveCustomer sends as spkh
        // and also as khbh when the code input field is empty.
        customerCodeEdit.setText(data);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View layout = inflater.inflate(R.layout.fragment_ucaddcustomer_edit, null);

        //获取地图控件引用
        mapView = (TextureMapView) layout.findViewById(R.id.map_add_edit);
        //创建地图
        mapView.onCreate(savedInstanceState);

        return layout;
    }

    /**
     * 选中radio回调
     */
    public void onModeChanged(RadioGroup group, int resId) {
        // Only the radio_edit_yunkehu choice does anything: it pushes AddYunCustomerFragment on
        // top of this page.
        if (resId == R.id.radio_edit_yunkehu) {
            AddYunCustomerFragment fragment = AddYunCustomerFragment.newInstance();
            activity.pushFragment(fragment, true);
        }
    }

    /**
     * 保存客户
     */
    public void onSaveRequested(boolean isClick) {
        // Saving happens only for a real click; a false flag does nothing.
        if(isClick){
            saveCustomer();
        }
    }

    /**
     * 关闭窗口
     */
    public void onCloseRequested(boolean isClick) {
        // The flag is ignored; the fragment is always popped without returning data.
        activity.popFragment(false, null, true);
    }

    /**
     * 弹出对话框确认回调
     */
    public void onConfirm(boolean b) {
        if (b) {
            saveCustomer();
        }
    }

    /**
     * 摇一摇事件处理
     */
    @Override
    public void onShake() {
        UiHelper.vibrate();

        // Vibrates first as feedback, then asks the hosting activity for camera permission.
        super.activity.requestCameraPermission();
    }

    //保存客户信息
    public final void saveCustomer() {
        // Name, contact, phone and address are sanitized and written back into their fields, so
        // the form shows exactly what is sent; the remark is sanitized but not written back.
        this.nameEdit.setText(UiHelper.sanitizeFileName(this.nameEdit.getText().toString().trim()));
        String customerName = this.nameEdit.getText().toString().trim();//客户名称
        UUID channelIdTemp = this.channelId;//渠道
        String customerTradingCode = this.customerCodeEdit.getText().toString();//客户交易码
        this.contactNameEdit.setText(UiHelper.sanitizeFileName(this.contactNameEdit.getText().toString().trim()));
        String contactName = this.contactNameEdit.getText().toString().trim();//联系人
        this.phoneEdit.setText(UiHelper.sanitizeFileName(this.phoneEdit.getText().toString().trim()));
        String phoneNumber = this.phoneEdit.getText().toString().trim();//联系电话
        this.addressEdit.setText(UiHelper.sanitizeFileName(this.addressEdit.getText().toString().trim()));
        String address = this.addressEdit.getText().toString().trim();//联系地址
        String remark = UiHelper.sanitizeFileName(this.remarkEdit.getText().toString().trim());
        String sBfzq = this.periodEdit.getText().toString().trim();
        int iBfzq = 0;
        // An empty period field gives 0; non-numeric text makes parseInt throw before any request
        // is made.
        if (sBfzq.length() > 0) {
            iBfzq = Integer.parseInt(sBfzq);
        }

        String customerCodeInput = customerCodeInputEdit.getText().toString();
        // The typed code input wins when non-empty; with input "" and code field "A1", khbh is
        // "A1".
        String customerCode = customerCodeInput.equals("") ? customerCodeEdit.getText().toString() : customerCodeInput;

        UUID onTemdaId = GuidHelper.emptyGuid();
        UUID onContractId = GuidHelper.emptyGuid();
        JsonObject json = new JsonObject();
        json.addProperty("khmc", customerName); //客户名称
        json.addProperty("khlbid", channelIdTemp.toString()); //渠道ID
        json.addProperty("spkh", customerTradingCode); //交易客户码
        json.addProperty("khbh", customerCode); //客户编码
        ValueHelper.putUuidParam(routeId, json, "xlid");
        json.addProperty("qyid", customerGroupId.toString()); //集团ID
        json.addProperty("lxr", contactName); //联系人
        json.addProperty("xxdz", address);   //联系地址
        json.addProperty("dh", phoneNumber);   //电话
        // A coordinate shown as exactly "0" is sent as an empty string, otherwise the shown text:
        // "0" gives "" and "31.2" gives "31.2"; the longitude line reaches the same result with
        // the test inverted.
        json.addProperty("lat", ValueHelper.editEquals(latitudeText, "0") ? "" : latitudeText.getText().toString());   //纬度
        json.addProperty("lng", !ValueHelper.editEquals(longitudeText, "0") ? longitudeText.getText().toString() : "");   //经度
        json.addProperty("bz", remark); //备注
        json.addProperty("khlxid", channelTypeId.toString()); //渠道类型ID
        // Fixed at 1, matching the 1.0 passed to both local save calls.
        json.addProperty("khjfxs", 1); //积分系数
        json.addProperty("bfzq", iBfzq);
        ValueHelper.putUuidParam(payTypeId, json, "skfsid");
        // Auto-review is requested exactly when the network is ready.
        json.addProperty("zdshkh", UserSession.isNetworkReady); //是否自动审核
        ValueHelper.putUuidParam(UserSession.salesmanGuid, json, "ywyid");
        // A route-binding id is generated only with the network ready and a route chosen; the same
        // id goes to saveCustomerTemp, so the server and local records share it.
        if (UserSession.isNetworkReady && !routeId.equals(GuidHelper.emptyGuid())) {
            onTemdaId = GuidHelper.generateGuidNow();
            ValueHelper.putUuidParam(onTemdaId, json, "xldyid");
        } else {
            json.addProperty("xldyid", GuidHelper.emptyGuid().toString());
        }

        // Same rule for the group binding id: generated only with the network ready and a group
        // chosen, else the empty GUID.
        if (UserSession.isNetworkReady && !customerGroupId.equals(GuidHelper.emptyGuid())) {
            onContractId = GuidHelper.generateGuidNow();
            ValueHelper.putUuidParam(onContractId, json, "qykhhfid");
        } else {
            json.addProperty("qykhhfid", GuidHelper.emptyGuid().toString());
        }
        json.addProperty("czr", UserSession.sessionKey); //操作人

        // Mode 2 aborts with a message before any request if no customer id is set. Other modes
        // reuse an existing id or generate one and keep it in the field, so saving twice in this
        // fragment reuses the same id.
        if (this.editMode == 2) { //修改客户信息
            if (this.editCustomerId.equals(GuidHelper.emptyGuid())) {
                UiHelper.showMessage(activity, "修改客户信息,未指定要修改客户的id。请退出重新修改！");
                UiHelper.dismissProgress();
                return;
            }
        } else if (this.editCustomerId.equals(GuidHelper.emptyGuid())) {
            this.editCustomerId = GuidHelper.generateGuidNow();
        }
        ValueHelper.putUuidParam(this.editCustomerId, json, "khid");

        // Effectively final copies so the anonymous subscriber below can capture them.
        int finalIBfzq = iBfzq;
        UUID finalOnTemdaId = onTemdaId;
        UUID finalOnContractId = onContractId;
        //异步保存客户
        Observable.create(new ObservableOnSubscribe<Integer>() {
            @Override
            public void subscribe(ObservableEmitter<Integer> emitter) {
                // Runs on an io thread; isOk is true only when the server returns code 0. It is
                // passed into the local save rather than stopping it, so the local write happens
                // either way.
                boolean isOk = ValueHelper.createQuery("api_Customer_saveCustomer", DesUtils.encrypt(json.toString(), DesUtils.KEY)).code == 0;
                int sqlEndFlag;
                // Mode 2 updates through saveCustomer and emits 2; any other mode stores a
                // temporary customer with the binding ids and network flag and emits 1.
                if (editMode == 2) {
                    SalesQueries.saveCustomer(
                            editCustomerId,
                            customerName,
                            channelIdTemp,
                            customerTradingCode,
                            customerCode,
                            routeId,
                            customerGroupId,
                            contactName,
                            address,
                            phoneNumber,
                            ValueHelper.editEquals(latitudeText, "0") ? "" : latitudeText.getText().toString(),
                            !ValueHelper.editEquals(longitudeText, "0") ? longitudeText.getText().toString() : "",
                            1.0,
                            remark,
                            channelTypeId,
                            false,
                            finalIBfzq,
                            payTypeId,
                            isOk
                    );
                    sqlEndFlag = 2;
                } else {
                    SalesQueries.saveCustomerTemp(
                            editCustomerId,
                            customerName,
                            channelIdTemp,
                            customerTradingCode,
                            customerCode,
                            routeId,
                            customerGroupId,
                            contactName,
                            address,
                            phoneNumber,
                            ValueHelper.editEquals(latitudeText, "0") ? "" : latitudeText.getText().toString(),
                            !ValueHelper.editEquals(longitudeText, "0") ? longitudeText.getText().toString() : "",
                            1.0,
                            remark,
                            channelTypeId,
                            UserSession.isNetworkReady,
                            false,
                            finalIBfzq,
                            payTypeId,
                            isOk,
                            finalOnTemdaId,
                            finalOnContractId
                    );
                    sqlEndFlag = 1;
                }

                // One value then completion, so on the main thread onNext always runs before
                // onComplete.
                emitter.onNext(sqlEndFlag);
                emitter.onComplete();
            }
        }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Observer() {
            @Override
            public void onSubscribe(Disposable d) {
                // onSubscribe runs when subscribe is called, so progress shows before the
                // background work starts.
                UiHelper.showLoading(getActivity(), "正在保存", "正在保存请..."+"稍等!");
            }

            @Override
            public void onNext(Object value) {
                Integer cus = (Integer) value;
                int sqlEndFlag = cus;
                // Only a newly added customer (flag 1) gets the visit prompt.
                if (sqlEndFlag == 1) {
                    confirmVisitStore(editCustomerId);
                }

                SyncManager.start();
                UploadManager.start2(); //资料上传

                //发送广播,刷新列表
                Intent intent = new Intent("action.ixrilor.newCustomerList");
                // The flag lets list receivers tell a new customer (1) from an edited one (2).
                intent.putExtra("broadcastFlag", sqlEndFlag);
                activity.sendBroadcast(intent);
                UiHelper.showToast("提交成功！");
            }

            @Override
            public void onComplete() {
                // Closes the page after onNext has handled the result.
                UiHelper.dismissProgress();
                activity.popFragment(false, null, true);
            }

            @Override
            public void onError(Throwable e) {
                // On failure the progress is dismissed and the error text shown, and the page
                // stays open with its fields intact.
                UiHelper.dismissProgress();
                UiHelper.showMessage(((MainActivity)UiHelper.currentActivity), e.getMessage());
            }

        });
    }

    //弹出确认拜访门店
    private void confirmVisitStore(final UUID customerId) {
        // With the network ready, builds a confirm dialog whose answer goes to
        // enterStoreWithCustomer; otherwise it only tells the user the new customer awaits review
        // and data should be uploaded.
        if(UserSession.isNetworkReady){
            ConfirmDialog.ConfirmDialogBuilder builder = new ConfirmDialog.ConfirmDialogBuilder(activity);
            builder.title = "提示";
            builder.message = "客户添加成功，是否开始拜访？";
            builder.positiveText = "拜访";
            builder.negativeText = "取消";
            builder.onConfirmListener = confirm -> enterStoreWithCustomer(customerId, confirm);
            AlertDialog dialog = builder.create();
            // Only on the H900 device type are the window flags changed and the key listener
            // installed.
            if(AppConfig.getDeviceType() == DeviceType.H900){
                dialog.getWindow().setFlags(Integer.MIN_VALUE, Integer.MIN_VALUE);

                // 屏蔽Home键
                dialog.setOnKeyListener(CustomerEditFragment::isBackKeyEvent);

            }
        }
        else{
            UiHelper.showMessage(this.activity,"新客户还未审核，请及时数据上传");
        }
    }

    //拜访客户
    public void enterStoreWithCustomer(UUID customerId, boolean confirm) {
        // A declined prompt does nothing. Visits are refused for the pure-delivery sale type, and
        // when UserSession.isCheckedOut is false the noSignIn message is shown instead.
        if (confirm) {
            if (UserSession.currentSaleType == DeliveryMode.ChunPeisong) { //纯配送,不允许拜访
                UiHelper.showMessage(this.activity, R.string.psyhwsqtz);
                return;
            }
            if (!UserSession.isCheckedOut) {
                UiHelper.showMessage(this.activity, this.activity.getResources().getString(R.string.noSignIn));
                return;
            }

            // Starts a visit record and makes the found customer's row and its table the shared
            // current customer in AppConfig; later steps read fields from that row.
            AppConfig.uuidSession = SalesQueries.saveVisitRecord(UserSession.salesmanGuid, customerId, 1);
            Row customer = SalesQueries.findCustomer(customerId);
            Table customerList = AppConfig.customerList = customer.table;
            AppConfig.currentCustomer = customer;

            AppConfig.setCustomerId(customer.getUuid(customerList.getFieldIndex("ID")));
            UUID channelType = customer.getUuid(customer.table.getFieldIndex("khlbid"));
            if (channelType == null) {
                channelType = GuidHelper.emptyGuid();
            }
            AppConfig.setCustomerName(customer.getString(customer.table.getFieldIndex("KHMC")));
            customer.getString(customer.table.getFieldIndex("xxdz"));
            AppConfig.setCustomerPhone(customer.getString(customer.table.getFieldIndex("DH")));
            customer.getString(customer.table.getFieldIndex("AliLat"));
            AppConfig.setCustomerBarCode(customer.getString(customer.table.getFieldIndex("SPKH")));

            // Balance is loaded for the root customer of customerId, not for customerId itself.
            UUID rootCustomerId = SalesQueries.getRootCustomerId(customerId);

            //更新返利账户信息
            SalesQueries.loadCustomerBalance(rootCustomerId);
            //更新 客户拜访时间
            Date now = DateUtils.now();
            String nowTime = DateUtils.formatDateTime(now);
            // The cached row's zhbfsj is updated along with the stored visit time, so
            // AppConfig.currentCustomer matches the database.
            customer.values[customer.table.getFieldIndex("zhbfsj")] = nowTime;
            SalesQueries.updateCustomerVisitTime(customerId, now);


            // An existing arrival record is kept; a new one holding only the customer id is saved
            // only when none exists.
            if (AppConfig.loadArrival() == null) {
                ArrivalStore m = new ArrivalStore();
                m.customerId = customerId.toString();
                AppConfig.saveArrival(m);
            }
            //发送进店广播
            Intent intent = new Intent("action.ixrilor.inStore");
            activity.sendBroadcast(intent);

            //记录进入门店时间
            AppConfig.pendingRecord = DateUtils.getNowDateTime();

            // The new HomeFragment2 with its two flags is registered as the AppConfig handler
            // before the jump broadcast goes out.
            HomeFragment2 instance = HomeFragment2.newInstance(this.activity);
            instance.flagW = true;
            instance.flagV = false;
            AppConfig.setJeHandler(instance);

            Intent broadcastItent = new Intent("action.ixrilor.JumpToInStoreCustomerInformation");
            // Limits the jump broadcast to this app's package, unlike the in-store broadcast
            // above, which sets no package.
            broadcastItent.setPackage(AppUtils.packageName);
            activity.sendBroadcast(broadcastItent);
        }
    }

    /**
     * Returns true, consuming the event, only for a KEYCODE_HOME press with ACTION_DOWN; every
     * other key, Back included, goes on to default handling.
     */
    public static boolean isBackKeyEvent(DialogInterface dialog, int keyCode, KeyEvent event) {
        return (event.getAction() == KeyEvent.ACTION_DOWN)
                && (keyCode == KeyEvent.KEYCODE_HOME);
    }

    //拖动地图提示框――是否不再提示
    public static void dismissDragMapHint(View view) {
        // The view is ignored; only the stored preference flag is set to true.
        PrefsUtils.putBoolean2("dontShowDragMapHit", true);
    }

    //选择路线
    public void onRouteSelected(DialogInterface dialogInterface, int pos) {
        // A null row is ignored. A row whose id is the empty GUID clears routeId and shows the
        // "选择线路" placeholder, so saving then sends no route-binding id.
        Row item = routeAdapter.getItem(pos);
        if (item != null) {
            routeId = item.getUuid(item.table.getFieldIndex("ID"));
            if (routeId.compareTo(GuidHelper.emptyGuid()) == 0) {
                routeEdit.setText("选择线路");
            } else {
                routeEdit.setText(item.getString(item.table.getFieldIndex("bjmc")));
            }
        }
    }

    //绑定集团显示
    public void bindCustomerGroup(Row r) {
        // An empty-GUID group clears the shown name; note the name is shown in routeNameEdit.
        customerGroupId = r.getUuid(r.table.getFieldIndex("ID"));
        if (customerGroupId.compareTo(GuidHelper.emptyGuid()) == 0) {
            routeNameEdit.setText("");
        } else {
            routeNameEdit.setText(r.getString(r.table.getFieldIndex("bjmc")));
        }
    }

    //支付方式
    public void onPayTypeSelected(DialogInterface dialogInterface, int pos) {
        // The chosen name is shown and then matched against payTypeCodes. If several codes share
        // the name, the last match wins; with no match the text changes but payTypeId keeps its
        // old value.
        String name = payTypeOptions.items[pos];
        if (name != null) {
            payTypeEdit.setText(name);
            //循环查找那一个key
            for (int i = 0; i < this.payTypeCodes.size(); i++) {
                if(name.equals(this.payTypeCodes.valueAt(i))){
                    payTypeId = payTypeCodes.keyAt(i);
                }
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if(mapView!=null){
            mapView.onDestroy();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Unregisters the listener and stops location before pausing the map; with no
        // locationClient the map is not paused either.
        if (locationClient == null)
            return;
        locationClient.unRegisterLocationListener(this);
        locationClient.stopLocation();

        mapView.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (this.locationClient == null)
            return;

        // The listener is set again on every resume because onPause removed it.
        LocationUtils.promptGpsSettings();
        this.locationClient.setLocationListener(this);

        // Only mode 0 starts location and resumes the map, so other modes keep the coordinates
        // already in the fields.
        if(editMode==0){
            this.locationClient.startLocation();

            mapView.onResume();
        }
    }

    @Override
    public void onLocationChanged(AMapLocation aMapLocation) {
        // Fixes that fail the validity check change nothing on screen.
        if (!LocationUtils.isValidLocation(aMapLocation))
            return;

        float accuracy = aMapLocation.getAccuracy();
        double lat = aMapLocation.getLatitude();
        double lng = aMapLocation.getLongitude();

        accuracyText.setText(String.format("精度：%s米", String.valueOf(accuracy)));
        latitudeText.setText(String.valueOf(lat));
        longitudeText.setText(String.valueOf(lng));
        city = aMapLocation.getCity();

        String address = aMapLocation.getLocationDetail();
        // With a known city, the detailed address is cut to start at its first occurrence; for
        // example "China Shanghai Pudong Rd" with city "Shanghai" becomes "Shanghai Pudong Rd",
        // and without the city in it the address is used whole.
        if(city==null || city.isEmpty() ){
            addressEdit.setText(address);
        }
        else{
            //从所在城市开始截取地址
            if(address.contains(city)){
                address = address.substring(address.indexOf(city));
            }
            addressEdit.setText(address);

        }
        // The summary line shows getAddress untrimmed, while the editable field holds the trimmed
        // detailed address.
        addressText.setText(aMapLocation.getAddress());

        longitudeLabelText.setText(String.format("经度：%s", lng));
        latitudeLabelText.setText(String.format("纬度：%s", lat));

        JsonUtil.moveMapTo(lat, lng, aMap);

        JsonUtil.moveMapTo(lat, lng, aMap, accuracy);
    }

}
