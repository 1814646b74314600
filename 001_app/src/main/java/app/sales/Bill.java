/*
 * Builds the in-memory Bill used for a sales agreement: a header row, fixed-asset rows, an
 * attachments table, a set of product-line tables, one summary row, and an attachment table per
 * asset. createBill starts from an existing agreement row. It fetches a server-assigned bill
 * number, then loads that agreement's assets and delivery-plan months. For each month it queries
 * product lines, splits each line's SL into DSL, ZSL and XSL counts, and merges them per product
 * into a table placed first in sections, while running totals go into summary. createEmptyBill
 * fills a new header with defaults and empty tables, and the static schema methods define the
 * column sets both factories share.
 */
package app.sales;

import androidx.collection.ArrayMap;

import app.config.UserSession;
import app.data.ColumnType;
import app.data.ResultSet;
import app.data.Row;
import app.data.Table;
import app.net.Settings2;
import app.sales.query.ArchiveDownloader;
import app.sales.query.SalesQueries;
import app.util.bind.ValueHelper;
import app.util2.DateUtils;
import app.util2.DbUtils;
import app.util2.DesUtils;
import app.util2.DeviceUtils;
import app.util2.GuidHelper;

import java.io.Serializable;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.UUID;

import org.json.JSONObject;

/**
 * Holds one bill's parts as public fields with no constructor logic, so only the two factory
 * methods below leave every field populated.
 */
public class Bill implements Serializable
{
    /**
     * Header row; in createBill it is a copy of the caller's agreement row carrying a new ID.
     */
    public Row row;
    /**
     * Asset rows. In createBill they come straight from SalesQueries.getFixedAssets, each given a
     * new KHGDZCID; in createEmptyBill this is an empty assetSchema table.
     */
    public Table assets;
    /**
     * Both factories put exactly one blank row here.
     */
    public Table attachments;
    /**
     * Table 0 is the per-product merged lines. In createBill, one table per plan month follows, in
     * the order the months were returned.
     */
    public ResultSet sections;
    /**
     * Single row of summarySchema, first zeroed by fillSummary; createBill then overwrites it with
     * period, counts and totals.
     */
    public Row summary;
    //每个客户固定资产（KHGDZCID）对应的附件表。
    public ArrayMap<String, Table> assetTables = new ArrayMap<>();

    /**
     * Resets a product-line row to a placeholder: an empty-GUID ProductId, the given type, year,
     * month and amount, and blank strings in every other column. If line is null, a row of
     * productLineSchema is created; the caller is responsible for placing the row into a table.
     * createBill uses it with fhlx 1 and a zero amount to put a plan line at the top of a month.
     */
    public static Row blankProductLine(Row line , int fhlx , int year , int month , BigDecimal jhje)
    {
        if(line == null)
            line = productLineSchema().newRow();
        // The empty GUID is what lets a placeholder be told apart from a real product line.
        line.setUuid("ProductId" , GuidHelper.emptyGuid());
        line.setInt("year" , year);
        line.setInt("month" , month);
        line.setValue("SL" , "");
        line.setDecimal("Amount" , jhje);
        line.setInt("LX" , fhlx);
        line.setValue("SYSL" , "");
        line.setValue("SYJE" , "");
        line.setValue("YHBZ" , "");
        line.setValue("productName" , "");
        line.setValue("DHBS" , "");
        line.setValue("ProductConvertRate" , "");
        line.setValue("ZJHSBL" , "");
        line.setValue("ProductBigUnitName" , "");
        line.setValue("ProductSmallUnitName" , "");
        line.setValue("zjldw" , "");
        line.setValue("PRICE" , "");
        line.setValue("DSL" , "");
        line.setValue("ZSL" , "");
        line.setValue("XSL" , "");
        line.setValue("FLBID" , "");
        line.setValue("CPLBID" , "");
        line.setValue("quantity" , "");
        return line;
    }

