package d.t;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.util.Base64;
import android.util.TypedValue;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.amap.api.maps.AMap;
import com.amap.api.maps.CameraUpdateFactory;
import com.amap.api.maps.model.BitmapDescriptorFactory;
import com.amap.api.maps.model.CircleOptions;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.MarkerOptions;
import com.amap.api.maps.model.PolylineOptions;
import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.geocoder.GeocodeSearch;
import com.amap.api.services.geocoder.RegeocodeAddress;
import com.amap.api.services.geocoder.RegeocodeQuery;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.zip.GZIPInputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import app.config.AppConfig;
import app.config.AttendanceRecord;
import app.data.ResultSet;
import app.data.Row;
import app.data.Table;
import app.net.Settings2;
import app.sales.query.ArchiveDownloader;
import app.util2.AppUtils;
import app.util2.DateUtils;
import app.util2.DbUtils;
import app.util2.DesUtils;
import app.util2.FileUtils;

import lombok.SneakyThrows;

/**
 * The app's JSON and helper functions: JSON text of tables, rows, maps, lists and plain objects,
 * the server reply parser, gzip and the byte order of the socket packets, radio group
 * selection, signature bitmaps, map markers, fragment transactions and time spans.
 */
public class JsonUtil {

    public static final String DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";

    // ------------------------------------------------------------------ JSON

    /** JSON text of a table (array of rows), row, map, collection, array or plain object. */
    public static String toJson(Object value) {
        Object json = toJsonValue(value);
        // A top-level string is quoted so the result is valid JSON text, for example "a" becomes
        // "\"a\"". Other values use their JSON form, and JSONObject.NULL prints as null.
        return json instanceof String ? JSONObject.quote((String) json) : String.valueOf(json);
    }

    public static String rowToJson(Row row) {
        return toJson(row);
    }

    public static String tableToJson(Table table) {
        return toJson(table);
    }

