/*
 * Shows a target-versus-actual panel: a title, the two amounts, a percentage, the remaining
 * balance and a two-part bar. setData rounds both inputs through NumberUtils.scaleDouble, stores
 * them, and fills every text view. It then splits the bar by giving the filled and empty children
 * layout weights that add up to 1. The six-argument setData, bind and setDataWithDefaultFooter all
 * forward with an empty footer. The view fields must be assigned before any setData call, as
 * nothing here sets them.
 */
package app.ui.list;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.util2.NumberUtils;
import app.util2.StringUtils;

import java.text.DecimalFormat;
import java.util.Locale;

public class ProgressStatsView extends LinearLayout {

    public  double targetAmount;
    public double actualAmount;

    public TextView titleView;
    public TextView percentView;
    public TextView amountView;
    public TextView remainView;
    public TextView noteView;
    public TextView footerView;
    public LinearLayout progressTrack;
    public LinearLayout progressFilled;
    public LinearLayout progressEmpty;
    public TextView balanceView;

    public ProgressStatsView(Context context) {
        super(context);
        Color.parseColor("#434343");
    }

    public ProgressStatsView(Context context, AttributeSet attrs) {
        super(context, attrs);
        Color.parseColor("#434343");
    }

    public ProgressStatsView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        Color.parseColor("#434343");
    }

    public void setData(String title, double target, double actual,
                        int trackColor, int progressColor, String note, String footer) {
        // Both values go through scaleDouble at 3 places before being shown or compared, so the
        // percentage and balance use the adjusted numbers.
        actual = NumberUtils.scaleDouble(actual,3).doubleValue();
        target = NumberUtils.scaleDouble(target,3).doubleValue();

        titleView.setText(title);


        this.actualAmount = actual;
        this.targetAmount = target;
       
        // "#.##" shows at most two decimals and drops trailing zeros, so 12.5 shows as "12.5" and
        // 3.0 as "3".
        amountView.setText(new DecimalFormat("#.##").format (actual));
        remainView.setTextColor(progressColor);
        remainView.setText(new DecimalFormat("#.##").format (target));
        noteView.setText(note);
        // A non-null background of either bar part must be a GradientDrawable, or the cast throws
        // ClassCastException.
        Drawable background = progressTrack.getBackground();
        if (background != null) {
            ((GradientDrawable) background).setColor(trackColor);
        }
        Drawable filledBackground = progressFilled.getBackground();
        if (filledBackground != null) {
            ((GradientDrawable) filledBackground).setColor(progressColor);
        }
        footerView.setText(footer);

        int percentageToDisplay;
        float filledRatio;
        float emptyRatio;
        // A zero or negative target counts as met: the percentage reads 100%, the bar is full and
        // the balance is blank.
        if (targetAmount <= 0) {
            percentageToDisplay = 100;
            filledRatio = percentageToDisplay / 100.0f;
            emptyRatio = 1.0f - filledRatio;
            percentView.setText("100%");
            balanceView.setText("");
        } else {
            // The cast truncates, so actual 45 with target 60 gives 75%, weights 0.75/0.25 and a
            // balance of 15.
            int calculatedPercentage = (int) ((actualAmount / targetAmount) * 100);
            percentView.setText(calculatedPercentage + "%");
            float displayRatio = calculatedPercentage / 100.0f;
            // Above 100% the bar is capped full while the text keeps the real figure; for example,
            // 90 of 60 shows 150%.
            filledRatio = displayRatio > 1.0f ? 1.0f : displayRatio;
            emptyRatio = 1.0f - filledRatio;
            double balance;
            // Over target, the balance reads "0" instead of a negative difference.
            if (calculatedPercentage > 100) {
                balanceView.setText("0");
            }
            else{
                balance = targetAmount - actualAmount;
                if (balance==0){
                    balanceView.setText("0");
                }
                else{
                    // Locale.CHINA keeps '.' as the decimal separator, and the text is then passed
                    // to trimTrailingZeros.
                    balanceView.setText(StringUtils.trimTrailingZeros(String.format(Locale.CHINA, "%.2f", balance)));
                }
            }

        }

        // A width of 0 with a weight lets the parent share the track between the two parts in the
        // ratio filledRatio to emptyRatio.
        LinearLayout.LayoutParams filledParams = new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT, filledRatio);
        progressFilled.setLayoutParams(filledParams);
        LinearLayout.LayoutParams emptyParams = new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT, emptyRatio);
        progressEmpty.setLayoutParams(emptyParams);
    }

    /** Colours the labels (title, note and footer); setTextColors colours the figures. */
    public ProgressStatsView setTitlesColor(int textColor) {
        titleView.setTextColor(textColor);
        noteView.setTextColor(textColor);
        footerView.setTextColor(textColor);
        return this;
    }

    /**
     * Colours the figures (amount, percent, balance) and returns this so calls can be chained with
     * setTitlesColor.
     */
    public ProgressStatsView setTextColors(int textColor) {
        amountView.setTextColor(textColor);
        percentView.setTextColor(textColor);
        balanceView.setTextColor(textColor);
        return this;
    }

    /**
     * Same as setData with an empty footer text.
     */
    public void setDataWithDefaultFooter(String title,double target, double actual,
                                         int trackColor, int progressColor, String note) {
        setData(title, target, actual, trackColor, progressColor, note, "");
    }
    /** Six-argument form (no footer) as OrderAllocateFragment calls it; same as setDataWithDefaultFooter. */
    public void setData(String title, double target, double actual,
                        int trackColor, int progressColor, String note) {
        setData(title, target, actual, trackColor, progressColor, note, "");
    }

    /** PendingSplitFragment's name for setDataWithDefaultFooter. */
    public void bind(String title, double target, double actual,
                     int trackColor, int progressColor, String note) {
        setData(title, target, actual, trackColor, progressColor, note, "");
    }

    /** Background colour of the whole stats panel (the screens pass white). */
    public void setPanelColor(int color) {
        setBackgroundColor(color);
    }

    /** OrderAllocateFragment's name for setPanelColor. */
    public void setTrackColor(int color) {
        setPanelColor(color);
    }
}
