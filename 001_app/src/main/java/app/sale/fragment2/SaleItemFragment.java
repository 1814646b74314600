/*
 * Drives the editor for one sale line: it binds the layout's views, wires their clicks and text
 * changes, and fills them from templateRecord. onCreate registers this fragment on its own
 * notifier around super.onCreate, onCreateView supplies rootView, and onViewCreated fires that
 * notifier, which runs onViewChanged once the views exist. onViewChanged loads the sale type, unit
 * labels, price, stock and quantities. When some quantity is nonzero it assigns templateRecord to
 * giftRecord (sale type id 1202) or to mainRecord (any other id). Text watchers copy the date and
 * remark back into whichever record is set, and onDestroyView clears most of the bound view
 * fields.
 */
package app.sale.fragment2;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.EditText;
import android.widget.TextView;

import com.ixrilor.fenxiao.R;

import app.config.UserSession;
import app.data.Row;
import app.sales.query.SalesQueries;
import app.ui.dialog.CalendarPickerDialog;
import app.ui.dialog.DateShortcutDialog;
import app.ui.dialog.ConfirmDialogBuilder;
import app.util.bind.ValueHelper;
import app.util2.ConvertUtils;
import app.util2.DateUtils;
import app.util2.UiHelper;

import java.math.BigDecimal;
import java.util.Date;
import java.util.HashMap;

import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

/**
 * Implements HasViews so the notifier can look views up through internalFindViewById, and
 * OnViewChangedListener so onViewChanged runs once those lookups can succeed.
 */
public final class SaleItemFragment extends SaleEntryFragment implements HasViews, OnViewChangedListener {
    /**
     * Set in onCreateView and cleared in onDestroyView; while it is null, every
     * internalFindViewById lookup returns null.
     */
    public View rootView;
    /**
     * Holds the listener registered in onCreate; onViewCreated notifies it, which is what triggers
     * onViewChanged.
     */
    public final OnViewChangedNotifier binder = new OnViewChangedNotifier();

