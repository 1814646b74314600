/*
 * Runs a stocktake screen: the user browses product categories per tab, counted quantities are
 * read from a per-tab cart, photos can be attached, and the count is submitted. Category clicks
 * and subcategory selections set selectedCategoryId, selectedProductId and selectedBarcode, then
 * reloadProducts posts message 7 to handler, which picks a query from those ids and binds the
 * result to itemAdapter. A fixed marker UUID in selectedCategoryId makes the list show the current
 * tab's cart table instead. Photo rows arrive through pendingData in onPreLoad and are kept in
 * photoTable, with photos holding each decoded bitmap at the same index. submitStocktake and
 * reloadData read the cart and saved attachments to choose between the save screen, an exit
 * confirmation, or going back.
 */
package app.inventory.stocktake;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.ViewStub;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.ixrilor.android.control.BackButton;
import com.ixrilor.android.control.DelayBindRecyclerView;
import com.ixrilor.android.control.StatisticsQuantityView;
import com.ixrilor.fenxiao.R;
import com.ixrilor.fenxiao.application.CurrentApplication;

import app.adapter.CategoryAdapter;
import app.adapter.PhotoAdapter2;
import app.adapter.ProductListAdapter;
import app.adapter.SaleOrderRecyclerAdapter;
import app.config.AppConfig;
import app.config.BillType;
import app.config.PhotoPreviewAnimator;
import app.config.ResultChecker;
import app.config.UserSession;
import app.customer.ui.CameraFragment2;
import app.customer.ui.CameraFragment3;
import app.data.Field2;
import app.data.ResultSet;
import app.data.Row;
import app.data.Table;
import app.dialog.BaseFragment;
import app.sales.query.SalesQueries;
import app.ui.dialog.ConfirmDialog;
import app.ui.dialog.ListDialog;
import app.ui.list.BadgeView;
import app.util.bind.ValueHelper;
import app.util2.DateUtils;
import app.util2.FileUtils;
import app.util2.FlyAnimator;
import app.util2.GuidHelper;
import app.util2.UiHelper;

import java.io.File;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;
import androidx.fragment.app.FragmentManager;

public class StocktakeFragment extends BaseFragment  {
    /**
     * Used as the log tag in onTabChanged.
     */
    public final String tag = StocktakeFragment.class.getSimpleName();
    // 购物车数据集
    public ResultSet cart = new ResultSet();

    // 当前选择的选项卡
    public int selectedTab = 0;
    public RecyclerView photoList;
    /**
     * Kept parallel to photoTable rows: onPreLoad appends one bitmap per copied row, and
     * onDeletePhotoClick removes the same index from both, so the two must stay the same length.
     */
    public List<Bitmap> photos = new ArrayList<>();
    public GridLayoutManager gridLayoutManager; //网格布局管理器
    public PhotoAdapter2 imageAdapter;
    public ListView categoryList;
    public CategoryAdapter categoryAdapter;
    /**
     * Despite its name this adapter lists the top-level categories in categoryList, while
     * categoryAdapter lists the subcategories shown in the overlay.
     */
    public CategoryAdapter productAdapter; // 适配器
    public DelayBindRecyclerView productList;
    public SaleOrderRecyclerAdapter itemAdapter;
    public ProductListAdapter photoTypeAdapter;
    public View listContainer; // 用于切换
    public RelativeLayout categoryPanel;
    public RelativeLayout productPanel; // 用于切换
    public RelativeLayout photoPanel;
    public LinearLayout emptyPhotoView;
    public TextView totalAmountText;
    /**
     * Not read or written by the methods here.
     */
    public Table cachedTable;
    public FragmentManager dialog;
    public RelativeLayout topBar;
    public BackButton backButton;
    public Button cancelButton;
    public Button saveButton;
    public Button photoButton;
    public Button searchButton;
    public Button submitButton;

    // 拍照任务对应的数据表
    public Table photoTable = null;

    public RadioGroup tabGroup;

    // 当前类别Id
    public UUID selectedCategoryId = GuidHelper.emptyGuid();
    // 当前选择的细类ID
    public UUID selectedProductId = GuidHelper.emptyGuid();
    /**
     * Index into productAdapter of the clicked top-level category; onItemSelected reads its row
     * back to set selectedCategoryId, so it must be set by onCategoryClick before a subcategory is
     * chosen, and onTabChanged resets it to -1.
     */
    public int selectedPosition = -1; // 当前定位的商品类别
    /**
     * Shown on cartIcon while the cart view is active, in place of the full or empty cart
     * drawable.
     */
    public Bitmap placeholderBitmap = null;
    // 选择指定日期时的条件(qtbm)
    public String selectedBarcode = null;
    public ImageView cartIcon;
    /**
     * Panel holding the subcategory list; shown by onCategoryClick and hidden after a subcategory
     * is picked, a tab changes, a search result arrives, or hideOverlay is called.
     */
    public FrameLayout overlay;
    public StatisticsQuantityView statsView;

