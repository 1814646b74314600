/*
 * Reverses a locally stored sales order: submitRedFlush builds a copy whose item amounts are
 * negated, tries to upload it, and then, in one local transaction, records the link on the
 * original header and inserts the new order. Headers and items are read from XS_KHPDZB and
 * XS_KHPDCB by loadHeader and loadDetails and written by updateHeaderLocal and saveLocal. The
 * upload runs on the application thread pool with a four-second wait, and its outcome is kept in
 * each record's completed flag. buildOrder separately turns a server result set into an unsaved
 * order.
 */
package app.sales.query;

import android.content.ContentValues;
import android.database.Cursor;

import com.ixrilor.fenxiao.application.CurrentApplication;

import app.net.Settings2;
import app.data.ResultSet;
import app.data.Row;
import app.data.Table;
import app.sales.SalesOrder2;
import app.sales.SalesOrderItem;
import app.util.bind.ValueHelper;
import app.util2.ConvertUtils;
import app.util2.DateUtils;
import app.util2.DbUtils;
import app.util2.DesUtils;
import app.util2.GuidHelper;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

public class RedFlushOrder {
    //region 加载数据
    /**
     * 终端红冲
     *
     * @param id 需要红冲的订单标识符
     * @return 2=红冲单已保存；-1=本地保存失败；其他为订单当前的状态值
     */
    public int submitRedFlush(UUID id) {

        // Statuses 0 and 1 are returned as they are and nothing is changed; any other status
        // starts the reversal.
        int status = SalesQueries.getCheckStatus(id);
        if (status != 0 && status != 1) {

            // The original's creatorId, stored as HCDID, is set to its own id, and
            // updateHeaderLocal later writes that and its remark back.
            SalesOrder2 originOrder = this.loadHeader(id);
            originOrder.creatorId = originOrder.id;

            UUID id2 = GuidHelper.generateGuidNow();
            // Loading the same row again gives the reversal header the original's customer,
            // warehouse, salesman and operator; it then gets a new id, the current time, its own
            // remark and a creatorId pointing at the original.
            SalesOrder2 redOrder = this.loadHeader(id);
            redOrder.id = id2;
            redOrder.orderDate = DateUtils.now();
            redOrder.remark = "终端红冲(红冲单)";
            redOrder.creatorId = originOrder.id;
            redOrder.completed = false;
            List<SalesOrderItem> details = this.loadDetails(id);

            //region 修改明细为负值
            Date now = DateUtils.now();
            // Each item gets a new id generated from now plus i2 milliseconds, so the first uses
            // now+1 ms and the second now+2 ms, and is moved to the new header through unitId.
            int i2 = 1;
            for (SalesOrderItem detail : details) {
                detail.id = GuidHelper.generateGuidAt(DateUtils.addMillis(now, i2));
                detail.unitId = id2;

                // Quantity, amount, discount and tax are negated while price stays positive, so an
                // item of 5 at 2.00 worth 10.00 becomes -5 at 2.00 worth -10.00.
                detail.quantity = detail.quantity.negate();
                detail.totalAmount = detail.totalAmount.negate();

                detail.discount = detail.discount.negate();
                detail.tax = detail.tax.negate();

                detail.completed = false;
                i2++;
            }
            //endregion
            redOrder.items = details;
            // A failed upload does not stop the local save; the reversal is stored with completed
            // false on the header and on every item.
            boolean isSuccess = this.uploadOrder(redOrder);
            if (isSuccess) {
                for (SalesOrderItem detail : details) {
                    detail.completed = true;
                }
                redOrder.completed = true;
            }
            try {
                // The header update and the reversal insert commit together; an exception rolls
                // back and yields -1.
                DbUtils.beginTransaction2();
                this.updateHeaderLocal(originOrder);
                this.saveLocal(redOrder);
                DbUtils.commitTransaction();
                return 2;
            }
            catch (Exception e) {
                DbUtils.rollbackTransaction();
                return -1;
            }
        } else {
            return status;
        }
    }

