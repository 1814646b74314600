/*
 * Drives a sales-entry list in which each Row is shown by a SaleItemView2 variant picked in
 * getItemViewType, or by a group header. Outside shoppingCartMode the view type comes from
 * currentType and edits go into saleData. In cart mode each row carries its own "type", "ckid" and
 * "RowIndex" extras, and header rows have type -1. Listed rows link to their sale records through
 * the "editrow" extra. Adds, edits and removals are mirrored to the xs_ckcbtemp table through
 * onSave, onDelete and onUpdate, then the list is notified and a ptcp action is broadcast.
 * saleData must be set before loadItems.
 */
package app.adapter;

import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.ixrilor.android.control.DelayBindRecyclerView;
import com.ixrilor.fenxiao.R;

import app.config.ProductInfo;
import app.config.PromotionItem;
import app.config.SwipeCallback;
import app.config.UserSession;
import app.data.ResultSet;
import app.data.Row;
import app.data.Table;
import app.sale.fragment2.EntryHandler;
import app.sales.Customer;
import app.sales.SalesDetail2;
import app.sales.query.CheckoutTempDao;
import app.sales.query.SalesQueries;
import app.ui.binding.GroupHeadBinding;
import app.ui.dialog.ConfirmDialog;
import app.ui.list.SaleItemView2;
import app.ui.list.PromotionEditListItemView;
import app.ui.list.SaleItemEditView;
import app.ui.list.SaleItemRowView;
import app.ui.list.SaleItemView6;
import app.ui.list.SaleItemView7;
import app.ui.list.SaleRowEditor2;
import app.ui.list.SaleRowEditor3;
import app.ui.list.SaleRowView10;
import app.ui.list.SaleRowView2;
import app.ui.list.SaleRowView8;
import app.util.bind.ValueHelper;
import app.util2.AppUtils;
import app.util2.ConvertUtils;
import app.util2.DateUtils;
import app.util2.DbUtils;
import app.util2.FlyAnimator;
import app.util2.GuidHelper;
import app.util2.UiHelper;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;

public class SaleProductAdapter extends DelayBindRecyclerView.RecyclerAdapter implements SwipeCallback.SwipeListener, app.customer.ui.SaleEventHost.EntryHandler, CheckoutTempDao.CheckoutTempListener {
	public final String tag = SaleProductAdapter.class.getSimpleName();
	/**
	 * Supplies the view type of every item while shoppingCartMode is off; loadItems sets it.
	 */
	public int currentType = 0;
	/**
	 * Stock passed to item views outside cart mode; cart rows use their "ckid" extra instead.
	 */
	public UUID stockId = GuidHelper.emptyGuid();
	/**
	 * Copied into each item view's enabled flag on binding.
	 */
	public boolean discountMode = false;

	public SaleItemView2.ScanReadListener scanListener;
	public ResultSet saleData;

	public RecyclerView recyclerView2;
	public Customer customerInfo = null;
	/**
	 * Moves view type, stock and removal logic from currentType to per-row extras, and turns on
	 * swipe deletion and dragging.
	 */
	public boolean shoppingCartMode = false;
	/**
	 * Holds the current type's rows as of the last loadItems call, and is handed to every bound
	 * item view.
	 */
	public List<Row> cartList = new ArrayList<Row>();

	public Context context;

	public FlyAnimator.ArrivalListener shopClickListener = null;

	/**
	 * The broadcast is limited to this app's package. The delete and insert actions are also
	 * posted to EventBus as the same string, while any other action, such as update, is only
	 * broadcast.
	 */
	public final void sendBroadcastAction(String actionName) {
		Intent intent = new Intent(actionName);
		intent.setPackage(AppUtils.packageName);
		context.sendBroadcast(intent);
		if (actionName.equals("com.ixrilor.action.ptcp_delete")) {
			org.greenrobot.eventbus.EventBus.getDefault().post("com.ixrilor.action.ptcp_delete");
		}
		if (actionName.equals("com.ixrilor.action.ptcp_insert")) {
			org.greenrobot.eventbus.EventBus.getDefault().post("com.ixrilor.action.ptcp_insert");
		}
	}

