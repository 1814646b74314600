/*
 * Builds and prints a cash daily report for the current salesman over a chosen day and time
 * window. loadReport sends an encrypted query to the server on an IO thread. Back on the main
 * thread it stores the returned tables and summary values in fields and writes them to the summary
 * TextViews, with "--" standing for zero. printReport reads those stored fields, adds sections
 * from local queries and SQL over the same window, and opens a preview dialog whose confirm button
 * sends the text to the printer. The time-picker, search-box and expand-panel handlers change the
 * inputs or the view state, and both time pickers reload the report.
 */
package app.customer.ui;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.TimePicker;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.ixrilor.android.control.DelayBindRecyclerView;
import com.ixrilor.android.control.EditTextDelayOnChanged;
import com.ixrilor.android.control.SuperSwipeRefreshLayout;

import app.adapter.PlaceholderRecyclerAdapter;
import app.adapter.ScrollSyncAdapter;
import app.config.AppConfig;
import app.config.OrderType;
import app.config.UserSession;
import app.data.ResultSet;
import app.data.Row;
import app.data.Table;
import app.dialog.BaseFragment;
import app.main.MainActivity;
import app.model.config.PrintSettings;
import app.net.Settings2;
import app.main.client.settings.PrinterHelper;
import app.sales.query.SalesQueries;
import app.sales.query.SalesRepository;
import app.ui.list.CustomerAccountRow;
import app.ui.list.HotKeyView;
import app.util.bind.ValueHelper;
import app.util2.PrefsUtils;
import app.util2.DateUtils;
import app.util2.DbUtils;
import app.util2.DesUtils;
import app.util2.PrintQueue;
import app.util2.UiHelper;

import com.google.gson.JsonObject;

import io.reactivex.disposables.Disposable;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Date;
import java.util.List;
import java.util.UUID;


/**
 * Keeps view references and the results of the latest load in public fields. printReport reads the
 * tables and summary values left by the last successful loadReport, so it depends on at least one
 * load having run.
 */
public class RefreshFragment extends BaseFragment {

    public TextView tvGoodsAmount;
    public ScrollView scrollView;
    public TextView tvDepositCash;
    public TextView tvDepositCard;
    public LinearLayout headerLayout;
    public ImageView arrowIcon;
    public LinearLayout expandLayout;
    public PrinterHelper printerService;
    public DelayBindRecyclerView recyclerView;
    public ImageView iconSearch;
    public EditTextDelayOnChanged searchEdit;
    public ImageView iconClear;
    public HotKeyView progressHelper;
    public ConstraintLayout panelLayout;
    public LinearLayout bottomLayout;
    public SuperSwipeRefreshLayout swipeRefresh;
    public CustomerAccountRow contentBinding;
    /**
     * Table 1 of the last load. It is also assigned to listAdapter.table, which printReport
     * iterates for the per-customer lines.
     */
    public Table listResult;
    public ScrollSyncAdapter listAdapter;
    public ListView listView;
    public TextView tvDiscount;
    /**
     * Table 3 of the last load. printReport prints it as a detail section only when the profile's
     * printDfcl flag is on and the table has rows.
     */
    public Table agentDetails;
    public TextView tvTotalSubmit;
    public TextView tvReceivable;
    public TextView tvTotalAccount;
    public TextView tvOrderAmount;
    public Animation expandAnimation;
    public TextView tvBalance;
    public Animation collapseAnimation;
    public TextView tvPaidIn;
    public TextView tvPaidOut;
    public TextView tvCashCollected;
    public TextView tvFee;
    public EditText dateEdit;
    /**
     * Table 0 of the last load. It backs recyclerAdapter and the optional two-per-line card detail
     * in printReport.
     */
    public Table cardResult;
    public EditText startTimeEdit;
    public EditText endTimeEdit;
    public LinearLayout layoutBody;
    public TextView tvRefundTransfer;
    public TextView tvPayTransfer;
    public CheckBox showHcCheck;
    /**
     * Formatted totalAccount value from the summary row, shown on screen and printed in the totals
     * block.
     */
    public String totalAccountText = "";
    public String discountValue = "";
    /**
     * Printed first in the values row of appendPrintHeader, rounded half-up to two places.
     */
    public BigDecimal salesTotal;
    public String receivableValue;
    public String balanceValue;
    public String paidInValue;
    public String paidOutValue;
    public String payTransferValue;
    public String cashCollectedValue;
    /**
     * The sjkhj value from the summary row. It is shown in tvTotalSubmit and printed after 上交合计 in
     * the closing block.
     */
    public BigDecimal submitTotal;
    public String cardFeeText;
    public BigDecimal orderAmount;
    public BigDecimal paymentTotal;
    public BigDecimal receiptTotal;
    /**
     * Table 2 of the last load. printReport searches it by id for OrderType.TH rows to split their
     * YSK amounts.
     */
    public Table orderListResult;
    public BigDecimal refundTransferAmount;
    /**
     * Sent as queryStr with every load and starts empty.
     */
    public String queryString;
    public BigDecimal depositCash;
    public BigDecimal depositCard;
    public int pageIndex;
    /**
     * Each of these three flags turns on one optional printReport section: per-customer fee
     * detail, the stock summary and the card detail.
     */
    public boolean showFeeDetail;
    public boolean showStockSummary;
    public boolean showCardDetail;
    public PlaceholderRecyclerAdapter recyclerAdapter;
    /**
     * Both the confirm and cancel callbacks of the print preview set this back to false.
     */
    public boolean printing;
    /**
     * Permission id passed to SalesQueries.fetchUserCdPermission in isConfigEnabled.
     */
    private static final UUID PERM_CD_QUERY = UUID.fromString("63471BFD-D388-4C23-B6EC-A10B053F9427");

    /**
     * Every money field starts at zero and every text field at empty, so the setScale and
     * formatting calls have values before the first load. The adapter is left null so that
     * loadReport builds it on the first result.
     */
    public RefreshFragment() {
        salesTotal = BigDecimal.ZERO;
        receivableValue = "";
        balanceValue = "";
        paidInValue = "";
        paidOutValue = "";
        payTransferValue = "";
        cashCollectedValue = "";
        submitTotal = BigDecimal.ZERO;
        cardFeeText = "";
        orderAmount = BigDecimal.ZERO;
        paymentTotal = BigDecimal.ZERO;
        receiptTotal = BigDecimal.ZERO;
        orderListResult = null;
        refundTransferAmount = BigDecimal.ZERO;
        queryString = "";
        depositCash = BigDecimal.ZERO;
        depositCard = BigDecimal.ZERO;
        pageIndex = 1;
        showFeeDetail = false;
        showStockSummary = false;
        showCardDetail = false;
        recyclerAdapter = null;
        printing = false;
    }
    
