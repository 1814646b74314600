package app.sales.query;

import android.content.ContentValues;

import app.config.PaymentType;
import app.config.UserSession;
import app.data.Row;
import app.data.ResultSet;
import app.data.Table;
import app.json.JsonUtil;
import app.net.Settings2;
import app.net.tcp.SocketClient;
import app.sales.LocationRecord;
import app.sales.ReceivableBill;
import app.sales.SalesDocument;
import app.sales.SalesRecord;
import app.util.bind.ValueHelper;
import app.util2.ConvertUtils;
import app.util2.DateUtils;
import app.util2.DbUtils;
import app.util2.DesUtils;
import app.util2.GuidHelper;
import app.util2.UiHelper;
import comm.packet.Packet;
import java.util.ArrayList;
import java.util.UUID;

public class SalesQueries
{

	public static String[] columnNames2;

	public static void saveCustomerTemp(UUID khid, String khmc, UUID lb, String spkh, String khbh, UUID xl, UUID qy, String lxr,
										String xxdz, String dh, String latitude, String longitude, double jfxs, String bz, UUID bmid, boolean sfxz, boolean sfscyh, int bfzq2,
										int sklb, boolean sfsc, UUID guid, UUID qykhhf)
	{
		try
		{
			DbUtils.beginTransaction2();

			DbUtils.executeStatement("DELETE FROM XS_KHDATemp WHERE ID = ?", new String[]{khid.toString()});

			ArrayList<String> lsJson = new ArrayList<String>();

			lsJson.add(khid.toString());
			lsJson.add(lb.toString());
			lsJson.add(qy.toString());
			lsJson.add(xl.toString());
			lsJson.add(khbh);
			lsJson.add(UiHelper.sanitizeFileName(khmc));
			lsJson.add(UiHelper.sanitizeFileName(lxr));
			lsJson.add(UiHelper.sanitizeFileName(xxdz));
			lsJson.add(UiHelper.sanitizeFileName(dh));
			lsJson.add(String.valueOf(jfxs));
			lsJson.add(UiHelper.sanitizeFileName(bz));
			lsJson.add(spkh);
			lsJson.add(latitude);
			lsJson.add(longitude);
			lsJson.add(bmid.toString());
			lsJson.add(DateUtils.getNowDateTime());
			lsJson.add(ConvertUtils.boolToString(sfscyh));
			lsJson.add("" + bfzq2);
			lsJson.add(String.valueOf(sklb));
			lsJson.add(UserSession.salesmanGuid.toString());
			lsJson.add(UserSession.sessionKey);
			lsJson.add(UserSession.userId.toString());

			if(sfxz)
			{

				ContentValues cv = new ContentValues();
				lsJson.add(guid.toString());
				cv.put("ID", guid.toString());
				cv.put("XLID", xl.toString());
				cv.put("KHID", khid.toString());
				cv.put("SFZF", "0");
				DbUtils.insert("xs_xldy", cv);

				if(!qy.equals(GuidHelper.emptyGuid()))
				{
					ContentValues cv2 = new ContentValues();
					lsJson.add(qykhhf.toString());
					cv2.put("ID", qykhhf.toString());
					cv2.put("QYID", qy.toString());
					cv2.put("KHID", khid.toString());
					cv2.put("PPID", GuidHelper.emptyGuid().toString());
					cv2.put("SFZF", "0");
					DbUtils.insert("XS_QYKHHF", cv2);
				}
				else
				{
					lsJson.add(GuidHelper.emptyGuid().toString());
				}

				ContentValues cv1 = new ContentValues();
				cv1.put("ID", khid.toString());
				cv1.put("KHLBID", lb.toString());
				cv1.put("KHLXID", bmid.toString());
				cv1.put("QYID", qy.toString());
				cv1.put("XLID", xl.toString());
				cv1.put("KHBH", khbh);
				cv1.put("KHMC", UiHelper.sanitizeFileName(khmc));
				cv1.put("LXR", UiHelper.sanitizeFileName(lxr));
				cv1.put("XXDZ", UiHelper.sanitizeFileName(xxdz));
				cv1.put("DH", UiHelper.sanitizeFileName(dh));
				cv1.put("KHJFXS", String.valueOf(jfxs));
				cv1.put("BZ", UiHelper.sanitizeFileName(bz));
				cv1.put("SPKH", spkh);
				cv1.put("Latitude", latitude);
				cv1.put("Longitude", longitude);
				cv1.put("alilat", latitude);
				cv1.put("alilng", longitude);
				cv1.put("AliLat", latitude);
				cv1.put("AliLng", longitude);
				cv1.put("sfscyh", ConvertUtils.boolToString(sfscyh));
				cv1.put("sklbid", sklb);
				cv1.put("BFZQ", bfzq2);

				DbUtils.insert("XS_KHDA", cv1);

				lsJson.add("1");

			}
			else
			{
				lsJson.add(GuidHelper.emptyGuid().toString());
				lsJson.add(GuidHelper.emptyGuid().toString());
				lsJson.add("0");
			}
			lsJson.add(ConvertUtils.boolToString(sfsc));


			DbUtils.executeWithArgs("insert into XS_KHDATemp(id, KHLBID, QYID, XLID, KHBH, KHMC, LXR, XXDZ, dh, KHJFXS, BZ, SPKH, AliLat, AliLng, KHLXID, zcsj, sfscyh, BFZQ, SKLBID, ywyid, ywyms, xtyhid, xldyid, qykhhfid, zt, sfsc) values(?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)",
					lsJson.toArray(new String[lsJson.size()]));


			DbUtils.commitTransaction();
		}
		catch(RuntimeException ex)
		{
			DbUtils.rollbackTransaction();
			throw new RuntimeException(ex.getMessage());
		}

	}

