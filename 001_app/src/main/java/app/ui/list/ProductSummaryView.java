/*
 * List row that summarises either a money line or a product line. bindItem stores the Row and
 * calls load at once, which fills the label, total and difference texts and shows hintImage when
 * nothing remains. LX values "1" and "2" select the money layout; any other value looks up the
 * product by CPID.
 */
package app.ui.list;

import android.content.Context;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixrilor.android.control.DelayBindRecyclerView;

import app.config.ProductInfo;
import app.data.Row;
import app.main.MainActivity;
import app.util2.ConvertUtils;
import app.util2.StringUtils;

import java.math.BigDecimal;

public class ProductSummaryView extends LinearLayout
    implements DelayBindRecyclerView.LazyItem {
  public MainActivity host = null;

  public TextView primaryText;
  public ImageView hintImage;
  public TextView totalText;
  public TextView differenceText;
  public TextView priceText;
  public TextView unitText;

  public Row row;

  /**
   * Returns a PlanItemView, a subclass of this view, after calling onFinishInflate on it by hand.
   */
  public static ProductSummaryView create(Context context) {
    PlanItemView planItemView = new PlanItemView(context);
    planItemView.onFinishInflate();
    return planItemView;
  }

  public ProductSummaryView(Context context) {
    super(context);
    host = (MainActivity)context;
  }

  @Override public void bindItem(int position, Row item, boolean current) {
    this.row = item;
    load();
  }

  @Override public boolean isLoaded() {
    return true;
  }

  @Override public void load() {
    // Both amounts are rounded to two places with HALF_UP before use, so 12.345 becomes 12.35.
    BigDecimal totalPrice = row.getDecimal(row.table.getFieldIndex("je"), -1).setScale(2, BigDecimal.ROUND_HALF_UP);
    BigDecimal remainPrice = row.getDecimal(row.table.getFieldIndex("syje"), -1).setScale(2, BigDecimal.ROUND_HALF_UP);
    int quantity = row.getInt(row.table.getFieldIndex("sl"));
    int remaining = row.getInt(row.table.getFieldIndex("sysl"));
    // For money lines, the difference is je minus syje: je 100.00 and syje 40.00 show 60.00 beside
    // a total of 100.00, and hintImage stays hidden until syje is exactly zero.
    if (row.getString(row.table.getFieldIndex("LX")).equals("1") || row.getString(row.table.getFieldIndex("LX")).equals("2")) {
      primaryText.setText(row.getString(row.table.getFieldIndex("LX")).equals("1") ? "现金" : "预收款");
      differenceText.setText(ConvertUtils.formatDecimalOr(totalPrice.subtract(remainPrice), "--"));
      totalText.setText(ConvertUtils.formatDecimalOr(totalPrice, "--"));
      hintImage.setVisibility(remainPrice.compareTo(BigDecimal.ZERO) == 0 ? VISIBLE : INVISIBLE);
    } else {
      ProductInfo productInfo = new ProductInfo(row.getUuid(row.table.getFieldIndex("CPID")));
      // An empty product name together with a zero conversionRate is taken as no access to this
      // product, and every value shows as a placeholder.
      if (StringUtils.isEmpty(productInfo.productName) && productInfo.conversionRate.compareTo(BigDecimal.ZERO) == 0) {
        primaryText.setText("终端无此产品权限。");
        differenceText.setText("--");
        totalText.setText("--");
        hintImage.setVisibility(INVISIBLE);
      } else {
        primaryText.setText(productInfo.productName);
        // sold is sl minus sysl: with sl 10 and sysl 4, the difference shows 6 formatted in
        // product units, and zero sold shows "--".
        int sold = quantity - remaining;
        if (sold == 0) {
          differenceText.setText("--");
        } else {
          differenceText.setText(productInfo.formatQuantity(sold));
        }
        totalText.setText(productInfo.formatQuantity(quantity));
        hintImage.setVisibility(remaining == 0 ? VISIBLE : INVISIBLE);
      }
    }
  }
}
