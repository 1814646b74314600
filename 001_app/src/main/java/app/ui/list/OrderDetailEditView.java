/*
 * An editable order-line row that inflates its own layout and then fills the view fields it
 * inherits from SalesItemView. The constructor registers this view with its own
 * OnViewChangedNotifier. onFinishInflate later inflates the layout into the view and fires that
 * notifier, which calls onViewChanged to look up each child by id. onViewChanged routes all six
 * plus and minus buttons to onButtonClick and hooks the three quantity inputs, so each text change
 * calls onFocusChanged with the edited input. This class does not set the inherited view fields
 * until onFinishInflate has run.
 */
package app.ui.list;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixrilor.fenxiao.R;

import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

@SuppressWarnings("unchecked")
public final class OrderDetailEditView extends SalesItemView implements HasViews, OnViewChangedListener {

    public boolean viewInflated = false;
    /**
     * Its only registered listener is this view, so notifyViewChanged on it reaches onViewChanged
     * here and no other view.
     */
    public final OnViewChangedNotifier viewBinder = new OnViewChangedNotifier();

    public OrderDetailEditView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // replaceNotifier makes viewBinder the current static notifier, so
        // registerOnViewChangedListener adds this view to it; restoring the previous notifier
        // afterwards keeps views built elsewhere from registering with viewBinder.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(viewBinder);
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    @Override
    public void onViewChanged(HasViews vFinder2) {
        indexView = (TextView) vFinder2.internalFindViewById(R.id.tv_hh);
        promoTagView = (TextView) vFinder2.internalFindViewById(R.id.tv_xslx);

        subtotalView = (TextView) vFinder2.internalFindViewById(R.id.tv_cpmc);

        priceLevelView = (TextView) vFinder2.internalFindViewById(R.id.tv_jgjb);

        unitPriceView = (TextView) vFinder2.internalFindViewById(R.id.tv_big_price);
        priceView = (TextView) vFinder2.internalFindViewById(R.id.tv_small_price);
        amountView = (TextView) vFinder2.internalFindViewById(R.id.tv_je);
        tv_beizhu = (TextView) vFinder2.internalFindViewById(R.id.tv_bz);

        specRow = (LinearLayout) vFinder2.internalFindViewById(R.id.ll_ddw);
        secondaryRow = (LinearLayout) vFinder2.internalFindViewById(R.id.ll_zdw);
        thirdRow = (LinearLayout) vFinder2.internalFindViewById(R.id.ll_xdw);

        unitLabel1 = (TextView) vFinder2.internalFindViewById(R.id.tv_ddw);
        unitLabel2 = (TextView) vFinder2.internalFindViewById(R.id.tv_zdw);
        unitLabel3 = (TextView) vFinder2.internalFindViewById(R.id.tv_xdw);

        qty1Input = (EditText) vFinder2.internalFindViewById(R.id.et_dsl);
        qty2Input = (EditText) vFinder2.internalFindViewById(R.id.et_zsl);
        qty3Input = (EditText) vFinder2.internalFindViewById(R.id.et_xsl);

        View btnSubtract1 = vFinder2.internalFindViewById(R.id.btn_subtract1);
        View btnAdd1 = vFinder2.internalFindViewById(R.id.btn_add1);
        View btnSubtract2 = vFinder2.internalFindViewById(R.id.btn_subtract2);
        View btnAdd2 = vFinder2.internalFindViewById(R.id.btn_add2);
        View btnSubtract3 = vFinder2.internalFindViewById(R.id.btn_subtract3);
        View btnAdd3 = vFinder2.internalFindViewById(R.id.btn_add3);

        // The null checks let a layout leave out any button without stopping the others from being
        // wired.
        if (btnSubtract1 != null) {
            // All six buttons share onButtonClick, which receives the clicked view and can tell
            // the buttons apart by its id.
            btnSubtract1.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    OrderDetailEditView.this.onButtonClick(v);
                }
            });
        }
        if (btnAdd1 != null) {
            btnAdd1.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    OrderDetailEditView.this.onButtonClick(v);
                }
            });
        }
        if (btnSubtract2 != null) {
            btnSubtract2.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    OrderDetailEditView.this.onButtonClick(v);
                }
            });
        }
        if (btnAdd2 != null) {
            btnAdd2.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    OrderDetailEditView.this.onButtonClick(v);
                }
            });
        }
        if (btnSubtract3 != null) {
            btnSubtract3.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    OrderDetailEditView.this.onButtonClick(v);
                }
            });
        }
        if (btnAdd3 != null) {
            btnAdd3.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    OrderDetailEditView.this.onButtonClick(v);
                }
            });
        }
        // A final local lookup of the same view as the qty1Input field, needed so the anonymous
        // watcher can capture it.
        final TextView qty1Input = (TextView) vFinder2.internalFindViewById(R.id.et_dsl);
        if (qty1Input != null) {
            qty1Input.addTextChangedListener(new TextWatcher() {
                // Fires after every change, including text set from code, and passes the input
                // view to onFocusChanged.
                public void afterTextChanged(Editable arg0) {
                    OrderDetailEditView.this.onFocusChanged(qty1Input);
                }

                public void beforeTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {
                }

                public void onTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {
                }
            });
        }
        final TextView qty2Input = (TextView) vFinder2.internalFindViewById(R.id.et_zsl);
        if (qty2Input != null) {
            qty2Input.addTextChangedListener(new TextWatcher() {
                public void afterTextChanged(Editable arg0) {
                    OrderDetailEditView.this.onFocusChanged(qty2Input);
                }

                public void beforeTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {
                }

                public void onTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {
                }
            });
        }
        final TextView qty3Input = (TextView) vFinder2.internalFindViewById(R.id.et_xsl);
        if (qty3Input != null) {
            qty3Input.addTextChangedListener(new TextWatcher() {
                public void afterTextChanged(Editable arg0) {
                    OrderDetailEditView.this.onFocusChanged(qty3Input);
                }

                public void beforeTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {
                }

                public void onTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {
                }
            });
        }
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T extends View> T internalFindViewById(int id) {
        // The cast is unchecked, so a wrong target type shows up as a ClassCastException where the
        // result is assigned.
        return (T) findViewById(id);
    }

    @Override
    public void onFinishInflate() {
        // The flag stops the layout from being inflated and bound twice if onFinishInflate is
        // called more than once.
        if (!viewInflated) {
            viewInflated = true;
            // Inflates with this view as the parent and attaches the children to it, so the ids
            // above resolve through this view's findViewById.
            LinearLayout.inflate(getContext(), R.layout.list_item_order_detail_edit, this);
            // Must come after inflation, because onViewChanged looks up the children just added.
            viewBinder.notifyViewChanged(this);
        }
        // The superclass hook runs only after the children are inflated and bound.
        super.onFinishInflate();
    }

}