	public static void uploadDeletedReceipts(boolean showAll)
	{
		StringBuilder sb = new StringBuilder();

		ContentValues cv = new ContentValues();
		cv.put("sfsc", "-1");

		if(DbUtils
				.update("cw_sfkcb", cv,
						"sfsc = ?",
						new String[]{ConvertUtils.boolToString(false)}) <= 0)
			return;

		String table = "select a.KHID KHID,a.KMID KMID,a.DJLX DJLX,a.RQ RQ,a.bz BZ,B.ID ID,"+
				"B.KMID MXKMID,B.PPID PPID,B.KXLB KXLB,B.JE JE,B.YHJE YHJE,B.YISK YISK,B.HCDID HCDID,B.SKJE SKJE,"+
				"B.SKFY SKFY,B.SKSKFS SKSKFS,B.CQKDZBID CQKDZBID,B.SFZWYSK SFZWYSK from cw_sfkzb A INNER JOIN CW_SFKCB B ON A.ID = B.SFKZBID "+
				"WHERE B.SFSC = -1";
		Table tb = DbUtils.query(table).getTable(0);


		SocketClient sc = UiHelper.getServerConfig();

		for(Row dr: tb.rows)
		{
			String text = UiHelper.sanitizeFileName(dr.getString(dr.table.getFieldIndex("bz")));
			dr.values[dr.table.getFieldIndex("bz")] = text;
			Packet pp = sc.sendQuery(3201, "[" + JsonUtil.toJson(dr)
					+ "]");
			if(pp == null)
				continue;
			if(pp.type == 0)
			{

				UUID id = dr.getUuid(dr.table.getFieldIndex("id"));

				ContentValues cv2 = new ContentValues();
				cv2.put("sfsc", ConvertUtils.boolToString(true));

				DbUtils.update("cw_sfkcb", cv2,
						"id = ?", new String[]{id.toString()});
			}
			else
			{
				Settings2 ju = JsonUtil.parse(pp.text);
				if(showAll)

					UiHelper.showToast(ju.name);
				else

					ValueHelper.appendToBuilder(ValueHelper.newBuilder("["),
							ju.name, "]", sb);

			}
		}

		sc.disconnect();

		if(sb.length() > 0)
			throw new RuntimeException(sb.toString());

	}

