/*
 * Keeps an in-memory table of receipt lines, each keyed by subject, brand, receipt type and
 * return-plan id. saveRow decides whether to add, update or remove a line, using currentRow as the
 * line under edit and clearing it afterwards. fillRow copies the values into a line and stores the
 * money columns as formatted text. For receipt type 2 a per-brand detail table is also kept in
 * brandRows, and subclasses report totals through TotalsListener.
 */
package app.receipt.ui;

import app.data.ColumnType;
import app.data.Row;
import app.data.Table;
import app.sales.Customer;
import app.util.bind.ValueHelper;
import app.util2.GuidHelper;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;

public class ReturnBase {
    public Table table = null;
    /**
     * Line under edit; when set, the next saveRow overwrites or removes it instead of searching
     * for a match, and saveRow resets it to null on every path.
     */
    public Row currentRow = null;
    public TotalsListener totalsListener;
    /**
     * Keeps one to two decimals: 5 becomes "5.0", 12.5 stays "12.5" and 3.456 becomes "3.46".
     */
    public DecimalFormat moneyFormat = new DecimalFormat("0.0#");
    public Map<UUID, Table> brandRows = new HashMap<UUID, Table>();
    public Customer salesContext = null;

    public ReturnBase() {
        this.table = new Table();
        this.table.name = "Table";
        this.table.addField("RowId", ColumnType.UUID);
        this.table.addField("KMID", ColumnType.UUID);
        this.table.addField("KMMC");
        this.table.addField("BrandId", ColumnType.UUID);
        this.table.addField("PPMC");
        this.table.addField("SKLX", ColumnType.Int);// 收款类型
        this.table.addField("SKLXMC");
        this.table.addField("JE", ColumnType.Double);//金额
        this.table.addField("YHJE", ColumnType.Double);//优惠金额
        // 收款金额
        this.table.addField("SKJE", ColumnType.Double).setValue(0);
        // 收款费用金额
        this.table.addField("SKFY", ColumnType.Double).setValue(0);
        this.table.addField("SKSKFS", ColumnType.Int).setValue(0);
        this.table.addField("SFZWYSK", ColumnType.Boolean);// 是否是预收款

        // 任务中已收款金额
        this.table.addField("YISK", ColumnType.Double);
        this.table.addField("fhjhid", ColumnType.UUID);
    }

    /**
     * Writes every column except RowId into row, whose table must have these columns. fhjhid must
     * not be null because it is stored through toString. JE, YHJE and YISK go in as moneyFormat
     * text, skje as a double, and skskfs always gets the same fixed code.
     */
    public final void fillRow(Row row, UUID kmid, String kmmc, UUID brandId, String ppmc, int sklx,
                              String sklxmc, double je, double yhje, double skje, double yisk, boolean sfzwysk,
                              Table prpsTable, UUID fhjhid) {
        // 科目id 科目名称 品牌id 品牌名称 收款类型
        row.setUuid("KMID", kmid);
        row.values[row.table.getFieldIndex("KMMC")] = kmmc;

        row.setUuid("BrandID", brandId);
        row.values[row.table.getFieldIndex("PPMC")] = ppmc;

        row.setInt("SKLX", sklx);
        row.values[row.table.getFieldIndex("SKLXMC")] = sklxmc;

        // 金额按格式保存为文本
        row.values[row.table.getFieldIndex("JE")] = moneyFormat.format(je);
        row.values[row.table.getFieldIndex("YHJE")] = moneyFormat.format(yhje);
        row.values[row.table.getFieldIndex("YISK")] = moneyFormat.format(yisk);

        // 收款金额与收款方式
        row.setDouble("skje", skje);
        row.values[row.table.getFieldIndex("skskfs")] = "2401";
        row.setBoolean("SFZWYSK", sfzwysk);

        // 返还计划id
        row.values[row.table.getFieldIndex("fhjhid")] = fhjhid.toString();

        // For receipt type 2, the brand's entry in brandRows is replaced by prpsTable, which may
        // be null.
        if (sklx == 2) {
            brandRows.remove(row.getUuid(row.table.getFieldIndex("BrandID")));
            brandRows.put(row.getUuid(row.table.getFieldIndex("BrandID")), prpsTable);
        }
    }

    /**
     * Always returns true. An entry counts as empty when je + yhje + skje + yisk is 0 and, for
     * type 2 with a detail table, no detail row has a non-zero ssje. Amounts that cancel out, such
     * as je 10 and yhje -10, also count as empty.
     */
    public boolean saveRow(UUID kmid, String kmmc, UUID brandId, String ppmc, int sklx, String sklxmc,
                              double je, double yhje, double skje, double yisk, boolean sfzwysk, Table prpsTable,
                              UUID fhjhid) {

        Row row;
        boolean hasFinishSkje = false; // 是否有： 任务受理已收款金额不为0的品牌
        if(sklx == 2 && (prpsTable != null) ) {
            Iterator<Row> r = prpsTable.rows.iterator();
            while (r.hasNext()) {
                row = r.next();
                BigDecimal userSkje = row.getDecimal(row.table.getFieldIndex("ssje"), -1); // 已收款金额
                if(userSkje.compareTo(BigDecimal.ZERO) != 0) {
                    hasFinishSkje = true;
                    break;
                }
            }
        }
        // With no line under edit, a non-empty entry reuses the first line whose KMID, BrandID,
        // SKLX and fhjhid all match. Saving the same key twice therefore updates one line rather
        // than adding a second. Without a match, a new line with a fresh RowID is appended.
        if ((currentRow == null) && (skje + je + yisk + yhje != 0 || hasFinishSkje)) {
            Row row1 = null;
                if (table.getRowCount() > 0) {
                    int count = table.getRowCount();
                    for (int i = 0; i < count; i++) {
                        Row candidate = table.getRow(i);
                        if (ValueHelper.fieldUuidEquals(candidate.table, "KMID", candidate, kmid))
                            if (ValueHelper.fieldUuidEquals(candidate.table, "BrandID", candidate, brandId))
                                if (candidate.getInt(candidate.table.getFieldIndex("SKLX")) == sklx)
                                    if (ValueHelper.fieldUuidEquals(candidate.table, "fhjhid", candidate, fhjhid)) {
                                        row1 = candidate;
                                        break;
                                    }
                    }
                }
            row = row1;
            currentRow = row;
            if (currentRow == null) {
                currentRow = table.newRow();
                currentRow.setUuid("RowID", GuidHelper.generateGuidNow());
                table.addRow(currentRow);
            }
            fillRow(currentRow, kmid, kmmc, brandId, ppmc, sklx, sklxmc, je, yhje, skje, yisk, sfzwysk, prpsTable,
                    fhjhid);
        } else if ((skje + je + yisk + yhje == 0) && (!hasFinishSkje)) {
            table.rows.remove(currentRow);
            // 有可能数据为空，需要删除相应的brandId的品牌数据。
            if (sklx == 2) {
                brandRows.remove(brandId);

                if(prpsTable != null) {
                    brandRows.put(brandId, prpsTable);
                }
            }
        } else {
            fillRow(currentRow, kmid, kmmc, brandId, ppmc, sklx, sklxmc, je, yhje, skje, yisk, sfzwysk, prpsTable,
                    fhjhid);
        }
        currentRow = null;

        return true;
    }

    /**
     * Receives the cash total, a fee total and the prepayment total; ReturnFragment always passes
     * 0 for the fee.
     */
    public interface TotalsListener {

        void onTotalsChanged(BigDecimal cashTotal, int feeTotal, BigDecimal prepayTotal);
    }

    public interface ReturnCallback {
    }
}
