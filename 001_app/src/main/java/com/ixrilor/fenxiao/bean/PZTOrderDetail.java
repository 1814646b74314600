/*
 * Holds one product line of an order: code, name, spec, unit, a shelf-life value and its unit, a
 * date string, quantity, price, total, type, certificate, origin and licence number. Every field
 * starts at zero or a non-null default, so a read before any setter sees that value rather than
 * null. The accessors read or write the public fields directly, apart from the date setter, which
 * converts its argument.
 */
package com.ixrilor.fenxiao.bean;

import app.util2.DateUtils;

import java.math.BigDecimal;
import java.util.Date;

public class PZTOrderDetail {
    public String procode = "";
    public String proname = "";
    public String proSpec = "";
    public int validdate = 0;
    public int validdateUnit = 0;
    public String proUnit = "";
    public String proIpc = "";
    public int proCount = 0;
    /**
     * total is stored as given; nothing here computes it from price and proCount, so callers must
     * keep the two consistent.
     */
    public BigDecimal price = BigDecimal.ZERO;
    public BigDecimal total = BigDecimal.ZERO;
    public String protype = "1.";
    public String inspCert = "";
    public String chandi = "";
    public String licenseno = "";

    public String getChandi() {
        return chandi;
    }

    public void setChandi(String chandi) {
        this.chandi = chandi;
    }

    public String getInspCert() {
        return inspCert;
    }

    public void setInspCert(String inspCert) {
        this.inspCert = inspCert;
    }

    public String getLicenseno() {
        return licenseno;
    }

    public void setLicenseno(String licenseno) {
        this.licenseno = licenseno;
    }

    public String getProtype() {
        return protype;
    }

    public void setProtype(String protype) {
        this.protype = protype;
    }

    public String getProcode() {
        return procode;
    }

    public void setProcode(String procode) {
        this.procode = procode;
    }

    public String getProname() {
        return proname;
    }

    public void setProname(String proname) {
        this.proname = proname;
    }

    public String getProSpec() {
        return proSpec;
    }

    public void setProSpec(String proSpec) {
        this.proSpec = proSpec;
    }

    public int getValiddate() {
        return validdate;
    }

    public void setValiddate(int validdate) {
        this.validdate = validdate;
    }

    public int getValiddateUnit() {
        return validdateUnit;
    }

    public void setValiddateUnit(int validdateUnit) {
        this.validdateUnit = validdateUnit;
    }

    public String getProUnit() {
        return proUnit;
    }

    public void setProUnit(String proUnit) {
        this.proUnit = proUnit;
    }

    public String getProIpc() {
        return proIpc;
    }

    /**
     * Takes a Date but stores text: the value is formatted with pattern yyyyMMdd, giving eight
     * digits of year, month and day, and getProIpc returns that string, not a Date.
     */
    public void setProIpc(Date value) {

        this.proIpc = DateUtils.format2(value, "yyyyMMdd");
    }

    public int getProCount() {
        return proCount;
    }

    public void setProCount(int proCount) {
        this.proCount = proCount;
    }

    public BigDecimal getPrice() {
        return price;
    }

    public void setPrice(BigDecimal price) {
        this.price = price;
    }

    public BigDecimal getTotal() {
        return total;
    }

    public void setTotal(BigDecimal total) {
        this.total = total;
    }
}
