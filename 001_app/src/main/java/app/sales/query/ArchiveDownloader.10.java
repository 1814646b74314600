package app.sales.query;

import app.data.Field2;
import app.data.Table;
import app.util.bind.ValueHelper;
import app.util2.UiHelper;
import comm.listener.ScanListener;
import java.util.ArrayList;

// Sync steps for single tables: each one logs its progress, collects the column names through
// ValueHelper.addItemAndSum (whose result is the next index) and hands them to the shared table sync.
public class ArchiveDownloader {
   /**
    * Syncs the user-permission rows from source into XT_YHZQXS through the filtered insert, keyed
    * on CDID with the flag set to true.
    */
   public final void syncUserPermissions(Table source) {
      UiHelper.showProgress(String.format("正在同步%1$s(%2$s)......", "用户权限", source.getRowCount()));
      // Column order in dst decides the order of items, so a name must not be moved without
      // checking how the shared sync matches items to source columns.
      String[] dst = {"ID", "YHZID", "CDID", "CompanyGuid", "Field1", "Field2", "Field3", "Field4", "Field5", "Field6", "Field7", "Field8", "Field9", "Field10", "Field11", "Field12", "Field13", "Field14", "Field15", "Field16", "Field17", "Field18", "Field19", "Field20", "sfzf", "gxsj"};
      ArrayList<Field2> items = new ArrayList<>();

      // The loop body is empty on purpose: ValueHelper.addItemAndSum adds dst[i] to items and its
      // result becomes the next i, so the step of 1 moves through every name in order. With 26
      // names items ends with 26 entries in the same order as dst.
      for (int i = 0; i < dst.length; i = ValueHelper.addItemAndSum(dst[i], items, i, 1)) {
      }

      // The key column here is CDID rather than ID, so rows are matched on that column for this
      // table.
      this.insertRowsFiltered(source, "XT_YHZQXS", "用户权限", items, "CDID", true);
   }

   /**
    * Syncs salesman sales rows into xs_ydxsph. This one passes no key column and goes through
    * insertRows rather than the filtered insert.
    */
   public void syncSalesmanSales(Table source) {
      UiHelper.showProgress(String.format("正在同步%1$s(%2$s)...", "业务员销售信息表", source.getRowCount()));
      String[] dst = new String[]{"ywyid", "ywyxm", "rq", "jrbf", "bybf", "jrxsje", "jrthje", "jrxs", "byxsje", "bythje", "byxs", "jrpm", "bypm"};
      ArrayList<Field2> items = new ArrayList<Field2>();

      for (int i = 0; i < dst.length; i = ValueHelper.addItemAndSum(dst[i], items, i, 1)) {
      }

      this.insertRows(source, "xs_ydxsph", "业务员销售信息表", items);
   }

   /**
    * The progress text names the asset category table, while the rows go to zc_gdzc, the fixed
    * asset table, keyed on id.
    */
   public final void syncFixedAssets(Table source) {
      UiHelper.showProgress(String.format("正在同步%1$s(%2$s)...", "固定资产类别", source.getRowCount()));
      String[] dst = new String[]{"ID", "ZCMC", "ZCBM", "GGXH", "ZCLBID", "JLDWID", "SL", "DJ", "CD", "GYS", "ZZS", "YHBZ", "SFZF"};
      ArrayList<Field2> items = new ArrayList<Field2>();

      for (int i = 0; i < dst.length; i = ValueHelper.addItemAndSum(dst[i], items, i, 1)) {
      }

      // The label passed here differs from the one shown in the progress text above.
      this.insertRows(source, "zc_gdzc", "固定资产", items, "id");
   }

   /**
    * Syncs the salesman monthly trend rows into XS_YWYYDXSQS with no key column.
    */
   public void syncSalesmanMonthlyTrend(Table source) {
      UiHelper.showProgress(String.format("正在同步%1$s(%2$s)...", "业务员当月趋势数据信息表", source.getRowCount()));
      String[] dst = new String[]{"YWYID", "ywyxm", "RQ", "je", "cklxid"};
      ArrayList<Field2> items = new ArrayList<Field2>();

      for (int i = 0; i < dst.length; i = ValueHelper.addItemAndSum(dst[i], items, i, 1)) {
      }

      this.insertRows(source, "XS_YWYYDXSQS", "业务员当月趋势数据信息表", items);
   }

   /**
    * Syncs fixed asset categories into zc_gdzclb, keyed on id.
    */
   public final void syncFixedAssetCategories(Table source) {
      UiHelper.showProgress(String.format("正在同步%1$s(%2$s)...", "固定资产类别", source.getRowCount()));
      String[] dst = new String[]{"ID", "FLBID", "ZCLBMC", "SFZF"};
      ArrayList<Field2> items = new ArrayList<Field2>();

      for (int i = 0; i < dst.length; i = ValueHelper.addItemAndSum(dst[i], items, i, 1)) {
      }

      this.insertRows(source, "zc_gdzclb", "固定资产类别", items, "id");
   }

