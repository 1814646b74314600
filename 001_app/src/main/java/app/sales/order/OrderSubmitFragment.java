/*
 * Submits a customer's order, which arrives as a five-table document (sale, processing,
 * return-goods, exchange and return lines), and prints a receipt for it. confirmSubmit checks the
 * customer's credit and starts submitOrder. submitOrder recalculates unit splits for promotion
 * lines and calls buildDocument once per non-empty table, filling savedDocs and offlineOrderIds.
 * It then posts the encrypted JSON of all documents online, or falls back to saveOffline. Both
 * success paths end in finishSubmit, which prints through printDocument and clears the document.
 * The submitting flag guards against double submits and is reset on failure paths; uiHandler shows
 * server and offline-save dialogs on the main thread.
 */
package app.sales.order;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.ixrilor.android.control.BackButton;
import com.ixrilor.android.control.StatisticsQuantityView;
import com.ixrilor.fenxiao.R;

import d.t.JsonUtil;

import app.dialog.BaseFragment;
import app.data.Row;
import app.data.ResultSet;
import app.data.Table;
import app.net.Settings2;
import app.text.StringHelper;
import app.util2.GuidHelper;
import app.util2.NumberUtils;
import app.util2.UiHelper;
import app.util2.TicketHeadStore;
import app.util2.PrintQueue;
import app.util2.DbUtils;
import app.util2.DateUtils;
import app.util2.DeviceUtils;
import app.util2.DesUtils;
import app.adapter.SelectableListAdapter2;
import app.adapter.SelectableItemAdapter;
import app.sales.Customer;
import app.sales.query.OrderRepository;
import app.sales.query.SalesQueries;
import app.sales.query.SalesRepository;
import app.sales.query.UploadManager;
import app.sales.query.ArchiveDownloader;
import app.sales.query.SyncManager;
import app.ui.dialog.ConfirmDialog;
import app.customer.ui.ListFragment;
import app.customer.ui.UploadDataFragment;
import app.config.PrintMode;
import app.config.PromotionItem;
import app.config.UserSession;
import app.config.OrderType2;
import app.config.OrderState;
import app.config.SalesOrder;
import app.config.AppConfig;
import app.config.ReceiptFormatter;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import org.json.JSONObject;

/**
 * Holds the order state shared across the submit flow: the five-table orderDocument, the per-type
 * record ids in typeIds, and the savedDocs and offlineOrderIds built during each submit.
 */
public class OrderSubmitFragment extends BaseFragment
{
	public ListView itemList;
	public TextView summaryText;
	public TextView totalText;
	public Button cancelButton;
	
	/**
	 * With returnAmount, used in confirmSubmit for the credit check (sale minus return) and
	 * printed in the fallback receipt summary.
	 */
	public BigDecimal saleAmount;
	public BigDecimal returnAmount;
	
	public List<String> itemNames =new ArrayList<String>();

	
	public BackButton backButton;
	public Button saveButton;
	public Button submitButton;
	public Button printButton;
	public RadioGroup orderTypeGroup;
	public RadioGroup printCountGroup;
	public SelectableItemAdapter orderConfig;
	public SelectableListAdapter2 itemAdapter;
	public Table currentGroup;
	public RadioButton defaultTypeButton;
	public TicketHeadStore dataHelper=TicketHeadStore.getInstance();
	public EditText remarkEdit;
	public TextView titleText;
	public String pendingMessage =null;
	public int printedCount =0;
	public static CalculateOrderTotalFragment newInstance()
	{
		return new CalculateOrderTotalFragment();
	}
	public static void onDialogDismiss(DialogInterface dialog)
	{
		
	}
	/**
	 * Focus on the remark box switches the activity into search mode; losing focus leaves it and
	 * hides the soft keyboard, and any error from the keyboard lookup is only printed.
	 */
	public void onRemarkFocusChange(View view, boolean hasFocus)
	{
		if(hasFocus)
		{
			this.activity.enterSearchMode();
		}
		else
		{
			this.activity.exitSearchMode();
			try
			{
				//隐藏软键盘
				InputMethodManager imm =(InputMethodManager) this.activity.getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
			}
			catch(Exception ex)
			{
				ex.printStackTrace();
			}
		}
	}
	public TextView customerText;
	public TextView statusText;
	public StatisticsQuantityView saleQuantityView;
	public StatisticsQuantityView returnQuantityView;
	/**
	 * These ids are passed as the third argument to buildDocument for tables 0 to 3 in order; the
	 * return table is built with the empty GUID instead.
	 */
	public UUID saleOrderId=GuidHelper.emptyGuid();
	public UUID processOrderId=GuidHelper.emptyGuid();
	public UUID returnOrderId=GuidHelper.emptyGuid();
	public UUID exchangeOrderId=GuidHelper.emptyGuid();
	public int selectedIndex=-1;
	/**
	 * Five tables indexed like orderTypeNames and orderTypeCodes; submitOrder, onOrderTypeChanged
	 * and printDocument all read tables by these indexes.
	 */
	public ResultSet orderDocument =null;
	/**
	 * A non-empty value marks an edit of an existing order, which makes submitOrder check the
	 * server-side state before submitting.
	 */
	public UUID orderId=GuidHelper.emptyGuid();
	/**
	 * Must be set to five ids before submitting, in orderTypeCodes order; a non-empty entry is
	 * reused as the record id and makes saveOffline update rather than insert.
	 */
	public UUID[] typeIds=null;
	public UUID draftId=GuidHelper.emptyGuid();
	public boolean autoPrint =false;
	public Calendar orderCalendar=Calendar.getInstance();

