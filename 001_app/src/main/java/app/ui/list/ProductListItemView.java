/*
 * Binds one sale detail Row into a reusable list item. bind creates a SaleDetailItemView or reuses
 * the convertView, stores the customer id and type on it, and then fills each label from the row's
 * fields. Some labels also depend on lookups outside the row: ProductInfo drives the
 * pending-review flag, and PromotionItem and SalesQueries supply the tag text. SalesQueries also
 * returns a customer-specific code that takes precedence over the row's barcodes. Last, the
 * background color marks the checked state.
 */
package app.ui.list;

import app.util2.ConvertUtils;
import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixrilor.fenxiao.R;

import app.config.ProductInfo;
import app.config.PromotionItem;
import app.data.Row;
import app.sales.query.SalesQueries;
import app.util.bind.ValueHelper;
import app.util2.DateUtils;
import app.util2.GuidHelper;
import app.util2.UiHelper;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.UUID;

/**
 * 产品列表项布局
 */
public class ProductListItemView extends LinearLayout {
	
	public TextView tvNumber;
	
	public TextView tvProductName;
	public TextView tvSpec;
	
	public TextView tvQuantity;
	public TextView tvAmount;
	
	public TextView tvPrice;
	
	public TextView tvPriceDetail,tvDate;
	
	public TextView tvRemark;
	public TextView tvBarcode;
	
	public ImageView ivFlag;
	public TextView tvPromotionTag;

	/**
	 * Chooses between the three-unit breakdown (false) and the single nonzero-unit display (true).
	 * bind changes it only when the row's table has an xsdwlx column, so otherwise a recycled view
	 * keeps its previous value.
	 */
	public boolean useTwoUnits = false;
	/**
	 * Passed to SalesQueries.getProductBm to find the code shown in place of the barcode. It holds
	 * the empty guid until bind sets it.
	 */
	public UUID customerId = GuidHelper.emptyGuid();
	
	/**
	 * Set on every bind. A value of 4 shows the amount negated, so 12.50 is displayed as -12.50.
	 */
	public int type = -1;

	public ProductListItemView(Context context, AttributeSet attrs,
                        int defStyle) {
		super(context, attrs, defStyle);
	}

