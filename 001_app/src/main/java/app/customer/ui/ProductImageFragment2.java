/*
 * Shows a product's photos in a swipeable pager with one dot row beneath it, and lets the user add
 * a photo from the gallery or the camera. Photo rows arrive either through pendingData as a Table
 * inside a Message (onPreLoad) or from SalesQueries.getAttachments after a gallery pick, and both
 * paths bind imageAdapter and rebuild the dots the same way. A gallery image is downscaled,
 * written to a per-product folder and recorded in the Attachment table before UploadManager.start2
 * runs. A child sales fragment is placed in frame_sales on every resume, and reloadData waits
 * until that child reports its page ready.
 */
package app.customer.ui;

import app.adapter.SelectableListAdapter4;
import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import android.Manifest;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewStub;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewpager.widget.ViewPager;

import com.ixrilor.android.control.DelayBindRecyclerView;
import com.ixrilor.fenxiao.R;

import androidx.fragment.app.FragmentTransaction;

import app.adapter.HolderRecyclerAdapter;
import app.adapter.PhotoPagerAdapter;
import app.adapter.ProductPriceAdapter;
import app.banner.ImageSaver;
import app.config.AppConfig;
import app.config.BillType;
import app.config.ProductInfo;
import app.config.UserSession;
import app.dialog.BaseFragment;
import app.data.Row;
import app.data.Table;
import app.sales.Customer;
import app.sales.query.SalesQueries;
import app.sales.query.UploadManager;
import app.util.bind.ValueHelper;
import app.util2.DateUtils;
import app.util2.DbUtils;
import app.util2.FileUtils;
import app.util2.GuidHelper;
import app.util2.StringUtils;
import app.util2.UiHelper;

import java.io.File;
import java.io.Serializable;
import java.util.List;

//产品图片
public class ProductImageFragment2 extends BaseFragment {
    public android.view.View contentGroup;
    public android.view.View imageLayout;
    public SelectableListAdapter4 itemAdapter;
    public int selectedIndex;

    public LinearLayout salesLayout;
    public LinearLayout secondLayout;
    public TextView firstDateView;
    public TextView firstQuantityView;
    public TextView firstAmountView;
    public TextView secondDateView;
    public TextView secondQuantityView;
    public TextView secondAmountView;


    /**
     * Contract for the child sales fragment: reloadData casts salesFragment to this type and
     * checks isPageReady, and onMessage forwards non-empty text through imageListener.
     */
    public interface ImageChangeListener {
        void onImageChanged(String json);

        boolean isPageReady();
    }

    public ConstraintLayout rootLayout;
    public ViewStub emptyStub;
    public ViewPager imagePager;
    public LinearLayout dotsContainer;
    /**
     * Index of the dot that addDots enables; it is reset to 0 before every rebuild, so the first
     * dot is the enabled one.
     */
    public int currentPage = 0;

    /**
     * Links the storage permission request to onRequestPermissionsResult, just as the next code
     * links the gallery intent to onActivityResult.
     */
    public int permissionRequestCode = 1001;
    public int pickImageRequestCode = 1002;

    public ProductInfo product = null;
    public Customer dataManager = null;
    public HolderRecyclerAdapter holderAdapter = null;
    public ProductPriceAdapter priceAdapter = null;
    public Fragment salesFragment = null;
    /**
     * Any view tag that contains this name marks the add-photo tile, whose clicks open the source
     * dialog instead of the preview.
     */
    public String addImageFileName = "camera_add.png";
    public int imageIndex = 0;
    public Row currentRow;
    public JsBridge jsBridge = new JsBridge();
    /**
     * onDestroy removes the JavaScript interface registered on webView under this name.
     */
    public String jsInterfaceName = "LKJs";
    /**
     * ErrorWebViewClient sets this to false on any HTTP error and nothing here sets it back, so
     * after one error ProgressChromeClient no longer reveals the WebView.
     */
    public boolean loadSucceeded = true;
    public ImageChangeListener imageListener = null;

