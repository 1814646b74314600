/*
 * Turns an order row into the three workflow steps shown for it, keyed by status codes 101, 104
 * and 105. Each step takes its label from SalesRepository's status name and its date and operator
 * from order columns.
 */
package app.config;

import app.data.Row;
import app.sales.query.SalesRepository;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * 订单工作流步骤。
 */
public class WorkflowStep {
    public Date date = null;
    public String operator = "";
    public int status = 0;
    public String label = "";

    public WorkflowStep() {
    }

    public WorkflowStep(int orderStatus, Date date, String operator, int status) {
        this.date = date;
        this.operator = operator;
        this.status = status;
        // The first character of the status name is dropped, so a status name of length zero would
        // throw here.
        this.label = SalesRepository.getOrderStatusName(orderStatus).substring(1);
    }

    public static List<WorkflowStep> buildSteps(Row order) {
        List<WorkflowStep> list = new ArrayList<>();
        // Statuses 101 to 103 fill only the first step, 104 fills two and 105 fills all three.
        // Filled steps get status 2, the step after them gets 1 and any later step gets 0. Any
        // other zt value yields an empty list.
        switch (order.getInt(order.table.getFieldIndex("zt"))) {
            case 101:
            case 102:
            case 103:
                list.add(new WorkflowStep(101, order.getDate(order.table.getFieldIndex("rq")), order.getString(order.table.getFieldIndex("czr")), 2));
                list.add(new WorkflowStep(104, null, "", 1));
                list.add(new WorkflowStep(105, null, "", 0));
                break;
            case 104:
                list.add(new WorkflowStep(101, order.getDate(order.table.getFieldIndex("rq")), order.getString(order.table.getFieldIndex("czr")), 2));
                list.add(new WorkflowStep(104, order.getDate(order.table.getFieldIndex("phrq")), order.getString(order.table.getFieldIndex("phrmc")), 2));
                list.add(new WorkflowStep(105, null, "", 1));
                break;
            case 105:
                list.add(new WorkflowStep(101, order.getDate(order.table.getFieldIndex("rq")), order.getString(order.table.getFieldIndex("czr")), 2));
                list.add(new WorkflowStep(104, order.getDate(order.table.getFieldIndex("phrq")), order.getString(order.table.getFieldIndex("phrmc")), 2));
                list.add(new WorkflowStep(105, order.getDate(order.table.getFieldIndex("fkrq")), order.getString(order.table.getFieldIndex("psrmc")), 2));
                break;
        }
        return list;
    }
}
