/*
 * Converts sales records and payment vouchers between Row data, the SalesRecord and ReceivableBill
 * objects, and ContentValues keyed by column name. The read methods pull each field by column name
 * from a Row. The write methods turn UUIDs into strings, decimals into plain strings, dates
 * through DateUtils.formatDateTime and booleans through ConvertUtils.boolToString. readCashEntry
 * pairs with toContentValues and readPaymentVoucher with toPaymentValues, mostly over the same
 * columns.
 */
package app.sales.query;

import android.content.ContentValues;

import app.config.PaymentType;
import app.data.Row;
import app.sales.ReceivableBill;
import app.sales.SalesRecord;
import app.util2.ConvertUtils;
import app.util2.DateUtils;

public class SalesMapper {
   /**
    * Every UUID and decimal field must be non-null, since toString or toPlainString is called on
    * each; the column keys mirror those read by readCashEntry.
    */
   public final ContentValues toContentValues(SalesRecord record) {
      ContentValues values = new ContentValues();
      values.put("id", record.recordId.toString());
      values.put("zbid", record.sourceId.toString());
      // jdfx holds the signed flag as text from boolToString; readCashEntry reads it back with
      // getBoolean.
      values.put("jdfx", ConvertUtils.boolToString(record.signed));
      values.put("kmid", record.customerId.toString());
      values.put("je", record.amount.toPlainString());
      values.put("czrq", DateUtils.formatDateTime(record.createDate));
      values.put("hcdid", record.salesmanId.toString());
      values.put("zy", record.remark);
      values.put("tzje", record.payAmount.toPlainString());
      values.put("syje", record.remainAmount.toPlainString());
      values.put("gxsj", DateUtils.formatDateTime(record.dueDate));
      values.put("YISKYDID", record.warehouseId.toString());
      values.put("yiskid", record.targetId.toString());
      values.put("shrq", DateUtils.formatDateTime(record.endDate));
      // sfsc is written from checked, which readCashEntry always sets to true, so an entry read
      // there and written back here always stores the text for true.
      values.put("sfsc", ConvertUtils.boolToString(record.checked));
      values.put("sfzwysk", ConvertUtils.boolToString(record.locked));
      values.put("cqkdzbid", record.authorId.toString());
      values.put("fhjhid", record.approverId.toString());
      return values;
   }

   /**
    * Builds a ReceivableBill from a payment row; LX is mapped through PaymentType.fromCode, and
    * IsExamine is read by name with getBoolean.
    */
   public ReceivableBill readPaymentVoucher(Row row) {
      ReceivableBill bill = new ReceivableBill();
      bill.recordId = row.getUuid(row.table.getFieldIndex("ID"));
      bill.type = PaymentType.fromCode(row.getInt(row.table.getFieldIndex("LX")));
      bill.brandId = row.getUuid(row.table.getFieldIndex("ppid"));
      bill.setNote(row.getString(row.table.getFieldIndex("bz")));
      bill.operateDate = row.getDate(row.table.getFieldIndex("czrq"));
      bill.operator = row.getString(row.table.getFieldIndex("czr"));
      bill.amount = row.getDecimal(row.table.getFieldIndex("je"), -1);
      bill.discountAmount = row.getDecimal(row.table.getFieldIndex("yhje"), -1);
      bill.ownerCompanyId = row.getUuid(row.table.getFieldIndex("companyGuid"));
      bill.customerId = row.getUuid(row.table.getFieldIndex("wldwid"));
      bill.deptId = row.getUuid(row.table.getFieldIndex("zyid"));
      bill.accountId = row.getUuid(row.table.getFieldIndex("kmid"));
      bill.shippedAmount = row.getDecimal(row.table.getFieldIndex("sjje"), -1);
      bill.payMethod = row.getInt(row.table.getFieldIndex("skfs"));
      bill.receivedAmount = row.getDecimal(row.table.getFieldIndex("skje"), -1);
      bill.fee = row.getDecimal(row.table.getFieldIndex("skfy"), -1);
      // Column names do not match field names here: shr lands in memo, bmid in cashierId and hcdid
      // in departmentId, and toPaymentValues writes them back under the same columns.
      bill.memo = row.getString(row.table.getFieldIndex("shr"));
      bill.updateTime = row.getDate(row.table.getFieldIndex("shrq"));
      bill.cashierId = row.getUuid(row.table.getFieldIndex("bmid"));
      bill.warehouseId = row.getUuid(row.table.getFieldIndex("ckid"));
      bill.salesmanId = row.getUuid(row.table.getFieldIndex("ywyid"));
      bill.verified = row.getBoolean("IsExamine");
      bill.balanceAmount = row.getDecimal(row.table.getFieldIndex("syje"), -1);
      bill.mobileId = row.getString(row.table.getFieldIndex("mobileID"));
      bill.receivable = row.getDecimal(row.table.getFieldIndex("ysk"), -1);
      bill.departmentId = row.getUuid(row.table.getFieldIndex("hcdid"));
      row.getDate(row.table.getFieldIndex("ywrq"));
      bill.docNo = row.getString(row.table.getFieldIndex("djbh"));
      bill.printId = row.getUuid(row.table.getFieldIndex("djfzid"));
      // needsSync is forced to true whatever the row holds, so toPaymentValues writes sfsc from it
      // as true.
      bill.needsSync = true;
      return bill;
   }

