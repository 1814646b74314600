package app.sales.query;

import g.a.f_2;

import java.io.IOException;

public class SalesQueries {
    public static String[] stringArray;
    public static String stringValue;
    public static String[] otherStringArray;
    public static int[] intArray;

    public static app.data.Table loadCategories(java.util.UUID categoryId, java.util.UUID warehouseId, String[] searchTerms) {
        String sql;
        if (categoryId.equals(app.util2.GuidHelper.emptyGuid())) {
            java.util.ArrayList<String> params10 = new java.util.ArrayList<>();
            String format = "";
            if (app.config.UserSession.hasCompanyInfo) {
                format = ",SCRQ ";
            }
            int stockCount = app.util2.DbUtils.queryInt(app.util.bind.ValueHelper.concatStrings("SELECT COUNT(A.ID) COUNT FROM XS_CPDA A INNER JOIN XS_PPCPDY B ON A.ID = B.CPID AND B.SFZF = 0  WHERE A.ID IN ( SELECT CPID FROM XS_KC WHERE CKID = ? GROUP BY CPID " + format, " HAVING SUM(ZRKC + RKSL - CKSL + TZSL - YCKSL) > 0 ) AND A.SPSX = 0 "), new String[]{warehouseId.toString()});

            int todaySalesCount = app.util2.DbUtils.queryInt("SELECT COUNT(DISTINCT A.ID) COUNT FROM XS_CPDA A INNER JOIN XS_CKCB B ON A.ID = B.CPID INNER JOIN XS_CKZB C ON C.ID = B.CKZBID INNER JOIN XS_PPCPDY E ON E.CPID = A.ID AND E.SFZF = 0 WHERE C.CKLXID IN ('304','312') AND C.RQ >= ? AND C.RQ < ? AND B.CKCKID = ? ", new String[]{app.util2.DateUtils.getTodayString(), app.util2.DateUtils.formatDate(app.util2.DateUtils.addDays(app.util2.DateUtils.now(), 1)), warehouseId.toString()});
            int yesterdaySalesCount = app.util2.DbUtils.queryInt("SELECT COUNT(DISTINCT A.ID) COUNT FROM XS_CPDA A INNER JOIN XS_CKCB B ON A.ID = B.CPID INNER JOIN XS_CKZB C ON C.ID = B.CKZBID INNER JOIN XS_PPCPDY E ON E.CPID = A.ID AND E.SFZF = 0 WHERE C.CKLXID IN ('304','312') AND C.RQ >= ? AND C.RQ < ? AND B.CKCKID = ? ", new String[]{app.util2.DateUtils.formatDate(app.util2.DateUtils.addDays(app.util2.DateUtils.now(), -1)), app.util2.DateUtils.getTodayString(), warehouseId.toString()});

            String categorySql = app.util.bind.ValueHelper.newBuilder("SELECT '").append(app.config.AppConfig.uuidKeyNine).append("' ID, '00000000-0000-0000-0000-000000000000' FLBID, '0000' QTBM, '全部库存' CPLBMC, 0 PX, 0 TIP, ").append(stockCount).append(" COUNT UNION ALL ").append("SELECT '").append(app.config.AppConfig.uuidKeyEleven).append("' ID, '00000000-0000-0000-0000-000000000000' FLBID, '0000' QTBM, '加载全部库存' CPLBMC, 2 PX, 0 TIP, -1 COUNT UNION ALL SELECT '").append(app.config.AppConfig.uuidKeyTen).append("' ID, '00000000-0000-0000-0000-000000000000' FLBID, '0000' QTBM, '今日退换货' CPLBMC, 3 PX, 0 TIP, ").append(todaySalesCount).append(" COUNT UNION ALL SELECT '").append(app.config.AppConfig.uuidKeyTwelve).append("' ID, '00000000-0000-0000-0000-000000000000' FLBID, '0000' QTBM, '加载今日退换货' CPLBMC, 4 PX, 0 TIP, -1 COUNT UNION ALL SELECT '").append(app.config.AppConfig.uuidOmicron).append("' ID, '00000000-0000-0000-0000-000000000000' FLBID, '0000' QTBM, '昨日退换货' CPLBMC, 5 PX, 0 TIP, ").append(yesterdaySalesCount).append(" COUNT UNION ALL SELECT '").append(app.config.AppConfig.uuidRho).append("' ID, '00000000-0000-0000-0000-000000000000' FLBID, '0000' QTBM, '加载昨日退换货' CPLBMC, 6 PX, 0 TIP, -1 COUNT UNION ALL SELECT '").append(app.config.AppConfig.uuidEpsilon).append("' ID, '00000000-0000-0000-0000-000000000000' FLBID, '0000' QTBM, '扫码/查询' CPLBMC, 1 PX, 0 TIP, 0 COUNT UNION ALL SELECT '").append(app.config.AppConfig.uuidEta).append("' ID, '00000000-0000-0000-0000-000000000000' FLBID, '0000' QTBM, '历史退货申请' CPLBMC, 7 PX, 0 TIP, '' COUNT UNION ALL ").append("SELECT FLB.ID, FLB.FLBID,'0000'QTBM, FLB.CPLBMC CPLBMC, 8 PX,0 TIP, COUNT(DISTINCT CPDA.ID) COUNT FROM XS_CPLB FLB INNER JOIN XS_CPLB XLB ON XLB.FLBID = FLB.ID INNER JOIN XS_CPDA CPDA ON CPDA.CPLBID = XLB.ID INNER JOIN XS_PPCPDY DY ON DY.CPID = CPDA.ID AND DY.SFZF = 0 \n where not(cpda.dkwlx = 2202 and cpda.sffkwglkc='1')\n").toString();
            if (!app.config.UserSession.isSalesmanMode) {
                categorySql = app.util.bind.ValueHelper.concatStrings(categorySql, " and (CPDA.ID IN (SELECT CPID FROM XS_KC WHERE CKID = ? GROUP BY CPID ");
                if (app.config.UserSession.hasCompanyInfo) {
                    categorySql = app.util.bind.ValueHelper.concatStrings(categorySql, ", SCRQ ");
                }
                categorySql = app.util.bind.ValueHelper.concatStrings(categorySql, " HAVING SUM(ZRKC + RKSL - CKSL + TZSL - YCKSL) > 0 ) or CPDA.SPSX = '1')");
                params10.add(warehouseId.toString());
            }
            sql = app.util.bind.ValueHelper.concatStrings(categorySql, " GROUP BY FLB.ID ORDER BY PX,CPLBMC COLLATE LOCALIZED asc ");
            return app.util2.DbUtils.queryHelper(sql, params10.toArray(new String[0])).getTable(0);
        } else if (categoryId.equals(app.config.AppConfig.uuidEpsilon)) {
            sql = app.util.bind.ValueHelper.newBuilder("SELECT '").append(app.config.AppConfig.uuidEpsilon).append("' ID,'").append(categoryId).append("' FLBID,'0000' QTBM, '查询结果' CPLBMC , 2 PX, 0 tip, 0 COUNT ").toString();
            if (searchTerms != null) {
                int length = searchTerms.length;
                for (int i = 0; i < length; i++) {
                    String searchTerm = searchTerms[i];
                    // double the quotes so the term stays inside its SQL string literal
                    String quotedTerm = searchTerm == null ? null : searchTerm.replace("'", "''");
                    sql = app.util.bind.ValueHelper.appendTwoReturn(app.util.bind.ValueHelper.newBuilderPair(sql, "UNION ALL SELECT '").append(app.config.AppConfig.uuidEpsilon).append("' ID,'").append(categoryId).append("' FLBID,'0000' QTBM, '"), quotedTerm, "' CPLBMC, 3 PX,0 tip, 0 COUNT  ");
                }
            }
            return app.util2.DbUtils.query(sql).getTable(0);
        } else if (categoryId.equals(app.config.AppConfig.uuidKeyNine)) {
            sql = "SELECT A.ID ID, '" + categoryId + "' FLBID , '0000' QTBM, A.CPLBMC, 0 PX, 0 TIP, COUNT(DISTINCT B.ID) COUNT FROM XS_CPLB A INNER JOIN XS_CPDA B ON A.ID = B.CPLBID  INNER JOIN XS_PPCPDY C ON C.CPID = B.ID AND C.SFZF = 0 WHERE B.ID IN (SELECT CPID FROM XS_KC WHERE CKID = ? GROUP BY CPID ";
            if (app.config.UserSession.hasCompanyInfo) {
                sql = app.util.bind.ValueHelper.concatStrings(sql, ", SCRQ ");
            }
            sql = sql + "HAVING SUM(ZRKC + RKSL - CKSL + TZSL - YCKSL) > 0 ) GROUP BY A.ID ORDER BY PX,CPLBMC COLLATE LOCALIZED asc ";
            app.data.ResultSet ds = app.util2.DbUtils.queryHelper(sql, new String[]{warehouseId.toString()});
            app.data.Table resultTable = ds.getTable(0);
            int countIndex = resultTable.getFieldIndex("count");
            fillCategorySummaryRow(resultTable, categoryId, resultTable.sumField("count", -1).intValue(), "全部");
            return resultTable;
        } else if (categoryId.equals(app.config.AppConfig.uuidKeyTen) || categoryId.equals(app.config.AppConfig.uuidOmicron)) {
            java.util.Date now = app.util2.DateUtils.now();
            if (categoryId.equals(app.config.AppConfig.uuidOmicron)) {
                now = app.util2.DateUtils.addDays(now, -1);
            }
            sql = "select A.ID ID, '" + categoryId + "' FLBID , '0000' QTBM, A.CPLBMC, 0 PX, 0 TIP, " + "COUNT(DISTINCT B.ID) COUNT FROM XS_CPLB A INNER JOIN XS_CPDA B ON A.ID = B.CPLBID INNER JOIN XS_CKCB C ON C.CPID = B.ID  INNER JOIN XS_CKZB D ON D.ID = C.CKZBID INNER JOIN XS_PPCPDY E ON E.CPID = B.ID AND E.SFZF = 0 WHERE D.CKLXID IN ('304','312') AND D.RQ >= ? AND D.RQ < ? AND C.CKCKID = ? " + "GROUP BY A.ID  ORDER BY PX,CPLBMC COLLATE LOCALIZED asc ";
            app.data.ResultSet ds = app.util2.DbUtils.queryHelper(sql, new String[]{app.util2.DateUtils.formatDate(now), app.util2.DateUtils.formatDate(app.util2.DateUtils.addDays(now, 1)), warehouseId.toString()});
            app.data.Table resultTable = ds.getTable(0);
            int countIndex = resultTable.getFieldIndex("count");
            fillCategorySummaryRow(resultTable, categoryId, resultTable.sumField("count", -1).intValue(), "全部");
            return resultTable;
        } else if (categoryId.equals(app.config.AppConfig.uuidEta)) {
            String d310Sql = "select substr(a.rq, 1, 10) date, count(distinct b.cpid ) count from xs_ckzb a inner join xs_ckcb b on a.id = b.ckzbid inner join xs_ppcpdy c on c.cpid = b.cpid AND C.SFZF = 0  where CKLXID = '310' and a.ckckid = ? group by date  order by date desc";
            app.data.ResultSet d310Result = app.util2.DbUtils.queryHelper(d310Sql, new String[]{warehouseId.toString()});
            app.data.Table d310Table = d310Result.getTable(0);
            StringBuilder unionBuilder = new StringBuilder();
            for (int i = 0; i < d310Table.rows.size(); i++) {
                app.data.Row row = d310Table.getRow(i);
                unionBuilder.append("SELECT '' ID, '");
                unionBuilder.append(categoryId);
                unionBuilder.append("' FLBID, '0000' QTBM, '");
                app.util.bind.ValueHelper.appendFieldWithSuffix(row.table, "date", row, unionBuilder, "' CPLBMC, 0 px, 0 tip, ");
                unionBuilder.append(row.getInt(row.table.getFieldIndex("count")));
                unionBuilder.append(" count ");
                if (i != d310Table.getRowCount() - 1) {
                    unionBuilder.append(" UNION ALL ");
                }
            }
            if (unionBuilder.length() == 0) {
                unionBuilder.append("SELECT '' ID, '' FLBID, '' QTBM, '无历史数据' CPLBMC, 0 PX, 0 TIP, 0 COUNT ");
            }
            return app.util2.DbUtils.query(unionBuilder.toString()).getTable(0);
        } else {
            String sql2 = "SELECT A.ID ID, '" + categoryId + "' FLBID , '0000' QTBM, A.CPLBMC, 0 PX, 0 TIP, " + "COUNT(DISTINCT B.ID) COUNT FROM XS_CPLB A " + "INNER JOIN XS_CPDA B ON A.ID = B.CPLBID " + "INNER JOIN XS_PPCPDY C ON C.CPID = B.ID AND C.SFZF = 0  WHERE A.FLBID = ? and not(b.dkwlx = 2202 and b.sffkwglkc = '1') ";
            java.util.ArrayList<String> params = new java.util.ArrayList<>();
            params.add(categoryId.toString());
            if (!app.config.UserSession.isSalesmanMode) {
                sql2 = app.util.bind.ValueHelper.concatStrings(sql2, "AND (B.ID IN (SELECT CPID FROM XS_KC WHERE CKID = ? GROUP BY CPID ");
                if (app.config.UserSession.hasCompanyInfo) {
                    sql2 = app.util.bind.ValueHelper.concatStrings(sql2, ", SCRQ ");
                }
                sql2 = app.util.bind.ValueHelper.concatStrings(sql2, " HAVING SUM(ZRKC + RKSL - CKSL + TZSL - YCKSL) > 0 ) or B.spsx = '1')");
                params.add(warehouseId.toString());
            }
            sql2 = app.util.bind.ValueHelper.concatStrings(sql2, "GROUP BY A.ID ORDER BY PX,CPLBMC COLLATE LOCALIZED asc ");
            app.data.ResultSet ds = app.util2.DbUtils.queryHelper(sql2, params.toArray(new String[0]));
            app.data.Table resultTable = ds.getTable(0);
            int countIndex = resultTable.getFieldIndex("count");
            fillCategorySummaryRow(resultTable, categoryId, resultTable.sumField("count", -1).intValue(), "全部");
            return resultTable;
        }
    }

