package app.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import app.net.Settings2;
import app.util2.DateUtils;

import java.util.UUID;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The server's reply object and the .NET DataSet shape inside it, as Settings2/ResultSet/Row read them. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ServerReplyParsingTest {
    private static final String ID = "8E0C5A2E-1111-2222-3333-444455556666";
    private static final String REPLY = "{\"code\":0,\"name\":\"\",\"remark\":\"R\",\"token\":\"t1\",\"enabled\":true,"
            + "\"source\":{\"Table\":[{\"ID\":\"" + ID + "\",\"MC\":\"品牌A\",\"SFZF\":\"0\",\"XGDJ\":\"true\",\"JG\":\"12.50\","
            + "\"GXSJ\":\"2026-05-01T08:30:00\",\"CKID\":\"\",\"SL\":\"\"},"
            + "{\"ID\":\"" + ID + "\",\"MC\":\"B\",\"SFZF\":\"1\",\"XGDJ\":\"\",\"JG\":\"2\",\"GXSJ\":\"2026-05-02\",\"CKID\":\"\",\"SL\":\"3\"}],"
            + "\"Table1\":[]}}";

    @Test
    public void replyObjectAndTablesAreRead() {
        Settings2 reply = new Settings2(REPLY);
        assertEquals(0, reply.code);
        assertEquals("t1", reply.token);
        assertTrue(reply.enabled);
        assertEquals(2, reply.source.getTableCount());
        assertEquals(2, reply.source.getTotalRows());
        assertEquals(0, reply.source.getTable(1).getRowCount());
        Table table = reply.source.getTable(0);
        // the names are read lower-cased, the text keeps its case; lookups by any case find the fields
        assertEquals("id", table.getField(0).name);
        assertEquals(table.getFieldIndex("mc"), table.getFieldIndex("MC"));
        assertEquals("品牌A", table.getRow(0).getString("MC"));
        assertEquals(12.5, table.getRow(0).getDouble("JG"), 0);
        assertEquals(0, new java.math.BigDecimal("14.5").compareTo(table.sumField("jg", 2)));
        // matched by the server's upper-case guid text, as the receipt matches a product's lines
        assertEquals(0, new java.math.BigDecimal("14.5").compareTo(table.sumWhere("jg", "id", ID)));
    }

    @Test
    public void textValuesFollowTheRowRules() {
        Table table = new Settings2(REPLY).source.getTable(0);
        Row first = table.getRow(0);
        Row second = table.getRow(1);
        assertEquals(UUID.fromString(ID), first.getUuid("id"));
        // the empty text the server sends for NULL reads as the empty guid, 0, false and 2000-01-01
        assertEquals(new UUID(0, 0), first.getUuid("CKID"));
        assertEquals(0, first.getInt("SL"));
        assertEquals(3, second.getInt("SL"));
        assertFalse(second.getBoolean("XGDJ"));
        assertEquals("2000-01-01", DateUtils.format2(first.getDate(first.table.getFieldIndex("CKID")), "yyyy-MM-dd"));
        assertTrue(first.getBoolean("XGDJ"));
        assertFalse(first.getBoolean("SFZF"));
        assertTrue(second.getBoolean("SFZF"));
        // the ISO "T" of a .NET date parses, with its time
        assertEquals("2026-05-01 08:30:00", DateUtils.format2(first.getDate("GXSJ"), "yyyy-MM-dd HH:mm:ss"));
        assertEquals("2026-05-02", DateUtils.format2(second.getDate("gxsj"), "yyyy-MM-dd"));
        // a decimal default (as the receivable details give one) reads back unchanged by name
        Table amounts = new Table();
        amounts.addField("je", ColumnType.BigDecimal).setValue(new java.math.BigDecimal("12.5"));
        assertEquals(new java.math.BigDecimal("12.5"), amounts.newRow().getDecimal("je"));
    }

    @Test
    public void errorReplyCarriesItsMessageAndNoRows() {
        Settings2 reply = new Settings2("{\"code\":1,\"name\":\"用户名或密码错误！\",\"remark\":\"\",\"token\":\"\",\"enabled\":true,\"source\":\"\"}");
        assertEquals(1, reply.code);
        assertEquals("用户名或密码错误！", reply.name);
        assertTrue(reply.source.isEmpty());
    }
}
