/*
 * Edits one line of a sales entry list in up to three units (big, mid, small) with a price and an
 * amount. bindItem stores the row and either binds it at once or leaves it for load(). bindRow
 * splits the row's stored quantity into the three unit fields and posts message 5, so uiHandler
 * redraws price and amount. The plus and minus buttons change the quantity fields and call
 * recalculate, which turns them back into a total quantity and amount, writes both to rowData,
 * keeps a linked sale-table row in step and sends a broadcast. rowData must be bound before
 * recalculate or saveSaleDetail run.
 */
package app.ui.list;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixrilor.android.control.DelayBindRecyclerView;
import com.ixrilor.fenxiao.R;

import app.config.AppConfig;
import app.config.BillType;
import app.config.ProductInfo;
import app.customer.ui.ProductImageFragment2;
import app.data.Row;
import app.data.Table;
import app.order.detail.ProductEntryFragment;
import app.sales.query.SalesQueries;
import app.main.MainActivity;
import app.ui.dialog.ListDialog;
import app.util.bind.ValueHelper;
import app.util2.AppUtils;
import app.util2.DateUtils;
import app.util2.UiHelper;
import app.util2.UiUtils;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.UUID;

public class SaleProductEditView extends SaleItemView implements DelayBindRecyclerView.LazyItem
{
	/**
	 * Both rates convert to the smallest unit: the total is bigQuantity times midToSmallRate plus
	 * midQuantity times bigToMidRate plus smallQuantity, so midToSmallRate scales the big count
	 * and bigToMidRate the mid count.
	 */
	public BigDecimal bigToMidRate = BigDecimal.ZERO;
	public BigDecimal midToSmallRate = BigDecimal.ZERO;
	public int selectedUnitIndex = 0;
	public BigDecimal bigQuantity = BigDecimal.ZERO;
	public BigDecimal midQuantity = BigDecimal.ZERO;
	public BigDecimal smallQuantity = BigDecimal.ZERO;
	/**
	 * Price per smallest unit: the picker shows price times midToSmallRate for the big unit and
	 * the plain price for the small unit.
	 */
	public BigDecimal price = BigDecimal.ZERO;
	public ProductInfo product = null;
	public String produceDate = "2000-01-01";

	public String bigUnitName = "";
	public String midUnitName = "";
	public String smallUnitName = "";
	public String productName = "";
	public int rowIndex = -1;
	public TextView indexText;
	public ImageView productImage;
	public LinearLayout bigUnitLayout;
	public LinearLayout midLayout;
	public EditText priceEdit;
	public EditText amountEdit;
	public TextView bigUnitText;
	public TextView midUnitText;
	public TextView smallUnitText;
	public TextView saleUnitText;
	public TextView nameText;
	public TextView modelText;
	public TextView produceDateText;
	public Button bigPlusButton;
	public Button bigMinusButton;
	public Button midPlusButton;
	public Button midMinusButton;
	public Button smallPlusButton;
	public Button smallMinusButton;
	public EditText bigQuantityEdit;
	public EditText smallQuantityEdit;
	public EditText midQuantityEdit;
	public LinearLayout rateLayout;

	/**
	 * Runs on the main thread, and bindRow posts message 5 so price and amount are redrawn after
	 * the current bind finishes. Example: price 2.50, big 1 at rate 12, mid 2 at rate 6 and small
	 * 3 give 12 + 12 + 3 = 27 units and an amount of 67.50.
	 */
	public Handler uiHandler = new Handler(Looper.getMainLooper())
	{
		@Override
		public void handleMessage(Message msg)
		{
			super.handleMessage(msg);
			if (msg.what == 5)
			{
				priceEdit.clearFocus();
				priceEdit.setText(calcAmount(price, selectedUnitIndex, midToSmallRate, bigToMidRate));
				BigDecimal amount = price.multiply(bigQuantity.multiply(midToSmallRate).add(smallQuantity).add(midQuantity.multiply(bigToMidRate))).setScale(2, BigDecimal.ROUND_HALF_UP);
				amountEdit.setText(formatAmount(amount));
			}
		}
	};

	public SaleProductEditView(Context context, AttributeSet attrs, int defStyleAttr)
	{
		super(context, attrs, defStyleAttr);
	}

	private ProductInfo getProduct()
	{
		return product;
	}

