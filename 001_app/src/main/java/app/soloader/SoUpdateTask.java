/*
 * Installs a downloaded so package once its temp config matches the local SDK. The download's md5
 * is checked, its content after the first 32 bytes is copied into the unzip directory, the zip at
 * getZipPath is validated and its .so entries are extracted, and each extracted file is checked
 * against the temp config's md5. On success the files replace the local so directory's copies
 * group by group, the temp config becomes the stored config, and the unzip directory and the
 * download are removed. Config mismatches submit a new DownloadTask on the owner's SoStateNotifier
 * executor; md5 or zip failures drop the temp config and clear a directory.
 */
package app.soloader;

import android.content.Context;
import android.text.TextUtils;

import app.util.bind.ValueHelper;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * 校验已下载的 so 包，解压并校验通过后替换本地 so 文件并保存配置，否则重新请求下载。
 */
public final class SoUpdateTask implements Runnable {
    public Context context;
    public SoVersionInfo localInfo;
    public SoLoader owner;

    /**
     * Compares canonical paths, so .. segments and symbolic links are resolved first; the
     * separator is appended so that a dir of /data/so accepts /data/so/a.so but not
     * /data/so2/a.so.
     */
    private static boolean isInsideDir(File dir, File file) throws IOException {
        String dirPath = dir.getCanonicalPath();
        if (!dirPath.endsWith(File.separator)) {
            dirPath = dirPath + File.separator;
        }
        return file.getCanonicalPath().startsWith(dirPath);
    }

    public SoUpdateTask(SoLoader owner, Context context, SoVersionInfo soVersion) {
        this.owner = owner;
        this.context = context;
        this.localInfo = soVersion;
    }

