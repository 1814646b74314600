/*
 * Expandable list adapter over AMap offline-map provinces: each group is a province and its
 * children are its cities. For groups from index 3 on, an extra first child is built from the
 * province's own totals, so the whole province can be downloaded as one item. Each child's
 * download button carries a Message tag with the name, a province flag and the complete code,
 * which the shared static click listener reads. The group arrow icon follows expandedStates, which
 * only the expand and collapse callbacks update, so the adapter must also be registered as the
 * list's group expand and collapse listener.
 */
package app.adapter;

import android.content.Context;
import android.os.Bundle;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;

import com.amap.api.maps.offlinemap.OfflineMapCity;
import com.amap.api.maps.offlinemap.OfflineMapProvince;
import com.ixrilor.fenxiao.R;

import java.util.List;

public class OfflineMapAdapter extends BaseExpandableListAdapter implements ExpandableListView.OnGroupCollapseListener,
        ExpandableListView.OnGroupExpandListener {

    public List<OfflineMapProvince> provinces = null;
    /**
     * One flag per province, sized from the list at construction and indexed by group position.
     */
    public boolean[] expandedStates;
    /**
     * Overwritten on every getChildView call; afterwards it tells whether the child just bound was
     * a province summary row.
     */
    public boolean provinceItem = false;
    /**
     * Static, so it is shared by every instance, and each download button gets it only when its
     * holder is created; it must be set before the first child view is inflated.
     */
    public static View.OnClickListener downloadClickListener;
    public Context context;

    public OfflineMapAdapter(List<OfflineMapProvince> provinces, Context context) {
        this.provinces = provinces;
        this.context = context;
        expandedStates = new boolean[provinces.size()];
    }

    public static class CityViewHolder {
        public TextView cityName;
        public TextView citySize;
        public ImageView downloadButton;

        CityViewHolder(View view) {
            cityName = view.findViewById(R.id.text_setMapOffline_citiesName);
            citySize = view.findViewById(R.id.text_setMapOffline_citiesSize);
            downloadButton = view.findViewById(R.id.image_setMapOffline_download);
            downloadButton.setOnClickListener(downloadClickListener);
        }
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        return null;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return childPosition;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild,
                             View convertView, ViewGroup parent) {
        CityViewHolder holder;
        // A new row is inflated only when there is nothing to recycle; a recycled view already
        // holds its CityViewHolder in its tag.
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(
                    R.layout.list_item_mapoffline, null);
            holder = new CityViewHolder(convertView);
            convertView.setTag(holder);
        } else {
            holder = (CityViewHolder) convertView.getTag();
        }
        OfflineMapCity city;
        provinceItem = false;
        // In a province group, child 0 is a synthetic city copied from the province's name, size,
        // complete code, state and URL; the real cities follow it.
        if (isProvinceGroup(groupPosition)) {
            if (isProvinceGroup(groupPosition)
                    && childPosition == 0) {
                OfflineMapProvince province = provinces
                        .get(groupPosition);
                city = new OfflineMapCity();
                city.setCity(province.getProvinceName());
                city.setSize(province.getSize());
                city.setCompleteCode(province.getcompleteCode());
                city.setState(province.getState());
                city.setUrl(province.getUrl());
                provinceItem = true;
            } else {
                // Real cities are shifted down by one because child 0 is the province row, so
                // child 1 maps to city 0.
                city = provinces.get(groupPosition)
                        .getCityList()
                        .get(childPosition - 1);
            }
        } else {
            city = provinces.get(groupPosition)
                    .getCityList().get(childPosition);
        }
        holder.cityName.setText(city.getCity());
        // Bytes are turned into megabytes truncated (not rounded) to two decimals; for example
        // 1,500,000 bytes gives 1.4305…, times 100 is 143.05, cast to int is 143, divided by 100.0
        // is 1.43, shown as "1.43M".
        holder.citySize.setText(String.valueOf(((int) (city.getSize() / 1024.0 / 1024.0 * 100)) / 100.0) + "M");
        // The data travels as the button's tag because the single shared click listener has no
        // other way to know which row was clicked.
        Message message = new Message();
        Bundle b = new Bundle();
        b.putString("name", city.getCity());
        b.putBoolean("isProvince", provinceItem);
        b.putInt("completeCode", city.getcompleteCode());
        message.setData(b);
        holder.downloadButton.setTag(message);
        return convertView;
    }

    /**
     * Groups 0 to 2 return false and list only their real cities; every later group is treated as
     * a province with an extra summary child.
     */
    public final boolean isProvinceGroup(int groupPosition) {
        if (groupPosition > 2) {
            return true;
        }
        return false;
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        if (isProvinceGroup(groupPosition)) {
            // The +1 makes room for the province summary row at child 0.
            return provinces.get(groupPosition).getCityList().size() + 1;
        }
        return provinces.get(groupPosition).getCityList().size();
    }

    @Override
    public Object getGroup(int groupPosition) {
        return provinces.get(groupPosition).getProvinceName();
    }

    @Override
    public int getGroupCount() {
        return provinces.size();
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView,
                             ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(
                    R.layout.offlinemap_group, null);
        }
        TextView textView = convertView.findViewById(R.id.group_text);
        ImageView imageview = convertView.findViewById(R.id.group_image);
        textView.setText(provinces.get(groupPosition).getProvinceName());
        // The arrow icon reflects the stored flag instead of the isExpanded argument, so it is
        // right only while the expand and collapse callbacks keep that flag current.
        if (expandedStates[groupPosition]) {
            imageview.setImageDrawable(context.getResources().getDrawable(
                    R.drawable.ic_bottom_arrow));
        } else {
            imageview.setImageDrawable(context.getResources().getDrawable(
                    R.drawable.quick_menu_arrow));
        }
        return convertView;
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

    @Override
    public boolean isChildSelectable(int arg0, int arg1) {
        return true;
    }

    @Override
    public void onGroupCollapse(int groupPosition) {
        expandedStates[groupPosition] = false;
    }

    @Override
    public void onGroupExpand(int groupPosition) {
        expandedStates[groupPosition] = true;
    }

}
