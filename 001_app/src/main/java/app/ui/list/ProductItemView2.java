/*
 * Shows one product in a list with its name, spec and thumbnail. getOrCreate reuses or builds the
 * view and sets the title and spec. It then either calls load at once or, while scrolling, marks
 * the view unloaded so DelayBindListView can call load later through isLoaded. load finds the
 * image URL, either from the row's cached "imgUrl" extra or from the first Attachment row for the
 * product. It caches that URL, loads it with Glide, reapplies the selection colours and marks the
 * view bound.
 */
package app.ui.list;

import com.bumptech.glide.BitmapTypeRequest;
import com.bumptech.glide.DrawableTypeRequest;
import com.bumptech.glide.Glide;
import android.content.Context;
import android.database.Cursor;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.ixrilor.android.control.DelayBindListView;
import com.ixrilor.fenxiao.R;

import app.config.AppConfig;
import app.config.ProductInfo;
import app.config.TextDefaults;
import app.data.Row;
import app.util.bind.ValueHelper;
import app.util2.ConvertUtils;
import app.util2.DbUtils;


/**
 * 商品列表视图项
 */
public class ProductItemView2  extends ConstraintLayout implements DelayBindListView.LazyLoadable {
    /**
     * 数据单元
     */
    public Row data = null;
    /**
     * 是否选中
     */
    public boolean selected = false;
    /**
     * 是否已绑定数据
     */
    public boolean bound = false;
    // 名称、获取附件的键值
    public TextView titleText;
    public ImageView imageView;
    public TextView specText;
    /**
     * Built in load from the row's "id" field; its productId is the attachment query key.
     */
    public ProductInfo attachmentKey = null;

    public ProductItemView2(Context context) {
        super(context, null, 0);
    }

    @Override
    public void load() {
        attachmentKey = new ProductInfo(data.getUuid(data.table.getFieldIndex("id")));
        String uri = null;
        // A URL cached on an earlier load skips the database query, including the empty string
        // stored when no attachment exists.
        if(data.getExtra("imgUrl")!=null) {
            uri = data.getExtra("imgUrl").toString();
        }else{
            // Matches attachments whose zbid equals the product id; "limit 0,1" returns at most
            // one row.
            Cursor cursor = DbUtils.rawQueryWithArgs("SELECT [Id]\n" +
                    ",[ParentId]\n" +
                    ",[ZBID]\n" +
                    ",[WJLX]\n" +
                    ",[AttachmentTypeId]\n" +
                    ",[FileName]\n" +
                    ",[FileAddress]\n" +
                    ",[WebUrl]\n" +
                    ",[FileExtension]\n" +
                    ",[FileSize]\n" +
                    ",[FileDisplaySize]\n" +
                    ",[Description]\n" +
                    ",[OperatorId]\n" +
                    ",[OperatorDate]\n" +
                    ",[GXSJ]\n" +
                    ",[SFZF]\n" +
                    ",[SFSC]\n" +
                    ",[SFXZ]\n" +
                    ",[KHID]\n" +
                    "FROM [Attachment]  where zbid = ? limit 0,1 ", new String[]{attachmentKey.productId.toString()});
            TextDefaults fileData = null;
            // Only FileName goes to code, FileAddress to name and WebUrl to remark; the other
            // converted columns are discarded.
            while (cursor.moveToNext()) {
                fileData = new TextDefaults();
                ConvertUtils.toUuid(cursor.getString(0));
                ConvertUtils.toUuid(cursor.getString(1));
                ConvertUtils.toUuid(cursor.getString(2));
                ConvertUtils.toUuid(cursor.getString(3));
                ConvertUtils.toInt(cursor.getString(4));
                fileData.code = cursor.getString(5);
                fileData.name = cursor.getString(6);
                fileData.remark = cursor.getString(7);
                cursor.getString(8);
                ConvertUtils.toInt(cursor.getString(9));
                cursor.getString(10);
                cursor.getString(11);
            }
            cursor.close();
            if (fileData == null) {
                // No attachment gives an empty URL, which selects the placeholder image below.
                uri = "";
            }else{
                // WebUrl is used when it is non-empty; otherwise FileAddress and FileName are
                // joined in that order. A null WebUrl is treated as empty.
                String fileName = (fileData.remark == null || fileData.remark.isEmpty()) ? fileData.name + fileData.code : fileData.remark;
                AppConfig.getHttpsPrefix();
                uri = "https://" + AppConfig.getServerAddress() + fileName;
            }
            // Caching the URL in the row's extras means later loads of the same row skip the
            // query.
            data.extras.put("imgUrl", uri);
        }
        BitmapTypeRequest builder;
        // An empty URL shows the placeholder directly; a real URL shows the placeholder only if
        // loading fails.
        if(uri.isEmpty()){
            builder = Glide.with(getContext())
                    .load(R.drawable.addphoto_placeholder)
                    .asBitmap();
        }else {
            DrawableTypeRequest builderReq = Glide.with(getContext()).fromString();
            builderReq.load(uri);  // 设置 URL
            builder = builderReq.asBitmap();
            // 设置占位图
            builder.error(R.drawable.addphoto_placeholder);
        }
        builder.into(imageView);
        // getOrCreate only stores the selected flag, so the colours are applied here once the view
        // loads.
        setSelected(selected);
        setBindDate(true);
    }

    /**
     * Title and spec are bound on every call, but the image is loaded only when forScrolling is
     * false.
     */
    public static ProductItemView2 getOrCreate(Context context, View contentView, Row data, boolean selected, boolean forScrolling) {
        ProductItemView2 view;
        if (contentView == null) {
            // A new view is built in code, so onFinishInflate is called directly before its child
            // views are used.
            view = new ProductBatchItemView(context);
            view.onFinishInflate();
        } else {
            view = (ProductItemView2) contentView;
        }
        view.data = data;
        view.selected = selected;
        String cpmc = data.getString(data.table.getFieldIndex("cpmc"));
        view.titleText.setText(cpmc);
        ValueHelper.setViewFromField(view.data.table, "ggxh", view.data, view.specText);

        if (!forScrolling) {
            view.load();
        } else {
            // Clearing bound makes isLoaded return false, so the image is loaded later rather than
            // during the scroll.
            view.setBindDate(false);
        }
        return view;
    }

    @Override
    public boolean isLoaded() {
        return bound;
    }

    /**
     * Sets the flag that isLoaded reports.
     */
    public void setBindDate(boolean isBindDate) {
        this.bound = isBindDate;
    }

    @Override
    public void setSelected(boolean isSelected) {
        // Selected items get a blue background with white text. Otherwise the white background and
        // normal text colours are restored, but only when the drawing cache background colour is
        // not already white.
        if (isSelected) {
            setBackgroundColor(getContext().getResources().getColor(R.color.blue_main));
            titleText.setTextColor(getContext().getResources().getColor(R.color.white));
            specText.setTextColor(getContext().getResources().getColor(R.color.white));
        } else if (getDrawingCacheBackgroundColor() != getContext().getResources().getColor(R.color.white)){
            setBackgroundColor(getContext().getResources().getColor(R.color.white));
            titleText.setTextColor(getContext().getResources().getColor(R.color.productName_color));
            specText.setTextColor(getContext().getResources().getColor(R.color.text_gray));
        }
    }
}
