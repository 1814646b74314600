/*
 * Edits a customer agreement held in a Bill model and turns it into an Agreement record for
 * saving. onPreLoad applies results handed back through pendingData: a Message whose BillType
 * ordinal picks a branch that merges products into the return plan tables and summary totals,
 * replaces fixed assets, appends photos or sets a remark, then refreshes the matching recycler
 * view; the string "1" finishes the save instead. confirmSave validates the header, the deposit
 * setup and the return plans behind confirmation dialogs. buildAgreement then copies the model
 * into agreementRecord and either hands it to CheckoutFragment or submits it directly. submitGuard
 * is shared state that blocks a second save while one is pending; it is reset when validation
 * fails, when the user cancels, or when buildAgreement hands off.
 */
package app.customer.ui;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;
import org.greenrobot.eventbus.EventBus;

import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.widget.Button;

import com.ixrilor.android.control.BackButton;
import com.ixrilor.android.control.DelayBindRecyclerView;
import com.ixrilor.fenxiao.R;

import androidx.recyclerview.widget.DiffUtil;

import app.adapter.MixedRowBinder;
import app.banner.ListDiffCallback;
import app.config.BillType;
import app.config.UserSession;
import app.data.Row;
import app.data.Table;
import app.dialog.BaseFragment;
import app.sales.Agreement;
import app.sales.Bill;
import app.sales.CompanyProfile;
import app.sales.Customer;
import app.sales.CustomerAsset;
import app.sales.ReturnPlan;
import app.sales.query.SalesQueries;
import app.sales.query.SyncManager;
import app.sales.query.UploadManager;
import app.ui.dialog.ConfirmDialog;
import app.ui.list.AgreementFormView;
import app.ui.list.AgreementPhotoView;
import app.ui.list.DeliveryItemEditor;
import app.ui.list.FixedAssetSection;
import app.ui.list.ReturnPlanView2;
import app.util.bind.ValueHelper;
import app.util2.DateUtils;
import app.util2.GuidHelper;
import app.util2.UiHelper;
import app.util2.UiUtils;
import io.reactivex.Observable;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Date;
import java.util.Locale;
import java.util.UUID;

/**
 * Fragment whose recycler shows, by adapter position, the agreement form at 0, the fixed asset
 * section at 1, the photo view at 2 and the return plan view at 3; onPreLoad looks views up by
 * these positions, so changing the row order breaks its refreshes.
 */
public class AgreementEditFragment extends BaseFragment {
    public boolean copy;
    public boolean isSubmit;
    public int mode;

    public MixedRowBinder agreementInfo = null;
    public DelayBindRecyclerView recycler;
    /**
     * Model being edited: row holds the header fields, summary holds the running totals, sections
     * table 0 holds the product return list and tables 1 and up hold one return plan each, plus
     * the assets and attachments tables.
     */
    public Bill agreementModel = null;
    /**
     * Number of extra back-stack pops finishSave makes after its first one; with 0 only this
     * fragment is closed.
     */
    public int pageCount = 0;
    /**
     * Must be set before buildAgreement runs, because its id becomes the owner of every saved
     * fixed asset and it is passed on to CheckoutFragment.
     */
    public Customer customer = null;
    /**
     * Reused across save attempts; buildAgreement overwrites its fields and clears its asset and
     * plan lists before refilling them, so nothing carries over from an earlier attempt.
     */
    public Agreement agreementRecord = new Agreement(true);
    /**
     * Counts entries into confirmSave; only the call that raises it from 0 to 1 goes on, and each
     * exit that abandons or hands off the save puts it back to 0.
     */
    public int submitGuard = 0;
    public BackButton backButton;
    public Button confirmButton;
    public boolean submitted;

    public static AgreementCreateFragment newInstance() {
        return new AgreementCreateFragment();
    }

