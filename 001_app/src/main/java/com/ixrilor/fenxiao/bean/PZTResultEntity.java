package com.ixrilor.fenxiao.bean;

/**
 * 票证通接口返回的结果：登录返回 token，提交单据返回单据 id 和单号 billNumber。
 */
public class PZTResultEntity {
    public int id;
    /**
     * The strings start empty rather than null and id starts at 0, so a result that never had them
     * set reads "" and 0.
     */
    public String billNumber = "";
    public String token = "";

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getBillNumber() {
        return billNumber;
    }

    public void setBillNumber(String billNumber) {
        this.billNumber = billNumber;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }
}
