/*
 * Backs the leave-store screen for the current customer and binds its views through an
 * AndroidAnnotations OnViewChangedNotifier. onCreate registers the fragment with its own notifier,
 * onCreateView inflates or reuses a root view, and onViewCreated fires the notifier, which calls
 * onViewChanged. onViewChanged looks up every view in rootView, wires the camera, submit and
 * reminder clicks, and puts back photos kept from an earlier view. It then loads the customer's
 * last visit and starts the timer handler. onDestroyView drops the view references, but the photo
 * lists and visit data stay on the fragment, so a recreated view can show them again.
 */
package app.customer.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixrilor.android.control.AutoLineFeedLineLayout;
import com.ixrilor.fenxiao.R;

import app.checkout.en.SalesCartFragment;
import app.config.AppConfig;
import app.config.BillType;
import app.data.Row;
import app.data.Table;
import app.main.MainActivity;
import app.sales.Customer;
import app.sales.query.SalesQueries;
import app.ui.dialog.ConfirmDialog;
import app.util2.UiHelper;
import app.util2.UiUtils;
import java.util.HashMap;

import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class CustomerOutFragment
		extends OutStoreActivity implements HasViews, OnViewChangedListener {

	/**
	 * Holds the listener that onCreate registers; notifyViewChanged in onViewCreated uses it to
	 * run onViewChanged once the root view exists.
	 */
	public final OnViewChangedNotifier viewNotifier = new OnViewChangedNotifier();
	/**
	 * Copied from AppConfig.uuidSession each time onViewChanged runs.
	 */
	public java.util.UUID visitId;

	/**
	 * view绑定代码
	 */
	public View rootView;

	public CustomerOutFragment() {
		new HashMap<>();
	}

	/**
	 * view绑定代码,从rootView中查找view
	 */
	@Override
	public <T extends View> T internalFindViewById(int id) {
		// Before onCreateView and after onDestroyView there is no root view, so every lookup
		// yields null; the click bindings below check for that.
		if(this.rootView == null){
			return null;
		}
		return this.rootView.findViewById(id);

	}

	@Override
	public void onViewChanged(final HasViews finder){
		View view;

		this.photoView = (ImageView)finder.internalFindViewById(R.id.image_outStore);
		this.photoContainer = (AutoLineFeedLineLayout) finder.internalFindViewById(R.id.grid_outStore);

		//根据id收拢view
		this.noteInput = (EditText) finder.internalFindViewById(R.id.edit_outStore_remind);
		this.cashLabel = (TextView) finder.internalFindViewById(R.id.text_outStore_XJ);
		this.cardLabel = (TextView) finder.internalFindViewById(R.id.text_outStore_SK);
		this.prepayLabel = (TextView) finder.internalFindViewById(R.id.text_outStore_YS);
		this.receivableLabel = (TextView) finder.internalFindViewById(R.id.text_outStore_YSK);
		this.discountLabel = (TextView) finder.internalFindViewById(R.id.text_outStore_YH);
		this.transferLabel = (TextView) finder.internalFindViewById(R.id.text_outStore_ZYSK);
		this.totalLabel = (TextView) finder.internalFindViewById(R.id.text_outStore_XJHJ);
		this.checkInLabel = (TextView) finder.internalFindViewById(R.id.text_outStore_inTime);
		this.checkOutLabel = (TextView) finder.internalFindViewById(R.id.text_outStore_outTime);
		this.durationLabel = (TextView) finder.internalFindViewById(R.id.text_outStore_longTime);
		this.hintLabel = (TextView) finder.internalFindViewById(R.id.scbf_time);
		this.statusLabel = (TextView) finder.internalFindViewById(R.id.scbf_tx);






		//绑定事件

		view = finder.internalFindViewById(R.id.image_carmera_outStore);
		// A view missing from the layout simply gets no listener.
		if(view != null){
			
			view.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// If taking the photo throws, isPendingPermission is reset so the activity is
					// not left waiting for a permission result, and the user is asked to restart.
					try {
						CustomerOutFragment.this.takePhoto(BillType.LDPZ);
					} catch (RuntimeException e) {
						MainActivity mainActivity = CustomerOutFragment.this.activity;
						mainActivity.isPendingPermission = false;
						UiUtils.showToast(mainActivity, "拍照失败，请关闭程序后重新登录！", new Object[0]);
					}
				}
			});
			
		}
		view = finder.internalFindViewById(R.id.button_out_submit);
		if(view != null){
			
			view.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// isFastClick drops repeated taps, so one press starts only one leave attempt.
					if (!UiHelper.isFastClick()) {
						UiUtils.showLoading(CustomerOutFragment.this.activity, "离店中...", "请稍后...");
						// The pending sale is read once and captured, so the dialog acts on the
						// same cart even if AppConfig.stockRecord changes while it is open.
						final SalesCartFragment pendingSale = AppConfig.stockRecord;
						// An unfinished sale with items blocks leaving: the loading indicator is
						// dismissed and the user must choose, and choosing cancel does not leave
						// the store.
						if (pendingSale != null && pendingSale.hasCartItems()) {
							// 还有未完成的销售单时先询问是否去完成
							UiHelper.dismissProgress();
							ConfirmDialog dialog = new ConfirmDialog(CustomerOutFragment.this.activity);
							dialog.title = "提示";
							dialog.message = "您还有销售单据没有完成，是否要去完成该单据？";
							dialog.confirmText = "完成销售单";
							dialog.cancelText = "取消";
							dialog.setCancelable(true);
							dialog.confirmListener = which -> CustomerOutFragment.this.finishPendingOrder(pendingSale, which);
							dialog.setOnCancelListener(null);
							dialog.dismissListener = null;
							dialog.cancelListener = null;
							dialog.singleButton = false;
							dialog.setCanceledOnTouchOutside(true);
							dialog.customView = null;
							dialog.show();
						} else {
							CustomerOutFragment.this.leaveStore();
						}
					}
				}
			});
			
		}
		view = finder.internalFindViewById(R.id.scbf_layout);
		if(view != null){
			
			view.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// visitRow is only set when the last-visit query returned a row, so this tap
					// does nothing for a customer with no visits; otherwise the XCBFTX reminder,
					// or "无" when it is empty, is copied into the note field.
					Row visit = CustomerOutFragment.this.visitRow;
					if (visit != null) {
						noteInput.setText(visit.getString(visit.table.getFieldIndex("XCBFTX")).isEmpty()
								? "无"
								: visitRow.getString(visitRow.table.getFieldIndex("XCBFTX")));
					}
				}
			});
			
		}

		attachFocusListeners(new EditText[]{this.noteInput});
		// customerId is stored here and used below for the last-visit query.
		Customer.findById(this.customerId = AppConfig.getCustomerId());
		this.visitId = AppConfig.uuidSession;
		AutoLineFeedLineLayout container = this.photoContainer;
		// Thumbnails are laid out as 65dp squares with 6px gaps, the size converted for the screen
		// density by dp2px.
		container.setmMarginTop(6);
		container.setmMarginLeft(6);
		int size = UiUtils.dp2px(65.0F);
		this.photoContainer.setCellSize(size, size);
		// The photo bitmaps and their thumbnails outlive onDestroyView, so on a recreated view
		// each thumbnail is detached from its old parent (removeAllViews clears that whole parent)
		// and re-added. Inserting at childCount - 1 keeps the container's last child at the end:
		// with one child, the first photo goes to index 0 and the second to index 1.
		if (this.photos.size() > 0 && this.photoViews.size() > 0) {
			// 把已拍的照片重新放回照片容器
			for (int index = 0; index < this.photoViews.size(); index++) {
				ImageView photo = this.photoViews.get(index);
				ViewGroup parent = (ViewGroup) photo.getParent();
				if (parent != null) {
					parent.removeAllViews();
				}
				LinearLayout layout = this.photoContainer;
				layout.addView(photo, layout.getChildCount() - 1);
			}
			// The large preview always shows the first photo taken.
			this.photoView.setImageBitmap(this.photos.get(0));
		}
		this.photoView.getViewTreeObserver().addOnGlobalLayoutListener(new GlobalLayoutSizeListener(this));
		refreshSummary();
		// Row 0 of the result is used as the last visit; DDSJ fills the visit time and XCBFTX the
		// reminder, with "无" shown when it is empty.
		Table visits = SalesQueries.getLastVisit(this.customerId.toString());
		if (visits.rows.size() > 0) {
			Row visit = visits.getRow(0);
			this.visitRow = visit;
			this.hintLabel.setText(String.format("拜访时间：%s", visit.getString(visit.table.getFieldIndex("DDSJ"))));
			this.statusLabel.setText(String.format("拜访提醒：%s",
					this.visitRow.getString(this.visitRow.table.getFieldIndex("XCBFTX")).isEmpty()
							? "无"
							: this.visitRow.getString(this.visitRow.table.getFieldIndex("XCBFTX"))));
		}
		// Message 0 is posted to the timer handler one second from now.
		this.timerHandler.sendEmptyMessageDelayed(0, 1000L);

	}
	


    /**
     * The fragment's notifier is swapped in so that registerOnViewChangedListener, and anything
     * registered during super.onCreate, attaches to it. The previous notifier is then restored so
     * registrations elsewhere are not affected.
     */
    @Override
    public void onCreate(final Bundle savedInstanceState){
		OnViewChangedNotifier oldBinder = OnViewChangedNotifier.replaceNotifier(this.viewNotifier);
		OnViewChangedNotifier.registerOnViewChangedListener(this);
		super.onCreate(savedInstanceState);
		OnViewChangedNotifier.replaceNotifier(oldBinder);
    }



	/**
	 * Inflates the fragment's layout unless the superclass already supplied a view.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater,
										  ViewGroup container,
										  Bundle savedInstanceState) {
		// A view supplied by the superclass takes precedence; otherwise the layout is inflated
		// without being attached, because the fragment manager adds it to the container.
		this.rootView = super.onCreateView(inflater, container, savedInstanceState);
		if (this.rootView == null) {
			this.rootView = inflater.inflate(R.layout.fragment_customer_out_main, container, false);
		}
		return this.rootView;
	}


	/**
	 * Notifies the registered listeners once the view exists.
	 */
	@Override
	public void onViewCreated(View view,
							  Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// This runs after super.onViewCreated, so rootView is already set when onViewChanged
		// starts looking up views.
		this.viewNotifier.notifyViewChanged(this);
	}


	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Only view references are cleared, which releases the destroyed hierarchy; photos,
		// photoViews and visitRow are kept.
		this.rootView = null;
		this.photoView =  null;
		this.photoContainer =  null;

		this.noteInput =  null;
		this.cashLabel =  null;
		this.cardLabel =  null;
		this.prepayLabel =  null;
		this.receivableLabel =  null;
		this.discountLabel =  null;
		this.transferLabel =  null;
		this.totalLabel =  null;
		this.checkInLabel =  null;
		this.checkOutLabel =  null;
		this.durationLabel =  null;
		this.hintLabel =  null;
		this.statusLabel =  null;

	}

}
