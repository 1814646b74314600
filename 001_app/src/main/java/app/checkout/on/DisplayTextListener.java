/*
 * Hot-key click handler for DeliveryOrderFragment that writes the clicked key's text into the
 * fragment's searchInput, replacing what was typed.
 */
package app.checkout.on;

import app.ui.list.HotKeyView;

/**
 * 显示文本监听器
 * 处理文本显示事件的委托类
 */
public class DisplayTextListener implements HotKeyView.OnHotKeyClickListener {

    public final DeliveryOrderFragment fragment;

    public DisplayTextListener(DeliveryOrderFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onHotKeyClick(String text) {
        fragment.searchInput.setText(text);
    }
}
