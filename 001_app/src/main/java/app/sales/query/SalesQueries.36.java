package app.sales.query;

import android.app.Activity;
import android.content.ContentValues;
import android.graphics.Bitmap;

import app.data.Table;
import app.config.AppConfig;
import app.util2.ConvertUtils;
import app.util2.DateUtils;
import app.util2.DbUtils;
import app.util2.GuidHelper;
import app.util2.ImageUtil2;
import app.util2.UiHelper;
import app.util.bind.ValueHelper;
import support.graphics.JsonUtil;
import java.math.BigDecimal;
import java.util.Date;
import java.util.UUID;

public class SalesQueries {

    /**
     * Builds every line of one sales voucher (XS_CKCB rows under the given CKZBID), joined to
     * product, unit, category and brand data. Column aliases are the names that callers read from
     * the Table, so renaming one changes the contract.
     */
    public static Table queryVoucherLines(UUID salesVoucherId, boolean defective, int modelQuantity) {
        boolean showDefectiveLines = defective;
        String GetGoodsLinesSql;
        // When modelQuantity is 0, YWYCBJ comes from the product record (B). Otherwise it comes
        // from the stored voucher line (A).
        String detailSql = (modelQuantity == 0) ? "B.YWYCBJ " : "A.YWYCBJ ";
        GetGoodsLinesSql = "SELECT A.ROWID, A.CPID ProductID,B.CPMC ProductName,B.GGXH ProductModel,B.ZJJLDWID ProductBigUnitId,C.JLDWMC ProductBigUnitName, "+
                ""+"B.LSJLDWID ProductSmallUnitId,D.JLDWMC ProductSmallUnitName,B.ZLHSBL ProductConvertRate,A.SCRQ ProduceDate,A.XSLX SaleType,"+
                "A.SL Quantity,'' XSQuantity, A.DJ Price,B.BZQ ShelfLife,A.jgjb jgjb,A.JE Amount,B.CPMC ProductNameOld,A.SaleType ConsignmentType,"+
                "A.PPID BrandId,E.PPMC BrandName,B.TM barCode, A.CXZBID PromotionID,A.PromotionGroup,0 IsModel,A.CXZH TeamNum,'' PromotionItemId,"+
                "0 PromotionType,B.SLJFXS,B.JEJFXS,A.JF,A.DSL,A.XSL,A.XTDJ,A.CKCKID,A.BJLX,A.SaleType XSLX,A.DDZBID,A.DDCBID,A.ISNEW,b.zjldwid,ifnull(h.jldwmc,'') zjldw,"+"" +
                "b.zjhsbl,b.zdsj,b.zgsj, a.bz,b.clzdsj,b.clzgsj,a.hrscrq,a.dyyscrq,b.zjtm zjtm,b.zdwtm zdwtm,B.cplbid cplbid,CPLB.FLBID,'' zcpid,"+"" +
                "a.dhcbid,a.xtdjjgjb,a.sccjdj,a.sccjjgjb,'' hhbh, A.zsl, C.JLDWMC ddw, ifnull(H.jldwmc, '') zdw, D.jldwmc xdw, A.xsdwlx, B.SFXSNXGJG SFXSNXGJG, B.SFTHNXGJG SFTHNXGJG , B.MRXSDW MRXSDW, B.MRDYDW MRDYDW, B.ZJM ZJM," + "" +
                "B.SPSX SPSX, 0 isjrthh, " + detailSql + "YWYCBJ, 1 lsxs, a.fhjhid fhjhid, (case when a.fhjhid != '00000000-0000-0000-0000-000000000000' then 3 else 0 end) fhlx, B.dybzq dybzq " + "" +
                "FROM XS_CKCB A inner join xs_cpda B ON B.ID = A.CPID LEFT JOIN XS_JLDW C ON C.ID = B.ZJJLDWID LEFT JOIN XS_JLDW D ON D.ID = B.LSJLDWID LEFT JOIN  XS_JLDW h ON H.ID = B.zjldwid " + "" +
                "LEFT JOIN XS_CPLB CPLB ON B.CPLBID = CPLB.ID LEFT JOIN XS_PP E ON E.ID = A.PPID WHERE A.CKZBID = ? ";
        // Without showDefectiveLines, promotion lines (non-empty CXZBID) with XSLX 1202 are
        // dropped. Lines outside any promotion (empty CXZBID) are always kept.
        if (!showDefectiveLines) {
            GetGoodsLinesSql = ValueHelper.concatStrings(GetGoodsLinesSql, " AND ((A.CXZBID <> '00000000-0000-0000-0000-000000000000' AND A.XSLX <> 1202) OR A.CXZBID= '00000000-0000-0000-0000-000000000000')");
        }
        // The voucher id is the only bound parameter, and it fills A.CKZBID.
        return DbUtils.queryHelper(GetGoodsLinesSql,new String[]{salesVoucherId.toString()}).getTable(0);
    }
    /**
     * Uses the current time and the empty GUID as defaults for the longer overload.
     */
    public static Table querySaleLinesDefault(boolean y, int owQuantity, int saleType, int Flag, int Xslx, UUID ckZBID, boolean zgjthh) {

        return querySaleLinesDefault(y,owQuantity,saleType,Flag,Xslx,ckZBID,zgjthh, DateUtils.now(), GuidHelper.emptyGuid());
    }