    public class JsBridge {
        // 方法名由页面脚本按名调用
        @JavascriptInterface
        public void aa() {
        }
    }

    /**
     * The add tile opens the source dialog; any other image opens the full-screen preview, but
     * only once the adapter holds exactly one bitmap per table row, otherwise the click is
     * ignored.
     */
    public void onImageClick(Table table, View imageView) {
        String selImgName = "";
        if (imageView.getTag() != null) {
            selImgName = imageView.getTag().toString();
            if (selImgName != null && selImgName.indexOf(addImageFileName) >= 0) {
                showImageSourceDialog();
                return;
            }
        }
        List<Bitmap> bitmaps = imageAdapter.bitmaps;
        if (bitmaps.size() != table.getRowCount())
            return;
        PreviewPagerFragment fragment = PreviewPagerFragment.newInstance();
        fragment.bitmaps = bitmaps;
        activity.showFragment(fragment,false);
    }

    /**
     * Builds and returns a new ProductDetailFragment.
     */
    public static ProductDetailFragment newInstance() {
        return new ProductDetailFragment();
    }

    public DelayBindRecyclerView recyclerK, recyclerJ;
    public LinearLayout layoutA;
    public LinearLayout layoutE, layoutI, layoutV, layoutZ;
    public TextView textB, textC, textD;
    public TextView textF, textG, textH;
    public TextView textL, textM, textN, textO, textP, textQ, textR, textS, textY;
    public EditText editTextPrimary, editTextSecondary;
    public FrameLayout frameLayout;
    public WebView webView;

    /**
     * Reset to the stored attachments when the camera option is chosen, then appended to by
     * onPreLoad; initialPosition and imageSize are copied into imageAdapter on every rebind.
     */
    public Table pendingTable;
    public int initialPosition;
    public int imageSize;

    /**
     * Takes pendingData only when it is a Message whose bundle holds a Table under "datatable".
     * Anything else returns early and leaves pendingData as it is; otherwise pendingData is
     * cleared at the end.
     */
    @Override
    public void onPreLoad() {
        final Object obj = pendingData;
        if (obj == null)
            return;
        if (!(obj instanceof Message))
            return;
        Message msg = (Message) obj;
        Bundle bundle = msg.getData();
        Serializable serializable = bundle.getSerializable("datatable");
        Table table = (Table) serializable;
        // The rows are appended, so rows already in pendingTable stay ahead of the delivered ones.
        pendingTable.addRows(table.rows);

        if (pendingTable != null && pendingTable.getRowCount() > 0) {
            // A limit of N-1 keeps every page attached; for example, 5 rows give a limit of 4.
            imagePager.setOffscreenPageLimit(pendingTable.getRowCount() - 1);//设置为N-1页
            imageAdapter.context = getActivity();
            imageAdapter.table = pendingTable;
            // Old bitmaps are dropped so that the one-bitmap-per-row check in the click listener
            // counts only the new table.
            imageAdapter.bitmaps.clear();
            imageAdapter.selectedPosition = initialPosition;
            imageAdapter.imageSize = imageSize;
            // Same behaviour as onImageClick, but the row count is read from pendingTable when the
            // click happens.
            imageAdapter.clickListener = v -> {
                String selImgName = "";
                if (v.getTag() != null) {
                    selImgName = v.getTag().toString();
                    if (selImgName != null && selImgName.indexOf(addImageFileName) >= 0) {
                        showImageSourceDialog();
                        return;
                    }
                }
                List<Bitmap> bitmaps = imageAdapter.bitmaps;
                if (bitmaps.size() != pendingTable.getRowCount())
                    return;
                PreviewPagerFragment fragment = PreviewPagerFragment.newInstance();
                fragment.bitmaps = bitmaps;
                activity.showFragment(fragment,false);
            };
            imagePager.setAdapter(imageAdapter);
            emptyStub.setVisibility(View.GONE);
            dotsContainer.removeAllViews();
            currentPage = 0;
            addDots(pendingTable.getRowCount());//设置点的数量
            // The upload manager is started after each successful rebind, both here and after a
            // gallery save.
            UploadManager.start2();
        }
        pendingData = null;
    }

