/*
 * Shows one scrolling list of staff rows followed by customer rows, with a right-hand letter bar
 * that jumps to section starts. loadStaff queries both tables, fills customer photo paths and
 * builds the letter-to-position maps, then posts setupList to the UI thread to build the adapter
 * and wire the click, navigation, phone, locate, touch and scroll listeners. Customer rows sit
 * after the staff rows in the adapter, so every customer index is shifted by the staff row count.
 * selectedPosition and the letter maps are shared between those listeners, onPreLoad (which
 * applies Message results from other fragments) and refreshList (which swaps in reloaded customers
 * with diff notifications).
 */
package app.customer.ui;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.ListUpdateCallback;
import androidx.recyclerview.widget.RecyclerView;

import com.amap.api.navi.model.NaviLatLng;
import com.ixrilor.android.control.EditTextDelayOnChanged;
import com.ixrilor.android.control.QuickLocationRightTool;
import com.ixrilor.android.control.SuperSwipeRefreshLayout;
import com.ixrilor.fenxiao.R;
import com.ixrilor.fenxiao.activity.NaviActivity;

import app.data.Row;
import app.data.Table;
import app.dialog.BaseFragment;
import app.util2.AppUtils;
import app.util2.DateUtils;
import app.util2.DbUtils;
import app.util2.GuidHelper;
import app.util2.UiHelper;
import app.adapter.CustomerListAdapter;
import app.config.AppConfig;
import app.config.BillType;
import app.config.UserSession;
import app.ui.dialog.ConfirmDialog;
import app.ui.dialog.CustomerInfoDialog2;
import app.ui.dialog.ProgressDialog2;
import app.sales.Customer;
import app.main.MainActivity;
import app.sales.query.SyncManager;
import app.util2.DeviceUtils;
import app.sales.query.SalesQueries;
import app.ui.list.HotKeyView;
import app.util.bind.ValueHelper;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;
import java.util.regex.Pattern;

/**
 * Implements the swipe layout's pull listener so pulling updates the header views and a release
 * starts refreshData.
 */
public class StaffListFragment extends BaseFragment implements SuperSwipeRefreshLayout.OnPullRefreshListener {
    /**
     * Cleared at the start of refreshData and set true only after the download, reload and
     * progress dismissal all return without throwing.
     */
    public boolean dataReady;

    /**
     * Non-voided employees (sfzf = '0'); its row count is the adapter position where customer rows
     * begin.
     */
    public Table staff;
    /**
     * Customer rows with picpath filled by loadPictures; they occupy adapter positions after all
     * staff rows.
     */
    public Table customers;
    public CustomerListAdapter adapter;
    /**
     * Maps each index label to an adapter position: "#" to 0, "##" to the staff count, and each
     * initial letter to staff count plus customer index; the adapter gets the same map instance as
     * sectionIndex.
     */
    public HashMap<String, Integer> letterPositions = new HashMap<>();//存放含有索引字母的位置
    /**
     * Inverse of letterPositions, read by onScrolled to show the label of the section whose first
     * row is at the top.
     */
    public SparseArray<String> positionLetters = new SparseArray<>();//存放含有索引字母的位置
    public LinearLayoutManager layoutManager;
    public Handler handler;
    /**
     * Labels in bar order: "#", "##", then customer initials in the order they first appear.
     */
    public List<String> letters;
    public HideLetterTask hideLetterTask;
    /**
     * Last state reported by the scroll listener; HideLetterTask hides the hint only while this is
     * idle.
     */
    public int scrollState;
    /**
     * setUserVisibleHint starts a load only while this is true and AppConfig.initFlag is set.
     */
    public boolean pendingLoad = false;
    public ProgressDialog2 loadingDialog;// 进度条
    /**
     * Adapter position of the customer last clicked or sent to be located, -1 before any;
     * onPreLoad case 2 subtracts the staff count from it.
     */
    public int selectedPosition = -1;
    public RecyclerView listView;
    public TextView countText;
    public QuickLocationRightTool letterBar;
    public TextView letterHint;
    public FrameLayout contentLayout;
    public RelativeLayout noPermissionLayout;
    public TextView noPermissionText;
    public SuperSwipeRefreshLayout refreshLayout;
    public ImageView searchIcon;
    public EditTextDelayOnChanged searchEdit;
    public ImageView clearIcon;
    public HotKeyView hotKeyView;
    public ConstraintLayout rootLayout;
    /**
     * Pull header views used by onPullEnable without a null check, so they must be assigned before
     * the first pull.
     */
    public TextView refreshText = null;
    public ImageView refreshArrow = null;
    /**
     * Guards onRefresh against re-entry; refreshData clears it in a finally block so a failed
     * download still allows the next pull.
     */
    public boolean refreshing = false;

