/*
 * Shows one historical detail row for a customer and starts follow-up order or sale flows from it.
 * The constructor inflates the row layout, checks each required child view and wires the two
 * buttons. bindItem stores the row, numbers it and calls load, which reads the detail record,
 * product and history record from the local database and fills the texts. load sets order, product
 * and client, which both click handlers read, so the buttons depend on load having run first. Both
 * handlers go through canOperate, which checks the session's delivery mode and the entered
 * customer against customerInfo.
 */
package app.customer.archive;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.config.AppConfig;
import app.config.DeliveryMode;
import app.config.ProductInfo;
import app.config.UserSession;
import app.data.Row;
import app.dialog.BaseFragment;
import app.checkout.en.SalesCartFragment;
import app.main.MainActivity;
import app.sales.Customer;
import app.sales.DictEntry;
import app.sales.PriceItem;
import app.sales.SalesDetail;
import app.sales.order.DeliveryOrderFragment;
import app.sales.order.SelectWarehouseFragment;
import app.sales.query.SalesOrderService;
import app.sales.query.SalesQueries;
import app.ui.binding.DetailViewBinding;
import app.ui.dialog.ThreeButtonDialog;
import app.util.bind.ValueHelper;
import app.util2.ConvertUtils;
import app.util2.DbUtils;
import app.util2.GuidHelper;
import app.util2.UiHelper;

import com.ixrilor.android.control.DelayBindRecyclerView;
import com.ixrilor.fenxiao.R;

import java.math.BigDecimal;
import java.util.UUID;

/**
 * 订单详情视图持有者 - 用于展示单个客户的历史订单详情
 * 
 * 每个订单详情项包含：
 * 1. 商品信息（名称、规格）
 * 2. 销售信息（销售类型、剩余数量、剩余金额、备注）
 * 3. 操作按钮（跟订单、跟销售）
 */
public class OrderDetailHolder extends LinearLayout implements DelayBindRecyclerView.LazyItem{
    