    /**
     * Copies product identity, unit names, rates, price, split counts, category IDs and quantity
     * from a month line into dst and returns dst. Year and month become 0 and LX becomes 3 because
     * dst is the merged line covering every month of that product. SL, SYSL, SYJE, YHBZ and DHBS
     * are cleared rather than copied. createBill's merge step adds the later months' counts and
     * amounts onto this row.
     */
    public static Row copyProductLine(Row dst , Row src)
    {
        dst.setUuid("ProductId" , src.getUuid("ProductId"));
        dst.setInt("year" , 0);
        dst.setInt("month" , 0);
        dst.setValue("SL" , "");
        dst.setDecimal("Amount" , src.getDecimal("Amount" , -1));
        dst.setInt("LX" , 3);
        dst.setValue("SYSL" , "");
        dst.setValue("SYJE" , "");
        dst.setValue("YHBZ" , "");
        String cpmc = src.getString("ProductName");
        dst.setValue("productName" , cpmc);
        dst.setValue("DHBS" , "");
        dst.setDecimal("ProductConvertRate" , src.getDecimal("ProductConvertRate" , -1));
        dst.setDecimal("ZJHSBL" , src.getDecimal("ZJHSBL" , -1));
        String zjjldw = src.getString("ProductBigUnitName");
        dst.setValue("ProductBigUnitName" , zjjldw);
        String lsjldw = src.getString("ProductSmallUnitName");
        dst.setValue("ProductSmallUnitName" , lsjldw);
        String zjldw = src.getString("zjldw");
        dst.setValue("zjldw"
                , zjldw);
        dst.setDecimal("PRICE" , src.getDecimal("PRICE" , -1));
        dst.setInt("DSL" , src.getInt("DSL"));
        dst.setInt("ZSL" , src.getInt("ZSL"));
        dst.setInt("XSL" , src.getInt("XSL"));
        dst.setUuid("FLBID" , src.getUuid("FLBID"));
        dst.setUuid("CPLBID" , src.getUuid("CPLBID"));
        String quantity = src.getString("quantity");
        dst.setValue("quantity" , quantity);
        return dst;
    }

