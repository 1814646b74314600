/*
 * Shows one sale detail Row with three quantity inputs: main unit, secondary unit and smallest
 * unit. It converts between them with the row's ratios and writes the quantities, amount and unit
 * choice back into the Row. create binds a new or recycled view to a row. It resets the holder's
 * state, loads any promotion, splits the stored total into the three units and sets labels, prices
 * and which inputs are enabled. Button clicks and focus changes then go through recalculate.
 * recalculate reads the inputs, picks saleType, computes the total count and amount, updates the
 * Row and notifies the listener.
 */
package app.ui.list;

import android.app.Activity;
import android.content.Context;
import android.text.InputType;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.util.AttributeSet;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.ixrilor.fenxiao.R;

import app.checkout.on.DeliveryOrderFragment;
import app.config.AppConfig;
import app.config.PromotionItem;
import app.config.SaleType2;
import app.config.UserSession;
import app.data.Row;
import app.main.MainActivity;
import app.sales.query.SalesQueries;
import app.util.bind.ValueHelper;
import app.util2.DateUtils;
import app.util2.GuidHelper;
import app.util2.NumberUtils;
import app.util2.UiHelper;
import app.util2.UiUtils;
import java.math.BigDecimal;
import java.util.UUID;

public class SalesItemView extends LinearLayout {
    public TextView indexView;
    public TextView promoTagView;
    public TextView subtotalView;
    public TextView priceLevelView;
    public TextView unitPriceView;
    public TextView priceView;
    public TextView amountView;
    public TextView tv_beizhu;
    public LinearLayout specRow;
    public LinearLayout secondaryRow;
    public LinearLayout thirdRow;
    public TextView unitLabel1;
    public TextView unitLabel2;
    public TextView unitLabel3;
    public EditText qty1Input;
    public EditText qty2Input;
    public EditText qty3Input;
    public Activity activity;
    /**
     * Receives the bound row at the end of every recalculate that gets past the overflow check.
     */
    public DataChangeListener listener;
    public boolean editable = false;
    /**
     * Set from create's isEnabled argument. When true, the quantity buttons refuse with a toast
     * and updateEditableState disables all three inputs.
     */
    public boolean locked = false;
    public double qty1 = 0;
    public double qty2 = 0;
    public int qty3 = 0;
    /**
     * 0 leaves all three inputs enabled; 1, 2 or 3 enables only the main, secondary or
     * smallest-unit input. It is stored in the row's xsdwlx field.
     */
    public int saleType = 0;
    public int mainRatio = 0;// 主单位换算比例
    public int subRatio = 0;// 子单位换算比例
    /**
     * 1202 marks a gift row, which blocks button edits on promotion rows and disables their
     * inputs. Codes above 1202 prefix the product name with a system remark.
     */
    public int saleTypeCode = 1201;//销售类型
    //数量变化前的值
    public double savedQty1 = 0, savedQty2 = 0;
    public int savedQty3 = 0;
    /**
     * Price per smallest unit. For a single-item promotion row it is replaced by the promotion's
     * price per group.
     */
    public BigDecimal unitPrice = BigDecimal.ZERO;
    /**
     * The row's total count in smallest units, or in groups for a single-item promotion. create
     * splits it into the three inputs.
     */
    public int totalQty = 0;
    public Row data = null;
    public PromotionItem promotion = null;
    /**
     * -1 when the row has no promotion. Otherwise it is the promotion's saleType: 0 is a
     * single-item promotion counted in groups, 1 is a bundle.
     */
    public int promotionType = -1;