    /**
     * Returns a new SubmitCashSearchFragment with no arguments set.
     */
    public static SubmitCashSearchFragment newInstance() {
        return new SubmitCashSearchFragment();
    }
    
    /**
     * Returns true when the user has no permission row for PERM_CD_QUERY; otherwise the row's
     * Field1 boolean decides.
     */
    public static boolean isConfigEnabled() {
        Row row = SalesQueries.fetchUserCdPermission(UserSession.userId, PERM_CD_QUERY);
        return row == null || row.getBoolean("Field1");
    }

    /**
     * Stores the flag under rbShowHC, then reads the user profile and passes the same object back
     * to saveUserProfile.
     */
    public static void applySettings(boolean flag) {
        PrefsUtils.putBoolean2("rbShowHC", flag);
        PrintSettings config = UserSession.getUserProfile();
        UserSession.saveUserProfile(config);
    }
    
    /**
     * Forwards each touch on the view it is set on to contentBinding.horizontalScrollView1, so
     * that scroller moves with it. Returning false leaves the event unconsumed, so the touched
     * view still handles it as usual.
     */
    public class ForwardTouchListener implements View.OnTouchListener {
        @Override
        public boolean onTouch(View view, MotionEvent motionEvent) {
            contentBinding.horizontalScrollView1.onTouchEvent(motionEvent);
            return false;
        }
    }
    
