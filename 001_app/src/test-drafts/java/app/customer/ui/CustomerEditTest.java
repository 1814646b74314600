package app.customer.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.ixrilor.fenxiao.R;

import app.sales.SalesSession;
import app.util2.DbUtils;

import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Job 23 and the save checks: a new customer needs a name that no customer has; it is saved locally and on the server. */
@RunWith(RobolectricTestRunner.class)
public class CustomerEditTest extends SalesSession {

    @Test
    public void newCustomerIsCheckedAndSaved() throws Exception {
        System.setProperty("fenxiao.location", "30.280,120.160");
        login();
        CustomerEditFragment2 edit = open(CustomerEditFragment.newInstance());
        // what the category, channel type and route pickers set
        edit.channelId = UUID.fromString("11000000-0000-0000-0000-000000000001");
        edit.channelTypeId = UUID.fromString("76000000-0000-0000-0000-000000000001");
        edit.routeId = UUID.fromString("0f000000-0000-0000-0000-000000000001");
        pump(2500); // a location fix for the store

        find(R.id.text_sumbit_customer).performClick();
        waitFor("the empty-name refusal", 10_000, () -> text("请录入客户名称") != null);
        click("确定");

        edit.nameEdit.setText("东街便利店");
        pump(1200); // past the double-tap guard
        find(R.id.text_sumbit_customer).performClick();
        waitFor("the duplicate-name refusal", 10_000, () -> text("该客户名称已存在") != null);
        click("确定");

        edit.nameEdit.setText("北站烟酒店");
        edit.contactNameEdit.setText("钱七");
        edit.phoneEdit.setText("13900000009");
        pump(1200);
        find(R.id.text_sumbit_customer).performClick();
        pump(500);
        click(text("不定位") != null ? "不定位" : "提交"); // the submit question (or the no-position one)
        waitFor("the save", 30_000, () -> !(activity.currentFragment instanceof CustomerEditFragment2));

        assertEquals(1, DbUtils.queryHelper("select * from XS_KHDATEMP where KHMC = ?", new String[] {"北站烟酒店"})
                .getTable(0).getRowCount());
        List<Map<String, String>> stored = server.ServerRows.select("SELECT * FROM XS_KHDATEMP WHERE KHMC = ?", "北站烟酒店");
        assertEquals(1, stored.size());
        assertNotNull(stored.get(0));
    }
}