    /**
     * 按大、中、小三级单位拆分数量
     */
    public static String formatQuantityThreeUnits(int quantity, int displayRate, int smallRate, String bigUnit, String middleUnit,String smallUnit) {
        // This throws only when both rates are zero. The split below divides by displayRate.
        if (displayRate == 0 && smallRate == 0) {
            throw new ArithmeticException("整零换算比率不能为0。");
        }
        //三级单位处理
        if (smallRate > 0 && middleUnit.isEmpty()) {
            smallRate = 0;
        }
        int a = quantity / displayRate;
        int b = 0;
        if (smallRate>0) {
            b = ValueHelper.differenceQuotient(a,displayRate,quantity,smallRate);
        }
        // c is whatever is left after the big and middle parts. It is expressed in the small unit.
        int c = quantity - displayRate * a - b * smallRate;

        String qtyStr = "";
        if (a != 0) {
            qtyStr = ValueHelper.concatIntString(a, bigUnit);
        }
        if (b != 0 && !middleUnit.isEmpty()) {
            qtyStr = ValueHelper.concatStringIntString(qtyStr, b, middleUnit);
        }
        if (c != 0) {
            qtyStr = ValueHelper.concatStringIntString(qtyStr, c, smallUnit);
        }
        // When every part is zero, the output is "0" plus the big unit. If the small unit differs,
        // "0" plus the small unit follows, so zero quantities still show both units.
        if (qtyStr.isEmpty()) {
            qtyStr = ValueHelper.concatStrings("0", bigUnit);
            if (!bigUnit.equals(smallUnit))
            {
                qtyStr = ValueHelper.concatThree(qtyStr, "0", smallUnit);
            }
        }
        return qtyStr;
    }

    /**
     * 返回值：整零拆分数量
     *
     * @param quantity  换算前数量
     * @param rate      换算比率
     * @param bigUnit   大单位名称
     * @param smallUnit 小单位名称
     * */

    public static String formatQuantityTwoUnits(int quantity, int rate, String bigUnit, String smallUnit) {
        if (rate == 0) {
            throw new ArithmeticException("整零换算比率不能为0。");
        }
        // Integer split. For example, quantity 25 at rate 12 gives 2 big and 1 small. A negative
        // quantity truncates toward zero, so -25 gives -2 and -1.
        int i = quantity / rate;
        int j = quantity % rate;

        String qtyStr = "";
        if (i != 0) {
            qtyStr = ValueHelper.concatIntString(i, bigUnit);
        }
        if (j != 0) {
            qtyStr = ValueHelper.concatStringIntString(qtyStr, j, smallUnit);
        }
        // An all-zero result falls back to "0"+bigUnit, plus "0"+smallUnit when the two names
        // differ.
        if (qtyStr.isEmpty()) {
            qtyStr = ValueHelper.concatStrings("0", bigUnit);
            if (!bigUnit.equals(smallUnit))
            {
                qtyStr = ValueHelper.concatThree(qtyStr, "0", smallUnit);
            }
        }
        return qtyStr;
    }

