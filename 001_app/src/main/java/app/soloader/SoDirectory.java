package app.soloader;

import android.content.Context;
import android.text.TextUtils;

import java.io.File;
import java.io.IOException;

import app.util.bind.ValueHelper;
import d.t.JsonUtil;

/**
 * 文件管理
 */

@SuppressWarnings("unused")
public final class SoDirectory {
    /**
     * Paths are built under the app files directory in subDir. Every getter returns "" when
     * context is null.
     */
    public String subDir;
    public Context context;

    /**
     * 创建一个 SoDirectory 的实例，子目录名默认为 d
     *
     * @param ctx Context
     */
    public SoDirectory(Context ctx) {
        this.context = ctx;

        // subDir is never set before this check, so it always becomes "d".
        if (TextUtils.isEmpty(this.subDir)) {
            this.subDir = "d";
        }
    }

    /**
     * 根据 cachedPath 生成文件名，
     * cachedPath 为空或 ctx 为 null 时使用 emptyfilename 生成。
     *
     * @param ctx app 的 context
     * @param cachedPath 要存的资源的路径
     * @return 返回生成的文件名称
     */
    public static String getFileName(Context ctx, String cachedPath) {
        // A null ctx also falls back to "emptyfilename", which is then hashed without the package
        // name.
        if (!TextUtils.isEmpty(cachedPath) && ctx != null)
            return buildPath(ctx, cachedPath);
        else
            return buildPath(ctx, "emptyfilename");
    }

    /**
     * 返回 {@link #getDirRoot()} 目录下以空路径生成的文件名的完整路径
     *
     * @return 返回完整路径，context 为 null 或子目录名为空时返回空字符串
     */
    public String getDirPath() {
        if (this.context != null && !TextUtils.isEmpty(this.subDir))
            return getDirRoot() + File.separator + buildPath(this.context, "");
        return "";
    }

    /**
     * 返回 files 目录/子目录/j 的完整路径
     *
     * @return 返回完整路径，context 为 null 或子目录名为空时返回空字符串
     */
    public String getRootPath() {
        if (this.context != null && !TextUtils.isEmpty(this.subDir))
            return ValueHelper.appendAndBuild(new StringBuilder().append(getFilesDirPath()).append(File.separator).append(this.subDir), File.separator, "j");
        return "";
    }

    /**
     * 返回系统 files 目录的 绝对路径
     *
     * @return 返回系统 files 目录的绝对路径
     */
    public String getFilesDirPath() {
        if (this.context == null) return "";
        return this.context.getFilesDir().getAbsolutePath();
    }

    /**
     * 返回 files 目录/子目录/m 的完整路径
     *
     * @return 返回完整路径，context 为 null 或子目录名为空时返回空字符串
     */
    public String getDirRoot() {
        if (this.context != null && !TextUtils.isEmpty(this.subDir))
            return ValueHelper.appendAndBuild(new StringBuilder().append(getFilesDirPath() + File.separator + this.subDir).append(File.separator), File.separator, "m");
        return "";
    }

    /**
     * 返回 {@link #getPathFor(String)} 目录下以空路径生成的文件名的完整路径
     *
     * @param cachedPath 要存的资源的路径
     * @return 返回完整路径，context 为 null 时返回空字符串
     */
    public String getFilePath(String cachedPath) {
        if (this.context != null)
            return getPathFor(cachedPath) + File.separator + buildPath(this.context, "");
        return "";
    }

    /**
     * 返回 files 目录/子目录/cachedPath 的哈希/i 的完整路径
     *
     * @param cachedPath 要存的资源的路径
     * @return 返回完整路径，context 为 null 或子目录名为空时返回空字符串
     */
    public String getPathFor(String cachedPath) {
        if (context != null && !TextUtils.isEmpty(subDir)) {
            StringBuilder s = new StringBuilder().append(getFilesDirPath()).append(File.separator).append(subDir).append(File.separator);
            // The directory is named by the digest of cachedPath, not by the path text.
            s.append(JsonUtil.digest(cachedPath));
            return ValueHelper.appendAndBuild(s, File.separator, "i");
        } else {
            return "";
        }
    }

