package app.payment;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.IInterface;

import com.chinaums.mpos.service.IUmsMposService;

/**
 * The one connection to the ChinaUMS mPOS payment service. init binds to the service of the
 * payment plugin; service stays null until the plugin has answered. orderId is the id of the
 * order placed last, which the pay, query and sign requests send.
 */
public class UmsService {
    public static final String PLUGIN_PACKAGE = "com.chinaums.mposplugin";
    public static final String SERVICE_ACTION = "com.chinaums.mpos.service.UmsMposService";
    public static final String DESCRIPTOR = "com.chinaums.mpos.service.IUmsMposService";

    public static UmsService instance = new UmsService();

    public IUmsMposService service = null;
    public String orderId = "";

    public final ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // asInterface wraps the plugin's binder. Until this runs, service is null, so callers
            // must check it before sending a request.
            service = IUmsMposService.Stub.asInterface(binder);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // This runs when the plugin process goes away. onServiceConnected sets service again
            // once the system rebinds.
            service = null;
        }
    };

    public static UmsService getInstance() {
        return instance;
    }

    public void init(Context context) {
        Intent intent = new Intent(SERVICE_ACTION);
        // setPackage makes the intent explicit, which bindService requires for services on Android
        // 5.0 and later.
        intent.setPackage(PLUGIN_PACKAGE);
        // BIND_AUTO_CREATE starts the plugin service if it is not running. The result arrives
        // later through connection.
        context.bindService(intent, connection, Context.BIND_AUTO_CREATE);
    }
}
