/*
 * Runs a background upload of all pending business data, one category after another, and repeats
 * the upload while new requests keep arriving. All state is static and shared. start records the
 * request time and submits an UploadTask to the single-thread executor only when
 * AppConfig.portFetched, used as a running flag, is false. The task loops while the last upload
 * began before the latest request, calling uploadAll each pass. uploadAll checks paused and
 * stopped between steps, and the finally block clears the flag and notifies the callback. stop
 * sets stopped and polls that flag for a bounded time.
 */
package app.sales.query;

import app.config.AppConfig;
import app.config.UserSession;
import app.util2.DateUtils;
import app.util2.UiHelper;

import com.ixrilor.fenxiao.application.CurrentApplication;

import java.util.Date;

/**
 * 业务同步管理器
 *
 */
public final class SyncManager {
    /**
     * Both times start far in the past and equal, so no pass runs until start sets syncStartTime
     * to the current time.
     */
    public static Date syncStartTime = DateUtils.parseDate("1900-01-01");
    public static Date lastUploadTime = DateUtils.parseDate("1900-01-01");
    /**
     * Ends the repeat loop and skips the remaining upload steps; start resets it only when it
     * submits a new task.
     */
    public static boolean stopped = false;
    /**
     * Checked when the task begins and between upload steps; it does not end the outer loop by
     * itself.
     */
    public static boolean paused = false;
    public static SyncCallback callback = null;
    /**
     * Needed because UploadTask is an inner class and must be created from an enclosing instance.
     */
    public static SyncManager instance = null;

    /**
     * 启动上传
     */
    public static void start() {
        // 创建上传对象
        if (instance == null) instance = new SyncManager();

        // Updated on every call, even while an upload is running, so the running task sees a newer
        // request and performs another pass.
        syncStartTime = DateUtils.now();

        // 从未启动自动上传则启动，否则什么都不做
        if (!AppConfig.portFetched) {
            stopped = false;
            AppConfig.portFetched = true;
            // The flag is set before the task is submitted, so a second start made before the task
            // begins does not submit another one.
            CurrentApplication.singleThreadExecutor.execute(instance.new UploadTask());
        }
    }

