/*
 * Row view for editing a promotion line. After a one-time inflation it binds the inherited widgets
 * and sets up their handlers. The produce-date field opens a calendar dialog, and the remark field
 * opens an edit dialog and handles a clear touch. The plus and minus buttons go through
 * onQuantityButtonClick, and the image opens a product image fragment. Two text watchers write
 * edits back: the remark text goes into currentRow's bz field, and a raised quantity is checked
 * against stock for the main product and its gifts before submitSale is called.
 */
package app.ui.list;

import org.androidannotations.api.view.OnViewChangedNotifier;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.HasViews;
import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixrilor.fenxiao.R;

import app.util2.UiHelper;
import app.ui.dialog.CalendarPickerDialog;
import app.ui.dialog.DateShortcutDialog;
import app.config.ProductInfo;
import app.config.PromotionItem;
import app.config.UserSession;
import app.customer.ui.ProductImageFragment2;
import app.util.bind.ValueHelper;

import java.util.List;


public final class PreviewEditItem extends PromotionEditListItemView implements HasViews, OnViewChangedListener {

    /**
     * notifier is made current only while this view registers, so the listener lands on this
     * instance; the previous notifier is then restored.
     */
    public PreviewEditItem(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // register with this view's own notifier, then restore the previous one
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(notifier);
        OnViewChangedNotifier.registerOnViewChangedListener((OnViewChangedListener) this);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }


    /**
     * Keeps the layout from being inflated twice if onFinishInflate runs more than once.
     */
    public boolean alreadyInflated = false;
    public final OnViewChangedNotifier notifier = new OnViewChangedNotifier();

    @Override
    public void onFinishInflate() {
        if (!alreadyInflated) {
            alreadyInflated = true;
            // ViewGroup.inflate is the same static View.inflate that the sibling row views call
            // through LinearLayout.
            ViewGroup.inflate(getContext(), R.layout.list_item_preview_edit_ptcx, this);
            notifier.notifyViewChanged((HasViews) this);
        }
        super.onFinishInflate();
    }


    @Override
    public <T extends View> T internalFindViewById(int i) {
        return (T) findViewById(i);
    }

