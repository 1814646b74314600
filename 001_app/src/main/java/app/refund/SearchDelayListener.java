/*
 * Receives speech-recognition results. While the search field exists, it removes any pending
 * message 1 and posts the new text as message 1 after 200 ms, so only the latest result reaches
 * the handler.
 */
package app.refund;

import android.os.Message;

import app.ui.dialog.VoiceInputDialog;

/**
 * 把识别结果延迟交给 Handler 处理
 */
public class SearchDelayListener implements VoiceInputDialog.VoiceResultCallback {
    public final ReturnOrderFragment presenter;

    public SearchDelayListener(ReturnOrderFragment presenter) {
        this.presenter = presenter;
    }

    @Override
    public void onDismiss() {
    }

    @Override
    public void onRecognized(String res) {
        // 搜索框仍存在时
        if (presenter.searchText != null) {
            presenter.handler.removeMessages(1);
            Message msg = new Message();
            msg.what = 1;
            msg.obj = res;
            presenter.handler.sendMessageDelayed(msg, 200);
        }
    }
}
