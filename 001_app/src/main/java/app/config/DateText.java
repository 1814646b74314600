/*
 * Pairs a note with a date string, set by formatting a Date through DateUtils.formatDateTime.
 */
package app.config;

import app.util2.DateUtils;

import java.util.Date;

public class DateText {
    public String note = "";
    public String dateText = "1900-01-01";

    public void setDateText(Date date) {
        dateText = DateUtils.formatDateTime(date);
    }
}