	public String remark ="";
	/**
	 * Stamped as the print id on every built order, passed with each id after an online save, and
	 * stored with the print record.
	 */
	public UUID sessionId = GuidHelper.generateGuidNow();
	public boolean highlightEnabled =false;
	public Customer customer =null;
	/**
	 * Copied into each order's settledFlag, and when true skips the report-count update after an
	 * online save.
	 */
	public boolean isModify =false;
	public Button offlineButton;
	/**
	 * Bound to the main looper, so its dialogs are shown on the UI thread whichever thread sends
	 * the message.
	 */
	public Handler uiHandler=new Handler(Looper.getMainLooper())
	{
		@Override
		public void handleMessage(Message msg)
		{
			super.handleMessage(msg);
			//处理message
			switch(msg.what)
			{
				// Code 200 carries a server rejection text in the "msg" extra.
				case 200:
					//后台返回提示信息
					UiHelper.dismissProgress();

					Bundle bundle=msg.getData();
					String msgText=bundle.getString("msg");
					// Replaces one fixed server phrase that invites the user to continue with
					// actual stock with advice to re-download data and check stock.
					msgText=msgText.replace("如按实际库存提交，直接点击继续！","请重新下载数据核对产品库存是否充足！");
					ConfirmDialog.ConfirmDialogBuilder cdb=new ConfirmDialog.ConfirmDialogBuilder(activity);
					cdb.title = "提示";
					cdb.positiveText = "确定";
					cdb.message = msgText;
					// The submit guard is released only when this dialog is closed, so a rejected
					// order can be submitted again.
					cdb.listener = (flag) -> {submitting=false;};
					cdb.show();
					break;
				// Code 201 follows an online attempt that ended in a local save, and offers to
				// open the upload screen.
				case 201:
					//保存离线提示
					ConfirmDialog cd=new ConfirmDialog(OrderSubmitFragment.this.activity);
					cd.message = "订单已离线保存成功！请转到数据上传模块，确认订单上传完成。";
					cd.positiveText = "去查看";
					cd.negativeText = "取消";
					cd.listener = new ConfirmDialog.ConfirmListener()
					{
					    @Override
					    public void onConfirm(boolean ok)
					    {
							// Only the positive button navigates; cancelling leaves the user on
							// the current screen.
							if(ok)
							{
								UploadDataFragment f=ListFragment.newInstance();
								OrderSubmitFragment.this.activity.showFragment(f,false);
							}
					    }
					};
					cd.show();
					
					break;
			}
		}
	};
	/**
	 * Parallel to orderTypeCodes and to the tables of orderDocument; the fallback receipt uses
	 * these names as section headings.
	 */
	public String[] orderTypeNames={"订单","处理单","还货单","换货单","退货单"};
	/**
	 * Index i here selects the type that buildDocument gets for table i, and index i of typeIds is
	 * the record id for that type.
	 */
	public int[] orderTypeCodes={OrderType2.PTDD.code,
								  OrderType2.CLDD.code,
								  OrderType2.HHDD.code,
								  OrderType2.ZDHHD.code,
								  OrderType2.ZDTHDD.code};
	// 防止短时间内重复点击，导致订单重复提交
	public boolean submitting =false;
	/**
	 * One slot per order type, rebuilt on each submit; a null slot means that table had no rows
	 * and is skipped by saveOffline.
	 */
	public ResultSet[] savedDocs=new ResultSet[5];
	/**
	 * Collects every record id produced by buildDocument, so that after a successful online save
	 * each local order can be re-keyed with sessionId.
	 */
	public List<UUID> offlineOrderIds =new ArrayList<UUID>();

