package app.sales.query;

import android.content.ContentValues;

import app.config.OrderState;
import app.config.OrderType2;
import app.data.Row;
import app.data.ResultSet;
import app.data.Table;
import app.config.SalesOrder;
import app.sales.Warehouse;
import app.util2.ConvertUtils;
import app.util2.DateUtils;
import app.util2.DbUtils;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;

public class SalesQueries {
    /**
     * Reads the order header from table 0 row 0 and its detail lines from table 1. Details are
     * saved before the header row is inserted into XS_DDZB, and the customer's report count goes
     * up by one after the insert.
     */
    public static void saveOrder(ResultSet dataSet) {
        Row row = dataSet.getTable(0).getRow(0);
        UUID orderId = row.getUuid(row.table.getFieldIndex("id"));
        BigDecimal subtotal = BigDecimal.ZERO;
        for (Row detail : dataSet.getTable(1).rows) {
            // Adds each detail row's ywycbj times sl, rounded to 2 places with rounding mode 4
            // (HALF_UP) before summing, so the total is the sum of rounded line amounts. For
            // example, 1.005 × 3 = 3.015 becomes 3.02.
            subtotal = subtotal.add(detail.getDecimal(detail.table.getFieldIndex("ywycbj"), -1)
                    .multiply(detail.getDecimal(detail.table.getFieldIndex("sl"), -1))
                    .setScale(2, 4));
        }
        boolean ysxddjkc = row.getBoolean("ysxddjkc");
        int ddlx = row.getInt(row.table.getFieldIndex("ddlx"));
        UUID fhckid = row.getUuid(row.table.getFieldIndex("fhckid"));
        UUID khid = row.getUuid(row.table.getFieldIndex("khid"));
        Warehouse warehouse = Warehouse.loadById(fhckid);
        SalesOrder order = new SalesOrder();
        order.recordId = orderId;
        order.gsId = row.getUuid(row.table.getFieldIndex("gsid"));
        order.orderDate = row.getDate(row.table.getFieldIndex("rq"));
        order.salesmanId = row.getUuid(row.table.getFieldIndex("ywyid"));
        order.customerId = row.getUuid(row.table.getFieldIndex("khid"));
        order.operatorId = row.getUuid(row.table.getFieldIndex("czrid"));
        order.operator = row.getString(row.table.getFieldIndex("czr"));
        order.setTotalAmount(row.getDecimal(row.table.getFieldIndex("zje"), -1));
        order.setSubmitted(row.getBoolean("sfsc"));
        order.orderType = OrderType2.fromCode(row.getInt(row.table.getFieldIndex("ddlx")));
        order.orderState = OrderState.fromCode(row.getInt(row.table.getFieldIndex("zt")));
        order.setRemark(row.getString(row.table.getFieldIndex("bz")));
        order.setDeliveryDate(row.getDate(row.table.getFieldIndex("fhrq")));
        order.setDeliveryWarehouseId(row.getUuid(row.table.getFieldIndex("fhckid")));
        order.isReservedStock = row.getBoolean("ysxddjkc");
        order.mobileId = row.getString(row.table.getFieldIndex("mobileid"));
        order.sourceCode = row.getInt(row.table.getFieldIndex("djly"));
        order.setHasPicking(row.getBoolean("sfyzp"));
        order.setExtra(row.getBoolean("sfycx"));
        order.setRecommended(row.getBoolean("sfytj"));
        order.setLocked(row.getBoolean("sfbj"));
        order.setPrintId(row.getUuid(row.table.getFieldIndex("printid")));
        order.setSourceId(row.getUuid(row.table.getFieldIndex("clid")));
        order.setReservedStock(row.getBoolean("sfyxy"));
        boolean sfdhbd = row.getBoolean("sfdhbd");
        // The flag is only assigned when it differs from the row value, so an equal value leaves
        // the field untouched.
        if (order.settledFlag != sfdhbd) {
            order.settledFlag = sfdhbd;
        }
        order.setSubtotal(subtotal);
        List<Row> rows_b = dataSet.getTable(1).rows;
        // The warehouse, reserved-stock flag and order type are taken from the header row as read,
        // not from the order object.
        saveOrderDetails(orderId, ysxddjkc, OrderType2.fromCode(ddlx), warehouse, fhckid, rows_b);
        ContentValues cv = new ContentValues();
        // Each UUID field is written with toString(), so the order needs every one of these ids
        // set before this point.
        cv.put("ID", order.recordId.toString());
        cv.put("GSID", order.gsId.toString());
        cv.put("RQ", DateUtils.formatDateTime(order.orderDate));
        cv.put("YWYID", order.salesmanId.toString());
        cv.put("KHID", order.customerId.toString());
        cv.put("CZRID", order.operatorId.toString());
        cv.put("CZR", order.operator);
        cv.put("ZJE", order.totalAmount.toPlainString());
        cv.put("SFSC", ConvertUtils.boolToString(order.isSubmitted));
        cv.put("DDLX", order.orderType.code);
        cv.put("ZT", order.orderState.code);
        cv.put("bz", order.remark);
        cv.put("fhrq", DateUtils.formatDateTime(order.deliveryDate));
        cv.put("fhckID", order.deliveryWarehouseId.toString());
        cv.put("ysxddjkc", ConvertUtils.boolToString(order.isReservedStock));
        cv.put("mobileid", order.mobileId);
        cv.put("djly", order.sourceCode);
        cv.put("SFYZP", ConvertUtils.boolToString(order.hasPicking));
        cv.put("SFYCX", ConvertUtils.boolToString(order.isExtra));
        cv.put("SFYTJ", ConvertUtils.boolToString(order.isRecommended));
        cv.put("SFBJ", ConvertUtils.boolToString(order.isLocked));
        cv.put("printid", order.printId.toString());
        cv.put("clid", order.sourceId.toString());
        cv.put("ywycbje", order.subtotal.toPlainString());
        // This column is written from reservedChanged, not from the value passed to
        // setReservedStock.
        cv.put("sfyxy", ConvertUtils.boolToString(order.reservedChanged));
        cv.put("sfdhbd", ConvertUtils.boolToString(order.settledFlag));
        DbUtils.insert("XS_DDZB", cv);
        // Runs after the insert, so the flags set above have already been written.
        order.clearChangeFlags();
        updateReportCount(khid, 1);
    }