    @Override
    public void onPullDistance(int direction) {
    }

    @Override
    public void onPullEnable(boolean isPulling) {
        // isPulling true means releasing now will refresh: the text switches to the release prompt
        // and the arrow turns 180 degrees.
        refreshText.setText(isPulling ? "松开下载" : "下拉数据下载");
        refreshArrow.setVisibility(View.VISIBLE);
        refreshArrow.setRotation(isPulling ? 180.0F : 0.0F);
    }

    @Override
    public void onRefresh() {
        // A pull while a refresh is running is ignored.
        if (refreshing) return;
        refreshing = true;
        // The spinner is stopped at once; refreshData then runs inside this callback.
        refreshLayout.setRefreshing(false);
        refreshData();
    }

    public static Row getUserRight() {
        // Reads the current user's permission row for one fixed id; checkPermission tests Field1
        // and the staff click tests Field3, and both treat a null row as allowed.
        return SalesQueries.fetchUserCdPermission(UserSession.userId, UUID.fromString("36EBA2E6-692C-4C5E-98DB-A7BDD67C612D"));
    }

    /**
     * On focus gain, leaves the activity's search mode and shows the hot-key panel only when the
     * trimmed search text is empty; losing focus hides the panel.
     */
    public void onFocusChanged(View view, boolean hasFocus) {
        if (searchEdit == null) return;
        if (hasFocus) {
            activity.exitSearchMode();
            if (ValueHelper.editTrimmedLength(searchEdit) <= 0) showLoading();
        } else hideLoading();
    }

    @Override
    public void onPreLoad() {
        // pendingData is set by another fragment before this one resumes; only a Message is
        // handled, and it is cleared at the end so each result is applied once.
        if (!(pendingData instanceof Message)) return;
        Message message = (Message) pendingData;
        Bundle data = message.getData();
        int the_case = message.what;
        switch (the_case) {
            case 1:
                String id = data.getString("id");
                String typeText = data.getString("strContent");
                // strContent picks which table the diff for the changed id runs over: "客户" uses
                // customers and tells the observer true, anything else (including null) uses staff
                // with false.
                if ((typeText != null) && typeText.equals("客户")) {
                    DiffUtil.DiffResult diffResult = DiffUtil.calculateDiff(new ItemDiffCallback(this, customers, id), false);
                    diffResult.dispatchUpdatesTo(new ForwardingDataObserver(this, true));
                } else {
                    DiffUtil.DiffResult diffResult = DiffUtil.calculateDiff(new ItemDiffCallback(this, staff, id), false);
                    diffResult.dispatchUpdatesTo(new ForwardingDataObserver(this, false));
                }
                break;
            case 2:
                // Adapter position minus staff count gives the customer index, e.g. 5 staff and
                // selectedPosition 8 give customers row 3; selectedPosition must already point at
                // a customer row.
                Row row = customers.getRow(selectedPosition - staff.getRowCount());
                row.setDouble("AliLat", data.getDouble("AliLat"));
                row.setDouble("AliLng", data.getDouble("AliLng"));
                String address = data.getString("address");
                // The address is written straight into the XXDZ slot of the row's values array.
                row.values[row.table.getFieldIndex("XXDZ")] = address;
                adapter.employeeData = customers;
                // Payload 1 reaches the adapter's payload bind for that position, allowing a
                // partial rebind.
                adapter.notifyItemChanged(selectedPosition, 1);
                break;
        }
        pendingData = null;
    }

