/*
 * Builds the advance-receipt (预收款) collection page. It inflates the layout, loads the salesman's
 * brands and the account subject with code "0202", and wires keys, clicks and text watchers to the
 * cash, discount, collect and charge fields. Picking a brand sets selectedBrand, selectedBrandId,
 * selectedBrandName and selectedBrandIndex. Clicking an entry in finishList reselects that entry's
 * brand and loads its amounts back into the inputs. hasNextPage checks the inputs, saves them as
 * one row through saveRow, and then reloads finishList from table.
 */
package app.receipt.ui;

import android.app.Activity;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.ixrilor.fenxiao.R;
import com.ixrilor.fenxiao.application.CurrentApplication;

import app.adapter.CountedItemAdapter;
import app.adapter.BasicItemAdapter;
import app.config.UserSession;
import app.data.Row;
import app.data.Table;
import app.main.MainActivity;
import app.sales.query.SalesQueries;
import app.scanner.KeyCodeMap;
import app.util.bind.ValueHelper;
import app.util2.ConvertUtils;
import app.util2.GuidHelper;
import app.util2.NumberKeyboard;
import app.util2.UiHelper;
import app.util2.UiUtils;
import java.math.BigDecimal;
import java.util.UUID;

public class CollectMoneyPanel extends ReturnBase implements PageDataView {

    /**
     * The host must be a MainActivity because the constructor casts it. The handlers likewise cast
     * listener to ReceiptFragment, so both casts fail at run time for any other type.
     */
    public Activity host;
    public View rootView;

    public ReturnCallback listener;
    public ListView brandList;
    public TextView brandNameView;
    public LinearLayout collectMoneyLayout;
    public EditText cashInput;
    public EditText preferentialInput;
    public EditText collectInput;
    public ListView finishList;
    public TextView preferentialLabel;
    public EditText chargeInput;

    public BigDecimal discountInput = BigDecimal.ZERO;

    /**
     * This is the first row of the subject found for code "0202", or null when none was found.
     * hasNextPage refuses to save while it is null.
     */
    public Row accountRow;
    public CountedItemAdapter brandAdapter;
    public BasicItemAdapter categoryAdapter;
    public Row selectedBrand; // 选中的品牌行
    public UUID selectedBrandId;
    public String selectedBrandName;
    /**
     * It starts at 0 to match the first brand, which is selected by default. hasNextPage rejects a
     * negative value.
     */
    public int selectedBrandIndex = 0;

    /**
     * These three amounts are copied from the finishList entry last clicked, as je, yhje and YISK.
     */
    public BigDecimal discountTotal = BigDecimal.ZERO;
    public BigDecimal paidAmount = BigDecimal.ZERO;
    public BigDecimal totalAmount = BigDecimal.ZERO;