    public SalesItemView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Checks run in a fixed order: edit permission, then gift promotion rows (which return
     * silently), then the locked state. For a disabled input, the button only shows a hint, and
     * only on editable rows without a promotion.
     */
    public void onButtonClick(View view) {
        Row permission = DeliveryOrderFragment.getSettingRecord(0);// 编辑明细的权限
        if (!(permission == null || permission.getBoolean("Field4"))) {
            UiUtils.showNoPermission("您没有编辑明细的权限！", activity);
            return;
        }
        if (promotion != null) {
            if (saleTypeCode == 1202) return;
        }
        if (locked) {
            UiUtils.showToast("当前单据已冻结库存，不允许修改数量！");
            return;
        }
        if (view.getId() == R.id.btn_add1) {
            if (!qty1Input.isEnabled()) {
                if (promotion == null) {
                    if (editable)
                        UiUtils.showToastRes(activity, R.string.msg_ddw);
                }
                return;
            }
            // One step on the main unit keeps any fraction: 2.5 becomes 3.5 and is shown as "3.5",
            // while 3.0 shows as "3".
            qty1 += 1;
            qty1Input.setText(formatQuantity(qty1));
        } else if (view.getId() == R.id.btn_subtract1) {
            if (!qty1Input.isEnabled()) {
                if (promotion == null) {
                    if (editable)
                        UiUtils.showToastRes(activity, R.string.msg_ddw);
                }
                return;
            }
            // Subtracting stops at zero, and formatQuantity turns zero into an empty field.
            qty1 -= 1;
            if (qty1 < 0) qty1 = 0;
            qty1Input.setText(formatQuantity(qty1));
        } else if (view.getId() == R.id.btn_add2) {
            if (!qty2Input.isEnabled()) {
                if (promotion == null) {
                    if (editable)
                        UiUtils.showToastRes(activity, R.string.msg_ddw);
                }
                return;
            }
            qty2 += 1;
            qty2Input.setText(formatQuantity(qty2));
        } else if (view.getId() == R.id.btn_subtract2) {
            if (!qty2Input.isEnabled()) {
                if (promotion == null) {
                    if (editable)
                        UiUtils.showToastRes(activity, R.string.msg_ddw);
                }
                return;
            }
            qty2 -= 1;
            if (qty2 < 0) qty2 = 0;
            qty2Input.setText(formatQuantity(qty2));
        } else if (view.getId() == R.id.btn_add3) {
            if (!qty3Input.isEnabled()) {
                if (promotion == null) {
                    if (editable)
                        UiUtils.showToastRes(activity, R.string.msg_ddw);
                }
                return;
            }
            qty3 += 1;
            // The smallest-unit count is a whole number, and zero shows as an empty field.
            qty3Input.setText(qty3 > 0 ? ValueHelper.appendIntReturn(new StringBuilder(), qty3, "") : "");
        } else if (view.getId() == R.id.btn_subtract3) {
            if (!qty3Input.isEnabled()) {
                if (promotion == null) {
                    if (editable)
                        UiUtils.showToastRes(activity, R.string.msg_ddw);
                }
                return;
            }
            qty3 -= 1;
            if (qty3 < 0) qty3 = 0;
            qty3Input.setText(qty3 > 0 ? ValueHelper.appendIntReturn(new StringBuilder(), qty3, "") : "");
        }
        // recalculate reads the quantities back from the inputs, so the setText calls above are
        // what it sees.
        recalculate();
    }

    /**
     * Only a view that now has focus triggers a recalculation; losing focus does nothing here.
     */
    public void onFocusChanged(TextView view) {
        if (view.hasFocus()) {
            recalculate();
        }
    }

