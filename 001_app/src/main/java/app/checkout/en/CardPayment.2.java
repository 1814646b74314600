package app.checkout.en;

import android.widget.EditText;
import android.widget.TextView;

import app.config.SettlementType;
import app.config.UserSession;
import app.data.ResultSet;
import app.data.Row;
import app.data.Table;
import app.dialog.BaseFragment;
import app.sales.query.SalesQueries;
import app.sales.Customer;
import app.util2.GuidHelper;
import app.util2.NumberUtils;
import app.util.bind.ValueHelper;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.HashMap;
import java.util.Iterator;
import java.util.UUID;

/**
 * Payment screen for one order: builds one payment row per brand from the sale groups and the
 * active table, then splits the order balance across those rows by settlement type.
 */
public class CardPayment extends BaseFragment {
    public TextView amountView;
    public EditText amountInput;
    public EditText cashInput;
    public EditText discountInput;
    public TextView discountLabel;
    public TextView cashButton;
    public BigDecimal totalAmount;
    public ResultSet saleGroups;
    public BigDecimal roundingUnit;
    public Customer order;
    public BigDecimal cashAmount;
    public boolean changeApplied;
    public Row cardRow;
    public BigDecimal deposit;
    public Table activeTable;
    public UUID activeId;
    public HashMap<UUID, Table> batchesById;
    public BigDecimal cashAmount2;
    public BigDecimal coupon;
    public BigDecimal cardAmount;
    public BigDecimal creditAmount;