    @Override
    public void onPreLoad() {
        // pendingData is inherited from BaseFragment and carries whatever a child screen or dialog
        // handed back; only a Message or a String is acted on here.
        if (pendingData instanceof Message) {
            Message msg = (Message) pendingData;
            Bundle bundle = msg.getData();
            // Branches are chosen by the enum ordinal rather than the code itself, so reordering
            // BillType constants changes which branch a given msg.what reaches.
            int ordinal = BillType.fromCode(msg.what).ordinal();
            switch (ordinal) {
                case 14: {
                    //返还计划产品
                    View editorView = (View) msg.obj;
                    if (editorView != null) {
                        Table productList = (Table) bundle.getSerializable("bean");
                        Table attachedList = (Table) bundle.getSerializable("bean2");
                        Bill model = agreementModel;
                        // Table 0 of the sections is the product return list whose rows, together
                        // with summary, are adjusted below.
                        Table returnPlanList = model.sections.getTable(0);
                        Row summary = model.summary;
                        // Row 0 of attachedList is kept aside (see the rebuild below) and skipped
                        // here; every other row is an earlier product line, and one missing from
                        // the new productList must be taken out of the return list.
                        for (int j = 1; j < attachedList.getRowCount(); j++) {
                            Row row1 = attachedList.getRow(j);
                            Row row = productList.findRow("ProductId", row1.getUuid(row1.table.getFieldIndex("ProductId")).toString());
                            if (row == null) {
                                //重算
                                row = returnPlanList.findRow("ProductId", row1.getString(row1.table.getFieldIndex("ProductId")));
                                BigDecimal quantity = row.getDecimal(row.table.getFieldIndex("quantity"), -1);
                                // The new quantity is the return list quantity minus this line's
                                // quantity, rounded to a whole number with HALF_DOWN, so 2.5
                                // becomes 2 and 2.6 becomes 3.
                                row.setInt("quantity", ValueHelper.subtractFieldDecimal(row1.table, "quantity", row1, -1, quantity).setScale(0, RoundingMode.HALF_DOWN).intValue());
                                quantity = row.getDecimal(row.table.getFieldIndex("quantity"), -1);
                                // A line whose quantity falls to zero or below is dropped from the
                                // return plan. Its amounts and unit counts are taken out of the summary.
                                if (quantity.compareTo(BigDecimal.ZERO) <= 0) {
                                    //移除当前行
                                    BigDecimal os = summary.getDecimal(summary.table.getFieldIndex("DSL"), -1);
                                    summary.setDecimal("DSL", ValueHelper.subtractFieldDecimal(row.table, "DSL", row, -1, os));
                                    os = summary.getDecimal(summary.table.getFieldIndex("ZSL"), -1);
                                    summary.setDecimal("ZSL", ValueHelper.subtractFieldDecimal(row.table, "ZSL", row, -1, os));
                                    os = summary.getDecimal(summary.table.getFieldIndex("XSL"), -1);
                                    summary.setDecimal("XSL", ValueHelper.subtractFieldDecimal(row.table, "XSL", row, -1, os));
                                    os = summary.getDecimal(summary.table.getFieldIndex("CpAmount"), -1);
                                    summary.setDecimal("CpAmount", ValueHelper.subtractFieldDecimal(row.table, "Amount", row, -1, os));
                                    os = summary.getDecimal(summary.table.getFieldIndex("XjAmount"), -1);
                                    // HjAmount is recomputed from the summary's own CpAmount after
                                    // the removal.
                                    summary.setDecimal("HjAmount", ValueHelper.sumDecimalWithField(summary.table, "CpAmount", summary, -1, os));
                                    // The row is removed only after its amounts have been taken
                                    // out of summary, because the subtractions read its fields.
                                    returnPlanList.rows.remove(row);
                                } else {
                                    //金额
                                    BigDecimal cpAmount = summary.getDecimal(summary.table.getFieldIndex("CpAmount"), -1);
                                    // The old line amount is taken out of CpAmount first, the line
                                    // amount is reduced by the removed product's amount, and the
                                    // new amount is added back, so CpAmount ends up lowered by
                                    // exactly that difference.
                                    summary.setDecimal("CpAmount", ValueHelper.subtractFieldDecimal(row.table, "Amount", row, -1, cpAmount));
                                    BigDecimal amount = row.getDecimal(row.table.getFieldIndex("Amount"), -1);
                                    row.setDecimal("Amount", ValueHelper.subtractFieldDecimal(row1.table, "Amount", row1, -1, amount));
                                    cpAmount = summary.getDecimal(summary.table.getFieldIndex("CpAmount"), -1);
                                    summary.setDecimal("CpAmount", ValueHelper.sumDecimalWithField(row.table, "Amount", row, -1, cpAmount));
                                    //按大、中、小单位拆分数量
                                    String bigUnit = row.getString(row.table.getFieldIndex("ProductBigUnitName"));
                                    String zjUnit = row.getString(row.table.getFieldIndex("ZJLDW"));
                                    String smallUnit = row.getString(row.table.getFieldIndex("ProductSmallUnitName"));
                                    BigDecimal convertRate = row.getDecimal(row.table.getFieldIndex("ProductConvertRate"), -1);
                                    BigDecimal zjhsbl = row.getDecimal(row.table.getFieldIndex("ZJHSBL"), -1);
                                    BigDecimal sl = row.getDecimal(row.table.getFieldIndex("quantity"), -1);
                                    // The middle unit is used only when its conversion factor
                                    // ZJHSBL is above zero and its unit name is not empty; a zero
                                    // factor would otherwise make divideAndRemainder throw.
                                    boolean zjlAvailable = zjhsbl.compareTo(BigDecimal.ZERO) > 0 && !zjUnit.equals("");
                                    BigDecimal smallCount = BigDecimal.ZERO;
                                    BigDecimal bigCount, midCount;
                                    // When the big and small unit names match there is no big
                                    // unit, so the count is split only into middle and small
                                    // units: quantity 13 with factor 5 gives big 0, middle 2,
                                    // small 3, and without a middle unit all 13 stay small.
                                    if (bigUnit.equals(smallUnit)) {
                                        if (zjlAvailable) {
                                            BigDecimal[] result = sl.divideAndRemainder(zjhsbl);
                                            // smallCount is still zero here, so this sets the big
                                            // count to zero.
                                            bigCount = smallCount;
                                            midCount = result[0];
                                            smallCount = result[1];
                                        } else {
                                            bigCount = smallCount;
                                            midCount = smallCount;
                                            smallCount = sl;
                                        }
                                    } else {
                                        // Otherwise the quantity is split by the big-unit rate and
                                        // the remainder by the middle factor: 29 with rate 12 and
                                        // factor 5 gives 29 = 2*12 + 5, then 5 = 1*5 + 0, so big
                                        // 2, middle 1, small 0.
                                        BigDecimal[] result = sl.divideAndRemainder(convertRate);
                                        BigDecimal[] midAndSmall;
                                        if (zjlAvailable) {
                                            bigCount = result[0];
                                            midAndSmall = result[1].divideAndRemainder(zjhsbl);
                                            midCount = midAndSmall[0];
                                            smallCount = midAndSmall[1];
                                        } else {
                                            midCount = smallCount;
                                            bigCount = result[0];
                                            smallCount = result[1];
                                        }
                                    }
                                    // The old unit counts are taken out of summary before the row
                                    // gets its new counts, then the new counts are added back,
                                    // which keeps the summary equal to the sum of the rows.
                                    BigDecimal os = summary.getDecimal(summary.table.getFieldIndex("DSL"), -1);
                                    summary.setDecimal("DSL", ValueHelper.subtractFieldDecimal(row.table, "DSL", row, -1, os));
                                    os = summary.getDecimal(summary.table.getFieldIndex("ZSL"), -1);
                                    summary.setDecimal("ZSL", ValueHelper.subtractFieldDecimal(row.table, "ZSL", row, -1, os));
                                    os = summary.getDecimal(summary.table.getFieldIndex("XSL"), -1);
                                    summary.setDecimal("XSL", ValueHelper.subtractFieldDecimal(row.table, "XSL", row, -1, os));
                                    row.setDecimal("DSL", bigCount);
                                    row.setDecimal("ZSL", midCount);
                                    row.setDecimal("XSL", smallCount);
                                    os = summary.getDecimal(summary.table.getFieldIndex("DSL"), -1);
                                    summary.setDecimal("DSL", ValueHelper.sumDecimalWithField(row.table, "DSL", row, -1, os));
                                    os = summary.getDecimal(summary.table.getFieldIndex("ZSL"), -1);
                                    summary.setDecimal("ZSL", ValueHelper.sumDecimalWithField(row.table, "ZSL", row, -1, os));
                                    os = summary.getDecimal(summary.table.getFieldIndex("XSL"), -1);
                                    summary.setDecimal("XSL", ValueHelper.sumDecimalWithField(row.table, "XSL", row, -1, os));
                                    BigDecimal sumAmount = summary.getDecimal(summary.table.getFieldIndex("XjAmount"), -1);
                                    summary.setDecimal("HjAmount", ValueHelper.sumDecimalWithField(summary.table, "CpAmount", summary, -1, sumAmount));
                                }
                            }
                        }
                        // attachedList is rebuilt from the new product list, keeping only its
                        // first row, which is not a product line.
                        Row firstRow = attachedList.getRow(0);
                        attachedList.rows.clear();
                        attachedList.addRow(firstRow);
                        for (int j = 0; j < productList.rows.size(); j++) {
                            Row row1 = productList.rows.get(j);
                            Row row = returnPlanList.findRow("ProductId", row1.getUuid(row1.table.getFieldIndex("ProductId")).toString());
                            // A product that is not yet in the return list is copied in, and its
                            // unit counts and amount are added to summary, including HjAmount.
                            if (row == null) {
                                row = returnPlanList.newRow();
                                Bill.copyProductLine(row, row1);

                                returnPlanList.addRow(row);
                                BigDecimal os = summary.getDecimal(summary.table.getFieldIndex("DSL"), -1);
                                summary.setDecimal("DSL", ValueHelper.sumDecimalWithField(row1.table, "DSL", row1, -1, os));
                                os = summary.getDecimal(summary.table.getFieldIndex("ZSL"), -1);
                                summary.setDecimal("ZSL", ValueHelper.sumDecimalWithField(row1.table, "ZSL", row1, -1, os));
                                os = summary.getDecimal(summary.table.getFieldIndex("XSL"), -1);
                                summary.setDecimal("XSL", ValueHelper.sumDecimalWithField(row1.table, "XSL", row1, -1, os));
                                os = summary.getDecimal(summary.table.getFieldIndex("CpAmount"), -1);
                                summary.setDecimal("CpAmount", ValueHelper.sumDecimalWithField(row1.table, "Amount", row1, -1, os));
                                os = summary.getDecimal(summary.table.getFieldIndex("HjAmount"), -1);
                                summary.setDecimal("HjAmount", ValueHelper.sumDecimalWithField(row1.table, "Amount", row1, -1, os));
                            }

                            // Each picked product gets a fresh line of type LX 3, with year and
                            // month set to 0 and several text columns blanked, copying its unit
                            // names, conversion factors, price, unit counts, category ids and
                            // quantity.
                            Row addProduct = attachedList.newRow();
                            addProduct.setUuid("ProductId", row1.getUuid(row1.table.getFieldIndex("ProductId")));
                            addProduct.setInt("year", 0);
                            addProduct.setInt("month", 0);
                            addProduct.values[addProduct.table.getFieldIndex("SL")] = "";
                            addProduct.setDecimal("Amount", row1.getDecimal(row1.table.getFieldIndex("Amount"), -1));
                            addProduct.setInt("LX", 3);
                            addProduct.values[addProduct.table.getFieldIndex("SYSL")] = "";
                            addProduct.values[addProduct.table.getFieldIndex("SYJE")] = "";
                            addProduct.values[addProduct.table.getFieldIndex("YHBZ")] = "";
                            addProduct.values[addProduct.table.getFieldIndex("productName")] = row1.getString(row1.table.getFieldIndex("ProductName"));
                            addProduct.values[addProduct.table.getFieldIndex("DHBS")] = "";
                            addProduct.setDecimal("ProductConvertRate", row1.getDecimal(row1.table.getFieldIndex("ProductConvertRate"), -1));
                            addProduct.setDecimal("ZJHSBL", row1.getDecimal(row1.table.getFieldIndex("ZJHSBL"), -1));

                            addProduct.values[addProduct.table.getFieldIndex("ProductBigUnitName")] = row1.getString(row1.table.getFieldIndex("ProductBigUnitName"));
                            addProduct.values[addProduct.table.getFieldIndex("ProductSmallUnitName")] = row1.getString(row1.table.getFieldIndex("ProductSmallUnitName"));
                            addProduct.values[addProduct.table.getFieldIndex("zjldw")] = row1.getString(row1.table.getFieldIndex("zjldw"));

                            addProduct.setDecimal("PRICE", row1.getDecimal(row1.table.getFieldIndex("PRICE"), -1));

                            addProduct.setInt("DSL", row1.getInt(row1.table.getFieldIndex("DSL")));
                            addProduct.setInt("ZSL", row1.getInt(row1.table.getFieldIndex("ZSL")));
                            addProduct.setInt("XSL", row1.getInt(row1.table.getFieldIndex("XSL")));
                            addProduct.setUuid("FLBID", row1.getUuid(row1.table.getFieldIndex("FLBID")));
                            addProduct.setUuid("CPLBID", row1.getUuid(row1.table.getFieldIndex("CPLBID")));
                            addProduct.values[addProduct.table.getFieldIndex("quantity")] = row1.getString(row1.table.getFieldIndex("quantity"));
                            attachedList.addRow(addProduct);
                        }

                        DeliveryItemEditor deliveryItemEditor = (DeliveryItemEditor) editorView;

                        // The adapter data is cloned before productList is refilled, so DiffUtil
                        // can compare old against new by ProductId and productName and send only
                        // the changed items to the adapter.
                        Table originalList = deliveryItemEditor.adapter.data.clone();
                        deliveryItemEditor.productList.rows.clear();
                        // The editor list is refilled from orderItem starting at index 1, skipping
                        // its first row in the same way attachedList keeps its first row out of
                        // the product lines.
                        deliveryItemEditor.productList.addRows(deliveryItemEditor.orderItem.rows.subList(1, deliveryItemEditor.orderItem.rows.size()));
                        DiffUtil.calculateDiff(new ListDiffCallback(originalList, deliveryItemEditor.productList, "ProductId", "productName"))
                                .dispatchUpdatesTo(deliveryItemEditor.adapter);
                        // findViewByPosition returns null when the row is not laid out; null fails
                        // the instanceof test, so the refresh is then skipped without error.
                        View view = recycler.getLayoutManager().findViewByPosition(3);
                        if (view instanceof ReturnPlanView2) {
                            ((ReturnPlanView2) view).adapter.notifyItemChanged(0);
                        }
                    } else {
                        //更新界面
                        View view = recycler.getLayoutManager().findViewByPosition(3);
                        if (view instanceof ReturnPlanView2) {
                            ((ReturnPlanView2) view).fillIds();
                            ((ReturnPlanView2) view).adapter.notifyDataSetChanged();
                        }
                    }
                    break;
                }
                case 11: {
                    //更新固定资产数字
                    int pos = bundle.getInt("position");
                    View view = recycler.getLayoutManager().findViewByPosition(1);
                    if (view instanceof FixedAssetSection) {
                        ((FixedAssetSection) view).adapter.notifyItemChanged(pos);
                    }
                    break;
                }
                case 17: {
                    View firstView = recycler.getLayoutManager().findViewByPosition(0);
                    if (firstView instanceof AgreementFormView) {
                        // msg.obj carries the text placed in the agreement form through
                        // setAgreementAsk.
                        String remark = (String) msg.obj;
                        ((AgreementFormView) firstView).setAgreementAsk(remark);
                    }
                    break;
                }
                case 15: {
                    // The old assets are cloned before the list is replaced, so the diff keyed on
                    // id and zcbm can animate only the changed rows.
                    Table oldAssetList = agreementModel.assets.clone();
                    agreementModel.assets.rows.clear();
                    Table assetList = (Table) bundle.getSerializable("bean");
                    agreementModel.assets.addRows(assetList.rows);
                    //更新固定资产的数量
                    View fieldView = recycler.getLayoutManager().findViewByPosition(1);
                    if (fieldView instanceof FixedAssetSection) {
                        FixedAssetSection fixedAssetSection = (FixedAssetSection) fieldView;
                        DiffUtil.calculateDiff(new ListDiffCallback(oldAssetList,
                                fixedAssetSection.getClxy().assets,
                                "id", "zcbm")).dispatchUpdatesTo(fixedAssetSection.adapter);
                    }
                    break;
                }
                case 10: {
                    Table oldAttachmentList = agreementModel.attachments.clone();
                    // New photos are appended to the existing attachments, not substituted for
                    // them, and the pre-append copy lets the photo view work out what was added.
                    agreementModel.attachments.addRows(((Table) bundle.getSerializable("datatable")).rows);
                    //更新协议照片
                    View fieldView = recycler.getLayoutManager().findViewByPosition(2);
                    if (fieldView instanceof AgreementPhotoView) {
                        ((AgreementPhotoView) fieldView).refreshPhotos(oldAttachmentList);
                    }
                    break;
                }
                default:
                    break;
            }
        }

        if (pendingData instanceof String) {
            // The string "1" is a signal to finish the save, going through the same exit as a
            // direct successful submit.
            if (((String) pendingData).equals("1")) {
                finishSave();
            }

        }
    }

