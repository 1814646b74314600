package app.util2;

/**
 * The database helper under the name part of the app calls it by ({@code SqliteHelper.queryHelper(...)},
 * {@code SqliteHelper.execSql(...)}...): the static members are those of {@link DbUtils}.
 */
public class SqliteHelper extends DbUtils {
}
