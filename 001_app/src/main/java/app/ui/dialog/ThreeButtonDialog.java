/*
 * Alert dialog with a title, a message and up to three buttons whose taps report a number through
 * OnButtonClickListener: 0 for left, 1 for middle and 2 for right, with 2 also sent when the
 * dialog is cancelled. Callers set fields before showing. onCreate resolves each value from its
 * aliases, inflates the layout and configures the buttons, and onAttachedToWindow writes the title
 * and message. Every button tap dismisses the dialog after the callback.
 */
package app.ui.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.ixrilor.fenxiao.R;

/**
 * 自定义对话框：最多三个按钮，点击结果通过 OnButtonClickListener 回调。
 */
public class ThreeButtonDialog extends AlertDialog implements View.OnClickListener {

    //加载对话框界面布局中的几个控件对象
    public TextView titleView;
    public TextView contentView;
    public String titleText;
    public CharSequence contentText;
    public String leftText;
    public String rightText;
    public String middleText;
    /**
     * If left null, onCreate fills it from callback and then onButtonClick.
     */
    public ThreeButtonDialog.OnButtonClickListener listener;

    public interface OnButtonClickListener {
        void onButtonClick(int index);
    }

    /** 以 onHandleSelect 接收按钮序号（0 确定、1 中间、2 取消）的回调 */
    public interface SelectListener extends OnButtonClickListener {
        void onHandleSelect(int which);

        /**
         * Implementers supply only onHandleSelect, and every button or cancel event arrives there
         * with the same number.
         */
        @Override
        default void onButtonClick(int index) {
            onHandleSelect(index);
        }
    }

    /** titleText / contentText 的别名 */
    public String title, promptText;
    public CharSequence message, content;
    /** leftText（序号 0）、middleText（1）、rightText（2）的别名 */
    public String positiveText, confirmText, okText, firstButtonText, neutralText, otherText, secondButtonText,
            negativeText, cancelText, cancelButtonText;
    /** listener 的别名 */
    public OnButtonClickListener callback, onButtonClick;

    /**
     * Returns the earliest non-null argument in the order given, or null when all are null; for
     * example first(null, "OK", "Yes") gives "OK".
     */
    private static <T> T first(T... values) {
        for (T value : values) {
            if (value != null) {
                return value;
            }
        }
        return null;
    }


    public ThreeButtonDialog(Context context) {
        super(context, R.style.MyDialog);
    }

    //重写Dialog类的onCreate方法，加载三按钮布局
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Primary fields take precedence over their aliases, which are checked left to right.
        // Aliases are read only here, so changing them later has no effect.
        titleText = first(titleText, title, promptText);
        contentText = first(contentText, message, content);
        leftText = first(leftText, positiveText, confirmText, okText, firstButtonText);
        middleText = first(middleText, neutralText, otherText, secondButtonText);
        rightText = first(rightText, negativeText, cancelText, cancelButtonText);
        listener = first(listener, callback, onButtonClick);
        //加载对话框布局文件
        setContentView(R.layout.dialog_three_layout);
        titleView = (TextView) findViewById(R.id.tvTitle);
        contentView = (TextView) findViewById(R.id.tvContent);
        Button leftButton = (Button) findViewById(R.id.btn_dialog_left);
        Button rightButton = (Button) findViewById(R.id.btn_dialog_right);
        Button middleButton = (Button) findViewById(R.id.btn_dialog_middle);
        // Each button has three cases: non-empty text replaces the layout label, null hides the
        // button, and an empty string keeps it visible with the layout's own label.
        if (leftText != null && !leftText.isEmpty())
            leftButton.setText(leftText);
        else if (leftText == null)
            leftButton.setVisibility(View.GONE);
        if (rightText != null && !rightText.isEmpty())
            rightButton.setText(rightText);
        else if (rightText == null)
            rightButton.setVisibility(View.GONE);
        if (middleText != null && !middleText.isEmpty())
            middleButton.setText(middleText);
        else if (middleText == null)
            middleButton.setVisibility(View.GONE);
        // All three buttons share this handler, and onClick tells them apart by view ID.
        leftButton.setOnClickListener(this);
        rightButton.setOnClickListener(this);
        middleButton.setOnClickListener(this);
        // Cancelling, for instance by back press, reports 2, the same number as the right button.
        setOnCancelListener(new OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                if (listener != null)
                    listener.onButtonClick(2);
            }
        });
    }


    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (titleText != null) {
            titleView.setText(titleText);
        }
        if (contentText != null) {
            contentView.setText(contentText);
        }
    }

    @Override
    public void onClick(View v) {
        if (listener != null) {
            // A view ID other than the three buttons reports nothing but still dismisses.
            switch (v.getId()) {
                case R.id.btn_dialog_left:
                    listener.onButtonClick(0);
                    break;
                case R.id.btn_dialog_middle:
                    listener.onButtonClick(1);
                    break;
                case R.id.btn_dialog_right:
                    listener.onButtonClick(2);
            }
        }
        // Dismissal follows the callback, so the callback runs while the dialog is still showing,
        // and it happens even when no listener is set.
        dismiss();
    }

}
