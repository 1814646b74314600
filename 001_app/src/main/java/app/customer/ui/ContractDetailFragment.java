/*
 * Shows one sales agreement for a customer: its delivery plan list, a print preview, a copy action
 * and an overflow menu. View binding follows the androidannotations pattern: onCreate registers
 * this fragment on its own notifier, onCreateView keeps the inflated content view, and
 * onViewCreated fires the notifier so onViewChanged can look up views by id and attach listeners.
 * buildPrintPreview loads the plan months and agreement assets, caching them on the fragment, then
 * formats a fixed-width text receipt and opens a preview dialog with a PrintPlanTask.
 * onDestroyView clears every view reference so the next view is bound fresh.
 */
package app.customer.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RadioGroup;

import androidx.appcompat.widget.PopupMenu;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.ixrilor.android.control.BackButton;
import com.ixrilor.android.control.DelayBindRecyclerView;
import com.ixrilor.fenxiao.R;

import app.data.ResultSet;
import app.data.Row;
import app.data.Table;
import app.util2.DateUtils;
import app.util2.FileUtils;
import app.util2.UiHelper;
import app.sales.Agreement;
import app.sales.Bill;
import app.sales.Customer;
import app.sales.query.SalesQueries;
import app.config.ProductInfo;
import app.config.UserSession;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.HashMap;
import java.util.concurrent.TimeUnit;