    public static Object toJsonValue(Object value) {
        try {
            if (value == null) {
                return JSONObject.NULL;
            }
            // These pass through unchanged because JSONObject and JSONArray store them as they
            // are.
            if (value instanceof String || value instanceof Boolean || value instanceof Integer
                    || value instanceof Long || value instanceof Double || value instanceof Float
                    || value instanceof Short) {
                return value;
            }
            if (value instanceof BigDecimal) {
                // A plain string keeps every digit without exponent notation, for example 1E+3
                // becomes "1000".
                return ((BigDecimal) value).toPlainString();
            }
            if (value instanceof UUID || value instanceof Character || value instanceof Enum) {
                return value.toString();
            }
            if (value instanceof Date) {
                // A new formatter is created per call because SimpleDateFormat keeps mutable
                // state. The date is written in the device time zone.
                return new SimpleDateFormat(DATE_FORMAT, Locale.CHINA).format((Date) value);
            }
            if (value instanceof JSONObject || value instanceof JSONArray) {
                return value;
            }
            if (value instanceof Table) {
                JSONArray rows = new JSONArray();
                // A table becomes an array of row objects, in row order.
                for (Row row : ((Table) value).rows) {
                    rows.put(toJsonValue(row));
                }
                return rows;
            }
            if (value instanceof Row) {
                Row row = (Row) value;
                JSONObject object = new JSONObject();
                // Keys follow the table's field names, so every field appears and null values
                // become JSON null.
                for (String name : row.table.getFieldNames()) {
                    object.put(name, toJsonValue(row.getValue(name)));
                }
                return object;
            }
            if (value instanceof Map) {
                JSONObject object = new JSONObject();
                for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet()) {
                    // Keys go through String.valueOf, so a null key becomes "null".
                    object.put(String.valueOf(e.getKey()), toJsonValue(e.getValue()));
                }
                return object;
            }
            if (value instanceof Collection) {
                JSONArray array = new JSONArray();
                for (Object item : (Collection<?>) value) {
                    array.put(toJsonValue(item));
                }
                return array;
            }
            // Primitive arrays are read element by element through reflection, so a byte[] becomes
            // an array of numbers.
            if (value.getClass().isArray()) {
                JSONArray array = new JSONArray();
                int n = java.lang.reflect.Array.getLength(value);
                for (int i = 0; i < n; i++) {
                    array.put(toJsonValue(java.lang.reflect.Array.get(value, i)));
                }
                return array;
            }
            // a plain object: its instance fields
            JSONObject object = new JSONObject();
            // Walks up from the class to just below Object. The has check keeps a subclass field
            // over a superclass field of the same name. Static, transient and synthetic fields are
            // left out.
            for (Class<?> c = value.getClass(); c != null && c != Object.class; c = c.getSuperclass()) {
                for (Field f : c.getDeclaredFields()) {
                    int mod = f.getModifiers();
                    if (Modifier.isStatic(mod) || Modifier.isTransient(mod) || f.isSynthetic() || object.has(f.getName())) {
                        continue;
                    }
                    f.setAccessible(true);
                    object.put(f.getName(), toJsonValue(f.get(value)));
                }
            }
            return object;
        } catch (JSONException | IllegalAccessException e) {
            // JSON and reflection failures are rethrown unchecked.
            throw new IllegalArgumentException(e);
        }
    }

    /**
     * Parses a server reply: {"code":0,"name":"","remark":"","token":"","enabled":true,
     * "source":{"Table":[...],"Table1":[...]}}.
     */
    @SneakyThrows
    public static Settings2 parseResult(String text) {
        // Text that is not JSON throws JSONException, undeclared through SneakyThrows. Missing
        // keys take the defaults below: code 0, empty strings and enabled false.
        JSONObject json = new JSONObject(text);
        Settings2 settings = new Settings2();
        settings.code = json.optInt("code", 0);
        settings.name = json.optString("name", "");
        settings.remark = json.optString("remark", "");
        settings.token = json.optString("token", "");
        settings.enabled = json.optBoolean("enabled", false);
        Object source = json.opt("source");
        // source may arrive as an object or as JSON text in a string. Missing, null or empty gives
        // an empty ResultSet, so source is never null.
        if (source instanceof JSONObject) {
            settings.source = new ResultSet(source.toString());
        } else if (source instanceof String && !((String) source).isEmpty()) {
            settings.source = new ResultSet((String) source);
        } else {
            settings.source = new ResultSet();
        }
        return settings;
    }

    public static boolean isEmpty(String text) {
        // Text made only of whitespace counts as empty.
        return text == null || text.trim().isEmpty();
    }

    // ------------------------------------------------------------------ bytes

    /** gzip data of a socket download to its bytes. */
    @SneakyThrows
    public static byte[] decompress(byte[] data) {
        // Input that is not gzip data throws IOException, rethrown unchecked. The stream is closed
        // in every case.
        try (InputStream in = new GZIPInputStream(new ByteArrayInputStream(data))) {
            return readAll(in);
        }
    }

    public static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        // read returns -1 at the end of the stream. Testing > 0 also stops on 0, which a non-empty
        // buffer does not get.
        while ((n = in.read(buffer)) > 0) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    /** Little-endian int32, as the server writes it. */
    public static int bytesToInt(byte[] b) {
        // Reads only the first four bytes, lowest first. {1, 2, 0, 0} gives 0x0201 = 513.
        return (b[0] & 0xFF) | (b[1] & 0xFF) << 8 | (b[2] & 0xFF) << 16 | (b[3] & 0xFF) << 24;
    }

    public static byte[] intToBytes(int value) {
        // The inverse of bytesToInt: 513 gives {1, 2, 0, 0}.
        return new byte[]{(byte) value, (byte) (value >> 8), (byte) (value >> 16), (byte) (value >> 24)};
    }

    /** Big-endian bytes of a long (the order a GUID stores its time parts in). */
    public static byte[] longToBytes(long value) {
        byte[] b = new byte[8];
        // Fills from the last byte, so the most significant byte comes first: 1 gives seven zero
        // bytes followed by 1.
        for (int i = 7; i >= 0; i--) {
            b[i] = (byte) value;
            value >>= 8;
        }
        return b;
    }

    // ------------------------------------------------------------------ radio groups

    /** Position of the checked button among the radio buttons of the group, -1 when none. */
    public static int getCheckedIndex(RadioGroup group) {
        // Only RadioButtons are counted, so other children do not shift positions. In [button,
        // divider, button] with the third child checked, the result is 1.
        int index = 0;
        for (int i = 0; i < group.getChildCount(); i++) {
            if (group.getChildAt(i) instanceof RadioButton) {
                if (group.getChildAt(i).getId() == group.getCheckedRadioButtonId()) {
                    return index;
                }
                index++;
            }
        }
        return -1;
    }

    /** Checks the radio button at the position among the buttons of the group. */
    public static void checkRadio(RadioGroup group, int position) {
        int index = 0;
        for (int i = 0; i < group.getChildCount(); i++) {
            if (group.getChildAt(i) instanceof RadioButton) {
                // Checking through the button lets the group uncheck the previous one. A position
                // past the last button changes nothing.
                if (index == position) {
                    ((RadioButton) group.getChildAt(i)).setChecked(true);
                    return;
                }
                index++;
            }
        }
    }

    /** dp to pixels of the context's screen. */
    public static int dpToPx(Context context, float dp) {
        // Adding 0.5 rounds to the nearest pixel: 3dp at density 1.5 is 4.5, which becomes 5px.
        return (int) (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp,
                context.getResources().getDisplayMetrics()) + 0.5f);
    }

    // ------------------------------------------------------------------ bitmaps and files

    /** Saves the bitmap as {@code <root>/<package>/<name>.jpg} and returns the path. */
    @SneakyThrows
    public static String saveBitmap(Bitmap bitmap, String name) {
        // storageRoot is joined directly, so it must end with a separator. An existing file of the
        // same name is overwritten.
        File file = new File(FileUtils.storageRoot + AppUtils.packageName + File.separator + name + ".jpg");
        File dir = file.getParentFile();
        if (dir != null && !dir.exists()) {
            // The result of mkdirs is not checked. If it fails, opening the file throws, unchecked
            // through SneakyThrows.
            dir.mkdirs();
        }
        try (FileOutputStream out = new FileOutputStream(file)) {
            // JPEG has no alpha channel, so transparent pixels lose their transparency.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
        }
        return file.getAbsolutePath();
    }

    public static Bitmap scaleBitmap(Bitmap bitmap, double width, double height) {
        // Sizes are truncated toward zero. A size below 1 makes createScaledBitmap throw.
        return Bitmap.createScaledBitmap(bitmap, (int) width, (int) height, true);
    }

    public static byte[] bitmapToBytes(Bitmap bitmap) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // PNG is lossless, so the quality argument has no effect.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    /** No bitmap (the customer did not sign) gives no text. */
    public static String toBase64(Bitmap bitmap) {
        if (bitmap == null) return "";
        // NO_WRAP gives one line without line breaks.
        return Base64.encodeToString(bitmapToBytes(bitmap), Base64.NO_WRAP);
    }

    /** Video attachments (by file extension) show a play badge and load no thumbnail. */
    public static boolean isVideoExtension(String extension) {
        if (extension == null) {
            return false;
        }
        // Trimmed, lower-cased in the ROOT locale and stripped of one leading dot, so " .MP4"
        // becomes "mp4".
        String ext = extension.trim().toLowerCase(Locale.ROOT);
        if (ext.startsWith(".")) {
            ext = ext.substring(1);
        }
        return ext.equals("mp4") || ext.equals("3gp") || ext.equals("avi") || ext.equals("mov")
                || ext.equals("mkv") || ext.equals("wmv") || ext.equals("flv") || ext.equals("rmvb");
    }

    /** Packs the named folders under {@code baseDir} into the zip file {@code zipPath}. */
    public static void zipFolders(String baseDir, String zipPath, String[] folders) throws IOException {
        File zipFile = new File(zipPath);
        // Missing source folders are skipped, so the zip may contain no entries.
        if (zipFile.getParentFile() != null) {
            zipFile.getParentFile().mkdirs();
        }
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(zipFile))) {
            for (String folder : folders) {
                File dir = new File(baseDir, folder);
                if (dir.exists()) {
                    addToZip(zip, dir, folder);
                }
            }
        }
    }

    public static void addToZip(ZipOutputStream zip, File file, String entryName) throws IOException {
        if (file.isDirectory()) {
            File[] children = file.listFiles();
            if (children != null) {
                for (File child : children) {
                    // Entry names use "/" and are relative to baseDir: img/a/b.jpg is stored as
                    // "img/a/b.jpg". Empty or unreadable directories add no entry.
                    addToZip(zip, child, entryName + "/" + child.getName());
                }
            }
            return;
        }
        // Each entry must be opened before its data is written and closed after.
        zip.putNextEntry(new ZipEntry(entryName));
        try (InputStream in = new FileInputStream(file)) {
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) > 0) {
                zip.write(buffer, 0, n);
            }
        }
        zip.closeEntry();
    }

    // ------------------------------------------------------------------ time

    /** The span between two "HH:mm" times, as "2小时5分钟" or "25分钟". */
    public static String formatDuration(String start, String end) {
        try {
            SimpleDateFormat format = new SimpleDateFormat("HH:mm", Locale.CHINA);
            // Both times parse onto the same day, so the difference in ms / 60000 is minutes. An
            // end before the start counts as crossing midnight: 23:30 to 00:45 is -1365 + 1440 =
            // 75, shown as "1小时15分钟". Equal times give "0分钟"; null or unparsable input gives "--".
            long minutes = (format.parse(end).getTime() - format.parse(start).getTime()) / 60000L;
            if (minutes < 0) {
                minutes += 24 * 60;
            }
            long hours = minutes / 60;
            return hours > 0 ? hours + "小时" + minutes % 60 + "分钟" : minutes + "分钟";
        } catch (java.text.ParseException | NullPointerException e) {
            return "--";
        }
    }

    public static boolean isSameDay(Date a, Date b) {
        return DateUtils.isSameDay(a, b);
    }

    // ------------------------------------------------------------------ fragments

    public static void addFragment(FragmentManager manager, int containerId, Fragment fragment, String tag) {
        // commitAllowingStateLoss does not throw after onSaveInstanceState, but the change may be
        // lost when state is restored. The commit runs asynchronously.
        manager.beginTransaction().add(containerId, fragment, tag).commitAllowingStateLoss();
    }

    public static void hideFragment(FragmentManager manager, Fragment fragment) {
        manager.beginTransaction().hide(fragment).commitAllowingStateLoss();
    }

    public static void removeFragment(FragmentManager manager, Fragment fragment) {
        manager.beginTransaction().remove(fragment).commitAllowingStateLoss();
    }

    public static void showFragment(FragmentManager manager, Fragment fragment) {
        manager.beginTransaction().show(fragment).commitAllowingStateLoss();
    }

    // ------------------------------------------------------------------ maps

    public static void moveMapTo(double latitude, double longitude, AMap map) {
        map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(latitude, longitude), 16f));
    }

    /** Centres the map on the position and marks it, with a circle of the accuracy in metres. */
    public static void moveMapTo(double latitude, double longitude, AMap map, float accuracy) {
        moveMapTo(latitude, longitude, map);
        addLocationMarker(latitude, longitude, map, accuracy);
    }

    public static void addLocationMarker(double latitude, double longitude, AMap map, float accuracy) {
        LatLng position = new LatLng(latitude, longitude);
        map.addMarker(new MarkerOptions().position(position)
                .icon(BitmapDescriptorFactory.defaultMarker()));
        // A circle is drawn only for a positive accuracy, with the radius in metres.
        if (accuracy > 0) {
            map.addCircle(new CircleOptions().center(position).radius(accuracy)
                    .fillColor(Color.argb(40, 0, 120, 255)).strokeColor(Color.argb(120, 0, 120, 255)).strokeWidth(1f));
        }
    }

    public static void addMarker(int drawable, double latitude, double longitude, AMap map) {
        map.addMarker(new MarkerOptions().position(new LatLng(latitude, longitude))
                .icon(BitmapDescriptorFactory.fromResource(drawable)));
    }

    /** A customer on the map: its name as title, the row kept on the marker. */
    public static void addCustomerMarker(Context context, double latitude, double longitude, AMap map, Row customer,
                                         boolean offline) {
        // A coordinate of 0 or below counts as no location, and no marker is added.
        if (latitude <= 0 || longitude <= 0) {
            return;
        }
        // A row without a khmc field gets an empty title.
        String name = customer.table.hasField("khmc") ? customer.getString("khmc") : "";
        // the info window (LineMapFragment.getInfoWindow) reads the customer row of the marker's Bundle
        android.os.Bundle data = new android.os.Bundle();
        data.putSerializable("dataRow", customer);
        map.addMarker(new MarkerOptions().position(new LatLng(latitude, longitude)).title(name)
                .icon(BitmapDescriptorFactory.defaultMarker()))
                .setObject(data);
    }

    /** Draws the track points (AliLat/AliLng rows) as a line with start and end markers. */
    public static void drawTrack(Table points, AMap map, Activity activity) {
        if (points == null || points.getRowCount() == 0) {
            return;
        }
        PolylineOptions line = new PolylineOptions().width(8f).color(Color.rgb(0, 120, 255));
        LatLng first = null;
        LatLng last = null;
        for (Row row : points.rows) {
            // The -1 default and the check below skip any point without a positive position.
            double lat = row.getDouble(row.table.getFieldIndex("AliLat"), -1);
            double lng = row.getDouble(row.table.getFieldIndex("AliLng"), -1);
            if (lat <= 0 || lng <= 0) {
                continue;
            }
            last = new LatLng(lat, lng);
            if (first == null) {
                first = last;
            }
            line.add(last);
        }
        // When no point has a position, nothing is drawn.
        if (first == null) {
            return;
        }
        map.addPolyline(line);
        map.addMarker(new MarkerOptions().position(first).title("起点")
                .icon(BitmapDescriptorFactory.defaultMarker()));
        map.addMarker(new MarkerOptions().position(last).title("终点")
                .icon(BitmapDescriptorFactory.defaultMarker()));
        // The camera centres on the last point at zoom 15.
        map.moveCamera(CameraUpdateFactory.newLatLngZoom(last, 15f));
    }

    /** The address at the position (reverse geocoding), null when it can't be found. */
    public static String getAddress(double latitude, double longitude) throws Exception {
        // getFromLocation is the blocking form of the search and searches within 200 metres of the
        // point.
        GeocodeSearch search = new GeocodeSearch(AppUtils.appContext);
        RegeocodeAddress address = search.getFromLocation(
                new RegeocodeQuery(new LatLonPoint(latitude, longitude), 200f, GeocodeSearch.AMAP));
        return address == null ? null : address.getFormatAddress();
    }

    // ------------------------------------------------------------------ attendance records

    /** Writes the visit record into XS_YWYKQCB (replacing the row of the same id). */
    public static void saveAttendanceRecord(AttendanceRecord r) {
        // Each value must sit in the same position as its column. The latitude and longitude fill
        // both Latitude/Longitude and AliLat/AliLng. The ids, times and decimals are converted
        // with toString and must not be null.
        DbUtils.executeWithArgs("INSERT OR REPLACE INTO XS_YWYKQCB (ID, KQZBID, KHID, DDSJ, LDSJ, SBDDS, SFSC, XLID,"
                        + " Latitude, Longitude, AliLat, AliLng, jwdlx, addr, dwfs, dwjd, dwjl, kqlx, ztsj, tdyyid, xcbftx,"
                        + " ywyid, SFTD) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)",
                new String[]{
                        r.id.toString(), r.zoneId.toString(), r.customerId.toString(),
                        DateUtils.formatDateTime(r.startTime), DateUtils.formatDateTime(r.endTime),
                        String.valueOf(r.deviceState), r.submitted ? "1" : "0", r.routeId.toString(),
                        r.latitude.toPlainString(), r.longitude.toPlainString(),
                        r.latitude.toPlainString(), r.longitude.toPlainString(),
                        String.valueOf(r.locationType), r.address, r.positionMode,
                        r.positionLatitude.toPlainString(), r.positionLongitude.toPlainString(),
                        String.valueOf(r.attendanceType), r.stateTime.toPlainString(), r.reasonId.toString(),
                        r.visitNote, r.salesmanId.toString(), String.valueOf(r.inRange)});
    }

    /**
     * Sends the visit record to the server (api_User_saveYWYKQCB); on success it is flagged as
     * uploaded (SFSC = 1). Returns false when the server can't be reached or refuses it.
     */
    public static boolean uploadAttendanceRecord(AttendanceRecord r) {
        try {
            java.util.Map<String, Object> row = new java.util.LinkedHashMap<>();
            row.put("ID", r.id);
            row.put("KQZBID", r.zoneId);
            row.put("KHID", r.customerId);
            row.put("DDSJ", r.startTime);
            row.put("LDSJ", r.endTime);
            row.put("SBDDS", r.deviceState);
            row.put("XLID", r.routeId);
            row.put("AliLat", r.latitude);
            row.put("AliLng", r.longitude);
            row.put("jwdlx", r.locationType);
            row.put("addr", r.address);
            row.put("dwfs", r.positionMode);
            row.put("dwjd", r.positionLatitude);
            row.put("dwjl", r.positionLongitude);
            row.put("kqlx", r.attendanceType);
            row.put("ztsj", r.stateTime);
            row.put("tdyyid", r.reasonId);
            row.put("xcbftx", r.visitNote);
            row.put("ywyid", r.salesmanId);
            row.put("SFTD", r.inRange);
            // The service takes an array of rows, so the single record is wrapped in [ ]. The text
            // is DES-encrypted before it is posted.
            String json = "[" + toJson(row) + "]";
            Settings2 reply = new ArchiveDownloader().postRequest("api_User_saveYWYKQCB", DesUtils.encrypt(json, DesUtils.KEY));
            // A null reply or a non-zero code leaves SFSC at 0.
            if (reply == null || reply.code != 0) {
                return false;
            }
            // The record is marked uploaded only after the server accepts it, both in memory and
            // in the table.
            r.submitted = true;
            DbUtils.executeWithArgs("UPDATE XS_YWYKQCB SET SFSC = 1 WHERE ID = ?", new String[]{r.id.toString()});
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /** Uploads the saved record off the calling thread. */
    public static void uploadInBackground(AttendanceRecord record) {
        // The result is discarded. A failed upload leaves SFSC at 0.
        new Thread(() -> uploadAttendanceRecord(record)).start();
    }

    // ------------------------------------------------------------------ server addresses

    public static final String SERVICE_PATH = "/webservice/DataUploadService.ashx";

    /** https://host of the configured server. */
    public static String baseUrlFor(String name) {
        return AppConfig.getHttpsPrefix() + AppConfig.getServerUrlPart();
    }

    /** The data service URL followed by {@code suffix}. */
    public static String serviceUrl(String suffix) {
        return baseUrlFor("") + SERVICE_PATH + suffix;
    }

    /** "api_Ctl_Method" operations have their own path /api/Ctl/Method; the others go to the data service. */
    public static String getRequestUrl(String key) {
        // "api_User_saveYWYKQCB" becomes /api/User/saveYWYKQCB. Limit 3 keeps further underscores
        // in the method part: "api_A_b_c" becomes /api/A/b_c. Keys with fewer parts go to the data
        // service.
        if (key.startsWith("api_")) {
            String[] parts = key.split("_", 3);
            if (parts.length == 3) {
                return baseUrlFor(key) + "/api/" + parts[1] + "/" + parts[2];
            }
        }
        return serviceUrl("");
    }

    // ---- the same functions under the names other callers use ----

    /** Same as {@link JsonUtil#checkRadio}. */
    public static void checkTab(RadioGroup group, int position) {
        checkRadio(group, position);
    }

    /** Same as {@link JsonUtil#checkRadio}. */
    public static void selectTab(RadioGroup group, int position) {
        checkRadio(group, position);
    }

    /** Same as {@link JsonUtil#checkRadio}. */
    public static void setCheckedIndex(RadioGroup group, int position) {
        checkRadio(group, position);
    }

    /** Same as {@link JsonUtil#decompress}. */
    public static byte[] gunzip(byte[] data) {
        return decompress(data);
    }

    /** Same as {@link JsonUtil#decompress}. */
    public static byte[] unzip(byte[] data) {
        return decompress(data);
    }

    /** Same as {@link JsonUtil#parseResult}. */
    public static Settings2 fromJson(String text) {
        return parseResult(text);
    }

    /** Same as {@link JsonUtil#parseResult}. */
    public static Settings2 parse(String text) {
        return parseResult(text);
    }

    /** Same as {@link JsonUtil#parseResult}. */
    public static Settings2 parseResponse(String text) throws JSONException {
        return parseResult(text);
    }

    /** Same as {@link JsonUtil#parseResult}. */
    public static Settings2 parseSettings(String text) {
        return parseResult(text);
    }

    /** Same as {@link JsonUtil#moveMapTo}. */
    public static void moveCamera(double latitude, double longitude, AMap map) {
        moveMapTo(latitude, longitude, map);
    }

    /** Same as {@link JsonUtil#moveMapTo}. */
    public static void a(double latitude, double longitude, AMap map) {
        moveMapTo(latitude, longitude, map);
    }

    /** Same as {@link JsonUtil#moveMapTo}. */
    public static void a(double latitude, double longitude, AMap map, float accuracy) {
        moveMapTo(latitude, longitude, map, accuracy);
    }

    /** Same as {@link JsonUtil#getAddress}. */
    public static String c(double latitude, double longitude) throws Exception {
        return getAddress(latitude, longitude);
    }

    /** Same as {@link JsonUtil#saveAttendanceRecord}. */
    public static void c(AttendanceRecord record) {
        saveAttendanceRecord(record);
    }

    /** Same as {@link JsonUtil#saveAttendanceRecord}. */
    public static void save(AttendanceRecord record) {
        saveAttendanceRecord(record);
    }

    /** Saves the changed record as not yet uploaded, so that the visit upload sends it again. */
    public static void update(AttendanceRecord record) {
        // Clearing the flag first makes the saved row SFSC 0.
        record.submitted = false;
        saveAttendanceRecord(record);
    }

    /** Same as {@link JsonUtil#uploadInBackground}. */
    public static void b(AttendanceRecord record) {
        uploadInBackground(record);
    }

    /** Same as {@link JsonUtil#uploadInBackground}. */
    public static void store(AttendanceRecord record) {
        uploadInBackground(record);
    }

    /** Same as {@link JsonUtil#toBase64}. */
    public static String encodeBitmap(Bitmap bitmap) {
        return toBase64(bitmap);
    }
}