    /**
     * Fetches the current user's permission row for one fixed permission id; each caller below
     * runs a new query.
     */
    public static Row getFlagTable() {
        return SalesQueries.fetchUserCdPermission(UserSession.userId, UUID.fromString("AB147940-E928-4FD7-BAE1-798A77A8F4D7"));
    }

    public static boolean canEditField2() {
        Row r = getFlagTable();
        // With no permission row the field counts as editable, so editing is refused only when a
        // row exists and its Field2 flag is false.
        return r == null || r.getBoolean("Field2");
    }

    public static boolean canEditField1() {
        Row r = getFlagTable();
        // Same rule as canEditField2, applied to the Field1 flag.
        return r == null || r.getBoolean("Field1");
    }

    @Override
    public void reloadData() {
        // Reloading on this screen only asks whether to leave, so edits are never reset silently.
        showExitConfirm();
    }

    public void showExitConfirm() {
        ConfirmDialog.ConfirmDialogBuilder builder = new ConfirmDialog.ConfirmDialogBuilder(activity);
        builder.title = "询问？";
        builder.message = "确定要返回？";
        builder.positiveText = "确定";
        builder.negativeText = "取消";
        builder.listener = flag -> {
            if (!flag) {
                return;
            }
            // goBack runs only on a positive answer; cancelling keeps the form as it is.
            activity.goBack(false, null, true);
        };
        builder.show();
    }