    /**
     * Stays null until the first onPhotoClick inflates photoStub, and onPhotoClick uses that null
     * check to decide between inflating and reusing previewHolder.
     */
    public View photoPreview; // 由ViewStub延迟加载
    public ViewStub photoStub;

    /**
     * Created with the first preview; reloadData checks its photoView visibility so that back
     * fades the preview out instead of leaving the screen.
     */
    public PhotoPreviewAnimator previewHolder; // 显示预览的view

    /**
     * 显示选择拍照类型的对话框
     */
    public void showPhotoTypeDialog() {
        // An empty result stops here with a toast, so the dialog is never shown without at least
        // one photo type.
        Table fileTypes = SalesQueries.getFileTypes();
        if (fileTypes.getRowCount() < 1){
            UiHelper.showToast("请先在主系统设置客户盘点拍照类型!");
            return;
        }
        // Resets the highlight to the first row and refills the shared adapter each time, so a
        // previous selection or list does not carry over.
        photoTypeAdapter.selectedPosition = 0;
        photoTypeAdapter.clear();
        photoTypeAdapter.addAll(fileTypes.rows);
        ListDialog.FallbackDialogProvider builder = new ListDialog.FallbackDialogProvider(activity);
        builder.cancelable = true;
        builder.title = "拍照类型";
        // The click index is the row position in fileTypes, which matches the adapter order
        // because the adapter was filled from fileTypes.rows just above.
        builder.onItemClick = (dialog, which) -> {
            Message msg = new Message();
            // Tags the request with the stocktake bill type and carries the visited customer's id
            // and name in the bundle, so the camera screen receives them through its pendingData.
            msg.what = BillType.KHPD.code;
            // 拜访客户id，以及它的名称
            final Bundle bundle = new Bundle();
            bundle.putString("customerId", AppConfig.getCustomerId().toString());
            bundle.putString("customerName", AppConfig.getCustomerName());
            msg.setData(bundle);
            // The camera fragment gets this fragment as parent, plus the chosen type's Id as
            // photoAttachmentId and its LXMC text as cameraSetting.
            CameraFragment3 fragment = CameraFragment2.createWithParent(this);
            Row row = fileTypes.rows.get(which);
            UUID id = row.getUuid(row.table.getFieldIndex("Id")); // 文件分类
            String text = row.getString(row.table.getFieldIndex("LXMC")); // 分类名称
            fragment.photoAttachmentId = id;
            fragment.cameraSetting = text;
            fragment.pendingData = msg;
            activity.showFragment(fragment, false);
        };
        builder.adapter = photoTypeAdapter;
        builder.show();
    }

    public void onCategoryClick(View view) {
        // The view's tag holds its position in productAdapter; it is cast straight to int, so
        // every clickable category view must carry an Integer tag.
        int position = (int) view.getTag();
        selectedPosition = position;
        Row rowView = productAdapter.getItem(position); // 获取对象
        if (rowView != null) {
            // The clicked top-level row's id is the parent used to load its subcategories for the
            // current tab.
            UUID id = rowView.getUuid(rowView.table.getFieldIndex("id"));
            // 加载对应的分类数据
            Table categories = SalesQueries.loadCategories(id, selectedTab);
            // 读取购物车中的数据
            Table selectedData = cart.getTable(selectedTab);
            // 遍历当前分类在购物车中是否存在(提示信息)
            for (int i = 0; i < categories.getRowCount(); i++) {
                // Each subcategory starts with tip false and becomes true only if some cart row of
                // the current tab matches it on cplbid and has quantity above 0; a matching row
                // with quantity 0 leaves tip false.
                Row category = categories.getRow(i);
                category.setBoolean("tip", false);
                String productJpId = category.getString(category.table.getFieldIndex("id"));
                // 设置tip标识
                for (Row r : selectedData.rows) {
                    if (ValueHelper.fieldEqualsReversed(r.table, "cplbid", r, productJpId)) {
                        int quantity = r.getInt(r.table.getFieldIndex("quantity"));
                        if (quantity > 0) {
                            category.setBoolean("tip", true);
                            break;
                        }
                    }
                }
            }
            // The first subcategory is highlighted and auto-selected below, so the list and the
            // loaded products start out in agreement.
            categoryAdapter.selectedPosition = 0; // 强制定位到第一个位置
            categoryAdapter.clear();
            categoryAdapter.addAll(categories.rows);
            categoryAdapter.notifyDataSetChanged();
            overlay.setVisibility(View.VISIBLE);
            // 默认显示第一个细类
            Row firstCategory = categoryAdapter.getItem(0);
            productAdapter.selectedPosition = position;
            // Shows the chosen subcategory's CPLBMC name as the summary under the highlighted
            // top-level row.
            productAdapter.selectedName = firstCategory.getString(firstCategory.table.getFieldIndex("CPLBMC"));
            productAdapter.notifyDataSetChanged();
            selectedCategoryId = id;
            selectedProductId = firstCategory.getUuid(firstCategory.table.getFieldIndex("id")); // 商品细类ID
            selectedBarcode = null;
            // For the uuidKeySix subcategory the qtbm column supplies the date string the handler
            // queries by; for any other subcategory selectedBarcode stays null.
            if(selectedProductId.equals(AppConfig.uuidKeySix)){
                selectedBarcode = firstCategory.getString(firstCategory.table.getFieldIndex("qtbm"));
            }
            reloadProducts();
        }
    }

