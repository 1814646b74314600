package app.customer.archive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.widget.EditText;

import com.ixrilor.fenxiao.R;

import app.customer.ui.ArrearsFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Jobs 27 and 26: finding a customer of the route by text, and its arrears by brand from its store card. */
@RunWith(RobolectricTestRunner.class)
public class CustomerCardTest extends VisitSession {

    @Test
    public void searchThenArrears() throws Exception {
        routeTab();
        ((EditText) find(R.id.search_et_input)).setText("西街");
        waitFor("the search result", 10_000, () -> text("东街便利店") == null);
        assertNotNull(texts(), text("西街超市"));
        assertNull(texts(), text("南门小卖部"));
        ((EditText) find(R.id.search_et_input)).setText("");
        waitFor("the whole route", 10_000, () -> text("东街便利店") != null);

        clickRow("东街便利店");
        waitFor("the store card", 30_000, () -> find(R.id.linearLayout_customerInfo_arrears) != null);
        find(R.id.linearLayout_customerInfo_arrears).performClick();
        waitFor("the arrears", 30_000, () -> activity.currentFragment instanceof ArrearsFragment && text("清泉") != null);
        assertNotNull(texts(), text("120"));
    }
}