    /**
     * Builds a time window from the date field and the two time fields, then queries the server
     * off the main thread. The start gets ":00" seconds and the end ":59", so start 08:00 and end
     * 17:30 cover 08:00:00 through 17:30:59, including the whole last minute. The dates are fixed
     * before subscription, but queryString and the checkbox are read inside subscribe when it
     * runs.
     */
    public final void loadReport() {
        final Date startDate = DateUtils.parseDate(dateEdit.getText() + " " + startTimeEdit.getText() + ":00");
        final Date endDate = DateUtils.parseDate(dateEdit.getText() + " " + endTimeEdit.getText() + ":59");
        
        // subscribeOn(Schedulers.io()) runs this block on an IO thread and observeOn(mainThread)
        // delivers results on the main thread, so the Observer below can touch views directly.
        Observable.create(new ObservableOnSubscribe<ResultSet>() {
            @Override
            public void subscribe(ObservableEmitter<ResultSet> emitter) {
                // The request body holds the salesman id, the window bounds, the search text and
                // the showHc checkbox. The JSON string is encrypted with DesUtils before
                // createQuery sends it under the api name.
                JsonObject jsonObject = new JsonObject();
                ValueHelper.putUuidParam(UserSession.salesmanGuid, jsonObject, "ywyid");
                ValueHelper.putDateParam(startDate, jsonObject, "kssj");
                ValueHelper.putDateParam(endDate, jsonObject, "jssj");
                jsonObject.addProperty("queryStr", queryString);
                jsonObject.addProperty("showHc", Boolean.valueOf(showHcCheck.isChecked()));
                Settings2 settings2 = ValueHelper.createQuery("api_XSDD_queryXJRB", DesUtils.encrypt(jsonObject.toString(), DesUtils.KEY));
                // Code 0 means success: the result set is emitted once and the stream completes.
                // Any other code becomes an error carrying settings2.name, which onError shows as
                // a toast. A throwable raised inside subscribe also reaches onError, because
                // Observable.create routes it there.
                if (settings2.code == 0) {
                    emitter.onNext(settings2.source);
                    emitter.onComplete();
                } else {
                    Throwable throwable = new Throwable(settings2.name);
                    emitter.onError(throwable);
                }
            }
        }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Observer<ResultSet>() {
            @Override
            public void onSubscribe(Disposable disposable) {
                // Shows the loading dialog as soon as the subscription starts, before the request
                // is sent. Both onComplete and onError dismiss it.
                UiHelper.showLoading((MainActivity) UiHelper.currentActivity, "加载", "正在加载请稍等...");
            }
            
            @Override
            public void onNext(ResultSet resultSet) {
                // The result set is read by position: table 0 for cardResult, 1 for the list, 2
                // for order rows, 3 for agentDetails and 4 for a summary whose first row is used.
                // If the server changes the table order, every assignment below reads the wrong
                // data.
                cardResult = resultSet.getTable(0);
                // The recycler adapter is created and its layout set only on the first result.
                // Later loads just swap the data, so the layout setup is not repeated.
                if (recyclerAdapter == null) {
                    ValueHelper.setLinearLayout(1, false, recyclerView);
                    recyclerAdapter = new PlaceholderRecyclerAdapter();
                    recyclerAdapter.setData(cardResult);
                    recyclerView.setAdapter(recyclerAdapter);
                } else {
                    recyclerAdapter.setData(cardResult);
                }
                
                listResult = resultSet.getTable(1);
                // Replaces the list adapter's rows in place and reattaches it to listView, which
                // redraws the list. listAdapter must already exist, since it is not created here.
                ScrollSyncAdapter adapter = listAdapter;
                adapter.table = listResult;
                adapter.clear();
                adapter.addAll(listResult.rows);
                listView.setAdapter(listAdapter);
                
                orderListResult = resultSet.getTable(2);
                agentDetails = resultSet.getTable(3);
                // Every summary value comes from row 0 of table 4 and is looked up by field name.
                // Decimal fields keep full precision. String fields are pre-formatted by
                // formatScaledPlain with arguments 2 and 4.
                Row summaryRow = resultSet.getTable(4).getRow(0);
                submitTotal = summaryRow.getDecimal(summaryRow.table.getFieldIndex("sjkhj"), -1);
                receivableValue = ValueHelper.formatScaledPlain(summaryRow, summaryRow.table.getFieldIndex("ysk"), -1, 2, 4);
                cashCollectedValue = ValueHelper.formatScaledPlain(summaryRow, summaryRow.table.getFieldIndex("total_skje"), -1, 2, 4);
                BigDecimal feeValue = summaryRow.getDecimal(summaryRow.table.getFieldIndex("cwsSKFY"), -1);
                // cardFeeText keeps the fee rounded half-up to two places for the printed totals;
                // for example, 3.145 becomes 3.15.
                cardFeeText = feeValue.setScale(2, BigDecimal.ROUND_HALF_UP).toPlainString();
                totalAccountText = ValueHelper.formatScaledPlain(summaryRow, summaryRow.table.getFieldIndex("totalAccount"), -1, 2, 4);
                orderAmount = summaryRow.getDecimal(summaryRow.table.getFieldIndex("orderAmount"), -1);
                balanceValue = ValueHelper.formatScaledPlain(summaryRow, summaryRow.table.getFieldIndex("khye"), -1, 2, 4);
                discountValue = ValueHelper.formatScaledPlain(summaryRow, summaryRow.table.getFieldIndex("totalOffer"), -1, 2, 4);
                paidInValue = ValueHelper.formatScaledPlain(summaryRow, summaryRow.table.getFieldIndex("cwsfk_sk"), -1, 2, 4);
                paidOutValue = ValueHelper.formatScaledPlain(summaryRow, summaryRow.table.getFieldIndex("cwsfk_fk"), -1, 2, 4);
                refundTransferAmount = summaryRow.getDecimal(summaryRow.table.getFieldIndex("thzysk"), -1);
                payTransferValue = ValueHelper.formatScaledPlain(summaryRow, summaryRow.table.getFieldIndex("cwsfk_fk_zysk"), -1, 2, 4);
                BigDecimal exchangeAmount = summaryRow.getDecimal(summaryRow.table.getFieldIndex("hhje"), -1);
                depositCash = summaryRow.getDecimal(summaryRow.table.getFieldIndex("yj_xjje"), -1);
                depositCard = summaryRow.getDecimal(summaryRow.table.getFieldIndex("yj_skje"), -1);
                
                // Each view shows "--" for zero. Decimal fields are tested with compareTo, so 0
                // and 0.00 both count as zero. String fields are compared with "0.00", so they
                // show "--" only when the formatter produced exactly that text.
                tvTotalSubmit.setText(submitTotal.compareTo(BigDecimal.ZERO) == 0 ? "--" :
                        ValueHelper.appendDecimal(new StringBuilder(), submitTotal, "元"));
                tvReceivable.setText(receivableValue.equals("0.00") ? "--" :
                        ValueHelper.appendTwoReturn(new StringBuilder(), receivableValue, "元"));
                tvCashCollected.setText(cashCollectedValue.equals("0.00") ? "--" :
                        ValueHelper.appendTwoReturn(new StringBuilder(), cashCollectedValue, "元"));
                tvFee.setText(feeValue.compareTo(BigDecimal.ZERO) == 0 ? "--" : feeValue.setScale(2, BigDecimal.ROUND_HALF_UP) + "元");
                tvTotalAccount.setText(totalAccountText.equals("0.00") ? "--" :
                        ValueHelper.appendTwoReturn(new StringBuilder(), totalAccountText, "元"));
                tvOrderAmount.setText(orderAmount.compareTo(BigDecimal.ZERO) == 0 ? "--" :
                        orderAmount.setScale(2, BigDecimal.ROUND_HALF_UP) + "元");
                tvBalance.setText(balanceValue.equals("0.00") ? "--" :
                        ValueHelper.appendTwoReturn(new StringBuilder(), balanceValue, "元"));
                tvDiscount.setText(discountValue.equals("0.00") ? "--" :
                        ValueHelper.appendTwoReturn(new StringBuilder(), discountValue, "元"));
                tvPaidIn.setText(paidInValue.equals("0.00") ? "--" :
                        ValueHelper.appendTwoReturn(new StringBuilder(), paidInValue, "元"));
                tvPaidOut.setText(paidOutValue.equals("0.00") ? "--" :
                        ValueHelper.appendTwoReturn(new StringBuilder(), paidOutValue, "元"));
                // Uses String.format %.2f, which also rounds a BigDecimal half-up, so 12.345 shows
                // as 12.35元.
                tvRefundTransfer.setText(refundTransferAmount.compareTo(BigDecimal.ZERO) == 0 ? "--" :
                        String.format("%.2f", refundTransferAmount) + "元");
                tvPayTransfer.setText(payTransferValue.equals("0.00") ? "--" :
                        ValueHelper.appendTwoReturn(new StringBuilder(), payTransferValue, "元"));
                // Unlike the lines above, the last three values get no 元 suffix.
                tvGoodsAmount.setText(exchangeAmount.compareTo(BigDecimal.ZERO) == 0 ? "--" :
                        exchangeAmount.setScale(2, BigDecimal.ROUND_HALF_UP).toPlainString());
                tvDepositCash.setText(depositCash.compareTo(BigDecimal.ZERO) == 0 ? "--" :
                        depositCash.setScale(2, BigDecimal.ROUND_HALF_UP).toPlainString());
                tvDepositCard.setText(depositCard.compareTo(BigDecimal.ZERO) == 0 ? "--" :
                        depositCard.setScale(2, BigDecimal.ROUND_HALF_UP).toPlainString());
            }
            
            @Override
            public void onError(Throwable throwable) {
                // Both end paths stop the pull-to-refresh spinner and close the loading dialog, so
                // neither stays up after a failure.
                swipeRefresh.setRefreshing(false);
                UiHelper.dismissProgress();
                UiHelper.showToast(throwable.getMessage());
            }
            
            @Override
            public void onComplete() {
                swipeRefresh.setRefreshing(false);
                UiHelper.dismissProgress();
            }
        });
    }
    
    /**
     * Writes the picked time as hour:minute text. Values of 10 and up are appended as plain
     * integers; smaller ones go through concatStringInt with "0". The report then reloads at once
     * with the new start. The text must stay in a shape DateUtils.parseDate accepts once the date
     * and seconds are added.
     */
    public void onStartTimeSet(TimePicker timePicker, int i, int i2) {
        startTimeEdit.setText(new StringBuilder()
            .append(i < 10 ? (Object) ValueHelper.concatStringInt("0", i) : (Object) Integer.valueOf(i)).append(":")
            .append(i2 < 10 ? (Object) ValueHelper.concatStringInt("0", i2) : (Object) Integer.valueOf(i2))
            .toString());
        loadReport();
    }
    