    @Override
    public final void run() {
        // 已下载的临时配置
        SoInfoEntity remoteInfo = SoInfoStore.getTempSoInfo(this.context);
        // If there is no temp config, or it belongs to a different SDK, the task stops without doing anything.
        if (remoteInfo == null || !this.localInfo.getSdkName().equals(remoteInfo.sdkName)) {
            return;
        }
        Context context = this.context;
        SoVersionInfo localInfo = this.localInfo;
        // The temp config must name the same sdk and version as the local one, the local version
        // must compare below its maxVersion, its file list must be non-null, and none of its files
        // may be blocked.
        boolean consistencyCheck = false;
        if (!TextUtils.isEmpty(remoteInfo.sdkName)
                && !TextUtils.isEmpty(remoteInfo.sdkVersion)
                && localInfo.getSdkName().equals(remoteInfo.sdkName)
                && localInfo.sdkVersion.equals(remoteInfo.sdkVersion)
                && VersionComparator.compare(localInfo.sdkVersion, remoteInfo.maxVersion) < 0
                && remoteInfo.getFiles() != null) {
            consistencyCheck = true;
            // One blocked file rejects the whole temp config.
            for (SoFileInfo versionFile : remoteInfo.getFiles()) {
                if (SoInfoStore.isBlocked(context, versionFile)) {
                    consistencyCheck = false;
                    break;
                }
            }
        }
        if (!consistencyCheck) {
            // 重新请求下载
            SoStateNotifier updater = this.owner.updater;
            // The new download is requested under the local sdk name, which equals the temp one
            // after the first check.
            SoStateNotifier.DownloadTask task = new SoStateNotifier.DownloadTask(updater.context, updater.soDirectory, this.localInfo.getSdkName());
            TaskExecutor executor = updater.executor;
            if (executor != null) {
                executor.submit(task);
            }
            return;
        }
        SoInfoEntity currentInfo = SoInfoStore.getSoInfo(this.context);
        // Passes when the temp maxVersion is set and the stored config is missing, has no
        // maxVersion, or has one that compares at or below the temp one; a stored maxVersion that
        // compares above it triggers a new download instead.
        boolean versionCheck = !TextUtils.isEmpty(remoteInfo.maxVersion)
                && (currentInfo == null || TextUtils.isEmpty(currentInfo.maxVersion)
                || VersionComparator.compare(currentInfo.maxVersion, remoteInfo.maxVersion) <= 0);
        if (!versionCheck) {
            SoStateNotifier updater = this.owner.updater;
            SoStateNotifier.DownloadTask task = new SoStateNotifier.DownloadTask(updater.context, updater.soDirectory, remoteInfo.sdkName);
            TaskExecutor executor = updater.executor;
            if (executor != null) {
                executor.submit(task);
            }
            return;
        }

        context = this.context;
        SoDirectory soDirectory = this.owner.soDirectory;
        if (context == null) {
            return;
        }
        // The temp config is read again and must pass SoInfoEntity.isValid before its md5 and sdk
        // name are used.
        SoInfoEntity tempInfo = SoInfoStore.getTempSoInfo(context);
        if (tempInfo == null || !SoInfoEntity.isValid(tempInfo)) {
            return;
        }
        if (!SoDirectory.checkMd5(tempInfo.md5, soDirectory.getDownloadPath(tempInfo.sdkName))) {
            // 下载文件校验失败，删除下载文件和临时配置
            SoDirectory.deleteFile(soDirectory.getDownloadPath(tempInfo.sdkName));
            SoInfoStore.remove(context, "SO_TEMP_INFO_ENTITY_KEY");
            return;
        }

        String target = soDirectory.getDownloadPath(tempInfo.sdkName);
        boolean updateState = false;
        String currentAbiDir = soDirectory.getUnzipDir();
        // A missing download skips the copy, but the zip check below still runs on whatever is at
        // getZipPath.
        if (ValueHelper.fileExists(target)) {
            InputStream inputStream = null;
            OutputStream outputStream = null;
            // Copy errors are swallowed; both streams are then closed, input first.
            try {
                File sourceFile = new File(target);
                // The copy keeps the download's file name inside the unzip directory.
                File targetFile = new File(currentAbiDir + File.separator + sourceFile.getName());
                SoDirectory.makeDirs(currentAbiDir);
                SoDirectory.prepareFile(targetFile.getAbsolutePath());
                inputStream = new FileInputStream(sourceFile);
                // 跳过下载文件开头的 32 字节
                byte[] headerBuffer = new byte[32];
                inputStream.read(headerBuffer);
                outputStream = new FileOutputStream(targetFile);
                byte[] bufferData = new byte[1024];
                int bytesRead = 0;
                while ((bytesRead = inputStream.read(bufferData)) > 0) {
                    outputStream.write(bufferData, 0, bytesRead);
                }
                outputStream.flush();
            } catch (Throwable t) {
            }
            try {
                if (inputStream != null) {
                    inputStream.close();
                }
                if (outputStream != null) {
                    outputStream.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        String remotePath = soDirectory.getZipPath();
        boolean verifyLength = false;
        if (!TextUtils.isEmpty(remotePath)) {
            try {
                // If the zip check fails or throws, the temp config is removed and the unzip
                // directory is emptied by the final clearDirectory.
                verifyLength = ZipValidator.check(new File(remotePath));
            } catch (Throwable t) {
                verifyLength = false;
            }
        }

        String soPath;
        // soPath picks the directory cleared at the end: the unzip directory when the zip check
        // fails, the download directory after an md5 failure.
        if (!verifyLength) {
            SoInfoStore.remove(context, "SO_TEMP_INFO_ENTITY_KEY");
            soPath = soDirectory.getUnzipDir();
        } else {
            String soName = soDirectory.getZipPath();
            String unZipDirPath = soDirectory.getUnzipDir();
            if (ValueHelper.fileExists(soName)) {

                // 把 zip 中的 so 文件解压到解压目录

                byte[] data = new byte[1024];
                try {
                    // Only entries whose names end in .so are written, each under its local file
                    // name and only when isInsideDir places it inside the unzip directory; an
                    // existing file is deleted first and parent directories are created.
                    FileInputStream fInpS = new FileInputStream(soName);
                    ZipInputStream zipInput = new ZipInputStream(fInpS);
                    while (true) {
                        ZipEntry zipEntry = zipInput.getNextEntry();
                        if (zipEntry == null) {
                            break;
                        }
                        String name = zipEntry.getName();
                        if (name != null && name.endsWith(".so")) {
                            String decodeName = SoDirectory.getLocalFileName(context, name);
                            File saveFile = new File(unZipDirPath + File.separator + decodeName);
                            if (isInsideDir(new File(unZipDirPath + File.separator), saveFile)) {
                                SoDirectory.deleteExisting(saveFile);
                                new File(saveFile.getParent()).mkdirs();
                                FileOutputStream fOuS = new FileOutputStream(saveFile);
                                int count;
                                // read on a ZipInputStream stops at the end of the current entry,
                                // so this loop writes exactly one entry's bytes.
                                while ((count = zipInput.read(data)) > 0) {
                                    fOuS.write(data, 0, count);
                                }
                                fOuS.close();
                            }
                        }
                        zipInput.closeEntry();
                    }
                    zipInput.closeEntry();
                    zipInput.close();
                    fInpS.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            // 校验解压后每个 so 文件的 md5
            String path = soDirectory.getUnzipDir();
            // updateState becomes true only if every temp entry has a file name and md5 and its
            // file in the unzip directory passes checkMd5; an empty list passes, while an empty
            // unzip path or a null list leaves it false.
            label_label01800: {
                if (!TextUtils.isEmpty(path)) {
                    List<SoFileInfo> fileInfoList = tempInfo.files;
                    if (fileInfoList != null) {
                        for (SoFileInfo info : fileInfoList) {
                            String soId = info.fileName;
                            String improperPath = info.md5;
                            if (!TextUtils.isEmpty(soId) && !TextUtils.isEmpty(improperPath)) {
                                String paths = new StringBuilder(path).append(File.separator).append(SoDirectory.getLocalFileName(context, soId)).toString();
                                if (SoDirectory.checkMd5(improperPath, paths)) {
                                    continue;
                                }
                            }
                            updateState = false;
                            break label_label01800;
                        }
                        updateState = true;
                    }
                }
            }
            if (updateState) {
                SoInfoEntity prevInfo = SoInfoStore.getSoInfo(context);
                List<SoFileInfo> updateFileInfo = new ArrayList<>();
                List<SoFileInfo> keepFileInfo = new ArrayList<>();
                // With no stored config the old list is empty, so no entry is marked for
                // replacement and prevInfo is never dereferenced below.
                List<SoFileInfo> oldFileInfo = prevInfo != null ? prevInfo.getFiles() : new ArrayList<SoFileInfo>();
                List<SoFileInfo> newFileInfo = tempInfo.getFiles();
                // 新旧配置中文件名相同的 so 所在的分组
                Set<String> oldFileNames = new HashSet<>();
                // Groups are replaced as a whole: with old entries a.so and b.so in g1 and c.so in
                // g2, and a temp config holding only a.so, g1 is marked, so a.so and b.so are
                // dropped and their local files deleted, while c.so is appended to the temp config
                // and kept.
                for (int i = 0; i < oldFileInfo.size(); i++) {
                    SoFileInfo oldInfo = oldFileInfo.get(i);
                    for (int j = 0; j < newFileInfo.size(); j++) {
                        SoFileInfo newInfo = newFileInfo.get(j);
                        if (newInfo.fileName.equals(oldInfo.fileName)) {
                            oldFileNames.add(oldInfo.group);
                        }
                    }
                }
                for (int i = 0; i < oldFileInfo.size(); i++) {
                    if (oldFileNames.contains(oldFileInfo.get(i).group)) {
                        updateFileInfo.add(oldFileInfo.get(i));
                    } else {
                        keepFileInfo.add(oldFileInfo.get(i));
                    }
                }

                // 未更新的分组保留到新配置中
                tempInfo.getFiles().addAll(keepFileInfo);
                for (int i = 0; i < updateFileInfo.size(); i++) {
                    SoFileInfo fInf = updateFileInfo.get(i);
                    prevInfo.getFiles().remove(fInf);
                    String unPath = soDirectory.getSoDir() + File.separator + SoDirectory.getLocalFileName(context, fInf.fileName);
                    SoDirectory.deleteFile(unPath);
                }
                boolean copyFailed = false;
                // Each entry of the merged config, kept ones included, is copied from the unzip
                // directory only when a file for it exists there; otherwise its current local copy
                // is left as it is.
                for (int i = 0; i < tempInfo.getFiles().size(); i++) {
                    SoFileInfo fileInfo = tempInfo.getFiles().get(i);
                    String soId = fileInfo.fileName;
                    // 解压目录中的文件
                    String copyPath = soDirectory.getUnzipDir() + File.separator + SoDirectory.getLocalFileName(context, soId);
                    // 本地 so 目录中的文件
                    String unZipPath = soDirectory.getSoDir() + File.separator + SoDirectory.getLocalFileName(context, soId);
                    // 拷贝文件
                    if (ValueHelper.fileExists(copyPath)) {
                        InputStream inputStream = null;
                        OutputStream outputStream = null;
                        try {
                            File sofile = new File(copyPath);
                            File targetFile = new File(unZipPath);
                            SoDirectory.prepareFile(targetFile.getAbsolutePath());
                            inputStream = new FileInputStream(sofile);
                            outputStream = new FileOutputStream(targetFile);
                            byte[] buffer = new byte[1024];
                            int length = 0;
                            while ((length = inputStream.read(buffer)) > 0) {
                                outputStream.write(buffer, 0, length);
                            }
                            outputStream.flush();
                        } catch (Throwable t) {
                            copyFailed = true;
                        }
                        try {
                            if (inputStream != null) {
                                inputStream.close();
                            }
                            if (outputStream != null) {
                                outputStream.close();
                            }
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }

                // After a copy error the method returns without saving the config, leaving the
                // temp config, the unzip directory and the download in place.
                if (copyFailed) {
                    return;
                }
                // 保存配置
                SoInfoStore.saveInfo(context, tempInfo);
                SoInfoStore.remove(context, "SO_TEMP_INFO_ENTITY_KEY");
                // 删除解压目录
                SoDirectory.clearDirectory(soDirectory.getUnzipDir());
                // 删除下载文件
                SoDirectory.deleteFile(soDirectory.getDownloadPath(tempInfo.sdkName));
                return;
            }
            // When any md5 check fails, the unzip directory and the download directory
            // are deleted.
            SoInfoStore.remove(context, "SO_TEMP_INFO_ENTITY_KEY");
            SoDirectory.clearDirectory(soDirectory.getUnzipDir());
            soPath = soDirectory.getDownloadDir(tempInfo.sdkName);
        }
        // Clears the directory chosen above; the success path has already returned and never
        // reaches this line.
        SoDirectory.clearDirectory(soPath);
    }
}
