/*
 * A list-row view that lets the user split one brand's sale amount between the brand balance and a
 * receivable. create wires the inputs and binds a sales row (saleData) that shares a table with
 * its sibling rows, plus a project row (originalData). Entering a brand-balance amount runs
 * applyAllocation and entering a receivable runs applyReceivable. Both write syppye/ysje into
 * saleData; outside batch mode they also call recalculateAmounts, which rebalances the project row
 * from the column totals. Results are reported through one static RefreshListener shared by every
 * instance, and startPolling delays either apply step until input has been quiet for about 200 ms.
 */
package app.ui.list;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.util.AttributeSet;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixrilor.fenxiao.R;
import com.ixrilor.fenxiao.application.CurrentApplication;

import app.config.SettlementType;
import app.config.UserSession;
import app.customer.ui.AllocationFragment;
import app.customer.ui.AmountDialog;
import app.data.Row;
import app.data.Table;
import app.main.MainActivity;
import app.sales.query.ArchiveDownloader;
import app.ui.dialog.ConfirmDialog;
import app.util.bind.ValueHelper;
import app.util2.UiHelper;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.UUID;

/**
 * The fields are public and are read and written both here and by callers. Most amounts are filled
 * from the bound row by bindData and then changed by the apply methods.
 */
public class BatchAllocView extends LinearLayout {

    public TextView brandLabel;
    public TextView balanceLabel;
    public EditText allocateInput;
    public EditText receivableInput;
    public CheckBox refundCheck;
    public Button submitButton;
    public TextView amountLabel;
    public TextView titleLabel;
    public Activity activity;
    /**
     * Read by startPolling's worker when the countdown ends: "SYPPYE" runs applyAllocation(true),
     * "YSK" runs applyReceivable.
     */
    public String pendingAction="";
    public BigDecimal balance=BigDecimal.ZERO; //品牌余额
    public BigDecimal totalAmount=BigDecimal.ZERO;//进货金额
    public BigDecimal returnAmount=BigDecimal.ZERO;//退货金额
    public BigDecimal remainingBalance=BigDecimal.ZERO; //剩余金额
    public BigDecimal allocatedAmount=BigDecimal.ZERO;//当前记录应收账款分批金额(上次输入)
    public BigDecimal usedAmount=BigDecimal.ZERO; //已使用金额
    /**
     * Set by bindData to fhje - thje - xyfhje, rounded to 2 places. Its sign picks which branch
     * applyReceivable takes.
     */
    public BigDecimal availableAmount=BigDecimal.ZERO;//总共剩余可转分批的金额
    public Row saleData=null;//总账数据
    public boolean batchPaid=false; //是否支持应收款转品牌余额
    public Row originalData=null;//分销项目数据
    public SettlementType paymentMode=SettlementType.HHSKKH;
    /**
     * Set by bindData to remaining brand balance plus this row's receivable. In batch mode
     * applyAllocation uses it instead of availableAmount as the upper limit.
     */
    public BigDecimal totalAllocated=BigDecimal.ZERO;//可使用品牌余款
    /**
     * Upper limit for applyReceivable, compared against the entry plus remainingBalance, or by
     * absolute value when availableAmount is negative. Nothing in this class sets it, so callers
     * must assign it; while it is zero, any positive entry is rejected.
     */
    public BigDecimal maxAmount=BigDecimal.ZERO;//金额选择后 可用的最大值
    public boolean autoDeduct=false;//是否自动勾选并锁定退货复选框
    /**
     * showBatchDialog opens the allocation fragment only when this table has at least one row;
     * otherwise it offers a reload.
     */
    public Table batchList=null; //品牌分批次品牌信息
    /**
     * Passed to the downloader in reloadBatch as the request key.
     */
    public UUID requestId=null;
    public Thread pollThread=null;
    /**
     * Ticks of 100 ms left before startPolling's worker fires. Each startPolling call resets it to
     * 2.
     */
    public int pollCountdown=0;

    /**
     * Static, so every BatchAllocView reports to the same listener, and the last one registered
     * replaces earlier ones.
     */
    public static RefreshListener refreshListener;

