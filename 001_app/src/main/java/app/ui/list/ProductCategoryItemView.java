/*
 * A list row view that shows a category name and a count loaded after a delay, with a highlight
 * when selected and an orange name for six configured category ids. bind reuses or creates the
 * view, stores the row and its id, sets the name and colours, and schedules a delayed load message
 * whose code depends on the id. A handler on the main looper holds the view weakly and runs that
 * message: it either posts a value already on the row or starts a task on the application thread
 * pool. postVisitCount turns a count into message code 2, which writes the count text. The handler
 * reads data when the message runs, so data must be set before scheduleMessage.
 */
package app.ui.list;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixrilor.android.control.DelayBindListView;
import com.ixrilor.fenxiao.R;
import com.ixrilor.fenxiao.application.CurrentApplication;

import app.data.Row;
import app.util.bind.ValueHelper;
import app.util2.GuidHelper;
import app.config.AppConfig;

import java.lang.ref.WeakReference;
import java.util.UUID;

public class ProductCategoryItemView extends LinearLayout implements DelayBindListView.LazySelectable {

    /**
     * Starts as the empty GUID so the equals checks in setSelectedStatus have a non-null value
     * before the first bind.
     */
    public UUID categoryId = GuidHelper.emptyGuid();
    public TextView tipText;
    public TextView productName;
    public TextView visitCountText;

    /**
     * 设置选中状态
     */
    @Override
    public void setSelectedStatus(boolean z) {
        // Selected rows get the shared highlight; unselected rows drop it and get back the same
        // per-category colours that bind gives.
        if (z) {
            applySelectedStyle();
            setSelected(true);
        } else {
            // Colour 0 is fully transparent, which clears the highlight background.
            setBackgroundColor(0);
            // 恢复默认颜色
            if (categoryId.equals(AppConfig.uuidIota)
                    || categoryId.equals(AppConfig.uuidMu)
                    || categoryId.equals(AppConfig.uuidBeta)
                    || categoryId.equals(AppConfig.uuidKappa)
                    || categoryId.equals(AppConfig.uuidLambda)
                    || categoryId .equals(AppConfig.uuidOmega)) {
                // Only the six configured ids get the orange name; any other id gets the default
                // black.
                productName.setTextColor(getResources().getColor(R.color.ics_orange_dark));
            } else {
                productName.setTextColor(getResources().getColor(R.color.productName_black));
            }

            visitCountText.setTextColor(getResources().getColor(R.color.text_gary_background));
            setSelected(false);
        }
    }

    /**
     * Both setSelectedStatus and bind call this, so both selection paths paint the same blue
     * background and white text.
     */
    public final void applySelectedStyle() {
        // 主色调
        setBackgroundColor(getResources().getColor(R.color.blue_main));
        productName.setTextColor(Color.WHITE);
        visitCountText.setTextColor(Color.WHITE);
    }

    /**
     *  设置访问次数
     * @param s
     */
    public void setVisitCount(String s) {
        // Runs on the main thread when message code 2 is handled.
        this.visitCountText.setText(s);
    }

    /**
     * With no view to recycle, a new one is created and the click listener is attached once; a
     * recycled view keeps the listener it already has.
     */
    public static ProductCategoryItemView bind(Context context, View view, Row row, boolean selected, final int position, View.OnClickListener onProductImageClickListener) {
        ProductCategoryItemView v = null;

        if (view == null) {
            SelectCustomerCategoryView cl = new SelectCustomerCategoryView(context);
            v = cl;

            // A view built in code gets no inflation callback, so it is called here to set up the
            // children before tipText is used just below.
            cl.onFinishInflate();

            v.tipText.setOnClickListener(onProductImageClickListener);
        } else {
            v = (ProductCategoryItemView) view;
        }

        if (row != null) {
            // The delayed handler reads data when it runs, so it has to be assigned before
            // scheduleMessage.
            v.data = row;

            // 客户类别ID
            v.categoryId = row.getUuid(row.table.getFieldIndex("id"));

            // After the name is set, the load code is chosen by id: uuidIota gives 1, uuidMu 6,
            // uuidKappa 3, uuidLambda 4, and any other id, uuidBeta and uuidOmega included, gives
            // 5.
            ValueHelper.setViewFromField(row.table, "KHLBMC", row, v.productName);

            // 根据id加载数量
            v.scheduleMessage(
                    v.categoryId.equals(AppConfig.uuidIota)
                    ? 1
                    : v.categoryId.equals(AppConfig.uuidMu)
                    ? 6
                    : v.categoryId.equals(AppConfig.uuidKappa)
                    ? 3
                    : v.categoryId.equals(AppConfig.uuidLambda)
                    ? 4
                    : 5
            );
        }

        // The shared click listener reads this tag to find which row was tapped.
        v.tipText.setTag(position);

        v.categoryId = row.getUuid(row.table.getFieldIndex("id"));
        // A recycled view may still carry a previous row's highlight, so colours are reset here:
        // for any id but uuidIota, and for uuidIota only when gs is above 0. A uuidIota row with
        // gs 0 keeps whatever colours the view had.
        if (!v.categoryId.equals(AppConfig.uuidIota)
                || (v.categoryId.equals(AppConfig.uuidIota) && row.getInt(row.table.getFieldIndex("gs")) > 0)) {

            v.productName.setTextColor(
                    context.getResources().getColor(R.color.productName_black));

            v.setBackgroundColor(0);
            ValueHelper.setTextColorRes(context, R.color.text_gary_background, v.visitCountText);
        }

        // Runs after the reset, so the six configured ids end with an orange name.
        if (v.categoryId.equals(AppConfig.uuidIota)
                || v.categoryId.equals(AppConfig.uuidMu)
                || v.categoryId.equals(AppConfig.uuidBeta)
                || v.categoryId.equals(AppConfig.uuidKappa)
                || v.categoryId.equals(AppConfig.uuidLambda)
                || v.categoryId.equals(AppConfig.uuidOmega)
                ) {
            ValueHelper.setTextColorRes(context, R.color.ics_orange_dark, v.productName);
            ValueHelper.setTextColorRes(context, R.color.text_gary_background, v.visitCountText);
        }

        // 设置选中状态
        if (selected) {
            // Selection is applied last, so its blue background and white text override the
            // colours set above.
            v.applySelectedStyle();
            v.setSelected(true);
        } else {
            v.setSelected(false);
        }

        return v;
    }