    /**
     * 停止上传（终止），最多等待约5秒
     */
    public static void stop() {
        stopped = true;
        int i = 0;
        // Exits as soon as the task's finally block clears the flag, or after the eleventh 500 ms
        // sleep (about 5.5 s); an interrupted sleep does not count toward that limit.
        while (AppConfig.portFetched) {
            try {
                Thread.sleep(500);
                if (++i <= 10) continue;
                break;
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 上传任务
     */
    public class UploadTask implements Runnable {
        @Override
        public void run() {
            // Runs only when both UserSession fields are non-null. The loop repeats while
            // lastUploadTime is earlier than syncStartTime; for example, with a pass starting at
            // t=100 and a start() call at t=105, lastUploadTime becomes 100, which is less than
            // 105, so another pass runs.
            try {
                // 在用户未注销时才执行上传
                if (UserSession.lastErrorMessage != null && UserSession.lastSaveResult != null) {
                    // 暂停上传
                    if (paused) return;

                    // 如果期间又请求过上传，则再上传一遍
                    while (lastUploadTime.compareTo(syncStartTime) < 0 && !stopped) {
                        // The time is taken before uploading, so any request made during this pass
                        // is later than it and triggers another pass.
                        Date nowTime = DateUtils.now();
                        uploadAll();
                        lastUploadTime = nowTime;
                        if (stopped) break;
                    }
                    // Runs after the loop even when stopped ended it early, as long as no
                    // exception was thrown.
                    SalesQueries.clearDeletedFlags();
                }
            } catch (Exception ex) {
                // 自动上传出现异常,需把异常信息记入日志
                String errorMsg = UserSession.lastErrorMessage + "于" + new Date() + "自动上传数据异常,异常信息：" + ex.toString();
                SalesQueries.writeLog("自动上传异常", errorMsg);
            } finally {
                // Always clears the running flag, whether the run completed normally or failed, so
                // stop() can return and a later start() can submit again.
                AppConfig.portFetched = false;
                // Copied into a local variable so the null check and the call use the same
                // reference, even if the field is changed in the meantime.
                SyncCallback callback = SyncManager.callback;
                if (callback != null) {
                    callback.onFinished();
                }
            }
        }

        /**
         * Each step logs its error and shows a notification. The first three steps also return on
         * error and skip every later step; from the signature step on, an error skips only that
         * step.
         */
        public final void uploadAll() {

            try {
                //上传新增客户档案
                SalesQueries.uploadCustomerArchives();
            } catch (Exception ex) {
                //上传新增客户档案出错记入系统日志
                SalesQueries.writeLog("上传新增客户档案出错", ex.toString());
                UiHelper.sendNotification("新增客户", ex.getMessage());
                // Returning here skips every later step, including orders, for this pass.
                return;
            }

            // 暂停上传
            if (paused || stopped) return;

            try {
                //上传订还货数据
                SalesQueries.uploadDeliveryOrders(false);
            } catch (Exception ex) {
                //上传订还货数据出错记入系统日志
                SalesQueries.writeLog("上传订还货数据出错", ex.toString());
                UiHelper.sendNotification("上传订还货", ex.getMessage());
                return;
            }

            // 暂停上传
            if (paused || stopped) return;

            try {
                //上传订单数据
                SalesQueries.uploadOrders(false);
            } catch (Exception ex) {
                //上传订单数据出错记入系统日志
                SalesQueries.writeLog("上传订单数据出错", ex.toString());
                UiHelper.sendNotification("上传订单", ex.getMessage());
                return;
            }

            // 暂停上传
            if (paused || stopped) return;

            try {
                //上传电子签名数据
                SalesQueries.uploadDzqmtp();
            } catch (Exception ex) {
                //上传电子签名数据出错记入系统日志
                SalesQueries.writeLog("上传电子签名数据出错", ex.toString());
                // No return here, so the remaining steps still run after this failure.
                UiHelper.sendNotification("电子签名", ex.getMessage());
            }

            // 暂停上传
            if (paused || stopped) return;

            try {
                //上传销售出库数据
                SalesQueries.processStockDocuments();
            } catch (Exception ex) {
                //上传销售出库数据出错记入系统日志
                SalesQueries.writeLog("上传销售出库数据出错", ex.toString());
                UiHelper.sendNotification("销售出库", ex.getMessage());
            }

            // 暂停上传
            if (paused || stopped) return;

            try {
                //上传库存盘点数据
                SalesQueries.uploadStockChecks(false);
            } catch (Exception ex) {
                //上传库存盘点数据出错记入系统日志
                SalesQueries.writeLog("上传库存盘点数据出错", ex.toString());
                UiHelper.sendNotification("库存盘点", ex.getMessage());
            }

            // 暂停上传
            if (paused || stopped) return;

            try {
                //上传客户盘点数据
                SalesQueries.uploadCustomerCheckRecords(false);
            } catch (Exception ex) {
                //上传客户盘点数据出错记入系统日志
                SalesQueries.writeLog("上传客户盘点数据出错", ex.toString());
                UiHelper.sendNotification("客户盘点", ex.getMessage());
            }

            // 暂停上传
            if (paused || stopped) return;

            try {
                //上传收付款数据
                SalesQueries.uploadDeletedReceipts(false);
            } catch (Exception ex) {
                //上传收付款数据出错记入系统日志
                SalesQueries.writeLog("上传收付款数据出错", ex.toString());
                UiHelper.sendNotification("收付款", ex.getMessage());
            }

            // 暂停上传
            if (paused || stopped) return;

            try {
                //上传收付款数据
                SalesQueries.uploadCollectionRecords(false);
            } catch (Exception ex) {
                //上传收付款数据出错记入系统日志
                SalesQueries.writeLog("上传收付款数据出错", ex.toString());
                UiHelper.sendNotification("收付款", ex.getMessage());
            }

            // 暂停上传
            if (paused || stopped) return;

            try {
                //上传考勤数据
                SalesQueries.uploadAttendance();
            } catch (Exception ex) {
                //上传考勤数据出错记入系统日志
                SalesQueries.writeLog("上传考勤数据出错", ex.toString());
                UiHelper.sendNotification("考勤", ex.getMessage());
            }

            // 暂停上传
            if (paused || stopped) return;

            try {
                //上传拜访数据
                SalesQueries.syncPendingOrders(true);
            } catch (Exception ex) {
                //上传拜访数据出错记入系统日志
                SalesQueries.writeLog("上传拜访数据出错", ex.toString());
                UiHelper.sendNotification("拜访", ex.getMessage());
            }

            // 暂停上传
            if (paused || stopped) return;

            try {
                //上传陈列数据
                SalesQueries.uploadClxy();
            } catch (Exception ex) {
                //上传陈列数据出错记入系统日志
                SalesQueries.writeLog("上传陈列数据出错", ex.toString());
                UiHelper.sendNotification("陈列", ex.getMessage());
            }

            // 暂停上传
            if (paused || stopped) return;

            try {
                //上传协议检查数据
                SalesQueries.uploadXyjc();
            } catch (Exception ex) {
                //上传协议检查数据出错记入系统日志
                SalesQueries.writeLog("上传协议检查数据出错", ex.toString());
                UiHelper.sendNotification("协议检查", ex.getMessage());
            }

            // 暂停上传
            if (paused || stopped) return;

            try {
                //上传协议返还执行记录
                SalesQueries.uploadFhjhzxRecords(true);
            } catch (Exception ex) {
                //上传协议返还执行记录出错记入系统日志
                SalesQueries.writeLog("上传协议返还执行记录出错", ex.toString());
                UiHelper.sendNotification("协议返还记录", ex.getMessage());
            }

            // 暂停上传
            if (paused || stopped) return;

            try {
                //上传单据内容(小票)
                SalesQueries.uploadDocumentContents(true);
            } catch (Exception ex) {
                //上传单据内容(小票)出错记入系统日志
                SalesQueries.writeLog("上传单据内容（小票）出错", ex.toString());
                UiHelper.sendNotification("单据内容（小票）", ex.getMessage());
            }

            // 暂停上传
            if (paused || stopped) return;

            try {
                //上传票证通单号
                SalesQueries.uploadPztdhRecords(true);
            } catch (Exception ex) {
                //上传票证通单号出错记入系统日志
                SalesQueries.writeLog("上传票证通单号出错", ex.toString());
                UiHelper.sendNotification("票证通单号", ex.getMessage());
            }

            // 暂停上传
            if (paused || stopped) return;

            try {
                //上传定位数据
                SalesRepository.syncPendingPositions();
            } catch (Exception ex) {
                //上传定位数据出错记入系统日志
                SalesQueries.writeLog("上传定位数据出错", ex.toString());
                UiHelper.sendNotification("位置", ex.getMessage());
            }

            // 暂停上传
            if (paused || stopped) return;

            try {
                //上传Gps数据
                SalesQueries.uploadGpsData();
            } catch (Exception ex) {
                //上传Gps数据出错记入系统日志
                SalesQueries.writeLog("上传Gps数据出错", ex.toString());
                UiHelper.sendNotification("线路轨迹", ex.getMessage());
            }

            // 暂停上传
            if (paused || stopped) return;

            try {
                //上传日志数据
                SalesQueries.uploadSysLogs();
            } catch (Exception ex) {
                //上传日志数据出错记入系统日志
                SalesQueries.writeLog("上传日志数据出错", ex.toString());
                // Logs upload last, so errors written by the earlier steps in this pass are
                // included.
                UiHelper.sendNotification("日志", ex.getMessage());
            }
        }
    }

    /**
     * Called from the task's finally block on the executor thread, not the UI thread.
     */
    public interface SyncCallback {
        void onFinished();
    }
}
