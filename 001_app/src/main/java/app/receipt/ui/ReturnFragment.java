/*
 * Builds the return entry page of a receipt. It fills a brand list, whose position 0 is an
 * agreement entry, and a spinner of expense subjects, then wires up the amount field, the
 * prepayment box and the list of saved lines. hasNextPage validates the typed amount, saves it
 * through saveRow into the shared table and refills the saved-lines list from that table. Clicking
 * a saved line loads it back into the editors as currentRow. showAgreement locks the spinner to
 * the plan's brand and subject, hideAgreement releases it, and updateTotals reports totals to
 * totalsListener.
 */
package app.receipt.ui;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.ixrilor.fenxiao.R;
import com.ixrilor.fenxiao.application.CurrentApplication;

import app.adapter.CountedItemAdapter;
import app.adapter.PositionedItemAdapter;
import app.adapter.ProductDropdownAdapter;
import app.config.AppConfig;
import app.customer.ui.AgreementEditFragment;
import app.customer.ui.RedFlushFragment;
import app.data.Row;
import app.data.Table;
import app.main.MainActivity;
import app.sales.Agreement;
import app.sales.Customer;
import app.sales.ReturnPlan;
import app.sales.query.SalesQueries;
import app.scanner.KeyCodeMap;
import app.ui.list.SelectorView;
import app.util.bind.ValueHelper;
import app.util2.ConvertUtils;
import app.util2.GuidHelper;
import app.util2.NumberKeyboard;
import app.util2.UiHelper;

import java.math.BigDecimal;
import java.util.UUID;

public class ReturnFragment extends ReturnBase implements PageDataView {
    public Activity activity;
    public CheckBox prePaymentCheck;// 是否是预收款
    // 编辑框
    public EditText cashAmountEdit;
    // 品牌名称
    public TextView brandNameView;

