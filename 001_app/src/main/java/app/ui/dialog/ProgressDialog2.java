/*
 * Loading dialog with a spinning ring drawable, an optional title and message, and a cancel button
 * shown only when a cancel listener is set. Text can be supplied before creation through titleText
 * and contentText or their aliases. onCreate resolves the aliases and builds the drawable, then
 * onStart and onAttachedToWindow push the text into the views and start the ring. Detaching clears
 * the message view and stops the ring.
 */
package app.ui.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixrilor.fenxiao.R;

public class ProgressDialog2 extends Dialog implements View.OnClickListener {

    //加载对话框界面布局中的几个控件对象
    public ImageView progressImage;
    public TextView titleView;
    public TextView contentView;
    public View splitView;
    public Button cancelButton;

    /**
     * Created in onCreate, so it stays null until the dialog is first created. It is started on
     * attach and stopped on detach.
     */
    public LoadingDrawable loadingDrawable;

    public String titleText;
    public String contentText;
    /**
     * A non-null value shows the split line and cancel button, and onClick calls it after
     * dismissing.
     */
    public DialogInterface.OnCancelListener cancelListener;
    /** titleText / contentText 的别名 */
    public String title, message;
    /** titleView 的别名 */
    public TextView textView, tvTitle, messageView;

    //重写Dialog类的onCreate方法，加载进度条布局
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //加载进度条布局文件
        setContentView(R.layout.progress_dialog_layout);
        // Neither an outside touch nor back press closes this dialog, so it stays up until dismiss
        // is called.
        setCanceledOnTouchOutside(false);
        setCancelable(false);
        progressImage = (ImageView) findViewById(R.id.igProgress);
        titleView = (TextView) findViewById(R.id.tvTitle);
        contentView = (TextView) findViewById(R.id.tvContent);
        splitView = findViewById(R.id.v_split);
        cancelButton = (Button) findViewById(R.id.btn_cancel);
        textView = tvTitle = messageView = titleView;
        // An explicit titleText or contentText wins over its alias. Aliases are read only here, so
        // setting them after creation has no effect.
        if (titleText == null) {
            titleText = title;
        }
        if (contentText == null) {
            contentText = message;
        }

        loadingDrawable = new LoadingDrawable(getContext(), progressImage);
        // The ring gets a one-colour palette, full opacity (alpha 255) and zero starting progress
        // before it is placed in the image view.
        int[] colors = {getContext().getResources().getColor(R.color.blue_main)};
        LoadingDrawable.Ring ring = loadingDrawable.ring;
        ring.colors = colors;
        ring.colorIndex = 0;
        ring.colorIndex = 0;
        loadingDrawable.ring.alpha = 255;
        loadingDrawable.setProgress(0);
        progressImage.setImageDrawable(loadingDrawable);
        if (cancelListener != null) {
            // Shows the cancel row only if a listener was set before creation. setOnCancelListener
            // handles a later assignment.
            if (splitView != null) {
                splitView.setVisibility(View.VISIBLE);
                cancelButton.setVisibility(View.VISIBLE);
            }
        }
        // The cancel button's clicks go to a DialogDismissListener wrapping this dialog, not to
        // this class's onClick.
        cancelButton.setOnClickListener(new DialogDismissListener(this));
    }


    public ProgressDialog2(Context context) {
        super(context, R.style.MyDialog);
    }

    /**
     * Stores the text for the next show and also updates the view right away while the dialog is
     * showing.
     */
    public void setTitleText(String text) {
        titleText = text;
        if (isShowing()) {
            titleView.setText(text);
        }
    }

    @Override
    public void dismiss() {
        // Hides the cancel row on every dismiss. A later setOnCancelListener with a non-null
        // listener shows it again.
        if (splitView != null) {
            splitView.setVisibility(View.GONE);
            cancelButton.setVisibility(View.GONE);
        }
        super.dismiss();
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Null texts leave the views as they are.
        if (titleText != null) {
            titleView.setText(titleText);
        }
        if (contentText != null) {
            contentView.setText(contentText);
        }
        loadingDrawable.start();
    }

    @Override
    public void onClick(View v) {
        dismiss();
        if (cancelListener != null) {
            cancelListener.onCancel(this);
        }
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Only the view text is cleared. contentText keeps its value and is written back when the
        // dialog is shown again.
        contentView.setText("");
        loadingDrawable.stop();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Unlike onAttachedToWindow, this skips an empty title.
        if (titleText != null && !titleText.isEmpty())
            titleView.setText(titleText);
        if (contentText != null)
            contentView.setText(contentText);
    }

    @Override
    public void setOnCancelListener(DialogInterface.OnCancelListener listener) {
        // Before onCreate splitView is null, so only the listener is stored and onCreate shows the
        // row later.
        if (listener != null) {
            if (splitView != null) {
                splitView.setVisibility(View.VISIBLE);
                cancelButton.setVisibility(View.VISIBLE);
            }
        }
        this.cancelListener = listener;
    }
}
