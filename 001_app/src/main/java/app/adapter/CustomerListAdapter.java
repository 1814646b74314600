/*
 * Binds two tables into one RecyclerView list. Rows of customerData come first and render as
 * header rows showing a name, department and phone. Rows of employeeData follow and render as
 * customer rows with contact, address, photo and map actions. A position p below customerData's
 * row count indexes customerData directly, and any other position indexes employeeData at p minus
 * that count. Row taps go to clickListener and the call, locate and navigate actions go to
 * navigationListener, so both must be set before a bound row is tapped.
 */
package app.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.amap.api.navi.model.NaviLatLng;
import com.ixrilor.fenxiao.R;

import app.config.AppConfig;
import app.customer.ui.StaffListFragment;
import app.data.Row;
import app.data.Table;
import app.location.LocationInfo;
import app.sales.Customer;
import app.sales.query.SalesQueries;
import app.util.bind.ValueHelper;

import java.util.HashMap;
import java.util.List;
import java.util.UUID;

/**
 * Adapter for customer list in StaffListFragment.
 */

public class CustomerListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Rows bound as header rows at the top of the list, read through the fields dh, ygxm and bmmc.
     */
    public Table customerData;
    /**
     * Rows bound as customer rows after the header rows, read through fields such as ZJM, KHMC,
     * DH, AliLat and AliLng.
     */
    public Table employeeData;
    public Context context;
    /**
     * Maps an uppercase letter to the list position of the first customer row in that letter's
     * section. The value is unboxed to int, so binding a letter-coded row whose letter has no
     * entry throws.
     */
    public HashMap sectionIndex;
    /**
     * Receives the row actions: call, locate and navigate.
     */
    public Selectable navigationListener;
    /**
     * Receives row taps; the boolean is false for header rows and true for customer rows.
     */
    public OnCustomerClickListener clickListener;

    public interface OnCustomerClickListener {
        void onItemClick(int position, Row row, boolean iscustomer);
    }

    public interface Selectable {
        void startNavigation(NaviLatLng startLatLng, NaviLatLng endLatLng, String customerName);

        void callPhone(String phone);

        void locateCustomer(int position, UUID id);
    }

    /**
     * Both tables must be non-null, because the item count and every position lookup read their
     * row counts.
     */
    public CustomerListAdapter(Table customerData, Table employeeData, Context context) {
        this.customerData = customerData;
        this.employeeData = employeeData;
        this.context = context;
    }

    @Override
    public int getItemCount() {
        // Example: 3 header rows and 10 customer rows give 13 items.
        return customerData.getRowCount()
                + employeeData.getRowCount();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder holder;
        // View type 0 comes from getItemViewType for positions inside customerData; any other
        // value builds a customer row.
        if (viewType == 0) {
            holder = new HeaderViewHolder(LayoutInflater.from(context).inflate(R.layout.listview_customerlist_head, null));
        } else {
            holder = new CustomerViewHolder(LayoutInflater.from(context).inflate(R.layout.list_item_custoner_list, null));
        }
        return holder;
    }

    @Override
    public int getItemViewType(int position) {
        // The split point is the header table's row count, even though the local name says
        // employees.
        int employeeCount = customerData.getRowCount();
        if (position < employeeCount) {
            return 0;
        } else {
            return 1;
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if(holder instanceof HeaderViewHolder) {
            try {
                // Errors while binding a header row are caught and logged below, so a bad row
                // leaves the view partly bound instead of stopping the list.
                Row row = customerData.rows.get(position);
                ((HeaderViewHolder) holder).itemView.setOnClickListener(view -> {
                    // The listener captures the position at bind time, so it reports the position
                    // the row had when it was last bound.
                    clickListener.onItemClick(position, row, false);
                });


                int field = row.table.getFieldIndex("dh");
                String phoneNumber = row.getString(field);
                // Only the first header row shows the title, so the title appears once above the
                // group.
                if (position == 0) {
                    ((HeaderViewHolder) holder).titleText.setVisibility(View.VISIBLE);
                    ((HeaderViewHolder) holder).titleText.setText("公司");
                } else {
                    ((HeaderViewHolder) holder).titleText.setVisibility(View.GONE);
                }

                ((HeaderViewHolder) holder).photoView.setImageResource(R.drawable.infowindow_picture);
                field = row.table.getFieldIndex("ygxm");
                ((HeaderViewHolder) holder).nameText.setText(row.getString(field));
                ((HeaderViewHolder) holder).phoneText.setText(phoneNumber);
                field = row.table.getFieldIndex("bmmc");
                ((HeaderViewHolder) holder).sectionText.setText(row.getString(field));
                ((HeaderViewHolder) holder).phoneIcon.setOnClickListener(v -> navigationListener.callPhone(phoneNumber));
            } catch (Exception ex) {
                // The exception message is written to the app log through SalesQueries, and the
                // row is not bound again.
                SalesQueries.writeLog("customerListAdapter.loadEmployeeData报错", ex.getMessage());
            }

        } else {
            // Example: with 3 header rows, position 5 reads customer row 2.
            Row row = employeeData.getRow(position - customerData.getRowCount());
            ((CustomerViewHolder) holder).itemView.setOnClickListener(view -> {
                clickListener.onItemClick(position, row, true);
            });


            // The first character of this code decides the row's alphabet section.
            String GCField = row.getString(row.table.getFieldIndex("ZJM"));
            double lat = row.getDouble(row.table.getFieldIndex("AliLat"), -1);
            double lng = row.getDouble(row.table.getFieldIndex("AliLng"), -1);
            int PHFiled = row.table.getFieldIndex("DH");
            int iDfield = row.table.getFieldIndex("ID");
            UUID id = row.getUuid(iDfield);
            String phoneNumber = row.getString(PHFiled);
            // The looked-up customer decides whether the tax-free flag shows. Setting VISIBLE or
            // GONE on every bind keeps a recycled view from carrying the previous row's flag.
            Customer customer = Customer.findById(id);
            if (customer.pztTaxFree) {
                ((CustomerViewHolder) holder).pztFlagIcon.setVisibility(View.VISIBLE);
            } else {
                ((CustomerViewHolder) holder).pztFlagIcon.setVisibility(View.GONE);
            }

            int field = row.table.getFieldIndex("KHMC");
            String customerName = row.getString(field);
            String section;
            // An empty code gives an empty section, which fails the letter match and goes to the
            // non-letter branch.
            if (GCField.length() >= 1) {
                section = GCField.substring(0, 1);
            } else section = GCField;
            //客户标题
            if (section.matches("[A-Za-z]")) {
                // Example: code "zhang" gives section "z"; if sectionIndex maps "Z" to 7, only the
                // row at position 7 shows the "Z" title.
                if (position == (int) sectionIndex.get(section.toUpperCase())) {
                    ((CustomerViewHolder) holder).sectionTitle.setText(section.toUpperCase());
                    ((CustomerViewHolder) holder).sectionTitle.setVisibility(View.VISIBLE);
                } else {
                    ((CustomerViewHolder) holder).sectionTitle.setVisibility(View.GONE);
                }
            } else {
                // A non-letter row shows the generic title only when it is the first customer row,
                // that is, when its position equals the header row count.
                if (position == customerData.getRowCount()) {
                    ((CustomerViewHolder) holder).sectionTitle.setText("客户");
                    ((CustomerViewHolder) holder).sectionTitle.setVisibility(View.VISIBLE);
                } else {
                    ((CustomerViewHolder) holder).sectionTitle.setVisibility(View.GONE);
                }
            }
            // The address text comes from the XXDZ field through the shared binding helper, the
            // same call the partial rebind uses.
            ValueHelper.setViewFromField(row.table, "XXDZ", row, ((CustomerViewHolder) holder).addressText);

            ((CustomerViewHolder) holder).nameText.setText(customerName);
            ((CustomerViewHolder) holder).phoneText.setText(String.format("%s  %s", row.getString(row.table.getFieldIndex("LXR")), phoneNumber));
            ((CustomerViewHolder) holder).contactIcon.setOnClickListener(v -> navigationListener.callPhone(phoneNumber));
            ((CustomerViewHolder) holder).locationIcon.setOnClickListener(v -> {
                navigationListener.locateCustomer(position, id);
            });
            ((CustomerViewHolder) holder).navigationIcon.setOnClickListener(new PinLocationClickListener(this, lat, lng, customerName));

            // A row with both coordinates non-zero offers navigation; otherwise it offers locating
            // the customer. Exactly one of the two icons shows.
            if (lat != 0 && lng != 0) {
                ((CustomerViewHolder) holder).locationIcon.setVisibility(View.GONE);
                ((CustomerViewHolder) holder).navigationIcon.setVisibility(View.VISIBLE);
            } else {
                ((CustomerViewHolder) holder).locationIcon.setVisibility(View.VISIBLE);
                ((CustomerViewHolder) holder).navigationIcon.setVisibility(View.GONE);
            }

            // Glide loads the picture path as a bitmap.
            com.bumptech.glide.BitmapTypeRequest<String> request  = com.bumptech.glide.Glide.with(context).load(row.getString(row.table.getFieldIndex("picPath"))).asBitmap();
            // The image is center-cropped, and the same drawable is shown while loading and on
            // failure.
            request.centerCrop();
            request.placeholder(R.drawable.infowindow_picture);
            request.error(R.drawable.infowindow_picture);
            // The target receives the holder as well as the image view.
            RoundedBitmapTarget target = new RoundedBitmapTarget(this,((CustomerViewHolder) holder).photoView, ((CustomerViewHolder) holder));
            request.into(target);

        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position, List<Object> payloads) {
        // A non-empty payload refreshes only the address and the locate/navigate icon pair,
        // leaving listeners and the photo as bound. An empty payload falls back to the full bind.
        if (!payloads.isEmpty()) {
            // Partial updates assume a customer row. The position must be at or past the header
            // row count, or the index goes negative and the cast to CustomerViewHolder fails.
            Row row = employeeData.getRow(position - customerData.getRowCount());
            double lat = row.getDouble(row.table.getFieldIndex("AliLat"), -1);
            double lng = row.getDouble(row.table.getFieldIndex("AliLng"), -1);
            ValueHelper.setViewFromField(row.table, "XXDZ", row, ((CustomerViewHolder) holder).addressText);

            if (lat != 0 && lng != 0) {
                ((CustomerViewHolder) holder).locationIcon.setVisibility(View.GONE);
                ((CustomerViewHolder) holder).navigationIcon.setVisibility(View.VISIBLE);
            } else {
                ((CustomerViewHolder) holder).locationIcon.setVisibility(View.VISIBLE);
                ((CustomerViewHolder) holder).navigationIcon.setVisibility(View.GONE);
            }

        } else
            onBindViewHolder(holder, position);
    }

    public static class HeaderViewHolder extends RecyclerView.ViewHolder {
        public TextView titleText;
        public ImageView photoView;
        public TextView nameText;
        public TextView sectionText;
        public TextView phoneText;
        public ImageView phoneIcon;

        public HeaderViewHolder(View itemView) {
            super(itemView);
            titleText = itemView.findViewById(R.id.text_customerlist_title);
            photoView = itemView.findViewById(R.id.image_customerlist_photo);
            nameText = itemView.findViewById(R.id.text_customerlist_name);
            sectionText = itemView.findViewById(R.id.text_customerlist_section);
            phoneText = itemView.findViewById(R.id.text_customerlist_phoneNumber);
            phoneIcon = itemView.findViewById(R.id.text_customerlist_phone);
        }
    }

    public static class CustomerViewHolder extends RecyclerView.ViewHolder {
        public TextView sectionTitle;
        public TextView nameText;
        public TextView phoneText;
        public TextView addressText;
        public ImageView photoView;
        public ImageView navigationIcon;
        public ImageView locationIcon;
        public ImageView contactIcon;
        public ImageView pztFlagIcon;

        public CustomerViewHolder(View itemView) {
            super(itemView);
            sectionTitle = itemView.findViewById(R.id.textView_list_title);
            photoView = itemView.findViewById(R.id.imageView_list_headPhoto);
            nameText = itemView.findViewById(R.id.textView_list_name);
            phoneText = itemView.findViewById(R.id.textView_list_phone);
            addressText = itemView.findViewById(R.id.textView_list_address);
            navigationIcon = itemView.findViewById(R.id.imageView_list_navigation);
            locationIcon = itemView.findViewById(R.id.imageView_list_location);
            contactIcon = itemView.findViewById(R.id.imageView_list_contact);
            pztFlagIcon = itemView.findViewById(R.id.iv_pzt_flag);
        }
    }

    /**
     * Starts navigation from the cached current location to the given point; the view parameter is
     * not read here.
     */
    public void navigateTo(double lat, double lng, String customerName, View view) {
        LocationInfo lp = AppConfig.cachedSettingsA;
        double slat = 0f, slng = 0f;
        // Without a cached location the start point stays at 0,0.
        if (lp != null) { slat = lp.latitude; slng = lp.longitude; }

        navigationListener.startNavigation(new NaviLatLng(slat, slng), new NaviLatLng(lat, lng), customerName);
    }

}
