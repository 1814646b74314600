package app.sales.query;

import app.config.AppConfig;
import app.data.Table;
import app.util2.DateUtils;
import app.util2.DbUtils;
import app.util2.GuidHelper;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class SalesQueries {
  /**
   * 搜索在库商品资料
   *
   * @param text       搜索文本
   * @param psid       上级类别ID
   * @param id         产品类别ID
   * @param uuidStock  仓库ID
   * @param inStock    是否同时列出无库存的商品
   * @return 资料表
   */
  public static Table queryStockProducts(String text, UUID psid, UUID id, UUID uuidStock, boolean inStock) {
    // 类别为 uuidPsi 时改用空GUID
    UUID kindId = id.equals(AppConfig.uuidPsi) ? GuidHelper.zeroGuid() : id;

    // Every SELECT in this union must keep the same column list in the same order, since UNION ALL
    // matches columns by position. The balance expression ZRKC + RKSL - CKSL + TZSL - YCKSL must
    // match the one in the NOT IN subquery below, or products can be listed twice or dropped.
    String sqlSearch =
      "SELECT * FROM (" +
        "SELECT 0 RowID," +
        "A.ID ProductId," +
        " A.CPMC ProductName," +
        " A.GGXH ProductModel," +
        " A.ZJJLDWID ProductBigUnitId," +
        " C.JLDWMC AS ProductBigUnitName," +
        " A.LSJLDWID ProductSmallUnitId," +
        " D.JLDWMC AS ProductSmallUnitName," +
        " A.ZLHSBL ProductConvertRate," +
        "ifnull(kc.scrq, '2000-01-01') ProduceDate," +
        " 0 SaleType," +        // 销售方式
        " 0 Quantity," +
        "'' XSQuantity,"+
        " A.CPMC ProductNameOld," +
        " 0 ConsignmentType," +
        " F.ID BrandId," +
        " F.PPMC BrandName," +  // 品牌名称
        " '' PromotionID,"+
        " A.cplbid as cplbid," +
        " '' bz," +      // 备注
        " a.zjldwid," +  // 中级单位ID
        " ifnull(h.jldwmc,'') zjldw," +  // 中级单位名称
        " a.zjhsbl," +   // 中级_转化比例
        " 0 sfpd," +
        " 0 DSL," +      //单品数量
        " 0 ZSL," +      //组合数量
        " 0 XSL," +      //销售数量
        " b.flbid as flbid, b.cplbmc as cplbmc" +
      " FROM xs_kc kc inner join xs_cpda a on kc.cpid = a.id" +
            " INNER JOIN XS_JLDW C ON C.ID = A.ZJJLDWID" +
            " INNER JOIN XS_JLDW D ON D.ID = A.LSJLDWID" +
            " LEFT JOIN  XS_JLDW h ON H.ID = A.zjldwid" +
            " INNER JOIN XS_PPCPDY E ON E.CPID = A.ID AND E.SFZF = 0 " +
            " INNER JOIN XS_PP F ON F.ID = E.PPID " +
            " left join xs_cplb b on b.id = a.cplbid" +
        " WHERE A.SFZF = 0 " +
            " AND (A.CPLBID = ?" +
                " OR ? = '00000000-0000-0000-0000-000000000000')" +
            " AND KC.CKID = ?" +
            " AND (kc.ZRKC + kc.RKSL - kc.CKSL + kc.TZSL - kc.YCKSL) > 0" +
            " AND A.SPSX = 0" +
            " AND (\'%%\' = ?" +
                " OR A.ZJM LIKE ?" +
                " OR A.CPBH LIKE ?" +
                " OR A.TM LIKE ?" +
                " OR A.CPMC LIKE ?" +
                " OR A.ZJTM LIKE ?" +
                " OR A.zdwtm LIKE ?" +
                " OR A.GGXH LIKE ? )" +
            " and (b.flbid = ?" +
                " OR ? = '00000000-0000-0000-0000-000000000000') " +
        "";

    // 追加没有库存的商品资料
    if (inStock && !id.equals(AppConfig.uuidPsi)) {
      // The stock test here is the exact negation of the first branch (NOT IN the set with
      // positive balance for this warehouse), so a product never appears in both halves of the
      // UNION ALL. ProduceDate is a fixed literal because these rows have no stock record.
      sqlSearch += " UNION ALL " +
        "SELECT 0 RowID," +
        "A.ID ProductId," +
        " A.CPMC ProductName," +
        " A.GGXH ProductModel," +
        " A.ZJJLDWID ProductBigUnitId," +
        " C.JLDWMC AS ProductBigUnitName," +
        " A.LSJLDWID ProductSmallUnitId," +
        " D.JLDWMC AS ProductSmallUnitName," +
        " A.ZLHSBL ProductConvertRate," +
        "'2000-01-01' ProduceDate," +    // 生产日期
        " 0 SaleType," +  // 销售方式
        " 0 Quantity," +
        "'' XSQuantity,"+
        " A.CPMC ProductNameOld," +  //产品名称
        " 0 ConsignmentType," +
        " F.ID BrandId," +
        " F.PPMC BrandName," +
        " '' PromotionID,"+
        " A.cplbid as cplbid," +
        " '' bz," +      // 备注
        " a.zjldwid," +  // 中级单位ID
        " ifnull(h.jldwmc,'') zjldw," +  // 中级单位名称
        " a.zjhsbl," +   // 中级_转化比例
        " 0 sfpd," +
        " 0 DSL," +      //单品数量
        " 0 ZSL," +      //组合数量
        " 0 XSL," +      //销售数量
        " b.flbid as flbid, b.cplbmc as cplbmc" +
        " FROM XS_CPDA A" +    // 产品档案表
            " INNER JOIN XS_JLDW C ON C.ID = A.ZJJLDWID" +
            " INNER JOIN XS_JLDW D ON D.ID = A.LSJLDWID" +
            " LEFT JOIN  XS_JLDW h ON H.ID = A.zjldwid" +
            " INNER JOIN XS_PPCPDY E ON E.CPID = A.ID AND E.SFZF = 0 " +
            " INNER JOIN XS_PP F ON F.ID = E.PPID " +
            " left join xs_cplb b on b.id = a.cplbid" +
        " WHERE A.SFZF = 0 " +
            " AND A.SPSX = 0 " +
            " AND NOT(A.DKWLX = 2202 AND A.SFFKWGLKC ='1') " +
            " AND NOT(A.DKWLX = 2203 AND A.SFFKWGLKC ='0')" +
            " AND (A.CPLBID = ?" +
                " OR ? = '00000000-0000-0000-0000-000000000000') " +
            " AND A.ID NOT IN (" +
            " SELECT DISTINCT CPID FROM XS_KC WHERE (ZRKC + RKSL - CKSL + TZSL - YCKSL) > 0 AND CKID = ?)" +
            " AND (\'%%\' = ?" +
                " OR A.ZJM LIKE ?" +
                " OR A.CPBH LIKE ?" +
                " OR A.TM LIKE ?" +
                " OR A.CPMC LIKE ?" +
                " OR A.ZJTM LIKE ?" +
                " OR A.zdwtm LIKE ?" +
                " OR A.GGXH LIKE ? ) " +
            " and  (b.flbid = ?" +
                " OR ? = '00000000-0000-0000-0000-000000000000') " +
            "";
    }

    // The wrapping SELECT * FROM (...) lets one ORDER BY sort both branches together by the output
    // names cplbmc and productName.
    String sql = sqlSearch +
      ") order by cplbmc COLLATE LOCALIZED asc , productName COLLATE LOCALIZED asc ";

    // 设置参数
    List<String> params = new ArrayList<>();

    // Binding order mirrors the first SELECT: category twice, stock, eight LIKE patterns, parent
    // category twice, giving 13 values. The first of the eight patterns is compared to the literal
    // '%%', so an empty text yields "%%" and disables every LIKE filter at once.
    params.add(kindId.toString());
    params.add(kindId.toString());
    params.add(uuidStock.toString());
    params.add("%" + text + "%");
    params.add("%" + text + "%");
    params.add("%" + text + "%");
    params.add("%" + text + "%");
    params.add("%" + text + "%");
    params.add("%" + text + "%");
    params.add("%" + text + "%");
    params.add("%" + text + "%");
    params.add(psid.toString());
    params.add(psid.toString());

    // 无库存商品部分的参数
    if (inStock && !id.equals(AppConfig.uuidPsi)) {
      // The second branch takes the same 13 values in the same order, so the total is 26 when it
      // is appended and 13 otherwise. This guard must stay identical to the one that appends the
      // SQL, or the placeholder count and value count diverge.
      params.add(kindId.toString());
      params.add(kindId.toString());
      params.add(uuidStock.toString());
      params.add("%" + text + "%");
      params.add("%" + text + "%");
      params.add("%" + text + "%");
      params.add("%" + text + "%");
      params.add("%" + text + "%");
      params.add("%" + text + "%");
      params.add("%" + text + "%");
      params.add("%" + text + "%");
      params.add(psid.toString());
      params.add(psid.toString());
    }
    // Only the first result table is returned; an empty match yields an empty table.
    return DbUtils.query(sql, params.toArray(new String[0])).getTable(0);
  }

  /**
   * 按客户搜索商品资料
   *
   * @param text      搜索文本
   * @param psid      上级类别ID
   * @param cplbid    产品类别ID
   * @param tj        是否同时查询促销商品
   * @param uuidStock 仓库ID
   * @param uuidKind  客户ID
   * @return 资料表
   */
  public static Table queryCustomerProducts(String text, UUID psid, UUID cplbid, boolean tj, UUID uuidStock, UUID uuidKind) {
    // Placeholders are positional, so this list must follow the order of the ? marks in sqlSearch:
    // customer ID twice for the lsxs subqueries, stock twice, category twice, search pattern
    // twice, then parent category twice. Reordering either side silently binds values to the wrong
    // columns.
    List<String> params = new ArrayList<>();
    params.add(uuidKind.toString());
    params.add(uuidKind.toString());
    params.add(uuidStock.toString());
    params.add(uuidStock.toString());
    params.add(cplbid.toString());
    params.add(cplbid.toString());
    params.add("%" + text + "%");
    params.add("%" + text + "%");
    params.add(psid.toString());
    params.add(psid.toString());

    // DISTINCT is needed because the LEFT JOIN to XS_KC can return one row per stock record, and
    // the join on cpda matches either the main product (zcpid) or the product itself when
    // sffkwglkc = '1'. The search uses one LIKE over the concatenated code fields, so a pattern
    // can also match across the boundary between two adjacent fields.
    String sqlSearch = "SELECT" +
        " distinct 0 RowID," +                   //填充列标识
        "A.ID ProductId," +                                //商品ID
        " A.CPMC ProductName," +                           //商品名称
        " A.GGXH ProductModel," +                          //商品型号
        " A.ZJJLDWID ProductBigUnitId," +
        " C.JLDWMC AS ProductBigUnitName," +
        " A.LSJLDWID ProductSmallUnitId," +
        " D.JLDWMC AS ProductSmallUnitName," +
        " A.ZLHSBL ProductConvertRate," +                  //件转换瓶
        "ifnull(kc.scrq,'2000-01-01') ProduceDate," +                 //生产日期
        " 0 SaleType," +                                   //销售方式
        " 0 Quantity," +                                   //商品数量
        "'' XSQuantity,"+
        " 0 Price," +                                      //零售单价
        " A.BZQ ShelfLife," +                              //商品保质期
        " 0 jgjb," +                                       //价格级别
        " 0 Amount," +                                     //金额
        " A.CPMC ProductNameOld," +                        //原始商品名称
        " F.ID BrandId," +                                  //品牌ID
        " F.PPMC BrandName," +                             //品牌名称
        " '' PromotionID," +                               //促销ID
        " 0 PromotionGroup," +                             //促销组序
        " 0 IsModel," +                                    //是否模板
        " 0 TeamNum," +                                    //活动数量
        " '' PromotionItemId," +                           // PromotionItemId
        " 0 PromotionType," +                              //促销类别
        " A.SLJFXS SLJFXS," +                              // 数量积分系数
        " A.JEJFXS JEJFXS," +                              //  金额积分系数
        " 0 JF," +
        " 0 DSL," +                                        //单品数量
        " 0 XSL," +                                        //销售数量
        " 0 XTDJ," +  //单品的系统价
        " '' BJLX," +  //报价类型
        " '' oldID," +
        " a.zjldwid zjldwid,ifnull(h.jldwmc,'') zjldw, a.zjhsbl zjhsbl,'' rkckid,a.zdsj zdsj,a.zgsj zgsj," +
        "A.TM barcode" +
      " ,A.ZJM ZJM," +
      " '' bz," +         //备注
      " 0 OldQuantity," +
      " a.clzdsj clzdsj,a.clzgsj clzgsj," +
      " '2000-01-01' hrscrq," +
      " '2000-01-01' dyyscrq," +
      " a.zjtm zjtm," +
      " a.zdwtm zdwtm," +
      " a.cplbid as cplbid ," +
      " k.id as flbid, k.cplbmc as cpdlbmc," +
      " a.zcpid zcpid," +
      " '' dhcbid," +
      " '' hhbh," +
      " 0 zsl," +                                                             // 主产品的数量
      " C.JLDWMC ddw, ifnull(H.jldwmc, '') zdw,D.jldwmc xdw," +
      " 0 xsdwlx," +                                                          // 销售单位类型
      " A.SFXSNXGJG SFXSNXGJG," + // 销售最新价格
      " A.SFTHNXGJG SFTHNXGJG," + // 退货最新价格
      " A.MRXSDW MRXSDW," +
      " A.MRDYDW MRDYDW," +
      " A.SPSX SPSX," +
      " A.YWYCBJ YWYCBJ," +  // 业务员成本价
      " ( case (select 1 from xs_ckzb ckzb\n" +
      "INNER join xs_ckcb ckcb on ckcb.ckzbid = ckzb.id\n" +
      "where ckzb.khid = ? and ckcb.cpid = a.id  \n" +
      "   union all select 1 from xs_ckzbhis ckzb\n" +
      "INNER join xs_ckcbhis ckcb on ckcb.ckzbid = ckzb.id\n" +
      "where ckzb.khid = ? and ckcb.cpid = a.id limit 0,1) when 1 then 1 else 0 end \n" +
      "                ) as lsxs," +
      " '00000000-0000-0000-0000-000000000000' fhjhid, 0 fhlx, cplb.cplbmc as cplbmc,a.dkwlx \n" +
      " FROM XS_CPDA A INNER JOIN xs_cpda cpda ON (cpda.id = a.zcpid or (a.sffkwglkc = '1' and cpda.id = a.id))" +
            " INNER JOIN XS_JLDW C ON C.ID = A.ZJJLDWID" +
            " INNER JOIN XS_JLDW D ON D.ID = A.LSJLDWID" +
            " LEFT JOIN  XS_JLDW h ON H.ID = a.zjldwid" +
            " INNER JOIN XS_PPCPDY E ON E.CPID = A.ID AND E.SFZF = 0" +
            " INNER JOIN XS_PP F ON F.ID = E.PPID" +
            " left join xs_cplb cplb on cplb.id = a.cplbid " +
            " left join xs_cplb k on cplb.flbid = k.id" +
            " LEFT JOIN XS_KC KC ON KC.CPID = cpda.ID" +
        " WHERE A.SFZF = 0" +
        " AND NOT (A.DKWLX = 2202 AND A.SFFKWGLKC = '1')" +
        " and (kc.ckid = ? or '00000000-0000-0000-0000-000000000000' = ?)" +
        " AND (A.CPLBID = ?" +
        "   OR ? = '00000000-0000-0000-0000-000000000000')" +
            " AND (((cpda.ZJM || cpda.CPBH || cpda.TM || cpda.CPMC || cpda.ZJTM || cpda.ZDWTM || cpda.GGXH) LIKE ?)" +
            " or (a.sffkwglkc = '0' and ((a.ZJM || a.CPBH || a.TM || a.CPMC || a.ZJTM || a.ZDWTM || a.GGXH) LIKE ?)))" +
            " and (cplb.flbid = ? or '00000000-0000-0000-0000-000000000000' = ?) ";

    // Sorting by zcpid then producedate groups rows of the same main product together and lists
    // older production dates first within each group.
    String sqlOrder = " order by zcpid, producedate asc, a.dkwlx, cplb.cplbmc COLLATE LOCALIZED asc , productName COLLATE LOCALIZED asc ";

    // 如果需要存在促销信息, 则再查找活动
    if (tj) {
      // Promotion rows reuse the same column order as the first SELECT, with the promotion name
      // appended to ProductName and I.ID as PromotionID. Only promotions whose KSRQ..JSRQ window
      // contains today are included, and the string comparison relies on DateUtils.getTodayString
      // using the same date format as those columns.
      sqlSearch += " UNION ALL " +
        "SELECT DISTINCT" +
        " 0 RowId," +             //填充列标识
        "A.[ID] ProductId," +                           //商品ID
        "A.[CPMC] || '--' || I.CXMC ProductName," +
        "A.[GGXH] ProductModel," +                      //商品型号
        " A.ZJJLDWID ProductBigUnitId," +
        " C.JLDWMC AS ProductBigUnitName," +
        " A.LSJLDWID ProductSmallUnitId," +
        " D.JLDWMC AS ProductSmallUnitName," +
        "A.[ZLHSBL] ProductConvertRate," +              //件转换瓶
        "ifnull(kc.scrq,'2000-01-01') ProduceDate," +                 //生产日期
        "0 SaleType," +                                 //销售方式
        "0 Quantity," +                                 //商品数量
        "'' XSQuantity,"+
        "0 Price," +                                    //零售单价
        "A.[BZQ] ShelfLife," +                           //商品保质期
        "0 jgjb," +                                     //价格级别
        "0 Amount," +                                   //金额
        "A.CPMC ProductNameOld," +                        //原始商品名称
        "E.PPID BrandId," +                               //品牌ID
        "F.PPMC BrandName," +                            //品牌名称
        "I.ID PromotionID," +                           //促销ID
        "0 PromotionGroup," +                           //促销组序
        "0 IsModel," +                                  //是否模板
        " 0 TeamNum," +                                    //活动数量
        "'' PromotionItemId," +                            //促销选取的商品信息
        " 0 PromotionType," +                              //促销类别
        " A.SLJFXS SLJFXS," +                              // 数量积分系数
        " A.JEJFXS JEJFXS," +                              //  金额积分系数
        " 0 JF," +
        " 0 DSL," +                                        //单品数量
        " 0 XSL," +                                        //销售数量
        " 0 XTDJ," +  //单品的系统价
        " '' BJLX," +  //报价类型
        " '' oldID," +
        " a.zjldwid zjldwid,ifnull(h.jldwmc,'') zjldw," +  // 中级单位ID
        " a.zjhsbl zjhsbl," +              // 中级_转化比例
        " '' rkckid," +   // 入库出库单号
        "a.zdsj zdsj,a.zgsj zgsj" +
      "" +  // 最大单价和最高单价
      ",A.TM barcode" +
      "" +    //商品编码
      ",A.ZJM ZJM," +
      " '' bz," +      // 备注
      " 0 OldQuantity," +
      " a.clzdsj clzdsj,a.clzgsj clzgsj," +
      " '2000-01-01' hrscrq," +
      " '2000-01-01' dyyscrq," +
      " a.zjtm zjtm," +
      " a.zdwtm zdwtm," +
      " a.cplbid as cplbid," +
      " k.id as flbid, k.cplbmc as cpdlbmc," +
      " a.zcpid," +
      " '' dhcbid," +
      " '' hhbh," +
      " 0 zsl," +
      " C.JLDWMC ddw, ifnull(H.jldwmc, '') zdw, D.jldwmc xdw," +
      " 0 xsdwlx," +
      " A.SFXSNXGJG SFXSNXGJG," +
      " A.SFTHNXGJG SFTHNXGJG," +
      " A.MRXSDW MRXSDW," +
      " A.MRDYDW MRDYDW," +
      " A.SPSX SPSX," +
      " A.YWYCBJ YWYCBJ," + // 业务员成本价
      " ( case (select 1 from xs_ckzb ckzb\n" +
      "INNER join xs_ckcb ckcb on ckcb.ckzbid = ckzb.id\n" +
      "where ckzb.khid = ? and ckcb.cpid = a.id  \n" +
      "   union all select 1 from xs_ckzbhis ckzb\n" +
      "INNER join xs_ckcbhis ckcb on ckcb.ckzbid = ckzb.id\n" +
      "where ckzb.khid = ? and ckcb.cpid = a.id limit 0,1) when 1 then 1 else 0 end \n" +
      "                ) as lsxs," +
      " '00000000-0000-0000-0000-000000000000' fhjhid, 0 fhlx, cplb.cplbmc as cplbmc, a.dkwlx\n" +
      " FROM [XS_CPDA] A INNER JOIN XS_CPLB B ON A.CPLBID = B.ID " +
            " left join xs_cplb k on b.flbid = k.id" +
            " INNER JOIN XS_JLDW C ON C.ID = A.ZJJLDWID" +
            " INNER JOIN XS_JLDW D ON D.ID = A.LSJLDWID" +
            " LEFT JOIN  XS_JLDW h ON H.ID = a.zjldwid" +
            " INNER JOIN XS_PPCPDY  E ON E.CPID = A.ID AND E.SFZF = 0 " +
            " INNER JOIN XS_PP F ON F.ID = E.PPID" +
            " INNER JOIN XS_CXCB G ON A.ID = G.CPID" +
            " left join xs_cplb cplb on cplb.id = a.cplbid" +
            " INNER JOIN XS_CXZB I ON G.CXZBID = I.ID" +
            " LEFT JOIN XS_KC KC ON KC.CPID = A.ID" +
            " WHERE A.SFZF = 0 " +
                 " and (kc.ckid = ?" +
                 " or '00000000-0000-0000-0000-000000000000' = ?)" +
                 " AND (I.KSRQ <= ?" +
                 " AND I.JSRQ >= ?)" +
                 " AND (A.ZJM || A.CPBH || A.TM || A.CPMC || A.ZJTM || A.ZDWTM || A.GGXH) LIKE ?" +
                 " and (cplb.flbid = ? or '00000000-0000-0000-0000-000000000000' = ?) ";

      // 促销部分的参数
      params.add(uuidKind.toString());
      // The promotion branch repeats the same kind of bindings in its own order: customer twice
      // for lsxs, stock twice, today twice for the KSRQ/JSRQ window, one search pattern, then
      // parent category twice. These must be appended after the first branch's ten values because
      // the UNION ALL text follows it.
      params.add(uuidKind.toString());
      params.add(uuidStock.toString());
      params.add(uuidStock.toString());
      params.add(DateUtils.getTodayString());
      params.add(DateUtils.getTodayString());
      params.add("%" + text + "%");
      params.add(psid.toString());
      params.add(psid.toString());
    }

    // sql is assigned exactly once on each branch of the setting below.
    final String sql;
    // The alternative order puts lsxs desc first, so products the customer has bought before (lsxs
    // = 1 from either the current or the history tables) come to the top. It then uses the same
    // sort keys as sqlOrder.
    if (AppConfig.isHistorySaleTopShow()) {
      // 是否置顶历史商品
      sql = new StringBuilder(sqlSearch).append(" order by lsxs desc, zcpid, producedate asc, a.dkwlx, cplb.cplbmc COLLATE LOCALIZED asc , productName COLLATE LOCALIZED asc ").toString();
    } else {
      sql = new StringBuilder(sqlSearch).append(sqlOrder).toString();
    }

    return DbUtils.query(sql, params.toArray(new String[0])).getTable(0);
  }
}