    /**
     * @param quantity   换算前数量
     * @param rate       大单位换算比率
     * @param bigUnit    大单位名称
     * @param middleUnit 余数所用的单位名称
     * @param smallRate2 中比率
     * @param smallUnit  中单位名称
     *
     * 强制转为数量拆分
     * */
    public static String formatLongQuantityThreeUnits(long quantity, int rate, String bigUnit, String middleUnit, int smallRate2,String smallUnit) {
        // A zero quantity returns early as "0" in the remainder unit. A rate of 0 with a nonzero
        // quantity throws ArithmeticException on the long division.
        if (quantity == 0) {
            return ValueHelper.concatStrings("0", middleUnit);
        }
        // If there is no middle unit name, the middle level is skipped and its share stays in C.
        if (smallRate2>0 && smallUnit.isEmpty()) {
            smallRate2 = 0;
        }
        //三级单位处理
        long A = quantity / rate;
        long B = 0;
        if (smallRate2 > 0) {
           B = (quantity - A * rate) / smallRate2;
        }

        long C = quantity - rate * A - B * smallRate2;

        String qtyStr = "";
        if (A != 0) {
            qtyStr = A + bigUnit;
        }
        if (B != 0 && !smallUnit.isEmpty()) {
            qtyStr = qtyStr + (B) + smallUnit;
        }
        if (C != 0) {
            qtyStr = qtyStr + C + middleUnit;
        }
        // Unlike the int versions, this has no zero fallback past the early return. Only nonzero
        // parts are written.
        return qtyStr;
    }

    /**
     * 生成“每包价格/单位”样式文本
     *
     * @param price  商品单位零售价，按小单位传入
     * @param rate   小单位转为大单位数量比率
     * @param junit  小单位名
     * @param bjunit 大单位名
     */
    public static String formatAmountPerPackage(BigDecimal price, int rate, String bjunit, String junit) {
        // A null price is shown as "--".
        if (price == null) {
            return "--";
        } else {

            String format = "";
            // The per-package part is written only when rate is not 1. For example, price 1.25 at
            // rate 12 gives "15.00/bjunit  " before the unit price. Both amounts are rounded
            // half-up to 2 decimals.
            if (rate != 1) {
                BigDecimal bd = price.multiply(BigDecimal.valueOf(rate)).setScale(2, BigDecimal.ROUND_HALF_UP);
                format = ValueHelper.newBuilder("")
                        .append(bd.toPlainString()).append("/")
                        .append(bjunit).append("  ")
                        .toString();
            }

            StringBuilder sf = ValueHelper.newBuilder(format);
            ValueHelper.appendScaled(price, 2, BigDecimal.ROUND_HALF_UP, sf,"/");
            return sf.append(junit).toString();
        }
    }

    /**
     * The id is bound as its decimal text.
     */
    public static BigDecimal queryMasterPrice(int wyzj) {
        BigDecimal bigDecimal = DbUtils.queryDecimal("select jgb from XT_MJCS where id = ? ", new String[]{ValueHelper.concatIntString(wyzj,"")});
        return bigDecimal;
    }

    /**
     * The empty GUID means "no customer filter": the sum covers every customer's receipts for that
     * day.
     */
    public static BigDecimal queryDailyReceivable(Date today) {
        UUID id = GuidHelper.emptyGuid();
        return queryDailyReceivableForCustomer(today, id);
    }