	private void setProduct(ProductInfo product)
	{
		this.product = product;
	}

	/**
	 * Opens the detail screen for this line: an image fragment wraps an entry fragment that edits
	 * rowData, with the entry fragment also set as image listener and onAddNewRowListener as its
	 * list callback. It needs a bound row whose RowIndex extra was set by bindItem.
	 */
	public void saveSaleDetail()
	{
		ProductImageFragment2 imageFragment = ProductImageFragment2.newInstance();
		imageFragment.product = getProduct();
		imageFragment.selectedIndex = selectedIndex;
		ProductEntryFragment entryFragment = ProductEntryFragment.newInstance(productInfo, getProductOperator());
		entryFragment.product = getProduct();
		entryFragment.currentRecord = rowData;
		((Integer) rowData.getExtra("RowIndex")).intValue();
		entryFragment.listCallback = onAddNewRowListener;
		imageFragment.salesFragment = entryFragment;
		imageFragment.imageListener = entryFragment;
		productInfo.pushFragment(imageFragment, false);
	}

	public final void sendPtcpUpdate()
	{
		// setPackage limits the broadcast to receivers in this app's own package.
		Intent intent = new Intent("com.ixrilor.action.ptcp_update");
		intent.setPackage(AppUtils.packageName);
		context.sendBroadcast(intent);
	}

	/**
	 * Lists one, two or three units: the big unit alone when the big and small names match,
	 * otherwise big, then mid if it has a name, then small.
	 */
	public void showUnitPicker()
	{
		final ArrayList<String> data = new ArrayList<>();
		data.add(ValueHelper.newBuilder("元/").append(bigUnitName).toString());
		if (!bigUnitName.equals(smallUnitName))
		{
			if (!midUnitName.isEmpty())
			{
				data.add(ValueHelper.newBuilder("元/").append(midUnitName).toString());
			}
			data.add(ValueHelper.newBuilder("元/").append(smallUnitName).toString());
		}

		ArrayList<String> showList = new ArrayList<>();
		for (int i = 0; i < data.size(); i++)
		{
			String itemPrice;
			// Each price is derived from the per-small-unit price: with price 0.50 and
			// midToSmallRate 24 the big entry reads 12.00. Index 1 uses bigToMidRate only when a
			// mid unit is listed.
			if (i == 0)
			{
				itemPrice = formatScaled(price.multiply(midToSmallRate), 2, "0");
			}
			else if (i == 1 && data.size() == 3)
			{
				itemPrice = formatScaled(price.multiply(bigToMidRate), 2, "0");
			}
			else
			{
				itemPrice = formatAmountOr(price, "0");
			}
			showList.add(ValueHelper.newBuilder(itemPrice).append(data.get(i)).toString());
		}

		ArrayAdapter<String> adapter = new ArrayAdapter<>(getContext(), R.layout.simple_spinner_item2, showList);
		// The picked position becomes selectedUnitIndex directly, so with two entries index 1
		// means the small unit and with three it means the mid unit. Picking the unit already
		// shown does nothing.
		DialogInterface.OnClickListener listener = (dialog, position) -> {
			if (!saleUnitText.getText().toString().equals(data.get(position)))
			{
				String unitName = data.get(position);
				boolean hasFocus = false;
				// If priceEdit is focused, focus is parked on amountEdit while the price text is
				// rewritten and is handed back afterwards.
				if (priceEdit.hasFocus())
				{
					amountEdit.requestFocus();
					hasFocus = true;
				}
				priceEdit.setText(calcAmount(price, position, midToSmallRate, bigToMidRate));
				if (hasFocus)
				{
					priceEdit.requestFocus();
				}

				saleUnitText.setText(unitName);
				selectedUnitIndex = position;
			}
		};
		ListDialog listDialog = new ListDialog(getContext());
		listDialog.title = "选择销售单位";
		listDialog.setCancelable(true);
		listDialog.setOnCancelListener(null);
		listDialog.itemClickListener = listener;
		listDialog.adapter = adapter;
		listDialog.show();
	}