    public void loadData() {
        throw null;
    }

    /**
     * The keyword filters staff by ygxm LIKE %keyword% and is also passed to findProducts; an
     * empty keyword matches every staff row. Must be followed by setupList, which it posts itself.
     */
    public void loadStaff(String keyword) {
        staff = DbUtils.queryHelper("SELECT [id], [bmid], [bmmc], [ygbm], [ygxm], [zjm], [zwid], [zwmc], [zpdz], [dh], [sfzf], [ywyid] FROM [rs_ygda] where sfzf = '0' \n" +
                " and ygxm like ?\nORDER BY YGXM COLLATE LOCALIZED asc", new String[]{"%" + keyword + "%"}).getTable(0);
        customers = SalesQueries.findProducts(keyword);
        loadPictures(customers);
        letters = new ArrayList<>();
        letters.add("#");
        // "#" marks the first staff row and "##" the first customer row, at position staff count.
        letterPositions.put("#", 0);
        positionLetters.put(0, "#");
        letters.add("##");
        letterPositions.put("##", staff.getRowCount());
        positionLetters.put(staff.getRowCount(), "##");
        String lastLetter = "";
        // Records a letter only when it differs from the last recorded one, e.g. with 3 staff and
        // zjm "ab","Ac","bd","1x","be": A maps to 3, B to 5, "1x" is skipped without changing
        // lastLetter, so "be" adds nothing.
        for (int i = 0; i < customers.getRowCount(); i++) {
            Row cr = customers.getRow(i);
            String text = cr.getString(cr.table.getFieldIndex("zjm"));

            // An empty zjm stays empty and fails the letter test below, so it never makes a
            // section.
            if (text.length() >= 1) text = text.substring(0, 1);
            if (text.matches("[A-Za-z]")) text = text.toUpperCase();
            // 判断本位和上一位是否相同
            if (!text.equals(lastLetter) && text.matches("[A-Za-z]")) {
                /**
                 * 保存 letter 的位置，下面根据这个letter的位置，滚动到列表的位置
                 */
                letterPositions.put(text, staff.getRowCount() + i);
                positionLetters.put(staff.getRowCount() + i, text);
                letters.add(text);
                lastLetter = text;
            }
        }
        // setupList touches views, so it is posted to the UI thread.
        activity.runOnUiThread(this::setupList);
    }

    // 检查查看通讯录的权限，无权限时显示提示
    public final boolean checkPermission() {
        Row cr = getUserRight();
        if (cr != null && !cr.getBoolean("Field1")) {
            noPermissionLayout.setVisibility(View.VISIBLE);
            contentLayout.setVisibility(View.GONE);
            noPermissionText.setText(String.format("您没有查看通讯录的权限!%s", getString(R.string.no_permissions)));
            return false;
        }
        noPermissionLayout.setVisibility(View.GONE);
        contentLayout.setVisibility(View.VISIBLE);
        return true;
    }

    /**
     * Starts sync, downloads the staff archive only when the network is available, then reloads
     * everything with an empty keyword; an exception leaves dataReady false and propagates after
     * refreshing is reset.
     */
    public void refreshData() {
        try {
            SyncManager.start();
            dataReady = false;
            if (DeviceUtils.isNetworkAvailable()) {
                new app.sales.query.ArchiveDownloader().downloadStaffArchive();
            }
            loadStaff("");
            UiHelper.dismissProgress();
            dataReady = true;
        } finally {
            refreshing = false;
        }
    }

    /**
     * Loads hot keys into the panel before making it visible.
     */
    public final void showLoading() {
        hotKeyView.loadHotKeys();
        rootLayout.setVisibility(View.VISIBLE);
    }

