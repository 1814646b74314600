package app.util2;

/**
 * The second database (SysLog, XS_Gps) under the name the log and GPS clean-up code uses; the static
 * members are those of {@link DbConnection}.
 */
public class CacheCleaner extends DbConnection {

    /** Same as {@link DbConnection#exec(String, String[])}. */
    public static void executeSql(String sql, String[] args) {
        // Like every method here, this goes through exec, which opens the database first if it is
        // closed.
        exec(sql, args);
    }

    /** Same as {@link DbConnection#exec(String, String[])}. */
    public static void executeUpdate(String sql, String[] args) {
        exec(sql, args);
    }

    /** Same as {@link DbConnection#exec(String)}. */
    public static void clear(String sql) {
        exec(sql);
    }
}