	/**
	 * Called by an item view when a row is confirmed. A row already in items is an edit: outside
	 * cart mode, its linked "editrow" record takes the new product fields and is saved, or a first
	 * record is made. Any other row is new: it is marked "isNew" and placed in its own table. If
	 * its dsl, zsl and xsl are all zero, its temp record is deleted; otherwise it gets a sale
	 * record.
	 */
	public SaleItemView2.OnAddNewRowListener onAddNewRowListener = (row, index) -> {

		if (items.contains(row)) {

			// In cart mode an edited row is not re-saved here; only the list is refreshed.
			if (!shoppingCartMode) {
				if (row.getExtra("editrow") != null) {
					Row editRow = (Row) row.getExtra("editrow");
					int type = (int) row.getExtra("type");
					SaleItemView2.copyProductFields(row, editRow);
					onSave(SaleItemView2.buildSaleRecord(editRow, customerInfo, type));
				} else {
					insertNewRow(row);
				}
			}

			notifyDataSetChanged();
			sendBroadcastAction("com.ixrilor.action.ptcp_update");
		} else {
			row.extras.put("isNew", "1");
			// An empty table takes the row at position 0; otherwise it goes just after index, so
			// index 3 puts it at 4.
			if (row.table.getRowCount() == 0) {
				row.table.insertRow(row, 0);
			} else {
				row.table.insertRow(row, index + 1);
			}
			int quantityIndex = row.table.getFieldIndex("dsl");

			if ((row.getDecimal(quantityIndex, -1).compareTo(BigDecimal.ZERO) == 0) &&
					(row.getDecimal(row.table.getFieldIndex("zsl"), -1).compareTo(BigDecimal.ZERO) == 0) &&
					(row.getDecimal(row.table.getFieldIndex("xsl"), -1).compareTo(BigDecimal.ZERO) == 0)
			) {
				deleteTempRecord(row);
				// With all three quantities zero, a cart-mode row is still listed at its
				// "RowIndex" extra, but gets no sale record.
				if (shoppingCartMode) {
					int rowIndex = -1;
					if (row.getExtra("RowIndex") != null) {
						rowIndex = (int) row.getExtra("RowIndex");
					}
					items.add(rowIndex, row);
				}
			} else {
				insertNewRow(row);
			}

			notifyDataSetChanged();
			sendBroadcastAction("com.ixrilor.action.ptcp_insert");
		}
	};

	/**
	 * Checks whether adding plusCount units to row fits the stock. Salesman mode skips the check.
	 * Otherwise each row of row's table with the same productid, or with the same zcpid when the
	 * product's stock is disabled, contributes its quantity. With company info, only rows with the
	 * same producedate count and the limit is the dated stock balance; without it, the limit is
	 * the stock on hand.
	 */
	@Override
	public boolean recordEntry(Row row, UUID productId, Date produceDate, int plusCount) {
		if (UserSession.isSalesmanMode) {
			return true; // 不校验库存
		}

		if (UserSession.hasCompanyInfo) {
			List<Row> t = row.table.rows;
			ProductInfo pi = new ProductInfo(productId);
			int qty = 0;
			for (Row xsRow : t) {
				if (xsRow.getUuid(xsRow.table.getFieldIndex("productid")).equals(pi.productId)
						|| (!pi.stockEnabled && (xsRow.getUuid(xsRow.table.getFieldIndex("zcpid")).equals(pi.zcpId)))) {
					if (xsRow.getDate(xsRow.table.getFieldIndex("producedate")).compareTo(produceDate) == 0) {
						qty = ValueHelper.readFieldPlus(xsRow.table, "quantity", xsRow, qty);
					}
				}
			}

			// The row's own quantity is taken back out of the total so that plusCount replaces it.
			// For example, a total of 5, an own quantity of 2 and a plusCount of 3 give 6, which
			// fails against a balance of 5.
			if (qty - row.getInt(row.table.getFieldIndex("quantity")) + plusCount > SalesQueries.getStockBalance(pi.getDisplayId(), stockId, produceDate)) {
				return false;
			}
		} else {
			List<Row> t = row.table.rows;
			ProductInfo pi = new ProductInfo(productId);
			int qty = 0;
			for (Row xsRow : t) {
				if (xsRow.getUuid(xsRow.table.getFieldIndex("productid")).equals(pi.productId)
						|| (!pi.stockEnabled && (xsRow.getUuid(xsRow.table.getFieldIndex("zcpid")).equals(pi.zcpId)))) {
					qty = ValueHelper.readFieldPlus(xsRow.table, "quantity", xsRow, qty);
				}
			}

			// Same test as the dated branch, without the produce date in either the sum or the
			// limit.
			if (qty - row.getInt(row.table.getFieldIndex("quantity")) + plusCount > SalesQueries.getStockOnHand(pi.getDisplayId(), stockId)) {
				return false;
			}
		}

		return true;
	}

