/*
 * Observer that loads an order's detail into an OrderReversalFragment. On success it receives a
 * ResultSet whose first table holds the order header and whose second holds its lines. It marks
 * the fragment as redFlushed and fills its list. On error it tells the user and rebuilds the same
 * screen from the local tables XS_HHDD and xs_hhddCB. The progress view is dismissed on completion
 * or on error.
 */
package app.customer.ui;

import app.data.ResultSet;
import app.data.Row;
import app.data.Table;
import app.sales.query.SalesQueries;
import app.util2.DbUtils;
import app.util2.UiHelper;

import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;

public class ReturnOrderCallback implements Observer {
    public final OrderReversalFragment fragment;

    public void onComplete() {
        this.fragment.progressView.dismiss();
    }

    public void onSubscribe(Disposable paramDisposable) {
    }

    public void onNext(Object data) {
        ResultSet resultSet = (ResultSet) data;
        this.fragment.redFlushed = true;
        // The whole result set is kept on the fragment as its master data.
        this.fragment.mMasterTableSet = resultSet;
        this.fragment.bindOrderData(resultSet.getTable(0));
        OrderReversalFragment fm = fragment;
        Table table = resultSet.getTable(1);
        // Highlighting follows redFlushed, which was set to true just above.
        fm.adapter.highlighted = fm.redFlushed;
        fm.adapter.clear();
        fm.adapter.addAll(table.rows);
        // The adapter is assigned again after refilling, which rebinds the list.
        fm.listView.setAdapter(fm.adapter);
    }

    public void onError(Throwable paramThrowable)
    {
        this.fragment.progressView.dismiss();
        OrderReversalFragment fm = fragment;
        UiHelper.showToast("在线加载订还货单明细失败！当前显示本地数据：" + paramThrowable.getMessage());
        // The local header row for orderId starts with YSK and YISK at zero; both are replaced
        // from the brand balances below.
        Table baseTable = DbUtils.queryHelper("SELECT '' HHBH, B.ID KHID,B.KHMC KHMC,A.ZJE ZJE, 0 YSK, 0 YISK, A.BZ, B.XXDZ XXDZ , A.ID , A.HCDID , A.YWYID , A.RQ FROM XS_HHDD A LEFT JOIN XS_KHDA B ON A.KHID = B.ID WHERE A.ID = ? ", new String[]{fm.orderId.toString()}).getTable(0);
        // When the order is not found locally, only the toast is shown and the screen keeps its
        // previous contents.
        if (baseTable.getRowCount() > 0) {
            Row row = baseTable.getRow(0);
            // Balances are read for the root customer of the order's customer.
            Table arrearsTable = SalesQueries.getBrandBalances(SalesQueries.getRootCustomerId(row.getUuid(row.table.getFieldIndex("KHID")))).getTable(0);
            arrearsTable.getFieldIndex("JRYSK");
            // ysk and yisk become sums over all brand rows; for example, JRYSK values of 100 and
            // 50 give 150.
            row.setDecimal("ysk", arrearsTable.sumField("JRYSK", -1));
            arrearsTable.getFieldIndex("JRYISK");
            row.setDecimal("yisk", arrearsTable.sumField("JRYISK", -1));
            fm.bindOrderData(baseTable);
            // Each line gets a unit price DJ of JE divided by SL in floating point, with SYSL and
            // SYJE as zero. For example, JE 30 over SL 4 gives 7.5.
            Table data = DbUtils.queryHelper("select A.ID ID, A.HHZBID HHZBID,A.CPID CPID, A.PPID PPID, A.SL SL, A.JE * 1.0/A.SL DJ, A.JE JE," + "" + "A.xslx XSLX, A.SFSC SFSC, A.SFZF SFZF, A.TZSL TZSL, A.TZJE TZJE," + "0 SYSL, 0 SYJE,'' GXSJ, CPMC,GGXH,ZLHSBL,ZJHSBL,DDW.JLDWMC DDWMC, IFNULL(ZDW.JLDWMC, '')ZDWMC, XDW.JLDWMC XDWMC," + "B.DWZL DWZL,B.dwtj DWTJ, B.TM, B.ZJTM " + " from xs_hhddCB A left join xs_cpda b on a.cpid = b.id LEFT JOIN XS_JLDW DDW ON DDW.ID = B.ZJJLDWID LEFT JOIN XS_JLDW ZDW ON ZDW.ID = B.ZJLDWID " + "LEFT JOIN XS_JLDW XDW ON XDW.ID = B.LSJLDWID" + " WHERE A.HHZBID = ? ", new String[]{fm.orderId.toString()}).getTable(0);
            // redFlushed is not changed on this path, so highlighting keeps the fragment's
            // existing value.
            fm.adapter.highlighted = fm.redFlushed;
            fm.adapter.clear();
            fm.adapter.addAll(data.rows);
            fm.listView.setAdapter(fm.adapter);
        }
    }

    public ReturnOrderCallback(OrderReversalFragment paramOrderReversalFragment) {
        this.fragment = paramOrderReversalFragment;
    }
}
