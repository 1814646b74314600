/*
 * Debounces continuous speech results. Each recognized string cancels any pending message with
 * what 1 on the owner's handler and is re-sent 200 ms later, so only the last result in a quick
 * burst reaches the handler.
 */
package app.stocktake;

import android.os.Message;

import app.ui.dialog.VoiceInputDialog;

//连续识别的结果，要间隔一段时间再做搜索
public class DelayedSearchListener implements VoiceInputDialog.VoiceResultCallback {

    public final StockCountFragment owner;

    public DelayedSearchListener(StockCountFragment owner) {
        this.owner = owner;
    }

    @Override
    public void onRecognized(String speechResult) {
        // Results are dropped once the owner's search box is gone.
        if (owner.searchInput == null) return;

        owner.messageHandler.removeMessages(1);
        Message msg = new Message();
        msg.what = 1;
        msg.obj = speechResult;
        owner.messageHandler.sendMessageDelayed(msg, 200);
    }

    @Override
    public void onDismiss() {
    }
}