    public void onPhotoClick(View view) {
        // The tag is the photo's index in photos, which is also the position passed to the preview
        // animation.
        int index = (int) view.getTag();
        Bitmap bitmap = photos.get(index);
        // Once the stub is inflated it cannot be inflated again, so later clicks reuse the
        // existing holder and only swap the bitmap and replay animateIn.
        if (null != this.photoPreview) {
            PhotoPreviewAnimator holder = previewHolder;
            holder.photoView.setVisibility(View.VISIBLE);
            holder.zoomImage.setImageBitmap(bitmap);
            holder.animateIn(index);
        } else {
            this.photoPreview = this.photoStub.inflate();
            this.previewHolder = new PhotoPreviewAnimator(this.photoPreview, bitmap, index, photoList);
        }
    }

    /**
     * Passed to the save screen as redFlushOrderId; it stays the empty GUID unless set from
     * outside this code.
     */
    public UUID cartId = GuidHelper.emptyGuid();
    public String remark = "";

    /**
     * 盘点提交
     */
    public void submitStocktake() {
        int count = 0;
        // Counts rows whose Quantity is not zero across every tab, and while walking fills in
        // missing barcodes on those same rows.
        for (Table table : this.cart.tables) {
            for (Row row : table.rows) {
                // 过滤掉0数量的盘点
                if (row.getDecimal(row.table.getFieldIndex("Quantity"), -1)
                        .compareTo((BigDecimal.ZERO)) == 0) {
                    // Zero-quantity rows are skipped, so they neither count towards submission nor
                    // get a barcode lookup.
                    continue;
                }
                count++;
                // 条码为空时从商品表获取最新的条码
                if (AppConfig.isDisplayStock()) {
                    // Commas are stripped before the empty check, so a value of only commas counts
                    // as empty; for example "," becomes "" and triggers the lookup.
                    String barcode = row.getString(row.table.getFieldIndex("barcode")).replaceAll(",", "");
                    if(barcode.isEmpty()) {
                        UUID productId = row.getUuid(row.table.getFieldIndex("ProductID"));
                        // The first product row found by ProductID supplies both tm and zjtm,
                        // written straight into the cart row's values array; when no product row
                        // exists the barcode stays empty.
                        Table productTable = SalesQueries.queryProductById(productId);
                        if (productTable.getRowCount() > 0) {
                            Row tmRow = productTable.getRow(0);
                            String tm = tmRow.getString(tmRow.table.getFieldIndex("tm"));
                            row.values[row.table.getFieldIndex("barcode")] = tm;
                            Row zjtmRow = productTable.getRow(0);
                            String zjtm = zjtmRow.getString(zjtmRow.table.getFieldIndex("zjtm"));
                            row.values[row.table.getFieldIndex("zjtm")] = zjtm;
                        }
                    }
                }
            }
        }
        // 有拍照的图片也要保存
        int fileCount = SalesQueries.getAttachments(AppConfig.customerId, BillType.KHPD).getRowCount();
        // Submission needs at least one non-zero cart row or one saved stocktake photo; with
        // neither the user is told to enter products or take a photo.
        if (count <= 0 && fileCount <= 0){
            UiHelper.showMessage(
                    activity,
                    "请录入要盘点的产品信息或者进行盘点拍照！"
            );
        }else {
            KhpdSaveFragment fragment = KhpdSaveFragment.newInstance(activity);
            // The save screen receives the whole cart, not just the current tab, together with
            // cartId and remark.
            fragment.productData = cart;
            fragment.redFlushOrderId = cartId;
            fragment.remark = remark;
            activity.showFragment(fragment, false);
        }
        // Cleared on both paths, the same way reloadData clears it before handling back.
        confirmingExit = false;
    }

    public BadgeView cartBadge;
    /**
     * One badge per tab, indexed by tab number, so updatePhotoBadge's tabIndex must be 0, 1 or 2.
     */
    public BadgeView[] cartBadges = new BadgeView[3];
    public boolean confirmingExit = false;

