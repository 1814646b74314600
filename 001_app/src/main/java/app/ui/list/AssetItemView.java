/*
 * Shows one asset row in a list whose items can be bound lazily. bindItem fills the ZCMC, SL, DJ,
 * GGXH and JLDWMC columns and sets the checkbox from a shared selection map keyed by the row's
 * GDZCID UUID string. It then either calls load at once or leaves the view marked unloaded. load
 * fetches the row's image record on an IO thread with an encrypted JSON request and shows the
 * first returned row as a thumbnail on the main thread. toggleSelected keeps the checkbox and the
 * map in step and broadcasts a status update.
 */
package app.ui.list;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.Observer;
import io.reactivex.ObservableEmitter;
import io.reactivex.Observable;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ixrilor.android.control.DelayBindRecyclerView;
import com.ixrilor.fenxiao.R;

import androidx.collection.ArrayMap;
import d.t.JsonUtil;

import app.data.Row;
import app.data.Table;
import app.net.Settings2;
import app.util2.AppUtils;
import app.util2.UiHelper;
import app.util2.DesUtils;
import app.main.MainActivity;
import app.sales.query.ArchiveDownloader;

import app.image.ImageLoadHelper;


import org.json.JSONException;
import org.json.JSONObject;

public class AssetItemView extends RelativeLayout implements DelayBindRecyclerView.LazyItem{

    /**
     * 从缓存中获取已经选中的的产品项,当前点击的产品项是否有在此集合中
     * 若无,添加,若有,移除,并重置选中后的产品选中状态(是否选中)
     */
    public void toggleSelected(){
        // The key must be built the same way as in bindItem, so that the checkbox state restored
        // there matches the entries added and removed here.
        String key = item.getUuid(item.table.getFieldIndex("GDZCID")).toString();
        // The flip runs only when the checkbox and the map agree: unchecked with the key absent,
        // or checked with the key present. For example, an unchecked box with no entry becomes
        // checked and the row is put under its key. If the two disagree, neither changes.
        if((getSelectedItems().get(key) == null && checkBox.isChecked() == false)||
                (getSelectedItems().get(key) != null && checkBox.isChecked() == true)){

            if(!checkBox.isChecked()){
                checkBox.setChecked(true);
                getSelectedItems().put(key, item);
            }else{
                checkBox.setChecked(false);
                getSelectedItems().remove(key);
            }
        }
        // The broadcast goes out on every call, even when nothing was flipped. setPackage limits
        // delivery to receivers in the package named by AppUtils.packageName.
        Intent broadcast = new Intent("update.asset.status");
        broadcast.setPackage(AppUtils.packageName);
        activity.sendBroadcast(broadcast);
    }

    /**
     * 把一行数据绑定到视图上
     * @param isDelayLoad 是否延迟加载图片
     */
    @Override
    public void bindItem(int position, Row item, boolean isDelayLoad) {
        // Views are recycled, so a request still running for the previous row is disposed.
        // Otherwise its late result could put the wrong image on this row.
        if(imageRequest != null){
            imageRequest.dispose();
            imageRequest = null;
        }
        this.item = item;
        this.position = position;
        this.nameText.setText(
                this.item.getString(this.item.table.getFieldIndex("ZCMC")));
        this.quantityText.setText(
                this.item.getString(this.item.table.getFieldIndex("SL")));
        this.priceText.setText(
                this.item.getString(this.item.table.getFieldIndex("DJ")));
        this.specText.setText(
                this.item.getString(this.item.table.getFieldIndex("GGXH")));
        this.unitText.setText(
                          String.format(
                                "元/%s",
                                this.item.getString(item.table.getFieldIndex("JLDWMC"))
        ));
        // Selection lives in the shared map rather than in the view, so a recycled view takes its
        // checked state from the map on every bind.
        this.checkBox.setChecked(getSelectedItems().get(this.item.getUuid(this.item.table.getFieldIndex("GDZCID")).toString()) != null);
        if(!isDelayLoad){
              load();                           //若isDelayLoad=false 则执行加载(this中的ImageView显示)
        }else{
            // isLoaded then reports false until load runs for this row.
            loaded = false;
        }
    }

