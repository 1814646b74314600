/*
 * Drives one line of a customer order entry form: it binds the layout's quantity, price, gift,
 * amount and remark views, wires their buttons, and fills them from the inherited templateRow.
 * onCreate makes eventHelper the active view-change notifier just long enough to register this
 * fragment. onCreateView keeps the inflated root, and onViewCreated fires eventHelper, so
 * onViewChanged runs once the views exist and can be found through internalFindViewById. The row's
 * integer quantity is split across up to three unit fields using the ratios in unitConfig. The
 * loaded row becomes currentRow, or currentSecondRow for sale type 1202, and its bz field follows
 * the remark box; deleting first asks for confirmation in a dialog that lists the non-zero
 * quantities.
 */
package app.order.ui2;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.ixrilor.android.control.EditTextDelayOnChanged;
import com.ixrilor.android.control.StatisticsQuantityView;
import com.ixrilor.fenxiao.R;

import app.util.bind.ValueHelper;
import app.util2.ConvertUtils;
import app.util2.UiHelper;
import app.sales.query.SalesQueries;
import app.ui.dialog.ConfirmDialog;
import app.config.UserSession;
import app.data.Row;

import java.math.BigDecimal;
import java.util.HashMap;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;


/**
 * Gets its view fields, templateRow, unitConfig, saleType, priceInfo, roleStore, activity and the
 * adjust and recalc helpers from SaleEditFragment. Implementing HasViews lets it act as its own
 * view finder for the notifier.
 */
public final class CustomerOrderFragment extends SaleEditFragment implements HasViews, OnViewChangedListener {
    /**
     * Set in onCreateView and cleared in onDestroyView; while it is null, internalFindViewById
     * returns null for every id.
     */
    public View rootView;
    public CustomerOrderFragment() {
        new HashMap();
    }

    /**
     * Notifier owned by this fragment: onCreate makes it current while registering, and
     * onViewCreated triggers it, so that registration leads to onViewChanged on this fragment.
     */
    public final OnViewChangedNotifier eventHelper = new OnViewChangedNotifier();