    @Override
    public void reloadData() {
        // While a photo preview is open, back only fades it out and leaves the cart and the screen
        // untouched.
        if (null != previewHolder && previewHolder.photoView.getVisibility() == View.VISIBLE) {
            previewHolder.fadeOut();
        } else {
            confirmingExit = false;
            // Saved stocktake attachments for the current customer decide the first branch, before
            // the cart is looked at.
            Table photoData = SalesQueries.getAttachments(AppConfig.customerId, BillType.KHPD);
            int count = 0;
            int quantity = 0;
            for (Table table : this.cart.tables) {
                count += table.getRowCount();
                table.getFieldIndex("Quantity");
                // Sums Quantity over all tabs as integers; count is the number of cart rows in all
                // tabs.
                quantity += table.sumField("Quantity", -1).intValue();
            }
            // Any saved photo records the visit and leaves immediately, whatever the cart holds.
            if (photoData.getRowCount() > 0) {
                AppConfig.setVisitRecord(this);
                activity.goBack(false, null, true);
                return;
            } else if (count > 0) {
                // Rows exist but all quantities add up to zero, so the user is asked before
                // leaving; for example two rows with quantities 0 and 0 give count 2 and quantity
                // 0 and show this dialog.
                if (quantity == 0) {
                    ConfirmDialog.ConfirmDialogBuilder builder = new ConfirmDialog.ConfirmDialogBuilder(activity);
                    builder.message = "确定放弃编辑退出？";
                    builder.title = "提示";
                    builder.negativeText = "放弃";
                    builder.positiveText = "继续";
                    // Only a true result leaves; the visit record is cleared first, and the exit
                    // is posted to the main handler so it runs after the listener returns.
                    builder.onConfirmListener = grant -> {
                        if (!grant) {
                            return;
                        }
                        CurrentApplication.mainHandler.post(() -> {
                                    // 退出盘点
                                    AppConfig.setVisitRecord((StocktakeFragment) null);
                                    activity.goBack(false, null, true);
                                }
                        );
                    };
                    builder.show();
                    return;
                } else {
                    // A cart with a non-zero total quantity is recorded as the visit before the
                    // shared goBack below.
                    AppConfig.setVisitRecord(this);
                }
            }
            // An empty cart with no photos, or a recorded non-zero cart, reaches this plain back
            // navigation.
            activity.goBack(false, null, true);
        }
    }

    /**
     * 判断是否具备盘点拍照权限
     *
     * @return 是否具备盘点拍照权限
     */
    public static boolean isPhotoTaskEnabled() {
        // Looks up the current user's permission row for one fixed id.
        Row userCdPermission = SalesQueries.fetchUserCdPermission(UserSession.userId, UUID.fromString("0997C1F9-167C-4C39-820D-F4D2EDA9B857"));
        // Returns true when no permission row exists, and otherwise returns that row's Field1
        // flag.
        return userCdPermission == null || userCdPermission.getBoolean("Field1");
    }

    /**
     * 切换选项卡
     */
    public void onTabChanged(RadioGroup group, int id) {
        // 第三个选项卡为拍照面板
        for (int n = 0, count = tabGroup.getChildCount(); n < count; n++) {

            // Every child of tabGroup is cast to RadioButton, so the group must hold only radio
            // buttons; their order gives the tab index.
            RadioButton button = (RadioButton) tabGroup.getChildAt(n);
            if (button.getId() == id) {
                selectedTab = n;
                // The photo tab hides the product list and category panel and shows either the
                // grid or the empty placeholder, depending on whether any photos are loaded.
                if (n == 2) {
                    listContainer.setVisibility(View.INVISIBLE);
                    productPanel.setVisibility(View.INVISIBLE);

                    photoPanel.setVisibility(View.VISIBLE);
                    if (photos.size() == 0) {
                        emptyPhotoView.setVisibility(View.VISIBLE);
                        photoList.setVisibility(View.GONE);
                    } else {
                        photoList.setVisibility(View.VISIBLE);
                        emptyPhotoView.setVisibility(View.GONE);
                    }
                    categoryPanel.setVisibility(View.GONE);
                } else {
                    listContainer.setVisibility(View.VISIBLE);
                    productPanel.setVisibility(View.VISIBLE);
                    // Dropping the remembered top-level position means onItemSelected needs a
                    // fresh onCategoryClick before it can read the parent row.
                    selectedPosition = -1;
                    // 隐藏拍照面板
                    photoPanel.setVisibility(View.GONE);
                    categoryPanel.setVisibility(View.VISIBLE);
                    Log.d(tag, ValueHelper.newBuilder("initProductCategory: ").append(tag).toString());
                    // 加载一级类别数据
                    Table categories = SalesQueries.loadCategories(GuidHelper.emptyGuid(), selectedTab);
                    productAdapter.selectedPosition = 0;
                    productAdapter.selectedName = "";
                    productAdapter.table = categories;
                    productAdapter.clear();
                    productAdapter.addAll(categories.rows);
                    categoryList.setAdapter(productAdapter);
                    // 选择第一个商品类别
                    Row rowView = productAdapter.getItem(0);
                    selectedCategoryId = rowView.getUuid(rowView.table.getFieldIndex("id"));
                    selectedProductId = GuidHelper.emptyGuid();
                    reloadProducts();
                    // 刷新购物车的数据与徽章
                    refreshCart();
                    overlay.setVisibility(View.GONE);
                }
            }
        }

    }

