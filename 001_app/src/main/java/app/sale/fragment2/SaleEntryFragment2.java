/*
 * Drives a sale entry form using the AndroidAnnotations notifier pattern. onCreate makes
 * eventRegistry the active notifier and registers this fragment with it. onCreateView keeps the
 * inflated root in rootView, and onViewCreated then fires onViewChanged, which looks up views
 * through internalFindViewById. onViewChanged attaches click, touch and text listeners, labels the
 * unit rows from productInfo, clears the inputs, then loads price, quantities, amount, delivery
 * date and remark from templateRecord. Text watchers copy date and remark edits into draftRecord
 * once it is set. onDestroyView nulls rootView and the view fields again.
 */
package app.sale.fragment2;

import android.os.Bundle;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.EditText;
import android.widget.TextView;

import com.ixrilor.fenxiao.R;

import app.config.UserSession;
import app.data.Row;
import app.sales.PriceInfo;
import app.sales.query.SalesQueries;
import app.ui.dialog.CalendarPickerDialog;
import app.ui.dialog.DateShortcutDialog;
import app.ui.dialog.ConfirmDialog.ConfirmDialogBuilder;
import app.util.bind.ValueHelper;
import app.util2.ConvertUtils;
import app.util2.DateUtils;
import app.util2.UiHelper;

import java.math.BigDecimal;
import java.util.Date;
import java.util.HashMap;

import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

/**
 * Binds the sale entry form for one productInfo with up to three units (ddw, zdw, xdw), wiring views
 * and listeners once the view tree exists and then loading the record in templateRecord into the
 * fields.
 */
public final class SaleEntryFragment2 extends SaleItemFragment2 implements HasViews, OnViewChangedListener {

