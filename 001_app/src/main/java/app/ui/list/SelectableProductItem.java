/*
 * Shows one selectable list entry with a count beside its title and loads that count lazily.
 * obtain reuses or builds the view, applies selected or unselected colors, binds the Row, sets the
 * title and schedules a load code chosen by the row's flbid. The main-looper handler turns each
 * code into either an immediate display of a count already on the row or a background task.
 * showCount and showVisitName post results back as codes 2 and 6, so text and colors change on the
 * main thread.
 */
package app.ui.list;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixrilor.android.control.DelayBindListView;
import com.ixrilor.fenxiao.R;
import com.ixrilor.fenxiao.application.CurrentApplication;

import app.config.AppConfig;
import app.data.Row;
import app.util2.DateUtils;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.util.Date;
import java.util.UUID;

public class SelectableProductItem extends LinearLayout
        implements DelayBindListView.LazySelectable {

    public TextView countText;
    /**
     * The Row currently shown. obtain sets it, and a queued load code reads it when it runs, so a
     * recycled view loads for its latest row.
     */
    public Row binder = null;
    public TextView hintView;
    public TextView titleText;
    /**
     * Remembered so code 6 can reapply the selected colors after it recolors the title.
     */
    public boolean selected = false;
    public Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Codes 1, 3, 4 and 5 start loads; codes 2 and 6 display a result.
            switch (msg.what) {
                case 1:
                    final SelectableProductItem self = SelectableProductItem.this;
                    String khlbmc = self.binder.getString(self.binder.table.getFieldIndex("KHLBMC"));
                    String[] parts = khlbmc.split("/");

                    // A non-null gs extra means the count is already on the row, so it is shown
                    // directly; otherwise GsUpdateTask runs on the shared executor.
                    if (self.binder.getExtra("gs") != null) {
                        self.showVisitName(self.binder.getInt(self.binder.table.getFieldIndex("gs")));
                    } else {
                        CurrentApplication.executor.execute(new GsUpdateTask(self));
                    }

                    if (self.binder != null) {
                        // The sales total covers one day, from the row's rq date to one day later.
                        // It is computed on an io thread and delivered to PriceObserver on the
                        // main thread.
                        Date start = self.binder.getDate(self.binder.table.getFieldIndex("rq"));
                        Date end = DateUtils.addDays(start, 1);
                        self.hintView.setVisibility(View.GONE);

                        Observable.create(new SalesTotalTask(self, start, end))
                                .subscribeOn(Schedulers.io())
                                .observeOn(AndroidSchedulers.mainThread())
                                .subscribe(new PriceObserver(self));
                    }
                    break;

                case 2:
                    int count = msg.arg1;
                    // Zero or negative counts blank the text instead of showing 0.
                    if (count > 0) {
                        SelectableProductItem.this.countText.setText(String.valueOf(count));
                    } else {
                        SelectableProductItem.this.countText.setText("");
                    }
                    break;

                case 3:
                    final SelectableProductItem self2 = SelectableProductItem.this;
                    // Code 3 checks the xlbf extra, code 4 checks cqwbf and code 5 checks khbftj.
                    // Each shows the gs field when its extra is set and otherwise runs its own
                    // task on the executor.
                    if (self2.binder.getExtra("xlbf") != null) {
                        self2.showCount(self2.binder.getInt(self2.binder.table.getFieldIndex("gs")));
                    } else {
                        CurrentApplication.executor.execute(new CountRefresher(self2));
                    }
                    break;

                case 4:
                    final SelectableProductItem self3 = SelectableProductItem.this;
                    if (self3.binder.getExtra("cqwbf") != null) {
                        self3.showCount(self3.binder.getInt(self3.binder.table.getFieldIndex("gs")));
                    } else {
                        CurrentApplication.executor.execute(new SaleCountTask(self3));
                    }
                    break;

                case 5:
                    final SelectableProductItem self4 = SelectableProductItem.this;
                    if (self4.binder.getExtra("khbftj") != null) {
                        self4.showCount(self4.binder.getInt(self4.binder.table.getFieldIndex("gs")));
                    } else {
                        CurrentApplication.executor.execute(new CustomerCountTask(self4));
                    }
                    break;

                case 6:
                    // Returns early if the count view was never bound.
                    if (SelectableProductItem.this.countText == null) return;
                    Bundle b = msg.getData();
                    // A positive count shows the number with a black title; otherwise the count is
                    // blank and the title takes the bottom line color.
                    if (msg.arg1 > 0) {
                        SelectableProductItem.this.countText.setText(b.getString("visitName"));
                        SelectableProductItem.this.titleText.setTextColor(SelectableProductItem.this.getResources().getColor(R.color.productName_black));
                    } else {
                        SelectableProductItem.this.countText.setText("");
                        SelectableProductItem.this.titleText.setTextColor(SelectableProductItem.this.getResources().getColor(R.color.bottom_line_color));
                    }
                    // The title color was just overwritten, so a selected entry gets its
                    // white-on-blue colors back.
                    if (SelectableProductItem.this.selected) {
                        SelectableProductItem.this.applySelectedColors();
                    }
                    break;
            }
        }
    };

    public SelectableProductItem(Context context, AttributeSet attributeSet, int defStyle) {
        super(context, attributeSet, defStyle);
    }

    public static SelectableProductItem obtain(Context context, View recycledView, Row row, boolean itemSelected) {
        SelectableProductItem item;

        // Builds a CategoryItemView5 when nothing is recycled, and calls onFinishInflate by hand
        // because it is created in code.
        if (recycledView == null) {
            CategoryItemView5 v = new CategoryItemView5(context, null, R.attr.list_item_select_product);
            item = v;
            v.onFinishInflate();
        } else {
            item = (SelectableProductItem) recycledView;
        }

        item.selected = itemSelected;
        if (itemSelected) {
            item.applySelectedColors();
        } else {
            item.applyUnselectedColors();
        }

        if (row != null) {
            item.binder = row;
            UUID flbid = row.getUuid(row.table.getFieldIndex("flbid"));
            // When flbid equals AppConfig.uuidIota, the title is the text before the first slash
            // of KHLBMC: A/B shows A, and text without a slash is shown whole.
            if (flbid.equals(AppConfig.uuidIota)) {
                String khlbmc = item.binder.getString(item.binder.table.getFieldIndex("KHLBMC"));
                String[] parts = khlbmc.split("/");
                item.titleText.setText(parts[0]);
            } else {
                item.titleText.setText(row.getString(row.table.getFieldIndex("khlbmc")));
            }

            // Load code by flbid: uuidIota gives 1, uuidKappa 3, uuidLambda 4, and anything else
            // 5.
            int msgId;
            if (flbid.equals(AppConfig.uuidIota)) {
                msgId = 1;
            } else if (flbid.equals(AppConfig.uuidKappa)) {
                msgId = 3;
            } else if (flbid.equals(AppConfig.uuidLambda)) {
                msgId = 4;
            } else {
                msgId = 5;
            }
            item.scheduleMessage(msgId);
        }

        return item;
    }

    public void applyUnselectedColors() {
        this.countText.setTextColor(this.getResources().getColor(R.color.text_gary_background));
        this.setBackgroundColor(0);

        // The title turns gray only when a gs value is present and not above zero; a row with no
        // gs yet keeps the black title.
        if (this.binder != null && this.binder.getExtra("gs") != null
                && this.binder.getInt(this.binder.table.getFieldIndex("gs")) <= 0) {
            this.titleText.setTextColor(this.getResources().getColor(R.color.text_gary_background));
        } else {
            this.titleText.setTextColor(this.getResources().getColor(R.color.productName_black));
        }
    }

    /**
     * load does nothing and isLoaded reports true; loading is driven instead by scheduleMessage,
     * called from obtain.
     */
    @Override
    public void load() {
    }

    /**
     * Drops any pending load message of every code before queueing it, so fast rebinding while
     * scrolling loads once, 100 ms after the last request.
     */
    public void scheduleMessage(int what) {
        // Codes 2 and 6 are not removed, so a result already posted for the previous row can still
        // be shown.
        this.handler.removeMessages(1);
        this.handler.removeMessages(3);
        this.handler.removeMessages(4);
        this.handler.removeMessages(5);
        this.handler.removeMessages(what);
        this.handler.sendEmptyMessageDelayed(what, 100L);
    }

    @Override
    public void setSelectedStatus(boolean isSelected) {
        // Recolors the entry and sets the framework's selected state for the view.
        if (isSelected) {
            this.applySelectedColors();
            this.setSelected(true);
        } else {
            this.applyUnselectedColors();
            this.setSelected(false);
        }
    }

    public void applySelectedColors() {
        this.setBackgroundColor(this.getResources().getColor(R.color.blue_main));
        // -1 is the ARGB value 0xFFFFFFFF, opaque white.
        this.titleText.setTextColor(-1);
        this.countText.setTextColor(-1);
    }

    @Override
    public boolean isLoaded() {
        return true;
    }

    public void showVisitName(int visitCount) {
        // Posts through the main-looper handler so callers on any thread can hand over the count;
        // code 6 shows it as a decimal string taken from the bundle.
        Message m = this.handler.obtainMessage();
        m.arg1 = visitCount;
        m.what = 6;
        Bundle b = new Bundle();
        b.putString("visitName", "" + visitCount);
        m.setData(b);
        m.sendToTarget();
    }

    public void showCount(int gs) {
        // Posts code 2 with the count in arg1 for display on the main thread.
        Message m = this.handler.obtainMessage();
        m.arg1 = gs;
        m.what = 2;
        m.sendToTarget();
    }
}