    public static BigDecimal queryDailyReceivableForCustomer(Date dateCZRQ, UUID customerID) {
        String sql;
        // A non-empty customer id adds the WLDWID filter and a third bound parameter. The empty
        // GUID keeps only the two date parameters.
        boolean eKH = customerID.compareTo(GuidHelper.emptyGuid()) != 0;
        // The day is the half-open range [date, date+1). Rows with LX 1913 count negatively,
        // unless sfzwysk is '1', in which case they count 0.
        sql = "SELECT SUM(CASE a.LX WHEN 1913 THEN ( case b.sfzwysk when '1' then 0 else - b.JE end) ELSE b.JE END)AS JE FROM CW_CQKDZB a left join cw_cqkdcb b on a.id = b.zbid WHERE a.CZRQ >= ? AND a.CZRQ < ? ";
        String[] param2;
        if (eKH) {
            sql = ValueHelper.concatStrings(sql, "AND a.WLDWID = ? ");
            param2 = new String[]{DateUtils.formatDate(dateCZRQ), DateUtils.formatDate(DateUtils.addDays(dateCZRQ, 1)), customerID.toString()};
        } else {
            param2 = new String[]{DateUtils.formatDate(dateCZRQ), DateUtils.formatDate(DateUtils.addDays(dateCZRQ, 1))};
        }
        return DbUtils.queryDecimal(sql, param2);
    }

    public static BigDecimal querySalesAmountByCustomer(Date currentData, UUID customerID, String str) {
        BigDecimal zje = BigDecimal.ZERO;
        String sql;
        UUID gId = GuidHelper.emptyGuid();
        // The search text is wrapped as %str%. An empty str yields '%%', which the first OR branch
        // matches, so all customers pass the text filter.
        String searchKey = ValueHelper.concatThree("%", str, "%");

        // "? = ?" compares customerID with the empty GUID, so passing the empty GUID disables the
        // customer filter. The bound order must match the ten placeholders exactly.
        sql = "SELECT SUM(A.ZJE) JE FROM XS_HHDD A INNER JOIN XS_KHDA B ON A.KHID=B.ID WHERE A.RQ >= ? AND A.RQ < ?  AND (B.ID = ? or ? = ?)  AND ('%%' = ? OR B.KHMC LIKE ? OR B.KHBH LIKE ? OR B.ZJM LIKE ? OR B.LXR LIKE ?) ";
        zje = DbUtils.queryDecimal(sql, new String[]{DateUtils.formatDate(currentData), DateUtils.formatDate(DateUtils.addDays(currentData, 1)),
                customerID.toString(), customerID.toString(), gId.toString(), searchKey, searchKey, searchKey, searchKey, searchKey});
        return zje;
    }

    public static BigDecimal queryCustomerPrice(UUID khid, UUID ppid, UUID cpid, int xstype) {
        final String sql = "select dj from xs_khdhkc where khid = ? and ppid = ? and cpid = ? and xslx = ? ";
        final String[] selectionArgs = {khid.toString(), ppid.toString(), cpid.toString(), String.valueOf(xstype)};
        BigDecimal dj = DbUtils.queryDecimal(sql, selectionArgs);
        // Any nonzero price is returned as queried. Otherwise the result is BigDecimal.ZERO.
        if (dj.compareTo(BigDecimal.ZERO) != 0) {
            return dj;
        } else {
            return BigDecimal.ZERO;
        }
    }

    public static void updateAttachment(UUID id, ContentValues values) {
        DbUtils.update2("Attachment", values, " id = ? ", new String[]{id.toString()});
    }

    public static void saveSignatureImage(UUID voucherId, Bitmap bm, boolean isSc) {
        byte[] imageByte = JsonUtil.bitmapToBytes(bm);
        String signatureStr =ImageUtil2.encodeImage(imageByte);
        String sql = "insert into XS_DZQMTP (ZBID,RQ,TPNR,SFSC) values (?,?,?,?)";
        // The signature is stored as encoded image text, stamped with the current date-time and
        // the isSc flag.
        DbUtils.executeStatement(sql, new String[]{voucherId.toString(),DateUtils.getNowDateTime(),signatureStr,ConvertUtils.boolToString(isSc)});
    }