    /**
     * Builds a bill from agreement row xy for customer khid. ywyid fills both YWYID and XYQDYWYID,
     * and operatorId and operatorName fill the XYQDRID and XYQDR fields. The agreement's original
     * ID drives every query below. A failed bill-number request does not stop the build; XYBH is
     * then left empty.
     */
    public static Bill createBill(Row xy , UUID khid ,
            UUID ywyid , UUID operatorId , String operatorName)
    {
        // Running totals across all months: decimalResult sums LX 3 amounts, xjje sums LX 1
        // amounts, and the other three sum the split counts.
        BigDecimal decimalResult = BigDecimal.ZERO;
        BigDecimal xjje = BigDecimal.ZERO;
        BigDecimal dslResult = BigDecimal.ZERO;
        BigDecimal zslResult = BigDecimal.ZERO;
        BigDecimal xslResult = BigDecimal.ZERO;
        String dateTime = DateUtils.getNowDateTime();

        // Work on a copy so the caller's row is left untouched. The original ID is saved in xyid
        // for the queries, and the copy gets a fresh GUID so the new bill is a separate record.
        xy = xy.copy();
        UUID xyid = xy.getUuid("ID");
        xy.setUuid("ID" , GuidHelper.generateGuidNow());

        String billNumber = "";
        // A thrown exception is only printed and a nonzero code is ignored, so in either case
        // billNumber stays empty.
        try {
            TableName billType = TableName.XY_CLXY_CLXY;
            JSONObject object = new JSONObject();
            object.put("billType" , billType.tableName);
            // The request payload is a JSON object holding the bill type's table name, encrypted
            // with DesUtils before it is sent.
            String ciphertext = DesUtils.encrypt(object.toString() , DesUtils.KEY);
            Settings2 settings2 = new ArchiveDownloader().requestWithTimeout(
                    "get_bill_number" , ciphertext);
            //订单流水号由服务端指定。
            if(settings2.code == 0)
            {
                billNumber = settings2.remark;
            }
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }

        xy.setValue("XYBH" , billNumber);
        xy.setValue("XYCJSJ" , dateTime);

        xy.setUuid("KHID" , khid);

        //下单业务员；
        xy.setUuid("YWYID" , ywyid);
        //下单人；
        xy.setUuid("XYQDYWYID" , ywyid);
        //下单人名称；
        xy.setValue("XYQDR" , operatorName);
        xy.setUuid("XYQDRID" , operatorId);
        String mobileId = DeviceUtils.getDeviceId2();
        xy.setValue("MOBILEID" , mobileId);

        // CKID and SYBID are read from static UserSession fields, so the session must already be
        // filled in before a bill is created.
        xy.setUuid("CKID" , UserSession.companyId);
        xy.setUuid("SYBID" , UserSession.stockId);
        xy.setValue("GXSJ" , dateTime);

        String guid0 = GuidHelper.emptyGuid().toString();
        xy.setValue("HCDID" , guid0);
        //固定为0，原始单据；
        xy.setValue("sfzf" , "0");

        Bill bill = new Bill();
        bill.row = xy;
        // Starts from an empty map so the loop below adds one entry per asset.
        bill.assetTables = new ArrayMap<>();
        {
            //自动生成khgdzc：
            Table fixedAssets = SalesQueries.getFixedAssets(xyid);
            // Each asset gets a KHGDZCID generated from the current time shifted by i*10 seconds,
            // so the third asset (i = 2) uses now + 20 s. Each ID's string keys its own empty
            // attachment table in assetTables.
            int i = 0;
            for(Row row : fixedAssets.rows)
            {
                // A separate clone per asset keeps attachments of different assets out of each
                // other's tables.
                Table table = attachmentSchema().clone();
                row.setUuid("KHGDZCID" , GuidHelper.generateGuidAt(DateUtils.addSeconds(
                        DateUtils.now() , i * 10)));
                bill.assetTables.put(
                        row.getUuid("KHGDZCID").toString(),table
                );
                ++i;
            }
            bill.assets = fixedAssets;
            // Header-level attachments start with a single blank row.
            Table dstXYGDZCs = attachmentSchema();
            Row row = dstXYGDZCs.newRow();
            dstXYGDZCs.addRow(row);
            bill.attachments = dstXYGDZCs;
        }

        {
            // Summary starts all zero with empty PPID and KMID. When there are no plan months it
            // stays that way.
            Row summary = summarySchema().newRow();
            fillSummary(summary,
                    0 , 0 , 0 , 0 , 0);
            bill.summary = summary;
        }

        ResultSet set = new ResultSet();
        Table kms = productLineSchema();
        {
            ///复制订货承诺产品资料；
            Table duccplsArray = SalesQueries.getDeliveryPlanMonths(
                    xyid);
            // With no plan months, sections holds only the empty merged table, and the period,
            // totals, PPID and KMID keep their zero and empty values.
            if(duccplsArray.rows.size() < 1)
            {
                kms.resultSet = set;
                set.tables.add(0 , kms);
            }
            else
            {
                // The start period comes from the first plan-month row and the end period from the
                // last, relying on the order getDeliveryPlanMonths returns. FHCS is the number of
                // months, for example 3 when three month rows come back.
                Row first = duccplsArray.getRow(0);
                bill.summary.setInt("startYear" , first.getInt(first.table
                        .getFieldIndex(
                                "year")));
                first = duccplsArray.getRow(0);
                bill.summary.setInt("startMonth" , first.getInt(first.table
                        .getFieldIndex(
                                "month")));
                first = duccplsArray.getRow(duccplsArray.rows.size() - 1);
                bill.summary.setInt("endYear" , first.getInt(first.table
                        .getFieldIndex(
                                "year")));
                first = duccplsArray.getRow(duccplsArray.rows.size() - 1);
                bill.summary.setInt("endMonth" , first.getInt(first.table
                        .getFieldIndex(
                                "month")));
                bill.summary.setInt("FHCS" , duccplsArray.rows.size());

                // Each plan month adds one table to set and feeds the running totals and the
                // merged product table.
                for(Row xyfhjh : duccplsArray.rows)
                {
                    int year = xyfhjh.getInt(xyfhjh.table.getFieldIndex(
                            "year"));
                    int month = xyfhjh.getInt(xyfhjh.table.getFieldIndex(
                            "month"));

                    // Loads that month's lines for the agreement, with product, category and unit
                    // names filled from the joins ('' when missing). The count and price columns
                    // start blank for the split below. Ordering by LX ascending puts any LX 1 line
                    // first.
                    String sql = "SELECT A.CPID ProductId , A.year , A" +
                            ".month  , A.SL , A.JE Amount , A.LX , A.SYSL , A" +
                            ".SYJE , A.YHBZ ," +
                            " B.FLBID , '' as quantity , '' as PRICE , '' as" +
                            " DSL , '' as ZSL , '' as XSL , " +
                            "" +
                            "ifnull(C.CPMC , " +
                            "" +
                            "" +
                            "''" +
                            ") productName , " +
                            "ifnull(C.DHBS , " +
                            "''" +
                            ") DHBS , " +
                            "ifnull(C" +
                            ".ZLHSBL , " +
                            "''" +
                            ")"
                            +
                            "" +
                            " ProductConvertRate , " +
                            "" +
                            "ifnull(C.ZJHSBL , " +
                            "''" +
                            ") ZJHSBL , " +
                            "C" +
                            ".CPLBID , ifnull(D.JLDWMC , '') ProductBigUnitName" +
                            " , ifnull(E.JLDWMC , '') ProductSmallUnitName , " +
                            "" +
                            "ifnull(F" +
                            ".JLDWMC , '') zjldw FROM " +
                            "XY_FHJH A " +
                            "LEFT JOIN XS_CPDA C ON A" +
                            ".CPID = C.ID " +
                            "LEFT JOIN XS_CPLB B ON B.ID = C.CPLBID" +
                            " LEFT JOIN XS_JLDW D ON C.ZJJLDWID = D.ID " +
                            "LEFT JOIN XS_JLDW E ON C.LSJLDWID = " +
                            "E" +
                            ".ID LEFT JOIN XS_JLDW F ON C.zjldwid = F.ID " +
                            "" +
                            "WHERE A.XYID = ? AND A.year = ? AND A.month = ? " +
                            "ORDER BY A.LX ASC";

                    // All three parameters are bound as strings.
                    ResultSet resultSet = DbUtils.queryHelper(
                            sql , xyid.toString() , String.valueOf(year), String.valueOf(month)
                    );

                    //修复第一行不是计划单。
                    Table kms_ = resultSet.getTable(0);
                    // An index loop is used because a row may be inserted at position 0 while
                    // looping. After that insertion i_ becomes 1, which is the original first row,
                    // and the row is then handled by the LX branches below because i_ is no longer
                    // 0.
                    int i_ = 0;
                    while(i_ < kms_.getRowCount())
                    {
                        Row xyfhjh_ = kms_.getRow(i_);
                        // A missing plan line is detected only on the first row. When the first
                        // row's LX is 1 this branch is skipped, and that row falls through to the
                        // LX 1 branch and is added to xjje.
                        if(i_ == 0 && xyfhjh_.getInt(
                                xyfhjh_.table.getFieldIndex("LX")) != 1)
                        {
                            Row plan = blankProductLine(
                                    kms_.newRow() , 1 , xyfhjh_.getInt(
                                            xyfhjh_.table.getFieldIndex("year"))
                                    , xyfhjh_.getInt(xyfhjh_.table
                                            .getFieldIndex("month")) ,
                                    BigDecimal.ZERO);
                            kms_.insertRow(plan , 0);
                        }
                        else if(xyfhjh_.getInt(
                                xyfhjh_.table.getFieldIndex("LX")) == 3)
                        {
                            // LX 3 amounts build the CpAmount total.
                            decimalResult = ValueHelper.sumDecimalWithField(
                                    xyfhjh_.table , "Amount" , xyfhjh_ ,
                                    -1 , decimalResult
                            );
                            //计算单价；
                            BigDecimal slValue = xyfhjh_.getDecimal(xyfhjh_.table
                                    .getFieldIndex("sl") , -1);
                            // Unit price is Amount divided by sl, to 2 places with HALF_UP, and is
                            // 0 when sl is zero. For example, Amount 100 over sl 3 gives 33.33.
                            xyfhjh_.setDecimal("price" , slValue.signum() == 0 ? BigDecimal.ZERO : xyfhjh_.getDecimal(
                                    xyfhjh_.table.getFieldIndex("amount") , -1)
                                    .divide(slValue ,
                                            2 , RoundingMode.HALF_UP));

                            String zjjldw = xyfhjh_.getString(
                                    xyfhjh_.table.getFieldIndex("ProductBigUnitName"));

                            xyfhjh_.getString(
                                    xyfhjh_.table.getFieldIndex("ZJLDW"));
                            String lsjldw = xyfhjh_.getString(
                                    xyfhjh_.table.getFieldIndex("ProductSmallUnitName"));
                            int sl = xyfhjh_.getInt(xyfhjh_.table
                                    .getFieldIndex("SL"));
                            int convertRate = xyfhjh_.getDecimal(
                                    xyfhjh_.table.getFieldIndex("ProductConvertRate"),
                                    -1 ).intValue();
                            int zjhsbl = xyfhjh_.getDecimal(
                                    xyfhjh_.table.getFieldIndex("zjhsbl"),
                                    -1 ).intValue();
                            // When the big and small unit names match, there is no DSL step: SL is
                            // split only by zjhsbl. For example, sl 25 with zjhsbl 12 gives ZSL 2
                            // and XSL 1, and zjhsbl 0 puts all 25 into XSL. ZSL joins its total
                            // only when zjhsbl is nonzero.
                            if(zjjldw.equals(lsjldw))
                            {
                                if(zjhsbl == 0)
                                    xyfhjh_.setInt("XSL" , sl);
                                else
                                {
                                    xyfhjh_.setInt("ZSL" , sl / zjhsbl);

                                    xyfhjh_.setInt("XSL" , sl % zjhsbl);
                                    zslResult = ValueHelper.sumDecimalWithField(
                                            xyfhjh_.table , "ZSL" , xyfhjh_ ,
                                            -1 , zslResult
                                    );
                                }
                            }
                            else
                            {
                                //计算单数；
                                xyfhjh_.setInt("DSL" , sl / convertRate);
                                //计算合计单数；
                                dslResult = ValueHelper.sumDecimalWithField(
                                        xyfhjh_.table , "DSL" , xyfhjh_ ,
                                        -1 , dslResult
                                );
                                sl = sl % convertRate;
                                if(zjhsbl == 0)
                                    xyfhjh_.setInt("XSL" , sl);
                                else
                                {
                                    //计算整数；
                                    xyfhjh_.setInt("ZSL" , sl / zjhsbl);
                                    //计算小数；
                                    xyfhjh_.setInt("XSL" , sl % zjhsbl);
                                    //统计合计整数值；
                                    zslResult = ValueHelper.sumDecimalWithField(
                                            xyfhjh_.table , "ZSL" , xyfhjh_ ,
                                            -1 , zslResult
                                    );
                                }
                            }

                            // XSL joins its total on every LX 3 line, whichever branch set it.
                            xslResult = ValueHelper.sumDecimalWithField(
                                    xyfhjh_.table , "XSL" , xyfhjh_ ,
                                    -1 , xslResult
                            );

                            // Quantity combines DSL times ProductConvertRate with ZSL times zjhsbl
                            // plus XSL. With the numbers above that is 4×24 + 1×3 + 1 = 100, the
                            // original sl.
                            BigDecimal x = xyfhjh_.getDecimal(
                                    xyfhjh_.table.getFieldIndex("DSL") ,
                                    -1);
                            x = ValueHelper.multiplyByField(xyfhjh_.table ,
                                    "ProductConvertRate" , xyfhjh_ , -1 , x);
                            x = x.add(ValueHelper.sumDecimalWithField(
                                    xyfhjh_.table , "XSL" , xyfhjh_ , -1 , ValueHelper.multiplyByField(xyfhjh_.table ,
                                            "zjhsbl" , xyfhjh_ , -1 , xyfhjh_.getDecimal(
                                    xyfhjh_.table.getFieldIndex("ZSL") , -1) )
                            )) ;
                            xyfhjh_.setDecimal("quantity" , x);
                            // The merged table keeps one row per ProductId. The first month a
                            // product appears is copied in; later months add their DSL, ZSL, XSL,
                            // Amount and quantity onto that row.
                            Row rrr = kms.findRow("ProductId" , xyfhjh_.getUuid(xyfhjh_.table.getFieldIndex("ProductId")).toString());
                            if(rrr == null) {
                                rrr = kms.newRow();
                                copyProductLine(rrr , xyfhjh_);
                                kms.addRow(rrr);
                            } else {

                                BigDecimal y = rrr.getDecimal(rrr.table.getFieldIndex("DSL") , -1);
                                //计算合计单数；
                                rrr.setDecimal("DSL" , ValueHelper.sumDecimalWithField(
                                        xyfhjh_.table , "DSL" , xyfhjh_ ,
                                        -1 , y
                                ));
                                y = rrr.getDecimal(rrr.table.getFieldIndex("ZSL") , -1);
                                rrr.setDecimal("ZSL" ,
                                        ValueHelper.sumDecimalWithField(
                                        xyfhjh_.table , "ZSL" , xyfhjh_ ,
                                        -1 , y
                                ));
                                y = rrr.getDecimal(rrr.table.getFieldIndex("XSL") , -1);
                                rrr.setDecimal("XSL" , ValueHelper.sumDecimalWithField(
                                        xyfhjh_.table , "XSL" , xyfhjh_ ,
                                        -1 , y
                                ));
                                y = rrr.getDecimal(rrr.table.getFieldIndex("Amount") , -1);
                                rrr.setDecimal("Amount" , ValueHelper.sumDecimalWithField(
                                        xyfhjh_.table , "Amount" , xyfhjh_ ,
                                        -1 , y
                                ));
                                y = rrr.getDecimal(rrr.table.getFieldIndex("quantity") , -1);
                                rrr.setDecimal("quantity" , ValueHelper.sumDecimalWithField(
                                        xyfhjh_.table , "quantity" , xyfhjh_ ,
                                        -1 , y
                                ));

                            }
                        }
                        else if(xyfhjh_.getInt(
                                xyfhjh_.table.getFieldIndex("LX")) == 1)
                        {
                            // LX 1 amounts build the XjAmount total. Lines with any other LX value
                            // add to no total.
                            xjje = ValueHelper.sumDecimalWithField(
                                    xyfhjh_.table , "Amount" , xyfhjh_ ,
                                    -1 , xjje
                            );
                        }
                        ++i_;
                    }

                    // The month's table is kept whole, including any inserted plan line, after the
                    // rows before it.
                    set.addTable(kms_);
                }

                // The merged table goes in at index 0 only after all month tables are added, so
                // the months follow it in order. The backlink lets sections be read through
                // kms.resultSet.
                kms.resultSet = set;
                set.tables.add(0 , kms);

                bill.summary.setDecimal("DSL" , dslResult);
                bill.summary.setDecimal("ZSL" , zslResult);
                bill.summary.setDecimal("XSL" , xslResult);
                bill.summary.setDecimal("XjAmount" ,
                        xjje);
                bill.summary.setDecimal("CpAmount" ,
                        decimalResult);
                // HjAmount is XjAmount plus CpAmount.
                bill.summary.setDecimal("HjAmount" ,
                        ValueHelper.sumDecimalWithField(
                        bill.summary.table , "CpAmount" ,
                        bill.summary , -1 ,
                        bill.summary.getDecimal(bill.summary.table.getFieldIndex("XjAmount") , -1)
                ));

                // Only the first distinct ppid/kmid pair for the agreement is used. When there is
                // none, a throwaway row holding empty GUIDs stands in so PPID and KMID are still
                // set.
                Table table = DbUtils.queryHelper(
                        "select distinct ppid , kmid from xy_fhjh where xyid = ?"
                        , xyid.toString()
                ).getTable(0);
                Row row3 = null;
                if(table == null || table.getRowCount() < 1)
                {
                    Table kmPp = new Table();
                    kmPp.addField("ppid");
                    kmPp.addField("kmid");
                    row3 = kmPp.newRow();
                    row3.setUuid("ppid" , GuidHelper.emptyGuid());
                    row3.setUuid("kmid" , GuidHelper.emptyGuid());
                }
                else
                    row3 = table.getRow(0);
                bill.summary.setUuid("PPID",
                        row3.getUuid(row3.table.getFieldIndex("ppid")));
                bill.summary.setUuid("KMID",
                        row3.getUuid(row3.table.getFieldIndex("kmid")));
            }
        }
        // Set in both branches above, so sections is the set holding the merged table at index 0.
        bill.sections = kms.resultSet;

        return bill;
    }