    /**
     * 重新计算合计等信息，并显示到指定控件
     */
    public void recalculate() {
        // create nulls data while it binds and sets it last, so setText calls made during binding
        // never reach this method's body.
        if (data == null)
            return;
        // 从EditView中获取销售数量
        qty1 = ValueHelper.parseEditDouble(qty1Input);
        qty2 = ValueHelper.parseEditDouble(qty2Input);
        qty3 = ValueHelper.parseEditIntValue(qty3Input);
        // 切换销售方式
        int newMethod = 0;
        if (editable && promotion == null) {
            if (qty1 > 0) {
                newMethod = 1;
            } else if (qty2 > 0) {
                newMethod = 2;
            } else if (qty3 > 0) {
                newMethod = 3;
            }
        }
        saleType = newMethod;
        updateEditableState();
        // 计算件数（不要用适配器中的属性）
        double xsslNum = qty2 * subRatio + qty1 * mainRatio + qty3;
        // 防止溢出
        if (xsslNum > Integer.MAX_VALUE) {
            UiUtils.showMessage(activity, "输入数量过大，请重新输入！");
            qty1Input.setText(formatQuantity(savedQty1));
            qty2Input.setText(formatQuantity(savedQty2));
            qty3Input.setText(formatQuantity(savedQty3));
            return;
        }
        BigDecimal subTotal = BigDecimal.ZERO;
        if (promotion != null) {
            // For a single-item promotion, the smallest-unit input counts groups. For example, 3
            // groups of a 4-item promotion at 10 give a total count of 12 and an amount of 30.00.
            if (promotionType == 0) {
                data.setInt("promotionGroup", qty3);
                BigDecimal unitPrice = promotion.unitPrice;
                xsslNum = qty3 * promotion.quantity.intValue();
                subTotal = NumberUtils.scaleDouble(qty3 * unitPrice.doubleValue(), 2);
            } else if (promotionType == 1) {
                data.setInt("PromotionGroup", 0);
                subTotal = NumberUtils.scaleDouble(xsslNum * unitPrice.doubleValue(), 2);
            }
            // 处理销售单位比例
            int mainRatioValue = data.getInt(data.table.getFieldIndex("zlhsbl"));
            int subRatioValue = data.getInt(data.table.getFieldIndex("zjhsbl"));
            int mainUnit = (int) xsslNum / mainRatioValue;// 主单位
            int subUnit = 0;// 二级单位
            if (subRatioValue > 0) {
                subUnit = ValueHelper.differenceQuotient(mainUnit, mainRatioValue, (int) xsslNum, subRatioValue);
            }
            int thirdUnit = (int) xsslNum - mainUnit * mainRatioValue - subUnit * subRatioValue;// 销售单位
            // 主单位比例为1时全部按最小单位计
            if (mainRatioValue == 1) {
                subUnit = 0;
                thirdUnit = (int) xsslNum;
                mainUnit = 0;
            }
            data.values[data.table.getFieldIndex("DSL")] = String.valueOf(mainUnit);
            data.values[data.table.getFieldIndex("ZSL")] = String.valueOf(subUnit);
            data.values[data.table.getFieldIndex("XSL")] = String.valueOf(thirdUnit);
        } else {
            // Without a promotion, the entered quantities are stored as typed, and the amount is
            // the total count times the price per smallest unit.
            subTotal = NumberUtils.scaleDouble(xsslNum * unitPrice.doubleValue(), 2);
            data.setDouble("DSL", qty1);
            data.setDouble("ZSL", qty2);
            data.setInt("XSL", qty3);
        }
        // The amount and total count are written for every kind of row. The listener is called
        // last, after every field has been updated.
        data.setDecimal("je", subTotal);
        data.setDouble("fhsl", xsslNum);
        amountView.setText(subTotal.setScale(2, BigDecimal.ROUND_HALF_UP).toPlainString());
        data.setInt("xsdwlx", saleType);
        if (listener != null) {
            listener.onDataChanged(data);
        }
    }

    /**
     * Rules apply in order: the base rule from saleType, then the bundle override, then the lock.
     * Because the lock comes last, it always disables all three inputs.
     */
    public final void updateEditableState() {
        qty1Input.setEnabled(saleType == 1 || saleType == 0);
        qty2Input.setEnabled(saleType == 2 || saleType == 0);
        qty3Input.setEnabled(saleType == 3 || saleType == 0);
        if (promotion != null) {
            // In a bundle with an ordered quantity and a main ratio other than 1, only the
            // main-unit input is open; otherwise only the smallest-unit input is.
            if (promotion.saleType == 1) {
                if (promotion.orderedQuantity.intValue() > 0 && mainRatio != 1) {
                    qty1Input.setEnabled(true);
                    qty2Input.setEnabled(false);
                    qty3Input.setEnabled(false);
                } else {
                    qty1Input.setEnabled(false);
                    qty2Input.setEnabled(false);
                    qty3Input.setEnabled(true);
                }
            }
        }
        if (locked) {
            qty1Input.setEnabled(false);
            qty2Input.setEnabled(false);
            qty3Input.setEnabled(false);
        }
    }