	/**
	 * Plus buttons add 1 to the value typed in the matching field and notify newShopClick when it
	 * is set; minus buttons subtract 1, clamp at 0 and do not notify. Unless a minus button
	 * returns early, the field is rewritten and then recalculate reads all three fields back.
	 */
	public void onQuantityButtonClick(View v)
	{
		BigDecimal quantity;

		if (v.getId() == bigPlusButton.getId())
		{
			bigQuantityEdit.clearFocus();
			quantity = ValueHelper.parseEditDecimal(bigQuantityEdit).add(BigDecimal.ONE);
			bigQuantityEdit.setText(formatAmount(quantity));
			recalculate();
			UiHelper.focusEditText(bigQuantityEdit, false);
			if (newShopClick != null)
			{
				newShopClick.onArrived(v);
			}
		}
		else if (v.getId() == bigMinusButton.getId())
		{
			// The early return checks the value stored by the last recalculate or bind, not the
			// current field text.
			if (bigQuantity.compareTo(BigDecimal.ZERO) == 0)
			{
				return;
			}
			bigQuantityEdit.clearFocus();
			quantity = ValueHelper.parseEditDecimal(bigQuantityEdit).subtract(BigDecimal.ONE);
			if (quantity.compareTo(BigDecimal.ZERO) < 0)
			{
				quantity = BigDecimal.ZERO;
			}
			bigQuantityEdit.setText(formatAmount(quantity));
			recalculate();
			UiHelper.focusEditText(bigQuantityEdit, false);
		}
		else if (v.getId() == midPlusButton.getId())
		{
			midQuantityEdit.clearFocus();
			quantity = ValueHelper.parseEditDecimal(midQuantityEdit).add(BigDecimal.ONE);
			midQuantityEdit.setText(formatAmount(quantity));
			recalculate();
			UiUtils.focusEditText(midQuantityEdit, false);
			if (newShopClick != null)
			{
				newShopClick.onArrived(v);
			}
		}
		else if (v.getId() == midMinusButton.getId())
		{
			if (midQuantity.compareTo(BigDecimal.ZERO) == 0)
			{
				return;
			}
			midQuantityEdit.clearFocus();
			quantity = ValueHelper.parseEditDecimal(midQuantityEdit).subtract(BigDecimal.ONE);
			if (quantity.compareTo(BigDecimal.ZERO) < 0)
			{
				quantity = BigDecimal.ZERO;
			}
			midQuantityEdit.setText(formatAmount(quantity));
			recalculate();
			UiUtils.focusEditText(midQuantityEdit, false);
		}
		else if (v.getId() == smallPlusButton.getId())
		{
			smallQuantityEdit.clearFocus();
			quantity = ValueHelper.parseEditDecimal(smallQuantityEdit).add(BigDecimal.ONE);
			smallQuantityEdit.setText(formatAmount(quantity));
			recalculate();
			UiHelper.focusEditText(smallQuantityEdit, false);
			if (newShopClick != null)
			{
				newShopClick.onArrived(v);
			}
		}
		else if (v.getId() == smallMinusButton.getId())
		{
			if (smallQuantity.compareTo(BigDecimal.ZERO) == 0)
			{
				return;
			}
			smallQuantityEdit.clearFocus();
			quantity = ValueHelper.parseEditDecimal(smallQuantityEdit).subtract(BigDecimal.ONE);
			if (quantity.compareTo(BigDecimal.ZERO) < 0)
			{
				quantity = BigDecimal.ZERO;
			}
			smallQuantityEdit.setText(formatAmount(quantity));
			recalculate();
			UiHelper.focusEditText(smallQuantityEdit, false);
		}
	}

	/**
	 * Deferred half of bindItem: binds the stored row and marks the item loaded, which isLoaded
	 * then reports.
	 */
	@Override
	public void load()
	{
		bindRow(rowData2);
		this.rowBound = true;
	}

