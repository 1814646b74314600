/*
 * Builds a page for collecting a customer's receivables. It lists the salesman's brands with the
 * customer's debt on each, and for the selected brand it shows the debt detail rows and inputs for
 * the received amount, discount and cash. The constructor loads and sorts the brands and selects
 * the first one. refreshBrand then either shows that brand's details from the inherited brandRows
 * cache or calls loadDetail, which fetches the details online on the thread pool, converts them
 * with buildReceiptRows, caches them and updates the views on the UI thread. receivedAmount,
 * discountAmount, changeAmount and totalBalance are shared by the detail listener, the text
 * watchers, refreshBrand and hasNextPage. hasNextPage passes the entered amounts to the inherited
 * saveRow before the page can advance.
 */
package app.receipt.ui;

import app.util2.ConvertUtils;
import android.graphics.Paint;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.ixrilor.fenxiao.R;
import com.ixrilor.fenxiao.application.CurrentApplication;

import d.t.JsonUtil;

import app.data.ColumnType;
import app.data.Field2;
import app.data.Row;
import app.data.Table;
import app.util2.DbUtils;
import app.util2.DesUtils;
import app.util2.GuidHelper;
import app.util2.NumberKeyboard;
import app.util2.UiHelper;
import app.util2.UiUtils;
import app.main.MainActivity;
import app.adapter.CountedItemAdapter;
import app.adapter.DataListAdapter;
import app.sales.Customer;
import app.sales.query.ArchiveDownloader;
import app.sales.query.SalesQueries;
import app.sales.query.SyncManager;
import app.scanner.KeyCodeMap;
import app.ui.dialog.ConfirmDialog;
import app.customer.ui.UploadDataFragment;
import app.config.UserSession;
import app.net.Settings2;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.UUID;
import java.util.concurrent.Callable;

public class ReceivableFragment extends ReturnBase implements PageDataView {
    //-------Fields--Other--------------
    public UUID selectedBrandId = GuidHelper.emptyGuid();
    public String selectedBrandName = "";
    public Row selectedBrandRow;
    public BigDecimal receivedAmount = BigDecimal.ZERO;  //实收金额
    public BigDecimal discountAmount = BigDecimal.ZERO;   //优惠金额
    /**
     * Derived as receivedAmount minus discountAmount. For example, 100 received with a 10 discount
     * gives 90.
     */
    public BigDecimal changeAmount = BigDecimal.ZERO;   //现金金额
    /**
     * Sum of the "ye" column over the selected brand's detail rows. remainText shows this value
     * minus receivedAmount.
     */
    public BigDecimal totalBalance = BigDecimal.ZERO;
    /**
     * computeBalances fills this and creditTotal. creditTotal sums the positive "ye" values, and
     * this field sums the zero and negative ones.
     */
    public BigDecimal overdueTotal = BigDecimal.ZERO;
    public BigDecimal creditTotal = BigDecimal.ZERO;
    public Timer refreshTimer;
    /**
     * Built once, on the first call to buildReceiptRows. Each later call starts from a clone of it
     * with its rows cleared.
     */
    public Table detailSchema = null;
    public ReturnCallback callback;

    //-------Fields--Form--------------
    public TextView brandNameText;
    public EditText discountInput;
    public EditText chargeInput;
    public EditText cashInput;
    public ListView brandListView;
    public ListView debtDetailListView;
    public TextView headerText;
    public TextView totalDebtText;
    public TextView remainText;
    public CountedItemAdapter brandAdapter;
    public DataListAdapter detailAdapter;

    /**
     * Subject row found by code in the constructor. While it is null, hasNextPage shows a message
     * and returns false.
     */
    public Row accountSubjectRow;

    public View rootView;
    public MainActivity host;

    public SwipeRefreshLayout refreshLayout;

    @Override
    public int getPageIndex() {
        return 2;
    }

    @Override
    public Table getPageData() {
        return table;
    }

    public void refreshDetailList() {
        detailAdapter.notifyDataSetChanged();
    }