    /**
     * Level 7 gets a fixed label with blue styling. Positive levels take their name from
     * AppConfig, and zero or below shows the standard-price label.
     */
    private void setProductPriceLevel(int priceLevel) {
        if (priceLevel == 7) {
            priceLevelView.setText("变价");
            priceLevelView.setTextColor(ContextCompat.getColor(activity, R.color.pd_ping));
            priceLevelView.setBackgroundResource(R.drawable.text_border_blue);
        } else if (priceLevel > 0) {
            priceLevelView.setText(AppConfig.getPrinterName(priceLevel));
            priceLevelView.setTextColor(ContextCompat.getColor(activity, R.color.orange_main));
            priceLevelView.setBackgroundResource(R.drawable.textview_border);
        } else {
            priceLevelView.setText("标准价");
        }
    }

    /**
     * Zero or negative gives an empty string. Whole values drop the decimal part, so 3.0 becomes
     * "3", and other values keep it, so 2.5 stays "2.5".
     */
    public final String formatQuantity(double qty) {
        if (qty <= 0)
            return "";
        double modd = qty % 1;
        if (modd == 0) {
            return String.format("%1$d", (int) qty);
        } else {
            return String.valueOf(qty);
        }
    }

    /**
     * 根据数据创建列表项
     *
     * @param index 当前item在list中的索引
     */
    public static SalesItemView create(Context context, View convertView, Row row, int index, boolean isEnabled, boolean isEditable, DataChangeListener listener) {
        SalesItemView holder;
        // The rows recycle so we need to reset the view and make sure we have what we expect.
        if (convertView == null) {
            // onFinishInflate is called directly on a view built in code, before the inputs are
            // used below.
            OrderDetailEditView built = new OrderDetailEditView(context, null, R.attr.list_item_upload_data);
            holder = built;
            built.onFinishInflate();
        } else {
            holder = (SalesItemView) convertView;
        }
        // The context must be a MainActivity, or this cast throws.
        MainActivity ma = (MainActivity) context;
        ma.attachInputField(holder.qty1Input);
        ma.attachInputField(holder.qty2Input);
        ma.attachInputField(holder.qty3Input);
        ma.setFocusListeners(new EditText[]{holder.qty1Input, holder.qty2Input, holder.qty3Input});
        holder.editable = isEditable;
        holder.locked = isEnabled;
        holder.activity = (Activity) context;
        holder.listener = listener;

        // Every field is reset, and data is nulled so that recalculate does nothing until the row
        // is assigned at the end.
        holder.data = null;
        holder.qty1 = 0;
        holder.qty2 = 0;
        holder.qty3 = 0;
        holder.saleType = 0;
        holder.mainRatio = 0;
        holder.subRatio = 0;
        holder.saleTypeCode = 1201;
        holder.savedQty1 = 0;
        holder.savedQty2 = 0;
        holder.savedQty3 = 0;
        holder.unitPrice = BigDecimal.ZERO;
        holder.promotion = null;
        holder.totalQty = 0;
        holder.promotionType = -1;

        if (row != null) {
            String majorUnitName = row.getString(row.table.getFieldIndex("ddwmc"));
            String minorUnitName = row.getString(row.table.getFieldIndex("zdwmc"));
            String specialUnitName = row.getString(row.table.getFieldIndex("xdwmc"));
            holder.mainRatio = row.getInt(row.table.getFieldIndex("zlhsbl"));
            holder.subRatio = row.getInt(row.table.getFieldIndex("zjhsbl"));
            holder.saleTypeCode = row.getInt(row.table.getFieldIndex("xslx"));
            holder.totalQty = row.getInt(row.table.getFieldIndex("FHSL"));
            holder.unitPrice = row.getDecimal(row.table.getFieldIndex("dj"), -1);
            String productName = row.getString(row.table.getFieldIndex("cpmc"));
            // A promotion is loaded only when the id is not the empty GUID. If loading fails, the
            // row is treated as having no promotion.
            UUID promoId = row.getUuid(row.table.getFieldIndex("cxid"));
            // 计算当前行的促销类型
            if (promoId.compareTo(GuidHelper.emptyGuid()) != 0) {// 促销
                holder.promotion = new PromotionItem();
                boolean loadSuccess = holder.promotion.loadMainItem(promoId);
                if (!loadSuccess) {
                    holder.promotion = null;
                } else {
                    holder.promotionType = holder.promotion.saleType;
                }
            }
            // The gift code is checked first, so a gift row shows the gift tag whatever its
            // promotion type.
            if (holder.saleTypeCode == 1202) {//赠品
                holder.promoTagView.setText("赠");
                holder.promoTagView.setBackgroundResource(R.color.zengpin);
                holder.promoTagView.setVisibility(View.VISIBLE);
            } else if (holder.promotionType == 0) {//普促
                holder.promoTagView.setText("普");
                holder.promoTagView.setBackgroundResource(R.color.pucu);
                holder.promoTagView.setVisibility(View.VISIBLE);
            } else if (holder.promotionType == 1) {//捆绑促
                holder.promoTagView.setText("组");
                holder.promoTagView.setBackgroundResource(R.color.zucu);
                holder.promoTagView.setVisibility(View.VISIBLE);
            } else {
                holder.promoTagView.setVisibility(View.GONE);
            }
            // Promotion rows accept only whole numbers; other rows also accept decimals in the
            // main and secondary inputs.
            if (holder.promotion != null) {
                holder.qty1Input.setInputType(InputType.TYPE_CLASS_NUMBER);
                holder.qty2Input.setInputType(InputType.TYPE_CLASS_NUMBER);
                if (holder.saleTypeCode != SaleType2.ZP.code) {
                    // A single-item promotion is shown in groups, with ratios 1 and 0 and the
                    // promotion's name and price. For example, a fhsl of 12 with a 4-item
                    // promotion gives totalQty 3.
                    if (holder.promotion.saleType == 0) {
                        holder.mainRatio = 1;
                        holder.subRatio = 0;
                        holder.totalQty = row.getInt(row.table.getFieldIndex("fhsl")) / holder.promotion.quantity.intValue();
                        holder.unitPrice = holder.promotion.unitPrice;
                        productName = holder.promotion.promotionName;
                        majorUnitName = "组";
                        specialUnitName = "组";
                        minorUnitName = "";
                    }
                }
            } else {
                holder.qty1Input.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
                holder.qty2Input.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
            }
            String label2 = "";
            // For codes above 1202, the system remark for the code is put in parentheses before
            // the product name.
            if (holder.saleTypeCode > 1202) {
                label2 = SalesQueries.getSystemRemark(holder.saleTypeCode);
            }
            if (!label2.isEmpty())
                productName = ValueHelper.concatFour("(", label2, ")", productName);
            holder.saleType = row.getInt(row.table.getFieldIndex("xsdwlx"));
            holder.indexView.setText(String.valueOf(index + 1));
            // When the main and smallest units have the same name, the unit row and the
            // per-main-unit price are hidden.
            if (majorUnitName.equals(specialUnitName)) {
                holder.specRow.setVisibility(View.GONE);
                holder.thirdRow.setVisibility(View.VISIBLE);
                holder.unitPriceView.setVisibility(View.GONE);
            } else {
                holder.specRow.setVisibility(View.VISIBLE);
                holder.thirdRow.setVisibility(View.VISIBLE);
                holder.unitPriceView.setVisibility(View.VISIBLE);
            }
            if (holder.promotion != null) {
                if (holder.saleType == SaleType2.ZP.code) {//赠品销售，数量不可编辑
                    holder.editable = false;
                }
            }

            double ddsl1 = 0;
            double ddsl2 = 0;
            int lq1 = row.getInt(row.table.getFieldIndex("xsl"));
            boolean isReload = false;
            boolean isPromotionGroup = holder.promotion != null && holder.promotionType == 1;
            boolean isPromotionSingle = holder.promotion != null && holder.promotionType == 0;
            // Editable rows and bundles reuse the row's stored dsl, zsl and xsl fields if any of
            // them is non-zero. Single-item promotions and gift rows always split totalQty afresh.
            boolean noPreCount = holder.editable || isPromotionGroup;//可编辑或捆绑促时
            if (noPreCount && !isPromotionSingle && holder.saleTypeCode != SaleType2.ZP.code) {
                ddsl1 = row.getDouble(row.table.getFieldIndex("dsl"), -1);
                ddsl2 = row.getDouble(row.table.getFieldIndex("zsl"), -1);
                lq1 = row.getInt(row.table.getFieldIndex("xsl"));
                isReload = ddsl1 + ddsl2 + lq1 != 0;
            }
            // The ints use integer division. For example, totalQty 33 with ratios 12 and 6 and a
            // secondary unit name gives 2 main (33/12), then 1 secondary ((33-24)/6), then 3
            // smallest (33-24-6).
            if (!isReload) {
                /* ROW信息的件数需要自动计算 */
                ddsl1 = holder.totalQty / holder.mainRatio;
                ddsl2 = 0;
                if (holder.subRatio > 0)
                    if (!minorUnitName.equals("")) {
                        ddsl2 = (holder.totalQty - (int) ddsl1 * holder.mainRatio) / holder.subRatio;
                    } else {
                        ddsl2 = 0;
                    }
                lq1 = (int) (holder.totalQty - ddsl1 * holder.mainRatio - ddsl2 * holder.subRatio);
                if (holder.promotion != null) {
                    // A bundle that already has sales puts its whole quantity in the smallest
                    // unit.
                    if (holder.promotion.saleType == 1 && holder.promotion.soldQuantity.compareTo(BigDecimal.ZERO) > 0) {//捆绑促销，已有销售量的，清空可编辑的件和箱
                        ddsl1 = 0;
                        ddsl2 = 0;
                        lq1 = holder.totalQty;
                    }
                }
            }
            if (holder.mainRatio == 1) {// 主单位比例为1时全部按最小单位计
                ddsl1 = 0;
                ddsl2 = 0;
                lq1 = holder.totalQty;
            }
            holder.qty1 = ddsl1;
            holder.qty2 = ddsl2;
            holder.qty3 = lq1;
            // 保存数量变化前的值
            holder.savedQty1 = holder.qty1;
            holder.savedQty2 = holder.qty2;
            holder.savedQty3 = holder.qty3;
            holder.qty1Input.setText(holder.formatQuantity(holder.qty1));
            holder.unitLabel1.setText(majorUnitName);
            holder.qty2Input.setText(holder.formatQuantity(holder.qty2));
            holder.unitLabel2.setText(minorUnitName);
            holder.qty3Input.setText(holder.qty3 == 0 ? "" : ValueHelper.appendIntReturn(new StringBuilder(), holder.qty3, ""));
            holder.unitLabel3.setText(specialUnitName);
            // 二级单位可见性
            holder.secondaryRow.setVisibility(holder.subRatio > 0 && !minorUnitName.equals("") ? View.VISIBLE : View.GONE);
            // Rows that cannot be edited start at 0. Editable rows without a promotion then take
            // their saleType from the first non-zero quantity, the same way recalculate does.
            if (!holder.editable) {
                holder.saleType = 0;
            }
            if (holder.saleType == 0 && holder.promotion == null && holder.editable) {
                // 根据实际数量进行输入框启用控制
                if (holder.qty1 > 0) {
                    holder.saleType = 1;
                } else if (holder.qty2 > 0) {
                    holder.saleType = 2;
                } else if (holder.qty3 > 0) {
                    holder.saleType = 3;
                }
            }
            holder.setProductPriceLevel(row.getInt(row.table.getFieldIndex("jgjb")));
            // Price per main unit. For example, 0.50 per smallest unit times a ratio of 12 shows
            // as 6.00.
            BigDecimal price3 = holder.unitPrice.multiply(BigDecimal.valueOf(holder.mainRatio));
            // 处理普促
            if (holder.promotionType == 0 && holder.saleTypeCode != SaleType2.ZP.code) {
                holder.unitPriceView.setVisibility(View.GONE);
                holder.priceView.setText(NumberUtils.scaleDecimal(holder.unitPrice, 2) + "/组");
            } else {
                holder.unitPriceView.setVisibility(View.VISIBLE);
                holder.unitPriceView.setText(NumberUtils.scaleDecimal(price3, 2) + "/" + majorUnitName);
                holder.priceView.setText(NumberUtils.scaleDecimal(holder.unitPrice, 2) + "/" + specialUnitName);
            }
            // Each later step here can only disable inputs: first gift promotion rows, then a
            // missing edit permission.
            holder.updateEditableState();
            if (holder.promotion != null) {
                if (holder.saleTypeCode == 1202) {//赠品销售，数量不可编辑
                    holder.qty1Input.setEnabled(false);
                    holder.qty2Input.setEnabled(false);
                    holder.qty3Input.setEnabled(false);
                }
            }
            Row permission = DeliveryOrderFragment.getSettingRecord(0);// 编辑明细的权限
            // When no setting record exists, editing is allowed, just as in onButtonClick.
            boolean permissionFlag = permission == null || permission.getBoolean("Field4");

            if (!permissionFlag) {
                holder.qty1Input.setEnabled(false);
                holder.qty2Input.setEnabled(false);
                holder.qty3Input.setEnabled(false);
            }

            // The subtitle is the product name followed by the ggxh field and the production date.
            // The date appears only while uploading or in an active session, and 2000-01-01 is
            // left out.
            StringBuilder minText = ValueHelper.newBuilder("  ");
            String specText = ValueHelper.appendFieldReturn(row.table, "ggxh", row, minText);
            String dateStr;
            if (!UserSession.isUploading && !UserSession.active) {
                dateStr = "";
            } else {
                dateStr = DateUtils.format2(row.getDate(row.table.getFieldIndex("scrq")), "yyyy-MM-dd");
            }
            String sText = ValueHelper.concatFour(productName, specText, "  ", "2000-01-01".equals(dateStr) ? "" : dateStr);
            SpannableString ss = new SpannableString(sText);
            // Everything after the product name is drawn grey and at 0.8 size.
            ss.setSpan(new ForegroundColorSpan(ContextCompat.getColor(holder.getContext(), R.color.text_gray)), productName.length(), sText.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            ss.setSpan(new RelativeSizeSpan(0.8f), productName.length(), sText.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            holder.subtotalView.setText(ss);
            // The amount comes from the row's je field; it is not recomputed during binding.
            holder.amountView.setText(ValueHelper.formatScaledPlain(row, row.table.getFieldIndex("je"), -1, 2, BigDecimal.ROUND_HALF_UP));
            // 备注
            String beizhu = row.getString(row.table.getFieldIndex("bz"));
            if (beizhu != null && !beizhu.equals("")) {
                ValueHelper.setViewConcat("备注：", beizhu, holder.tv_beizhu);
                holder.tv_beizhu.setVisibility(View.VISIBLE);
            } else {
                holder.tv_beizhu.setText("");
                holder.tv_beizhu.setVisibility(View.GONE);
            }
            // The row is assigned last so that recalculate stays inactive while the inputs are
            // filled in.
            holder.data = row;
        }
        holder.setBackgroundColor(context.getResources().getColor(R.color.white));
        return holder;
    }

    /**
     * Called by recalculate with the bound row after its quantities, amount and unit choice have
     * been written.
     */
    public interface DataChangeListener {
        void onDataChanged(Row row);
    }
}
