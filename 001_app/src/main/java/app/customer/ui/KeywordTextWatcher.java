/*
 * Delayed text listener for CalendarQueryFragment. For non-empty text it sends a delayed query
 * under the owner's requestId and hides the calendar.
 */
package app.customer.ui;

import android.text.Editable;

import androidx.appcompat.widget.AppCompatEditText;

import com.ixrilor.android.control.EditTextDelayOnChanged;

/**
 * 搜索框文本改变tips提示
 */
public class KeywordTextWatcher implements EditTextDelayOnChanged.OnTextChangedDelayListener {
    public final CalendarQueryFragment owner;

    public KeywordTextWatcher(CalendarQueryFragment calendarQueryActivity) {
        this.owner = calendarQueryActivity;
    }

    /**
     * 搜索框文本改变tips提示
     */
    @Override
    public void onDelayedTextChanged(AppCompatEditText appCompatEditText, Editable editable) {
        // Nothing is sent while the owner's iconImage is null.
        if (this.owner.iconImage == null) {
            return;
        }
        // Empty text, such as after clearing the box, neither queries nor hides the calendar.
        if (editable.toString().length() > 0) {
            CalendarQueryFragment fragment = this.owner;
            fragment.sendDelayedQuery(fragment.requestId.toString(), editable.toString());
            this.owner.hideCalendar();
        }
    }
}
