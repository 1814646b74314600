/*
 * Gson-mapped, serializable outer object of a help-video response: the "msg" and "state" strings
 * and the "value" payload. Fields are public, so the getters and setters are optional ways to
 * reach them.
 */
package com.ixrilor.fenxiao.bean.helpvideo;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class HelpVideoState implements Serializable {

    @SerializedName("msg")
    public String msg;
    @SerializedName("state")
    public String state;

    public String getMsg() {
        return msg;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }

    public String getState() {
        return state;
    }

    public void setState(String state) {
        this.state = state;
    }

    /**
     * Gson leaves this null when the JSON has no "value" key, so callers check it before reading
     * the type list.
     */
    @SerializedName("value")
    public HelpVideoStateValue value;

    public HelpVideoStateValue getValue() {
        return value;
    }

    public void setValue(HelpVideoStateValue value) {
        this.value = value;
    }

    /**
     * Keep this constant unchanged, or previously serialized instances will no longer deserialize.
     */
    public static final long serialVersionUID = -2726149266377975967L;

}