    public static void deductOrderBalance(java.util.UUID orderId, java.math.BigDecimal qty, java.math.BigDecimal amount) throws Exception {
        app.data.ResultSet ds = app.util2.DbUtils.queryHelper("select * from xs_hhddhis where id = ?", new String[]{orderId.toString()});
        app.data.Table table = ds.getTable(0);
        app.data.Row row = table.getRow(0);
        int remainingQty = row.getInt(row.table.getFieldIndex("sysl"));
        java.math.BigDecimal remainingAmount = row.getDecimal(row.table.getFieldIndex("syje"), -1);
        if (remainingQty < qty.intValue()) {
            throw new Exception("订还货剩余量不足！");
        }
        remainingQty -= qty.intValue();
        java.math.BigDecimal newAmount;
        if (remainingQty == 0) {
            newAmount = java.math.BigDecimal.ZERO;
        } else {
            newAmount = remainingAmount.subtract(amount);
        }
        app.util2.DbUtils.executeStatement("update xs_hhddhis set sysl = ? , syje = ? where id = ? ", new String[]{app.util.bind.ValueHelper.concatIntString(remainingQty, ""), String.valueOf(newAmount.doubleValue()), orderId.toString()});
    }

    public static void updatePrepayBalance(java.util.UUID payId, java.math.BigDecimal amount) {
        app.data.ResultSet ds = app.util2.DbUtils.queryHelper("select * from cw_cqkdzbhis where id = ?", new String[]{payId.toString()});
        app.data.Table table = ds.getTable(0);
        if (table == null || table.getRowCount() <= 0) {
            throw new RuntimeException("该预收款批次已经被清除，无法更新批次余额。");
        }
        app.data.Row row = table.getRow(0);
        java.math.BigDecimal remainingBalance = row.getDecimal(row.table.getFieldIndex("syje"), -1);
        app.util2.DbUtils.executeStatement("update cw_cqkdzbhis set syje = ? where id = ? ", new String[]{remainingBalance.subtract(amount).setScale(2, java.math.RoundingMode.HALF_UP).toPlainString(), payId.toString()});
    }

