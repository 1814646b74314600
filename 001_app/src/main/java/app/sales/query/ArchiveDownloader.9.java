package app.sales.query;

import app.data.Field2;
import app.data.ResultSet;
import app.data.Row;
import app.data.Table;
import app.net.Settings2;
import app.util.bind.ValueHelper;
import app.util2.DesUtils;
import app.util2.FileUtils;
import app.util2.UiHelper;
import common.json.JsonUtil;
import lombok.SneakyThrows;

import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class ArchiveDownloader {

    public final void syncReminder(Table table) {
        int rowCount = table.getRowCount();
        UiHelper.showProgress(String.format("正在同步%1$s(%2$s)......", "提醒信息", rowCount));
        List<Field2> fields = new ArrayList<>();
        String[] columns = {"ID", "KHID", "TXXX", "KSSJ", "JSSJ", "SFZF"};
        for (int i = 0; i < columns.length; i++)
            fields.add(new Field2(columns[i], i + 1));
        insertRows(table, "XS_TXXX",
                "提醒信息", fields);
    }

    public final void syncFileType(Table table) {
        int rowCount = table.getRowCount();
        UiHelper.showProgress(String.format("正在同步%1$s(%2$s)......", "文件类型", rowCount));
        List<Field2> fields = new ArrayList<>();
        String[] columns = {"ID", "LXMC", "PX", "SFZF"};
        for (int i = 0; i < columns.length; i++)
            fields.add(new Field2(columns[i], i + 1));
        insertRowsFiltered(table, "XS_WJLX",
                "文件类型", fields, "ID", false);
    }

    public final void syncLineArchive(Table table) {
        int rowCount = table.getRowCount();
        UiHelper.showProgress(String.format("正在同步%1$s(%2$s)......", "线路档案", rowCount));
        List<Field2> fields = new ArrayList<>();
        String[] columns = {"ID", "XLMC", "SFZF"};
        for (int i = 0; i < columns.length; i++)
            fields.add(new Field2(columns[i], i + 1));
        insertRowsFiltered(table, "XS_XLDA",
                "线路档案", fields, "ID", false);
    }

    public final void syncCustomerOrderReturn(Table table, boolean isFull) {
        int rowCount = table.getRowCount();
        UiHelper.showProgress(String.format("正在同步%1$s(%2$s)...", "客货订还货单数量", rowCount));
        List<Field2> fields = new ArrayList<>();
        String[] columns = {"ID", "KHID", "PPID", "CPID", "SL", "JE", "dj", "XSLX"};
        for (int i = 0; i < columns.length; i++)
            fields.add(new Field2(columns[i], i + 1));
        if (isFull)
            insertRows(table, "XS_KHDHKC",
                    "客户订还货单数量", fields);
        else
            insertRows(table, "XS_KHDHKC",
                    "客户订还货单数量", fields, "id");
    }

    // Deletes every stored file in the background, then removes the records of the handled files.
    public final void uploadAndSyncFiles() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                Table pu = StateStore.loadFileRecords();
                for (Row r : pu.rows) {
                    String url = r.getValue(r.columns.getField("fileAddress")).toString();
                    try {
                        FileUtils.deleteWithParents(url);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    r.setInt("result", 1);
                }
                for (Row row : pu.findRows("result", 1)) {
                    UUID id = row.getUuid(row.columns.getField("ID"));
                    StateStore.deleteFileRecord(row.getUuid(row.columns.getField("ID")));
                    FileUtils.deleteCachedImage(id);
                }
            }
        }).start();
    }

    public void syncSalesmanAttendance(Table table) {
        int rowCount = table.getRowCount();
        UiHelper.showProgress(String.format("正在同步%1$s(%2$s)...", "业务员考勤从表", rowCount));
        List<Field2> fields = new ArrayList<>();
        String[] columns = {"ID", "KQZBID", "KHID", "DDSJ", "LDSJ", "SBDDS", "SFSC", "XLID",
                "Latitude", "Longitude", "jwdlx", "addr", "dwfs", "dwjd", "dwjl", "kqlx",
                "ztsj", "tdyyid", "xcbftx", "ywyid", "sftd"};
        for (int i = 0; i < columns.length; i++)
            fields.add(new Field2(columns[i], i + 1));
        insertRows(table, "xs_ywykqcb",
                "业务员考勤从表", fields, "ID");
    }

    public void syncBaseTypeData(Table table) {
        int rowCount = table.getRowCount();
        UiHelper.showProgress(String.format("正在同步%1$s(%2$s)...", "基础类型数据", rowCount));
        List<Field2> fields = new ArrayList<>();
        String[] columns = {"id", "fid", "lx", "mc", "gxsj", "sfzf", "sm"};
        for (int i = 0; i < columns.length; i++)
            fields.add(new Field2(columns[i], i + 1));
        insertRowsFiltered(table, "xs_baseMode",
                "基础类型数据", fields, "ID", false);
    }

    public void syncSalesmanTask(Table table) {
        int rowCount = table.getRowCount();
        UiHelper.showProgress(String.format("正在同步%1$s(%2$s)...", "业务员任务表", rowCount));
        List<Field2> fields = new ArrayList<>();
        String[] columns = {"id", "ywyid", "nf", "yf", "ydxzkh", "ydbfkh", "ydxsje", "gxsj", "sfzf"};
        for (int i = 0; i < columns.length; i++)
            fields.add(new Field2(columns[i], i + 1));
        insertRowsFiltered(table, "xs_ywyrw",
                "业务员任务表", fields, "ID", false);
    }

    public void syncSalesmanLineMapping(Table table) {
        int rowCount = table.getRowCount();
        UiHelper.showProgress(String.format("正在同步%1$s(%2$s)...", "业务员线路对应", rowCount));
        List<Field2> fields = new ArrayList<>();
        String[] columns = {"ID", "CompanyGuid", "XLID", "YWYID", "SFZF", "GXSJ"};
        for (int i = 0; i < columns.length; i++)
            fields.add(new Field2(columns[i], i + 1));
        insertRows(table, "XS_YWYXLDY",
                "业务员线路对应", fields, "ID");
    }

    public final void syncPriceChangeType(Table table) {
        int rowCount = table.getRowCount();
        UiHelper.showProgress(String.format("正在同步%1$s(%2$s)......", "变价类型", rowCount));
        List<Field2> fields = new ArrayList<>();
        String[] columns = {"ID", "BJMC", "BJJC", "BJSX", "BJXX", "SFZF", "CompanyGuid", "PX", "GXSJ"};
        for (int i = 0; i < columns.length; i++)
            fields.add(new Field2(columns[i], i + 1));
        insertRowsFiltered(table, "XT_BJLX",
                "变价类型", fields, "ID", false);
    }

    public void markMessageRead(UUID messageIdentifier) {
        List<Map<String, String>> list = new ArrayList<>(1);
        final Map<String, String> insList;
        ValueHelper.putUuidMapAndList(messageIdentifier, (insList = new HashMap<>(1)), "rowid", list, insList);
        try {
            requestWithTimeout("updatejpushmessagereadstate",
                    DesUtils.encrypt(JsonUtil.toJson(list), "CHANGEME"));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public final void syncSalesmanArchive(Table table) {
        int rowCount = table.getRowCount();
        UiHelper.showProgress(String.format("正在同步%1$s(%2$s)...", "业务员档案", rowCount));
        List<Field2> fields = new ArrayList<>();
        String[] columns = {"ID", "ywyxm", "ywylbid"};
        for (int i = 0; i < columns.length; i++)
            fields.add(new Field2(columns[i], i + 1));
        insertRows(table, "xs_ywyda",
                "业务员档案", fields);
    }

    public final void syncParameterSettings(Table table) {
        int rowCount = table.getRowCount();
        UiHelper.showProgress(String.format("正在同步%1$s(%2$s)...", "系统配置参数", rowCount));
        List<Field2> fields = new ArrayList<>();
        String[] columns = {"ID", "XTCSBM", "XTCSMC", "XTCSZ", "EnableEdit", "CompanyGuid"};
        for (int i = 0; i < columns.length; i++)
            fields.add(new Field2(columns[i], i + 1));
        insertRows(table, "xt_xtcs",
                "系统配置参数", fields);
    }

    public final void syncAgreementBundle(ResultSet rs) {
        int rowCount = rs.getTable(0).getRowCount();
        UiHelper.showProgress(String.format("正在同步%1$s(%2$s)...", "客户陈列协议", rowCount));
        List<Field2> fields = new ArrayList<>();
        String[] columns = {"ID", "XYBH", "XYMC", "CLCP", "KHID", "SFXYJC", "ZHJCSJ", "XYKSSJ", "XYJSSJ", "XYJE",
                "SYJE", "FHCS", "SYFHCS", "KHYJ", "XYSFWC", "XYWCSJ", "XYWCR", "SFBHGDZC", "SFZF", "XYCJSJ", "XYQDYWYID",
                "SYBID", "YWYID", "MOBILEID", "FHBZ", "YHBZ", "XTBZ", "ISEXAMINE", "SHR", "SHRQ", "XYQDR", "skfs", "skje",
                "skfy", "skfl", "xjje" , "sfsc", "ckid", "HCDID", "XYQDRID"};
        for (int i = 0; i < columns.length; i++)
            fields.add(new Field2(columns[i], i + 1));
        insertRowsFiltered(rs.getTable(0), "xy_clxy",
                "陈列协议", fields, "id", false);
        rowCount = rs.getTable(1).getRowCount();
        UiHelper.showProgress(String.format("正在同步%1$s(%2$s)...", "陈列协议返还计划", rowCount));
        fields.clear();
        columns = new String[]{"ID", "XYID", "CPID", "PPID", "KMID", "SL", "JE", "YHBZ", "XTBZ",
                "XYCJSJ", "CJSJ", "SFZF", "YEAR", "MONTH", "LX", "SYSL", "SYJE"};
        for (int i = 0; i < columns.length; i++)
            fields.add(new Field2(columns[i], i + 1));
        insertRowsFiltered(rs.getTable(1), "XY_FHJH",
                "陈列协议返还计划", fields, "id", false);
        rowCount = rs.getTable(2).getRowCount();
        UiHelper.showProgress(String.format("正在同步%1$s(%2$s)...", "陈列协议返还计划执行", rowCount));
        fields.clear();
        columns = new String[]{"ID", "KHID", "XYID", "FHJHID", "CKCBID", "LX", "CPID", "YSL", "FHSL", "YJE",
                "FHJE", "YHBZ", "XTBZ", "CZR", "CZRID", "ZXSJ", "SFSC"};
        for (int i = 0; i < columns.length; i++)
            fields.add(new Field2(columns[i], i + 1));
        insertRows(rs.getTable(2), "XY_FHJHZX",
                "陈列协议返还计划执行", fields, "id");
        rowCount = rs.getTable(3).getRowCount();
        UiHelper.showProgress(String.format("正在同步%1$s(%2$s)...", "陈列协议检查", rowCount));
        fields.clear();
        columns = new String[]{"ID", "XYID", "YWYKQCBID", "KHID", "SFYC", "YHBZ", "JCRQ", "CZR", "CZRID", "MOBILEID", "SFSC"};
        for (int i = 0; i < columns.length; i++)
            fields.add(new Field2(columns[i], i + 1));
        insertRows(rs.getTable(3), "XY_XYJC",
                "陈列协议检查", fields, "id");
        rowCount = rs.getTable(4).getRowCount();
        UiHelper.showProgress(String.format("正在同步%1$s(%2$s)...", "陈列协议固定资产", rowCount));
        fields.clear();
        columns = new String[]{"ID", "KHID", "GDZCID", "XYID", "SL", "JE", "CJSJ", "SFZF", "YHBZ"};
        for (int i = 0; i < columns.length; i++)
            fields.add(new Field2(columns[i], i + 1));
        insertRowsFiltered(rs.getTable(4), "XY_KHGDZC",
                "陈列协议固定资产", fields, "id", false);
    }

    public final void syncEmployeeArchive(Table table) {
        int rowCount = table.getRowCount();
        UiHelper.showProgress(String.format("正在同步%1$s(%2$s)...", "员工档案", rowCount));
        List<Field2> fields = new ArrayList<>();
        String[] columns = {"id", "bmid", "bmmc", "ygbm", "ygxm", "zjm", "zwid", "zwmc", "zpdz", "dh", "sfzf", "ywyid"};
        for (int i = 0; i < columns.length; i++)
            fields.add(new Field2(columns[i], i + 1));
        insertRowsFiltered(table, "rs_ygda",
                "员工档案", fields, "ID", false);
    }

    public final void syncUserWarehousePermission(Table table) {
        int rowCount = table.getRowCount();
        UiHelper.showProgress(String.format("正在同步%1$s(%2$s)......", "用户仓库权限", rowCount));
        List<Field2> fields = new ArrayList<>();
        String[] columns = {"id", "yhid", "ckid", "px"};
        for (int i = 0; i < columns.length; i++)
            fields.add(new Field2(columns[i], i + 1));
        insertRows(table, "XS_YHCKDY",
                "用户仓库权限", fields);
    }

    public final void syncSwipeFeeData(Table table) {
        int rowCount = table.getRowCount();
        UiHelper.showProgress(String.format("正在同步%1$s(%2$s)...", "刷卡费率数据", rowCount));
        List<Field2> fields = new ArrayList<>();
        String[] columns = {"Id", "SKSKFSID", "SKFL", "SKFDE", "EWMLJ", "SKSKFSMC", "SFZF"};
        for (int i = 0; i < columns.length; i++)
            fields.add(new Field2(columns[i], i + 1));
        insertRowsFiltered(table, "XS_SKFLB",
                "刷卡费率数据", fields, "ID", false);
    }

    public final void syncRegionCustomerDivision(Table table) {
        int rowCount = table.getRowCount();
        UiHelper.showProgress(String.format("正在同步%1$s(%2$s)......", "区域客户划分", rowCount));
        List<Field2> fields = new ArrayList<>();
        String[] columns = {"ID", "QYID", "KHID", "PPID", "SFZF"};
        for (int i = 0; i < columns.length; i++)
            fields.add(new Field2(columns[i], i + 1));
        insertRowsFiltered(table, "XS_qykhhf",
                "区域客户划分", fields, "Id", false);
    }

    public final void syncRegionPrice(Table table) {
        int rowCount = table.getRowCount();
        UiHelper.showProgress(String.format("正在同步%1$s(%2$s)......", "区域价", rowCount));
        List<Field2> fields = new ArrayList<>();
        String[] columns = {"ID", "QYID", "CPID", "DJ", "SFZF", "jylsj"};
        for (int i = 0; i < columns.length; i++)
            fields.add(new Field2(columns[i], i + 1));
        insertRowsFiltered(table, "XS_QYJG",
                "区域价", fields, "Id", false);
    }

    public final void syncSpecialPriceAllocation(Table table) {
        int rowCount = table.getRowCount();
        UiHelper.showProgress(String.format("正在同步%1$s(%2$s)......", "特价分配", rowCount));
        List<Field2> fields = new ArrayList<>();
        String[] columns = {"ID", "TJZBID", "KHID", "KHLBID", "CZRQ", "SFZF"};
        for (int i = 0; i < columns.length; i++)
            fields.add(new Field2(columns[i], i + 1));
        insertRowsFiltered(table, "XS_TJFP",
                "特价分配", fields, "ID", false);
    }

    public final void syncSpecialPrice(Table table) {
        int rowCount = table.getRowCount();
        UiHelper.showProgress(String.format("正在同步%1$s(%2$s)......", "特价", rowCount));
        List<Field2> fields = new ArrayList<>();
        String[] columns = {"ID", "KHID", "CPID", "DJ", "KSRQ", "JSRQ", "SFZF"};
        for (int i = 0; i < columns.length; i++)
            fields.add(new Field2(columns[i], i + 1));
        insertRowsFiltered(table, "XS_TJ",
                "特价", fields, "Id", false);
    }

    public final void syncBrandCorrespondence(Table table) {
        int rowCount = table.getRowCount();
        UiHelper.showProgress(String.format("正在同步%1$s(%2$s)......", "事业部品牌对应", rowCount));
        List<Field2> fields = new ArrayList<>();
        String[] columns = {"id", "sybid", "ppid", "gxsj", "CompanyGuid", "SFZF"};
        for (int i = 0; i < columns.length; i++)
            fields.add(new Field2(columns[i], i + 1));
        insertRowsFiltered(table, "XS_SYBPPDY",
                "事业部品牌对应", fields, "Id", false);
    }

    public synchronized Settings2 fetchFileByName(String zipName, String code) throws UnsupportedEncodingException, MalformedURLException {
        zipName = JsonUtil.baseUrlFor(zipName) + '/' + zipName;
        URL url = new URL(zipName);

        return requestWithTimeout(url, code);
    }

    @SneakyThrows
    public synchronized Settings2 fetchPartitionedFile(String s, String company) {
        String[] eSplits = s.split("_", -1);
        s = JsonUtil.baseUrlFor(s) + '/' + eSplits[0] + '/' + eSplits[1] + '/' + eSplits[2];
        URL url = new URL(s);

        return requestWithTimeout(url, company);
    }
}