	public static void uploadCollectionRecords(boolean showAll)
	{
		StringBuilder sb = new StringBuilder();

		Table tb = DbUtils
				.query("SELECT A.ID,A.DJBH,A.LX,A.WLDWID,A.PPID,A.ZYID,A.KMID,A.JE,A.SJJE,A.SKFS,A.SKJE,A.SKFY,A.SHR,A.SHRQ,A.BZ,A.CZR,A.CZRQ,A.BMID,A.CKID,A.YWYID,A.IsExamine,A.SYJE,A.gxsj,A.CompanyGuid,A.sfzf,A.HCDID,A.sfsc,A.mobileID,A.ysk,A.yhje, A.printid FROM CW_CQKDZB A WHERE A.SFSC = 0 ")
				.getTable(0);

		if(tb.getRowCount() <= 0)
			return;

		ResultSet rs = new ResultSet();

		Table t = tb.clone();
		for(Row r : tb.rows)
		{
			rs.clear();
			t.rows.clear();
			t.addRow(t.copyRow(r));

			rs.addTable(t);


			Table t2 = DbUtils
					.queryHelper("SELECT ID,ZBID,JDFX,KMID,JE,CZRQ,HCDID,ZY,TZJE,SYJE,gxsj,CompanyGuid,sfzf,YISKYDID,YISKID,SHRQ,SFSC,SFZWYSK,CQKDZBID,FHJHID FROM CW_CQKDCB WHERE ZBID = ? ",
							new String[]
									{r.getString(r.table.getFieldIndex("id"))})
					.getTable(0);

			rs.addTable(t2);



			int succ = -1;
			try
			{
				ReceivableBill cqkdzb = new ReceivableBill();
				cqkdzb.recordId = r.getUuid(r.table.getFieldIndex("id"));
				cqkdzb.docNo = r.getString(r.table.getFieldIndex("djbh"));
				cqkdzb.type = PaymentType.fromCode(r.getInt(r.table.getFieldIndex("lx")));
				cqkdzb.customerId = r.getUuid(r.table.getFieldIndex("wldwid"));
				cqkdzb.brandId = r.getUuid(r.table.getFieldIndex("ppid"));
				cqkdzb.deptId = r.getUuid(r.table.getFieldIndex("zyid"));
				cqkdzb.accountId = r.getUuid(r.table.getFieldIndex("kmid"));
				cqkdzb.amount = r.getDecimal(r.table.getFieldIndex("je"), -1);
				cqkdzb.shippedAmount = r.getDecimal(r.table.getFieldIndex("sjje"), -1);
				cqkdzb.payMethod = r.getInt(r.table.getFieldIndex("skfs"));
				cqkdzb.receivedAmount = r.getDecimal(r.table.getFieldIndex("skje"), -1);
				cqkdzb.fee = r.getDecimal(r.table.getFieldIndex("skfy"), -1);
				cqkdzb.memo = r.getString(r.table.getFieldIndex("SHR"));
				cqkdzb.updateTime = r.getDate(r.table.getFieldIndex("SHRQ"));
				cqkdzb.setNote(r.getString(r.table.getFieldIndex("bz")));
				cqkdzb.operator = r.getString(r.table.getFieldIndex("czr"));
				cqkdzb.operateDate = r.getDate(r.table.getFieldIndex("czrq"));
				cqkdzb.cashierId = r.getUuid(r.table.getFieldIndex("bmid"));
				cqkdzb.warehouseId = r.getUuid(r.table.getFieldIndex("ckid"));
				cqkdzb.salesmanId = r.getUuid(r.table.getFieldIndex("ywyid"));
				cqkdzb.verified = r.getBoolean("IsExamine");
				cqkdzb.balanceAmount = r.getDecimal(r.table.getFieldIndex("syje"), -1);
				cqkdzb.ownerCompanyId = r.getUuid(r.table.getFieldIndex("CompanyGuid"));
				cqkdzb.departmentId = r.getUuid(r.table.getFieldIndex("hcdid"));
				cqkdzb.mobileId = r.getString(r.table.getFieldIndex("mobileID"));
				cqkdzb.receivable = r.getDecimal(r.table.getFieldIndex("ysk"), -1);
				cqkdzb.discountAmount = r.getDecimal(r.table.getFieldIndex("yhje"), -1);
				cqkdzb.printId = r.getUuid(r.table.getFieldIndex("printid"));

				for(Row dr: t2.rows)
				{
					SalesRecord cqkdcb = new SalesRecord();
					cqkdcb.recordId = dr.getUuid(dr.table.getFieldIndex("ID"));
					cqkdcb.sourceId = dr.getUuid(dr.table.getFieldIndex("ZBID"));
					cqkdcb.customerId = dr.getUuid(dr.table.getFieldIndex("KMID"));
					cqkdcb.amount = dr.getDecimal(dr.table.getFieldIndex("JE"), -1);
					cqkdzb.operateDate = dr.getDate(dr.table.getFieldIndex("CZRQ"));
					cqkdcb.salesmanId = dr.getUuid(dr.table.getFieldIndex("HCDID"));
					cqkdcb.remark = dr.getString(dr.table.getFieldIndex("ZY"));
					cqkdcb.payAmount = dr.getDecimal(dr.table.getFieldIndex("tzje"), -1);
					cqkdcb.remainAmount = dr.getDecimal(dr.table.getFieldIndex("syje"), -1);
					cqkdcb.dueDate = dr.getDate(dr.table.getFieldIndex("gxsj"));
					cqkdcb.voided = dr.getBoolean("sfzf");
					cqkdcb.warehouseId = dr.getUuid(dr.table.getFieldIndex("YISKYDID"));
					cqkdcb.targetId = dr.getUuid(dr.table.getFieldIndex("YISKID"));
					cqkdcb.endDate = dr.getDate(dr.table.getFieldIndex("shrq"));
					cqkdcb.checked = dr.getBoolean("sfsc");
					cqkdcb.locked = dr.getBoolean("sfzwysk");
					cqkdcb.authorId = dr.getUuid(dr.table.getFieldIndex("cqkdzbid"));
					cqkdcb.approverId = dr.getUuid(dr.table.getFieldIndex("fhjhid"));
					cqkdzb.items.add(cqkdcb);
				}

				f.g.b.t jo = new f.g.b.t();
				jo.a("qmtpStr", jo.a((Object) ""));

				f.g.b.n ja = new f.g.b.n();
				ja.a(cqkdzb.toJson());
				jo.a("cqkdzbs", ja);

				String s = jo.toString();
				s = DesUtils.encrypt(s, "CHANGEME");


				ApiRequest cr = new ApiRequest();


					if(cr.post("api_XSDD_saveCWCQKD", s).code == 0)
						succ = 0;
					else
						succ = -1;
			}
			catch(Exception ex)
			{
				succ = -1;
			}

			Packet pp;
			String text = "";

			if(succ == -1)
			{
				SocketClient sc = UiHelper.getServerConfig();
				pp = sc.sendQuery(3202, JsonUtil.toJson(rs));
				if(pp != null)
				{
					if(pp.type == 0)
					{
						succ = 0;
					}
					else
					{

						Settings2 ju = JsonUtil.parse(pp.text);

						text = ju.name;
					}
				}
			}


			if(succ == 0)
			{

				UUID id = r.getUuid(r.table.getFieldIndex("id"));

				ContentValues cv2 = new ContentValues();
				cv2.put("sfsc", ConvertUtils.boolToString(true));

				String[] params = new String[]{id.toString()};
				DbUtils.update("cw_cqkdzb", cv2,
						"id = ?", params);
				DbUtils.update("cw_cqkdcb", cv2,
						"zbid = ? ", params);
			}
			else
			{
				if(showAll)

					UiHelper.showToast(text);
				else

					ValueHelper.appendConcatThree("[", text, "]", sb);

			}
		}

		if(sb.length() > 0)

			throw new RuntimeException(sb.toString());
	}

