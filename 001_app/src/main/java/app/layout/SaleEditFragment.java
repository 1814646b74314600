package app.layout;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.ixrilor.android.control.EditTextDelayOnChanged;
import com.ixrilor.android.control.StatisticsQuantityView;
import com.ixrilor.fenxiao.R;

import app.data.Row;
import app.util2.ConvertUtils;
import app.util2.DateUtils;
import app.util2.UiHelper;
import app.util2.UiUtils;
import app.config.UserSession;
import app.ui.dialog.ConfirmDialog;
import app.sales.PriceInfo;
import app.sales.query.SalesQueries;
import app.util.bind.ValueHelper;

import java.math.BigDecimal;
import java.util.Date;
import java.util.HashMap;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;


public final class SaleEditFragment extends SaleEntryFragment implements HasViews, OnViewChangedListener {
  public final OnViewChangedNotifier lifecycleHelper = new OnViewChangedNotifier();

  public View rootView;

  public SaleEditFragment() {
    new HashMap<>();
  }

  /**
   * Returns null before onCreateView or after onDestroyView, since rootView is cleared there. The
   * null checks in onViewChanged depend on this.
   */
  @Override
  public <T extends View> T internalFindViewById(int i) {
      return (rootView == null) ? null : (T) rootView.findViewById(i);
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
      // The base class may already inflate a layout. The edit layout is used only when it returns
      // null.
      rootView = super.onCreateView(inflater,  container, savedInstanceState);
      if (rootView == null) {
        rootView = inflater.inflate(R.layout.fragment_clthsq, container, false);
      }
      return rootView;
  }

  /**
   * Every bound view is dropped here, so the fragment does not hold the old view tree after the
   * view is destroyed. A new view rebinds all of them in onViewChanged.
   */
  @Override
  public void onDestroyView() {
      super.onDestroyView();
      rootView = null;

      ddwLayout = null;
      ddwText = null;
      ddwText2 = null;
      ddwCountEdit = null;
      ddwPriceEdit = null;
      zdwLayout = null;
      zdwText = null;
      zdwText2 = null;
      zdwCountEdit = null;
      zdwPriceEdit = null;
      xdwText = null;
      xdwText2 = null;
      xdwCountEdit = null;
      xdwPriceEdit = null;
      saleTypeLayout = null;
      comType = null;
      amountEdit = null;
      jglbLayout = null;
      jgjbName = null;
      scrqKcLayout = null;
      scrqText = null;
      kcText = null;
      bzEdit = null;
      productSaleCount = null;
      zpDdwLayout = null;
      zpDdwCountEdit = null;
      zpDdwText = null;
      zpZdwLayout = null;
      zpZdwCountEdit = null;
      zpZdwText = null;
      zpXdwLayout = null;
      zpXdwCountEdit = null;
      zpXdwText = null;
      arrowImage = null;
      contentLayout = null;
      saleCountLayout = null;
      productSaleSumCount = null;
      productSaleJeCount = null;
      ddwLayoutRoot = null;
      zpPriceError = null;
      pricePriceError = null;
  }

