/*
 * Gathers the runtime permissions the app needs and shows each one's state in a checkbox, then
 * takes the user through the install-unknown-apps and battery-optimization settings, finishing
 * with RESULT_OK. checkPermissions rebuilds pendingPermissions and the checkboxes. The request
 * button and requestPendingPermissions send that list as request 123, and the answer arrives in
 * onRequestPermissionsResult. Once nothing is pending, checkSpecialAccess handles the special
 * grants, opening settings screens with request code 124 or 125. onActivityResult catches those
 * codes and re-runs both checks, so the flow returns to settings until everything passes or the
 * user leaves.
 */
package app.main;

import static android.Manifest.permission.ACCESS_FINE_LOCATION;
import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.text.Html;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.coordinatorlayout.widget.CoordinatorLayout;

import com.google.android.material.snackbar.Snackbar;
import com.ixrilor.fenxiao.R;

import app.util.bind.ValueHelper;
import app.util2.DeviceUtils;
import app.util2.UiHelper;

import java.util.ArrayList;
import java.util.List;

public class PermissionActivity extends AppCompatActivity implements View.OnClickListener {
    /**
     * Each box shows one permission's current state. checkPermissions writes to them on M and
     * later, so they must be bound before it first runs there.
     */
    public CheckBox cameraCheck, storageCheck,
            locationCheck, phoneStateCheck, installCheck, audioCheck;

    public Button requestButton;

    public CoordinatorLayout coordinatorLayout;

