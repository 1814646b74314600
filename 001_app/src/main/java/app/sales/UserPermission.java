/*
 * Holds one permission row for the xt_yhzqxs table: its own id, a store id, a user-group id and
 * twenty boolean flags. save writes all of them as a new row, with the store id under cdid and the
 * group id under yhzid.
 */
package app.sales;

import android.content.ContentValues;

import app.util2.ConvertUtils;
import app.util2.DbUtils;
import app.util2.GuidHelper;

import java.util.UUID;

public class UserPermission {

    public UUID id;
    public UUID storeId;
    public UUID groupId;         //所属用户组id
    /**
     * Each permissionN is stored in the column fieldN with the same number, for example
     * permission7 in field7. The code gives them no other meaning.
     */
    public boolean permission1;
    public boolean permission2;
    public boolean permission3;
    public boolean permission4;
    public boolean permission5;
    public boolean permission6;
    public boolean permission7;
    public boolean permission8;
    public boolean permission9;
    public boolean permission10;
    public boolean permission11;
    public boolean permission12;
    public boolean permission13;
    public boolean permission14;
    public boolean permission15;
    public boolean permission16;
    public boolean permission17;
    public boolean permission18;
    public boolean permission19;
    public boolean permission20;


    /**
     * All three ids start as the empty GUID and every flag as false, so saving an untouched
     * instance inserts a row of all-false flags.
     */
    public UserPermission() {
        id = storeId = groupId = GuidHelper.emptyGuid();
        permission1 = permission2 = permission3 = permission4 = permission5 =
                permission6 = permission7 = permission8 = permission9 = permission10 =
                        permission11 = permission12 = permission13 = permission14 = permission15 = permission16 =
                                permission17 = permission18 = permission19 = permission20 = false;
    }

    /**
     * Builds the full column set on every call and always goes through DbUtils.insert. Each flag
     * is converted with ConvertUtils.boolToString, the same conversion Bill2.update uses for sfzf,
     * and the result of the insert is returned unchanged.
     */
    public long save() {
        ContentValues cv = new ContentValues();
        // id, storeId and groupId are dereferenced with toString, so none of them may be null when
        // save runs.
        cv.put("id", id.toString());
        cv.put("cdid", storeId.toString());
        cv.put("yhzid", groupId.toString());
        cv.put("field1", ConvertUtils.boolToString(permission1));
        cv.put("field2", ConvertUtils.boolToString(permission2));
        cv.put("field3", ConvertUtils.boolToString(permission3));
        cv.put("field4", ConvertUtils.boolToString(permission4));
        cv.put("field5", ConvertUtils.boolToString(permission5));
        cv.put("field6", ConvertUtils.boolToString(permission6));
        cv.put("field7", ConvertUtils.boolToString(permission7));
        cv.put("field8", ConvertUtils.boolToString(permission8));
        cv.put("field9", ConvertUtils.boolToString(permission9));
        cv.put("field10", ConvertUtils.boolToString(permission10));
        cv.put("field11", ConvertUtils.boolToString(permission11));
        cv.put("field12", ConvertUtils.boolToString(permission12));
        cv.put("field13", ConvertUtils.boolToString(permission13));
        cv.put("field14", ConvertUtils.boolToString(permission14));
        cv.put("field15", ConvertUtils.boolToString(permission15));
        cv.put("field16", ConvertUtils.boolToString(permission16));
        cv.put("field17", ConvertUtils.boolToString(permission17));
        cv.put("field18", ConvertUtils.boolToString(permission18));
        cv.put("field19", ConvertUtils.boolToString(permission19));
        cv.put("field20", ConvertUtils.boolToString(permission20));
        return DbUtils.insert("xt_yhzqxs", cv);
    }
}