    /**
     * Reads every item row whose ZBID matches the header id; no rows gives an empty list. SFSC
     * becomes completed, which submitRedFlush uses as the uploaded flag.
     */
    public List<SalesOrderItem> loadDetails(UUID zbid) {
        Cursor c = DbUtils.rawQueryWithArgs(
                "SELECT [ID], [ZBID], [CPID], [SCRQ], [SL], [DJ], [JE], [ZTSL], [CLMSL], [PDLX], [CZRID], [CZRQ], [BZ], [SFSC]\n" +
                        "FROM [XS_KHPDCB] where zbid = ?", new String[]{zbid.toString()});

        List<SalesOrderItem> list = new ArrayList<>();
        while (c.moveToNext()) {
            SalesOrderItem cb = new SalesOrderItem();
            cb.id = ValueHelper.readCursorUuid(c, "ID");
            cb.unitId = ValueHelper.readCursorUuid(c, "ZBID");
            cb.productId = ValueHelper.readCursorUuid(c, "CPID");
            cb.createdDate = ValueHelper.readCursorDate(c, "SCRQ");
            cb.quantity = ValueHelper.readCursorDecimal(c, "SL");
            cb.price = ValueHelper.readCursorDecimal(c, "DJ");
            cb.totalAmount = ValueHelper.readCursorDecimal(c, "JE");
            cb.discount = ValueHelper.readCursorDecimal(c, "ZTSL");
            cb.tax = ValueHelper.readCursorDecimal(c, "CLMSL");
            cb.status = ValueHelper.readCursorInt(c, "PDLX");
            cb.warehouseId = ValueHelper.readCursorUuid(c, "CZRID");
            cb.deliveryDate = ValueHelper.readCursorDate(c, "CZRQ");
            cb.remark = c.getString(c.getColumnIndex("BZ"));
            cb.completed = ValueHelper.readCursorBoolean(c, "SFSC");
            list.add(cb);
        }
        c.close();
        return list;
    }

    /**
     * Only the first matching row is read; when none matches, an empty SalesOrder2 with unset
     * fields is returned instead of null.
     */
    public SalesOrder2 loadHeader(UUID id) {
        Cursor c = DbUtils.rawQueryWithArgs(
                "SELECT [ID],[YWYID],[CKID],[XLID],[KHID],[RQ],[BZ],[SFSC],[HCDID]\n" +
                        "FROM [XS_KHPDZB] where id = ?", new String[]{id.toString()});
        SalesOrder2 m = new SalesOrder2();
        if (c.moveToNext()) {
            m.id = ValueHelper.readCursorUuid(c, "ID");
            m.salesmanId = ValueHelper.readCursorUuid(c, "YWYID");
            m.warehouseId = ValueHelper.readCursorUuid(c, "CKID");
            m.operatorId = ValueHelper.readCursorUuid(c, "XLID");
            m.customerId = ValueHelper.readCursorUuid(c, "KHID");
            m.orderDate = ValueHelper.readCursorDate(c, "RQ");
            m.remark = c.getString(c.getColumnIndex("BZ"));
            m.completed = ValueHelper.readCursorBoolean(c, "SFSC");
            // HCDID is read into creatorId, the field submitRedFlush uses for the reversal link.
            m.creatorId = ValueHelper.readCursorUuid(c, "HCDID");
        }
        c.close();
        return m;
    }
    //endregion