    /**
     *
     * @param id 客户ID
     */
    public static void saveCustomer(UUID id, String khjc, UUID category, String namePY, String ssbid_khbh,
                       UUID route, UUID region, String khlxr, String dZ, String lxdh,
                       String latitude, String longitude, double jfxs, String bz, UUID khlx, boolean sfwzc,
                       int khJCBZQ, int khKABZQ, boolean isSC ) {

        String sqls;
        sqls =  "update XS_KHDA \nset KHMC =?, LXR =?, DH=?, alilat=?, alilng=?, XXDZ=?, BZ=?, BFZQ=?,khbh = ?, spkh = ? \n" +
                "where ID= ? ";


        // The main customer row is always updated first, by ID. The temp table is then updated or
        // inserted, so it mirrors the same values.
        DbUtils.executeStatement(sqls, new String[]{khjc, khlxr, lxdh, latitude, longitude, dZ, bz, String.valueOf(khJCBZQ), ssbid_khbh, namePY, id.toString()});

        Table tblTemp = DbUtils.queryHelper("select * from XS_KHDATemp where ID =? ", new String[]{id.toString()}).getTable(0);
        if (tblTemp != null && tblTemp.getRowCount() > 0) {
            // An existing temp row gets the coordinates written to both Latitude/Longitude and
            // alilat/alilng.
            sqls = "update XS_KHDATemp \nset KHMC = ?,LXR =?,DH=?,Latitude=?,Longitude=?, alilat = ?, alilng = ? ," +
                    "XXDZ=?, BZ=?, BFZQ=?, SFSC = ?, khbh = ?, spkh = ?\n" +
                    "where ID= ? ";
            DbUtils.executeStatement(sqls, new String[]{khjc, khlxr, lxdh,
                    latitude, longitude, latitude, longitude, dZ, bz, String.valueOf(khJCBZQ), ConvertUtils.boolToString(isSC), ssbid_khbh, namePY, id.toString()});
        } else {
            // A new temp row is inserted with zt fixed to 1, and with fresh GUIDs for xldyid and
            // qykhhfid. Its parameter list must stay in column order.
            sqls = "insert into XS_KHDATemp (ID,KHLBID,QYID,XLID,KHBH,KHMC,LXR,XXDZ,DH,KHJFXS,BZ,SPKH,Latitude,Longitude, alilat, alilng," +
                    "KHLXID,zcsj,sfscyh,SKLBID,xldyid,qykhhfid,BFZQ,zt, sfsc) values (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?, ?, ?,1, ?) ";
            DbUtils.executeStatement(sqls, new String[]{id.toString(), category.toString(), region.toString(), route.toString(),
                    ssbid_khbh, khjc, khlxr, dZ, lxdh, String.valueOf(jfxs), bz, namePY, latitude, longitude, latitude, longitude,
                    khlx.toString(), DateUtils.getNowDateTime(), ConvertUtils.boolToString(sfwzc), String.valueOf(khKABZQ),
                    GuidHelper.generateGuidNow().toString(), GuidHelper.generateGuidNow().toString(), String.valueOf(khJCBZQ), ConvertUtils.boolToString(isSC)});
        }
    }