    /**
     * Rebuilds the per-brand payment rows from the sale groups and the active table,
     * then spreads the remaining balance over them according to the settlement type.
     */
    public void applySettlement(SettlementType settlementType) {
        // Every call rebuilds from scratch. The payment table, the per-brand receivable map and
        // cardRow are all reset, so repeated calls never add a row twice.
        this.getPaymentTable().rows.clear();
        batchesById.clear();
        this.cardRow = null;
        // With this bulk limit the cash field is blanked and locked before any totals are worked
        // out, so it cannot keep a stale value.
        if (UserSession.getBulkLimit() == 2401) {
            this.cashInput.setText("");
            this.cashInput.setEnabled(false);
            this.cashButton.setEnabled(false);
        }
        Row defaultBrand = null;
        // The main brand is looked up only when isSyncWifiOnly is false. Later, defaultBrand and
        // activeId are used only under the same condition, so they are never read while unset.
        if (!UserSession.isSyncWifiOnly) {
            defaultBrand = SalesQueries.getMainBrand();
            this.activeId = defaultBrand.getUuid(defaultBrand.table.getFieldIndex("id"));
        }
        BigDecimal cash = BigDecimal.ZERO;
        int tableCount = this.saleGroups.getTableCount();
        BigDecimal arrearage = cash;
        BigDecimal currentAmount = arrearage;
        for (int i = 0; i < tableCount; ++i) {
            // Tables named "Exchange" are skipped and add nothing to the payment rows or the
            // totals.
            if (!this.saleGroups.getTable(i).name.equals("Exchange")) {
                for (Row row : this.saleGroups.getTable(i).rows) {
                    // A row counts if it has no promotion (an empty PromotionId) or if its
                    // saleType is not 1202. Only rows with both a promotion and saleType 1202 are
                    // left out.
                    if (row.getUuid(row.table.getFieldIndex("PromotionId")).compareTo(GuidHelper.emptyGuid()) == 0
                            || row.getInt(row.table.getFieldIndex("saleType")) != 1202) {
                        UUID brandId = SalesQueries.loadDefaultBrandId(row.getUuid(row.table.getFieldIndex("BrandId")));
                        UUID tenantId = UserSession.currentAccountId;
                        BigDecimal prepaidBalance = NumberUtils.scaleDecimal(SalesQueries.getPrepaidBalance(brandId, SalesQueries.getRootCustomerId(this.order.id)), 2);
                        String brandName = SalesQueries.loadBrandName(brandId);
                        int type = row.getInt(row.table.getFieldIndex("ConsignmentType"));
                        // Consignment type 3 is ignored. Type 2 still creates the brand row but
                        // adds zero. Type 4 goes to THJE and currentAmount, and every other type
                        // goes to FHJE and arrearage.
                        if (type != 3) {
                            Row item = this.findItemById(this.getPaymentTable(), brandId);
                            BigDecimal delta = row.getDecimal(row.table.getFieldIndex("Amount"), 2);
                            if (type == 2) {
                                delta = BigDecimal.ZERO;
                            }
                            // The first sale row for a brand creates its payment row and loads its
                            // receivable history. Later rows for the same brand only add to THJE
                            // or FHJE, so each brand has exactly one row.
                            if (item == null) {
                                item = this.getPaymentTable().newRow();
                                item.values[item.table.getFieldIndex("PPMC")] = brandName;
                                item.setDecimal("PPYE", prepaidBalance);
                                item.setInt("SYPPYE", 0);
                                if (type == 4) {
                                    item.values[item.table.getFieldIndex("THJE")] = delta.setScale(2, RoundingMode.HALF_UP).toPlainString();
                                } else {
                                    item.values[item.table.getFieldIndex("FHJE")] = delta.setScale(2, RoundingMode.HALF_UP).toPlainString();
                                }
                                item.setInt("JE", 0);
                                item.setInt("YHJE", 0);
                                item.setInt("YSJE", 0);
                                item.setUuid("PPID", brandId);
                                item.setInt("DJLX", type);
                                item.setInt("RowId", 0);
                                // A row is flagged sfzhpp when its brand is the active brand. That
                                // same row is kept as cardRow, and the split steps below treat it
                                // on its own.
                                item.setBoolean("sfzhpp", this.activeId.equals(brandId));
                                item.values[item.table.getFieldIndex("xyfhje")] = "0.00";
                                if (this.activeId.equals(brandId)) {
                                    this.cardRow = item;
                                }
                                this.getPaymentTable().addRow(item);
                                Table receivables = SalesQueries.getReceivableHistory(SalesQueries.getRootCustomerId(this.order.id), brandId);
                                this.batchesById.put(brandId, receivables);
                            } else if (type == 4) {
                                // The new amount is the stored THJE plus delta, rounded half-up to
                                // two places. Example: 10.005 stored plus 5 gives "15.01".
                                item.values[item.table.getFieldIndex("THJE")] = ValueHelper.addFieldDecimal(item.table, "thje", item, -1, delta)
                                        .setScale(2, RoundingMode.HALF_UP).toPlainString();
                            } else {
                                item.values[item.table.getFieldIndex("FHJE")] = ValueHelper.addFieldDecimal(item.table, "fhje", item, -1, delta)
                                        .setScale(2, RoundingMode.HALF_UP).toPlainString();
                            }
                            if (type == 4) {
                                currentAmount = currentAmount.add(delta);
                            } else {
                                arrearage = arrearage.add(delta);
                            }
                        }
                    }
                }
            }
        }
        // Rows in the active table are added to xyfhje, not fhje. Their sum goes into amount and
        // is subtracted from net further down.
        Iterator<Row> iterator = this.activeTable.rows.iterator();
        BigDecimal amount = cash;
        while (iterator.hasNext()) {
            Row row = iterator.next();
            UUID brandId = row.getUuid(row.table.getFieldIndex("BrandId"));
            UUID tenantId = UserSession.currentAccountId;
            BigDecimal prepaidBalance = NumberUtils.scaleDecimal(SalesQueries.getPrepaidBalance(brandId, SalesQueries.getRootCustomerId(this.order.id)), 2);
            String brandName = row.getString(row.table.getFieldIndex("brandName"));
            Row item = this.findItemById(this.getPaymentTable(), brandId);
            BigDecimal delta = row.getDecimal(row.table.getFieldIndex("Amount"), 2);
            if (item == null) {
                item = this.getPaymentTable().newRow();
                item.values[item.table.getFieldIndex("PPMC")] = brandName;
                item.setDecimal("PPYE", prepaidBalance);
                item.setInt("SYPPYE", 0);
                // A brand that appears only in the active table starts with xyfhje set to its
                // amount and fhje set to zero, and fhpp is set true.
                item.values[item.table.getFieldIndex("xyfhje")] = delta.setScale(2, RoundingMode.HALF_UP).toPlainString();
                item.values[item.table.getFieldIndex("fhje")] = "0.00";
                item.setInt("JE", 0);
                item.setInt("YHJE", 0);
                item.setInt("YSJE", 0);
                item.setUuid("PPID", brandId);
                item.values[item.table.getFieldIndex("DJLX")] = "0";
                item.setInt("RowId", 0);
                item.setBoolean("sfzhpp", this.activeId.equals(brandId));
                item.setBoolean("fhpp", true);
                if (this.activeId.equals(brandId)) {
                    this.cardRow = item;
                }

                this.getPaymentTable().addRow(item);
                Table receivables = SalesQueries.getReceivableHistory(SalesQueries.getRootCustomerId(this.order.id), brandId);
                this.batchesById.put(brandId, receivables);
            } else {
                item.values[item.table.getFieldIndex("xyfhje")] = ValueHelper.addFieldDecimal(item.table, "xyfhje", item, -1, delta)
                        .setScale(2, RoundingMode.HALF_UP).toPlainString();
            }
            amount = amount.add(delta);
        }
        // Sum of the prepaid balance that could cover each row's open amount
        for (Row row : this.getPaymentTable().rows) {
            BigDecimal fhje = row.getDecimal(row.table.getFieldIndex("fhje"), -1);
            BigDecimal thje = row.getDecimal(row.table.getFieldIndex("thje"), -1);
            BigDecimal xyfhje = row.getDecimal(row.table.getFieldIndex("xyfhje"), -1);
            BigDecimal ppye = row.getDecimal(row.table.getFieldIndex("PPYE"), -1);
            BigDecimal open = fhje.subtract(thje).subtract(xyfhje);
            if (open.compareTo(BigDecimal.ZERO) > 0) {
                cash = open.compareTo(ppye) >= 0 ? cash.add(ppye) : cash.add(open);
            }
        }
        // Net due is shipments minus returns minus active-table amounts. Example: 300 shipped, 40
        // returned, 60 in the active table gives 200.
        BigDecimal net = arrearage.subtract(currentAmount).subtract(amount);
        this.cashAmount = net;
        if (!UserSession.isSyncWifiOnly) {
            // If no sale row matched the active brand, an empty card row is created for it, so the
            // card-specific steps below always have a row to use.
            if (this.cardRow == null) {
                UUID activeId = this.activeId;
                UUID tenantId = UserSession.currentAccountId;
                BigDecimal prepaidBalance = NumberUtils.scaleDecimal(SalesQueries.getPrepaidBalance(activeId, SalesQueries.getRootCustomerId(this.order.id)), 2);
                String brandName = defaultBrand.getString(defaultBrand.table.getFieldIndex("ppmc"));
                this.cardRow = this.getPaymentTable().newRow();
                this.cardRow.values[this.cardRow.table.getFieldIndex("PPMC")] = brandName;
                this.cardRow.setDecimal("PPYE", prepaidBalance);
                this.cardRow.setInt("SYPPYE", 0);
                this.cardRow.setInt("FHJE", 0);
                this.cardRow.setInt("THJE", 0);
                this.cardRow.setInt("JE", 0);
                this.cardRow.setInt("YHJE", 0);
                this.cardRow.setInt("YSJE", 0);
                this.cardRow.setUuid("PPID", this.activeId);
                this.cardRow.setInt("DJLX", 1);
                // A card row built here takes RowId row count + 1. Card rows built in the loops
                // keep RowId 0.
                this.cardRow.setInt("RowId", this.getPaymentTable().getRowCount() + 1);
                this.cardRow.values[this.cardRow.table.getFieldIndex("sfzhpp")] = "1";
                this.cardRow.values[this.cardRow.table.getFieldIndex("xyfhje")] = "0.00";
                this.getPaymentTable().addRow(this.cardRow);
                Table receivables = SalesQueries.getReceivableHistory(SalesQueries.getRootCustomerId(this.order.id), this.activeId);
                this.batchesById.put(this.activeId, receivables);
            } else {
                // Move the card row to the end of the table
                this.getPaymentTable().rows.remove(this.cardRow);
                this.getPaymentTable().addRow(this.cardRow);
            }
            // When the change flag is set, cashAmount2 is lowered by the prepaid cover worked out
            // above and floored at zero. Example: 120 minus 50 gives 70, and 40 minus 50 gives 0.
            // The flag is cleared so this runs only once per change.
            if (settlementType == SettlementType.HHSKKH && UserSession.isInventoryVisible && this.changeApplied
                    && this.cashAmount2.compareTo(BigDecimal.ZERO) > 0 && cash.compareTo(BigDecimal.ZERO) > 0) {
                this.cashAmount2 = this.cashAmount2.compareTo(cash) >= 0
                        ? this.cashAmount2.subtract(cash).setScale(2, RoundingMode.HALF_UP)
                        : BigDecimal.ZERO;
                this.discountInput.clearFocus();
                if (this.cashAmount2.compareTo(BigDecimal.ZERO) == 0) {
                    this.discountInput.setText("");
                } else {
                    this.discountInput.setText(this.cashAmount2.toPlainString());
                }

                this.changeApplied = false;
            }
            this.cardRow.values[this.cardRow.table.getFieldIndex("je")] = net.setScale(2, RoundingMode.HALF_UP).toPlainString();
            this.cardRow.values[this.cardRow.table.getFieldIndex("yhje")] = this.coupon.setScale(2, RoundingMode.HALF_UP).toPlainString();
            this.cardRow.values[this.cardRow.table.getFieldIndex("ssje")] = this.cashAmount2.setScale(2, RoundingMode.HALF_UP).toPlainString();
            this.cardRow.setDecimal("SwipeFee", BigDecimal.ZERO);
            this.cardRow.values[this.cardRow.table.getFieldIndex("SwipeAmount")] = this.cardAmount.toPlainString();
            this.cardRow.setBoolean("fhpp", false);
        }

        // This is the balance still to be split after cash, coupon and card are taken off net due.
        BigDecimal balance = net.subtract(this.cashAmount2).subtract(this.coupon).subtract(this.cardAmount);
        // Fractional part of the balance below the rounding unit, handed out as discount
        BigDecimal remainder = BigDecimal.ZERO;
        if (UserSession.customerLevel != -1 && UserSession.isSyncWifiOnly && UserSession.isCrossSaleAllowed) {
            // This is the part of the balance finer than 1/roundingUnit. Example: unit 1 and
            // balance 123.45 gives 0.45. The maths is done in double and then scaled to two
            // places.
            remainder = NumberUtils.scaleDecimal(BigDecimal.valueOf(balance.multiply(this.roundingUnit).doubleValue() % 1.0D / this.roundingUnit.doubleValue()), 2);
        }

        Table table = this.getPaymentTable();
        if (remainder.compareTo(BigDecimal.ZERO) != 0 && UserSession.isSyncWifiOnly) {
            for (Row row : table.rows) {
                BigDecimal fhje = row.getDecimal(row.table.getFieldIndex("fhje"), -1);
                BigDecimal thje = row.getDecimal(row.table.getFieldIndex("thje"), -1);
                BigDecimal xyfhje = row.getDecimal(row.table.getFieldIndex("xyfhje"), -1);
                BigDecimal dclje = fhje.subtract(thje).subtract(xyfhje);
                // Only rows whose open amount has the same sign as the remainder take a share of
                // it, and each row's share is capped by its own open amount.
                if (!(dclje.multiply(remainder).doubleValue() <= 0.0D)) {
                    BigDecimal rowRemainder = BigDecimal.ZERO;
                    if (UserSession.customerLevel != -1 && UserSession.isSyncWifiOnly) {
                        rowRemainder = NumberUtils.scaleDecimal(BigDecimal.valueOf(dclje.multiply(this.roundingUnit).doubleValue() % 1.0D / this.roundingUnit.doubleValue()), 2);
                    }

                    // A row's share never goes above what is still left of the remainder.
                    if (rowRemainder.abs().compareTo(remainder.abs()) >= 0) {
                        rowRemainder = remainder;
                    }
                    if (rowRemainder.abs().compareTo(dclje.abs()) < 0) {
                        dclje = rowRemainder;
                    }
                    row.values[row.table.getFieldIndex("yhje")] = dclje.toPlainString();
                    remainder = remainder.subtract(dclje);
                }
            }
            // Whatever remainder is left after the first pass is pushed onto rows from the last
            // one back, added to each row's existing yhje and capped at its open amount.
            if (remainder.compareTo(BigDecimal.ZERO) != 0) {
                for (int y = table.getRowCount() - 1; y >= 0; --y) {
                    Row row = table.getRow(y);
                    BigDecimal fhje = row.getDecimal(row.table.getFieldIndex("fhje"), -1);
                    BigDecimal dclje = ValueHelper.subtractFieldDecimal(row.table, "thje", row, -1, fhje);
                    if (!(dclje.multiply(remainder).doubleValue() <= 0.0D)) {
                        BigDecimal total = ValueHelper.sumDecimalWithField(row.table, "yhje", row, -1, remainder);
                        if (dclje.abs().compareTo(total.abs()) > 0) {
                            dclje = total;
                        }
                        row.values[row.table.getFieldIndex("yhje")] = dclje.toPlainString();
                        remainder = total.subtract(dclje);
                    }
                }
            }
        }

        // Branches: YSKKH and HHSKKH use the prepaid split, YinSKKH fills ysje per row, XJKH
        // without sync-wifi-only moves everything to cash, and any other type puts each row's open
        // amount into ssje.
        if (settlementType != SettlementType.YSKKH && settlementType != SettlementType.HHSKKH) {
            if (settlementType != SettlementType.YinSKKH) {
                if (settlementType == SettlementType.XJKH && !UserSession.isSyncWifiOnly) {
                    for (Row row : this.getPaymentTable().rows) {
                        row.setString("syppye", "0.00");
                        row.setString("ysje", "0.00");
                        // The card row is left out of this loop, so its dclje is not set here.
                        if (row.getBoolean("sfzhpp")) {
                            continue;
                        }
                        BigDecimal fhje = row.getDecimal("fhje");
                        BigDecimal xyfhje = row.getDecimal("xyfhje");
                        row.setString("dclje",
                                fhje.subtract(row.getDecimal("thje")).subtract(xyfhje).setScale(2, RoundingMode.HALF_UP)
                                        .toPlainString());
                    }

                    this.cardRow.setString("syppye", "0.00");
                    this.cardRow.setString("ysje", "0.00");
                    // Cash is set to total minus deposit, card and the current coupon. The coupon
                    // field is then replaced with creditAmount, so the order of these lines
                    // matters.
                    this.cashAmount2 = this.totalAmount.subtract(this.deposit).subtract(this.cardAmount).subtract(this.coupon);
                    this.coupon = this.creditAmount;
                    this.cardAmount = BigDecimal.ZERO;
                    this.discountInput.clearFocus();
                    this.amountInput.clearFocus();
                    this.cashInput.clearFocus();
                    if (this.cashAmount2.compareTo(BigDecimal.ZERO) != 0) {
                        ValueHelper.setEditScaled(this.cashAmount2, 2, 4, this.discountInput);
                    } else {
                        this.discountInput.setText("");
                    }

                    if (this.coupon.compareTo(BigDecimal.ZERO) != 0) {
                        ValueHelper.setEditScaled(this.coupon, 2, 4, this.amountInput);
                    } else {
                        this.amountInput.setText("");
                    }

                    this.cashInput.setText("");
                    if (UserSession.getBulkLimit() == 2401) {
                        this.cashInput.setText("");
                    }

                    this.amountView.setText("");
                } else {
                    for (Row row : this.getPaymentTable().rows) {
                        row.setString("syppye", "0.00");
                        row.setString("ysje", "0.00");
                        BigDecimal fhje = row.getDecimal("fhje");
                        BigDecimal xyfhje = row.getDecimal("xyfhje");
                        BigDecimal dclje = fhje.subtract(row.getDecimal("thje")).subtract(xyfhje)
                                .setScale(2, RoundingMode.HALF_UP);
                        BigDecimal yhje = row.getDecimal("yhje");
                        BigDecimal ssje = dclje.subtract(yhje);
                        row.setString("ssje", ssje.toPlainString());
                        balance = balance.subtract(ssje).subtract(yhje).setScale(2, RoundingMode.HALF_UP);
                    }
                }
            } else {
                for (Row row : this.getPaymentTable().rows) {
                    row.values[row.table.getFieldIndex("syppye")] = "0.00";
                    row.values[row.table.getFieldIndex("ysje")] = "0.00";
                    // The card row is skipped here unless direct collection is on. Otherwise it
                    // gets whatever balance is left once the loop ends.
                    if (row.getBoolean("sfzhpp") && !UserSession.isDirectCollection()) {
                        continue;
                    }
                    BigDecimal fhje = row.getDecimal("fhje");
                    BigDecimal xyfhje = row.getDecimal("xyfhje");
                    BigDecimal currentThje = row.getDecimal("thje");
                    BigDecimal dclje = fhje.subtract(currentThje).subtract(xyfhje).setScale(2, RoundingMode.HALF_UP);
                    BigDecimal yhje = row.getDecimal("yhje");
                    BigDecimal receivable = dclje.subtract(yhje);
                    // Cap the row at the remaining balance, same sign
                    if ((receivable.compareTo(balance) > 0 && balance.doubleValue() >= 0.0D
                            || receivable.negate().compareTo(balance.negate()) > 0 && balance.doubleValue() <= 0.0D)
                            && !UserSession.isDirectCollection()) {
                        receivable = balance;
                    }

                    if (UserSession.isOpenedByPushFlag() && !UserSession.isDirectCollection()) {
                        receivable = BigDecimal.ZERO;
                    }

                    // Negative receivables on non-fhpp rows with no matching payment record are
                    // written as shipped net and negated xyfhje, unless direct collection is on
                    // and shipped is not negative.
                    if (receivable.compareTo(BigDecimal.ZERO) < 0 && !row.getBoolean("FHPP")
                            && this.getPayment().findRow("BrandId", row.getString("PPID")) == null) {
                        BigDecimal shipped = fhje.subtract(currentThje);
                        if (shipped.compareTo(BigDecimal.ZERO) >= 0 && UserSession.isDirectCollection()) {
                            row.setString("ysje", "0.00");
                            row.setString("ssje", receivable.toPlainString());
                        } else {
                            row.setDecimal("ysje", shipped);
                            row.setDecimal("ssje", xyfhje.negate());
                        }
                    } else {
                        row.setString("ysje", receivable.toPlainString());
                        row.setString("ssje", "0.00");
                    }

                    // The running balance goes down by both the amount written to the row and its
                    // discount, so later rows only see what is left.
                    balance = balance.subtract(receivable).subtract(yhje).setScale(2, RoundingMode.HALF_UP);
                }

                if (!UserSession.isSyncWifiOnly) {
                    if (this.cardRow != null) {
                        this.cardRow.setString("syppye", "0.00");
                        this.cardRow.setString("ysje", balance.toPlainString());
                    }
                }
            }
        } else {
            for (Row row : this.getPaymentTable().rows) {
                row.values[row.table.getFieldIndex("syppye")] = "0.00";
                row.values[row.table.getFieldIndex("ysje")] = "0.00";
                if (row.getBoolean("sfzhpp") && !UserSession.isSyncWifiOnly) {
                    continue;
                }
                BigDecimal fhje = row.getDecimal(row.table.getFieldIndex("fhje"), -1);
                BigDecimal xyfhje = row.getDecimal(row.table.getFieldIndex("xyfhje"), -1);
                BigDecimal thje = row.getDecimal(row.table.getFieldIndex("thje"), -1);
                BigDecimal prepaid = row.getDecimal(row.table.getFieldIndex("ppye"), -1);
                UUID currentBrandId = row.getUuid(row.table.getFieldIndex("ppid"));
                BigDecimal dclje = fhje.subtract(thje).subtract(xyfhje).setScale(2, RoundingMode.HALF_UP);
                BigDecimal yhje = row.getDecimal(row.table.getFieldIndex("yhje"), -1);
                BigDecimal receivable = dclje.subtract(yhje);
                // Cap the row at the remaining balance, same sign
                if ((receivable.compareTo(balance) > 0 && balance.doubleValue() >= 0.0D
                        || receivable.negate().compareTo(balance.negate()) > 0 && balance.doubleValue() <= 0.0D)
                        && !UserSession.isDirectCollection()) {
                    receivable = balance;
                }

                BigDecimal ssje = BigDecimal.ZERO;
                // Prepaid balance is used only for a positive receivable on a brand with prepaid
                // money, and only under YSKKH, or HHSKKH with the inventory flag. It is capped at
                // the receivable. Example: receivable 40 with prepaid 100 uses 40.
                if (receivable.compareTo(ssje) > 0 && prepaid.compareTo(BigDecimal.ZERO) > 0
                        && (settlementType == SettlementType.HHSKKH && UserSession.isInventoryVisibleFlag() || settlementType == SettlementType.YSKKH)) {
                    if (receivable.compareTo(prepaid) < 0) {
                        prepaid = receivable;
                    }

                    if (UserSession.isFirstLoad() && prepaid.compareTo(BigDecimal.ZERO) > 0 && UserSession.isSyncing()) {
                        // When first loading while syncing, any amount that allocateAmount returns
                        // is taken off the prepaid share.
                        BigDecimal allocated = this.allocateAmount(currentBrandId, prepaid);
                        if (allocated.compareTo(BigDecimal.ZERO) > 0) {
                            prepaid = prepaid.subtract(allocated).setScale(2, RoundingMode.HALF_UP);
                        }
                    }
                } else {
                    prepaid = ssje;
                }

                BigDecimal ysje;
                if (UserSession.isDirectCollection()) {
                    // With direct collection the unpaid part is recorded as paid now (ssje), and
                    // receivable (ysje) stays zero.
                    ssje = receivable.subtract(prepaid).setScale(2, RoundingMode.HALF_UP);
                    ysje = BigDecimal.ZERO;
                } else {
                    ysje = receivable.subtract(prepaid).setScale(2, RoundingMode.HALF_UP);
                    if (UserSession.isOpenedByPushFlag()) {
                        ysje = BigDecimal.ZERO;
                    }
                }

                row.setString("ssje", ssje.toPlainString());
                row.setString("syppye", prepaid.toPlainString());
                row.setString("ysje", ysje.toPlainString());
                // Prepaid, receivable, paid and discount all come off the running balance.
                balance = balance.subtract(prepaid).subtract(ysje).subtract(ssje).subtract(yhje).setScale(2, RoundingMode.HALF_UP);
            }

            if (!UserSession.isSyncWifiOnly) {
                BigDecimal cardPrepaid = this.cardRow.getDecimal(this.cardRow.table.getFieldIndex("ppye"), -1);
                BigDecimal fhjeForCard = this.cardRow.getDecimal(this.cardRow.table.getFieldIndex("fhje"), -1);
                BigDecimal xyfhjeForCard = this.cardRow.getDecimal(this.cardRow.table.getFieldIndex("xyfhje"), -1);
                BigDecimal thjeForCard = this.cardRow.getDecimal(this.cardRow.table.getFieldIndex("thje"), -1);
                // The card brand's prepaid money can cover only its own open shipments, which is
                // fhje minus xyfhje minus thje.
                BigDecimal cardPPRemain = fhjeForCard.subtract(xyfhjeForCard).subtract(thjeForCard);
                this.cardRow.values[this.cardRow.table.getFieldIndex("syppye")] = "0.00";
                this.cardRow.values[this.cardRow.table.getFieldIndex("ysje")] = "0.00";
                if (balance.compareTo(BigDecimal.ZERO) > 0 && cardPrepaid.compareTo(BigDecimal.ZERO) > 0 && cardPPRemain.compareTo(BigDecimal.ZERO) > 0
                        && (settlementType == SettlementType.HHSKKH && UserSession.isInventoryVisibleFlag() || settlementType == SettlementType.YSKKH)) {
                    if (cardPrepaid.compareTo(cardPPRemain) > 0) {
                        cardPrepaid = cardPPRemain;
                    }
                    // If the balance is more than the capped prepaid, the prepaid goes to syppye
                    // and the rest goes to ysje, or to ssje with direct collection. Otherwise
                    // prepaid covers the whole balance, less any amount that was allocated.
                    if (balance.compareTo(cardPrepaid) > 0) {
                        if (UserSession.isFirstLoad() && cardPrepaid.compareTo(BigDecimal.ZERO) > 0 && UserSession.isSyncing()) {
                            BigDecimal allocated = this.allocateAmount(this.cardRow.getUuid("ppid"), cardPrepaid);
                            if (allocated.compareTo(BigDecimal.ZERO) > 0) {
                                cardPrepaid = cardPrepaid.subtract(allocated).setScale(2, RoundingMode.HALF_UP);
                            }
                        }

                        this.cardRow.setString("syppye", cardPrepaid.toPlainString());
                        BigDecimal rest = balance.subtract(cardPrepaid);
                        if (UserSession.isDirectCollection()) {
                            this.cardRow.setString("ssje", rest.toPlainString());
                            this.cardRow.setString("ysje", "0.00");
                        } else {
                            this.cardRow.setString("ysje", rest.toPlainString());
                        }
                    } else {
                        BigDecimal allocated;
                        BigDecimal used;
                        if (balance.compareTo(BigDecimal.ZERO) > 0 && UserSession.isSyncing()
                                && (allocated = this.allocateAmount(this.cardRow.getUuid("ppid"), balance)).compareTo(BigDecimal.ZERO) > 0) {
                            used = balance.subtract(allocated).setScale(2, RoundingMode.HALF_UP);
                        } else {
                            used = balance;
                        }

                        balance = balance.subtract(used);
                        this.cardRow.setString("syppye", used.toPlainString());
                        if (!UserSession.isDirectCollection()) {
                            this.cardRow.setString("ysje", balance.toPlainString());
                        } else {
                            this.cardRow.setString("ssje", balance.toPlainString());
                            this.cardRow.setString("ysje", "0.00");
                        }
                    }
                } else if (!UserSession.isSyncWifiOnly) {
                    this.cardRow.values[this.cardRow.table.getFieldIndex("ysje")] = balance.toPlainString();
                } else {
                    this.cardRow.setString("ssje", balance.toPlainString());
                    this.cardRow.setString("ysje", "0.00");
                }
            }
        }

        // The coupon amount input and its label can be edited only when cross sale is allowed.
        // Totals and the list are refreshed last so they show the rows that were just written.
        this.amountInput.setEnabled(UserSession.isCrossSaleAllowed);
        this.discountLabel.setEnabled(UserSession.isCrossSaleAllowed);
        this.updateTotals();
        this.refreshPaymentList();
    }
}