	/**
	 * 绑定单据明细行数据，convertView为空时新建视图
	 */
	public static ProductListItemView bind(Context context, View convertView,
			Row saleItem, boolean checked, int rowNum ,int type, UUID customerId) {
		ProductListItemView v;
		
		if (convertView == null) {
			// 布局item
			v = new SaleDetailItemView(context, null, R.attr.list_item_upload_data);
			v.onFinishInflate();
		} else
			v = (ProductListItemView) convertView;
		
		v.customerId = customerId;
		v.type = type;
		
		if (saleItem != null) {
			//第几行显示
			ValueHelper.setTextSum(rowNum,1,v.tvNumber);
			UiHelper.setTextSizeByLength(v.tvNumber,rowNum);
			
			String name = saleItem.getString(saleItem.table.getFieldIndex("cpmc"));
			
			// An empty cpmc marks a product the user may not view. The label shows a no-permission
			// message, and later the quantity and price fall back to bare numbers without unit
			// names.
			if(name.isEmpty()){
				v.tvProductName.setText("(没有查看该产品权限)");
				v.tvProductName.setTextColor(v.getResources().getColor(R.color.text_color));
			}else{
				v.tvProductName.setText(name);
			}

			ProductInfo pi = new ProductInfo(saleItem.getUuid(saleItem.table.getFieldIndex("CPID")));
			// ivFlag visibility is set both ways so a recycled view is reset for products not
			// pending review.
			if (pi.pendingReview){
				v.ivFlag.setVisibility(VISIBLE);
			}else{
				v.ivFlag.setVisibility(GONE);
			}
			
			//订单类型
			int orderType = saleItem.getInt(saleItem.table.getFieldIndex("xslx"));
			int fieldIndex = saleItem.table.getFieldIndex("jgjb");
			int priceLevel = saleItem.getInt(fieldIndex);
			
			// Tag choice by xslx: 1201 hides the tag and 1202 shows 赠 on green. Any other type
			// loads the promotion named by PromotionID and shows 普促 for saleType 0 or 组促 for
			// saleType 1. If neither applies, it shows 特价 when jgjb is 4, otherwise the system
			// remark for the order type, and the tag is hidden when that remark is empty.
			if (orderType == 1201){
				v.tvPromotionTag.setVisibility(GONE);
			}else if (orderType == 1202){
				v.tvPromotionTag.setText("赠");
				v.tvPromotionTag.setBackgroundResource(R.drawable.corner_shape_green);
				v.tvPromotionTag.setVisibility(VISIBLE);
			}else { 
				
				UUID pid = saleItem.getUuid(saleItem.table.getFieldIndex("PromotionID"));
				
				PromotionItem pi2 = new PromotionItem();

				pi2.loadMainItem(pid);
				
				// The empty-guid check keeps a row without a promotion from being tagged just
				// because the loaded item's saleType is 0 or 1.
				if (pi2.saleType == 0  && pid.compareTo(GuidHelper.emptyGuid()) != 0){
					v.tvPromotionTag.setText("普促");
					v.tvPromotionTag.setBackgroundResource(R.drawable.corner_shape_red);
					v.tvPromotionTag.setVisibility(VISIBLE);
				}else if (pi2.saleType == 1 && pid.compareTo(GuidHelper.emptyGuid()) != 0 ) {
					v.tvPromotionTag.setText("组促");
					v.tvPromotionTag.setBackgroundResource(R.drawable.corner_shape_red);
					v.tvPromotionTag.setVisibility(VISIBLE);
				}else{
					//特价
					if (priceLevel == 4){
						v.tvPromotionTag.setText("特价");
						v.tvPromotionTag.setBackgroundResource(R.drawable.corner_shape_purple);
						v.tvPromotionTag.setVisibility(VISIBLE);
					}else{
						// 后台定义的类型 自定义数据名称
						String remark = SalesQueries.getSystemRemark(orderType);
						if (!TextUtils.isEmpty(remark)) {
							v.tvPromotionTag.setText(remark);
							v.tvPromotionTag.setVisibility(VISIBLE);
						} else {
							v.tvPromotionTag.setVisibility(GONE);
						}
					}
				}
				
			}

			TextView reuseLabel = v.tvSpec;
			
			ValueHelper.setViewFromField(saleItem.table, "GGXH", saleItem, reuseLabel);
			
			//生产日期
			if (ValueHelper.fieldEqualsReversed(saleItem.table, "SCRQ", saleItem, "2000-01-01") ){
				v.tvDate.setText("");
			}else{
				v.tvDate.setText(DateUtils.formatDate(saleItem.getDate(saleItem.table.getFieldIndex("SCRQ"))).substring(2));	
			}

			// 数量列
			int quantity = saleItem.getInt((saleItem.table.getFieldIndex("SL")));
			int lcHsbl = saleItem.getInt(saleItem.table.getFieldIndex("ZLHSBL"));
			int mcHsbl = saleItem.getInt(saleItem.table.getFieldIndex("zjhsbl"));
			BigDecimal buyPrice = saleItem.getDecimal((saleItem.table.getFieldIndex("DJ")), -1);
			String lcdw = saleItem.getString(saleItem.table.getFieldIndex("ZJJLDWMC"));
			String lsdw = saleItem.getString(saleItem.table.getFieldIndex("LSJLDWMC"));
			String zjdw = saleItem.getString(saleItem.table.getFieldIndex("zjldw"));
			
			// An xsdwlx of 0 selects the three-unit display, and any other value selects the
			// single-unit display.
			if(saleItem.table.fieldNames.contains("xsdwlx")) {
				int xsdwlxTemp =  saleItem.getInt(saleItem.table.getFieldIndex("xsdwlx"));
				if( xsdwlxTemp == 0) {
					v.useTwoUnits =  false;
				}else {
					v.useTwoUnits = true;
				}
			}
			
			String str ="";
			if(name.isEmpty() == false) {
				if(v.useTwoUnits == false) {
					// The three-unit path passes SL, the conversion ratios ZLHSBL and zjhsbl and
					// the three unit names to formatQuantityThreeUnits.
					str = SalesQueries.formatQuantityThreeUnits(quantity, lcHsbl, mcHsbl, lcdw, zjdw, lsdw);
				}else {
					
					//大 件 小
					BigDecimal dq = saleItem.getDecimal((saleItem.table.getFieldIndex("dsl")), -1);
					BigDecimal zq = saleItem.getDecimal((saleItem.table.getFieldIndex("zsl")), -1) ;
					BigDecimal sq = saleItem.getDecimal((saleItem.table.getFieldIndex("xsl")), -1) ;
			
					// Shows the first nonzero of dsl, zsl and xsl, rounded half-up to two places,
					// with its matching unit. For example, dsl 0 and zsl 3 shows zsl's value
					// followed by zjdw. When dsl and zsl are both zero, xsl is shown even if it is
					// zero.
					if(dq.compareTo(BigDecimal.ZERO) != 0) {
						StringBuilder sb = new StringBuilder();
						sb.append(UiHelper.formatDecimal( dq.setScale(2, RoundingMode.HALF_UP))).append(lcdw);
						str = sb.toString();
					}else {
						if(zq.compareTo(BigDecimal.ZERO) != 0) {
							StringBuilder sb = new StringBuilder();
							sb.append(UiHelper.formatDecimal( zq.setScale(2, RoundingMode.HALF_UP))).append(zjdw);
							str = sb.toString();
						}else {
							StringBuilder sb = new StringBuilder();
							sb.append(UiHelper.formatDecimal( sq.setScale(2, RoundingMode.HALF_UP))).append(lsdw);
							str = sb.toString();
						}
					}
				}
			}else {
				StringBuilder sb = new StringBuilder();
				sb.append(quantity).append("");
				str = sb.toString();
			}

			v.tvQuantity.setText(str);
			
			BigDecimal amount = saleItem.getDecimal((saleItem.table.getFieldIndex("amount")), -1) ;
			// Rounding happens before the sign flip, so 10.005 becomes 10.01, or -10.01 for type
			// 4.
			amount = amount.setScale(2,RoundingMode.HALF_UP);
			
			if( v.type == 4)
				amount = amount.negate();
			
			v.tvAmount.setText(amount.toPlainString());
			
			//商品的成本价
			BigDecimal chengbenjia = saleItem.getDecimal(saleItem.table.getFieldIndex("ywycbj"),-1);
			
				// 价格列
				String strPrice = "";
				String strCbj = "";
				// A hidden product shows raw DJ and ywycbj. When ZLHSBL is 1 and both unit names
				// match, one price per lsdw is shown. Otherwise the lcdw price is DJ times ZLHSBL,
				// so DJ 2.5 with ZLHSBL 12 gives "30.00/lcdw 2.50/lsdw". The cost line uses ywycbj
				// in the same way.
				if (name.isEmpty()) {

					strPrice = "" + buyPrice;
					strCbj = "" + chengbenjia;

				} else if ((lcHsbl == 1) && lcdw.equals(lsdw)) {
					StringBuilder sb = new StringBuilder();
					sb.append(buyPrice.setScale(2, RoundingMode.HALF_UP)).append("/").append(lsdw);
					strPrice = sb.toString();
					
					StringBuilder sb1 = new StringBuilder();
					sb1.append(chengbenjia.setScale(2, RoundingMode.HALF_UP)).append("/").append(lsdw);
					
					strCbj = sb1.toString();
				} else {
					StringBuilder sb1 = new StringBuilder();
					sb1.append(buyPrice.multiply(BigDecimal.valueOf( lcHsbl)).setScale(2, RoundingMode.HALF_UP)).append("/").append(lcdw).append(" ").append(buyPrice.setScale(2, RoundingMode.HALF_UP)).append("/").append(lsdw);
					strPrice = sb1.toString();
					
					StringBuilder chengbensb = new StringBuilder();
					chengbensb.append(chengbenjia.multiply(BigDecimal.valueOf( lcHsbl)).setScale(2, RoundingMode.HALF_UP)).append("/").append(lcdw).append(" ").append(chengbenjia.setScale(2, RoundingMode.HALF_UP)).append("/").append(lsdw);
					strCbj = chengbensb.toString();
				}

				v.tvPrice.setText(strPrice);
				v.tvPriceDetail.setText(strCbj);

			//先显示商超编码
			String cusSupCode = SalesQueries.getProductBm(saleItem.getUuid(saleItem.table.getFieldIndex("CPID")),v.customerId);
			// The label is made visible first because a previous row may have hidden it. A
			// customer code from getProductBm takes precedence, then TM, then ZJTM, each with its
			// trailing comma removed. The label is hidden only when no customer code is found and
			// TM and ZJTM are both empty.
			v.tvBarcode.setVisibility(VISIBLE);
			
			if (!TextUtils.isEmpty(cusSupCode)){
				v.tvBarcode.setText(ValueHelper.concatStrings("商超编码：", cusSupCode));
            }else{
            	String barCode =saleItem.getString(saleItem.table.getFieldIndex("TM"));
            	//去除末尾的逗号
            	barCode = v.trimTrailingComma(barCode);
            	if ( barCode.isEmpty()){
            		barCode = saleItem.getString(saleItem.table.getFieldIndex("ZJTM"));
            		//去除末尾的逗号
            		barCode = v.trimTrailingComma(barCode);
            		
            		if (barCode.isEmpty()){
            			v.tvBarcode.setVisibility(GONE);
            		}else{
            			v.tvBarcode.setText(barCode);
            		}
            		
            	}else{
            		v.tvBarcode.setText(barCode);
            	}
		     }

			//备注
			String remark = saleItem.getString(saleItem.table.getFieldIndex("bz"));


			// Visibility is set both ways so a recycled view drops the previous row's remark.
			if (!remark.isEmpty()){
				v.tvRemark.setVisibility(VISIBLE);
				ValueHelper.setViewConcat("备注：", remark,v.tvRemark);

			}else{
				v.tvRemark.setVisibility(GONE);
			}

		}

		// Applies whether or not saleItem is null, so the checked color always reflects the
		// current position.
		v.setBackgroundColor(checked ? context.getResources().getColor(
				R.color.radioButton_customerMain_color) : Color.TRANSPARENT);

		return v;
	}

	/**
	 * A single "," becomes "". Any longer string that ends with a comma loses that comma:
	 * "12,34," becomes "12,34". An empty string returns "". barCode must
	 * not be null.
	 */
	public final String trimTrailingComma(String barCode) {
		String barCode1;
		if (barCode.length()>0){
            if( barCode.length()==1 && barCode.equals(","))
                barCode1="";
            else if( barCode.endsWith(",") && barCode.length()>1 ) {
                //去除末尾的逗号
                barCode1 = barCode.substring(0, barCode.length() - 1);
            }else{
                barCode1=barCode;
            }
        }else {
            barCode1="";
        }
		return barCode1;
	}

}
