/*
 * Computes the current salesman's payment total for today. It posts a DES-encrypted JSON query
 * with salesman id, start and end time to api_XSDD_queryXJRB and reads sjkhj from the first row of
 * result table 4. When the response code is not 0, it uses the local SalesQueries.sumTodayPayments
 * instead.
 */
package app.customer.ui;

import com.google.gson.JsonObject;
import app.data.Row;
import app.net.Settings2;
import app.util2.DateUtils;
import app.util2.DesUtils;
import app.sales.query.SalesQueries;
import app.config.UserSession;
import app.util.bind.ValueHelper;

import java.math.BigDecimal;
import java.util.Date;
import java.util.concurrent.Callable;

public class CustomerSalesCallable implements Callable
{
    public CustomerSalesCallable(HomeFragment homeFragment)
    {
    }

    @Override
    public Object call()
    {
        Date today = DateUtils.getToday();
        // End of day is built by appending 23:59:59 to today's formatted date, so the window runs
        // from getToday to the last second of the current date.
        Date endTime = DateUtils.parseDate(DateUtils.formatDate(DateUtils.now()) + " 23:59:59");
        JsonObject jsonBody = new JsonObject();
        jsonBody.addProperty("ywyid", UserSession.salesmanGuid.toString());
        jsonBody.addProperty("kssj", DateUtils.formatDateTime(today));
        jsonBody.addProperty("jssj", DateUtils.formatDateTime(endTime));
        jsonBody.addProperty("queryStr", "");
        jsonBody.addProperty("showHc", Boolean.valueOf(false));
        // The body is sent only in encrypted form, with DesUtils.KEY.
        String postContent = DesUtils.encrypt(jsonBody.toString(), DesUtils.KEY);
        Settings2 dd = ValueHelper.createQuery("api_XSDD_queryXJRB", postContent);

        BigDecimal result;
        if (dd.code == 0)
        {
            Row s = dd.source.getTable(4).getRow(0);
            int index = s.table.getFieldIndex("sjkhj");
            result = s.getDecimal(index, -1);
        } else
        {
            // 接口查询失败时改用本地数据
            result = SalesQueries.sumTodayPayments();
        }
        return result;
    }
}
