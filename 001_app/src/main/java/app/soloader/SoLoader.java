/*
 * Decides for each requested native library whether a downloaded copy in the local so directory
 * may be loaded with System.load, or whether the packaged library must be loaded with
 * System.loadLibrary. checkSoState reads the stored config through SoInfoStore, checks that the
 * file exists, is not blocked and passes needsUpdate, and returns a bit mask. loadLibrary turns
 * each bit into a clear, remove-group or update task on the shared TaskExecutor. Every library
 * loaded from the so directory is added to loadedSoList, which pushConfigToNative then reports to
 * the native side as JSON.
 */
package app.soloader;

import android.content.Context;
import android.text.TextUtils;

import com.autonavi.amap.mapcore.NativeConfigInfo;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * <pre>
 * desc   : 加载 so：检查本地下载的 so 文件（配置是否匹配、文件是否存在、md5 是否一致），
 *          有效时直接加载，否则通过 System.loadLibrary 加载；
 *          并根据检查结果添加清除、移除或更新任务。
 * </pre>
 */

public final class SoLoader {
    // 已加载的 so 列表
    public List<SoFileInfo> loadedSoList = new ArrayList<>();
    public SoStateNotifier updater;
    public SoDirectory soDirectory;

    public TaskExecutor executor;
    /**
     * Overwritten by each checkSoState call and by SoRemoveOldTask, which replaces its file list.
     */
    public SoInfoEntity currentSoInfo;

    /**
     * Returns a new list of every entry whose name equals the argument, in config order; a null
     * config, a null file list or an empty name gives an empty list rather than null.
     */
    public static List<SoFileInfo> findFilesByName(SoInfoEntity soInfo, String name) {
        if (soInfo != null && soInfo.getFiles() != null && !TextUtils.isEmpty(name)) {
            List<SoFileInfo> files = soInfo.getFiles();
            ArrayList<SoFileInfo> result = new ArrayList<>();
            for (int i = 0; i < files.size(); i++) {
                SoFileInfo file = files.get(i);
                if (name.equals(file.name)) {
                    result.add(file);
                }
            }
            return result;
        }
        return new ArrayList<>();
    }

    /**
     * Normalises a library name to a file name: "foo" and "foo.so" both become "libfoo.so",
     * "libfoo.so" stays as it is, and an empty or null name gives "".
     */
    public static String toSoFileName(String soName) {
        if (TextUtils.isEmpty(soName)) {
            return "";
        }
        if (!soName.startsWith("lib")) {
            soName = "lib" + soName;
        }
        if (soName.endsWith(".so")) {
            return soName;
        }
        return soName + ".so";
    }

    /**
     * A directory at the path counts as missing.
     */
    public static boolean fileExists(String path) {
        File file = new File(path);
        return file.exists() && !file.isDirectory();
    }

