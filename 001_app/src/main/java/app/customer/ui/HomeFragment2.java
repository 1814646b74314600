/*
 * Hosts a tabbed customer screen. The checked radio button picks an index into fragments, and
 * switchFragment adds or shows that child in R.id.frame while hiding the previous one. Key events
 * and messages go to whichever child sits at currentTab. onPreLoad dispatches on pendingData to
 * refresh statistics, scroll the visit list or move to the next customer. Any switch also adds the
 * camera and home-grid children, hidden, when the child manager does not hold them yet.
 */
package app.customer.ui;

import android.view.KeyEvent;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.ixrilor.android.control.BackButton;
import com.ixrilor.fenxiao.R;

import app.config.AppConfig;
import app.customer.archive.CustomerVisitFragment;
import app.data.Row;
import app.dialog.BaseFragment;
import app.inventory.stocktake.RedFlushOrderFragment;
import app.main.MainActivity;
import app.sales.Customer;
import app.util2.GuidHelper;
import app.util2.UiHelper;

import java.util.ArrayList;
import java.util.List;

public class HomeFragment2
        extends BaseFragment {
    public boolean editEnabled;
    public boolean newVisit;
    public boolean reloadOnVisit;
    public boolean resumeVisit;
    public boolean visitEnabled;
    public boolean visiting;


        public BackButton backButton;

        public TextView subtitleView;

        public LinearLayout headerLayout;

        public TextView titleView;

        /**
         * Index into fragments of the visible tab, taken from the checked button's position in
         * tabGroup. Key and message forwarding cast the entry at this index to BaseFragment.
         */
        public int currentTab = 0;

        public boolean flagV = false;

        /**
         * Cleared by loadFirstTab only after it has scrolled the visit list, so it stays set until
         * tab 0 is both selected and visible.
         */
        public boolean pendingLoad;

        /**
         * When set, reloadData leaves through activity.popFragment instead of running the
         * inherited reloadData.
         */
        public boolean flagW = false;

        /**
         * Tab children in radio-button order. Index 4 must hold a HomeGridFragment because
         * onPreLoad casts it.
         */
        public List<Fragment> fragments = new ArrayList<Fragment>();

        public HomeGridFragment homeGridFragment;

        public RedFlushOrderFragment redFlushFragment;

        public AgreementFragment contractFragment;

        public CustomerVisitFragment visitFragment;

        public VisitCameraFragment cameraFragment;

        public boolean flagY = false;

        public Customer tracker = new Customer();

        /**
         * Child shown by the last switchFragment call; null until the first switch.
         */
        public Fragment currentFragment = null;

        public LinearLayout footerLayout;

        public RadioGroup tabGroup;

        public RadioButton dealOrderRadio;

        public LinearLayout extraPanel;

        /**
         * Refresh requests go only to the visit child, whatever tab is selected.
         */
        @Override
        public void onRefresh() {
                this.visitFragment.onRefresh();
        }


        /**
         * Returns a CustomerInfoFragment, not a HomeFragment2, with its activity field set to the
         * given MainActivity.
         */
        public static CustomerInfoFragment newInstance(final MainActivity mainActivity) {
                CustomerInfoFragment fragment = new CustomerInfoFragment();
                fragment.activity = mainActivity;
                return fragment;
        }

        /**
         * Forwards to the child at currentTab. A currentTab outside fragments throws
         * IndexOutOfBoundsException, and a child that is not a BaseFragment throws
         * ClassCastException.
         */
        @Override
        public void onKeyDown(int p1, KeyEvent p2) {
                ((BaseFragment)this.fragments.get(this.currentTab)).onKeyDown(p1, p2);
        }

        /**
         * Forwards long presses the same way as onKeyDown.
         */
        @Override
        public void onKeyLongPress(int p1, KeyEvent p2) {
                ((BaseFragment)this.fragments.get(this.currentTab)).onKeyLongPress(p1, p2);
        }

        /**
         * Forwards key releases the same way as onKeyDown.
         */
        @Override
        public void onKeyUp(int p1, KeyEvent p2) {
                ((BaseFragment)this.fragments.get(this.currentTab)).onKeyUp(p1, p2);
        }

        /**
         * Scrolls only when a load is pending, tab 0 is selected and this fragment is visible.
         * Otherwise pendingLoad stays set, and selecting tab 0 later retries through onTabChecked.
         */
        public void loadFirstTab() {
                if(this.pendingLoad) {
                        if(this.currentTab == 0) {
                                if(this.isVisible()) {
                                        this.visitFragment.scrollListToTop();
                                        this.pendingLoad = false;
                                }
                        }
                }
        }

        /**
         * Advances only when AppConfig has a next customer that is a different Row object from
         * currentCustomer; otherwise it shows a snackbar. Both title labels are refreshed in
         * either case.
         */
        public void refreshCurrentStore() {
                Row nextCustomer = AppConfig.getNextCustomer();
                if(nextCustomer != null && nextCustomer != AppConfig.currentCustomer) {
                        AppConfig.currentCustomer = nextCustomer;
                        this.visitFragment.setCustomerRow2(nextCustomer);
                        this.visitFragment.initView();
                }
                else {
                        UiHelper.showSnackbar(this.activity.coordinatorLayout, "已是最后一家", 0);
                }
                this.titleView.setText(AppConfig.getPrevCustomerLabel());
                this.subtitleView.setText(AppConfig.getNextCustomerLabel());
        }

        /**
         * Messages go to the child at currentTab, with the same index and cast rules as onKeyDown.
         */
        @Override
        public void onMessage(final String message) {
                ((BaseFragment)this.fragments.get(this.currentTab)).onMessage(message);
        }

        /**
         * A String "1" reloads home-grid statistics if that child is added, and visit counts once
         * the visit child's tabGroup is bound. "1001" runs loadFirstTab, and other strings do
         * nothing. An Integer 0 moves to the next customer.
         */
        @Override
        public void onPreLoad() {
                if(this.pendingData instanceof String) {
                        String pd = ((String)this.pendingData);
                        if(!pd.equals("1")) {
                                if(!pd.equals("1001")) {

                                }
                                else {
                                        this.loadFirstTab();
                                }
                        }
                        else {
                                HomeGridFragment hgf = ((HomeGridFragment)this.fragments.get(4));
                                if(hgf.isAdded()) {
                                        hgf.loadStatistics();
                                }
                                CustomerVisitFragment vf = this.visitFragment;
                                if(vf.tabGroup != null) {
                                        vf.refreshCounts();
                                }
                        }
                }
                else if(this.pendingData instanceof Integer) {
                        int pd2 = ((Integer)this.pendingData);
                        if(0 == pd2) {
                                this.refreshCurrentStore();
                        }
                }
        }

        /**
         * Finds the position of the button whose id equals checkedId; if none matches, currentTab
         * keeps its old value. Every child of tabGroup must be a RadioButton.
         */
        public void onTabChecked(RadioGroup tabGroup, final int checkedId) {
                int count = this.tabGroup.getChildCount();
                int i = 0;
                while(i < count) {
                        RadioButton rb = (RadioButton)this.tabGroup.getChildAt(i);
                        if(rb.getId() == checkedId) {
                                this.currentTab = i;
                        }
                        i++;
                }
                if(this.currentTab == 0) {
                        this.loadFirstTab();
                }
                LinearLayout el = this.extraPanel;
                // 0 is View.VISIBLE and 8 is View.GONE, so extraPanel shows only on tab 2.
                int visibility = this.currentTab != 2 ? 8 : 0;
                el.setVisibility(visibility);
                this.switchFragment();
        }

        /**
         * The camera and home-grid children are added and hidden when missing, so they exist
         * before any tab shows them. A newly added tab child is shown by default and the previous
         * child is hidden unless it is the same one. An already added child is shown explicitly
         * and the previous one is hidden.
         */
        public final void switchFragment() {
                FragmentManager fragmentManager = this.getChildFragmentManager();
                FragmentTransaction transaction = fragmentManager.beginTransaction();
                List<Fragment> f = fragmentManager.getFragments();
                if(!f.contains(this.cameraFragment)) {
                        transaction.add(R.id.frame, this.cameraFragment, "fragment1");
                        transaction.hide(this.cameraFragment);
                }
                if(!f.contains(this.homeGridFragment)) {
                        transaction.add(R.id.frame, this.homeGridFragment, "fragment4");
                        transaction.hide(this.homeGridFragment);
                }
                List<Fragment> fragments = this.fragments;
                Fragment currentFrg = fragments.get(this.currentTab);
                if(!f.contains(currentFrg)) {
                        // Tags new tab children by index; for example, tab 2 gets "fragment2".
                        transaction.add(R.id.frame, currentFrg, "fragment" + this.currentTab);
                        if(this.currentFragment != null && !this.currentFragment.equals(currentFrg)) {
                                transaction.hide(this.currentFragment);
                        }
                }
                else {
                        transaction.show(currentFrg);
                        if(this.currentFragment != null) {
                                transaction.hide(this.currentFragment);
                        }
                }
                this.currentFragment = currentFrg;
                // commit schedules the transaction to run later on the main thread, not at once.
                transaction.commit();
        }

        /** Sets the two entry flags (flagV, flagW; flagW makes back return to the caller with a reload). */
        public void setVW(boolean v, boolean w) {
                this.flagV = v;
                this.flagW = w;
        }

        /**
         * The visit child reloads first. A toast is shown when its customer is the one AppConfig
         * marks as being visited, unless that id is the empty GUID. The flagW choice then decides
         * between popping and the inherited reload.
         */
        @Override
        public void reloadData() {
                if(this.visitFragment != null) {
                        this.visitFragment.reloadData();
                        if(this.visitFragment.customer.id.equals(AppConfig.getCustomerId())) {
                                if(!AppConfig.getCustomerId().equals(GuidHelper.emptyGuid())) {
                                        UiHelper.showToast("您当前处于拜访状态，可以查看其它客户的信息，但不能够进行拜访。");
                                }
                        }
                }
                if(this.flagW) {
                        this.activity.popFragment(true, null, false);
                }
                else {
                        super.reloadData();
                }
        }

}
