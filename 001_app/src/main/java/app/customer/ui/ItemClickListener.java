/*
 * Click handler that selects the category whose index is held as an Integer in the clicked view's
 * tag, then makes outOfStoreLayout visible again.
 */
package app.customer.ui;

import android.view.View;

public class ItemClickListener implements View.OnClickListener
{
    public final CustomerListFragment2 owner;

    @Override
    public void onClick(View v)
    {
        // 点击项的序号保存在 Tag 中
        final int tag = (int) v.getTag();

        owner.selectCategory(tag);

        owner.outOfStoreLayout.setVisibility(View.VISIBLE);// 每次切换对象都会重设为默认显示状态
    }

    public ItemClickListener(CustomerListFragment2 owner)
    {
        this.owner = owner;
    }
}
