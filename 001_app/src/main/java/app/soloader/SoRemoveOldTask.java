/*
 * Deletes from the local so directory every library in the same group as the named one, and
 * rewrites the stored config without that group. The config is reloaded into the owner's
 * currentSoInfo, so the owner holds the trimmed list after the run.
 */
package app.soloader;

import android.content.Context;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * 移除与指定 so 同组的本地 so 文件，并从配置中去掉该组
 */
public final class SoRemoveOldTask implements Runnable {

    public SoLoader owner;
    public String soName;
    public Context context;

    public SoRemoveOldTask(SoLoader owner, String soName, Context context) {
        this.owner = owner;
        this.soName = soName;
        this.context = context;
    }

    @Override
    public final void run() {
        String normoName = SoLoader.toSoFileName(soName);

        owner.currentSoInfo = SoInfoStore.getSoInfo(context);
        SoFileInfo soFileInfo = owner.currentSoInfo.findFile(normoName);
        // 不存在直接跳过
        if (soFileInfo == null || !soFileInfo.isValid()) {
            return;
        }
        // 查找所有相同的group,删除本地so文件
        String group = soFileInfo.group;
        List<SoFileInfo> removeDir = new ArrayList<>();
        List<SoFileInfo> moveDir = new ArrayList<>();
        // Example: with a.so and b.so in group g1 and c.so in g2, removing a.so deletes both g1
        // files and saves a config holding only c.so.
        List<SoFileInfo> oldList = owner.currentSoInfo.getFiles();
        for (SoFileInfo file : oldList) {
            // Each member of the group is deleted by its own file name.
            if (file.group.equals(group)) {
                String path = owner.soDirectory.getSoDir()
                        + File.separator
                        + SoDirectory.getLocalFileName(context, file.fileName);
                SoDirectory.deleteFile(path);
            } else {
                // 把剩余的放入临时的list中
                moveDir.add(file);
            }
        }
        // 临时list的内容覆盖到配置中
        owner.currentSoInfo.files = moveDir;
        // 存储配置
        SoInfoStore.saveInfo(context, owner.currentSoInfo);
        for (SoFileInfo file : removeDir) {
            SoInfoStore.saveFile(context, file);
        }
    }
}
