/*
 * Delayed text-change handler for DeliveryOrderFragment's search box: non-empty text becomes the
 * fragment's searchKey, after which onPreLoad runs and the content panel is hidden.
 */
package app.checkout.on;

import android.text.Editable;

import androidx.appcompat.widget.AppCompatEditText;

import com.ixrilor.android.control.EditTextDelayOnChanged;

/**
 * 输入变化监听器
 * 处理搜索输入框文本变化事件的委托类
 */
public class InputChangedListener implements EditTextDelayOnChanged.OnTextChangedDelayListener {
    
    
    public final DeliveryOrderFragment fragment;

    public InputChangedListener(DeliveryOrderFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onDelayedTextChanged(AppCompatEditText view, Editable s) {
        if (fragment.clearIcon == null) {
            return;
        }
        
        // Empty text is ignored, so clearing the box keeps the previous searchKey and does not
        // reload.
        if (s.toString().length() > 0) {
            fragment.searchKey = s.toString();
            fragment.onPreLoad();
            fragment.hideContentPanel();
        }
    }
}
