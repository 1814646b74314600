/*
 * Builds the customer fixed-asset section: create fills in the texts and wires a
 * PlaceholderAdapter to the bill's assets table, and the adapter callbacks remove an asset or open
 * the image screen for one. The bill set through setClxy is the shared state: its assets table
 * feeds the list and its assetTables map holds one table per asset.
 */
package app.ui.list;

import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixrilor.android.control.DelayBindRecyclerView;

import androidx.recyclerview.widget.DiffUtil;

import app.util.bind.ValueHelper;
import app.sales.Bill;
import app.data.Row;
import app.data.Table;
import app.banner.ListDiffCallback;
import app.customer.ui.GdzcImageFragment;
import app.adapter.PlaceholderAdapter;
import app.main.MainActivity;

//客户资产section
public class FixedAssetSection extends LinearLayout {


  public static FixedAssetSection create(Context context, final Bill clxy) {
    // FacilityItemView4 is assignable to FixedAssetSection, which is what create returns;
    // onFinishInflate is called by hand so the child views exist before they are filled.
    FacilityItemView4 view = new FacilityItemView4(context);
    view.onFinishInflate();
    // The bill has to be set before the adapter is built, because every callback below reads it
    // through getClxy.
    view.setClxy(clxy);

    view.titleView.setText("固定资产");
    view.hintView.setText("(请给固定资产拍照，比如冰柜、陈列架等)");
    view.hintView.setVisibility(View.VISIBLE);
    view.selectButton.setText("选择");

    view.adapter = new PlaceholderAdapter();
    view.adapter.setData(view.getClxy().assets);
    view.adapter.dataSource = view.getClxy();
    // The value passed in is used as the KHGDZCID key both to find the row and to drop its entry
    // from assetTables.
    view.adapter.itemListener = position -> {
      // The clone is taken before removal so DiffUtil can compare the old and new tables, matching
      // rows on KHGDZCID and zcmc, and send only the change to the adapter.
      Table last = view.getClxy().assets.clone();
      Row row = view.getClxy().assets.findRow("KHGDZCID", position);
      view.getClxy().assets.rows.remove(row);
      view.getClxy().assetTables.remove(position);

      DiffUtil.calculateDiff(new ListDiffCallback(last, view.getClxy().assets,
              "KHGDZCID", "zcmc")).dispatchUpdatesTo(view.adapter);
    };
    view.adapter.itemClickListener = gdzc -> {
      GdzcImageFragment fragment = GdzcImageFragment.newInstance();

      // Opens the image fragment in mode 2 with the row at the holder's adapter position and that
      // asset's table, looked up by its KHGDZCID as a string.
      Row row = view.getClxy().assets.getRow(gdzc.getAdapterPosition());
      fragment.requestParams = row;
      fragment.dataTable = view.getClxy().assetTables.get(row.getUuid(row.table.getFieldIndex("KHGDZCID")).toString());
      fragment.loadMode = 2;
      fragment.selectedPosition = gdzc.getAdapterPosition();

      view.host.pushFragment(fragment, false);
    };
    ValueHelper.setLinearLayout(LinearLayout.VERTICAL, false, view.recyclerView);
    view.recyclerView.setAdapter(view.adapter);

    return view;
  }
  //固定资产
  public Bill clxyInfo = null;

  public TextView titleView;
  public TextView hintView;
  public DelayBindRecyclerView recyclerView;
  public TextView selectButton;


  public MainActivity host;
  public PlaceholderAdapter adapter = null;

  public FixedAssetSection(Context context) {
    super(context);
    // The context must be a MainActivity, or this cast fails; host is used to push the image
    // fragment.
    host = (MainActivity) context;
  }


  public Bill getClxy() {
    return clxyInfo;
  }

  public void setClxy(final Bill clxy) {
    clxyInfo = clxy;
  }
}
