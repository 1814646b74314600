/*
 * Recycler adapter for editing order lines: it shows the rows of data through OrderEditView items
 * and keeps saleDataTable and the xs_ckcbtemp temporary records in step with those edits. Each
 * created view gets this adapter as product operator and row change listener and onAddRowListener
 * as its add callback, so edits come back here to insert rows, link edit rows and save or delete
 * temp records. When gwcShow is true, swipes remove lines from saleDataTable after confirmation,
 * cascading to promotion rows. Structural changes end with notifyDataSetChanged and a
 * package-scoped broadcast, and bindItem pushes the public fields into every view, so they must be
 * set first.
 */
package app.adapter;

import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.ixrilor.android.control.DelayBindRecyclerView;
import com.ixrilor.fenxiao.R;

import app.config.PromotionItem;
import app.config.SwipeCallback;
import app.data.Row;
import app.data.Table;
import app.sales.Customer;
import app.sales.SalesDetail2;
import app.sales.query.CheckoutTempDao;
import app.customer.ui.SaleEventHost;
import app.ui.dialog.ConfirmDialog;
import app.ui.list.OrderEditView;
import app.ui.list.SaleItemView10;
import app.ui.list.SaleItemView2;
import app.util.bind.ValueHelper;
import app.util2.AppUtils;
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

/**
 * 显示销售活动行。
 */