	public void bindRow(Row row)
	{
		// rowData stays null while the fields are refilled and is set to the new row only after
		// the quantity fields hold its values.
		rowData = null;
		produceDate = DateUtils.formatDate(row.getDate(row.table.getFieldIndex("ProduceDate")));
		bigUnitName = row.getString(row.table.getFieldIndex("ProductBigUnitName"));
		midUnitName = row.getString(row.table.getFieldIndex("ZJLDW"));
		smallUnitName = row.getString(row.table.getFieldIndex("ProductSmallUnitName"));

		bigToMidRate = row.getDecimal(row.table.getFieldIndex("zjhsbl"), -1);
		midToSmallRate = row.getDecimal(row.table.getFieldIndex("ProductConvertRate"), -1);
		price = row.getDecimal(row.table.getFieldIndex("Price"), -1);
		if (!produceDateText.getText().equals(produceDate))
		{
			produceDateText.setText(produceDate);
		}

		String bigUnit = bigUnitName;
		String midUnit = midUnitName;
		String smallUnit = smallUnitName;
		bigUnitText.setText(bigUnit);
		midUnitText.setText(midUnit);
		smallUnitText.setText(smallUnit);
		// bigUnitLayout is made INVISIBLE rather than GONE when the big and small unit names
		// match, so it keeps its space in the layout.
		if (!bigUnit.equals(smallUnit))
		{
			bigUnitLayout.setVisibility(VISIBLE);
		}
		else
		{
			bigUnitLayout.setVisibility(INVISIBLE);
		}

		// The rate row is shown only for a positive bigToMidRate together with a named mid unit.
		if (bigToMidRate.compareTo(BigDecimal.ZERO) > 0 && !midUnit.equals(""))
		{
			rateLayout.setVisibility(VISIBLE);
		}
		else
		{
			rateLayout.setVisibility(GONE);
		}

		saleUnitText.setText(ValueHelper.newBuilder("元/").append(bigUnit).toString());
		// The stored quantity is in smallest units and is split back into big, mid and small
		// counts. Example: 30 with midToSmallRate 12 gives newBigQuantity 2; rates are truncated
		// by intValue, so 2.5 acts as 2.
		int quantity = row.getInt(row.table.getFieldIndex("quantity"));
		int newBigQuantity = 0;
		if (midToSmallRate.intValue() != 1 && midToSmallRate.intValue() != 0)
		{
			// Rates of 0 and 1 are skipped.
			newBigQuantity = quantity / midToSmallRate.intValue();
		}

		int newMidQuantity = 0;
		// A mid count is taken only when the integer part of bigToMidRate is non-zero, so a rate
		// below 1 leaves it at 0.
		if (bigToMidRate.intValue() != 0)
		{
			newMidQuantity = ValueHelper.subtractScaledInt(midToSmallRate, newBigQuantity, quantity) / bigToMidRate.intValue();
		}

		int newSmallQuantity = ValueHelper.subtractScaledInt(midToSmallRate, newBigQuantity, quantity);
		newSmallQuantity = ValueHelper.subtractScaledInt(bigToMidRate, newMidQuantity, newSmallQuantity);
		bigQuantity = BigDecimal.valueOf(newBigQuantity);
		midQuantity = BigDecimal.valueOf(newMidQuantity);
		smallQuantity = BigDecimal.valueOf(newSmallQuantity);

		bigQuantityEdit.setText(formatAmount(bigQuantity));
		midQuantityEdit.setText(formatAmount(midQuantity));
		smallQuantityEdit.setText(formatAmount(smallQuantity));
		rowData = row;
		applyQuantityStyle(indexText, rowData);
		uiHandler.sendEmptyMessage(5);
		String imageAddress = "";
		ImageView imageView = productImage;

		// A cached "imgUrl" extra skips the attachment query; otherwise the product's first CPZP
		// attachment gives the address, which is then cached in the row's extras.
		if (row.getExtra("imgUrl") != null)
		{
			Object urlObj = row.getExtra("imgUrl");
			imageAddress = urlObj.toString();
			loadImage(imageAddress, imageView);
		}
		else
		{
			Table imageTable = SalesQueries.findAttachment(row.getUuid(row.table.getFieldIndex("productId")), BillType.CPZP);
			if (imageTable.getRowCount() > 0)
			{
				Row imageRow = imageTable.getRow(0);
				String fileAddress = imageRow.getString(imageRow.table.getFieldIndex("fileAddress"));
				if (fileAddress.trim().isEmpty())
				{
					StringBuilder builder = ValueHelper.newBuilder("https://");
					builder.append(AppConfig.getServerAddress());
					imageAddress = ValueHelper.appendFieldReturn(imageRow.table, "weburl", imageRow, builder);
				}
				else
				{
					imageAddress = ValueHelper.appendFieldReturn(imageRow.table, "fileName", imageRow, ValueHelper.newBuilder(fileAddress));
				}

				row.extras.put("imgUrl", imageAddress);
			}

			// With no attachment, loadImage gets an empty address and nothing is cached, so the
			// query runs again on the next bind.
			loadImage(imageAddress, imageView);
		}
	}

