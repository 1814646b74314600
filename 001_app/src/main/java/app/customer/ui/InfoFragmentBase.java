/*
 * Holds the view references used by document detail screens: the customer header, the document
 * header fields, and per-item fields such as size, color, spec, brand, unit, quantity, tax, total
 * and discount. The class has no behavior of its own apart from its factory.
 */
package app.customer.ui;

import android.widget.ImageView;
import android.widget.TextView;

import app.dialog.BaseFragment;

public class InfoFragmentBase extends BaseFragment {
    public ImageView customerPhoto;
    public TextView customerName;
    public TextView customerAddress;
    public TextView storageNumberText;
    public TextView dateText;
    public TextView moneyText;
    public TextView documentTypeText;
    public TextView remarksText;

    public TextView codeText;
    public TextView priceText;
    public TextView amountText;

    public TextView sizeText;//尺码
    public TextView colorText;//颜色
    public TextView specText;//规格
    public TextView brandText;//品牌
    public TextView unitText;//单位
    public TextView quantityText;//数量
    public TextView taxText;//税额
    public TextView totalText;//合计金额
    public TextView discountText;//折扣

    public TextView noteText;

    public TextView createTimeText;
    public TextView auditTimeText;

    /**
     * The factory returns a new ResourceFragment.
     */
    public static ResourceFragment newInstance() {
        return new ResourceFragment();
    }
}
