/*
 * Response wrapper like PZTOrderResult, except that result is already a PZTResultEntity and is set
 * directly with no parsing.
 */
package com.ixrilor.fenxiao.bean;

public class PZTResult {
    /**
     * status stays -1, and result stays null, until a setter runs.
     */
    public int                  status     = -1;
    public String               errorMsg   = "";
    public PZTResultEntity result = null;
    public String               statusCode = "";

    public String getErrorMsg()
    {
        return errorMsg;
    }

    public PZTResultEntity getResult()
    {
        return result;
    }

    public int getStatus()
    {
        return status;
    }

    public String getStatusCode()
    {
        return statusCode;
    }

    public void setErrorMsg(String errorMsg)
    {
        this.errorMsg = errorMsg;
    }

    public void setResult(PZTResultEntity result)
    {
        this.result = result;
    }

    public void setStatus(int status)
    {
        this.status = status;
    }

    public void setStatusCode(String statusCode)
    {
        this.statusCode = statusCode;
    }

}
