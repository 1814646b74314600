/*
 * Copies each row of a Table into XY_FHJHZX by first deleting any stored row with the same id and
 * then inserting the row's values. The delete is built as SQL text with the id quoted inline,
 * while the insert uses placeholders filled from a String array in column order.
 */
package app.sales.query;

import app.data.Row;
import app.data.Table;
import app.util.bind.ValueHelper;
import app.util2.DateUtils;
import app.util2.DbUtils;
import app.util2.GuidHelper;

import java.math.BigDecimal;
import java.util.Date;
import java.util.UUID;

public final class DeliveryPlanSyncTask implements Runnable {
   /**
    * Source rows; run reads the same fixed set of fields from each one.
    */
   public final Table rows;

   public DeliveryPlanSyncTask(Table data) {
      rows = data;
   }

   @Override
   public void run() {
      String targetTable = "XY_FHJHZX";
      for (Row row : rows.rows) {
         final StringBuilder sql = new StringBuilder();
         // Single quotes in the id are doubled so the value stays inside the quoted literal, e.g.
         // a'b becomes 'a''b'. Deleting first lets the insert below replace an earlier copy of the
         // row instead of adding a second one.
         sql.append("delete from ")
               .append("xy_fhjhzx")
               .append(" where id = '")
               .append(String.valueOf(row.getString(row.table.getFieldIndex("id"))).replace("'", "''"))
               .append("'");
         DbUtils.executeSql(sql.toString());
         GuidHelper.emptyGuid();
         GuidHelper.emptyGuid();
         GuidHelper.emptyGuid();
         GuidHelper.emptyGuid();
         GuidHelper.emptyGuid();

         final BigDecimal kpse = BigDecimal.ZERO;
         DateUtils.now();
         GuidHelper.emptyGuid();

         GuidHelper.emptyGuid();

         final UUID id = row.getUuid(row.table.getFieldIndex("id"));
			final UUID ckcbid = row.getUuid(row.table.getFieldIndex("ckcbid"));
         final String xtbz = row.getString(row.table.getFieldIndex("xtbz"));
         String mobileid = row.getString(row.table.getFieldIndex("mobileid"));
         final Date zxsj = row.getDate(row.table.getFieldIndex("zxsj"));
         final String yhbz = row.getString(row.table.getFieldIndex("yhbz"));
         final BigDecimal fhje = row.getDecimal(row.table.getFieldIndex("fhje"), -1);
         final UUID fhjhid = row.getUuid(row.table.getFieldIndex("fhjhid"));

			final BigDecimal yje = row.getDecimal(row.table.getFieldIndex("yje"), -1);
			final int fhsl = row.getInt(row.table.getFieldIndex("fhsl"));
			final int ysl = row.getInt(row.table.getFieldIndex("ysl"));
			final UUID cpid = row.getUuid(row.table.getFieldIndex("cpid"));
			final int lx = row.getInt(row.table.getFieldIndex("lx"));
			final UUID czr1 = row.getUuid(row.table.getFieldIndex("czrid"));

			final UUID xyid = row.getUuid(row.table.getFieldIndex("xyid"));
			final UUID khid = row.getUuid(row.table.getFieldIndex("khid"));

         // Clears the builder so the insert text does not follow the delete text.
         sql.setLength(0);
         sql.append("insert into ")
               .append(targetTable)
               .append("(id, khid, xyid, fhjhid, ckcbid, lx, cpid, ysl, fhsl, yje, fhje, yhbz, zxsj, czr, czrid, MOBILEID, COMPANYGUID, XTBZ, sfsc)")
               .append(" values(?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, '0')");

			// Values line up one-to-one with the 18 placeholders, and sfsc is fixed to '0' in the
			// SQL itself. Every UUID field must be present because toString is called on each.
			// Decimals use toPlainString, so 1E+3 is sent as 1000 rather than in exponent form.
			final String[] args = new String[]{
					id.toString(),
					khid.toString(),
					xyid.toString(),
					fhjhid.toString(),
					ckcbid.toString(),
					ValueHelper.concatIntString(lx, ""),
					cpid.toString(),
					ValueHelper.concatIntString(ysl, ""),
					ValueHelper.concatIntString(fhsl, ""),
					yje.toPlainString(),
					fhje.toPlainString(),
					yhbz,
					DateUtils.formatDateTime(zxsj),
					"", // czr
					czr1.toString(),
					mobileid,
					GuidHelper.emptyGuid().toString(), // CompanyGuid
					xtbz,
			};
         DbUtils.executeWithArgs(sql.toString(), args);
      }
   }
}
