/*
 * Concrete price-selection dialog that binds the layout's views, wires a click handler on each
 * price row and starts an asynchronous price query. onCreate registers the dialog with its own
 * OnViewChangedNotifier, and onViewCreated fires that notifier, which calls onViewChanged to look
 * up every view through internalFindViewById. Clicking a row passes the Row stored as the tag of
 * that row's price view to confirmSelection in the base class, while the close icon only
 * dismisses. PriceQueryTask runs on the IO scheduler and its results reach PriceSchemeObserver on
 * the main thread. onDestroyView drops every view reference, so a recreated view is bound afresh.
 */
package app.ui.dialog;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.data.Row;
import app.util2.UiHelper;

import com.ixrilor.android.control.StatisticsQuantityView;
import com.ixrilor.fenxiao.R;

import java.util.HashMap;

import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class PriceSelectDialog extends BasePriceDialog implements HasViews, OnViewChangedListener {

    public PriceSelectDialog() {
        new HashMap();
    }

    public View contentView;

    @Override
    public <T extends View> T internalFindViewById(int id) {
        // Lookups go through the view returned by onCreateView, so before it exists or after
        // onDestroyView clears it, every lookup yields null.
        View view = this.contentView;
        if (view == null) {
            return null;
        }
        return view.findViewById(id);
    }

    public final OnViewChangedNotifier viewbinder = new OnViewChangedNotifier();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The base class returns whatever DialogFragment supplies, which may be null. Only in that
        // case is the price layout inflated here.
        this.contentView = super.onCreateView(inflater, container, savedInstanceState);
        if (this.contentView == null) {
            this.contentView = inflater.inflate(R.layout.dialog_select_price_layout, container, false);
        }
        return this.contentView;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        OnViewChangedNotifier notifier = this.viewbinder;
        // The dialog's notifier is made current only while super.onCreate runs, so
        // registerOnViewChangedListener attaches this dialog to its own notifier. Restoring the
        // previous notifier afterwards keeps later registrations off this one.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(notifier);
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Releasing contentView and every bound view avoids holding the destroyed hierarchy, and
        // onViewChanged fills them again when a new view is created.
        this.contentView = null;

        this.orderPriceView = null;
        this.standardPriceView = null;
        this.orderPriceFactoryView = null;
        this.standardPriceFactoryView = null;
        this.orderPriceDepositView = null;
        this.standardPriceDepositView = null;
        this.orderPriceHistoryView = null;
        this.standardPriceHistoryView = null;
        this.orderPriceWholesale1View = null;
        this.standardPriceWholesale1View = null;
        this.quantityWholesale1View = null;
        this.timeWholesale1Text = null;
        this.orderPriceWholesale2View = null;
        this.standardPriceWholesale2View = null;
        this.quantityWholesale2View = null;
        this.orderPriceCostView = null;
        this.standardPriceCostView = null;
        this.wholesaleTime2Text = null;
        this.row3Layout = null;
        this.divider4 = null;
        this.divider5 = null;
        this.layout4 = null;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Binding runs after super.onViewCreated because internalFindViewById needs contentView,
        // which onCreateView has already set.
        this.viewbinder.notifyViewChanged(this);
    }

    @Override
    public void onViewChanged(HasViews views) {
        // A missing id yields null, and a view of another type makes the cast throw
        // ClassCastException.
        this.orderPriceView = (((StatisticsQuantityView)views.internalFindViewById(R.id.tv_tj_ddj)));
        this.standardPriceView = (((StatisticsQuantityView)views.internalFindViewById(R.id.tv_tj_xdj)));
        this.orderPriceFactoryView = (((StatisticsQuantityView)views.internalFindViewById(R.id.tv_jgfa_ddj)));
        this.standardPriceFactoryView = (((StatisticsQuantityView)views.internalFindViewById(R.id.tv_jgfa_xdj)));
        this.orderPriceDepositView = (((StatisticsQuantityView)views.internalFindViewById(R.id.tv_bzj_ddj)));
        this.standardPriceDepositView = (((StatisticsQuantityView)views.internalFindViewById(R.id.tv_bzj_xdj)));
        this.orderPriceHistoryView = (((StatisticsQuantityView)views.internalFindViewById(R.id.tv_lsj_ddj)));
        this.standardPriceHistoryView = (((StatisticsQuantityView)views.internalFindViewById(R.id.tv_lsj_xdj)));
        this.orderPriceWholesale1View = (((StatisticsQuantityView)views.internalFindViewById(R.id.tv_zjj1_ddj)));
        this.standardPriceWholesale1View = (((StatisticsQuantityView)views.internalFindViewById(R.id.tv_zjj1_xdj)));
        this.quantityWholesale1View = (((StatisticsQuantityView)views.internalFindViewById(R.id.tv_zzj1_xssl)));
        this.timeWholesale1Text = (((TextView)views.internalFindViewById(R.id.tv_zzj1_xssj)));
        this.orderPriceWholesale2View = (((StatisticsQuantityView)views.internalFindViewById(R.id.tv_zjj2_ddj)));
        this.standardPriceWholesale2View = (((StatisticsQuantityView)views.internalFindViewById(R.id.tv_zjj2_xdj)));
        this.quantityWholesale2View = (((StatisticsQuantityView)views.internalFindViewById(R.id.tv_zzj2_xssl)));
        this.orderPriceCostView = (((StatisticsQuantityView)views.internalFindViewById(R.id.tv_cbj_ddj)));
        this.standardPriceCostView = (((StatisticsQuantityView)views.internalFindViewById(R.id.tv_cbj_xdj)));
        this.wholesaleTime2Text = (((TextView)views.internalFindViewById(R.id.tv_zzj2_xssj)));
        this.row3Layout = (((LinearLayout)views.internalFindViewById(R.id.tr_zjj2_row)));
        this.divider4 = views.internalFindViewById(R.id.view4);
        this.divider5 = views.internalFindViewById(R.id.view5);
        this.layout4 = (((LinearLayout)views.internalFindViewById(R.id.ll_layout4)));

        // Views used only for clicks stay local, and each listener below is attached only if its
        // view was found.
        View closeView = views.internalFindViewById(R.id.iv_close);
        View tjLayout = views.internalFindViewById(R.id.ll_tj_layout);
        View jgfaLayout = views.internalFindViewById(R.id.ll_jgfa_layout);
        View bzjLayout = views.internalFindViewById(R.id.ll_bzj_layout);
        View lsjLayout = views.internalFindViewById(R.id.ll_lsj_layout);
        View layout3 = views.internalFindViewById(R.id.ll_layout3);
        View cbjLayout = views.internalFindViewById(R.id.ll_cbj_layout);

        if (closeView != null) {
            closeView.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    PriceSelectDialog.this.dismiss();
                }
            });
        }
        if (tjLayout != null) {
            tjLayout.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    // The Row handed over is whatever was stored as the tag of the matching price
                    // view. With no tag set, confirmSelection passes null to the listener and
                    // still dismisses.
                    PriceSelectDialog.this.confirmSelection((Row)PriceSelectDialog.this.orderPriceView.getTag());
                }
            });
        }
        if (jgfaLayout != null) {
            jgfaLayout.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    PriceSelectDialog.this.confirmSelection((Row)PriceSelectDialog.this.orderPriceFactoryView.getTag());
                }
            });
        }
        if (bzjLayout != null) {
            bzjLayout.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    PriceSelectDialog.this.confirmSelection((Row)PriceSelectDialog.this.orderPriceDepositView.getTag());
                }
            });
        }
        if (lsjLayout != null) {
            lsjLayout.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    // This row never selects. It only shows a toast saying the suggested retail
                    // price is a store-level suggestion and cannot be used as a pricing scheme.
                    UiHelper.showToast("建议零售价：是终端门店的建议售价，无法作为价格体系使用。");
                }
            });
        }
        if (layout3 != null) {
            layout3.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    // bindItem stores its row on orderPriceWholesale1View, so this click returns
                    // the row that bindItem last displayed.
                    PriceSelectDialog.this.confirmSelection((Row)PriceSelectDialog.this.orderPriceWholesale1View.getTag());
                }
            });
        }
        if (row3Layout != null) {
            row3Layout.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    PriceSelectDialog.this.confirmSelection((Row)PriceSelectDialog.this.orderPriceWholesale2View.getTag());
                }
            });
        }
        if (cbjLayout != null) {
            cbjLayout.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    PriceSelectDialog.this.confirmSelection((Row)PriceSelectDialog.this.orderPriceCostView.getTag());
                }
            });
        }

        // A new query starts each time the views are bound. Results are observed on the main
        // thread, so PriceSchemeObserver receives them only after this method, including the
        // highlighting below, has returned.
        io.reactivex.Observable.create(new PriceQueryTask(this))
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(new PriceSchemeObserver(this));
        if (this.priceParams != null) {
            // priceType 1 colors both deposit price views orange and 2 colors both factory views.
            // Any other value, or a null priceParams, keeps the default colors.
            switch (this.priceParams.priceType) {
                case 1:
                    this.orderPriceDepositView.setStatisticsQuantityColor(R.color.orange_main);
                    this.standardPriceDepositView.setStatisticsQuantityColor(R.color.orange_main);
                    break;
                case 2:
                    this.orderPriceFactoryView.setStatisticsQuantityColor(R.color.orange_main);
                    this.standardPriceFactoryView.setStatisticsQuantityColor(R.color.orange_main);
                    break;
            }
        }
    }
}