    public static void adjustStock(UUID ZBID, UUID ckID, UUID cpID, Date scrq, double outSl, double inSl) {
        // Stock rows are keyed by product, production date, warehouse and today's date. Each day
        // gets its own row per batch.
        String sql = "SELECT 1 FROM XS_KC WHERE CPID = ? AND SCRQ = ?  AND CKID = ? AND RQ = ?";

        final String[] selectionArgs = {cpID.toString(), DateUtils.formatDate(scrq), ckID.toString(), DateUtils.getTodayString()};

        try {
            String id = DbUtils.queryStringArgs(sql, selectionArgs);
            // If a row exists, outSl and inSl are added to CKSL and RKSL. If not, a new row starts
            // with these amounts as its totals.
            if (!id.equals("")) {
                String sql2 = "UPDATE XS_KC SET CKSL = CKSL + ?,RKSL = RKSL + ? WHERE CPID = ? AND SCRQ = ? AND CKID = ? AND RQ = ?";
                String[] aArgs2 = {String.valueOf(outSl), String.valueOf(inSl), cpID.toString(), DateUtils.formatDate(scrq), ckID.toString(), DateUtils.getTodayString()};
                DbUtils.executeStatement(sql2, aArgs2);
            } else {
                ContentValues updateSpData = new ContentValues();
                updateSpData.put("id", GuidHelper.generateGuidNow().toString());
                updateSpData.put("RQ", DateUtils.getTodayString());
                updateSpData.put("GSID", ZBID.toString());
                updateSpData.put("CKID", ckID.toString());
                updateSpData.put("CPID", cpID.toString());
                updateSpData.put("scrq", DateUtils.formatDate(scrq));
                updateSpData.put("CKSL", outSl);
                updateSpData.put("rksl", inSl);
                DbUtils.insert("XS_KC", updateSpData);
            }
        } catch (final RuntimeException e) {
            // Runtime failures are rethrown with a Chinese prefix plus the original message. The
            // original exception is not attached as the cause.
            throw new RuntimeException(ValueHelper.newBuilder("冲减库存失败，错误信息：").append(e.getMessage().toString()).toString());
        }
    }

    /**
     * 判断客户是否有超期欠款，有则提示用户
     *
     * @param act    showMessage需要的当前Activity
     * @param khid   调用此法下单操作者的选择的客户id
     * @param khName 拼入提示“不允许进行…”中的文字
     * @return 有超期欠款时返回true，此时不继续操作且已提示用户
     */
    public static boolean checkOverdueDebt(Activity act, UUID khid, String khName) {
        //找到khid的父id
        UUID pId = getRootCustomerId(khid);
        //穷举判断pId的过期数
        int guoqiCount = countOverdueReceivables(pId);
        boolean checkFailed = guoqiCount > 0;
        if (checkFailed) {
            // The message template is first assembled around khName. %1$s then takes the overdue
            // count and %2$s takes the safety days.
            String desc = String.format(ValueHelper.concatThree("当前客户超期欠款【%1$s条】，超过了后台设定的安全欠款天数【%2$s天】，不允许进行",khName,"！请先收欠款。"), guoqiCount,
                    getSafetyCreditDays(pId));
            UiHelper.showMessage(act, desc, new Object[0]);
        }
        return checkFailed;
    }

    /**
     * A limit of zero or less means no limit. Otherwise the order is over the limit only when
     * orderAmt is strictly greater.
     */
    public static boolean isOverCreditLimit(UUID ctmId, BigDecimal orderAmt) {
        BigDecimal creditAmt = getSafetyCreditAmount(ctmId);
        //最低欠款额度：保存欠款后不得超出最低欠款额度
        return creditAmt.compareTo(BigDecimal.ZERO) > 0 && orderAmt.compareTo(creditAmt) > 0;
    }

    /**
     * 获取商品信息*/
    public static Table queryProductById(UUID id) {
        String sql = "" +
                " SELECT A.*,C.JLDWMC AS ZJJLDWMC, D.JLDWMC AS LSJLDWMC, E.PPID, F.PPMC, F.PPMC || ' ' || A.CPMC || ' ' || A.GGXH ProductName FROM [XS_CPDA] A " +
                "inner JOIN XS_JLDW C ON C.ID = A.ZJJLDWID inner JOIN XS_JLDW D ON D.ID = A.LSJLDWID INNER JOIN XS_PPCPDY  E ON E.CPID = A.ID AND E.SFZF = 0  " +
                "INNER JOIN XS_PP  F ON F.ID = E.PPID WHERE  A.SFZF = ? AND  A.ID = ? ";
        // Only non-voided products (SFZF false) with a non-voided brand mapping are returned. If
        // the product has several valid brand mappings, there is one row per brand.
        return DbUtils.queryHelper(sql, new String[]{ConvertUtils.boolToString(false), id.toString()}).getTable(0);
    }

