/*
 * Reports a click as a repeat when it comes 1 to 999 ms after the last accepted click; only
 * accepted clicks move lastTime.
 */
package app.config;

//按钮防双击控件
public class ClickThrottle {
	public long lastTime = System.currentTimeMillis();
	public boolean isDoubleClick() {
    	long currentTime = System.currentTimeMillis();
    	long dif_time = (currentTime - lastTime);
        boolean isDoubleClick = (0L < dif_time && dif_time < 1000);
        if (!isDoubleClick)
            lastTime = currentTime;// 记录最后按钮的时间
        return isDoubleClick;
    }
}
