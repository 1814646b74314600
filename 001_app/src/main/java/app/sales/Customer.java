/*
 * Loads a customer from the local database and answers per-customer questions about it. findById
 * builds an instance from one xs_khda row, and the instance getters then run further queries keyed
 * by id. isVerified, getParent and getStocks keep their answers in public fields so repeat calls
 * can skip the work. searchCustomers works on a whole result table instead, returning matching
 * rows with each row's latest visit time filled in for the current salesman.
 */
package app.sales;

import android.database.Cursor;

import app.config.AppConfig;
import app.config.BillType;
import app.config.UserSession;
import app.data.Row;
import app.data.Table;
import app.sales.query.SalesQueries;
import app.util.bind.ValueHelper;
import app.util2.ConvertUtils;
import app.util2.DateUtils;
import app.util2.DbUtils;
import app.util2.GuidHelper;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class Customer
{
    public UUID getId() {
        return id;
    }

    /**
     * Null until set. getId, getStocks and both today totals call toString on it, so an instance
     * needs an id before those are used; findById always sets it.
     */
    public UUID id = null;//主键

    public boolean pztTaxFree = false;

    /*
     * 营业执照号
     * */
    public String businessLicense = "";

    public boolean specialFlag = false;

    /*
     * 客户名称
     * */
    public String name = "";

    public String code = "";

    /*
     * 详细地址
     * */
    public String address = "";

    /*
     * 联系人
     * */
    public String contact = "";

    /******************************************************************************
     * 客户编号
     */
    public String customerNo = "";

    /*
     * 客户类别
     * */
    public java.util.UUID categoryId = GuidHelper.emptyGuid();

    /*
     * 纬度、经度
     * */
    public BigDecimal aliLat, aliLng = aliLat = BigDecimal.ZERO;

    /*
     * 客户所属线路
     * */
    public List<EntityKey> stocks = new ArrayList<EntityKey>();

    /*
     *是否打印条形码；
     * */
    public boolean printBarcode = false;

    public int ownerState = -1;// -1 未判断，1 是，2 否

    /**
     * Resolves ownerState on the first call only, from UserSession.isDdwxsEnabled for this id, and
     * reuses it afterwards; set ownerState back to -1 to force a new check.
     */
    public boolean isVerified() {
        if (ownerState == -1) {
            if (UserSession.isDdwxsEnabled(getId())) ownerState = 1;
            else ownerState = 2;
        }
        return ownerState == 1;
    }

    /**
     * Asks SalesQueries for the root customer id, loads it with findById and caches the result in
     * parent; since findById never returns null, the lookup runs once per instance.
     */
    public Customer getParent() {
        if (parent == null)
        {
            java.util.UUID rootId = SalesQueries.getRootCustomerId(id);
            if (rootId.equals(id))
                parent = this;
            parent = Customer.findById(rootId);
        }
        return parent;
    }

    public Customer parent = null;// 缓存客户的根客户

    public String getPhotoUrl()
    {
        String photoUrl = "";

        Table attachment = SalesQueries.findAttachment(id, BillType.KHDM);

        if (attachment.getRowCount() > 0) {
            Row attach = attachment.getRow(0);
            if (attach.getString(attach.table.getFieldIndex("FileAddress")).isEmpty()) {
                photoUrl = "https://" + AppConfig.getServerUrlPart() + attach.getString(attach.table.getFieldIndex("WebUrl"));
            } else {
                photoUrl = attach.getString(attach.table.getFieldIndex("FileAddress"))
                        + attach.getString(attach.table.getFieldIndex("FileName"));
            }
        }
        return photoUrl;
    }

    /*
     * 客户线路
     * */
    public List<EntityKey> getStocks() {
        // The list is filled only while it is empty, so a customer with no live route (sfzf = '0')
        // queries again on every call. Each distinct xlid becomes an EntityKey holding just that
        // id.
        if (stocks.size() <= 0) {

            Cursor cursor = DbUtils.rawQueryWithArgs(
                    "select distinct xlid from xs_xldy\n"
                            + "where khid = ? \n"
                            + "and sfzf = '0'",
                    new String[]{getId().toString()});
            while (cursor.moveToNext()) {
                UUID xlid = ConvertUtils.toUuid(cursor.getString(0));
                EntityKey stock = new EntityKey();
                stock.id = xlid;
                Cursor stockCursor = DbUtils.rawQueryWithArgs(
                        "select id from xs_xlda  where id = ?",
                        new String[]{xlid.toString()});
                stockCursor.moveToNext();
                stockCursor.close();
                stocks.add(stock);
            }
            cursor.close();
        }
        return stocks;
    }

    /*
     * 获取今天回笼，取自[XS_PPKHYE]
     * */
    public BigDecimal getTodayReceivable() {
        // Matches rows by KHID and by an RQ equal to DateUtils.getTodayString(), so RQ must be
        // stored in that same string form.
        return DbUtils.queryDecimal(
                "SELECT SUM(JRYISK) FROM XS_PPKHYE  A WHERE KHID = ? AND RQ = ? ",
                new String[]{this.getId().toString(), DateUtils.getTodayString()});
    }

    /*
     * 获取今天应收，取自[XS_PPKHYE]
     * */
    public BigDecimal getTodaySales() {
        // Same match as getTodayReceivable, but sums JRYSK instead of JRYISK.
        return DbUtils.queryDecimal(
                "SELECT SUM(JRYSK) FROM XS_PPKHYE  A WHERE KHID = ? AND RQ = ? ",
                new String[]{this.getId().toString(), DateUtils.getTodayString()});
    }

    /**
     * Always returns a new Customer; with no matching row it carries only the given id and the
     * field defaults. Columns 0 to 10 are read by position, so the select list must keep its order
     * (dh goes into code). KHLBID and isPrintTmBarcode are read by name through ValueHelper.
     */
    public static Customer findById(UUID id) {
        Cursor cursor = DbUtils.rawQueryWithArgs(
                "select id, khmc, dh, xxdz, lxr, AliLng, AliLat, "
                        + "khbh, yyzzh, sfpztkh,SFSCYH, "
                        + "[KHLBID], "
                        + "isPrintTmBarcode "
                        + "from xs_khda "
                        + " where id = ? ", new String[]{id.toString()});
        Customer c = new Customer();
        c.id = id;
        if (cursor.moveToNext()) {
            c.id = ConvertUtils.toUuid(cursor.getString(0));
            c.name = cursor.getString(1);
            c.code = cursor.getString(2);
            c.address = cursor.getString(3);
            c.contact = cursor.getString(4);
            c.aliLng = ConvertUtils.toBigDecimalOrZero(cursor.getString(5));
            c.aliLat = ConvertUtils.toBigDecimalOrZero(cursor.getString(6));
            c.customerNo = cursor.getString(7);
            c.businessLicense = cursor.getString(8);
            c.pztTaxFree = ConvertUtils.toBoolean(cursor.getString(9));
            c.specialFlag = ConvertUtils.toBoolean(cursor.getString(10));

            c.categoryId  = ValueHelper.readCursorUuid(cursor, "KHLBID");

            c.printBarcode = ValueHelper.readCursorBoolean(cursor, "isPrintTmBarcode");

        }
        cursor.close();

        return c;
    }

    public static Table searchCustomers(String keyword)
    {
        // The keyword is wrapped as %keyword% for all five LIKE tests. The joins keep only
        // customers on at least one route where both customer and route have sfzf = '0', and
        // distinct drops the identical rows a customer on several routes would give. zhbfsj and
        // distance are constant placeholders, and COLLATE LOCALIZED is Android's locale-aware
        // sort.
        Table customers = DbUtils.queryHelper("select distinct a.id, a.khmc, a.dh, a.xxdz, a.lxr, \n" +
                        "a.AliLng, a.AliLat, a.khbh, a.yyzzh, a.sfpztkh, \n" +
                        "a.bfzq, '2000-01-01' zhbfsj, 999999.99 distance,\n" +
                        "a.khlbid, a.spkh\n" +
                        "from xs_khda a\n" +
                        "inner join xs_xldy b on b.khid = a.id\n" +
                        "inner join xs_xlda c on c.id = b.xlid\n" +
                        "where (a.khmc like ? \n" +
                        "or a.dh like ? \n" +
                        "or a.spkh like ? \n" +
                        "or a.xxdz like ? \n" +
                        "or a.zjm like ?)\n" +
                        "and a.sfzf = '0'\n" +
                        "and c.sfzf = '0'\n" +
                        "order by a.khmc COLLATE LOCALIZED asc",
                new String[]{ValueHelper.concatThree("%", keyword, "%"),
                        ValueHelper.concatThree("%", keyword, "%"),
                        ValueHelper.concatThree("%", keyword, "%"),
                        ValueHelper.concatThree("%", keyword, "%"),
                        ValueHelper.concatThree("%", keyword, "%")}).getTable(0);

        // Runs one extra query per row for the newest ddsj of this customer where the current
        // salesman is kqzbid or ywyid; rows without a visit keep the '2000-01-01' placeholder in
        // zhbfsj.
        for (Row row : customers.rows)
        {
            java.util.UUID id = row.getUuid(row.table.getFieldIndex("id"));
            java.util.Date lastService = DbUtils.queryDate(
                    "select ddsj from xs_ywykqcb\n" +
                            "where khid = ? \n" +
                            "and (kqzbid = ? or ywyid = ?)\n" +
                            "order by ddsj desc\n" +
                            "limit 0,1 ",
                    new String[]{id.toString(),
                            UserSession.salesmanGuid.toString(),
                            UserSession.salesmanGuid.toString()});
            if (lastService != null) {
                String lastDate = DateUtils.formatDateTime(lastService);
                row.values[row.table.getFieldIndex("zhbfsj")] = lastDate;
            }

        }

        return customers;

    }






}
