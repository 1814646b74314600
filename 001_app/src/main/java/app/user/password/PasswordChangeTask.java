/*
 * Sends a password change request and reports the outcome to an RxJava emitter. It packs the user
 * id, the old and new password texts and a device id into a one-row table named Table. That table
 * is serialized to JSON, encrypted with DesUtils and posted as changepassword. A response code of
 * 0 emits 1 and completes; any other code errors with the response's name as the message.
 */
package app.user.password;

import app.config.UserSession;
import app.data.Row;
import app.data.Table;
import app.net.Settings2;
import app.sales.query.ArchiveDownloader;
import app.util2.DeviceUtils;
import app.util2.DesUtils;

import d.t.JsonUtil;

import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;

public class PasswordChangeTask implements ObservableOnSubscribe<Integer> {
    public final ChangePasswordBase fragment;

    public PasswordChangeTask(final ChangePasswordBase is) {
        this.fragment = is;
    }

    @Override
    public final void subscribe(final ObservableEmitter<Integer> observableEmitter) {
        // Fields must be added before getFieldIndex can find them, and the row is created from the
        // table so its values array matches these four fields.
        final Table table = new Table();
        table.addField("yhid");
        table.addField("ymm");
        table.addField("xmm");
        table.addField("mobileid");
        final Row row = table.newRow();
        table.name = "Table";
        row.values[row.table.getFieldIndex("yhid")] = UserSession.userId.toString();
        row.values[row.table.getFieldIndex("ymm")] = this.fragment.EditTextChange.getText().toString();
        // The confirmation text is not sent, since the fragment has already required it to equal
        // this one.
        row.values[row.table.getFieldIndex("xmm")] = this.fragment.InputMobileId.getText().toString();
        row.values[row.table.getFieldIndex("mobileid")] = DeviceUtils.getDeviceId2();
        table.addRow(row);
        final Settings2 postRequest = new ArchiveDownloader().postRequest("changepassword", DesUtils.encrypt(JsonUtil.toJson(table), DesUtils.KEY));
        if (postRequest.code == 0) {
            observableEmitter.onNext(1);
            observableEmitter.onComplete();
            return;
        }
        // The observer shows this message as its toast.
        observableEmitter.onError(new Throwable(postRequest.name));
    }
}