import org.androidannotations.api.BackgroundExecutor;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class ContractDetailFragment extends RedFlushFragment implements HasViews, OnViewChangedListener {
    /**
     * Month rows of the agreement's delivery plan, loaded the first time a preview is built and
     * reused afterwards; null until then.
     */
    public app.data.Table deliveryMonths;
    /**
     * Anchor view for the overflow popup menu; null when the layout lacks it and after
     * onDestroyView.
     */
    public android.view.View ellipsisVertical;
    /**
     * Assets attached to the agreement, loaded lazily by buildPrintPreview like deliveryMonths and
     * reused on later previews.
     */
    public app.data.Table fixedAssets;
    /**
     * Reset to 0 each time a preview is built from non-empty data.
     */
    public int printIndex;

    /**
     * Root view returned by onCreateView; internalFindViewById searches only inside it, so lookups
     * return null once it is cleared.
     */
    public View contentView;
    /**
     * Per-fragment notifier; onCreate registers this fragment on it and onViewCreated fires it.
     */
    public final OnViewChangedNotifier onViewChangedNotifier = new OnViewChangedNotifier();

    /**
     * Builds the plain-text print preview for the current contract. It runs one at a time,
     * because printing is set before any work and cleared once it is printed or cancelled, so a
     * second tap does nothing. The two lazy loads reuse earlier results when they are already
     * present.
     */
    public static void buildPrintPreview(ContractDetailFragment fragment) {
        if (!fragment.printing) {
            fragment.printing = true;
            if (fragment.deliveryMonths == null) {
                fragment.deliveryMonths = SalesQueries.getDeliveryPlanMonths(fragment.agreement.id);
            }
            if (fragment.fixedAssets == null) {
                fragment.fixedAssets = SalesQueries.getAgreementAssets(fragment.agreement.id);
            }
            if (fragment.deliveryMonths.rows.size() < 1 && fragment.fixedAssets.rows.size() < 1) {
                UiHelper.showMessage(fragment.activity, "没有数据可供打印。");
            } else {
                fragment.printIndex = 0;
                UiHelper.showLoading(fragment.activity, "打印预览", "正在创建预览界面...");
                StringBuilder builder = new StringBuilder();

                Table pModel = SalesQueries.loadPrintModel(1);
                // reads the print template settings; an unreadable template is skipped
                readModel:
                if (pModel.getRowCount() > 0) {
                    Row row = pModel.getRow(0);
                    Table table;
                    try {
                        // The stored template text in column mbpz is wrapped as {"table": ...} so
                        // ResultSet can parse it, and its first table is used; any parse failure
                        // leaves the labelled block and the preview is built without template
                        // settings.
                        table = new ResultSet("{\"table\":" + row.getString(row.table.getFieldIndex("mbpz")) + "}").getTable(0);
                    } catch (Exception e) {
                        break readModel;
                    }
                    row.getBoolean("sfgsh");
                    Row r = table.findRow("name", "条码");
                    if (r != null) {
                        r.getInt(r.table.getFieldIndex("type"));
                    }
                    r = table.findRow("name", "标题信息");
                    if (r != null) {
                        r.getString(r.table.getFieldIndex("type"));
                    }
                    r = table.findRow("name", "打印次数");
                    if (r != null) {
                        r.getInt(r.table.getFieldIndex("type"));
                    }
                    r = table.findRow("name", "客户地址");
                    if (r != null) {
                        r.getInt(r.table.getFieldIndex("type"));
                    }
                    r = table.findRow("name", "产期");
                    if (r != null) {
                        r.getInt(r.table.getFieldIndex("type"));
                    }
                    r = table.findRow("name", "建议零售价");
                    if (r != null) {
                        r.getInt(r.table.getFieldIndex("type"));
                    }
                    r = table.findRow("name", "保质期");
                    if (r != null) {
                        r.getInt(r.table.getFieldIndex("type"));
                    }
                    r = table.findRow("name", "订货剩余量");
                    // If the first name is absent, the alternative row name is looked up instead.
                    if (r == null) {
                        r = table.findRow("name", "订还货剩余量");
                    }
                    if (r != null) {
                        r.getInt(r.table.getFieldIndex("type"));
                    }
                    r = table.findRow("name", "产地");
                    if (r != null) {
                        r.getInt(r.table.getFieldIndex("type"));
                    }
                    r = table.findRow("name", "客户余额");
                    if (r != null) {
                        r.getInt(r.table.getFieldIndex("type"));
                    }
                    r = table.findRow("name", "客户余额明细");
                    if (r != null) {
                        r.getInt(r.table.getFieldIndex("type"));
                    }
                    r = table.findRow("name", "客户订货剩余量");
                    if (r == null) {
                        r = table.findRow("name", "客户订还货剩余量");
                    }
                    if (r != null) {
                        r.getInt(r.table.getFieldIndex("type"));
                    }
                    r = table.findRow("name", "规格型号");
                    if (r != null) {
                        r.getInt(r.table.getFieldIndex("type"));
                    }
                    r = table.findRow("name", "客户积分");
                    if (r != null) {
                        r.getInt(r.table.getFieldIndex("type"));
                    }
                    r = table.findRow("name", "打印赠品价值");
                    if (r != null) {
                        r.getInt(r.table.getFieldIndex("type"));
                    }
                }

                Agreement agreement = fragment.agreement;
                Customer customer = fragment.customer;
                Table deliveryMonths = fragment.deliveryMonths;
                Table fixedAssets = fragment.fixedAssets;
                // Reported as onProgress(0, total) once per asset row and once per plan month,
                // where total counts rows of both tables.
                FileUtils.ProgressCallback progress = fragment::updateProgress;
                // Header fields are filled by position, %1$s to %8$s. The agreement amount is
                // rounded to two places half up, so 1234.565 prints as 1234.57.
                builder.append(String.format("%1$s\r\n客户：%2$s\r\n" + UiHelper.titleLine("", "=")
                                + "\r\n协议编号：%3$s\r\n协议金额：%4$s\r\n创建时间：%5$s\r\n开始时间：%6$s  结束时间：%7$s\r\n协议签订业务员：%8$s\r\n",
                        UiHelper.formatTitle(agreement.title), customer.name, agreement.code,
                        agreement.totalAmount.setScale(2, RoundingMode.HALF_UP).toPlainString(),
                        DateUtils.formatDate(agreement.signDate), DateUtils.formatDate(agreement.startDate),
                        DateUtils.formatDate(agreement.endDate), agreement.signerName));
                // Column widths are integer fractions of this line width. With a width of 32, an
                // asset name takes 16 and its quantity 8, while a plan line gets a name of 10,
                // labels of 4, signs of 3 and value columns of 6.
                int width = UiHelper.getLineWidth();
                if (fixedAssets.rows.size() > 0) {
                    builder.append(UiHelper.titleLine("协议设施", "-") + "\r\n");
                }
                int total = deliveryMonths.getRowCount() + fixedAssets.getRowCount();
                for (Row asset : fixedAssets.rows) {
                    progress.onProgress(0, total);
                    String nameCell;
                    // An asset name over 14 characters is written on its own, and the padded line
                    // break moves its quantity and amount onto the next line. Shorter names are
                    // padded to half the width.
                    if (asset.getString(asset.table.getFieldIndex("ZCMC")).length() > 14) {
                        builder.append(asset.getString(asset.table.getFieldIndex("ZCMC")));
                        nameCell = UiHelper.padRight("\r\n", width / 2);
                    } else {
                        nameCell = UiHelper.padRight(asset.getString(asset.table.getFieldIndex("ZCMC")), width / 2);
                    }
                    builder.append(nameCell);
                    // Quantity and unit are joined with no space, for example 2 and 台 give 2台,
                    // then padded to a quarter of the width.
                    builder.append(UiHelper.padRight(String.format("%1$s%2$s",
                            asset.getString(asset.table.getFieldIndex("XZSL")),
                            asset.getString(asset.table.getFieldIndex("JLDWMC"))), width / 4));
                    builder.append(String.format("%s元", asset.getDecimal(asset.table.getFieldIndex("XZJE"), -1)
                            .setScale(2, RoundingMode.HALF_UP).toPlainString()) + "\r\n");
                }
                if (deliveryMonths.rows.size() > 0) {
                    builder.append(UiHelper.titleLine("返还计划", "-") + "\r\n");
                }
                // Every month row triggers a further getDeliveryPlans query for that year, month
                // and agreement, so preview cost grows with the number of months.
                for (int index = 0; index < deliveryMonths.rows.size(); index++) {
                    progress.onProgress(0, total);
                    Row plan = deliveryMonths.getRow(index);
                    String title = String.format("%1$s年%2$s月",
                            plan.getString(plan.table.getFieldIndex("year")),
                            plan.getString(plan.table.getFieldIndex("month")));
                    // The header reads 未返 = 协议 - 已返, matching the three value columns printed for
                    // each detail line below.
                    int nameWidth = width / 3;
                    builder.append(UiHelper.padRight(title, nameWidth));
                    int labelWidth = width / 7;
                    builder.append(UiHelper.padRight("未返", labelWidth));
                    int signWidth = width / 10;
                    builder.append(UiHelper.padRight("=", signWidth));
                    builder.append(UiHelper.padRight("协议", labelWidth));
                    builder.append(UiHelper.padRight("-", signWidth));
                    builder.append("已返\r\n");
                    int year = plan.getInt(plan.table.getFieldIndex("year"));
                    for (Row detail : SalesQueries.getDeliveryPlans(year, plan.getInt(plan.table.getFieldIndex("month")), agreement.id).rows) {
                        // Amount and remaining amount are rounded to two places half up before
                        // printing and subtracting.
                        BigDecimal amount = detail.getDecimal(detail.table.getFieldIndex("je"), -1).setScale(2, BigDecimal.ROUND_HALF_UP);
                        BigDecimal remainAmount = detail.getDecimal(detail.table.getFieldIndex("syje"), -1).setScale(2, BigDecimal.ROUND_HALF_UP);
                        int quantity = detail.getInt(detail.table.getFieldIndex("sl"));
                        int remainQuantity = detail.getInt(detail.table.getFieldIndex("sysl"));
                        // LX 1 = cash, 2 = advance payment, anything else is a product
                        if (!detail.getString(detail.table.getFieldIndex("LX")).equals("1")
                                && !detail.getString(detail.table.getFieldIndex("LX")).equals("2")) {
                            ProductInfo product = new ProductInfo(detail.getUuid(detail.table.getFieldIndex("CPID")));
                            String nameCell;
                            // The same wrapping rule applies with a limit of 9 characters: a
                            // longer product name goes on its own line.
                            if (product.productName.length() > 9) {
                                builder.append(product.productName);
                                nameCell = UiHelper.padRight("\r\n", nameWidth);
                            } else {
                                nameCell = UiHelper.padRight(product.productName, nameWidth);
                            }
                            builder.append(nameCell);
                            int columnWidth = width / 5;
                            // Columns are remaining, agreed, and returned, where returned is
                            // quantity minus remaining. For an agreed 10 with 4 remaining, the
                            // line shows 4, 10 and 6.
                            builder.append(UiHelper.padRight(product.formatQuantity(remainQuantity), columnWidth));
                            builder.append(UiHelper.padRight(product.formatQuantity(quantity), columnWidth));
                            builder.append(product.formatQuantity(quantity - remainQuantity));
                            // A fully returned line gets a check mark carrying its own line break,
                            // so continue skips the plain break added after the branches.
                            if (remainQuantity == 0) {
                                builder.append(" √\r\n");
                                continue;
                            }
                        } else {
                            // LX 1 prints 现金 and LX 2 prints 预收款, followed by the same remaining,
                            // agreed and returned columns as amounts.
                            builder.append(UiHelper.padRight(detail.getString(detail.table.getFieldIndex("LX")).equals("1") ? "现金"
                                    : "预收款", nameWidth));
                            int columnWidth = width / 5;
                            builder.append(UiHelper.padRight(remainAmount.toPlainString(), columnWidth));
                            builder.append(UiHelper.padRight(amount.toPlainString(), columnWidth));
                            builder.append(amount.subtract(remainAmount).toPlainString());
                            // A remaining amount of exactly zero marks the cash or prepayment line
                            // as done, using the same check mark and continue as product lines.
                            if (detail.getDecimal(detail.table.getFieldIndex("SYJE"), -1).compareTo(BigDecimal.ZERO) == 0) {
                                builder.append(" √\r\n");
                                continue;
                            }
                        }
                        builder.append("\r\n");
                    }
                    // A blank line separates each month's block from the next.
                    builder.append("\r\n");
                }
                // The footer adds a separator, the current date and time, and the session user's
                // name.
                builder.append(UiHelper.centerTextWith("", "="));
                builder.append(String.format("\r\n打印日期：%1$s", DateUtils.currentDateTime()));
                builder.append(String.format("\r\n打印人：%1$s\r\n\r\n", UserSession.userName));

                // Closes the loading dialog opened before the build; the preview dialog then
                // receives the finished text and a PrintPlanTask holding this fragment and the
                // builder.
                UiHelper.dismissProgress();
                UiHelper.showPreviewDialog(fragment.activity, builder.toString(), new PrintPlanTask(fragment, builder));
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The fragment's notifier is swapped in only while registering and running super.onCreate,
        // so this fragment registers on its own notifier; the previous one is then restored for
        // any enclosing code.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier);
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        // Any of these views may be null. Each listener below is attached only when its view
        // exists, but backButton, recyclerView and radioGroup are used further down without a null
        // check.
        backButton = hasViews.internalFindViewById(R.id.agreementDetail_back);
        recyclerView = hasViews.internalFindViewById(R.id.agreementDetail_plan_recyclerview);
        radioGroup = hasViews.internalFindViewById(R.id.agreementDetail_radioGroup);
        ellipsisVertical = hasViews.internalFindViewById(R.id.menu_more);
        View btnPrint = hasViews.internalFindViewById(R.id.agreementDetail_print);
        View btnCopy = hasViews.internalFindViewById(R.id.agreementDetail_copy);
        if (btnPrint != null) {
            btnPrint.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Print work is queued on BackgroundExecutor instead of running in the click
                    // handler on the main thread.
                    BackgroundExecutor.execute(new ExceptionSafeTask(ContractDetailFragment.this, "", 0L, ""));
                }
            });
        }
        if (backButton != null) {
            backButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    reloadData();
                }
            });
        }
        if (btnCopy != null) {
            btnCopy.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Rapid repeated taps are ignored. A copy requires permission to add
                    // agreements. The copied agreement is bound to the current customer and the
                    // session salesman and user, and it opens in edit mode 1 as a copy.
                    if (!UiHelper.isFastClick()) {
                        if (!AgreementEditFragment.canEditField2()) {
                            UiHelper.showToast("协议复制功能需要有添加协议的权限。您无添加协议的权限无法使用该功能。");
                        } else {
                            AgreementEditFragment editFragment = new AgreementCreateFragment();
                            // The copy is built from the contract found by the current agreement's
                            // id, with the session salesman and user supplied as the new owner.
                            editFragment.agreementModel = Bill.createBill(SalesQueries.findContract(agreement.id),
                                    customer.id, UserSession.salesmanGuid, UserSession.userId, UserSession.salesmanCode);
                            editFragment.customer = customer;
                            editFragment.mode = 1;
                            editFragment.copy = true;
                            activity.pushFragment(editFragment, false);
                        }
                    }
                }
            });
        }
        if (ellipsisVertical != null) {
            ellipsisVertical.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The popup is built and inflated on the first tap and reused afterwards.
                    // onDestroyView resets it, so a new view gets a menu anchored to its own
                    // button.
                    if (pendingState == null) {
                        pendingState = new PopupMenu(activity, ellipsisVertical);
                        pendingState.getMenuInflater().inflate(R.menu.menu_clxy_hongchong, pendingState.getMenu());
                        pendingState.setOnMenuItemClickListener(item -> handleMenuItem(item));
                    }
                    pendingState.show();
                }
            });
        }
        // The header shows a fixed title with the customer name as subtitle; customer must already
        // be set before the view is bound.
        backButton.title.setText("协议内容");
        backButton.setSubtitle(customer.name);
        // A vertical, non-reversed list. RecyclerPageListener receives the scroll events, and
        // radio selection changes go to onRadioChanged.
        layoutManager = new LinearLayoutManager(activity, RecyclerView.VERTICAL, false);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.addOnScrollListener(new RecyclerPageListener(this));
        radioGroup.setOnCheckedChangeListener(this::onRadioChanged);
        // loads the plan shortly after the views are bound
        Observable
                .timer(200L, TimeUnit.MILLISECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new ProductListSubscriber(this));
    }

    public ContractDetailFragment() {
        new HashMap<>();
    }

    @Override
    public <T extends View> T internalFindViewById(int id) {
        // Null whenever no content view exists, for example before onCreateView or after
        // onDestroyView.
        View view = contentView;
        return view == null ? null : view.findViewById(id);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A view supplied by the superclass is kept; otherwise the agreement detail layout is
        // inflated without attaching it, because the fragment manager adds the returned view to
        // its container.
        if ((contentView = super.onCreateView(inflater, container, savedInstanceState)) == null) {
            contentView = inflater.inflate(R.layout.fragment_agreement_detail, container, false);
        }
        return contentView;
    }

    @Override
    public void onDestroyView() {
        // Dropping these references releases the destroyed view hierarchy, and the next
        // onViewChanged binds fresh views and listeners.
        super.onDestroyView();
        contentView = null;
        backButton = null;
        recyclerView = null;
        radioGroup = null;
        ellipsisVertical = null;
        pendingState = null;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Fires the listeners registered in onCreate, which runs onViewChanged for this fragment
        // after the view exists.
        onViewChangedNotifier.notifyViewChanged(this);
    }
}
