/*
 * Packs one AttendanceRecord into a JSON object under the server's field names, encrypts the JSON
 * text with DesUtils.KEY and hands it to createQuery for api_User_saveYWYKQCB, returning that
 * call's result.
 */
package app.sales.query;

import app.config.AttendanceRecord;
import app.util.bind.ValueHelper;
import app.util2.DesUtils;

import com.google.gson.JsonObject;
import java.util.concurrent.Callable;

public final class EditSaleFragment implements Callable {
   public final AttendanceRecord request;

   public EditSaleFragment(AttendanceRecord req) {
      request = req;
   }

   @Override
   public Object call() {
      JsonObject pl = new JsonObject();
      ValueHelper.addJsonProperty(request.id, pl, "ID");
      ValueHelper.putUuidParam(request.zoneId, pl, "KQZBID");
      ValueHelper.putUuidParam(request.customerId, pl, "KHID");
      ValueHelper.putDateParam(request.startTime, pl, "DDSJ");
      ValueHelper.putDateParam(request.endTime, pl, "LDSJ");
      ValueHelper.putIntParam(request.deviceState, pl, "SBDDS");
      ValueHelper.putUuidParam(request.routeId, pl, "XLID");
      ValueHelper.addJsonProperty(request.latitude, pl, "Latitude");
      ValueHelper.addJsonProperty(request.longitude, pl, "Longitude");
      ValueHelper.putIntParam(request.locationType, pl, "jwdlx");
      // Gson stores a null string here as a JSON null, so addr, dwfs and xcbftx are always present
      // as keys.
      pl.addProperty("addr", request.address);
      pl.addProperty("dwfs", request.positionMode);
      ValueHelper.putDecimalParam(request.positionLatitude, pl, "dwjd");
      ValueHelper.putDecimalParam(request.positionLongitude, pl, "dwjl");
      ValueHelper.putIntParam(request.attendanceType, pl, "kqlx");
      ValueHelper.putDecimalParam(request.stateTime, pl, "ztsj");
      ValueHelper.putUuidParam(request.reasonId, pl, "tdyyid");
      pl.addProperty("xcbftx", request.visitNote);
      ValueHelper.putUuidParam(request.salesmanId, pl, "ywyid");
      // sftd goes in as a JSON number directly rather than through a ValueHelper put method.
      pl.addProperty("sftd", Integer.valueOf(request.inRange));
      return ValueHelper.createQuery("api_User_saveYWYKQCB", DesUtils.encrypt(pl.toString(), DesUtils.KEY));
   }
}
