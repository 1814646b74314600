/*
 * Response wrapper whose result is raw JSON text; getResultEntity parses that text into a
 * PZTResultEntity holding id and billNumber, and caches the object.
 */
package com.ixrilor.fenxiao.bean;

import org.json.JSONException;
import org.json.JSONObject;

public class PZTOrderResult {

    public int           status     = -1;
    public String        errorMsg   = "";
    public String        result     = "";
    public String        statusCode = "";
    public PZTResultEntity resultEntity = null;

    public String getErrorMsg() {
        return errorMsg;
    }

    public String getResult() {
        return result;
    }

    public PZTResultEntity getResultEntity() {
        // The entity is built from result only on the first call; a later setResult does not
        // refresh it unless setResultEntity(null) is called first.
        if (resultEntity == null) {
            resultEntity = new PZTResultEntity();
            try {
                JSONObject jo = new JSONObject(result);
                resultEntity.setId(jo.getInt("id"));
                resultEntity.setBillNumber(jo.getString("billNumber"));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return resultEntity;
    }

    public int getStatus() {
        return status;
    }

    public String getStatusCode() {
        return statusCode;
    }

    public void setErrorMsg(String errorMsg) {
        this.errorMsg = errorMsg;
    }

    public void setResult(String result) {
        this.result = result;
    }

    public void setResultEntity(PZTResultEntity resultEntity) {
        this.resultEntity = resultEntity;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public void setStatusCode(String statusCode) { this.statusCode = statusCode; }


}
