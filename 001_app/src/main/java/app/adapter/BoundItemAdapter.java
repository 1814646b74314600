package app.adapter;

import android.content.Context;

public final class BoundItemAdapter extends SelectableItemAdapter {

    /**
     * Extra data held alongside the adapter; the parent class does not read it.
     */
    public Object extra;

    /**
     * 创建表行选择器适配器
     *
     * @param context 产生视图的上下文
     * @param extra   附加数据
     */
    public BoundItemAdapter(Context context, Object extra) {
        super(context);
        this.extra = extra;
    }
}