    public BatchAllocView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public static BatchAllocView create(final Activity activity, Row row, Row data, UUID uuid, boolean autoChk) {
        // The view is built in code rather than inflated from XML. The cast on the next lines
        // requires the activity to be a MainActivity.
        final BatchAllocView view=new SalesTotalItemView(activity,null, R.attr.list_item_upload_data);
        final BatchAllocView self=view;
        // Called directly because nothing inflates this view. The lines below read allocateInput,
        // receivableInput and refundCheck, so this call must have assigned them.
        view.onFinishInflate();
        final MainActivity mainActivity=(MainActivity)activity;
        mainActivity.attachInputField(view.allocateInput);
        mainActivity.attachInputField(view.receivableInput);
        mainActivity.setFocusListeners(view.allocateInput, view.receivableInput);

        // Mirrors the checkbox into the row's zwys flag. It also fires when bindData or
        // applyReceivable check or uncheck the box in code, not only on user taps.
        view.refundCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                self.saleData.setBoolean("zwys",self.refundCheck.isChecked());
            }
        });
        view.activity=activity;
        view.originalData=data;
        view.autoDeduct=autoChk;
        // saleData and autoDeduct must be set before bindData. bindData reads autoDeduct, and
        // checking refundCheck there fires the listener above, which writes through saleData.
        view.saleData=row;
        view.bindData(row);
        view.requestId=uuid;
        return view;
    }

    /**
     * 设置刷新监听
     */
    public static void setRefreshListenner(RefreshListener refresh){
        // Net effect in every case: refreshListener ends up equal to refresh, including null when
        // the stored listener is not null.
        if (refreshListener==null){
            //           全局变量为空
            refreshListener=refresh;
        }else{
            //           全局变量不为空，判断引用不同则更新全局变量
            if (refreshListener!=refresh){
                refreshListener=refresh;
            }
        }

    }

    /**
     * 绑定数据
     **/
    public final void bindData(Row data) {
        // getDecimal is given each field's column index and -1. Every amount on this view is
        // refreshed from the row, so calling bindData again discards any unsaved state in the
        // fields.
        batchPaid=data.getBoolean("sfzhpp");
        balance=data.getDecimal(data.table.getFieldIndex("PPYE"),-1);//品牌余额
        remainingBalance=data.getDecimal(data.table.getFieldIndex("SYPPYE"),-1);//剩余品牌余额
        allocatedAmount=data.getDecimal(data.table.getFieldIndex("ysje"),-1); //应收款(上次输入)
        totalAmount=data.getDecimal(data.table.getFieldIndex("fhje"),-1);//计算进货金额
        returnAmount=data.getDecimal(data.table.getFieldIndex("xyfhje"),-1);//计算退货金额
        usedAmount=data.getDecimal(data.table.getFieldIndex("thje"),-1);//计算已适用金额
        // Example: fhje 100, thje 30 and xyfhje 20 give 50.00 that can still be moved into
        // batches.
        availableAmount=totalAmount.subtract(usedAmount).subtract(returnAmount);//总共剩余可转分批的金额
        availableAmount=availableAmount.setScale(2, RoundingMode.HALF_UP); //总共剩余可转分批的金额


        // 设置品牌名称
        ValueHelper.setViewFromField(data.table,"ppmc",data,brandLabel);
        // 设置品牌余额
        if (remainingBalance.compareTo(BigDecimal.ZERO) != 0) {
            ValueHelper.setEditRounded(remainingBalance, 2,RoundingMode.HALF_UP,allocateInput);
        } else {
            allocateInput.setText("");
        }
        // 设置应收帐款
        if (allocatedAmount.compareTo(BigDecimal.ZERO) != 0) {
            String  text = allocatedAmount.setScale(2, RoundingMode.HALF_UP).toPlainString();
            receivableInput.setText(text);
        } else {
            receivableInput.setText("");
        }
        // 设置当前余额
        String balanceText = (balance.compareTo(BigDecimal.ZERO) != 0)?String.format("余额:%1$s",balance.setScale(2, RoundingMode.HALF_UP)):"余额:--";
        UiHelper.setWrappedText(balanceLabel,balanceText);

        // Hidden by default and shown only for a negative receivable. The autoDeduct block below
        // can show it again.
        refundCheck.setVisibility(GONE);
        if(allocatedAmount.compareTo(BigDecimal.ZERO)<0)
        {
            //应收负数，显示退货复选框
            refundCheck.setVisibility(VISIBLE);
        }
        BigDecimal yssum = BigDecimal.ZERO;
        // In batch mode the dclje values of every row in the table are summed and counted toward
        // the amount that gates input below.
        if(batchPaid) //记录选择了应收款转品牌余额   累加对账金额
        {
            data.table.getFieldIndex("dclje");
            yssum = data.table.sumField("dclje", -1);
            yssum =  yssum.setScale(2, RoundingMode.HALF_UP);
        }
        allocateInput.setEnabled(false);
        submitButton.setEnabled(false);
        //品牌余额大于0且可转金额加对账金额不为负时才允许输入
        if(balance.compareTo(BigDecimal.ZERO)>0&&((totalAmount.subtract(usedAmount).subtract(returnAmount).add(yssum).doubleValue())>=0)) {
            allocateInput.setEnabled(true);
            submitButton.setEnabled(true);
        }
        //是否可以输入应收金额
        receivableInput.setEnabled(!batchPaid);

        //自动抵扣且应收不为零时，强制勾选并锁定退货复选框
        if(autoDeduct&&allocatedAmount.compareTo(BigDecimal.ZERO)!=0){
            refundCheck.setChecked(true);
            refundCheck.setEnabled(false);
            refundCheck.setVisibility(VISIBLE);
        }

        // Example: remaining balance 40 and receivable 10 give 50, the most applyAllocation
        // accepts in batch mode.
        totalAllocated=remainingBalance.add(allocatedAmount); //当前商品的可用余额

        // 两个开关都打开时才显示分批按钮
        submitButton.setVisibility((UserSession.isFirstRun && UserSession.isSyncing)?VISIBLE : INVISIBLE);
        String amountText ;
        // "--" is shown only when sales minus used is zero and the return amount is zero.
        // Otherwise the label reads net = sales - returns; for example 100, 30 and 20 show
        // "金额：50.00 = 销70.00 - 返20.00".
        if(totalAmount.subtract(usedAmount).compareTo(BigDecimal.ZERO)==0&&returnAmount.compareTo(BigDecimal.ZERO)==0)
        {
            amountText="金额：--";
        }
        else {
            amountText=String.format("金额：%.2f = 销%.2f - 返%.2f",totalAmount.subtract(usedAmount).subtract(returnAmount),totalAmount.subtract(usedAmount),returnAmount);
        }
        amountLabel.setText(amountText);
    }

    /**
     * Re-reads saleData after 500 ms on the view's UI thread, so edits written into the row by the
     * apply methods show up on screen.
     */
    public void refreshLater() {
        postDelayed(new Runnable() {
            @Override
            public void run() {
                BatchAllocView.this.bindData(BatchAllocView.this.saleData);//重新绑定数据
            }
        },500);
    }

    /**
     * 重新计算剩余金额：先用品牌余额抵扣，剩余部分记为应收
     * */
    public void recalculateAmounts() {
        // Both output fields on the project row are zeroed first. They are always overwritten with
        // the new split at the end of the method.
        originalData.values[originalData.table.getFieldIndex("syppye")]="0.00";
        originalData.values[originalData.table.getFieldIndex("ysje")]="0.00";

        saleData.table.getFieldIndex("syppye");
        // sumField totals the column over all rows of the sales table, so every brand's balance
        // use and receivable count, not just this row's.
        BigDecimal  syppye = saleData.table.sumField("syppye", -1);
        syppye= syppye.setScale(2, RoundingMode.HALF_UP);

        saleData.table.getFieldIndex("ysje");
        BigDecimal ysjesum = saleData.table.sumField("ysje", -1) ;//找到应收款
        ysjesum=ysjesum.setScale(2, RoundingMode.HALF_UP);

        BigDecimal  syppyeze =BigDecimal.ZERO;
        BigDecimal  ppyeze = originalData.getDecimal(originalData.table.getFieldIndex("ppye"),-1);

        BigDecimal  ysjezze =BigDecimal.ZERO;
        BigDecimal SwipeAmount = originalData.getDecimal(originalData.table.getFieldIndex("SwipeAmount"),-1);      //刷卡
        BigDecimal yhje = originalData.getDecimal(originalData.table.getFieldIndex("yhje"),-1);                  //优惠
        BigDecimal ssje = originalData.getDecimal(originalData.table.getFieldIndex("ssje"),-1);                  //实收
        BigDecimal je = originalData.getDecimal(originalData.table.getFieldIndex("je"),-1);                     //金额
        // Example: je 100, card 20, discount 5, paid 30, balance total 10 and receivable total 15
        // leave 20 to place.
        BigDecimal remainder = je.subtract(SwipeAmount).subtract(yhje).subtract(ssje).subtract(syppye).subtract(ysjesum);
        remainder= remainder.setScale(2, RoundingMode.HALF_UP);


        //如果计算余额跟 金额的正负相反，则重新计算实收
        if((je.compareTo(BigDecimal.ZERO)>0&&remainder.compareTo(BigDecimal.ZERO)<0)||(je.compareTo(BigDecimal.ZERO)<0&&remainder.compareTo(BigDecimal.ZERO)>0))
        {
            // Runs when the leftover has the opposite sign to je; for example je 100 with
            // remainder -10 turns paid 30 into 20. The overshoot is absorbed into the paid amount,
            // nothing is left to place, and the listener gets the new paid value.
            originalData.setDecimal("ssje"  ,  ssje.add(remainder));
            remainder=BigDecimal.ZERO;
            if (refreshListener!=null) {
                refreshListener.onAmountChanged(originalData.getDecimal(originalData.table.getFieldIndex("ssje"),-1));
            }
        }

        // Only a positive leftover with a positive brand balance can be charged to the balance.
        // Zero, negative or no-balance cases fall to the else below and go wholly to the
        // receivable.
        if(remainder.compareTo(BigDecimal.ZERO)>0&& ppyeze.compareTo(BigDecimal.ZERO)>0)
        {
            // && binds tighter than ||, so this reads: mode HHSKKH with the inventory switch on,
            // or any other mode.
            if(paymentMode== SettlementType.HHSKKH && UserSession.isInventoryVisible ||  paymentMode!= SettlementType.HHSKKH ) //HHSKKH模式下需开启该开关才使用品牌余额
            {
                // Takes the smaller of leftover and balance. With remainder 20 and ppye 12:
                // balance 12, receivable 8. With ppye 50: balance 20, receivable 0.
                if(remainder.compareTo(ppyeze)>=0) //应收和品牌余额取较小值
                {
                    syppyeze=ppyeze;
                    ysjezze=remainder.subtract(ppyeze).setScale(2, RoundingMode.HALF_UP);
                }
                else
                {
                    syppyeze=remainder;
                }
            }
            else
            {
                // The mode does not permit brand balance, so the whole positive leftover becomes
                // receivable.
                ysjezze=remainder;
            }
        }
        else
        {
            ysjezze=remainder;
        }

        // Values are stored as plain strings straight into the row's value array; no setter or
        // rounding is applied beyond what was done above.
        originalData.values[originalData.table.getFieldIndex("syppye")]=syppyeze.toPlainString();
        originalData.values[originalData.table.getFieldIndex("ysje")]=ysjezze.toPlainString();
    }

    /**
     * 从服务器加载品牌的分批信息
     **/
    public void reloadBatch(){
        MainActivity mainActivity = (MainActivity) activity;
        ArchiveDownloader  downloader = new ArchiveDownloader(mainActivity);
        // Asks for prepayment history from a fixed earliest date so that no range limit applies.
        downloader.downloadPrepaymentHistory("1900-01-01", requestId);
        // The dialog and listener callback are posted to the main handler so they run on the UI
        // thread. If batchList is still empty then, showBatchDialog offers the reload prompt
        // again.
        CurrentApplication.mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (refreshListener!=null){
                    refreshListener.onAllocated(saleData,BatchAllocView.this);
                }
                showBatchDialog();
            }
        });
    }

    /**
     * 分批转品牌余额按钮，选择应转金额
     **/
    public void showBatchDialog() {

        // Clearing focus first keeps a pending edit in the allocation field from interfering with
        // the dialog.
        allocateInput.clearFocus();
        if (!UserSession.isSyncing) {
            UiHelper.showMessage(activity, "您的系统没有启用使用分批次的功能！要使用该功能请联系后台文员在后台系统中【公司档案】模块进设置。");
            return ;
        }
        // A null or empty batch list means there is nothing to allocate against, so the reload
        // prompt is shown instead.
        if(batchList != null && batchList.getRowCount() > 0) {
            AllocationFragment fragment = new AllocationFragment();

            int set=saleData.table.getFieldIndex("ppid");
            saleData.getUuid(set);//品牌ID
            set=saleData.table.getFieldIndex("ppmc");
            String  name = saleData.getString(set);//品牌名称
            set=saleData.table.getFieldIndex("ppye");
            BigDecimal ppye=saleData.getDecimal(set,-1);//品牌余额
            set=saleData.table.getFieldIndex("syppye");
            BigDecimal syppye =saleData.getDecimal(set,-1);//剩余品牌余额
            fragment.amountInput = name;
            fragment.amount = ppye;
            fragment.discount = syppye;

            // The fragment's price is the amount that can be allocated: what is left to batch, or
            // in batch mode the row's remaining balance plus receivable.
            fragment.price=availableAmount;
            if(batchPaid)
            {
                set=saleData.table.getFieldIndex("syppye");
                syppye= saleData.getDecimal(set,-1);
                set=saleData.table.getFieldIndex("ysje");
                BigDecimal ysje= saleData.getDecimal(set,-1);
                fragment.price=syppye.add(ysje);
            }
            fragment.dataTable = batchList;
            fragment.setCancelable(false);
            fragment.amountListener=amountChangeListener;
            fragment.confirmListener=refreshCallback;

            // The fragment is not cancelable. It reports through amountChangeListener and
            // refreshCallback, which feed back into applyAllocation and reloadBatch.
            fragment.show(activity.getFragmentManager() ,"ysksyfpc");
        }
        else {
            ConfirmDialog.ConfirmDialogBuilder builder = new ConfirmDialog.ConfirmDialogBuilder(activity);
            builder.message = "该品牌没有批次信息，无法进行分配！重新加客户批次信息吗？";
            builder.title = "提示信息";
            builder.confirmText = "加载";
            builder.confirmListener = new ConfirmDialog.ConfirmListener() {
                @Override
                public void onConfirm(boolean ok) {
                    // Only a confirmed dialog reloads; cancel does nothing.
                    if (ok) reloadBatch();//从服务器重新加载品牌的分批信息
                }
            };
            builder.cancelText = "取消";
            builder.cancelListener = new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {

                }
            };
            builder.show();
        }
    }

    /**
     * 使用分摊金额
     */
    public void applyAllocation(boolean refresh) {
        // The entry is checked against two limits in order: first the brand balance, then the
        // allocatable amount. Equal values pass both.
        BigDecimal newValue = ValueHelper.parseTrimmedDecimal(allocateInput); //当前用户输入的对账金额
        // Outside batch mode the limit is the amount still available to batch; in batch mode it is
        // totalAllocated from bindData.
        BigDecimal canUse = availableAmount; //最大可用额应为最大可分批额
        if(batchPaid)
        {
            canUse = totalAllocated;
        }

        // On rejection a warning is shown and the field is reset to the last accepted
        // remainingBalance. Focus goes to the receivable field, and confirming the warning moves
        // it back.
        if (newValue.compareTo(balance)>0) {//分批金额大于品牌余额
            ConfirmDialog.ConfirmDialogBuilder builder = new ConfirmDialog.ConfirmDialogBuilder(activity);
            builder.title = "警告";
            builder.confirmText = "确定";
            builder.message = "输入的使用品牌余额超过了可用余额。";
            builder.confirmListener = new ConfirmDialog.ConfirmListener() {
                @Override
                public void onConfirm(boolean ok) {
                    allocateInput.requestFocus();
                }
            };
            builder.show();
            receivableInput.requestFocus();
            if (remainingBalance.compareTo(BigDecimal.ZERO)!= 0) {
                ValueHelper.setEditRounded(remainingBalance, 2,RoundingMode.HALF_UP,allocateInput);
            } else {
                allocateInput.setText("");
            }
        }else if (newValue.compareTo(canUse) > 0) {
            ConfirmDialog.ConfirmDialogBuilder builder = new ConfirmDialog.ConfirmDialogBuilder(activity);
            builder.title = "警告";
            builder.confirmText = "确定";
            builder.message = "输入的使用品牌余额超过了销售金额。";
            builder.confirmListener = new ConfirmDialog.ConfirmListener() {
                @Override
                public void onConfirm(boolean ok) {
                    allocateInput.requestFocus();
                }
            };
            builder.show();
            receivableInput.requestFocus();
            if (remainingBalance.compareTo(BigDecimal.ZERO)!= 0) {
                ValueHelper.setEditRounded(remainingBalance, 2,RoundingMode.HALF_UP,allocateInput);
            } else {
                allocateInput.setText("");
            }
        }else {//分批金额小于品牌余额
            // Accepted: the entry becomes this row's balance use, and the row's receivable is
            // recomputed from what is left.
            remainingBalance = newValue;
            //更新剩余余额
            saleData.values[saleData.table.getFieldIndex("syppye")]=remainingBalance.toPlainString();
            // The row's receivable is zeroed before the column sums below, so its old value does
            // not count against itself.
            saleData.values[saleData.table.getFieldIndex("ysje")]="0";//应收设置为零
            // The subtractField calls are chained, each result becoming the base of the next,
            // starting from the project row's JE.
            BigDecimal je=originalData.getDecimal(originalData.table.getFieldIndex("JE"),-1);
            BigDecimal SwipeAmount = ValueHelper.subtractField(originalData.table,"SwipeAmount",originalData,-1,je);      //减去刷卡
            BigDecimal yhje = ValueHelper.subtractField(originalData.table,"yhje",originalData,-1,SwipeAmount);     //减去优惠
            BigDecimal ssje = ValueHelper.subtractField(originalData.table,"ssje",originalData,-1,yhje);   //减去实收

            saleData.table.getFieldIndex("syppye");
            BigDecimal  syppye = saleData.table.sumField("syppye", -1);
            // Example: JE 100, paid 40, balance total 25 including this entry, other receivables
            // 5: this row's receivable becomes 30.
            ssje=ssje.subtract(syppye);

            saleData.table.getFieldIndex("ysje");
            BigDecimal ysje = saleData.table.sumField("ysje", -1);
            ssje=ssje.subtract(ysje).setScale(2, RoundingMode.HALF_UP);
            // The leftover may be negative or zero and is stored as is.
            allocatedAmount=ssje;
            // Outside batch mode, when UserSession.isOpenedByPush is set, the receivable is forced
            // to zero.
            if(!batchPaid && UserSession.isOpenedByPush)
            {
                allocatedAmount=BigDecimal.ZERO;
            }
            saleData.values[saleData.table.getFieldIndex("ysje")]=allocatedAmount.toPlainString();
            if(allocatedAmount.compareTo(BigDecimal.ZERO)!=0)
                ValueHelper.setEditScaled(allocatedAmount, 2, 4, receivableInput);
            else
                receivableInput.setText("");

            // In batch mode the project row is not rebalanced and the listener gets false.
            // Otherwise recalculateAmounts runs first, so the listener sees the updated project
            // row. onDataLoaded follows only when refresh is true.
            if(batchPaid){
                if (refreshListener!=null){
                    refreshListener.onDataChanged(saleData,false);
                }

                if(refresh){
                    if (refreshListener!=null){
                        refreshListener.onDataLoaded(saleData);
                    }
                }
            }else {
                recalculateAmounts();//重新计算余额
                if (refreshListener!=null){
                    refreshListener.onDataChanged(saleData,true);
                }
                if(refresh){
                    if (refreshListener!=null){
                        refreshListener.onDataLoaded(saleData);
                    }
                }
            }
        }
    }

    /**
     * 使用应收款金额
     */
    public void applyReceivable() {
        RefreshListener listener;
        // How the entry is checked depends on the sign of availableAmount. Zero or more allows
        // only non-negative receivables; below zero allows only negative ones.
        BigDecimal newValue = ValueHelper.parseTrimmedDecimal(receivableInput);
        // Non-negative available amount: the entry must be at least 0, and entry plus remaining
        // balance must not exceed maxAmount.
        if(availableAmount.compareTo(BigDecimal.ZERO)>=0) {
            if (newValue.compareTo(BigDecimal.ZERO) < 0) {//应收款为负数
                ConfirmDialog.ConfirmDialogBuilder builder = new ConfirmDialog.ConfirmDialogBuilder(activity);
                builder.title = "警告";
                builder.confirmText = "确定";
                builder.message = "输入的应收款应大于等于0。";
                builder.confirmListener = new ConfirmDialog.ConfirmListener() {
                    @Override
                    public void onConfirm(boolean ok) {
                        receivableInput.requestFocus();
                    }
                };
                builder.show();
                allocateInput.requestFocus();
                if (allocatedAmount.compareTo(BigDecimal.ZERO)!=0) {
                    ValueHelper.setEditRounded(allocatedAmount, 2, RoundingMode.HALF_UP,receivableInput);
                } else {
                    receivableInput.setText("");
                }
            }else if (newValue.add(remainingBalance).compareTo(maxAmount)>0) {//应收款，品牌余额，太大
                ConfirmDialog.ConfirmDialogBuilder builder = new ConfirmDialog.ConfirmDialogBuilder(activity);
                builder.title = "警告";
                builder.confirmText = "确定";
                StringBuilder builder1=ValueHelper.newBuilder("输入的应收款应小于等于金额：");
                builder.message = ValueHelper.appendPlainDecimal(maxAmount,builder1);
                builder.confirmListener = new ConfirmDialog.ConfirmListener() {
                    @Override
                    public void onConfirm(boolean ok) {
                        receivableInput.requestFocus();
                    }
                };
                builder.show();
                allocateInput.requestFocus();
                if (allocatedAmount.compareTo(BigDecimal.ZERO)!= 0) {
                    ValueHelper.setEditRounded(allocatedAmount, 2,RoundingMode.HALF_UP,receivableInput);
                } else {
                    receivableInput.setText("");
                }
            }else {
                // Accepted: store the receivable and clear the refund flag both on the row and on
                // the box. Unchecking the box fires its listener, which writes the same false to
                // zwys.
                allocatedAmount=newValue;
                saleData.values[saleData.table.getFieldIndex("ysje")] = allocatedAmount.toPlainString();
                saleData.setBoolean("zwys",false);
                refundCheck.setChecked(false);
                // Rebalance the project row before telling the listener, so onDataChanged sees
                // final values. With no listener registered the method stops after this.
                recalculateAmounts();
                listener=refreshListener;
                if (listener==null){
                    return;
                }
                listener.onDataChanged(saleData,true);
                listener.onRefresh();

            }
        }else {
            //原来就是负数   应收只能是负数
            if (newValue.compareTo(BigDecimal.ZERO)>0){
                // A positive entry is only negated in the field and not saved. Example: 15 becomes
                // -15, and the user must commit again for it to be checked and applied.
                receivableInput.setText(newValue.negate().toPlainString());
                return;
            }
            else if (newValue.abs().compareTo(maxAmount.abs())>0){
                ConfirmDialog.ConfirmDialogBuilder builder = new ConfirmDialog.ConfirmDialogBuilder(activity);
                builder.title = "警告";
                builder.confirmText = "确定";
                StringBuilder builder1=ValueHelper.newBuilder("输入的应收款应小于等于金额：");
                builder.message = builder1.append(maxAmount.abs().toPlainString()).toString();
                builder.confirmListener = new ConfirmDialog.ConfirmListener() {
                    @Override
                    public void onConfirm(boolean ok) {
                        receivableInput.requestFocus();
                    }
                };
                builder.show();
                allocateInput.requestFocus();
                if (allocatedAmount.compareTo(BigDecimal.ZERO)!= 0) {
                    ValueHelper.setEditRounded(allocatedAmount, 2,RoundingMode.HALF_UP,receivableInput);
                } else {
                    receivableInput.setText("");
                }
            }else {
                // Zero also reaches here, because only entries above zero were turned away; it
                // hides the refund box in both branches below.
                allocatedAmount=newValue;
                saleData.values[saleData.table.getFieldIndex("ysje")] = allocatedAmount.toPlainString();
                // With FHPP set, a negative receivable forces the refund box checked and locked.
                // Without FHPP, the box is only shown and the user decides.
                if(saleData.getBoolean("FHPP")) //负数拿品牌
                {
                    if (allocatedAmount.compareTo(BigDecimal.ZERO)<0 ){
                        refundCheck.setChecked(true);
                        refundCheck.setEnabled(false);
                        refundCheck.setVisibility(VISIBLE);
                    }
                    else {//拿品牌正数 不需要显示退货复选框
                        refundCheck.setChecked(false);
                        refundCheck.setVisibility(GONE);
                    }
                } else {
                    // Without FHPP a negative receivable only shows the box. Its checked state is
                    // left to the user, so zwys keeps its current value.
                    if(allocatedAmount.compareTo(BigDecimal.ZERO)<0)
                    {
                        refundCheck.setVisibility(VISIBLE);
                    }
                    else {//应收转品牌 正数 不需要显示退货复选框
                        refundCheck.setChecked(false);
                        refundCheck.setVisibility(GONE);
                    }
                }

                recalculateAmounts();
                listener=refreshListener;
                if (listener==null){
                    return;
                }
                listener.onDataChanged(saleData,true);
                listener.onRefresh();

            }
        }
    }

    // 分摊倒计时
    public void startPolling() {
        // Only one worker runs at a time. Calls made while it is waiting just reset the countdown
        // below, so the action fires about 200 ms after the last call.
        if (pollThread == null) {
            pollThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    // Post-decrement: with the counter at 2 the loop sleeps twice and then leaves
                    // the counter at -1.
                    while (pollCountdown-- > 0) {
                        try {
                            Thread.sleep(100);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                    // applyAllocation and applyReceivable touch views and show dialogs, so they
                    // run on the UI thread. Any value of pendingAction other than "SYPPYE" or
                    // "YSK" does nothing.
                    if(saleData == null) return;
                    // The action is read once the countdown ends, so the latest pendingAction
                    // wins.
                    String action = pendingAction;
                    CurrentApplication.mainHandler.post(() -> {
                    switch (action) {
                        case "SYPPYE":  //分摊转品牌
                            BatchAllocView.this.applyAllocation(true);
                            break;
                        case "YSK": //分摊转应收
                            BatchAllocView.this.applyReceivable();
                            break;
                    }
                    });
                    // Cleared on the worker thread after the post, so the next startPolling call
                    // creates a new worker.
                    pollThread = null;
                }
            });
            pollThread.start();}
        // Reset after the start check, so each call, including the one that creates the worker,
        // restarts a 200 ms wait.
        pollCountdown = 2;
    }

    /**
     * Invoked by the allocation fragment. An amount equal to the current remainingBalance is
     * ignored. Any other amount goes through the same checks as typed input via
     * applyAllocation(false), so onDataLoaded is not fired. Outside batch mode, onRefresh follows.
     */
    public AmountDialog.AmountListener amountChangeListener = new AmountDialog.AmountListener() {
        @Override
        public void onAmountConfirmed(BigDecimal amount) {
            if (amount.compareTo(remainingBalance)!=0){
                allocateInput.setText(amount.toPlainString());
                applyAllocation(false);

                //刷新一次
                if (refreshListener!=null && !batchPaid){
                    refreshListener.onRefresh();
                }
            }
        }
    };
    //分摊校验完成后回调
    public AmountDialog.ActionListener refreshCallback = new AmountDialog.ActionListener() {
        @Override
        public void onAction() {
            reloadBatch();
        }
    };


    /**
     * Receives every change this view makes. Calls are made on whatever thread runs the apply
     * method; startPolling posts those to the main handler.
     */
    public interface RefreshListener{

        void onRefresh();

        void onDataLoaded(Row row);

        void onAllocated(Row row, BatchAllocView batchAllocView);

        /**
         * The flag is true in each call made right after recalculateAmounts and false in the
         * batch-mode call from applyAllocation.
         */
        void onDataChanged(Row row, boolean xj);

        /**
         * Called only from recalculateAmounts, with the paid amount after it has absorbed a
         * leftover of the opposite sign.
         */
        void onAmountChanged(BigDecimal ssje);
    }

}
