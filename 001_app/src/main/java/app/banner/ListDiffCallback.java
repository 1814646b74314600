/*
 * Lets DiffUtil compare two Tables row by row: rows are the same item when their idKey values
 * match and have the same contents when their contentKey values match. A null table counts as
 * empty.
 */
package app.banner;

import app.data.Table;

public class ListDiffCallback extends androidx.recyclerview.widget.DiffUtil.Callback {
	public Table oldList;
	public Table newList;
	public String idKey;
	public String contentKey;

	@Override
	public boolean areContentsTheSame(int oldItemPosition, int newItemPosition) {
		String oldCode = oldList.rows.get(oldItemPosition).getString(contentKey);
		String newCode = newList.rows.get(newItemPosition).getString(contentKey);
		// Compared as strings, so the values must be present as text in both rows.
		return oldCode.equals(newCode);
	}

	@Override
	public boolean areItemsTheSame(int oldItemPosition, int newItemPosition) {
		// Checks idKey on the old table and contentKey on the new one; when either is missing, no
		// row is matched and every row counts as changed.
		if(!oldList.hasField(idKey) || !newList.hasField(contentKey)){
			return false;
		}

		String oldValue = oldList.rows.get(oldItemPosition).getString(idKey);
		String newValue = newList.rows.get(newItemPosition).getString(idKey);
		return oldValue.equals(newValue);
	}

	@Override
	public int getNewListSize() {
		return newList == null ? 0 : newList.rows.size();
	}

	@Override
	public int getOldListSize() {
		return oldList == null ? 0 : oldList.rows.size();
	}

	public ListDiffCallback(Table oldList, Table newList, String idKey, String contentKey){
		this.oldList = oldList;
		this.newList = newList;
		this.idKey = idKey;
		this.contentKey = contentKey;
	}
}