    //设置点的数量
    public void addDots(int counts) {
        // A zero or negative count leaves the dot container empty.
        if (counts <= 0)
            return;
        // The loop runs counts + 1 times. For example, with 3 rows and currentPage 0 it adds four
        // dots, each with a 10-pixel right margin, and only the first is enabled.
        for (int idx = 0; idx < counts + 1; idx++) {
            ImageView dot = new ImageView(getActivity());
            dot.setBackgroundResource(R.drawable.background_product_dot);
            LinearLayout.LayoutParams ps = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            ps.rightMargin = 10;
            dot.setLayoutParams(ps);
            if (idx == currentPage) {
                dot.setEnabled(true);
            } else
                dot.setEnabled(false);
            dotsContainer.addView(dot);
        }
    }

    @Override
    public void reloadData() {
        // salesFragment must implement ImageChangeListener or the cast throws ClassCastException.
        // While its page is not ready, the reload is skipped entirely.
        if (salesFragment != null) {
            ImageChangeListener listener = (ImageChangeListener) salesFragment;
            if (!listener.isPageReady())
                return;
        }
        super.reloadData();
    }

    /**
     * Uses replace when the child fragment manager already holds any fragment and add otherwise,
     * both under the tag "xs". onResume calls this on every resume, after which the activity is
     * told a child was added.
     */
    public final void showSalesFragment() {
        final Fragment fragment = this.salesFragment;
        if (fragment == null)
            return;
        FragmentManager fm = getChildFragmentManager();
        final FragmentTransaction transaction = fm.beginTransaction();
        if (fm.getFragments().size() > 0)
            transaction.replace(R.id.frame_sales, fragment,
                    "xs");
        else
            transaction.add(R.id.frame_sales, fragment,
                    "xs");
        transaction.commit();

        activity.onChildFragmentAdded();
    }

    /**
     * Loads the customer for AppConfig's customer id on first use and caches it. A null result is
     * not cached, so the lookup runs again on the next call.
     */
    public Customer getDataManager() {
        if (this.dataManager == null) {
            this.dataManager = Customer.findById(AppConfig
                    .getCustomerId());
        }
        return this.dataManager;
    }