    public CollectMoneyPanel(Activity host, ReturnCallback listener) {
        this.host = host;
        // The layout is inflated with no parent, so rootView stays detached until getView's caller
        // adds it to a parent.
        rootView = host.getLayoutInflater().inflate(R.layout.fragment_sfk_sk, null);
        this.listener = listener;

        brandList = rootView.findViewById(R.id.listViewBrandCategory1);
        brandNameView = rootView.findViewById(R.id.txtBrandName);
        collectMoneyLayout = rootView.findViewById(R.id.linearLayout_collectMoney);
        cashInput = rootView.findViewById(R.id.editText_cash);
        preferentialInput = rootView.findViewById(R.id.editText_preferential);
        collectInput = rootView.findViewById(R.id.editText_collectMoney);
        finishList = rootView.findViewById(R.id.listViewAddFinish);
        preferentialLabel = rootView.findViewById(R.id.textView_preferential);
        chargeInput = rootView.findViewById(R.id.et_this_charge);

        brandAdapter = new CountedItemAdapter(this.host);
        brandList.setAdapter(brandAdapter);

        // If no brand table is returned, only a toast is shown. The adapter stays empty, and the
        // constructor returns early further down.
        Table brandTable = SalesQueries.queryBrandsForSalesman();
        if (brandTable == null) {
            UiHelper.showToast("没有找到相应的品牌");
        } else {
            brandAdapter.dataTable = brandTable;
            brandAdapter.clear();
            brandAdapter.addAll(brandTable.rows);
        }

        // A missing subject table is reported here but does not stop construction; the check in
        // hasNextPage blocks saving later.
        var subjectTable = SalesQueries.findSubjectByCode("0202");
        if (subjectTable == null) {
            UiUtils.showToast("没有找到相应的财务科目，请进行数据下载。");
        } else {
            accountRow = subjectTable.getRow(0);
        }
        categoryAdapter = new BasicItemAdapter(host);
        // The discount field and its label can be used only when UserSession.isCrossSaleAllowed is
        // set. The Enter handlers check this enabled state to choose the next field.
        if (UserSession.isCrossSaleAllowed) {
            preferentialInput.setEnabled(true);
            preferentialLabel.setEnabled(true);
        } else {
            preferentialInput.setEnabled(false);
            preferentialLabel.setEnabled(false);
        }

        // The collect-money block is shown only when UserSession.isFirstRun is set. The cash
        // field's Enter handler skips collectInput while the block is hidden.
        if (UserSession.isFirstRun) {
            collectMoneyLayout.setVisibility(View.VISIBLE);
        } else {
            collectMoneyLayout.setVisibility(View.GONE);
        }

        var activity = (MainActivity) this.host;
        activity.attachInputField(cashInput);
        activity.attachInputField(preferentialInput);
        activity.attachInputField(collectInput);
        activity.attachInputField(chargeInput);

        // All four amount fields are attached to MainActivity before the key and text listeners
        // are installed.
        activity.setFocusListeners(cashInput, preferentialInput, collectInput, chargeInput);

        // On key down, the star key is replaced by a period, so a keypad without a decimal key can
        // still type one, and the star is consumed. Period, numpad dot and every other key pass
        // through. On the first key up, Enter moves focus: to collectInput if it is shown and
        // enabled, else to preferentialInput if it is enabled, else refreshState runs.
        cashInput.setOnKeyListener((v, keyCode, event) -> {
            if (event.getAction() == KeyEvent.ACTION_DOWN) {
                if (keyCode == KeyEvent.KEYCODE_STAR || keyCode == KeyEvent.KEYCODE_PERIOD || keyCode == KeyEvent.KEYCODE_NUMPAD_DOT) {
                    if (keyCode == KeyEvent.KEYCODE_STAR) {
                        NumberKeyboard.KeySender.sendKey(KeyEvent.KEYCODE_PERIOD);
                        return true;
                    }
                    return false;
                }
                return false;
            } else if (event.getAction() == KeyEvent.ACTION_UP && event.getRepeatCount() == 0) {
                // The raw key code is translated through the app config before being mapped, so a
                // device-specific key can count as Enter.
                switch (KeyCodeMap.fromCode(CurrentApplication.config.translateKey(event.getKeyCode(), event))) {
                    case Enter -> {
                        if (collectMoneyLayout.getVisibility() == View.VISIBLE && collectInput.isEnabled()) {
                            UiUtils.focusEditText(collectInput, false);
                        } else if (preferentialInput.isEnabled()) {
                            UiUtils.focusEditText(preferentialInput, false);
                        } else {
                            ((ReceiptFragment) listener).refreshState();
                        }
                    }
                    default -> {
                        return false;
                    }
                }
            }
            // This return is reached for Enter on key up and for repeated or other actions, all of
            // which are consumed. Non-Enter keys on key up return false in the default branch.
            return true;
        });

        // This follows the same star-to-period rule as the cash field. Enter skips to
        // preferentialInput only when the discount field is enabled; otherwise it calls
        // refreshState.
        collectInput.setOnKeyListener((v, keyCode, event) -> {
            if (event.getAction() == KeyEvent.ACTION_DOWN) {
                if (keyCode == KeyEvent.KEYCODE_STAR || keyCode == KeyEvent.KEYCODE_PERIOD || keyCode == KeyEvent.KEYCODE_NUMPAD_DOT) {
                    if (keyCode == KeyEvent.KEYCODE_STAR) {
                        NumberKeyboard.KeySender.sendKey(KeyEvent.KEYCODE_PERIOD);
                        return true;
                    }
                    return false;
                }
                return false;
            } else if (event.getAction() == KeyEvent.ACTION_UP && event.getRepeatCount() == 0) {
                switch (KeyCodeMap.fromCode(CurrentApplication.config.translateKey(event.getKeyCode(), event))) {
                    case Enter -> {
                        if (preferentialInput.isEnabled()) {
                            // 交叉销售可用，聚焦优惠金额
                            UiUtils.focusEditText(preferentialInput, false);
                        } else {
                            // 交叉销售不可用，跳过优惠金额
                            ((ReceiptFragment) listener).refreshState();
                        }
                    }
                    default -> {
                        return false;
                    }
                }
            }
            return true;
        });

        // Here only the star key is rewritten. Enter is the last step in the chain and always
        // calls refreshState.
        preferentialInput.setOnKeyListener((v, keyCode, event) -> {
            if (event.getAction() == KeyEvent.ACTION_DOWN) {
                if (keyCode == KeyEvent.KEYCODE_STAR) {
                    NumberKeyboard.KeySender.sendKey(KeyEvent.KEYCODE_PERIOD);
                    return true;
                }
                return false;
            } else if (event.getAction() == KeyEvent.ACTION_UP && event.getRepeatCount() == 0) {
                switch (KeyCodeMap.fromCode(CurrentApplication.config.translateKey(event.getKeyCode(), event))) {
                    case Enter -> {
                        ((ReceiptFragment) listener).refreshState();
                    }
                    default -> {
                        return false;
                    }
                }
            }
            return true;
        });

        // 设置品牌列表点击事件
        brandList.setOnItemClickListener((parent, view, position, id) -> {
            // Because selectedBrandIndex is only ever set to list positions, this branch runs on
            // every click. It clears the highlighted finished entry before refreshState, so no
            // entry stays selected under a different brand.
            if (selectedBrandIndex >= 0) {
                // 清除当前品类选中状态
                categoryAdapter.selectedPosition = -1;
                categoryAdapter.notifyDataSetChanged();
                ((ReceiptFragment) listener).refreshState();
            }

            // 点击列表中的任意行，都切换选中到该行
            selectedBrand = brandAdapter.getItem(position);
            brandAdapter.selectedPosition = position;
            brandAdapter.notifyDataSetChanged();

            // 设置选中标志
            selectedBrandId = selectedBrand.getUuid(selectedBrand.table.getFieldIndex("id"));
            selectedBrandName = selectedBrand.getString(selectedBrand.table.getFieldIndex("ppmc"));
            brandNameView.setText(selectedBrandName);
            UiUtils.focusEditText(chargeInput, false);

            selectedBrandIndex = position;
        });

        // With no brands, the constructor stops here. There is no default selection, finishList
        // gets no adapter or click handler, and none of the three text watchers is attached.
        if (brandAdapter.getCount() <= 0) {
            return;
        }

        // 默认选中第一个品牌
        selectedBrand = brandAdapter.getItem(0);
        // 设置选中标志
        selectedBrandId = selectedBrand.getUuid(selectedBrand.table.getFieldIndex("id"));
        selectedBrandName = selectedBrand.getString(selectedBrand.table.getFieldIndex("ppmc"));
        brandNameView.setText(selectedBrandName);

        {
            // 添加对品类点击的事件处理 onItemClick

            categoryAdapter.clear();
            // finishList shows the rows already saved in table, and hasNextPage reloads it the
            // same way after each save.
            categoryAdapter.addAll(table.rows);
            finishList.setAdapter(categoryAdapter);

            // Clicking a saved entry selects it, reselects its brand and loads its amounts back
            // into the inputs.
            finishList.setOnItemClickListener((parent, view, position, id) -> {
                categoryAdapter.selectedPosition = position;
                categoryAdapter.notifyDataSetInvalidated();

                Row clickItem = categoryAdapter.getItem(position);
                // A null item or a stale position is ignored, and the highlight set just above is
                // kept.
                if (clickItem != null && position < categoryAdapter.getCount()) {
                    // The count is taken before refreshState because the list may change during
                    // that call. A different count afterwards means the clicked position can no
                    // longer be trusted.
                    int t = categoryAdapter.getCount();

                    UUID link_brandId = clickItem.getUuid(clickItem.table.getFieldIndex("BrandId"));
                    ((ReceiptFragment) listener).refreshState();
                    // The clicked row becomes currentRow so that later edits refer to this entry.
                    currentRow = clickItem;

                    // 处理判断currentRow有效性
                    if (categoryAdapter.getCount() != t) {
                        // 列表已变化，按品牌重新定位品类
                        position = -1;
                        // This finds the first entry whose brandId matches the clicked entry's
                        // brand. Position stays -1 if none matches, and that leads to the deselect
                        // branch below.
                        for (int i = 0, h = categoryAdapter.getCount(); i < h; i++) {
                            Row item = categoryAdapter.getItem(i);
                            if (item != null && ValueHelper.fieldUuidEquals(item.table, "brandId", item, link_brandId)) {
                                categoryAdapter.selectedPosition = i;
                                categoryAdapter.notifyDataSetInvalidated();
                                position = i;
                                break;
                            }
                        }
                    }

                    // The brand and amounts are switched only when the entry could still be
                    // located. Otherwise the highlight is cleared.
                    if (position != -1) {
                        // 切换品牌
                        int t2 = brandList.getCount();
                        // The matching brand is found by comparing each brand's id with the
                        // entry's BrandId, where a result of 0 means equal. The brand selection
                        // fields are updated just as a brand-list click would update them.
                        for (int i = 0; i < t2; i++) {
                            Row brandItem = brandAdapter.getItem(i);
                            if (ValueHelper.compareUuidField(brandItem.table, "id", brandItem, link_brandId) == 0) {
                                brandAdapter.selectedPosition = i;
                                brandAdapter.notifyDataSetChanged();
                                // 设置选中标志
                                selectedBrandId = brandItem.getUuid(brandItem.table.getFieldIndex("id"));
                                selectedBrandName = brandItem.getString(brandItem.table.getFieldIndex("ppmc"));
                                brandNameView.setText(selectedBrandName);
                                selectedBrand = brandItem;
                                selectedBrandIndex = i;
                                break;
                            }
                        }

                        // 切换品类。自动填充选中的品类记录
                        var finishCashAmount = clickItem.getDecimal(clickItem.table.getFieldIndex("je"), -1);
                        // Missing values are read with the default -1 passed to getDecimal.
                        var finishDiscountAmount = clickItem.getDecimal(clickItem.table.getFieldIndex("yhje"), -1);
                        var finishPaidAmount = clickItem.getDecimal(clickItem.table.getFieldIndex("YISK"), -1);

                        // The charge amount is je + yhje + YISK. For example, 80 + 5 + 15 gives
                        // 100, which formatAmount turns into text; a total of 0 gives an empty
                        // field.
                        chargeInput.setText(formatAmount(finishCashAmount.add(finishDiscountAmount).add(finishPaidAmount)));
                        UiUtils.focusEditText(chargeInput, false);

                        // Zero amounts leave the field empty. Other values lose trailing zeros, so
                        // 80.00 is shown as "80".
                        cashInput.setText(finishCashAmount.compareTo(BigDecimal.ZERO) == 0 ? "" : finishCashAmount.stripTrailingZeros().toPlainString());
                        preferentialInput.setText(finishDiscountAmount.compareTo(BigDecimal.ZERO) == 0 ? "" : finishDiscountAmount.stripTrailingZeros().toPlainString());
                        collectInput.setText(finishPaidAmount.compareTo(BigDecimal.ZERO) == 0 ? "" : finishPaidAmount.stripTrailingZeros().toPlainString());

                        // The entry's amounts are kept as the panel's current totals.
                        totalAmount = finishCashAmount;
                        discountTotal = finishDiscountAmount;
                        paidAmount = finishPaidAmount;
                    } else {
                        // 没有找到相应的品类数据，取消选中状态
                        categoryAdapter.selectedPosition = -1;
                        // The highlight is dropped when the clicked entry's brand is no longer in
                        // the list.
                        categoryAdapter.notifyDataSetInvalidated();
                    }
                }
            });
        }

        // 应收款金额监听
        chargeInput.addTextChangedListener(
                new ReceiveAmountWatcher(this)
        );

        // The discount and collect watchers are attached after the charge watcher, and only on the
        // path where at least one brand exists.
        preferentialInput.addTextChangedListener(
                new DiscountAmountWatcher(this)
        );

        collectInput.addTextChangedListener(
                new ReceivableWatcher(this)
        );
    }