   /**
    * Syncs attachment records into Attachment through the filtered insert with the flag set to
    * true, keyed on ID.
    */
   public final void syncAttachments(Table source) {
      UiHelper.showProgress(String.format("正在同步%1$s(%2$s)......", "附件信息", source.getRowCount()));
      String[] dst = new String[]{"ID", "ParentId", "ZBID", "WJLX", "AttachmentTypeId", "FileName", "FileAddress", "WebUrl", "FileExtension", "FileSize", "FileDisplaySize", "Description", "OperatorId", "OperatorDate", "GXSJ", "SFZF", "SFSC", "SFXZ"};
      ArrayList<Field2> items = new ArrayList<Field2>();

      for (int i = 0; i < dst.length; i = ValueHelper.addItemAndSum(dst[i], items, i, 1)) {
      }

      this.insertRowsFiltered(source, "Attachment", "附件信息", items, "ID", true);
   }

   /**
    * The finance account, receivable, template, region, product and promotion steps below all use
    * the filtered insert with the flag false; only permissions, attachments, invoice headers and
    * order finance info pass true.
    */
   public final void syncFinanceAccounts(Table source) {
      UiHelper.showProgress(String.format("正在同步%1$s(%2$s)......", "财务科目表", source.getRowCount()));
      String[] dst = new String[]{"ID", "KMBM", "KMMC", "SFZF"};
      ArrayList<Field2> items = new ArrayList<Field2>();

      for (int i = 0; i < dst.length; i = ValueHelper.addItemAndSum(dst[i], items, i, 1)) {
      }

      this.insertRowsFiltered(source, "CW_KM", "财务科目表", items, "ID", false);
   }

   public final void syncCustomerReceivables(Table source) {
      UiHelper.showProgress(String.format("正在同步%1$s(%2$s)...", "客户应收款", source.getRowCount()));
      String[] dst = new String[]{"ID", "GSID", "RQ", "CKZBID", "SKDID", "KHID", "PPID", "YHID", "KXLX", "JE", "ML", "YE", "SFSR", "BZ", "SFFK", "SFSK", "CompanyGuid", "ZBID", "sfzf"};
      ArrayList<Field2> items = new ArrayList<Field2>();

      for (int i = 0; i < dst.length; i = ValueHelper.addItemAndSum(dst[i], items, i, 1)) {
      }

      this.insertRowsFiltered(source, "CW_YISK", "客户应收款", items, "ID", false);
   }

   public final void syncReceiptPrintTemplates(Table source) {
      UiHelper.showProgress(String.format("正在同步%1$s(%2$s)...", "小票打印模板", source.getRowCount()));
      // The key passed below is "Id", matching the spelling of the first name in dst.
      String[] dst = new String[]{"Id", "mblx", "sfgsh", "mbnr", "mbpz", "gxsj", "sfzf"};
      ArrayList<Field2> items = new ArrayList<Field2>();

      for (int i = 0; i < dst.length; i = ValueHelper.addItemAndSum(dst[i], items, i, 1)) {
      }

      this.insertRowsFiltered(source, "printmodel", "小票打印模板", items, "Id", false);
   }

   public final void syncInvoiceHeaders(Table source) {
      UiHelper.showProgress(String.format("正在同步%1$s(%2$s)...", "票头信息", source.getRowCount()));
      String[] dst = new String[]{"ID", "CompanyGuid", "MC", "BZ", "SFZF", "GXSJ", "CJRQ"};
      ArrayList<Field2> items = new ArrayList<Field2>();

      for (int i = 0; i < dst.length; i = ValueHelper.addItemAndSum(dst[i], items, i, 1)) {
      }

      this.insertRowsFiltered(source, "XS_PTXX", "票头信息", items, "ID", true);
   }

   public final void syncRegionCodes(Table source) {
      UiHelper.showProgress(String.format("正在同步%1$s(%2$s)......", "编码区域", source.getRowCount()));
      String[] dst = new String[]{"ID", "QYMC", "PX", "SFZF"};
      ArrayList<Field2> items = new ArrayList<Field2>();

      for (int i = 0; i < dst.length; i = ValueHelper.addItemAndSum(dst[i], items, i, 1)) {
      }

      this.insertRowsFiltered(source, "XS_BMQY", "编码区域", items, "ID", false);
   }

   public final void syncVehicleRecords(Table source) {
      UiHelper.showProgress(String.format("正在同步%1$s(%2$s)...", "车辆信息", source.getRowCount()));
      // The progress text says 车辆信息 while the label passed to insertRows says 车辆档案; both describe
      // the same xs_clda rows.
      String[] dst = new String[]{"id", "CH", "lxr", "LXDH", "CC", "dw", "PSLX", "BZ", "px", "SFZF", "ckid", "rj"};
      ArrayList<Field2> items = new ArrayList<Field2>();

      for (int i = 0; i < dst.length; i = ValueHelper.addItemAndSum(dst[i], items, i, 1)) {
      }

      this.insertRows(source, "xs_clda", "车辆档案", items);
   }

