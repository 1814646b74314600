package app.sales.query;

import app.config.OrderType;
import app.config.SettlementType;
import app.config.UserSession;
import app.data.ColumnType;
import app.data.Row;
import app.data.Table;
import app.sales.Bill2;
import app.sales.SalesDetail2;
import app.sales.SettlementRecord;
import app.util.bind.ValueHelper;
import app.util2.DateUtils;
import app.util2.DbUtils;
import app.util2.DeviceUtils;
import app.util2.GuidHelper;
import app.util2.UiHelper;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

/**
 * Turns the product table and the per-brand balance table into a bill with one detail line per
 * product row and the settlement records that go with it. Each call builds a new bill; the only
 * state it reads besides its arguments is the static user session.
 */
public class SaleOrderService {

    /**
     * Builds a sales bill with its detail lines and settlement records from the product table.
     */
    public Bill2 buildSaleBill(
            UUID billId
            , OrderType billType
            , UUID branchId
            , UUID pickupId
            , UUID ksId
            , UUID salesManId
            , UUID publishBranchId
            , UUID sourceId
            , String sourceNo
            , Table tb_ylkt
            , Table tb_sptb
            , BigDecimal deposit
            , String paramDs
            , UUID orderId
            , HashMap<UUID, Table> caches
            , UUID cashierId
            , int sx
            , UUID sourceNoBillId
            , Row khf
            , SettlementType sti
            , boolean sfcreateDeliveryBill
            , boolean sfps
            , List<Row> dbl
    ) {
        final Bill2 ret = new Bill2();

        ret.createDeliveryBill = sfcreateDeliveryBill;

        UUID rdId = SalesQueries.getRelatedCustomerId(ksId);
        BigDecimal maxFhje = tb_sptb.sum("Amount", 2);
        BigDecimal totalSpsl = BigDecimal.ZERO;

        BigDecimal kz = DbUtils.queryDecimal("SELECT KHJFXS FROM XS_KHDA WHERE ID = ? ", new String[]{ksId.toString()});
        // A bill that creates a delivery bill is dated one unit ahead of now, using
        // DateUtils.plus. Otherwise it is dated now.
        Date cjrq;
        if (!sfcreateDeliveryBill)
            cjrq = DateUtils.now();
        else
            cjrq = DateUtils.plus(DateUtils.now(), 1);

        final List<Row> rs = tb_sptb.rows;

        Table ztb = new Table();
        ztb.addColumn("ppid", ColumnType.UUID);
        ztb.addColumn("SYPPYE", ColumnType.BigDecimal);
        ztb.addColumn("YSJE", ColumnType.BigDecimal);
        ztb.addColumn("FHJE", ColumnType.BigDecimal);
        ztb.addColumn("ZWYS", ColumnType.Boolean);

        Table lsplb = new Table();
        lsplb.addColumn("ppid", ColumnType.UUID);

        // An empty product table is rejected before any warehouse or price checks run.
        if (rs.size() <= 0)
            throw new RuntimeException("保存失败，未检测到销售的产品明细。");

        final List<Row> ysr = tb_ylkt.rows;
        Row firstfhje = null;
        final HashMap<UUID, Row> ppidPropertyMap = new HashMap<>();
        Row czje = null;

        // The row marked as the account brand, sfzhpp, is kept apart unless account brands are
        // disabled. If several rows are marked, the last one wins. All other rows are indexed by
        // brand id, and a later duplicate id replaces an earlier one.
        for (final Row drow : ysr) {
            if (drow.getBoolean("sfzhpp") && !UserSession.disableAccountBrand)
                czje = drow;
            else
                ppidPropertyMap.put(drow.getUuid(drow.columns.indexOf("ppid")), drow);
        }

        Row ppid = null;
        int i = 0;
        boolean hasChangePrice = false;
        boolean hasZK = false;
        boolean hasTc4 = false;
        boolean hasChangePriceNoCanUpdate = false;
        boolean hasPlanDelivery = false;

        for (Row row : rs) {
            double spsl = row.getDouble(row.columns.indexOf("Quantity"), -1);
            double spdj = row.getDouble(row.columns.indexOf("Price"), -1);
            double spje = row.getDouble(row.columns.indexOf("Amount"), -1);
            int saleType = row.getInt(row.columns.indexOf("SaleType"));
            int jxlx = row.getInt(row.columns.indexOf("XSLX"));
            BigDecimal sljfxs = row.getDecimal(row.columns.indexOf("SLJFXS"), -1);
            BigDecimal jejfxs = row.getDecimal(row.columns.indexOf("JEJFXS"), -1);
            BigDecimal jf = row.getDecimal(row.columns.indexOf("JF"), -1);
            final UUID spid = row.getUuid(row.columns.indexOf("BrandId"));
            final UUID ppid_Lx = SalesQueries.getBrandGroupId(spid);
            final UUID promotionID = row.getUuid(row.columns.indexOf("PromotionID"));
            final UUID dhcbid = row.getUuid(row.columns.indexOf("dhcbid"));
            final int promotionGroup = row.getInt(row.columns.indexOf("promotionGroup"));
            final UUID ckid = row.getUuid(row.columns.indexOf("CKCKID"));
            final UUID fhjhid = row.getUuid(row.columns.indexOf("fhjhid"));
            //当前行价格阶别
            final int jgjb = row.getInt(row.columns.indexOf("jgjb"));
            if (!hasChangePriceNoCanUpdate && (spdj <= 0 || UiHelper.isSpecialSaleType(saleType)))
                hasChangePriceNoCanUpdate = true;
            if (!hasZK && !promotionID.equals(GuidHelper.empty()))
                hasZK = true;
            if (!hasTc4 && jgjb == 4)
                hasTc4 = true;
            if (!hasPlanDelivery && !fhjhid.equals(GuidHelper.empty()))
                hasPlanDelivery = true;
            // Rows must use one of the session's vehicle, backup or extra warehouses. For returns,
            // any other warehouse is accepted only with permission or when the id is empty. For
            // sales, any other warehouse is rejected. The error names the warehouse when it can be
            // found, else its id.
            if (!ckid.equals(UserSession.vehicleWarehouseId) && !ckid.equals(UserSession.backupWarehouseId) && !ckid.equals(UserSession.extraWarehouseId)) {
                String ckmc = "";
                if (billType == OrderType.TH || billType == OrderType.PSTH) {
                    if (SalesRepository.hasWarehousePermission(ckid) || ckid.equals(GuidHelper.empty())) {
                        //如果是退货业务校验当前出库仓库是否有权限
                    } else {
                        final Row cx = SalesQueries.findWarehouse(ckid);
                        if (cx != null)
                            ckmc = cx.getString(cx.columns.indexOf("ckmc"));
                        if (ckmc.length() > 0)
                            throw new RuntimeException("指定的退入库仓库【" + ckmc + "】，您没有操作权限，请调整成其他仓库，或从后台【用户管理】【仓库权限】设置权限，数据下载后再试。");
                        else
                            throw new RuntimeException("指定的退入库仓库id为【" + ckid + "】，您没有操作权限，请调整成其他仓库，或从后台【用户管理】【仓库权限】设置权限，数据下载后再试。");
                    }
                } else {
                    final Row cx = SalesQueries.findWarehouse(ckid);
                    if (cx != null)
                        ckmc = cx.getString(cx.columns.indexOf("ckmc"));
                    if (ckmc.length() > 0)
                        throw new RuntimeException("单据指定的出库仓库【" + ckmc + "】，不是当前用户的车辆仓库无法完成配货。");
                    else
                        throw new RuntimeException("单据指定的出库仓库id为【" + ckid + "】，不是当前用户的车辆仓库无法完成配货。");
                }
            }

            // Both sides are compared at scale 8, so tiny representation differences do not count
            // as a price change. Zero-quantity rows never mark the bill as changed.
            if (row.getDecimal(row.columns.indexOf("price"), -1).setScale(8, BigDecimal.ROUND_HALF_UP).compareTo(row.getDecimal(row.columns.indexOf("xtdj"), -1).setScale(8, BigDecimal.ROUND_HALF_UP)) != 0 && spsl != 0)
                hasChangePrice = true;

            final BigDecimal ywycbj = row.getDecimal(row.columns.indexOf("ywycbj"), -1);
            // The running total is rounded to 2 places after each addition, not once at the end,
            // so rounding errors can add up across rows.
            totalSpsl = totalSpsl.add(
                    ValueHelper.multiplyColumn(row.columns, "quantity", row, -1, ywycbj)).setScale(2, BigDecimal.ROUND_HALF_UP);

            // An empty warehouse id on a sale row already failed the check above, so this check
            // only catches returns that passed the permission branch with an empty id.
            if (ckid.equals(GuidHelper.empty())) {
                if (billType == OrderType.TH || billType == OrderType.PSTH) {
                    throw new RuntimeException("入库仓库为空，请退出之后重新进入销售。");
                } else
                    throw new RuntimeException("出库仓库为空，请退出之后重新进入销售。");
            }

            // Only rows without a promotion, or whose sale type is not 1202, add to the per-brand
            // shipped amount. Promoted 1202 rows still become detail lines but add nothing to the
            // brand totals.
            if (row.getUuid(row.columns.indexOf("PromotionId")).compareTo(GuidHelper.empty()) == 0 || row.getInt(row.columns.indexOf("saleType")) != 1202) {
                final ArrayList<Row> lspdr = (ArrayList<Row>) ztb.findRows("ppid", ppid_Lx);
                BigDecimal hjje;
                if (lspdr.size() == 0) {
                    ppid = ztb.newRow();
                    ppid.values[ppid.columns.indexOf("ppid")] = ppid_Lx.toString();
                    // The amount is stored as the unrounded double text here. Later rows for the
                    // same group add to it and round to 2 places.
                    ppid.values[ppid.columns.indexOf("fhje")] = "" + spje;
                    ztb.addRow(ppid);
                    // The first brand group that matches the account brand row's ppid becomes
                    // firstfhje, which is later passed to the settlement step.
                    if (firstfhje == null && czje != null && ValueHelper.uuidColumnEquals(czje.columns, "ppid", czje, ppid_Lx))
                        firstfhje = ppid;
                } else {
                    ppid = lspdr.get(0);
                    hjje = ppid.getDecimal(ppid.columns.indexOf("fhje"), -1).add(BigDecimal.valueOf(spje));
                    ppid.values[ppid.columns.indexOf("fhje")] = hjje.setScale(2, RoundingMode.HALF_UP).toPlainString();
                }
                final ArrayList<Row> zphjpps = (ArrayList<Row>) lsplb.findRows("ppid", spid);
                // A brand id is listed for a zero-amount settlement record only when it is not
                // already in lsplb and not a brand group key in ztb. This keeps each id from
                // getting a second record in the loop after settlement.
                if (zphjpps.size() == 0 && ((ArrayList<Row>) ztb.findRows("ppid", spid)).size() == 0) {
                    Row lsppid = lsplb.newRow();
                    lsppid.values[lsppid.columns.indexOf("ppid")] = spid.toString();
                    lsplb.addRow(lsppid);
                }
            }
            final BigDecimal sfhje = row.getDecimal(row.columns.indexOf("XTDJ"), -1);
            // Detail ids are made from the current time plus i * 10 so each line in one call gets
            // a different time-based id.
            final UUID billDetailId = GuidHelper.fromDate(DateUtils.plus(DateUtils.now(), i * 10));
            final SalesDetail2 sp = new SalesDetail2();
            sp.id = billDetailId;
            sp.billId = billId;
            sp.productId = row.getUuid(row.columns.indexOf("ProductId"));
            sp.produceDate = row.getDate(row.columns.indexOf("ProduceDate"));
            sp.quantity = BigDecimal.valueOf(spsl);
            sp.price = BigDecimal.valueOf(spdj);
            sp.amount = BigDecimal.valueOf(spje);
            sp.saleType = saleType;
            sp.orderId = orderId;
            sp.brandId = spid;
            sp.promotionId = promotionID;
            sp.promotionGroup = promotionGroup;

            sp.dyyscrq = row.getDate(row.columns.indexOf("dyyscrq"));
            sp.sljfxs = sljfxs;
            sp.jejfxs = jejfxs;
            sp.jf = jf;
            sp.warehouseId = ckid;
            sp.systemPrice = sfhje;

            sp.xslx = jxlx;
            sp.bjlx = row.getUuid(row.columns.indexOf("bjlx"));
            sp.remark = row.getString(row.columns.indexOf("bz"));
            sp.priceLevel = jgjb;
            sp.systemPriceLevel = row.getInt(row.columns.indexOf("xtdjjgjb"));
            sp.sccjdj = row.getDecimal(row.columns.indexOf("sccjdj"), -1);
            sp.sccjjgjb = row.getInt(row.columns.indexOf("sccjjgjb"));
            sp.isNew = row.getBoolean("isNew");
            sp.bigQuantity = row.getDecimal(row.columns.indexOf("DSL"), -1);
            sp.midQuantity = row.getDecimal(row.columns.indexOf("ZSL"), -1);
            sp.smallQuantity = row.getDecimal(row.columns.indexOf("XSL"), -1);
            sp.bigUnit = row.getString(row.columns.indexOf("DDW"));
            sp.midUnit = row.getString(row.columns.indexOf("ZDW"));
            sp.smallUnit = row.getString(row.columns.indexOf("XDW"));
            sp.saleUnitType = row.getInt(row.columns.indexOf("xsdwlx"));
            sp.teamNum = row.getInt(row.columns.indexOf("teamnum"));
            sp.ywycbj = row.getDecimal(row.columns.indexOf("ywycbj"), -1);
            sp.deliveryPlanId = fhjhid;
            // Only rows loaded from an existing order, where isNew is false, keep the link to
            // their order detail.
            if (!row.getBoolean("isNew"))
                sp.orderDetailId = row.getUuid(row.columns.indexOf("DDCBID"));

            sp.dhcbid = dhcbid;

            ret.details.add(sp);
            i++;
        }

        // If no brand total row ended up matching the account brand row, a zero-amount row is
        // added for that brand so the settlement step always has one. This assumes czje was found
        // in tb_ylkt, because czRow is dereferenced with no null check whenever account brands are
        // enabled.
        if (firstfhje == null && !UserSession.disableAccountBrand) {
            final Row czRow = czje;
            firstfhje = ztb.newRow();
            firstfhje.values[firstfhje.columns.indexOf("ppid")] = czRow.getUuid(czRow.columns.indexOf("ppid")).toString();
            firstfhje.values[firstfhje.columns.indexOf("fhje")] = BigDecimal.ZERO.setScale(2, RoundingMode.HALF_UP).toPlainString();
            ztb.addRow(firstfhje);
        }

        final SalesQueries.Totals totals;
        // ZDCXHH bills skip the settlement calculation. Each brand total gets a zero-amount record
        // with mode 2401, and totals keeps its default counts.
        if (billType == OrderType.ZDCXHH) {
            totals = new SalesQueries.Totals();
            for (Row drow : ztb.rows) {
                final UUID xspp_id = drow.getUuid(drow.columns.indexOf("ppid"));
                final BigDecimal fhje = BigDecimal.ZERO;
                final BigDecimal syppye = BigDecimal.ZERO;
                final BigDecimal yhje = BigDecimal.ZERO;
                final BigDecimal syppyje = BigDecimal.ZERO;
                final UUID zh = GuidHelper.empty();
                final BigDecimal h = BigDecimal.ZERO;
                final BigDecimal o = BigDecimal.ZERO;
                SettlementRecord xs = buildDetail(billId, xspp_id, fhje, syppye, yhje, syppyje, h, zh, 2401, o, o, false);

                ret.records.add(xs);
            }
        } else

            totals = computeSettlement(
                    billId
                    , rdId, ztb, ppidPropertyMap, caches, billType, khf, czje, maxFhje, firstfhje, sti, ret);       //销售单据直接计算

        for (Row drow : lsplb.rows) {
            final UUID ppid0 = drow.getUuid(drow.columns.indexOf("ppid"));
            final BigDecimal fhje = BigDecimal.ZERO;
            final BigDecimal syppye = BigDecimal.ZERO;
            final BigDecimal yhje = BigDecimal.ZERO;
            final BigDecimal syppyje = BigDecimal.ZERO;

            final UUID zh = GuidHelper.empty();
            final BigDecimal h = BigDecimal.ZERO;
            final BigDecimal o = BigDecimal.ZERO;
            SettlementRecord xs = buildDetail(billId,
                    ppid0, fhje, syppye, yhje, syppyje, h, zh, 2401, o, o, false);
            ret.records.add(xs);
        }

        if (dbl != null) {
            for (Row row : dbl) {

                BigDecimal syye = row.getDecimal(row.columns.indexOf("sk"), -1);

                SettlementRecord xs = new SettlementRecord();
                xs.id = GuidHelper.newGuid();
                xs.billId = billId;
                xs.accountId = GuidHelper.empty();
                xs.amount = row.getDecimal(row.columns.indexOf("je"), -1);
                xs.cash = row.getDecimal(row.columns.indexOf("xj"), -1);
                xs.deductAmount = BigDecimal.ZERO;

                xs.offsetAmount = BigDecimal.ZERO;
                xs.balanceAmount = BigDecimal.ZERO;
                xs.settled = false;
                xs.relatedId = GuidHelper.empty();
                // Without a customer fee row, the mode defaults to 2401 and the fee is zero. With
                // one, the fee is |sk * skfl|. For example, sk = -100 and skfl = 0.006 gives 0.60.
                xs.paymentMode = khf == null ? 2401 : khf.getInt(khf.columns.indexOf("skskfsid"));

                xs.offset = false;
                xs.received = row.getDecimal(row.columns.indexOf("sk"), -1);
                if (khf == null)
                    xs.fee = syye.multiply(BigDecimal.ZERO).abs();
                else
                    xs.fee = syye.multiply(khf.getDecimal(khf.columns.indexOf("skfl"), -1)).abs();
                xs.type = row.getInt(row.columns.indexOf("lx"));

                ret.records.add(xs);
            }
        }

        // The settlement type falls back to mixed payment. A single payment kind overrides it in
        // the order prepaid, bank, cash, so the later check wins. Any total count above one goes
        // back to mixed. For example, prepaid 1 and cash 1 gives zfs = 2 and so HHSKKH.
        SettlementType result = SettlementType.HHSKKH;
        if (totals.prepaidCount == 1)
            result = SettlementType.YSKKH;
        if (totals.bankCount == 1) {
            result = SettlementType.YinSKKH;
        }
        if (totals.cashCount == 1)
            result = SettlementType.XJKH;

        int zfs = totals.prepaidCount + totals.bankCount + totals.cashCount;
        if (zfs > 1)
            result = SettlementType.HHSKKH;

        ret.id = billId;

        ret.branchId = branchId;
        ret.customerId = ksId;
        ret.salesmanId = salesManId;
        ret.billTypeCode = billType.code;

        ret.billDate = cjrq;
        ret.sourceId = sourceId;
        ret.publishBranchId = publishBranchId;
        ret.sourceNo = sourceNo;
        ret.billName = "销售";
        ret.orderId = orderId;
        ret.sourceNoBillId = sourceNoBillId;
        ret.shippedAmount = maxFhje;
        ret.pointsCoefficient = kz;
        ret.deposit = deposit;
        ret.offsetAmount = totals.offsetAmount;
        ret.accountAmount = totals.accountAmount;
        ret.leftoverAmount = totals.leftoverAmount;
        ret.cashAmount = totals.cashAmount;
        ret.prepaidAmount = totals.prepaidAmount;
        ret.bankAmount = totals.bankAmount;
        ret.receivedAmount = totals.receivedAmount;
        // The related customer is stored only when it differs from the customer itself. Otherwise
        // it is stored as the empty id.
        ret.relatedCustomerId = rdId.equals(ksId) ? GuidHelper.empty() : rdId;
        ret.totalCost = totalSpsl;
        // Sets the pickup id, bill name and type code that depend on the order type
        switch (billType.ordinal()) {
            case 2:
                ret.salePickupId = pickupId;
                break;
            case 3:
                ret.returnPickupId = pickupId;
                ret.billName = "退货";
                break;
            case 8:
                ret.salePickupId = pickupId;
                ret.billName = "还货";
                break;
            case 12:
                ret.salePickupId = pickupId;
                ret.billName = "配送销售";
                ret.billTypeCode = OrderType.XS.code;
                break;
            case 13:
                ret.returnPickupId = pickupId;
                ret.billName = "配送退货";
                ret.billTypeCode = OrderType.TH.code;
                break;
            case 15:
                ret.salePickupId = pickupId;
                ret.billName = "处理销售";
                break;
            default:
                break;
        }
        // For delivery bills the order description comes first, followed by "(配送)" and the extra
        // text, then a full stop. Without extra text it is just the order description. For other
        // bills the description is the extra text plus a full stop, or empty.
        String desc = sfps ? (SalesQueries.getOrderDescription(orderId) + (paramDs.isEmpty() ? "" : ("(配送)" + paramDs) + "。")) : (paramDs.isEmpty() ? "" : (paramDs + "。"));

        ret.description = desc;
        ret.deviceId = DeviceUtils.getDeviceId();
        ret.settlementTypeCode = result.code;
        ret.createTime = DateUtils.now();
        ret.cashierId = cashierId;
        ret.serialNo = sx;
        ret.operatorId = UserSession.currentUserId;
        ret.orderSalesInfo = SalesQueries.getOrderSalesInfo(orderId);
        ret.hasChangePriceNoCanUpdate = hasChangePriceNoCanUpdate;
        ret.hasPromotion = hasZK;
        ret.hasPriceLevel4 = hasTc4;
        ret.hasChangePrice = hasChangePrice;
        ret.hasPlanDelivery = hasPlanDelivery;
        return ret;
    }
}
