package app.customer.ui;

import static org.junit.Assert.assertEquals;

import com.amap.api.maps.model.LatLng;

import app.data.Row;
import app.data.Table;
import app.sales.SalesSession;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The route/line map (job 72): the customers pinned are the synced ones inside the map's visible area. */
@RunWith(RobolectricTestRunner.class)
public class LineMapTest extends SalesSession {

    static List<String> names(Table t) {
        List<String> names = new ArrayList<>();
        for (Row r : t.rows) names.add(r.getString("KHMC"));
        return names;
    }

    @Test
    public void pinsTheCustomersInsideTheVisibleArea() throws Exception {
        login();
        LineMapFragment map = LineMapFragment.newInstance(activity);
        // the whole town: all three route customers, ordered by their short code (DJBLD, NMXMB, XJCS)
        assertEquals(List.of("东街便利店", "南门小卖部", "西街超市"),
                names(map.queryCustomers(new LatLng(30.280, 120.140), new LatLng(30.260, 120.170))));
        // the north-east corner only: 东街 (30.275, 120.156); 西街 lies west of it, 南门 south
        assertEquals(List.of("东街便利店"),
                names(map.queryCustomers(new LatLng(30.276, 120.151), new LatLng(30.272, 120.157))));
    }
}