    public synchronized void confirmSave() {
        // A tap that comes too soon after the last one is ignored before submitGuard is touched,
        // so it leaves no state to reset.
        if (UiHelper.isShortInterval()) {
            return;
        }
        // The guard is raised before any dialog appears, so a second tap while the dialog is open
        // is ignored until some path resets it.
        if (++submitGuard > 1) {
            return;
        }
        ConfirmDialog dlg = new ConfirmDialog(activity);
        dlg.positiveText = "确定";
        dlg.negativeText = "取消";
        dlg.title = "询问?";
        dlg.message = "您确定要保存协议么？";
        dlg.listener = flag -> {
            if (!flag) {
                submitGuard = 0;
                return;
            }
            //校验信息合法性：名称，编号
            Row row = agreementModel.row;
            String xymc = row.getString(row.table.getFieldIndex("XYMC"));
            // An empty agreement name stops the save, shows a message and posts a focus request
            // with the name field's view id on the default EventBus, so a subscriber can move
            // focus there.
            if (xymc.isEmpty()) {
                submitGuard = 0;
                UiUtils.showMessage(activity, "请输入协议名称");
                Intent intent = new Intent();
                intent.setAction("event.ixrilor.request_focus");
                intent.putExtra("viewId", R.id.item_info_name_text);
                EventBus.getDefault().post(intent);
                return;
            }
            row = agreementModel.row;
            String xybh = row.getString(row.table.getFieldIndex("XYBH"));
            // An empty agreement number stops the save; the user has to fetch one first.
            if (xybh.isEmpty()) {
                submitGuard = 0;
                UiUtils.showMessage(activity, "请获取协议编号");
                return;
            }
            //押金大于0时，检查默认科目配置
            if (agreementModel.row.getDecimal(agreementModel.row.table.getFieldIndex("KHYJ"), -1).compareTo(BigDecimal.ZERO) > 0) {
                CompanyProfile companyConfig = CompanyProfile.findById(UserSession.currentAccountId);
                if (companyConfig.getCompanyConfig() == null || companyConfig.getCompanyConfig().depositId == null ||
                        companyConfig.getCompanyConfig().depositId.equals(GuidHelper.emptyGuid())) {
                    ConfirmDialog dialog = new ConfirmDialog(activity);
                    dialog.message = "后台没有指定押金的默认科目，请联系后台文员在【公司档案】【系统设置】模块设置，设置完后数据下载。";
                    dialog.positiveText = "下载";
                    dialog.negativeText = "取消";
                    dialog.title = "提醒";
                    dialog.listener = flag2 -> {
                        if (flag2) {
                            // On "download", PreloadSubscriber runs on the io scheduler and
                            // SaveAgreementObserver receives its result on the main thread.
                            Observable.create(new PreloadSubscriber(AgreementEditFragment.this))
                                    .subscribeOn(Schedulers.io())
                                    .observeOn(AndroidSchedulers.mainThread())
                                    .subscribe(new SaveAgreementObserver(AgreementEditFragment.this));
                        }
                    };
                    dialog.show();
                    // The guard is reset as soon as the reminder dialog is shown, so the user can
                    // retry the save after downloading.
                    submitGuard = 0;
                    return;
                }
            }

            // More than one section table means at least one return plan exists, so brand PPID and
            // expense account KMID must be set and each plan must be filled in.
            if (agreementModel.sections.getTableCount() > 1) {
                row = agreementModel.summary;
                if (row.getUuid(row.table.getFieldIndex("PPID")).compareTo(GuidHelper.emptyGuid()) == 0) {
                    submitGuard = 0;
                    UiUtils.showMessage(activity, "请选择品牌");
                    return;
                }
                row = agreementModel.summary;
                if (row.getUuid(row.table.getFieldIndex("KMID")).compareTo(GuidHelper.emptyGuid()) == 0) {
                    submitGuard = 0;
                    UiUtils.showMessage(activity, "请选择费用科目");
                    return;
                }
                //检查每个返还计划的日期和内容
                for (int i = 1; i < agreementModel.sections.getTableCount(); i++) {
                    Table table = agreementModel.sections.getTable(i);
                    Row row1 = table.getRow(0);
                    // Year and month live on row 0 of each plan table; a zero in either means no
                    // return date was picked.
                    if (row1.getInt(row1.table.getFieldIndex("year")) == 0 || row1.getInt(row1.table.getFieldIndex("month")) == 0) {
                        submitGuard = 0;
                        UiUtils.showMessage(activity, "请选择返还日期");
                        return;
                    }
                    boolean has = false, has2 = false;
                    // A plan passes when any row, row 0 included, has a nonzero quantity or a
                    // nonzero amount; only a plan where both are zero everywhere is rejected.
                    for (int j = 0; j < table.rows.size(); j++) {
                        Row row2 = table.rows.get(j);
                        if (row2.getDecimal(row2.table.getFieldIndex("quantity"), -1).compareTo(BigDecimal.ZERO) != 0) {
                            has = true;
                        }
                        if (row2.getDecimal(row2.table.getFieldIndex("Amount"), -1).compareTo(BigDecimal.ZERO) != 0) {
                            has2 = true;
                        }
                    }
                    if (!has && !has2) {
                        //都没有
                        submitGuard = 0;
                        UiUtils.showMessage(activity, String.format(Locale.getDefault(), "%d年%d月返还计划不能全部为空！",
                                row1.getInt(row1.table.getFieldIndex("year")),
                                row1.getInt(row1.table.getFieldIndex("month"))));
                        return;
                    }
                }
            } else {
                row = agreementModel.summary;
                BigDecimal xjAmount = row.getDecimal(row.table.getFieldIndex("XjAmount"), -1);
                // XjAmount is rounded to cents before the check, so an amount under half a cent
                // counts as zero.
                xjAmount = xjAmount.setScale(2, RoundingMode.HALF_UP);
                // With no plan tables but an amount or product lines present, the user must
                // confirm saving without return plans; with neither, the save goes straight to
                // buildAgreement.
                if (xjAmount.doubleValue() > 0 || agreementModel.sections.getTable(0).getRowCount() > 0) {
                    ConfirmDialog dialog = new ConfirmDialog(activity);
                    dialog.positiveText = "保存";
                    dialog.negativeText = "取消";
                    dialog.title = "您当前还没有选择起止日期，确定保存协议么？";
                    dialog.message = "保存协议不会生成返还计划？";
                    dialog.listener = flag1 -> {
                        if (!flag1) {
                            submitGuard = 0;
                            return;
                        }
                        buildAgreement();

                    };
                    dialog.show();
                    // The guard stays raised while this dialog is open; it is reset on cancel or
                    // by buildAgreement.
                    return;
                }
            }
            buildAgreement();

        };
        dlg.show();
    }