    /**
     * Lookups go through viewFinder, which is this fragment, so a view missing from the layout
     * comes back null. The listener wiring checks for null, but the later setup uses the fields
     * directly, so those views must be present in the layout.
     */
    @Override
    public void onViewChanged(HasViews viewFinder) {
        panelHeader = (LinearLayout) viewFinder.internalFindViewById(R.id.llddw_layout);
        tvBoxLabel = (TextView) viewFinder.internalFindViewById(R.id.tvDDW);
        tvPriceLabel = (TextView) viewFinder.internalFindViewById(R.id.tvDDW2);
        etBoxQty = (EditTextDelayOnChanged) viewFinder.internalFindViewById(R.id.txtDDWSL);
        etUnitPrice = (EditTextDelayOnChanged) viewFinder.internalFindViewById(R.id.txtddj);
        btnPriceAdd = (Button) viewFinder.internalFindViewById(R.id.ddwSub);
        btnPriceSub = (Button) viewFinder.internalFindViewById(R.id.ddwAdd);
        panelPriceDetail = (LinearLayout) viewFinder.internalFindViewById(R.id.llzdw_layout);
        tvPriceDetail = (TextView) viewFinder.internalFindViewById(R.id.tvZDW);
        tvQtyDetail = (TextView) viewFinder.internalFindViewById(R.id.tvZDW2);
        etSecondQty = (EditTextDelayOnChanged) viewFinder.internalFindViewById(R.id.txtZDWSL);
        etCaseUnitPrice = (EditTextDelayOnChanged) viewFinder.internalFindViewById(R.id.txtzdj);
        btnSecondAdd = (Button) viewFinder.internalFindViewById(R.id.zdwSub);
        btnSecondSub = (Button) viewFinder.internalFindViewById(R.id.zdwAdd);
        panelSecond = (LinearLayout) viewFinder.internalFindViewById(R.id.llxdw_layout);
        tvSecondLabel = (TextView) viewFinder.internalFindViewById(R.id.tvXDW);
        tvCaseLabel = (TextView) viewFinder.internalFindViewById(R.id.tvXDW2);
        etCaseQty = (EditTextDelayOnChanged) viewFinder.internalFindViewById(R.id.txtXDWSL);
        etCasePrice = (EditTextDelayOnChanged) viewFinder.internalFindViewById(R.id.txtxdj);
        btnDecimalDown = (Button) viewFinder.internalFindViewById(R.id.xdwSub);
        btnDecimalUp = (Button) viewFinder.internalFindViewById(R.id.xdwAdd);
        panelQtyDetail = (LinearLayout) viewFinder.internalFindViewById(R.id.ll_xslx_layout);
        tvProductName = (TextView) viewFinder.internalFindViewById(R.id.comType);
        ivDecimalArrow = (ImageView) viewFinder.internalFindViewById(R.id.comTypeImg);
        etTotalAmount = (EditTextDelayOnChanged) viewFinder.internalFindViewById(R.id.txtzje);
        panelPrice = (LinearLayout) viewFinder.internalFindViewById(R.id.ll_jglb_layout);
        ivPriceArrow = (ImageView) viewFinder.internalFindViewById(R.id.iv_jgjb_image);
        panelUnitRow = (LinearLayout) viewFinder.internalFindViewById(R.id.ll_scrq_kc_layout);
        tvUnitLabel = (TextView) viewFinder.internalFindViewById(R.id.tv_kc);
        etRemark = (EditText) viewFinder.internalFindViewById(R.id.tv_bz);
        qtyViewMain = (StatisticsQuantityView) viewFinder.internalFindViewById(R.id.tv_product_sale_count);
        panelGiftMain = (LinearLayout) viewFinder.internalFindViewById(R.id.ll_zp_ddw);
        etGiftQty = (EditTextDelayOnChanged) viewFinder.internalFindViewById(R.id.et_zp_ddwsl);
        tvGiftUnit = (TextView) viewFinder.internalFindViewById(R.id.tv_zp_ddw);
        btnGiftAdd = (Button) viewFinder.internalFindViewById(R.id.ddw_zp_sub);
        btnGiftSub = (Button) viewFinder.internalFindViewById(R.id.ddw_zp_add);
        panelSecondGift = (LinearLayout) viewFinder.internalFindViewById(R.id.ll_zp_zdw);
        etSecondGiftQty = (EditTextDelayOnChanged) viewFinder.internalFindViewById(R.id.et_zp_zdwsl);
        tvSecondGiftUnit = (TextView) viewFinder.internalFindViewById(R.id.tv_zp_zdw);
        btnSecondGiftAdd = (Button) viewFinder.internalFindViewById(R.id.zdw_zp_sub);
        btnSecondGiftSub = (Button) viewFinder.internalFindViewById(R.id.zdw_zp_add);
        panelThirdGift = (LinearLayout) viewFinder.internalFindViewById(R.id.ll_zp_xdw);
        etThirdGiftQty = (EditTextDelayOnChanged) viewFinder.internalFindViewById(R.id.et_zp_xdwsl);
        tvThirdGiftUnit = (TextView) viewFinder.internalFindViewById(R.id.tv_zp_xdw);
        ivDetailArrow = (ImageView) viewFinder.internalFindViewById(R.id.iv_jiantou);
        btnBoxAdd = (Button) viewFinder.internalFindViewById(R.id.xdw_zp_sub);
        btnBoxSub = (Button) viewFinder.internalFindViewById(R.id.xdw_zp_add);
        panelDetail = (ConstraintLayout) viewFinder.internalFindViewById(R.id.cl_content);
        tvDetailLabel = (TextView) viewFinder.internalFindViewById(R.id.tv_delete);
        panelFooter = (LinearLayout) viewFinder.internalFindViewById(R.id.ll_Zenpin);
        panelSummary = (ConstraintLayout) viewFinder.internalFindViewById(R.id.cl_sale_count_layout);
        qtyViewSummary = (StatisticsQuantityView) viewFinder.internalFindViewById(R.id.tv_product_sale_sum_count);
        tvSummaryAmount = (TextView) viewFinder.internalFindViewById(R.id.tv_product_sale_je_count);
        panelAmount = (LinearLayout) viewFinder.internalFindViewById(R.id.llDDW);
        tvAmountLabel = (TextView) viewFinder.internalFindViewById(R.id.zptxtdjErr);
        tvError = (TextView) viewFinder.internalFindViewById(R.id.txtdjErr);
        //<editor-fold desc="click事件">
        if (panelQtyDetail != null) {
            // The row, its label and the arrow image all open the same sale type picker.
            panelQtyDetail.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    showSaleTypePicker();
                }
            });
        }
        if (tvProductName != null) {
            tvProductName.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    showSaleTypePicker();
                }
            });
        }
        if (ivDecimalArrow != null) {
            ivDecimalArrow.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    showSaleTypePicker();
                }
            });
        }
        // The arrow image and the summary panel both toggle the detail panel.
        if (ivDetailArrow != null) {
            ivDetailArrow.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    toggleDetailPanel();
                }
            });
        }
        if (panelSummary != null) {
            panelSummary.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    toggleDetailPanel();
                }
            });
        }
        // Reads the three sale quantities and the three gift quantities. When all six are zero it
        // shows a toast and opens no dialog; otherwise it lists the non-zero ones and asks for
        // confirmation.
        if (tvDetailLabel != null) {
            tvDetailLabel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // 1. 获取基础业务数量
                    BigDecimal qty1 = ConvertUtils.toBigDecimalOrZero(etBoxQty.getText());
                    BigDecimal qty2 = ConvertUtils.toBigDecimalOrZero(etSecondQty.getText());
                    BigDecimal qty3 = ConvertUtils.toBigDecimalOrZero(etCaseQty.getText());
                    // 2. 获取赠品数量
                    BigDecimal giftQty1 = ValueHelper.parseChangedDecimal(etGiftQty);
                    BigDecimal giftQty2 = ValueHelper.parseChangedDecimal(etSecondGiftQty);
                    BigDecimal giftQty3 = ValueHelper.parseChangedDecimal(etThirdGiftQty);
                    // 3. 判断是否“全为零”
                    // 只有当三个直接量都为 0，且三个赠品量也都为 0 时，才认为没有内容
                    boolean isMainZero = (qty1.compareTo(BigDecimal.ZERO) == 0)
                            && (qty2.compareTo(BigDecimal.ZERO) == 0)
                            && (qty3.compareTo(BigDecimal.ZERO) == 0);

                    boolean isGiftZero = (giftQty1.compareTo(BigDecimal.ZERO) == 0)
                            && (giftQty2.compareTo(BigDecimal.ZERO) == 0)
                            && (giftQty3.compareTo(BigDecimal.ZERO) == 0);

                    // 4. 跳出拦截：只有在“主商品无内容”且“赠品无内容”时才拦截
                    if (isMainZero && isGiftZero) {
                        UiHelper.showToast("还没有销售内容无需删除！");
                        return;
                    }

                    // 5. 建立删除清单文案
                    String orderInfo;
                    // Units with a zero quantity are left out. With qty1 2, qty2 0 and qty3 5, the
                    // text is 2 with the big unit name, followed by 5 with the small unit name,
                    // and no separator between the parts.
                    if (!isMainZero) {
                        String itemDetails = "";
                        if (qty1.compareTo(BigDecimal.ZERO) != 0)
                            itemDetails += qty1.toPlainString() + unitConfig.bigUnitName;
                        if (qty2.compareTo(BigDecimal.ZERO) != 0)
                            itemDetails = ValueHelper.newBuilder(itemDetails).append(qty2.toPlainString()).append(unitConfig.midUnitName).toString();
                        if (qty3.compareTo(BigDecimal.ZERO) != 0)
                            itemDetails = ValueHelper.newBuilder(itemDetails).append(qty3.toPlainString()).append(unitConfig.smallUnit).toString();

                        // tvProductName shows saleType.name, so the product line begins with the
                        // sale type name, followed by the separator, the details and a line break.
                        orderInfo = ValueHelper.appendViewText(tvProductName, new StringBuilder(), "，", itemDetails, "\n");
                    } else {
                        // Keeps orderInfo non-null so the gift part below can still be joined onto
                        // it when only gifts are present.
                        orderInfo = "";
                    }

                    if (!isGiftZero) {
                        String giftDetails = "";
                        if (giftQty1.compareTo(BigDecimal.ZERO) != 0)
                            giftDetails += giftQty1.toPlainString() + unitConfig.bigUnitName;
                        if (giftQty2.compareTo(BigDecimal.ZERO) != 0)
                            giftDetails = ValueHelper.newBuilder(giftDetails).append(giftQty2.toPlainString()).append(unitConfig.midUnitName).toString();
                        if (giftQty3.compareTo(BigDecimal.ZERO) != 0)
                            giftDetails = ValueHelper.newBuilder(giftDetails).append(giftQty3.toPlainString()).append(unitConfig.smallUnit).toString();

                        // Gift details are joined after any product line, so when both are present
                        // the message lists sale quantities first and gifts second.
                        orderInfo = ValueHelper.joinStrings(orderInfo, "赠品，", giftDetails, "\n");
                    }


                    // 组装最终 Message 字符串
                    String message = ValueHelper.concatStrings("您确定要删除吗？\n", orderInfo);
                    // --- 构建确认弹窗 ---
                    ConfirmDialog.ConfirmDialogBuilder builder = new ConfirmDialog.ConfirmDialogBuilder(activity);

                    builder.setTitle(R.string.tag);
                    builder.message = message;
                    // The positive action is handled by SwitchCallback, which is given this
                    // fragment; this click handler itself changes no quantities.
                    builder.setPositiveButton(R.string.delete);
                    builder.setNegativeButton(R.string.cancel);

                    // 注入业务逻辑到监听器
                    builder.listener = new SwitchCallback(CustomerOrderFragment.this);

                    // 显示弹窗
                    builder.show();
                }
            });
        }
        // Both buttons of a row call the same adjust method with the clicked view, and that view
        // is the only thing here that tells the two directions apart.
        if (btnPriceAdd != null) {
            btnPriceAdd.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    adjustBoxQty(v);
                }
            });
        }
        if (btnPriceSub != null) {
            btnPriceSub.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    adjustBoxQty(v);
                }
            });
        }
        // Buttons bound with the etSecondQty row call adjustCaseQty, and those bound with the
        // etCaseQty row call adjustSecondQty.
        if (btnSecondAdd != null) {
            btnSecondAdd.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    adjustCaseQty(v);
                }
            });
        }
        if (btnSecondSub != null) {
            btnSecondSub.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    adjustCaseQty(v);
                }
            });
        }
        if (btnDecimalDown != null) {
            btnDecimalDown.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    adjustSecondQty(v);
                }
            });
        }
        if (btnDecimalUp != null) {
            btnDecimalUp.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    adjustSecondQty(v);
                }
            });
        }
        // Buttons bound with etGiftQty call adjustGiftQty, those bound with etSecondGiftQty call
        // adjustThirdGiftQty, and those bound with etThirdGiftQty call adjustSecondGiftQty.
        if (btnGiftSub != null) {
            btnGiftSub.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    adjustGiftQty(v);
                }
            });
        }
        if (btnGiftAdd != null) {
            btnGiftAdd.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    adjustGiftQty(v);
                }
            });
        }
        if (btnSecondGiftSub != null) {
            btnSecondGiftSub.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    adjustThirdGiftQty(v);
                }
            });
        }
        if (btnSecondGiftAdd != null) {
            btnSecondGiftAdd.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    adjustThirdGiftQty(v);
                }
            });
        }
        if (btnBoxSub != null) {
            btnBoxSub.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    adjustSecondGiftQty(v);
                }
            });
        }
        if (btnBoxAdd != null) {
            btnBoxAdd.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    adjustSecondGiftQty(v);
                }
            });
        }

        // Tapping the remark opens an edit dialog on it; the watcher below keeps the row in step
        // with whatever text ends up in the box.
        if (etRemark != null) {
            etRemark.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    UiHelper.showEditDialog(etRemark, activity);
                }
            });
        }
        // The same tv_bz view is looked up again as a TextView so the watcher can be attached.
        TextView textView = viewFinder.internalFindViewById(R.id.tv_bz);

        if (textView != null) {
            textView.addTextChangedListener(new TextWatcher() {
                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    // Every text change, including the setText calls later in this method, is
                    // copied into the bz field of each current row that is set, so both rows get
                    // the same remark.
                    if (currentRow != null) {
                        currentRow.values[currentRow.table.getFieldIndex("bz")] = etRemark.getText().toString(); // 更新实体类的值
                    }
                    if (currentSecondRow != null) {
                        currentSecondRow.values[currentSecondRow.table.getFieldIndex("bz")] = etRemark.getText().toString(); // 更新实体类的值
                    }

                }

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                }
            });
        }
        //</editor-fold>

        etBoxQty.setOnTextChangedDelayListener(this);
        etSecondQty.setOnTextChangedDelayListener(this);   // 中间数量
        // Each field reports delayed edits back to this fragment. Unlike the guarded click wiring,
        // these calls assume every field was found.
        etCaseQty.setOnTextChangedDelayListener(this);
        etUnitPrice.setOnTextChangedDelayListener(this);
        etCaseUnitPrice.setOnTextChangedDelayListener(this);
        etCasePrice.setOnTextChangedDelayListener(this);
        etTotalAmount.setOnTextChangedDelayListener(this);
        etGiftQty.setOnTextChangedDelayListener(this);
        etSecondGiftQty.setOnTextChangedDelayListener(this);
        etThirdGiftQty.setOnTextChangedDelayListener(this);

        etBoxQty.setCustomHighlightColor(getResources().getColor(R.color.blue_main));
        etSecondQty.setCustomHighlightColor(getResources().getColor(R.color.blue_main));
        etCaseQty.setCustomHighlightColor(getResources().getColor(R.color.blue_main));
        etUnitPrice.setCustomHighlightColor(getResources().getColor(R.color.blue_main));
        etCaseUnitPrice.setCustomHighlightColor(getResources().getColor(R.color.blue_main));
        etCasePrice.setCustomHighlightColor(getResources().getColor(R.color.blue_main));
        etGiftQty.setCustomHighlightColor(getResources().getColor(R.color.blue_main));
        etSecondGiftQty.setCustomHighlightColor(getResources().getColor(R.color.blue_main));
        etThirdGiftQty.setCustomHighlightColor(getResources().getColor(R.color.blue_main));
        etTotalAmount.setCustomHighlightColor(getResources().getColor(R.color.blue_main));

        // templateRow must be set before the view is created; its saleType, jgjb, price, quantity,
        // amount and bz fields fill the form.
        Row row = templateRow;

        // --- 第一阶段：基础环境初始化 ---
        clearAllFocus();
        // onCreate loaded type 1201; here the sale type code stored on the row is loaded.
        int saleTypeCode = row.getInt(row.table.getFieldIndex("saleType"));
        loadSaleType(saleTypeCode);
        // A conversion rate of 1 hides the big-unit header and the big gift row. The same test
        // later drops the big and middle labels from the quantity views and puts the whole
        // quantity in the third field.
        if (unitConfig.conversionRate.intValue() == 1) {
            // 如果比例为1，标题栏不显示
            panelHeader.setVisibility(View.GONE);

            // 隐藏赠品大单位行
            panelGiftMain.setVisibility(View.GONE);
        } else {
            // 比例不为1，正常显示
            tvBoxLabel.setText(unitConfig.bigUnitName);

            // Price labels read 元/ followed by the unit name.
            ValueHelper.appendAndShow(ValueHelper.newBuilder("元/"), unitConfig.bigUnitName, tvPriceLabel);
            // --- 赠品区域初始化 ---
            tvGiftUnit.setText(unitConfig.bigUnitName);
        }

        // Middle-unit rows are only made visible when midUnitRatio is non-zero; otherwise they
        // keep the visibility the layout gives them.
        if (unitConfig.midUnitRatio != 0) {
            panelPriceDetail.setVisibility(View.VISIBLE);

            tvPriceDetail.setText(unitConfig.midUnitName);

            ValueHelper.appendAndShow(ValueHelper.newBuilder("元/"), unitConfig.midUnitName, tvQtyDetail);
            panelSecondGift.setVisibility(View.VISIBLE);
            tvSecondGiftUnit.setText(unitConfig.midUnitName);
        }

        // --- 小单位文本 ---
        tvSecondLabel.setText(unitConfig.smallUnit);

        ValueHelper.appendAndShow(ValueHelper.newBuilder("元/"), unitConfig.smallUnit, tvCaseLabel);

        tvThirdGiftUnit.setText(unitConfig.smallUnit);

        // All nine quantity and price fields are emptied first, so only the values written below
        // remain.
        etBoxQty.setText("");
        etUnitPrice.setText("");
        etGiftQty.setText("");
        etSecondQty.setText("");
        etCaseUnitPrice.setText("");
        etSecondGiftQty.setText("");
        etCaseQty.setText("");
        etCasePrice.setText("");
        etThirdGiftQty.setText("");

        if (unitConfig.conversionRate.intValue() == 1) {
            qtyViewMain.setUnitLabels("", "", unitConfig.smallUnit);
            qtyViewSummary.setUnitLabels("", "", unitConfig.smallUnit);
        } else {
            qtyViewMain.setUnitLabels(unitConfig.bigUnitName, unitConfig.midUnitName, unitConfig.smallUnit);
            qtyViewSummary.setUnitLabels(unitConfig.bigUnitName, unitConfig.midUnitName, unitConfig.smallUnit);
        }
        // The delete message later reads this name back from tvProductName.
        tvProductName.setText(saleType.name);
        // The price shown is priceValue times saleType.price, so 2.5 and 10 pass 25 to
        // setPriceFields. This first pass uses resolvePriceInfo and is repeated below once the
        // row's own price is loaded.
        priceInfo = resolvePriceInfo();
        setPriceFields(priceInfo.priceValue.multiply(saleType.price), 0);

        etTotalAmount.setText("");

        // 根据是否允许改价决定是否只读
        if (unitConfig.isLockedQuantity()) {
            // The four price and amount fields are enabled only when unitConfig.isLockedQuantity()
            // returns true, and disabled otherwise.
            etCasePrice.setEnabled(true);
            etCaseUnitPrice.setEnabled(true);
            etUnitPrice.setEnabled(true);
            etTotalAmount.setEnabled(true);

        } else {
            // 不允许改价时强制只读
            etCasePrice.setEnabled(false);
            etCaseUnitPrice.setEnabled(false);
            etUnitPrice.setEnabled(false);
            etTotalAmount.setEnabled(false);
        }

        // sortOrder 1 hides the unit or stock row. The remark reset, the zeroing of the quantity
        // buffers and refreshQtyViews in the else branch run only when sortOrder is not 1.
        if (unitConfig.sortOrder == 1) {
            panelUnitRow.setVisibility(View.GONE);
        } else {
            String str;
            // Without isProSales, the row shows the big unit name marked with **, plus the small
            // unit name when the rate is not 1. With isProSales, it shows the available stock for
            // unitConfig.getPpid().
            if (!UserSession.isProSales) {
                // B) 默认显示单位
                str = ValueHelper.newBuilder("**").append(unitConfig.bigUnitName).toString();
                if (unitConfig.conversionRate.intValue() != 1) {
                    str = ValueHelper.newBuilderPair(str, "**").append(unitConfig.smallUnit).toString();
                }
                tvUnitLabel.setText(str);
            } else {
                // A) 显示库存
                int hd = SalesQueries.getAvailableStock2(unitConfig.getPpid());
                // Any non-zero stock, negative included, is formatted across the three units; only
                // exactly zero shows 无库存.
                if (hd != 0) {
                    // 构造库存数量显示
                    String kcDisplay = SalesQueries.formatLongQuantityThreeUnits(hd, unitConfig.conversionRate.intValue(), unitConfig.bigUnitName, unitConfig.smallUnit, unitConfig.midUnitRatio, unitConfig.midUnitName);
                    ValueHelper.setViewConcat("   库存：", kcDisplay, tvUnitLabel);
                } else {
                    tvUnitLabel.setText("无库存");
                }
            }
            etRemark.setText("");
            // 赋值表单缓冲区
            boxQty = BigDecimal.ZERO;
            secondQty = BigDecimal.ZERO;
            caseQty = BigDecimal.ZERO;
            lastAmount = BigDecimal.ZERO;
            refreshQtyViews();
        }
        // 从行中提取价格
        priceInfo.priceType = row.getInt(row.table.getFieldIndex("jgjb"));
        // The row's jgjb and price replace the values from resolvePriceInfo, so the second
        // setPriceFields and recalcAmount use the stored line price.
        priceInfo.priceValue = row.getDecimal(row.table.getFieldIndex("price"), -1);
        clearAllFocus();
        setPriceFields(priceInfo.priceValue.multiply(saleType.price), 0);
        recalcAmount();

        // quantity is split into big, middle and small parts using integer division by the unit
        // ratios.
        int quantity = row.getInt(row.table.getFieldIndex("quantity"));
        BigDecimal qty1, qty2, qty3;
        // With rate 1 the whole count goes to the third field, so 7 becomes 0, 0 and 7.
        if (unitConfig.conversionRate.intValue() == 1) {
            String str1 = ValueHelper.concatStringInt("", quantity);
            qty1 = BigDecimal.ZERO;
            qty2 = BigDecimal.ZERO;
            qty3 = new BigDecimal(str1);
        } else {
            // The big part is integer division by the rate, so 27 with rate 12 gives 2.
            String str1 = ValueHelper.newBuilder("").append(quantity / unitConfig.conversionRate.intValue()).toString();
            qty1 = new BigDecimal(str1);
            qty2 = BigDecimal.ZERO;
            if (unitConfig.midUnitRatio != 0) {
                // When a second ratio exists, the second unit takes the remainder of the first
                // split, quantity minus unitRatio times the first part (with 27 and ratio 12 that
                // is 3), divided by the second ratio.
                String str2 = ValueHelper.newBuilder("")
                        .append((quantity - unitConfig.conversionRate.intValue() * qty1.intValue()) / unitConfig.midUnitRatio).toString();
                qty2 = new BigDecimal(str2);
            }
            //剩余量计算
            int remainingQty = ValueHelper.subtractScaledInt(unitConfig.conversionRate, qty1.intValue(), quantity)
                    - qty2.intValue() * unitConfig.midUnitRatio;
            // The small part is what subtractScaledInt returns for the rate, big part and
            // quantity, minus the middle part times midUnitRatio. With midUnitRatio 0, nothing
            // more is taken off.
            String str3 = ValueHelper.newBuilder("").append(remainingQty).toString();
            qty3 = new BigDecimal(str3);
        }
        // 只有三个单位都为 0 时才不回填
        boolean hasZeroPart = !((qty1.compareTo(BigDecimal.ZERO) == 0)
                && (qty2.compareTo(BigDecimal.ZERO) == 0)
                && (qty3.compareTo(BigDecimal.ZERO) == 0));
        // UI 回填
        if (saleType.id == 1202) {
            // hasZeroPart is true when at least one part is non-zero. A row with quantity 0 leaves
            // every quantity field empty, and this method then sets neither currentRow nor
            // currentSecondRow.
            if (hasZeroPart) {
                // Sale type 1202 fills the gift fields instead of the sale fields, loads no
                // amount, and makes this row currentSecondRow.
                etGiftQty.setText(ConvertUtils.formatDecimal(qty1));
                etSecondGiftQty.setText(ConvertUtils.formatDecimal(qty2));
                etThirdGiftQty.setText(ConvertUtils.formatDecimal(qty3));

                // 焦点定位
                if (qty1.compareTo(BigDecimal.ZERO) != 0) {
                    // Focus goes to the first non-zero part, checking big, then middle, then
                    // small, with its text selected so typing replaces it.
                    etGiftQty.requestFocus();
                    etGiftQty.selectAll();
                } else if (qty2.compareTo(BigDecimal.ZERO) != 0) {
                    etSecondGiftQty.requestFocus();
                    etSecondGiftQty.selectAll();
                } else if (qty3.compareTo(BigDecimal.ZERO) != 0) {
                    etThirdGiftQty.requestFocus();
                    etThirdGiftQty.selectAll();
                }
                currentSecondRow = row;
                // The RowIndex extra on the row is raised by one each time this branch loads the
                // row into the form.
                Integer newPos = ValueHelper.addBoxed((Integer) row.getExtra("RowIndex"), 1);
                row.extras.put("RowIndex", newPos);
            }
        } else if (hasZeroPart) {
            etBoxQty.setText(ConvertUtils.formatDecimal(qty1));
            etSecondQty.setText(ConvertUtils.formatDecimal(qty2));
            etCaseQty.setText(ConvertUtils.formatDecimal(qty3));

            if (qty1.compareTo(BigDecimal.ZERO) != 0) {
                etBoxQty.requestFocus();
                etBoxQty.selectAll();
            } else if (qty2.compareTo(BigDecimal.ZERO) != 0) {
                etSecondQty.requestFocus();
                etSecondQty.selectAll();
            } else if (qty3.compareTo(BigDecimal.ZERO) != 0) {
                etCaseQty.requestFocus();
                etCaseQty.selectAll();
            }
            // Only sale rows carry their stored amount back into the total field.
            BigDecimal lineTotal = row.getDecimal(row.table.getFieldIndex("amount"), -1);
            etTotalAmount.setText(ConvertUtils.formatDecimal(lineTotal));
            currentRow = row;
            Integer newPos = ValueHelper.addBoxed((Integer) row.getExtra("RowIndex"), 1);
            row.extras.put("RowIndex", newPos);
        }
        // Loading the remark fires the watcher, which copies the row's bz back into currentRow and
        // currentSecondRow.
        etRemark.setText(row.getString(row.table.getFieldIndex("bz")));
        refreshQtyViews();

        etTotalAmount.setDigits(2);

        // The order is three quantities, three prices, the amount and three gift quantities, and
        // attachFocusListeners receives them in that order.
        EditText[] targets = {
                etBoxQty,    // 1. 大单位数量
                etSecondQty,     // 2. 中单位数量
                etCaseQty,       // 3. 小单位(剩余)数量
                etUnitPrice,  // 4. 大单位价格
                etCaseUnitPrice, // 5. 中单位价格
                etCasePrice,     // 6. 小单位价格
                etTotalAmount,// 7. 金额
                etGiftQty,  // 8. 赠大单位
                etSecondGiftQty,   // 9. 赠中单位
                etThirdGiftQty     // 10. 赠小单位
        };
        activity.attachFocusListeners(targets);

        //初始化箭头
        slideOutAnim = new RotateAnimation(0f, 180f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        // slideOutAnim turns the arrow from 0 to 180 degrees and slideInAnim turns it back, each
        // about its own center over 100 ms. fillAfter keeps the arrow in its end position.
        slideOutAnim.setDuration(100);
        slideOutAnim.setFillAfter(true); // 保持动画结束后的状态
        slideInAnim = new RotateAnimation(180f, 0f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        slideInAnim.setDuration(100);
        slideInAnim.setFillAfter(true);

        // A PanelLayoutListener built with this fragment is called on every global layout pass of
        // panelAmount's view tree.
        panelAmount.getViewTreeObserver().addOnGlobalLayoutListener(new PanelLayoutListener(this));

        // When roleStore has no row with id 1202, the three gift quantity fields are disabled.
        // This runs after they were filled, so a loaded 1202 row still shows its values.
        if (roleStore.findRow("id", "1202") == null) {
            etGiftQty.setEnabled(false);
            etSecondGiftQty.setEnabled(false);
            etThirdGiftQty.setEnabled(false);
        }
    }

    /**
     * The notifier swap must surround super.onCreate. registerOnViewChangedListener adds this
     * fragment to whichever notifier is current, so registering inside the swap puts it in
     * eventHelper. Afterwards the notifier that was current before is restored.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // 切换通知器
        OnViewChangedNotifier oldEventBus = OnViewChangedNotifier.replaceNotifier(eventHelper);

        // 绑定事件
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        // A default sale type 1201 is loaded before super.onCreate; onViewChanged later loads the
        // row's own code.
        loadSaleType(1201);
        super.onCreate(savedInstanceState);

        // 还原
        OnViewChangedNotifier.replaceNotifier(oldEventBus);


    }

    /**
     * Serves the view lookups in onViewChanged and returns null for every id before onCreateView
     * or after onDestroyView. The cast is unchecked, so a view of the wrong type fails at the
     * caller's cast.
     */
    @Override
    public <T extends View> T internalFindViewById(int id) {
        if (rootView == null) return null;
        // 直接调用 rootView 的 findViewById
        return (T) rootView.findViewById(id);
    }

    /**
     * Prefers the view from SaleEditFragment and inflates fragment_khdh only when that returns
     * null; either way, rootView becomes the tree that onViewChanged searches.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = super.onCreateView(inflater, container, savedInstanceState);
        if (view == null) {
            view = inflater.inflate(R.layout.fragment_khdh, container, false);
        }
        rootView = view;

        return rootView;
    }

    /**
     * Drops rootView and the bound views once the view is gone, so internalFindViewById returns
     * null until the next onCreateView.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        rootView = null;
        this.panelHeader = null;
        this.tvBoxLabel = null;
        this.tvPriceLabel = null;
        this.etBoxQty = null;
        this.etUnitPrice = null;
        this.btnPriceAdd = null;
        this.btnPriceSub = null;
        this.panelPriceDetail = null;
        this.tvPriceDetail = null;
        this.tvQtyDetail = null;
        this.etSecondQty = null;
        this.etCaseUnitPrice = null;
        this.btnSecondAdd = null;
        this.btnSecondSub = null;
        this.tvSecondLabel = null;
        this.tvCaseLabel = null;
        this.etCaseQty = null;
        this.etCasePrice = null;
        this.btnDecimalDown = null;
        this.btnDecimalUp = null;
        this.panelQtyDetail = null;
        this.tvProductName = null;
        this.ivDecimalArrow = null;
        this.etTotalAmount = null;
        this.panelPrice = null;
        this.panelUnitRow = null;
        this.tvUnitLabel = null;
        this.etRemark = null;
        this.qtyViewMain = null;
        this.panelGiftMain = null;
        this.etGiftQty = null;
        this.tvGiftUnit = null;
        this.btnGiftAdd = null;
        this.btnGiftSub = null;
        this.panelSecondGift = null;
        this.etSecondGiftQty = null;
        this.tvSecondGiftUnit = null;
        this.btnSecondGiftAdd = null;
        this.btnSecondGiftSub = null;
        this.panelThirdGift = null;
        this.etThirdGiftQty = null;
        this.tvThirdGiftUnit = null;
        this.ivDetailArrow = null;
        this.btnBoxAdd = null;
        this.btnBoxSub = null;
        this.panelDetail = null;
        this.tvDetailLabel = null;
        this.panelSummary = null;
        this.qtyViewSummary  = null;
        this.tvSummaryAmount = null;
        this.panelAmount = null;
        this.tvError = null;

    }
    /**
     * Fires eventHelper after super.onViewCreated, which calls onViewChanged with this fragment as
     * the view finder; rootView is already set by then, so the lookups can find the views.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        eventHelper.notifyViewChanged(this);
    }


}
