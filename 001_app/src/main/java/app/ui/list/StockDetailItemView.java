/*
 * Shows one product's stock line: formatted quantities, unit prices per unit level, amounts and a
 * price-type label. bind reuses or creates the row view and binds cheap fields at once. The first
 * time a row is seen, a pool thread computes the formatted quantities and price, writes them back
 * into the Row, and marks it with a "tag" extra. In every case the main-thread handler then fills
 * the remaining views from the Row. The Row therefore works as a cache, so a recycled view bound
 * to an already tagged row skips the background work.
 */
package app.ui.list;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixrilor.fenxiao.R;
import com.ixrilor.fenxiao.application.CurrentApplication;

import app.config.UserSession;
import app.data.Row;
import app.sales.query.SalesQueries;
import app.util.bind.ValueHelper;
import app.util2.GuidHelper;
import app.util2.NumberUtils;
import app.util2.UiHelper;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.HashMap;
import java.util.UUID;

public class StockDetailItemView extends LinearLayout {

	public TextView productNameView;
	public TextView dateView;
	public TextView stockView;
	public TextView soldView;
	public TextView inStockView;
	public TextView outStockView;
	public TextView transferView;
	public TextView transferUnitView;
	public TextView profitView;
	public TextView profitTextView;
	public TextView unitView;
	public TextView totalView;
	public TextView marginView;
	public TextView priceTypeView;

	/**
	 * The row this view last bound. The handler reads it when a message arrives, not when the
	 * message was sent.
	 */
	public Row data = null;
	public int position;
	