	/**
	 * Builds a header-plus-details ResultSet for one order type from its line table; returns null
	 * if the conversion to tables fails.
	 */
	public ResultSet buildDocument(Table tblTemp,int orderTypeCode,UUID orderId)
	{
		boolean isOfflineModify=this.isModify;
		int fldAmountIndex=tblTemp.getFieldIndex("Amount");
		// The header total is the rounded sum of line Amounts, while the subtotal below sums
		// ywycbj times quantity per line.
		BigDecimal totalAmount =tblTemp.sumField("Amount",-1);
		totalAmount= NumberUtils.round2(totalAmount);
		BigDecimal tas= BigDecimal.ZERO;
		// Each line product is rounded to two places before adding, e.g. 1.235 × 3 = 3.705 becomes
		// 3.71.
		for(Row r:tblTemp.rows)
		{
			BigDecimal ywycbj=r.getDecimal(r.table.getFieldIndex("ywycbj"), -1);
			BigDecimal quantity=r.getDecimal(r.table.getFieldIndex("quantity"), -1);
			BigDecimal actualAmount=ywycbj.multiply(quantity).setScale(2,BigDecimal.ROUND_HALF_UP);
			tas= tas.add(actualAmount);
		}

		// 构建订单对象

		String safeRemark = UiHelper.sanitizeFileName(this.remark.trim());

		SalesOrder orderData=new SalesOrder();
		UUID orderRecordId=GuidHelper.emptyGuid();
		// Maps the type code to its typeIds slot; an empty GUID there leaves recordId as
		// SalesOrder initialises it.
		switch (OrderType2.fromCode(orderTypeCode))
		{
			case PTDD:
				orderRecordId=typeIds[0];
				break;
			case CLDD:
				orderRecordId=typeIds[1];
				break;
			case HHDD:
				orderRecordId=typeIds[2];
				break;
			case ZDHHD:
				orderRecordId=typeIds[3];
				break;
			case ZDTHDD:
				orderRecordId=typeIds[4];
				break;
		}
		if(orderRecordId.compareTo(GuidHelper.emptyGuid())!=0)
		{
			orderData.recordId = orderRecordId;
		}
		orderData.gsId= UserSession.currentAccountId;
		orderData.customerId= this.customer.id;
		orderData.orderDate=DateUtils.now();
		orderData.salesmanId= UserSession.salesmanGuid;
		orderData.operatorId= UserSession.userId;
		orderData.operator= UserSession.sessionKey;
		orderData.setTotalAmount(totalAmount);
		orderData.setSubtotal(tas);
		orderData.setSubmitted(false);
		orderData.orderType=OrderType2.fromCode(orderTypeCode);
		orderData.setRemark(safeRemark);
		orderData.setDeliveryDate(this.orderCalendar.getTime());
		// The third argument (saleOrderId, processOrderId and so on, or the empty GUID for
		// returns) is stored as the delivery warehouse id.
		orderData.setDeliveryWarehouseId(orderId);
		orderData.isReservedStock=UserSession.isMultiUser;
		orderData.orderState=OrderState.SB;
		orderData.setPrintId(this.sessionId);
		orderData.setSourceId(this.draftId);
		orderData.mobileId= DeviceUtils.getDeviceId2();
		// Detail rows are bound before toValues and toDetailValues, which read them.
		orderData.bindDetails(tblTemp,true);
		// settledFlag always ends up equal to isModify; the comparison only avoids a redundant
		// write.
		if(orderData.settledFlag != isOfflineModify) {
			orderData.settledFlag =isOfflineModify;
		}
		// Appended before conversion, so the id is recorded even if this method then returns null.
		offlineOrderIds.add(orderData.recordId);
		try
		{
			Table tblMain=orderData.toValues();
			Table tblDetails=orderData.toDetailValues();

			ResultSet tmpds=new ResultSet();
			tmpds.addTable(tblMain);
			tmpds.addTable(tblDetails);
			return tmpds;
		}
		catch(Exception ex)
		{
			// A null result is stored in savedDocs as is.
			return null;
		}
	}
	/**
	 * Runs after the user answers the submit prompt; a false answer or a submit already in
	 * progress does nothing.
	 */
	public void confirmSubmit(boolean result)
	{
		if(result)
		{
			if(this.submitting) return;
			BigDecimal sendgoods= SalesQueries.getCustomerBalance(this.customer.id);
			// Projected exposure is the current balance plus sales minus returns, e.g. 500 + (300
			// − 50) = 750.
			BigDecimal totalamount=sendgoods.add(this.saleAmount.subtract(this.returnAmount));
			// 超出安全资金额度时需确认后再提交
			if (SalesQueries.isOverCreditLimit(this.customer.id, totalamount)) {
				// The prompt shows the projected total and the safety credit amount, both rounded
				// to two places.
				BigDecimal account=SalesQueries.getSafetyCreditAmount(this.customer.id);
				String detailPrompt=String.format(getString(R.string.ddsb_calculate_check),totalamount.setScale(2,BigDecimal.ROUND_HALF_UP),account.setScale(2,BigDecimal.ROUND_HALF_UP));
				ConfirmDialog.ConfirmDialogBuilder cd=new ConfirmDialog.ConfirmDialogBuilder(activity);
				cd.title = "询问";
				cd.message = detailPrompt;
				cd.positiveText = "提交";
				// The flag is checked again here because several prompts can be open at once, and
				// only the first confirmation submits.
				cd.listener = (bool) -> {
					if(bool && !submitting)
					{
						// 已确认，准备提交订单
						submitting=true;
						submitOrder();
					}
				};
				cd.negativeText = "取消";
				cd.show();

			}else {
				// Set before submitOrder so that a second tap during the call is ignored by the
				// check above.
				this.submitting=true;
				submitOrder();
			}

		}
	}
	/**
	 * 提交订单
	 */
	public void submitOrder()
	{
		// 是否修改订单

		if(!this.orderId.equals(GuidHelper.emptyGuid()))
		{
			// Server states of 104 or more block the edit; an unreadable state (-1) also blocks it
			// and releases the submit guard.
			UiHelper.showLoading(this.activity, "数据提交", "获取订单状态...");
			OrderRepository mgr=new OrderRepository();
			int orderState = mgr.queryOrderStatus(this.orderId);
			if(orderState!=-1)
			{
				if(orderState>=104)
				{
					//订单已配货不允许修改!
					UiHelper.showMessage(this.activity, "订单已配货不允许修改!");
					UiHelper.dismissProgress();
					return;
				}
			}
			else
			{
				//无法获取订单状态不允许修改!
				UiHelper.showMessage(this.activity, "无法获取订单状态不允许修改!");
				UiHelper.dismissProgress();
				this.submitting=false;
				return;
			}
		}

		UiHelper.showLoading(this.activity, "数据提交", "正在提交,请稍候...");
		// The remark is read from the edit box now, so buildDocument and printDocument see the
		// text current at submit time.
		this.remark=this.remarkEdit.getText().toString();
		
		try
		{
			// Only sale-table lines with a promotion of sale type 0 get their big, middle and
			// small quantities recomputed.
			for (Row row1 : this.orderDocument.getTable(0).rows)
			{
				UUID promotionId=row1.getUuid(row1.table.getFieldIndex("promotionId"));
				if(promotionId.compareTo(GuidHelper.emptyGuid())!=0)
				{
					PromotionItem promotionItem=new PromotionItem();
					promotionItem.loadMainItem(promotionId);
					if(promotionItem.saleType==0)
					{
						// xsdwlx 1, 2 or 3 places the whole Quantity in the big, middle or small
						// column (big and middle divided by their rates at 8 places), and zeroes
						// the other two; any other non-zero value zeroes all three.
						if(row1.getInt(row1.table.getFieldIndex("xsdwlx"))!=0)
						{
							// 按销售单位重新计算大中小数量
							if(row1.getInt(row1.table.getFieldIndex("xsdwlx"))==1)
							{
								// 当前销售单位为大单位时
								row1.values[row1.table.getFieldIndex( "DSL")]=row1.getDecimal(row1.table.getFieldIndex( "Quantity"),-1).divide(row1.getDecimal(row1.table.getFieldIndex( "ProductConvertRate"),-1),8,BigDecimal.ROUND_HALF_UP).toPlainString();
							}
							else
							{
								row1.values[row1.table.getFieldIndex( "DSL")]="0";
							}
							if(row1.getInt(row1.table.getFieldIndex( "xsdwlx"))==2)
							{
								//当前销售单位为中单位时
								row1.values[row1.table.getFieldIndex( "ZSL")]=row1.getDecimal(row1.table.getFieldIndex( "Quantity"),-1).divide(row1.getDecimal(row1.table.getFieldIndex( "zjhsbl"),-1),8,BigDecimal.ROUND_HALF_UP).toPlainString();
							}
							else
							{
								row1.values[row1.table.getFieldIndex( "ZSL")]="0";
							}
							if(row1.getInt(row1.table.getFieldIndex( "xsdwlx"))==3)
							{
								//当前销售单位为小单位时
								row1.values[row1.table.getFieldIndex( "XSL")]=""+row1.getDecimal(row1.table.getFieldIndex( "Quantity"),-1);
							}
							else
							{
								row1.values[row1.table.getFieldIndex( "XSL")]="0";
							}
						}
						else
						{
							// 未指定销售单位时按换算率拆分数量
							int vDSL=row1.getInt(row1.table.getFieldIndex( "Quantity"))/row1.getInt(row1.table.getFieldIndex( "ProductConvertRate"));
							int vZSL= 0;
							// A zero middle rate puts the whole remainder after big units into the
							// small column.
							if(row1.getInt(row1.table.getFieldIndex( "zjhsbl"))==0)
							{
								vZSL=0;
							}
							else
							{
								vZSL=(row1.getInt(row1.table.getFieldIndex( "Quantity"))-row1.getInt(row1.table.getFieldIndex( "ProductConvertRate"))*vDSL)/row1.getInt(row1.table.getFieldIndex( "zjhsbl"));
							}
							int vXSL=row1.getInt(row1.table.getFieldIndex( "Quantity"))-row1.getInt(row1.table.getFieldIndex( "ProductConvertRate"))*vDSL-row1.getInt(row1.table.getFieldIndex( "zjhsbl"))*vZSL;
							row1.values[row1.table.getFieldIndex( "DSL")]=""+vDSL;
							row1.values[row1.table.getFieldIndex( "ZSL")]=""+vZSL;
							row1.values[row1.table.getFieldIndex( "XSL")]=""+vXSL;
						}
					}
				}

			}

			// Both collections are reset so that ids and documents from an earlier attempt are not
			// saved again.
			this.offlineOrderIds.clear();
			this.savedDocs=new ResultSet[5];
			// Each non-empty table becomes one JSON entry under its own key (dd, cl, hh, hhd, th).
			JSONObject jsonObj=new JSONObject();

			//订单
			if(this.orderDocument.getTable(0).getRowCount()>0)
			{
				ResultSet tmpds=this.buildDocument(this.orderDocument.getTable(0),this.orderTypeCodes[0], this.saleOrderId);
				this.savedDocs[0]=tmpds;
				jsonObj.put("dd", JsonUtil.toJson(tmpds));
			}

			//处理单
			if(this.orderDocument.getTable(1).getRowCount()>0)
			{
				ResultSet tmpds=this.buildDocument(this.orderDocument.getTable(1),this.orderTypeCodes[1],this.processOrderId);
				this.savedDocs[1]=tmpds;
				jsonObj.put("cl", JsonUtil.toJson(tmpds));
			}
			//还货单
			if(this.orderDocument.getTable(2).getRowCount()>0)
			{
				ResultSet tmpds=this.buildDocument(this.orderDocument.getTable(2), this.orderTypeCodes[2],this.returnOrderId);
				this.savedDocs[2]=tmpds;
				jsonObj.put("hh", JsonUtil.toJson(tmpds));
			}
			// 换货单
			if(this.orderDocument.getTable(3).getRowCount()>0)
			{
				ResultSet tmpds=this.buildDocument(this.orderDocument.getTable(3), this.orderTypeCodes[3], this.exchangeOrderId);
				this.savedDocs[3]=tmpds;
				jsonObj.put("hhd", JsonUtil.toJson(tmpds));
			}
			//退货单
			if(this.orderDocument.getTable(4).getRowCount()>0)
			{
				// Returns have no id field of their own, so the empty GUID is passed.
				ResultSet tmpds=this.buildDocument(this.orderDocument.getTable(4), this.orderTypeCodes[4], GuidHelper.emptyGuid());
				this.savedDocs[4]=tmpds;
				jsonObj.put("th", JsonUtil.toJson(tmpds));
			}
			// 可以访问网络，那么优先保存在线订单
			if(DeviceUtils.isNetworkAvailable())
			{
				// cr stays null if encryption or posting throws, which routes the flow to the
				// offline save below.
				Settings2 cr = null;
				String strJson = "";
				try
				{
					strJson = jsonObj.toString();
					ArchiveDownloader engine = new ArchiveDownloader();
					// The whole JSON payload is DES-encrypted with the shared key before posting
					// to the save_order action.
					String encrypted = DesUtils.encrypt2(strJson, DesUtils.KEY);
					cr = engine.postRequest("save_order", encrypted);
				}
				catch(Exception ex)
				{
					// Failures are only logged here; the nested try writes a second log line.
					SalesQueries.writeLog("终端在线保存订单失败！", "在线保存订单失败！" + ex.getMessage() + "，" + ex.getClass().getSimpleName());
					try
					{
						strJson = jsonObj.toString();
						SalesQueries.writeLog("终端在线保存订单失败！", "订单内容" + ex.getMessage() + "，" + ex.getClass().getSimpleName());
					}
					catch(Exception jsonex)
					{
						SalesQueries.writeLog("终端在线保存订单失败！", "在线保存订单失败！" + ex.getMessage() + "，" + ex.getClass().getSimpleName());
					}
				}
				// 保存成功替换本地sessionid
				Message errmsg;
				// Server code 0 means saved, 200 means rejected with a message, and any other
				// code, or no response, falls back to a local save.
				if(cr!=null)
				{
					if (cr.code == 0)
					{
						try
						{
							// 转换本地标识
							for (UUID orderId: this.offlineOrderIds)
							{
								// A failure while re-keying the local orders is logged but does
								// not undo the online success.
								SalesRepository.saveOrder(orderId, this.sessionId, false);
							}
						}
						catch(Exception ex)
						{
							SalesQueries.writeLog("终端在线保存成功！", "下载离线保存失败。" + ex.getMessage());
						}
						// New orders raise the customer's report count by the number of documents
						// built, e.g. a sale plus a return adds 2.
						if (!this.isModify)
						{
							SalesQueries.updateReportCount(this.customer.id, this.offlineOrderIds.size());
						}
						this.finishSubmit();
						return;
					}
					else if(cr.code == 200)
					{
						// Processing stops here without a local save; the handler shows cr.name
						// and releases the submit guard.
						errmsg=this.uiHandler.obtainMessage();
						errmsg.what=200;
						Bundle bundle=new Bundle();
						bundle.putString("data", strJson);
						bundle.putString("msg", cr.name);
						errmsg.setData(bundle);

						this.uiHandler.sendMessage(errmsg);
						return;
					}
					else
					{
						// saveOffline runs finishSubmit itself, and message 201 then offers to
						// open the upload screen.
						SalesQueries.writeLog("终端在线保存订单失败！", "后台web返回的信息：" + cr.name);
						saveOffline();
						errmsg = uiHandler.obtainMessage();
					}
				}
				else
				{
					SalesQueries.writeLog("终端在线保存订单失败！", "调用离线保存。");
					saveOffline();
					errmsg=this.uiHandler.obtainMessage();
				}
				errmsg.what=201;
				this.uiHandler.sendMessage(errmsg);
			}
			//没有网络，直接离线保存
			else{
				// With no network the order is saved locally without the 201 dialog.
				saveOffline();
			}
		}
		catch(Exception ex)
		{
			// Reached by build, network or offline-save errors; it clears the busy state and the
			// guard so the user can retry.
			UiHelper.dismissProgress();
			String msg=ex.getMessage();
			UiHelper.showMessage(getActivity(), StringHelper.concat("订单提交失败！\n", msg));
			this.activity.runOnUiThread(() -> OrderSubmitFragment.this.activity.setBusy(false,null,true));
			this.submitting=false;
		}
	}
	/**
	 * 保存到离线数据库
	 *
	 */
	public final void saveOffline() throws Exception {
		// All five inserts or updates share one transaction, so a failure in any slot rolls back
		// every slot.
		try
		{
			//离线代码放到事务里
			DbUtils.beginTransaction2();
			for(int i=0;i<5;i++)
			{
				if(this.savedDocs[i]==null)
					continue;
				// An existing record id means the stored order is updated through
				// saveOrderDocument; otherwise saveOrder inserts a new one.
				if (this.typeIds[i].compareTo(GuidHelper.emptyGuid()) != 0)
				{
					SalesQueries.saveOrderDocument(this.savedDocs[i]);
				}
				else
				{
					SalesQueries.saveOrder(this.savedDocs[i]);
				}
			}
			DbUtils.commitTransaction();

			// Sync and upload start only after the commit, so they see the saved orders.
			SyncManager.start();
			UploadManager.start2();
			this.finishSubmit();
		}
		catch(Exception ex)
		{
			// The rethrown exception keeps only the message, and submitOrder's catch shows it to
			// the user.
			DbUtils.rollbackTransaction();
			throw new Exception(ex.getMessage());
		}
	}

