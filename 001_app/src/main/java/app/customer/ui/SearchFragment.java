/*
 * Searches local database tables for customers, employees, brands and products by keyword, shows
 * the matches in a list, and hands the picked row back to the fragment that opened the search. A
 * main-thread Handler drives the flow: message 0 reads the input box and starts a search,
 * queryByKeyword fills searchResult and posts message 1 to draw it, and loadAllCustomerItems
 * builds an in-memory table of customers and employees and posts message 2, which filters that
 * table against searchKeyword. searchCategory is set by newInstance and picks both the SQL that
 * runs and the columns onItemClick reads from the chosen row. Picking a row stores or bumps a
 * history record, passes the row's id and display text to targetFragment as pendingData, and pops
 * this fragment.
 */
package app.customer.ui;

import android.animation.ObjectAnimator;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ixrilor.android.control.FlowLayout;

import app.adapter.HistoryAdapter;
import app.adapter.ItemListAdapter;
import app.sales.query.SalesQueries;
import app.config.UserSession;
import app.data.Row;
import app.data.ResultSet;
import app.data.Table;
import app.dialog.BaseFragment;
import app.main.MainActivity;
import app.ui.dialog.ProgressDialog2;
import app.util2.DbUtils;
import app.util2.DateUtils;
import app.util2.GuidHelper;
import app.util2.UiHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Keeps all search state in public fields, which newInstance writes directly. The view fields are
 * never null-checked before use, so they must be bound before any handler message, tag click or
 * query runs.
 */
public class SearchFragment extends BaseFragment {
    public View scrollTarget;
    public float baseTranslationY;
    public int containerWidth;
    public int containerHeight;

    public android.view.View actionButton;
    public android.widget.ListView historyList;
    public android.view.ViewGroup hotContainer;
    public int hotCount;
    public app.data.Table hotTable;
    public android.widget.TextView keywordInput;
    public android.widget.ImageView micIcon;

    public static final String TAG = SearchFragment.class.getSimpleName();

    public int touchStartY;
    public int touchEndY;

    public ImageView micImageView;
    public ImageView deleteImageView;
    public TextView hotTitleTextView;
    public FrameLayout deleteFrame;
    public RelativeLayout historyLayout;
    public LinearLayout resultLayout;
    public EditText searchEditText;
    public Button btnSearch,btnClear;
    public ListView resultList;

    // 指示查询类型
    public String searchCategory = "";

    /**
     * Set by showLoadingDialog. showResults dismisses it only when searchResult is non-null.
     */
    public ProgressDialog2 pd;
    /**
     * Trimmed text of the current search, set by handler case 0 or a history tag. Case 2 filters
     * on it and saveSearchHistory stores it as the GJZ key.
     */
    public String searchKeyword = "";
    /**
     * showResults replaces this with a new instance on every call. onItemClick and
     * loadSelectedItems read rows from it by position, so a result must have been shown first.
     */
    public ItemListAdapter adapter;

    // 查询完成后通知的目标Fragment
    public BaseFragment targetFragment = null;

    // 查询完成后信息目标Fragment的What字段；
    public int targetWhat = -1;

    //查询结果
    public Table searchResult = null;
    /**
     * Combined customer and employee table. loadAllCustomerItems builds it once, and later "ygcx"
     * searches only refilter it in handler case 2 without querying again.
     */
    public Table lsAllCustomers = null;


    public int pageInOperation = 0;
    public ListView historyListView;
    public HistoryAdapter historyAdapter;
    public Table historyTable;

    /**
     * Keywords behind the history tags. Each tag view's tag holds an Integer index into this list,
     * which onTagClick and onTagSelect use to look up the keyword.
     */
    public List<String> mlHistoryItems = new ArrayList<String>();
    public FlowLayout hotFlowLayout;
    /**
     * Bound as the kc.ckid parameter in the stock-filtered product queries of queryByKeyword.
     */
    public UUID warehouseId = GuidHelper.emptyGuid();

    public int userOperationId = -1;

    /**
     * A value of 4 sends "cpcx_cx" and "cpcx_ps" searches to queryProductsByKeyword instead of the
     * stock-filtered union query.
     */
    public int sourceMode = -1;

    public ObjectAnimator hideAnimator;

    public ObjectAnimator showAnimator;

