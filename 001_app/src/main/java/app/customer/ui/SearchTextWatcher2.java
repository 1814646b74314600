/*
 * TextWatcher for a SearchFragment that debounces typing through the fragment's handler. When the
 * text empties, it hides the action button and result list and shows the history list again.
 */
package app.customer.ui;

import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;

/**
 * 搜索框文本变化监听
 */
public class SearchTextWatcher2 implements TextWatcher {
    public final SearchFragment fragment;

    public SearchTextWatcher2(SearchFragment searchFragment) {
        this.fragment = searchFragment;
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        //当文本框里有数据的情况下继续改变了数据
        if (s.length() > 0) {
            // Removing any pending message with what 0 first means only the last change within 200
            // ms triggers a search. Typing three letters 100 ms apart sends one message, 200 ms
            // after the third. Empty text neither removes nor posts here.
            fragment.handler.removeMessages(0);
            //发送消息，在0.2秒后执行
            Message message = fragment.handler.obtainMessage(0);
            fragment.handler.sendMessageDelayed(message, 200);
        }
    }

    //文本数据改变后会执行
    @Override
    public void afterTextChanged(Editable s) {
        //当文本框中文字为空时，设置按钮不可见，重新显示搜索历史列表
        if (s.length() == 0) {
            fragment.actionButton.setVisibility(View.GONE);
            fragment.resultList.setVisibility(View.GONE);
            fragment.historyList.setVisibility(View.VISIBLE);
        } else
            fragment.actionButton.setVisibility(View.VISIBLE);
    }

    //文本改变之前
    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }
}