    /**
     * 待申请权限列表.
     */
    public List<String> pendingPermissions = new ArrayList<>();

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 124 and 125 are the codes this activity uses when it opens the app-details,
        // unknown-sources and battery-optimization settings screens, so every return from those
        // screens lands here.
        if (requestCode == 124 || requestCode == 125) {
            //返回判断是否已经通过
            if (checkPermissions()) {
                // Everything is granted again, so the special-access chain resumes, and it may
                // open another settings screen or finish.
                checkSpecialAccess();
                return;
            }
            //仍然未通过
            Snackbar snackbar = Snackbar.make(coordinatorLayout, "当前应用缺少必要权限。点击\"设置\"打开\"权限\"并允许所有权限。点击两次后退返回。", Snackbar.LENGTH_INDEFINITE);
            // The action reopens the app-details settings with code 124, so coming back from it
            // re-enters this method and repeats the check.
            snackbar.setAction("设置", view -> {
                Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                // Builds a URI from the "package:" prefix and this app's package name, so the
                // settings screen opens on this app.
                Uri uri = Uri.parse(ValueHelper.newBuilder("package:").append(getPackageName()).toString());
                intent.setData(uri);
                startActivityForResult(intent, 124);
            });
            ((TextView) snackbar.getView().findViewById(R.id.snackbar_text)).setTextColor(Color.WHITE);
            ((Button) snackbar.getView().findViewById(R.id.snackbar_action)).setTextColor(Color.WHITE);
            // The indefinite length keeps the message up until the user acts or leaves.
            snackbar.show();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Starts true and drops to false on the first denied result. An empty grantResults, as
        // from an interrupted request, leaves it true, so if permissions are still missing no
        // snackbar is shown.
        boolean granted = true;
        for (int grantResult : grantResults) {
            if (grantResult == PackageManager.PERMISSION_DENIED) {
                granted = false;
                break;
            }
        }
        // Re-reads the live state instead of trusting grantResults, which also refreshes
        // pendingPermissions and the checkboxes.
        if (checkPermissions()) {
            checkSpecialAccess();
        } else if (!granted) {
            // True only when every missing permission can still be asked for in the system dialog.
            // A denied permission for which shouldShowRequestPermissionRationale returns false
            // (never asked, or denied with don't-ask-again) makes it false and sends the user to
            // settings.
            boolean showRationale;
            // Each level passes when its permission is granted or still has a rationale, and the
            // first level failing both sets false. Example: camera granted, storage denied with
            // don't-ask-again, so the storage level sets false and the settings snackbar appears.
            if (ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.CAMERA) ==
                    PackageManager.PERMISSION_GRANTED || ActivityCompat.shouldShowRequestPermissionRationale
                    (this, Manifest.permission.CAMERA)) {
                if (ContextCompat.checkSelfPermission(getApplicationContext(),
                        WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED ||
                        ActivityCompat.shouldShowRequestPermissionRationale(this, WRITE_EXTERNAL_STORAGE)) {
                    if (ContextCompat.checkSelfPermission(getApplicationContext(),
                            ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED ||
                            ActivityCompat.shouldShowRequestPermissionRationale(this, ACCESS_FINE_LOCATION)) {
                        // When CALL_PHONE is missing, its rationale flag alone decides, and the
                        // phone-state, phone-number and audio levels are not checked.
                        if (ContextCompat.checkSelfPermission(getApplicationContext(),
                                Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
                            showRationale = ActivityCompat.shouldShowRequestPermissionRationale(this,
                                    Manifest.permission.CALL_PHONE);
                        } else if (ContextCompat.checkSelfPermission(getApplicationContext(),
                                Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED ||
                                ActivityCompat.shouldShowRequestPermissionRationale(this,
                                        Manifest.permission.READ_PHONE_STATE)) {
                            // Below O there is no READ_PHONE_NUMBERS runtime permission to test,
                            // so this level passes.
                            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O || ContextCompat.checkSelfPermission(getApplicationContext(),
                                    Manifest.permission.READ_PHONE_NUMBERS) == PackageManager.PERMISSION_GRANTED ||
                                    ActivityCompat.shouldShowRequestPermissionRationale(this,
                                            Manifest.permission.READ_PHONE_NUMBERS)) {
                                if (ContextCompat.checkSelfPermission(getApplicationContext(),
                                        Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED ||
                                        ActivityCompat.shouldShowRequestPermissionRationale(this,
                                                Manifest.permission.RECORD_AUDIO)) {
                                    showRationale = true;
                                } else {
                                    showRationale = false;
                                }
                            } else {
                                showRationale = false;
                            }
                        } else {
                            showRationale = false;
                        }
                    } else {
                        showRationale = false;
                    }
                } else {
                    showRationale = false;
                }
            } else {
                showRationale = false;
            }
            Snackbar snackbar;
            // The app can't ask again itself, so the action opens the app-details settings with
            // code 124, which onActivityResult handles.
            if (!showRationale) {
                snackbar = Snackbar.make(coordinatorLayout, "当前应用缺少必要权限。点击\"设置\"打开\"权限\"并允许所有权限。点击两次后退返回。", Snackbar.LENGTH_INDEFINITE);
                snackbar.setAction("设置", view -> {
                    Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                    Uri uri = Uri.parse(ValueHelper.newBuilder("package:").append(getPackageName()).toString());
                    intent.setData(uri);
                    startActivityForResult(intent, 124);
                });
                ((TextView) snackbar.getView().findViewById(R.id.snackbar_text)).setTextColor(Color.WHITE);
                ((Button) snackbar.getView().findViewById(R.id.snackbar_action)).setTextColor(Color.WHITE);
            } else {
                // The system dialog can still appear, so this message has no action and only tells
                // the user to request again.
                snackbar = Snackbar.make(coordinatorLayout, "当前应用缺少必要权限。点击申请权限。", Snackbar.LENGTH_INDEFINITE);
                ((TextView) snackbar.getView().findViewById(R.id.snackbar_text)).setTextColor(Color.WHITE);
            }
            snackbar.show();
        }
    }

    /**
     * 申请权限.
     */
    public void requestPendingPermissions(boolean isRetry) {
        // Sends the list built by the last checkPermissions call under request code 123, whose
        // answer arrives in onRequestPermissionsResult.
        ActivityCompat.requestPermissions(this,
                pendingPermissions.toArray(new String[0]), 123);
    }

    /**
     * Runs the non-runtime grants in a fixed order, install-unknown-apps first and then battery
     * optimization. It finishes with RESULT_OK only when both steps pass or are skipped. Each step
     * that opens a screen returns at once, and the chain starts again from onActivityResult.
     */
    public void checkSpecialAccess() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (!getPackageManager().canRequestPackageInstalls()) {
                // The dialog can't be cancelled, so the only way forward is the settings screen,
                // opened with code 124.
                new AlertDialog.Builder(this)
                        .setTitle("提示")
                        .setMessage(Html.fromHtml("终端后续版本更新需要打开" +
                                "<font color='red'>安装未知应用权限</font>" +
                                "，请去设置中开启该权限，以允许安装来自示例商城的应用"))
                        .setPositiveButton("去设置", (dialog, which) -> {
                            Uri dataUri = Uri.parse(ValueHelper.newBuilder("package:").append(getPackageName()).toString());
                            Intent intent = new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, dataUri);
                            startActivityForResult(intent, 124);
                        })
                        .setCancelable(false)
                        .show();
                // Stops here. The rest of the chain runs again after the settings screen returns.
                return;
            }
        }
        String mBrand = DeviceUtils.getBrand();
        // A null brand skips the battery step and finishes straight away.
        if (mBrand == null) {
            setResult(RESULT_OK);
            finish();
            return;
        }
        // Two specific brands also skip the battery step. toLowerCase makes the match ignore case.
        if (mBrand.toLowerCase().equals("smartisan")) {
            setResult(RESULT_OK);
            finish();
            return;
        }
        if (mBrand.toLowerCase().equals("yax")) {
            setResult(RESULT_OK);
            finish();
            return;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Asks for exemption from battery optimization. The return arrives as code 125, which
            // re-runs both checks.
            if (!UiHelper.isBatteryUnrestricted(this)) {
                Intent intent = new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
                intent.setData(Uri.parse(ValueHelper.newBuilder("package:").append(getPackageName()).toString()));
                startActivityForResult(intent, 125);
                return;
            }
        }
        // Reached when installs are allowed (or the device is below O) and UiHelper reports the
        // battery state as unrestricted (or the device is below M).
        setResult(RESULT_OK);
        finish();
    }