    public float lastY;

    // 是否按仓库过滤库存
    public boolean filterByWarehouse = false;

    public List<Row> distinctProductRows = new ArrayList<>();

    /**
     * Bound to the main looper, so every case runs on the UI thread and may touch views directly.
     * onDestroy drops any messages still queued.
     */
    public Handler handler = new Handler(Looper.getMainLooper()) {

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            switch (msg.what) {

                // 准备查询
                case 0:
                    // Trimming means input made only of spaces counts as empty and shows the toast
                    // instead of running a query.
                    searchKeyword = searchEditText.getText().toString().trim();
                    if (!searchKeyword.isEmpty()) {
                        showResultView();
                        // The "ygcx" category does not run keyword SQL. It loads or reuses the
                        // cached table and filters it in case 2.
                        if (searchCategory.equals("ygcx")) {
                            loadAllCustomerItems();
                        } else {
                            queryByKeyword(searchKeyword);
                        }
                    } else {
                        UiHelper.showToast("您还没有输入任何内容");
                    }
                    break;

                // 显示查询结果
                case 1:
                    showResults();
                    break;

                // Posted by loadAllCustomerItems once the combined table has at least one row. The
                // null check covers a message arriving with no cache.
                case 2:

                    if (lsAllCustomers == null) {
                        break;
                    }

                    Table resultTable = null;
                    try{
                        // The clone supplies the same field layout as the cache. Its rows are
                        // cleared so that only matching rows get added back.
                        resultTable = lsAllCustomers.clone();
                        resultTable.rows.clear();

                        Row lsAllCustomersTmpRow = null;
                        // A row matches if searchKeyword occurs in XM, ZJM, lowercased ZJM, YGBM
                        // or DH, tested in that order. The first hit adds the row once, so a row
                        // that matches several fields appears only once. All tests are
                        // case-sensitive except the lowercased ZJM. Example: keyword "ab" against
                        // ZJM "ABC" misses the raw value but hits "abc".
                        for (Row customerTableRow : lsAllCustomers.rows) {
                            String tmpXM = customerTableRow.getString(customerTableRow.table.getFieldIndex("XM"));
                            String tmpZJM = customerTableRow.getString(customerTableRow.table.getFieldIndex("ZJM"));
                            String tmpZJMLower = getAlphabet(tmpZJM);
                            String tmpYGBM = customerTableRow.getString(customerTableRow.table.getFieldIndex("YGBM"));
                            String tmpDH = customerTableRow.getString(customerTableRow.table.getFieldIndex("DH"));
                            if (tmpXM.contains(searchKeyword)) {
                                lsAllCustomersTmpRow=resultTable.addRow(customerTableRow);
                            }else if (tmpZJM.contains(searchKeyword) || tmpZJMLower.contains(searchKeyword)) {
                                lsAllCustomersTmpRow=resultTable.addRow(customerTableRow);
                            }else if(tmpYGBM.contains(searchKeyword)) {
                                lsAllCustomersTmpRow=resultTable.addRow(customerTableRow);
                            }else if(tmpDH.contains(searchKeyword)){
                                lsAllCustomersTmpRow=resultTable.addRow(customerTableRow);
                            }else {
                                continue;
                            }
                        }

                        // searchResult is assigned before showResults because showResults reads
                        // that field rather than taking a parameter.
                        searchResult = resultTable;
                        showResults();
                        Log.d(TAG, "handleMessage: case 2");
                    } catch (Exception ex) {
                        SalesQueries.writeLog("ucCustomerSearchfragment handler.handleMessage case 2 出错",ex.getMessage());
                    }
                    break;

                default:
                    break;
            }
        }

        // 大写字母转成小写

