/*
 * Builds a status screen that shows the company name, app version, network, Wi-Fi, mobile data,
 * GPS, server port and server address. All the work happens when StatusHandler receives message 0
 * on the main thread. The handler writes straight into the fragment's public views. It also builds
 * two candidate server URLs, resolves each to an IP, and stores them as url/ip rows in
 * configStore. selectedIndex is shared with ServerSelectListener and picks which row's IP is shown
 * and which spinner entry starts selected.
 */
package app.customer.ui;

import app.util2.DeviceUtils;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.Spinner;
import android.widget.TextView;

import com.ixrilor.fenxiao.R;
import com.ixrilor.fenxiao.application.CurrentApplication;

import app.config.AppConfig;
import app.data.Row;
import app.data.Table;
import app.dialog.BaseFragment;
import app.util2.UiHelper;

import java.lang.ref.WeakReference;


public class NetworkStatusFragment extends BaseFragment {

    /**
     * Placeholder version text that stays on screen if the package lookup in the handler fails.
     */
    public  String versionName ="0000.00.00.00";
    public StatusHandler handler=null;
    public TextView companyNameText;
    public TextView  versionText;//版本号
    public TextView  serverStatusText;//服务器连接
    public CheckBox  autoChooseBox;
    public TextView   wifiStatusText;//Wifi开关状态
    public TextView  mobileDataStatusText;//移动网络开关状态
    public TextView gpsStatusText;//GPS开关状态
    public TextView ipText;//ip地址
    public TextView   countText;
    public Spinner ipSpinner;
    public static SysInfoFragment newInstance() {
        return new SysInfoFragment();
    }

    /**
     * Tied to the main looper, so view updates run on the UI thread whichever thread sends the
     * message. The weak reference lets the fragment be collected while messages are still queued.
     */
    public static class StatusHandler extends Handler {

        public WeakReference<NetworkStatusFragment> fragmentRef = null;