    /**
     * Same formatting as onStartTimeSet, applied to the end field, followed by a reload.
     */
    public void onEndTimeSet(TimePicker timePicker, int i, int i2) {
        endTimeEdit.setText(new StringBuilder()
            .append(i < 10 ? (Object) ValueHelper.concatStringInt("0", i) : (Object) Integer.valueOf(i)).append(":")
            .append(i2 < 10 ? (Object) ValueHelper.concatStringInt("0", i2) : (Object) Integer.valueOf(i2))
            .toString());
        loadReport();
    }
    
    /**
     * Swaps the search icon for the clear icon, shows and focuses the edit box, then opens the
     * soft keyboard on it.
     */
    public final void showSearchBox() {
        searchEdit.setVisibility(View.VISIBLE);
        searchEdit.requestFocus();
        iconSearch.setVisibility(View.GONE);
        iconClear.setVisibility(View.VISIBLE);
        showSoftKeyboard(searchEdit);
    }
    
    /**
     * Returns early until searchEdit is set, since everything below uses it. On gaining focus it
     * calls exitSearchMode on the activity and, only if the trimmed text is empty, shows the
     * hot-key panel. Losing focus does nothing.
     */
    public void onSearchFocusChanged(View view, boolean flag) {
        if (searchEdit == null) {
            return;
        }
        if (flag) {
            activity.exitSearchMode();
            if (ValueHelper.editTrimmedLength(searchEdit) <= 0) {
                showLoading();
            }
        }
    }
    
    /**
     * Loads hot keys into progressHelper before making panelLayout visible; hideLoading only hides
     * the panel again.
     */
    public final void showLoading() {
        progressHelper.loadHotKeys();
        panelLayout.setVisibility(View.VISIBLE);
    }
    
    public final void hideLoading() {
        panelLayout.setVisibility(View.GONE);
    }
    
    /**
     * The current visibility of expandLayout is the only state kept. If it is visible, the panel
     * collapses with collapseAnimation on the arrow; in any other state it expands with
     * expandAnimation.
     */
    public void toggleExpandPanel() {
        if (expandLayout.getVisibility() == View.VISIBLE) {
            arrowIcon.startAnimation(collapseAnimation);
            expandLayout.setVisibility(View.GONE);
        } else {
            arrowIcon.startAnimation(expandAnimation);
            expandLayout.setVisibility(View.VISIBLE);
        }
    }
    
    /**
     * Appends the closing block of the receipt in this order: a rule, the formula row, a row of
     * values, the submit total, an optional unsent-data warning, the print time and printer, the
     * signature labels and a closing rule. printReport calls it after the body.
     */
    public final void appendPrintHeader(StringBuilder sb, boolean hasUnposted) {
        sb.append(UiHelper.centerTextWith("", "-")).append("\r\n");
        sb.append("上交款：+销售");
        // The full formula text is measured only to find the spare width. The row itself is
        // written in pieces so that gaps can sit between the five terms.
        String rawHeader = "上交款：+销售+订还货+收款-付款+押金";
        int w1 = UiHelper.measureWidth(rawHeader);
        int totalWidth = UiHelper.getLineWidth();
        // Four gaps share the spare width equally through integer division. A line width of 48 and
        // a formula width of 37 give space 2, and the leftover 3 columns are dropped.
        int space = (totalWidth - w1) / 4;
        sb.append(UiHelper.centerText(" ", space)).append("+订还货")
          .append(UiHelper.centerText(" ", space)).append("+收款")
          .append(UiHelper.centerText(" ", space)).append("-付款")
          .append(UiHelper.centerText(" ", space)).append("+押金").append("\r\n");
        // The values row is indented by the width of "上交款：" and reuses the same gaps as the label
        // row. It prints salesTotal, receiptTotal, paymentTotal, paidOutValue and then
        // depositCash.
        sb.append(UiHelper.centerText(" ", UiHelper.measureWidth("上交款："))).append(salesTotal.setScale(2, BigDecimal.ROUND_HALF_UP).toPlainString())
          .append(UiHelper.centerText(" ", space)).append(receiptTotal.setScale(2, BigDecimal.ROUND_HALF_UP).toPlainString())
          .append(UiHelper.centerText(" ", space)).append(paymentTotal.setScale(2, BigDecimal.ROUND_HALF_UP).toPlainString())
          .append(UiHelper.centerText(" ", space)).append(paidOutValue)
          .append(UiHelper.centerText(" ", space));
        // appendScaled writes depositCash with arguments 2 and 4, followed by the line break.
        ValueHelper.appendScaled(depositCash, 2, 4, sb, "\r\n");
        sb.append("上交合计：");
        ValueHelper.appendScaled(submitTotal, 2, 4, sb, "\r\n");
        // The warning is printed only when the caller found local data still waiting to be sent.
        if (hasUnposted) {
            sb.append("【***注意：终端还有未上传的数据，请及时上传***】" + "\r\n");
        }
        sb.append("打 印 时 间：").append(DateUtils.getNowDateTime()).append("\r\n");
        sb.append("打  印   人：").append(UserSession.sessionKey).append("\r\n");
        // The salesman label is padded to half the line width so the cashier label starts
        // mid-line.
        sb.append(UiHelper.padTextRight("业务员：", totalWidth / 2)).append("出纳：").append("\r\n");
        sb.append(UiHelper.centerTextWith("", "="));
    }
    
