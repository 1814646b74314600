package com.ixrilor.android.control;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * 统计数量控件：一行显示 大/中/小 三个单位的数量（或金额），形如 “3箱 2盒 5个”。
 * 单位名设为空字符串的一组不显示。
 */
public class StatisticsQuantityView extends LinearLayout {

    /**
     * Children are added in this order, value then unit for each tier, so the row reads big,
     * middle, small.
     */
    public TextView bigQuantityText;
    public TextView bigUnitText;
    public TextView midQuantityText;
    public TextView middleUnitText;
    public TextView smallQuantityText;
    public TextView smallUnitText;

    // The same three value views under the names the screens use.
    public TextView bigQtyText, ddwText, largeText, bigText, bigValueView, bigLabelView, boxView, boxValueView,
            bigValue, primaryText, firstText, largeQuantityText, bigView, largeCountView;
    public TextView zdwText, middleQuantityText, midQtyText, midText, middleText, midValueView, secondView,
            pieceValueView, midValue, secondaryText, secondText, mediumQuantityText, smallView, smallLabelView,
            mediumCountView;
    public TextView xdwText, smallQtyText, smallText, smallValueView, caseView, returnValueView, smallValue,
            tertiaryText, thirdText, xView, xLabelView, smallCountView;

    public StatisticsQuantityView(Context context) {
        this(context, null);
    }

    public StatisticsQuantityView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        bigQuantityText = addText(context);
        bigUnitText = addText(context);
        midQuantityText = addText(context);
        middleUnitText = addText(context);
        smallQuantityText = addText(context);
        smallUnitText = addText(context);
        bigQtyText = ddwText = largeText = bigText = bigValueView = bigLabelView = boxView = boxValueView = bigValue
                = primaryText = firstText = largeQuantityText = bigView = largeCountView = bigQuantityText;
        zdwText = middleQuantityText = midQtyText = midText = middleText = midValueView = secondView = pieceValueView
                = midValue = secondaryText = secondText = mediumQuantityText = smallView = smallLabelView
                = mediumCountView = midQuantityText;
        xdwText = smallQtyText = smallText = smallValueView = caseView = returnValueView = smallValue = tertiaryText
                = thirdText = xView = xLabelView = smallCountView = smallQuantityText;
    }

    private TextView addText(Context context) {
        TextView text = new TextView(context);
        text.setSingleLine(true);
        addView(text, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        return text;
    }

    /**
     * Visibility depends only on the unit tags, never on the quantity text, so an empty quantity
     * still shows its unit.
     */
    public void setQuantities(String big, String middle, String small) {
        bigQuantityText.setText(big);
        midQuantityText.setText(middle);
        smallQuantityText.setText(small);
        updateVisibility();
    }

    public void setUnitNames(String big, String middle, String small) {
        bigUnitText.setText(big);
        middleUnitText.setText(middle);
        smallUnitText.setText(small);
        // showPair reads the tag, not the text. The tag stays null until a name is set, and a null
        // tag keeps the pair visible.
        bigUnitText.setTag(big);
        middleUnitText.setTag(middle);
        smallUnitText.setTag(small);
        updateVisibility();
    }

    /**
     * BigDecimal.valueOf goes through Double.toString, so 2.50 shows "2.5", 3.0 shows "3", 0.1
     * stays "0.1", and toPlainString prints 1.0E7 as "10000000". NaN or infinity throws
     * NumberFormatException.
     */
    public void setQuantities(double big, double middle, int small) {
        setQuantities(format(big), format(middle), String.valueOf(small));
    }

    private static String format(double value) {
        return java.math.BigDecimal.valueOf(value).stripTrailingZeros().toPlainString();
    }

    // Other names the screens use for setQuantities and setUnitNames.

    public void setQuantity(String big, String middle, String small) {
        setQuantities(big, middle, small);
    }

    public void setQuantity(double big, double middle, int small) {
        setQuantities(big, middle, small);
    }

    public void setValues(double big, double middle, int small) {
        setQuantities(big, middle, small);
    }

    public void setData(String big, String middle, String small) {
        setQuantities(big, middle, small);
    }

    public void setCounts(String big, String middle, String small) {
        setQuantities(big, middle, small);
    }

    public void showRange(String big, String middle, String small) {
        setQuantities(big, middle, small);
    }

    /**
     * With String arguments this overload sets unit names, while setValues(double, double, int)
     * sets quantities. Which one runs depends only on the argument types.
     */
    public void setValues(String big, String middle, String small) {
        setUnitNames(big, middle, small);
    }

    public void setUnits(String big, String middle, String small) {
        setUnitNames(big, middle, small);
    }

    public void setUnitLabels(String big, String middle, String small) {
        setUnitNames(big, middle, small);
    }

    public void setBigValue(String value) {
        bigQuantityText.setText(value);
        updateVisibility();
    }

    public void setMiddleValue(String value) {
        midQuantityText.setText(value);
        updateVisibility();
    }

    public void setSmallValue(String value) {
        smallQuantityText.setText(value);
        updateVisibility();
    }

    public void setBigUnitName(String name) {
        bigUnitText.setText(name);
        bigUnitText.setTag(name);
        updateVisibility();
    }

    public void setMiddleUnitName(String name) {
        middleUnitText.setText(name);
        middleUnitText.setTag(name);
        updateVisibility();
    }

    public void setSmallUnitName(String name) {
        smallUnitText.setText(name);
        smallUnitText.setTag(name);
        updateVisibility();
    }

    /**
     * Returns the displayed text, so after the double setters it is the formatted string, not the
     * original number.
     */
    public String getBigAmount() {
        return bigQuantityText.getText().toString();
    }

    public String getMiddleAmount() {
        return midQuantityText.getText().toString();
    }

    public String getSmallAmount() {
        return smallQuantityText.getText().toString();
    }

    /** 数值文字颜色（颜色资源） */
    public void setStatisticsQuantityColor(int colorRes) {
        // colorRes must be a color resource id, not a color value. An unknown id throws
        // Resources.NotFoundException.
        int color = getResources().getColor(colorRes);
        bigQuantityText.setTextColor(color);
        midQuantityText.setTextColor(color);
        smallQuantityText.setTextColor(color);
    }

    private void updateVisibility() {
        showPair(bigQuantityText, bigUnitText);
        showPair(midQuantityText, middleUnitText);
        showPair(smallQuantityText, smallUnitText);
    }

    private static void showPair(TextView value, TextView unit) {
        Object name = unit.getTag();
        // 单位名明确设为空：这一级单位不存在
        boolean visible = name == null || !TextUtils.isEmpty((String) name);
        int visibility = visible ? VISIBLE : GONE;
        value.setVisibility(visibility);
        unit.setVisibility(visibility);
    }
}