	/**
	 * Bound to the main looper so that worker threads can update views only by sending message 0.
	 */
	public Handler handler =  new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			
			if(msg.what == 0) {
				Row data = StockDetailItemView.this.data;
				setStockText(stockView,  data.getString(data.table.getFieldIndex("xskykc")), data.getInt(data.table.getFieldIndex("kykc")));
				setStockText(soldView,   data.getString(data.table.getFieldIndex("xszrkc")), data.getInt(data.table.getFieldIndex("zrkc")));
				setStockText(inStockView,   data.getString(data.table.getFieldIndex("xsrksl")), data.getInt(data.table.getFieldIndex("rksl")));
				setStockText(outStockView,   data.getString(data.table.getFieldIndex("XSCKSL")), data.getInt(data.table.getFieldIndex("cksl")));
				setStockText(transferView,   data.getString(data.table.getFieldIndex("xstzsl")), data.getInt(data.table.getFieldIndex("tzsl")));
				setStockText(transferUnitView,   data.getString(data.table.getFieldIndex("xsycksl")), data.getInt(data.table.getFieldIndex("ycksl")));
				
				// A zero conversion factor is treated as 1 so a missing factor shows the base
				// price rather than zero.
				int stock = data.getInt(data.table.getFieldIndex("ZLHSBL"));
				if(stock == 0) {
					stock = 1;
				}
				
				int single = data.getInt(data.table.getFieldIndex("ZJHSBL"));
				if(single == 0) {
					single = 1;
				}
				
				String bigUnit =  data.getString(data.table.getFieldIndex("ZJJLDWMC"));
				String bigUnitSub = data.getString(data.table.getFieldIndex("ZJLDW"));
				String smallUnit = data.getString(data.table.getFieldIndex("LSJLDWMC"));
				
				StringBuilder uint = new StringBuilder();
				
				BigDecimal amount = data.getDecimal(data.table.getFieldIndex("xsdj"), -1);
				
				// Builds up to three price parts. For example, with xsdj 2.50, ZLHSBL 12 and
				// ZJHSBL 6, the parts are 2.50×12 and 2.50×6, each passed through scaleDouble to
				// two places, and then 2.50 itself, each part followed by "/" and its unit name
				// and separated by two spaces.
				uint.append(NumberUtils.scaleDouble((amount.doubleValue() * stock), 2))
				.append("/")
				.append(bigUnit);
				
				// The middle part appears only when ZJLDW holds a non-empty unit name.
				if(bigUnitSub != null && !"".equals(bigUnitSub)) {
					uint.append("  ")
					.append(NumberUtils.scaleDouble((amount.doubleValue() * single), 2))
					.append("/")
					.append(bigUnitSub);
				}
				
				// The last part is skipped when the big and small unit names are equal, which
				// avoids showing the same unit twice. bigUnit must not be null here.
				if(!bigUnit.equals(smallUnit)) {
						uint.append("  ")
						.append(amount.setScale(2, BigDecimal.ROUND_HALF_UP))
						.append("/")
						.append(smallUnit);
				}
				
				profitView.setText(uint.toString());
				
				StringBuilder profit = new StringBuilder();
				
				// The cost figures follow the same three-part shape and the same two conditions as
				// the price line above.
				String bigPlanBack = ValueHelper.formatScaledPlain(data, data.table.getFieldIndex("YWYCBJD"), -1, 2, 4);
				
				ValueHelper.appendThree(profit, bigPlanBack, "/", bigUnit);
				
				if(bigUnitSub != null && !"".equals(bigUnitSub)) {
					profit.append("  ");
					
					String baseBackRate = ValueHelper.formatScaledPlain(data, data.table.getFieldIndex("YWYCBJZ"), -1, 2, 4);
					
					ValueHelper.appendThree(profit, baseBackRate, "/", bigUnitSub);
				}
				
				if(!bigUnit.equals(smallUnit)) {
					profit.append("  ");
					
					String baseBackAbs = ValueHelper.formatScaledPlain(data, data.table.getFieldIndex("YWYCBJX"), -1, 2, 4);
					
					ValueHelper.appendThree(profit, baseBackAbs, "/", smallUnit);
				}
				
				profitTextView.setText(profit.toString());
				
				ValueHelper.setViewRounded(data.getDecimal(data.table.getFieldIndex("XSJE"), -1), 2, RoundingMode.HALF_UP, totalView);
				marginView.setText(data.getDecimal(data.table.getFieldIndex("YWYCBJE"), 2).toPlainString());
				
				int jgjb = data.getInt(data.table.getFieldIndex("jgjb"));
				String jg = "标准价";
				// 0 and any value not listed keep the default label. Only 2 and 4 choose the other
				// two labels.
				switch (jgjb) {
				case 0:
					break;
				case 2:
					jg = "价格方案";
					break;
				case 4:
					jg = "特价";
					break;
				}
				priceTypeView.setText(jg);
			}
		}
	};
	
	/**
	 * Removes every "|" from value, so "a|b" shows as "ab". When validCondition is 0 the view
	 * shows " - -" instead, whatever the value is.
	 */
	public final void setStockText(TextView textView, String value, int validCondition) {
		value = value.replaceAll("\\|", "");
		String display = "";
		if(validCondition == 0) {
			display = " - -";
		}
		else {
			display = value;
		}
		textView.setText(display);
	}

	public static StockDetailItemView bind(Context context, View view, Row data, boolean isSelected, int position) {
		StockDetailItemView itemView = null;
		if (view == null) {
			itemView = new ProductStockItem2(context, null, R.attr.list_item_upload_data);
			itemView.onFinishInflate();
			// A row created outside any parent gets AbsListView layout params (full width, height
			// wrapping its content) so the hosting list can measure it.
			final AbsListView.LayoutParams params = new AbsListView.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.WRAP_CONTENT);
			itemView.setOrientation(LinearLayout.VERTICAL);
			itemView.setLayoutParams(params);
		} else {
			itemView = (StockDetailItemView) view;
		}

		if (data != null) {
			itemView.data = data;
			itemView.position = position;
			// The position is written to unitView through setTextSum, and the text size is then
			// adjusted to the position's length.
			ValueHelper.setTextSum(itemView.position, 1, itemView.unitView);
			UiHelper.setTextSizeByLength(itemView.unitView, itemView.position);
			
			Row row = itemView.data;
			ValueHelper.setViewFromField(row.table, "CPMC",  row, itemView.productNameView);	
			
			UUID dataCpid = row.getUuid(row.table.getFieldIndex("cpid"));
			UUID dataPpid = row.getUuid(row.table.getFieldIndex("ppid"));
			
			// The date line is shown only when the row's table has an scrq field, and it is hidden
			// again on recycled views otherwise.
			if(row.table.fieldNames.contains("scrq")) {
				itemView.dateView.setVisibility(View.VISIBLE);
				ValueHelper.setViewFromField(row.table, "scrq",  row, itemView.dateView);
			}else {
				itemView.dateView.setVisibility(View.GONE);
			}
			
			// A row that already has the "tag" extra was computed earlier, so only the handler
			// refresh is needed.
			if(row.getExtra("tag") != null) {
				itemView.handler.sendEmptyMessage(0);
			}else {
				// Compute the display values off the main thread, then refresh via the handler
				StockDetailItemView boundView = itemView;
				// itemView is assigned in two branches and so is not effectively final. The copy
				// in boundView is what lets the lambda capture it.
				CurrentApplication.threadPool.execute(()->{
					// The task reads the row bound to the view when it runs, then writes the
					// results into that Row's values array.
					Row obj = boundView.data;
					int kc = obj.getInt(obj.table.getFieldIndex("KYKC"));
					int zt = obj.getInt(obj.table.getFieldIndex("ycksl"));		
					int stock = obj.getInt(obj.table.getFieldIndex("ZLHSBL"));
					int single = obj.getInt(obj.table.getFieldIndex("ZJHSBL"));
					
					String bigUnit = obj.getString(obj.table.getFieldIndex("ZJJLDWMC"));
					String bigUnitSub = obj.getString(obj.table.getFieldIndex("ZJLDW"));
					
					String smallUnit = obj.getString(obj.table.getFieldIndex("LSJLDWMC"));
					
					// 可用库存
					String quantity = SalesQueries.formatQuantity(kc, stock, single, bigUnit, bigUnitSub, smallUnit);
					obj.values[obj.table.getFieldIndex("XSKYKC")] = quantity;
					int zrkc = obj.getInt(obj.table.getFieldIndex("ZRKC"));
					quantity = SalesQueries.formatQuantity(zrkc, stock, single, bigUnit, bigUnitSub, smallUnit);
					obj.values[obj.table.getFieldIndex("XSZRKC")] = quantity;
					// 出库数量
					int cksl = obj.getInt(obj.table.getFieldIndex("CKSL"));
					quantity = SalesQueries.formatQuantity(cksl, stock, single, bigUnit, bigUnitSub, smallUnit);
					obj.values[obj.table.getFieldIndex("XSCKSL")] = quantity;
					// 入库数量
					int rksl = obj.getInt(obj.table.getFieldIndex("RKSL"));
					quantity = SalesQueries.formatQuantity(rksl, stock, single, bigUnit, bigUnitSub, smallUnit);
					obj.values[obj.table.getFieldIndex("XSRKSL")] = quantity;
					int ycksl = obj.getInt(obj.table.getFieldIndex("YCKSL"));
					quantity = SalesQueries.formatQuantity(ycksl, stock, single, bigUnit, bigUnitSub, smallUnit);
					obj.values[obj.table.getFieldIndex("xsycksl")] = quantity;
					// 调整数量
					int tzsl = obj.getInt(obj.table.getFieldIndex("TZSL"));
					quantity = SalesQueries.formatQuantity(tzsl, stock, single, bigUnit, bigUnitSub, smallUnit);
					obj.values[obj.table.getFieldIndex("xstzsl")] = quantity;
					// 剩余库存
					int sykc = obj.getInt(obj.table.getFieldIndex("sykc"));
					quantity = SalesQueries.formatQuantity(sykc, stock, single, bigUnit, bigUnitSub, smallUnit);
					obj.values[obj.table.getFieldIndex("xssykc")] = quantity;
					
					// 单价	
					UUID warehouseId = UserSession.warehouseId;
					UUID cpid = obj.getUuid(obj.table.getFieldIndex("cpid"));      // 产品ID
					UUID ppid = obj.getUuid(obj.table.getFieldIndex("ppid"));
					
					HashMap<String,Object> map = SalesQueries.getPriceInfo(warehouseId, cpid,ppid);
					BigDecimal price = (BigDecimal)map.get("price");
					obj.values[obj.table.getFieldIndex("xsdj")] = price.toPlainString();
					Object _jgjb = map.get("jgjb");
					obj.setValue(obj.table.getFieldIndex("jgjb"), _jgjb);
					
					// 金额
					BigDecimal je = price.multiply(BigDecimal.valueOf(kc + zt ));
					obj.setDecimal("XSJE", je);
					// Set last, so a row counts as cached only after every value above has been
					// written.
					obj.extras.put("tag", "001");
					
					// The views must not be touched from this pool thread, so the refresh goes
					// through the main-thread handler.
					boundView.handler.sendEmptyMessage(0);
				});
	
			}
		}

		if (isSelected) {
			itemView.setBackgroundColor(context.getResources().getColor(R.color.radioButton_customerMain_color));
		} else {
			itemView.setBackgroundColor(0);
		}
		return itemView;
	}

	public StockDetailItemView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		GuidHelper.emptyGuid();
		GuidHelper.emptyGuid();
	}
}
