/*
 * Fills and wires an edit screen for one stored sale line (templateRow). It binds the views,
 * attaches click and delayed-change listeners, shows unit labels, price and stock, restores the
 * stored quantities, and writes remark edits back into the bound row. The lifecycle order matters.
 * onCreate makes lifecycleHelper the current notifier and registers this fragment, and
 * onCreateView stores rootView. onViewCreated then fires notifyViewChanged, which calls
 * onViewChanged to look views up through internalFindViewById. Fields and helpers such as product,
 * saleType, currentPrice, the dialogs and the step handlers are not declared here, so they come
 * from SaleEntryFragment.
 */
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


/**
 * Implements both view lookup (HasViews) and the view-changed callback, so when lifecycleHelper
 * notifies it, the fragment acts as its own view finder.
 */
public final class SaleEditFragment extends SaleEntryFragment implements HasViews, OnViewChangedListener {
  /**
   * Notifier owned by this fragment. onCreate makes it the current notifier so the registration
   * lands here, and onViewCreated fires it so onViewChanged runs once for each created view.
   */
  public final OnViewChangedNotifier lifecycleHelper = new OnViewChangedNotifier();

  /**
   * Root of the current view tree. It is set in onCreateView, cleared in onDestroyView and read by
   * internalFindViewById.
   */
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
      rootView = super.onCreateView(inflater,  container, savedInstanceState);
      // The superclass may already supply a view. Only when it returns null is fragment_clthsq
      // inflated, with attachToRoot false because the fragment framework adds the returned view to
      // the container itself.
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
      bigUnitLabel = null;
      ddwText2 = null;
      bigQtyEdit = null;
      bigPriceEdit = null;
      midRow = null;
      midUnitLabel = null;
      midPriceLabel = null;
      midQtyEdit = null;
      midPriceEdit = null;
      smallUnitLabel = null;
      xdwText2 = null;
      smallQtyEdit = null;
      smallPriceEdit = null;
      saleTypeLayout = null;
      comType = null;
      amountEdit = null;
      smallRow = null;
      priceLabel = null;
      panelRow = null;
      scrqText = null;
      kcText = null;
      remarkEdit = null;
      qtyStats = null;
      giftBigRow = null;
      giftBigQtyEdit = null;
      zpDdwText = null;
      zpZdwLayout = null;
      giftMidQtyEdit = null;
      giftMidQtyLabel = null;
      giftSmallRow = null;
      giftSmallQtyEdit = null;
      zpXdwText = null;
      expandIcon = null;
      detailPanel = null;
      summaryPanel = null;
      summaryQtyStats = null;
      amountLabel = null;
      amountRow = null;
      stockErrorText = null;
      errorText = null;
  }

  @Override
  public void onViewChanged(HasViews viewFinder) {
    // Each field is looked up by id and cast. A lookup gives null when rootView is null or the
    // layout lacks that id, which is why the listener blocks below test for null first.
    ddwLayout = (LinearLayout) viewFinder.internalFindViewById(R.id.llddw_layout);
    bigUnitLabel = (TextView) viewFinder.internalFindViewById(R.id.tvDDW);
    ddwText2 = (TextView) viewFinder.internalFindViewById(R.id.tvDDW2);
    bigQtyEdit = (EditTextDelayOnChanged) viewFinder.internalFindViewById(R.id.txtDDWSL);
    bigPriceEdit = (EditTextDelayOnChanged) viewFinder.internalFindViewById(R.id.txtddj);
    midRow = (LinearLayout) viewFinder.internalFindViewById(R.id.llzdw_layout);
    midUnitLabel = (TextView) viewFinder.internalFindViewById(R.id.tvZDW);
    midPriceLabel = (TextView) viewFinder.internalFindViewById(R.id.tvZDW2);
    midQtyEdit = (EditTextDelayOnChanged) viewFinder.internalFindViewById(R.id.txtZDWSL);
    midPriceEdit = (EditTextDelayOnChanged) viewFinder.internalFindViewById(R.id.txtzdj);
    smallUnitLabel = (TextView) viewFinder.internalFindViewById(R.id.tvXDW);
    xdwText2 = (TextView) viewFinder.internalFindViewById(R.id.tvXDW2);
    smallQtyEdit = (EditTextDelayOnChanged) viewFinder.internalFindViewById(R.id.txtXDWSL);
    smallPriceEdit = (EditTextDelayOnChanged) viewFinder.internalFindViewById(R.id.txtxdj);
    saleTypeLayout = (LinearLayout) viewFinder.internalFindViewById(R.id.ll_xslx_layout);
    comType = (TextView) viewFinder.internalFindViewById(R.id.comType);
    amountEdit = (EditTextDelayOnChanged) viewFinder.internalFindViewById(R.id.txtzje);
    smallRow = (LinearLayout) viewFinder.internalFindViewById(R.id.ll_jglb_layout);
    priceLabel = (TextView) viewFinder.internalFindViewById(R.id.tv_jgjb_name);
    panelRow = (LinearLayout) viewFinder.internalFindViewById(R.id.ll_scrq_kc_layout);
    scrqText = (TextView) viewFinder.internalFindViewById(R.id.tv_scrq);
    kcText = (TextView) viewFinder.internalFindViewById(R.id.tv_kc);
    remarkEdit = (EditText) viewFinder.internalFindViewById(R.id.tv_bz);
    qtyStats = (StatisticsQuantityView) viewFinder.internalFindViewById(R.id.tv_product_sale_count);
    giftBigRow = (LinearLayout) viewFinder.internalFindViewById(R.id.ll_zp_ddw);
    giftBigQtyEdit = (EditTextDelayOnChanged) viewFinder.internalFindViewById(R.id.et_zp_ddwsl);
    zpDdwText = (TextView) viewFinder.internalFindViewById(R.id.tv_zp_ddw);
    zpZdwLayout = (LinearLayout) viewFinder.internalFindViewById(R.id.ll_zp_zdw);
    giftMidQtyEdit = (EditTextDelayOnChanged) viewFinder.internalFindViewById(R.id.et_zp_zdwsl);
    giftMidQtyLabel = (TextView) viewFinder.internalFindViewById(R.id.tv_zp_zdw);
    giftSmallRow = (LinearLayout) viewFinder.internalFindViewById(R.id.ll_zp_xdw);
    giftSmallQtyEdit = (EditTextDelayOnChanged) viewFinder.internalFindViewById(R.id.et_zp_xdwsl);
    zpXdwText = (TextView) viewFinder.internalFindViewById(R.id.tv_zp_xdw);
    expandIcon = (ImageView) viewFinder.internalFindViewById(R.id.iv_jiantou);
    detailPanel = (ConstraintLayout) viewFinder.internalFindViewById(R.id.cl_content);
    summaryPanel = (ConstraintLayout) viewFinder.internalFindViewById(R.id.cl_sale_count_layout);
    summaryQtyStats = (StatisticsQuantityView) viewFinder.internalFindViewById(R.id.tv_product_sale_sum_count);
    amountLabel = (TextView) viewFinder.internalFindViewById(R.id.tv_product_sale_je_count);
    amountRow = (LinearLayout) viewFinder.internalFindViewById(R.id.llDDW);
    stockErrorText = (TextView) viewFinder.internalFindViewById(R.id.zptxtdjErr);
    errorText = (TextView) viewFinder.internalFindViewById(R.id.txtdjErr);
    // These views are needed only to attach listeners, so they stay local and are not cleared in
    // onDestroyView.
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

    // The row, its text and its image all open the same sale type dialog, so a tap anywhere on
    // that line works.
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
    // Both the row and its label open the price scheme dialog.
    if(smallRow != null) {
        smallRow.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View it) {
            showPriceSchemeDialog();
          }
        });
    }

    if(priceLabel != null) {
        priceLabel.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View v) {
            showPriceSchemeDialog();
          }
        });
    }
    // The arrow icon and the summary panel both toggle the detail panel.
    if(expandIcon != null) {
        expandIcon.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View it) {
            toggleDetailPanel();
          }
        });
    }
    if(summaryPanel != null) {
        summaryPanel.setOnClickListener(new View.OnClickListener() {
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
          // Sale quantities are parsed from the box text, while gift quantities go through
          // parseChangedDecimal on the edit control itself.
          BigDecimal _ddwCount = ConvertUtils.toBigDecimalOrZero(bigQtyEdit.getText());
          BigDecimal _zdwCount = ConvertUtils.toBigDecimalOrZero(midQtyEdit.getText());
          BigDecimal _xdwCount = ConvertUtils.toBigDecimalOrZero(smallQtyEdit.getText());

          // 赠品
          BigDecimal _zpDdwCount = ValueHelper.parseChangedDecimal(giftBigQtyEdit);
          BigDecimal _zpzdwCount = ValueHelper.parseChangedDecimal(giftMidQtyEdit);
          BigDecimal _zpxdwCount = ValueHelper.parseChangedDecimal(giftSmallQtyEdit);

          // Zero is tested with compareTo and not equals, because BigDecimal.equals also compares
          // scale, so a value of 0.00 would not equal ZERO.
          boolean checkSale = _ddwCount.compareTo(BigDecimal.ZERO) == 0
            && _zdwCount.compareTo(BigDecimal.ZERO) == 0
            && _xdwCount.compareTo(BigDecimal.ZERO) == 0;
          boolean checkZp = _zpDdwCount.compareTo(BigDecimal.ZERO) == 0
            && _zpzdwCount.compareTo(BigDecimal.ZERO) == 0
            && _zpxdwCount.compareTo(BigDecimal.ZERO) == 0;

          // When all six counts are zero there is nothing to confirm, so a toast is shown and no
          // dialog opens.
          if (checkSale && checkZp) {
            UiHelper.showToast("还没有销售内容无需删除！");
            return;
          }

          String zpText = "";
          String saleText;

          // Builds the sale part. Each nonzero count is written with toPlainString, so no exponent
          // form appears, followed by its unit name, in big, mid, small order. For example, big 2,
          // mid 0 and small 5 give 2 plus bigUnit, then 5 plus smallUnit. This text is then
          // combined with comType's text by appendViewTextAndStrings.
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

          // The gift part uses the same big, mid, small order and zero skipping. It is passed to
          // concatFour after saleText, so a line with both sale and gift counts lists both under
          // the question.
          if (!checkZp) {
            if (_zpDdwCount.compareTo(BigDecimal.ZERO) != 0) {
              zpText = _zpDdwCount.toPlainString() + product.bigUnit;
            }

            if (_zpzdwCount.compareTo(BigDecimal.ZERO) != 0) {
              zpText = ValueHelper.newBuilder(zpText).append(_zpzdwCount.toPlainString()).append(product.midUnitName).toString();
            }

            saleText = ValueHelper.concatFour(saleText, "赠品，",
              _zpxdwCount.compareTo(BigDecimal.ZERO) != 0
                ? ValueHelper.newBuilder(zpText).append(_zpxdwCount.toPlainString()).append(product.smallUnit).toString() : zpText,
              "\n");
          }

          // The dialog only asks the question. What happens on confirm is left to ConfirmCallback,
          // which receives this fragment.
          String message = ValueHelper.concatStrings("您确定要删除吗？\n", saleText);
          final ConfirmDialog.ConfirmDialogBuilder builder = new ConfirmDialog.ConfirmDialogBuilder(activity);
          builder.setTitle(R.string.tag);
          builder.message = message;
          builder.setPositiveButton(R.string.delete);
          builder.setNegativeButton(R.string.cancel);
          builder.listener = new ConfirmCallback(SaleEditFragment.this);
          builder.show();
        }
      });
    }
    // The add and minus buttons of each row share one step handler, which receives the clicked
    // view.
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
    // Tapping the remark calls showEditDialog with remarkEdit and the activity.
    if(remarkEdit != null) {
        remarkEdit.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View v) {
            UiUtils.showEditDialog(remarkEdit, activity);
          }
        });
    }
    // tv_bz is the same id as remarkEdit, so this watcher listens to the remark box.
    TextView tv_bz = (TextView) viewFinder.internalFindViewById(R.id.tv_bz);
    if(tv_bz != null) {
        tv_bz.addTextChangedListener(new TextWatcher() {
          @Override
          public void beforeTextChanged(CharSequence s, int start, int count, int after) {
          }

          @Override
          public void onTextChanged(CharSequence s, int start, int before, int count) {
            // keep the remark of the loaded rows in sync with the edit box
            Row priceRow = priceDataRow;
            // Each change writes the whole remark into the bz field of every bound row, and a null
            // row is skipped. Binding happens near the end of onViewChanged, so edits made before
            // then reach no row.
            if (priceRow != null){
              String val = remarkEdit.getText().toString();
              priceRow.values[priceRow.table.getFieldIndex("bz")] = val;
            }

            Row qtyRow = qtyDataRow;
            if (qtyRow != null) {
              String val = remarkEdit.getText().toString();
              qtyRow.values[qtyRow.table.getFieldIndex("bz")] = val;
            }
          }

          @Override
          public void afterTextChanged(Editable s) {

          }
        });
    }

    // Unlike the guarded blocks above, the code from here on uses the views without null checks,
    // so the layout must contain every one of them.
    bigQtyEdit.setOnTextChangedDelayListener(this);
    midQtyEdit.setOnTextChangedDelayListener(this);
    smallQtyEdit.setOnTextChangedDelayListener(this);
    bigPriceEdit.setOnTextChangedDelayListener(this);
    midPriceEdit.setOnTextChangedDelayListener(this);
    smallPriceEdit.setOnTextChangedDelayListener(this);
    amountEdit.setOnTextChangedDelayListener(this);
    giftBigQtyEdit.setOnTextChangedDelayListener(this);
    giftMidQtyEdit.setOnTextChangedDelayListener(this);
    giftSmallQtyEdit.setOnTextChangedDelayListener(this);

    bigQtyEdit.setCustomHighlightColor(getResources().getColor(R.color.blue_main));
    midQtyEdit.setCustomHighlightColor(getResources().getColor(R.color.blue_main));
    smallQtyEdit.setCustomHighlightColor(getResources().getColor(R.color.blue_main));
    bigPriceEdit.setCustomHighlightColor(getResources().getColor(R.color.blue_main));
    midPriceEdit.setCustomHighlightColor(getResources().getColor(R.color.blue_main));
    smallPriceEdit.setCustomHighlightColor(getResources().getColor(R.color.blue_main));
    giftBigQtyEdit.setCustomHighlightColor(getResources().getColor(R.color.blue_main));
    giftMidQtyEdit.setCustomHighlightColor(getResources().getColor(R.color.blue_main));
    giftSmallQtyEdit.setCustomHighlightColor(getResources().getColor(R.color.blue_main));
    amountEdit.setCustomHighlightColor(getResources().getColor(R.color.blue_main));

    // The stored line being edited. Its sale type, jgjb, price, quantities, amount, produce date
    // and remark are all read from this row below.
    Row saleRecord = templateRow;

    // Focus is cleared first, so only the box picked further down ends up focused.
    clearAllFocus();

    // The row's own sale type replaces the 1201 default loaded in onCreate, before any label or
    // price is shown.
    loadSaleType(saleRecord.getInt(saleRecord.table.getFieldIndex("saleType")));
    // With a conversion rate of 1, the big quantity row and the big gift row are hidden, and both
    // statistics views later get blank big and mid unit names.
    if (product.conversionRate.intValue() == 1) {
      ddwLayout.setVisibility(View.GONE);
      giftBigRow.setVisibility(View.GONE);
    } else {
      bigUnitLabel.setText(product.bigUnit);
      ValueHelper.appendAndShow(ValueHelper.newBuilder("元/"), product.bigUnit, ddwText2);
      zpDdwText.setText(product.bigUnit);
    }

    // The mid row and the mid gift row are shown only when midUnitRatio is nonzero.
    if(product.midUnitRatio != 0) {
      midRow.setVisibility(View.VISIBLE);
      midUnitLabel.setText(product.midUnitName);
      ValueHelper.appendAndShow(ValueHelper.newBuilder("元/"), product.midUnitName, midPriceLabel);
      zpZdwLayout.setVisibility(View.VISIBLE);
      giftMidQtyLabel.setText(product.midUnitName);
    }

    smallUnitLabel.setText(product.smallUnit);
    ValueHelper.appendAndShow(ValueHelper.newBuilder("元/"), product.smallUnit, xdwText2);
    zpXdwText.setText(product.smallUnit);

    // All nine quantity and price boxes start empty. Stored quantities are filled in further down
    // only when at least one of them is nonzero.
    bigQtyEdit.setText("");
    bigPriceEdit.setText("");
    giftBigQtyEdit.setText("");

    midQtyEdit.setText("");
    midPriceEdit.setText("");
    giftMidQtyEdit.setText("");

    smallQtyEdit.setText("");
    smallPriceEdit.setText("");
    giftSmallQtyEdit.setText("");

    int unitMode = product.conversionRate.intValue();
    if(unitMode == 1) {
      qtyStats.setUnitNames("", "", product.smallUnit);
      summaryQtyStats.setUnitNames("", "", product.smallUnit);
    } else {
      qtyStats.setUnitNames(product.bigUnit, product.midUnitName, product.smallUnit);
      summaryQtyStats.setUnitNames(product.bigUnit, product.midUnitName, product.smallUnit);
    }

    comType.setText(saleType.name);

    // A default PriceInfo from buildPriceInfo, scaled by saleType.price, is applied first. The
    // row's jgjb and price then overwrite priceType and priceValue below and are applied again.
    PriceInfo defaultJgjbInfo = currentPrice = buildPriceInfo();

    priceLabel.setText(defaultJgjbInfo.getPriceTypeName());
    applyUnitPrice(currentPrice.priceValue.multiply(saleType.price), 0);

    amountEdit.setText("");

    // The three price boxes and the amount box are editable only when isLockedQuantity returns
    // true.
    if (product.isLockedQuantity()) {
      smallPriceEdit.setEnabled(true);
      midPriceEdit.setEnabled(true);
      bigPriceEdit.setEnabled(true);
      amountEdit.setEnabled(true);
    } else {
      smallPriceEdit.setEnabled(false);
      midPriceEdit.setEnabled(false);
      bigPriceEdit.setEnabled(false);
      amountEdit.setEnabled(false);
    }

    // A sortOrder of 1 hides the produce date and stock row. The stock lookup, the remark clear
    // and the quantity reset in the else branch run only for other values.
    if (product.sortOrder == 1) {
      panelRow.setVisibility(View.GONE);
    } else {
      String stockText = "无库存";

      // With hasCompany, stock is read for the row's produce date. Without it, the date view is
      // hidden and plain on-hand stock is read instead.
      if (UserSession.hasCompany) {
        Date dateProduced = saleRecord.getDate(saleRecord.table.getFieldIndex("producedate"));
        scrqText.setText(DateUtils.formatDate(dateProduced));
        // Without stock registration no number is read. The text is a masked "**" plus the big
        // unit, and also "**" plus the small unit when the conversion rate is not 1.
        if (!UserSession.hasEnterpriseStockRegist) {
          stockText = ValueHelper.newBuilder("**").append(product.bigUnit).toString();
          if (product.conversionRate.intValue() != 1) {
            stockText = ValueHelper.newBuilderPair(stockText, "**").append(product.smallUnit).toString();
          }
          kcText.setText(stockText);
        } else {
          int balance = SalesQueries.getStockBalance(product.getDisplayId(), clientInfo.warehouseId, dateProduced);
          // A zero balance keeps the default stock text instead of calling showStockText.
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
          int stockQty =  SalesQueries.getStockOnHand(product.getDisplayId(), clientInfo.warehouseId);
          if(stockQty != 0) {
           showStockText(product, stockQty);
          } else {
            kcText.setText(stockText);
          }
        }
      }

      remarkEdit.setText("");

      // The running quantities and last amount are reset to zero before updateQtyStats draws the
      // statistics.
      BigDecimal zero = BigDecimal.ZERO;
      bigQty = zero;
      midQty = zero;
      smallQty = zero;
      lastAmount = zero;

      updateQtyStats();
    }

    currentPrice.priceType = saleRecord.getInt(saleRecord.table.getFieldIndex("jgjb"));
    currentPrice.priceValue = saleRecord.getDecimal(saleRecord.table.getFieldIndex("price"), -1);
    // These run after both priceType and priceValue are set, so they use the row's values and not
    // the default.
    applyPriceInfo(currentPrice);
    showPriceText(currentPrice);

    BigDecimal bigQty = saleRecord.getDecimal(saleRecord.table.getFieldIndex("dsl"), -1);
    BigDecimal midQty = saleRecord.getDecimal(saleRecord.table.getFieldIndex("zsl"), -1);
    BigDecimal smallQty = saleRecord.getDecimal(saleRecord.table.getFieldIndex("xsl"), -1);

    // This is true when any one of the three loaded quantities is nonzero. A row with zero big,
    // mid and small counts therefore skips filling the boxes and is
    // not bound as priceDataRow or qtyDataRow.
    boolean isSale = bigQty.compareTo(BigDecimal.ZERO) != 0
      || midQty.compareTo(BigDecimal.ZERO) != 0
      || smallQty.compareTo(BigDecimal.ZERO) != 0;

    // A sale type id of 1202 sends the loaded quantities into the gift boxes and binds the row as
    // qtyDataRow. Any other id uses the main boxes plus the amount and binds the row as
    // priceDataRow.
    if(saleType.id == 1202) {//指定是 赠品
      if(isSale) {
        giftBigQtyEdit.setText(ConvertUtils.formatDecimal(bigQty));
        giftMidQtyEdit.setText(ConvertUtils.formatDecimal(midQty));
        giftSmallQtyEdit.setText(ConvertUtils.formatDecimal(smallQty));

        // Focus goes to the first nonzero box in big, mid, small order, with its text selected so
        // that typing replaces it. For example, big 0 and mid 3 focus the mid gift box.
        if (bigQty.compareTo(BigDecimal.ZERO) != 0) {
          giftBigQtyEdit.requestFocus();
          giftBigQtyEdit.selectAll();
        } else if (midQty.compareTo(BigDecimal.ZERO) != 0) {
          giftMidQtyEdit.requestFocus();
          giftMidQtyEdit.selectAll();
        } else if (smallQty.compareTo(BigDecimal.ZERO) != 0) {
          giftSmallQtyEdit.requestFocus();
          giftSmallQtyEdit.selectAll();
        }

        // Binding the row here lets the remark watcher write into it. RowIndex is replaced by
        // addBoxed of the stored value and 1, and the row also carries consignmentType and the
        // warehouse id as a string.
        qtyDataRow = saleRecord;
        Integer rowIndex = ValueHelper.addBoxed((Integer) saleRecord.getExtra("RowIndex"), 1);
        saleRecord.extras.put("RowIndex", rowIndex);
        qtyDataRow.extras.put("type", consignmentType);
        qtyDataRow.extras.put("ckid", clientInfo.warehouseId.toString());
      }
    } else {
      if(isSale) {
        bigQtyEdit.setText(ConvertUtils.formatDecimal(bigQty));
        midQtyEdit.setText(ConvertUtils.formatDecimal(midQty));
        smallQtyEdit.setText(ConvertUtils.formatDecimal(smallQty));

        if (bigQty.compareTo(BigDecimal.ZERO) != 0) {
          bigQtyEdit.requestFocus();
          bigQtyEdit.selectAll();
        } else if (midQty.compareTo(BigDecimal.ZERO) != 0) {
          midQtyEdit.requestFocus();
          midQtyEdit.selectAll();
        } else if (smallQty.compareTo(BigDecimal.ZERO) != 0) {
          smallQtyEdit.requestFocus();
          smallQtyEdit.selectAll();
        }

        // Only the non-gift path restores the stored amount.
        BigDecimal amount =saleRecord.getDecimal(saleRecord.table.getFieldIndex("amount"), -1);
        amountEdit.setText(ConvertUtils.formatDecimal(amount));

        priceDataRow = saleRecord;
        Integer rowIndex = ValueHelper.addBoxed((Integer) saleRecord.getExtra("RowIndex"), 1);
        saleRecord.extras.put("RowIndex", rowIndex);
        priceDataRow.extras.put("type", consignmentType);
        priceDataRow.extras.put("ckid", clientInfo.warehouseId.toString());
      }
    }

    //备注
    remarkEdit.setText(saleRecord.getString(saleRecord.table.getFieldIndex("bz")));

    // Runs again so the statistics reflect the quantities just filled in. The earlier call happens
    // only when sortOrder is not 1.
    updateQtyStats();

      amountEdit.setDigits(2);//小数点2位
      EditText[] editTextArray =
        {bigQtyEdit, midQtyEdit, smallQtyEdit, bigPriceEdit, midPriceEdit, smallPriceEdit, amountEdit,
          giftBigQtyEdit, giftMidQtyEdit, giftSmallQtyEdit};
    // All ten edit boxes get the activity's focus listeners.
    activity.attachFocusListeners(editTextArray);
    // The two rotations mirror each other about the icon's centre and last 100 ms each.
    // setFillAfter keeps the icon at its end angle, so the arrow stays turned between toggles.
    collapseAnim = new RotateAnimation
      (0.0F, 180.0F, Animation.RELATIVE_TO_SELF, 0.5F, Animation.RELATIVE_TO_SELF, 0.5F);
      collapseAnim.setDuration(100L);
      collapseAnim.setFillAfter(true);
    expandAnim = new RotateAnimation
      (180.0F, 0.0F, Animation.RELATIVE_TO_SELF, 0.5F, Animation.RELATIVE_TO_SELF, 0.5F);
      expandAnim.setDuration(100L);
      expandAnim.setFillAfter(true);
      // ContentWidthListener receives this fragment and is added to amountRow's global layout
      // callbacks each time the views are bound.
      amountRow.getViewTreeObserver().addOnGlobalLayoutListener(new ContentWidthListener(this));
      // When dataSource has no row with id "1202", the three gift quantity boxes are disabled.
      if (dataSource.findRow("id", "1202") == null) {
      giftBigQtyEdit.setEnabled(false);
      giftMidQtyEdit.setEnabled(false);
      giftSmallQtyEdit.setEnabled(false);
    }
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    // The static the current notifier is swapped to this fragment's helper only while onCreate runs, then
    // restored afterwards. If anything between the swap and the restore throws, the current notifier stays
    // pointing at this helper, because there is no finally block.
    OnViewChangedNotifier previousEvent = OnViewChangedNotifier.replaceNotifier(lifecycleHelper);
     // Registration goes to the notifier installed on the line above, which is lifecycleHelper.
     OnViewChangedNotifier.registerOnViewChangedListener(this);
     // A default sale type is loaded before super.onCreate, so one is set from creation until
     // onViewChanged loads the row's own type.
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
