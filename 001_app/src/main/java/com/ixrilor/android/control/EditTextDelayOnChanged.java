package com.ixrilor.android.control;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextWatcher;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatEditText;

/**
 * 输入框：文字改变后等待 delayMillis 毫秒，期间没有新的输入才回调 delayListener。
 * 用于边输入边搜索，避免每敲一个字都查询一次。
 */
public class EditTextDelayOnChanged extends AppCompatEditText {

    /** 文字停止改变后回调 */
    public interface OnTextChangedDelayListener {
        void onDelayedTextChanged(AppCompatEditText editText, Editable s);
    }

    public int delayMillis = 500;
    public OnTextChangedDelayListener delayListener;

    /**
     * Main looper, so the listener always runs on the UI thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable notifyTask = new Runnable() {
        @Override
        public void run() {
            if (delayListener != null) {
                // Reads the text when the timer fires, not as it was at the change.
                delayListener.onDelayedTextChanged(EditTextDelayOnChanged.this, getText());
            }
        }
    };

    public EditTextDelayOnChanged(Context context) {
        super(context);
        init();
    }

    public EditTextDelayOnChanged(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public EditTextDelayOnChanged(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    public void setOnTextChangedDelayListener(OnTextChangedDelayListener listener) {
        this.delayListener = listener;
    }

    /** 选中文字时的底色 */
    public void setCustomHighlightColor(int color) {
        setHighlightColor(color);
    }

    /** 小数部分最多 digits 位 */
    public void setDigits(final int digits) {
        // This replaces every existing input filter, including any maxLength set in the layout.
        setFilters(new InputFilter[]{new InputFilter() {
            @Override
            public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
                // Rebuilds the text as it would be after the edit. For example, dest "1.2" with
                // "3" inserted at 3 gives "1.23".
                String result = dest.subSequence(0, dstart).toString() + source.subSequence(start, end)
                        + dest.subSequence(dend, dest.length());
                int dot = result.indexOf('.');
                if (dot >= 0 && result.length() - dot - 1 > digits) {
                    // An empty string rejects the whole edit and null accepts it unchanged. With
                    // digits 2, "1.234" is rejected.
                    return "";
                }
                return null;
            }
        }});
    }

    private void init() {
        addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Each change cancels the pending callback, so quick typing of "abc" gives one
                // callback, with "abc".
                handler.removeCallbacks(notifyTask);
                // A negative delay is clamped to 0. The callback is still posted, so it runs after
                // the current edit completes.
                handler.postDelayed(notifyTask, Math.max(0, delayMillis));
            }
        });
    }
}