    public OrderDetailHolder(Context context) {
	super(context);
	this.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
	// The layout is inflated with attachToRoot false and then added by hand, so inflate is the
	// row's own root, which is later passed to the binding as a LinearLayout.
	View inflate = LayoutInflater.from(context).inflate(R.layout.list_item_customer_info_dhh_detail, this, false);
	this.addView(inflate);
	
	// Holds the name of the first view lookup that returned null; each nested level runs only when
	// the view before it was found.
	String missingId;
	Button buttonDHFPCDingdan = inflate.findViewById(R.id.button_DHFPC_dingdan);
	if (buttonDHFPCDingdan != null) {
	    Button buttonDHFPCXiaoshou = inflate.findViewById(R.id.button_DHFPC_xiaoshou);
	    if (buttonDHFPCXiaoshou != null) {
		LinearLayout linearCustomerInfo = inflate.findViewById(R.id.linear_customer_info);
		if (linearCustomerInfo != null) {
		    TextView tvBZ = inflate.findViewById(R.id.tvBZ);
		    if (tvBZ != null) {
			TextView tvDHJE = inflate.findViewById(R.id.tvDHJE);
			if (tvDHJE != null) {
			    TextView tvDHSL = inflate.findViewById(R.id.tvDHSL);
			    if (tvDHSL != null) {
				TextView tvGGXH = inflate.findViewById(R.id.tvGGXH);
				if (tvGGXH != null) {
				    TextView tvProductName = inflate.findViewById(R.id.tvProductName);
				    if (tvProductName != null) {
					TextView tvRowId = inflate.findViewById(R.id.tvRowId);
					if (tvRowId != null) {
					    TextView tvTag = inflate.findViewById(R.id.tvTag);
					    if (tvTag != null) {
						// The binding is built only after all ten child lookups succeed.
						this.binding = new DetailViewBinding((LinearLayout) inflate, buttonDHFPCDingdan, buttonDHFPCXiaoshou, linearCustomerInfo, tvBZ, tvDHJE, tvDHSL, tvGGXH, tvProductName, tvRowId, tvTag);

						// After canOperate passes, a held AppConfig.paymentRecord makes the user
						// choose between going back to it, starting a new flow, or cancelling;
						// without one, the new flow starts directly.
						binding.orderButton.setOnClickListener(v -> {
						    if (canOperate()) {
							if (AppConfig.paymentRecord != null) {
							    // 如果销售车中有商品，且已进入销售车，则弹窗询问
							    ThreeButtonDialog dialog = new ThreeButtonDialog((MainActivity) UiHelper.currentActivity);
							    dialog.titleText = "询问";
							    dialog.contentText = getContext().getString(R.string.clear_shopping_car_new_sale);
							    dialog.leftText = "去完成";
							    dialog.middleText = "新销售";
							    dialog.rightText = "取消";
							    // Index 0 pushes the stored paymentRecord fragment again, 1 starts
							    // a new delivery-order flow, and any other value does nothing.
							    dialog.listener = (i)->{
								switch (i) {
								case 0:
								    ((MainActivity)UiHelper.currentActivity).pushFragment(AppConfig.paymentRecord, false);
								    break;
								case 1:
								    SelectWarehouseFragment selectWarehouseFragment1=DeliveryOrderFragment.newInstance();
								    selectWarehouseFragment1.salesOrder=customerInfo;
								    UiHelper.showLoading((MainActivity) UiHelper.currentActivity, "进行还货", "页面加载中,请稍候...");
									
								    // Example value: "3|2|<productId>|<note>|<saleType>". product
								    // and client come from load, and order.saleType from the
								    // detail row, so load must have run before this click.
								    selectWarehouseFragment1.pendingData="3|2|"+product.productId.toString()+"|"+client.note+"|"+order.saleType;
								    ((MainActivity)UiHelper.currentActivity).pushFragment(selectWarehouseFragment1, false);
								    // The progress dialog is dismissed as soon as pushFragment
								    // returns, so it covers only the synchronous part of the push.
								    UiHelper.dismissProgress();
								    break;
								default:
								    break;
								}
							    };
							    dialog.show();
							} else {
							    // This is the same flow as choice 1 above, reached without a
							    // prompt when no paymentRecord is held.
							    SelectWarehouseFragment selectWarehouseFragment=DeliveryOrderFragment.newInstance();
							    selectWarehouseFragment.salesOrder=customerInfo;
							    UiHelper.showLoading((MainActivity) UiHelper.currentActivity, "进行还货", "页面加载中,请稍候...");
								
							    selectWarehouseFragment.pendingData="3|2|"+product.productId.toString()+"|"+client.note+"|"+order.saleType;
							    ((MainActivity)UiHelper.currentActivity).pushFragment(selectWarehouseFragment, false);
							    UiHelper.dismissProgress();
							}
						    }
						});

						binding.salesButton.setOnClickListener(v -> {
						    if (canOperate()) {
							// Local available stock is added to company-wide stock only when
							// product.deliveryType is 2202. A total of zero or less blocks the
							// sale unless the session is in salesman mode. Example: sum1 = 0 with
							// any other deliveryType gives 0, so isNoStock is true outside
							// salesman mode.
							int sum1 = SalesQueries.getAvailableStock(order.productId);
							boolean isNoStock=false;
							if (sum1 + ((product.deliveryType == 2202)
								       ? SalesQueries.sumAvailableStock(order.productId, UserSession.companyId) 
								       : 0) <= 0&&!UserSession.isSalesmanMode) {
							    isNoStock=true;
							} 
							if(isNoStock) {
							    MainActivity mainActivity = (MainActivity) UiHelper.currentActivity;
							    // The product name and the shortage text go to
							    // ValueHelper.appendAndLog, and no sale fragment is opened.
							    ValueHelper.appendAndLog(new StringBuilder(), product.productName,"库存不足");
							} else {
							    // Mirrors the order button, but it is keyed on
							    // AppConfig.stockRecord and opens a SalesCartFragment.
							    if (AppConfig.stockRecord != null) {
								// 如果销售车中有商品，且已进入销售车，则弹窗询问
								ThreeButtonDialog dialog = new ThreeButtonDialog((MainActivity) UiHelper.currentActivity);
								dialog.titleText = "询问";
								dialog.contentText = getContext().getString(R.string.clear_shopping_car_new_sale);
								dialog.leftText = "去完成";
								dialog.middleText = "新销售";
								dialog.rightText = "取消";
										
								dialog.listener = (j)->{
								    switch (j) {
								    case 0:
									((MainActivity)UiHelper.currentActivity).pushFragment(AppConfig.stockRecord, false);
									break;
								    case 1:
									BaseFragment createNewSaleFragment1 = SalesCartFragment.newInstance();
										
									UiHelper.showLoading((MainActivity) UiHelper.currentActivity, "进行还货", "页面加载中,请稍候...");
										
									// Unlike the order button, this string starts with 1 and takes
									// the product id from order, which load read from the CPID
									// column.
									createNewSaleFragment1.pendingData="1|2|"+order.productId.toString()+"|"+client.note+"|"+order.saleType;
										
									((MainActivity)UiHelper.currentActivity).pushFragment(createNewSaleFragment1, false);
									UiHelper.dismissProgress();
											
									break;
									default:
									break;
								    }
								};
								dialog.show();
							    } else {
								// 如果销售车中没有商品或未进入销售车，新建销售
								BaseFragment createNewSaleFragment = SalesCartFragment.newInstance();
									
								UiHelper.showLoading((MainActivity) UiHelper.currentActivity, "进行还货", "页面加载中,请稍候...");
									
								createNewSaleFragment.pendingData="1|2|"+order.productId.toString()+"|"+client.note+"|"+order.saleType;
									
								((MainActivity)UiHelper.currentActivity).pushFragment(createNewSaleFragment, false);
								UiHelper.dismissProgress();
							    }
							}
						    }
						});
								
						// Returning here skips the throw below; it is reached only when a lookup
						// failed.
						return;
					    }
					    missingId = "tvTag";
					} else {
					    missingId = "tvRowId";
					}
				    } else {
					missingId = "tvProductName";
				    }
				} else {
				    missingId = "tvGGXH";
				}
			    } else {
				missingId = "tvDHSL";
			    }
			} else {
			    missingId = "tvDHJE";
			}
		    } else {
			missingId = "tvBZ";
		    }
		} else {
		    missingId = "linearCustomerInfo";
		}
	    } else {
		missingId = "buttonDHFPCXiaoshou";
	    }
	} else {
	    missingId = "buttonDHFPCDingdan";
	}
	// Example: if only tvTag is absent, the message is "Missing required view with ID: tvTag".
	throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
    
    /**
     * The adapter sets this right after construction. canOperate compares it with the entered
     * customer, and the delivery-order flow passes it on as salesOrder.
     */
    public Customer customerInfo=null;
    public DetailViewBinding binding=null;
    
    /**
     * The row last bound; load reads its "id" field.
     */
    public Row item=null;
    @Override
    public void bindItem(int position,app.data.Row row,boolean flag) {
	this.item=row;
	binding.rowIdText.setText(String.valueOf(position+1));
	this.load();
    }
    @Override
    public void load() {
	Row row=item;
	// The row's "id" value is the key into the detail history table below.
	UUID refId=row.getUuid(item.table.getFieldIndex("id"));
	
	SalesOrderService carService=new SalesOrderService();
	// 读取该条历史还货明细
	Cursor detailCursor=DbUtils.rawQueryWithArgs("SELECT [Id], [HHZBID], [PPID], [CPID], [JE], [SL], [GSID], [CompanyGuid], \n" + 
		"[BZ], [CZRQ], [XSLX], [TZSL], [TZJE], [SYSL], [SYJE], [GXSJ], [sfzf]\n" + 
		"FROM [XS_HHDDCBHis]\n" + 
		"where id = ?", new String[] {refId.toString()});
	boolean moveToNext = detailCursor.moveToNext();
	DictEntry dictEntry=null;
	SalesDetail fxs_hhddcb;
	if (moveToNext) {
	    fxs_hhddcb = new SalesDetail();
	    fxs_hhddcb.recordId = ValueHelper.readUuid(detailCursor, "Id");
	    fxs_hhddcb.mainId = ValueHelper.readUuid(detailCursor, "HHZBID");
	    fxs_hhddcb.brandId = ValueHelper.readUuid(detailCursor, "PPID");
	    fxs_hhddcb.productId = ValueHelper.readUuid(detailCursor, "CPID");
	    fxs_hhddcb.amount = ValueHelper.readDecimal(detailCursor, "JE");
	    fxs_hhddcb.quantity = ValueHelper.readInt(detailCursor, "SL");
	    fxs_hhddcb.groupId = ValueHelper.readUuid(detailCursor, "GSID");
	    // The remark is read with a plain getString rather than a ValueHelper reader; the end of
	    // load treats null and empty the same way.
	    fxs_hhddcb.remark = detailCursor.getString(detailCursor.getColumnIndex("BZ"));
	    fxs_hhddcb.saleType = ValueHelper.readInt(detailCursor, "XSLX");
	    fxs_hhddcb.adjustQty = ValueHelper.readDecimal(detailCursor, "TZSL");
	    fxs_hhddcb.adjustAmount = ValueHelper.readDecimal(detailCursor, "TZJE");
	    fxs_hhddcb.remainQty = ValueHelper.readInt(detailCursor, "SYSL");
	    fxs_hhddcb.remainAmount = ValueHelper.readDecimal(detailCursor, "SYJE");
	    fxs_hhddcb.voided = ValueHelper.readBoolean(detailCursor, "sfzf");
	} else {
	    fxs_hhddcb = null;
	}
	// The cursor is closed before the next queries open their own cursors.
	detailCursor.close();
	// order, product and client are the state that both click handlers read.
	order=fxs_hhddcb;
				
	ProductInfo fxs_cpxx=new ProductInfo(fxs_hhddcb.productId);
	product=fxs_cpxx;
	// The history record is found through the detail's mainId; its note goes into both pendingData
	// strings.
	client=carService.loadHistory(order.mainId);
	String productNameText = "";
	// 销售类型大于1201时，在品名后附加其字典名称
	if (fxs_hhddcb.saleType > 1201) {
	    Cursor cursor=DbUtils.rawQueryWithArgs("SELECT [ID], [FID], [MC], [XGDM], [BZ], [PX], [SFZF], [JGB], [LX]\n" + 
		    "FROM [XT_MJCS]\n" + 
		    "where id = ?", new String[] {String.valueOf(fxs_hhddcb.saleType)});
	    // Only the MC column is kept in dictEntry.key, and the name suffix depends on that key
	    // alone.
	    if(cursor.moveToNext()) {
		dictEntry=new DictEntry();
		int ID=ConvertUtils.toInt(cursor.getString(cursor.getColumnIndex("ID")));
		int FID=ConvertUtils.toInt(cursor.getString(cursor.getColumnIndex("FID")));
		dictEntry.key=cursor.getString(cursor.getColumnIndex("MC"));
		String XGDM=cursor.getString(cursor.getColumnIndex("XGDM"));
		String BZ=cursor.getString(cursor.getColumnIndex("BZ"));
		int PX=ConvertUtils.toInt(cursor.getString(cursor.getColumnIndex("PX")));
		boolean SFZF=ConvertUtils.toBoolean(cursor.getString(cursor.getColumnIndex("SFZF")));
		BigDecimal JGB=ConvertUtils.toBigDecimalOrZero(cursor.getString(cursor.getColumnIndex("JGB")));
		int LX=ConvertUtils.toInt(cursor.getString(cursor.getColumnIndex("LX")));
	    }
	    cursor.close();
	    productNameText += fxs_cpxx.productName + (dictEntry != null ? "(" + dictEntry.key + ")" : "");
	} else {
	    productNameText += fxs_cpxx.productName;
	}
	
	binding.productNameText.setText(productNameText);
	binding.specText.setText(fxs_cpxx.spec);
	// The remaining quantity, not the original SL quantity, is shown, formatted by the product's
	// formatQuantity.
	binding.quantityText.setText(fxs_cpxx.formatQuantity(fxs_hhddcb.remainQty));
	
	// toPlainString keeps the amount out of exponent form, so a value of 1E+3 shows as "1000".
	binding.amountText.setText(fxs_hhddcb.remainAmount.toPlainString());
	// A null or empty remark hides the view.
	if(fxs_hhddcb.remark == null || fxs_hhddcb.remark.isEmpty()) {
	    binding.remarkText.setVisibility(View.GONE);
	} else {
	    binding.remarkText.setVisibility(View.VISIBLE);
	    binding.remarkText.setText(fxs_hhddcb.remark);
	}
    }
    
    @Override
    public boolean isLoaded() {
	// Always true, because the row's data is already filled in during bindItem.
	return true;
    }
    /**
     * product, client and order are all assigned by load.
     */
    public ProductInfo product=null;
    public PriceItem client=null;
    public SalesDetail order=null;

  /**
     * 验证当前状态是否允许进行订单操作
     * 
     * @return true表示可以操作，false表示不可操作
     */
    public final boolean canOperate() {
	// The checks run in order: pure-delivery mode, then no customer entered (the empty GUID), then
	// an entered customer other than customerInfo. The first check that fails shows its message
	// and returns false.
	if (UserSession.currentSaleType==DeliveryMode.ChunPeisong) {
	    // 纯配送时不允许做订单和注册新销售
	    UiHelper.showMessageRes((MainActivity)UiHelper.currentActivity, R.string.psyhwsqtz);
	    return false;
	} else if (AppConfig.getCustomerId().equals(GuidHelper.emptyGuid())) {
	    // 必须进店之后再操作
	    UiHelper.showMessage((MainActivity) UiHelper.currentActivity, "请进店之后在操作！");
	    return false;
	} else if (!AppConfig.getCustomerId().equals(customerInfo.id)) {
	    UiHelper.showMessage((MainActivity) UiHelper.currentActivity, "当前进度的客户不是该客户，请先从上一家客户离店！");
	    return false;
	}
	return true;
    }
}
