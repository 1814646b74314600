/*
 * On any click, asks DropDownMenu.selectTab to select the tab of the stored TextView in the stored
 * menu; which view was clicked is ignored.
 */
package app.ui.list;

import android.view.View;
import android.widget.TextView;

import com.ixrilor.fenxiao.view.DropDownMenu;

public class DropDownMenuClickListener2 implements View.OnClickListener{
    public final TextView view;
    public final DropDownMenu menu;

    public DropDownMenuClickListener2(DropDownMenu menu, TextView view) {
        this.menu = menu;
        this.view = view;
    }

    @Override
    public void onClick(View v) {
        DropDownMenu.selectTab(menu, view);
    }
}
