/*
 * Stock-count row for a product in a category list, with three unit quantity edits (dsl, zsl,
 * xsl), a remark edit and an image. After inflation, onViewChanged binds the child views and wires
 * the plus and minus buttons to onClick6. The action buttons and quantity edits go to
 * recalculateQuantities or refreshConvertedQuantities, and the remark edit to the selected row's
 * bz field. The handlers share selectedRow and the three quantity values with the superclass.
 * Several of them do nothing while no row is selected.
 */
package app.ui.list;

import org.androidannotations.api.view.OnViewChangedNotifier;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.HasViews;
import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.customer.ui.ProductImageFragment2;
import app.data.Row;
import app.util.bind.ValueHelper;
import app.util2.UiHelper;

import com.ixrilor.fenxiao.R;

import java.math.BigDecimal;


public final class ProductCategoryKcpdView extends ProductQuantityView2 implements HasViews, OnViewChangedListener {

    // Init by constructor
    public final OnViewChangedNotifier binder;

    /**
     * Each instance registers itself on its own notifier, so the notifyViewChanged call in
     * onFinishInflate reaches only this view.
     */
    public ProductCategoryKcpdView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        this.binder = new OnViewChangedNotifier();

        // Register with this view's own notifier, then restore the previous one
        OnViewChangedNotifier lastBinder = OnViewChangedNotifier.replaceNotifier(binder);
        OnViewChangedNotifier.registerOnViewChangedListener((OnViewChangedListener) this);
        OnViewChangedNotifier.replaceNotifier(lastBinder);
    }

    /**
     * Runs once after inflation. Any view the layout lacks comes back null from findViewById,
     * which is why each listener below is attached only behind a null check.
     */
    @Override
    public void onViewChanged(HasViews v) {
        this.titleText = (TextView) v.internalFindViewById(R.id.tvRowId);
        this.productNameText = (TextView) v.internalFindViewById(R.id.tvProductName);
        this.productModelText = (TextView) v.internalFindViewById(R.id.tvProductModel);
        this.totalText = (TextView) v.internalFindViewById(R.id.tvKC);
        this.bigUnitRow = (LinearLayout) v.internalFindViewById(R.id.llDDW);
        this.decreaseDslButton = (Button) v.internalFindViewById(R.id.subtraction1);
        this.dslEdit = (EditText) v.internalFindViewById(R.id.txtDDWSL);
        this.increaseDslButton = (Button) v.internalFindViewById(R.id.addition1);
        this.bigUnitNameText = (TextView) v.internalFindViewById(R.id.tvDDW);
        this.convertRateRow = (LinearLayout) v.internalFindViewById(R.id.llFZDW);
        this.decreaseZslButton = (Button) v.internalFindViewById(R.id.subtraction2);
        this.zslEdit = (EditText) v.internalFindViewById(R.id.txtFZDWSL);
        this.increaseZslButton = (Button) v.internalFindViewById(R.id.addition2);
        this.mediumUnitNameText = (TextView) v.internalFindViewById(R.id.tvFZDW);
        this.xslRow = (LinearLayout) v.internalFindViewById(R.id.llXDW);
        this.decreaseXslButton = (Button) v.internalFindViewById(R.id.subtraction3);
        this.xslEdit = (EditText) v.internalFindViewById(R.id.txtXDWSL);
        this.increaseXslButton = (Button) v.internalFindViewById(R.id.addition3);
        this.smallUnitNameText = (TextView) v.internalFindViewById(R.id.tvXDW);
        this.productImage = (ImageView) v.internalFindViewById(R.id.iv_image);
        this.produceDateText = (TextView) v.internalFindViewById(R.id.tv_scrq); // 生产日期
        this.remarkEdit = (EditText) v.internalFindViewById(R.id.txtBZ);   // 备注

        // These three are needed only for their click listeners, so they are looked up as plain
        // views and not kept in fields.
        View btnPP = v.internalFindViewById(R.id.btnPP);
        View btnPL = v.internalFindViewById(R.id.btnPL);
        View btnSCPD = v.internalFindViewById(R.id.btnSCPD);

        if(productImage != null) {
            productImage.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // Shows the image fragment for this row's productInfo, pushed through the sale
                    // adapter without the false flag's alternative.
                    ProductImageFragment2 fragment = ProductImageFragment2.newInstance();
                    fragment.product = productInfo;
                    saleAdapter.pushFragment(fragment, false);
                }
            });
        }
        // All six plus and minus buttons share onClick6, which receives the clicked view as its
        // argument.
        if(increaseDslButton != null) {
            increaseDslButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ProductCategoryKcpdView.this.onClick6(v);
                }

            });

        }
        if(increaseZslButton != null) {
            increaseZslButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    ProductCategoryKcpdView.this.onClick6(v);
                }
            });
        }
        if(increaseXslButton != null) {
            increaseXslButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    ProductCategoryKcpdView.this.onClick6(v);
                }
            });
        }
        if(decreaseDslButton != null) {
            decreaseDslButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    ProductCategoryKcpdView.this.onClick6(v);
                }
            });
        }
        if(decreaseZslButton != null) {
            decreaseZslButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    ProductCategoryKcpdView.this.onClick6(v);
                }
            });
        }

        if(decreaseXslButton != null) {
            decreaseXslButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    ProductCategoryKcpdView.this.onClick6(v);
                }
            });
        }

        if(remarkEdit != null) {
            remarkEdit.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A tap on the remark edit opens UiHelper's edit dialog for it, through the
                    // sale adapter.
                    UiHelper.showEditDialog(remarkEdit, saleAdapter);
                }
            });
        }

        if(btnPP != null) {
            btnPP.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (null == selectedRow) {
                        return;
                    }
                    // Refreshes the converted quantities first and then recalculates, with that
                    // order kept.
                    ProductCategoryKcpdView.this.refreshConvertedQuantities();
                    ProductCategoryKcpdView.this.recalculateQuantities();
                }
            });
        }
        // Unlike btnPP, a tap here needs no selected row and runs only refreshConvertedQuantities,
        // without recalculating.
        if(totalText != null)
            totalText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    refreshConvertedQuantities();
                }
            });
        if(btnPL != null) {
            btnPL.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (null == selectedRow) {
                        return;
                    }

                    // Each setText fires that edit's watcher, but the watcher recalculates only
                    // when its own edit has focus. This explicit call therefore recalculates once
                    // all three edits read 0.
                    dslEdit.setText("0");
                    zslEdit.setText("0");
                    xslEdit.setText("0");
                    ProductCategoryKcpdView.this.recalculateQuantities();
                }
            });
        }
        if(btnSCPD != null) {
            btnSCPD.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Acts only on rows whose sfpd flag is true. It clears the three edits to
                    // empty text rather than 0 and then recalculates.
                    if (null == selectedRow || !selectedRow.getBoolean("sfpd")) {
                        return;
                    }
                    dslEdit.setText("");
                    zslEdit.setText("");
                    xslEdit.setText("");
                    ProductCategoryKcpdView.this.recalculateQuantities();
                }
            });
        }

        // This is the same view as dslEdit, since both come from R.id.txtDDWSL.
        TextView txtDDWSL = (TextView) v.internalFindViewById(R.id.txtDDWSL);  // 大包装数量
        if(txtDDWSL != null) {
            txtDDWSL.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {

                }

                @Override
                public void afterTextChanged(Editable s) {

                    try {

                        if (null == selectedRow) {
                            return;
                        }
                        // The focus test limits recalculation to changes made while this edit is
                        // focused. Text set from code while another view holds focus does not
                        // recalculate here.
                        if(dslEdit.hasFocus()) {
                            recalculateQuantities();
                        }
                    } catch (Exception e) {
                        UiHelper.showMessage(saleAdapter, "输入数据错误", new Object[0]);
                        dslQuantity = BigDecimal.ZERO;
                    }
                }
            });
        }
        TextView txtFZDWSL = (TextView) v.internalFindViewById(R.id.txtFZDWSL);
        if(txtFZDWSL != null) {
            txtFZDWSL.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                    try {

                        if (null == selectedRow) {
                            return;
                        }
                        // Same focus rule as the dsl watcher, applied to zslEdit.
                        if(zslEdit.hasFocus()) {
                            recalculateQuantities();
                        }
                    } catch (Exception e) {
                        UiHelper.showMessage(saleAdapter, "输入数据错误", new Object[0]);
                        zslQuantity = BigDecimal.ZERO;
                    }
                }
            });
        }
        TextView txtXDWSL = (TextView) v.internalFindViewById(R.id.txtXDWSL);
        if(txtXDWSL != null)
            txtXDWSL.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }
                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }
                @Override
                public void afterTextChanged(Editable s) {
                    try {
                        if (null == selectedRow) {
                            return;
                        }
                        if(xslEdit.hasFocus())
                            recalculateQuantities();
                    } catch (Exception e) {
                        UiHelper.showMessage(saleAdapter, "出现错误！" + e.getMessage(), new Object[0]);
                        xslQuantity = BigDecimal.ZERO;
                    }
                }
            });
        TextView txtBZ = (TextView)v.internalFindViewById(R.id.txtBZ);  // 备注
        if(txtBZ != null) {
            txtBZ.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                    /**备注**/
                    String bz = remarkEdit.getText().toString();
                    Log.d(tag, "tv_bzTextChanged: " + bz);
                    if (selectedRow != null) {
                        // The row is written only when bz differs from its current value. The same
                        // text is then copied to the row stored under the editrow extra, if there
                        // is one, so both rows carry the same remark.
                        if (!ValueHelper.fieldEquals(selectedRow.table, "bz", selectedRow, bz)) {
                            selectedRow.values[selectedRow.table.getFieldIndex("bz")] = bz;
                            if (selectedRow.getExtra("editrow") != null) {
                                Row editRow = (Row)selectedRow.getExtra("editrow");
                                editRow.values[editRow.table.getFieldIndex("bz")] = bz;
                            }
                        }
                    }
                }
            });
        }
    }

    @Override
    public <T extends View> T internalFindViewById(int id) {
        return findViewById(id);
    }

    public boolean inflated = false;

    @Override
    public void onFinishInflate() {
        // Inflates list_item_select_product_category_three_kcpd into this view once. The notifier
        // call after it runs onViewChanged, which binds every field and listener above, so none of
        // them exist before this point.
        if (!inflated) {
            inflated = true;
            inflate(this.getContext(), R.layout.list_item_select_product_category_three_kcpd, this);
            binder.notifyViewChanged((HasViews) this);
        }
        super.onFinishInflate();
    }
}
