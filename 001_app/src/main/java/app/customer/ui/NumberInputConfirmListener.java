/*
 * Dialog confirm handler that converts the entered text to an int with ConvertUtils. Only when the
 * result differs from the value the dialog was opened with does it save it as the print count in
 * AppConfig and show it in numberText.
 */
package app.customer.ui;

import android.content.DialogInterface;
import android.widget.EditText;

import app.util2.ConvertUtils;
import app.config.AppConfig;

public class NumberInputConfirmListener implements DialogInterface.OnClickListener
{

    public final PrintSettingsFragment owner;
    public final EditText input;
    public final int expectedValue;

    public NumberInputConfirmListener(PrintSettingsFragment owner, EditText input, int expectedValue)
    {
        this.owner = owner;
        this.input = input;
        this.expectedValue = expectedValue;
    }

    @Override
    public void onClick(final DialogInterface dialog, int which)
    {
        int value = ConvertUtils.toInt(input.getText());
        if (expectedValue != value)
        {
            AppConfig.setPrintNum("" + value);
            owner.numberText.setText("" + value);
        }
    }
}
