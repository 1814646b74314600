/*
 * Builds one editable order-line row. On the first onFinishInflate it inflates its layout into
 * itself and fires its injector, which calls onViewChanged. That call looks up each child view by
 * id into fields inherited from SaleRowView3 and attaches listeners. Clicks open dialogs or
 * fragments for the unit, sale type, price level and product picture, add a sibling row to the
 * same table, or step quantities. Text edits in the price, amount and three quantity boxes go to
 * handlers of the base class, and price reloading is pushed onto a delayed background task.
 */
package app.ui.list;

import org.androidannotations.api.BackgroundExecutor;
import org.androidannotations.api.view.OnViewChangedNotifier;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.HasViews;
import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.data.Row;
import app.data.Table;
import app.order.ui.SaleOrderEditFragment;
import app.sales.PriceInfo;
import app.sales.Warehouse;
import app.sales.query.SalesQueries;
import app.config.UserSession;
import app.customer.ui.ProductImageFragment2;
import app.ui.dialog.BasePriceDialog;
import app.ui.dialog.ListPickerDialog;
import app.util.bind.ValueHelper;

import com.ixrilor.fenxiao.R;

import java.math.BigDecimal;
import java.util.Map;


/**
 * The widget fields filled in onViewChanged and the handlers it calls, such as showUnitPicker and
 * onQuantityButtonClick, are inherited; this class only binds them to the layout and to the
 * clicks.
 */
public final class AddOrderItemView extends SaleRowView3 implements HasViews, OnViewChangedListener {
   /**
    * Set before inflating, so a second onFinishInflate call neither inflates the layout again nor
    * attaches the listeners twice.
    */
   public boolean inflated = false;
   /**
    * Holds this view as its registered listener, so notifyViewChanged on it runs onViewChanged
    * once the child views exist.
    */
   public final OnViewChangedNotifier injector = new OnViewChangedNotifier();

   /**
    * Child views do not exist yet during construction; every lookup waits for onFinishInflate.
    */
   public AddOrderItemView(Context context, AttributeSet attrs, int defStyle) {
      super(context, attrs, defStyle);
      // register this view with its own notifier while that notifier is the current one
      OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(this.injector);
      // The swap lets registerOnViewChangedListener attach this view to its own injector; restoring the previous value
      // afterwards keeps any outer view that is being built on its own notifier.
      OnViewChangedNotifier.registerOnViewChangedListener((OnViewChangedListener) this);
      OnViewChangedNotifier.replaceNotifier(previousNotifier);
   }