    /**
     * Reads every header field of agreementModel.row into agreementRecord, rebuilds its fixed
     * asset and return plan lists, then saves through checkout or a direct submit, depending on
     * the deposit.
     */
    public void buildAgreement() {
        // One timestamp serves as sign, review and update date and as the creation time of every
        // asset and plan, so all parts of one save share it.
        Date now = DateUtils.now();
        Row row;
        agreementRecord.id = agreementModel.row.getUuid(agreementModel.row.table.getFieldIndex("ID"));
        agreementRecord.code = agreementModel.row.getString(agreementModel.row.table.getFieldIndex("XYBH"));
        agreementRecord.title = agreementModel.row.getString(agreementModel.row.table.getFieldIndex("XYMC"));
        agreementRecord.model = agreementModel.row.getString(agreementModel.row.table.getFieldIndex("CLCP"));
        //涉及客户信息
        agreementRecord.customerId = agreementModel.row.getUuid(agreementModel.row.table.getFieldIndex("KHID"));
        agreementRecord.cityCheck = agreementModel.row.getBoolean("SFXYJC");
        // Start and end dates are parsed from text in yyyy-MM-dd form.
        agreementRecord.startDate = DateUtils.parseWithPattern(agreementModel.row.getString(agreementModel.row.table.getFieldIndex("XYKSSJ")), "yyyy-MM-dd");
        agreementRecord.endDate = DateUtils.parseWithPattern(agreementModel.row.getString(agreementModel.row.table.getFieldIndex("XYJSSJ")), "yyyy-MM-dd");
        row = agreementModel.summary;
        agreementRecord.totalAmount = row.getDecimal(row.table.getFieldIndex("HjAmount"), -1);
        // A new agreement begins with nothing paid out, so remaining amount equals total and
        // remaining forward count equals forward count.
        agreementRecord.remainingAmount = agreementRecord.totalAmount;
        agreementRecord.fromDb = true;
        row = agreementModel.summary;
        agreementRecord.forwardCount = agreementRecord.remainingForwardCount = row.getInt(row.table.getFieldIndex("FHCS"));
        agreementRecord.loaded = true;
        agreementRecord.commissionRate = agreementModel.row.getDecimal(agreementModel.row.table.getFieldIndex("KHYJ"), -1);
        agreementRecord.completed = agreementModel.row.getBoolean("XYSFWC");
        agreementRecord.completer = agreementModel.row.getString(agreementModel.row.table.getFieldIndex("XYWCR"));
        agreementRecord.bhgdzc = agreementModel.row.getBoolean("SFBHGDZC");
        agreementRecord.setVoided(agreementModel.row.getBoolean("SFZF"));
        agreementRecord.signDate = now;
        agreementRecord.signerId = agreementModel.row.getUuid(agreementModel.row.table.getFieldIndex("XYQDYWYID"));
        agreementRecord.operatorId = agreementModel.row.getUuid(agreementModel.row.table.getFieldIndex("SYBID"));
        agreementRecord.salesmanId = agreementModel.row.getUuid(agreementModel.row.table.getFieldIndex("YWYID"));
        //mobile_id
        agreementRecord.mobileId = agreementModel.row.getString(agreementModel.row.table.getFieldIndex("MOBILEID"));
        agreementRecord.forwardRemark = agreementModel.row.getString(agreementModel.row.table.getFieldIndex("FHBZ"));
        agreementRecord.userRemark = agreementModel.row.getString(agreementModel.row.table.getFieldIndex("YHBZ"));
        agreementRecord.systemRemark = agreementModel.row.getString(agreementModel.row.table.getFieldIndex("XTBZ"));
        //需要审核
        agreementModel.row.values[agreementModel.row.table.getFieldIndex("isExamine")] = "0";
        //需要审核
        agreementRecord.examined = false;
        agreementRecord.reviewer = agreementModel.row.getString(agreementModel.row.table.getFieldIndex("SHR"));
        agreementRecord.reviewDate = now;
        //签约人姓名
        agreementRecord.signerName = agreementModel.row.getString(agreementModel.row.table.getFieldIndex("XYQDR"));

        agreementRecord.payType = agreementModel.row.getInt(agreementModel.row.table.getFieldIndex("SKFS"));
        agreementRecord.payAmount = agreementModel.row.getDecimal(agreementModel.row.table.getFieldIndex("SKJE"), -1);
        agreementRecord.payFee = agreementModel.row.getDecimal(agreementModel.row.table.getFieldIndex("SKFY"), -1);
        agreementRecord.payRate = agreementModel.row.getDecimal(agreementModel.row.table.getFieldIndex("SKFL"), -1);
        agreementRecord.cashAmount = agreementModel.row.getDecimal(agreementModel.row.table.getFieldIndex("XJJE"), -1);

        agreementRecord.synced = agreementModel.row.getBoolean("SFSC");
        agreementRecord.cashId = agreementModel.row.getUuid(agreementModel.row.table.getFieldIndex("CKID"));

        agreementRecord.signerUserId = agreementModel.row.getUuid(agreementModel.row.table.getFieldIndex("XYQDRID"));
        agreementRecord.setPlanId(agreementModel.row.getUuid(agreementModel.row.table.getFieldIndex("HCDID")));
        agreementRecord.updateDate = now;

        // The asset list is cleared first so repeated attempts on the same agreementRecord do not
        // duplicate assets.
        agreementRecord.getFixedAssets().clear();
        for (int j = 0; j < agreementModel.assets.rows.size(); j++) {
            Row row1 = agreementModel.assets.rows.get(j);
            CustomerAsset fixedAsset = new CustomerAsset();
            fixedAsset.recordId = row1.getUuid(row1.table.getFieldIndex("KHGDZCID"));
            fixedAsset.xyId = agreementRecord.id;
            fixedAsset.ownerId = customer.id;
            fixedAsset.createdTime = now;
            fixedAsset.assetId = row1.getUuid(row1.table.getFieldIndex("GDZCID"));
            // Amounts are rounded to two decimals half up, so 3.145 becomes 3.15.
            fixedAsset.amount = row1.getDecimal(row1.table.getFieldIndex("XZJE"), -1).setScale(2, RoundingMode.HALF_UP).setScale(2, BigDecimal.ROUND_HALF_UP);
            fixedAsset.voided = false;
            fixedAsset.quantity = row1.getInt(row1.table.getFieldIndex("XZSL"));
            fixedAsset.note = row1.getString(row1.table.getFieldIndex("YHBZ"));
            // Assets with a quantity below 1 are left out, and bhgdzc is forced true only when at
            // least one asset is kept; otherwise it keeps the value read from SFBHGDZC.
            if (fixedAsset.quantity < 1) {
                continue;
            }
            agreementRecord.fixedAssets.add(fixedAsset);
            agreementRecord.bhgdzc = true;
        }
        //返还计划，需要一行一行来
        agreementRecord.getReturnPlans().clear();
        // Tables from 1 up are return plans; every row, row 0 included, may become a ReturnPlan,
        // and year and month always come from row 0.
        for (int i = 1; i < agreementModel.sections.tables.size(); i++) {
            Table table = agreementModel.sections.getTable(i);
            for (int j = 0; j < table.rows.size(); j++) {
                Row row1 = table.rows.get(j);
                int type = row1.getInt(row1.table.getFieldIndex("LX"));
                // For type 3 the total quantity SL is rebuilt from the unit counts, reversing the
                // split in onPreLoad: big 2, middle 1, small 0 with rate 12 and factor 5 gives
                // 2*12 + 1*5 + 0 = 29.
                if (type == 3) {
                    //产品返还
                    int dsl = row1.getInt(row1.table.getFieldIndex("DSL"));
                    int zsl = row1.getInt(row1.table.getFieldIndex("ZSL"));
                    int xsl = row1.getInt(row1.table.getFieldIndex("XSL"));
                    int convertRate = row1.getDecimal(row1.table.getFieldIndex("ProductConvertRate"), -1).intValue();
                    int sl = dsl * convertRate + zsl * row1.getDecimal(row1.table.getFieldIndex("zjhsbl"), -1).intValue() + xsl;
                    row1.setInt("SL", sl);
                    //0返还量不保存
                    if (row1.getInt(row1.table.getFieldIndex("SL")) < 1) {
                        continue;
                    }
                } else if (type == 1) {
                    if (row1.getDecimal(row1.table.getFieldIndex("Amount"), -1).compareTo(BigDecimal.ZERO) == 0) {
                        //金额为0则不保存
                        continue;
                    }
                }

                ReturnPlan plan = new ReturnPlan();
                // Each plan gets a newly generated id, so saving twice produces distinct plan
                // records.
                plan.recordId = GuidHelper.generateGuidNow();
                plan.createdTime = now;
                plan.productId = row1.getUuid(row1.table.getFieldIndex("ProductId"));
                plan.amount = row1.getDecimal(row1.table.getFieldIndex("Amount"), -1).setScale(2, BigDecimal.ROUND_HALF_UP);
                plan.quantity = new BigDecimal(row1.getInt(row1.table.getFieldIndex("SL")));
                plan.type = row1.getInt(row1.table.getFieldIndex("LX"));
                plan.year = table.getRow(0).getInt(table.getRow(0).table.getFieldIndex("year"));
                plan.month = table.getRow(0).getInt(table.getRow(0).table.getFieldIndex("month"));
                plan.voided = false;
                //初始剩余量等于当前返还数量
                plan.setRemainingAmount(row1.getDecimal(row1.table.getFieldIndex("Amount"), -1));
                // remainingQuantityDirty marks the remaining quantity as set here.
                plan.remainingQuantity = new BigDecimal(row1.getInt(row1.table.getFieldIndex("SL")));
                plan.remainingQuantityDirty = true;
                plan.brandId = agreementModel.summary.getUuid(agreementModel.summary.table.getFieldIndex("PPID"));
                plan.accountId = agreementModel.summary.getUuid(agreementModel.summary.table.getFieldIndex("KMID"));
                agreementRecord.returnPlans.add(plan);
            }
        }

        //开始保存
        if (agreementRecord.commissionRate.compareTo(BigDecimal.ZERO) > 0) {
            submitGuard = 0;
            CheckoutFragment checkoutFragment = CheckoutFragment.newInstance();
            checkoutFragment.salesOrder = agreementRecord;
            checkoutFragment.customer = customer;
            checkoutFragment.operator = agreementModel;
            checkoutFragment.operatorCode = DateUtils.formatDateTime(now);

            activity.showFragment(checkoutFragment, false);
        } else {
            // With no deposit the payment fields are fixed to type code 2401 and zero amounts
            // before the record is submitted directly.
            agreementRecord.payType = 2401;
            BigDecimal decimal = BigDecimal.ZERO;
            agreementRecord.payAmount = decimal;
            agreementRecord.payFee = decimal;
            agreementRecord.payRate = decimal;
            agreementRecord.cashAmount = decimal;

            agreementRecord.submit(new Agreement.Listener() {
                @Override
                public void onSuccess(Agreement order) {
                    // The save finishes only when the photos are stored as well; if
                    // saveAgreementPhotos returns false no success is shown and the screen stays
                    // open.
                    if (SalesQueries.saveAgreementPhotos(agreementModel, DateUtils.formatDateTime(now))) {
                        finishSave();
                    }
                }

                @Override
                public void onFailure(Agreement order, Exception e) {
                    UiHelper.showMessage(activity, e.getMessage());
                }
            });
            // The guard is reset as soon as submit returns, whether or not the listener has been
            // called yet.
            submitGuard = 0;
        }
    }

    /**
     * Shared success exit for a direct submit and for the "1" signal from pendingData.
     */
    public void finishSave() {
        UiUtils.showToast("协议保存成功");
        // Sync and upload are started so the saved agreement is sent on.
        SyncManager.start();
        UploadManager.start2();
        activity.goBack(false, null, true);
        // The extra pops close the pageCount screens opened on the way here, after the first pop
        // has closed this fragment.
        for (int k = 0; k < pageCount; k++) {
            activity.goBack(false, null, true);
        }
        // The broadcast lets any registered receiver refresh its agreement list after the
        // back-stack changes.
        Intent intent = new Intent("action.ixrilor.addagreement");
        activity.sendBroadcast(intent);
    }
}
