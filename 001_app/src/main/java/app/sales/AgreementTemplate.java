/*
 * Maps one row of the local XY_XYMB table to an object with change tracking. Each setter stores
 * its value and raises a matching dirty flag; update() builds ContentValues from only the flagged
 * columns and updates the row whose id matches, while insert() writes every column. findByType
 * runs a query, takes the first row and fills a new object through fillFromCursor, which itself
 * calls the setters.
 */
package app.sales;

import android.content.ContentValues;
import android.database.Cursor;

import app.util2.ConvertUtils;
import app.util2.DateUtils;
import app.util2.DbUtils;
import app.util2.GuidHelper;

import java.util.Date;
import java.util.UUID;

public class AgreementTemplate
{
    // ID
    public UUID id;
    // 类型
    public int type;
    // 模板内容
    public String template;
    // 创建日期
    public Date createDate;
    // 修改日期
    public Date modifyDate;
    // 操作人
    public String operator;
    public UUID companyGuid;
    /**
     * Starts with every dirty flag cleared, ids from GuidHelper.emptyGuid(), empty strings and
     * DateUtils.defaultDate() dates, so update() on a fresh object puts no columns into its
     * ContentValues.
     */
    public AgreementTemplate()
    {
        typeDirty = false;
        templateDirty = false;
        createDateDirty = false;
        modifyDateDirty = false;
        operatorDirty = false;
        companyDirty = false;

        id = GuidHelper.emptyGuid();
        type = 0;
        template = "";
        createDate = DateUtils.defaultDate();
        modifyDate = DateUtils.defaultDate();
        operator = "";
        companyGuid = GuidHelper.emptyGuid();
    }

    /**
     * Reads columns by position 0 to 5, so the query must select id, lx, xymb, cjrq, xgrq and czr
     * in that order. Because values go through the setters, a loaded object has type, template,
     * both dates and operator flagged dirty, and a following update() writes all five back; id is
     * assigned directly and is not flagged.
     */
    public final void fillFromCursor(Cursor cursor)
    {
        id = ConvertUtils.toUuid(cursor.getString(0));
        setType(cursor.getInt(1));
        setTemplate(cursor.getString(2));
        setCreateDate(ConvertUtils.toDate(cursor.getString(3)));
        setModifyDate(ConvertUtils.toDate(cursor.getString(4)));
        setOperator(cursor.getString(5));
    }

    public long update()
    {
        ContentValues values = new ContentValues();
        // The int is stored as text, for example type 3 becomes "3".
        if(typeDirty){values.put("lx", "" + this.type);}
        if(operatorDirty){values.put("czr", this.operator);}
        if(createDateDirty){values.put("cjrq", DateUtils.formatDate(this.createDate));}
        if(modifyDateDirty){values.put("xgrq", DateUtils.formatDate(this.modifyDate));}
        if(templateDirty){values.put("xymb",this.template);}
        if(companyDirty){values.put("companyGuid", companyGuid.toString());}
        // The id is only a bound argument of the where clause and is never among the updated
        // columns.
        return DbUtils.update2("XY_XYMB", values, " id = ?", new String[] {this.id.toString()});
    }

    public long insert()
    {
        ContentValues values = new ContentValues();
        values.put("id",this.id.toString());
        values.put("lx", "" + this.type);
        values.put("czr", this.operator);
        values.put("cjrq", DateUtils.formatDate(this.createDate));
        values.put("xgrq", DateUtils.formatDate(this.modifyDate));
        values.put("xymb",this.template);
        values.put("companyGuid", companyGuid.toString());
        return DbUtils.insert("XY_XYMB", values);
    }

    public boolean typeDirty;
    public void setType(int v)
    {
        this.type = v;
        typeDirty = true;
    }
    public boolean templateDirty;
    public void setOperator(String v)
    {
        this.operator = v;
       operatorDirty = true;
    }
    public boolean operatorDirty;
    public void setCreateDate(Date v)
    {
        this.createDate = v;
        createDateDirty = true;
    }
    public boolean createDateDirty;
    public void setTemplate(String v)
    {
        this.template = v;
        templateDirty = true;
    }

    public boolean modifyDateDirty;
    /**
     * No setter here raises companyDirty; callers that change companyGuid must set it themselves
     * for update() to include that column.
     */
    public boolean companyDirty;
    public void setModifyDate(Date v)
    {
        this.modifyDate = v;
        modifyDateDirty = true;
    }

    public static AgreementTemplate findByType(int type)
    {
        String sql = "select id, lx, xymb, cjrq, xgrq, czr, companyGuid \n"
                + "from xy_xymb  where lx = " + type;
        Cursor cursor = DbUtils.rawQuery2(sql);
        try
        {
            // Only the first matching row is used; later rows with the same type are ignored, and
            // null is returned when none match.
            if (cursor.moveToNext())
            {
                AgreementTemplate model = new AgreementTemplate();
                model.fillFromCursor(cursor);
                return model;
            }
            return null;
        }
        finally
        {
            cursor.close();
        }
    }

}