	/**
	 * Creates a sale record in the saleData table named by the row's "type" extra and links it
	 * back through "editrow". It then stores the record in the temp table through onDelete, which
	 * saves rather than deletes.
	 */
	public final void insertNewRow(Row row) {
		int type = (int) row.getExtra("type");
		Row singleDjRow = saleData.getTable(type).newRow();
		singleDjRow.extras.put("type", type);
		SaleItemView2.copyProductFields(row, singleDjRow);

		// New ids continue past the largest; a getMaxLength result of 7 gives rowid 8.
		int maxRowIndex = saleData.getTable(type).getMaxLength("rowid") + 1;

		// Outside cart mode, the id goes on the new record, which joins the sale table. In cart
		// mode, the id goes on the source row, which is inserted into items at its "RowIndex"
		// extra, and addRow is not called for the record.
		if (!shoppingCartMode) {
			singleDjRow.setInt("rowid", maxRowIndex);
			saleData.getTable(type).addRow(singleDjRow);
		} else {
			int rowIndex = -1;
			if (row.getExtra("RowIndex") != null) {
				rowIndex = (int) row.getExtra("RowIndex");
			}
			row.setInt("rowid", maxRowIndex);
			items.add(rowIndex, row);
		}
		row.extras.put("editrow", singleDjRow);
		onDelete(SaleItemView2.buildSaleRecord(singleDjRow, customerInfo, type));
	}


	/**
	 * Deletes the temp-table record whose id is in the row's "id" extra; a row without that extra
	 * leaves the table untouched.
	 */
	public final void deleteTempRecord(Row row) {
		UUID emptyGuid = GuidHelper.emptyGuid();
		if (row.getExtra("id") != null) {
			UUID id = (UUID) row.getExtra("id");
			UUID kaid = GuidHelper.emptyGuid();
			UUID ssid = GuidHelper.emptyGuid();
			UUID ckid = GuidHelper.emptyGuid();
			UUID zcpid = GuidHelper.emptyGuid();
			UUID flagsid = GuidHelper.emptyGuid();
			UUID returntp = GuidHelper.emptyGuid();
			Date optime = DateUtils.now();
			BigDecimal count = BigDecimal.ZERO;
			UUID settleid = GuidHelper.emptyGuid();
			BigDecimal price = BigDecimal.ZERO;
			UUID productid = GuidHelper.emptyGuid();
			UUID flow = GuidHelper.emptyGuid();
			UUID storageflow = GuidHelper.emptyGuid();
			Date date = DateUtils.defaultDate();
			BigDecimal number = BigDecimal.ZERO;
			Date date2 = DateUtils.defaultDate();
			UUID jhid = GuidHelper.emptyGuid();
			BigDecimal total = BigDecimal.ZERO;
			UUID fjid = GuidHelper.emptyGuid();
			UUID spflag = GuidHelper.emptyGuid();
			UUID jdrecid = GuidHelper.emptyGuid();

			DbUtils.executeStatement(
					"delete from xs_ckcbtemp where id = ?",
					new String[]{id.toString()}
			);
		}
	}

	/**
	 * 删除元素
	 *
	 * @param row 要删除的行。
	 */
	public void removeRow(Row row) {
		// A row marked "isNew" by the add listener is also taken out of the adapter's data rows.
		if ((row.getExtra("isNew") != null) && row.getExtra("isNew").equals("1")) {
			data.rows.remove(row);
		}

		// The linked sale record leaves both the sale table and the temp table, and the link is
		// cleared so that a later removal does not repeat this.
		if (row.getExtra("editrow") != null) {
			Row saleRecord = (Row) row.getExtra("editrow");
			int type = (int) row.getExtra("type");
			saleData.getTable(type).rows.remove(saleRecord);
			row.extras.put("editrow", null);
			deleteTempRecord(saleRecord);
		}

		// Outside cart mode, items is not changed here.
		if (shoppingCartMode) {
			items.remove(row);
		}

		notifyDataSetChanged();
		sendBroadcastAction("com.ixrilor.action.ptcp_delete");
	}