        private String getAlphabet(String str){
            // Lowercases each uppercase character one at a time and copies the rest unchanged. A
            // null input gives an empty string instead of throwing, so case 2 can call contains on
            // the result.
            StringBuilder sb = new StringBuilder();
            if (str != null) {
                for (int i = 0; i < str.length(); i++) {
                    char word = str.charAt(i);
                    if (Character.isUpperCase(word)) {
                        word = Character.toLowerCase(word);
                    }
                    sb.append(word);
                }
            }
            return sb.toString();
        }
    };

    /**
     * Callback with no overridden methods. showResults assigns it to each new adapter.
     */
    public ItemListAdapter.Callback adapterCallback = new ItemListAdapter.Callback() {
    };

    /**
     * Builds a fresh adapter from searchResult and labels it with the category and the current
     * input text. When searchResult is null it leaves the list and the loading dialog untouched.
     */
    public void showResults() {
        adapter = new ItemListAdapter(getActivity());
        adapter.callback = adapterCallback;

        if (null != searchResult) {

            adapter.clear();
            adapter.addAll(searchResult.rows);

            // An empty result still replaces the list adapter, which clears the old rows, and a
            // toast reports that nothing was found.
            if (searchResult.getRowCount() == 0) {
                UiHelper.showToast("无查询结果");
            }
            adapter.primaryText = searchCategory;
            adapter.secondaryText = searchEditText.getText().toString();
            resultList.setAdapter(adapter);

            if (pd != null) {
                pd.dismiss();
            }
        }
    }

    // 清除所有查询历史
    public void clearHistory(boolean promt) {

        // Only when promt is true does this clear the in-memory history rows, hide the history
        // list and tag layout, and delete this category's stored rows. When false it does nothing.
        if (promt) {

            historyTable.rows.clear();
            historyListView.setVisibility(View.GONE);
            hotFlowLayout.setVisibility(View.GONE);

            String sql = "delete from xs_searchHistory where LX  =  ?";
            // The delete filters on LX only, so history saved under other categories stays.
            DbUtils.executeStatement(sql, new String[] { searchCategory });
        }

    }

    // 通过关键字查询
    public void queryByKeyword(String keyword) {

        // Each case binds the keyword wrapped in % once per searched column, which makes every
        // column a substring LIKE match. The keyword is bound as a parameter, not concatenated
        // into the SQL. A category that matches no case leaves searchResult unchanged.
        switch (searchCategory) {

            // 客户查询
            case "khcx_bf":
            case "khcx_xj":
            case "khcx_dh":
            case "khcx_sfk":
            case "khcx_ck":
            case "khcx_dd":
            case "khcx_pd":
            case "khcx_ps":
                // Seven columns are searched, so seven identical patterns are bound in placeholder
                // order. The ID IN clause limits the matches to the ids produced by
                // SalesQueries.buildCustomerIdSubquery.
                ResultSet result = DbUtils.queryHelper(
                        "select * from XS_KHDA where (KHMC  like ? or KHBH like ? or SPKH like ? or DH like ? or LXR like ? or ZJM like ? or XXDZ like ? ) and ID IN " + SalesQueries.buildCustomerIdSubquery(),
                        new String[] { "%" + keyword + "%", "%" + keyword + "%", "%" + keyword + "%", "%" + keyword + "%","%" + keyword + "%","%" + keyword + "%","%" + keyword + "%" });
                searchResult   = result.getTable(0);
                break;

            // 品牌查询
            case "ppcx":
                ResultSet pp = DbUtils.queryHelper("select * from XS_PP where PPMC like ?",
                        new String[] { "%" + keyword + "%" });
                searchResult   = pp.getTable(0);
                break;

            // 搜索产品
            case "cpcx_cx":
            case "cpcx_ps":
                // Under sourceMode 4 or salesman mode the plain product search is used. Otherwise
                // the union keeps every product with spsx '1', plus spsx '0' products whose
                // computed stock ZRKC + RKSL - CKSL + TZSL - YCKSL is positive in warehouseId.
                // Example: 10 + 5 - 8 + 0 - 2 = 5, so that product is kept.
                if (this.sourceMode == 4 || UserSession.isSalesmanMode) {
                    searchResult = queryProductsByKeyword(keyword);
                } else {
                    // Fourteen keyword patterns fill the two halves of the union, seven each, and
                    // warehouseId fills the final kc.ckid placeholder. The order of the array must
                    // match the order of the placeholders.
                    ResultSet qt = DbUtils.queryHelper(
                            "select distinct A.id, a.cpmc, a.ggxh, a.tm, a.zjtm, a.zdwtm from XS_CPDA A INNER JOIN XS_PPCPDY B ON A.ID = B.CPID  where (A.CPMC like ? or A.ZJM like ? or A.CPBH like ? or A.TM like ? or A.ZJTM like ? or A.ZDWTM like ? or A.GGXH like ? ) AND B.SFZF = 0 AND A.SFZF = 0 and a.spsx = '1' union all " +
                                    "select distinct A.id, a.cpmc, a.ggxh, a.tm, a.zjtm, a.zdwtm from XS_CPDA A INNER JOIN XS_PPCPDY B ON A.ID = B.CPID left join xs_kc kc on kc.cpid = a.id  where (A.CPMC like ? or A.ZJM like ? or A.CPBH like ? or A.TM like ? or A.ZJTM like ? or A.ZDWTM like ? or A.GGXH like ? ) AND B.SFZF = 0 AND A.SFZF = 0 and a.spsx = '0' and kc.ckid = ? and (kc.ZRKC + kc.RKSL - kc.CKSL + kc.TZSL - kc.YCKSL) > 0 "
                            ,
                            new String[] { "%" + keyword + "%", "%" + keyword + "%", "%" + keyword + "%", "%" + keyword + "%","%" + keyword + "%","%" + keyword + "%","%" + keyword + "%"
                                  , "%" + keyword + "%", "%" + keyword + "%", "%" + keyword + "%", "%" + keyword + "%","%" + keyword + "%","%" + keyword + "%","%" + keyword + "%"
                                  , warehouseId.toString()});
                    searchResult   = qt.getTable(0);
                }
                break;
            // 查询产品
            case "cpcx_th":
            case "cpcx_kc":
            case "cpcx_pd":
            case "cpcx_khpd":
            case "cpcx_dh":
            case "cpcx_xs":
                searchResult = queryProductsByKeyword(keyword);
                break;
            // 按单查询产品
            case "cpcx_dd":
                // Without filterByWarehouse this runs the plain product search. With it, the query
                // checks stock as in "cpcx_cx", but its ckid test has a second placeholder, so
                // sixteen parameters are bound: fourteen patterns and then warehouseId twice.
                if (!this.filterByWarehouse) {
                    searchResult = queryProductsByKeyword(keyword);
                } else {
                    ResultSet qt = DbUtils.queryHelper(
                            "select distinct A.id, a.cpmc, a.ggxh, a.tm, a.zjtm, a.zdwtm from XS_CPDA A INNER JOIN XS_PPCPDY B ON A.ID = B.CPID  where (A.CPMC like ? or A.ZJM like ? or A.CPBH like ? or A.TM like ? or A.ZJTM like ? or A.ZDWTM like ? or A.GGXH like ? ) AND B.SFZF = 0 AND A.SFZF = 0 and a.spsx = '1' union all " +
                                    "select distinct A.id, a.cpmc, a.ggxh, a.tm, a.zjtm, a.zdwtm from XS_CPDA A INNER JOIN XS_PPCPDY B ON A.ID = B.CPID left join xs_kc kc on kc.cpid = a.id  where (A.CPMC like ? or A.ZJM like ? or A.CPBH like ? or A.TM like ? or A.ZJTM like ? or A.ZDWTM like ? or A.GGXH like ? ) AND B.SFZF = 0 AND A.SFZF = 0 and a.spsx = '0' and (kc.ckid = ? or ? = '00000000-0000-0000-0000-000000000000' " +
                                    ")and (kc.ZRKC + kc.RKSL - kc.CKSL + kc.TZSL - kc.YCKSL) > 0 "
                            ,
                            new String[] { "%" + keyword + "%", "%" + keyword + "%", "%" + keyword + "%", "%" + keyword + "%","%" + keyword + "%","%" + keyword + "%","%" + keyword + "%"
                                    , "%" + keyword + "%", "%" + keyword + "%", "%" + keyword + "%", "%" + keyword + "%","%" + keyword + "%","%" + keyword + "%","%" + keyword + "%"
                                    , warehouseId.toString(), warehouseId.toString()});
                    searchResult   = qt.getTable(0);
                }
                break;

            case "cpcx_yh":
                // Uses the same stock-filtered union as the non-salesman "cpcx_cx" branch, but
                // filterByWarehouse chooses it here rather than sourceMode.
                if (!this.filterByWarehouse) {
                    searchResult = queryProductsByKeyword(keyword);
                } else {
                    ResultSet qt = DbUtils.queryHelper(
                            "select distinct A.id, a.cpmc, a.ggxh, a.tm, a.zjtm, a.zdwtm from XS_CPDA A INNER JOIN XS_PPCPDY B ON A.ID = B.CPID  where (A.CPMC like ? or A.ZJM like ? or A.CPBH like ? or A.TM like ? or A.ZJTM like ? or A.ZDWTM like ? or A.GGXH like ? ) AND B.SFZF = 0 AND A.SFZF = 0 and a.spsx = '1' union all " +
                                    "select distinct A.id, a.cpmc, a.ggxh, a.tm, a.zjtm, a.zdwtm from XS_CPDA A INNER JOIN XS_PPCPDY B ON A.ID = B.CPID left join xs_kc kc on kc.cpid = a.id  where (A.CPMC like ? or A.ZJM like ? or A.CPBH like ? or A.TM like ? or A.ZJTM like ? or A.ZDWTM like ? or A.GGXH like ? ) AND B.SFZF = 0 AND A.SFZF = 0 and a.spsx = '0' and kc.ckid = ? and (kc.ZRKC + kc.RKSL - kc.CKSL + kc.TZSL - kc.YCKSL) > 0 "
                            ,
                            new String[] { "%" + keyword + "%", "%" + keyword + "%", "%" + keyword + "%", "%" + keyword + "%","%" + keyword + "%","%" + keyword + "%","%" + keyword + "%"
                                    , "%" + keyword + "%", "%" + keyword + "%", "%" + keyword + "%", "%" + keyword + "%","%" + keyword + "%","%" + keyword + "%","%" + keyword + "%"
                                    , warehouseId.toString()});
                    searchResult   = qt.getTable(0);
                }
                break;

            // 按产品类别查询产品
            case "cpcx_pc":
                // Joins on product category instead of the brand mapping and returns every product
                // column. Only A.SFZF is checked for voided rows.
                ResultSet cplb = DbUtils.queryHelper(
                        "SELECT A.* FROM XS_CPDA A INNER JOIN XS_CPLB B ON A.CPLBID = B.ID  WHERE (A.CPMC like ? or A.ZJM like ? or A.CPBH like ? or A.TM like ? or A.ZJTM like ? or A.ZDWTM like ? or GGXH like ? ) AND A.SFZF = 0 ",
                        new String[] { "%" + keyword + "%", "%" + keyword + "%", "%" + keyword + "%", "%" + keyword + "%","%" + keyword + "%","%" + keyword + "%","%" + keyword + "%" });
                searchResult   = cplb.getTable(0);
                break;

            // 酒品查询
            case "jpcx":
                ResultSet jp = DbUtils
                        .queryHelper(
                                "select * from XS_JPCPDA where CPMC like ? or ZJM like ? or CPBH like ? or TM like ? or ZJTM like ? or ZDWTM like ? or GGXH like ? ",
                                new String[] { "%" + keyword + "%", "%" + keyword + "%", "%" + keyword + "%", "%" + keyword + "%","%" + keyword + "%","%" + keyword + "%","%" + keyword + "%" });
                searchResult   = jp.getTable(0);
                break;

            default:
                break;
        }

        // Posts message 1 rather than calling showResults directly, so the list is redrawn on a
        // later pass of the main loop.
        if (searchResult != null) {
            // 发送查询结果
            Message msg = Message.obtain();
            msg.what = 1;
            handler.sendMessage(msg);
        }
    }

    @Override
    public void reloadData(){

        // Reloading just pops this fragment off the activity's stack.
        activity.popFragment(false, null, true);
    }

    /**
     * Keeps one row per LX and GJZ pair. An existing row gets GXSJ set to the current time and
     * SYPL increased by one. Otherwise a new row is inserted with SYPL "1". Example: a stored SYPL
     * of "3" is written back as "4".
     */
    public void saveSearchHistory() {
        String td = DateUtils.getNowDateTime();

        UUID rowId = GuidHelper.generateGuidNow();
        ResultSet result = DbUtils.queryHelper("select * from  xs_searchHistory where LX = ? and GJZ = ?", new String[] { searchCategory, searchKeyword });
        Table resultTable = result.getTable(0);

        // 如果存在，更新数量字段：使用频率
        if (resultTable.getRowCount() != 0) {

            // SYPL is read as text and parsed with Integer.parseInt, so a non-numeric stored value
            // throws NumberFormatException.
            String sypl = (Integer.parseInt(resultTable.getRow(0).getString(resultTable.getRow(0).table.getFieldIndex("SYPL"))) + 1) + "";
            String sql = "update xs_searchHistory set GXSJ = ? ,SYPL = ? where LX = ? and GJZ = ?";
            DbUtils.executeStatement(sql, new String[] { td, sypl, searchCategory, searchKeyword });
        } else {
            // 插入数据
            String sql = "insert into xs_searchHistory values (?,?,?,?,?)";
            // The insert names no columns, so these five values must follow the table's own column
            // order.
            DbUtils.executeStatement(sql, new String[] { rowId.toString(), searchCategory, searchKeyword, td, "1" });
        }
    }

    /**
     * Builds lsAllCustomers only on the first call. It takes non-voided XS_KHDA customers first
     * and rs_ygda employees second, maps both onto the shared columns ID, XM, ZJM, YGBM and DH,
     * and gives each group its own LB label. Message 2 is posted only when the table has rows, so
     * an empty table leads to no filtering and no result.
     */
    public void loadAllCustomerItems() {
        if (lsAllCustomers == null) {
            lsAllCustomers = new Table();
            lsAllCustomers.name = "searchygkh";

            lsAllCustomers.addField("ID");
            lsAllCustomers.addField("XM");
            lsAllCustomers.addField("LB");
            lsAllCustomers.addField("ZJM");
            lsAllCustomers.addField("YGBM");
            lsAllCustomers.addField("DH");


            // Customer name KHMC goes into XM and customer number KHBH goes into YGBM. This lets
            // customers and employees be filtered by the same fields in handler case 2.
            String sql = "select id, khmc, zjm, khbh, dh from XS_KHDA where sfzf = '0'";
            ResultSet customers =  DbUtils.query(sql);
            Table customerTable = customers.getTable(0);

            // 插入临时表
            for (int i = 0; i < customerTable.getRowCount(); i++) {

                // Values are written by looking up each column's index in lsAllCustomers, and the
                // row is added only after every column is filled.
                Row newRow = lsAllCustomers.newRow();

                // ID字段
                String id = customerTable.getRow(i).getString(customerTable.getRow(i).table.getFieldIndex("ID"));
                newRow.values[newRow.table.getFieldIndex("ID")] = id;

                // 名称字段
                String xm = customerTable.getRow(i).getString(customerTable.getRow(i).table.getFieldIndex("KHMC"));
                newRow.values[newRow.table.getFieldIndex("XM")] = xm;

                // 类别字段
                newRow.values[newRow.table.getFieldIndex("LB")] = "客户";

                // 组建码字段
                String zjm = customerTable.getRow(i).getString(customerTable.getRow(i).table.getFieldIndex("ZJM"));
                newRow.values[newRow.table.getFieldIndex("ZJM")] = zjm;

                // 员工编码字段
                String ygbm = customerTable.getRow(i).getString(customerTable.getRow(i).table.getFieldIndex("KHBH"));
                newRow.values[newRow.table.getFieldIndex("YGBM")] = ygbm;


                //电话
                String  dh= customerTable.getRow(i).getString(customerTable.getRow(i).table.getFieldIndex("DH"));
                newRow.values[newRow.table.getFieldIndex("DH")] = dh;

                lsAllCustomers.addRow(newRow);
            }

            // The field lookups below use the lowercase names as written in this select.
            sql = "select id, ygxm, zjm, ygbm, dh from rs_ygda where sfzf = '0'";
            ResultSet employees = DbUtils.query(sql);
            Table employeeTable = employees.getTable(0);

            // 插入临时表
            for (int i = 0; i < employeeTable.getRowCount(); i++) {

                Row newRow = lsAllCustomers.newRow();

                // ID字段
                String id = employeeTable.getRow(i).getString(employeeTable.getRow(i).table.getFieldIndex("id"));
                newRow.values[newRow.table.getFieldIndex("ID")] = id;

                // 名称字段
                String xm = employeeTable.getRow(i).getString(employeeTable.getRow(i).table.getFieldIndex("ygxm"));
                newRow.values[newRow.table.getFieldIndex("XM")] = xm;

                // 类别字段
                newRow.values[newRow.table.getFieldIndex("LB")] = "员工";

                // 组建码字段
                String zjm = employeeTable.getRow(i).getString(employeeTable.getRow(i).table.getFieldIndex("zjm"));
                newRow.values[newRow.table.getFieldIndex("ZJM")] = zjm;

                // 员工编码字段
                String ygbm = employeeTable.getRow(i).getString(employeeTable.getRow(i).table.getFieldIndex("ygbm"));
                newRow.values[newRow.table.getFieldIndex("YGBM")] = ygbm;

                //电话
                String  dh= employeeTable.getRow(i).getString(employeeTable.getRow(i).table.getFieldIndex("dh"));
                newRow.values[newRow.table.getFieldIndex("DH")] = dh;

                lsAllCustomers.addRow(newRow);
            }

        }

        // The check runs whether the table was just built or came from the cache.
        if (lsAllCustomers.getRowCount() > 0) {

            // 发送查询结果
            Message msg = Message.obtain();
            msg.what = 2;
            handler.sendMessage(msg);
        }

    }

    /**
     * Creates and shows a new dialog on every call, replacing the previous pd reference. The title
     * and content are set through titleText and contentText before show().
     */
    public final void showLoadingDialog() {
        pd = new ProgressDialog2(getActivity());
        pd.titleText = "搜索查询";
        if (pd.isShowing()) {
            pd.tvTitle.setText("搜索查询");
        }
        pd.contentText = "正在加载请稍等......";
        if (pd.isShowing()) {
            pd.tvTitle.setText("正在加载请稍等......");
        }
        pd.show();
    }

    /**
     * Saves history first, then reads the row's id and display text from the columns that
     * searchCategory selects: KHMC for customer categories, LB for "ygcx", PPMC for "ppcx" and
     * CPMC for the product categories.
     */
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

        // 保存历史记录
        saveSearchHistory();

        // position indexes the adapter most recently built by showResults.
        Row row = adapter.getItem(position);
        String strContent = null;
        UUID rowId = null;

        if (row != null) {
            switch (searchCategory) {

                // 客户1个字段
                case "khcx_bf":
                case "khcx_ck":
                case "khcx_dd":
                case "khcx_pd":
                case "khcx_ps":
                    rowId = row.getUuid(row.table.getFieldIndex("id"));
                    strContent = row.getString(row.table.getFieldIndex("KHMC"));
                    break;

                case "khcx_sfk":
                case "khcx_dh":
                case "khcx_xj":
                    rowId = row.getUuid(row.table.getFieldIndex("id"));
                    strContent = row.getString(row.table.getFieldIndex("KHMC"));
                    break;

                case "ygcx":
                    // Rows from the in-memory table carry an uppercase ID, and their category
                    // label LB is sent as the display text.
                    rowId = row.getUuid(row.table.getFieldIndex("ID"));
                    strContent = row.getString(row.table.getFieldIndex("LB"));
                    break;
                case "ppcx":
                    rowId = row.getUuid(row.table.getFieldIndex("ID"));
                    strContent = row.getString(row.table.getFieldIndex("PPMC"));
                    break;
                case "jpcx":
                case "cpcx_cx":
                case "cpcx_dh":
                case "cpcx_ps":
                case "cpcx_th":
                case "cpcx_pd":
                case "cpcx_khpd":
                case "cpcx_kc":
                case "cpcx_pc":
                case "cpcx_yh":
                case "cpcx_dd":
                case "cpcx_xs":
                    rowId = row.getUuid(row.table.getFieldIndex("ID"));
                    strContent = row.getString(row.table.getFieldIndex("CPMC"));
                    break;

                default:
                    break;
            }

            // The result reaches targetFragment as a Message whose what is targetWhat and whose
            // Bundle holds "id" and "strContent". onPreLoad is called before this fragment is
            // popped.
            Message msg = new Message();
            Bundle bundle = new Bundle();
            bundle.putString("id", rowId.toString());
            bundle.putString("strContent", strContent);
            msg.setData(bundle);
            msg.what = targetWhat;

            targetFragment.pendingData = msg;
            targetFragment.onPreLoad();

            activity.popFragment(false, null, true);
        }

    }

    // 初始化
    public static CustomerSearchFragment newInstance(MainActivity activity, String queryType, BaseFragment sourceFragment,
                                                     int targetWhat) {

        // Fields are set directly rather than through fragment arguments. activity, targetFragment
        // and targetWhat must all be set because onItemClick uses each of them.
        CustomerSearchFragment searchFragment = new CustomerSearchFragment();

        searchFragment.activity = activity;
        searchFragment.targetFragment = sourceFragment;
        searchFragment.targetWhat = targetWhat;

        // 设置查询类型
        searchFragment.searchCategory = queryType;

        return searchFragment;
    }

    // 点击历史标签
    public void onTagClick(TextView view, View selectedTagView) {
        // The tag view's tag must be an Integer index into mlHistoryItems; casting and unboxing a
        // null tag throws.
        int tagIndex = (Integer) view.getTag();

        searchKeyword = mlHistoryItems.get(tagIndex);
        if (searchKeyword.isEmpty()) {
            return;
        }

        showResultView();
        searchEditText.setText(searchKeyword);
        // Unlike handler case 0, this path shows the loading dialog, and showResults dismisses it
        // once a non-null result is drawn.
        showLoadingDialog();
        if (searchCategory.equals("ygcx")) {
            loadAllCustomerItems();
        } else {
            queryByKeyword(searchKeyword);
        }
    }

    // 选中历史标签
    public void onTagSelect(TextView view, View selectedTagView) {
        // Runs the same search as onTagClick for the keyword at the tag's index.
        int tagIndex = (Integer) view.getTag();

        searchKeyword = mlHistoryItems.get(tagIndex);
        if (searchKeyword.isEmpty()) {
            return;
        }

        showResultView();
        searchEditText.setText(searchKeyword);
        showLoadingDialog();
        if (searchCategory.equals("ygcx")) {
            loadAllCustomerItems();
        } else {
            queryByKeyword(searchKeyword);
        }
    }

    /**
     * 查询商品
     * @param keyword
     * @return
     */
    public final Table queryProductsByKeyword(String keyword) {
        // Plain product search: non-voided products that have a non-voided brand mapping and whose
        // name, code, barcode or spec columns contain the keyword. It applies no stock or
        // warehouse check, and since there is no distinct, a product with several mappings can
        // appear once per mapping.
        String querySql = "select A.* from XS_CPDA A INNER JOIN XS_PPCPDY B ON A.ID = B.CPID where " +
                "(A.CPMC like ? or A.ZJM like ? or A.CPBH like ? or A.TM like ? or A.ZJTM like ? or A.ZDWTM like ? or A.GGXH like ? ) " +
                "AND B.SFZF = 0 AND A.SFZF = 0 ";

        return DbUtils.queryHelper(querySql,
                new String[] { "%" + keyword + "%", "%" + keyword + "%", "%" + keyword + "%", "%" + keyword + "%","%" + keyword + "%","%" + keyword + "%","%" + keyword + "%" })
                .getTable(0);
    }

    /**
     * Collects the rows picked in the result list into the customer search's selectedItems. The
     * result list is single-choice (ItemListAdapter.selectedIndex), so at most one row is taken.
     */
    public void loadSelectedItems() {
        // selectedIndex is range-checked against the current adapter, so a value of -1 or an index
        // past its end leaves selectedItems untouched.
        if (this instanceof CustomerSearchFragment && adapter != null && adapter.selectedIndex >= 0
                && adapter.selectedIndex < adapter.getCount()) {
            List<Row> selected = ((CustomerSearchFragment) this).selectedItems;
            selected.clear();
            selected.add(adapter.getItem(adapter.selectedIndex));
        }
    }

    /**
     * Switches from the history panel to the results panel before a search fills the list.
     */
    public final void showResultView() {
        resultLayout.setVisibility(View.VISIBLE);
        historyLayout.setVisibility(View.GONE);
    }

    @Override
    public void onDestroy() {
        if (handler != null) {
            // Passing null removes every queued callback and message, so no pending result reaches
            // the views after destruction.
            handler.removeCallbacksAndMessages(null);
        }
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
        // A pending Message with what 0 only pre-fills the input box from its "key" string. It
        // does not start a search.
        if (null != pendingData) {
            Message m = (Message)pendingData;
            if (m.what == 0) {
                Bundle b =  m.getData();
                searchEditText.setText(b.getString("key"));
            }
        }
    }
}