    public final void hideLoading() {
        rootLayout.setVisibility(View.GONE);
    }

    /**
     * Swaps the search icon for the edit box and clear icon, then focuses the box and opens the
     * soft keyboard.
     */
    public final void showSearch() {
        searchEdit.setVisibility(View.VISIBLE);
        searchEdit.requestFocus();
        searchIcon.setVisibility(View.GONE);
        clearIcon.setVisibility(View.VISIBLE);
        showSoftKeyboard(searchEdit);
    }

    /**
     * Needs letters, staff and customers from loadStaff; each call creates a new handler, hide
     * task and adapter, replacing the earlier ones.
     */
    public final void setupList() {
        handler = new Handler();
        hideLetterTask = new HideLetterTask();
        //快速索引设置
        letterBar.setB(letters.toArray(new String[letters.size()]));
        letterBar.setVisibility(View.VISIBLE);
        adapter = new CustomerListAdapter(staff, customers, getActivity());
        adapter.sectionIndex = letterPositions;
        layoutManager = new LinearLayoutManager(getActivity());
        listView.setLayoutManager(layoutManager);
        listView.setAdapter(adapter);
        // Shows the staff and customer row counts.
        countText.setText(String.format("共%1s条员工信息和%2s条客户信息", String.valueOf(staff.getRowCount()), String.valueOf(customers.getRowCount())));
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }
        // Each adapter action is forwarded to the matching static helper with this fragment.
        adapter.navigationListener = new CustomerListAdapter.Selectable() {
            @Override
            public void startNavigation(NaviLatLng startLatLng, NaviLatLng endLatLng, String customerName) {
                StaffListFragment.navigateTo(StaffListFragment.this, startLatLng, endLatLng, customerName);
            }

            @Override
            public void callPhone(String phone) {
                StaffListFragment.callPhone(StaffListFragment.this, phone);
            }

            @Override
            public void locateCustomer(int position, UUID id) {
                selectedPosition = position; // the row onPreLoad updates with the located position
                StaffListFragment.locateCustomer(StaffListFragment.this, id);
            }
        };
        // switchValue true means a customer row, which opens the info dialog; false means a staff
        // row, which opens the detail page for its ywyid.
        adapter.clickListener = (position, row, switchValue) -> {
            if (switchValue)
            {
                selectedPosition = position;
                // Balances are read for the root customer of the clicked row and summed over all
                // rows: JRYE into balance and JRYISK into arrears, e.g. rows of 100 and 50 give
                // 150.
                Table table = SalesQueries.getBrandBalances(SalesQueries.getRootCustomerId(row.getUuid(row.table.getFieldIndex("ID")))).getTable(0);
                BigDecimal balance = BigDecimal.ZERO;
                BigDecimal arrears = BigDecimal.ZERO;
                // A null or empty table leaves both totals at zero.
                if (table != null && table.getRowCount() > 0) {
                    for (Row row2 : table.rows) {
                        balance = ValueHelper.sumDecimalWithField(row2.table, "JRYE", row2, -1, balance);
                        arrears = ValueHelper.sumDecimalWithField(row2.table, "JRYISK", row2, -1, arrears);
                    }
                }
                String customerName = row.getString(row.table.getFieldIndex("KHMC"));
                UUID id = row.getUuid(row.table.getFieldIndex("ID"));

                CustomerInfoDialog2 customerInfoDialog = new CustomerInfoDialog2(activity);
                customerInfoDialog.title = "提示";
                String picPath = row.getString(row.table.getFieldIndex("picPath"));
                // picPath comes from loadPictures; without one the dialog shows the default
                // drawable.
                if (!TextUtils.isEmpty(picPath))
                    customerInfoDialog.photoUrl = picPath;
                else customerInfoDialog.defaultPhotoResId = R.drawable.infowindow_picture;
                customerInfoDialog.customerName = customerName;
                customerInfoDialog.phoneNumber = row.getString(row.table.getFieldIndex("DH"));
                customerInfoDialog.cycleDays = row.getInt(row.table.getFieldIndex("BFZQ"));
                customerInfoDialog.address = row.getString(row.table.getFieldIndex("XXDZ"));
                // Navigation mode is on when AliLat is non-zero, so a latitude of exactly zero
                // counts as not located.
                customerInfoDialog.navigateMode = row.getDecimal(row.table.getFieldIndex("AliLat"), -1).compareTo(BigDecimal.ZERO) != 0;
                // visited is true when the last visit date zhbfsj falls on today by compareDays.
                customerInfoDialog.visited = DateUtils.compareDays(DateUtils.getToday(),
                        row.getDate(row.table.getFieldIndex("zhbfsj"))) == 0;
                customerInfoDialog.balance = balance;
                customerInfoDialog.arrears = arrears;
                customerInfoDialog.pztFlag = Customer.findById(id);
                customerInfoDialog.animated = false;

                // The callback receives the row, name and id so dialog actions apply to this
                // customer.
                customerInfoDialog.listener = new CustomerActionCallback(this, row, customerName, id);
                customerInfoDialog.show();
            } else
            {
                UUID ywyid = row.getUuid(row.table.getFieldIndex("ywyid"));
                // An empty ywyid means the employee is not a salesperson, which only shows a
                // toast.
                if (!GuidHelper.isEmptyGuid(ywyid))
                {
                    Row cr = getUserRight();
                    // Allowed when there is no permission row or its Field3 is true.
                    boolean flag = !(cr != null && !cr.getBoolean("Field3"));
                    if (flag) {
                        BaseFragment fragment = CustomerDetailFragment.newInstance();
                        // The detail fragment receives ywyid through pendingData.
                        fragment.pendingData = ywyid;
                        activity.pushFragment(fragment, false);
                    } else
                        UiHelper.showNoPermission("您没有查看员工信息的权限！", activity);
                } else
                    UiHelper.showToast("该员工不是业务员");
            }
        };
         /*设置右侧触摸监听*/
        letterBar.setOnTouchingLetterChangedListener(letter -> {
            // A label missing from letterPositions makes get return null, and unboxing it for
            // scrollToPosition throws a NullPointerException that this catch prints.
            try {
                if (letter.equals("up"))
                {
                    // 手指抬起后延迟隐藏字母提示
                    handler.removeCallbacks(hideLetterTask);
                    // Removing first leaves a single pending hide, timed 1000 ms from the latest
                    // finger lift.
                    handler.postDelayed(hideLetterTask, 1000L);
                } else
                {
                    letterHint.setText(letter);
                    // Jumps to the section's first row and shows its label.
                    listView.scrollToPosition(letterPositions.get(letter));
                    letterHint.setVisibility(View.VISIBLE);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
        listView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                // Stored for HideLetterTask, which checks it when it runs.
                scrollState = newState;
                if (newState == RecyclerView.SCROLL_STATE_IDLE)
                {
                    //延时隐藏导航
                    handler.removeCallbacks(hideLetterTask);
                    handler.postDelayed(hideLetterTask, 1000L);
                } else
                {
                    // Any scrolling state keeps the hint visible.
                    letterHint.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                // The label changes only when the top row is exactly a section start;
                // containsValue scans every map value on each scroll event.
                int firstVisibleItemPosition = layoutManager.findFirstVisibleItemPosition();
                if (letterPositions.containsValue(firstVisibleItemPosition))
                    letterHint.setText(positionLetters.get(firstVisibleItemPosition));
            }
        });
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (getUserVisibleHint()) {
            if (!pendingLoad) return;
            if (AppConfig.initFlag) {
                loadingDialog = new ProgressDialog2(activity);
                loadingDialog.setTitle("通讯录");
                loadingDialog.contentText = "正在加载数据,请稍后.......";
                loadingDialog.show();
                this.loadData();
                // Cleared after loadData returns, so later visits do not reload.
                AppConfig.initFlag = false;
            }
        } else {
            if (loadingDialog != null && loadingDialog.isShowing()) {
                loadingDialog.dismiss();
            }
        }
    }

    /**
     * Asks before locating; on confirm pushes the locate fragment with a Message of what 1 whose
     * bundle carries the customer id as a string.
     */
    public static void locateCustomer(StaffListFragment fragment, UUID id) {
        ConfirmDialog.ConfirmDialogBuilder builder = new ConfirmDialog.ConfirmDialogBuilder(fragment.activity);
        builder.title = "定位";
        builder.message = "该客户未定位，无法进行导航。是否要对客户进行定位？";
        builder.positiveText = "定位";
        builder.negativeText = "取消";
        builder.listener = confirm -> {
            if (confirm) {
                BaseFragment locateFragment = LocateFragment.createFor(fragment);
                Bundle bundle = new Bundle();
                bundle.putString("customerId", id.toString());
                Message data = new Message();
                data.setData(bundle);
                data.what = 1;
                locateFragment.pendingData = data;
                fragment.activity.pushFragment(locateFragment, false);
            }
        };
        builder.show();
    }

    /**
     * On confirm, opens the route-planning URI when that package is installed, otherwise starts
     * NaviActivity with both points as extras.
     */
    public static void navigateTo(StaffListFragment fragment, NaviLatLng startLatLng, NaviLatLng endLatLng, String customerName) {
        ConfirmDialog.ConfirmDialogBuilder builder = new ConfirmDialog.ConfirmDialogBuilder(fragment.activity);
        builder.title = "导航";
        builder.message = "您确定要进行导航吗？";
        builder.positiveText = "确定";
        builder.negativeText = "取消";
        builder.listener = confirm -> {
            if (confirm) {
                if (AppUtils.isPackageInstalled("com.autonavi.minimap"))
                {
                    // The start is left blank and only the destination is filled, e.g. end 30.5,
                    // 120.1 gives "&dlat=30.5&dlon=120.1&dname=" followed by the name.
                    String url = "amapuri://route/plan/?sid=&slat=&slon=&sname=我的位置&did=&dlat=" + endLatLng.getLatitude() + "&dlon=" + endLatLng.getLongitude() + "&dname=" + customerName + "&dev=0&t=0";
                    fragment.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                } else
                {
                    Intent intent = new Intent(fragment.activity, NaviActivity.class);
                    intent.putExtra("start", startLatLng);
                    intent.putExtra("end", endLatLng);
                    fragment.activity.startActivity(intent);
                }
            }
        };
        builder.show();
    }

    /**
     * Strips hyphens and parentheses, e.g. "(010)-1234" becomes "0101234"; any other character
     * such as a space or "+" fails the digit test and shows a toast with the original number.
     */
    public static void callPhone(StaffListFragment fragment, String number) {
        if (TextUtils.isEmpty(number)) return;
        String digits = number.replaceAll("\\-", "");
        digits = digits.replaceAll("\\(", "");
        digits = digits.replaceAll("\\)", "");
        if (Pattern.compile("\\d*").matcher(digits).matches()) {
            // ACTION_VIEW with a tel: URI opens the dialer with the number rather than calling it.
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("tel:" + digits));
            fragment.getActivity().startActivity(intent);
        } else {
            fragment.getActivity();
            UiHelper.showToast("号码错误:" + (number.equals("") ? "无号码" : number));
        }
    }

