package app.sales.query;

import app.config.AttendanceRecord;
import app.util.bind.ValueHelper;
import app.util2.DesUtils;

import f.g.b.t;

import java.util.concurrent.Callable;

public final class EditSaleFragment implements Callable {
   public final AttendanceRecord request;

   public EditSaleFragment(AttendanceRecord req) {
      request = req;
   }

   @Override
   public Object call() {
      t pl = new t();
      ValueHelper.addJsonProperty(request.id, pl, "ID");
      ValueHelper.addJsonProperty(request.kqzbid, pl, "KQZBID");
      ValueHelper.addJsonProperty(request.khid, pl, "KHID");
      ValueHelper.addJsonProperty(request.ddsj, pl, "DDSJ");
      ValueHelper.addJsonProperty(request.ldsj, pl, "LDSJ");
      ValueHelper.addJsonProperty(request.sbdds, pl, "SBDDS");
      ValueHelper.addJsonProperty(request.xlid, pl, "XLID");
      ValueHelper.addJsonProperty(request.latitude, pl, "Latitude");
      ValueHelper.addJsonProperty(request.longitude, pl, "Longitude");
      ValueHelper.addJsonProperty(request.jwdlx, pl, "jwdlx");
      pl.a("addr", pl.a((Object) request.addr));
      pl.a("dwfs", pl.a((Object) request.dwfs));
      ValueHelper.addJsonProperty(request.dwjd, pl, "dwjd");
      ValueHelper.addJsonProperty(request.dwjl, pl, "dwjl");
      ValueHelper.addJsonProperty(request.kqlx, pl, "kqlx");
      ValueHelper.addJsonProperty(request.ztsj, pl, "ztsj");
      ValueHelper.addJsonProperty(request.tdyyid, pl, "tdyyid");
      pl.a("xcbftx", pl.a((Object) request.xcbftx));
      ValueHelper.addJsonProperty(request.ywyid, pl, "ywyid");
      pl.a("sftd", pl.a(Integer.valueOf(request.sftd)));
      return ValueHelper.createQuery("api_User_saveYWYKQCB", DesUtils.encrypt(pl.toString(), "<DES_KEY>"));
   }
}
