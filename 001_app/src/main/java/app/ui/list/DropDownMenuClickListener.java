/*
 * Closes the drop-down menu passed to the constructor whenever the view this listener is attached
 * to is clicked.
 */
package app.ui.list;

import android.view.View;

import com.ixrilor.fenxiao.view.DropDownMenu;

public class DropDownMenuClickListener implements View.OnClickListener{

	public final DropDownMenu dropDownMenu;
	
	public DropDownMenuClickListener(DropDownMenu dropDownMenu) {
		this.dropDownMenu = dropDownMenu;
	}
	
	@Override
	public void onClick(View v) {
		dropDownMenu.closeMenu();
	}

}