	public static void uploadOrders(boolean showAll) {

		ContentValues cv = new ContentValues();
		cv.put("SFSC", "-1");

		if (DbUtils.update("XS_DDZB", cv,
				"SFSC = ? AND  YWYID = ?  AND (ZT = 101 or zt = 102) AND SFZF = 0 ",
				new String[]{ConvertUtils.boolToString(false), UserSession.salesmanGuid.toString()}) <= 0)
			return;

		Table tb = DbUtils
				.queryHelper(" SELECT  A.* FROM XS_DDZB A WHERE  SFSC = -1 AND YWYID = ? AND (ZT = 101 or zt = 102) order BY A.RQ asc ",
						new String[]{UserSession.salesmanGuid.toString()})
				.getTable(0);

		try {
			uploadOrderTable(showAll, tb);
			if(!showAll)
				return;
		}
		catch(Exception ex) {
			//出错时继续逐条上传
		}

		SocketClient sc = UiHelper.getServerConfig();

		boolean succ = true;
		for(Row dr : tb.rows) {

			UUID ddzbid = dr.getUuid(dr.table.getFieldIndex("ID"));
			Table tb3 = loadCustomerDetail(dr.getUuid(dr.table.getFieldIndex("KHID")));
			String name = "";
			if(tb3 != null && tb3.getRowCount() > 0) {
				Row drTemp3 = tb3.getRow(0);
				name = drTemp3.getString(drTemp3.table.getFieldIndex("khmc"));
			}

			Table tb2 = OrderLines.getByOrderId(ddzbid);

			for(Row dr2 : tb2.rows) {
				UUID id = dr2.getUuid(dr2.table.getFieldIndex("ID"));

				String text = UiHelper.sanitizeFileName(dr2.getString(dr2.table.getFieldIndex("bz")));
				dr2.values[dr2.table.getFieldIndex("bz")] = text;

				try {
					Packet pp = sc.sendQuery(30902,
							"[" + JsonUtil.toJson(dr2)
									+ "]");

					if(pp == null) {
						succ = false;
						continue;
					}
					else {
						if(pp.type != 0 || pp.text.equals("")) {
							Settings2 ju = JsonUtil.parse(pp.text);
							throw new RuntimeException(ju.name);
						}

						String[] params = new String[]{id.toString()};

						cv = new ContentValues();
						cv.put("SFSC", ConvertUtils.boolToString(true));

						long i = DbUtils.update("XS_DDCB", cv, " ID = ?", params);

						int compare = i < 1 ? -1 : i == 1 ? 0 : 1;
					}
				}
				catch(RuntimeException ex) {
					if(showAll)
						succ = false;
					else
						throw new RuntimeException(ex.toString());
				}
			}

			try {
				if(!succ) {
					DbUtils.executeStatement(
							"SFSC = ? AND  YWYID = ?  AND (ZT = 101 or zt = 102) AND SFZF = 0 ",
							new String[]{ConvertUtils.boolToString(false), ddzbid.toString()});
					continue;
				}


				Packet pp = sc.sendQuery(30901,
						"[" + JsonUtil.toJson(dr)
								+ "]");

				if(pp == null) {
					DbUtils.executeStatement(
							"SFSC = ? AND  YWYID = ?  AND (ZT = 101 or zt = 102) AND SFZF = 0 ",
							new String[]{ddzbid.toString()});
					continue;
				}
				else {
					if(pp.type != 0 || pp.text.equals("")) {
						setDdzbSfsc(ddzbid, 0);

						Settings2 ju = JsonUtil.parse(pp.text);
						if(showAll) {
							UiHelper.showToast(ju.name);
							continue;
						}
						else
							throw new RuntimeException(ju.code + "，" + ju.name);
					}

					setDdzbSfsc(ddzbid, 1);

					UiHelper.showToast(name + "客户订单已上传完成。");
				}
			}
			catch(RuntimeException ex) {
				if(showAll) {
					succ = false;
				}
				else
					throw new RuntimeException(ex.getMessage());
			}
		}

	}

