/*
 * Posts a sales order as an HTTP form to the address in the pzt_url_save_order string resource and
 * turns the outcome into a Settings2 whose code is 0 on success and -1 on failure. The form is
 * built from the public fields, so they must be set before submit is called. The network work runs
 * on the application's shared executor while the caller waits up to ten seconds. On success the
 * returned bill number goes to the caller in remark. It is also handed to PztUploader, saved in
 * xs_pztdh when that upload does not report code 0, and written onto the local Bill2 record.
 */
package app.sales;

import android.content.ContentValues;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.ixrilor.fenxiao.R;
import com.ixrilor.fenxiao.application.CurrentApplication;
import com.ixrilor.fenxiao.bean.PZTOrderDetail;
import com.ixrilor.fenxiao.bean.PZTOrderResult;

import app.net.Settings2;
import app.util.bind.ValueHelper;
import app.util2.DateUtils;
import app.util2.DbUtils;
import app.sales.query.SalesQueries;

import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import okhttp3.Call;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class PztOrderSubmitter {
    public String token = "";
    public String type = "1";
    public String entityCode = "";
    public String remark = "";
    /**
     * Set once, when the object is built, to today's date string from DateUtils, so a long-lived
     * submitter keeps the date of its creation.
     */
    public String jzTime = DateUtils.getTodayString();
    public String createTz = "1";
    /**
     * Sent as a single detail form field holding the Gson JSON array of these entries; an empty
     * list goes out as [].
     */
    public List<PZTOrderDetail> details = new ArrayList<>();

    /**
     * Blocks the calling thread for up to ten seconds. orderId is used in log entries, in the
     * follow-up upload and to reload the local order.
     */
    public Settings2 submit(UUID orderId) {
        CurrentApplication.getInstance();
        // The task reads the fields when it runs on the executor, not when submit is called.
        Future<Settings2> future = CurrentApplication.executorService.submit(new Callable<Settings2>() {
            @Override
            public Settings2 call() {
                Gson gson = new GsonBuilder().create();
                Settings2 response = new Settings2();

                String responseText;
                try {
                    // The URL is read inside the try, so a missing resource is caught by the
                    // general handler below and reported as code -1.
                    String url = CurrentApplication.getInstance().getResources().getString(R.string.pzt_url_save_order);

                    // A new OkHttpClient is created for every submission.
                    OkHttpClient client = new OkHttpClient();

                    Request.Builder request = new Request.Builder();
                    FormBody.Builder form = new FormBody.Builder();
                    form.add("token", PztOrderSubmitter.this.token);
                    form.add("type", PztOrderSubmitter.this.type);
                    // Remote field names differ from the Java ones: entityCode is sent as
                    // oentitycode, and jzTime as jztime on the next line.
                    form.add("oentitycode", PztOrderSubmitter.this.entityCode);
                    form.add("remark", PztOrderSubmitter.this.remark);
                    form.add("jztime", PztOrderSubmitter.this.jzTime);
                    form.add("createTz", PztOrderSubmitter.this.createTz);
                    form.add("detail", gson.toJson(PztOrderSubmitter.this.details));
                    FormBody rFormBody = form.build();

                    request.method("POST", rFormBody);
                    request.url(url);

                    Call call = client.newCall(request.build());
                    // execute runs synchronously on the executor thread. Any HTTP status reaches
                    // the parsing step, because only the body text is used.
                    Response rsp = call.execute();

                    responseText = rsp.body().string();
                } catch (UnknownHostException e) {
                    response.code = -1;
                    response.name = "\u540c\u6b65\u5230\u7968\u8bc1\u901a\u5931\u8d25\uff01\u8bf7\u786e\u8ba4\u662f\u5426\u80fd\u591f\u6b63\u5e38\u8bbf\u95ee\u7f51\u7edc\uff01";
                    SalesQueries.writeLog(
                        ValueHelper.appendUuidString(orderId, ValueHelper.newBuilder("\u540c\u6b65\u5230\u7968\u8bc1\u901a\u5931\u8d25\uff01ckzbid:")),
                        ValueHelper.newBuilder("\u65e0\u6cd5\u8bbf\u95ee\u7f51\u7edc\u3002").append(e.getMessage()).toString()
                    );
                    return response;
                } catch (Exception e) {
                    response.code = -1;
                    response.name = e.getMessage();
                    SalesQueries.writeLog(
                        ValueHelper.appendUuidString(orderId, ValueHelper.newBuilder("\u540c\u6b65\u5230\u7968\u8bc1\u901a\u5931\u8d25\uff01ckzbid:")),
                        ValueHelper.newBuilder("\u65e0\u6cd5\u8bbf\u95ee\u7f51\u7edc\u3002").append(e.getMessage()).toString()
                    );
                    return response;
                }

                PZTOrderResult result = null;

                try {
                    // When the body cannot be parsed as a PZTOrderResult, the catch puts the raw
                    // response text into name so the caller can see what came back.
                    result = gson.fromJson(responseText, PZTOrderResult.class);
                } catch (Exception e) {
                    response.code = -1;
                    response.name = ValueHelper.concatStrings("\u89e3\u6790\u7968\u8bc1\u901a\u8fd4\u56de\u7ed3\u679c\u51fa\u9519\uff0c\u8fd4\u56de\u5185\u5bb9\uff1a", responseText);
                    SalesQueries.writeLog(
                        ValueHelper.appendUuidString(orderId, ValueHelper.newBuilder("\u540c\u6b65\u5230\u7968\u8bc1\u901a\u5931\u8d25\uff01ckzbid:")),
                        ValueHelper.newBuilderPair("\u539f\u9519\u8bef\u5185\u5bb9\uff1a", responseText).toString()
                    );
                    return response;
                }

                // Status 0 means the service accepted the order. Any other status is treated as a
                // failure carrying the service's error message.
                if (result.getStatus() == 0) {
                    response.code = 0;
                    response.remark = result.getResultEntity().getBillNumber();

                    // The upload runs synchronously on this executor thread, so its time counts
                    // against the caller's ten-second wait.
                    PztUploader pr = new PztUploader();
                    pr.voucherId = orderId;
                    pr.pztNo = result.getResultEntity().getBillNumber();

                    // The number is uploaded at once; only when that does not report code 0 is it
                    // stored in xs_pztdh for a later upload.
                    if (pr.upload().code != 0) {
                        ContentValues cl = new ContentValues();
                        cl.put("ckzbid", pr.voucherId.toString());
                        cl.put("pztdh", pr.pztNo);
                        DbUtils.insert("xs_pztdh", cl);
                    }

                    // The local order is reloaded by id. If it no longer exists, only the upload
                    // or xs_pztdh step above has taken effect.
                    Bill2 order = Bill2.findById(orderId);
                    if (order != null) {
                        String newPztdh = result.getResultEntity().getBillNumber();
                        // voucherNoChanged is set only when the number actually differs, but update is called
                        // in either case.
                        if (!order.voucherNo.equals(newPztdh)) {
                            order.voucherNo = newPztdh;
                            order.voucherNoChanged = true;
                        }
                        order.update();
                    }
                } else {
                    response.code = -1;
                    // A null error message becomes an empty name, while the log line appends the
                    // message as it is.
                    response.name = result.getErrorMsg() == null ? "" : result.getErrorMsg();
                    SalesQueries.writeLog(
                        ValueHelper.appendUuidString(orderId, ValueHelper.newBuilder("\u540c\u6b65\u5230\u7968\u8bc1\u901a\u5931\u8d25\uff01ckzbid:")),
                        ValueHelper.newBuilder("\u7968\u8bc1\u901a\u8fd4\u56de\uff1a").append(result.getErrorMsg())
                            .append("\u539f\u9519\u8bef\u5185\u5bb9\uff1a").append(responseText).toString()
                    );
                }

                return response;
            }
        });

        // Prefilled so each failure branch below can set code and name on an object that is not
        // null.
        Settings2 response = new Settings2();
        try {
            // Waits at most ten seconds. On a timeout the task is not cancelled, so it may still
            // upload and update the order after -1 has been returned here.
            response = future.get(10, TimeUnit.SECONDS);
        } catch (ExecutionException e) {
            e.printStackTrace();
            response.code = -1;
            response.name = e.getMessage();
            SalesQueries.writeLog(
                ValueHelper.appendUuidString(orderId, ValueHelper.newBuilder("\u540c\u6b65\u5230\u7968\u8bc1\u901a\u5931\u8d25\uff01ckzbid:")),
                ValueHelper.newBuilder("ExecutionException").append(e.getMessage()).toString()
                );
        } catch (InterruptedException e) {
            e.printStackTrace();
            response.code = -1;
            response.name = e.getMessage();
            SalesQueries.writeLog(
                ValueHelper.appendUuidString(orderId, ValueHelper.newBuilder("\u540c\u6b65\u5230\u7968\u8bc1\u901a\u5931\u8d25\uff01ckzbid:")),
                ValueHelper.newBuilder("InterruptedException").append(e.getMessage()).toString()
                );
        } catch (TimeoutException e) {
            e.printStackTrace();
            response.code = -1;
            response.name = e.getMessage();
            SalesQueries.writeLog(
                ValueHelper.appendUuidString(orderId, ValueHelper.newBuilder("\u540c\u6b65\u5230\u7968\u8bc1\u901a\u5931\u8d25\uff01ckzbid:")),
                ValueHelper.newBuilder("TimeoutException").append(e.getMessage()).toString()
                );
        }

        return response;
    }
}