    //region 保存数据
    public boolean uploadOrder(final SalesOrder2 info) {
        Callable<Settings2> call = new Callable<Settings2>() {
            @Override
            public Settings2 call() {
                com.google.gson.JsonObject jobj = info.toJson();
                String des = DesUtils.encrypt(jobj.toString(), DesUtils.KEY);

                String method = "api_XSDD_saveKHPD";
                String param = des;

                return ValueHelper.requestApi(method, param);
            }
        };
        Future<Settings2> task = CurrentApplication.threadPool.submit(call);
        try {
            // A timeout only ends the wait; the submitted task is not cancelled and keeps running
            // in the pool.
            Settings2 rs = task.get(4, TimeUnit.SECONDS);
            if (rs.code == 0) {
                return true;
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Updates only HCDID and the remark of the row with the order's id; creatorId must be
     * non-null.
     */
    public final void updateHeaderLocal(SalesOrder2 od) {
        ContentValues cv = new ContentValues();
        cv.put("HCDID", od.creatorId.toString());
        cv.put("bz", od.remark);

        String where = " id = ?";
        DbUtils.update2("XS_KHPDZB", cv, where, new String[]{od.id.toString()});
    }

    /**
     * 根据结果集构建单据及其明细（不保存）。
     *
     * @return 构建好的单据
     */
    public static SalesOrder2 buildOrder(UUID id,
                                         UUID khId,
                                         UUID bmId,
                                         UUID ywyId,
                                         UUID czrId,
                                         String remark,
                                         ResultSet rs,
                                         UUID xlid) {
        // Asterisks are removed from the remark, which must be non-null.
        remark = remark.replaceAll("[*]", "");

        SalesOrder2 m = new SalesOrder2();
        m.id = id;
        m.id = id;
        m.warehouseId = bmId;
        m.salesmanId = ywyId;
        m.customerId = khId;
        m.orderDate = DateUtils.now();
        m.remark = remark;
        m.operatorId = xlid;
        int rowIndex = 0;
        for (Table t : rs.tables) {
            for (Row r : t.rows) {
                SalesOrderItem cb = new SalesOrderItem();
                // rowIndex counts rows across all tables, so item ids are generated from now plus
                // 0, 10, 20 ... seconds in row order.
                cb.id = GuidHelper.generateGuidAt(DateUtils.addSeconds(DateUtils.now(), rowIndex * 10));
                cb.unitId = id;
                cb.productId = r.getUuid(r.getTable().getFieldIndex("ProductID"));
                cb.createdDate = r.getDate(r.getTable().getFieldIndex("ProduceDate"));
                cb.quantity = r.getDecimal(r.getTable().getFieldIndex("Quantity"), -1);
                cb.price = r.getDecimal(r.getTable().getFieldIndex("Price"), -1);
                // The amount is recomputed as quantity times price rounded half-up to two places,
                // for example 3 × 1.255 = 3.765 gives 3.77.
                cb.totalAmount = r.getDecimal(r.getTable().getFieldIndex("Quantity"), -1).multiply(r.getDecimal(r.getTable().getFieldIndex("Price"), -1)).setScale(2, BigDecimal.ROUND_HALF_UP);
                cb.discount = r.getDecimal(r.getTable().getFieldIndex("PdZt"), -1);
                cb.tax = r.getDecimal(r.getTable().getFieldIndex("PdClm"), -1);
                cb.status = r.getInt(r.getTable().getFieldIndex("PDLX"));
                cb.warehouseId = czrId;
                cb.deliveryDate = DateUtils.now();
                cb.remark = r.getString(r.getTable().getFieldIndex("bz"));
                m.items.add(cb);
                rowIndex++;
            }
        }
        return m;
    }

    /**
     * Inserts every item into xs_khpdcb and then the header into xs_khpdzb in one transaction,
     * rolling back and rethrowing on any exception. Decimals are stored with toPlainString, so
     * 1E+2 is written as 100; ids, creatorId included, and decimals must be non-null.
     */
    public void saveLocal(SalesOrder2 m) {
        try {
            DbUtils.beginTransaction2();
            int rowIndex = 0;
            for (SalesOrderItem cb : m.items) {
                ContentValues cv = new ContentValues();
                cv.put("ID", cb.id.toString());
                // ZBID comes from the header id rather than each item's unitId, so items always
                // attach to the order being saved.
                cv.put("ZBID", m.id.toString());
                cv.put("cpid", cb.productId.toString());
                // The production date is stored as a date only, while czrq and the header's rq are
                // stored with the time.
                cv.put("scrq", DateUtils.formatDate(cb.createdDate));
                cv.put("sl", cb.quantity.toPlainString());
                cv.put("dj", cb.price.toPlainString());
                cv.put("je", cb.totalAmount.toPlainString());
                cv.put("ztsl", cb.discount.toPlainString());
                cv.put("clmsl", cb.tax.toPlainString());
                cv.put("pdlx", cb.status);
                cv.put("czrid", cb.warehouseId.toString());
                cv.put("czrq", DateUtils.formatDateTime(cb.deliveryDate));
                cv.put("bz", cb.remark);
                cv.put("sfsc", ConvertUtils.boolToString(cb.completed));
                DbUtils.insert("xs_khpdcb", cv);
                rowIndex++;
            }
            ContentValues cv = new ContentValues();
            cv.put("ID", m.id.toString());
            cv.put("khid", m.customerId.toString());
            cv.put("ckid", m.warehouseId.toString());
            cv.put("ywyid", m.salesmanId.toString());
            cv.put("rq", DateUtils.formatDateTime(m.orderDate));
            cv.put("bz", m.remark);
            cv.put("XLID", m.operatorId.toString());
            cv.put("sfsc", ConvertUtils.boolToString(m.completed));
            cv.put("hcdid", m.creatorId.toString());
            DbUtils.insert("xs_khpdzb", cv);
            DbUtils.commitTransaction();
        }
        catch (Exception e) {
            DbUtils.rollbackTransaction();
            throw e;
        }
    }
    //endregion
}