    /**
     * Zero is turned into an empty string so that the fields show blank instead of 0. Any other
     * amount is formatted by ValueHelper.formatString with 2 and 4.
     */
    public final String formatAmount(BigDecimal amount) {
        return amount.compareTo(BigDecimal.ZERO) == 0 ? "" : ValueHelper.formatString(amount, 2, 4);
    }

    @Override
    public Table getPageData() {
        // The page data is the table of saved entries that finishList displays.
        return table;
    }

    @Override
    public View getView() {
        return rootView;
    }

    @Override
    public int getPageIndex() {
        // This panel reports itself as page index 1.
        return 1;
    }

    @Override
    public boolean hasNextPage() {
        // A brand must be selected before anything can be saved.
        if (selectedBrandIndex < 0) {
            UiUtils.showMessage(host, "请选择品牌");
            return false;
        }

        // Without the account row there is no account id or name to save under, so saving is
        // refused.
        if (accountRow == null) {
            UiUtils.showMessage(host, "没有找到相应的财务科目，请进行数据下载。或联系公司是否开启财务功能。");
            return false;
        }

        try {
            // Each input is converted from text to a BigDecimal and then to a double before being
            // passed to saveRow.
            var amount_cash = ConvertUtils.toBigDecimalOrZero((Object) cashInput.getText().toString()).doubleValue();
            var amount_preferential = ConvertUtils.toBigDecimalOrZero((Object) preferentialInput.getText().toString()).doubleValue();
            var amount_collect = ConvertUtils.toBigDecimalOrZero((Object) collectInput.getText().toString()).doubleValue();

            // 检查金额输入
            if (Math.abs(amount_cash) > 10000000 || Math.abs(amount_preferential) > 10000000 || Math.abs(amount_collect) > 10000000) {
                // Each amount is limited to 10,000,000 either way. For example, 12000000 is
                // rejected and -9999999 is accepted.
                UiUtils.showMessage(host, "输入的金额过大，请重新输入");
                return false;
            }

            // While UserSession.isSyncing is set, a negative charge amount is refused. Text that
            // cannot be parsed throws here and ends in the catch block.
            if (UserSession.isSyncing && !TextUtils.isEmpty(chargeInput.getText().toString()) && Double.parseDouble(chargeInput.getText().toString()) < 0) {
                UiUtils.showMessage(host, "预收款，开启分批次的情况下，不允许收负的预收款。");
                return false;
            }

            // The account id and name are read from accountRow by field name ("Id", "kmmc").
            var account_id = accountRow.getUuid(accountRow.table.getFieldIndex("Id"));
            var account_name = accountRow.getString(accountRow.table.getFieldIndex("kmmc"));

            // The entry is saved as an advance receipt under the account and the selected brand,
            // carrying the cash, discount and collect amounts.
            saveRow(account_id, account_name, selectedBrandId, selectedBrandName, 1, "预收款", amount_cash, amount_preferential, 0.0, amount_collect, false, null, GuidHelper.emptyGuid());
            UiUtils.focusEditText(chargeInput, false);
            // Focus returns to the charge field, which is then emptied ready for the next entry.
            chargeInput.setText("");

            // The entry picked from finishList is forgotten once the new row is saved.
            currentRow = null;

            categoryAdapter.clear();
            categoryAdapter.addAll(table.rows);
            // When nothing is highlighted, the list scrolls to its end so that the newly saved row
            // comes into view.
            if (categoryAdapter.selectedPosition < 0) {
                finishList.smoothScrollToPosition(categoryAdapter.getCount());
            }

        } catch (Exception e) {
            // Any failure above, including a parse error, is shown after the text "添加失败！", and the
            // page does not advance.
            UiUtils.showMessage(host, ValueHelper.appendExceptionMessage(e, ValueHelper.newBuilder("添加失败！")));
            return false;
        }

        return true;
    }
}