    /**
     * Sends nothing unless at least one library was loaded from the so directory and
     * SoConfig.enabled is set.
     */
    public final void pushConfigToNative() {
        if (loadedSoList == null || loadedSoList.size() == 0) {
            return;
        }

        if (!SoConfig.enabled) {
            return;
        }

        final SoVersionInfo soInfo = SoConfig.sdkInfo;
        List<SoFileInfo> soFiles = loadedSoList;
        List<String> successNames = SoConfig.loadedLibraries;
        JSONObject configObject = new JSONObject();
        String array_trans = SoFileInfo.toJsonArray(soFiles);
        String names = "";
        if (successNames != null && successNames.size() != 0) {
            StringBuffer buffer = new StringBuffer();
            // Empty names are skipped and each kept name is followed by a comma, so ["a", "b"]
            // becomes "a,b,".
            for (String key : successNames) {

                if (!TextUtils.isEmpty(key)) {
                    buffer.append(key);
                    buffer.append(",");
                }
            }
            names = buffer.toString();
        }
        String base = "";
        if (soInfo != null) {
            // A failure while building the sdk JSON leaves base as an empty string.
            try {
                JSONObject baseObject = new JSONObject();
                baseObject.put("sn", soInfo.getSdkName());
                baseObject.put("sv", soInfo.sdkVersion);
                base = baseObject.toString();
            } catch (Throwable e) {
            }
        }
        try {
            // ik carries the loaded entries as a JSON array string, jk the joined names and lk the
            // sdk name and version JSON.
            configObject.put("ik", array_trans);
            configObject.put("jk", names);
            configObject.put("lk", base);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        NativeConfigInfo.setConfigInfo(configObject.toString());
    }

    /**
     * Returns true only when the entry has an sdk name and version equal to the local ones, the
     * local version compares below the entry's maxVersion, the entry is not blocked, and the file
     * under the so directory matches the entry's md5.
     */
    public final boolean needsUpdate(Context context, SoFileInfo soFile, String fileName, SoVersionInfo local) {
        boolean remoteConfig = soFile != null && !TextUtils.isEmpty(soFile.sdkName) && !TextUtils.isEmpty(soFile.sdkVersion);
        if (remoteConfig) {
            remoteConfig =
                    local.getSdkName().equals(soFile.sdkName)     // sdk 名称一致
                    && local.sdkVersion.equals(soFile.sdkVersion)   // sdk 版本一致
                    && (VersionComparator.compare(local.sdkVersion, soFile.maxVersion)) < 0 // sdk 版本号比较低
                    && !SoInfoStore.isBlocked(context, soFile);
        }

        // 配置匹配时，再校验本地 so 文件的 md5
        return remoteConfig && SoDirectory.checkMd5(soFile.md5, soDirectory.getSoDir() + File.separator + fileName);
    }

    // 返回值按位表示：1 已加载，2 更新，4 清除本地 so，8 移除同组 so
    public final int checkSoState(Context context, String norm_soName, SoVersionInfo local) {
        SoEnvironment.init(context);

        norm_soName = toSoFileName(norm_soName);

        // obj stays empty when there is no directory or name, so once a valid entry is found
        // fileExists fails and the result is 6.
        String obj = "";
        if (soDirectory != null && !TextUtils.isEmpty(norm_soName)) {
            String decode = SoDirectory.getLocalFileName(context, toSoFileName(norm_soName));
            obj = soDirectory.getSoDir() + File.separator + decode;
        }

        currentSoInfo = SoInfoStore.getSoInfo(context);
        SoFileInfo file = currentSoInfo.findFile(norm_soName);
        // 2 asks for an update when the stored config has no valid entry for the library.
        if (file == null || !file.isValid()) {
            return 2;
        }
        // 6 asks for an update and for clearing the local so directory when the entry is valid but
        // its file is missing.
        if (file.isValid() && !fileExists(obj)) {
            return 6;
        }
        if (!fileExists(obj)) {
            return 2;
        }
        // 10 asks for an update and for removing the library's whole group when the entry is
        // blocked.
        if (SoInfoStore.isBlocked(context, file)) {
            return 10;
        }
        String decodeName = SoDirectory.getLocalFileName(context, norm_soName);
        // 3 means loaded plus update: the entry is appended to loadedSoList before System.load,
        // and a failure in pushConfigToNative does not change the result.
        if (file.autoLoad && needsUpdate(context, file, decodeName, local)) {
            loadedSoList.add(file);
            System.load(obj);
            try {
                pushConfigToNative();
            } catch (Throwable e) {
            }
            return 3;
        }
        // An entry that fails needsUpdate gets 6; one that passes but has autoLoad off gets 2.
        if (!needsUpdate(context, file, decodeName, local)) {
            return 6;
        }
        return 2;
    }

    /**
     * Any exception from the check or from task scheduling is swallowed and the packaged library
     * is loaded instead. With bit 1 set the result is true; otherwise it is false if
     * System.loadLibrary throws and !isAsync if it succeeds.
     */
    public final boolean loadLibrary(final Context context_param, final SoVersionInfo localInfo, final String norm_soName, final boolean isAsync) {
        try {
            SoEnvironment.init(context_param);
            int state = checkSoState(context_param, norm_soName, localInfo);
            if (executor != null && executor.executorService != null) {
                executor.executorService.execute(new NoopTask());
            }
            // Tasks are submitted in the order clear, remove group, update.
            if ((state & 4) > 0) {
				executor.submit(new SoClearTask(this, context_param));
			}
            if ((state & 8) > 0) {
				executor.submit(new SoRemoveOldTask(this, norm_soName, context_param));
			}
            if ((state & 2) > 0) {
				executor.submit(new SoUpdateTask(this, context_param, localInfo));
			}
            if ((state & 1) > 0) {
                return true;
            }
        } catch (Throwable ignore) {
        }
        try {
            System.loadLibrary(norm_soName);
        }  catch (Throwable e2) {
            return false;
        }
        return !isAsync;
    }

    /**
     * soDirectory and executor are created first because SoStateNotifier receives both.
     */
    public SoLoader(Context context) {
        this.soDirectory = new SoDirectory(context);
        this.executor = new TaskExecutor();
        this.updater = new SoStateNotifier(executor, soDirectory, context);
    }

}