	/**
	 * Drops a row from its own table, from its linked record's table and from items. It neither
	 * touches the temp table nor notifies the list; callers do both.
	 */
	public final void removeRowFromSets(Row row) {
		row.table.rows.remove(row);
		if (row.getExtra("editrow") != null) {
			Table saleTable = ((Row) row.getExtra("editrow")).table;
			Row saleRow = (Row) row.getExtra("editrow");
			saleTable.rows.remove(saleRow);
		}

		if (items != null) {
			items.remove(row);
		}
	}

	/**
	 * Sets the type used outside cart mode and refills cartList with that table's rows; without
	 * saleData it throws before changing anything.
	 */
	public void loadItems(int type) throws Exception {
		if (saleData == null) {
			throw new Exception("请先调用 setSaleDataSet 方法设置存放销售产品的集合！");
		}
		currentType = type;


		cartList.clear();
		Table t = saleData.tables.get(type);

		cartList.addAll(t.rows);

	}

	/**
	 * Maps a row to a view type. An empty list gives 7, and type -1 gives -1 for headers. For type
	 * 0, rows with an fhjhid give 8 when fhlx is 1 and 9 otherwise; promotion rows give 1, 2 or 3;
	 * the rest give 0. Types 4, 2, 3 and 1 give 4, 5, 6 and 10, and any other type gives 0.
	 */
	@Override
	public int getItemViewType(int position) {
		if ((items == null) || (items.size() == 0)) {
			return 7;
		}
		Row item = items.get(position);
		int orderSaleType = 0;
		if (shoppingCartMode) {
			orderSaleType = (int) item.getExtra("type");
		} else {
			orderSaleType = currentType;
		}
		if (orderSaleType == -1) {
			return -1;
		}
		if (orderSaleType == 0) {
			UUID returnId = item.getUuid(item.table.getFieldIndex("fhjhid"));
			if (!returnId.equals(GuidHelper.emptyGuid())) {
				int returnType = item.getInt(item.table.getFieldIndex("fhlx"));
				if (returnType == 1) {
					return 8;
				} else {
					return 9;
				}
			} else {
				int promoType = item.getInt(item.table.getFieldIndex("PromotionType"));
				UUID promoId = item.getUuid(item.table.getFieldIndex("PromotionID"));
				int promoSaleType = item.getInt(item.table.getFieldIndex("SaleType"));

				if (!promoId.equals(GuidHelper.emptyGuid())) {
					// PromotionType 0 with SaleType 1201 gives 1, and SaleType 1202 gives 3
					// whatever the PromotionType. For example, PromotionType 2 with SaleType 1201
					// falls through to 2.
					if ((promoType == 0) && (promoSaleType == 1201)) {
						return 1;
					} else if (promoSaleType == 1202) { // 买 赠
						return 3;
					} else {
						return 2;
					}
				}
				return 0;
			}
		} else if (orderSaleType == 4) {
			return 4;
		} else if (orderSaleType == 2) {
			return 5;
		} else if (orderSaleType == 3) {
			return 6;
		} else if (orderSaleType == 1) {
			return 10;
		}

		return 0;
	}

	/**
	 * deleteItem runs before saveItem for the same model, so saving a record again always passes
	 * through the delete first.
	 */
	@Override
	public void onSave(SalesDetail2 model) {
		CheckoutTempDao dao = new CheckoutTempDao();
		dao.deleteItem(model);
		dao.saveItem(model);
	}

	/**
	 * Removes the model's temp-table record by id; the swipe handler calls this before dropping a
	 * row.
	 */
	@Override
	public void onUpdate(SalesDetail2 model) {
		DbUtils.executeStatement(
				"delete from xs_ckcbtemp where id = ?",
				new String[]{model.id.toString()}
		);
	}

