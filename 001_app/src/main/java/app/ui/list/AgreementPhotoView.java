/*
 * Shows a bill's attachment rows as a four-column photo grid and keeps the grid in step with
 * removals from that table. create builds the view, binds the adapter to the attachments table and
 * wires clicks: position 0 opens a camera fragment, and any other position opens a photo viewer
 * over the attachments after the first row. Each removal clones the table, removes the row and
 * dispatches a DiffUtil result keyed on "id" and "filename", so the adapter updates only the
 * changed items.
 */
package app.ui.list;

import android.content.Context;
import android.os.Bundle;
import android.os.Message;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;

import com.ixrilor.android.control.DelayBindRecyclerView;

import androidx.recyclerview.widget.DiffUtil;

import java.util.List;

import app.adapter.DelayBindListAdapter;
import app.adapter.decoration.SpacingConfig;
import app.banner.ListDiffCallback;
import app.config.BillType;
import app.customer.ui.CameraFragment2;
import app.customer.ui.PhotoCaptureFragment;
import app.data.Row;
import app.data.Table;
import app.dialog.BaseFragment;
import app.main.MainActivity;
import app.sales.Bill;

public class AgreementPhotoView extends LinearLayout {
    public AgreementPhotoView(Context context) {
        super(context);
        // The context must be a MainActivity, or this cast throws ClassCastException.
        activity = (MainActivity) context;
    }

    public MainActivity activity = null;
    public DelayBindRecyclerView photoList;
    public DelayBindListAdapter adapter = null;
    public TextView titleText;
    public Bill agreementData = null;
    private Bill getClxy() {
        return agreementData;
    }

    public void setClxy(Bill clxy) {
        this.agreementData = clxy;
    }

    public void removePhoto(Row item){
        // The snapshot is taken before the removal so the diff has a before-state to compare
        // against the shrunken table.
        Table oldList = getClxy().attachments.clone();
        getClxy().attachments.rows.remove(item);
        DiffUtil.calculateDiff(new ListDiffCallback(oldList, getClxy().attachments,"id", "filename")).dispatchUpdatesTo(adapter);
    }
    public static AgreementPhotoView create(Context context, Bill clxy){
        AgreementPhotoView view = new AgreementContractItemView(context);
        // onFinishInflate is called by hand before titleText and photoList are used below, and
        // setClxy must run before the adapter reads the attachments.
        view.onFinishInflate();
        view.setClxy(clxy);
        view.titleText.setText("协议照片(协议的纸质照片等)");
        view.adapter = new DelayBindListAdapter();
        view.adapter.setData(view.getClxy().attachments);
        view.adapter.itemClickListener = vh -> {
            // The photo list handed on skips the first row of the attachments
            Table photos = Bill.attachmentSchema();
            // subList(1, size) throws on an empty attachments table, so at least one row must be
            // present when an item is tapped.
            List<Row> list = view.getClxy().attachments.rows.subList(1,view.getClxy().attachments.rows.size());
            photos.addRows(list);
            // Position 0 opens the camera with a message tagged with the XYZP bill type code; for
            // example, tapping position 3 instead opens the viewer at index 2, which is
            // attachments row 3.
            if (vh.getAdapterPosition() == 0) {
                BaseFragment frg = CameraFragment2.newInstance();
                Message message = new Message();
                message.what = BillType.XYZP.code;
                message.setData(new Bundle());
                frg.pendingData = message;
                view.activity.pushFragment(frg, false);
            } else {
                PhotoCaptureFragment frg = PhotoCaptureFragment.newInstance();
                frg.activity = view.activity;
                frg.setPhotoList(photos);
                frg.index = vh.getAdapterPosition() - 1;
                frg.retakeCode = frg.albumCode;
                frg.listener = index -> {
                    // The callback index belongs to the photos table, so it is shifted by 1 like
                    // frg.index to reach the matching attachments row.
                    Row item = view.getClxy().attachments.rows.get(index + 1);
                    Table oldList = view.getClxy().attachments.clone();
                    view.getClxy().attachments.rows.remove(item);
                    DiffUtil.calculateDiff(new ListDiffCallback(oldList, view.getClxy().attachments,"id", "filename")).dispatchUpdatesTo(view.adapter);
                };
                view.activity.pushFragment(frg, false);
            }
        };
        // The adapter's click listener removes the clicked Row through the same clone, remove and
        // diff steps as the viewer callback.
        view.adapter.clickListener = view::removePhoto;
        // Four columns per grid row.
        view.photoList.setLayoutManager(new GridLayoutManager(view.activity, 4));
        view.photoList.addItemDecoration(new SpacingConfig("bottom_decoration", 10));
        view.photoList.setAdapter(view.adapter);
        return view;
    }
    public void refreshPhotos(Table newList) {
        // newList is the old side of the diff and the current attachments the new side, so it must
        // hold the rows as they were before attachments changed.
        DiffUtil.calculateDiff(new ListDiffCallback(newList, getClxy().attachments,"id", "filename")).dispatchUpdatesTo(adapter);
    }
}
