/*
 * A list row that inflates list_item_dhxx once, binds seven views, and wires two buttons to act on
 * the bound record. Both click handlers follow the same gate. Nothing happens without a bound
 * record, and the ChunPeisong sale mode only shows a message. A selected customer either opens a
 * form directly or first asks through a three-button dialog when a pending record exists. With no
 * customer selected, the user is told to enter the store first.
 */
package app.ui.list;

import org.androidannotations.api.view.OnViewChangedNotifier;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.HasViews;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixrilor.fenxiao.R;

import app.util2.GuidHelper;
import app.util2.UiHelper;
import app.main.MainActivity;
import app.ui.dialog.ThreeButtonDialog;
import app.config.DeliveryMode;
import app.config.UserSession;
import app.config.AppConfig;

import java.util.UUID;


final public class SaleOrderItemView extends UploadDataItemView
        implements HasViews, OnViewChangedListener {
    public boolean initialized = false;
    public final OnViewChangedNotifier binder = new OnViewChangedNotifier();


    public SaleOrderItemView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        // 临时替换当前通知器,注册本视图后再还原
        OnViewChangedNotifier __binder = OnViewChangedNotifier.replaceNotifier(binder);
        OnViewChangedNotifier.registerOnViewChangedListener((OnViewChangedListener) this);
        OnViewChangedNotifier.replaceNotifier(__binder);
    }

    @Override
    public <T extends View> T internalFindViewById(int id) {
        return findViewById(id);
    }

    @Override
    public void onViewChanged(HasViews source) {
        // Each lookup leaves its field null if the layout lacks that id.
        statusView = ((TextView) source.internalFindViewById(R.id.lblHH));
        nameView = ((TextView) source.internalFindViewById(R.id.lblCPMC));
        specView = ((TextView) source.internalFindViewById(R.id.lblGGXH));
        unitView = ((TextView) source.internalFindViewById(R.id.lblDHSLD));
        totalView = ((TextView) source.internalFindViewById(R.id.lblDHSLX));
        flagView = ((TextView) source.internalFindViewById(R.id.lblDHJE));
        rowLayout = ((LinearLayout) source.internalFindViewById(R.id.linear_customer_info));
        //按钮 setOnClickListener
        View button_DHFPC_dingdan = source.internalFindViewById(R.id.button_DHFPC_dingdan);
        View button_DHFPC_xiaoshou = source.internalFindViewById(R.id.button_DHFPC_xiaoshou);
        if(button_DHFPC_dingdan != null){
            button_DHFPC_dingdan.setOnClickListener(new OnClickListener(){
                @Override
                public void onClick(View v) {
                    // The record is read when the tap happens; with no record bound, the tap is
                    // ignored.
                    if(boundRecord != null) {
                        // ID and saleType are read before the dialog opens, so its listener uses
                        // the values from the moment of the tap.
                        UUID id = boundRecord.getUuid(boundRecord.table.getFieldIndex("ID"));
                        int saleType = boundRecord.getInt(boundRecord.table.getFieldIndex("saleType"));
                        // In ChunPeisong mode this action is refused with the psyhwsqtz message,
                        // and no dialog or form opens.
                        if (UserSession.currentSaleType == DeliveryMode.ChunPeisong) {
                            UiHelper.showMessageRes(
                                    uiHost,
                                    R.string.psyhwsqtz);
                        }
                        else if (!AppConfig.getCustomerId().equals(GuidHelper.emptyGuid())) {
                            // With a pending paymentRecord, the user picks one of three buttons
                            // (left, middle, right), and the chosen index is passed to
                            // handleReturnAction to decide what follows.
                            if(AppConfig.paymentRecord != null) {
                                ThreeButtonDialog confirmDialog = new ThreeButtonDialog(uiHost);
                                confirmDialog.titleText = "询问";
                                confirmDialog.contentText = getContext().getString(R.string.clear_shopping_car_new_sale);
                                confirmDialog.leftText = "去完成";
                                confirmDialog.middleText = "新销售";
                                confirmDialog.rightText = "取消";
                                confirmDialog.listener = which -> {
                                    handleReturnAction(id, saleType, which);
                                };
                                confirmDialog.show();
                            }else{
                                // With no pending record, the form opens at once, with an empty
                                // string as its second argument.
                                openChunReturnForm(id, "", saleType);
                            }
                        } else {
                            // This message is shown on UiHelper.currentActivity cast to
                            // MainActivity rather than on uiHost.
                            UiHelper.showMessage((MainActivity) UiHelper.currentActivity, "请进店之后在操作！");
                        }
                    }
                }
            });
        }
        if(button_DHFPC_xiaoshou != null){
            button_DHFPC_xiaoshou.setOnClickListener(new OnClickListener(){
                @Override
                public void onClick(View v) {
                    if(boundRecord != null) {
                        UUID id = boundRecord.getUuid(boundRecord.table.getFieldIndex("ID"));
                        // Unlike the first button, this handler also passes the CPMC value on to
                        // the form.
                        String productName = boundRecord.getString(boundRecord.table.getFieldIndex("CPMC"));
                        int saleType = boundRecord.getInt(boundRecord.table.getFieldIndex("saleType"));
                        if (UserSession.currentSaleType == DeliveryMode.ChunPeisong) {
                            UiHelper.showMessageRes(
                                    uiHost,
                                    R.string.psyhwsqtz);
                        }
                        else if (!AppConfig.getCustomerId().equals(GuidHelper.emptyGuid())) {
                            // Here the pending stockRecord, not paymentRecord, decides whether the
                            // user is asked first.
                            if(AppConfig.stockRecord != null){
                                ThreeButtonDialog confirmDialog = new ThreeButtonDialog(uiHost);
                                confirmDialog.titleText = "询问";
                                confirmDialog.contentText = getContext().getString(R.string.clear_shopping_car_new_sale);
                                confirmDialog.leftText = "去完成";
                                confirmDialog.middleText = "新销售";
                                confirmDialog.rightText = "取消";
                                confirmDialog.listener = which -> {
                                    handleReturnActionWithCode(id, productName, saleType, which);
                                };
                                confirmDialog.show();
                            }else{
                                // With no pending stock record, openReturnForm runs directly, with
                                // an empty string in the third argument.
                                openReturnForm(id, productName, "", saleType);
                            }
                        } else {
                            UiHelper.showMessage((MainActivity) UiHelper.currentActivity, "请进店之后在操作！");
                        }
                    }
                }
            });
        }
    }

    @Override
    public void onFinishInflate() {

        // The guard ensures the layout is inflated and the views are bound only on the first call.
        if (!initialized) {
            initialized = true;

            inflate(this.getContext(), R.layout.list_item_dhxx, this);
            binder.notifyViewChanged((HasViews) this);
        }

        super.onFinishInflate();
    }
}