   public final void syncProductRegionData(Table source) {
      UiHelper.showProgress(String.format("正在同步%1$s(%2$s)......", "产品编码区域数据", source.getRowCount()));
      String[] dst = new String[]{"ID", "QYID", "CPID", "BM", "SFZF"};
      ArrayList<Field2> items = new ArrayList<Field2>();

      for (int i = 0; i < dst.length; i = ValueHelper.addItemAndSum(dst[i], items, i, 1)) {
      }

      this.insertRowsFiltered(source, "XS_CPBMQYDY", "产品编码区域数据", items, "ID", false);
   }

   public final void syncProductCategories(Table source) {
      UiHelper.showProgress(String.format("正在同步%1$s(%2$s)......", "产品类别", source.getRowCount()));
      String[] dst = new String[]{"ID", "FLBID", "QTBM", "CPLBMC", "PX", "SFZF"};
      ArrayList<Field2> items = new ArrayList<Field2>();

      for (int i = 0; i < dst.length; i = ValueHelper.addItemAndSum(dst[i], items, i, 1)) {
      }

      this.insertRowsFiltered(source, "XS_CPLB", "产品类别", items, "ID", false);
   }

   public final void syncPromotionItems(Table source) {
      UiHelper.showProgress(String.format("正在同步%1$s(%2$s)......", "促销从表", source.getRowCount()));
      // dst starts with "id" but the key passed below is "Id", so any match on the key name relies
      // on how the shared sync compares case.
      String[] dst = new String[]{"id", "CXZBID", "CPID", "SL", "DJ", "SFZCP", "PPID", "SFZF"};
      ArrayList<Field2> items = new ArrayList<Field2>();

      for (int i = 0; i < dst.length; i = ValueHelper.addItemAndSum(dst[i], items, i, 1)) {
      }

      this.insertRowsFiltered(source, "XS_CXCB", "促销从表", items, "Id", false);
   }

   public final void syncPromotionAllocations(Table source) {
      UiHelper.showProgress(String.format("正在同步%1$s(%2$s)......", "促销分配", source.getRowCount()));
      String[] dst = new String[]{"ID", "CXZBID", "KHID", "KHLBID", "SFZF"};
      ArrayList<Field2> items = new ArrayList<Field2>();

      for (int i = 0; i < dst.length; i = ValueHelper.addItemAndSum(dst[i], items, i, 1)) {
      }

      this.insertRowsFiltered(source, "XS_CXFP", "促销分配", items, "ID", false);
   }

   public final void syncPromotionMaster(Table source) {
      UiHelper.showProgress(String.format("正在同步%1$s(%2$s)......", "促销主表", source.getRowCount()));
      String[] dst = new String[]{"ID", "KHID", "KHLBID", "CXMC", "KSRQ", "JSRQ", "DDWSL", "XDWSL", "LX", "SFZF"};
      ArrayList<Field2> items = new ArrayList<Field2>();

      for (int i = 0; i < dst.length; i = ValueHelper.addItemAndSum(dst[i], items, i, 1)) {
      }

      this.insertRowsFiltered(source, "XS_CXZB", "促销主表", items, "Id", false);
   }

   public final void syncOrderFinanceInfo(Table source) {
      UiHelper.showProgress(String.format("正在同步%1$s(%2$s)...", "订单附属财务信息表", source.getRowCount()));
      String[] dst = new String[]{"Id", "DDZBID", "LX", "MC", "SFSR", "JE", "BZ", "CompanyGuid", "sfzf"};
      ArrayList<Field2> items = new ArrayList<Field2>();

      for (int i = 0; i < dst.length; i = ValueHelper.addItemAndSum(dst[i], items, i, 1)) {
      }

      this.insertRowsFiltered(source, "xs_ddfscwb", "订单附属财务信息表", items, "id", true);
   }

   /**
    * Turns download progress into a percentage message. The callback passed in is not kept.
    */
   public class ProgressListener implements ScanListener {
      public ProgressListener(Callback callback) {
      }

      @Override
      public void onProgress(long max, long progress) {
         // Skips the update when max is 0 or negative, which would otherwise divide by zero in the
         // percentage.
         if (max > 0L) {
            // Integer maths truncates every value. For example, max 2048000 and progress 1024000
            // show 50% (1000K/2000K). The 100L multiply comes before the divide so the percentage
            // is not truncated to 0. It can overflow only if progress is beyond about 9.2e16.
            UiHelper.showProgress(
               String.format("正在进行数据下载 %1$s%% (%2$sK/%3$sK)", 100L * progress / max, progress / 1024L, max / 1024L)
            );
         }
      }
   }
}