    public static void saveAttachment(java.util.UUID attachmentId, java.util.UUID referenceId, int attachmentType, String filePath, long fileSize, java.util.UUID customerId, java.util.UUID kbrkwckid) {
        try {
            if (app.util2.DbUtils.queryInt("SELECT 1 FROM Attachment WHERE ID = ?", new String[]{attachmentId.toString()}) > 0) {
                if (attachmentType != app.config.BillType.CPZP.code) {
                    android.content.ContentValues values = new android.content.ContentValues();
                    values.put("sfsc", 0);
                    updateAttachment(attachmentId, values);
                }
            } else {
                app.util2.DbUtils.executeWithArgs("insert into Attachment(id, zbid, AttachmentTypeId, FileAddress, FileName, FileExtension, FileSize, OperatorId, OperatorDate, GXSJ, FileDisplaySize, SFXZ, wjlx, KHID)  values(?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, 1, ?, ?)", new String[]{attachmentId.toString(), referenceId.toString(), String.valueOf(attachmentType), filePath.substring(0, filePath.lastIndexOf(java.io.File.separator) + 1), filePath.substring(filePath.lastIndexOf(java.io.File.separator) + 1), filePath.substring(filePath.lastIndexOf(".")), String.valueOf(fileSize), app.config.UserSession.userId.toString(), app.util2.DateUtils.format2(), app.util2.DateUtils.format2(), app.util2.FileUtils.formatFileSize(fileSize), customerId.compareTo(app.util2.GuidHelper.emptyGuid()) != 0 ? customerId.toString() : app.util2.GuidHelper.emptyGuid().toString(), kbrkwckid.toString()});
                try {
                    app.util2.FileUtils.copyToFilesDir(new java.io.File(filePath), attachmentId);
                } catch (IOException e) {
                    writeLog("保存照片副本错误", e.getMessage());
                }
            }
        } catch (Exception e) {
            writeLog("照片保存失败", e.getMessage());
            throw new RuntimeException(e);
        }
    }

