package app.sales.query;

import app.data.ColumnType;
import app.data.Field2;
import app.data.Row;
import app.data.Table;
import app.sales.Bill2;
import app.sales.SalesDetail2;
import app.util2.DateUtils;
import app.util2.DeviceUtils;
import app.util2.GuidHelper;
import app.util2.StringUtils;

import java.math.BigDecimal;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;

public class SaleOrderService {

	/**
	 * 构建终端单据:从表中获取明细数据
	 *
	 * @param billId   单据ID
	 * @param formId   窗体ID
	 * @param salesId  销售人员
	 * @param shopId   商家
	 * @param saleId   销售方
	 * @param shopNo   门店
	 * @param guideId  导购员
	 * @param billNo   单号
	 * @param table    明细表
	 * @param formInt  单据类型
	 * @param imeis    备注文本
	 * @param sn       关联ID
	 * @return 单据
	 */
	public Bill2 buildTerminalOrder(UUID billId, UUID formId, UUID salesId, UUID shopId, UUID saleId, UUID shopNo, UUID guideId, String billNo,
			Table table, int formInt, String imeis, UUID sn) {
		// Sorting by RowId fixes the order of details, which also sets the time offset used for
		// each detail id.
		table.sort(new Field2[] { new Field2("RowId", ColumnType.Int) });

		//形成交易订单
		Bill2 bill = new Bill2();
		bill.id = billId;
		// A null remark text is made empty so the check below never sees null.
		imeis = StringUtils.nullToEmpty(imeis);
		// Only form types 311, 308 and 310 get a type name; any other value leaves it empty.
		String billTypeName = formInt == 311 ? "\u7ec8\u7aef\u9500\u552e\u7533\u8bf7"
				: formInt == 308 ? "\u7ec8\u7aef\u8f66\u8f86\u8981\u8d27"
				: formInt == 310 ? "\u7ec8\u7aef\u8f66\u8f86\u9000\u8d27" : "";

		//形成交易订单行
		List<Row> rows = table.rows;
		// BigDecimal is immutable, so totalCost can start from the same ZERO.
		BigDecimal totalAmount = BigDecimal.ZERO;
		Iterator<Row> iterator = rows.iterator();
		BigDecimal totalCost = totalAmount;
		int index = 0;
		boolean hasSaleType1202 = false;
		boolean hasPromotion = false;
		boolean hasPriceLevel4 = false;
		boolean hasPriceChanged = false;
		while (iterator.hasNext()) {
			Row row = iterator.next();
			SalesDetail2 detail = new SalesDetail2();
			// 行ID按序号错开时间生成,保证顺序
			detail.id = GuidHelper.newGuid(DateUtils.addMillis(DateUtils.nowDate(), index * 10));
			detail.billId = billId;
			detail.productId = row.getGuid(row.columns.indexOf("ProductId"));
			detail.quantity = row.getDecimal(row.columns.indexOf("Quantity"), -1);
			detail.produceDate = row.getDate(row.columns.indexOf("producedate"));
			detail.price = row.getDecimal(row.columns.indexOf("Price"), -1);
			detail.saleType = row.getInt(row.columns.indexOf("SaleType"));
			detail.brandId = row.getGuid(row.columns.indexOf("BrandId"));
			detail.remark = StringUtils.nullToEmpty(row.getString(row.columns.indexOf("bz")));
			detail.priceLevel = row.getInt(row.columns.indexOf("jgjb"));
			detail.systemPrice = row.getDecimal(row.columns.indexOf("xtdj"), -1);
			detail.salesmanCostPrice = row.getDecimal(row.columns.indexOf("ywycbj"), -1);
			detail.bigQuantity = row.getDecimal(row.columns.indexOf("dsl"), -1);
			detail.midQuantity = row.getDecimal(row.columns.indexOf("zsl"), -1);
			detail.smallQuantity = row.getDecimal(row.columns.indexOf("xsl"), -1);
			detail.bigUnit = row.getString(row.columns.indexOf("ddw"));
			detail.midUnit = row.getString(row.columns.indexOf("zdw"));
			detail.smallUnit = row.getString(row.columns.indexOf("xdw"));
			// Scale 2 with rounding mode 4 (ROUND_HALF_UP): price 1.005 × quantity 3 = 3.015
			// becomes 3.02. Each line is rounded before it joins totalAmount, so the total equals
			// the sum of the shown line amounts.
			detail.amount = detail.price.multiply(detail.quantity).setScale(2, 4);
			double quantity = row.getDouble(row.columns.indexOf("Quantity"), -1);
			totalAmount = totalAmount.add(detail.amount);
			// The running cost total is re-rounded to 2 places after each add, unlike totalAmount,
			// so it can differ slightly from rounding the exact sum once.
			totalCost = totalCost.add(detail.quantity.multiply(detail.salesmanCostPrice)).setScale(2, 4);
			bill.details.add(detail);
			// 以下标记只统计数量不为零的行
			if (row.getGuid(row.columns.indexOf("PromotionID")).compareTo(GuidHelper.empty()) != 0 && quantity != 0.0) {
				hasPromotion = true;
			}
			// Reads the column "saleType" while detail.saleType uses "SaleType"; the flag depends
			// on the lookup of this exact name.
			if (row.getInt(row.columns.indexOf("saleType")) == 1202 && quantity != 0.0) {
				hasSaleType1202 = true;
			}
			hasPriceLevel4 = row.getInt(row.columns.indexOf("jgjb")) == 4 && quantity != 0.0 ? true : hasPriceLevel4;
			// Both prices are brought to 8 decimals before comparing, so a scale difference alone
			// (5.0 vs 5.00) does not count as a change.
			if (row.getDecimal(row.columns.indexOf("price"), -1).setScale(8, 4)
					.compareTo(row.getDecimal(row.columns.indexOf("xtdj"), -1).setScale(8, 4)) != 0
					&& quantity != 0.0) {
				hasPriceChanged = true;
			}
			index++;
		}

		bill.formId = formId;
		bill.shopId = shopId;
		bill.salesId = salesId;
		bill.saleId = saleId;
		bill.shopNo = shopNo;
		bill.billType = formInt;
		bill.billDate = DateUtils.nowDate();
		bill.guideId = guideId;
		bill.billNo = billNo;

		bill.billTypeName = billTypeName;
		bill.uploaded = false;
		// The full-width stop is appended only when the text is non-empty.
		bill.remark = imeis.isEmpty() ? "" : String.format("%s\u3002", imeis);
		bill.clientId = DeviceUtils.getClientId();

		bill.statusCode = 2605;

		bill.hasSaleType1202 = hasSaleType1202;
		bill.hasPromotion = hasPromotion;
		bill.hasPriceLevel4 = hasPriceLevel4;
		bill.hasPriceChanged = hasPriceChanged;

		bill.totalAmount = totalAmount;

		bill.sn = sn;
		bill.totalCost = totalCost;

		return bill;
	}

}