    /**
     * Builds a new blank bill for customer khid. operatorId fills YWYID and XYQDYWYID, operatorId2
     * fills XYQDRID, and operatorName fills XYQDR. The bill number comes from the same server
     * request as in createBill, and is left empty if that request fails.
     */
    public static Bill createEmptyBill(
            UUID khid , UUID operatorId, UUID operatorId2 , String operatorName
    )
    {
        String dateTime = DateUtils.getNowDateTime();

        // The header columns are declared here rather than copied from an existing row. The row
        // made from this table is used on its own.
        Table xy = new Table();
        xy.addField("ID" , ColumnType.UUID);
        xy.addField("XYBH" , ColumnType.String);
        xy.addField("XYMC" , ColumnType.String);
        xy.addField("CLCP" , ColumnType.String);
        xy.addField("KHID" , ColumnType.UUID);
        xy.addField("SFXYJC" , ColumnType.Boolean);
        xy.addField("ZHJCSJ" , ColumnType.String);
        xy.addField("XYKSSJ" , ColumnType.Date);
        xy.addField("XYJSSJ" , ColumnType.Date);
        xy.addField("XYJE" , ColumnType.BigDecimal);
        xy.addField("SYJE" , ColumnType.BigDecimal);
        xy.addField("FHCS" , ColumnType.Int);
        xy.addField("XYFHCS" , ColumnType.Int);
        xy.addField("SYFHCS" , ColumnType.Int);
        xy.addField("KHYJ" , ColumnType.BigDecimal);
        xy.addField("XYSFWC" , ColumnType.Boolean);
        xy.addField("XYWCSJ" , ColumnType.String);
        xy.addField("XYWCR" , ColumnType.String);
        xy.addField("SFBHGDZC" , ColumnType.Boolean);
        xy.addField("SFZF" , ColumnType.Boolean);

        xy.addField("XYCJSJ" , ColumnType.String);
        //下单业务员；
        xy.addField("XYQDYWYID" , ColumnType.UUID);
        xy.addField("SYBID" , ColumnType.UUID);
        xy.addField("YWYID" , ColumnType.UUID);
        xy.addField("MOBILEID" , ColumnType.String);
        xy.addField("FHBZ" , ColumnType.String);
        xy.addField("YHBZ" , ColumnType.String);
        xy.addField("XTBZ" , ColumnType.String);
        xy.addField("isExamine" , ColumnType.Boolean);
        xy.addField("SHR" , ColumnType.String);
        xy.addField("SHRQ" , ColumnType.String);
        xy.addField("XYQDR" , ColumnType.String);
        xy.addField("SKFS" , ColumnType.Int);
        xy.addField("SKJE" , ColumnType.BigDecimal);
        xy.addField("SKFY" , ColumnType.BigDecimal);
        xy.addField("SKFL" , ColumnType.BigDecimal);
        xy.addField("XJJE" , ColumnType.BigDecimal);
        xy.addField("SFSC" , ColumnType.Boolean);
        xy.addField("CKID" , ColumnType.UUID);
        xy.addField("XYQDRID" , ColumnType.UUID);
        xy.addField("hcdid" , ColumnType.UUID);
        xy.addField("GXSJ" , ColumnType.String);

        Row dstXy = xy.newRow();
        // Every empty bill gets its own new ID.
        dstXy.setUuid("ID" , GuidHelper.generateGuidNow());

        String billNumber = "";
        try {
            TableName billType = TableName.XY_CLXY_CLXY;
            JSONObject object = new JSONObject();
            object.put("billType" , billType.tableName);
            String ciphertext = DesUtils.encrypt(object.toString() , DesUtils.KEY);
            Settings2 settings2 = new ArchiveDownloader().requestWithTimeout(
                    "get_bill_number" , ciphertext);
            //订单流水号由服务端指定。
            if(settings2.code == 0)
            {
                billNumber = settings2.remark;
            }
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
        dstXy.setValue("XYBH" , billNumber);
        dstXy.setValue("XYMC" , "");
        dstXy.setValue("CLCP" , "");
        dstXy.setUuid("KHID" , khid);
        dstXy.setBoolean("SFXYJC" , true);
        dstXy.setValue("ZHJCSJ" , dateTime);
        // Start and end dates are both today, formatted by the row to suit its Date columns.
        dstXy.setValue("XYKSSJ" , dstXy.formatValue(DateUtils.getToday()));
        dstXy.setValue("XYJSSJ" , dstXy.formatValue(DateUtils.getToday()));
        dstXy.setValue("XYJE" , "");
        dstXy.setValue("SYJE" , "");
        dstXy.setValue("FHCS" , "");
        dstXy.setValue("XYFHCS" , "");
        dstXy.setValue("SYFHCS" , "");
        dstXy.setValue("KHYJ" , "");
        dstXy.setBoolean("XYSFWC" , false);
        dstXy.setValue("XYWCSJ" , "");
        dstXy.setValue("XYWCR" , "");
        dstXy.setBoolean("SFBHGDZC" , false);
        dstXy.setBoolean("SFZF" , false);
        dstXy.setValue("XYCJSJ" , dateTime);
        //下单业务员；
        dstXy.setUuid("XYQDYWYID" , operatorId);
        dstXy.setUuid("SYBID" , UserSession.stockId);
        dstXy.setUuid("YWYID" , operatorId);
        String mobileId = DeviceUtils.getDeviceId2();
        dstXy.setValue("MOBILEID" , mobileId);
        dstXy.setValue("FHBZ" , "");
        dstXy.setValue("YHBZ" , "");
        dstXy.setValue("XTBZ" , "");
        dstXy.setBoolean("isExamine" , false);
        dstXy.setValue("SHR" , "");
        dstXy.setValue("SHRQ" , "");
        dstXy.setValue("XYQDR" , operatorName);
        // SKFS is given a fixed code, while the other amount and count fields start blank.
        dstXy.setValue("SKFS" , "2401");
        dstXy.setValue("SKJE" , "");
        dstXy.setValue("SKFY" , "");
        dstXy.setValue("SKFL" , "");
        dstXy.setValue("XJJE" , "");
        dstXy.setBoolean("SFSC" , false);
        dstXy.setUuid("CKID" , UserSession.companyId);
        dstXy.setUuid("XYQDRID" , operatorId2);
        // HCDID is the empty GUID here, as in createBill.
        dstXy.setUuid("hcdid" , GuidHelper.emptyGuid());
        dstXy.setValue("GXSJ" , dateTime);

        // No assets, one blank attachment row, a sections set holding a single empty product-line
        // table, and an empty assetTables map to match the missing assets.
        Table khgdzc = assetSchema();
        Table khgdzcs = attachmentSchema();
        ResultSet resultSet = new ResultSet();
        resultSet.addTable(productLineSchema());

        ArrayMap<String, Table> khgdzv = new ArrayMap<>();
        Row summary = summarySchema().newRow();
        fillSummary(summary , 0 , 0 , 0 , 0 , 0);

        Bill bill = new Bill();
        bill.row = dstXy;
        bill.assets = khgdzc;
        khgdzcs.addRow(khgdzcs.newRow());
        bill.attachments = khgdzcs;
        bill.sections = resultSet;
        bill.assetTables = khgdzv;
        bill.summary = summary;
        return bill;
    }

    /**
     * Writes the period and FHCS given, resets the amount and count totals to 0 and PPID and KMID
     * to the empty GUID, and returns the same row. Both factories call it with all zeros;
     * createBill then overwrites the period, FHCS and totals when plan months exist.
     */
    public static Row fillSummary(Row summary ,
            int startYear , int startMonth , int endYear , int endMonth ,
            int fhcs
    )
    {
        summary.setInt("startYear" , startYear);
        summary.setInt("startMonth" , startMonth);
        summary.setInt("endYear" , endYear);
        summary.setInt("endMonth" , endMonth);
        summary.setInt("HjAmount" , 0);
        summary.setInt("XjAmount" , 0);
        summary.setInt("CpAmount" , 0);
        summary.setInt("FHCS" , fhcs);

        summary.setInt("DSL" , 0);
        summary.setInt("ZSL" , 0);
        summary.setInt("XSL" , 0);

        summary.setUuid("PPID" , GuidHelper.emptyGuid());
        summary.setUuid("KMID" , GuidHelper.emptyGuid());

        return summary;
    }

    /**
     * Returns a new empty table on each call. createBill clones one per asset and uses another for
     * the header attachments.
     */
    public static Table attachmentSchema() {
        Table attachment = new Table();
        attachment.addField("ID" , ColumnType.UUID);
        attachment.addField("FileName" , ColumnType.String);
        attachment.addField("FileAddress" , ColumnType.String);
        attachment.addField("WebUrl" , ColumnType.String);
        attachment.addField("FileSize" , ColumnType.Int);
        attachment.addField("OperatorDate" , ColumnType.String);
        attachment.addField("FileExtension" , ColumnType.String);
        attachment.addField("SFSC" , ColumnType.Boolean);
        return attachment;
    }

    /**
     * Columns for asset rows. Only createEmptyBill uses it; createBill takes its asset columns
     * from whatever getFixedAssets returns.
     */
    public static Table assetSchema() {
        Table dstKhgdzc = new Table();
        dstKhgdzc.addField("XZSL" , ColumnType.Int);
        dstKhgdzc.addField("XZJE" ,
                ColumnType.BigDecimal);
        dstKhgdzc.addField("SL" , ColumnType.Int);
        dstKhgdzc.addField("DJ" , ColumnType.BigDecimal);
        dstKhgdzc.addField("KHGDZCID" ,
                ColumnType.UUID);
        dstKhgdzc.addField("GDZCID" ,
                ColumnType.UUID);
        dstKhgdzc.addField("ZCMC" , ColumnType.String);
        dstKhgdzc.addField("ZCBM" , ColumnType.String);
        dstKhgdzc.addField("CD" , ColumnType.String);
        dstKhgdzc.addField("ZZS" , ColumnType.String);
        dstKhgdzc.addField("GGXH" , ColumnType.String);
        dstKhgdzc.addField("YHBZ" , ColumnType.String);
        //单位名称；
        dstKhgdzc.addField("JLDWMC" , ColumnType.String);
        dstKhgdzc.addField("FLBID" , ColumnType.UUID);
        dstKhgdzc.addField("ZCLBID" , ColumnType.UUID);
        return dstKhgdzc;
    }

    /**
     * Columns for the single summary row that both factories fill through fillSummary.
     */
    public static Table summarySchema() {
        Table dstSummary = new Table();
        dstSummary.addField("startYear" , ColumnType.Int);
        dstSummary.addField("startMonth" , ColumnType.Int);
        dstSummary.addField("endYear" , ColumnType.Int);
        dstSummary.addField("endMonth" , ColumnType.Int);
        dstSummary.addField("HjAmount" , ColumnType.BigDecimal);
        dstSummary.addField("XjAmount" , ColumnType.BigDecimal);
        dstSummary.addField("CpAmount" , ColumnType.BigDecimal);
        dstSummary.addField("FHCS" , ColumnType.Int);
        dstSummary.addField("DSL" , ColumnType.Int);
        dstSummary.addField("ZSL" , ColumnType.Int);
        dstSummary.addField("XSL" , ColumnType.Int);
        dstSummary.addField("PPID" , ColumnType.UUID);
        dstSummary.addField("KMID" , ColumnType.UUID);
        return dstSummary;
    }

    /**
     * Columns of the merged product table, and of rows made by blankProductLine when no row is
     * passed in. The per-month tables in createBill get their columns from the SQL query instead.
     */
    public static Table productLineSchema() {
        Table dstLine = new Table();
        dstLine.addField("ProductId" , ColumnType.UUID);
        dstLine.addField("year" , ColumnType.Int);
        dstLine.addField("month" , ColumnType.Int);
        //计划数量；
        dstLine.addField("SL" , ColumnType.Int);
        //计划金额；
        dstLine.addField("Amount" , ColumnType.BigDecimal);
        //fhlx
        dstLine.addField("LX" , ColumnType.Int);
        dstLine.addField("SYSL" , ColumnType.Int);
        dstLine.addField("SYJE" , ColumnType.BigDecimal);
        dstLine.addField("YHBZ" , ColumnType.String);

        dstLine.addField("productName" , ColumnType.String);
        //订货倍数；
        dstLine.addField("DHBS" , ColumnType.BigDecimal);
        //转零换算比率；
        dstLine.addField("ProductConvertRate" , ColumnType.BigDecimal);
        //整件换算比率；
        dstLine.addField("ZJHSBL" , ColumnType.BigDecimal);
        //大单位名称；
        dstLine.addField("ProductBigUnitName"
                , ColumnType.String);
        //小单位名称；
        dstLine.addField("ProductSmallUnitName" ,
                ColumnType.String);
        //根据原单位得到的单位名称；
        dstLine.addField("zjldw" , ColumnType.String);

        //销售价格；
        dstLine.addField("PRICE" , ColumnType.BigDecimal);
        // Split counts written by createBill: DSL counts whole ProductConvertRate units, ZSL
        // counts whole zjhsbl units of the remainder, and XSL holds what is left.
        dstLine.addField("DSL" , ColumnType.Int);
        dstLine.addField("ZSL" , ColumnType.Int);
        dstLine.addField("XSL" , ColumnType.Int);

        // Category IDs, copied across by copyProductLine.
        dstLine.addField("FLBID" , ColumnType.UUID);
        dstLine.addField("CPLBID" , ColumnType.UUID);

        // Combined count rebuilt from DSL, ZSL and XSL in createBill, and summed per product in
        // the merged table.
        dstLine.addField("quantity" , ColumnType.String);
        return dstLine;
    }
};