    @Override
    public void onPreLoad() {
        // pendingData is consumed once: it is set to null at the end whatever its type, so each
        // incoming message is handled a single time.
        Object data = pendingData;
        if (data instanceof Message) {
            Message message = (Message) data;
            Bundle bundle = message.getData();
            switch (message.what) {
                case 0: {
                    // Case 0 carries a table of photo rows; photoTable takes the schema of the
                    // first table received and is reused afterwards, so later tables are expected
                    // to share those fields.
                    Table table = (Table) bundle.get("datatable");
                    if (photoTable == null) {
                        // 设定数据表结构，同时清空数据集
                        photoTable = table.clone();
                        photoTable.rows.clear();
                    }

                    // 转换读取的数据到新的数据集中
                    for (int n = 0; n < table.getRowCount(); n++) {
                        Row fromRow = table.getRow(n);
                        Row toRow = photoTable.newRow();
                        for (Field2 field : photoTable.getFields()) {
                            String fieldName = field.name;
                            toRow.setValue(fieldName, fromRow.getValue(fieldName));
                        }
                        photoTable.addRow(toRow);
                        StringBuilder builder = new StringBuilder();
                        // The file path is the fileAddress text followed directly by fileName, so
                        // fileAddress must already end with a separator; onDeletePhotoClick joins
                        // the two the same way.
                        ValueHelper.appendFieldText(fromRow.table, "fileAddress", fromRow, builder);
                        String fileUrl = builder.append(fromRow.getString(fromRow.table.getFieldIndex("fileName"))).toString();
                        Bitmap bitmap = BitmapFactory.decodeFile(fileUrl);
                        photos.add(bitmap);
                    }

                    // 当前是拍照选项卡时显示照片列表
                    if (photos.size() > 0 && d.t.JsonUtil.getCheckedIndex(tabGroup) == 2) {
                        photoList.setVisibility(View.VISIBLE);
                        emptyPhotoView.setVisibility(View.GONE);
                    }
                    // 更新拍照的徽章
                    updatePhotoBadge(photos.size(), 2);

                    // The adapter gets the same list object as photos, so later removals through
                    // imageAdapter.photos also change photos.
                    imageAdapter.photos = photos;
                    photoList.setLayoutManager(gridLayoutManager);
                    photoList.setAdapter(imageAdapter);
                }
                break;
                case 1: {
                    // Case 1 carries a search: products matching strContent for the current tab
                    // are sorted by productName, then only rows whose ProductId matches the given
                    // id are kept.
                    String id = bundle.getString("id");
                    Table rows = SalesQueries.queryProductsByType(
                            bundle.getString("strContent"), GuidHelper.emptyGuid(),
                            GuidHelper.emptyGuid(),
                            selectedTab);
                    Table table = rows.orderBy("productName");
                    for (Iterator<Row> iterator = table.rows.iterator(); iterator.hasNext(); ) {
                        Row row = iterator.next();
                        if (!ValueHelper.fieldEqualsReversed(row.table, "ProductId", row, id)) {
                            iterator.remove();
                        }
                    }

                    // Highlights the top-level row whose ID equals AppConfig.uuidEpsilon; when
                    // none matches, the previous highlight stays.
                    for (int n = 0; n < productAdapter.getCount(); n++) {
                        Row view = productAdapter.getItem(n);
                        UUID found = view.getUuid(view.table.getFieldIndex("ID"));
                        if (found.compareTo(AppConfig.uuidEpsilon) == 0) {
                            productAdapter.selectedPosition = n;
                            break;
                        }
                    }
                    productAdapter.selectedName = "1";
                    productAdapter.notifyDataSetChanged();
                    // The filtered search result goes straight into itemAdapter without passing
                    // through the handler, so the selected ids are left unchanged.
                    itemAdapter.data = table;
                    itemAdapter.setItems(table.rows);
                    itemAdapter.notifyDataSetChanged();
                    // 隐藏类目
                    overlay.setVisibility(View.GONE);
                }
            }
        }
        pendingData = null;
    }

    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