	/**
	 * Shared end of the online and offline success paths; a print failure only shows a toast and
	 * does not stop the cleanup.
	 */
	public final void finishSubmit()
	{
		try
		{
			// 打印
			printDocument(this.orderDocument);
		}
		catch(Exception pex)
		{
			this.getActivity();
			UiHelper.showToast("订单打印失败！请检查打印机配置后到单据补打进行打印。");
		}
		
		// Cleared after printing, because printDocument reads the same tables.
		this.orderDocument.clear();

		AppConfig.setPaymentRecord(null);
		// Removes this customer's rows from the temporary cart table.
		DbUtils.executeStatement("delete from xs_ddcbtemp where khid = ? ", new String[] { this.customer.id.toString() });

		// The three busy-state calls run in this order on the UI thread.
		this.activity.runOnUiThread( () -> {
			OrderSubmitFragment.this.activity.setBusy(false,null,true);
			OrderSubmitFragment.this.activity.setBusy(false,null,true);
			OrderSubmitFragment.this.activity.setBusy(true,"1",true);
		});

		UiHelper.showToast("单据提交成功！");
		// Sync starts again here only for auto-print or multi-user sessions.
		if (autoPrint || UserSession.isMultiUser) {
			SyncManager.start();
		}
		UiHelper.dismissProgress();
	}

