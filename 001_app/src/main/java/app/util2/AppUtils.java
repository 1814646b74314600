/*
 * Wraps package-manager and launcher calls for the running app. The static fields take the
 * application context from CurrentApplication.getInstance(), plus its PackageManager and package
 * name, when the class loads, so the application must exist before any member is touched. The
 * lookup helpers read through these fields and turn a failed lookup into "", 0, null or false
 * instead of throwing. createShortcut looks for a launcher shortcut with the app's title and, only
 * when none is found, broadcasts an uninstall and then an install request.
 */
package app.util2;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;

import androidx.core.content.FileProvider;

import com.ixrilor.fenxiao.R;
import com.ixrilor.fenxiao.application.CurrentApplication;

import java.io.File;

public class AppUtils {
	public static final Context appContext = CurrentApplication.getInstance();
	public static final PackageManager packageManager = appContext.getPackageManager();
	public static final String packageName = appContext.getPackageName();

	/**
	 * 创建快捷方式
	 */
	public static void createShortcut(Context __context, String appDomainName) {
		// The lookup title is the installed label of the caller's package, or null if that lookup
		// throws; it becomes a fixed label when appDomainName contains ".example.".
		String name = AppUtils.getAppLabelFor(__context.getPackageName());
		String shortcutName = "快销云";

		if (appDomainName != null && !appDomainName.equals("") && appDomainName.indexOf(".example.") >= 0) {
			name = "快销云";
		}
		Boolean isInstallShutCut = false;
		Uri CONTENT_URI = Uri
				.parse("content://com.android.launcher.settings/favorites?notify=true");
		ContentResolver resolver = __context.getContentResolver();
		// The launcher favorites provider is searched by title; when that provider is not present
		// the query returns null and the launcher2 provider is tried instead.
		Cursor cursor = resolver.query(CONTENT_URI, null, "title=?", new String[] { name }, null);
		if (cursor == null) {// 查询不到时改用 launcher2 的uri
			CONTENT_URI = Uri
					.parse("content://com.android.launcher2.settings/favorites?notify=true");
			cursor = __context.getContentResolver().query(CONTENT_URI,
					new String[] { "title", "iconResource" }, "title=?", new String[] { name },
					null);
		}
		// Only a cursor with at least one row counts as an existing shortcut.
		if (cursor != null && cursor.getCount() > 0) {
			isInstallShutCut = true;
			cursor.close();
		}
		if (!isInstallShutCut) {
			// 先移除同名的快捷方式
			Intent shortcut = new Intent("com.android.launcher.action.UNINSTALL_SHORTCUT");
			name = AppUtils.getAppLabelFor(__context.getPackageName());
			if (appDomainName != null && !appDomainName.equals("") && appDomainName.indexOf(".example.") >= 0) {
				name = "快销云";
			}
			shortcut.putExtra(Intent.EXTRA_SHORTCUT_NAME, name);
			shortcut.putExtra(Intent.EXTRA_SHORTCUT_INTENT, __context.getPackageManager()
					.getLaunchIntentForPackage(__context.getPackageName()));
			__context.sendBroadcast(shortcut);
			// 创建快捷方式启动的Intent
			Intent shortcutIntent = new Intent(Intent.ACTION_MAIN);
			// The shortcut opens the class of the passed context, so the caller must pass the
			// activity it wants launched, not an application context.
			shortcutIntent.setClassName(__context, __context.getClass().getName());
			shortcutIntent.addCategory(Intent.CATEGORY_LAUNCHER);
			shortcutIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			shortcutIntent.addFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
			Intent addShortCutIntent = new Intent("com.android.launcher.action.INSTALL_SHORTCUT");
			addShortCutIntent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, shortcutIntent);
			// 不需要重复添加快捷方式
			addShortCutIntent.putExtra("duplicate", false);

			// 根据域名选择快捷方式的图标和标题
			Intent.ShortcutIconResource resource;
			// With the domain marker the install uses the bundled lk_launcher drawable and keeps
			// shortcutName at its initial literal; otherwise it takes the app label and the
			// application icon from the package info, falling back to resource id 0 if that lookup
			// throws.
			if (appDomainName != null && !appDomainName.equals("") && appDomainName.indexOf(".example.") >= 0) {
				resource = Intent.ShortcutIconResource.fromContext(__context, R.drawable.lk_launcher);
			} else {
				shortcutName = AppUtils.getAppLabelFor(__context.getPackageName());
				int icon;
				try {
					icon = packageManager.getApplicationInfo(__context.getPackageName(),
							PackageManager.GET_META_DATA).icon;
				} catch (Exception e) {
					e.printStackTrace();
					icon = 0;
				}
				resource = Intent.ShortcutIconResource.fromContext(__context.getApplicationContext(), icon);
			}

			addShortCutIntent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, resource);
			addShortCutIntent.putExtra(Intent.EXTRA_SHORTCUT_NAME, shortcutName);
			// 发送一个广播添加快捷方式
			__context.sendBroadcast(addShortCutIntent);

		}
	}

	public static String getVersionName() {
		String name = "";
		try {
			// Returns the empty string when the package info cannot be read.
			PackageInfo info = packageManager.getPackageInfo(packageName, 0);
			if (info != null) {
				name = info.versionName;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return name;
	}

	public static void installApk(String fileName) {
		File file = new File(fileName);
		Intent intent = new Intent();
		intent.setAction(Intent.ACTION_VIEW);
		// FLAG_ACTIVITY_NEW_TASK is required because the activity is started from the application
		// context rather than from an activity.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		Uri uri;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
			uri = FileProvider.getUriForFile(AppUtils.appContext,
					"com.ixrilor.fenxiao.fileprovider", file);
			intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
		} else {
			uri = Uri.fromFile(file);
		}
		intent.setDataAndType(uri, "application/vnd.android.package-archive");
		AppUtils.appContext.startActivity(intent);
	}

	public static int getSdkVersion() {
		return Build.VERSION.SDK_INT;
	}

	public static boolean isPackageInstalled(String packageName) {
		PackageInfo info;
		try {
			// getPackageInfo throws NameNotFoundException for a package that is not installed, and
			// that is reported as false.
			info = packageManager.getPackageInfo(packageName, 0);
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
		return info != null;
	}

	public static String getAppLabel() {
		return getAppLabelFor(packageName);
	}

	public static String getAppLabelFor(String packageName) {
		String name;
		try {
			// Returns null on failure, so callers such as createShortcut may receive null as a
			// title.
			name = packageManager.getApplicationLabel(packageManager.getApplicationInfo(packageName,
					PackageManager.GET_META_DATA)).toString();
		} catch (Exception e) {
			e.printStackTrace();
			name = null;
		}
		return name;
	}

	public static int getVersionCode() {
		return getVersionCodeFor(packageName);
	}

	public static int getVersionCodeFor(String packageName) {
		int versionCode = 0;
		try {
			// Reads the int versionCode field; any failure yields 0.
			PackageInfo info = packageManager.getPackageInfo(packageName, 0);
			if (info != null) {
				versionCode = info.versionCode;
			}
		} catch (Exception e) {
			e.printStackTrace();
			versionCode = 0;
		}
		return versionCode;
	}

	public static void launchApp(String appPkgName) {
		Intent intent = CurrentApplication.getInstance().getPackageManager()
				.getLaunchIntentForPackage(appPkgName);
		CurrentApplication.getInstance().startActivity(intent);
	}

	/** Folder name of the app's files: its package name. */
	public static final String appFolderName = packageName;

	/** Same as {@link AppUtils#getAppLabelFor}. */
	public static String getAppLabel(String packageName) {
		return getAppLabelFor(packageName);
	}
}
