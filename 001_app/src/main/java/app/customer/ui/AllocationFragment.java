/*
 * Runs a dialog that shows the balance, allocated and unallocated totals of the fpje column of
 * dataTable and lists its rows. On confirm it sums that column, rejects a positive total above
 * amount or discount, and otherwise dismisses and passes the total to amountListener. onCreate
 * creates the adapter inside the notifier swap before super.onCreate. onViewChanged later fills
 * and attaches the adapter once onViewCreated fires the notifier.
 */
package app.customer.ui;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.ixrilor.fenxiao.R;

import app.adapter.SaleRowAdapter;
import app.adapter.SaleTagPanel;
import app.data.Table;
import app.util2.UiHelper;

import java.math.BigDecimal;
import java.util.HashMap;

import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class AllocationFragment extends AmountDialog implements HasViews, OnViewChangedListener {
   public View rootView;
   /**
    * Receives this dialog as listener in onCreate; onViewCreated uses it to trigger onViewChanged.
    */
   public final OnViewChangedNotifier binder = new OnViewChangedNotifier();

   public AllocationFragment() {
      new HashMap<>();
   }

   @Override
   public void onViewChanged(HasViews finder) {
      this.titleText = (TextView)finder.internalFindViewById(R.id.labPPMC);
      this.amountText = (TextView)finder.internalFindViewById(R.id.labPPYE);
      this.unitText = (TextView)finder.internalFindViewById(R.id.labYFPJE);
      this.hintText = (TextView)finder.internalFindViewById(R.id.labDFPJE);
      this.itemList = (ListView)finder.internalFindViewById(R.id.grid);
      this.confirmButton = (Button)finder.internalFindViewById(R.id.btnSubmit);
      // The control stored as cancelButton uses the btnReload id; its tap calls
      // confirmListener.onAction before dismissing.
      this.cancelButton = (Button)finder.internalFindViewById(R.id.btnReload);
      Button button;
      if ((button = this.cancelButton) != null) {
         button.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
               AllocationFragment.this.confirmListener.onAction();
               AllocationFragment.this.dismiss();
            }
         });
      }

      if ((button = this.confirmButton) != null) {
         button.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
               BigDecimal total = AllocationFragment.this.dataTable.sumField("fpje", 2);
               // The limit checks run only for a positive total. A zero or negative total skips
               // them and goes straight to dismiss and the callback.
               if (total.compareTo(BigDecimal.ZERO) > 0) {
                  if (total.compareTo(AllocationFragment.this.amount) > 0) {
                     UiHelper.showMessage(AllocationFragment.this.getActivity(), "输入的金额不能大于品牌的总金额！");
                     return;
                  }

                  // Example: with amount 500 and discount 300, a total of 400 passes the first
                  // check but fails here, so the message shows and the dialog stays open.
                  if (total.compareTo(AllocationFragment.this.discount) > 0) {
                     UiHelper.showMessage(AllocationFragment.this.getActivity(), "输入的金额不能大于品牌的总金额！");
                     return;
                  }
               }

               AllocationFragment.this.dismiss();
               // The dialog is dismissed even when no listener is set.
               if (AllocationFragment.this.amountListener != null) {
                  AmountListener listener = AllocationFragment.this.amountListener;
                  listener.onAmountConfirmed(total);
               }

            }
         });
      }

      this.titleText.setText(this.amountInput);
      StringBuilder b = new StringBuilder("余额：");
      b.append(this.amount.toPlainString());
      this.amountText.setText(b.toString());
      Table d = this.dataTable;
      d.getFieldIndex("fpje");
      BigDecimal value = d.sumField("fpje", -1);
      // The display rounds the raw sum half-up to two decimals; for example, 10.005 becomes 10.01.
      BigDecimal part = value.setScale(2, BigDecimal.ROUND_HALF_UP);
      BigDecimal disc = this.price.subtract(part);
      StringBuilder b2 = new StringBuilder("已分配：");
      b2.append(part.toPlainString());
      this.unitText.setText(b2.toString());
      // a negative remainder is shown as zero
      if (disc.compareTo(BigDecimal.ZERO) < 0) {
         disc = BigDecimal.ZERO;
      }

      StringBuilder b3 = new StringBuilder("未分配：");
      b3.append(disc.toPlainString());
      this.hintText.setText(b3.toString());
      SaleRowAdapter adapter = this.adapter;
      Table rowsTable = this.dataTable;
      if (rowsTable != null) {
         adapter.clear();
         adapter.addAll(rowsTable.rows);
      }
      // The adapter gets discount and rowStyle from this dialog; rowStyle is set after setAdapter.
      adapter.discount = this.discount;
      this.itemList.setAdapter(this.adapter);
      this.adapter.rowStyle = new ViewCallbackHolder(this);
   }

   public void onCreate(Bundle bundle) {
      // route view-change notifications to this fragment's notifier while creating
      OnViewChangedNotifier binder = this.binder;
      OnViewChangedNotifier previousBinder = OnViewChangedNotifier.replaceNotifier(binder);
      OnViewChangedNotifier.registerOnViewChangedListener(this);

      Activity activity = getActivity();
      // The adapter must exist before onViewChanged runs, because that method fills it without
      // checking for null.
      adapter = new SaleTagPanel(activity, this);

      super.onCreate(bundle);

      // restore the previous notifier
      OnViewChangedNotifier.replaceNotifier(previousBinder);
   }

   public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
      View view = super.onCreateView(inflater, container, savedInstanceState);
      this.rootView = view;
      if (view == null) {
         this.rootView = inflater.inflate(R.layout.fragment_ysk_pcjz_pcfp, container, false);
      }

      return this.rootView;
   }

   public void onDestroyView() {
      super.onDestroyView();
      this.rootView = null;
      this.titleText = null;
      this.amountText = null;
      this.unitText = null;
      this.hintText = null;
      this.itemList = null;
      this.confirmButton = null;
      this.cancelButton = null;
   }

   public void onViewCreated(View view, Bundle bun) {
      super.onViewCreated(view, bun);
      this.binder.notifyViewChanged(this);
   }

   @Override
   public <T extends View> T internalFindViewById(int q) {
      View v = this.rootView;
      return v == null ? null : v.findViewById(q);
   }
}