   /**
    * Writes a ReceivableBill back as column values; every UUID and decimal field must be non-null
    * because toString or toPlainString is called on it.
    */
   public final ContentValues toPaymentValues(ReceivableBill paymentVoucher) {
      ContentValues cv = new ContentValues();
      cv.put("id", paymentVoucher.recordId.toString());
      cv.put("DJBH", paymentVoucher.docNo);
      cv.put("WLDWID", paymentVoucher.customerId.toString());
      cv.put("PPID", paymentVoucher.brandId.toString());
      cv.put("ZYID", paymentVoucher.deptId.toString());
      cv.put("KMID", paymentVoucher.accountId.toString());
      cv.put("JE", paymentVoucher.amount.toPlainString());
      cv.put("SJJE", paymentVoucher.shippedAmount.toPlainString());
      // payMethod is stored as an integer value, not as text like the other columns.
      cv.put("SKFS", paymentVoucher.payMethod);
      cv.put("SKJE", paymentVoucher.receivedAmount.toPlainString());
      cv.put("SKFY", paymentVoucher.fee.toPlainString());
      cv.put("SHR", paymentVoucher.memo);
      cv.put("SHRQ", DateUtils.formatDateTime(paymentVoucher.updateTime));
      cv.put("BZ", paymentVoucher.note);
      cv.put("CZR", paymentVoucher.operator);
      cv.put("CZRQ", DateUtils.formatDateTime(paymentVoucher.operateDate));
      cv.put("BMID", paymentVoucher.cashierId.toString());
      cv.put("CKID", paymentVoucher.warehouseId.toString());
      cv.put("YWYID", paymentVoucher.salesmanId.toString());
      cv.put("IsExamine", ConvertUtils.boolToString(paymentVoucher.verified));
      cv.put("SYJE", paymentVoucher.balanceAmount.toPlainString());
      cv.put("CompanyGuid", paymentVoucher.ownerCompanyId.toString());
      cv.put("HCDID", paymentVoucher.departmentId.toString());
      cv.put("sfsc", ConvertUtils.boolToString(paymentVoucher.needsSync));
      cv.put("mobileID", paymentVoucher.mobileId);
      cv.put("ysk", paymentVoucher.receivable.toPlainString());
      cv.put("yhje", paymentVoucher.discountAmount.toPlainString());
      // printId comes from the djfzid column in readPaymentVoucher but is written under PRINTID.
      cv.put("PRINTID", paymentVoucher.printId.toString());
      return cv;
   }

   /**
    * Builds a SalesRecord from a cash-entry row; checked is set to true regardless of the row,
    * while locked is read from sfzwysk.
    */
   public SalesRecord readCashEntry(Row row) {
      SalesRecord entry = new SalesRecord();
      entry.recordId = row.getUuid(row.table.getFieldIndex("ID"));
      entry.sourceId = row.getUuid(row.table.getFieldIndex("zbid"));
      entry.signed = row.getBoolean("jdfx");
      entry.customerId = row.getUuid(row.table.getFieldIndex("kmid"));
      entry.amount = row.getDecimal(row.table.getFieldIndex("je"), -1);
      entry.createDate = row.getDate(row.table.getFieldIndex("czrq"));
      entry.salesmanId = row.getUuid(row.table.getFieldIndex("hcdid"));
      entry.remark = row.getString(row.table.getFieldIndex("zy"));
      entry.payAmount = row.getDecimal(row.table.getFieldIndex("tzje"), -1);
      entry.remainAmount = row.getDecimal(row.table.getFieldIndex("syje"), -1);
      entry.dueDate = row.getDate(row.table.getFieldIndex("gxsj"));
      entry.warehouseId = row.getUuid(row.table.getFieldIndex("YISKYDID"));
      entry.targetId = row.getUuid(row.table.getFieldIndex("yiskid"));
      entry.endDate = row.getDate(row.table.getFieldIndex("shrq"));
      entry.checked = true;
      entry.locked = row.getBoolean("sfzwysk");
      entry.authorId = row.getUuid(row.table.getFieldIndex("cqkdzbid"));
      entry.approverId = row.getUuid(row.table.getFieldIndex("fhjhid"));
      return entry;
   }
}