    /**
     * 返回商品在仓库中的可用库存合计，另加上传入的数量
     *
     * @param kcZBID 商品id
     * @param ckid   仓库id
     */
    public static int queryAvailableStock(UUID kcZBID, UUID ckid, int DDCBYKSL) {
        // DDCBYKSL is added inside SUM, so it counts once for each matching stock row. The sum
        // spans all dates and batches for the product in that warehouse.
        String sql = " SELECT SUM(ZRKC+RKSL-CKSL+TZSL- YCKSL + ?) KYKC FROM  XS_KC A WHERE CPID = ? AND CKID = ? ";
        return DbUtils.queryInt(sql, new String[]{String.valueOf(DDCBYKSL), kcZBID.toString(), ckid.toString()});
    }

    /**
     * 返回当天的库存数量
     *
     * @param kcZBID 订单商品id
     * @param ckid   订单仓库id
     * @param scrq   订单商品生产日期
     */

    public static int queryDailyStock(UUID kcZBID, UUID ckid, Date scrq) {
        // The result is today's available stock for one production batch: opening stock plus in,
        // minus out, plus adjustment, minus pre-out.
        String sql = " SELECT ZRKC + RKSL - CKSL + TZSL -ycksl FROM XS_KC WHERE CPID = ? AND CKID = ? AND RQ = ? AND SCRQ = ? ";
        return DbUtils.queryInt(sql, new String[]{kcZBID.toString(), ckid.toString(), DateUtils.getTodayString(), DateUtils.format2(scrq, "yyyy-MM-dd")});
    }

    public static int queryCustomerQuantity(UUID customerId, UUID pinPaiId1, UUID spId1, int selectedXslx) {
        // A sales type of 0 matches every xslx, which is why the value is bound twice.
        String sql = "select sl from xs_khdhkc where khid = ? and ppid = ? and cpid = ? and (xslx = ? or ? = '0')";
        final String[] param2 = {customerId.toString(), pinPaiId1.toString(), spId1.toString(), String.valueOf(selectedXslx), String.valueOf(selectedXslx)};
        int sl = DbUtils.queryInt(sql, param2);
        return sl;
    }

    public static int setUploadFlag(UUID ywykqzbid, boolean b) {
        ContentValues values = new ContentValues();
        // The flag is stored as text "1" or "0".
        values.put("isUpload", b ? "1" : "0");
        int up = DbUtils.update2("XS_YWYKQZB", values, " id = ?", new String[]{ywykqzbid.toString()});
        return up;
    }

