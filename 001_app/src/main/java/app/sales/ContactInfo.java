/*
 * Holds one free-text remark, which the no-argument constructor sets to an empty string.
 */
package app.sales;

import app.util2.GuidHelper;

public class ContactInfo {

    public String remark;

    public ContactInfo() {
        GuidHelper.emptyGuid();
        remark = "";
    }


}