	/**
	 * 处理类型选择事件
	 *
	 * @param group 单选按钮组
	 * @param checkedId 选择Id
	 */
	public void onOrderTypeChanged(RadioGroup group, int checkedId)
	{
		//加载来源表数据
		// 获取所选单据类型的数据
		int index = JsonUtil.getCheckedIndex(this.orderTypeGroup);
		// Shows the table of the checked type and totals its Amounts, each rounded to two places
		// first, e.g. 1.005 + 2.004 shows 3.01.
		ArrayAdapter<Row> tempAdapter=itemAdapter;
		Table sourceTable =this.orderDocument.getTable(index);
		
		//转换行到绑定项的适配器
		tempAdapter.clear();
		tempAdapter.addAll(sourceTable.rows);
		
		this.itemAdapter.highlight=this.highlightEnabled;
		this.itemAdapter.notifyDataSetInvalidated();
		
		// 计算总金额
		BigDecimal ta= BigDecimal.ZERO;
		for(Row r: this.orderDocument.getTable(JsonUtil.getCheckedIndex(this.orderTypeGroup)).rows)
		{
			BigDecimal tmpd=r.getDecimal(r.table.getFieldIndex("Amount"), -1).setScale(2, RoundingMode.HALF_UP);
			ta= ta.add(tmpd);
		}
		this.totalText.setText("金额："+ta);
	}