    /**
     * For each row, uses the first attachment of bill type KHDM: an empty FileAddress gives an
     * https URL from the server part plus WebUrl, otherwise FileAddress plus FileName; picpath is
     * overwritten only when a URL was built. One query runs per row.
     */
    public final void loadPictures(Table table) {
        String url;
        for (Row row : table.rows) {
            url = "";
            Table t = SalesQueries.findAttachment(row.getUuid(row.table.getFieldIndex("id")), BillType.KHDM);
            if (t.getRowCount() > 0) {
                Row row2 = t.getRow(0);
                if (row2.getString(row2.table.getFieldIndex("FileAddress")).isEmpty())
                    url = "https://" + AppConfig.getServerUrlPart() + row2.getString(row2.table.getFieldIndex("WebUrl"));
                else
                    url = row2.getString(row2.table.getFieldIndex("FileAddress")) + row2.getString(row2.table.getFieldIndex("FileName"));
            }
            if (!url.isEmpty())
                row.values[row.table.getFieldIndex("picpath")] = url;
        }
    }

    public static CustomerListFragment create(MainActivity mainActivity) {
        CustomerListFragment fragment = new CustomerListFragment();
        fragment.activity = mainActivity;
        return fragment;
    }

    /**
     * Reloads all customers with photos; type 2 swaps the data and rebinds only selectedPosition,
     * type 1 dispatches an ID-based diff, and any other type does nothing.
     */
    public void refreshList(int type) {
        Table records = SalesQueries.findProducts("");
        loadPictures(records);
        switch (type) {
            case 2:
                activity.runOnUiThread(() -> {
                    // With no adapter yet, the reloaded table is dropped.
                    if (adapter == null) return;
                    adapter.employeeData = records;
                    customers = records;
                    adapter.notifyItemChanged(selectedPosition);
                });
                break;
            case 1:
                // Computed before customers is replaced on the UI thread, so customers still holds
                // the old list here.
                DiffUtil.DiffResult diffResult = DiffUtil.calculateDiff(new DiffUtil.Callback() {
                    @Override
                    public int getOldListSize() {
                        return customers == null ? 0 : customers.getRowCount();
                    }

                    @Override
                    public int getNewListSize() {
                        return records.getRowCount();
                    }

                    @Override
                    public boolean areItemsTheSame(int oldItemPosition, int newItemPosition) {
                        Row row1 = customers.rows.get(oldItemPosition);
                        UUID id1 = row1.getUuid(row1.table.getFieldIndex("ID"));
                        Row row2 = records.rows.get(newItemPosition);
                        UUID id2 = row2.getUuid(row2.table.getFieldIndex("ID"));
                        return id1.compareTo(id2) == 0;
                    }

                    @Override
                    public boolean areContentsTheSame(int oldItemPosition, int newItemPosition) {
                        // Contents always count as equal, so only inserts and removes are
                        // reported; with detectMoves false a moved row appears as a remove plus an
                        // insert.
                        return true;
                    }
                }, false);
                activity.runOnUiThread(() -> {
                    if (adapter == null) return;
                    adapter.employeeData = records;
                    customers = records;
                    // Diff positions index customers; adding the staff count turns them into
                    // adapter positions, e.g. 4 staff and an insert at 2 notify position 6.
                    final int offset = staff.getRowCount();
                    diffResult.dispatchUpdatesTo(new ListUpdateCallback() {
                        @Override
                        public void onInserted(int position, int count) {
                            adapter.notifyItemRangeInserted(offset + position, count);
                        }

                        @Override
                        public void onRemoved(int position, int count) {
                            adapter.notifyItemRangeRemoved(offset + position, count);
                        }

                        @Override
                        public void onMoved(int fromPosition, int toPosition) {
                            adapter.notifyItemMoved(offset + fromPosition, offset + toPosition);
                        }

                        @Override
                        public void onChanged(int position, int count, Object payload) {
                            adapter.notifyItemRangeChanged(offset + position, count, payload);
                        }
                    });
                });
                break;
        }
    }

    /**
     * Posted with a delay; it hides the hint only if the list is idle when it runs, so scrolling
     * that started meanwhile keeps the hint visible.
     */
    public class HideLetterTask implements Runnable {
        @Override
        public void run() {
            if (scrollState == RecyclerView.SCROLL_STATE_IDLE)
                letterHint.setVisibility(View.INVISIBLE);
        }
    }
}