    /**
     * 从异步RxJava中获取图片流,把图片资源关联到ImageView上
     */
    @Override
    public void load(){
        // A repeated call cancels the earlier request, so only the newest subscription can update
        // photoView.
        if(imageRequest != null){
            imageRequest.dispose();
            imageRequest = null;
        }
        // Because of subscribeOn, this body and its blocking network call run on an IO thread. The
        // results are delivered on the main thread.
        Observable.create(emitter -> {
                        try {
                            JSONObject data = new JSONObject();
                            // The request body is a JSON object with one key, gdzcid, set to the
                            // row's GDZCID string. It is encrypted with DesUtils.KEY before being
                            // sent under the operation name get_gdzc_image_single.
                            data.put("gdzcid", item.getUuid(item.table.getFieldIndex("GDZCID")).toString());
                            String json_str = data.toString();
                            String data_str = DesUtils.encrypt(json_str, DesUtils.KEY);
                            ArchiveDownloader service = new ArchiveDownloader();
                            Settings2 settingsx = service.requestWithTimeout("get_gdzc_image_single", data_str);
                            Table table = null;
                            Throwable x = null;
                            // A code of 0 counts as success and yields the first table of the
                            // response. Any other code turns settingsx.name into the error
                            // message.
                            if(settingsx.code == 0){
                                table = settingsx.source.getTable(0);
                            }else{
                                x = new Throwable(settingsx.name);
                            }
                            ObservableEmitter createEmitter = emitter;
                            if(x != null){
                                createEmitter.onError(x);
                            }else {
                                createEmitter.onNext(table);
                                createEmitter.onComplete();
                            }
                        } catch (JSONException e) {
                            // A JSON failure is passed on as an error carrying the same message,
                            // so the user sees it through onError.
                            e.printStackTrace();
                            Throwable x = new Throwable(e.getMessage());
                            emitter.onError(x);
                        }
                })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer() {
                    @Override
                    public void onError(Throwable e) {
                        // Failures are shown to the user as a message on the host activity and are
                        // not retried.
                        UiHelper.showMessage(
                                activity,
                                e.getMessage()
                        );
                    }

                    @Override
                    public void onNext(Object objects) {
                        Table table = (Table) objects;
                        // A missing or empty table means the asset has no image, so the video
                        // badge is hidden and the placeholder is shown.
                        if(table == null || table.rows.size() < 1){
                            fileIcon.setVisibility(View.GONE);
                            photoView.setImageResource(R.drawable.addphoto_placeholder);
                        }else{
                            // Only the first row is used. The video badge is shown when its
                            // FileExtension counts as a video extension for JsonUtil.
                            fileIcon.setVisibility(
                                    JsonUtil.isVideoExtension(
                                        table.getRow(0)
                                             .getString(table.getRow(0).table.getFieldIndex("FileExtension"))
                            )? VISIBLE: GONE);
                            // The thumbnail is requested at 65 by 65 with the small_bitmap
                            // variant.
                            ImageLoadHelper.load(
                                    activity,
                                    photoView,
                                    table.getRow(0),
                                    65,
                                    65,
                                    "small_bitmap");
                        }
                    }

                    @Override
                    public void onSubscribe(Disposable disposable) {
                        // The disposable is kept so that the next bindItem or load call can cancel
                        // this request.
                        imageRequest = disposable;
                    }

                    @Override
                    public void onComplete() {
                    }
                });
        // This is set as soon as the request is subscribed, so it means the load has started, not
        // that the image has arrived.
        loaded = true;
    }

    public static AssetItemView create(Context context, ArrayMap<String, Row> selectedItems){
        ProductInfoItemView itemView = new ProductInfoItemView(context);
        itemView.onFinishInflate();
        ((AssetItemView) itemView).setSelectedItems(selectedItems);
        return itemView;
    }

    @Override
    public boolean isLoaded() {
        return loaded;
    }

    public CheckBox checkBox;
    public ImageView photoView;
    public ImageView fileIcon;
    public TextView nameText;
    public TextView quantityText;
    public TextView priceText;
    public TextView specText;
    public TextView unitText;
    public Row item;
    public int position;
    public MainActivity activity;
    public ArrayMap<String, Row> selectedItems;   //选中的item(产品项)
    public boolean loaded;
    /**
     * The pending image subscription, or null when none is pending.
     */
    private Disposable imageRequest;

    private ArrayMap<String, Row> getSelectedItems() {
        return selectedItems;
    }

    private void setSelectedItems(ArrayMap<String, Row> selectedItems) {
        this.selectedItems = selectedItems;
    }

    /**
     * The context must be a MainActivity; any other context makes the cast throw a
     * ClassCastException.
     */
    public AssetItemView(Context context) {
        super(context);
        activity = (MainActivity) context;
    }
}
