/*
 * Fetches outbound-document information for one id as a Callable that returns the server's
 * Settings2 result. ValueHelper.putUuidMapAndList builds the request list from the id and the
 * ckzbid key, and the list is serialized to JSON, encrypted with DesUtils.KEY and posted as
 * get_xs_ckzb_info.
 */
package app.sales.query;

import app.net.Settings2;
import app.util.bind.ValueHelper;
import app.util2.DesUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Callable;

/**
 * 加载出库单信息
 */
public class CkzbInfoLoader implements Callable {
    public final UUID ckzbId;

    public CkzbInfoLoader(SaleOrderService saleOrderService, UUID ckzbId) {

        this.ckzbId = ckzbId;
    }

    @Override
    public Settings2 call() {
        ArchiveDownloader dl = new ArchiveDownloader();
        List<Map<String, String>> maps = new ArrayList<>(1);
        Map<String, String> p1 = new HashMap<>(1);
        ValueHelper.putUuidMapAndList(this.ckzbId,
                p1, "ckzbid",
                maps, p1);
        Settings2 rs;
        try {
            rs = dl.postRequest("get_xs_ckzb_info", DesUtils.encrypt(d.t.JsonUtil.toJson(maps), DesUtils.KEY));
        }
        catch (Exception e2) {
            rs = new Settings2();
            rs.code = -1;
            rs.name = e2.getMessage();
        }
        return rs;
    }
}
