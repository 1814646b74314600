/*
 * Serializable holder of a customer id and an arrival time, with a readable toString.
 */
package app.sales;

import app.util.bind.ValueHelper;
import app.util2.DateUtils;

import java.io.Serializable;

public class ArrivalStore implements Serializable
{
    /**
     * 门店ID
     */
    public String customerId;
    /**
     * 到店时间
     */
    public long arrivalTime;


    public ArrivalStore()
    {
        customerId = "";
        // Epoch milliseconds taken from DateUtils.now() when the object is created.
        arrivalTime = DateUtils.now().getTime();
    }

    public String toString()
    {
        StringBuilder sb = ValueHelper.newBuilder("ArrivalStore{");
        sb.append("CustomerId='");
        sb.append(customerId);
        sb.append('\'');
        sb.append(", ");
        // The time is printed under the label DDSJ as the raw millisecond count.
        sb.append("DDSJ");
        sb.append('=');
        sb.append(arrivalTime);
        sb.append('}');
        return sb.toString();
    }
}