    /**
     * The order of steps matters here. Views are looked up first because refreshBrand writes into
     * them, and detailAdapter is created before refreshBrand is called because refreshBrand fills
     * it.
     */
    public ReceivableFragment(MainActivity host, ReturnCallback callback, Customer customer) {
        this.host = host;
        this.callback = callback;
        this.salesContext = customer;
        rootView = host.getLayoutInflater().inflate(R.layout.fragment_sfk_sysk, null);
        brandListView = (ListView) rootView.findViewById(R.id.lv_brandlist);
        debtDetailListView = (ListView) rootView.findViewById(R.id.lv_debt_detail);
        refreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.swipeLayout);

        View headView = host.getLayoutInflater().inflate(R.layout.view_sysk_head, null);
        // The header holds the totals and the amount inputs, so they scroll with the detail rows.
        // It is added before the list's adapter is set further down.
        debtDetailListView.addHeaderView(headView);

        headerText = (TextView) headView.findViewById(R.id.tv_header);
        brandNameText = (TextView) headView.findViewById(R.id.tv_brand_name);
        totalDebtText = (TextView) headView.findViewById(R.id.tv_total_debt);
        remainText = (TextView) headView.findViewById(R.id.tv_remain);
        chargeInput = (EditText) headView.findViewById(R.id.et_this_charge);
        discountInput = (EditText) headView.findViewById(R.id.et_discounts);
        cashInput = (EditText) headView.findViewById(R.id.et_cash);
        // The underline marks the total as clickable. Clicking it copies the full balance into the
        // charge input.
        totalDebtText.setPaintFlags(Paint.UNDERLINE_TEXT_FLAG);

        brandAdapter = new CountedItemAdapter(this.host);
        brandListView.setAdapter(brandAdapter);

        //----------Binding Data-------------------------
        Table brandTable = SalesQueries.queryBrandsForSalesman();
        if (brandTable == null)
            UiHelper.showToast("没有找到相应的品牌");
        else {
            UUID brandId;
            UUID customerId;
            BigDecimal totalAmount;
            for (Row row : brandTable.rows) {
                brandId = row.getUuid(row.table.getFieldIndex("id"));
                customerId = salesContext.id;
                // On first run the debt is JRYISK alone. Otherwise it is JRYISK minus JRYSK: 500
                // and 200 give 300.
                if (UserSession.isFirstRun) {
                    totalAmount = DbUtils.queryDecimal("SELECT JRYISK FROM XS_PPKHYE WHERE  KHID = ? AND PPID = ?", new String[]{customerId.toString(), brandId.toString()});
                } else {
                    totalAmount = DbUtils.queryDecimal("SELECT JRYISK - JRYSK FROM XS_PPKHYE WHERE  KHID = ? AND PPID = ?", new String[]{customerId.toString(), brandId.toString()});
                }
                // Outside the first run a negative result is clamped to zero, so 100 minus 150
                // shows no debt. On first run a negative amount is kept.
                if (totalAmount.compareTo(BigDecimal.ZERO) < 0 && !UserSession.isFirstRun) totalAmount = BigDecimal.ZERO;
                // Any nonzero debt marks the brand with px = 1 for sorting and writes the amount
                // into qkje for display.
                if (totalAmount.compareTo(BigDecimal.ZERO) != 0) {
                    row.setInt("px", 1);
                    row.values[row.table.getFieldIndex("qkje")] = totalAmount.toPlainString();
                }
                // A brand with zero computed debt is still ranked up when CW_YISK has a nonzero YE
                // balance with SFZF = 0 for this customer and brand.
                if (totalAmount.compareTo(BigDecimal.ZERO) == 0 && DbUtils.queryBoolean("SELECT 1 FROM CW_YISK WHERE KHID = ? AND PPID = ? AND YE <> 0 AND SFZF = 0 ", new String[]{salesContext.id.toString(), brandId.toString()})) {
                    row.setInt("px", 1);
                }
            }
            // Brands with sfzhpp set come first, then brands marked px = 1 (those with debt), then
            // the rest ordered by ppmc.
            brandTable.sort(
                    new Field2("sfzhpp", Field2.SortOrder.DESC),
                    new Field2("px", Field2.SortOrder.DESC),
                    new Field2("ppmc"));
            brandAdapter.dataTable = brandTable;
            brandAdapter.clear();
            brandAdapter.addAll(brandTable.rows);
            brandAdapter.displayMode = 1;
            // The first brand after sorting is preselected, so refreshBrand further down has a row
            // to show.
            selectedBrandRow = brandAdapter.getItem(0);
            brandAdapter.selectedPosition = 0;
            brandAdapter.notifyDataSetChanged();
            detailAdapter = new DataListAdapter(this.host);
            // Sums ssje over the selected brand's cached details to get receivedAmount. If
            // |received| exceeds |discount|, cash is the difference: 120 and 20 give 100.
            // Otherwise the discount is cut down to the received amount and cash is cleared: 80
            // against 100 sets the discount to 80.
            detailAdapter.listener = row -> {
                Table brandDetails = brandRows.get(selectedBrandId);
                int index1 = brandDetails.getFieldIndex("ssje");
                receivedAmount = brandDetails.sumField("ssje", -1);

                chargeInput.clearFocus();
                chargeInput.setText(UiUtils.formatDecimalOr(receivedAmount, "0"));
                if (receivedAmount.abs().compareTo(discountAmount.abs()) > 0) {
                    //实收金额大于优惠金额
                    changeAmount = receivedAmount.subtract(discountAmount);
                    cashInput.setText(UiUtils.formatDecimalDefault(changeAmount));
                } else {
                    changeAmount = BigDecimal.ZERO;
                    discountAmount = receivedAmount;
                    cashInput.setText("");
                    discountInput.setText(UiUtils.formatDecimalDefault(discountAmount));
                }
                // The remaining balance is the brand total minus what was entered as received.
                remainText.setText(UiUtils.formatDecimalDefault(totalBalance.subtract(receivedAmount)));
            };
            debtDetailListView.setAdapter(detailAdapter);
            refreshBrand();

            //----------Finds the subject using the code-------------------
            String code = "0104";// 应收款合计
            // If the subject is not found, accountSubjectRow stays null and the page cannot
            // advance until the data is downloaded.
            Table tempTable = SalesQueries.findSubjectByCode(code);

            if (tempTable == null) {
                UiUtils.showToast("请联系后台确认【" + code + " 应收款合计】科目，是否是终端可以操作。具体模块【财务】-【会计科目】");
            } else {
                accountSubjectRow = tempTable.getRow(0);
            }
        }

