/*
 * Voice-input callback for DeliveryOrderFragment: a recognized phrase makes the search input
 * visible and becomes its text, while dismissing the dialog does nothing.
 */
package app.checkout.on;

import app.ui.dialog.VoiceInputDialog;

/**
 * 选择器结果监听器
 * 处理语音识别结果回调的委托类
 */
public class PickerResultListener implements VoiceInputDialog.VoiceResultCallback {

    public final DeliveryOrderFragment fragment;

    public PickerResultListener(DeliveryOrderFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onDismiss() {
    }

    @Override
    public void onRecognized(String result) {
        // A result that arrives while searchInput is null is dropped.
        if (fragment.searchInput != null) {
            fragment.showSearchInput();
            fragment.searchInput.setText(result);
        }
    }
}