    /**
     * The widget lookups come first because the handlers below capture these fields; each handler
     * is attached only when its view exists in the layout.
     */
    @Override
    public void onViewChanged(HasViews view) {

        rowNumberView = ((TextView) view.internalFindViewById(R.id.tvRowId));
        productNameView = ((TextView) view.internalFindViewById(R.id.tvProductName));
        statusView = ((TextView) view.internalFindViewById(R.id.tvKC));
        minusButton = ((Button) view.internalFindViewById(R.id.subtraction));
        quantityEdit = ((EditText) view.internalFindViewById(R.id.txtSL));
        plusButton = ((Button) view.internalFindViewById(R.id.addition));
        unitView = ((TextView) view.internalFindViewById(R.id.tvDW));
        priceEdit = ((EditText) view.internalFindViewById(R.id.txtDj));
        amountEdit = ((EditText) view.internalFindViewById(R.id.txtJE));
        productImage = ((ImageView) view.internalFindViewById(R.id.iv_image));
        subtitleView = ((TextView) view.internalFindViewById(R.id.tv_scrq));
        produceDateEdit = ((EditText) view.internalFindViewById(R.id.et_scrq));
        remarkEdit = ((EditText) view.internalFindViewById(R.id.tv_bz));
        priceLayout = ((LinearLayout) view.internalFindViewById(R.id.llDW));
        memberPriceView = ((TextView) view.internalFindViewById(R.id.tv_lsxs));
        if (produceDateEdit != null) {
            produceDateEdit.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // dismissHandled is set and a DateChangeListener bound to this item is given
                    // before the dialog is shown, so the picked date comes back to this row;
                    // feedback supplies the fragment manager.
                    DateShortcutDialog dialog = CalendarPickerDialog.newInstance();
                    dialog.dismissHandled = true;
                    dialog.listener = new DateChangeListener(PreviewEditItem.this);
                    dialog.showDialog(feedback.getSupportFragmentManager(), null);
                }
            });
        }
        if (remarkEdit != null) {
            remarkEdit.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A click opens an edit dialog for the remark field. Touches go to
                    // handleClearTouch, and its return value decides whether the touch is
                    // consumed.
                    UiHelper.showEditDialog(remarkEdit, feedback);
                }
            });
            remarkEdit.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    return handleClearTouch((EditText) v, event);
                }
            });

        }
        if (plusButton != null) {
            plusButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The plus and minus buttons both pass the clicked view to
                    // onQuantityButtonClick.
                    onQuantityButtonClick(v);
                }
            });
        }
        if (minusButton != null) {
            minusButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onQuantityButtonClick(v);

                }
            });

            minusButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onQuantityButtonClick(v);
                }
            });
            minusButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onQuantityButtonClick(v);
                }
            });
        }

        if (productImage != null) {
            productImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The product is read through getProduct() at click time, so the image matches
                    // whichever row is bound when the user taps.
                    ProductImageFragment2 productImageFragment = ProductImageFragment2.newInstance();
                    productImageFragment.product = getProduct();
                    feedback.showFragment(productImageFragment, false);
                }
            });

        }
        // tv_bz is looked up again as a TextView; it is the same view as remarkEdit, whose text
        // the watcher reads.
        TextView remarkText = (TextView) view.internalFindViewById(R.id.tv_bz);
        if (remarkText != null) {
            remarkText.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {

                }

                @Override
                public void afterTextChanged(Editable s) {
                    // The value is stored in the bz column only when it differs from what the row
                    // already holds, so rebinding the same text adds no write; the row and the
                    // field name bz are then passed to copyEditFields.
                    String value = PreviewEditItem.this.remarkEdit.getText().toString();
                    if (currentRow != null && !ValueHelper.fieldEquals(currentRow.table, "bz", currentRow, value)) {
                        currentRow.values[currentRow.table.getFieldIndex("bz")] = value;
                        copyEditFields(currentRow, "bz");
                    }
                }
            });
        }
        TextView qtyText = (TextView) view.internalFindViewById(R.id.txtSL);
        if (qtyText != null) {
            qtyText.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {

                }

                @Override
                public void afterTextChanged(Editable s) {
                    // Only edits made while the quantity box has focus count. A programmatic
                    // setText during binding, or the reset below, therefore triggers no stock
                    // check and no submission.
                    if (currentRow == null || !quantityEdit.hasFocus()) {
                        return;
                    }

                    int quantity = ValueHelper.parseEditIntValue(quantityEdit);
                    // A quantity at or below promotionGroup needs no stock check: a lower value is
                    // submitted at once, and an unchanged value does nothing. Example: with
                    // promotionGroup 3, typing 2 submits and typing 3 just returns.
                    if (quantity <= promotionGroup) {
                        if (quantity != promotionGroup) {
                            submitSale();
                        }
                        return;
                    }
                    int requestQuantity;
                    boolean available;
                    String stockMessage = null;
                    // Stock needed grows with the entered count. Example: a promotion item
                    // quantity of 2 and an entered quantity of 5 ask for 10 units.
                    requestQuantity = promotionItem.quantity.intValue() * quantity;
                    // A non-zero productAttr skips the stock check for the main product.
                    if (productAttr != 0 || hasStock(stockId, getProduct().getDisplayId(), requestQuantity)) {
                        available = true;
                        // Gifts are checked the same way. The main-product entry and any gift
                        // whose product sortOrder is not 0 are skipped. The first gift short of
                        // stock stops the loop, and the message names that gift only in customer
                        // mode.
                        List<PromotionItem> list = promotionItem.loadChildren(promotionItem.promotionId);
                        for (int i = 0; i < list.size(); i++) {
                            PromotionItem giftGroup = list.get(i);
                            if (giftGroup.isMainProduct) {
                                continue;
                            }

                            int giftQuantity = giftGroup.quantity.intValue() * quantity;
                            if (giftGroup.product.sortOrder == 0) {
                                ProductInfo info = new ProductInfo(giftGroup.productId);
                                if (!hasStock(stockId, info.getDisplayId(), giftQuantity)) {
                                    available = false;
                                    if (UserSession.isCustomerMode) {
                                        stockMessage = ValueHelper.appendTwoReturn(ValueHelper.newBuilder("赠品【"), giftGroup.productName, "】，库存不足！");
                                    } else {
                                        stockMessage = "赠品库存不足，不能满足出库需要！";
                                    }
                                    break;
                                }
                            }
                        }
                    } else {
                        available = false;
                        stockMessage = UserSession.isCustomerMode ? "库存不足！" : "不能完成销售！";
                    }
                    // On a shortfall the box loses focus first, so the setText that restores
                    // promotionGroup (or an empty box when it is 0) is ignored by this watcher's
                    // focus check.
                    if (!available) {
                        UiHelper.showToast(stockMessage);
                        quantityEdit.clearFocus();
                        quantityEdit.setText((promotionGroup != 0 ? ValueHelper.appendIntReturn(new StringBuilder(), promotionGroup, "") : ""));
                        return;
                    }
                    // Here the quantity is above promotionGroup and stock is confirmed, so the
                    // sale is submitted.
                    if (quantity != promotionGroup) {
                        submitSale();
                    }
                }
            });

        }

    }
}
