/*
 * Drives an agreement inspection screen. onCreate swaps in this fragment's own
 * OnViewChangedNotifier while super.onCreate runs, so listener registration lands on binder, and
 * it prepares colours and a one-row attachment table. onCreateView supplies rootView, and
 * onViewCreated fires binder, which calls onViewChanged. That method looks up widgets, wires click
 * and edit listeners into the shared saveRecord, fills agreement amounts from xyInfo, and loads or
 * creates the CreditCheck for the current session. It also starts background image queries that
 * report back on the main thread. xyInfo, customerInfo and dataTable must be set before
 * onViewChanged runs, and onDestroyView drops every widget reference afterwards.
 */
package app.customer.ui;

import androidx.core.content.ContextCompat;
import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;

import com.ixrilor.android.control.BackButton;
import com.ixrilor.android.control.DelayBindRecyclerView;
import com.ixrilor.fenxiao.R;

import app.adapter.ImageAdapter;
import app.adapter.ProductAdapter;
import app.config.AppConfig;
import app.sales.Bill;
import app.sales.CreditCheck;
import app.util.bind.ValueHelper;
import app.util2.GuidHelper;
import app.util2.UiUtils;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.HashMap;

import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class PromotionCheckFragment extends AgreementCheckFragment implements HasViews, OnViewChangedListener {
    /**
     * Shows the agreement total, rounded to two decimals.
     */
    public TextView rotateLeftText;


    /**
     * Notifier owned by this fragment; it is installed during onCreate and later fired by
     * onViewCreated.
     */
    public final OnViewChangedNotifier binder = new OnViewChangedNotifier();

    /**
     * Layout root that internalFindViewById searches; it is null before onCreateView and after
     * onDestroyView.
     */
    public View rootView;

    public PromotionCheckFragment() {
        super();
        // 保留的空映射实例，未被使用
        new HashMap<>();
    }

    @Override
    public <T extends View> T internalFindViewById(final int id) {

        // Returns null whenever there is no root view, so lookups made outside the view lifecycle
        // find nothing instead of throwing.
        return rootView == null ? null : (T) rootView.findViewById(id);
    }

    @Override
    public void onViewChanged(HasViews viewFinder) {

        // viewFinder is this fragment, so each id is resolved inside rootView and assigned to
        // fields inherited from the parent class.
        backButton = (BackButton) viewFinder.internalFindViewById(R.id.textView_title_back);
        finishText = (TextView) viewFinder.internalFindViewById(R.id.item_promotion_name_text);
        pageText = (TextView) viewFinder.internalFindViewById(R.id.item_promotion_wf_text);
        rotateLeftText = (TextView) viewFinder.internalFindViewById(R.id.item_promotion_ze_text);
        rotateRightText = (TextView) viewFinder.internalFindViewById(R.id.item_promotion_yfh_text);
        deleteText = (TextView) viewFinder.internalFindViewById(R.id.item_promotion_number_text);
        saveText = (TextView) viewFinder.internalFindViewById(R.id.item_promotion_cash_text);
        titleLabel = (TextView) viewFinder.internalFindViewById(R.id.item_promotion_remark_text);
        tipText = (TextView) viewFinder.internalFindViewById(R.id.item_promotion_product_text);

        remarkEdit = (EditText) viewFinder.internalFindViewById(R.id.item_promotion_jcRemark_text);

        dateText = (TextView) viewFinder.internalFindViewById(R.id.item_promotion_examine_date);
        statusText = (TextView) viewFinder.internalFindViewById(R.id.item_promotion_examine_sfyc);
        countText = (TextView) viewFinder.internalFindViewById(R.id.item_promotion_examine_yhbz);

        imageRecycler = (DelayBindRecyclerView) viewFinder.internalFindViewById(R.id.item_promotion_examine_recyclerview);
        recordRecycler = (DelayBindRecyclerView) viewFinder.internalFindViewById(R.id.item_promotion_display_recyclerview);

        confirmCheck = (CheckBox) viewFinder.internalFindViewById(R.id.item_promotion_checkBox);
        fileRecycler = (DelayBindRecyclerView) viewFinder.internalFindViewById(R.id.tv_xy_images_recyclerview);

        headerLayout = (RelativeLayout) viewFinder.internalFindViewById(R.id.item_promotion_examine_allLayout);
        footerLayout = (LinearLayout) viewFinder.internalFindViewById(R.id.item_promotion_cash_layout);
        bottomLayout = (LinearLayout) viewFinder.internalFindViewById(R.id.item_promotion_product_layout);

        titleText = (TextView) viewFinder.internalFindViewById(R.id.item_promotion_examine_czr);

        // These three views are only needed for attaching click handlers, so they stay local
        // instead of becoming fields.
        View titleView = viewFinder.internalFindViewById(R.id.item_promotion_examine_jiantou);
        View title2View = viewFinder.internalFindViewById(R.id.item_promotion_examine_hint);
        View saveButton = viewFinder.internalFindViewById(R.id.btn_xyjc_save);

        if (backButton != null) {

            backButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(final android.view.View v) {

                    // 后退按钮
                    goBack();
                }
            });
        }

        // Tapping the name, the arrow, the date, the hint, the status or the operator text all
        // open the agreement through viewAgreement.
        if (finishText != null) {

            finishText.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(final android.view.View v) {

                    viewAgreement();
                }
            });
        }

        if (titleView != null) {

            titleView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(final android.view.View v) {

                    viewAgreement();
                }
            });
        }

        if (dateText != null) {

            dateText.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(final android.view.View v) {

                    viewAgreement();
                }
            });
        }

        if (title2View != null) {

            title2View.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(final android.view.View v) {

                    viewAgreement();
                }
            });
        }

        if (statusText != null) {

            statusText.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(final android.view.View v) {

                    viewAgreement();
                }
            });
        }

        if (titleText != null) {

            titleText.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(final android.view.View v) {

                    viewAgreement();
                }
            });
        }

        // The save button hands off to saveInspection, which works on the saveRecord kept up to
        // date by the listeners below.
        if (saveButton != null) {

            saveButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(final android.view.View v) {

                    saveInspection();
                }
            });
        }

        if (confirmCheck != null) {

            // The checkbox writes straight into saveRecord.abnormal. saveRecord is only assigned
            // when the inspection header is shown, hence the null check.
            confirmCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

                @Override
                public void onCheckedChanged(final CompoundButton buttonView, final boolean isChecked) {

                    // 是否异常

                    if (saveRecord != null) {
                        saveRecord.abnormal = isChecked;
                    }
                }
            });
        }

        // Same id as remarkEdit. The watcher reads remarkEdit rather than s and stores the text,
        // after sanitizeFileName, as saveRecord.userFlag on every keystroke.
        TextView remarkView = (TextView) viewFinder.internalFindViewById(R.id.item_promotion_jcRemark_text);
        if (remarkView != null) {

            remarkView.addTextChangedListener(new TextWatcher() {

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {

                    // 用户备注

                    if (saveRecord != null) {

                        saveRecord.userFlag = UiUtils.sanitizeFileName(remarkEdit.getText().toString());
                    }
                }

                @Override
                public void afterTextChanged(Editable s) {
                }
            });
        }

        // 箭头向上
        showAnim = new RotateAnimation(0f, 180f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);

        // 持续时间
        showAnim.setDuration(100);
        // Fill-after keeps the arrow at 180 degrees once the 100 ms rotation ends; otherwise it
        // would snap back to 0.
        showAnim.setFillAfter(true);

        // 箭头向下
        hideAnim = new RotateAnimation(180f, 0f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);

        // 持续时间
        hideAnim.setDuration(100);
        // Reverse rotation from 180 back to 0 degrees, also held at its end position.
        hideAnim.setFillAfter(true);

        // Horizontal strip of agreement images; taps go to openImageItem.
        fileRecycler.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false));

        imageData = new ImageAdapter();
        fileRecycler.setAdapter(imageData);
        imageData.itemClickListener = this::openImageItem;

        // Second horizontal strip for inspection photos, with its own adapter and openGroupItem
        // handler.
        imageRecycler.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false));

        // 照片
        groupData = new ImageAdapter();
        imageRecycler.setAdapter(groupData);
        groupData.itemClickListener = this::openGroupItem;

        // 终端展示陈列
        recordRecycler.setLayoutManager(new GridLayoutManager(context, 4));

        // Display items appear in a four-column grid; a tap opens the item and the callback
        // removes it.
        listAdapter = new ProductAdapter();
        recordRecycler.setAdapter(listAdapter);
        listAdapter.itemClickListener = this::openRecordItem;
        listAdapter.callback = this::removeItem;

        // Both figures are rounded to two places HALF_UP before any display or subtraction. For
        // example, a total of 100.005 and a remainder of 40.004 become 100.01 and 40.00, so the
        // distributed amount shown is 60.01.
        BigDecimal amount = xyInfo.totalAmount.setScale(2, RoundingMode.HALF_UP);
        BigDecimal balance = xyInfo.remainingAmount.setScale(2, RoundingMode.HALF_UP);

        // 协议名称
        finishText.setText(xyInfo.title);

        // 协议编号
        deleteText.setText(xyInfo.code);

        // 已分货
        rotateRightText.setText(amount.subtract(balance).toPlainString());

        // 总额
        rotateLeftText.setText(amount.toPlainString());

        // Shows the remaining balance.
        pageText.setText(balance.toPlainString());

        // 产品
        tipText.setText(xyInfo.model);

        // 协议备注
        titleLabel.setText(xyInfo.userRemark);

        // compareTo ignores scale, so 0.00 also counts as zero. A zero rate hides the commission
        // footer with INVISIBLE, which keeps its space in the layout.
        if (xyInfo.commissionRate.compareTo(BigDecimal.ZERO) != 0) {

            footerLayout.setVisibility(View.VISIBLE);
            ValueHelper.setViewRounded(xyInfo.commissionRate, 2, RoundingMode.HALF_UP, saveText);
        }
        else footerLayout.setVisibility(View.INVISIBLE);

        // 展示陈列
        listAdapter.setData(dataTable);

        // The inspection header and saveRecord handling apply only when the agreement is both
        // examined and flagged cityCheck; otherwise saveRecord is left untouched here.
        if (!xyInfo.examined || !xyInfo.cityCheck) {

            headerLayout.setVisibility(View.GONE);
        }
        else {

            headerLayout.setVisibility(View.VISIBLE);

            if (xyInfo != null) {

                // 查找已保存的检查记录
                CreditCheck record = CreditCheck.findByCostAndCreditId(AppConfig.uuidSession, xyInfo.id);

                // With no saved check for this session and agreement, a new record gets a fresh
                // GUID as creditId, the agreement id as creditTypeId and the session id as
                // businessCostId.
                if (record == null) {

                    // 未登录
                    saveRecord = new CreditCheck();

                    saveRecord.creditId = GuidHelper.generateGuidNow();
                    saveRecord.creditTypeId = xyInfo.id;
                    saveRecord.businessCostId = AppConfig.uuidSession;
                }
                else {

                    // 异常
                    confirmCheck.setChecked(record.abnormal);

                    // 用户备注
                    remarkEdit.setText(record.userFlag);

                    // A reused record has its deleted flag cleared before it becomes saveRecord,
                    // and the widgets above are refreshed from its stored values.
                    record.deleted = false;
                    saveRecord = record;
                }
            }
        }

        // 陈列照片
        Observable.create(this::loadClImages)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new CustomerDataObserver(this));

        // 查询协议监察陈列照片
        if (xyInfo.cityCheck) {

            // Inspection photos are queried only for cityCheck agreements. As with the display
            // images, the query runs on the io scheduler and InspectionCallback receives results
            // on the main thread.
            Observable.create(this::loadInspectPages)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new InspectionCallback(this));
        }

        // 处理焦点变化监听逻辑
        attachFocusListeners(remarkEdit);

        // 设置标题
        BackButton titlebar = backButton;
        // Fixed screen title, with the customer name as subtitle.
        titlebar.title.setText("协议检查");
        titlebar.setSubtitle(customerInfo.name);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Installing binder before super.onCreate routes registration, including this fragment's
        // own, to binder. The previous notifier is restored at the end so notifiers outside this
        // fragment are not changed.
        final OnViewChangedNotifier previous = OnViewChangedNotifier.replaceNotifier(binder);
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        // pageIndex, pageSize and totalPages hold resolved colour ints (green, red, blue), not
        // paging numbers.
        pageIndex = ContextCompat.getColor(getActivity(), R.color.ddzt_green);
        pageSize = ContextCompat.getColor(getActivity(), R.color.red);
        totalPages = ContextCompat.getColor(getActivity(), R.color.blue);
        // The attachment table starts with one blank row and is later passed to listAdapter in
        // onViewChanged.
        dataTable = Bill.attachmentSchema();
        dataTable.addRow(dataTable.newRow());
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previous);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        // A view from the parent takes priority. Otherwise the layout is inflated without
        // attaching, because the fragment manager adds it to container itself.
        rootView = super.onCreateView(inflater, container, savedInstanceState);
        if (rootView == null)
            rootView = inflater.inflate(R.layout.fragment_customer_promotion_check_layout, container, false);

        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // Clearing rootView makes internalFindViewById return null, and clearing the widget fields
        // releases the destroyed view hierarchy.
        this.rootView = null;

        backButton = null;
        finishText = null;
        pageText = null;
        rotateLeftText = null;
        rotateRightText = null;
        deleteText = null;
        saveText = null;
        titleLabel = null;
        tipText = null;

        remarkEdit = null;
        dateText = null;
        statusText = null;
        countText = null;

        imageRecycler = null;
        recordRecycler = null;

        confirmCheck = null;
        fileRecycler = null;

        headerLayout = null;
        footerLayout = null;
        titleText = null;
    }

    @Override
    public void onViewCreated(final View view, final Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Must follow super.onViewCreated so that rootView exists when notifyViewChanged calls
        // onViewChanged.
        this.binder.notifyViewChanged(this);
    }
}
