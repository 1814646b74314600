// Stands in for the company's back-office server: its operations, worked out over the H2 tables that
// seed.sql creates and fills. The operation table SRV_OP (in seed.sql) says what each one does.
package server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class Ops {
    static final String ZERO = "00000000-0000-0000-0000-000000000000";
    static final Pattern TOKEN = Pattern.compile("\\{auto}|:([a-zA-Z]\\w*)");
    static final Pattern NAME = Pattern.compile("[A-Za-z_][A-Za-z0-9_]*");

    final Connection db;
    /** Columns of each table as the seed declared them: what a download of the table answers. */
    final Map<String, List<String>> declared = new HashMap<>();
    /** Columns each table has now (stored rows add theirs). */
    final Map<String, Set<String>> live = new HashMap<>();
    int socketPort;

    /** Server time as the app writes times, in its zone (-Dserver.timeZone, GMT+08); the H2 function NOW_S. */
    public static String now() {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        f.setTimeZone(java.util.TimeZone.getTimeZone(System.getProperty("server.timeZone", "GMT+08")));
        return f.format(new Date());
    }

    /** A stored text as a number, 0 when it is none (the H2 function NUM). */
    public static BigDecimal num(String text) {
        try {
            return new BigDecimal(text.trim());
        } catch (RuntimeException e) {
            return BigDecimal.ZERO;
        }
    }

    Ops(String seedPath) throws SQLException {
        db = DriverManager.getConnection("jdbc:h2:mem:company" + System.nanoTime() + ";NON_KEYWORDS=YEAR,MONTH,DAY,VALUE");
        try (PreparedStatement st = db.prepareStatement("RUNSCRIPT FROM ? CHARSET 'UTF-8'")) {
            st.setString(1, seedPath);
            st.execute();
        }
        for (Map<String, String> c : rows("SELECT TABLE_NAME T, COLUMN_NAME C FROM INFORMATION_SCHEMA.COLUMNS "
                + "WHERE TABLE_SCHEMA = 'PUBLIC' ORDER BY TABLE_NAME, ORDINAL_POSITION")) {
            live.computeIfAbsent(c.get("T"), k -> new LinkedHashSet<>()).add(c.get("C"));
            if (!c.get("C").startsWith("SRV_")) {
                declared.computeIfAbsent(c.get("T"), k -> new ArrayList<>()).add(c.get("C"));
            }
        }
    }

    /** Answers one operation: op by name, or by socket command code when op is null; who: the caller's login name (dlyhm). */
    synchronized JsonObject call(String op, int code, JsonElement body, Map<String, String> fields, Map<String, String> who) {
        try {
            Map<String, String> def = first(op != null ? "SELECT * FROM SRV_OP WHERE OP = ?" : "SELECT * FROM SRV_OP WHERE CODE = ?",
                    op != null ? op.toLowerCase() : String.valueOf(code));
            if (def == null) {
                return reply(1, "服务端没有此操作：" + (op != null ? op : code), "");
            }
            Map<String, JsonElement> p = params(body, fields);
            switch (def.get("KIND")) {
                case "Q": return statements(def.get("TABS"), def.get("ARG"), p);
                case "S": return save(def.get("TABS"), body, def.get("ARG"));
                case "H": return redCheck(def.get("TABS"), str(p, def.get("ARG")));
                default: return special(def.get("OP"), p, who);
            }
        } catch (Exception e) {
            return reply(1, "服务端处理失败：" + e.getMessage(), "");
        }
    }

    /** The request's values by lower-case name: the form fields, then the members of the (first) JSON object. */
    static Map<String, JsonElement> params(JsonElement body, Map<String, String> fields) {
        Map<String, JsonElement> p = new HashMap<>();
        fields.forEach((k, v) -> p.put(k.toLowerCase(), new JsonPrimitive(v)));
        JsonElement o = body != null && body.isJsonArray() && body.getAsJsonArray().size() > 0 ? body.getAsJsonArray().get(0) : body;
        if (o != null && o.isJsonObject()) {
            o.getAsJsonObject().entrySet().forEach(m -> p.put(m.getKey().toLowerCase(), m.getValue()));
        } else if (o != null && o.isJsonPrimitive()) {
            p.put("param", o);
        }
        return p;
    }

    static String str(Map<String, JsonElement> p, String name) {
        JsonElement v = p.get(name.toLowerCase());
        return v == null || v.isJsonNull() ? "" : v.isJsonPrimitive() ? v.getAsString() : v.toString();
    }

    // ------------------------------------------------------------------ Q: selects and changes

    JsonObject statements(String tabs, String arg, Map<String, JsonElement> p) throws SQLException {
        List<JsonArray> tables = new ArrayList<>();
        int changed = 0;
        for (String s : tabs.split("\\|")) {
            s = s.trim();
            if (!s.contains(" ")) {
                String dateCol = dateColumn(s);
                s = "SELECT z." + String.join(", z.", declared.get(s)) + " FROM " + s + " z WHERE {auto}"
                        + (dateCol != null ? " ORDER BY z." + dateCol + " DESC" : "");
            }
            List<String> args = new ArrayList<>();
            String sql = bind(s, p, args);
            boolean select = sql.startsWith("SELECT");
            if (select && !sql.startsWith("SELECT COUNT(") && p.containsKey("pageindex")) { // a page's summary row is not paged
                int size = Math.max(1, (int) num(str(p, "pagesize")).longValue());
                size = str(p, "pagesize").isEmpty() ? 20 : size;
                sql += " LIMIT " + size + " OFFSET " + Math.max(0, num(str(p, "pageindex")).intValue() - 1) * size;
            }
            try (PreparedStatement st = db.prepareStatement(sql)) {
                for (int i = 0; i < args.size(); i++) {
                    st.setString(i + 1, args.get(i));
                }
                if (select) {
                    tables.add(table(st.executeQuery()));
                } else {
                    changed += st.executeUpdate();
                }
            }
        }
        String remark = "";
        if (arg.startsWith("n")) {
            remark = String.valueOf(changed);
        } else if (arg.startsWith("1") && !tables.isEmpty()) {
            JsonArray last = tables.get(tables.size() - 1);
            remark = last.size() == 0 ? "" : last.get(0).getAsJsonObject().entrySet().iterator().next().getValue().getAsString();
        }
        int bang = arg.indexOf('!');
        if (bang >= 0 && (remark.isEmpty() || remark.equals("0"))) {
            return reply(1, arg.substring(bang + 1), remark);
        }
        return reply(0, "", remark, tables.toArray(new JsonArray[0]));
    }

    /** Turns :name into ? (a JSON array into ?, ?, ...) and {auto} into the filter of the request on table z. */
    String bind(String s, Map<String, JsonElement> p, List<String> args) {
        Matcher m = TOKEN.matcher(s);
        StringBuilder sql = new StringBuilder();
        while (m.find()) {
            String part;
            if (m.group(1) == null) {
                Matcher t = Pattern.compile("FROM (\\w+) z\\b").matcher(s);
                part = auto(t.find() ? t.group(1) : "", p, args);
            } else {
                JsonElement v = p.get(m.group(1).toLowerCase());
                List<String> values = new ArrayList<>();
                if (v != null && v.isJsonArray()) {
                    v.getAsJsonArray().forEach(e -> values.add(e.isJsonNull() ? "" : e.getAsString()));
                } else {
                    values.add(str(p, m.group(1)));
                }
                args.addAll(values);
                part = String.join(", ", java.util.Collections.nCopies(Math.max(1, values.size()), "?"));
                if (values.isEmpty()) {
                    args.add("");
                }
            }
            m.appendReplacement(sql, Matcher.quoteReplacement(part));
        }
        return m.appendTail(sql).toString();
    }

    /** The rows of table z the request asks for: changed since gxsj, in the ksrq..jsrq dates, equal to each named column. */
    String auto(String table, Map<String, JsonElement> p, List<String> args) {
        Set<String> cols = live.getOrDefault(table, Set.of());
        String dateCol = dateColumn(table);
        StringBuilder w = new StringBuilder("1 = 1");
        for (Map.Entry<String, JsonElement> e : p.entrySet()) {
            String k = e.getKey();
            String v = e.getValue().isJsonPrimitive() ? e.getValue().getAsString() : "";
            if (v.isEmpty() || v.equals(ZERO)) {
                continue;
            }
            if (k.equals("gxsj") && cols.contains("SRV_T")) {
                w.append(" AND z.SRV_T > ?");
            } else if ((k.equals("ksrq") || k.equals("kssj")) && dateCol != null) {
                w.append(" AND z.").append(dateCol).append(" >= ?");
            } else if ((k.equals("jsrq") || k.equals("jssj")) && dateCol != null) {
                w.append(" AND z.").append(dateCol).append(" <= ?");
                v = v + " 99";
            } else if (cols.contains(k.toUpperCase()) && NAME.matcher(k).matches()) {
                w.append(" AND z.\"").append(k.toUpperCase()).append("\" = ?");
            } else {
                continue;
            }
            args.add(v);
        }
        return w.toString();
    }

    String dateColumn(String table) {
        for (String c : new String[]{"RQ", "DDSJ", "JCRQ", "CZRQ"}) {
            if (live.getOrDefault(table, Set.of()).contains(c)) {
                return c;
            }
        }
        return null;
    }

    // ------------------------------------------------------------------ S: storing bills and records

    /** The first row each save stored in a table, by table; and all of them (the reply's tables, in the order the op names them). */
    final Map<String, String> stored = new HashMap<>();
    /** The id of the row whose child rows are being stored. */
    String parent = "";
    final Map<String, List<String>> storedAll = new HashMap<>();

    /**
     * Stores every row the request holds; keys name the table of each JSON key ("*" the top level, "a+b" tables 0 and 1).
     * numbers ("hhbh=XS_HHDD.HHBH,..."): the first stored row of each table gets a new bill number in that column, and the
     * reply's remark is {"hhbh": number, ...} (else the first stored id). The reply's tables are the stored rows, one
     * table for each table the keys name, in their order (save_sale_order: table 2, the bills the app reads back).
     */
    JsonObject save(String tabs, JsonElement body, String numbers) throws SQLException {
        Map<String, String> keys = new HashMap<>();
        Set<String> order = new LinkedHashSet<>();
        for (String kv : tabs.split(",")) {
            keys.put(kv.substring(0, kv.indexOf('=')).trim(), kv.substring(kv.indexOf('=') + 1).trim());
            order.addAll(List.of(kv.substring(kv.indexOf('=') + 1).trim().toUpperCase().replaceAll("\\.\\w+", "").split("\\+")));
        }
        List<String> ids = new ArrayList<>();
        JsonObject numbered = new JsonObject();
        stored.clear();
        storedAll.clear();
        db.setAutoCommit(false);
        try {
            walk(body, keys.get("*"), keys, ids);
            for (String kv : numbers == null || numbers.isEmpty() ? new String[0] : numbers.split(",")) {
                String name = kv.substring(0, kv.indexOf('=')).trim();
                String[] target = kv.substring(kv.indexOf('=') + 1).trim().split("\\.");
                if (stored.containsKey(target[0]) && NAME.matcher(target[1]).matches()) {
                    String no = billNumber(name.substring(0, 2));
                    exec("UPDATE \"" + target[0] + "\" SET \"" + target[1] + "\" = ? WHERE ID = ?", no, stored.get(target[0]));
                    numbered.addProperty(name, no);
                }
            }
            db.commit();
        } catch (SQLException | RuntimeException e) {
            db.rollback();
            throw e;
        } finally {
            db.setAutoCommit(true);
        }
        if (ids.isEmpty()) {
            return reply(1, "没有可保存的数据。", "");
        }
        List<JsonArray> tables = new ArrayList<>();
        for (String t : order) {
            tables.add(new JsonArray());
            for (String id : storedAll.getOrDefault(t, List.of())) {
                tables.get(tables.size() - 1).addAll(table(query("SELECT * FROM \"" + t + "\" WHERE ID = ?", id)));
            }
        }
        return reply(0, "", numbered.size() > 0 ? numbered.toString() : ids.get(0), tables.toArray(new JsonArray[0]));
    }

    void walk(JsonElement e, String table, Map<String, String> keys, List<String> ids) throws SQLException {
        if (e == null || e.isJsonNull()) {
            return;
        }
        if (e.isJsonPrimitive()) {
            String s = e.getAsString().trim();
            if (s.startsWith("{") || s.startsWith("[")) {
                walk(JsonParser.parseString(s), table, keys, ids);
            }
            return;
        }
        if (e.isJsonArray()) {
            String[] parts = table == null ? new String[]{null} : table.split("\\+");
            int i = 0;
            for (JsonElement x : e.getAsJsonArray()) {
                walk(x, x.isJsonArray() ? parts[Math.min(i++, parts.length - 1)] : parts[0], keys, ids);
            }
            return;
        }
        JsonObject o = e.getAsJsonObject();
        boolean flat = o.entrySet().stream().allMatch(m -> m.getValue().isJsonPrimitive() || m.getValue().isJsonNull());
        boolean row = table != null && !table.contains("+") && (flat || o.keySet().stream().anyMatch(k -> k.equalsIgnoreCase("id")));
        Map<String, String> values = new LinkedHashMap<>();
        Map<String, JsonElement> children = new LinkedHashMap<>();
        for (Map.Entry<String, JsonElement> m : o.entrySet()) {
            String k = m.getKey().toLowerCase();
            JsonElement v = m.getValue();
            if (row && (v.isJsonNull() || v.isJsonPrimitive())) {
                values.put(k, v.isJsonNull() ? "" : v.getAsString());
            } else {
                children.put(k, v);
            }
        }
        if (row) {
            String[] link = table.split("\\."); // TABLE.COLUMN: rows stored under a parent row get its id in COLUMN
            table = link[0];
            if (link.length > 1) {
                values.putIfAbsent(link[1].toLowerCase(), parent);
            }
            ids.add(store(table.toUpperCase(), values));
            stored.putIfAbsent(table.toUpperCase(), ids.get(ids.size() - 1));
            storedAll.computeIfAbsent(table.toUpperCase(), t -> new ArrayList<>()).add(ids.get(ids.size() - 1));
        }
        String outer = parent;
        parent = row ? ids.get(ids.size() - 1) : parent;
        for (Map.Entry<String, JsonElement> c : children.entrySet()) {
            walk(c.getValue(), keys.getOrDefault(c.getKey(), c.getKey().equals("tables") ? table : c.getKey().toUpperCase()), keys, ids);
        }
        parent = outer;
    }

    /** Inserts or replaces one row by ID, adding the columns the table lacks; a row naming another in HCDID reverses it; a bill naming an order in DDZBID delivers it. */
    String store(String table, Map<String, String> values) throws SQLException {
        if (!NAME.matcher(table).matches()) {
            throw new SQLException("bad table " + table);
        }
        values.keySet().removeIf(k -> !NAME.matcher(k).matches() || k.startsWith("srv_"));
        String id = values.getOrDefault("id", "");
        if (id.isEmpty()) {
            values.put("id", id = UUID.randomUUID().toString());
        }
        Set<String> cols = live.computeIfAbsent(table, t -> new LinkedHashSet<>());
        if (cols.isEmpty()) {
            exec("CREATE TABLE IF NOT EXISTS \"" + table + "\"(ID S, SRV_T T)");
            cols.add("ID");
            cols.add("SRV_T");
        }
        for (String k : values.keySet()) {
            if (cols.add(k.toUpperCase())) {
                exec("ALTER TABLE \"" + table + "\" ADD COLUMN \"" + k.toUpperCase() + "\" S");
            }
        }
        StringBuilder names = new StringBuilder();
        for (String k : values.keySet()) {
            names.append('"').append(k.toUpperCase()).append("\", ");
        }
        exec("MERGE INTO \"" + table + "\"(" + names + "SRV_T) KEY(ID) VALUES(" + "?, ".repeat(values.size()) + "NOW_S())",
                values.values().toArray(new String[0]));
        String hcdid = values.getOrDefault("hcdid", "");
        if (!hcdid.isEmpty() && !hcdid.equals(ZERO) && !hcdid.equals(id)) {
            exec("UPDATE \"" + table + "\" SET HCDID = ID, SRV_T = NOW_S() WHERE ID = ? AND (HCDID IS NULL OR HCDID IN ('', ?))",
                    hcdid, ZERO); // marked as the app marks a reversed bill: HCDID = its own id
        }
        String ddzbid = values.getOrDefault("ddzbid", "");
        if (table.equals("XS_CKZB") && !ddzbid.isEmpty()) { // the bill of an order to deliver (配货 104) delivers it (发货 105)
            exec("UPDATE XS_DDZB SET ZT = '105', SRV_T = NOW_S() WHERE ID = ? AND ZT = '104'", ddzbid);
        }
        return id;
    }

    // ------------------------------------------------------------------ H: may a stored bill be red-reversed

    JsonObject redCheck(String table, String id) throws SQLException {
        Map<String, String> bill = first("SELECT * FROM " + table + " WHERE ID = ?", id);
        String hcdid = bill == null ? "" : bill.getOrDefault("HCDID", "");
        if (!hcdid.isEmpty() && !hcdid.equals(ZERO)) {
            return reply(0, "该单据已经在后台红冲", hcdid);
        }
        if (bill != null && "1".equals(bill.get("TJZT"))) {
            return reply(1, "该单据已操作上交款确认，终端不能进行红冲。", "1");
        }
        return reply(0, "", ZERO);
    }

    // ------------------------------------------------------------------ X: login, session, company, version, files

    JsonObject special(String op, Map<String, JsonElement> p, Map<String, String> who) throws SQLException {
        switch (op) {
            case "yhlogin": {
                Map<String, String> user = first("SELECT * FROM XT_YH WHERE LOWER(YHM) = LOWER(?)", str(p, "userName").trim());
                if (user == null || !user.get("MM").trim().equalsIgnoreCase(str(p, "userPwd").trim())) {
                    return reply(1, "用户名或密码错误！", "");
                }
                if ("1".equals(user.get("SFZF"))) {
                    return reply(1, "此用户已禁用！", "");
                }
                exec("UPDATE XT_YH SET SRV_KEY = ?, SRV_IMEI = ? WHERE ID = ?", str(p, "lastKey"), str(p, "mobileid"), user.get("ID"));
                return reply(0, "", "", table(query("SELECT *, NOW_S() SERVERDATE FROM XT_YH WHERE ID = ?", user.get("ID"))));
            }
            case "api_user_testonline": {
                // the session of the user: the last login's time key and device; another login ends this one
                Map<String, String> user = first("SELECT * FROM XT_YH WHERE LOWER(YHM) = LOWER(?)", str(p, "name"));
                if (user == null) {
                    user = first("SELECT * FROM XT_YH WHERE LOWER(YHM) = LOWER(?)", who.getOrDefault("dlyhm", ""));
                }
                JsonObject r = new JsonObject();
                r.addProperty("command", "0");
                r.addProperty("rq", now());
                r.addProperty("message", "");
                if (user == null || "1".equals(user.get("SFZF"))) {
                    r.addProperty("return_code", "-2");
                    r.addProperty("message", user == null ? "用户不存在！" : "此用户已禁用！");
                } else if (!user.get("SRV_KEY").isEmpty() && !user.get("SRV_KEY").equals(str(p, "last_key"))
                        && !user.get("SRV_IMEI").equals(str(p, "mobile_imei"))) {
                    r.addProperty("return_code", "-1");
                } else {
                    r.addProperty("return_code", "0");
                }
                return reply(0, "", r.toString());
            }
            case "gsxx": {
                Map<String, String> gs = first("SELECT gsmc FROM XS_GSDA WHERE LOWER(SRV_ZD) = LOWER(?)", str(p, "zd").trim());
                return gs == null ? reply(1, "公司编码不存在！", "")
                        : reply(0, "", "", table(query("SELECT gsmc FROM XS_GSDA WHERE LOWER(SRV_ZD) = LOWER(?)", str(p, "zd").trim())));
            }
            case "api_datadownload_querynewcw":
                return reply(0, "", String.valueOf(socketPort));
            case "query_fenxiao_update_info": {
                // "url|prompt|force|" of a newer version than the one asking; empty url: no update
                String version = str(p, "version").isEmpty() ? str(p, "param").split("\\*")[0] : str(p, "version");
                Map<String, String> v = first("SELECT * FROM SRV_VERSION WHERE APPTYPE = 'android' AND VERSION > ? ORDER BY VERSION DESC LIMIT 1",
                        String.valueOf(num(version).intValue()));
                return reply(0, "", v == null ? "||0|" : v.get("URL") + "|" + v.get("PROMPT") + "|" + v.get("FORCE") + "|");
            }
            case "get_bill_number":
                return reply(0, "", billNumber(str(p, "billType")));
            case "serverfileupload": {
                // the file comes in Base64 pieces at their positions; the answer is its name on the server
                String path = "/upload/" + str(p, "fileName").replaceAll("[^\\w.\\-]", "_");
                byte[] piece = Base64.getMimeDecoder().decode(str(p, "data"));
                Map<String, String> old = first("SELECT PATH FROM SRV_FILE WHERE PATH = ?", path);
                byte[] data = old == null || num(str(p, "position")).longValue() == 0 ? piece : concat(file(path), piece);
                putFile(path, data);
                return reply(0, "", path);
            }
            case "desktoppagemethods": {
                // the help-video service: GetVideoGroupList answers {state, msg, value: {videotypelist}}, each group
                // with its videos (titles containing search) and their summed view counts and play time;
                // CalculateTime (the player's watch-time report, api.example) stores the report
                JsonObject r = new JsonObject();
                if (str(p, "op").equals("CalculateTime")) {
                    exec("INSERT INTO HELP_VIDEOTIME(ID, HELPERPATH, HELPNAME, VIDEOTIME, INTERVALTIME, YHID, YHZID, COMPANYGUID, CJSJ)"
                            + " VALUES (?, ?, ?, ?, ?, ?, ?, ?, NOW_S())", UUID.randomUUID().toString(), str(p, "helperPath"),
                            str(p, "helpName"), str(p, "videotime"), str(p, "intervalTime"), str(p, "yhid"), str(p, "yhzid"), str(p, "companyguid"));
                    r.addProperty("state", "ok");
                    r.addProperty("msg", "");
                    return r;
                }
                if (!str(p, "op").equals("GetVideoGroupList")) {
                    r.addProperty("state", "error");
                    r.addProperty("msg", "服务端没有此操作：" + str(p, "op"));
                    return r;
                }
                JsonArray types = table(query("SELECT t.*, (SELECT COALESCE(SUM(NUM(v.VIEWCOUNT)), 0) FROM HELP_VIDEO v WHERE v.VIDEOTYPEID = t.VIDEOTYPEID) VIEWCOUNT,"
                        + " (SELECT COALESCE(SUM(NUM(v.PLAYTIME)), 0) FROM HELP_VIDEO v WHERE v.VIDEOTYPEID = t.VIDEOTYPEID) PLAYTIME FROM HELP_VIDEOTYPE t ORDER BY NUM(t.SORT)"));
                JsonArray list = new JsonArray();
                for (JsonElement e : types) {
                    JsonObject type = lower(e.getAsJsonObject());
                    JsonArray videos = new JsonArray();
                    for (JsonElement v : table(query("SELECT * FROM HELP_VIDEO WHERE VIDEOTYPEID = ? AND VIDEOTITLE LIKE ? ORDER BY NUM(SORT)",
                            type.get("videotypeid").getAsString(), "%" + str(p, "search") + "%"))) {
                        videos.add(lower(v.getAsJsonObject()));
                    }
                    type.addProperty("playtimestr", type.get("playtime").getAsString() + "分钟");
                    type.add("videolist", videos);
                    list.add(type);
                }
                JsonObject value = new JsonObject();
                value.add("videotypelist", list);
                r.addProperty("state", "ok");
                r.addProperty("msg", "");
                r.add("value", value);
                return r;
            }
            case "createqrcode_kh_zhbd": {
                // the WeChat binding service (http://wx.<account>.example): a customer's binding QR, answered as the
                // text the app draws as the code (a ticket stored for the customer), the account's lmid in token and
                // whether it has a mini program in enabled
                String name = who.getOrDefault("host", "").replaceAll("^wx\\.|\\.example(:\\d+)?$", "");
                Map<String, String> account = first("SELECT * FROM WX_ACCOUNT WHERE NAME = ?", name);
                if (account == null || first("SELECT ID FROM XS_KHDA WHERE ID = ?", str(p, "khid")) == null) {
                    return reply(1, account == null ? "公众号不存在：" + name : "客户不存在！", "");
                }
                String ticket = UUID.randomUUID().toString();
                exec("INSERT INTO WX_KHZHBD(ID, NAME, COMPANYGUID, KHID, YWYID, CJSJ) VALUES (?, ?, ?, ?, ?, NOW_S())",
                        ticket, name, str(p, "companyguid"), str(p, "khid"), str(p, "ywyid"));
                JsonObject r = reply(0, "", account.get("QRURL") + ticket);
                r.addProperty("token", account.get("LMID"));
                r.addProperty("enabled", "1".equals(account.get("XCX")));
                return r;
            }
            default:
                return reply(1, "服务端没有此操作：" + op, "");
        }
    }

    /** The row with lower-case names, as the help-video service writes them. */
    static JsonObject lower(JsonObject row) {
        JsonObject r = new JsonObject();
        row.entrySet().forEach(m -> r.add(m.getKey().toLowerCase(), m.getValue()));
        return r;
    }

    /** The next number of a bill type as the app reads bill numbers (DDBH, CKDH: an int): the month and a count (202612001). */
    String billNumber(String type) throws SQLException {
        if (exec("UPDATE SRV_BILLNO SET N = N + 1 WHERE BILLTYPE = ?", type) == 0) {
            exec("INSERT INTO SRV_BILLNO VALUES(?, 1)", type);
        }
        String n = first("SELECT N FROM SRV_BILLNO WHERE BILLTYPE = ?", type).get("N");
        return now().substring(0, 7).replace("-", "") + String.format("%03d", Integer.parseInt(n));
    }

    /** fileupload: the attachment rows (their WebUrl is where the file is served) and the file. */
    synchronized JsonObject upload(JsonElement rows, byte[] file, String fileName) {
        try {
            JsonArray list = rows.isJsonArray() ? rows.getAsJsonArray() : new JsonArray();
            if (!rows.isJsonArray()) {
                list.add(rows);
            }
            String id = "";
            for (JsonElement r : list) {
                JsonObject o = r.getAsJsonObject();
                Map<String, String> values = new LinkedHashMap<>();
                o.entrySet().forEach(m -> values.put(m.getKey().toLowerCase(), m.getValue().isJsonNull() ? "" : m.getValue().getAsString()));
                String webUrl = values.getOrDefault("weburl", "");
                if (!webUrl.startsWith("/") || webUrl.contains("..")) {
                    webUrl = "/Attachment/" + values.getOrDefault("id", UUID.randomUUID().toString()) + "/"
                            + values.getOrDefault("filename", fileName).replaceAll("[^\\w.\\-]", "_");
                }
                values.put("weburl", webUrl);
                values.put("sfxz", "0");
                id = store("ATTACHMENT", values);
                if (file != null) {
                    putFile(webUrl, file);
                }
            }
            return reply(0, "", id);
        } catch (Exception e) {
            return reply(1, "文件保存失败：" + e.getMessage(), "");
        }
    }

    /** A stored file by its path, in any letter case (the company's web server does not mind). */
    synchronized byte[] file(String path) throws SQLException {
        try (ResultSet rs = query("SELECT DATA FROM SRV_FILE WHERE LOWER(PATH) = LOWER(?) ORDER BY PATH = ? DESC", path, path)) {
            return rs.next() ? rs.getBytes(1) : null;
        }
    }

    synchronized void putFile(String path, byte[] data) throws SQLException {
        try (PreparedStatement st = db.prepareStatement("MERGE INTO SRV_FILE(PATH, DATA) KEY(PATH) VALUES(?, ?)")) {
            st.setString(1, path);
            st.setBytes(2, data);
            st.executeUpdate();
        }
    }

    static byte[] concat(byte[] a, byte[] b) {
        byte[] r = java.util.Arrays.copyOf(a == null ? new byte[0] : a, (a == null ? 0 : a.length) + b.length);
        System.arraycopy(b, 0, r, r.length - b.length, b.length);
        return r;
    }

    // ------------------------------------------------------------------ replies and SQL helpers

    /** The reply object the app's parser reads: code, name, remark, token, enabled and source {"Table":[...],"Table1":[...]}. */
    static JsonObject reply(int code, String name, String remark, JsonArray... tables) {
        JsonObject r = new JsonObject();
        r.addProperty("code", code);
        r.addProperty("name", name);
        r.addProperty("remark", remark);
        r.addProperty("token", "");
        r.addProperty("enabled", code == 0);
        JsonObject source = new JsonObject();
        for (int i = 0; i < tables.length; i++) {
            source.add(i == 0 ? "Table" : "Table" + i, tables[i]);
        }
        r.add("source", source);
        return r;
    }

    /** Rows as JSON objects of text values (null as ""), without the server's own SRV_ columns. */
    static JsonArray table(ResultSet rs) throws SQLException {
        try (rs) {
            JsonArray rows = new JsonArray();
            ResultSetMetaData md = rs.getMetaData();
            while (rs.next()) {
                JsonObject row = new JsonObject();
                for (int i = 1; i <= md.getColumnCount(); i++) {
                    String label = md.getColumnLabel(i);
                    if (!label.toUpperCase().startsWith("SRV_") && !row.has(label)) {
                        String v = rs.getString(i);
                        row.addProperty(label, v == null ? "" : v);
                    }
                }
                rows.add(row);
            }
            return rows;
        }
    }

    ResultSet query(String sql, String... args) throws SQLException {
        PreparedStatement st = db.prepareStatement(sql);
        st.closeOnCompletion();
        for (int i = 0; i < args.length; i++) {
            st.setString(i + 1, args[i]);
        }
        return st.executeQuery();
    }

    List<Map<String, String>> rows(String sql, String... args) throws SQLException {
        List<Map<String, String>> list = new ArrayList<>();
        for (JsonElement r : table(query(sql, args))) {
            Map<String, String> m = new HashMap<>();
            r.getAsJsonObject().entrySet().forEach(e -> m.put(e.getKey().toUpperCase(), e.getValue().getAsString()));
            list.add(m);
        }
        return list;
    }

    /** The first row with all its columns (SRV_ ones included), or null. */
    Map<String, String> first(String sql, String... args) throws SQLException {
        try (ResultSet rs = query(sql, args)) {
            if (!rs.next()) {
                return null;
            }
            Map<String, String> m = new HashMap<>();
            for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++) {
                m.putIfAbsent(rs.getMetaData().getColumnLabel(i).toUpperCase(), rs.getString(i) == null ? "" : rs.getString(i));
            }
            return m;
        }
    }

    int exec(String sql, String... args) throws SQLException {
        try (PreparedStatement st = db.prepareStatement(sql)) {
            for (int i = 0; i < args.length; i++) {
                st.setString(i + 1, args[i]);
            }
            return st.executeUpdate();
        }
    }
}