public class SaleRowAdapter3
        extends DelayBindRecyclerView.RecyclerAdapter implements SwipeCallback.SwipeListener,
                            SaleEventHost.EntryHandler, CheckoutTempDao.CheckoutTempListener {

	//region 字段及属性

	/**
	 * 日志标签
	 */
	public final String logTag = SaleRowAdapter3.class.getSimpleName();
	/**
	 * 上下文
	 */
	public Context context;

	public Table xslxData;

	/**
	 * Receives the edit rows created by addEditRow, is where swipes delete from, and its rowid
	 * maximum sets new row numbers.
	 */
	public Table saleDataTable;
	/**
	 * 销售类型
	 */
	public int orderSaleType = 0;

	/**
	 * Sets the sale type of the rows. The sale data table must be attached first, else this throws.
	 */
	public void setSaleType(int saleType) throws Exception {
		// Only the null check guards this; views already bound see the new type only when bindItem
		// runs for them again.
		if (saleDataTable == null) {
			throw new Exception("请先设置销售数据表！");
		}
		orderSaleType = saleType;
	}
	/**
	 * 仓库ID
	 */
	public UUID stockId = GuidHelper.emptyGuid();
	/**
	 * 是否可编辑
	 */
	public boolean stockFlag = false;
	/**
	 * 客户
	 */
	public Customer customerInfo = null;
	/**
	 * 是否购物车显示
	 */
	public boolean gwcShow = false;
	/**
	 * 购物车商品列表数据
	 */
	public List<Row> shoppingCartList = new ArrayList<>();
	/**
	 * 行条目添加接口
	 */
	public OrderEditView.OnAddNewRowListener onAddRowListener = (newRow, direction) -> {

		// 当前的要销售的产品表中是否已经存在与正在编辑的行之中
		if (data.rows.contains(newRow)) {
			// When gwcShow is true a row already in data is left as is; otherwise it either
			// refreshes its linked edit row or gets one.
			if (!gwcShow) {
				Row editRow;
				// 是否已经存在编辑行
				if ((editRow = (Row)newRow.getExtra("editrow")) != null) {
					// 复制相关属性
					OrderEditView.copyRowFields(newRow, editRow);

					// The edit row's temp record is saved again with the copied values.
					onSave(OrderEditView.buildReturnOrder(editRow, customerInfo));
				} else {
					// First change to a row already shown: create its linked row in saleDataTable.
					addEditRow(newRow);
				}
			}
		} else {
			// 标识添加的新行
			newRow.extras.put("isNew", "1");
			// 行号取销售表最大行号加一
			newRow.setInt("rowid", saleDataTable.getMaxLength("rowid") + 1);
			// 正编辑表为空时插入首行，否则插入到当前行之后
			if (data.getRowCount() == 0) {
				data.insertRow(newRow, 0);
			}else{
				// direction is taken as the current row's index; for example direction 2 inserts
				// the new row at index 3.
				data.insertRow(newRow, direction + 1);
			}
			// 三个数量都为0时删除临时记录
			if (newRow.getDecimal(newRow.table.getFieldIndex("dsl"), -1).compareTo(BigDecimal.ZERO) == 0
					&& newRow.getDecimal(newRow.table.getFieldIndex("zsl"), -1).compareTo(BigDecimal.ZERO) == 0
					&& newRow.getDecimal(newRow.table.getFieldIndex("xsl"), -1).compareTo(BigDecimal.ZERO) == 0)
			{
				// In this case no edit row is created, so nothing is added to saleDataTable for
				// the row.
				deleteTempRow(newRow);
			} else {
				addEditRow(newRow);
			}
		}
		// Both the list and any broadcast receivers are refreshed after every add, whichever
		// branch ran.
		notifyDataSetChanged();
		broadcastUpdate();
	};


	/**
	 * 新品点击监听
	 */
	public FlyAnimator.ArrivalListener onShopClickListener = null;

	/**
	 * 扫码监听
	 */
	public OrderEditView.OnScanReadListener scanReadListener;

	/**
	 * 删除数据库中的临时行
	 */
	public final void deleteTempRow(Row row) {
		// A row without an id extra has no temp record, and the method does nothing for it.
		UUID checkoutTempID = GuidHelper.emptyGuid();
		if (row.getExtra("id") != null) {
			checkoutTempID = (UUID)row.getExtra("id");
			String checkType = "";
			String type = "";
			UUID stockID = GuidHelper.emptyGuid();
			UUID culermyId =GuidHelper.emptyGuid();
			UUID salesmanId =GuidHelper.emptyGuid();
			UUID reasonTypeId = GuidHelper.emptyGuid();
			UUID goodsTypeId = GuidHelper.emptyGuid();
			UUID brandId = GuidHelper.emptyGuid();
			Date checkoutDate = DateUtils.now();
			BigDecimal checkoutQuantity = BigDecimal.ZERO;
			UUID goodsId = GuidHelper.emptyGuid();
			BigDecimal conversionQuantity = BigDecimal.ZERO;
			String unit = "";
			UUID checkoutId = GuidHelper.emptyGuid();
			UUID shopId = GuidHelper.emptyGuid();
			UUID promotionID = GuidHelper.emptyGuid();
			Date checkoutStartDate = DateUtils.defaultDate();
			BigDecimal checkoutStockPrice = BigDecimal.ZERO;
			Date datetime = DateUtils.defaultDate();
			UUID PromotionItemID = GuidHelper.emptyGuid();
			BigDecimal saleprice = BigDecimal.ZERO;
			UUID SaleActiveID = GuidHelper.emptyGuid();
			UUID orderId = GuidHelper.emptyGuid();
			UUID detailId = GuidHelper.emptyGuid();
			String salesmodel = "";

			// The id extra must be a UUID; the record is matched by its string form.
			DbUtils.executeStatement("delete from xs_ckcbtemp where id = ?", new String[]{checkoutTempID.toString()});
		}
	}

	/**
	 * 发出数据更新广播
	 */
	public final void broadcastUpdate() {
		Intent intent = new Intent("com.ixrilor.action.ptcp_update");
		// setPackage restricts delivery to receivers in this app's package; context must be
		// non-null here.
		intent.setPackage(AppUtils.packageName);
		context.sendBroadcast(intent);
	}

	/**
	 * 将添加的产品复制并且添加到编辑行产品表
	 *
	 * @param row 产品数据
	 */
	public final void addEditRow(Row row) {
		// 创建一个新的行并将产品数据复制到改行上
		Row productDataRow = saleDataTable.newRow();
		// The copy is what goes into saleDataTable; the source row stays in data and only refers
		// to it.
		SaleItemView2.copyProductFields(row, productDataRow);
		// 行号取销售表最大行号加一
		int rowId = saleDataTable.getMaxLength("rowid") + 1;

		// Example: if getMaxLength("rowid") returns 5, the line gets rowid 6; when gwcShow is true
		// that number goes on the source row and the copy is linked but not added to
		// saleDataTable.
		if (!gwcShow) {
			productDataRow.setInt("rowid", rowId);
			saleDataTable.addRow(productDataRow);
		}
		else {
			row.setInt("rowid", rowId);
		}
		// 创建的已编辑行添加到实体表中
		row.extras.put("editrow", productDataRow);
	}

	@Override
	public int getItemViewType(int position)
	{
		// Type 7 selects the empty placeholder in onCreateViewHolder; all other cases use type 4
		// and an OrderEditView.
		if (data == null || data.getRowCount() == 0)
			return 7;
		return 4;
	}

	@Override
	public void onDelete(SalesDetail2 item) {
		// Saves the item with a fixed note through CheckoutTempDao rather than removing anything.
		CheckoutTempDao dao = new CheckoutTempDao();
		item.notes ="退货转订货";
		dao.saveItem(item);
	}

	@Override
	public void onSave(SalesDetail2 item) {
		CheckoutTempDao dao = new CheckoutTempDao();
		// The item goes through deleteItem before saveItem, so a stored item is written again
		// rather than only appended.
		dao.deleteItem(item);
		dao.saveItem(item);
	}

	@Override
	public void onUpdate(SalesDetail2 item) {
		// Removes the temp record directly by item.id without the DAO; item.id must not be null.
		DbUtils.executeStatement("delete from xs_ckcbtemp where id = ?", new String[]{item.id.toString()});
	}

	@Override
	public void applyBoth(Row arg0, Row arg1) {
		// Undoes an added row: an isNew row leaves data, and any linked edit row leaves
		// saleDataTable and is unlinked, so a later add makes a fresh one.
		if (arg0 != null) {
			if (arg0.getExtra("isNew") != null && arg0.getExtra("isNew").equals("1")) {
				// 从正在编辑信息的表中移除
				data.rows.remove(arg0);
			}
			if (arg0.getExtra("editrow")!= null) {
				// 从正在编辑主产品表中删除
				Row editRow = (Row)arg0.getExtra("editrow");
				saleDataTable.rows.remove(editRow);
				arg0.extras.put("editrow", null);
			}

			notifyDataSetChanged();
			broadcastUpdate();
		}
	}

	@Override
	public void applyFirst(Row arg0) {
	}

	@Override
	public boolean recordEntry(Row arg0, UUID arg1, Date arg2, int arg3) {
		// Always reports that no entry was recorded.
		return false;
	}

	@Override
	public void bindItem(DelayBindViewHolder holder, int i)
	{
		// Empty data gets the type 7 placeholder, which is not an OrderEditView, so returning here
		// avoids the cast below.
		if (data == null || data.getRowCount() == 0) {
			return;
		}
		OrderEditView view = (OrderEditView)holder.itemView;

		// Every bind pushes the current adapter fields into the view, so field changes reach a
		// view when it is next bound.
		view.setStockID(stockId);
		view.editable = stockFlag;
		view.setXSLX(xslxData);
		view.setOrderSaleType(orderSaleType);
		view.setKhda(customerInfo);
		view.setSaleDataTable(saleDataTable);
		view.setGWCShow(gwcShow);
		view.setShoppingCartList(shoppingCartList);
		// 监听item项的删除销毁的数据事件
		view.setOnItemDeleteAdapter(this);
		super.bindItem(holder, i);
	}

	@Override
	public DelayBindViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
	{
		Log.d(logTag, ValueHelper.newBuilder("getView: ").append(logTag).toString());
		if (viewType == 7)
		{
			View view = ValueHelper.inflateLayout(parent, R.layout.ll_empty_gone, parent, false);

			return new DelayBindViewHolder(view);
		}

		// Listeners are wired once per created view, not per bind, so the fields holding them must
		// be set before the list first lays out.
		OrderEditView view = SaleItemView10.create(context);
		view.setScanReadListener(scanReadListener);
		view.setNewShopClick(onShopClickListener);
		view.setOnAddNewRowListener(onAddRowListener);
		// Passing this adapter routes the view's callbacks to the interface methods implemented in
		// this class.
		view.setProductOperator(this);
		view.setDataRowChangeListener(this);
		return new DelayBindViewHolder(view);
	}

	public SaleRowAdapter3(Context context) {
		this.context = context;
	}

	@Override
	public void onSwiped(int position){
		// Outside gwcShow mode a swipe only redraws the item, putting it back in place.
		if (gwcShow) {
			// position indexes saleDataTable.rows, so in this mode the list must show that table's
			// rows in the same order.
			Row row = saleDataTable.rows.get(position);
			UUID promotionItemId = row.getUuid(row.table.getFieldIndex("promotionItemId"));
			// A line with quantity 0 or less and no promotion is removed at once, without a
			// confirmation dialog.
			if (row.getInt(row.table.getFieldIndex("quantity")) <= 0 && promotionItemId.equals(GuidHelper.emptyGuid())) {
				Row rowRemove = saleDataTable.rows.remove(position);
				deleteTempRow(rowRemove);
				notifyDataSetChanged();
				broadcastUpdate();
				return;
			}
			StringBuilder builder = ValueHelper.newBuilder("您确定要删除【");
			String msg = ValueHelper.appendField(row.table, "productName", row, builder, "】？");

			// Rows with a promotion and saleType 1202 cannot be swiped away; a toast is shown and
			// the item is redrawn in place.
			if (!promotionItemId.equals(GuidHelper.emptyGuid()) && row.getInt(row.table.getFieldIndex("saleType")) == 1202) {
				UiHelper.showToast("促销赠品不能删除，请删除促销主产品。");
				notifyItemChanged(position);
				return;
			}
			// Other promotion rows get an extra line in the message warning that linked rows go
			// too.
			if (!promotionItemId.equals(GuidHelper.emptyGuid())) {
				msg += "\n该产品为促销主产品，清除该产品连同促销赠品一起删除！";
			}
			ConfirmDialog dialog = new ConfirmDialog(context);
			dialog.title = "询问？";
			dialog.message = msg;
			dialog.positiveText = "删除";
			dialog.negativeText = "再想想";
			dialog.listener = new ConfirmDialog.ConfirmListener() {
				@Override
				public void onConfirm(boolean yes) {
					if (yes) {
						// A row without a promotion is removed alone along with its temp record.
						if (promotionItemId.equals(GuidHelper.emptyGuid())) {
							Row rowRemove1 = saleDataTable.removeRow(position);
							deleteTempRow(rowRemove1);
						} else {
							boolean bHavePromotionMain = false;
							PromotionItem pi = new PromotionItem(promotionItemId);
							// When the PromotionItem's saleType is 0, every 1202 row of the same
							// promotion goes with the swiped row.
							if (pi.saleType == 0) {
								Row rowRemoveEx = saleDataTable.removeRow(position);
								deleteTempRow(rowRemoveEx);

								// The iterator's own remove is used so rows can be dropped while
								// walking saleDataTable.rows.
								for (Iterator<Row> prow = saleDataTable.rows.iterator(); prow.hasNext(); ) {
									Row pr = prow.next();
									if (pr.getUuid(pr.table.getFieldIndex("PromotionID")).equals(pi.promotionId)
											&& pr.getInt(pr.table.getFieldIndex("saleType")) == 1202){
										prow.remove();
										deleteTempRow(pr);
									}
								}
							} else {
								Row rowRemoveEX2 = saleDataTable.removeRow(position);
								deleteTempRow(rowRemoveEX2);
								// Otherwise the 1202 rows go only when no 1201 row of that
								// promotion remains; for example, with two 1201 rows, removing the
								// first keeps the 1202 rows and removing the second removes them.
								for(Row psale : saleDataTable.rows){
									if (psale.getUuid(psale.table.getFieldIndex("PromotionID")).equals(pi.promotionId)){
										if (psale.getInt(psale.table.getFieldIndex("saleType")) == 1201) {
											bHavePromotionMain = true;
											break;
										}
									}
								}
								if (bHavePromotionMain== false) {
									for (Iterator<Row> prow = saleDataTable.rows.iterator(); prow.hasNext(); ) {
										Row pr = prow.next();
										if (pr.getUuid(pr.table.getFieldIndex("PromotionID")).equals(pi.promotionId)
											&& pr.getInt(pr.table.getFieldIndex("saleType")) == 1202){
											prow.remove();
											deleteTempRow(pr);
										}
									}
								}
							}
						}

						notifyDataSetChanged();
						broadcastUpdate();
					}
					else
						notifyItemChanged(position);
					// 取消显示删除的项，回到原来的既定的项
				}
			};
			dialog.show();
		}else{
			notifyItemChanged(position);
		}
	}

	@Override
	public boolean onItemMove(RecyclerView.ViewHolder source, RecyclerView.ViewHolder target)
	{
		// Reordering is refused outside gwcShow mode.
		if (!gwcShow)
		{
			return false;
		}
		int fromPosition = source.getAdapterPosition();
		int toPosition = target.getAdapterPosition();

		// The rows are swapped before notifyItemMoved so the data already matches the animated
		// move.
		Collections.swap(saleDataTable.rows, fromPosition, toPosition);
		notifyItemMoved(fromPosition, toPosition);
		// notifyItemMoved does not rebind the moved views, so their row numbers are exchanged here
		// directly.
		if (source.itemView instanceof SaleItemView10)
		{
			((SaleItemView10)source.itemView).setRowNumber(toPosition);
		}
		if (target.itemView instanceof SaleItemView10)
		{
			((SaleItemView10)target.itemView).setRowNumber(fromPosition);
		}
		return true;
	}
//endregion
}
