/*
 * Maps rows of the local XS_KC stock table to Settlement2 objects and writes them back. fromCursor
 * is the single row-to-object mapping, used by both finders. The finders only return rows whose rq
 * equals today's date. Updates rewrite just the quantity columns and their text companions.
 */
package app.sales.query;

import android.content.ContentValues;
import android.database.Cursor;

import app.sales.Settlement2;
import app.util.bind.ValueHelper;
import app.util2.ConvertUtils;
import app.util2.DateUtils;
import app.util2.DbUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;

public class StockDao {
    /**
     * The trailing space lets callers append a Where clause directly.
     */
    public String selectSql = "SELECT [ID],[GSID],[CKID],[CPID],[SCRQ],[KYKC],[XSKYKC],[ZRKC],[XSZRKC],[RKSL],[XSRKSL],[CKSL],[XSCKSL],[TZSL],[XSTZSL],[RQ],[YCKSL],[sfzf] " +
            "FROM [XS_KC] ";

    public StockDao() {
    }

    /**
     * 连接对象转为实例
     */
    public final Settlement2 fromCursor(Cursor c) {
        // Numeric columns are read as decimals or dates. Each XS-prefixed companion column is read
        // as a plain string into remark, payNo, bankName, voucherNo or ownerName.
        Settlement2 obj = new Settlement2();
        obj.recordId = ValueHelper.readCursorUuid(c, "ID");
        obj.parentId = ValueHelper.readCursorUuid(c, "GSID");
        obj.companyId = ValueHelper.readCursorUuid(c, "CKID");
        obj.subjectId = ValueHelper.readCursorUuid(c, "CPID");
        obj.createdDate = ValueHelper.readCursorDate(c, "SCRQ");
        obj.paidAmount = ValueHelper.readCursorDecimal(c, "KYKC");
        obj.remark = c.getString(c.getColumnIndex("XSKYKC"));
        obj.discount = ValueHelper.readCursorDecimal(c, "ZRKC");
        obj.payNo = c.getString(c.getColumnIndex("XSZRKC"));
        obj.taxAmount = ValueHelper.readCursorDecimal(c, "RKSL");
        obj.bankName = c.getString(c.getColumnIndex("XSRKSL"));
        obj.balance = ValueHelper.readCursorDecimal(c, "CKSL");
        obj.voucherNo = c.getString(c.getColumnIndex("XSCKSL"));
        obj.deposit = ValueHelper.readCursorDecimal(c, "TZSL");
        obj.ownerName = c.getString(c.getColumnIndex("XSTZSL"));
        obj.dueDate = ValueHelper.readCursorDate(c, "RQ");
        obj.totalAmount = ValueHelper.readCursorDecimal(c, "YCKSL");
        obj.settled = ValueHelper.readCursorBoolean(c, "sfzf");
        return obj;
    }

    /**
     * Rewrites seven columns of the row whose id is stock.recordId and returns what
     * DbUtils.update2 returns.
     */
    public int updateStock(Settlement2 stock) {
        ContentValues values = new ContentValues();
        // intValue drops any fraction, so a balance of 12.7 is stored as "12". insertStock instead
        // keeps the full value with toPlainString.
        values.put("cksl", "" + stock.balance.intValue());
        values.put("xscksl", stock.voucherNo);
        values.put("kykc", "" + stock.paidAmount.intValue());
        values.put("xskykc", stock.remark);
        values.put("ycksl", "" + stock.totalAmount.intValue());
        values.put("rksl", "" + stock.taxAmount.intValue());
        values.put("xsrksl", stock.bankName);
        return DbUtils.update2("xs_kc", values, " id = ?", new String[]{stock.recordId.toString()});
    }

    /**
     * Writes every mapped column for a new row and returns DbUtils.insert's result. Every UUID,
     * decimal and date field must be non-null.
     */
    public long insertStock(Settlement2 stock) {
        ContentValues values = new ContentValues();
        values.put("id", stock.recordId.toString());
        values.put("ckid", stock.companyId.toString());
        values.put("gsid", stock.parentId.toString());
        values.put("cpid", stock.subjectId.toString());
        values.put("scrq", DateUtils.formatDate(stock.createdDate));
        // Quantities keep their fractions here, unlike updateStock.
        values.put("kykc", stock.paidAmount.toPlainString());
        values.put("xskykc", stock.remark);
        values.put("zrkc", stock.discount.toPlainString());
        values.put("xszrkc", stock.payNo);
        values.put("RKSL", stock.taxAmount.toPlainString());
        values.put("XSRKSL", stock.bankName);
        values.put("CKSL", stock.balance.toPlainString());
        values.put("XSCKSL", stock.voucherNo);
        values.put("TZSL", stock.deposit.toPlainString());
        values.put("XSTZSL", stock.ownerName);
        values.put("rq", DateUtils.formatDate(stock.dueDate));
        values.put("ycksl", stock.totalAmount.toPlainString());
        values.put("sfzf", ConvertUtils.boolToString(stock.settled));
        return DbUtils.insert("xs_kc", values);
    }

    /**
     * 按仓库、商品和生产日期查询当天的库存
     *
     * @param warehouseId 仓库ID
     * @param productId 商品ID
     * @param createDate 生产日期
     * @return 库存实例，没有时为null
     */
    public Settlement2 findStock(UUID warehouseId, UUID productId, Date createDate) {
        // 选择结构体
        StringBuilder sb = new StringBuilder();
        sb.append(selectSql);
        // Filters by warehouse, product, production date and today's rq. The rows are sorted by
        // kykc descending, so the row read below has the largest kykc.
        sb.append("Where ckid = ? and cpid = ?and scrq = ? and rq = ? order by kykc desc");

        // Only rows stamped with today's date match; stock rows from earlier days are ignored.
        String dateText = DateUtils.formatDate(DateUtils.now());

        // 查询数据
        String[] params = {warehouseId.toString(), productId.toString(), DateUtils.formatDate(createDate), dateText};
        Cursor c = DbUtils.rawQueryWithArgs(sb.toString(), params);

        Settlement2 item = null;
        // Returns null when nothing matches today; otherwise only the first row is read.
        if (c.moveToNext()) {
            item = fromCursor(c);
        }
        c.close();
        return item;
    }

    /**
     * Returns every stock row for this warehouse and product dated today. The list is empty when
     * there are none.
     */
    public List<Settlement2> findRecentStocks(UUID warehouseId, UUID subjectId) {
        // 选择结构体
        StringBuilder sb = new StringBuilder();
        sb.append(selectSql);
        // Sorts by production date ascending, then by kykc descending within the same date.
        sb.append("Where ckid = ? and cpid = ?and rq = ? order by scrq, kykc desc");

        String dateText = DateUtils.formatDate(DateUtils.now());

        // 查询数据
        String[] params = {warehouseId.toString(), subjectId.toString(), dateText};
        Cursor c = DbUtils.rawQueryWithArgs(sb.toString(), params);

        ArrayList<Settlement2> stocks = new ArrayList<>();
        while (c.moveToNext()) {
            stocks.add(fromCursor(c));
        }
        c.close();
        return stocks;
    }
}