	/**
	 * 订单数据打印
	 *
	 * @param ds 打印的单据数据组
	 */
	public void printDocument(ResultSet ds) {
		//生成打印内容
		StringBuilder sb = new StringBuilder();

		// The first non-empty record id is used to read the stored order date; when none is found,
		// the current date and time are used.
		String orderIdStr= GuidHelper.emptyGuid().toString();
		for(UUID id:this.typeIds)
		{
			if(!id.equals(GuidHelper.emptyGuid()))
			{
				orderIdStr=id.toString();
				break;
			}
		}

		String connnectSql = "SELECT RQ FROM XS_DDZB WHERE ID = ? ";
		String nowDate = DbUtils.queryStringArgs(connnectSql, new String[]{orderIdStr});
		if (nowDate == null || nowDate.isEmpty()) {
			nowDate = DateUtils.getNowDateTime();
		}

		//根据数据生成打印内容
		ReceiptFormatter help=new ReceiptFormatter(1);
		String remarkText = this.remark;

		// 计划配送日期
		Date deliveryDate=this.orderCalendar.getTime();
		// 客户id
		UUID customerId=this.customer.id;

		// When the receipt template is loaded the formatted layout is built; otherwise sb stays
		// empty and the generic layout below is used.
		if (help.loaded) {
			
			// 发货金额汇总
			BigDecimal sendTotal = BigDecimal.ZERO;
			// 退货金额汇总
			BigDecimal returnTotal=BigDecimal.ZERO;

			//整合数据
			String orderDetailText = "";
			// Tables 0 to 4 are formatted with section codes 0, 1, 3, 4 and 2 respectively.
			if (ds.getTable(0).getRowCount() > 0) {
				String s1 = help.formatProductSection(ds.getTable(0), 0, 1);
				orderDetailText = s1;
			}
			if (ds.getTable(1).getRowCount() > 0) {
				String s1 = help.formatProductSection(ds.getTable(1), 1, 1);
				orderDetailText = StringHelper.builder(orderDetailText).append(s1).toString();
			}
			if (ds.getTable(2).getRowCount() > 0) {
				String s1 = help.formatProductSection(ds.getTable(2), 3, 1);
				orderDetailText = StringHelper.builder(orderDetailText).append(s1).toString();
			}
			if (ds.getTable(3).getRowCount() > 0) {
				String s1 = help.formatProductSection(ds.getTable(3), 4, 1);
				orderDetailText = StringHelper.builder(orderDetailText).append(s1).toString();
			}
			if (ds.getTable(4).getRowCount() > 0 ) {
				String s1 = help.formatProductSection(ds.getTable(4), 2, 1);
				orderDetailText = StringHelper.builder(orderDetailText).append(s1).toString();
			}

			sendTotal=BigDecimal.ZERO;
			//发货金额汇总
			Table tblSale=ds.getTable(0);
			Table tblProcess=ds.getTable(1);
			Table tblReturn=ds.getTable(4);

			// The sale total adds sale and processing lines; returns come only from table 4, and
			// tables 2 and 3 are left out of both totals.
			for(Row r:tblSale.rows)
			{
				sendTotal=StringHelper.sumDecimal(r.table, "Amount", r, -1,sendTotal);
			}
			//加上处理单金额
			for(Row r: tblProcess.rows)
			{
				sendTotal=StringHelper.sumDecimal(r.table, "Amount", r, -1,sendTotal);
			}
			
			//退货数量金额汇总
			returnTotal=BigDecimal.ZERO;
			for(Row r: tblReturn.rows)
			{
				returnTotal=StringHelper.sumDecimal(r.table, "Amount", r, -1,returnTotal);
			}


			// Uses the first row of the customer detail query for name, phone and address.
			Row tmpc= SalesQueries.loadCustomerDetail(customerId).getRow(0);
			//供应商名称
			sb.append(UiHelper.centerTextDefault(AppConfig.getTicketHeader())+"\r\n");
			// 单据标题
			sb.append(UiHelper.centerTextDefault(help.titleText)+"\r\n");

			StringBuilder tmpsb=new StringBuilder();
			tmpsb.append(UiHelper.padTextRight(StringHelper.builder("购货单位：").append(tmpc.getString(tmpc.table.getFieldIndex( "khmc"))).toString(),25)).append(" 电话：");
			sb.append(StringHelper.appendFieldLine(tmpc.table,"dh",tmpc,tmpsb,"\r\n"));

			if (help.showAddress)
			{
				StringBuilder tmpc1 = StringHelper.builder("客户地址：");
				sb.append(StringHelper.appendFieldLine(tmpc.table, "xxdz", tmpc, tmpc1, "\r\n"));

			}
			//设置打印次数字段
			sb.append("日期：" + nowDate + " 单位：元\r\n");
			sb.append("计划配送日期：" + DateUtils.formatDate(deliveryDate) + "\r\n");
			// The placeholder is filled in just before printing.
			if (help.showPrintCount) {
				sb.append("{打印次数}" );
			}

			//设置行格式
			sb.append(UiHelper.centerTextWith("", "=") + "\r\n");

			
			PrintMode printerType = AppConfig.getPrinterType();
			// One printer type gets a fixed header; others spread the leftover line width over
			// three gaps, e.g. width 32 with labels measuring 19 gives 13/3 = 4 per gap.
			if (printerType == PrintMode.BM9000 )
			{
				sb.append(" 商品     数量     单价    金额\r\n");
			}
			else {
				int maxNum = UiHelper.getLineWidth();
				int productWidth = UiHelper.measureWidth("   商品");
				int qtyWidth = UiHelper.measureWidth("数量");
				int priWidth = UiHelper.measureWidth("单价");
				int costWidth = UiHelper.measureWidth("金额");

				int spaceNum = maxNum - (productWidth + qtyWidth + priWidth + costWidth);
				if (spaceNum > 0) {
					spaceNum = spaceNum / 3;
				} else {
					spaceNum = 0;
				}

				String tempStr = UiHelper.centerText("", spaceNum);

				sb.append(("   商品"));
				sb.append(tempStr);
				sb.append(("数量"));
				sb.append(tempStr);
				sb.append(("单价"));
				sb.append(tempStr);
				sb.append(("金额"));
				sb.append("\r\n");
			}
			sb.append(orderDetailText);
			StringHelper.appendDivider("", "-",new StringBuilder(),"\r\n",sb);

			// The printed total is sales minus returns, e.g. 300.00 − 50.00 = 250.00.
			sb.append(String.format("合计：%1$.2f = 销售：%2$.2f - 退货：%3$.2f\r\n", sendTotal.doubleValue() - returnTotal.doubleValue(), sendTotal.doubleValue( ), returnTotal.doubleValue()));


			sb.append("\r\n");
			sb.append("联系电话："+ UserSession.getSalesmanPhone()+" 业务员："+ UserSession.salesmanCode+"\r\n");
			sb.append("验收人签字：\r\n");
			//打印备注
			if(remarkText.length()>0)
			{
				StringHelper.appendText("备注：",remarkText,"\r\n",sb);
			}
			//检查是否有后记
			if (AppConfig.getTicketFooter().length() > 0)
			{
				sb.append(UiHelper.centerTextWith("", "=") + "\r\n");
				sb.append(AppConfig.getTicketFooter() + "\r\n");
			}
		}
		// Generic layout, reached only when the template produced no text.
		if(sb.toString().length()==0){

			sb.append(String.format(
					StringHelper.formatWithSeparator("", "="
							,StringHelper.builder("\r\n%1$s\r\n%2$s\r\n"
									+ "购货单位：%3$s 电话: %4$s\r\n"
									+ "日期：%5$s 单位：元\r\n"
									+ "计划配送日期：%6$s\r\n{打印次数}")
							,"\r\n商品名称，规格，数 量，单 价，金 额\r\n")
					,UiHelper.centerTextDefault(AppConfig.getTicketHeader())
					,UiHelper.centerTextDefault("发货/退货/还货订单")
					,AppConfig.getCustomerName()
					,AppConfig.getCustomerPhone()
					,nowDate
					,DateUtils.formatDate(this.orderCalendar.getTime())));

			// Each non-empty table gets a heading from orderTypeNames and numbered lines.
			for (int i = 0; i < ds.getTableCount(); i++)
			{
				if(ds.getTable(i).getRowCount()>0){
					sb.append(UiHelper.centerTextWith(StringHelper.builder("(").append(this.orderTypeNames[i]).append("产品信息)").toString(), "-"));
					sb.append("\r\n");

					int sort=1;
					for(Row row: ds.getTable(i).rows)
					{
						String productName;
						// 数量
						BigDecimal quantity=row.getDecimal(row.table.getFieldIndex("Quantity"), -1);
						// 转化率
						BigDecimal productConvertRate=row.getDecimal(row.table.getFieldIndex("ProductConvertRate"), -1);
						String productBigUnitName=row.getString(row.table.getFieldIndex("ProductBigUnitName"));
						String productSmallUnitName=row.getString(row.table.getFieldIndex("ProductSmallUnitName"));

						// 商品单价
						BigDecimal tmp_price=row.getDecimal(row.table.getFieldIndex("Price"), -1);

						// With this setting the unit price is scaled by the conversion rate, e.g.
						// 2.50 × 12 = 30.00.
						if (AppConfig.isCheckStock() )
						{
							tmp_price=tmp_price.multiply(productConvertRate);
						}
						String quantityText="";

						// Quantity is shown in small units with its unit name, or else the stored
						// XSQuantity text.
						if (AppConfig.isSmallUnitQuantity())
						{
							StringBuilder sb2=new StringBuilder();
							quantityText=StringHelper.appendUnit(quantity,sb2,productSmallUnitName);

						}
						else
						{
							quantityText=row.getString(row.table.getFieldIndex("XSQuantity"));
						}
						productName=row.getString((row.table.getFieldIndex("ProductNameOld")));
						// When stock display is on, the name is prefixed with the looked-up code,
						// or with the formatted barcode if the lookup is empty.
						if (AppConfig.isDisplayStock() )
						{
							//产品库存
							String stock= SalesQueries.getProductCode(row.getUuid(row.table.getFieldIndex("ProductId")), customer.id);
							if (stock.isEmpty())
							{
								productName = UiHelper.formatBarcode(row.getString(row.table.getFieldIndex("barCode"))) + "," +productName;
							}
							else
							{
								productName = StringHelper.concat3(stock, ",", productName);
							}
						}

						// Numbers below 10 are zero-padded, e.g. 7 prints as "07"; sort then takes
						// appendFormatted's return value.
						String sortText=((sort<10)?StringHelper.builder("0"):StringHelper.builder("")).append(sort).toString();
						String printText="%6$s %1$s,%2$s,%3$s,%4$s,%5$s\r\n";
						sort= StringHelper.appendFormatted(printText, new Object[] {
							productName
							,row.getString(row.table.getFieldIndex("ProductModel"))
							,quantityText
							,tmp_price.setScale(2, BigDecimal.ROUND_HALF_UP)
							,row.getDecimal(row.table.getFieldIndex("Amount"), -1).setScale(2, BigDecimal.ROUND_HALF_UP)
							,sortText
						},sb,sort,1);
					}
				}
			}

			StringHelper.appendDividerLine("","=",sb,"\r\n");
			// This summary uses the label text and the fragment's sale and return amounts, not the
			// totals of the printed tables.
			sb.append(String.format("%1$s  %2$s:%3$s元 %4$s:%5$s元\r\n", summaryText.getText(), "销售", this.saleAmount.setScale(2, BigDecimal.ROUND_HALF_UP), "退货", this.returnAmount.setScale(2, BigDecimal.ROUND_HALF_UP)));
			sb.append(String.format("\r\n联系电话：%1$s，业务员：%2$s \r\n验收人签字：\r\n备注：%3$s\r\n%4$s\r\n" + UiHelper.centerTextWith("", "="), UserSession.getSalesmanPhone(),UserSession.salesmanCode,remark,AppConfig.getTicketFooter()));

		        }

		// 保存打印记录
		UUID tmpCustomerId=this.customer.id;
		Row tmpc= SalesQueries.loadCustomerDetail(tmpCustomerId).getRow(0);

		// The record stores the text while it still holds the print-count placeholder; its mode is
		// 2 when copies are chosen and 1 otherwise. Only the copy sent to the printer gets the
		// first-print time line.
		SalesQueries.insertDjnrRecord(tmpCustomerId, tmpc.getString(tmpc.table.getFieldIndex( "khmc")), sb.toString(), "订单申报", JsonUtil.getCheckedIndex(this.printCountGroup)>0?2:1, "", this.sessionId);

		//处理打印次数
		String printContent=sb.toString().replace("{打印次数}", StringHelper.builder("打印时间：").append(DateUtils.getNowDateTime()).append("  第1次打印\r\n").toString());

		//如果需要打印，那么跳转至打印
		if (JsonUtil.getCheckedIndex(this.printCountGroup)>0 )
		{
			// A job is sent only when the print-count choice is above zero; that index is the copy
			// count, and job errors are only printed.
			UiHelper.showProgress( "正在打印......");

			PrintQueue.flush();
			try {
				UiHelper.showPrintJob(this.activity,printContent, AppConfig.getPrinterMac(),true, JsonUtil.getCheckedIndex(printCountGroup),false);
			} catch (Exception e) {
			   e.printStackTrace();
			}


		}
		
		// The selected print-count index is saved to config and memory, presumably so it can be
		// used as the next default.
		String num="" + JsonUtil.getCheckedIndex(this.printCountGroup);
		AppConfig.writeConfigNode("DDPrintNum", num);
		AppConfig.ddPrintNum = num;
	}




}
