/*
 * Reads company data from the xs_gsda table. findById returns a profile holding only the name and
 * the two ali coordinates of the row with the given id, or null when none matches. The two getters
 * parse JSON columns into a StockPolicyParser and a LoginAccount on first use and cache them in
 * fields, so later calls reuse the same object. The login config may also be refreshed and written
 * back to the table.
 */
package app.sales;

import android.database.Cursor;

import app.util.bind.ValueHelper;
import app.util2.ConvertUtils;
import app.util2.DateUtils;
import app.util2.DbUtils;
import app.util2.GuidHelper;

import java.math.BigDecimal;
import java.util.Date;
import java.util.UUID;

public class CompanyProfile {

    public BigDecimal aliLat = BigDecimal.ZERO;
    public BigDecimal aliLng = BigDecimal.ZERO;
    public String companyName = "";
    public StockPolicyParser companyConfig = null;

    public LoginAccount pztConfig = null;

    public CompanyProfile() {
        GuidHelper.emptyGuid();
    }

    public static CompanyProfile findById(UUID companyId) {
        final Cursor cs = DbUtils.rawQuery2("select [id],[gsmc],[sfzgs],[baidulat],[baidulng],[alilat],[alilng],[company_config],[PZT_Config] " +
                "FROM [xs_gsda]" +
                " where id = '" + companyId.toString() + "'");
        CompanyProfile cp = null;
        // The other selected columns, such as sfzgs, the baidu coordinates and the two config
        // columns, are not read here; the getters load the configs instead.
        if(cs.moveToNext()) {
            cp = new CompanyProfile();
            ConvertUtils.toUuid(cs.getString(cs.getColumnIndex("id")));

            cp.companyName = cs.getString(cs.getColumnIndex("gsmc"));

            cp.aliLat = ValueHelper.readCursorDecimal(cs, "alilat");
            cp.aliLng = ValueHelper.readCursorDecimal(cs, "alilng");
        }
        cs.close();
        return cp;
    }

    public StockPolicyParser getCompanyConfig() {
        if (companyConfig == null) {
            final String companyConfigJson = DbUtils.queryString("select Company_Config from xs_gsda ");
            // Null, blank or "{}" text leaves companyConfig null, so the next call queries the
            // table again instead of caching the absence.
            if (companyConfigJson != null && companyConfigJson.trim().length() != 0 && !companyConfigJson.equals("{}")) {
                try {
                    companyConfig = new StockPolicyParser(companyConfigJson);
                } catch (Exception e) {
                    // the config stays unset when it cannot be parsed
                }
            }
        }
        return companyConfig;
    }

    public LoginAccount getPztConfig() {
        if (pztConfig == null) {
            final String pztConfigJson = DbUtils.queryString("select pzt_Config from xs_gsda ");
            try {
                if (pztConfigJson == null || !pztConfigJson.isEmpty()) {
                    pztConfig = new LoginAccount(pztConfigJson);
                    // log in again and store the config once 9 days have passed since its update time
                    Date expiryDate = DateUtils.addDays(pztConfig.updateTime, 9);
                    // The refresh runs when compareDays returns zero or less for the expiry date
                    // against now. The new state is written by an update with no where clause, so
                    // every row of xs_gsda gets the same pzt_config text.
                    final int days = DateUtils.compareDays(expiryDate, DateUtils.now());
                    if (days <= 0) {
                        pztConfig.login();
                        final LoginAccount acc = pztConfig;
                        if (acc == null) {
                            throw new Exception("票证通设置不能为null。");
                        }
                        if (pztConfig != acc) {
                            pztConfig = acc;
                        }
                        DbUtils.executeWithArgs("update xs_gsda set pzt_config = ?  ", new String[]{acc.toString()});
                    }
                } else {
                    pztConfig = new LoginAccount();
                }
            } catch (Exception exp) {
                // Any failure during parsing, login or the write-back leaves a fresh LoginAccount
                // in the cache, so once this block has run the method never returns null.
                pztConfig = new LoginAccount();
            }
        }
        return pztConfig;
    }
}
