/*
 * Lists rows for a customer and opens the detail page for a tapped row. When pendingData is
 * "XZXY", the list is loaded for the empty GUID and a tapped row becomes a new bill in an
 * AgreementEditFragment. Otherwise the list is loaded for the customer and a tapped row's
 * agreement opens in a RedFlushFragment. The menu's add item checks the visited-customer state and
 * edit permission before it opens an empty agreement page.
 */
package app.customer.ui;

import java.util.UUID;
import android.view.MenuItem;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.ixrilor.android.control.BackButton;
import com.ixrilor.android.control.DelayBindRecyclerView;
import com.ixrilor.fenxiao.R;

import androidx.appcompat.widget.PopupMenu;

import app.util.bind.ValueHelper;
import app.dialog.BaseFragment;
import app.data.Row;
import app.data.Table;
import app.util2.GuidHelper;
import app.util2.UiHelper;
import app.adapter.DelayBindAdapter;
import app.sales.Bill;
import app.sales.Agreement;
import app.sales.Customer;
import app.sales.query.SalesRepository;
import app.config.AppConfig;
import app.config.UserSession;

//协议列表
public class OrderListFragment3 extends BaseFragment {
	public Table dataSource = new Table();
	public BackButton backButton;
	public DelayBindRecyclerView listView;
	public ImageView	emptyImage;
	public DelayBindAdapter listAdapter = null;
	//
	public Customer customer = null;
	public PopupMenu menuHandler = null;

	@Override
	public void onPreLoad() {
		dataSource.rows.clear();
		// customer.id is read only outside "XZXY" mode, so customer may be null there but must be
		// set otherwise; listAdapter must also be assigned before this runs.
		UUID custid = pendingData != null && pendingData.equals("XZXY") ? GuidHelper.emptyGuid() : customer.id;
		dataSource = SalesRepository.getVisitNotes(custid);
		listAdapter.setData(dataSource);
		listAdapter.notifyDataSetChanged();
	}
	//当前的选择
	public void openDetail(RecyclerView.ViewHolder item) {
		//通过item获取出里面的实体类，展示到对应的详情界面
		if (pendingData != null && pendingData.equals("XZXY")) {
			AgreementEditFragment f = AgreementEditFragment.newInstance();
			f.agreementModel = Bill.createBill(dataSource.getRow(item.getAdapterPosition())
				, customer.id, UserSession.salesmanGuid, UserSession
				.userId, UserSession.salesmanCode);
			f.customer = customer;
			f.pageCount = 2;
			f.isSubmit = true;
			activity.pushFragment(f, false);
		} else {
			try {
				// The agreement is loaded by the row's "id" column. A failure to read or load it
				// is shown as a message instead of opening a page.
				Row row = dataSource.getRow(item.getLayoutPosition());
				Agreement mo = Agreement.load(row.getUuid(row.table
					.getFieldIndex("id")));
				RedFlushFragment f = RedFlushFragment.newInstance();
				f.agreement = mo;
				f.customer = customer;
				activity.pushFragment(f, false);
			} catch (Exception ex) {
				UiHelper.showMessage(activity, "提醒", ValueHelper.appendExceptionMessage(ex, ValueHelper.newBuilder("无法初始化协议内容。错误信息："))
				);
				return;
			}
		}
	}

	@Override
	public void reloadData() {
		// Reloading here means leaving this page.
		activity.popFragment(false, null, true);
	}

	/**
	 * The checks run in order. No visited customer name blocks the add. A non-empty visited id
	 * that differs from this customer also blocks it. Otherwise permission decides. For example, a
	 * set name with an empty-GUID id skips the second check.
	 */
	public boolean onMenuItemSelected(MenuItem p1) {
		int itemId = p1.getItemId();
		if (itemId == R.id.m_addNewCLXY) {
			//添加陈列协议
			String custName = AppConfig.getCustomerName();
			if (custName.equals("")) {
				UiHelper.showMessage(activity, "请先进店，再添加陈列协议");
			} else if (!AppConfig.getCustomerId().equals(GuidHelper
				.emptyGuid()) && !AppConfig.getCustomerId().equals(
				customer.id)) {
				String msg = "当前有正在拜访的客户，请先完成目前在拜访的客户。";
				UiHelper.showToast(msg);
			} else if (AgreementEditFragment.canEditField2()) {
				AgreementEditFragment clxy = new AgreementCreateFragment();
				clxy.agreementModel = Bill.createEmptyBill(
					customer.id,
					UserSession.salesmanGuid,
					UserSession.userId,
					UserSession.salesmanCode
				);
				clxy.customer = customer;
				clxy.pageCount = 1;
				activity.pushFragment(clxy, false);
			} else {
				UiHelper.broadcastSnackbar(getResources().getString(R.string.msg_clxy_not_add));
			}
		}
		// False is returned for every item, including the one handled above.
		return false;
	}

	public static AgreementQueryFragment newInstance() {
		return new AgreementQueryFragment();
	}
}
