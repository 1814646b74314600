package server;

import java.sql.PreparedStatement;
import java.util.List;
import java.util.Map;

/** What the company server replacement holds, for the tests to set and check (its tables, by SQL). */
public final class ServerRows {
    private ServerRows() {
    }

    public static List<Map<String, String>> select(String sql, String... args) throws Exception {
        return FakeCompanyServer.ops.rows(sql, args);
    }

    /** The server's next number of a bill type, as it numbers the bills it stores. */
    public static String billNumber(String type) throws Exception {
        return FakeCompanyServer.ops.billNumber(type);
    }

    /**
     * Runs directly on the fake server's connection; the statement is closed even when it throws.
     */
    public static void exec(String sql, String... args) throws Exception {
        try (PreparedStatement st = FakeCompanyServer.ops.db.prepareStatement(sql)) {
            // JDBC parameters count from 1, and every argument is bound as a string.
            for (int i = 0; i < args.length; i++) st.setString(i + 1, args[i]);
            st.executeUpdate();
        }
    }
}
