/*
 * Copies the tapped hot keyword into the owning StaffListFragment's searchEdit, replacing any text
 * already there.
 */
package app.customer.ui;

import app.ui.list.HotKeyView;

public class StatusTextListener2 implements HotKeyView.OnHotKeyClickListener {
    public final StaffListFragment owner;

    public StatusTextListener2(StaffListFragment owner) {
        this.owner = owner;
    }

    @Override
    public void onHotKeyClick(String status) {
        // 点击热门关键字，往搜索框填充搜索文本
        owner.searchEdit.setText(status);
    }
}