    public static void saveGpsTrace(app.location.LocationInfo locationInfo) {
        java.util.UUID salesmanId = app.util2.ConvertUtils.toUuid(app.util2.PrefsUtils.getStringOrEmpty("SalesManId"));
        if (salesmanId.equals(app.util2.GuidHelper.emptyGuid())) {
            salesmanId = app.config.UserSession.salesmanGuid;
        }
        final java.util.UUID salesmanId2 = salesmanId;
        final app.location.LocationInfo info = locationInfo;
        g.a.b.a(new g.a.d_2<Integer>() {
            @Override
            public void a(g.a.c_2<Integer> emitter) {
                app.sales.LocationRecord record = new app.sales.LocationRecord();
                record.recordId = app.util2.GuidHelper.generateGuidNow();
                record.wifiEnabled = info.wifiEnabled;
                record.wifiConnected = info.onWifi;
                record.speed = new java.math.BigDecimal(info.speed + "");
                record.stopped = false;
                record.salerId = salesmanId2;
                record.radius = new java.math.BigDecimal((float) info.accuracy + "");
                record.deviceId = app.util2.DeviceUtils.getDeviceId2();
                record.longitude = new java.math.BigDecimal(info.longitude + "");
                record.latitude = new java.math.BigDecimal(info.latitude);
                record.positioningType = 1;
                record.heading = new java.math.BigDecimal(info.bearing + "");
                record.directionEnabled = false;
                record.distance = new java.math.BigDecimal(info.altitude + "");
                record.positioningMethod = info.locationTypeName;
                record.recordDate = app.util2.DateUtils.now();
                record.dataEnabled = info.mobileDataOn;
                record.aliLongitude = new java.math.BigDecimal(info.longitude + "");
                record.aliLatitude = new java.math.BigDecimal(info.latitude + "");
                record.address = info.resolveAddress();
                record.uploaded = false;
                record.stopDuration = 0;
                f.g.b.n postJson = new f.g.b.n();
                postJson.a(record.toJson());
                String encryptedGps = app.util2.DesUtils.encrypt(postJson.toString(), "CHANGEME");
                try {
                    app.net.ApiRequest apiRequest2 = new app.net.ApiRequest();
                    app.net.Settings2 response = apiRequest2.post("api_User_saveGps", encryptedGps);
                    if (response.code == 0) {
                        record.uploaded = true;
                    } else {
                        writeLog("终端：在线保存轨迹失败！后台返回内容:" + response.name, "");
                    }
                } catch (Exception e) {
                    writeLog("终端：在线保存轨迹失败！", e.getMessage());
                }
                android.content.ContentValues gpsValues = new android.content.ContentValues();
                gpsValues.put("id", record.recordId.toString());
                gpsValues.put("SalerId", record.salerId.toString());
                gpsValues.put("Date", app.util2.DateUtils.formatDateTime(record.recordDate));
                gpsValues.put("AliLat", record.aliLatitude.toPlainString());
                gpsValues.put("AliLng", record.aliLongitude.toPlainString());
                gpsValues.put("speed", record.speed.toPlainString());
                gpsValues.put("Heading", record.heading.toPlainString());
                gpsValues.put("Addr", record.address);
                gpsValues.put("Radius", record.radius.toPlainString());
                gpsValues.put("Distance", record.distance.toPlainString());
                gpsValues.put("DingweiFangShi", record.positioningMethod);
                gpsValues.put("jwdlx", record.positioningType);
                gpsValues.put("IsUpload", app.util2.ConvertUtils.boolToString(record.uploaded));
                gpsValues.put("mobileId", record.deviceId);
                app.util2.CacheCleaner.insert("XS_Gps", gpsValues);
                final Integer dummy = Integer.valueOf(1);
                g.a.l.e.a.b.a<Integer> emitterImpl = (g.a.l.e.a.b.a<Integer>) emitter;
                emitterImpl.a(dummy);
                emitterImpl.c();
            }
        }).b(g.a.n.a.b_3).a(g.a.h.a.a.a()).a(new f_2() {
            @Override
            public void a() {
            }

            @Override
            public void a(g.a.i.b d) {
            }

            @Override
            public void a(Throwable throwable) {
            }

            @Override
            public void b(Object value) {
            }
        });
    }
}