        // The parent row comes from selectedPosition, while position indexes the subcategory in
        // categoryAdapter.
        Row rowView = productAdapter.getItem(selectedPosition);
        Row row = categoryAdapter.getItem(position);
        // 更新商品小类的摘要，实现联动
        productAdapter.selectedName = row.getString(row.table.getFieldIndex("CPLBMC"));
        productAdapter.notifyDataSetChanged();
        // 切换选中
        categoryAdapter.selectedPosition = position;
        categoryAdapter.notifyDataSetChanged();
        // Both ids are updated together, so the handler queries the parent category narrowed by
        // the chosen subcategory.
        selectedCategoryId = rowView.getUuid(rowView.table.getFieldIndex("id"));
        // 记录二级分类Id
        selectedProductId = row.getUuid(row.table.getFieldIndex("id"));
        selectedBarcode = null;
        // As in onCategoryClick, only the uuidKeySix subcategory carries a qtbm date for the
        // handler; otherwise selectedBarcode is cleared.
        if(selectedProductId.equals(AppConfig.uuidKeySix)){
            selectedBarcode = row.getString(row.table.getFieldIndex("qtbm"));
        }
        reloadProducts();
        // 自动隐藏
        overlay.setVisibility(View.GONE);
    }

    /**
     * 删除照片
     */
    public void onDeletePhotoClick(View view) {
        final ConfirmDialog dialogBox = new ConfirmDialog(activity);
        dialogBox.title = "提示";
        dialogBox.message = "请确认要删除这张照片吗？";
        dialogBox.positiveText = "删除";
        dialogBox.negativeText = "取消";
        dialogBox.onConfirmListener = grant -> {
            if (grant) {
                // The tag is read when the user confirms, so it indexes imageAdapter.photos,
                // photos and photoTable alike.
                int index = (int) view.getTag();
                imageAdapter.photos.remove(index);
                imageAdapter.notifyItemRemoved(index);
                // Items after the removed one shift down, so their range is rebound to refresh
                // stale positions; for example deleting index 1 of 5 leaves 4 and rebinds 3 items
                // from index 1. Deleting the last item needs no range.
                if (index != imageAdapter.photos.size()) {
                    int count = imageAdapter.photos.size() - index;
                    imageAdapter.notifyItemRangeChanged(index, count);
                }
                // 删除对应的附件记录
                Row row = photoTable.getRow(index);
                UUID id = row.getUuid(row.table.getFieldIndex("id"));
                SalesQueries.deleteAttachment(id);
                // 删除本地文件所在目录
                String fileAddress = row.getString(row.table.getFieldIndex("fileAddress"));
                String fileName = row.getString(row.table.getFieldIndex("fileName"));
                String filePath = fileAddress + fileName;
                File filePathFile = new File(filePath);
                if (filePathFile.exists()) {
                    try {
                        // The whole parent directory of the image is deleted, not only the file; a
                        // missing file skips this step without a message.
                        FileUtils.deleteDirectory(filePathFile.getParentFile());
                        UiHelper.showToast("照片删除成功");
                    } catch (Exception e) {
                        UiHelper.showMessage(activity, "删除照片失败");
                    }
                }
                // The row is removed after its fields are read, keeping photoTable aligned with
                // photos.
                photoTable.removeRow(index);

                if (imageAdapter.photos.size() == 0) {
                    photoList.setVisibility(View.GONE);
                    emptyPhotoView.setVisibility(View.VISIBLE);
                }
                // The badge count comes from photoTable, which equals the photo count as long as
                // both stay aligned.
                updatePhotoBadge(photoTable.getRowCount(), 2);
            }
        };
        dialogBox.show();
    }

    public static CustomerStocktakeFragment newInstance() {
        // Returns a CustomerStocktakeFragment rather than this class.
        return new CustomerStocktakeFragment();
    }

    /**
     * Shared by the photo tab and by refreshCart for the cart tabs: a positive count is shown on
     * that tab's badge and zero or less hides it.
     */
    public final void updatePhotoBadge(int count, int tabIndex) {
        if (count > 0) {
            cartBadges[tabIndex].setText("" + count);
            cartBadges[tabIndex].show();
        } else {
            cartBadges[tabIndex].hide();
        }
    }

    /**
     * 隐藏分类面板
     */
    public void hideOverlay(View v) {
        overlay.setVisibility(View.GONE);
    }

    /**
     * 重新读取商品
     */
    public void reloadProducts() {
        // Posts message 7 instead of querying inline, so the product query runs later on handler's
        // looper and repeated calls each queue a reload.
        handler.sendEmptyMessage(7);
    }

    /**
     * Bound to the looper of the thread that creates the fragment.
     */
    public Handler handler = new Handler(Looper.myLooper()) {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 7:// 查询商品
                    // With no category and no subcategory selected the list is emptied and the
                    // cart icon is left as it is.
                    if (selectedCategoryId.compareTo(GuidHelper.emptyGuid()) == 0
                            && selectedProductId.compareTo(GuidHelper.emptyGuid()) == 0) {
                        Table empty = new Table();
                        itemAdapter.data = empty;
                        itemAdapter.setItems(empty.rows);
                        return;
                    }
                    itemAdapter.editable = false;
                    updateCartIcon();
                    try {
                        // Any exception from selectSaleIndex is ignored, so loading continues even
                        // when the tab cannot be selected.
                        itemAdapter.selectSaleIndex(selectedTab);
                    } catch (Exception e) {
                    }

                    // 购物车视图
                    if (selectedCategoryId.toString().equals("10000000-0000-0000-0000-000000000000")) {
                        Table table = cart.getTable(selectedTab);
                        itemAdapter.editable = true;
                        // 购物车里的数据
                        itemAdapter.setData(table);
                        productAdapter.selectedPosition = -1; // 取消选择
                        productAdapter.notifyDataSetChanged();

                        cartIcon.setImageBitmap(placeholderBitmap);

                    } else {
                        Table table;
                        // The query is chosen by selectedCategoryId; only uuidXi has sub-cases,
                        // decided by selectedProductId.
                        if (selectedCategoryId.equals(AppConfig.uuidKeyOne)) {
                            table = SalesQueries.queryProducts(
                                    selectedProductId,
                                    AppConfig.uuidKeyOne,
                                    ""
                            );
                        } else if (selectedCategoryId.compareTo(AppConfig.uuidKeyTwo) == 0) {
                            table = SalesQueries.queryJpProducts(
                                    "",
                                    selectedProductId,
                                    selectedTab
                            );
                        } else if (selectedCategoryId.compareTo(AppConfig.uuidXi) == 0) {
                            if (selectedProductId.equals(AppConfig.uuidKeySix)) {
                                // 查询指定日期
                                Date obtain = DateUtils.parseDate(selectedBarcode);
                                Date end = DateUtils.addDays(obtain, 1);
                                table = SalesQueries.queryProductsByDateRange(
                                        AppConfig.getCustomerId(), 303, GuidHelper.emptyGuid(),
                                        obtain, end);
                            } else if (selectedProductId.equals(AppConfig.uuidKeyEight)) {
                                // 查询近30天
                                Date obtain = DateUtils.addDays(DateUtils.now(),-30);
                                Date end = DateUtils.addDays(DateUtils.now(),1);
                                table = SalesQueries.queryStockProducts(
                                        AppConfig.getCustomerId(),
                                        UserSession.companyId,
                                        303, GuidHelper.emptyGuid(),
                                        obtain, end);
                            } else {
                                // With uuidXi chosen but no subcategory, the same 30-day stock
                                // query is used as for uuidKeyEight.
                                if (selectedProductId.equals(GuidHelper.emptyGuid())) {
                                    Date obtain = DateUtils.addDays(DateUtils.now(),-30);
                                    Date end = DateUtils.addDays(DateUtils.now(),1);
                                    table = SalesQueries.queryStockProducts(
                                            AppConfig.getCustomerId(),
                                            UserSession.companyId,
                                            303, GuidHelper.emptyGuid(),
                                            obtain,end);
                                } else {
                                    table = SalesQueries.getCustomerProducts(
                                            AppConfig.getCustomerId(), 303, selectedProductId);
                                }
                            }
                        } else {
                            // Any other category falls back to a type query for the current tab
                            // with an empty search text.
                            table = SalesQueries.queryProductsByType("",
                                    selectedCategoryId, selectedProductId, selectedTab);
                        }
                        itemAdapter.setData(table);

                    }
                    break;
            }

        }
    };

    public FlyAnimator photoMenu = null;

    /**
     * Creates the FlyAnimator from topBar to cartIcon on first arrival and reuses it, then
     * animates the arriving view towards the cart icon.
     */
    public FlyAnimator.ArrivalListener photoMenuListener = new FlyAnimator.ArrivalListener() {
        @Override
        public void onArrived(View view) {
            if (photoMenu == null) {
                photoMenu = new FlyAnimator(activity, topBar, cartIcon);
            }
            photoMenu.animateToTarget(view);
        }
    };

    /**
     * 根据购物车是否有数据更新购物车图标
     */
    public final void updateCartIcon() {
        // 当前显示购物车时不更新
        if (selectedCategoryId.toString().equals("10000000-0000-0000-0000-000000000000")) {
            return;
        }
        // Checks every tab of the cart, so rows in another tab also show the full cart icon.
        boolean many = new ResultChecker().hasAnyRow(this.cart);
        if (many) {
            cartIcon.setImageBitmap(
                    BitmapFactory.decodeResource(getResources(), R.drawable.shopping_cart_full)
            );
        } else {
            cartIcon.setImageBitmap(
                    BitmapFactory.decodeResource(getResources(), R.drawable.shopping_cart)
            );
        }
    }

    // 刷新分类提示、购物车徽章、数量统计与总额
    public void refreshCart() {
        // The tip pass runs on the thread pool and walks productAdapter.table against the current
        // tab's cart, matching each category id to a cart row's flbid.
        CurrentApplication.threadPool.execute(() -> {
            // 刷新分类的提示
            Table data = productAdapter.table;
            int rowLength = data.getRowCount();
            Table shoppingCart = cart.getTable(selectedTab);
            int tipLength = shoppingCart.getRowCount();
            for (int n = 0; n < rowLength; n++) {
                Row item = data.getRow(n);
                item.setBoolean("tip", false);
                String uuidTempl = item.getString(item.table.getFieldIndex("id"));

                // 购物车行数变化时停止遍历
                for (int m = 0; m < tipLength && tipLength == shoppingCart.getRowCount(); m++) {
                    Row droidView = shoppingCart.getRow(m);
                    String uid = droidView.getString(droidView.table.getFieldIndex("flbid"));
                    if (uuidTempl.equals(uid)) {
                        int tempQuantity = droidView.getInt(droidView.table.getFieldIndex("quantity"));
                        if (tempQuantity > 0) {
                            // A category is marked only when a matching cart row has quantity
                            // above 0; rows with 0 do not set the tip.
                            item.setBoolean("tip", true);
                            break;
                        }
                    }
                }
            }
            handler.sendEmptyMessage(6);
        });

        // The totals below run on the calling thread, independent of the background tip pass.
        int totalCount = 0;
        int boxQuantity = 0;
        int subdivisionQuantity = 0;
        int boxMode = 0;
        double totalMoney = 0.0;
        for (int index = 0, tableCount = this.cart.getTableCount(); index < tableCount; index++) {
            Table table = this.cart.getTable(index);
            int rowCount = table.getRowCount();
            for (int row = 0; row < rowCount; row++) {
                Row rowView = table.getRow(row);
                // 累加金额总额
                totalMoney = ValueHelper.addFieldValue(rowView.table, "Amount", rowView, 2, totalMoney);
                if (index == this.selectedTab) {
                    int quantity = rowView.getInt(rowView.table.getFieldIndex("Quantity"));
                    int convertRate = rowView.getInt(rowView.table.getFieldIndex("ProductConvertRate"));
                    int jqsbjl = rowView.getInt(rowView.table.getFieldIndex("zjhsbl"));
                    // 总箱数
                    int qh = quantity / convertRate;
                    if (convertRate == 1) {
                        qh = 0;
                    }
                    int zj;
                    // The middle unit is only worked out when zjhsbl is positive; otherwise it is
                    // 0.
                    if (jqsbjl > 0) {
                        zj = ValueHelper.differenceQuotient(qh, convertRate, quantity, jqsbjl);
                    } else {
                        zj = 0;
                    }
                    // The remainder is what is left after boxes and middle units; with quantity
                    // 25, rate 12 and no middle unit it is 25 - 24 - 0 = 1.
                    int xq = quantity - (qh * convertRate) - (zj * jqsbjl);
                    boxQuantity += qh;
                    subdivisionQuantity += xq;
                    boxMode += zj;
                }
            }
        }
        // The badge shows the number of rows in the current tab's cart, counting zero-quantity
        // rows too.
        totalCount = cart.getTable(selectedTab).getRowCount();
        if (totalCount > 0) {
            cartBadge.setText(String.valueOf(totalCount));
            cartBadge.show();
        } else {
            cartBadge.hide();
        }
        updateCartIcon();
        // Also sets the per-tab badge for the current tab to the same row count.
        this.updatePhotoBadge(totalCount, selectedTab);
        statsView.setQuantities(String.valueOf(boxQuantity), String.valueOf(boxMode), String.valueOf(subdivisionQuantity));
        // Formatted to two decimals with the default locale.
        totalAmountText.setText(String.format("%.2f", Double.valueOf(totalMoney)));
    }


    /**
     * 显示购物车中的商品
     */
    public void showCart() {
        // Does nothing when the cart view is already shown.
        if (selectedCategoryId.compareTo(UUID.fromString("10000000-0000-0000-0000-000000000000")) != 0) {
            // An empty cart for the current tab only shows a hint, leaving the current category
            // and product list in place.
            boolean emptyCart = cart.getTable(selectedTab).getRowCount() <= 0;
            if (emptyCart) {
                UiHelper.showToast("购物车中还没有添加任何产品！选择产品所在的大类，对产品直接进行编辑即可添加。");
                return;
            }
            // Setting the marker id makes the handler show the current tab's cart table on the
            // next reload.
            this.selectedCategoryId = UUID.fromString("10000000-0000-0000-0000-000000000000");
            this.reloadProducts();
        }

    }

}