	/**
	 * Builds and wires a new item view. The context must be a MainActivity, which becomes
	 * productInfo and takes the five edit fields as input fields. The edits share touchListener,
	 * and rowData and the image start cleared.
	 */
	public static SaleProductEditView create(Context context)
	{
		StockCheckItemView3 view = new StockCheckItemView3(context, null, R.attr.list_item_upload_data);
		view.onFinishInflate();
		MainActivity mainActivity = (MainActivity) context;

		mainActivity.attachInputField(view.bigQuantityEdit);
		mainActivity.attachInputField(view.smallQuantityEdit);
		mainActivity.attachInputField(view.midQuantityEdit);
		mainActivity.attachInputField(view.priceEdit);
		mainActivity.attachInputField(view.amountEdit);

		view.productInfo = mainActivity;
		view.priceEdit.setOnTouchListener(view.touchListener);
		view.amountEdit.setOnTouchListener(view.touchListener);
		view.bigQuantityEdit.setOnTouchListener(view.touchListener);
		view.midQuantityEdit.setOnTouchListener(view.touchListener);
		view.smallQuantityEdit.setOnTouchListener(view.touchListener);
		view.rowData = null;
		view.productImage.setImageBitmap(null);
		return view;
	}

	/**
	 * rowData2 holds the row from bindItem, and rowBound tells isLoaded whether bindRow has
	 * already run for it.
	 */
	public Row rowData2 = null;
	public boolean rowBound = false;

	@Override
	public void bindItem(int index, Row data, boolean selected)
	{
		rowIndex = index;
		rowData2 = data;
		// saveSaleDetail reads this extra back.
		rowData2.extras.put("RowIndex", rowIndex);
		ValueHelper.setTextSum(rowIndex, 1, indexText);
		ProductInfo product = null;
		// With selectedIndex 0 the product is built from the row's productId; otherwise it is
		// loaded from the competitor product query and stays empty if that query returns no row.
		if (selectedIndex == 0)
		{
			product = new ProductInfo(rowData2.getUuid(rowData2.table.getFieldIndex("productId")));
		}
		else
		{
			final UUID productId = rowData2.getUuid(rowData2.table.getFieldIndex("productId"));

			product = new ProductInfo();
			Table productTable = SalesQueries.getCompetitorProduct(productId);
			if (productTable.getRowCount() > 0)
			{
				Row row = productTable.getRow(0);
				product.loadFromRow(row);
			}
		}

		setProduct(product);
		productName = rowData2.getString(rowData2.table.getFieldIndex("productName"));
		nameText.setText(productName);
		ValueHelper.setViewFromField(rowData2.table, "ProductModel", rowData2, modelText);
		// A selected item skips bindRow here and reports not loaded, leaving the unit split and
		// the image lookup to load().
		if (!selected)
		{
			bindRow(rowData2);
			rowBound = true;
		}
		else
		{
			rowBound = false;
		}
	}

	@Override
	public boolean isLoaded()
	{
		return rowBound;
	}

	/**
	 * On ACTION_UP it resets search mode on the activity and focuses the touched field, and
	 * returning true means the field's own onTouchEvent never gets that event. Other actions
	 * return false and pass through.
	 */
	public View.OnTouchListener touchListener = new View.OnTouchListener()
	{
		@Override
		public boolean onTouch(View view, MotionEvent event)
		{
			int action = event.getAction();
			if (action == MotionEvent.ACTION_UP)
			{
				productInfo.exitSearchMode();
				productInfo.enterSearchMode();
				view.requestFocus();
				return true;
			}
			return false;
		}
	};