    /**
     * 按编码查找客户订货商品
     */
    public static Table queryProductsBySearch(String searchKey, UUID customerID) {
        StringBuilder billCodeIdsInWhere;
        billCodeIdsInWhere = findProductIdsByCode(searchKey);
        // An empty id list returns an empty Table without querying, so the SQL never gets an empty
        // IN ().
        if (billCodeIdsInWhere.length() > 0) {
            // The search matches products by id, or child products (dkwlx 2203) whose zcpid is in
            // the list. Results are restricted to products in the customer's order list
            // (xs_khDhkc). lsxs is 1 when the customer appears in current or history vouchers
            // containing the product.
            String sql = "SELECT distinct 0 RowId,A.[ID] ProductId,A.[CPMC] ProductName,A.[GGXH] ProductModel,A.[ZJJLDWID] ProductBigUnitId, C.JLDWMC AS ProductBigUnitName," +
                    "A.[LSJLDWID] ProductSmallUnitId, D.JLDWMC AS ProductSmallUnitName,A.[ZLHSBL] ProductConvertRate,'2000-01-01' ProduceDate,0 SaleType,0 Quantity, " +
                    "G.SL XSQuantity,0 Price,A.[BZQ] ShelfLife,0 jgjb, 0 Amount, A.CPMC ProductNameOld,0 ConsignmentType, E.PPID BrandId,F.PPMC BrandName,A.TM barcode," +
                    "'' PromotionID,0 PromotionGroup,0 IsModel,0 TeamNum,'' PromotionItemId,0 PromotionType,A.SLJFXS,A.JEJFXS,0 JF, 0 DSL, 0 XSL,0 XTDJ,'' CKCKID,'' BJLX," +
                    "0 XSLX,'' " + //oldID
                    "oldID,'' ddzbid,'' ddcbid,0 isNew ,a.zjldwid,ifnull(h.jldwmc,'') zjldw,a.zjhsbl zjhsbl,a.zdsj zdsj,a.zgsj zgsj,'' rkckid, '' bz  ," +
                    "0 oldQuantity ,a.clzdsj clzdsj,a.clzgsj clzgsj,'2000-01-01' hrscrq,'2000-01-01' dyyscrq,a.zjtm zjtm,a.zdwtm zdwtm,a.cplbid as cplbid,b.flbid as flbid," +
                    "'' zcpid,0 xtdjjgjb, 0 sccjdj, 0 sccjjgjb,'' dhcbid,'' hhbh, 0 zsl, C.JLDWMC ddw, ifnull(h.jldwmc,'') zdw, D.JLDWMC xdw, 0 xsdwlx," +
                    "A.SFXSNXGJG SFXSNXGJG, A.SFTHNXGJG  SFTHNXGJG , " +
                    "A.MRXSDW MRXSDW, A.MRDYDW MRDYDW,A.YWYCBJ YWYCBJ,A.SPSX SPSX,  " +

                    " (case (select 1 from xs_ckzb where id in (select ckzbid from xs_ckcb where cpid = a.id  ) and khid = ? limit 0,1) when 1" +
                    " then 1 else (case (select 1 from xs_ckzbhis where id in (select ckzbid from xs_ckcbhis where cpid = a.id  ) and khid = ? limit 0,1) when 1 then 1 else 0 end) end) as lsxs,\n" +
                    " '00000000-0000-0000-0000-000000000000' fhjhid, 0 fhlx, b.cplbmc as cplbmc, dl.cplbmc as cpdlbmc, A.dybzq dybzq \n FROM [XS_CPDA] A LEFT JOIN XS_CPLB B ON A.CPLBID = B.ID LEFT JOIN XS_CPLB dl ON b.flbid = dl.ID" +
                    "\n LEFT JOIN XS_JLDW C ON C.ID = A.ZJJLDWID LEFT JOIN XS_JLDW D ON D.ID = A.LSJLDWID LEFT JOIN  XS_JLDW h ON H.ID = a.zjldwid " +
                    "INNER JOIN XS_PPCPDY  E ON E.CPID = A.ID AND E.SFZF = 0  " +
                    "INNER JOIN XS_PP F ON F.ID = E.PPID inner join xs_khDhkc G on G.PPID = E.PPID AND G.CPID = A.ID " +
                    "WHERE A.SFZF = ? AND ((A.ID IN (" +
                    billCodeIdsInWhere.toString() +
                    ")) or (a.zcpid in (" + billCodeIdsInWhere.toString() + ") and a.dkwlx = 2203) ) AND G.KHID = ? ";

            //是否显示历史购买品前置
            boolean historyTop = AppConfig.isHistorySaleTopShow();
            // With the history-first setting, previously sold products come first. Both orders
            // then sort by name using localized collation.
            sql = ValueHelper.newBuilder(sql)
                    .append(historyTop ? " ORDER BY lsxs desc, productName COLLATE LOCALIZED asc"
                            : " ORDER BY productName COLLATE LOCALIZED asc")
                    .toString();

            // Parameters are given in placeholder order: the customer id for the two lsxs
            // subqueries, then SFZF false, then G.KHID.
            Table tb = DbUtils.queryHelper(sql, new String[]{customerID.toString(),customerID.toString(), ConvertUtils.boolToString(false), customerID.toString()}).getTable(0);
            return tb;
        } else {
            return new Table();
        }
    }
}