    /**
     * @return true不需要申请, false需要申请
     */
    public boolean checkPermissions() {
        boolean pResult = true;
        // Below M, permissions are granted at install time, so nothing is pending and the
        // checkboxes are left as they are.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
            return true;
        // Cleared first, so each call rebuilds the list from the current state and never keeps
        // stale or duplicate entries.
        pendingPermissions.clear();
        if (ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.CAMERA) !=
                PackageManager.PERMISSION_GRANTED) {
            pendingPermissions.add(Manifest.permission.CAMERA);
            cameraCheck.setChecked(false);
        } else {
            cameraCheck.setChecked(true);
        }
        if (ContextCompat.checkSelfPermission(getApplicationContext(), WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED) {
            pendingPermissions.add(WRITE_EXTERNAL_STORAGE);
            storageCheck.setChecked(false);
        } else {
            storageCheck.setChecked(true);
        }
        if (ContextCompat.checkSelfPermission(getApplicationContext(), ACCESS_FINE_LOCATION) !=
                PackageManager.PERMISSION_GRANTED) {
            pendingPermissions.add(ACCESS_FINE_LOCATION);
            locationCheck.setChecked(false);
        } else {
            locationCheck.setChecked(true);
        }
        if (ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.READ_PHONE_STATE) !=
                PackageManager.PERMISSION_GRANTED) {
            pendingPermissions.add(Manifest.permission.READ_PHONE_STATE);
            phoneStateCheck.setChecked(false);
        } else {
            phoneStateCheck.setChecked(true);
        }
        // Install-unknown-apps is a settings grant, not a runtime permission, so it only drives
        // its checkbox and never goes in the list. checkSpecialAccess handles it instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (!getPackageManager().canRequestPackageInstalls()) {
                installCheck.setChecked(false);
            } else {
                installCheck.setChecked(true);
            }
        } else {
            installCheck.setChecked(true);
        }
        // READ_PHONE_NUMBERS is requested on O and later but has no checkbox of its own.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.READ_PHONE_NUMBERS)
                    != PackageManager.PERMISSION_GRANTED) {
                pendingPermissions.add(Manifest.permission.READ_PHONE_NUMBERS);
            }
        }
        if (ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.RECORD_AUDIO) !=
                PackageManager.PERMISSION_GRANTED) {
            pendingPermissions.add(Manifest.permission.RECORD_AUDIO);
            audioCheck.setChecked(false);
        } else {
            audioCheck.setChecked(true);
        }
        // Example on O: camera and audio denied, everything else granted, so the list is [CAMERA,
        // RECORD_AUDIO] and the method returns false.
        if (pendingPermissions.size() > 0) {
            pResult = false;
        }
        return pResult;
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btnRequestPermission:
                // Uses the list from the last checkPermissions call. With nothing pending, the
                // click does nothing.
                if (pendingPermissions.size() > 0) {
                    ActivityCompat.requestPermissions(this,
                            pendingPermissions.toArray(new String[0]), 123);
                }
                break;
            default:
                break;
        }
    }
}
