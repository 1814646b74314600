/*
 * Touch listener that lets a scrollable EditText scroll inside a scrolling parent. When the
 * touched view is the project text and the form's productModelEdit can scroll vertically, it asks
 * the parent not to intercept touches until the finger lifts. It always returns false, so the view
 * still gets the event.
 */
package app.ui.list;

import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

import com.ixrilor.fenxiao.R;

public class ProjectTextTouchListener implements View.OnTouchListener {
    public final AgreementFormView controller;

    public ProjectTextTouchListener(AgreementFormView controller) {
        this.controller = controller;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        Log.d(AgreementFormView.TAG, "onTouch: " + event.getAction());
        if (v.getId() == R.id.item_info_project_text) {
            //触摸的是EditText并且当前EditText可以滚动则将事件交给EditText处理；否则将事件交由其父类处理
            if (canVerticalScroll(controller.productModelEdit)) {
                v.getParent().requestDisallowInterceptTouchEvent(true);
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    // Released on ACTION_UP so that the parent can intercept later gestures again.
                    v.getParent().requestDisallowInterceptTouchEvent(false);
                }
            }
        }
        return false;//继续传递触摸事件给目标View
    }

    // EditText的内容是否可以在垂直方向滚动
    private static boolean canVerticalScroll(EditText editText) {
        int scrollY = editText.getScrollY();
        // The range is the text layout height minus the visible content height. E.g. 300px of text
        // in a 200px box with 10px padding top and bottom gives 300 - 180 = 120.
        int scrollRange = editText.getLayout().getHeight()
                - (editText.getHeight() - editText.getCompoundPaddingTop() - editText.getCompoundPaddingBottom());
        // A zero range means the text fits exactly and there is nothing to scroll.
        if (scrollRange == 0) {
            return false;
        }
        return scrollY > 0 || scrollY < scrollRange - 1;
    }
}