   /**
    * Runs each time the view is created, after rootView is set. A lookup returns null for a
    * missing id, and most listener hookups are guarded against that. The direct calls from the
    * delay-listener setup onward dereference their views without checks, so the layout must
    * provide those ids, and templateRecord must be non-null.
    */
   @Override
   public void onViewChanged(HasViews viewFinder) {
      ddwRow = viewFinder.internalFindViewById(R.id.llddw_layout);
      ddwLabel = viewFinder.internalFindViewById(R.id.tvDDW);
      ddwUnitLabel = viewFinder.internalFindViewById(R.id.tvDDW2);
      ddwQuantityEdit = viewFinder.internalFindViewById(R.id.txtDDWSL);
      ddwPriceEdit = viewFinder.internalFindViewById(R.id.txtddj);
      ddwSubButton = viewFinder.internalFindViewById(R.id.ddwSub);
      ddwAddButton = viewFinder.internalFindViewById(R.id.ddwAdd);
      zdwRow = viewFinder.internalFindViewById(R.id.llzdw_layout);
      zdwLabel = viewFinder.internalFindViewById(R.id.tvZDW);
      zdwUnitView2 = viewFinder.internalFindViewById(R.id.tvZDW2);
      zdwQuantityEdit = viewFinder.internalFindViewById(R.id.txtZDWSL);
      zdwPriceEdit = viewFinder.internalFindViewById(R.id.txtzdj);
      zdwSubButton = viewFinder.internalFindViewById(R.id.zdwSub);
      zdwAddButton = viewFinder.internalFindViewById(R.id.zdwAdd);
      xdwLabel = viewFinder.internalFindViewById(R.id.tvXDW);
      xdwUnitLabel = viewFinder.internalFindViewById(R.id.tvXDW2);
      xdwQuantityEdit = viewFinder.internalFindViewById(R.id.txtXDWSL);
      xdwPriceEdit = viewFinder.internalFindViewById(R.id.txtxdj);
      xdwSubButton = viewFinder.internalFindViewById(R.id.xdwSub);
      xdwAddButton = viewFinder.internalFindViewById(R.id.xdwAdd);
      typeLayout = viewFinder.internalFindViewById(R.id.ll_xslx_layout);
      typeView = viewFinder.internalFindViewById(R.id.comType);
      amountText = viewFinder.internalFindViewById(R.id.txtzje);
      panelDetail = viewFinder.internalFindViewById(R.id.ll_jglb_layout);
      priceText = viewFinder.internalFindViewById(R.id.tv_jgjb_name);
      panelFooter = viewFinder.internalFindViewById(R.id.ll_scrq_kc_layout);
      stockView = viewFinder.internalFindViewById(R.id.tv_kc);
      deliveryDateEdit = viewFinder.internalFindViewById(R.id.et_scrq);
      remarkEdit = viewFinder.internalFindViewById(R.id.tv_bz);
      quantityViewBig = viewFinder.internalFindViewById(R.id.tv_product_sale_count);
      arrowView = viewFinder.internalFindViewById(R.id.iv_jiantou);
      panelExpand = viewFinder.internalFindViewById(R.id.cl_content);
      saleCountLayout = viewFinder.internalFindViewById(R.id.cl_sale_count_layout);
      quantityViewSmall = viewFinder.internalFindViewById(R.id.tv_product_sale_sum_count);
      amountTotalText = viewFinder.internalFindViewById(R.id.tv_product_sale_je_count);
      errorText = viewFinder.internalFindViewById(R.id.txtdjErr);
      dhStockView = viewFinder.internalFindViewById(R.id.tv_dh_kc);
      // The delete and type-icon views are only needed here for listener wiring, so they stay
      // local instead of becoming fields.
      View deleteView = viewFinder.internalFindViewById(R.id.tv_delete);
      View typeImageView = viewFinder.internalFindViewById(R.id.comTypeImg);
      // The arrow and the whole sale-count row both toggle the detail panel, so either can be
      // tapped.
      if (arrowView != null) {
         arrowView.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
               toggleDetailPanel();
            }
         });
      }

      if (saleCountLayout != null) {
         saleCountLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
               toggleDetailPanel();
            }
         });
      }

      if (deleteView != null) {
         deleteView.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
               // The three quantities are read through toBigDecimalOrZero. When all three compare
               // equal to zero, only a toast is shown and no prompt opens.
               SaleEntryFragment2 fragment = SaleEntryFragment2.this;
               BigDecimal ddwQty = ConvertUtils.toBigDecimalOrZero(fragment.ddwQuantityEdit.getText());
               BigDecimal zdwQty = ConvertUtils.toBigDecimalOrZero(fragment.zdwQuantityEdit.getText());
               BigDecimal xdwQty = ConvertUtils.toBigDecimalOrZero(fragment.xdwQuantityEdit.getText());
               boolean isEmpty;
               if (ddwQty.compareTo(BigDecimal.ZERO) == 0 && zdwQty.compareTo(BigDecimal.ZERO) == 0 && xdwQty.compareTo(BigDecimal.ZERO) == 0) {
                  isEmpty = true;
               } else {
                  isEmpty = false;
               }

               if (isEmpty) {
                  UiHelper.showToast("还没有销售内容无需删除！");
               } else {
                  // The summary lists only the nonzero units, in big, middle, small order, with no
                  // separator. For example, big 2, middle 0 and small 5 give "2" plus bigUnit
                  // followed by "5" plus smallUnit.
                  String msg = "";
                  if (ddwQty.compareTo(BigDecimal.ZERO) != 0) {
                     msg = ddwQty.toPlainString() + fragment.productInfo.bigUnit;
                  }

                  String withMid = msg;
                  if (zdwQty.compareTo(BigDecimal.ZERO) != 0) {
                     withMid = ValueHelper.newBuilder(msg).append(zdwQty.toPlainString()).append(fragment.productInfo.midUnitName).toString();
                  }

                  msg = withMid;
                  if (xdwQty.compareTo(BigDecimal.ZERO) != 0) {
                     msg = ValueHelper.newBuilder(withMid).append(xdwQty.toPlainString()).append(fragment.productInfo.smallUnit).toString();
                  }

                  StringBuilder builder = new StringBuilder();
                  // The fixed confirmation header is placed before text that ValueHelper assembles
                  // from typeView, a comma, the unit summary and a newline.
                  msg = ValueHelper.concatStrings("您确定要删除吗？\n", ValueHelper.appendViewTextAndStrings(fragment.typeView, builder, "，", msg, "\n"));
                  ConfirmDialogBuilder dialog = new ConfirmDialogBuilder(fragment.activity);
                  dialog.setTitle(R.string.tag);
                  dialog.message = msg;
                  dialog.setPositiveButton(R.string.delete);
                  dialog.setNegativeButton(R.string.cancel);
                  // The answer to this prompt goes to a TertiaryToggleListener holding this
                  // fragment.
                  dialog.listener = new TertiaryToggleListener(fragment);
                  dialog.show();
               }
            }
         });
      }

      // The type row, the type text and its icon all open the same sale type dialog.
      if (typeLayout != null) {
         typeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
               showSaleTypeDialog();
            }
         });
      }

      if (typeView != null) {
         typeView.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
               showSaleTypeDialog();
            }
         });
      }

      if (typeImageView != null) {
         typeImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
               showSaleTypeDialog();
            }
         });
      }

      // Each unit's subtract and add buttons share one handler. The clicked view is passed
      // through, and it is the only thing that differs between the two.
      if (ddwSubButton != null) {
         ddwSubButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
               onDdwClick(view);
            }
         });
      }

      if (ddwAddButton != null) {
         ddwAddButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
               onDdwClick(view);
            }
         });
      }

      if (zdwSubButton != null) {
         zdwSubButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
               onZdwClick(view);
            }
         });
      }

      if (zdwAddButton != null) {
         zdwAddButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
               onZdwClick(view);
            }
         });
      }

      if (xdwSubButton != null) {
         xdwSubButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
               onXdwClick(view);
            }
         });
      }

      if (xdwAddButton != null) {
         xdwAddButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
               onXdwClick(view);
            }
         });
      }

      if (deliveryDateEdit != null) {
         deliveryDateEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
               // The chosen date is delivered to a TertiaryDateBinder for this fragment. The
               // picker is shown as a child fragment tagged dateSelect.
               SaleEntryFragment2 fragment = SaleEntryFragment2.this;
               DateShortcutDialog picker = CalendarPickerDialog.newInstance();
               picker.dateListener = new TertiaryDateBinder(fragment);
               picker.show(fragment.getChildFragmentManager(), "dateSelect");
            }
         });
      }

      if (dhStockView != null) {
         dhStockView.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
               // splitQuantity breaks the plan's remaining quantity into parts. Index 2 is written
               // to the big field, index 1 to the middle field and index 0 to the small field.
               int[] parts = productInfo.splitQuantity(returnPlan.remainingQuantity.intValue());
               // With a conversion rate of 1 the big row is hidden, so the whole remaining
               // quantity goes unsplit into the small field.
               if (productInfo.conversionRate.intValue() == 1) {
                  xdwQuantityEdit.requestFocus();
                  xdwQuantityEdit.setText("" + returnPlan.remainingQuantity.intValue());
               } else if (customer.isVerified()) {
                  if (parts[2] > 0) {
                     ddwQuantityEdit.requestFocus();
                     ddwQuantityEdit.setText(parts[2] + "");
                  } else if (productInfo.midUnitRatio > 0 && parts[1] > 0) {
                     zdwQuantityEdit.requestFocus();
                     zdwQuantityEdit.setText(parts[1] + "");
                  } else {
                     // This point is reached only when big and middle had nothing to fill. A
                     // non-positive small part then leaves every field unchanged.
                     if (parts[0] <= 0) {
                        return;
                     }

                     xdwQuantityEdit.requestFocus();
                     xdwQuantityEdit.setText(parts[0] + "");
                  }
               } else {
                  // Otherwise each positive part is written in turn, and focus ends on the last
                  // field filled. For example, parts {3, 0, 2} put 2 in big and 3 in small, with
                  // focus on small. The return below skips only the small field.
                  if (parts[2] > 0) {
                     ddwQuantityEdit.requestFocus();
                     ddwQuantityEdit.setText("" + parts[2]);
                  }

                  if (productInfo.midUnitRatio > 0 && parts[1] > 0) {
                     zdwQuantityEdit.requestFocus();
                     zdwQuantityEdit.setText("" + parts[1]);
                  }

                  if (parts[0] <= 0) {
                     return;
                  }

                  xdwQuantityEdit.requestFocus();
                  xdwQuantityEdit.setText(parts[0] + "");
               }

            }
         });
      }

      // A plain click opens an edit dialog for the remark. The touch listener below intercepts a
      // release over the right-hand drawable first.
      if (remarkEdit != null) {
         remarkEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View v) {
               UiHelper.showEditDialog(remarkEdit, activity);
            }
         });
         remarkEdit.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public final boolean onTouch(View v, MotionEvent event) {
               SaleEntryFragment2 fragment = SaleEntryFragment2.this;
               // getCompoundDrawables()[2] is the right drawable, and this check needs one to be
               // set. The hit zone is that drawable's width inside the right padding. Returning
               // true on that release consumes it, so the click dialog does not open; any other
               // touch returns false and still reaches the click listener.
               EditText editTextIn = (EditText) v;
               boolean handled;
               // a tap released on the right-hand drawable
               if (event.getAction() == MotionEvent.ACTION_UP && event.getX() > editTextIn.getWidth() - editTextIn.getPaddingRight() - editTextIn.getCompoundDrawables()[2].getIntrinsicWidth()) {
                  fragment.activity.requestCameraPermission();
                  handled = true;
               } else {
                  handled = false;
               }

               return handled;
            }
         });
      }

      TextView view = viewFinder.internalFindViewById(R.id.et_scrq);
      if (view != null) {
         view.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
               SaleEntryFragment2 fragment = SaleEntryFragment2.this;
               // Edits are only written back once draftRecord is set, which happens near the end
               // of this method; earlier setText calls don't reach the row.
               Row values = fragment.draftRecord;
               if (values != null) {
                  Editable editableText = fragment.deliveryDateEdit.getText();
                  // The Editable object itself is passed to setValue for dyyscrq. The remark
                  // watcher below works differently: it stores a String directly in the values
                  // array.
                  values.setValue(values.table.getFieldIndex("dyyscrq"), editableText);
               }

            }

            @Override
            public void afterTextChanged(Editable s) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }
         });
      }

      TextView remarkView = viewFinder.internalFindViewById(R.id.tv_bz);
      if (remarkView != null) {
         remarkView.addTextChangedListener(new TextWatcher() {
            @Override
            public final void onTextChanged(CharSequence s, int start, int before, int count) {
               SaleEntryFragment2 fragment = SaleEntryFragment2.this;
               Row record = fragment.draftRecord;
               if (record != null) {
                  String remark = fragment.remarkEdit.getText().toString();
                  // The remark is written straight into record.values at the bz index, bypassing
                  // setValue.
                  record.values[record.table.getFieldIndex("bz")] = remark;
               }

            }

            @Override
            public final void afterTextChanged(Editable s) {
            }

            @Override
            public final void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }
         });
      }

      // This fragment receives delayed text-change callbacks from all three quantity fields. The
      // highlight colour is shared by the quantity, price and amount fields.
      this.ddwQuantityEdit.setOnTextChangedDelayListener(this);
      this.zdwQuantityEdit.setOnTextChangedDelayListener(this);
      this.xdwQuantityEdit.setOnTextChangedDelayListener(this);
      this.ddwQuantityEdit.setCustomHighlightColor(this.getResources().getColor(R.color.blue_main));
      this.zdwQuantityEdit.setCustomHighlightColor(this.getResources().getColor(R.color.blue_main));
      this.xdwQuantityEdit.setCustomHighlightColor(this.getResources().getColor(R.color.blue_main));
      this.ddwPriceEdit.setCustomHighlightColor(this.getResources().getColor(R.color.blue_main));
      this.zdwPriceEdit.setCustomHighlightColor(this.getResources().getColor(R.color.blue_main));
      this.xdwPriceEdit.setCustomHighlightColor(this.getResources().getColor(R.color.blue_main));
      this.amountText.setCustomHighlightColor(this.getResources().getColor(R.color.blue_main));
      // From here on, templateRecord (held in values) is the source that fills the form.
      Row values = this.templateRecord;
      // Focus is cleared first, so afterwards only the requestFocus calls further down decide
      // which quantity field is focused.
      this.ddwQuantityEdit.clearFocus();
      this.zdwQuantityEdit.clearFocus();
      this.xdwQuantityEdit.clearFocus();
      // The saleType stored in the record replaces the 1201 status set in onCreate.
      this.setSaleStatus(values.getInt(values.table.getFieldIndex("saleType")));
      // A conversion rate of 1 hides the big-unit row. The middle row still depends on
      // midUnitRatio below.
      if (this.productInfo.conversionRate.intValue() == 1) {
         this.ddwRow.setVisibility(View.GONE);
      } else {
         this.ddwLabel.setText(this.productInfo.bigUnit);
         TextView bigPriceUnitView = this.ddwUnitLabel;
         // Each unit price label reads 元/ followed by that unit's name.
         ValueHelper.appendAndShow(ValueHelper.newBuilder("元/"), this.productInfo.bigUnit, bigPriceUnitView);
      }

      if (this.productInfo.midUnitRatio != 0) {
         // 0 is View.VISIBLE; the middle unit row is shown only when the productInfo has a middle-unit
         // ratio.
         this.zdwRow.setVisibility(View.VISIBLE);
         this.zdwLabel.setText(this.productInfo.midUnitName);
         TextView midPriceUnitView = this.zdwUnitView2;
         ValueHelper.appendAndShow(ValueHelper.newBuilder("元/"), this.productInfo.midUnitName, midPriceUnitView);
      }

      this.xdwLabel.setText(this.productInfo.smallUnit);
      TextView smallPriceUnitView = this.xdwUnitLabel;
      ValueHelper.appendAndShow(ValueHelper.newBuilder("元/"), this.productInfo.smallUnit, smallPriceUnitView);
      // Clearing every field before loading the record means stale values from an earlier productInfo
      // never survive.
      this.ddwQuantityEdit.setText("");
      this.ddwPriceEdit.setText("");
      this.zdwQuantityEdit.setText("");
      this.zdwPriceEdit.setText("");
      this.xdwQuantityEdit.setText("");
      this.xdwPriceEdit.setText("");
      // With a single unit, both quantity views get empty big and middle names and keep only the
      // small unit.
      if (this.productInfo.conversionRate.intValue() == 1) {
         this.quantityViewBig.setQuantities("", "", this.productInfo.smallUnit);
         this.quantityViewSmall.setQuantities("", "", this.productInfo.smallUnit);
      } else {
         this.quantityViewBig.setQuantities(this.productInfo.bigUnit, this.productInfo.midUnitName, this.productInfo.smallUnit);
         this.quantityViewSmall.setQuantities(this.productInfo.bigUnit, this.productInfo.midUnitName, this.productInfo.smallUnit);
      }

      this.typeView.setText(saleType.name);
      // A fresh PriceInfo supplies the label and the applied price: its priceValue times
      // saleType.price, with 0 as the second argument. Its type and value are overwritten from the
      // record further down.
      PriceInfo loadedPrice = this.createPriceInfo();
      this.priceInfo = loadedPrice;
      this.priceText.setText(loadedPrice.getPriceTypeName());
      this.applyPrice(this.priceInfo.priceValue.multiply(saleType.price), 0);
      this.amountText.setText("");
      // The price and amount fields are display-only on this form.
      this.xdwPriceEdit.setEnabled(false);
      this.zdwPriceEdit.setEnabled(false);
      this.ddwPriceEdit.setEnabled(false);
      this.amountText.setEnabled(false);
      // sortOrder 1 hides panelFooter and skips the stock, date, counter and plan-summary setup in
      // the else branch.
      if (this.productInfo.sortOrder == 1) {
         this.panelFooter.setVisibility(View.GONE);
      } else {
         String stockText;
         // Outside customer mode the stock figure is masked: asterisks before bigUnit, plus
         // asterisks before smallUnit when the conversion rate is not 1.
         if (!UserSession.isCustomerMode) {
            stockText = ValueHelper.newBuilder("**").append(this.productInfo.bigUnit).toString();
            if (this.productInfo.conversionRate.intValue() != 1) {
               stockText = ValueHelper.newBuilderPair(stockText, "**").append(this.productInfo.smallUnit).toString();
            }

            this.stockView.setText(stockText);
         } else {
            // In customer mode the stock on hand is queried for this productId and company. A zero
            // result shows the no-stock text; any other value is formatted across big, middle and
            // small units.
            int stockOnHand = SalesQueries.getStockOnHand(this.productInfo.productId, UserSession.companyId);
            if (stockOnHand != 0) {
               ValueHelper.setViewConcat("   库存：", SalesQueries.formatLongQuantityThreeUnits(stockOnHand, this.productInfo.conversionRate.intValue(), this.productInfo.bigUnit, this.productInfo.smallUnit, this.productInfo.midUnitRatio, this.productInfo.midUnitName), this.stockView);
            } else {
               this.stockView.setText("无库存");
            }
         }

         Row dateRow = this.templateRecord;
         Date productionDate = dateRow.getDate(dateRow.table.getFieldIndex("dyyscrq"));
         // The record's date is shown only when it differs from DateUtils.defaultDate(), so the
         // default renders as an empty field. The block after the price loading sets this text
         // again anyway.
         if (productionDate.compareTo(DateUtils.defaultDate()) != 0) {
            this.deliveryDateEdit.setText(DateUtils.formatDate(productionDate));
         } else {
            this.deliveryDateEdit.setText("");
         }

         // The remark is blanked here and filled from bz near the end of the method.
         this.remarkEdit.setText("");
         BigDecimal zero = BigDecimal.ZERO;
         this.otherCount = zero;
         this.smallCount = zero;
         this.bigCount = zero;
         // The summary reads remaining = agreed - returned, where returned is quantity minus
         // remainingQuantity. For example, quantity 10 and remaining 4 show 剩余 4, 协议 10 and 已返 6,
         // each formatted by formatQuantity. Only the remaining segment, from index 0 to the
         // length of remainingText, is coloured blue2.
         SpannableStringBuilder content = new SpannableStringBuilder();
         String remainingText = ValueHelper.newBuilder("剩余：").append(this.productInfo.formatQuantity(returnPlan.remainingQuantity.intValue())).toString();
         content.append(remainingText);
         content.append(" \r\n= ");
         content.append(ValueHelper.newBuilder("协议：").append(this.productInfo.formatQuantity(returnPlan.quantity.intValue())).toString());
         content.append(" - ");
         content.append("已返：" + this.productInfo.formatQuantity(returnPlan.quantity.intValue() - returnPlan.remainingQuantity.intValue()));
         content.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.blue2)), 0, remainingText.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
         this.dhStockView.setText(content);
         this.refreshQuantityViews();
      }

      // The record's jgjb and price replace the fresh PriceInfo's type and value, then
      // refreshPrice and the label redraw with them.
      this.priceInfo.priceType = values.getInt(values.table.getFieldIndex("jgjb"));
      this.priceInfo.priceValue = values.getDecimal(values.table.getFieldIndex("price"), -1);
      this.refreshPrice(this.priceInfo);
      this.priceText.setText(this.priceInfo.getPriceTypeName());
      BigDecimal ddwQty = values.getDecimal(values.table.getFieldIndex("dsl"), -1);
      BigDecimal zdwQty = values.getDecimal(values.table.getFieldIndex("zsl"), -1);
      BigDecimal xdwQty = values.getDecimal(values.table.getFieldIndex("xsl"), -1);
      boolean anyZero;
      // Despite its name, anyZero is false only when all three quantities are zero, and only
      // then is the record not loaded into the fields or taken as draftRecord.
      if (ddwQty.compareTo(BigDecimal.ZERO) == 0 && zdwQty.compareTo(BigDecimal.ZERO) == 0 && xdwQty.compareTo(BigDecimal.ZERO) == 0) {
         anyZero = false;
      } else {
         anyZero = true;
      }

      if (anyZero) {
         // All three quantities are written even when some are zero. Focus and select-all go to
         // the first nonzero one, checked big before middle before small.
         this.ddwQuantityEdit.setText(ConvertUtils.formatDecimal(ddwQty));
         this.zdwQuantityEdit.setText(ConvertUtils.formatDecimal(zdwQty));
         this.xdwQuantityEdit.setText(ConvertUtils.formatDecimal(xdwQty));
         if (ddwQty.compareTo(BigDecimal.ZERO) != 0) {
            this.ddwQuantityEdit.requestFocus();
            this.ddwQuantityEdit.selectAll();
         } else if (zdwQty.compareTo(BigDecimal.ZERO) != 0) {
            this.zdwQuantityEdit.requestFocus();
            this.zdwQuantityEdit.selectAll();
         } else if (xdwQty.compareTo(BigDecimal.ZERO) != 0) {
            this.xdwQuantityEdit.requestFocus();
            this.xdwQuantityEdit.selectAll();
         }

         BigDecimal amount = values.getDecimal(values.table.getFieldIndex("amount"), -1);
         this.amountText.setText(ConvertUtils.formatDecimal(amount));
         // The loaded row becomes draftRecord. Its RowIndex extra becomes the stored value plus
         // one via addBoxed (for example 0 becomes 1), and this happens again each time the view
         // is rebuilt on the same row. The type extra gets consignmentType and ckid gets the
         // company id as a String.
         this.draftRecord = values;
         Integer rowIndex = ValueHelper.addBoxed((Integer) values.getExtra("RowIndex"), 1);
         values.extras.put("RowIndex", rowIndex);
         Row record = this.draftRecord;
         Integer typeCode = this.consignmentType;
         record.extras.put("type", typeCode);
         record = this.draftRecord;
         String companyId = UserSession.companyId.toString();
         record.extras.put("ckid", companyId);
      }

      // This runs whatever the sortOrder branch did and overrides the date set there. 2000-01-01
      // in dyyscrq empties the field; any other value is copied in by setEditFromField. If
      // draftRecord is set, the date watcher copies the resulting text back into dyyscrq.
      if (ValueHelper.fieldEquals(values.table, "dyyscrq", values, "2000-01-01")) {
         this.deliveryDateEdit.setText("");
      } else {
         EditText dateEdit = this.deliveryDateEdit;
         ValueHelper.setEditFromField(values.table, "dyyscrq", values, dateEdit);
      }

      // The bz value replaces the blank remark set earlier. With draftRecord set, the remark
      // watcher writes it straight back into bz.
      this.remarkEdit.setText(values.getString(values.table.getFieldIndex("bz")));
      this.refreshQuantityViews();
      this.amountText.setDigits(2);
      // The three quantity fields are handed to the activity together, for its focus listeners.
      EditText[] quantityEdits = new EditText[]{this.ddwQuantityEdit, this.zdwQuantityEdit, this.xdwQuantityEdit};
      this.activity.attachFocusListeners(quantityEdits);
      // The arrow animations rotate about the view's centre over 100 ms and keep their end angle.
      // slideOutAnim turns 0 to 180 degrees and slideInAnim turns back. Both are rebuilt each time
      // the view is created.
      this.slideOutAnim = new RotateAnimation(0.0F, 180.0F, Animation.RELATIVE_TO_SELF, 0.5F, Animation.RELATIVE_TO_SELF, 0.5F);
      this.slideOutAnim.setDuration(100L);
      this.slideOutAnim.setFillAfter(true);
      this.slideInAnim = new RotateAnimation(180.0F, 0.0F, Animation.RELATIVE_TO_SELF, 0.5F, Animation.RELATIVE_TO_SELF, 0.5F);
      this.slideInAnim.setDuration(100L);
      this.slideInAnim.setFillAfter(true);
   }

   /**
    * eventRegistry is the active notifier only around super.onCreate, so this fragment's
    * registration lands in it, and the previous notifier is restored afterwards. The sale status
    * 1201 applies until onViewChanged loads the record's saleType.
    */
   @Override
   public final void onCreate(Bundle savedInstanceState) {
      OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(this.eventRegistry);
      OnViewChangedNotifier.registerOnViewChangedListener(this);
      this.setSaleStatus(1201);
      super.onCreate(savedInstanceState);
      OnViewChangedNotifier.replaceNotifier(previousNotifier);
   }

   public View rootView;
   /**
    * Holds this fragment as a listener after onCreate, and onViewCreated notifies it.
    */
   public final OnViewChangedNotifier eventRegistry = new OnViewChangedNotifier();

   public SaleEntryFragment2() {
      new HashMap<>();
   }

   /**
    * Returns null before onCreateView sets rootView, and again after onDestroyView clears it.
    */
   @Override
   public <T extends View> T internalFindViewById(int id) {
      View root = this.rootView;
      return root == null ? null : root.findViewById(id);
   }

   /**
    * A view returned by the superclass is kept. Otherwise fragment_clxy is inflated without
    * attaching it to container, leaving attachment to the fragment manager.
    */
   @Override
   public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
      rootView = super.onCreateView(inflater, container, savedInstanceState);
      if (rootView == null) {
         rootView = inflater.inflate(R.layout.fragment_clxy, container, false);
      }

      return this.rootView;
   }

   /**
    * Every view field looked up in onViewChanged is nulled here, so none may be used until the
    * next onViewChanged fills them again.
    */
   @Override
   public void onDestroyView() {
      super.onDestroyView();
      this.rootView = null;
      this.ddwRow = null;
      this.ddwLabel = null;
      this.ddwUnitLabel = null;
      this.ddwQuantityEdit = null;
      this.ddwPriceEdit = null;
      this.ddwSubButton = null;
      this.ddwAddButton = null;
      this.zdwRow = null;
      this.zdwLabel = null;
      this.zdwUnitView2 = null;
      this.zdwQuantityEdit = null;
      this.zdwPriceEdit = null;
      this.zdwSubButton = null;
      this.zdwAddButton = null;
      this.xdwLabel = null;
      this.xdwUnitLabel = null;
      this.xdwQuantityEdit = null;
      this.xdwPriceEdit = null;
      this.xdwSubButton = null;
      this.xdwAddButton = null;
      this.typeLayout = null;
      this.typeView = null;
      this.amountText = null;
      this.panelDetail = null;
      this.priceText = null;
      this.panelFooter = null;
      this.stockView = null;
      this.deliveryDateEdit = null;
      this.remarkEdit = null;
      this.quantityViewBig = null;
      this.arrowView = null;
      this.panelExpand = null;
      this.saleCountLayout = null;
      this.quantityViewSmall = null;
      this.amountTotalText = null;
      this.errorText = null;
      this.dhStockView = null;
   }

   /**
    * Notifying after super.onViewCreated lets onViewChanged look up views in the finished tree
    * held by rootView.
    */
   @Override
   public void onViewCreated(View view, Bundle savedInstanceState) {
      super.onViewCreated(view, savedInstanceState);
      this.eventRegistry.notifyViewChanged(this);
   }
}
