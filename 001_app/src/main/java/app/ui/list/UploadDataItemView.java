/*
 * List row for a product line of an order, plus actions that open return forms from it. bindItem
 * keeps the row and its position, then fills the views at once or, while scrolling, marks the row
 * as not loaded. load shows the position, product name, spec and a quantity that SalesQueries
 * formats from SL, two conversion ratios and three unit names, plus a flag while the session is
 * paused. The return helpers push either a payment or stock record screen, or a cart or warehouse
 * fragment that carries a pipe-separated parameter string and the customer held in khda.
 */
package app.ui.list;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixrilor.android.control.DelayBindRecyclerView;
import com.ixrilor.fenxiao.R;

import app.data.Row;
import app.config.AppConfig;
import app.config.DeliveryMode;
import app.config.ProductInfo;
import app.config.UserSession;
import app.checkout.en.SalesCartFragment;
import app.main.MainActivity;
import app.sales.Customer;
import app.sales.order.DeliveryOrderFragment;
import app.sales.order.SelectWarehouseFragment;
import app.sales.query.SalesQueries;
import app.util.bind.ValueHelper;
import app.util2.UiHelper;

import java.util.UUID;

public class UploadDataItemView extends LinearLayout implements DelayBindRecyclerView.LazyItem
{
    public Row boundRecord = null;
    public MainActivity uiHost;
    public TextView nameView;
    public TextView specView;
    public TextView totalView;
    public TextView unitView;
    public TextView statusView;
    public TextView flagView;
    public Customer khda = new Customer();
    public boolean bound = false;

    public Row pendingRow = null;
    public int position = -1;

    public LinearLayout rowLayout;

    public static UploadDataItemView create(Context context)
    {
        // Builds a SaleOrderItemView and calls onFinishInflate on it directly. The context must be
        // a MainActivity, because uiHost is cast from it.
        SaleOrderItemView self = new SaleOrderItemView(context, null, R.attr.list_item_upload_data);
        self.onFinishInflate();
        self.uiHost = (MainActivity) context;
        return self;
    }

    @Override
    public void load()
    {
        // Reads the row and position stored by bindItem, so bindItem must have run first.
        Row orderRow = pendingRow;
        int orderPosition = position;
        Row recordRow = orderRow;
        boundRecord = recordRow;

        int recordIndex = orderPosition;
        ValueHelper.setTextSum(recordIndex, 1, statusView);

        UiHelper.setTextSizeByLength(statusView, recordIndex);
        ValueHelper.setViewFromField(recordRow.table, "CPMC", recordRow, nameView);
        ValueHelper.setViewFromField(recordRow.table, "GGXH", recordRow, specView);

        int quantity = recordRow.getInt(recordRow.table.getFieldIndex("SL"));
        String thirdUnit = recordRow.getString(recordRow.table.getFieldIndex("ZJJLDWMC"));
        String firstUnit = recordRow.getString(recordRow.table.getFieldIndex("LSJLDWMC"));
        String secondUnit = recordRow.getString(recordRow.table.getFieldIndex("ZJLDWMC"));

        //整件规格
        int integerSpec = recordRow.getInt(recordRow.table.getFieldIndex("ZLHSBL"));
        //中件规格
        int subSpec = recordRow.getInt(recordRow.table.getFieldIndex("zjhsbl"));

        // Argument order matters: the two ratios come first, then the third, second and first unit
        // names.
        String quantityText = SalesQueries.formatQuantityThreeUnits(quantity,
                integerSpec, subSpec, thirdUnit, secondUnit, firstUnit);
        totalView.setText(quantityText);
        unitView.setText("");
        flagView.setVisibility(UserSession.isPaused ? View.VISIBLE : View.GONE);
    }

    /**
     * Action 0 opens the payment record screen, action 1 opens the warehouse return form with an
     * empty reason, and any other action does nothing.
     */
    public void handleReturnAction(UUID uuid, int returnType, int action)
    {
        if (action == 0) {
            uiHost.pushFragment(AppConfig.paymentRecord, false);
        } else if (action == 1) {
            String rkly = "";
            openChunReturnForm(uuid, rkly, returnType);
        }
    }

    /**
     * Action 0 opens the stock record screen, action 1 opens the cart return form for the product,
     * and other values are ignored.
     */
    public void handleReturnActionWithCode(UUID id, String productName, int returnType, int action) {
        if (action == 0) {
            uiHost.pushFragment(AppConfig.stockRecord, false);
        } else if (action == 1) {
            openReturnForm(id, productName, "", returnType);
        }
    }

    public final void openReturnForm(UUID productId, String productName, String reason, int returnType) {
        // The return is refused with a toast when available stock is zero or less, except in
        // salesman mode, where the form opens anyway.
        int availableStock = SalesQueries.getAvailableStock(new ProductInfo(productId).getDisplayId());
        if (availableStock <= 0 && !UserSession.isSalesmanMode) {
            UiHelper.showToast(productName + "库存不足");
            return;
        }
        SalesCartFragment editFragment = SalesCartFragment.newInstance();
        editFragment.customer = getKHDA();
        UiHelper.showLoading(uiHost,"进行还货", "页面加载中,请稍候...");
        // Five pipe-separated fields: fixed 1 and 2, the product id, the reason and the return
        // type. E.g. an empty reason with type 3 gives 1|2|id||3.
        String params = "1" + "|" + "2" + "|" + productId.toString() + "|" + reason + "|" + returnType;
        editFragment.pendingData = params;
        uiHost.pushFragment(editFragment, false);
        UiHelper.dismissProgress();
    }

    public final void openChunReturnForm(UUID uuid, String rkly, int pos)
    {
        // Under the ChunPeisong delivery mode, this form is refused and a message is shown
        // instead.
        if (UserSession.currentSaleType == DeliveryMode.ChunPeisong) {
            UiHelper.showMessageRes(uiHost, R.string.psyhwsqtz);
        } else {
            // DeliveryOrderFragment.newInstance supplies the SelectWarehouseFragment used here,
            // and the customer goes into its salesOrder field.
            SelectWarehouseFragment select = DeliveryOrderFragment.newInstance();
            select.salesOrder = getKHDA();
            UiHelper.showLoading(uiHost,"进行还货", "页面加载中,请稍候...");

            // Same layout as openReturnForm but starting with 3. The last field is the return
            // type, passed in here as pos.
            String params = "3" + "|" + "2" + "|" + uuid.toString() + "|" + rkly + "|" + pos;
            select.pendingData = params;

            uiHost.pushFragment(select, false);
            UiHelper.dismissProgress();
        }
    }

    public UploadDataItemView(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void bindItem(int position, Row row, boolean isScrolling)
    {
        // Only the row and position are recorded here; load reads them from these fields.
        this.pendingRow = row;
        this.position = position;
        if (!isScrolling)
            load();
        else
            bound = false;
    }

    @Override
    public boolean isLoaded()
    {
        return bound;
    }

    public Customer getKHDA()
    {
        return khda;
    }

    public void setKHDA(Customer customer)
    {
        this.khda = customer;
    }
}