	/**
	 * Saves the model with a fixed notes value; insertNewRow uses this to store each new sale
	 * record.
	 */
	@Override
	public void onDelete(SalesDetail2 model) {
		CheckoutTempDao dao = new CheckoutTempDao();
		model.notes = "车销出库";
		dao.saveItem(model);
	}

	/**
	 * Item views get the stock, type, mode, customer, sale data and cart list before the base
	 * binding runs. Any other holder is a group header, which shows its type's total and row
	 * count.
	 */
	@Override
	public void bindItem(DelayBindViewHolder holder, int index) {
		if ((items == null) || (items.size() == 0)) {
			return;
		}

		View _v = holder.itemView;

		if (_v instanceof SaleItemView2) {
			SaleItemView2 row = (SaleItemView2) _v;
			int orderSaleType = -1;
			if (shoppingCartMode) {
				Row item = items.get(index);
				// Cart rows carry their stock id as text in the "ckid" extra.
				row.setStockID(ConvertUtils.toUuid(item.getExtra("ckid").toString()));
				orderSaleType = (int) item.getExtra("type");
			} else {
				row.setStockID(stockId);
				orderSaleType = currentType;
			}
			row.setOrderSaleType(orderSaleType);
			row.enabled = discountMode;
			row.setKhda(customerInfo);
			row.setSaleDataSet(saleData);
			row.setGWCShow(shoppingCartMode);
			row.setShoppingCartList(cartList);
			row.setOnItemDeleteAdapter(this);
			super.bindItem(holder, index);
		} else { // 标题
			Row row = items.get(index);
			int type = row.getInt(row.table.getFieldIndex("djlx"));

			TextView amountText = holder.itemView.findViewById(R.id.tvJeCount);
			TextView titleText = holder.itemView.findViewById(R.id.tvTitle);

			String s = "--";

			// Types 0 and 1 show the amount at two decimals, type 4 shows it negated, and any
			// other type shows "--". For example, 12.345 shows as 12.35, or as -12.35 for type 4.
			if ((type == 0) || (type == 1)) {
				s = ValueHelper.readRecordDecimal(saleData, type, "amount", "amount", -1).setScale(2, BigDecimal.ROUND_HALF_UP).toPlainString();
			} else if (type == 4) {
				s = ValueHelper.readRecordDecimal(saleData, type, "amount", "amount", -1).setScale(2, BigDecimal.ROUND_HALF_UP).negate().toPlainString();
			}

			amountText.setText(s);
			// The title is typeName followed by the sale table's row count for that type in
			// parentheses.
			titleText.setText(String.format("%s (%d)", row.getString(row.table.getFieldIndex("typeName")), saleData.getTable(type).getRowCount()));
		}
	}


	/**
	 * Types -1 and 7 return a header or an empty layout with no listeners. Every other type, with
	 * 0 and unknown types falling to the default, gets a SaleItemView2 variant wired to this
	 * adapter.
	 */
	@Override
	public DelayBindViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		Log.d(tag, ValueHelper.newBuilder("getView: ").append(tag).toString());

		SaleItemView2 rowView;
		switch (viewType) {
			case -1: { // 标题
				GroupHeadBinding binding = GroupHeadBinding.inflate(LayoutInflater.from(parent.getContext()), parent, false);
				return new DelayBindViewHolder(binding.rootLayout);
			}

			case 1: { // 套餐
				rowView = PromotionEditListItemView.create(context);
				break;
			}


			case 2: { // 促销类型1
				rowView = SaleItemView7.build(parent.getContext());
				break;
			}

			case 3: { // 买赠
				rowView = SaleRowView8.create(parent.getContext());
				break;
			}


			case 4: {
				rowView = SaleItemRowView.create(parent.getContext());
				break;
			}

			case 5: { // 换货单
				rowView = SaleItemView6.create(parent.getContext());
				break;
			}


			case 6: { // 厂商返利、以旧换新、厂商坏货
				rowView = SaleRowView10.create(parent.getContext());
				break;
			}


			case 7: { // 默认空布局，把空item干掉。
				View emptyView = ValueHelper.inflateLayout(parent, R.layout.ll_empty_gone, parent, false);
				return new DelayBindViewHolder(emptyView);
			}


			case 8: { // 销售返货可编辑的
				rowView = SaleItemEditView.create(parent.getContext());
				break;
			}

			case 9: { // 销售返货不可编辑的
				rowView = SaleRowEditor3.build(parent.getContext());
				break;
			}


			case 10: { // 普通业务单下单时侯用看的。
				rowView = SaleRowView2.create(parent.getContext());
				break;
			}


			default: { // 普通业务单
				rowView = SaleRowEditor2.create(parent.getContext());
				break;
			}
		}