        host.attachInputField(discountInput);
        host.attachInputField(chargeInput);
        host.setFocusListeners(
                discountInput,
                chargeInput
        );

        //----------Events-------------------------
        //品牌选择
        brandListView.setOnItemClickListener((parent1, view, position, id1) -> {
            // Before switching brands, the callback is told to refresh if anything was typed or
            // saved for the current brand. The callback must be a ReceiptFragment for this cast to
            // succeed.
            if (!chargeInput.getText().toString().isEmpty() || table.findRows("brandId", selectedBrandId).size() > 0) {
                ((ReceiptFragment) callback).refreshState();
            }
            selectedBrandRow = brandAdapter.getItem(position);
            brandAdapter.selectedPosition = position;
            brandAdapter.notifyDataSetChanged();
            refreshBrand();
        });
        //显示TotalDebt或者ThisCharge
        totalDebtText.setOnClickListener(v -> {
            chargeInput.requestFocus();
            // The balance is written only when the charge differs from it or is empty.
            // stripTrailingZeros turns 150.00 into 150.
            if (receivedAmount.compareTo(totalBalance) != 0 || chargeInput.getText().toString().isEmpty()) {
                chargeInput.setText(totalBalance.stripTrailingZeros().toPlainString());
            }
            // Selecting all of the text lets the next typed digits replace the filled-in amount.
            chargeInput.setSelection(0, chargeInput.getText().length());
        });
        chargeInput.addTextChangedListener(new PaymentAmountWatcher(this));
        discountInput.addTextChangedListener(new DiscountWatcher(this));
        //刷新
        refreshLayout.setOnRefreshListener(() -> {
            headerText.setVisibility(View.GONE);
            // If an amount was already typed, a dialog asks before reloading, because reloading
            // clears it. Cancelling stops the spinner. An empty input reloads directly.
            String tempString = chargeInput.getText().toString().trim();
            if (!tempString.isEmpty()) {
                ConfirmDialog.ConfirmDialogBuilder builder = new ConfirmDialog.ConfirmDialogBuilder(host);
                builder.title = "询问";
                builder.message = "重新加载会清除当前品牌已经输入的金额，确定要重新加载吗？";
                builder.positiveText = "加载";
                builder.negativeText = "取消";
                builder.listener = confirm -> {
                    if (confirm) {
                        // On confirm, the amounts are reset before loadDetail so that stale values
                        // are not restored after the reload.
                        receivedAmount = BigDecimal.ZERO;
                        discountAmount = BigDecimal.ZERO;
                        chargeInput.setText("");
                        discountInput.setText("");
                        ((ReceiptFragment) callback).refreshState();
                        loadDetail(salesContext.id, selectedBrandId);
                    } else refreshLayout.setRefreshing(false);
                };
                builder.show();
            } else loadDetail(salesContext.id, selectedBrandId);
        });
        debtDetailListView.setOnScrollListener(new ListScrollListener(this));
        chargeInput.setOnKeyListener((v, keyCode, event) -> {
            if (event.getAction() == KeyEvent.ACTION_DOWN) {
                if (keyCode == KeyEvent.KEYCODE_STAR ||
                        keyCode == KeyEvent.KEYCODE_PERIOD ||
                        keyCode == KeyEvent.KEYCODE_NUMPAD_DOT) {
                    // The star key is sent on as a period so keypads without a dot key can enter
                    // decimals. Period and numpad dot return false and keep their default
                    // handling.
                    if (keyCode == KeyEvent.KEYCODE_STAR) {
                        NumberKeyboard.KeySender.sendKey(KeyEvent.KEYCODE_PERIOD);
                        return true;
                    }
                }
            } else if (event.getAction() == KeyEvent.ACTION_UP && event.getRepeatCount() == 0) {
                // Key-up is mapped through the app's key configuration, so hardware scanner keys
                // can act as Enter. Enter moves focus to the discount input.
                int value = CurrentApplication.config.translateKey(event.getKeyCode(), event);
                KeyCodeMap key = KeyCodeMap.fromCode(value);
                switch (key) {
                    case Enter:
                        UiUtils.focusEditText(discountInput, false);
                        return true;
                    default:
                }
            } else {
                // Every other event is consumed, including repeated key-ups and ACTION_MULTIPLE.
                return true;
            }
            return false;
        });
        discountInput.setOnKeyListener((v, keyCode, event) -> {
            if (event.getAction() == KeyEvent.ACTION_DOWN) {
                if (keyCode == KeyEvent.KEYCODE_STAR) {
                    NumberKeyboard.KeySender.sendKey(KeyEvent.KEYCODE_PERIOD);
                    return true;
                }
            } else if (event.getAction() == KeyEvent.ACTION_UP && event.getRepeatCount() == 0) {
                int value = CurrentApplication.config.translateKey(event.getKeyCode(), event);
                KeyCodeMap key = KeyCodeMap.fromCode(value);
                switch (key) {
                    // Enter in the discount field asks the callback to refresh its state instead
                    // of moving focus.
                    case Enter:
                        ((ReceiptFragment) callback).refreshState();
                        return true;
                    default:
                }
            } else {
                return true;
            }
            return false;
        });
    }

    /**
     * Converts fetched detail rows into the fixed column set. Each source field is copied by name
     * as a string, and ssje is reset to 0. A null input returns an empty table that still has the
     * columns.
     */
    public final Table buildReceiptRows(Table rows) {
        if (detailSchema == null) {
            detailSchema = new Table();
            detailSchema.addField("ID", ColumnType.UUID);
            detailSchema.addField("rq", ColumnType.Date);
            detailSchema.addField("khid", ColumnType.UUID);
            detailSchema.addField("ppid", ColumnType.UUID);
            detailSchema.addField("je", ColumnType.BigDecimal);
            detailSchema.addField("ye", ColumnType.BigDecimal);
            detailSchema.addField("sfsr", ColumnType.Int);
            detailSchema.addField("bz", ColumnType.String);
            detailSchema.addField("czr", ColumnType.String);
            detailSchema.addField("ywyxm", ColumnType.String);
            detailSchema.addField("ssje", ColumnType.BigDecimal).setValue(BigDecimal.ZERO);
        }
        Table result = detailSchema.clone();
        result.rows.clear();
        if (rows == null) return result;
        for (Row row : rows.rows) {
            Row temp = result.newRow();
            for (String name : rows.fieldNames) {
                temp.setString(name, row.getString(name));
            }
            temp.values[temp.table.getFieldIndex("SSJE")] = "0";
            // Rows flagged SFSR have je and ye negated. For example, je 200 becomes -200, so these
            // rows reduce the brand's summed balance.
            if (row.getBoolean("SFSR")) {
                temp.values[temp.table.getFieldIndex("JE")] = temp.getDecimal(temp.table.getFieldIndex("je"), -1).negate().toPlainString();
                temp.values[temp.table.getFieldIndex("YE")] = temp.getDecimal(temp.table.getFieldIndex("ye"), -1).negate().toPlainString();
            }

            result.addRow(temp);
        }
        return result;
    }

    /**
     * Runs its checks in order: a brand is chosen, the subject was found, then the brand's details
     * are cached. If the details are not cached it returns false without any message. Any
     * exception from saving is shown as a message and also returns false.
     */
    @Override
    public boolean hasNextPage() {
        chargeInput.clearFocus();
        if (selectedBrandId.compareTo(GuidHelper.emptyGuid()) == 0) {
            UiUtils.showMessage(host, "请选择品牌");
            return false;
        }
        if (accountSubjectRow == null) {
            UiUtils.showMessage(host, "没有找到相应的财务科目，请进行数据下载。或联系公司是否开启财务功能。");
            return false;
        }
        if (selectedBrandId.compareTo(GuidHelper.emptyGuid()) != 0) {
            // If no saved row is current yet, the first row already saved for this brand is
            // reused.
            if (currentRow == null && table.findRows("brandId", selectedBrandId.toString()).size() > 0) {
                currentRow = table.findRows("brandId", selectedBrandId.toString()).get(0);
            }
        }
        try {
            Table details = brandRows.get(selectedBrandId);
            if (details == null) {
                return false;
            }
            saveRow(
                    accountSubjectRow.getUuid(accountSubjectRow.table.getFieldIndex("Id")),
                    accountSubjectRow.getString(accountSubjectRow.table.getFieldIndex("kmmc")),
                    selectedBrandId,
                    selectedBrandName,
                    2,
                    "欠款",
                    receivedAmount.subtract(discountAmount).doubleValue(),
                    discountAmount.doubleValue(),
                    0,
                    0,
                    false,
                    details,
                    GuidHelper.emptyGuid()
            );
            // Checks whether any detail row has a nonzero ssje. If so, the brand list shows the
            // received amount under ysje. Otherwise that cell is blanked.
            boolean existsValue = false;
            for (Row row : details.rows) {
                int index = row.table.getFieldIndex("ssje");
                if (row.getDecimal(index, -1).compareTo(BigDecimal.ZERO) != 0) {
                    existsValue = true;
                    break;
                }
            }
            selectedBrandRow.values[selectedBrandRow.table.getFieldIndex("ysje")] = existsValue ? receivedAmount.toPlainString() : "";
            brandAdapter.notifyDataSetChanged();
            // Setting the same text makes the attached TextWatchers run again.
            chargeInput.setText(chargeInput.getText().toString());
            return true;
        } catch (Exception e) {
            UiUtils.showMessage(host, "添加失败！" + e.getMessage());
            return false;
        }
    }

    /**
     * Does nothing when no brand row is selected. When the brand's details are cached it shows
     * them. Otherwise it hands off to loadDetail, which updates the views once the fetch
     * completes.
     */
    public final void refreshBrand() {
        if (selectedBrandRow == null)
            return;
        selectedBrandId = selectedBrandRow.getUuid(selectedBrandRow.table.getFieldIndex("id"));
        selectedBrandName = selectedBrandRow.getString(selectedBrandRow.table.getFieldIndex("ppmc"));
        brandNameText.setText(selectedBrandName);
        UiUtils.focusEditText(discountInput, false);
        if (brandRows.containsKey(selectedBrandId)) {
            Table details = brandRows.get(selectedBrandId);
            int index4 = details.getFieldIndex("ye");
            totalBalance = details.sumField("ye", -1);
            String remainAmt = UiUtils.formatDecimalDefault(totalBalance);
            // The total is shown rounded half-up to two decimals, so 123.455 shows as 123.46. With
            // no detail rows the total is left blank.
            totalDebtText.setText(details.getRowCount() > 0 ? totalBalance.setScale(2, BigDecimal.ROUND_HALF_UP).toPlainString() : "");
            // When a row was already saved for this brand, its amounts are restored. Received is
            // je plus yhje, so je 90 and yhje 10 give 100.
            if (table.findRows("brandId", selectedBrandId).size() > 0) {
                Row row = table.findRows("brandId", selectedBrandId).get(0);
                currentRow = row;

                totalDebtText.requestFocus();

                discountAmount = row.getDecimal(row.table.getFieldIndex("yhje"), -1);
                changeAmount = row.getDecimal(row.table.getFieldIndex("je"), -1);
                receivedAmount = changeAmount.add(discountAmount);

                chargeInput.setText(UiUtils.formatDecimalOr(receivedAmount, "0"));
                discountInput.setText(UiUtils.formatDecimalDefault(discountAmount));
                cashInput.setText(UiUtils.formatDecimalDefault(changeAmount));
                remainText.setText(UiUtils.formatDecimalDefault(totalBalance.subtract(receivedAmount)));
            } else {
                // With no saved row, every amount is cleared and the remaining balance equals the
                // full total.
                currentRow = null;
                chargeInput.setText("");
                receivedAmount = BigDecimal.ZERO;
                discountAmount = BigDecimal.ZERO;
                changeAmount = BigDecimal.ZERO;
                discountInput.setText("");
                cashInput.setText("");
                remainText.setText(remainAmt);
            }
            detailAdapter.dataTable = details;
            detailAdapter.clear();
            detailAdapter.addAll(details.rows);
            detailAdapter.notifyDataSetInvalidated();
            computeBalances(details);
            UiUtils.focusEditText(chargeInput, false);
        } else loadDetail(salesContext.id, selectedBrandId);
    }

    /**
     * Both totals are reset on each call. For "ye" values of 300, -50 and 0, creditTotal becomes
     * 300 and overdueTotal becomes -50.
     */
    public final void computeBalances(Table details) {
        creditTotal = BigDecimal.ZERO;
        overdueTotal = BigDecimal.ZERO;
        for (Row row : details.rows) {
            BigDecimal value = row.getDecimal(row.table.getFieldIndex("ye"), -1);
            if (value.compareTo(BigDecimal.ZERO) > 0) {
                creditTotal = creditTotal.add(value);
            } else {
                overdueTotal = overdueTotal.add(value);
            }
        }
    }

    public final void loadDetail(UUID customerId, UUID brandId) {
        // Looks for rows in cw_cqkdzb for this customer with lx '1933' and sfsc '0'. If any exist,
        // sync is started, a dialog offers to open the upload page, and no online fetch happens.
        boolean scqShskxxExist = DbUtils.queryInt("select count(*) a from cw_cqkdzb \n" +
                "where lx = '1933'\n" +
                "and wldwid = ?\n" +
                "and sfsc = '0'", new String[]{customerId.toString()}) > 0;
        if (scqShskxxExist) {
            SyncManager.start();
            ConfirmDialog dialog = new ConfirmDialog(host);
            dialog.title = "提醒";
            dialog.message = "该客户有收取的应收款还没有上传完成！";
            dialog.positiveText = "去上传";
            dialog.negativeText = "取消";
            dialog.listener = new ConfirmDialog.ConfirmListener() {
                @Override
                public void onConfirm(boolean ok) {
                    if (ok) {
                        UploadDataFragment.Presenter builder = UploadDataFragment.createPresenter();
                        UploadDataFragment fragment = new UploadDataFragment();
                        fragment.setArguments(builder.args());
                        host.pushFragment(fragment, false);
                    }
                }
            };
            dialog.show();
            return;
        }
        //------------在线获取应收款明细------------------------------
        Callable<Object> task = () -> {
            if (rootView.isShown()) {
                UiUtils.showLoading(host, "提示", "正在在线获取应收款明细..");
            }
            ArrayList<Map<String, String>> list = new ArrayList<>();
            Map<String, String> map = new HashMap<>();
            map.put("khid", customerId.toString());
            map.put("ppid", brandId.toString());
            list.add(map);
            String msg = JsonUtil.toJson(list);
            ArchiveDownloader downloader = new ArchiveDownloader();
            Table table1 = null;
            try {
                Settings2 settings2 = downloader.requestWithTimeout("sjsc_sqk_detail_mobile", DesUtils.encrypt(msg, DesUtils.KEY));
                // A code of 0 means success. The first returned table is converted, cached under
                // the requested brandId and used for the balances.
                if (settings2.code == 0) {
                    Table details = settings2.source.getTable(0);
                    table1 = buildReceiptRows(details);
                    brandRows.put(brandId, table1);
                    computeBalances(table1);
                } else {
                    if (rootView.isShown()) {
                        UiUtils.showMessage(host, "获取应收款明细异常：" + settings2.name);
                    }
                }
            } catch (Exception e) {
                if (rootView.isShown()) {
                    UiUtils.showMessage(host, "网络状态差，获取应收款明细异常。");
                }
            } finally {
                // The progress dialog is dismissed on success, on failure and on exception alike.
                UiHelper.dismissProgress();
            }
            final Table details = table1;
            // Views may only be updated on the UI thread, so the results are applied there.
            host.runOnUiThread(() -> {
                if (selectedBrandRow == null) {
                    UiHelper.showToast("没有找到相应的品牌");
                    if (refreshLayout != null && refreshLayout.isRefreshing()) {
                        refreshLayout.setRefreshing(false);
                    }
                    return;
                }
                BigDecimal oldValue = selectedBrandRow.getDecimal(selectedBrandRow.table.getFieldIndex("qkje"), -1);
                if (details != null) {
                    int index5 = details.getFieldIndex("ye");
                    BigDecimal sum = details.sumField("ye", -1);
                    // brandId is the one this call was made for. If the user has switched brands
                    // meanwhile, the fetched data stays in the cache, but the current brand's
                    // views are not overwritten.
                    if (selectedBrandId.equals(brandId) && oldValue.compareTo(sum) != 0) {
                        selectedBrandRow.values[selectedBrandRow.table.getFieldIndex("qkje")] = sum.toPlainString();
                        brandAdapter.notifyDataSetInvalidated();
                    }
                    // The fetched details replace the brand's list and total, and any amounts
                    // entered earlier are cleared.
                    if (selectedBrandId.equals(brandId)) {
                        totalBalance = sum;
                        totalDebtText.setText(details.getRowCount() > 0 ? totalBalance.setScale(2, BigDecimal.ROUND_HALF_UP).toPlainString() : "");
                        remainText.setText(UiUtils.formatDecimalDefault(totalBalance));
                        detailAdapter.dataTable = details;
                        detailAdapter.clear();
                        detailAdapter.addAll(details.rows);
                        detailAdapter.notifyDataSetInvalidated();
                        chargeInput.setText("");
                        receivedAmount = BigDecimal.ZERO;
                        discountAmount = BigDecimal.ZERO;
                        changeAmount = BigDecimal.ZERO;
                        cashInput.setText("");
                        discountInput.setText("");
                    }
                }
                // Stops the pull-to-refresh spinner, whether the fetch succeeded or failed.
                if (refreshLayout != null && refreshLayout.isRefreshing()) {
                    refreshLayout.setRefreshing(false);
                }

                UiUtils.focusEditText(chargeInput, false);
            });
            return null;
        };
        CurrentApplication.threadPool.submit(task);
    }

    @Override
    public View getView() {
        return rootView;
    }
}