   @Override
   public void onViewChanged(HasViews view) {
      this.rowNumberView = (TextView)view.internalFindViewById(R.id.tvRowId);
      this.productNameView = (TextView)view.internalFindViewById(R.id.tvProductName);
      this.saleTypeView = (TextView)view.internalFindViewById(R.id.comType);
      this.priceLevelView = (TextView)view.internalFindViewById(R.id.labZHCJJ);
      this.messageView = (TextView)view.internalFindViewById(R.id.tvKC);
      this.bigUnitRow = (LinearLayout)view.internalFindViewById(R.id.llDDW);
      this.minusBigButton = (Button)view.internalFindViewById(R.id.subtraction1);
      this.bigQuantityInput = (EditText)view.internalFindViewById(R.id.txtDDWSL);
      this.plusBigButton = (Button)view.internalFindViewById(R.id.addition1);
      this.bigUnitNameView = (TextView)view.internalFindViewById(R.id.tvDDW);
      this.midUnitRow = (LinearLayout)view.internalFindViewById(R.id.llFZDW);
      this.minusMidButton = (Button)view.internalFindViewById(R.id.subtraction2);
      this.midQuantityInput = (EditText)view.internalFindViewById(R.id.txtFZDWSL);
      this.plusMidButton = (Button)view.internalFindViewById(R.id.addition2);
      this.midUnitNameView = (TextView)view.internalFindViewById(R.id.tvFZDW);
      this.smallUnitRow = (LinearLayout)view.internalFindViewById(R.id.llXDW);
      this.minusSmallButton = (Button)view.internalFindViewById(R.id.subtraction3);
      this.smallQuantityInput = (EditText)view.internalFindViewById(R.id.txtXDWSL);
      this.plusSmallButton = (Button)view.internalFindViewById(R.id.addition3);
      this.smallUnitNameView = (TextView)view.internalFindViewById(R.id.tvXDW);
      this.priceInput = (EditText)view.internalFindViewById(R.id.txtDj);
      this.priceUnitView = (TextView)view.internalFindViewById(R.id.tv_price);
      this.amountInput = (EditText)view.internalFindViewById(R.id.txtJE);
      this.pictureView = (ImageView)view.internalFindViewById(R.id.iv_image);
      this.produceDateView = (TextView)view.internalFindViewById(R.id.tv_scrq);
      this.promoView = (TextView)view.internalFindViewById(R.id.tv_lsxs);
      this.errorView = (TextView)view.internalFindViewById(R.id.txtdjErr);
      // Kept as locals because only their click listeners are needed afterwards.
      View unitTypeView = view.internalFindViewById(R.id.iv_dwType);
      View addRowView = view.internalFindViewById(R.id.tv_addNewRow);
      // The price unit label and the unit icon open the same unit picker.
      if (this.priceUnitView != null) {
         this.priceUnitView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
               AddOrderItemView.this.showUnitPicker();
            }
         });
      }

      if (unitTypeView != null) {
         unitTypeView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
               AddOrderItemView.this.showUnitPicker();
            }
         });
      }

      if (this.saleTypeView != null) {
         this.saleTypeView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
               // With one sale type or none there is nothing to choose, so the click does nothing.
               if (AddOrderItemView.this.getXSLX().getRowCount() > 1) {
                  BigDecimal price = BigDecimal.ZERO;
                  // When the session allows both price editing and discounts, the dj field of the
                  // first brand-product row for this product and customer becomes the reference
                  // price, unless that value is zero.
                  if (UserSession.isPriceEditable && UserSession.isDiscountAllowed()) {
                     Table table = SalesQueries.findBrandProducts(AddOrderItemView.this.getProduct().productId, AddOrderItemView.this.getKhda().id);
                     if (table != null && table.getRowCount() > 0) {
                        Row row = table.getRow(0);
                        BigDecimal dj = row.getDecimal(row.table.getFieldIndex("dj"), -1);
                        if (dj.compareTo(BigDecimal.ZERO) != 0) {
                           price = dj;
                        }
                     }
                  }

                  // A price that is still zero means the branch above was skipped or found no
                  // usable dj, so the "price" entry of the price info for customer, product and
                  // brand is used instead.
                  if (price.compareTo(BigDecimal.ZERO) == 0) {
                     Map priceInfo = SalesQueries.getPriceInfo(AddOrderItemView.this.getKhda().id, AddOrderItemView.this.getProduct().productId, AddOrderItemView.this.brandId);
                     price = (BigDecimal)priceInfo.get("price");
                  }

                  String title = "选择销售类型";
                  Bundle args = ValueHelper.singleStringBundle("title", title);
                  // The reference price is scaled to the unit shown next to the price. Mode 0
                  // multiplies by bigConvertRate, and mode 1 multiplies by midConvertRate only
                  // when that rate is positive; any other mode leaves the price as is. Example:
                  // 2.50 in mode 0 with bigConvertRate 12 becomes 30.00.
                  if (AddOrderItemView.this.priceUnitMode == 0) {
                     price = price.multiply(AddOrderItemView.this.bigConvertRate);
                  } else if (AddOrderItemView.this.priceUnitMode == 1 && AddOrderItemView.this.midConvertRate.compareTo(BigDecimal.ZERO) > 0) {
                     price = price.multiply(AddOrderItemView.this.midConvertRate);
                  }

                  args.putString("unitName", AddOrderItemView.this.priceUnitView.getText().toString());
                  // toPlainString keeps exponent notation out of the bundle, so a value such as
                  // 1E+3 is passed as 1000.
                  args.putString("price", price.toPlainString());
                  ListPickerDialog dialog = ListPickerDialog.newInstance(args);
                  // The sale-type table is set after newInstance and before showing; the entry the
                  // user picks is handed to onSaleTypeChanged.
                  dialog.itemData = AddOrderItemView.this.getXSLX();
                  dialog.showWithCallback(AddOrderItemView.this.inputPanel.getSupportFragmentManager(), saleType -> AddOrderItemView.this.onSaleTypeChanged(saleType));
               }

            }
         });
      }

      if (this.priceLevelView != null) {
         this.priceLevelView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
               // The dialog starts from this row's current priceLevel as the price type. Its
               // result comes back to this view through DialogCallbackAdapter, and it is shown
               // under the tag priceDialog.
               BasePriceDialog dialog = BasePriceDialog.newInstance(AddOrderItemView.this.getProduct(), AddOrderItemView.this.getKhda());
               PriceInfo priceInfo = new PriceInfo();
               priceInfo.priceType = AddOrderItemView.this.priceLevel;
               dialog.priceParams = priceInfo;
               dialog.listener = new DialogCallbackAdapter(AddOrderItemView.this);
               dialog.show(AddOrderItemView.this.inputPanel.getSupportFragmentManager(), "priceDialog");
            }
         });
      }

      if (addRowView != null) {
         addRowView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
               // The new row comes from the current row's table and carries mode, the next row
               // index, tempId as ckid and the product fields copied from row; initNewRow then
               // prepares it. Example: rowIndex 3 gives RowIndex 4.
               Row newRow = AddOrderItemView.this.currentRow.table.newRow();
               newRow.extras.put("type", AddOrderItemView.this.mode);
               newRow.extras.put("RowIndex", AddOrderItemView.this.rowIndex + 1);
               newRow.extras.put("ckid", AddOrderItemView.this.tempId.toString());
               OrderItemHelper.copyProductFields(AddOrderItemView.this.row, newRow);
               AddOrderItemView.this.initNewRow(newRow);
               Row current = AddOrderItemView.this.currentRow;
               // Position of the current row in its table's rows, handed over with the new row;
               // indexOf yields -1 if the row is not in that list. Without a listener the new row
               // goes nowhere.
               int index = current.table.rows.indexOf(current);
               OrderItemHelper.OnAddNewRowListener listener = AddOrderItemView.this.onAddNewRowListener;
               if (listener != null) {
                  listener.onAddNewRow(newRow, index);
               }

            }
         });
      }

      // All six plus and minus buttons share one handler, which receives the clicked view to tell
      // them apart.
      if (this.plusBigButton != null) {
         this.plusBigButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
               AddOrderItemView.this.onQuantityButtonClick(v);
            }
         });
      }

      if (this.plusMidButton != null) {
         this.plusMidButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
               AddOrderItemView.this.onQuantityButtonClick(v);
            }
         });
      }

      if (this.plusSmallButton != null) {
         this.plusSmallButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
               AddOrderItemView.this.onQuantityButtonClick(v);
            }
         });
      }

      if (this.minusBigButton != null) {
         this.minusBigButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
               AddOrderItemView.this.onQuantityButtonClick(v);
            }
         });
      }

      if (this.minusMidButton != null) {
         this.minusMidButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
               AddOrderItemView.this.onQuantityButtonClick(v);
            }
         });
      }

      if (this.minusSmallButton != null) {
         this.minusSmallButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
               AddOrderItemView.this.onQuantityButtonClick(v);
            }
         });
      }

      if (this.pictureView != null) {
         this.pictureView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
               // Builds the product image screen together with an order edit fragment preset with
               // this row's product, customer, sale types, current row, row index, warehouse
               // loaded by tempId, mode, add-row listener and lock state. The edit fragment serves
               // as both the image fragment's salesFragment and its image listener.
               ProductImageFragment2 imageFragment = ProductImageFragment2.newInstance();
               imageFragment.product = AddOrderItemView.this.getProduct();
               AddOrderItemView.this.getXSLX();
               imageFragment.dataManager = AddOrderItemView.this.getKhda();
               SaleOrderEditFragment salesFragment = SaleOrderEditFragment.newInstance(AddOrderItemView.this.inputPanel, AddOrderItemView.this.getProductOperator());
               salesFragment.product = AddOrderItemView.this.getProduct();
               salesFragment.customer = AddOrderItemView.this.getKhda();
               salesFragment.saleTypeList = AddOrderItemView.this.getXSLX();
               salesFragment.templateRow = AddOrderItemView.this.currentRow;
               // The RowIndex value of the current row must be an Integer for this cast to
               // succeed.
               salesFragment.rowCount = (Integer)salesFragment.templateRow.getValue("RowIndex");
               salesFragment.sessionInfo = Warehouse.loadById(AddOrderItemView.this.tempId);
               salesFragment.rowType = AddOrderItemView.this.mode;
               salesFragment.rowEditor = AddOrderItemView.this.onAddNewRowListener;
               salesFragment.rowLocked = AddOrderItemView.this.locked;
               imageFragment.salesFragment = salesFragment;
               imageFragment.imageListener = salesFragment;
               AddOrderItemView.this.inputPanel.showFragment(imageFragment, false);
            }
         });
      }

      // Each watcher below acts only in afterTextChanged. None checks focus, so a setText from
      // code reaches the base handler just as typing does.
      TextView txtDj = (TextView)view.internalFindViewById(R.id.txtDj);
      if (txtDj != null) {
         txtDj.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
               onPriceEdited();
            }
         });
      }

      // Amount edits go to onAmountEdited.
      TextView txtJE = (TextView)view.internalFindViewById(R.id.txtJE);
      if (txtJE != null) {
         txtJE.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
               onAmountEdited();
            }
         });
      }

      // The three quantity boxes each have their own handler, for the big, middle and small unit
      // in that order.
      TextView txtDDWSL = (TextView)view.internalFindViewById(R.id.txtDDWSL);
      if (txtDDWSL != null) {
         txtDDWSL.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
               onBigQuantityChanged();
            }
         });
      }

      TextView txtFZDWSL = (TextView)view.internalFindViewById(R.id.txtFZDWSL);
      if (txtFZDWSL != null) {
         txtFZDWSL.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
               onMidQuantityChanged();
            }
         });
      }

      TextView txtXDWSL = (TextView)view.internalFindViewById(R.id.txtXDWSL);
      if (txtXDWSL != null) {
         txtXDWSL.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
               onSmallQuantityChanged();
            }
         });
      }

   }

   @Override
   public <T extends View> T internalFindViewById(int id) {
      return this.findViewById(id);
   }

   @Override
   public void postLoadPrice() {
      // run the base implementation in the background, delayed by 500 ms under the "priceValueChange" id
      BackgroundExecutor.execute(new BackgroundExecutor.Task("priceValueChange", 500L, "") {
         @Override
         public void execute() {
            try {
               AddOrderItemView.super.postLoadPrice();
            } catch (Throwable e) {
               Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
            }

         }
      });
   }

   @Override
   public void onFinishInflate() {
      // The layout must be inflated before notifyViewChanged, otherwise every lookup in
      // onViewChanged would return null. super.onFinishInflate runs on every call, repeats
      // included.
      if (!this.inflated) {
         this.inflated = true;
         inflate(this.getContext(), R.layout.list_item_select_product_category_three_clxs_add_order, this);
         this.injector.notifyViewChanged((HasViews) this);
      }

      super.onFinishInflate();
   }
}
