package com.ixrilor.fenxiao.bean.userconfig;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * 指定客户退货日期设置：方式 type 和对应的值 value。
 */
public class Zdkhthrq implements Serializable {
    /**
     * A new setting has type "0" and an empty value. The SerializedName keys are the JSON names
     * Gson reads and writes.
     */
    @SerializedName("type")
    private String type = "0";

    @SerializedName("value")
    private String value = "";

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