    /**
     * Returns matching orders in state PH for the given customer and order type. An orderTypeIndex
     * outside 0 to 4 leaves ddlx at 0.
     */
    public static Table findOrder(UUID salesmanID, UUID customerID, int orderTypeIndex, Date orderDate) {
        OrderType2 orderType;
        int ddlx = 0;
        switch(orderTypeIndex) {
            case 0: // PT
                orderType = OrderType2.PTDD;
                break;
            case 1: // CL
                orderType = OrderType2.CLDD;
                break;
            case 2: // HH
                orderType = OrderType2.HHDD;
                break;
            case 3: // ZDHH
                orderType = OrderType2.ZDHHD;
                break;
            case 4: // ZDTH
                orderType = OrderType2.ZDTHDD;
                break;
            default:
                orderType = null;
        }
        if (orderType != null) ddlx = orderType.code;

        // The salesman id is bound twice. Passing the all-zero UUID makes the second test true, so
        // orders from every salesman match.
        String sql = "select id,ywyxm,rq,zje,bz,ddbh,ywyid,ddlx from xs_ddzb a  where (ywyid = ? or ? = '00000000-0000-0000-0000-000000000000') and khid = ? and ddlx = ? and zt = ? ";
        ArrayList<String> params = new ArrayList<>();
        params.add(salesmanID.toString());
        params.add(salesmanID.toString());
        params.add(customerID.toString());
        params.add(ddlx + "");
        params.add(OrderState.PH.code + "");
        String s = "select id,ywyxm,rq,zje,bz,ddbh,ywyid,ddlx from xs_ddzb a  where (ywyid = ? or ? = '00000000-0000-0000-0000-000000000000') and khid = ? and ddlx = ? and zt = ? ";

        // 1900-01-01 means no date filter
        if ((orderDate.compareTo(DateUtils.parseDate("1900-01-01"))) != 0) {
            // Extends the base query s, which has the same text as sql, with a half-open range
            // covering the whole day, from orderDate up to but not including the next day.
            sql = s + "and rq >= ? and rq < ? ";
            params.add(DateUtils.formatDate(orderDate));
            params.add(DateUtils.formatDate(DateUtils.addDays(orderDate, 1)));
        }

        ResultSet ds = DbUtils.queryHelper(sql, params.toArray(new String[0]));
        return ds.getTable(0);
    }

}