    /**
     * The handler is bound to the main looper, so every message code is handled on the UI thread.
     */
    public Handler handler = new ItemHandler(this);
    public static class ItemHandler extends Handler{

        /**
         * Held weakly so a pending delayed message does not keep a discarded view alive;
         * handleMessage returns early once the view is gone.
         */
        public WeakReference<ProductCategoryItemView> ownerRef = null;

        public ItemHandler(ProductCategoryItemView itemView){
            super(Looper.getMainLooper());
            ownerRef = new WeakReference<>(itemView);
        }

        @Override
        public void handleMessage(Message msg) {

            if (this.ownerRef == null)
                return;
            final ProductCategoryItemView view = this.ownerRef.get();
            if (view == null)
                return;

            super.handleMessage(msg);

            // Codes 1, 3, 4, 5 and 6 ask for a load; code 2 carries a finished count in arg1.
            final int id = msg.what;
            switch(id) {
                case 1:
                    // When the row already has the extra, its gs value is posted as code 2 at
                    // once; otherwise a background task is started on the application thread pool.
                    if (view.data.getExtra("gs") != null)
                        view.postVisitCount(view.data.getInt(view.data.table.getFieldIndex("gs")));
                    else
                        CurrentApplication.threadPool.execute(new CategoryCountTask(view));
                    break;
                case 2:
                    int value = msg.arg1;
                    // A count of zero or less shows as blank text rather than 0.
                    if (value > 0)
                        view.setVisitCount(String.valueOf(value));
                    else
                        view.setVisitCount("");
                    break;
                case 3:
                    if (view.data.getExtra("xlbf") != null)
                        view.postVisitCount(view.data.getInt(view.data.table.getFieldIndex("gs")));
                    else
                        CurrentApplication.threadPool.execute(new CodeFetchTask(view));
                    break;
                case 4:
                    if (view.data.getExtra("cqwbf") != null)
                        view.postVisitCount(view.data.getInt(view.data.table.getFieldIndex("gs")));
                    else
                        CurrentApplication.threadPool.execute(new RefreshCountTask(view));
                    break;
                case 5:
                    if (view.data.getExtra("khbftj") != null)
                        view.postVisitCount(view.data.getInt(view.data.table.getFieldIndex("gs")));
                    else
                        CurrentApplication.threadPool.execute(new CustomerCountTask2(view));
                    break;
                // Codes 5 and 6 test the same extra but start different tasks.
                case 6:
                    if (view.data.getExtra("khbftj") != null)
                        view.postVisitCount(view.data.getInt(view.data.table.getFieldIndex("gs")));
                    else
                        CurrentApplication.threadPool.execute(new VisitCountTask(view));
            }
        }
    }

    @Override
    public boolean isLoaded() {
        // The list's lazy loading is not used: this always reports loaded and load does nothing,
        // since bind schedules loading itself.
        return true;
    }

    @Override
    public void load() {
    }

    public void scheduleMessage(int msgId){
        // Pending load messages of every code are dropped first. Rapid rebinds during scrolling
        // then collapse into one load, 100 ms after the last bind.
        handler.removeMessages(1);
        handler.removeMessages(3);
        handler.removeMessages(4);
        handler.removeMessages(5);
        handler.removeMessages(6);
        // For example, a bind at 0 ms with code 5 and a rebind at 50 ms with code 3 leave only
        // code 3, which runs at 150 ms. Code 2 is not removed, so a count already posted is still
        // shown.
        handler.sendEmptyMessageDelayed(msgId, 100);
    }

    public void postVisitCount(final int count){
        // Obtaining the message from the handler sets it as the target; sendToTarget queues it on
        // the main looper, so background tasks may call this.
        final Message message = handler.obtainMessage();
        message.arg1 = count;
        message.what = 2;
        message.sendToTarget();
    }

    public Row data = null;

    /**
     * The child view fields stay null until a subclass inflates its layout.
     */
    public ProductCategoryItemView(Context context) {
        super(context);
    }
}