    public View rootView;
    public ReturnCallback callback;
    /**
     * Index into brandAdapter; 0 is the agreement entry and real brands start at 1.
     */
    public int brandPosition = 0;
    public UUID brandId;
    public String brandName;
    public CountedItemAdapter brandAdapter;
    public ListView brandListView;
    public Spinner expenseTypeSpinner;
    public ProductDropdownAdapter expenseTypeAdapter;
    public PositionedItemAdapter finishAdapter;
    public ListView finishListView;
    public UUID expenseTypeId;
    public String expenseTypeName;
    /**
     * Stays -1 until a subject is picked, which hasNextPage requires for any non-zero amount.
     */
    public int expenseTypePosition = -1;
    public ConstraintLayout agreementLayout;
    public TextView agreementNameView;
    public TextView agreementNoView;
    public TextView agreementAmountView;
    public TextView remainingAmountView;
    /**
     * Opens the agreement behind the selected plan for viewing, behind a permission check;
     * activity must be a MainActivity because of the cast.
     */
    public View.OnClickListener agreementClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            if (selectedAgreement == null || selectedAgreement.getAgreement() == null) {
                String msg = "无法正常获取陈列协议。";
                if (selectedAgreement == null) {
                    msg = "没有选择返还的陈列协议。";
                }
                UiHelper.broadcastSnackbar(msg);
                return;
            }
            if (AgreementEditFragment.canEditField1()) {
                RedFlushFragment fragment = RedFlushFragment.newInstance();
                fragment.customer = salesContext;
                fragment.agreement = selectedAgreement.getAgreement();
                ((MainActivity) activity).pushFragment(fragment, false);
            } else {
                UiHelper.broadcastSnackbar("您无查看协议的权限无法使用该功能。");
            }
        }
    };
    /**
     * Plan of the shown agreement. When it is null, lines are saved with the empty GUID as fhjhid
     * and no remaining-amount limit applies.
     */
    public ReturnPlan selectedAgreement = null;
    // 在主线程中显示选中的陈列协议
    public Handler agreementHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Only messages with what 1 are handled; their bundle must carry the Agreement under
            // "clxy" and the ReturnPlan under "fhjh".
            if (msg.what == 1) {
                Bundle data = msg.getData();
                Agreement agreement = (Agreement) data.get("clxy");
                ReturnPlan plan = (ReturnPlan) data.get("fhjh");
                showAgreement(agreement, plan);
            }
        }
    };

    /**
     * activity must be a MainActivity and callback a ReceiptFragment, since both are cast in the
     * listeners; customer is kept as salesContext for the agreement selector and viewer.
     */
    public ReturnFragment(Activity activity, ReturnCallback callback, Customer customer) {
        this.activity = activity;
        rootView = activity.getLayoutInflater().inflate(R.layout.fragment_sfk_fk, null);
        this.callback = callback;
        salesContext = customer;

        brandListView = (ListView) rootView.findViewById(R.id.listViewBrandCategory1);
        expenseTypeSpinner = (Spinner) rootView.findViewById(R.id.spinner_expense_type);
        brandNameView = (TextView) rootView.findViewById(R.id.txtBrandName);
        cashAmountEdit = (EditText) rootView.findViewById(R.id.editText_cash);
        finishListView = (ListView) rootView.findViewById(R.id.listViewAddFinish);
        prePaymentCheck = (CheckBox) rootView.findViewById(R.id.checkBox_PrePayment_money);
        agreementLayout = (ConstraintLayout) rootView.findViewById(R.id.cl_clxy);
        agreementNameView = (TextView) rootView.findViewById(R.id.tv_clxy_xymc);
        agreementNameView.setOnClickListener(agreementClickListener);
        agreementNoView = (TextView) rootView.findViewById(R.id.tv_clxy_xybh);
        agreementNoView.setOnClickListener(agreementClickListener);
        agreementAmountView = (TextView) rootView.findViewById(R.id.tv_clxy_xyje);
        remainingAmountView = (TextView) rootView.findViewById(R.id.tv_clxy_syje);
        remainingAmountView.setOnClickListener(new AgreementClickFiller(this));
        brandAdapter = new CountedItemAdapter(this.activity);
        brandListView.setAdapter(brandAdapter);
        Table brands = SalesQueries.queryBrandsForSalesman();
        if (brands == null) {
            UiHelper.showToast("没有找到相应的品牌");
        } else {
            // A leading row with the fixed id AppConfig.uuidAlpha is inserted at index 0 as the
            // agreement entry, which moves every real brand to index 1 or higher.
            Row row = brands.newRow();
            row.setUuid("id", AppConfig.uuidAlpha);
            row.values[row.table.getFieldIndex("ppmc")] = "陈列协议";
            brands.insertRow(row, 0);
            brandAdapter.dataTable = brands;
            brandAdapter.clear();
            brandAdapter.addAll(brands.rows);
        }
        // 费用类型
        Table subjectSearchResult = SalesQueries.findSubjectByPrefix("0503");
        if (subjectSearchResult == null) {
            UiHelper.showToast("没有找到相应的费用类型");
        } else {
            expenseTypeAdapter = new ProductDropdownAdapter(this.activity);
            expenseTypeAdapter.dataSource = subjectSearchResult;
            expenseTypeAdapter.clear();
            expenseTypeAdapter.addAll(subjectSearchResult.rows);
            expenseTypeSpinner.setAdapter(expenseTypeAdapter);
        }
        ((MainActivity) this.activity).attachInputField(cashAmountEdit);
        ((MainActivity) this.activity).setFocusListeners(new EditText[]{cashAmountEdit});
        finishAdapter = new PositionedItemAdapter(this.activity);
        // Non-repeated key-ups are mapped through the configured key translation, and one mapping
        // triggers the receipt's refreshState. Any other action, such as a multiple-key event, is
        // consumed. Other key-downs and repeated key-ups return false, so normal handling goes on.
        this.cashAmountEdit.setOnKeyListener((v, keyCode, keyEvent) -> {
            if (keyEvent.getAction() == KeyEvent.ACTION_DOWN) {
                // 星号键输入小数点
                if (keyCode == KeyEvent.KEYCODE_STAR) {
                    NumberKeyboard.KeySender.sendKey(KeyEvent.KEYCODE_PERIOD);
                    return true;
                }
            } else if (keyEvent.getAction() == KeyEvent.ACTION_UP && keyEvent.getRepeatCount() == 0) {
                int realKeyCode = CurrentApplication.config.translateKey(keyEvent.getKeyCode(), keyEvent);
                // The key is recognised by its ordinal position in KeyCodeMap, so reordering that
                // enum changes which key this matches.
                if (KeyCodeMap.fromCode(realKeyCode).ordinal() == 26) {
                    ((ReceiptFragment) callback).refreshState();
                    return true;
                }
            } else {
                return true;
            }
            return false;
        });
        this.brandListView.setOnItemClickListener((parent, view, position, id) -> {
            // A brand click while the amount field has text first clears the saved-line selection
            // and lets the receipt refresh its state.
            if ((!ValueHelper.editIsEmpty(cashAmountEdit)) && (brandPosition >= 0)) {
                // 编辑中切换品牌，取消已添加列表的选中
                finishAdapter.selectedPosition = -1;
                finishAdapter.notifyDataSetChanged();
                ((ReceiptFragment) callback).refreshState();
            }

            // Position 0 is the agreement entry. Instead of being selected, it opens a selector
            // dialog, and ActionBinding receives both this fragment and that dialog.
            if (position == 0) {
                // 选择陈列协议
                AlertDialog.Builder dialog = new AlertDialog.Builder(this.activity);
                dialog.setOnCancelListener(new CancelDialogListener(ReturnFragment.this));
                SelectorView selectorView = SelectorView.create(this.activity, salesContext);
                dialog.setView(selectorView);
                dialog.setOnCancelListener(EmptyCancelListener.INSTANCE);
                AlertDialog alertDialog = dialog.create();
                selectorView.setFhjhSelectedListener(new ActionBinding(this, alertDialog));
                alertDialog.show();
                return;
            }
            // Choosing a real brand drops any shown agreement and enables the subject spinner
            // again.
            selectBrand(position);
            hideAgreement();
            UiHelper.focusEditText(cashAmountEdit, false);
        });
        // With no real brand (count 0, or only the agreement entry), the constructor ends here.
        // The spinner, saved-line, amount-text and prepayment listeners are then never set, and no
        // brand is selected.
        if (this.brandAdapter.getCount() <= 1) {
            return;
        }
        UiHelper.focusEditText(cashAmountEdit, false);
        // 设置费用类型选择的监听
        expenseTypeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // The spinner position maps directly to an adapter row; that row's id and kmmc
                // become the current subject.
                Row selectedSubject = expenseTypeAdapter.getItem(position);
                expenseTypeId = selectedSubject.getUuid(selectedSubject.table.getFieldIndex("id"));
                expenseTypeName = selectedSubject.getString(selectedSubject.table.getFieldIndex("kmmc"));
                expenseTypePosition = position;
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        // 点击了某个添加行项目
        finishListView.setOnItemClickListener((parent, view, position, id) -> {
            // 当前条目操作
            finishAdapter.selectedPosition = position;
            finishAdapter.notifyDataSetChanged();
            Row row = finishAdapter.getItem(position);
            if (row == null)
                return;

            // refreshState may save and rebuild the list, so the count is taken before it runs. If
            // the count changes, the row is located again by its brandId and subject.
            int count = finishAdapter.getCount();
            if (position >= count)
                return;
            // 在集合中找到符合条件的一项。品牌和科目相对应
            UUID currentBrandId = row.getUuid(row.table.getFieldIndex("BrandId"));
            UUID clickedSubjectId = row.getUuid(row.table.getFieldIndex("KMID"));
            ((ReceiptFragment) callback).refreshState();
            // From here the clicked line is the one under edit, so the next save overwrites it, or
            // removes it if the amount is 0.
            currentRow = row;

            if (finishAdapter.getCount() != count) {
                // 列表已变化，重新寻找同一品牌的行
                int matchedPosition = -1;
                for (int i = 0; i < finishAdapter.getCount(); i++) {
                    Row subjectsRow = finishAdapter.getItem(i);
                    if (subjectsRow == null) {
                        continue;
                    }
                    // A line matches when both its brandId and KMID equal the clicked line's. When
                    // none does, position becomes -1 and the selection is cleared below.
                    if (ValueHelper.fieldUuidEquals(subjectsRow.table, "brandId", subjectsRow, currentBrandId
                    ) && ValueHelper.fieldUuidEquals(subjectsRow.table, "KMID", subjectsRow, clickedSubjectId)) {
                        row = subjectsRow;
                        currentRow = row;
                        finishAdapter.selectedPosition = i;
                        finishAdapter.notifyDataSetInvalidated();
                        matchedPosition = i;
                        break;
                    }
                }
                position = matchedPosition;
            }
            if (position == -1) {
                finishAdapter.selectedPosition = -1;
                finishAdapter.notifyDataSetInvalidated();
                return;
            }
            // find subject by item
            Row subjectRow = finishAdapter.getItem(position);
            UUID subjectId = subjectRow.getUuid(subjectRow.table.getFieldIndex("KMID"));
            // qualify the target brand
            int brandCount = brandListView.getCount();
            // The brand list is searched by id for the line's brand; if nothing matches, the brand
            // selection is left as it was.
            for (int i = 0; i < brandCount; i++) {
                Row targetRow = brandAdapter.getItem(i);
                if (ValueHelper.compareUuidField(targetRow.table, "id", targetRow, currentBrandId) == 0) {
                    brandAdapter.selectedPosition = i;
                    brandAdapter.notifyDataSetChanged();
                    brandPosition = i;
                    this.brandId = targetRow.getUuid(targetRow.table.getFieldIndex("id"));
                    brandName = targetRow.getString(targetRow.table.getFieldIndex("ppmc"));
                    brandNameView.setText(brandName);
                    break;
                }
            }
            int subjectCount = expenseTypeSpinner.getCount();
            // The spinner is moved to the line's subject, and the expense-type fields are set
            // directly as well.
            for (int i = 0; i < subjectCount; i++) {
                Row targetRow = expenseTypeAdapter.getItem(i);
                if (ValueHelper.compareUuidField(targetRow.table, "id", targetRow, subjectId) == 0) {
                    expenseTypePosition = i;
                    expenseTypeId = targetRow.getUuid(targetRow.table.getFieldIndex("id"));
                    expenseTypeName = targetRow.getString(targetRow.table.getFieldIndex("kmmc"));
                    expenseTypeSpinner.setSelection(i);
                    break;
                }
            }
            // qualify the cash money
            BigDecimal amount = row.getDecimal(row.table.getFieldIndex("je"), -1);
            ValueHelper.setEditStripped(amount, this.cashAmountEdit);
            // 判断是否是预收款
            this.prePaymentCheck.setChecked(row.getBoolean("SFZWYSK"));
            UUID fhjhid = row.getUuid(row.table.getFieldIndex("fhjhid"));
            // 当协议条目被编辑的时候，可能产生点区别。
            boolean isAppraise = fhjhid.equals(GuidHelper.emptyGuid());
            hideAgreement();
            if(!isAppraise) {
                // If loading the plan or agreement fails, a toast is shown and the error is
                // logged, and the agreement stays hidden.
                try {
                    // 查找一下返还的planid
                    ReturnPlan plan = ReturnPlan.findById(fhjhid);
                    Agreement agreement = Agreement.load(plan.xyId);
                    showAgreement(agreement, plan);
                } catch (Exception ex) {
                    UiHelper.showToast("初始化陈列协议时出现错误。");
                    SalesQueries.writeLog("ucfk 在点击添加的返还协议进编辑的时候，初始化协议时出现错误。", ex.getMessage());
                    return;
                }
            }
        });

        cashAmountEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                updateTotals();
            }
        });

        // A negative amount cannot be marked as prepayment, so the box is unchecked again. That
        // uncheck fires this listener once more and recomputes the totals.
        this.prePaymentCheck.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if (ValueHelper.parseTrimmedDecimal(cashAmountEdit).compareTo(BigDecimal.ZERO) < 0 && isChecked) {
                UiHelper.showToast("现金金额小于0，不能转为预收款！");
                prePaymentCheck.setChecked(false);
            }
            updateTotals();
        });
        // Index 1 is the first real brand, after the agreement entry.
        this.selectBrand(1);
    }

    /**
     * Makes the brand at mPosition current and refills the saved-lines list with every row of the
     * table, not only this brand's; mPosition must be a valid adapter index.
     */
    public final void selectBrand(int mPosition) {
        Row row = brandAdapter.getItem(mPosition);
        this.brandId = row.getUuid(row.table.getFieldIndex("id"));
        this.brandName = row.getString(row.table.getFieldIndex("ppmc"));
        this.brandNameView.setText(this.brandName);
        finishAdapter.clear();
        finishAdapter.addAll(table.rows);
        finishListView.setAdapter(finishAdapter);
        this.brandAdapter.selectedPosition = mPosition;
        this.brandAdapter.notifyDataSetChanged();
        this.brandPosition = mPosition;
    }

    @Override
    public boolean hasNextPage() {
        if (this.brandPosition < 0) {
            UiHelper.showMessage(this.activity, "请选择品牌");
            return false;
        }
        double cashAmount;
        try {
            // Rounded half-up to two decimals before any check, so "12.345" is validated and saved
            // as 12.35.
            cashAmount = ConvertUtils.toBigDecimalOrZero((Object) this.cashAmountEdit.getText().toString().trim())
                    .setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue();
        } catch (Exception ex) {
            UiHelper.showMessage(this.activity, "输入的金额不正确。");
            return false;
        }
        if (Math.abs(cashAmount) > 100000) {
            UiHelper.showMessage(this.activity, "输入的金额不能越过10万元。");
            return false;
        }
        if (this.expenseTypePosition < 0 && cashAmount != 0.0d) {
            UiHelper.showMessage(this.activity, "请选择费用类型");
            return false;
        }
        // 判断是否大于协议剩余金额，如果大于，则提示警告
        if (selectedAgreement != null) {
            if (cashAmount > selectedAgreement.remainingAmount.doubleValue()) {
                UiHelper.showMessage(this.activity, "返还金额不能大于协议剩余金额！");
                return false;
            }
        }
        try {
            // Saved with receipt type 0 and no detail table, so this page never touches brandRows;
            // the other amount columns are 0.
            this.saveRow(this.expenseTypeId, this.expenseTypeName, this.brandId, this.brandName, 0, "", cashAmount,
                    0.0D, 0, 0, prePaymentCheck.isChecked(), null,
                    selectedAgreement == null ? GuidHelper.emptyGuid() : selectedAgreement.recordId);
            // Clearing the field fires updateTotals while the new line is already in the table.
            this.cashAmountEdit.setText("");
            this.prePaymentCheck.setChecked(false);
            hideAgreement();
            this.currentRow = null;
            this.finishAdapter.clear();
            this.finishAdapter.addAll(this.table.rows);
            // Scrolls to the end of the list only when no saved line is selected.
            if (this.finishAdapter.selectedPosition < 0) {
                this.finishListView.smoothScrollToPosition(this.finishAdapter.getCount());
            }
            return true;
        } catch (Exception ex) {
            UiHelper.showMessage(this.activity, ex.getMessage());
            return false;
        }
    }

    /**
     * Each line's je, yhje and yisk go into prepayment or cash according to its SFZWYSK flag. The
     * typed amount is added to whichever total the box selects, and totalsListener, which must be
     * set before the field or box changes, receives the result. Lines of the current brand are
     * skipped when the selected saved line is above 0 or the typed amount is non-zero. Example:
     * typed 50, a same-brand line of 30 and an other-brand line of 20, none prepaid, gives cash
     * 70.
     */
    public final void updateTotals() {
        BigDecimal currentCashAmountText = ValueHelper.parseTrimmedDecimal(this.cashAmountEdit);
        // 遍历整个的集合，得到现金与预收款金额。
        BigDecimal totalCash = BigDecimal.ZERO;
        BigDecimal prePayment = BigDecimal.ZERO;
        for (Row row : table.rows) {
            // 有选中行或当前输入金额不为0时，不计算当前品牌的行，而是计算当前编辑框的金额。
            if (!((this.finishAdapter.selectedPosition <= 0) && (currentCashAmountText.compareTo(BigDecimal.ZERO)
                    == 0))) {
                UUID brandId = row.getUuid(row.table.getFieldIndex("brandId"));
                if (brandId.equals(this.brandId)) {
                    continue;
                }
            }
            // Check prepayment
            boolean prePaymentChecked = row.getBoolean("SFZWYSK");
            if (prePaymentChecked) {
                prePayment = ValueHelper.sumDecimalWithField(row.table, "je", row, -1, prePayment);
                prePayment = ValueHelper.sumDecimalWithField(row.table, "yhje", row, -1, prePayment);
                prePayment = ValueHelper.sumDecimalWithField(row.table, "yisk", row, -1, prePayment);
            } else { // Get total cash.
                totalCash = ValueHelper.sumDecimalWithField(row.table, "je", row, -1, totalCash);
                totalCash = ValueHelper.sumDecimalWithField(row.table, "yhje", row, -1, totalCash);
                totalCash = ValueHelper.sumDecimalWithField(row.table, "yisk", row, -1, totalCash);
            }
        }
        if (prePaymentCheck.isChecked()) {
            prePayment = prePayment.add(currentCashAmountText);
        } else {
            totalCash = totalCash.add(currentCashAmountText);
        }
        totalsListener.onTotalsChanged(totalCash, 0, prePayment);
        if (currentCashAmountText.doubleValue() < 0) {
            this.prePaymentCheck.setChecked(false);
        }
    }

    /**
     * Shows the agreement's title and code, plus the plan's total and remaining amounts rounded
     * half-up to two decimals, so 12.345 displays as 12.35. The spinner is disabled, and the brand
     * and subject matching the plan are selected; when nothing matches, that selection stays
     * unchanged.
     */
    public final void showAgreement(Agreement agreement, ReturnPlan plan) {

        this.selectedAgreement = plan;
        this.agreementLayout.setVisibility(View.VISIBLE);
        this.agreementNameView.setText(agreement.title);

        this.agreementNoView.setText(agreement.code);
        this.agreementAmountView.setText(plan.amount.setScale(2, BigDecimal.ROUND_HALF_UP).toPlainString());
        this.remainingAmountView.setText(plan.remainingAmount.setScale(2, BigDecimal.ROUND_HALF_UP).toPlainString());
        // disable the combos
        this.expenseTypeSpinner.setEnabled(false);
        // select the specific item
        Table brands = brandAdapter.dataTable;
        // Starts at 1 to skip the agreement entry; selectBrand also refills the saved-lines list.
        for (int i = 1; i < brands.getRowCount(); i++) {
            Row row = brands.getRow(i);
            UUID brandId = row.getUuid(row.table.getFieldIndex("id"));
            if (brandId.equals(plan.brandId)) {
                // select it
                this.selectBrand(i);
                break;
            }
        }
        Table accounts = expenseTypeAdapter.dataSource;
        for (int i = 0; i < accounts.getRowCount(); i++) {
            Row row = accounts.getRow(i);
            UUID accountId = row.getUuid(row.table.getFieldIndex("id"));
            if (accountId.equals(plan.accountId)) {
                this.expenseTypeSpinner.setSelection(i);
                break;
            }
        }
    }

    /**
     * This page is always index 0, and its data is the shared line table.
     */
    @Override
    public int getPageIndex() {
        return 0;
    }

    @Override
    public Table getPageData() {
        return this.table;
    }

    /**
     * Clearing selectedAgreement makes the next save use the empty GUID and removes the
     * remaining-amount limit.
     */
    public final void hideAgreement() {

        this.agreementLayout.setVisibility(View.GONE);
        this.selectedAgreement = null;
        this.expenseTypeSpinner.setEnabled(true);
    }

    @Override
    public View getView() {
        return (rootView);
    }
}
