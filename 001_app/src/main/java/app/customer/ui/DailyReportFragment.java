/*
 * Lists one day's sales documents for the current user. Changing the date runs loadReports again,
 * which sends an encrypted request for that date on an io thread. A zero result code stores the
 * returned table locally through syncReports and shows it; any other code, or an exception, falls
 * back to the records stored locally for that date. The table reaches the list adapter on the main
 * thread, and a loading dialog stays up while the request runs. shouldShowNotice decides from a
 * single permission row for the user.
 */
package app.customer.ui;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import android.widget.ArrayAdapter;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ListView;

import app.adapter.DateRecordAdapter;
import app.config.UserSession;
import app.data.Row;
import app.data.Table;
import app.dialog.BaseFragment;
import app.net.Settings2;
import app.sales.SalesDocument;
import app.sales.query.ArchiveDownloader;
import app.sales.query.SalesQueries;
import app.util2.DateUtils;
import app.util2.DesUtils;
import app.util2.UiHelper;

import io.reactivex.android.schedulers.AndroidSchedulers;

import java.util.Calendar;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class DailyReportFragment extends BaseFragment{
    public ListView reportList;
    public EditText dateInput;

    public DateRecordAdapter adapter;
    public Calendar calendar = Calendar.getInstance();

    /**
     * Each server row is matched to a local SalesDocument by its id column. An unknown id is
     * inserted with all the listed columns copied, while a known one only has its print count
     * refreshed and is updated. An empty table changes nothing.
     */
    public static void syncReports(DailyReportFragment fragment, Table table) {
        for(final Row row: table.rows) {
            // Field indexes are looked up by name on each row's own table, so the column order of
            // the response does not matter.
            SalesDocument document = SalesDocument.findById(row.getUuid(row.table.getFieldIndex("id")));

            if(document == null) {
                document = new SalesDocument();
                document.id = row.getUuid(row.table.getFieldIndex("id"));
                document.userId = row.getUuid(row.table.getFieldIndex("yhid"));
                document.date = row.getDate(row.table.getFieldIndex("rq"));
                document.setDeleted(true);
                document.signature = row.getString(row.table.getFieldIndex("qm"));
                document.printId = row.getUuid(row.table.getFieldIndex("printid"));
                document.mobileId = row.getString(row.table.getFieldIndex("mobileid"));
                document.customerName = row.getString(row.table.getFieldIndex("khmc"));
                document.customerId = row.getUuid(row.table.getFieldIndex("khid"));
                document.setPrintCount(row.getInt(row.table.getFieldIndex("dycs")));
                document.content = row.getString(row.table.getFieldIndex("djnr"));
                document.type = row.getString(row.table.getFieldIndex("djlx"));
                document.insert();
            } else {
                // An existing document keeps its other stored values; only the print count follows
                // the server.
                document.setPrintCount(row.getInt(row.table.getFieldIndex("dycs")));
                document.update();
            }
        }
    }

    /**
     * Returns true when no permission row exists or when its Field1 is true, and returns false
     * only when a row exists with Field1 false.
     */
    public static boolean shouldShowNotice() {
        Row row_permission = SalesQueries.fetchUserCdPermission(UserSession.userId, UUID.fromString("50951527-4003-4AB8-A4E2-0082E43FBF70"));

        if(row_permission == null || row_permission.getBoolean("Field1")) {
            return true;
        }
        return false;
    }

    /**
     * The picker's month is zero-based like Calendar's, so it is passed through unchanged, and the
     * new date then triggers a reload.
     */
    public void onDateChanged(DatePicker view, int year, int month, int day) {
        this.calendar.set(year, month, day);
        dateInput.setText(DateUtils.formatDate(calendar.getTime()));
        this.loadReports();
    }

    public final void loadReports() {
        Observable.create(new ObservableOnSubscribe<Table>() {
            @Override
            public void subscribe(ObservableEmitter<Table> emitter) throws JSONException {
                // The request body holds the user id, the selected date as start date and a fixed
                // type value, and is encrypted with DesUtils before it is sent.
                JSONObject jSONObject = new JSONObject();
                jSONObject.put("yhid", UserSession.userId.toString());
                jSONObject.put("ksrq", DateUtils.formatDate(DailyReportFragment.this.calendar.getTime()));
                jSONObject.put("type", "2");
                String object = DesUtils.encrypt(jSONObject.toString(), DesUtils.KEY);
                ObservableEmitter<Table> observableEmitter = emitter;
                // Failures from the request and from parsing are caught below, so this path emits
                // one table and completes. onError is reached only when building the request or
                // the local fallback itself throws.
                try {
                    ArchiveDownloader archiveDownloader = new ArchiveDownloader();
                    Settings2 settings2 = archiveDownloader.requestWithTimeout("list_djnr", object);

                    final Table table;
                    // On code 0 the first returned table is both written to local storage and
                    // emitted, so the list shows the server rows.
                    if(settings2.code == 0) {
                        table = settings2.source.getTable(0);

                        DailyReportFragment.syncReports(DailyReportFragment.this, table);
                    } else {
                        // A nonzero code shows the local records for the same date instead.
                        table = SalesQueries.findSalesRecordsByDate(DailyReportFragment.this.calendar.getTime());
                    }
                    observableEmitter.onNext(table);
                } catch(Exception localException) {
                    // fall back to the locally stored records
                    Table localTable = SalesQueries.findSalesRecordsByDate(DailyReportFragment.this.calendar.getTime());
                    observableEmitter.onNext(localTable);
                }
                observableEmitter.onComplete();
            }
        }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Observer() {
            @Override
            public void onSubscribe(Disposable disposable) {
                // Shown at subscription, before the request starts, and dismissed on completion
                // and on error alike.
                UiHelper.showLoading(activity, "加载", "正在加载......");
            }

            @Override
            public void onNext(Object param1Object) {
                Table table = (Table)param1Object;
                ArrayAdapter arrayAdapter = adapter;
                // The list is replaced rather than appended to: it is cleared, then every row of
                // the emitted table is added.
                arrayAdapter.clear();
                arrayAdapter.addAll(table.rows);
            }

            @Override
            public void onComplete() {
                UiHelper.dismissProgress();
            }

            @Override
            public void onError(Throwable e) {
                // On error the list is emptied rather than left showing the previous date's rows.
                DailyReportFragment.this.adapter.clear();
                UiHelper.dismissProgress();
            }
        });
    }

    public static OrderPrintInfoFragment newInstance() {
        OrderPrintInfoFragment fragment = new OrderPrintInfoFragment();

        return fragment;
    }
}
