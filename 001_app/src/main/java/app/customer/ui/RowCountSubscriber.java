/*
 * Emits a single row count for a date range. It builds JSON with the salesman id, the empty GUID
 * as customer, the formatted start and end dates and an empty query string. The JSON is encrypted
 * with the DES key and sent to the count API. On result code 0 the remark is parsed as the count;
 * otherwise the count is taken from local visits, and the count is emitted before completing.
 */
package app.customer.ui;

import com.google.gson.JsonObject;

import app.net.Settings2;
import app.util2.GuidHelper;
import app.util2.DateUtils;
import app.util2.DesUtils;
import app.util2.ConvertUtils;
import app.sales.query.SalesQueries;
import app.config.UserSession;
import app.util.bind.ValueHelper;

import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;

import java.util.Date;

public class RowCountSubscriber implements ObservableOnSubscribe<Integer> {

    public final Date startDate;
    public final Date endDate;

    @Override
    public void subscribe(ObservableEmitter<Integer> emitter) {
        final String key = "";
        JsonObject json = new JsonObject();
        json.addProperty("ywyid", UserSession.salesmanGuid.toString());
        json.addProperty("khid", GuidHelper.emptyGuid().toString());
        json.addProperty("ksrq", DateUtils.formatDate(this.startDate));
        json.addProperty("jsrq", DateUtils.formatDate(this.endDate));
        json.addProperty("queryStr", key);

        String jsonText = json.toString();
        // The server gets only the encrypted text.
        String encrypted = DesUtils.encrypt(jsonText, DesUtils.KEY);
        Settings2 settings2 = ValueHelper.createQuery("api_XSDD_countKhpdRows", encrypted);
        Integer num = null;
        // Code 0 means success, and the count travels in remark as text that ConvertUtils turns
        // into an int.
        if (settings2.code == 0){
            num = ConvertUtils.toInt(settings2.remark);
        } else {
            // 接口失败时按本地数据统计
            int localCount = SalesQueries.countVisitsInRange(UserSession.salesmanGuid, DateUtils.getToday(), DateUtils.addDays(DateUtils.getToday(), 1));
            num = localCount;
        }
        ObservableEmitter createEmitter = emitter;
        createEmitter.onNext(num);
        createEmitter.onComplete();
    }

    /**
     * Only the two dates are kept; the fragment argument is not stored.
     */
    public RowCountSubscriber(HomeFragment fragment, Date startDate, Date endDate) {
        this.startDate = startDate;
        this.endDate = endDate;
    }

}
