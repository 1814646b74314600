/*
 * Personal center screen built on StatsFragment. It binds the statistics views, makes each tile
 * push another fragment onto the activity's stack, attaches an unread-count badge, loads the
 * salesman's photo and starts loading the statistics off the main thread. It follows the same
 * binding lifecycle as the other fragments: onCreate installs the binder, onCreateView supplies
 * the root, onViewCreated triggers onViewChanged, and onDestroyView clears the view references.
 */
package app.customer.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixrilor.fenxiao.R;

import app.config.AppConfig;
import app.config.UserSession;
import app.dialog.BaseFragment;
import app.sales.order.OrderListFragment;
import app.sales.order.OrderSearchFragment;
import app.ui.list.BadgeView;
import app.util2.DimenUtil;

import java.util.HashMap;

import org.androidannotations.api.BackgroundExecutor;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class PersonalFragment extends StatsFragment implements HasViews, OnViewChangedListener
{
    /**
     * The badge is rebuilt on every onViewChanged and is attached to confirmButton.
     */
    public BadgeView countBadge;

    @Override
    public void onViewChanged(HasViews hasViews)
    {
        imageView = (ImageView) hasViews.internalFindViewById(R.id.imageView_personal_headPicture);
        nameView = (TextView) hasViews.internalFindViewById(R.id.textView_personal_customerName);
        phoneView = (TextView) hasViews.internalFindViewById(R.id.textView_personal_phone);
        storeCountView = (TextView) hasViews.internalFindViewById(R.id.textView_personal_visit);
        totalView = (TextView) hasViews.internalFindViewById(R.id.textView_personal_sale);
        moneyView = (TextView) hasViews.internalFindViewById(R.id.textView_personal_bill);
        confirmButton = (Button) hasViews.internalFindViewById(R.id.button_personal_myInformationBadgeView);
        View billLayout = hasViews.internalFindViewById(R.id.linearLayout_personal_bill);
        View saleLayout = hasViews.internalFindViewById(R.id.linearLayout_personal_sale);
        View visitLayout = hasViews.internalFindViewById(R.id.linearLayout_personal_visit);
        View myInformationLayout = hasViews.internalFindViewById(R.id.relativeLayout_personal_myInformation);
        View myTaskLayout = hasViews.internalFindViewById(R.id.linearLayout_personal_myTask);
        View myAchievementLayout = hasViews.internalFindViewById(R.id.linearLayout_personal_myAchievement);
        View customerInformationLayout = hasViews.internalFindViewById(R.id.linearLayout_personal_customerInformation);
        View settingView = hasViews.internalFindViewById(R.id.imageView_personal_setting);
        View titleBackView = hasViews.internalFindViewById(R.id.textView_title_back);
        View cardLayout = hasViews.internalFindViewById(R.id.linearLayout_personal_card);

        if (billLayout != null)
        {
            billLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view)
                {
                    // Opens the order list in its search form.
                    OrderListFragment fragment = OrderListFragment.createSearchFragment(activity);

                    // 跳转到开单查询
                    activity.pushFragment(fragment, false);
                }
            });
        }

        if (saleLayout != null)
        {
            saleLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view)
                {
                    SalesSummaryFragment fragment = SalesSummaryFragment.newInstance();

                    // 跳转到销售情况查询
                    activity.pushFragment(fragment, false);
                }
            });
        }

        if (visitLayout != null)
        {
            visitLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view)
                {
                    // 跳转到拜访和店员走访统计
                    activity.pushFragment(VisitPathFragment.newInstance(), false);
                }
            });
        }

        if (myInformationLayout != null)
        {
            myInformationLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view)
                {
                    // 跳转到消息列表查询
                    activity.pushFragment(MessageListFragment2.newInstance(), false);
                }
            });
        }

        if (myTaskLayout != null)
        {
            myTaskLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view)
                {
                    // 跳转到我的任务
                    activity.pushFragment(SalesProgressFragment.newInstance(), false);
                }
            });
        }

        if (myAchievementLayout != null)
        {
            myAchievementLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view)
                {
                    // pendingData carries salesmanGuid, so the detail fragment shows the current
                    // user rather than a customer.
                    BaseFragment fragment = CustomerDetailFragment.newInstance();
                    // 显示当前用户的资料
                    fragment.pendingData = UserSession.salesmanGuid;

                    activity.pushFragment(fragment, false);
                }
            });
        }

        if (customerInformationLayout != null)
        {
            customerInformationLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view)
                {
                    activity.pushFragment(InfoFragmentBase.newInstance(), false);
                }
            });
        }

        if (settingView != null)
        {
            settingView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view)
                {
                    // 跳转到设置界面
                    BaseFragment fragment = AboutFragment2.newInstance(activity);
                    // The value 1 is passed to the about fragment through pendingData for it to
                    // read.
                    fragment.pendingData = 1;

                    activity.pushFragment(fragment, false);
                }
            });
        }

        if (titleBackView != null)
        {
            titleBackView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view)
                {
                    // The back control on the title reloads this screen's data instead of
                    // navigating away.
                    reloadData();
                }
            });
        }

        if (cardLayout != null)
        {
            cardLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view)
                {
                    // 跳转到业务员档案卡
                    WebViewFragment fragment = new WebViewFragment4();
                    // The page URL comes from AppConfig.buildWebsiteUrl each time the card is
                    // tapped.
                    fragment.url = AppConfig.buildWebsiteUrl();
                    fragment.title = "业务员档案卡";

                    activity.pushFragment(fragment, false);
                }
            });
        }

        // The badge is created after confirmButton is bound because it needs that button as its
        // target.
        countBadge = new BadgeView(activity, confirmButton);
        countBadge.setBadgeBackgroundColor(getResources().getColor(R.color.orange_main));
        countBadge.setTextSize(DimenUtil.getDimenPixels(getActivity(), R.dimen.badge_size));
        countBadge.setBadgePosition(2);
        // StatsFragment shows the unread count on this badge
        messageNum = countBadge;

        // The photo is looked up by salesmanGuid and shown in imageView.
        AppConfig.loadCustomerPhoto(activity, UserSession.salesmanGuid, imageView);

        // This calls the overridden loadData, so the statistics query runs on a background thread.
        loadData();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // The superclass's view is used if present; otherwise fragment_personal_center is
        // inflated.
        if ((rootView = super.onCreateView(inflater, container, savedInstanceState)) == null)
        {
            rootView = inflater.inflate(R.layout.fragment_personal_center, container, false);
        }
        return rootView;
    }

    @Override
    public void loadData()
    {
        // Runs StatsFragment's loadData on the background executor. Any throwable is passed to the
        // default uncaught-exception handler so it is not lost inside the executor.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {
            @Override
            public void execute() {
                try {
                    // The qualified super call reaches StatsFragment's implementation from inside
                    // the anonymous task.
                    PersonalFragment.super.loadData();
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }
        });
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);
        binder.notifyViewChanged(this);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // This fragment's binder is swapped in around super.onCreate and the previous notifier is
        // restored afterwards, as in the other fragments.
        OnViewChangedNotifier prev = OnViewChangedNotifier.replaceNotifier(this.binder);
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(prev);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The bound views are cleared so they do not outlive the destroyed view; onViewChanged
        // binds them again.
        rootView = null;
        imageView = null;
        nameView = null;
        phoneView = null;
        storeCountView = null;
        totalView = null;
        moneyView = null;
        confirmButton = null;
    }

    public final OnViewChangedNotifier binder = new OnViewChangedNotifier();
    public View rootView;

    @Override
    public <T extends View> T internalFindViewById(int id) {
        // Returns null when no root view exists, before onCreateView or after onDestroyView.
        View rootView = this.rootView;
        return rootView==null ? null : rootView.findViewById(id);
    }

    public PersonalFragment() {
        new HashMap<>();
    }
}