    /**
     * With a context, the package name is prefixed before hashing, so the same cachedPath gives a
     * different name per package. Without one, only cachedPath is hashed.
     */
    public static String buildPath(Context ctx, String cachedPath) {
        if (ctx == null) {
            return JsonUtil.digest(cachedPath);
        } else {
            String packageName = AppInfoUtil.getPackageName(ctx);
            return JsonUtil.digest(packageName + cachedPath);
        }
    }

    /**
     * Delete results are ignored.
     */
    public static void deleteRecursively(File file) {
        if (file.isDirectory()) {
            File[] files = file.listFiles();
            // listFiles returns null on an I/O error, which ends this walk.
            if (files == null) return;

            for (int i = 0; i < files.length; i++) {
                if (files[i].isDirectory()) {
                    deleteRecursively(files[i]);
                } else {
                    files[i].delete();
                }
            }
        } else {
            file.delete();
        }
    }

    /**
     * 创建一个文件，如果文件存在，则不创建，
     * 如果同名的是目录，则删除后重建为文件
     *
     * @param file 文件
     * @throws IOException 异常
     */
    public static void ensureFile(File file) throws IOException {
        // Covers three cases: an existing file is kept, a missing path is created, and an existing
        // directory is replaced by a file.
        if (file.exists() && file.isFile()) {
            // 存在，不处理
            return;
        }
        if (!file.exists()) {
            file.createNewFile();
            return;
        }
        // 文件夹删除后，重建文件
        if (file.exists() && !file.isFile()) {
            file.delete();
            file.createNewFile();
        }
    }

    /**
     * 清空该文件名代表的目录及其子文件
     *
     * @param path 路径
     */
    public static void clearDirectory(String path) {
        // A missing path is a no-op.
        if (!new File(path).exists()) {
            return;
        }
        deleteRecursively(new File(path));
    }

    /**
     * 删除该文件名代表的文件
     *
     * @param str String
     */
    public static void deleteFile(String str) {
        File file = new File(str);
        if (!file.exists()) {
            return;
        }
        file.delete();
    }

    /**
     * 确保代表该文件名代表的路径为一个目录
     *
     * @param str 文件名
     */
    public static void ensureDirectory(String str) {
        if (TextUtils.isEmpty(str)) {
            return;
        }
        File file = new File(str);
        if (!file.exists() || !file.isDirectory()) {
            if (!file.exists()) {
                // mkdirs also creates any missing parents.
                file.mkdirs();
                return;
            }
            // 不是目录时删除后重建目录
            if (file.exists() && !file.isDirectory()) {
                file.delete();
                file.mkdirs();
            }
        }
    }

    /**
     * 创建一个文件，如果上级目录不存在，则先创建上级目录
     * 如果文件存在，则不创建
     *
     * @param filePath 文件名
     * @throws IOException 异常
     */
    public static void createFile(String filePath) throws IOException {
        if (TextUtils.isEmpty(filePath)) {
            return;
        }
        File file = new File(filePath);
        // The parent is created first, because createNewFile throws when the parent directory is
        // missing.
        ensureDirectory(file.getParentFile().getAbsolutePath());
        ensureFile(file);
    }

    /**
     * 验证哈希值
     *
     * @param hash     此 hash 值会和根据 filepath 生成的哈希值做比较
     * @param filepath 传入要验证的文件路径
     * @return 返回是否验证成功
     */
    public static boolean verifyHash(String hash, String filepath) {
        // An empty hash or path returns false without reading the file.
        if (!TextUtils.isEmpty(hash) && !TextUtils.isEmpty(filepath)) {
            return hash.equals(JsonUtil.fileHash(filepath));
        }
        return false;
    }
}