	public static void uploadDocumentContents(boolean silent) throws Exception
	{
		ResultSet rs = DbUtils.query("select * from xs_djnr where sfsc = '0'");

		if(rs.getTableCount() > 0 && rs.getTable(0).getRowCount() > 0)
		{
			for(Row r : rs.getTable(0).rows)
			{
				SalesDocument doc = new SalesDocument();
				doc.restore(r);

				try
				{
					doc.upload();
				}
				catch(Exception ex)
				{
					if(!silent)
						throw ex;
				}
			}
		}
	}

	public static void uploadGpsLocations()
	{
		for(; ; )
		{
			Table tb = getUnuploadedGps(UserSession.salesmanGuid, 20);

			if(tb.getRowCount() <= 0)
				break;

			f.g.b.n ary = new f.g.b.n();

			for(Row dr : tb.rows)
			{
				LocationRecord data = new LocationRecord();
				data.recordId = dr.getUuid(dr.table.getFieldIndex("Id"));
				data.address = dr.getString(dr.table.getFieldIndex("addr"));
				data.aliLatitude = dr.getDecimal(dr.table.getFieldIndex("alilat"), -1);
				data.aliLongitude = dr.getDecimal(dr.table.getFieldIndex("alilng"), -1);
				data.dataEnabled = dr.getBoolean("dataopen");
				data.recordDate = dr.getDate(dr.table.getFieldIndex("date"));
				data.positioningMethod = dr.getString(dr.table.getFieldIndex("dingweifangshi"));
				data.distance = dr.getDecimal(dr.table.getFieldIndex("distance"), -1);
				data.directionEnabled = dr.getBoolean("fxms");
				data.heading = dr.getDecimal(dr.table.getFieldIndex("Heading"), -1);
				data.uploaded = dr.getBoolean("isUpload");
				data.positioningType = dr.getInt(dr.table.getFieldIndex("jwdlx"));
				data.latitude = dr.getDecimal(dr.table.getFieldIndex("latitude"), -1);
				data.longitude = dr.getDecimal(dr.table.getFieldIndex("longitude"), -1);
				data.deviceId = dr.getString(dr.table.getFieldIndex("mobileid"));
				data.radius = dr.getDecimal(dr.table.getFieldIndex("radius"), -1);
				data.salerId = dr.getUuid(dr.table.getFieldIndex("salerid"));
				data.stopped = dr.getBoolean("sftl");
				data.speed = dr.getDecimal(dr.table.getFieldIndex("speed"), -1);
				data.stopDuration = dr.getInt(dr.table.getFieldIndex("tlsj"));
				data.wifiConnected = dr.getBoolean("wificonnect");
				data.wifiEnabled = dr.getBoolean("wifiopen");

				ary.a(data.toJson());
			}

			String s = ary.toString();
			s = DesUtils.encrypt(s, "CHANGEME");

			if(ValueHelper.createQuery("api_User_saveGps", s).code == 0)
			{
				//更新已上传的标记
				for(Row dr : tb.rows)
				{
					markGpsUploaded(dr.getUuid(dr.table.getFieldIndex("id")));
				}
			}
		}
	}