    /**
     * Builds the whole receipt text on the calling thread, then opens a preview; printing happens
     * only if the user confirms. The per-customer, totals and card sections read the tables and
     * values left by the last loadReport. The order, collection and stock sections run their own
     * queries. Both window bounds here are built with ":00" seconds.
     */
    public void printReport() {
        // Points UiHelper at this fragment's activity so the dialog helpers below appear on it.
        UiHelper.currentActivity = activity;
        UiHelper.sendDialogMessage("现金日报", "正在创建打印预览界面,请稍候...", 0, 1, (Object) null);
        Date startDate = DateUtils.parseDate(dateEdit.getText() + " " + startTimeEdit.getText() + ":00");
        Date endDate = DateUtils.parseDate(dateEdit.getText() + " " + endTimeEdit.getText() + ":00");
        final StringBuilder reportBuilder = new StringBuilder();
        
        // The template is passed through newBuilder and appendLineToString with "=" and a line
        // break before format runs. Positions 1 to 5 are then filled with the centred division
        // name, the centred report title, the date text, and the start and end times.
        reportBuilder.append(String.format(
            ValueHelper.appendLineToString("", "=",
                ValueHelper.newBuilder("\r\n%1$s\r\n%2$s\r\n日期：%3$s 时间：%4$s-%5$s 单位：元\r\n"), "\r\n"),
            UiHelper.centerTextDefault(UserSession.divisionName), 
            UiHelper.centerTextDefault("销售日报表"), 
            dateEdit.getText().toString(), 
            startTimeEdit.getText().toString(), 
            endTimeEdit.getText().toString()
        ));
        
        // A non-zero AppConfig.getItemCount() enables the per-customer section. The value 2 also
        // adds the receivable lines below each entry.
        if (AppConfig.getItemCount() != 0) {
            reportBuilder.append("客户名称          金额").append("\r\n");
            reportBuilder.append(UiHelper.centerTextWith("", "-")).append("\r\n");
            BigDecimal totalAmount = BigDecimal.ZERO;
            // Iterates the rows that loadReport last placed in listAdapter. Rows whose CKLXID is
            // 1906, 1928, 1933 or 1913 are skipped entirely, with no separator.
            for (Row row : listAdapter.table.rows) {
                int dataType = row.getInt(row.table.getFieldIndex("CKLXID"));
                if (dataType != 1906 && dataType != 1928 && dataType != 1933 && dataType != 1913) {
                    BigDecimal totalAmt = row.getDecimal(row.table.getFieldIndex("HJJE"), -1);
                    BigDecimal submitAmt = row.getDecimal(row.table.getFieldIndex("SJK"), -1);
                    BigDecimal debtAmt = row.getDecimal(row.table.getFieldIndex("YSK"), -1);
                    BigDecimal balanceAmt = row.getDecimal(row.table.getFieldIndex("KHYE"), -1);
                    BigDecimal discountAmt = row.getDecimal(row.table.getFieldIndex("ML"), -1);
                    BigDecimal receivedAmt = row.getDecimal(row.table.getFieldIndex("SKJE"), -1);
                    BigDecimal feeAmt = row.getDecimal(row.table.getFieldIndex("skfy"), -1);
                    String line;
                    // Type 309 prints the name, the type name and the total, with the submit
                    // amount fixed at 0.00.
                    if (dataType == 309) {
                        StringBuilder nameBuilder = new StringBuilder();
                        ValueHelper.appendFieldWithSuffix(row.table, "KHMC", row, nameBuilder, " ");
                        line = String.format(
                            "%1$s，还货金额:%2$s，上交款:0.00\r\n", 
                            ValueHelper.appendFieldToString(row.table, "cklxmc", row, nameBuilder), 
                            totalAmt.setScale(2, RoundingMode.HALF_UP)
                        );
                        reportBuilder.append(line);
                    } else if (dataType != 1000) {
                        // For every other type except 1000, a cklxid of 0 or 1 picks the 合计金额
                        // label and any other value picks 销售金额. Both print the total and the
                        // submit amount rounded half-up.
                        if (row.getInt(row.table.getFieldIndex("cklxid")) != 0
                                && row.getInt(row.table.getFieldIndex("cklxid")) != 1) {
                            StringBuilder nameBuilder = new StringBuilder();
                            ValueHelper.appendFieldWithSuffix(row.table, "KHMC", row, nameBuilder, " ");
                            line = String.format(
                                "%1$s，销售金额:%2$s，上交款:%3$s\r\n", 
                                ValueHelper.appendFieldToString(row.table, "cklxmc", row, nameBuilder), 
                                totalAmt.setScale(2, RoundingMode.HALF_UP), 
                                submitAmt.setScale(2, RoundingMode.HALF_UP)
                            );
                        } else {
                            StringBuilder nameBuilder = new StringBuilder();
                            ValueHelper.appendFieldWithSuffix(row.table, "KHMC", row, nameBuilder, " ");
                            line = String.format(
                                "%1$s，合计金额:%2$s，上交款:%3$s\r\n", 
                                ValueHelper.appendFieldToString(row.table, "cklxmc", row, nameBuilder), 
                                totalAmt.setScale(2, RoundingMode.HALF_UP), 
                                submitAmt.setScale(2, RoundingMode.HALF_UP)
                            );
                        }
                        reportBuilder.append(line);
                        // When the item count is 2, a second line gives the receivable, the
                        // balance used and the discount. For OrderType.TH rows the receivable is
                        // rebuilt from related order rows instead of taken from the row's own YSK.
                        if (AppConfig.getItemCount() == 2) {
                            BigDecimal debtRemain = BigDecimal.ZERO;
                            String payLine;
                            if (dataType == OrderType.TH.code) {
                                // Related rows are those sharing this row's id. Rows flagged zwys
                                // are folded into debtRemain through sumDecimalWithField. The
                                // others add their negated YSK to debtUsed, so YSK values of -30
                                // and -20 give debtUsed 50.00.
                                List<Row> relatedRows = orderListResult.findRows("id", (Object) row.getString(row.table.getFieldIndex("id")));
                                BigDecimal debtUsed = BigDecimal.ZERO;
                                for (Row relRow : relatedRows) {
                                    if (relRow.getBoolean("zwys")) {
                                        debtRemain = ValueHelper.sumDecimalWithField(relRow.table, "YSK", relRow, -1, debtRemain);
                                        continue;
                                    }
                                    debtUsed = debtUsed.add(relRow.getDecimal(relRow.table.getFieldIndex("YSK"), -1).negate());
                                }
                                // debtRemain is printed with %4$.2f, which rounds half-up to two
                                // places like the setScale calls beside it.
                                payLine = String.format("应收款：%1$s，使用客户余额：%2$s，优惠：%3$s，退货转预收：%4$.2f\r\n", debtUsed.setScale(2, RoundingMode.HALF_UP), balanceAmt.setScale(2, RoundingMode.HALF_UP), discountAmt.setScale(2, RoundingMode.HALF_UP), debtRemain);
                            } else {
                                payLine = String.format("应收款：%1$s，使用客户余额：%2$s，优惠：%3$s\r\n", debtAmt.setScale(2, RoundingMode.HALF_UP), balanceAmt.setScale(2, RoundingMode.HALF_UP), discountAmt.setScale(2, RoundingMode.HALF_UP));
                            }
                            reportBuilder.append(payLine);
                        }
                    } else {
                        // Type 1000 prints the name, total and submit amount, each formatted with
                        // %.2f.
                        line = String.format("%s，客户押金:%.2f，上交款:%.2f\r\n",
                            row.getString(row.table.getFieldIndex("KHMC")), totalAmt, submitAmt);
                        reportBuilder.append(line);
                    }
                    // A card line follows any entry whose SKJE is non-zero, showing the amount and
                    // fee to two places. Every entry then ends with a "-" separator from
                    // appendLogged.
                    if (receivedAmt.compareTo(BigDecimal.ZERO) != 0) {
                        reportBuilder.append(String.format(
                            "刷卡金额：%1$s，刷卡费用：%2$s\r\n", 
                            receivedAmt.setScale(2, BigDecimal.ROUND_HALF_UP), 
                            feeAmt.setScale(2, BigDecimal.ROUND_HALF_UP)
                        ));
                    }
                    ValueHelper.appendLogged("", "-", reportBuilder, "\r\n");
                }
            }
        }
        
        // Second section: one entry per row from querySalesSummaryByCustomer over the same window
        // and showHc setting. Its amounts are read with getDecimal argument 2 instead of -1.
        if (AppConfig.getItemCount() != 0) {
            Table orderTable = SalesQueries.querySalesSummaryByCustomer(startDate, endDate, showHcCheck.isChecked());
            if (orderTable.getRowCount() > 0) {
                for (Row row : orderTable.rows) {
                    reportBuilder.append(String.format(
                        "%1$s 订还货，订还货金额：%2$s，上交款:%3$s\r\n", 
                        row.getString(row.table.getFieldIndex("KHMC")), 
                        row.getDecimal(row.table.getFieldIndex("HJJE"), 2).toPlainString(), 
                        row.getDecimal(row.table.getFieldIndex("SJK"), 2).toPlainString()
                    ));
                    if (AppConfig.getItemCount() == 2) {
                        reportBuilder.append(String.format(
                            "应收款：%1$s，使用客户余额：%2$s，优惠：%3$s\r\n", 
                            row.getDecimal(row.table.getFieldIndex("ysk"), 2).toPlainString(), 
                            row.getDecimal(row.table.getFieldIndex("sykhye"), 2).toPlainString(), 
                            row.getDecimal(row.table.getFieldIndex("yhje"), 2).toPlainString()
                        ));
                    }
                    // As in the first section, the card line is added only when skje is non-zero.
                    BigDecimal receivedAmt = row.getDecimal(row.table.getFieldIndex("skje"), -1);
                    if (receivedAmt.compareTo(BigDecimal.ZERO) != 0) {
                        reportBuilder.append(String.format(
                            "刷卡金额：%1$s，刷卡费用：%2$s\r\n", 
                            receivedAmt.setScale(2, BigDecimal.ROUND_HALF_UP), 
                            row.getDecimal(row.table.getFieldIndex("skfy"), 2).toPlainString()
                        ));
                    }
                    ValueHelper.appendLogged("", "-", reportBuilder, "\r\n");
                }
            }
        }
        
        // This section needs the profile's printDfcl flag and a non-empty agentDetails from the
        // last load. Each row gives khmc, cpmc and ggxh, followed by a quantity that
        // formatQuantityThreeUnits builds from the two conversion fields and three unit names.
        if (UserSession.getUserProfile().printDfcl && agentDetails != null && agentDetails.getRowCount() > 0) {
            ValueHelper.appendLogged("代付陈列明细", "-", reportBuilder, "\r\n");
            for (Row row : agentDetails.rows) {
                ValueHelper.appendFieldWithSuffix(row.table, "khmc", row, reportBuilder, " ");
                ValueHelper.appendFieldWithSuffix(row.table, "cpmc", row, reportBuilder, "，");
                ValueHelper.appendFieldWithSuffix(row.table, "ggxh", row, reportBuilder, "，");
                reportBuilder.append(SalesQueries.formatQuantityThreeUnits(
                                 row.getInt(row.table.getFieldIndex("sl")), 
                                 row.getInt(row.table.getFieldIndex("ZLHSBL")), 
                                 row.getInt(row.table.getFieldIndex("zjhsbl")), 
                                 row.getString(row.table.getFieldIndex("ProductBigUnitName")), 
                                 row.getString(row.table.getFieldIndex("zjldw")), 
                                 row.getString(row.table.getFieldIndex("ProductSmallUnitName"))
                             ));
                reportBuilder.append("\r\n");
            }
            reportBuilder.append("\r\n");
        }
        
        // Collection section: the heading is written only if some customer summary row exists, and
        // each customer is printed only if its own query finds rows.
        Table summaryTable = SalesQueries.queryCustomerSalesSummary(startDate, endDate);
        if (summaryTable.getRowCount() > 0) {
            ValueHelper.appendLogged("收/付款", "-", reportBuilder, "\r\n");
        }
        
        for (Row row : summaryTable.rows) {
            UUID uuid = row.getUuid(row.table.getFieldIndex("KHID"));
            String customerName = row.getString(row.table.getFieldIndex("KHMC"));
            // Sums CW_CQKDZB entries per LX for one WLDWID in the half-open window from start up
            // to end, leaving out ids referenced by CW_CQKDCB.CQKDZBID. The query groups by WLDWID
            // and LX with a single WLDWID fixed, so there is at most one row per LX. That is why
            // only get(0) is read below.
            String sql = " SELECT LX, SUM(SJJE) JE, SUM(SKJE) SKJE, SUM(SKFY) SKFY,SUM(YSK) YISK,SUM(YHJE) YHJE FROM CW_CQKDZB WHERE CZRQ >= ? AND CZRQ < ? AND WLDWID = ? AND ID NOT IN (SELECT CQKDZBID FROM CW_CQKDCB )GROUP BY WLDWID,LX ";
            Table collectPayTable = DbUtils.queryHelper(sql,
                new String[]{DateUtils.formatDateTime(startDate), DateUtils.formatDateTime(endDate), uuid.toString()}).getTable(0);
            if (collectPayTable.getRowCount() > 0) {
                reportBuilder.append(String.format("%1$s：", customerName));
                BigDecimal receivedAmt = BigDecimal.ZERO;
                BigDecimal debtAmt = BigDecimal.ZERO;
                BigDecimal feeAmt = BigDecimal.ZERO;
                BigDecimal prepayAmt = BigDecimal.ZERO;
                BigDecimal discountAmt = BigDecimal.ZERO;
                BigDecimal arrearsAmt = BigDecimal.ZERO;
                BigDecimal costAmt = BigDecimal.ZERO;
                // LX 1928 seeds prepayAmt with JE and passes it to sumDecimalWithField with skJE.
                // The same row also feeds the received, fee, yisk and yhje totals.
                List<Row> collectRows = collectPayTable.findRows("LX", (Object) "1928");
                if (collectRows.size() > 0) {
                    Row collectRow = collectRows.get(0);
                    BigDecimal jeValue = collectRow.getDecimal(collectRow.table.getFieldIndex("JE"), -1);
                    Row collectRow2 = collectRows.get(0);
                    prepayAmt = ValueHelper.sumDecimalWithField(collectRow2.table, "skJE", collectRow2, -1, jeValue);
                    Row collectRow3 = collectRows.get(0);
                    receivedAmt = ValueHelper.sumDecimalWithField(collectRow3.table, "skJE", collectRow3, -1, receivedAmt);
                    Row collectRow4 = collectRows.get(0);
                    feeAmt = ValueHelper.sumDecimalWithField(collectRow4.table, "skfy", collectRow4, -1, feeAmt);
                    Row collectRow5 = collectRows.get(0);
                    debtAmt = ValueHelper.sumDecimalWithField(collectRow5.table, "yisk", collectRow5, -1, debtAmt);
                    Row collectRow6 = collectRows.get(0);
                    discountAmt = ValueHelper.sumDecimalWithField(collectRow6.table, "yhje", collectRow6, -1, discountAmt);
                }
                // LX 1933 does the same into arrearsAmt and updates the received, fee and discount
                // values, leaving debtAmt alone. It is passed the running values from the 1928
                // block, so a customer with both types gets totals built from both.
                collectRows = collectPayTable.findRows("LX", (Object) "1933");
                if (collectRows.size() > 0) {
                    Row collectRow = collectRows.get(0);
                    BigDecimal jeValue = collectRow.getDecimal(collectRow.table.getFieldIndex("JE"), -1);
                    Row collectRow2 = collectRows.get(0);
                    arrearsAmt = ValueHelper.sumDecimalWithField(collectRow2.table, "skJE", collectRow2, -1, jeValue);
                    Row collectRow3 = collectRows.get(0);
                    receivedAmt = ValueHelper.sumDecimalWithField(collectRow3.table, "skJE", collectRow3, -1, receivedAmt);
                    Row collectRow4 = collectRows.get(0);
                    feeAmt = ValueHelper.sumDecimalWithField(collectRow4.table, "skfy", collectRow4, -1, feeAmt);
                    Row collectRow5 = collectRows.get(0);
                    discountAmt = ValueHelper.sumDecimalWithField(collectRow5.table, "yhje", collectRow5, -1, discountAmt);
                }
                // LX 1913 only supplies costAmt, taken from its JE.
                collectRows = collectPayTable.findRows("LX", (Object) "1913");
                if (collectRows.size() > 0) {
                    Row collectRow = collectRows.get(0);
                    costAmt = collectRow.getDecimal(collectRow.table.getFieldIndex("JE"), -1);
                }
                // Every amount starts at zero, so a missing LX type prints 0.00. All seven values
                // are rounded half-up to two places.
                String line = String.format("刷卡金额：%s，刷卡费用：%s\r\n预收款:%s，应收款:%s，优惠:%s，\r\n收欠款:%s，费用:%s\r\n", 
                    receivedAmt.setScale(2, RoundingMode.HALF_UP), 
                    feeAmt.setScale(2, RoundingMode.HALF_UP), 
                    prepayAmt.setScale(2, RoundingMode.HALF_UP), 
                    debtAmt.setScale(2, BigDecimal.ROUND_HALF_UP), 
                    discountAmt.setScale(2, BigDecimal.ROUND_HALF_UP), 
                    arrearsAmt.setScale(2, RoundingMode.HALF_UP), 
                    costAmt.setScale(2, RoundingMode.HALF_UP));
                reportBuilder.append(line);
                
                // With showFeeDetail on, a second query lists the KMMC and JE of each of this
                // customer's LX 1913 entries in the window. They are printed after a 费用明细 label,
                // all on one line.
                if (showFeeDetail) {
                    String feeSql = "SELECT C.KMMC AS KMMC, B.JE AS JE FROM CW_CQKDZB A INNER JOIN CW_CQKDCB B ON A.ID = B.ZBID INNER JOIN CW_KM C ON C.ID = B.KMID WHERE A.LX = 1913 AND A.CZRQ >= ? AND A.CZRQ < ? AND A.WLDWID = ? ";
                    Table feeTable = DbUtils.queryHelper(feeSql,
                        new String[]{DateUtils.formatDateTime(startDate), DateUtils.formatDateTime(endDate), uuid.toString()}).getTable(0);
                    if (feeTable != null && feeTable.getRowCount() > 0) {
                        reportBuilder.append("费用明细：");
                        for (Row feeRow : feeTable.rows) {
                            reportBuilder.append(String.format("%s：%s", 
                                feeRow.getString(feeRow.table.getFieldIndex("KMMC")), 
                                feeRow.getDecimal(feeRow.table.getFieldIndex("JE"), -1).toPlainString()
                            ));
                        }
                        reportBuilder.append("\r\n");
                    }
                }
                ValueHelper.appendLogged("", "-", reportBuilder, "\r\n");
            }
        }
        
        // Stock section: the rows from loadStockReport give a sales total (XSJE summed into
        // stockQty) and, per row, a stock count split into three unit levels.
        if (showStockSummary) {
            BigDecimal stockQty = BigDecimal.ZERO;
            int bigTotal = 0;
            int midTotal = 0;
            int smallTotal = 0;
            Table stockTable = SalesQueries.loadStockReport(AppConfig.uuidNu, AppConfig.uuidNu, UserSession.companyId, false, false, 0, "", false, true);
            for (Row row : stockTable.rows) {
                stockQty = ValueHelper.sumDecimalWithField(row.table, "XSJE", row, -1, stockQty);
                // The stock count starts from ZRKC. RKSL and TZSL are folded in through
                // readFieldPlus, and CKSL and ycksl are subtracted.
                int stock = row.getInt(row.table.getFieldIndex("ZRKC"));
                stock = ValueHelper.readFieldPlus(row.table, "RKSL", row, stock);
                stock -= row.getInt(row.table.getFieldIndex("CKSL"));
                stock = ValueHelper.readFieldPlus(row.table, "TZSL", row, stock);
                stock -= row.getInt(row.table.getFieldIndex("ycksl"));
                int bigSize = row.getInt(row.table.getFieldIndex("zlhsbl"));
                int midSize = row.getInt(row.table.getFieldIndex("zjhsbl"));
                // A bigSize of 1 yields no big units; otherwise stock is split by integer
                // division. For example, stock 50 with bigSize 12 and midSize 0 gives bigCount 4
                // and midCount 0, and smallTotal grows by 50 - 48 - 0 = 2.
                int bigCount = bigSize == 1 ? 0 : stock / bigSize;
                int midCount = midSize > 0 ? ValueHelper.differenceQuotient(bigCount, bigSize, stock, midSize) : 0;
                bigTotal += bigCount;
                midTotal += midCount;
                smallTotal += stock - bigSize * bigCount - midSize * midCount;
            }
            String line = String.format("库存合计：数量：%s大 %s中 %s小，金额：%s\r\n", bigTotal, midTotal, smallTotal, stockQty.setScale(2, RoundingMode.HALF_UP).toPlainString());
            reportBuilder.append(line);
        }
        
        // Fixed totals block built from the last load's summary values. It puts two labels per
        // line, with the left one padded to half the width.
        int totalWidth = UiHelper.getLineWidth();
        reportBuilder.append(UiHelper.padTextRight(new StringBuilder().append("刷卡金额：").append(cashCollectedValue).toString(), totalWidth / 2)).append("刷卡费用：").append(cardFeeText).append("\r\n");
        reportBuilder.append(UiHelper.padTextRight("销售金额：" + totalAccountText, totalWidth / 2)).append("订还货金额：").append(orderAmount.setScale(2, RoundingMode.HALF_UP)).append("\r\n");
        reportBuilder.append(UiHelper.padTextRight("使用余额：" + balanceValue, totalWidth / 2)).append("优惠金额：").append(discountValue).append("\r\n");
        reportBuilder.append(UiHelper.padTextRight("收款金额：" + paidInValue, totalWidth / 2)).append("付款金额：").append(paidOutValue).append("\r\n");
        reportBuilder.append(UiHelper.padTextRight("退货转预收：" + refundTransferAmount.setScale(2, RoundingMode.HALF_UP), totalWidth / 2)).append("付款转预收：").append(payTransferValue).append("\r\n");
        reportBuilder.append(UiHelper.padTextRight("押金现金：" + depositCash.setScale(2, RoundingMode.HALF_UP), totalWidth / 2)).append("押金刷卡：").append(depositCard).append("\r\n");
        reportBuilder.append(UiHelper.padTextRight("应收金额：" + receivableValue, totalWidth / 2)).append("\r\n");
        
        // The card detail needs cardResult from a previous load. Entries are printed two per line:
        // the first line follows the 刷卡明细 label, and later lines start after ten spaces.
        if (showCardDetail && cardResult.getRowCount() > 0) {
            // Each left-hand entry is padded to halfWidth. A line width of 48 gives (48 - 10) / 2
            // - 1 = 18, and the 10 equals the indent used for later lines.
            int halfWidth = (totalWidth - 10) / 2 - 1;
            int count = cardResult.rows.size();
            // card entries are laid out two per line
            for (int i = 0; i < count; i++) {
                Row cardRow = cardResult.getRow(i);
                String cardText;
                if (i == 0) {
                    reportBuilder.append("刷卡明细：");
                    StringBuilder cardSb = new StringBuilder();
                    ValueHelper.appendFieldWithSuffix(cardRow.table, "SKSKFSMC", cardRow, cardSb, "：");
                    String cardAmount = String.format("%.2f", cardRow.getDecimal(cardRow.table.getFieldIndex("skje"), -1));
                    cardText = UiHelper.padTextRight(cardSb.append(cardAmount).toString(), halfWidth);
                } else if (i % 2 != 0) {
                    ValueHelper.appendFieldWithSuffix(cardRow.table, "SKSKFSMC", cardRow, reportBuilder, "：");
                    cardText = String.format("%.2f", cardRow.getDecimal(cardRow.table.getFieldIndex("skje"), -1));
                } else {
                    reportBuilder.append("\r\n          ");
                    StringBuilder cardSb = new StringBuilder();
                    ValueHelper.appendFieldWithSuffix(cardRow.table, "SKSKFSMC", cardRow, cardSb, "：");
                    String cardAmount = String.format("%.2f", cardRow.getDecimal(cardRow.table.getFieldIndex("skje"), -1));
                    cardText = UiHelper.padTextRight(cardSb.append(cardAmount).toString(), halfWidth);
                }
                reportBuilder.append(cardText);
            }
            reportBuilder.append("\r\n");
        }
        
        // Any pending warehouse document, order summary row or receivable summary row marks local
        // data as not yet sent. That adds the warning line to the closing block.
        boolean hasUnposted = (SalesRepository.countWarehouseDocs(UserSession.salesmanGuid) > 0)
            || (SalesQueries.getOrderSummary(UserSession.salesmanGuid).getRowCount() > 0)
            || (SalesQueries.getReceivableSummaries().getRowCount() > 0);
        // The closing block goes after the body, followed by the footer note.
        appendPrintHeader(reportBuilder, hasUnposted);
        reportBuilder.append("\r\n本小票不能作为上交款的唯一凭据，最终上交款需要终端与主系统核对一致！\r\n");
        UiHelper.dismissProgress();
        // The callback captures reportBuilder, so the printed text is exactly the previewed text.
        UiHelper.showPreviewDialog(activity, reportBuilder.toString(), new UiHelper.PrintCallback() {
            @Override
            public void onConfirm() {
                UiHelper.showLoading(activity, "现金日报", "正在打印,请稍候...");
                try {
                    // Clears the print queue before sending the job to the configured printer MAC.
                    PrintQueue.reset();
                    UiHelper.showPrintJob(activity, reportBuilder.toString(), AppConfig.getPrinterMac(), false, 1, false);
                    // The last print time is saved only when showPrintJob returns without
                    // throwing. A throw skips this step and shows the error text instead.
                    printerService.sharedPrefs.edit().putString("time", DateUtils.getNowDateTime()).apply();
                } catch (Exception ex) {
                    UiHelper.showMessage(getActivity(), "打印失败！请确认打印机已开机或蓝牙连接正常。\r\n" + ex.getMessage(), new Object[0]);
                } finally {
                    // The finally block closes the dialog and clears printing whether the job
                    // succeeded or failed.
                    UiHelper.dismissProgress();
                    printing = false;
                }
            }
            
            @Override
            public void onCancel() {
                // Cancelling only clears the printing flag; nothing is sent.
                printing = false;
            }
        });
    }
}
