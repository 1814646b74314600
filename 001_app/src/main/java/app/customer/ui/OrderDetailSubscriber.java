/*
 * Fills the bill detail fragment from one query result: table 0 supplies the header (product,
 * spec, remark, amount, quantities and a progress bar) and table 1 the detail list. onError and
 * onComplete both dismiss the fragment's billOwner, and onError also shows a confirm dialog with
 * the exception message. onSubscribe does nothing, so the subscription is not kept here.
 */
package app.customer.ui;

import android.view.View;
import android.widget.ArrayAdapter;

import app.data.ResultSet;
import app.data.Row;
import app.data.Table;
import app.dialog.BaseFragment;
import app.sales.query.SalesQueries;
import app.ui.dialog.ConfirmDialog;
import app.util.bind.ValueHelper;
import app.util2.UiHelper;

import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;

public class OrderDetailSubscriber implements Observer {
    public final BillDetailFragment activity;

    public OrderDetailSubscriber(BillDetailFragment activity) {
        this.activity = activity;
    }

    @Override
    public void onSubscribe(Disposable disposable) {

    }

    @Override
    public void onNext(Object data) {
        // Each emitted item is cast to ResultSet; any other type throws ClassCastException inside
        // onNext.
        ResultSet r = (ResultSet) data;
        BillDetailFragment activity = this.activity;
        Table table = r.getTable(0);

        // 表头：商品信息、金额与数量
        if (table != null && table.getRowCount() > 0) {
            Row row = table.getRow(0);
            ValueHelper.bindText(row.table, "cpmc", row, activity.productNameText);
            ValueHelper.bindText(row.table, "ggxh", row, activity.specText);
            int saleType = row.getInt(row.table.getFieldIndex("xslx"));
            // For any sale type other than 1201 the remark is shown and filled from the config row
            // for that type; if no config row comes back it stays visible with its previous text.
            if (saleType != 1201) {
                activity.remarkText.setVisibility(View.VISIBLE);
                Table typeTable = SalesQueries.getSystemConfig(saleType);
                if (typeTable != null && typeTable.getRowCount() > 0) {
                    Row typeRow = typeTable.getRow(0);
                    ValueHelper.bindText(typeRow.table, "bz", typeRow, activity.remarkText);
                }
            } else {
                activity.remarkText.setVisibility(View.GONE);
            }
            activity.amountText.setText(ValueHelper.formatScaledPlain(row, row.table.getFieldIndex("je"), -1, 2, 4));
            int quantity = row.getInt(row.table.getFieldIndex("sl"));
            int remainingQuantity = row.getInt(row.table.getFieldIndex("sysl"));
            int middleRatio = row.getInt(row.table.getFieldIndex("zlhsbl"));
            int wholeRatio = row.getInt(row.table.getFieldIndex("zjhsbl"));
            String bigUnit = row.getString(row.table.getFieldIndex("ddwmc"));
            String middleUnit = row.getString(row.table.getFieldIndex("zdwmc"));
            String smallUnit = row.getString(row.table.getFieldIndex("xdwmc"));
            // The pending text shows the remaining quantity, and the quantity text shows total
            // over returned, where returned is quantity minus remaining. Example: quantity 10 and
            // remaining 4 give total 10 and returned 6, each split into big, middle and small
            // units through the two ratios.
            activity.pendingText.setText(String.format("待还：%s",
                    SalesQueries.formatQuantity(remainingQuantity, middleRatio, wholeRatio, bigUnit, middleUnit, smallUnit)));
            String totalText = SalesQueries.formatQuantity(quantity, middleRatio, wholeRatio, bigUnit, middleUnit, smallUnit);
            String returnedText = SalesQueries.formatQuantity(quantity - remainingQuantity, middleRatio, wholeRatio, bigUnit, middleUnit, smallUnit);
            activity.quantityText.setText(String.format("%s/%s", totalText, returnedText));
            // 进度条宽度按剩余数量占比计算
            int screenWidth = UiHelper.getScreenWidth(activity.activity);
            // The float cast keeps the ratio from truncating to 0 under integer division. Example:
            // screen width 1080, remaining 4, quantity 10 gives 1080 × 0.4 = 432 pixels.
            activity.progressView.getLayoutParams().width = (int) (screenWidth * ((float) remainingQuantity / quantity));
        }

        // 明细列表
        BillDetailFragment fragment = this.activity;
        // The detail list is refilled even when the header table is empty; clearing first keeps
        // rows from piling up across emissions.
        Table detailTable = r.getTable(1);
        ArrayAdapter adapter = fragment.detailAdapter;
        adapter.clear();
        adapter.addAll(detailTable.rows);
        fragment.detailListView.setAdapter(fragment.detailAdapter);
    }

    @Override
    public void onError(Throwable throwable) {
        // The billOwner is dismissed before the error dialog is shown.
        this.activity.billOwner.dismiss();
        BaseFragment fragment = this.activity;
        String message = throwable.getMessage();
        ConfirmDialog.Builder builder = new ConfirmDialog.Builder(fragment.activity);
        builder.positiveText = "确定";
        builder.title = "历史下载";
        builder.message = String.format("下载出错，错误信息：%s", message);
        builder.show();
    }

    @Override
    public void onComplete() {
        activity.billOwner.dismiss();
    }

}