    /**
     * Runs after the view exists and does all setup, in a fixed order: bind views, attach
     * listeners, fill the views from templateRecord, then pick the record that the edits feed.
     * Because the text watchers are added before the later setText calls, those calls also write
     * into mainRecord or giftRecord once one of them is assigned.
     */
    @Override
    public void onViewChanged(final HasViews finder) {
        // Several field names do not match their ids; the id decides which row a view belongs to.
        // For example, xdwSubBtn is bound to R.id.zdwSub and ddwSubBtn to R.id.xdwSub.
        ddwHeaderRow = finder.internalFindViewById(R.id.llddw_layout);
        ddwTitle = finder.internalFindViewById(R.id.tvDDW);
        xdwTitle = finder.internalFindViewById(R.id.tvDDW2);
        ddwEdit = finder.internalFindViewById(R.id.txtDDWSL);
        ddjEdit = finder.internalFindViewById(R.id.txtddj);
        ddwInfoBtn = finder.internalFindViewById(R.id.ddwSub);
        ddwAddBtn = finder.internalFindViewById(R.id.ddwAdd);
        zdwRow = finder.internalFindViewById(R.id.llzdw_layout);
        ddwLabel = finder.internalFindViewById(R.id.tvZDW);
        xdwLabel = finder.internalFindViewById(R.id.tvZDW2);
        zdwEdit = finder.internalFindViewById(R.id.txtZDWSL);
        zdjEdit = finder.internalFindViewById(R.id.txtzdj);
        xdwSubBtn = finder.internalFindViewById(R.id.zdwSub);
        zdwAddBtn = finder.internalFindViewById(R.id.zdwAdd);
        detailRow = finder.internalFindViewById(R.id.llxdw_layout);
        zdwLabel = finder.internalFindViewById(R.id.tvXDW);
        xdwLabelAlt = finder.internalFindViewById(R.id.tvXDW2);
        xdwEdit = finder.internalFindViewById(R.id.txtXDWSL);
        xdjEdit = finder.internalFindViewById(R.id.txtxdj);
        ddwSubBtn = finder.internalFindViewById(R.id.xdwSub);
        xdwAddBtn = finder.internalFindViewById(R.id.xdwAdd);
        ddwRow = finder.internalFindViewById(R.id.ll_xslx_layout);
        productNameText = finder.internalFindViewById(R.id.comType);
        ddwArrowIcon = finder.internalFindViewById(R.id.comTypeImg);
        amountEdit = finder.internalFindViewById(R.id.txtzje);
        xdwRow = finder.internalFindViewById(R.id.ll_jglb_layout);
        priceLabel = finder.internalFindViewById(R.id.tv_jgjb_name);
        xdwArrowIcon = finder.internalFindViewById(R.id.iv_jgjb_image);
        stockRow = finder.internalFindViewById(R.id.ll_scrq_kc_layout);
        stockTitleText = finder.internalFindViewById(R.id.tv_scrq);
        stockInfoText = finder.internalFindViewById(R.id.tv_kc);
        produceDateEdit = finder.internalFindViewById(R.id.et_scrq);
        remarkEdit = finder.internalFindViewById(R.id.tv_bz);
        summaryView = finder.internalFindViewById(R.id.tv_product_sale_count);
        zpRow = finder.internalFindViewById(R.id.ll_zp_ddw);
        zpDdwEdit = finder.internalFindViewById(R.id.et_zp_ddwsl);
        zpDdwUnitText = finder.internalFindViewById(R.id.tv_zp_ddw);
        zpDdwSubBtn = finder.internalFindViewById(R.id.ddw_zp_sub);
        zpDdwAddBtn = finder.internalFindViewById(R.id.ddw_zp_add);
        zpZdwRow = finder.internalFindViewById(R.id.ll_zp_zdw);
        zpZdwEdit = finder.internalFindViewById(R.id.et_zp_zdwsl);
        zpZdwLabel = finder.internalFindViewById(R.id.tv_zp_zdw);
        zpZdwSubBtn = finder.internalFindViewById(R.id.zdw_zp_sub);
        zpZdwAddBtn = finder.internalFindViewById(R.id.zdw_zp_add);
        zpXdwRow = finder.internalFindViewById(R.id.ll_zp_xdw);
        zpXdwEdit = finder.internalFindViewById(R.id.et_zp_xdwsl);
        zpXdwLabel = finder.internalFindViewById(R.id.tv_zp_xdw);
        zpArrowIcon = finder.internalFindViewById(R.id.iv_jiantou);
        zpXdwSubBtn = finder.internalFindViewById(R.id.xdw_zp_sub);
        zpXdwAddBtn = finder.internalFindViewById(R.id.xdw_zp_add);
        stockPanel = finder.internalFindViewById(R.id.cl_content);
        deleteText = finder.internalFindViewById(R.id.tv_delete);
        zenpinLayout = finder.internalFindViewById(R.id.ll_Zenpin);
        detailPanel = finder.internalFindViewById(R.id.cl_sale_count_layout);
        secondarySummaryView = finder.internalFindViewById(R.id.tv_product_sale_sum_count);
        totalAmountText = finder.internalFindViewById(R.id.tv_product_sale_je_count);
        zdwHeaderRow = finder.internalFindViewById(R.id.llDDW);
        zpErrorText = finder.internalFindViewById(R.id.zptxtdjErr);
        ddwErrorText = finder.internalFindViewById(R.id.txtdjErr);
        // The row, the name text and the arrow icon all open the same sale-type menu, so a tap
        // anywhere on that line works.
        if (ddwRow != null) {
            ddwRow.setOnClickListener(v -> showSaleTypePopupMenu());
        }
        if (productNameText != null) {
            productNameText.setOnClickListener(v -> showSaleTypePopupMenu());
        }
        if (ddwArrowIcon != null) {
            ddwArrowIcon.setOnClickListener(v -> showSaleTypePopupMenu());
        }
        if (xdwRow != null) {
            xdwRow.setOnClickListener(v -> showPriceSchemeDialog());
        }
        if (priceLabel != null) {
            priceLabel.setOnClickListener(v -> showPriceSchemeDialog());
        }
        if (zpArrowIcon != null) {
            zpArrowIcon.setOnClickListener(v -> togglePanel());
        }
        if (detailPanel != null) {
            detailPanel.setOnClickListener(v -> togglePanel());
        }
        // Delete asks for confirmation only when something is entered. Main quantities are parsed
        // with toBigDecimalOrZero and gift quantities with parseChangedDecimal, and all six are
        // compared to zero.
        if (deleteText != null) {
            deleteText.setOnClickListener(v -> {
                BigDecimal dsl = ConvertUtils.toBigDecimalOrZero(ddwEdit.getText());
                BigDecimal zsl = ConvertUtils.toBigDecimalOrZero(zdwEdit.getText());
                BigDecimal xsl = ConvertUtils.toBigDecimalOrZero(xdwEdit.getText());
                BigDecimal zpdsl = ValueHelper.parseChangedDecimal(zpDdwEdit);
                BigDecimal zpzsl = ValueHelper.parseChangedDecimal(zpZdwEdit);
                BigDecimal zpxsl = ValueHelper.parseChangedDecimal(zpXdwEdit);
                // compareTo is used rather than equals so that values such as 0.00 still count as
                // zero.
                boolean mainEmpty = (dsl.compareTo(BigDecimal.ZERO) == 0) && (zsl.compareTo(BigDecimal.ZERO) == 0) && (xsl.compareTo(BigDecimal.ZERO) == 0);
                boolean giftEmpty = (zpdsl.compareTo(BigDecimal.ZERO) == 0) && (zpzsl.compareTo(BigDecimal.ZERO) == 0) && (zpxsl.compareTo(BigDecimal.ZERO) == 0);
                if (mainEmpty && giftEmpty) {
                    UiHelper.showToast("还没有销售内容无需删除！");
                    return;
                }
                String detailText = "";
                // Builds the quantity text from the nonzero units only, each followed by its unit
                // name. For example, dsl 2, zsl 0 and xsl 3 give "2" plus bigUnit, then "3" plus
                // smallUnit.
                if (!mainEmpty) {
                    String qty = "";
                    if (dsl.compareTo(BigDecimal.ZERO) != 0) {
                        qty = dsl.toPlainString() + productInfo.bigUnit;
                    }
                    if (zsl.compareTo(BigDecimal.ZERO) != 0) {
                        qty = ValueHelper.newBuilder(qty).append(zsl.toPlainString()).append(productInfo.midUnitName).toString();
                    }
                    if (xsl.compareTo(BigDecimal.ZERO) != 0) {
                        qty = ValueHelper.newBuilder(qty).append(xsl.toPlainString()).append(productInfo.smallUnit).toString();
                    }
                    // The main line becomes the product name text, a separator, the quantity text
                    // and a newline.
                    detailText = ValueHelper.appendViewTextAndStrings(productNameText, new StringBuilder(), "，", qty, "\n");
                }
                // The gift line is built the same way from the gift quantities and is appended
                // after the main line, so the message can hold both.
                if (!giftEmpty) {
                    String qty = "";
                    if (zpdsl.compareTo(BigDecimal.ZERO) != 0) {
                        qty = zpdsl.toPlainString() + productInfo.bigUnit;
                    }
                    if (zpzsl.compareTo(BigDecimal.ZERO) != 0) {
                        qty = ValueHelper.newBuilder(qty).append(zpzsl.toPlainString()).append(productInfo.midUnitName).toString();
                    }
                    if (zpxsl.compareTo(BigDecimal.ZERO) != 0) {
                        qty = ValueHelper.newBuilder(qty).append(zpxsl.toPlainString()).append(productInfo.smallUnit).toString();
                    }
                    detailText = ValueHelper.concatFour(detailText, "赠品，", qty, "\n");
                }
                String content = ValueHelper.concatStrings("您确定要删除吗？\n", detailText);
                ConfirmDialogBuilder dialog = new ConfirmDialogBuilder(activity);
                dialog.setTitle(R.string.tag);
                dialog.message = content;
                dialog.setPositiveButton(R.string.delete);
                dialog.setNegativeButton(R.string.cancel);
                // What happens after the positive button is left to PrimaryToggleListener, which
                // receives this fragment.
                dialog.listener = new PrimaryToggleListener(SaleItemFragment.this);
                dialog.show();
            });
        }
        // Each unit row sends both of its step buttons to one handler, which receives the clicked
        // view to tell them apart.
        if (ddwInfoBtn != null) {
            ddwInfoBtn.setOnClickListener(v -> onMainStepClick(v));
        }
        if (ddwAddBtn != null) {
            ddwAddBtn.setOnClickListener(v -> onMainStepClick(v));
        }
        if (xdwSubBtn != null) {
            xdwSubBtn.setOnClickListener(v -> onZdwStepClick(v));
        }
        if (zdwAddBtn != null) {
            zdwAddBtn.setOnClickListener(v -> onZdwStepClick(v));
        }
        if (ddwSubBtn != null) {
            ddwSubBtn.setOnClickListener(v -> onXdwStepClick(v));
        }
        if (xdwAddBtn != null) {
            xdwAddBtn.setOnClickListener(v -> onXdwStepClick(v));
        }
        if (produceDateEdit != null) {
            // The picked date reaches the fragment through PrimaryDateBinder. The dialog is shown
            // with the tag "dateSelect" on the child fragment manager.
            produceDateEdit.setOnClickListener(v -> {
                DateShortcutDialog dlg = CalendarPickerDialog.newInstance();
                dlg.dateListener = new PrimaryDateBinder(SaleItemFragment.this);
                dlg.showDialog(getChildFragmentManager(), "dateSelect");
            });
        }
        // Gift step buttons follow the same pairing as the main rows: one handler per unit, shared
        // by add and sub.
        if (zpDdwAddBtn != null) {
            zpDdwAddBtn.setOnClickListener(v -> onZpStepClick(v));
        }
        if (zpDdwSubBtn != null) {
            zpDdwSubBtn.setOnClickListener(v -> onZpStepClick(v));
        }
        if (zpZdwAddBtn != null) {
            zpZdwAddBtn.setOnClickListener(v -> onZdwZpStepClick(v));
        }
        if (zpZdwSubBtn != null) {
            zpZdwSubBtn.setOnClickListener(v -> onZdwZpStepClick(v));
        }
        if (zpXdwAddBtn != null) {
            zpXdwAddBtn.setOnClickListener(v -> onXdwZpStepClick(v));
        }
        if (zpXdwSubBtn != null) {
            zpXdwSubBtn.setOnClickListener(v -> onXdwZpStepClick(v));
        }
        if (remarkEdit != null) {
            // A plain click opens the edit dialog for the remark text.
            remarkEdit.setOnClickListener(v -> UiHelper.showEditDialog(remarkEdit, activity));
            // A tap on the right-hand drawable starts the scan, as in the other sale editors
            remarkEdit.setOnTouchListener((v, event) -> {
                EditText et = (EditText) v;
                if (event.getAction() == MotionEvent.ACTION_UP
                        && event.getX() > et.getWidth() - et.getPaddingRight()
                        - et.getCompoundDrawables()[2].getIntrinsicWidth()) {
                    activity.requestCameraPermission();
                    // Returning true consumes the touch, so a tap on the drawable does not also
                    // open the edit dialog; returning false lets the click go through.
                    return true;
                }
                return false;
            });
        }
        // This is the same view as produceDateEdit. The watcher writes the date text into the
        // "dyyscrq" field of mainRecord and of giftRecord, whichever are non-null, so both stay in
        // step with the screen.
        TextView etScrq = finder.internalFindViewById(R.id.et_scrq);
        if (etScrq != null) {
            etScrq.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    if (mainRecord != null) {
                        String text = produceDateEdit.getText().toString();
                        mainRecord.values[mainRecord.table.getFieldIndex("dyyscrq")] = text;
                    }
                    if (giftRecord != null) {
                        String text = produceDateEdit.getText().toString();
                        giftRecord.values[giftRecord.table.getFieldIndex("dyyscrq")] = text;
                    }
                }

                @Override
                public void afterTextChanged(Editable s) {
                }
            });
        }
        // Same view as remarkEdit; its text is mirrored into the "bz" field of each non-null
        // record.
        TextView tvBz = finder.internalFindViewById(R.id.tv_bz);
        if (tvBz != null) {
            tvBz.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    if (mainRecord != null) {
                        String text = remarkEdit.getText().toString();
                        mainRecord.values[mainRecord.table.getFieldIndex("bz")] = text;
                    }
                    if (giftRecord != null) {
                        String text = remarkEdit.getText().toString();
                        giftRecord.values[giftRecord.table.getFieldIndex("bz")] = text;
                    }
                }

                @Override
                public void afterTextChanged(Editable s) {
                }
            });
        }
        // The fragment is the delayed text listener for all ten numeric edits, so quantity, price
        // and amount changes reach one handler after the delay.
        ddwEdit.setOnTextChangedDelayListener(this);
        zdwEdit.setOnTextChangedDelayListener(this);
        xdwEdit.setOnTextChangedDelayListener(this);
        ddjEdit.setOnTextChangedDelayListener(this);
        zdjEdit.setOnTextChangedDelayListener(this);
        xdjEdit.setOnTextChangedDelayListener(this);
        amountEdit.setOnTextChangedDelayListener(this);
        zpDdwEdit.setOnTextChangedDelayListener(this);
        zpZdwEdit.setOnTextChangedDelayListener(this);
        zpXdwEdit.setOnTextChangedDelayListener(this);
        ddwEdit.setCustomHighlightColor(getResources().getColor(R.color.blue_main));
        zdwEdit.setCustomHighlightColor(getResources().getColor(R.color.blue_main));
        xdwEdit.setCustomHighlightColor(getResources().getColor(R.color.blue_main));
        ddjEdit.setCustomHighlightColor(getResources().getColor(R.color.blue_main));
        zdjEdit.setCustomHighlightColor(getResources().getColor(R.color.blue_main));
        xdjEdit.setCustomHighlightColor(getResources().getColor(R.color.blue_main));
        zpDdwEdit.setCustomHighlightColor(getResources().getColor(R.color.blue_main));
        zpZdwEdit.setCustomHighlightColor(getResources().getColor(R.color.blue_main));
        zpXdwEdit.setCustomHighlightColor(getResources().getColor(R.color.blue_main));
        amountEdit.setCustomHighlightColor(getResources().getColor(R.color.blue_main));
        // masterRow is templateRecord itself, so giftRecord or mainRecord assigned below is that
        // same object, and its extras are changed in place.
        Row masterRow = templateRecord;
        clearAllFocus();
        int typeId = masterRow.getInt(masterRow.table.getFieldIndex("saleType"));
        // Reloads the sale type from the row's saleType field, replacing the default 1201 loaded
        // in onCreate.
        loadSaleType(typeId);
        // A conversionRate of 1 hides the big-unit row and the big-unit gift row, leaving only the
        // small unit. Otherwise the big-unit labels, including the per-unit price label, are
        // filled in.
        if (productInfo.conversionRate.intValue() == 1) {
            ddwHeaderRow.setVisibility(View.GONE);
            zpRow.setVisibility(View.GONE);
        } else {
            ddwTitle.setText(productInfo.bigUnit);
            ValueHelper.appendAndShow(ValueHelper.newBuilder("元/"), productInfo.bigUnit, xdwTitle);
            zpDdwUnitText.setText(productInfo.bigUnit);
        }
        // The middle-unit rows stay as the layout sets them unless midUnitRatio is nonzero.
        if (productInfo.midUnitRatio != 0) {
            zdwRow.setVisibility(View.VISIBLE);
            ddwLabel.setText(productInfo.midUnitName);
            ValueHelper.appendAndShow(ValueHelper.newBuilder("元/"), productInfo.midUnitName, xdwLabel);
            zpZdwRow.setVisibility(View.VISIBLE);
            zpZdwLabel.setText(productInfo.midUnitName);
        }
        zdwLabel.setText(productInfo.smallUnit);
        ValueHelper.appendAndShow(ValueHelper.newBuilder("元/"), productInfo.smallUnit, xdwLabelAlt);
        zpXdwLabel.setText(productInfo.smallUnit);
        // All quantity and price edits are cleared before any values are loaded, so nothing
        // remains from an earlier fill.
        ddwEdit.setText("");
        ddjEdit.setText("");
        zpDdwEdit.setText("");
        zdwEdit.setText("");
        zdjEdit.setText("");
        zpZdwEdit.setText("");
        xdwEdit.setText("");
        xdjEdit.setText("");
        zpXdwEdit.setText("");
        // Matching the rows above, the summaries get only the small unit name when conversionRate
        // is 1.
        if (productInfo.conversionRate.intValue() == 1) {
            summaryView.setUnitNames("", "", productInfo.smallUnit);
            secondarySummaryView.setUnitNames("", "", productInfo.smallUnit);
        } else {
            summaryView.setUnitNames(productInfo.bigUnit, productInfo.midUnitName, productInfo.smallUnit);
            secondarySummaryView.setUnitNames(productInfo.bigUnit, productInfo.midUnitName, productInfo.smallUnit);
        }
        productNameText.setText(saleType.name);
        priceInfo = buildPriceInfo();
        priceLabel.setText(priceInfo.getPriceTypeName());
        // The starting unit price is priceValue times the sale type's price. For example, 10 times
        // 0.5 gives 5.
        applyUnitPrice(priceInfo.priceValue.multiply(saleType.price), 0);
        amountEdit.setText("");
        // The three price edits and the amount edit can be typed into only when isLockedQuantity
        // is true.
        if (productInfo.isLockedQuantity()) {
            xdjEdit.setEnabled(true);
            zdjEdit.setEnabled(true);
            ddjEdit.setEnabled(true);
            amountEdit.setEnabled(true);
        } else {
            xdjEdit.setEnabled(false);
            zdjEdit.setEnabled(false);
            ddjEdit.setEnabled(false);
            amountEdit.setEnabled(false);
        }
        // A sortOrder of 1 hides the stock row entirely and skips the stock lookup, the date, the
        // remark reset and the quantity reset in this branch.
        if (productInfo.sortOrder == 1) {
            stockRow.setVisibility(View.GONE);
        } else {
            String stockText;
            // With produceDateEnabled, stock is read as a balance for the row's "producedate"
            // date; without it, plain stock on hand is read and the date title is hidden.
            if (UserSession.produceDateEnabled) {
                Date date = templateRecord.getDate(templateRecord.table.getFieldIndex("producedate"));
                stockTitleText.setText(DateUtils.formatDate(date));
                // Without stockVisible, the stock is masked with "**" and the big unit. A masked
                // part for the small unit is added only when conversionRate is not 1.
                if (!UserSession.stockVisible) {
                    stockText = ValueHelper.newBuilder("**").append(productInfo.bigUnit).toString();
                    if (productInfo.conversionRate.intValue() != 1) {
                        stockText = ValueHelper.newBuilderPair(stockText, "**").append(productInfo.smallUnit).toString();
                    }
                    stockInfoText.setText(stockText);
                } else {
                    int stockVal = SalesQueries.getStockBalance(productInfo.productId, UserSession.companyId, date);
                    // A stock value of 0 shows a fixed text instead of calling showStock.
                    if (stockVal != 0) {
                        showStock(productInfo, stockVal);
                    } else {
                        stockInfoText.setText("无库存");
                    }
                }
            } else {
                stockTitleText.setVisibility(View.GONE);
                if (!UserSession.stockVisible) {
                    stockText = ValueHelper.newBuilder("**").append(productInfo.bigUnit).toString();
                    if (productInfo.conversionRate.intValue() != 1) {
                        stockText = ValueHelper.newBuilderPair(stockText, "**").append(productInfo.smallUnit).toString();
                    }
                    stockInfoText.setText(stockText);
                } else {
                    int stockVal = SalesQueries.getStockOnHand(productInfo.productId, UserSession.companyId);
                    if (stockVal != 0) {
                        showStock(productInfo, stockVal);
                    } else {
                        stockInfoText.setText("无库存");
                    }
                }
            }
            // A "dyyscrq" date equal to DateUtils.defaultDate() counts as unset and shows as
            // empty.
            Date date = templateRecord.getDate(templateRecord.table.getFieldIndex("dyyscrq"));
            if (date.compareTo(DateUtils.defaultDate()) != 0) {
                produceDateEdit.setText(DateUtils.formatDate(date));
            } else {
                produceDateEdit.setText("");
            }
            remarkEdit.setText("");
            // Quantities and total start at zero and the views are refreshed before any row values
            // are copied in.
            ddwQuantity = zdwQuantity = xdwQuantity = totalAmount = BigDecimal.ZERO;
            refreshQuantityViews();
        }
        // The row's stored price level and price override the ones built by buildPriceInfo before
        // they are applied and labelled.
        priceInfo.priceType = masterRow.getInt(masterRow.table.getFieldIndex("jgjb"));
        priceInfo.priceValue = masterRow.getDecimal(masterRow.table.getFieldIndex("price"), -1);
        applyPriceInfo(priceInfo);
        showPriceLabel(priceInfo);
        int dslIdx = masterRow.table.getFieldIndex("dsl");
        BigDecimal dsl = masterRow.getDecimal(dslIdx, -1);
        int zslIdx = masterRow.table.getFieldIndex("zsl");
        BigDecimal zsl = masterRow.getDecimal(zslIdx, -1);
        int xslIdx = masterRow.table.getFieldIndex("xsl");
        BigDecimal xsl = masterRow.getDecimal(xslIdx, -1);
        // allZero is true only when all three quantities are zero; only then does neither branch
        // below copy the row.
        boolean allZero = (dsl.compareTo(BigDecimal.ZERO) == 0) && (zsl.compareTo(BigDecimal.ZERO) == 0) && (xsl.compareTo(BigDecimal.ZERO) == 0);
        // Sale type 1202 sends the row's quantities to the gift edits and makes the row
        // giftRecord; any other type fills the main edits, the amount and mainRecord.
        if (saleType.id == 1202) {
            if (!allZero) {
                zpDdwEdit.setText(ConvertUtils.formatDecimal(dsl));
                zpZdwEdit.setText(ConvertUtils.formatDecimal(zsl));
                zpXdwEdit.setText(ConvertUtils.formatDecimal(xsl));
                // Focus goes to the first nonzero unit, in the order big, middle, small. For
                // example, dsl 0 and zsl 5 focus the middle gift edit with its text selected.
                if (dsl.compareTo(BigDecimal.ZERO) != 0) {
                    zpDdwEdit.requestFocus();
                    zpDdwEdit.selectAll();
                } else if (zsl.compareTo(BigDecimal.ZERO) != 0) {
                    zpZdwEdit.requestFocus();
                    zpZdwEdit.selectAll();
                } else if (xsl.compareTo(BigDecimal.ZERO) != 0) {
                    zpXdwEdit.requestFocus();
                    zpXdwEdit.selectAll();
                }
                giftRecord = masterRow;
                // RowIndex in the row's extras is incremented by one, for example 3 becomes 4. The
                // sale type code and the company id are also stored as extras.
                Integer rowIndex = ValueHelper.addBoxed((Integer) masterRow.getExtra("RowIndex"), 1);
                masterRow.extras.put("RowIndex", rowIndex);
                giftRecord.extras.put("type", saleTypeCode);
                giftRecord.extras.put("ckid", UserSession.companyId.toString());
            }
        } else if (!allZero) {
            // Main quantities are copied in, and focus goes to the first nonzero unit in the same
            // big, middle, small order as for gifts.
            ddwEdit.setText(ConvertUtils.formatDecimal(dsl));
            zdwEdit.setText(ConvertUtils.formatDecimal(zsl));
            xdwEdit.setText(ConvertUtils.formatDecimal(xsl));
            if (dsl.compareTo(BigDecimal.ZERO) != 0) {
                ddwEdit.requestFocus();
                ddwEdit.selectAll();
            } else if (zsl.compareTo(BigDecimal.ZERO) != 0) {
                zdwEdit.requestFocus();
                zdwEdit.selectAll();
            } else if (xsl.compareTo(BigDecimal.ZERO) != 0) {
                xdwEdit.requestFocus();
                xdwEdit.selectAll();
            }
            int idx = masterRow.table.getFieldIndex("amount");
            BigDecimal amount = masterRow.getDecimal(idx, -1);
            amountEdit.setText(ConvertUtils.formatDecimal(amount));
            mainRecord = masterRow;
            Integer rowIndex = ValueHelper.addBoxed((Integer) masterRow.getExtra("RowIndex"), 1);
            masterRow.extras.put("RowIndex", rowIndex);
            mainRecord.extras.put("type", saleTypeCode);
            mainRecord.extras.put("ckid", UserSession.companyId.toString());
        }
        // A "dyyscrq" field equal to "2000-01-01" is shown as empty; otherwise the stored string
        // is shown. Since the watcher is attached, this text is also written back into the
        // assigned record.
        String dyyscrq = "";
        if (!ValueHelper.fieldEquals(masterRow.table, "dyyscrq", masterRow, "2000-01-01")) {
            dyyscrq = masterRow.getString(masterRow.table.getFieldIndex("dyyscrq"));
        }
        produceDateEdit.setText(dyyscrq);
        // The remark is written back into the assigned record the same way, through the watcher on
        // remarkEdit.
        remarkEdit.setText(masterRow.getString(masterRow.table.getFieldIndex("bz")));
        refreshQuantityViews();
        amountEdit.setDigits(2);
        EditText[] targets = new EditText[]{
                ddwEdit, zdwEdit, xdwEdit, ddjEdit, zdjEdit, xdjEdit, amountEdit,
                zpDdwEdit, zpZdwEdit, zpXdwEdit
        };
        // The same ten numeric edits that use the delayed listener are handed to the activity for
        // focus handling.
        activity.attachFocusListeners(targets);
        // hideAnim turns a view from 0 to 180 degrees around its centre in 100 ms, and showAnim
        // turns it back. fillAfter keeps the end angle after each animation.
        hideAnim = new RotateAnimation(0, 180, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        hideAnim.setDuration(100);
        hideAnim.setFillAfter(true);
        showAnim = new RotateAnimation(180, 0, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        showAnim.setDuration(100);
        showAnim.setFillAfter(true);
        // The listener runs after layout, when the widths of the header row and related views are
        // known.
        zdwHeaderRow.getViewTreeObserver().addOnGlobalLayoutListener(new SwapLayoutWidthListener(this));
        // Gift quantities stay read-only without permission 1202
        if (permissions.findRow("id", "1202") == null) {
            zpDdwEdit.setEnabled(false);
            zpZdwEdit.setEnabled(false);
            zpXdwEdit.setEnabled(false);
        }
    }

    /**
     * Swaps in binder while super.onCreate runs, so this fragment is registered on its own
     * notifier, then restores the previous notifier. loadSaleType(1201) gives a default sale type
     * before any view exists.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        OnViewChangedNotifier prev = OnViewChangedNotifier.replaceNotifier(binder);
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        loadSaleType(1201);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(prev);
    }

    public SaleItemFragment() {
        new HashMap<>();
    }

    @Override
    public <T extends View> T internalFindViewById(int id) {
        return rootView == null ? null : rootView.findViewById(id);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The superclass's view is used if it supplies one. Otherwise the layout is inflated
        // without attaching, since the fragment manager adds the view to the container.
        rootView = super.onCreateView(inflater, container, savedInstanceState);
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_zcxs, container, false);
        }
        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        rootView = null;
        ddwHeaderRow = null;
        ddwTitle = null;
        xdwTitle = null;
        ddwEdit = null;
        ddjEdit = null;
        ddwInfoBtn = null;
        ddwAddBtn = null;
        zdwRow = null;
        ddwLabel = null;
        xdwLabel = null;
        zdwEdit = null;
        zdjEdit = null;
        xdwSubBtn = null;
        zdwAddBtn = null;
        zdwLabel = null;
        xdwLabelAlt = null;
        xdwEdit = null;
        xdjEdit = null;
        ddwSubBtn = null;
        xdwAddBtn = null;
        ddwRow = null;
        productNameText = null;
        ddwArrowIcon = null;
        amountEdit = null;
        xdwRow = null;
        priceLabel = null;
        stockRow = null;
        stockTitleText = null;
        stockInfoText = null;
        produceDateEdit = null;
        remarkEdit = null;
        summaryView = null;
        zpRow = null;
        zpDdwEdit = null;
        zpDdwUnitText = null;
        zpDdwSubBtn = null;
        zpDdwAddBtn = null;
        zpZdwRow = null;
        zpZdwEdit = null;
        zpZdwLabel = null;
        zpZdwSubBtn = null;
        zpZdwAddBtn = null;
        zpXdwRow = null;
        zpXdwEdit = null;
        zpXdwLabel = null;
        zpArrowIcon = null;
        zpXdwSubBtn = null;
        zpXdwAddBtn = null;
        stockPanel = null;
        deleteText = null;
        detailPanel = null;
        secondarySummaryView = null;
        totalAmountText = null;
        zdwHeaderRow = null;
        zpErrorText = null;
        ddwErrorText = null;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        binder.notifyViewChanged(this);
    }
}
