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

        int status = SalesQueries.getCheckStatus(id);
        if (status != 0 && status != 1) {

            SalesOrder2 originOrder = this.loadHeader(id);
            originOrder.setCx_khpdzbid(originOrder.id);

            UUID id2 = GuidHelper.generateGuidNow();
            SalesOrder2 redOrder = this.loadHeader(id);
            redOrder.setId(id2);
            redOrder.setKprq(DateUtils.now());
            redOrder.setBz("终端红冲(红冲单)");
            redOrder.setCx_khpdzbid(originOrder.id);
            redOrder.setCzkid(false);
            List<SalesOrderItem> details = this.loadDetails(id);

            //region 修改明细为负值
            Date now = DateUtils.now();
            int i2 = 1;
            for (SalesOrderItem detail : details) {
                detail.setId(GuidHelper.generateGuidAt(DateUtils.addMillis(now, i2)));
                detail.setZbid(id2);

                detail.setSl(detail.getSl().negate());
                detail.setJe(detail.getJe().negate());

                detail.setZtsl(detail.getZtsl().negate());
                detail.setClmsl(detail.getClmsl().negate());

                detail.setSfsc(false);
                i2++;
            }
            //endregion
            redOrder.setList(details);
            boolean isSuccess = this.uploadOrder(redOrder);
            if (isSuccess) {
                for (SalesOrderItem detail : details) {
                    detail.setSfsc(true);
                }
                redOrder.setCzkid(true);
            }
            try {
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

    public List<SalesOrderItem> loadDetails(UUID zbid) {
        Cursor c = DbUtils.rawQueryWithArgs(
                "SELECT [ID], [ZBID], [CPID], [SCRQ], [SL], [DJ], [JE], [ZTSL], [CLMSL], [PDLX], [CZRID], [CZRQ], [BZ], [SFSC]\n" +
                        "FROM [XS_KHPDCB] where zbid = ?", new String[]{zbid.toString()});

        List<SalesOrderItem> list = new ArrayList<>();
        while (c.moveToNext()) {
            SalesOrderItem cb = new SalesOrderItem();
            cb.setId(ValueHelper.readCursorUuid(c, "ID"));
            cb.setZbid(ValueHelper.readCursorUuid(c, "ZBID"));
            cb.setCpid(ValueHelper.readCursorUuid(c, "CPID"));
            cb.setScrq(ValueHelper.readCursorDate(c, "SCRQ"));
            cb.setSl(ValueHelper.readCursorDecimal(c, "SL"));
            cb.setDj(ValueHelper.readCursorDecimal(c, "DJ"));
            cb.setJe(ValueHelper.readCursorDecimal(c, "JE"));
            cb.setZtsl(ValueHelper.readCursorDecimal(c, "ZTSL"));
            cb.setClmsl(ValueHelper.readCursorDecimal(c, "CLMSL"));
            cb.setPdlx(ValueHelper.readCursorInt(c, "PDLX"));
            cb.setCzrid(ValueHelper.readCursorUuid(c, "CZRID"));
            cb.setCzrq(ValueHelper.readCursorDate(c, "CZRQ"));
            cb.setBz(c.getString(c.getColumnIndex("BZ")));
            cb.setSfsc(ValueHelper.readCursorBoolean(c, "SFSC"));
            list.add(cb);
        }
        c.close();
        return list;
    }

    public SalesOrder2 loadHeader(UUID id) {
        Cursor c = DbUtils.rawQueryWithArgs(
                "SELECT [ID],[YWYID],[CKID],[XLID],[KHID],[RQ],[BZ],[SFSC],[HCDID]\n" +
                        "FROM [XS_KHPDZB] where id = ?", new String[]{id.toString()});
        SalesOrder2 m = new SalesOrder2();
        if (c.moveToNext()) {
            m.setId(ValueHelper.readCursorUuid(c, "ID"));
            m.setYwyId(ValueHelper.readCursorUuid(c, "YWYID"));
            m.setBmId(ValueHelper.readCursorUuid(c, "CKID"));
            m.setXlid(ValueHelper.readCursorUuid(c, "XLID"));
            m.setKhid(ValueHelper.readCursorUuid(c, "KHID"));
            m.setKprq(ValueHelper.readCursorDate(c, "RQ"));
            m.setBz(c.getString(c.getColumnIndex("BZ")));
            m.setCzkid(ValueHelper.readCursorBoolean(c, "SFSC"));
            m.setCx_khpdzbid(ValueHelper.readCursorUuid(c, "HCDID"));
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
                String des = DesUtils.encrypt(jobj.toString(), "YOUR_KEY");

                String method = "api_XSDD_saveKHPD";
                String param = des;

                return ValueHelper.createQuery(method, param);
            }
        };
        Future<Settings2> task = CurrentApplication.threadPool.submit(call);
        try {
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

    public final void updateHeaderLocal(SalesOrder2 od) {
        ContentValues cv = new ContentValues();
        cv.put("HCDID", od.getCx_khpdzbid().toString());
        cv.put("bz", od.getBz());

        String where = " id = ?";
        DbUtils.update2("XS_KHPDZB", cv, where, new String[]{od.getId().toString()});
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
        remark = remark.replaceAll("[*]", "");

        SalesOrder2 m = new SalesOrder2();
        m.setId(id);
        m.setId(id);
        m.setBmId(bmId);
        m.setYwyId(ywyId);
        m.setKhid(khId);
        m.setKprq(DateUtils.now());
        m.setBz(remark);
        m.setXlid(xlid);
        int rowIndex = 0;
        for (Table t : rs.tables) {
            for (Row r : t.rows) {
                SalesOrderItem cb = new SalesOrderItem();
                cb.setId(GuidHelper.generateGuidAt(DateUtils.addSeconds(DateUtils.now(), rowIndex * 10)));
                cb.setZbid(id);
                cb.setCpid(r.getUuid(r.getTable().getFieldIndex("ProductID")));
                cb.setScrq(r.getDate(r.getTable().getFieldIndex("ProduceDate")));
                cb.setSl(r.getDecimal(r.getTable().getFieldIndex("Quantity"), -1));
                cb.setDj(r.getDecimal(r.getTable().getFieldIndex("Price"), -1));
                cb.setJe(r.getDecimal(r.getTable().getFieldIndex("Quantity"), -1).multiply(r.getDecimal(r.getTable().getFieldIndex("Price"), -1)).setScale(2, BigDecimal.ROUND_HALF_UP));
                cb.setZtsl(r.getDecimal(r.getTable().getFieldIndex("PdZt"), -1));
                cb.setClmsl(r.getDecimal(r.getTable().getFieldIndex("PdClm"), -1));
                cb.setPdlx(r.getInt(r.getTable().getFieldIndex("PDLX")));
                cb.setCzrid(czrId);
                cb.setCzrq(DateUtils.now());
                cb.setBz(r.getString(r.getTable().getFieldIndex("bz")));
                m.getList().add(cb);
                rowIndex++;
            }
        }
        return m;
    }

    public void saveLocal(SalesOrder2 m) {
        try {
            DbUtils.beginTransaction2();
            int rowIndex = 0;
            for (SalesOrderItem cb : m.getList()) {
                ContentValues cv = new ContentValues();
                cv.put("ID", GuidHelper.generateGuidAt(DateUtils.addSeconds(DateUtils.now(), rowIndex * 10)).toString());
                cv.put("ZBID", m.getId().toString());
                cv.put("cpid", cb.getCpid().toString());
                cv.put("scrq", DateUtils.formatDate(cb.getScrq()));
                cv.put("sl", cb.getSl().toPlainString());
                cv.put("dj", cb.getDj().toPlainString());
                cv.put("je", cb.getJe().toPlainString());
                cv.put("ztsl", cb.getZtsl().toPlainString());
                cv.put("clmsl", cb.getClmsl().toPlainString());
                cv.put("pdlx", cb.getPdlx());
                cv.put("czrid", cb.getCzrid().toString());
                cv.put("czrq", DateUtils.formatDateTime(cb.getCzrq()));
                cv.put("bz", cb.getBz());
                cv.put("sfsc", ConvertUtils.boolToString(cb.getSfsc()));
                DbUtils.insert("xs_khpdcb", cv);
                rowIndex++;
            }
            ContentValues cv = new ContentValues();
            cv.put("ID", m.getId().toString());
            cv.put("khid", m.getKhid().toString());
            cv.put("ckid", m.getBmId().toString());
            cv.put("ywyid", m.getYwyId().toString());
            cv.put("rq", DateUtils.formatDateTime(m.getKprq()));
            cv.put("bz", m.getBz());
            cv.put("XLID", m.getXlid().toString());
            cv.put("sfsc", ConvertUtils.boolToString(m.getCzkid()));
            cv.put("hcdid", m.getCx_khpdzbid().toString());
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