	/**
	 * Rebuilds the totals from the three quantity fields and keeps the sale table in step.
	 * Example: big 2 at midToSmallRate 12, mid 0 and small 5 at price 1.20 give quantity 29 and
	 * amount 34.80.
	 */
	public final void recalculate()
	{
		bigQuantity = ValueHelper.parseTrimmedDecimal(bigQuantityEdit);
		midQuantity = ValueHelper.parseTrimmedDecimal(midQuantityEdit);
		smallQuantity = ValueHelper.parseTrimmedDecimal(smallQuantityEdit);
		BigDecimal iQuantity = bigQuantity.multiply(midToSmallRate).add(midQuantity.multiply(bigToMidRate)).add(smallQuantity);
		BigDecimal amount = price.multiply(iQuantity).setScale(2, BigDecimal.ROUND_HALF_UP);
		BigDecimal pricePrev = price;
		if (ValueHelper.compareFieldTo(rowData.table, "price", rowData, -1, pricePrev) != 0)
		{
			int fieldIndex = rowData.table.getFieldIndex("price");
			rowData.values[fieldIndex] = price.toPlainString();
		}
		amountEdit.setText(formatAmount(amount.setScale(2, BigDecimal.ROUND_HALF_UP)));
		rowData.setDecimal("quantity", iQuantity);
		rowData.setDouble("Amount", amount.doubleValue());

		Table saleTable = getSaleTable();
		if (saleTable != null)
		{
			// A row already linked to a sale-table row through the editrow extra is copied over.
			// Once its quantity is 0 or less, the linked row is removed, rowid is set to "0" and
			// the link is cleared.
			if (rowData.getExtra("editrow") != null)
			{
				Row editRow = (Row) rowData.getExtra("editrow");

				copyProductFields(rowData, editRow);
				int quantity = rowData.getInt(rowData.table.getFieldIndex("quantity"));
				if (quantity <= 0)
				{
					int rowIdIndex = rowData.table.getFieldIndex("rowid");
					rowData.values[rowIdIndex] = "0";
					saleTable.rows.remove(editRow);
					rowData.extras.put("editrow", null);
				}
			}
			else
			{
				// When loaded is true, the new row is linked and added to saleTable without the row
				// limit check of the branch below.
				if (loaded)
				{
					Row newRow = saleTable.newRow();
					int rowId = ValueHelper.addAndStoreField(saleTable, "rowid", 1, newRow, "rowid");
					rowData.setInt("rowid", rowId);
					rowData.extras.put("editrow", newRow);
					copyProductFields(rowData, newRow);
					saleTable.addRow(newRow);
				}
				else
				{
					saleTable = getSaleTable();
					if (saleTable != null)
					{
						// Example: with a limit of 200 and 200 rows already in the table, the new
						// line is refused. Its quantity, Amount, PdClm, PdZt and bz are cleared,
						// and the edits are emptied, rebound from the row and re-enabled.
						int rowCountLimit = AppConfig.getRowLimit();
						if (saleTable.getRowCount() >= rowCountLimit)
						{
							ValueHelper.logConcat("单据明细最大允许",rowCountLimit,"条，当前已大于录单上限，如需调整请到【系统设置-参数配置-单据明细最大条数】中进行设置");
							Row resetRow = rowData;
							// rowData is cleared here and set again by bindRow(resetRow), so it is
							// non-null again for applyQuantityStyle at the end.
							rowData = null;
							resetRow.values[resetRow.table.getFieldIndex("quantity")] = "";
							resetRow.values[resetRow.table.getFieldIndex("Amount")] = "";
							resetRow.values[resetRow.table.getFieldIndex("PdClm")] = "";
							resetRow.values[resetRow.table.getFieldIndex("PdZt")] = "";
							resetRow.values[resetRow.table.getFieldIndex("bz")] = "";

							amountEdit.setText("");
							priceEdit.setText("");
							bigQuantityEdit.setText("");
							smallQuantityEdit.setText("");
							midQuantityEdit.setText("");

							bindRow(resetRow);

							bigQuantityEdit.clearFocus();
							midQuantityEdit.clearFocus();
							smallQuantityEdit.clearFocus();

							bigQuantityEdit.setEnabled(true);
							smallQuantityEdit.setEnabled(true);
							midQuantityEdit.setEnabled(true);

						}
						else
						{
							Row newRow = saleTable.newRow();
							int rowId = ValueHelper.addAndStoreField(saleTable, "rowid", 1, newRow, "rowid");
							rowData.setInt("rowid", rowId);
							// Unlike the loaded branch, this path also stores selectedIndex in
							// pdlx.
							rowData.setInt("pdlx", selectedIndex);
							rowData.extras.put("editrow", newRow);
							copyProductFields(rowData, newRow);
							saleTable.addRow(newRow);
						}
					}
				}
			}
		}

		sendPtcpUpdate();
		applyQuantityStyle(indexText, rowData);
	}
}
