package app.adapter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import app.config.AppConfig;
import app.data.ColumnType;
import app.data.ResultSet;
import app.data.Row;
import app.data.Table;
import app.ui.list.CategoryItemView7;
import app.ui.list.OrderItemView;

import com.ixrilor.android.control.DelayBindRecyclerView.RecyclerAdapter.DelayBindViewHolder;
import com.ixrilor.fenxiao.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Rules the list rows hold: what a bound row shows, hides, sums and colours (rows are made as their adapters make them). */
@RunWith(RobolectricTestRunner.class)
public class RowRulesTest {
    private AppCompatActivity activity;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Host.class).setup().get();
    }

    @org.junit.After
    public void tearDown() {
        app.db.DbBootstrap.reset();
    }

    private static Table table(String... fields) {
        Table t = new Table();
        for (String f : fields) {
            t.addField(f, ColumnType.String);
        }
        return t;
    }

    private static Row row(Table t, Object... values) {
        Row r = t.newRow();
        for (int i = 0; i < values.length; i++) {
            r.setValue(i, values[i]);
        }
        t.addRow(r);
        return r;
    }

    private int color(int res) {
        return ContextCompat.getColor(activity, res);
    }

    private static int background(View v) {
        return ((ColorDrawable) v.getBackground()).getColor();
    }

    /** The 订还货 product picker (ProductAdapter2): a category row shows its product count and 新品 tag, a reused row clears them. */
    @Test
    public void categoryRowShowsCountAndTagAndClearsThemWhenReused() {
        Table t = table("ID", "flbid", "CPLBMC", "count", "tip");
        Row plain = row(t, UUID.randomUUID(), UUID.randomUUID(), "饮料", "0", "0");
        Row newGoods = row(t, UUID.randomUUID(), AppConfig.uuidKeyThree, "新品区", "3", "1");
        ProductAdapter2 adapter = new ProductAdapter2(activity, null);
        adapter.add(plain);
        adapter.add(newGoods);
        adapter.selectedIndex = 1;
        ListView parent = new ListView(activity);

        CategoryItemView7 v = (CategoryItemView7) adapter.getView(1, null, parent);
        assertEquals("新品区", v.productNameView.getText().toString());
        assertEquals(View.VISIBLE, v.countView.getVisibility());
        assertEquals("3", v.countView.getText().toString());
        assertEquals(View.VISIBLE, v.tagView.getVisibility());
        assertEquals("新品", v.tagView.getText().toString());
        assertEquals(View.GONE, v.dateRangeView.getVisibility());
        assertEquals(View.VISIBLE, v.tipView.getVisibility());
        // the selected row is drawn white on blue
        assertEquals(color(R.color.blue_main), background(v));
        assertEquals(color(R.color.white), v.productNameView.getCurrentTextColor());

        // the same view bound to a row without products and without a tag: count, tag, tip and highlight go
        View again = adapter.getView(0, v, parent);
        assertSame(v, again);
        assertEquals("饮料", v.productNameView.getText().toString());
        assertEquals(View.GONE, v.countView.getVisibility());
        assertEquals(View.GONE, v.tagView.getVisibility());
        assertEquals(View.GONE, v.tipView.getVisibility());
        assertEquals(0, background(v));
        assertEquals(color(R.color.productname_black), v.productNameView.getCurrentTextColor());
    }

    /** The van-sale cart summary (SaleProductAdapter): each bill group's head sums its amounts, a return bill negated, 还订货 shows none. */
    @Test
    public void cartGroupHeadsSumTheirBillAndNegateTheReturnBill() {
        ResultSet cart = new ResultSet();
        for (int i = 0; i < 5; i++) {
            cart.addTable(table("ProductName", "amount"));
        }
        row(cart.getTable(0), "可乐", "10.005");
        row(cart.getTable(0), "雪碧", "2");
        row(cart.getTable(2), "矿泉水", "5");
        row(cart.getTable(4), "果汁", "3.335");
        // the group heads as SalesCartFragment.showCartSummary lists them
        Table heads = table("typeName", "djlx");
        List<Row> items = new ArrayList<>();
        String[] names = {"销售", "处理销售", "还订货", "换货单", "退货单"};
        for (int type : new int[]{0, 2, 4}) {
            Row head = row(heads, names[type], type);
            head.extras.put("type", -1);
            items.add(head);
            for (Row item : cart.getTable(type).rows) {
                item.extras.put("type", type);
                items.add(item);
            }
        }
        SaleProductAdapter adapter = new SaleProductAdapter(activity, null);
        adapter.saleData = cart;
        adapter.shoppingCartMode = true;
        adapter.items = items;
        FrameLayout parent = new FrameLayout(activity);

        String[] expected = {"销售 (2)|12.01", "还订货 (1)|--", "退货单 (1)|-3.34"};
        int k = 0;
        for (int i = 0; i < items.size(); i++) {
            if (!Integer.valueOf(-1).equals(items.get(i).getExtra("type"))) {
                continue;
            }
            assertEquals(-1, adapter.getItemViewType(i));
            DelayBindViewHolder holder = adapter.onCreateViewHolder(parent, -1);
            adapter.bindItem(holder, i);
            String title = ((TextView) holder.itemView.findViewById(R.id.tvTitle)).getText().toString();
            String amount = ((TextView) holder.itemView.findViewById(R.id.tvJeCount)).getText().toString();
            assertEquals(expected[k++], title + "|" + amount);
        }
        assertEquals(3, k);
    }

    /** The cart summary of the delivery (CustomerSaleAdapter): swiping is off in its bill groups, so a product row drags but is not swiped away. */
    @Test
    public void cartSummaryGroupRowsAreNotSwipedAway() throws Exception {
        app.customer.salecount.CustomerSaleAdapter.SaleCountRowView group = (app.customer.salecount.CustomerSaleAdapter.SaleCountRowView)
                new app.customer.salecount.CustomerSaleAdapter().onCreateViewHolder(new FrameLayout(activity), 0).itemView;
        androidx.recyclerview.widget.RecyclerView list = group.binding.recyclerView;
        androidx.recyclerview.widget.ItemTouchHelper helper = null;
        for (int i = 0; i < list.getItemDecorationCount(); i++) {
            if (list.getItemDecorationAt(i) instanceof androidx.recyclerview.widget.ItemTouchHelper) {
                helper = (androidx.recyclerview.widget.ItemTouchHelper) list.getItemDecorationAt(i);
            }
        }
        java.lang.reflect.Field callback = androidx.recyclerview.widget.ItemTouchHelper.class.getDeclaredField("mCallback");
        callback.setAccessible(true);
        assertEquals(androidx.recyclerview.widget.ItemTouchHelper.Callback.makeMovementFlags(
                        androidx.recyclerview.widget.ItemTouchHelper.UP | androidx.recyclerview.widget.ItemTouchHelper.DOWN, 0),
                ((androidx.recyclerview.widget.ItemTouchHelper.Callback) callback.get(helper)).getMovementFlags(list, null));
    }

    /** The order query (OrderListAdapter2): a voided order is marked and red, a return order's amount negated, a missing name read from the customer archive, delivery and remark shown or cleared. */
    @Test
    public void orderQueryRowMarksVoidedAndReturnOrders() {
        Table t = table("TYPE", "ddbh", "sfzf", "rowId", "KHMC", "khid", "DDLX", "HJJE", "ddlx1", "rq", "zt", "dsl", "zsl", "xsl",
                "ch", "sfyzp", "sfycx", "sfytj", "sfbj", "sfyxy", "SFDHBD", "bz", "ywycbje");
        UUID customer = UUID.randomUUID();
        Row voided = row(t, 0, "DD001", "1", 1, "张三超市", customer, "退货订单", "12.345", app.config.OrderType2.ZDTHDD.code,
                "2026-05-01 09:30:00", 102, "1", "0", 2, "鲁A12345", "1", "0", "0", "0", "0", "0", "急", "8");
        // no name on the row: the row reads it from the customer archive
        app.db.DbBootstrap.initialize(activity);
        app.db.DatabaseHolder.getDatabase().execSQL("INSERT INTO XS_KHDA (ID, KHMC) VALUES (?, ?)", new Object[]{customer.toString(), "李四便利"});
        Row normal = row(t, 0, "DD002", "0", 2, "", customer, "订单", "20", 0,
                "2026-05-01 10:05:00", 101, "0", "0", 3, "", "0", "0", "0", "0", "0", "0", "", "0");
        OrderListAdapter2 adapter = new OrderListAdapter2(activity, null);
        adapter.table = t;
        adapter.addAll(t.rows);
        adapter.selectedPosition = 0;
        ListView parent = new ListView(activity);

        OrderItemView v = (OrderItemView) adapter.getView(0, null, parent);
        assertEquals("DD001(已作废)", v.orderNoView.getText().toString());
        assertEquals(color(R.color.hc_red), v.orderNoView.getCurrentTextColor());
        assertEquals(color(R.color.hc_red), v.customerView.getCurrentTextColor());
        assertEquals("-12.35", v.amountView.getText().toString());
        assertEquals("09:30", v.dateView.getText().toString());
        assertEquals("已审核", v.statusView.getText().toString());
        assertEquals(View.VISIBLE, v.deliveryView.getVisibility());
        assertEquals(View.VISIBLE, v.flagYzpView.getVisibility());
        assertEquals(View.VISIBLE, v.remarkView.getVisibility());
        assertEquals(color(R.color.ics_orange_light), background(v));

        // reused for a plain order: no mark, grey text, the delivery slot kept but empty, remark and flags cleared
        assertSame(v, adapter.getView(1, v, parent));
        assertEquals("DD002", v.orderNoView.getText().toString());
        assertEquals("李四便利", v.customerView.getText().toString());
        assertEquals(color(R.color.text_gray12), v.orderNoView.getCurrentTextColor());
        assertEquals("20.00", v.amountView.getText().toString());
        assertEquals("已申报", v.statusView.getText().toString());
        assertEquals(View.INVISIBLE, v.deliveryView.getVisibility());
        assertEquals(View.GONE, v.flagYzpView.getVisibility());
        assertEquals(View.GONE, v.remarkView.getVisibility());
        assertEquals(0, background(v));
    }

    /** The receipt lines (PositionedItemAdapter): numbered lines, the amount to 2 places, the 预收 badge and the return-plan flag shown or cleared. */
    @Test
    public void receiptLineShowsPrepaymentBadgeAndReturnFlag() {
        Table t = table("ppmc", "JE", "KMMC", "SFZWYSK", "fhjhid");
        row(t, "品牌A", "3.145", "现金", "1", "");
        row(t, "品牌B", "10", "转账", "0", UUID.randomUUID());
        PositionedItemAdapter adapter = new PositionedItemAdapter(activity);
        adapter.addAll(t.rows);
        adapter.selectedPosition = 0;
        ListView parent = new ListView(activity);

        app.ui.list.CustomerSelectItemView v = (app.ui.list.CustomerSelectItemView) adapter.getView(0, null, parent);
        assertEquals("1", v.indexView.getText().toString());
        assertEquals("品牌A", v.nameView.getText().toString());
        assertEquals("3.15", v.amountView.getText().toString());
        assertEquals("现金", v.typeView.getText().toString());
        assertEquals(View.VISIBLE, v.badgeView.getVisibility());
        assertEquals(View.GONE, v.flagView.getVisibility());
        assertEquals(color(R.color.radioButton_customerMain_color), background(v));

        assertSame(v, adapter.getView(1, v, parent));
        assertEquals("2", v.indexView.getText().toString());
        assertEquals("10.00", v.amountView.getText().toString());
        assertEquals(View.GONE, v.badgeView.getVisibility());
        assertEquals(View.VISIBLE, v.flagView.getVisibility());
        assertEquals(0, background(v));
    }

    /** The order query's row kind (its TYPE cell read as a number) is the same where the device writes decimals with a comma. */
    @Test
    public void orderQueryRowKindUnderACommaLocale() {
        Locale before = Locale.getDefault();
        Locale.setDefault(Locale.GERMANY);
        try {
            Table t = table("TYPE");
            row(t, "0");
            row(t, "1");
            OrderListAdapter2 adapter = new OrderListAdapter2(activity, null);
            adapter.table = t;
            adapter.addAll(t.rows);
            assertEquals(0, adapter.getItemViewType(0));
            assertEquals(1, adapter.getItemViewType(1));
        } finally {
            Locale.setDefault(before);
        }
    }

    public static class Host extends AppCompatActivity {
        @Override
        protected void onCreate(android.os.Bundle b) {
            setTheme(R.style.AppTheme);
            super.onCreate(b);
        }
    }
}