		// Item views reach this adapter through these setters, as product operator and as data-row
		// change listener.
		rowView.setScanReadListener(scanListener);
		rowView.setOnAddNewRowListener(onAddNewRowListener);
		rowView.setProductOperator(this);
		rowView.setNewShopClick(shopClickListener);
		rowView.setDataRowChangeListener(this);

		return new DelayBindViewHolder(rowView);
	}


	/**
	 * Outside cart mode, and for header rows, a swipe only redraws the item and so puts it back.
	 * Rows with no quantity and no promotionItemId are removed without a prompt. Gift rows,
	 * meaning a promotionItemId with saleType 1202, are refused with a toast. Other rows are
	 * removed only after the dialog is confirmed.
	 */
	@Override
	public void onSwiped(int index) {
		if (shoppingCartMode) {
			Row item = items.get(index);
			int type = (int) item.getExtra("type");
			if (type != -1) {
				UUID promoId = item.getUuid(item.table.getFieldIndex("promotionItemId"));
				// A quantity of zero or less with no promotion needs no confirmation, so the temp
				// record and the row go at once.
				if ((item.getInt(item.table.getFieldIndex("quantity")) <= 0) && promoId.equals(GuidHelper.emptyGuid())) {
					onUpdate(SaleItemView2.buildSaleRecord(item, customerInfo, type));
					removeRowFromSets(item);
					notifyDataSetChanged();
					sendBroadcastAction("com.ixrilor.action.ptcp_delete");
					return;
				}

				StringBuilder sb = ValueHelper.newBuilder("您确定要删除【");
				String message = ValueHelper.appendFieldSuffixReturn(item.table, "productName", item, sb, "】？");

				if (promoId.equals(GuidHelper.emptyGuid()) || (item.getInt(item.table.getFieldIndex("saleType")) != 1202)) {
					// A promotion main row gets an extra line saying its gifts are deleted with
					// it.
					String text = !promoId.equals(GuidHelper.emptyGuid())
							? ValueHelper.concatStrings(message, "\n该产品为促销主产品，清除该产品连同促销赠品一起删除！")
							: message;

					ConfirmDialog dialog = new ConfirmDialog(context);
					dialog.title = "询问？";
					dialog.message = text;
					dialog.confirmText = "删除";
					dialog.cancelText = "再想想";
					dialog.listener = deleteRequire -> {
						if (deleteRequire) {
							if (promoId.equals(GuidHelper.emptyGuid())) {
								onUpdate(SaleItemView2.buildSaleRecord(item, customerInfo, type));
								removeRowFromSets(item);
							} else {
								PromotionItem pm = new PromotionItem(promoId);
								// For promotion saleType 0, the swiped main row is removed, and
								// then every gift of the same promotion is removed.
								if (pm.saleType == 0) {
									Table t = saleData.getTable(type);
									onUpdate(SaleItemView2.buildSaleRecord(item, customerInfo, type));
									removeRowFromSets(item);

									// 同时移除促销赠品
									for (Iterator<Row> it = saleData.getTable(type).rows.iterator(); it.hasNext(); ) {
										Row t5 = it.next();
										if (t5.getUuid(t5.table.getFieldIndex("PromotionID")).equals(pm.promotionId)
												&& (t5.getInt(t5.table.getFieldIndex("saleType")) == 1202)) {
											it.remove();
											onUpdate(SaleItemView2.buildSaleRecord(t5, customerInfo, type));
											removeRowFromSets(t5);
										}
									}
								} else {
									// For other promotion sale types, gifts are removed only when
									// no 1201 main row of the same promotion is left in the table.
									onUpdate(SaleItemView2.buildSaleRecord(item, customerInfo, type));
									removeRowFromSets(item);

									// 赠品搜索主产品
									boolean isExist1 = false;

									for (Row t5 : saleData.getTable(type).rows) {
										if (t5.getUuid(t5.table.getFieldIndex("PromotionID")).equals(pm.promotionId)
												&& (t5.getInt(t5.table.getFieldIndex("saleType")) == 1201)) {
											isExist1 = true;
											break;
										}
									}

									if (!isExist1) {
										for (Iterator<Row> it = saleData.getTable(type).rows.iterator(); it.hasNext(); ) {
											Row t5 = it.next();
											if (t5.getUuid(t5.table.getFieldIndex("PromotionID")).equals(pm.promotionId)
													&& (t5.getInt(t5.table.getFieldIndex("saleType")) == 1202)) {
												it.remove();
												onUpdate(SaleItemView2.buildSaleRecord(t5, customerInfo, type));
												removeRowFromSets(t5);
											}
										}
									}
								}
							}

							notifyDataSetChanged();
							sendBroadcastAction("com.ixrilor.action.ptcp_delete");
						} else {
							// Cancelling redraws the swiped item so that it returns to place.
							notifyItemChanged(index);
						}
					};
					dialog.show();
					return;
				}

				UiHelper.showToast("促销赠品不能删除，请删除促销主产品。");
			}

			// Reached for header rows and refused gifts, and restores the swiped item.
			notifyItemChanged(index);
		} else {
			notifyItemChanged(index);
		}
	}

	/**
	 * Dragging works only in cart mode, and only between two rows of the same type. The swap is
	 * made both in the rows' table and in items, so list order and table order stay in step.
	 */
	@Override
	public boolean onItemMove(RecyclerView.ViewHolder source, RecyclerView.ViewHolder target) {
		if (!shoppingCartMode) return false;
		int fromPosition = source.getAdapterPosition();
		int toPosition = target.getAdapterPosition();

		Row origin_row = items.get(fromPosition);

		int type = (int) origin_row.getExtra("type");
		if (type == -1) return false; // 标题行不参与拖动。

		Row target_row = items.get(toPosition);
		if ((int) target_row.getExtra("type") != type) return false;

		// Table positions differ from list positions because items also holds header rows and rows
		// of other types.
		int _index = origin_row.table.rows.indexOf(origin_row);
		int _index2 = target_row.table.rows.indexOf(target_row);

		java.util.Collections.swap(origin_row.table.rows, _index, _index2);
		Collections.swap(items, fromPosition, toPosition);

		notifyItemMoved(fromPosition, toPosition);

		// 行号必须更新，不然是乱的。
		View _v = source.itemView;
		if (_v instanceof SaleItemView2) {
			((SaleItemView2) _v).setRowNumber(toPosition);
		}

		_v = target.itemView;
		if (_v instanceof SaleItemView2) {
			((SaleItemView2) _v).setRowNumber(fromPosition);
		}

		return true;
	}


	/**
	 * The context is kept for broadcasts, dialogs and the promotion item view.
	 */
	public SaleProductAdapter(Context context, RecyclerView recyclerView) {
		recyclerView2 = recyclerView;
		this.context = context;
	}

	/**
	 * Refreshes one list position, computed from the row's "RowIndex" extra and its position in
	 * its type's sale table. For example, RowIndex 5 and table position 2 give position 2, and a
	 * missing RowIndex gives 0.
	 */
	@Override
	public void applyFirst(Row row) {
		int type = (int) row.getExtra("type");
		Table saleDataTable = saleData.getTable(type);
		int sourcePos = saleDataTable.rows.indexOf(row);
		int targetPos = 0;
		if (row.getExtra("RowIndex") != null) {
			targetPos = ((int) row.getExtra("RowIndex")) - sourcePos - 1;
		}

		notifyItemChanged(targetPos);
	}

	/**
	 * Each non-null row goes through removeRow, so two rows cause two refreshes and two delete
	 * broadcasts.
	 */
	@Override
	public void applyBoth(Row row1, Row row2) {
		if (row1 != null) {
			removeRow(row1);
		}
		if (row2 != null) {
			removeRow(row2);
		}
	}
}