    /**
     * Bottom action sheet with gallery, camera and cancel; each choice dismisses the dialog first.
     */
    public final void showImageSourceDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        // 设置自定义的布局
        View view = LayoutInflater.from(activity).inflate(R.layout.dialog_select_image_add_image, null);
        builder.setView(view);
        // 创建对话框
        AlertDialog dialog = builder.create();
        // 获取控件
        TextView selectTv = view.findViewById(R.id.tv_camera_select);
        TextView addTv = view.findViewById(R.id.tv_camera_add);
        TextView cancel = view.findViewById(R.id.tv_cancel);
        selectTv.setOnClickListener(new View.OnClickListener() {//图库
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                String[] permissions = {
                        Manifest.permission.READ_EXTERNAL_STORAGE,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE};
                // Only the read permission is checked. When it is missing, both storage
                // permissions are requested and the picker is opened later from
                // onRequestPermissionsResult.
                if (ContextCompat.checkSelfPermission(activity, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {//无权限
                    ActivityCompat.requestPermissions(activity, permissions,
                            permissionRequestCode);
                } else {
                    Intent intent = new Intent(Intent.ACTION_PICK, null);
                    intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
                    startActivityForResult(intent, pickImageRequestCode);
                }
            }
        });
        addTv.setOnClickListener(new View.OnClickListener() {//照相机
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                // The camera option does nothing unless currentRow is set; product must also be
                // non-null here.
                if (currentRow != null) {
                    // pendingTable is reloaded with the stored photo attachments before the camera
                    // opens, so onPreLoad appends any returned Table to the current set.
                    pendingTable = SalesQueries.getAttachments(product.productId, BillType.CPZP);
                    Row row = currentRow;
                    String productName = UiHelper.sanitizeFileName(row.getString(row.table.getFieldIndex("CPMC")));
                    BaseFragment fragment = CameraFragment2.createWithParent(ProductImageFragment2.this);
                    Bundle bundle = new Bundle();
                    bundle.putString("productID", product.productId.toString());
                    bundle.putString("productName", productName);
                    Message msg = new Message();
                    // The camera fragment receives the product id and sanitized product name in
                    // the bundle, and the photo bill type code in what.
                    msg.what = BillType.CPZP.code;//产品照片
                    msg.setData(bundle);
                    fragment.pendingData = msg;
                    activity.showFragment(fragment,false);
                }
            }
        });
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        // Pins the window to the bottom edge with a 20-pixel vertical offset and a wrap-content
        // height, using the slide animation style.
        Window dialogWindow = dialog.getWindow();
        dialogWindow.setGravity(Gravity.BOTTOM); //对话框靠底部显示
        dialogWindow.setWindowAnimations(R.style.ActionSheetDialogAnimation); //添加动画
        DisplayMetrics dm = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);
        WindowManager.LayoutParams lParams = dialogWindow.getAttributes();
        lParams.y = 20; // 新位置Y坐标
        lParams.gravity = Gravity.BOTTOM;
        lParams.height = WindowManager.LayoutParams.WRAP_CONTENT; // 高度
        dialogWindow.setAttributes(lParams);
        // 对话框显示
        dialog.show();
    }

    public PhotoPagerAdapter imageAdapter;

    /**
     * message must be non-null. An empty string only plays the beep and is not forwarded.
     */
    @Override
    public void onMessage(String message) {
        if (message.equals("")) {
            UiHelper.playSound(R.raw.beep);
            return;
        }
        if (imageListener != null)
            imageListener.onImageChanged(message);
    }

    /**
     * Handles only the gallery request, and only when data is non-null.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == pickImageRequestCode && data != null) {
            Uri imageUri = data.getData();
            String[] filePathColumn = {MediaStore.Images.Media.DATA};
            String[] imageTypes = {"image/jpeg", "image/jpg", "image/png"};
            // The selection lets the row through only when its MIME type is JPEG, JPG or PNG, so
            // any other image yields an empty cursor and the type error message.
            Cursor cursor = activity.getContentResolver()
                    .query(imageUri, filePathColumn, MediaStore.Images.Media.MIME_TYPE + "=? or " + MediaStore.Images.Media.MIME_TYPE + "=? or " +
                                    MediaStore.Images.Media.MIME_TYPE + "=?",
                            imageTypes, MediaStore.Images.Media.DATE_MODIFIED + " desc ");
            if (cursor != null) {
                if (!cursor.moveToFirst()) {
                    UiHelper.showMessage(activity, "选择图片错误,请选择.jpg或.png类型的图片");
                    cursor.close();
                    return;
                }
                // The DATA column gives a file path; if no file exists there, the user is told and
                // nothing is saved.
                int columnIndex = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
                String imagePath = cursor.getString(columnIndex);
                if (!ValueHelper.fileExists(imagePath)) {
                    UiHelper.showMessage(activity, "选择图片错误，图片不存在");
                    cursor.close();
                    return;
                }
                // currentRow must be set. Its CPMC value, with symbols removed and sanitized,
                // names both the folder and the file.
                String safeProductPart=UiHelper.sanitizeFileName(StringUtils.removeSymbols(currentRow.getString(currentRow.table.getFieldIndex("CPMC"))));
                // Each pick gets its own folder: the product photo directory plus a fresh GUID
                // plus a separator, created here if missing. The file name is the product part, an
                // underscore, the compact current time and ".jpg".
                String path =
                        AppConfig.buildProductPhotoDir(product.productId, safeProductPart)
                                +GuidHelper.generateGuidNow() + File.separator;
                File fileRoot = new File(path);
                if (!fileRoot.exists()) {
                    fileRoot.mkdirs();
                }
                String name = UiHelper.sanitizeFileName(StringUtils.removeSymbols(currentRow.getString(currentRow.table.getFieldIndex("CPMC")))) +
                        "_" + DateUtils.getNowCompact() + ".jpg";
                { // 存储图片文件
                    Bitmap bm = null;
                    BitmapFactory.Options opt;
                    int prefWidth = 720;
                    int prefHeight = 1280;

                    opt = new BitmapFactory.Options();
                    opt.inJustDecodeBounds = false;
                    opt.inPreferredConfig = Bitmap.Config.RGB_565;

                    // 先只读取尺寸，计算采样率
                    BitmapFactory.Options boundsOpt = new BitmapFactory.Options();
                    boundsOpt.inJustDecodeBounds = true;
                    BitmapFactory.decodeFile(imagePath, boundsOpt);
                    opt.inSampleSize = ImageSaver.calculateSampleSize(boundsOpt,
                            prefWidth, prefHeight, 1);

                    bm = BitmapFactory.decodeFile(imagePath, opt);
                    Row res = ImageSaver.saveBitmap(bm, path, name);
                    // A null result from saveBitmap means the file was not saved, so the user sees
                    // a message and no database row is written.
                    if (res == null) {
                        UiHelper.showMessage(activity, "选择图片失败");
                    } else {
                        // A fresh attachment table gets a new in-memory row with the saved file's
                        // name, address and size, a ".jpg" extension, an empty web URL and sfsc
                        // set to false.
                        Table table = SalesQueries.getAttachments(product.productId, BillType.CPZP);
                        Row row = table.newRow();
                        row.setUuid("id", GuidHelper.generateGuidNow());
                        String fileName = res.getString(res.table.getFieldIndex("fileName"));
                        row.values[row.table.getFieldIndex("fileName")] = fileName;
                        String fileAddress = res.getString(res.table.getFieldIndex("fileAddress"));
                        row.values[row.table.getFieldIndex("fileAddress")] = fileAddress;
                        row.setValue("fileSize", res.getLong("fileSize"));
                        row.values[row.table.getFieldIndex("FileExtension")] = ".jpg";
                        row.values[row.table.getFieldIndex("webUrl")] = "";
                        row.setValue("sfsc", false);
                        table.addRow(row);
                        String zbid = String.valueOf(product.productId);
                        int type = BillType.CPZP.code;
                        // The insert runs in a transaction. ZBID is the product id and
                        // AttachmentTypeId is the photo type code, while parentid, WJLX and KHID
                        // are empty GUIDs, the three flags are "0", and OperatorId and
                        // OperatorDate come from the salesman GUID and the same timestamp as GXSJ.
                        DbUtils.beginTransaction2();
                        String time = DateUtils.getNowDateTime();
                        ContentValues cntValues = new ContentValues();
                        cntValues.put("ID", row.getUuid(row.table.getFieldIndex("ID")).toString());
                        cntValues.put("parentid", String.valueOf(GuidHelper.emptyGuid()));
                        cntValues.put("ZBID", zbid);
                        cntValues.put("WJLX", String.valueOf(GuidHelper.emptyGuid()));
                        cntValues.put("AttachmentTypeId", type);
                        ValueHelper.putFieldContent(row.table, "FileName", row, cntValues, "FileName");
                        ValueHelper.putFieldContent(row.table, "FileAddress", row, cntValues, "FileAddress");
                        ValueHelper.putFieldContent(row.table, "FileExtension", row, cntValues, "FileExtension");
                        cntValues.put("WebUrl", "");
                        ValueHelper.putFieldContent(row.table, "FileSize", row, cntValues, "FileSize");
                        cntValues.put("FileDisplaySize", FileUtils.formatFileSize(row.getLong("FileSize")));
                        cntValues.put("Description", "商品照片");
                        ValueHelper.putUuidValues(UserSession.salesmanGuid, cntValues, "OperatorId", "OperatorDate", time);
                        cntValues.put("GXSJ", time);
                        cntValues.put("SFZF", "0");
                        cntValues.put("SFSC", "0");
                        cntValues.put("SFXZ", "0");
                        cntValues.put("KHID", String.valueOf(GuidHelper.emptyGuid()));
                        long id = DbUtils.insert("Attachment", cntValues);
                        DbUtils.commitTransaction();
                        // The commit happens before this check. A non-positive row id is treated
                        // as a failed insert and throws.
                        if (id <= 0) {
                            throw new RuntimeException("未能正常保存固定商品照片数据");
                        }

                        // Rebinds the pager exactly as onPreLoad does, but from this freshly
                        // loaded table; pendingTable is left unchanged.
                        if (table.getRowCount() > 0) {
                            imagePager.setOffscreenPageLimit(table.getRowCount() - 1);//设置为N-1页
                            imageAdapter.context = getActivity();
                            imageAdapter.table = table;
                            imageAdapter.bitmaps.clear();
                            imageAdapter.selectedPosition = initialPosition;
                            imageAdapter.imageSize = imageSize;
                            imageAdapter.clickListener = v -> {
                                String selImgName = "";
                                if (v.getTag() != null) {
                                    selImgName = v.getTag().toString();
                                    if (selImgName != null && selImgName.indexOf(addImageFileName) >= 0) {
                                        showImageSourceDialog();
                                        return;
                                    }
                                }
                                List<Bitmap> bitmaps = imageAdapter.bitmaps;
                                if (bitmaps.size() != table.getRowCount())
                                    return;
                                PreviewPagerFragment fragment = PreviewPagerFragment.newInstance();
                                fragment.bitmaps = bitmaps;
                                activity.showFragment(fragment,false);
                            };
                            imagePager.setAdapter(imageAdapter);
                            emptyStub.setVisibility(View.GONE);
                            dotsContainer.removeAllViews();
                            currentPage = 0;
                            addDots(table.getRowCount());//设置点的数量
                            UploadManager.start2();
                        }
                    }
                }
                cursor.close();
            } else {
                // A null cursor means the image information could not be read.
                UiHelper.showMessage(activity, "选择图片错误，读取图片信息失败");
            }
        }
    }

    /**
     * Reveals the WebView at 100 percent progress only when no HTTP error has been reported, and
     * shows JavaScript alerts through UiHelper, returning true so the WebView shows no dialog of
     * its own.
     */
    public class ProgressChromeClient extends WebChromeClient {
        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            super.onProgressChanged(view, newProgress);
            if (newProgress >= 100) {
                if (loadSucceeded)
                    view.setVisibility(View.VISIBLE);
            }
        }

        @Override
        public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
            UiHelper.showMessage(activity, message);
            return true;
        }
    }

    /**
     * Any HTTP error on any request marks the load as failed through loadSucceeded.
     */
    public class ErrorWebViewClient extends WebViewClient {
        @Override
        public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
            super.onReceivedHttpError(view, request, errorResponse);
            loadSucceeded = false;
        }
    }

    /**
     * Any result for permissionRequestCode opens the gallery picker with the same intent the
     * dialog uses when the permission is already held.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == permissionRequestCode) {
            Intent intent = new Intent(Intent.ACTION_PICK, null);
            intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
            startActivityForResult(intent, pickImageRequestCode);
        }
    }

    @Override
    public void onDestroy() {
        // The interface is removed before super.onDestroy, while webView is still referenced.
        WebView view = this.webView;
        if (view != null) {
            view.removeJavascriptInterface(jsInterfaceName);
        }
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
        // The child sales fragment is attached on every resume, not only on first creation.
        showSalesFragment();
    }
}