	public static Table getReminders(UUID khid)
	{
		Table tb = new Table();

		tb.addField("title");
		tb.addField("context");
		tb.addField("time");

		Table tb2 = DbUtils
				.queryHelper("select xcbftx, ddsj from xs_ywykqcb where khid = ?  and xcbftx <> '' and ldsj > ddsj and ddsj > ? order by ddsj desc limit 2",
						new String[]{khid.toString(), DateUtils.formatDate(DateUtils.addDays(DateUtils.now(), -90))})
				.getTable(0);

		if(tb2.getRowCount() > 0)
		{
			for(Row dr2 : tb2.rows)
			{
				Row dr = tb.newRow();
				dr.values[dr.table.getFieldIndex("title")] = "拜访提醒";
				dr.values[dr.table.getFieldIndex("context")] = dr2.getString(dr2.table.getFieldIndex("xcbftx"));
				dr.values[dr.table.getFieldIndex("time")] = dr2.getString(dr2.table.getFieldIndex("ddsj"));
				tb.addRow(dr);
			}
		}

		tb2 = DbUtils
				.queryHelper("SELECT txxx, kssj FROM XS_TXXX WHERE KHID=? AND JSSJ>=? limit 1",
						new String[]{khid.toString(), DateUtils.getTodayString()})
				.getTable(0);

		if(tb2.getRowCount() > 0)
		{
			Row dr = tb.newRow();
			dr.values[dr.table.getFieldIndex("title")] = "客户提醒";
			dr.values[dr.table.getFieldIndex("context")] = tb2.getRow(0).getString(tb2.getRow(0).table.getFieldIndex("txxx"));
			dr.values[dr.table.getFieldIndex("time")] = tb2.getRow(0).getString(tb2.getRow(0).table.getFieldIndex("kssj"));
			tb.addRow(dr);
		}

		return tb;
	}


}