  /**
   * Binds all views, wires the listeners, and fills the editor from templateRow. The count, price
   * and amount boxes are used without null checks, so the layout must contain them. The many
   * optional views are only wired when they are present.
   */
  @Override
  public void onViewChanged(HasViews viewFinder) {
    ddwLayout = (LinearLayout) viewFinder.internalFindViewById(R.id.llddw_layout);
    ddwText = (TextView) viewFinder.internalFindViewById(R.id.tvDDW);
    ddwText2 = (TextView) viewFinder.internalFindViewById(R.id.tvDDW2);
    ddwCountEdit = (EditTextDelayOnChanged) viewFinder.internalFindViewById(R.id.txtDDWSL);
    ddwPriceEdit = (EditTextDelayOnChanged) viewFinder.internalFindViewById(R.id.txtddj);
    zdwLayout = (LinearLayout) viewFinder.internalFindViewById(R.id.llzdw_layout);
    zdwText = (TextView) viewFinder.internalFindViewById(R.id.tvZDW);
    zdwText2 = (TextView) viewFinder.internalFindViewById(R.id.tvZDW2);
    zdwCountEdit = (EditTextDelayOnChanged) viewFinder.internalFindViewById(R.id.txtZDWSL);
    zdwPriceEdit = (EditTextDelayOnChanged) viewFinder.internalFindViewById(R.id.txtzdj);
    xdwText = (TextView) viewFinder.internalFindViewById(R.id.tvXDW);
    xdwText2 = (TextView) viewFinder.internalFindViewById(R.id.tvXDW2);
    xdwCountEdit = (EditTextDelayOnChanged) viewFinder.internalFindViewById(R.id.txtXDWSL);
    xdwPriceEdit = (EditTextDelayOnChanged) viewFinder.internalFindViewById(R.id.txtxdj);
    saleTypeLayout = (LinearLayout) viewFinder.internalFindViewById(R.id.ll_xslx_layout);
    comType = (TextView) viewFinder.internalFindViewById(R.id.comType);
    amountEdit = (EditTextDelayOnChanged) viewFinder.internalFindViewById(R.id.txtzje);
    jglbLayout = (LinearLayout) viewFinder.internalFindViewById(R.id.ll_jglb_layout);
    jgjbName = (TextView) viewFinder.internalFindViewById(R.id.tv_jgjb_name);
    scrqKcLayout = (LinearLayout) viewFinder.internalFindViewById(R.id.ll_scrq_kc_layout);
    scrqText = (TextView) viewFinder.internalFindViewById(R.id.tv_scrq);
    kcText = (TextView) viewFinder.internalFindViewById(R.id.tv_kc);
    bzEdit = (EditText) viewFinder.internalFindViewById(R.id.tv_bz);
    productSaleCount = (StatisticsQuantityView) viewFinder.internalFindViewById(R.id.tv_product_sale_count);
    zpDdwLayout = (LinearLayout) viewFinder.internalFindViewById(R.id.ll_zp_ddw);
    zpDdwCountEdit = (EditTextDelayOnChanged) viewFinder.internalFindViewById(R.id.et_zp_ddwsl);
    zpDdwText = (TextView) viewFinder.internalFindViewById(R.id.tv_zp_ddw);
    zpZdwLayout = (LinearLayout) viewFinder.internalFindViewById(R.id.ll_zp_zdw);
    zpZdwCountEdit = (EditTextDelayOnChanged) viewFinder.internalFindViewById(R.id.et_zp_zdwsl);
    zpZdwText = (TextView) viewFinder.internalFindViewById(R.id.tv_zp_zdw);
    zpXdwLayout = (LinearLayout) viewFinder.internalFindViewById(R.id.ll_zp_xdw);
    zpXdwCountEdit = (EditTextDelayOnChanged) viewFinder.internalFindViewById(R.id.et_zp_xdwsl);
    zpXdwText = (TextView) viewFinder.internalFindViewById(R.id.tv_zp_xdw);
    arrowImage = (ImageView) viewFinder.internalFindViewById(R.id.iv_jiantou);
    contentLayout = (ConstraintLayout) viewFinder.internalFindViewById(R.id.cl_content);
    saleCountLayout = (ConstraintLayout) viewFinder.internalFindViewById(R.id.cl_sale_count_layout);
    productSaleSumCount = (StatisticsQuantityView) viewFinder.internalFindViewById(R.id.tv_product_sale_sum_count);
    productSaleJeCount = (TextView) viewFinder.internalFindViewById(R.id.tv_product_sale_je_count);
    ddwLayoutRoot = (LinearLayout) viewFinder.internalFindViewById(R.id.llDDW);
    zpPriceError = (TextView) viewFinder.internalFindViewById(R.id.zptxtdjErr);
    pricePriceError = (TextView) viewFinder.internalFindViewById(R.id.txtdjErr);
    View comTypeImage = viewFinder.internalFindViewById(R.id.comTypeImg);
    View deleteView = viewFinder.internalFindViewById(R.id.tv_delete);
    View ddwSub = viewFinder.internalFindViewById(R.id.ddwSub);
    View ddwAdd = viewFinder.internalFindViewById(R.id.ddwAdd);
    View zdwSub = viewFinder.internalFindViewById(R.id.zdwSub);
    View zdwAdd = viewFinder.internalFindViewById(R.id.zdwAdd);
    View xdwSub = viewFinder.internalFindViewById(R.id.xdwSub);
    View xdwAdd = viewFinder.internalFindViewById(R.id.xdwAdd);
    View zpDdwAdd = viewFinder.internalFindViewById(R.id.ddw_zp_add);
    View zpDdwSub = viewFinder.internalFindViewById(R.id.ddw_zp_sub);
    View zpZdwAdd = viewFinder.internalFindViewById(R.id.zdw_zp_add);
    View zpZdwSub = viewFinder.internalFindViewById(R.id.zdw_zp_sub);
    View zpXdwAdd = viewFinder.internalFindViewById(R.id.xdw_zp_add);
    View zpXdwSub = viewFinder.internalFindViewById(R.id.xdw_zp_sub);

    if(saleTypeLayout != null) {
        saleTypeLayout.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View it) {
          showSaleTypeDialog();
        }
      });
    }

    if(comType != null) {
        comType.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View v) {
            showSaleTypeDialog();
          }
        });
    }

    if(comTypeImage != null) {
      comTypeImage.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View it) {
          showSaleTypeDialog();
        }
      });
    }
    if(jglbLayout != null) {
        jglbLayout.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View it) {
            showPriceSchemeDialog();
          }
        });
    }

    if(jgjbName != null) {
        jgjbName.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View v) {
            showPriceSchemeDialog();
          }
        });
    }
    if(arrowImage != null) {
        arrowImage.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View it) {
            toggleDetailPanel();
          }
        });
    }
    if(saleCountLayout != null) {
        saleCountLayout.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View it) {
            toggleDetailPanel();
          }
        });
    }
    if(deleteView != null) {
      deleteView.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          // Plain sale counts are read straight from the box text. Gift counts go through
          // parseChangedDecimal. An empty box counts as zero in both cases.
          BigDecimal _ddwCount = ConvertUtils.toBigDecimalOrZero(ddwCountEdit.getText());
          BigDecimal _zdwCount = ConvertUtils.toBigDecimalOrZero(zdwCountEdit.getText());
          BigDecimal _xdwCount = ConvertUtils.toBigDecimalOrZero(xdwCountEdit.getText());

          // 赠品
          BigDecimal _zpDdwCount = ValueHelper.parseChangedDecimal(zpDdwCountEdit);
          BigDecimal _zpzdwCount = ValueHelper.parseChangedDecimal(zpZdwCountEdit);
          BigDecimal _zpxdwCount = ValueHelper.parseChangedDecimal(zpXdwCountEdit);

          boolean checkSale = _ddwCount.compareTo(BigDecimal.ZERO) == 0
            && _zdwCount.compareTo(BigDecimal.ZERO) == 0
            && _xdwCount.compareTo(BigDecimal.ZERO) == 0;
          boolean checkZp = _zpDdwCount.compareTo(BigDecimal.ZERO) == 0
            && _zpzdwCount.compareTo(BigDecimal.ZERO) == 0
            && _zpxdwCount.compareTo(BigDecimal.ZERO) == 0;

          // With nothing entered on either side there is nothing to delete, so the user only gets
          // a toast.
          if (checkSale && checkZp) {
            UiHelper.showToast("还没有销售内容无需删除！");
            return;
          }

          String zpText = "";
          String saleText;

          // Builds text such as "2箱3盒" from the nonzero units, in big, mid, small order, and
          // prefixes it with the sale type name. A unit with a zero count is left out of the text.
          if (!checkSale) {
            String countText;
            if (_ddwCount.compareTo(BigDecimal.ZERO) != 0) {
              countText = _ddwCount.toPlainString() + product.bigUnit;
            } else {
              countText = "";
            }

            if (_zdwCount.compareTo(BigDecimal.ZERO) != 0) {
              countText = ValueHelper.newBuilder(countText).append(_zdwCount.toPlainString()).append(product.midUnitName).toString();
            }

            String allText = _xdwCount.compareTo(BigDecimal.ZERO) != 0
              ? ValueHelper.newBuilder(countText).append(_xdwCount.toPlainString()).append(product.smallUnit).toString() : countText;
            StringBuilder saleBuilder = new StringBuilder();
            saleText = ValueHelper.appendViewTextAndStrings(comType, saleBuilder, "，", allText, "\n");
          } else {
            saleText = "";
          }

          if (!checkZp) {
            if (_zpDdwCount.compareTo(BigDecimal.ZERO) != 0) {
              zpText = _zpDdwCount.toPlainString() + product.bigUnit;
            }

            if (_zpzdwCount.compareTo(BigDecimal.ZERO) != 0) {
              zpText = ValueHelper.newBuilder(zpText).append(_zpzdwCount.toPlainString()).append(product.midUnitName).toString();
            }

            // Gift text is appended after the sale text as "赠品，" plus the units, so a line holding
            // both shows two rows in the prompt.
            saleText = ValueHelper.concatFour(saleText, "赠品，",
              _zpxdwCount.compareTo(BigDecimal.ZERO) != 0
                ? ValueHelper.newBuilder(zpText).append(_zpxdwCount.toPlainString()).append(product.smallUnit).toString() : zpText,
              "\n");
          }

          String message = ValueHelper.concatStrings("您确定要删除吗？\n", saleText);
          final ConfirmDialog.ConfirmDialogBuilder builder = new ConfirmDialog.ConfirmDialogBuilder(activity);
          builder.setTitle(R.string.tag);
          builder.message = message;
          builder.setPositiveButton(R.string.delete);
          builder.setNegativeButton(R.string.cancel);
          // Deletion only happens if the user confirms. The listener takes the fragment so it can
          // act on it afterwards.
          builder.listener = new DeleteConfirmListener(SaleEditFragment.this);
          builder.show();
        }
      });
    }
    if(ddwSub != null ) {
      ddwSub.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          onBigQtyStep(v);
        }
      });
    }
    if(ddwAdd != null) {
      ddwAdd.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          onBigQtyStep(v);
        }
      });
    }
    if(zdwSub != null) {
      zdwSub.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          onMidQtyStep(v);
        }
      });
    }
    if(zdwAdd != null) {
      zdwAdd.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          onMidQtyStep(v);
        }
      });
    }
    if(xdwSub != null) {
      xdwSub.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          onSmallQtyStep(v);
        }
      });
    }
    if(xdwAdd != null) {
      xdwAdd.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          onSmallQtyStep(v);
        }
      });
    }
    if(zpDdwAdd != null) {
      zpDdwAdd.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          onGiftBigQtyStep(v);
        }
      });
    }
    if(zpDdwSub != null) {
      zpDdwSub.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          onGiftBigQtyStep(v);
        }
      });
    }
    if(zpZdwAdd != null) {
      zpZdwAdd.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          onGiftMidQtyStep(v);
        }
      });
    }
    if(zpZdwSub != null) {
      zpZdwSub.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          onGiftMidQtyStep(v);
        }
      });
    }
    if(zpXdwAdd != null) {
      zpXdwAdd.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          onGiftSmallQtyStep(v);
        }
      });
    }
    if(zpXdwSub != null) {
      zpXdwSub.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          onGiftSmallQtyStep(v);
        }
      });
    }
    if(bzEdit != null) {
        bzEdit.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View v) {
            UiUtils.showEditDialog(bzEdit, activity);
          }
        });
    }
    TextView tv_bz = (TextView) viewFinder.internalFindViewById(R.id.tv_bz);
    if(tv_bz != null) {
        tv_bz.addTextChangedListener(new TextWatcher() {
          @Override
          public void beforeTextChanged(CharSequence s, int start, int count, int after) {
          }

          // The remark is written into whichever loaded rows exist, with each keystroke. This
          // keeps the row's "bz" value current without waiting for a save.
          @Override
          public void onTextChanged(CharSequence s, int start, int before, int count) {
            // keep the remark of the loaded rows in sync with the edit box
            Row priceRow = priceDataRow;
            if (priceRow != null){
              String val = bzEdit.getText().toString();
              priceRow.values[priceRow.table.getFieldIndex("bz")] = val;
            }

            Row qtyRow = qtyDataRow;
            if (qtyRow != null) {
              String val = bzEdit.getText().toString();
              qtyRow.values[qtyRow.table.getFieldIndex("bz")] = val;
            }
          }

          @Override
          public void afterTextChanged(Editable s) {

          }
        });
    }

    // Every count, price and amount box reports through the delayed-change callback on this
    // fragment. That callback is what recomputes the linked fields.
    ddwCountEdit.setOnTextChangedDelayListener(this);
    zdwCountEdit.setOnTextChangedDelayListener(this);
    xdwCountEdit.setOnTextChangedDelayListener(this);
    ddwPriceEdit.setOnTextChangedDelayListener(this);
    zdwPriceEdit.setOnTextChangedDelayListener(this);
    xdwPriceEdit.setOnTextChangedDelayListener(this);
    amountEdit.setOnTextChangedDelayListener(this);
    zpDdwCountEdit.setOnTextChangedDelayListener(this);
    zpZdwCountEdit.setOnTextChangedDelayListener(this);
    zpXdwCountEdit.setOnTextChangedDelayListener(this);

    ddwCountEdit.setCustomHighlightColor(getResources().getColor(R.color.blue_main));
    zdwCountEdit.setCustomHighlightColor(getResources().getColor(R.color.blue_main));
    xdwCountEdit.setCustomHighlightColor(getResources().getColor(R.color.blue_main));
    ddwPriceEdit.setCustomHighlightColor(getResources().getColor(R.color.blue_main));
    zdwPriceEdit.setCustomHighlightColor(getResources().getColor(R.color.blue_main));
    xdwPriceEdit.setCustomHighlightColor(getResources().getColor(R.color.blue_main));
    zpDdwCountEdit.setCustomHighlightColor(getResources().getColor(R.color.blue_main));
    zpZdwCountEdit.setCustomHighlightColor(getResources().getColor(R.color.blue_main));
    zpXdwCountEdit.setCustomHighlightColor(getResources().getColor(R.color.blue_main));
    amountEdit.setCustomHighlightColor(getResources().getColor(R.color.blue_main));

    Row saleRecord = templateRow;

    clearAllFocus();

    loadSaleType(saleRecord.getInt(saleRecord.table.getFieldIndex("saleType")));
    // unitType 1 means the product has no big unit in use, so the big-unit rows for sale and gift
    // are hidden. The summary views then show only the small unit.
    if (product.conversionRate.intValue() == 1) {
      ddwLayout.setVisibility(View.GONE);
      zpDdwLayout.setVisibility(View.GONE);
    } else {
      ddwText.setText(product.bigUnit);
      ValueHelper.appendAndShow(ValueHelper.newBuilder("元/"), product.bigUnit, ddwText2);
      zpDdwText.setText(product.bigUnit);
    }

    // The mid unit rows are only shown when midUnitRate is nonzero.
    if(product.midUnitRatio != 0) {
      zdwLayout.setVisibility(View.VISIBLE);
      zdwText.setText(product.midUnitName);
      ValueHelper.appendAndShow(ValueHelper.newBuilder("元/"), product.midUnitName, zdwText2);
      zpZdwLayout.setVisibility(View.VISIBLE);
      zpZdwText.setText(product.midUnitName);
    }

    xdwText.setText(product.smallUnit);
    ValueHelper.appendAndShow(ValueHelper.newBuilder("元/"), product.smallUnit, xdwText2);
    zpXdwText.setText(product.smallUnit);

    ddwCountEdit.setText("");
    ddwPriceEdit.setText("");
    zpDdwCountEdit.setText("");

    zdwCountEdit.setText("");
    zdwPriceEdit.setText("");
    zpZdwCountEdit.setText("");

    xdwCountEdit.setText("");
    xdwPriceEdit.setText("");
    zpXdwCountEdit.setText("");

    int unitMode = product.conversionRate.intValue();
    if(unitMode == 1) {
      productSaleCount.setUnitNames("", "", product.smallUnit);
      productSaleSumCount.setUnitNames("", "", product.smallUnit);
    } else {
      productSaleCount.setUnitNames(product.bigUnit, product.midUnitName, product.smallUnit);
      productSaleSumCount.setUnitNames(product.bigUnit, product.midUnitName, product.smallUnit);
    }

    comType.setText(saleType.name);

    PriceInfo defaultJgjbInfo = currentPrice = buildPriceInfo();

    jgjbName.setText(defaultJgjbInfo.getPriceTypeName());
    // The price level's value is scaled by the sale type's priceRate before it is shown as a unit
    // price.
    applyUnitPrice(currentPrice.priceValue.multiply(saleType.price), 0);

    amountEdit.setText("");

    // Price and amount boxes are editable only when the product allows price edits. Counts stay
    // editable either way.
    if (product.isLockedQuantity()) {
      xdwPriceEdit.setEnabled(true);
      zdwPriceEdit.setEnabled(true);
      ddwPriceEdit.setEnabled(true);
      amountEdit.setEnabled(true);
    } else {
      xdwPriceEdit.setEnabled(false);
      zdwPriceEdit.setEnabled(false);
      ddwPriceEdit.setEnabled(false);
      amountEdit.setEnabled(false);
    }

    // The date and stock strip is hidden entirely when hideStock is 1. In that case the remark and
    // quantity reset in the else branch is skipped too.
    if (product.hideStock == 1) {
      scrqKcLayout.setVisibility(View.GONE);
    } else {
      String stockText = "无库存";

      // With a company set, stock is looked up per produce date. Without one, only the total on
      // hand is used and the date text is hidden. If enterprise stock registration is off, the
      // amount is masked as "**" per unit. A balance of 0 shows "无库存".
      if (UserSession.hasCompany) {
        Date dateProduced = saleRecord.getDate(saleRecord.table.getFieldIndex("producedate"));
        scrqText.setText(DateUtils.formatDate(dateProduced));
        if (!UserSession.hasEnterpriseStockRegist) {
          stockText = ValueHelper.newBuilder("**").append(product.bigUnit).toString();
          if (product.conversionRate.intValue() != 1) {
            stockText = ValueHelper.newBuilderPair(stockText, "**").append(product.smallUnit).toString();
          }
          kcText.setText(stockText);
        } else {
          int balance = SalesQueries.getStockBalance(product.getDisplayId(), warehouse.id, dateProduced);
          if (balance != 0) {
            showStockText(product, balance);
          } else {
            kcText.setText(stockText);
          }
        }
      } else {
        scrqText.setVisibility(View.GONE);

        if (!UserSession.hasEnterpriseStockRegist) {
          stockText = ValueHelper.newBuilder("**").append(product.bigUnit).toString();
          if (product.conversionRate.intValue() != 1) {
            stockText = ValueHelper.newBuilderPair(stockText, "**").append(product.smallUnit).toString();
          }
          kcText.setText(stockText);
        } else {
          int stockQty =  SalesQueries.getStockOnHand(product.getDisplayId(), warehouse.id);
          if(stockQty != 0) {
           showStockText(product, stockQty);
          } else {
            kcText.setText(stockText);
          }
        }
      }

      bzEdit.setText("");

      // These fields are reset so the summary starts from zero before the loaded row is applied.
      // The local bigQty, midQty and smallQty further down shadow these fields.
      BigDecimal zero = BigDecimal.ZERO;
      bigQty = zero;
      midQty = zero;
      smallQty = zero;
      lastAmount = zero;

      refreshSummaryViews();
    }

    // The price type and price from the stored row replace the defaults set a few lines up. That
    // default pass still runs first, so applyUnitPrice and the cleared amount box start from a
    // known state before the saved values are applied.
    currentPrice.priceType = saleRecord.getInt(saleRecord.table.getFieldIndex("jgjb"));
    currentPrice.priceValue = saleRecord.getDecimal(saleRecord.table.getFieldIndex("price"), -1);
    applyPriceInfo(currentPrice);
    showPriceText(currentPrice);

    // getDecimal is called with -1 here, the same as for price and amount. The compareTo calls
    // below assume a non-null BigDecimal comes back.
    BigDecimal bigQty = saleRecord.getDecimal(saleRecord.table.getFieldIndex("dsl"), -1);
    BigDecimal midQty = saleRecord.getDecimal(saleRecord.table.getFieldIndex("zsl"), -1);
    BigDecimal smallQty = saleRecord.getDecimal(saleRecord.table.getFieldIndex("xsl"), -1);

    // This is true when any one of the three loaded quantities is zero, not only when all are
    // zero. A row with nonzero big, mid and small counts therefore skips filling the boxes and is
    // not bound as priceDataRow or qtyDataRow.
    boolean isSale = bigQty.compareTo(BigDecimal.ZERO) == 0
      || midQty.compareTo(BigDecimal.ZERO) == 0
      || smallQty.compareTo(BigDecimal.ZERO) == 0;

    // Sale type 1202 marks a gift line, so the loaded quantities go into the gift (赠品) count boxes
    // and the row is kept as qtyDataRow. Every other type fills the normal count boxes and the row
    // is kept as priceDataRow. Only one of the two rows is set by a load.
    if(saleType.id == 1202) {//指定是 赠品
      if(isSale) {
        zpDdwCountEdit.setText(ConvertUtils.formatDecimal(bigQty));
        zpZdwCountEdit.setText(ConvertUtils.formatDecimal(midQty));
        zpXdwCountEdit.setText(ConvertUtils.formatDecimal(smallQty));

        if (bigQty.compareTo(BigDecimal.ZERO) != 0) {
          zpDdwCountEdit.requestFocus();
          zpDdwCountEdit.selectAll();
        } else if (midQty.compareTo(BigDecimal.ZERO) != 0) {
          zpZdwCountEdit.requestFocus();
          zpZdwCountEdit.selectAll();
        } else if (smallQty.compareTo(BigDecimal.ZERO) != 0) {
          zpXdwCountEdit.requestFocus();
          zpXdwCountEdit.selectAll();
        }

        qtyDataRow = saleRecord;
        // RowIndex is bumped by one each time the row is bound to this editor, and the new value
        // is written back into the row's own extras. Type and warehouse id are stamped on it too,
        // so later saving knows where the row belongs.
        Integer rowIndex = ValueHelper.addBoxed((Integer) saleRecord.getExtra("RowIndex"), 1);
        saleRecord.extras.put("RowIndex", rowIndex);
        qtyDataRow.extras.put("type", rowType);
        qtyDataRow.extras.put("ckid", warehouse.id.toString());
      }
    } else {
      if(isSale) {
        ddwCountEdit.setText(ConvertUtils.formatDecimal(bigQty));
        zdwCountEdit.setText(ConvertUtils.formatDecimal(midQty));
        xdwCountEdit.setText(ConvertUtils.formatDecimal(smallQty));

        if (bigQty.compareTo(BigDecimal.ZERO) != 0) {
          ddwCountEdit.requestFocus();
          ddwCountEdit.selectAll();
        } else if (midQty.compareTo(BigDecimal.ZERO) != 0) {
          zdwCountEdit.requestFocus();
          zdwCountEdit.selectAll();
        } else if (smallQty.compareTo(BigDecimal.ZERO) != 0) {
          xdwCountEdit.requestFocus();
          xdwCountEdit.selectAll();
        }

        BigDecimal amount =saleRecord.getDecimal(saleRecord.table.getFieldIndex("amount"), -1);
        amountEdit.setText(ConvertUtils.formatDecimal(amount));

        priceDataRow = saleRecord;
        Integer rowIndex = ValueHelper.addBoxed((Integer) saleRecord.getExtra("RowIndex"), 1);
        saleRecord.extras.put("RowIndex", rowIndex);
        priceDataRow.extras.put("type", rowType);
        priceDataRow.extras.put("ckid", warehouse.id.toString());
      }
    }

    //备注
    bzEdit.setText(saleRecord.getString(saleRecord.table.getFieldIndex("bz")));

    refreshSummaryViews();

      // The amount box allows two decimal places. The count and price boxes keep their own
      // setting.
      amountEdit.setDigits(2);//小数点2位
      EditText[] editTextArray =
        {ddwCountEdit, zdwCountEdit, xdwCountEdit, ddwPriceEdit, zdwPriceEdit, xdwPriceEdit, amountEdit,
          zpDdwCountEdit, zpZdwCountEdit, zpXdwCountEdit};
    activity.attachFocusListeners(editTextArray);
    // The arrow rotates 180 degrees about its centre in 100 ms, and fillAfter keeps it in the end
    // position. collapseAnim and expandAnim are exact reverses of each other.
    collapseAnim = new RotateAnimation
      (0.0F, 180.0F, Animation.RELATIVE_TO_SELF, 0.5F, Animation.RELATIVE_TO_SELF, 0.5F);
      collapseAnim.setDuration(100L);
      collapseAnim.setFillAfter(true);
    expandAnim = new RotateAnimation
      (180.0F, 0.0F, Animation.RELATIVE_TO_SELF, 0.5F, Animation.RELATIVE_TO_SELF, 0.5F);
      expandAnim.setDuration(100L);
      expandAnim.setFillAfter(true);
      ddwLayoutRoot.getViewTreeObserver().addOnGlobalLayoutListener(new ContentWidthListener(this));
      // Gift counts can only be edited when sale type 1202 is among the available sale types.
      if (saleTypes.find("id", "1202") == null) {
      zpDdwCountEdit.setEnabled(false);
      zpZdwCountEdit.setEnabled(false);
      zpXdwCountEdit.setEnabled(false);
    }
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    // The static the current notifier is swapped to this fragment's helper only while onCreate runs, then
    // restored afterwards. If anything between the swap and the restore throws, the current notifier stays
    // pointing at this helper, because there is no finally block.
    OnViewChangedNotifier previousEvent = OnViewChangedNotifier.replaceNotifier(lifecycleHelper);
     OnViewChangedNotifier.registerOnViewChangedListener(this);
     // The sale type is set to 1201 before super.onCreate. onViewCreated later replaces it with
     // the type stored on the loaded row.
     loadSaleType(1201);
     super.onCreate(savedInstanceState);
     OnViewChangedNotifier.replaceNotifier(previousEvent);
   }

  @Override
  public void onViewCreated(View view, Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);
    // View lookup through onViewChanged needs rootView, so it only runs once the view exists. That is why
    // it is here and not in onCreate.
    lifecycleHelper.notifyViewChanged(this);
  }
}
