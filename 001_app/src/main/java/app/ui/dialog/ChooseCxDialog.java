/*
 * Shows a list of promotion rows in a dialog 80% of the screen width and reports the row the user
 * taps. onCreateView inflates the layout, checks that the list, close and title views exist, and
 * gives the shared ChooseCxAdapter an ItemSelectListener before attaching it to the list. Each row
 * is drawn by a ChooseCxItemView, which keeps its bound Row so the click path can hand it to the
 * listener field and close the dialog.
 */
package app.ui.dialog;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.LinearLayoutManager;

import com.ixrilor.android.control.DelayBindRecyclerView;
import com.ixrilor.fenxiao.R;

import app.adapter.decoration.SpacingConfig;
import app.data.Row;
import app.ui.binding.LinearTextBinding;
import app.ui.binding.RecyclerTextBinding;
import app.util2.UiHelper;

import androidx.fragment.app.DialogFragment;

/**
 * 选择促销Dialog对话框
 */
public class ChooseCxDialog extends DialogFragment {

    /**
     * Each holder copies the adapter's current itemClickListener when it is created, so the
     * listener must be assigned before the list starts creating rows.
     */
    public static class ChooseCxAdapter extends DelayBindRecyclerView.RecyclerAdapter {

        @Override
        public DelayBindRecyclerView.RecyclerAdapter.DelayBindViewHolder createItemViewHolder(ViewGroup parent, int viewType) {
            DelayBindRecyclerView.RecyclerAdapter.DelayBindViewHolder holder =
                    new DelayBindViewHolder(new ChooseCxItemView(parent.getContext()));
            holder.clickListener = itemClickListener;
            return holder;
        }
    }

    /**
     * Row view that keeps the Row it last displayed in item, so that ItemSelectListener can read
     * it when the view is tapped.
     */
    public static class ChooseCxItemView extends LinearLayout implements DelayBindRecyclerView.LazyItem {

        public LinearTextBinding binding = null;

        public TextView nameView = null;

        public Row item = null;

        public ChooseCxItemView(Context context) {
            super(context);

            LayoutParams layParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
            setLayoutParams(layParams);

            LayoutInflater inflaterx = LayoutInflater.from(context);

            View contentView = inflaterx.inflate(R.layout.list_item_simple, this, false);
            addView(contentView);

            // The item layout must contain tvListItem; without it, construction fails with a
            // NullPointerException that carries that ID.
            TextView nameViewX = (TextView) contentView.findViewById(R.id.tvListItem);
            if (nameViewX == null) {
                throw new NullPointerException("Missing required view with ID: ".concat("tvListItem"));
            } else {
                binding = new LinearTextBinding((LinearLayout) contentView, nameViewX);
                nameView = binding.textView;
                nameView.setGravity(Gravity.CENTER_VERTICAL);
            }

            setBackgroundResource(R.drawable.selector_button_yellow);
        }

        @Override
        public void bindItem(int position, Row item, boolean isSelected) {
            this.item = item;
            // Rows whose lx field is 1 get the "(组合促销)" prefix before the cxmc name, so cxmc "A"
            // becomes "(组合促销)A"; any other lx value shows the name alone.
            if (item.getInt(item.table.getFieldIndex("lx")) == 1) {
                nameView.setText( String.format("(组合促销)%s", item.getString(item.table.getFieldIndex("cxmc")))) ;
            } else {
                nameView.setText(String.format("%s", item.getString(item.table.getFieldIndex("cxmc"))));
            }
        }

        @Override
        public boolean isLoaded() {
            return true;
        }

        @Override
        public void load() {
        }
    }

    public static interface OnItemSelectedListener {
        /**
         * 选中
         */
        public void onItemSelected(Row item);
    }

    public ChooseCxAdapter adapter = new ChooseCxAdapter();

    /**
     * Receives the chosen row; when it is null, tapping a row only closes the dialog.
     */
    public OnItemSelectedListener listener = null;

    public RecyclerTextBinding binding = null;
    public TextView closeView;
    public DelayBindRecyclerView recyclerView;

    public ChooseCxDialog() {
        super();
    }

    @Override
    public void onStart() {
        super.onStart();

        Window dlgWindow = getDialog().getWindow();

        WindowManager.LayoutParams attribs = dlgWindow.getAttributes();
        // The width is 80% of the screen width, truncated to an int: a screen width of 1080 gives
        // 864.
        attribs.width = (int) ((double) UiHelper.getScreenWidth(getActivity()) * 0.8);
        dlgWindow.setAttributes(attribs);

        // Colour value 0 is fully transparent, so only the layout's own background shows around
        // the content.
        Drawable bgDraw = new ColorDrawable(0X00 << 24);
        dlgWindow.setBackgroundDrawable(bgDraw);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstaceState) {
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);

        View contentView = inflater.inflate(R.layout.dialog_choose_cx_main, parent, false);

        // The required views are checked in turn, and the first one missing throws a
        // NullPointerException whose message carries a view ID, so a partial layout never gets
        // returned.
        DelayBindRecyclerView recyclerViewX = (DelayBindRecyclerView) contentView.findViewById(R.id.lv_data);
        if (recyclerViewX != null) {
            TextView closeViewX = (TextView) contentView.findViewById(R.id.tvClose);
            if (closeViewX != null) {
                TextView titleView = (TextView) contentView.findViewById(R.id.tv_title);
                if (titleView != null) {
                    final RecyclerTextBinding binding = this.binding = new RecyclerTextBinding((ConstraintLayout) contentView, recyclerViewX, closeViewX, titleView);

                    closeView = binding.firstText;
                    recyclerView = binding.recyclerView;

                    closeView.setOnClickListener(view -> dismiss());

                    // The listener is assigned before setAdapter so that every holder the list
                    // creates picks it up.
                    adapter.itemClickListener = new ItemSelectListener(ChooseCxDialog.this);
                    recyclerView.setLayoutManager(new LinearLayoutManager(this.getContext(), LinearLayoutManager.VERTICAL, false));

                    // Adds spacing of 5 both vertically and horizontally between rows through the
                    // SpacingConfig decoration.
                    SpacingConfig spacingConfig = new SpacingConfig();
                    spacingConfig.setVerticalSpacing(5);
                    spacingConfig.setHorizontalSpacing(5);

                    recyclerView.addItemDecoration(spacingConfig);
                    recyclerView.setAdapter(adapter);

                    return this.binding.rootLayout;
                }

                throw new NullPointerException("Missing required view with ID: ".concat("tvTitle"));
            } else {
                throw new NullPointerException("Missing required view with ID: ".concat("tvClose"));
            }
        } else {
            throw new NullPointerException("Missing required view with ID: ".concat("lvData"));
        }
    }

}