        public StatusHandler(NetworkStatusFragment parent){
            super(Looper.getMainLooper());
            this.fragmentRef = new WeakReference<>(parent);
        }
        @Override
        public void handleMessage(Message msg)
        {
            super.handleMessage(msg);
            // If the fragment has already been collected, the message is dropped without touching
            // any view.
            NetworkStatusFragment parent = fragmentRef.get();
            if (parent == null) {
                return;
            }

            // Only message 0 is handled; any other what value does nothing.
            if(msg.what==0){
                 String companyName =CurrentApplication.getAppComponent().webSite().get();
                // A website value such as "a.althost.b" contains ".althost.", so it shows the
                // fixed sample text. An empty or other value shows the develop_company_name
                // resource, unless AppConfig.isFastCloud() is true, which also leads to the sample
                // text.
                if((companyName.equals("") || !companyName.contains(".althost."))&&!AppConfig.isFastCloud()){
                    companyName =parent.getResources().getString(R.string.develop_company_name);
                    parent.companyNameText.setText(companyName);
                }else{
                    parent.companyNameText.setText("示例单位");
                }

                try {
                    String pkName = parent.activity.getPackageName();
                    parent.versionName = parent.activity.getPackageManager().getPackageInfo(pkName, 0).versionName;
                } catch (PackageManager.NameNotFoundException e) {
                    e.printStackTrace();
                }
                parent.versionText.setSelected(true);
                parent.versionText.setText(parent.versionName);
                // The checkbox defaults to checked when the "lineAutoChoose" preference has never
                // been saved.
                parent.autoChooseBox.setChecked(CurrentApplication.getAppComponent().getSharedPreferences().getBoolean("lineAutoChoose", true));
                // 网络连接
                 if(UiHelper.isNetworkAvailable()){
                     parent.serverStatusText.setText("与服务器连接正常");
                 }else{
                     parent.serverStatusText.setText("网络异常");
                 }
                ///移动数据
                ConnectivityManager connectManager = (ConnectivityManager) UiHelper.app.getSystemService(Context.CONNECTIVITY_SERVICE);
                NetworkInfo mobileInfo = connectManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
                // A null NetworkInfo, as for a device type with no mobile network, is shown as
                // off.
                if (null != mobileInfo) {
                    boolean mobileState = mobileInfo.isConnectedOrConnecting();
                    if (mobileState) {
                        parent.mobileDataStatusText.setText("开");
                    } else {
                        parent.mobileDataStatusText.setText("关");
                    }
                } else {
                    parent.mobileDataStatusText.setText("关");
                }
                ////wifi状态
                ConnectivityManager cm = (ConnectivityManager) UiHelper.app
                        .getSystemService(Context.CONNECTIVITY_SERVICE);
                NetworkInfo wifiInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
                // Only the CONNECTED state counts as on, so Wi-Fi that is enabled but still
                // connecting shows off.
                boolean wifiFlag =
                        wifiInfo.getState() == NetworkInfo.State.CONNECTED;
                if (wifiFlag) {
                    parent.wifiStatusText.setText("开");
                } else {
                    parent.wifiStatusText.setText("关");
                }
                //GPS状态
                LocationManager locationManager = (LocationManager)
                        UiHelper.app.getSystemService(Context.LOCATION_SERVICE);
                // This reports whether the GPS provider is switched on in settings, not whether a
                // location fix exists.
                if (locationManager
                        .isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                    parent.gpsStatusText.setText("开");
                } else {
                    parent.gpsStatusText.setText("关");

                }
                int  port= AppConfig.fetchServerPort();
                parent.countText.setText(""+port);
                //ip地址
                String serverUrl= AppConfig.getServerAddress();
                String company =CurrentApplication.getAppComponent().webSite().get();
                // The URL is lowercased before the swap. For example, "API.MAINHOST.EXAMPLE"
                // becomes "api.althost.example" when the website contains ".althost.".
                if(!company.equals("") && company.contains(".althost.")){
                    serverUrl= serverUrl.toLowerCase().replace(".mainhost.example", ".althost.example");
                }
                // Spinner entries are listed in the same order as the two configStore rows added
                // below, so a spinner position equals a row index. For example, "x.foo.com" gives
                // entries "x.foo.com" and "x.foo.cn".
                String [] urls = new String[]{serverUrl,serverUrl.toLowerCase().replace(".com", ".cn")};
                // The fields must exist before newRow and getFieldIndex are used. They are added
                // again on every message 0.
                parent.configStore.addField("url");
                parent.configStore.addField("ip");
                String tempurl  = serverUrl;
                String ip =AppConfig.resolveHostAddress(serverUrl);
                Row temp =parent.configStore.newRow();
                temp.values[temp.table.getFieldIndex("url")] = tempurl;
                temp.values[temp.table.getFieldIndex("ip")] = ip;
                parent.configStore.addRow(temp);
                // When the first URL resolves to an IP other than the configured server IP, the
                // second (".cn") entry becomes the starting selection.
                if(!ip.equals(AppConfig.getServerIp())){
                    parent.selectedIndex = 1;
                }
                 tempurl = serverUrl.toLowerCase().replace(".com", ".cn");
                 temp =parent.configStore.newRow();
                temp.values[temp.table.getFieldIndex("url")] = tempurl;
                ip=AppConfig.resolveHostAddress(tempurl);
                temp.values[temp.table.getFieldIndex("ip")] = ip;
                parent.configStore.addRow(temp);
                // selectedIndex is 0 or 1 here, matching one of the two rows just added.
                temp= parent.configStore.getRow(parent.selectedIndex);
                parent.ipText.setText(temp.getString(temp.table.getFieldIndex("ip")));
                ArrayAdapter<String> adapter=new ArrayAdapter<String>(parent.activity, android.R.layout.simple_spinner_item, urls);
                adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                parent.ipSpinner.setAdapter(adapter);
                // The listener receives the fragment so later spinner picks can update its shared
                // state.
                parent.ipSpinner.setOnItemSelectedListener(new ServerSelectListener(parent));
                parent.ipSpinner.setSelected(true);
                // The selection is applied after the adapter and listener are set.
                parent.ipSpinner.setSelection(parent.selectedIndex);

                // Closes the progress indicator once every status view has been filled.
                UiHelper.dismissProgress();
            }
       }
    }
    /**
     * Holds url/ip pairs; each row's index matches the spinner position of its URL.
     */
    public Table configStore = new Table();
    /**
     * Starts at the first server entry; the handler moves it to 1 on an IP mismatch.
     */
    public int selectedIndex=0;
    
}
