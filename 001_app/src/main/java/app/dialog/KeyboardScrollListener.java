/*
 * Scrolls a root view so that an input view sits just above the soft keyboard, and scrolls it back
 * to zero once the hidden height drops to 100 or less.
 */
package app.dialog;

import android.graphics.Rect;
import android.view.View;
import android.view.ViewTreeObserver;

//软键盘事件的监听器.若键盘被弹出，让界面随之滚动
public class KeyboardScrollListener implements ViewTreeObserver.OnGlobalLayoutListener {
	public View rootView;
	public View inputView;

	public KeyboardScrollListener(View rootView, View inputView) {
		this.rootView = rootView;
		this.inputView = inputView;
	}

	@Override
	public void onGlobalLayout() {
		//获取root在窗体的可视区域
		Rect rect = new Rect();
		rootView.getWindowVisibleDisplayFrame(rect);
		//获取root在窗体的不可视区域高度(被遮挡的高度)
		int rootInvisibleHeight = rootView.getRootView().getHeight() - rect.bottom;
		//若不可视区域高度大于100，则键盘显示
		if (rootInvisibleHeight > 100) {
			int[] location = new int[2];
			//获取InputView的坐标
			inputView.getLocationInWindow(location);
			//计算root滚动高度，使InputView在可见区域
			int scrollHeight = (location[1] + inputView.getHeight()) - rect.bottom;
			rootView.scrollTo(0, scrollHeight);
		} else {
			//键盘隐藏
			rootView.scrollTo(0, 0);
		}
	}
}
