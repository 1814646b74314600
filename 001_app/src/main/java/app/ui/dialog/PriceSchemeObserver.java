package app.ui.dialog;

import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;

import com.ixrilor.android.control.StatisticsQuantityView;

import app.data.Row;
import app.data.Table;
import app.util2.UiHelper;

/**
 * 把查到的价格填进价格对话框：每种价格一行，左边大单位价、右边小单位价，行对象放在左边控件的 tag 上供点选；
 * 最近成交价填前两行（带日期和数量）。
 */
public class PriceSchemeObserver implements Observer<Table> {
    public final BasePriceDialog dialog;

    public PriceSchemeObserver(BasePriceDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void onSubscribe(Disposable d) {
    }

    @Override
    public void onNext(Table prices) {
        int recent = 0;
        for (Row row : prices.rows) {
            // Price types are matched by exact name. A row with any other name is treated as a
            // recent deal only if its rq is non-empty.
            String name = row.getString(row.table.getFieldIndex("priceName"));
            if ("特价".equals(name)) {
                bindPrice(row, dialog.orderPriceView, dialog.standardPriceView);
            } else if ("价格方案".equals(name)) {
                bindPrice(row, dialog.orderPriceFactoryView, dialog.standardPriceFactoryView);
            } else if ("标准价".equals(name)) {
                bindPrice(row, dialog.orderPriceDepositView, dialog.standardPriceDepositView);
            } else if ("建议零售价".equals(name)) {
                bindPrice(row, dialog.orderPriceHistoryView, dialog.standardPriceHistoryView);
            } else if ("承包价".equals(name)) {
                bindPrice(row, dialog.orderPriceCostView, dialog.standardPriceCostView);
            } else if (!row.getString(row.table.getFieldIndex("rq")).isEmpty()) {
                // 带日期的是最近成交价
                if (recent == 0) {
                    // The first recent deal goes to the dialog's own item row and the second to
                    // row 3. Third and later deals are counted but not shown.
                    dialog.bindItem(row);
                } else if (recent == 1) {
                    bindRecent(row);
                }
                recent++;
            }
        }
        // 没有第二条最近成交价时不显示那一行
        if (recent < 2 && dialog.row3Layout != null) {
            dialog.row3Layout.setVisibility(android.view.View.GONE);
        }
    }

    private void bindPrice(Row row, StatisticsQuantityView bigView, StatisticsQuantityView smallView) {
        // If either view of a pair is not bound, the whole price row is skipped without error.
        if (bigView == null || smallView == null) {
            return;
        }
        bigView.setSmallUnitName(row.getString(row.table.getFieldIndex("bigUnitName")));
        bigView.setSmallValue(row.getString(row.table.getFieldIndex("bigPrice")));
        smallView.setSmallUnitName(row.getString(row.table.getFieldIndex("smallUnitName")));
        smallView.setSmallValue(row.getString(row.table.getFieldIndex("smallPrice")));
        // Only the big-unit view carries the row, so click handling must read the tag from that
        // view.
        bigView.setTag(row);
    }

    private void bindRecent(Row row) {
        bindPrice(row, dialog.orderPriceWholesale2View, dialog.standardPriceWholesale2View);
        if (dialog.wholesaleTime2Text != null) {
            dialog.wholesaleTime2Text.setText(row.getString(row.table.getFieldIndex("rq")));
        }
        if (dialog.quantityWholesale2View != null) {
            // Big, middle and small unit quantities, in the same order as the unit names below.
            dialog.quantityWholesale2View.setQuantities(row.getString(row.table.getFieldIndex("ddwsl")),
                    row.getString(row.table.getFieldIndex("zdwsl")), row.getString(row.table.getFieldIndex("xdwsl")));
            dialog.quantityWholesale2View.setUnitNames(row.getString(row.table.getFieldIndex("bigUnitName")),
                    row.getString(row.table.getFieldIndex("middleUnitName")), row.getString(row.table.getFieldIndex("smallUnitName")));
        }
    }

    @Override
    public void onError(Throwable e) {
        // A null exception message shows as the text "null".
        UiHelper.showToast("价格查询失败：" + e.getMessage());
    }

    @Override
    public void onComplete() {
    }
}
