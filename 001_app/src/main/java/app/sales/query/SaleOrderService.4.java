package app.sales.query;

import android.database.Cursor;

import app.util2.DbUtils;
import app.config.UserSession;
import app.util.bind.ValueHelper;
import app.util2.ConvertUtils;
import app.util2.DateUtils;
import app.util2.DesUtils;
import app.util2.GuidHelper;
import app.data.Field;
import app.data.Row;
import app.net.Settings2;
import app.sales.Bill2;
import app.sales.ReceivableBill;
import app.sales.SalesBillDraft;
import app.sales.SalesDetail2;
import app.sales.SalesRecord;
import app.sales.Settlement2;
import app.sales.SettlementRecord;
import app.config.ProductInfo;
import f.g.b.JsonArray;
import f.g.b.JsonObject;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class SaleOrderService {

    /**
     * 整合接口保存销售订单
     * @param bill 客户结算单
     * @return 返回接口响应
     */
    public Settings2 saveSaleOrder(SalesBillDraft bill) {
        // 拼接Json串参数，单据信息
        JsonObject jsonObject = new JsonObject();
        jsonObject.add("qmzp", jsonObject.createJsonElement(bill.qmzp));

        ValueHelper.putBoolParam(bill.sftbpzt, jsonObject, "sftbpzt");

        ValueHelper.putUuidParam(bill.yhid, jsonObject, "yhid");

        if (bill.receivableBills != null && bill.receivableBills.size() > 0) {
            JsonArray jsonArray = new JsonArray();

            for (ReceivableBill qkBill : bill.receivableBills) {
                JsonObject jsonArx = new JsonObject();
                // 应收主表id
                ValueHelper.putUuidParam(qkBill.id, jsonArx, "id");

                jsonArx.add("lx", jsonArx.createJsonElement(String.valueOf(qkBill.type.value)));
                ValueHelper.putUuidParam(qkBill.partnerId, jsonArx, "wldwid");
                ValueHelper.putUuidParam(qkBill.brandId, jsonArx, "ppid");
                ValueHelper.putDecimalParam(qkBill.amount, jsonArx, "je");
                ValueHelper.putDecimalParam(qkBill.paidAmount, jsonArx, "ssje");
                ValueHelper.putDecimalParam(qkBill.remainingAmount, jsonArx, "syje");
                ValueHelper.putDecimalParam(qkBill.collectionFee, jsonArx, "skfy");
                ValueHelper.putIntParam(qkBill.paymentMethod, jsonArx, "skfs");
                ValueHelper.putDecimalParam(qkBill.collectedAmount, jsonArx, "skje");
                ValueHelper.putDecimalParam(qkBill.discountAmount, jsonArx, "yhje");
                jsonArx.add("bz", jsonArx.createJsonElement(qkBill.remark));
                jsonArx.add("czr", jsonArx.createJsonElement(qkBill.operator));
                ValueHelper.putDateParam(qkBill.operateDate, jsonArx, "czrq");
                ValueHelper.putUuidParam(qkBill.salesmanId, jsonArx, "ywyid");
                ValueHelper.putUuidParam(qkBill.checkBillId, jsonArx, "hcdid");
                jsonArx.add("mobileid", jsonArx.createJsonElement(qkBill.mobileId));
                ValueHelper.putUuidParam(qkBill.warehouseId, jsonArx, "ckid");
                ValueHelper.putUuidParam(qkBill.billGroupId, jsonArx, "djfzid");
                ValueHelper.putUuidParam(qkBill.subjectId, jsonArx, "kmid");
                jsonArx.add("ysk", jsonArx.createJsonElement(qkBill.receivableAmount.toPlainString()));

                // 赊欠单子表
                JsonArray cqJsonArray = new JsonArray();

                for (SalesRecord cqDetailBill : qkBill.getDetails()) {
                    JsonObject cqJson = new JsonObject();
                    ValueHelper.putUuidParam(cqDetailBill.id, cqJson, "id");
                    ValueHelper.putUuidParam(cqDetailBill.masterId, cqJson, "zbid");
                    cqJson.add("je", cqJson.createJsonElement(cqDetailBill.amount));
                    ValueHelper.putDateParam(cqDetailBill.operateDate, cqJson, "czrq");
                    ValueHelper.putUuidParam(cqDetailBill.checkBillId, cqJson, "hcdid");
                    cqJson.add("syje", cqJson.createJsonElement(cqDetailBill.remainingAmount));
                    ValueHelper.putUuidParam(cqDetailBill.subjectId, cqJson, "kmid");
                    ValueHelper.putUuidParam(cqDetailBill.shippingPlanId, cqJson, "fhjhid");
                    ValueHelper.putBoolParam(cqDetailBill.asReceivable, cqJson, "sfzwysk");
                    ValueHelper.putUuidParam(cqDetailBill.brandId, cqJson, "brandid");
                    cqJson.add("cqkdzbid", cqJson.createJsonElement(cqDetailBill.creditBillId.toString()));
                    cqJsonArray.add(cqJson);
                }
                jsonArx.add("cqkdcbs", cqJsonArray);
                jsonArray.add(jsonArx);
            }
            jsonObject.add("cqkdzbs", jsonArray);
        }

        if (bill.cxxsBills != null && bill.cxxsBills.size() > 0) {
            JsonArray jsonArray = new JsonArray();

            for (Bill2 cxxsDetailBill : bill.cxxsBills) {
                jsonArray.add(cxxsDetailBill.toJson());
            }

            jsonObject.add("cxxs", jsonArray);
        }

        if (bill.clxsBills != null && bill.clxsBills.size() > 0) {
            JsonArray jsonArray = new JsonArray();

            for (Bill2 clxsDetailBill : bill.clxsBills) {
                jsonArray.add(clxsDetailBill.toJson());
            }

            jsonObject.add("clxs", jsonArray);
        }

        if (bill.hdhxsBills != null && bill.hdhxsBills.size() > 0) {
            JsonArray jsonArray = new JsonArray();

            for (Bill2 hdhxsDetailBill : bill.hdhxsBills) {
                jsonArray.add(hdhxsDetailBill.toJson());
            }

            jsonObject.add("hdhxs", jsonArray);
        }

        // 换货明细
        if (bill.hhxsBills != null && bill.hhxsBills.size() > 0) {
            JsonArray jsonAraay = new JsonArray();

            for (Bill2 hhxsDetailBill : bill.hhxsBills) {
                jsonAraay.add(hhxsDetailBill.toJson());
            }

            jsonObject.add("hhxs", jsonAraay);
        }

        // 退货明细
        if (bill.thxsBills != null && bill.thxsBills.size() > 0) {
            JsonArray jsonArray = new JsonArray();

            for (Bill2 thxsDetailBill : bill.thxsBills) {
                jsonArray.add(thxsDetailBill.toJson());
            }

            jsonObject.add("thxs", jsonArray);
        }

        // Des加密
        String reqJsonData = DesUtils.encrypt(jsonObject.toString(), "CHANGEME");

        ApiRequest apiRequest = new ApiRequest();
        return apiRequest.postRequest("save_sale_order", reqJsonData);
    }

    /**
     * 逐张处理结算单中的单据明细
     * @param pSalesDetailBill 客户结算单
     * @return 处理结果
     */
    public Settings2 returnItems(SalesBillDraft pSalesDetailBill) {
        Settings2 ret = new Settings2();
        try {
            List<Bill2> rkDetailBillList = pSalesDetailBill.clyhsqBills;
            for (int i = 0; i < rkDetailBillList.size(); i++) {
                Bill2 detailBill = rkDetailBillList.get(i);
                checkAndDeductStock(detailBill);
            }

            ret.code = 0;
        } catch (Exception e) {
            ret.code = -1;
            ret.message = e.getMessage();
        }

        return ret;
    }


    /**
     * 保存优惠申请单
     * @param pBills 客户结算单
     * @return 返回接口响应
     */
    public Settings2 saveClyhsqOrder(SalesBillDraft pBills) {
        // List 转JsonArray 单据明细
        JsonArray jsonArray = new JsonArray();
        List<Bill2> cxxsDetailBillList = pBills.clyhsqBills;
        for (int i = 0; i < cxxsDetailBillList.size(); i++) {
            Bill2 detailBill = cxxsDetailBillList.get(i);
            jsonArray.add(detailBill.toJson());
        }

        // 拼接Json串参数
        // (客户结算单信息)
        JsonObject jsonObject = new JsonObject();
        jsonObject.add("printId", jsonObject.createJsonElement(pBills.printId.toString()));
        jsonObject.add("clyhsqs", jsonArray);

        // Des加密
        String reqJsonData = DesUtils.encrypt(jsonObject.toString(), "CHANGEME");

        ApiRequest apiRequest = new ApiRequest();
        return apiRequest.postRequest("save_clyhsq_order", reqJsonData);
    }

    /**
     * 保存单据并同步处理库存
     * @param bill 客户结算单
     */
    public Settings2 saveWithStockUpdate(SalesBillDraft bill) {
        try {
            UUID rkckid = GuidHelper.emptyGuid();

            // 开启库存事务处理
            DbUtils.beginTransaction2();

            if (bill.receivableBills != null && bill.receivableBills.size() > 0) {
                for (ReceivableBill qkBill : bill.receivableBills) {
                    if (rkckid.equals(GuidHelper.emptyGuid())) {
                        rkckid = qkBill.partnerId;
                    }

                    qkBill.loadDetails();

                    StateStore.returnStockForced(qkBill.stockOrderId, 0, qkBill.amount, false);
                }
            }

            // 已处理的单据数量
            int cxbgs = 0;

            if (bill.cxxsBills != null && bill.cxxsBills.size() > 0) {
                for (Bill2 cxb : bill.cxxsBills) {
                    if (rkckid.equals(GuidHelper.emptyGuid())) {
                        rkckid = cxb.customerId;
                    }

                    deductStock2(cxb);
                    cxbgs += 1;
                }
            }

            if (bill.clxsBills != null && bill.clxsBills.size() > 0) {
                for (Bill2 clb : bill.clxsBills) {
                    if (rkckid.equals(GuidHelper.emptyGuid())) {
                        rkckid = clb.customerId;
                    }

                    deductStock2(clb);
                    cxbgs += 1;
                }
            }

            if (bill.hdhxsBills != null && bill.hdhxsBills.size() > 0) {
                for (Bill2 hb : bill.hdhxsBills) {
                    deductStock2(hb);
                    cxbgs += 1;
                }
            }

            if (bill.hhxsBills != null && bill.hhxsBills.size() > 0) {
                for (Bill2 hb : bill.hhxsBills) {
                    if (rkckid.equals(GuidHelper.emptyGuid())) {
                        rkckid = hb.customerId;
                    }

                    deductStock(hb);
                    cxbgs += 1;
                }
            }

            if (bill.thxsBills != null && bill.thxsBills.size() > 0) {
                for (Bill2 ttb : bill.thxsBills) {
                    if (rkckid.equals(GuidHelper.emptyGuid())) {
                        rkckid = ttb.customerId;
                    }

                    deductStock2(ttb);
                    cxbgs += 1;
                }
            }

            // 更新打印数量
            StateStore.updateReportCount(rkckid, cxbgs);

            // 提交库存事务
            DbUtils.commitTransaction();

            // 保存成功
            Settings2 ret = new Settings2();
            ret.code = 0;
            ret.message = "保存成功。";

            return ret;
        } catch (Exception e) {
            // 事务回滚
            DbUtils.rollbackTransaction();

            throw e;
        }
    }

    /**
     * 从数据行读取出库单
     * @param row 数据行
     * @return 出库单
     */
    public final Bill2 parseStockOrder(Row row) {
        Bill2 bill2 = new Bill2();

        bill2.id = row.getUuid(row.table.getFieldIndex("id")); // ID
        bill2.companyId = row.getUuid(row.table.getFieldIndex("GSID")); // 公司ID
        bill2.billNo = row.getString(row.table.getFieldIndex("ckdh")); // 出库单号
        bill2.inWarehouseId = row.getUuid(row.table.getFieldIndex("RKCKID")); // 入库仓库ID
        bill2.warehouseId = row.getUuid(row.table.getFieldIndex("ckckid")); // 出库仓库ID
        bill2.customerId = row.getUuid(row.table.getFieldIndex("khid")); // 客户ID
        bill2.salesmanId = row.getUuid(row.table.getFieldIndex("ywyid")); // 业务员ID
        bill2.outTypeId = row.getInt(row.table.getFieldIndex("cklxid")); // 出库类型ID
        bill2.outTypeName = row.getString(row.table.getFieldIndex("cklxmc")); // 出库类型名称
        bill2.date = row.getDate(row.table.getFieldIndex("rq")); // 日期
        bill2.operatorId = row.getUuid(row.table.getFieldIndex("CZRID")); // 操作人ID
        bill2.operator = row.getString(row.table.getFieldIndex("czr")); // 操作人
        bill2.orderId = row.getUuid(row.table.getFieldIndex("ddzbid")); // 对应订单
        bill2.printId = row.getUuid(row.table.getFieldIndex("PRINTID")); // 打印ID

        bill2.settleCustomerId = row.getUuid(row.table.getFieldIndex("JSKHID")); // 结算客户ID

        // 业务费用
        bill2.salesmanCostAmount = row.getDecimal(row.table.getFieldIndex("ywycbje"), -1);

        // 备注
        bill2.remark = row.getString(row.table.getFieldIndex("bz"));
        bill2.mobileId = row.getString(row.table.getFieldIndex("mobileid")); // 移动单号
        // 配送业务员
        bill2.deliverySalesmanId = row.getUuid(row.table.getFieldIndex("PSYWYID"));
        bill2.billType = row.getInt(row.table.getFieldIndex("djlx")); // 单据类型

        bill2.dispatchSalesmanId = row.getUuid(row.table.getFieldIndex("PSYWYID")); // 配送业务员ID
        bill2.billSource = row.getInt(row.table.getFieldIndex("djly")); // 单据来源

        // 是否已赠品
        bill2.hasGift = row.getBoolean("sfyzp");
        // 是否已促销
        bill2.hasPromotion = row.getBoolean("sfycx");
        // 是否已特价
        bill2.hasSpecialPrice = row.getBoolean("sfytj");
        // 是否已变价
        bill2.priceChanged = row.getBoolean("sfbj");

        bill2.totalAmount = row.getDecimal(row.table.getFieldIndex("hjje"), -1); // 合计金额
        bill2.customerBalance = row.getDecimal(row.table.getFieldIndex("khye"), -1); // 客户余额
        bill2.paidAmount = row.getDecimal(row.table.getFieldIndex("sjk"), -1); // 实交款
        bill2.receivableAmount = row.getDecimal(row.table.getFieldIndex("ysk"), -1); // 应收款
        bill2.grossProfit = row.getDecimal(row.table.getFieldIndex("ml"), -1); // 毛利
        bill2.customerPointsRate = row.getDecimal(row.table.getFieldIndex("khjfxs"), -1); // 客户积分
        bill2.checkBillId = row.getUuid(row.table.getFieldIndex("HCDID")); // 核查单
        if (!bill2.checkBillId.equals(GuidHelper.emptyGuid())) {
            bill2.checked = true;
        }

        bill2.paidPaymentMethod = row.getInt(row.table.getFieldIndex("SKSKFS")); // 实交款收款方式
        bill2.paymentMethod = row.getInt(row.table.getFieldIndex("skfs")); // 收款方式

        // 积分
        bill2.points = row.getDecimal(row.table.getFieldIndex("JF"), -1);
        // 收款金额
        bill2.collectedAmount = row.getDecimal(row.table.getFieldIndex("skje"), -1);
        // 收款费用
        bill2.collectionFee = row.getDecimal(row.table.getFieldIndex("skfy"), -1);

        bill2.shortUrlKey = row.getString(row.table.getFieldIndex("ShortUrlKey"));

        bill2.billNo = row.getString(row.table.getFieldIndex("ckdh"));

        bill2.loaded = true;

        return bill2;
    }

    /**
     * 从数据行读取结算单收款信息
     * @param row 数据行
     * @return 收款信息
     */
    public final SettlementRecord parsePayment(Row row) {
        SettlementRecord payMent = new SettlementRecord();
        payMent.id = row.getUuid(row.table.getFieldIndex("id")); // 主键
        payMent.outBillId = row.getUuid(row.table.getFieldIndex("ckzbid")); // 出库主表ID
        payMent.brandId = row.getUuid(row.table.getFieldIndex("ppid")); // 品牌ID
        payMent.totalAmount = row.getDecimal(row.table.getFieldIndex("TOTALAMOUNT"), -1); // 总金额
        payMent.payment = row.getDecimal(row.table.getFieldIndex("PayMent"), -1); // 已付款
        payMent.receivables = row.getDecimal(row.table.getFieldIndex("Receivables"), -1); // 应收款
        payMent.useCustomerBalance = row.getDecimal(row.table.getFieldIndex("UseCustomerBalances"), -1); // 使用客户余额
        payMent.wipingZero = row.getDecimal(row.table.getFieldIndex("WipingZero"), -1); // 抹零
        payMent.loaded = true;

        payMent.receivableDetailId = row.getUuid(row.table.getFieldIndex("yskcbid"));
        payMent.swipeType = row.getInt(row.table.getFieldIndex("SWIPETYPE")); // 刷卡方式
        payMent.onCredit = row.getBoolean("zwys");
        payMent.swipeAmount = row.getDecimal(row.table.getFieldIndex("SWIPEAMOUNT"), -1); // 刷卡金额
        payMent.swipeFee = row.getDecimal(row.table.getFieldIndex("SWIPEFEE"), -1); // 刷卡费用

        // 销售品牌ID
        payMent.saleBrandId = row.getUuid(row.table.getFieldIndex("XSPPID"));
        payMent.saleReceiptBatchId = row.getUuid(row.table.getFieldIndex("XSSKZPC"));
        payMent.mjId = row.getInt(row.table.getFieldIndex("MJID"));

        return payMent;
    }

    public final void deductStock(Bill2 skb) {
        insertBillHeader(skb);

        for (SalesDetail2 detailBill : skb.details) {
            StockDao dao = new StockDao();
            ProductInfo product = new ProductInfo(detailBill.productId);

            // 原出库明细
            SalesDetail2 existFsDetail = null;

            if (StateStore.isOrderStockChecked(skb.orderId) && product.stockFlag == 0 && !detailBill.orderDetailId.equals(GuidHelper.emptyGuid())) {
                String sql = "SELECT [Id],[CKZBID],[DDZBID],[CPID],[PPID],[SCRQ],[SL],[DJ],[JE],[XSLX],[SFSC],[CXZBID],[PromotionGroup],[SFZF],[SLJFXS],[JEJFXS],[JF],[XTDJ],[CKCKID],[SaleType],[BJLX],[isNew],[ddcbid],[BZ],[jgjb],[hrscrq],[XTDJJGJB],[SCCJDJ],[SCCJJGJB],[dyyscrq],[DHCBID],[XSDWLX],[DSL],[ZSL],[XSL],[DDW],[ZDW],[XDW],[stockSequence],[cxzh],[YWYCBJ],[FHJHID]\n" +
                        "FROM [XS_CKCB]\n" +
                        " where id = ? ";
                Cursor cursor = DbUtils.rawQueryWithArgs(sql, new String[]{detailBill.originalDetailId.toString()});

                SalesDetail2 oldDetailBill = null;
                if (cursor.moveToNext()) {
                    oldDetailBill = new SalesDetail2();

                    oldDetailBill.id = ValueHelper.readCursorUuid(cursor, "Id");
                    oldDetailBill.masterId = ValueHelper.readCursorUuid(cursor, "CKZBID");
                    oldDetailBill.orderId = ValueHelper.readCursorUuid(cursor, "DDZBID");
                    oldDetailBill.productId = ValueHelper.readCursorUuid(cursor, "CPID");
                    oldDetailBill.brandId = ValueHelper.readCursorUuid(cursor, "PPID");
                    oldDetailBill.productionDate = ValueHelper.readCursorDate(cursor, "SCRQ");
                    oldDetailBill.quantity = ValueHelper.readCursorDecimal(cursor, "SL");
                    oldDetailBill.price = ValueHelper.readCursorDecimal(cursor, "DJ");
                    oldDetailBill.amount = ValueHelper.readCursorDecimal(cursor, "JE");
                    oldDetailBill.saleKind = ValueHelper.readCursorInt(cursor, "XSLX");
                    oldDetailBill.sfsc = ValueHelper.readCursorBoolean(cursor, "SFSC");
                    oldDetailBill.promotionId = ValueHelper.readCursorUuid(cursor, "CXZBID");
                    oldDetailBill.promotionGroup = ValueHelper.readCursorInt(cursor, "PromotionGroup");
                    oldDetailBill.quantityPointsRate = ValueHelper.readCursorDecimal(cursor, "SLJFXS");
                    oldDetailBill.amountPointsRate = ValueHelper.readCursorDecimal(cursor, "JEJFXS");
                    oldDetailBill.points = ValueHelper.readCursorDecimal(cursor, "JF");
                    oldDetailBill.systemPrice = ValueHelper.readCursorDecimal(cursor, "XTDJ");
                    oldDetailBill.warehouseId = ValueHelper.readCursorUuid(cursor, "CKCKID");
                    oldDetailBill.saleType = ValueHelper.readCursorInt(cursor, "SaleType");
                    oldDetailBill.priceChangeType = ValueHelper.readCursorUuid(cursor, "BJLX");
                    oldDetailBill.isNew = ValueHelper.readCursorBoolean(cursor, "isNew");
                    oldDetailBill.orderDetailId = ValueHelper.readCursorUuid(cursor, "ddcbid");
                    oldDetailBill.remark = cursor.getString(cursor.getColumnIndex("BZ"));
                    oldDetailBill.priceLevel = ValueHelper.readCursorInt(cursor, "jgjb");
                    oldDetailBill.inProductionDate = ValueHelper.readCursorDate(cursor, "hrscrq");
                    oldDetailBill.systemPriceLevel = ValueHelper.readCursorInt(cursor, "XTDJJGJB");
                    oldDetailBill.factoryPrice = ValueHelper.readCursorDecimal(cursor, "SCCJDJ");
                    oldDetailBill.factoryPriceLevel = ValueHelper.readCursorInt(cursor, "SCCJJGJB");
                    oldDetailBill.dyyscrq = ValueHelper.readCursorDate(cursor, "dyyscrq");
                    oldDetailBill.dhcbid = ValueHelper.readCursorUuid(cursor, "DHCBID");
                    oldDetailBill.saleUnitType = ValueHelper.readCursorInt(cursor, "XSDWLX");
                    oldDetailBill.bigQuantity = ValueHelper.readCursorDecimal(cursor, "DSL");
                    oldDetailBill.midQuantity = ValueHelper.readCursorDecimal(cursor, "ZSL");
                    oldDetailBill.smallQuantity = ValueHelper.readCursorDecimal(cursor, "XSL");
                    oldDetailBill.bigUnit = cursor.getString(cursor.getColumnIndex("DDW"));
                    oldDetailBill.midUnit = cursor.getString(cursor.getColumnIndex("ZDW"));
                    oldDetailBill.smallUnit = cursor.getString(cursor.getColumnIndex("XDW"));
                    oldDetailBill.stockSequence = ValueHelper.readCursorInt(cursor, "stockSequence");
                    oldDetailBill.promotionCombo = ValueHelper.readCursorInt(cursor, "cxzh");
                    oldDetailBill.salesmanCostPrice = ValueHelper.readCursorDecimal(cursor, "YWYCBJ");
                    oldDetailBill.shippingPlanId = ValueHelper.readCursorUuid(cursor, "FHJHID");
                }
                existFsDetail = oldDetailBill;
                cursor.close();

                if (existFsDetail != null) {
                    Settlement2 stockSnapshot = dao.findStock(skb.warehouseId, product.getId(), existFsDetail.productionDate);
                    if (stockSnapshot != null) {
                        stockSnapshot.reservedQuantity = stockSnapshot.reservedQuantity.subtract(existFsDetail.quantity);
                        stockSnapshot.availableQuantity = stockSnapshot.openingStock.add(stockSnapshot.inQuantity)
                                .subtract(stockSnapshot.outQuantity)
                                .add(stockSnapshot.adjustQuantity)
                                .subtract(stockSnapshot.reservedQuantity);
                        dao.updateStock(stockSnapshot);
                    } else {
                        Settlement2 newStock = new Settlement2();
                        newStock.id = GuidHelper.generateGuidNow();

                        newStock.productId = product.getId();

                        newStock.warehouseId = skb.warehouseId;
                        newStock.availableQuantity = detailBill.quantity;
                        newStock.adjustQuantity = detailBill.quantity;

                        newStock.availableText = product.formatQuantity(newStock.adjustQuantity.intValue());
                        newStock.availableText = product.formatQuantity(newStock.availableQuantity.intValue());

                        newStock.updateTime = DateUtils.now();

                        // 生产日期
                        newStock.productionDate = existFsDetail.productionDate;

                        dao.insertStock(newStock);
                    }
                }
            }

            String sql = "SELECT SUM(KC.ZRKC + KC.RKSL - KC.CKSL + KC.TZSL - KC.YCKSL) KC, CP.CPMC, CP.GGXH FROM XS_KC KC inner join xs_cpda CP ON CP.ID = KC.CPID WHERE KC.CPID = ? AND KC.CKID = ?  AND KC.RQ = ?";
            Row kcRow = DbUtils.queryHelper(sql, new String[] {
                    product.getId().toString(),
                    skb.warehouseId.toString(),
                    DateUtils.getTodayString()
            }).getField(0).rows.get(0);

            String spgg = ValueHelper.appendTwoReturn(new StringBuilder().append(product.name).append("("), product.spec, ")");
            int kcsl = ConvertUtils.toInt(kcRow.getString(kcRow.table.getFieldIndex("KC")));
            if (detailBill.quantity.intValue() !=0 && detailBill.quantity.intValue() > kcsl && !UserSession.isSalesmanMode && product.stockFlag == 0) {
                throw new RuntimeException(spgg.isEmpty() ? "换货产品" : ValueHelper.newBuilderPair(spgg, "的换货数量为：").append(product.formatQuantity(detailBill.quantity.intValue()))
                        .append("，可用库存为：").append(product.formatQuantity(kcsl))
                        .append("，不能进行换货").toString());
            }

            if (product.stockFlag == 1) {
                continue;
            }

            saveSale(detailBill);

            Settlement2 settlement = dao.findStock(skb.warehouseId, product.getId(), detailBill.productionDate);
            int kcsl0 = settlement.openingStock.add(settlement.inQuantity).subtract(settlement.outQuantity).add(settlement.adjustQuantity).subtract(settlement.reservedQuantity).intValue();
            if (kcsl0 < detailBill.quantity.intValue()) {
                List<String> sqlArgs = new ArrayList<>();

                // 按批次查询可用库存
                sql = " SELECT * FROM ( SELECT  GSID, CKID, CPID, SCRQ, ZRKC,  RKSL, CKSL, TZSL, RQ, (ZRKC + RKSL - CKSL + TZSL - ycksl) KYKC FROM XS_KC WHERE CPID = ? AND CKID = ? AND RQ = ? AND (ZRKC + RKSL - CKSL + TZSL - ycksl) > 0 ";
                sqlArgs.add(product.getId().toString());
                sqlArgs.add(skb.warehouseId.toString());
                sqlArgs.add(DateUtils.getTodayString());

                if (UserSession.isSalesmanMode) {
                    // 追加一行可用数量为缺口数量的库存
                    sql = ValueHelper.concatStrings(sql,
                            " UNION ALL SELECT  ? GSID, ?,ID CPID, '2000-01-01' SCRQ, 0 ZRKC,  0 RKSL, 0 CKSL, 0 TZSL, ? RQ, ? KYKC FROM XS_CPDA WHERE ID = ?  ");

                    sqlArgs.add(skb.companyId.toString());
                    sqlArgs.add(skb.warehouseId.toString());
                    sqlArgs.add(DateUtils.getTodayString());

                    sqlArgs.add(String.valueOf(detailBill.quantity.intValue() - kcsl0));
                    sqlArgs.add(product.getId().toString());
                }

                StringBuilder query;
                if (UserSession.reportDays == 1501) {
                    // 先进先出库存
                    query = ValueHelper.newBuilder(sql);
                    query.append(" ) ORDER BY SCRQ ASC ");
                } else {
                    // 后进先出库存
                    query = ValueHelper.newBuilder(sql);
                    query.append(" ) ORDER BY SCRQ DESC ");
                }

                Field kcField = DbUtils.queryHelper(query.toString(), sqlArgs.toArray(new String[0])).getField(0);

                // 待冲减数量
                double qhsl = detailBill.quantity.doubleValue();

                // 匹配处理
                for (Row sdRow : kcField.rows) {
                    int columnIndex = sdRow.table.getFieldIndex("KYKC");
                    double kykc = sdRow.getDouble(columnIndex, -1);
                    // 本批次冲减数量
                    double jsl = Math.min(kykc, qhsl);

                    if (qhsl > 0) {
                        StateStore.adjustStock(skb.companyId, skb.warehouseId, product.getId(), sdRow.getDate(sdRow.table.getFieldIndex("SCRQ")), jsl, 0);
                        StateStore.adjustStock(skb.companyId, detailBill.warehouseId, product.getId(), detailBill.inProductionDate, 0, jsl);
                    }

                    qhsl = qhsl - jsl;
                }

                if (qhsl > 0) {
                    throw new RuntimeException("冲减库存失败");
                }
            } else {
                StateStore.adjustStock(UserSession.currentAccountId, skb.warehouseId, product.getId(), detailBill.productionDate, detailBill.quantity.intValue(), 0);
                StateStore.adjustStock(UserSession.currentAccountId, detailBill.warehouseId, product.getId(), detailBill.inProductionDate, 0, detailBill.quantity.intValue());
            }
        }

        UUID rootBillId = skb.checkBillId;
        updateHcdid(rootBillId, rootBillId);
    }
}
