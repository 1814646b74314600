/*
 * Keeps the picker fragment's list in step with its type radio group: the checked button's child
 * index becomes selectedType and picks which table fills the adapter.
 */
package app.inventory.stocktake;

import android.widget.ArrayAdapter;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import app.data.Table;

public class TypeCheckListener implements RadioGroup.OnCheckedChangeListener {

    public final PickerFragment fragment;

    @Override
    public void onCheckedChanged(RadioGroup radioGroup, int checkedId) {
        int childCount = this.fragment.typeGroup.getChildCount();
        for (int i = 0; i < childCount; i++) {
            // Buttons are matched by id, and their position among the children decides the tab.
            if (((RadioButton) this.fragment.typeGroup.getChildAt(i)).getId() == checkedId) {
                this.fragment.selectedType = i;
                ArrayAdapter listAdapter = this.fragment.adapter;
                // Index 0 shows firstData and any other index shows secondData.
                Table table = i == 0 ? this.fragment.firstData : this.fragment.secondData;
                // The adapter is cleared before the table's rows are added, so rows from the
                // previous tab do not remain.
                listAdapter.clear();
                listAdapter.addAll(table.rows);
                this.fragment.adapter.notifyDataSetChanged();
            }
        }
    }

    public TypeCheckListener(PickerFragment pickerFragment) {
        this.fragment = pickerFragment;
    }
}
