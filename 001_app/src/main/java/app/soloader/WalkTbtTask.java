/*
 * Network task that sends a route request through NetClient and hands the outcome to the
 * NetCallback of a RouteRequestHolder. runTask turns the response into a status with
 * JsonUtil.parseStatus. Status 1 delivers the response bytes and then marks the net request 1; any
 * other status marks it 4 and passes the status to the route request. If the status cannot be
 * obtained, the net request gets 4 and the route request gets 2. Nothing is reported when the
 * holder or its callback is null.
 */
package app.soloader;

import android.content.Context;

import d.t.JsonUtil;

public final class WalkTbtTask extends NetTask {

    /**
     * Receives the results; when it or its callback is null, runTask only makes the request.
     */
    public RouteRequestHolder routeHolder;

    public WalkTbtTask(RouteRequestHolder holder, Context context, String tag, int type, String key, int firstId, int secondId, byte[] data) {
        super(context, tag, type, key, firstId, secondId, data);

        routeHolder = holder;
    }

    @Override
    public final void runTask() {
        NetResponse response = null;
        int errorCode;
        try {
            try {
                NetCallback netCallback = new NetCallback(this);
                NetClient.init();
                response = NetClient.request(netCallback);
            } catch (Throwable tr) {
                // A failed request is only printed; response stays null and is still passed to
                // parseStatus.
                tr.printStackTrace();
            }
            errorCode = JsonUtil.parseStatus("http://restapi.amap.com/v4/direction/bicycling", response);
        } catch (Throwable tr) {
            // Any failure while requesting or parsing reports the route request as failed
            try {
                tr.printStackTrace();
                ErrorReporter.report(tr, "WalkTbtTask", "runTask()");
            } finally {
                try {
                    if (routeHolder != null && routeHolder.netCallback != null) {
                        routeHolder.netCallback.setNetRequestState(requestId, requestTag, 4);
                        routeHolder.routeRequest.setRouteRequestState(2);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            return;
        }
        // A negative status is treated as 1; for example, -5 becomes 1, so the response data is
        // delivered.
        if (errorCode < 0) {
            errorCode = 1;
        }
        try {
            if (routeHolder != null && routeHolder.netCallback != null) {
                if (errorCode == 1) {
                    // Both callback calls name the request by requestId and requestTag inherited
                    // from NetTask; the bytes are passed before the state is set to 1.
                    routeHolder.netCallback.receiveNetData(requestId, requestTag, response.data, response.data.length);
                    routeHolder.netCallback.setNetRequestState(requestId, requestTag, errorCode);
                } else {
                    routeHolder.netCallback.setNetRequestState(requestId, requestTag, 4);
                    // For example, status 3 marks the net request 4 and sets the route request
                    // state to 3.
                    routeHolder.routeRequest.setRouteRequestState(errorCode);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
