/*
 * Asks the server whether an operator may act for a salesman and hands the boolean answer to a
 * callback. The ids are packed into JSON, encrypted with DesUtils and posted as get_yh_ywy_qx on
 * an io thread. The result is delivered on the Android main thread, where a failure only shows a
 * toast and the callback is not called.
 */
package app.sales.query;

import app.net.Settings2;
import app.util2.ConvertUtils;
import app.util2.DesUtils;
import app.util2.UiHelper;
import com.google.gson.JsonObject;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.util.UUID;

public class SalesmanPermissionService {
    public void checkSalesmanPermission(final UUID operatorId, final UUID salesmanId, PermissionCallback callback) {
        Observable.create(new ObservableOnSubscribe<Boolean>() {
            @Override
            public void subscribe(ObservableEmitter<Boolean> emitter) {
                JsonObject parameters = new JsonObject();
                parameters.addProperty("yhid", operatorId.toString());
                parameters.addProperty("ywyid", salesmanId.toString());
                String remark = DesUtils.encrypt(parameters.toString(), DesUtils.KEY);
                Settings2 settings = new ArchiveDownloader().postRequest("get_yh_ywy_qx", remark);
                // With code 0, the remark text is converted by ConvertUtils.toBoolean into the
                // answer; any other code turns name into the error message.
                if (settings.code == 0) {
                    Boolean success = ConvertUtils.toBoolean(settings.remark);
                    emitter.onNext(success);
                    emitter.onComplete();
                } else {
                    Throwable e = new Throwable(settings.name);
                    emitter.onError(e);
                }
            }
        })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer() {
                    @Override
                    public void onSubscribe(Disposable d) {
                    }

                    @Override
                    public void onNext(Object value) {
                        Boolean flag = (Boolean) value;
                        if (callback != null) callback.onResult(flag);
                    }

                    @Override
                    public void onError(Throwable e) {
                        UiHelper.showToast(e.getMessage());
                    }

                    @Override
                    public void onComplete() {
                    }
                });
    }

    public interface PermissionCallback {
        void onResult(boolean flag);
    }
}
