/*
 * Shows a customer's history table as a RecyclerView list that mixes month header rows and bill
 * rows, chosen by each row's "rowtype" field. Header rows show a month label, and the first row
 * also has a calendar icon that reports taps to monthClickListener. Bill rows show a date, a
 * colored type label, the operator, the amount and the "zy" text. Tapping a bill row opens a
 * detail screen chosen by its "djlx" code. history and both listeners must be assigned before rows
 * are bound or tapped.
 */
package app.adapter;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.ixrilor.fenxiao.R;
import com.ixrilor.fenxiao.application.CurrentApplication;

import app.customer.ui.OrderReversalFragment;
import app.data.Row;
import app.data.Table;
import app.config.PaymentType;
import app.dialog.BaseFragment;
import app.dialog.BillDetailPresenter;
import app.receipt.ui.CollectMoneyDetailFragment;
import app.receipt.ui.RedReverseFragment;
import app.sales.ReceivableBill;
import app.util.bind.ValueHelper;
import app.util2.ConvertUtils;
import app.util2.DateUtils;
import app.util2.DbUtils;

import java.util.UUID;

public class CustomerHistoryAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * These are the backing rows, and null counts as an empty list. Every other method indexes
     * rows by adapter position, so the list order is the display order.
     */
    public Table history = null;

    public Context context;

    /**
     * Declared as the empty HistoryActionListener, but a tap on a bill row casts it to
     * BillDetailPresenter, so the object stored here must be one or the tap throws
     * ClassCastException.
     */
    public HistoryActionListener actionListener;

    /**
     * Called only from the calendar icon at position 0, so it must be non-null before that icon is
     * tapped.
     */
    public OnMonthClickListener monthClickListener; //listener for month click.

    @Override
    public int getItemViewType(int position) {
        Row currentRow = history.rows.get(position);
        return currentRow.getInt(currentRow.table.getFieldIndex("rowtype"));
    }

    @Override
    public int getItemCount() {
        // The null guard lets the list be attached before history is loaded. The other methods are
        // only asked about positions below this count, so they skip the check.
        return history == null ? 0 : history.getRowCount();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == 0) {
            View view = LayoutInflater.from(context).inflate(R.layout.list_item_customer_info_history_month, parent, false);
            return new HistoryMonthHolder(view);
        } else {
            View view = LayoutInflater.from(context).inflate(R.layout.list_item_customer_info_history_content, null);
            return new HistoryContentHolder(view);
        }
    }


    /**
     * check if to show month or to show content based on holder type.
     */
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        // Binding is dispatched by holder class, which onCreateViewHolder chose from the row type.
        if (holder instanceof HistoryMonthHolder) {
            // holder for month header.
            Row currentRow = history.rows.get(position);
            HistoryMonthHolder dateHolder = (HistoryMonthHolder) holder;
            // Only the header at position 0 gets the calendar icon. Other headers set it to GONE
            // so that a recycled holder does not keep an icon from an earlier bind.
            if (position == 0) {
                dateHolder.calendarIcon.setVisibility(View.VISIBLE);
                dateHolder.calendarIcon.setOnClickListener((v -> monthClickListener.onMonthClick()));
            } else {
                dateHolder.calendarIcon.setVisibility(View.GONE);
            }
            // The header text is the row's "djlxmc" value with a fixed suffix added by the format
            // string.
            dateHolder.monthView.setText(String.format("%s月", currentRow.getString(currentRow.table.getFieldIndex("djlxmc"))));
        } else {
            // holder for history content.
            Row currentRow = history.rows.get(position);
            HistoryContentHolder contentHolder = (HistoryContentHolder) holder;
            // The listener captures currentRow, so a tap always acts on the row bound here; a
            // later bind replaces the listener.
            contentHolder.itemView.setOnClickListener(v -> {
                BillDetailPresenter presenter = (BillDetailPresenter) actionListener;
                ReceivableBill bill = null;
                // "djlx" picks one of three paths. Code 1906 opens an order reversal screen; codes
                // 1913, 1928 and 1933 open a receipt screen; every other code goes to the
                // presenter.
                int billType = currentRow.getInt(currentRow.table.getFieldIndex("djlx"));
                if (billType != 1906) {
                    if (billType != 1913 && billType != 1928 && billType != 1933) {
                        // For all other codes, loading is handed to CurrentApplication.executor
                        // instead of running inside the click handler; loadBillDetails decides
                        // what is shown.
                        CurrentApplication.executor.execute(() -> presenter.loadBillDetails(currentRow));
                    } else {
                        // For these codes, "djid" is looked up as an id in cw_cqkdzb. A local hit
                        // opens a red-reverse screen for that record; otherwise the id goes to a
                        // collect-money detail screen.
                        UUID billId = currentRow.getUuid(currentRow.table.getFieldIndex("djid"));
                        BaseFragment fragment;
                        // bill stored locally: open it with its customer and date
                        if (DbUtils.exists("select 1 from cw_cqkdzb where id = ?", new String[]{billId.toString()})) {
                            // The query selects the record by id, and each column is copied into
                            // the matching ReceivableBill field, through ValueHelper or by reading
                            // the cursor directly.
                            Cursor cursor = DbUtils.rawQueryWithArgs("SELECT [ID],[DJBH],[LX],[WLDWID],[PPID],[ZYID],[KMID],[JE],[SJJE],[SKFS],\n[SKJE],[SKFY],[SHR],[SHRQ],[BZ],[CZR],[CZRQ],[BMID],[CKID],[YWYID],[IsExamine],\n[SYJE],[gxsj],[CompanyGuid],[sfzf],[HCDID],[sfsc],[mobileID],[ysk],[yhje],[PRINTID]\n FROM [CW_CQKDZB] where id = ?",
                                    new String[]{billId.toString()});
                            // Only the first row is read; if none comes back, bill stays null.
                            if (cursor.moveToNext()) {
                                bill = new ReceivableBill();
                                bill.recordId = ValueHelper.readCursorUuid(cursor, "ID");
                                bill.docNo = cursor.getString(cursor.getColumnIndex("DJBH"));
                                bill.type = PaymentType.fromCode(ConvertUtils.toInt(cursor.getString(cursor.getColumnIndex("LX"))));
                                bill.customerId = ValueHelper.getGuid(cursor, "WLDWID");
                                bill.brandId = ValueHelper.readCursorUuid(cursor, "PPID");
                                bill.deptId = ValueHelper.getGuid(cursor, "ZYID");
                                bill.accountId = ValueHelper.getGuid(cursor, "KMID");
                                bill.amount = ValueHelper.getDouble(cursor, "JE");
                                bill.shippedAmount = ValueHelper.getDouble(cursor, "SJJE");
                                bill.payMethod = ValueHelper.getInt(cursor, "SKFS");
                                bill.receivedAmount = ValueHelper.getDouble(cursor, "SKJE");
                                bill.fee = ValueHelper.getDouble(cursor, "SKFY");
                                bill.memo = cursor.getString(cursor.getColumnIndex("SHR"));
                                bill.updateTime = ValueHelper.getDate(cursor, "SHRQ");
                                bill.setNote(cursor.getString(cursor.getColumnIndex("BZ")));
                                bill.operator = cursor.getString(cursor.getColumnIndex("CZR"));
                                bill.operateDate = ValueHelper.getDate(cursor, "CZRQ");
                                bill.cashierId = ValueHelper.getGuid(cursor, "BMID");
                                bill.warehouseId = ValueHelper.getGuid(cursor, "CKID");
                                bill.salesmanId = ValueHelper.getGuid(cursor, "YWYID");
                                bill.verified = ValueHelper.getBoolean(cursor, "IsExamine");
                                bill.balanceAmount = ValueHelper.getDouble(cursor, "SYJE");
                                bill.ownerCompanyId = ValueHelper.readCursorUuid(cursor, "CompanyGuid");
                                bill.departmentId = ValueHelper.readCursorUuid(cursor, "HCDID");
                                bill.mobileId = cursor.getString(cursor.getColumnIndex("mobileID"));
                                bill.receivable = ValueHelper.getDouble(cursor, "ysk");
                                bill.discountAmount = ValueHelper.getDouble(cursor, "yhje");
                                bill.printId = ValueHelper.getGuid(cursor, "PRINTID");
                            }
                            // Closing the cursor before the null check releases it on the
                            // early-return path as well.
                            cursor.close();
                            // When no row was read, nothing is opened and the tap has no visible
                            // effect.
                            if (bill == null) {
                                return;
                            }
                            Message message = new Message();
                            Bundle bundle = new Bundle();
                            // The bundle scopes the red-reverse screen to the bill's customer.
                            // Start and end date are both the operate date, so the range covers
                            // that one day, and cqkdzbid names the record.
                            bundle.putString("customerID", bill.customerId.toString());
                            bundle.putString("startDate", DateUtils.formatDate(bill.operateDate));
                            bundle.putString("endDate", DateUtils.formatDate(bill.operateDate));
                            bundle.putBoolean("isShowRed", true);
                            bundle.putString("cqkdzbid", bill.recordId.toString());
                            message.setData(bundle);
                            fragment = RedReverseFragment.newInstance();
                            fragment.pendingData = message;
                        } else {
                            CollectMoneyDetailFragment detailFragment = new CollectMoneyDetailFragment();
                            fragment = detailFragment;
                            // The detail fragment gets the presenter's activity, and the bill id
                            // as instanceId, before it is shown.
                            fragment.activity = presenter.activity;
                            detailFragment.instanceId = billId;
                        }
                        presenter.activity.showFragment(fragment, false);
                    }
                } else {
                    // For code 1906, the "djid" value becomes the orderId of a new
                    // OrderReversalFragment.
                    UUID billId = currentRow.getUuid(currentRow.table.getFieldIndex("djid"));
                    OrderReversalFragment orderFragment = OrderReversalFragment.newInstance();
                    orderFragment.orderId = billId;
                    presenter.activity.showFragment(orderFragment, false);
                }
            });

            // The "rq" date is shown as month-day and 24-hour time; for example, 3 March at 14:05
            // shows as 03-03 14:05.
            contentHolder.dateView.setText(DateUtils.format2(currentRow.getDate(currentRow.table.getFieldIndex("rq")), "MM-dd HH:mm"));

            TextView typeView = contentHolder.typeView;
            String type = currentRow.getString(currentRow.table.getFieldIndex("DJLXMC"));
            int backgroundID;
            // Each known type name maps to its own numbered background drawable and color. The
            // third case covers two names that share one pair, and any unlisted name falls to the
            // blue default.
            switch (type) {
                case "预收款": {
                    backgroundID = R.drawable.corner_shape_history1;
                    typeView.setTextColor(ContextCompat.getColor(context, R.color.history_backgroundColor1));
                    break;
                }
                case "销售单": {
                    backgroundID = R.drawable.corner_shape_history2;
                    typeView.setTextColor(ContextCompat.getColor(context, R.color.history_backgroundColor2));
                    break;
                }
                case "订货单":
                case "订还货单": {
                    backgroundID = R.drawable.corner_shape_history3;
                    typeView.setTextColor(ContextCompat.getColor(context, R.color.history_backgroundColor3));
                    break;
                }
                case "收欠款": {
                    backgroundID = R.drawable.corner_shape_history4;
                    typeView.setTextColor(ContextCompat.getColor(context, R.color.history_backgroundColor4));
                    break;
                }
                case "处理单": {
                    backgroundID = R.drawable.corner_shape_history5;
                    typeView.setTextColor(ContextCompat.getColor(context, R.color.history_backgroundColor5));
                    break;
                }
                case "换货单": {
                    backgroundID = R.drawable.corner_shape_history6;
                    typeView.setTextColor(ContextCompat.getColor(context, R.color.history_backgroundColor6));
                    break;
                }
                default: {
                    backgroundID = R.drawable.corner_shape_blue;  //default type view.
                    typeView.setTextColor(ContextCompat.getColor(context, R.color.blue_main));
                    break;
                }
            }
            // Background and text color are set on every bind, so a recycled label never keeps the
            // style of its previous type.
            typeView.setBackgroundResource(backgroundID);
            typeView.setText(type);

            // set values.
            ValueHelper.setViewFromField(currentRow.table, "CZR", currentRow, contentHolder.operatorView);
            // As with "CZR" on the line above, ValueHelper copies "je" and "zy" from the row into
            // the money and summary views.
            ValueHelper.setViewFromField(currentRow.table, "je", currentRow, contentHolder.moneyView);
            ValueHelper.setViewFromField(currentRow.table, "zy", currentRow, contentHolder.summaryView);
        }
    }

    /**
     * ViewHolder for history month.
     */
    public static class HistoryMonthHolder extends RecyclerView.ViewHolder {
        public ImageView calendarIcon;
        public TextView monthView;

        public HistoryMonthHolder(View itemView) {
            super(itemView);
            calendarIcon = itemView.findViewById(R.id.imageView_history_calendar);
            monthView = itemView.findViewById(R.id.textView_history_month);
        }
    }

    /**
     * ViewHolder for history content.
     */
    public static class HistoryContentHolder extends RecyclerView.ViewHolder {
        public TextView dateView, typeView, operatorView, moneyView, summaryView;

        public HistoryContentHolder(View itemView) {
            super(itemView);
            dateView = itemView.findViewById(R.id.textView_history_date);
            typeView = itemView.findViewById(R.id.textView_history_orderType);
            operatorView = itemView.findViewById(R.id.textView_history_operator);
            moneyView = itemView.findViewById(R.id.textView_history_money);
            summaryView = itemView.findViewById(R.id.textView_history_summary);
        }
    }

    /**
     * Only the context is set here; history and both listeners are assigned afterwards through the
     * public fields.
     */
    public CustomerHistoryAdapter(Context context) {
        this.context = context;
    }

    public interface OnMonthClickListener {
        void onMonthClick();
    }

    /**
     * It has no methods; the adapter uses it only as a slot for a BillDetailPresenter.
     */
    public interface HistoryActionListener {
    } //callback.
}
