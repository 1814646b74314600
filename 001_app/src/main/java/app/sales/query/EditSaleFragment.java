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
      ValueHelper.addJsonProperty(request.zoneId, pl, "KQZBID");
      ValueHelper.addJsonProperty(request.customerId, pl, "KHID");
      ValueHelper.addJsonProperty(request.startTime, pl, "DDSJ");
      ValueHelper.addJsonProperty(request.endTime, pl, "LDSJ");
      ValueHelper.addJsonProperty(request.deviceState, pl, "SBDDS");
      ValueHelper.addJsonProperty(request.routeId, pl, "XLID");
      ValueHelper.addJsonProperty(request.latitude, pl, "Latitude");
      ValueHelper.addJsonProperty(request.longitude, pl, "Longitude");
      ValueHelper.addJsonProperty(request.locationType, pl, "jwdlx");
      pl.addProperty("addr", request.address);
      pl.addProperty("dwfs", request.positionMode);
      ValueHelper.addJsonProperty(request.positionLatitude, pl, "dwjd");
      ValueHelper.addJsonProperty(request.positionLongitude, pl, "dwjl");
      ValueHelper.addJsonProperty(request.attendanceType, pl, "kqlx");
      ValueHelper.addJsonProperty(request.stateTime, pl, "ztsj");
      ValueHelper.addJsonProperty(request.reasonId, pl, "tdyyid");
      pl.addProperty("xcbftx", request.visitNote);
      ValueHelper.addJsonProperty(request.salesmanId, pl, "ywyid");
      pl.addProperty("sftd", Integer.valueOf(request.inRange));
      return ValueHelper.createQuery("api_User_saveYWYKQCB", DesUtils.encrypt(pl.toString(), "<DES_KEY>"));
   }
}
