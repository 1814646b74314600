/*
 * Builds the general settings screen on top of PrintSettingsFragment. It inflates the settings
 * layout, binds its switches, labels and buttons, and wires handlers that open pickers,
 * number-entry dialogs and a file browser, or that delete and download the two stamp images. View
 * binding follows the androidannotations notifier pattern: onCreate registers this fragment with
 * its own OnViewChangedNotifier, onCreateView stores rootView, and onViewCreated fires
 * onViewChanged, which resolves each view through internalFindViewById. onCreate must run before
 * onViewChanged, because binding ends by posting a delayed message to the printHandler that
 * onCreate creates. The static download helpers fetch a stamp image from a path built from the
 * server address, report the result, and refresh the matching preview on the UI thread.
 */
package app.customer.ui;

import android.app.Dialog;
import android.os.Bundle;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.IdRes;
import androidx.appcompat.widget.SwitchCompat;

import com.ixrilor.fenxiao.R;

import app.config.AppConfig;
import app.config.UserSession;
import app.dialog.BaseFragment;
import app.sales.query.SalesQueries;
import app.ui.dialog.ConfirmDialog;
import app.util2.FileUtils;
import app.util2.PrefsUtils;
import app.util2.UiHelper;

import java.io.File;
import java.io.FileNotFoundException;
import java.net.ConnectException;
import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.concurrent.ExecutionException;

import androidx.appcompat.app.AlertDialog;
import org.androidannotations.api.BackgroundExecutor;
import org.androidannotations.api.UiThreadExecutor;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

/**
 * 通用设置Fragment
 */
public final class SystemSettingsFragment
        extends PrintSettingsFragment
        implements HasViews, OnViewChangedListener {

    /**
     * Notifier owned by this fragment. onCreate registers the fragment with it and onViewCreated
     * fires it, and in this code that is the only route by which onViewChanged runs.
     */
    public final OnViewChangedNotifier eventBus;

    /**
     * Root of the inflated layout. It is set in onCreateView and cleared in onDestroyView, and
     * while it is null internalFindViewById returns null for every id.
     */
    public View rootView;

    /**
     * Each instance gets its own notifier, so one fragment's view binding never fires another's.
     */
    public SystemSettingsFragment() {
        this.eventBus = new OnViewChangedNotifier();
        new HashMap();
    }

    /**
     * Registration must happen while eventBus is the current notifier. The notifier is therefore
     * swapped in first and the previous one is restored after super.onCreate, which leaves any
     * outer registration context as it was.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        OnViewChangedNotifier notifier = eventBus;
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(notifier);
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        // Created here so the handler exists by the time onViewChanged posts its delayed message
        // to it.
        printHandler = new PrintSettingsFragment.PrintSettingsHandler(this);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    /**
     * Looks views up in the stored rootView, so lookups work as soon as onCreateView has returned.
     * Because of the unchecked cast, a wrong view type only fails where the caller assigns or
     * casts the result.
     */
    @Override
    @SuppressWarnings({"unchecked", "TypeParameterUnusedInFormals"})
    public <T extends View> T internalFindViewById(@IdRes int id) {
        return rootView == null ? null : (T) rootView.findViewById(id);
    }

    /**
     * Posts the superclass refresh of the top stamp preview to the UI thread with zero delay.
     * Callers off the main thread, such as the finally block of downloadTopStamp, can therefore
     * use it.
     */
    @Override
    public void loadHomePhoto() {
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                SystemSettingsFragment.super.loadHomePhoto();
            }
        }, 0L);
    }

    /**
     * Same UI-thread hand-off as loadHomePhoto, here for the tail stamp preview, which is
     * refreshed after a delete or after downloadTailStamp.
     */
    @Override
    public void loadStorePhoto() {
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                SystemSettingsFragment.super.loadStorePhoto();
            }
        }, 0L);
    }

    /**
     * Uses a view supplied by the superclass if there is one, and inflates fragment_sys_set_new
     * only when the superclass returns null. Either way the result becomes rootView.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
        View superView = super.onCreateView(inflater, parent, savedInstanceState);

        View returnView;
        if (superView != null) {
            returnView = superView;
        } else {
            returnView = inflater.inflate(R.layout.fragment_sys_set_new, parent, false);
        }

        // Must be set before onViewCreated, because onViewChanged finds every view through
        // rootView.
        rootView = returnView;
        return rootView;
    }

    /**
     * Drops every bound view reference once the hierarchy is gone, so the fragment keeps no old
     * views. onViewChanged binds them again when a new view is created.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        rootView = null;
        printBigPriceSwitch = null;
        printAlsoDetailText = null;
        printBarCodeSwitch = null;
        printBySmallUnitSwitch = null;
        printSerialSwitch = null;
        visitDaysText = null;
        yellowSwitch = null;
        progressText = null;
        progressSeekBar = null;
        currentPathText = null;
        maxListText = null;
        thLxText = null;
        hhLxText = null;
        xsLxText = null;
        clLxText = null;
        downButton = null;
        deleteButton = null;
        deletePwButton = null;
        khLbText = null;
        stockPrintPriceSwitch = null;
        topStampImage = null;
        tailStampImage = null;
        historySaleTopSwitch = null;
        syncSystemImagesSwitch = null;
        bigPriceSalesSwitch = null;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Passes this fragment as the finder, so onViewChanged looks up every id in rootView.
        eventBus.notifyViewChanged(this);
    }

    /**
     * Binds the view fields first and then attaches listeners. Any lookup can return null when the
     * layout lacks that id, which is why each registration is guarded.
     */
    @Override
    public void onViewChanged(HasViews finder) {
        printBigPriceSwitch = (SwitchCompat) finder.internalFindViewById(R.id.chkIsPrintBigPrice);
        printAlsoDetailText = (TextView) finder.internalFindViewById(R.id.tvPrintAlsoDetail);
        printBarCodeSwitch = (SwitchCompat) finder.internalFindViewById(R.id.chbIsPrintBarCode);
        printBySmallUnitSwitch = (SwitchCompat) finder.internalFindViewById(R.id.chkIsPrintBySmallUnit);
        printSerialSwitch = (SwitchCompat) finder.internalFindViewById(R.id.chkIsPrintSerial);
        visitDaysText = (TextView) finder.internalFindViewById(R.id.tvVisitDays);
        yellowSwitch = (SwitchCompat) finder.internalFindViewById(R.id.chkHuangyihuang);
        progressText = (TextView) finder.internalFindViewById(R.id.tvCurrentProgress);
        progressSeekBar = (SeekBar) finder.internalFindViewById(R.id.seekBar);
        currentPathText = (TextView) finder.internalFindViewById(R.id.tvCurrentPath);
        maxListText = (TextView) finder.internalFindViewById(R.id.tvMaxList);
        thLxText = (TextView) finder.internalFindViewById(R.id.tvTHLX);
        hhLxText = (TextView) finder.internalFindViewById(R.id.tvHHLX);
        xsLxText = (TextView) finder.internalFindViewById(R.id.tvXSLX);
        clLxText = (TextView) finder.internalFindViewById(R.id.tvCLLX);
        downButton = (Button) finder.internalFindViewById(R.id.btn_down);
        deleteButton = (Button) finder.internalFindViewById(R.id.btn_del);
        deletePwButton = (Button) finder.internalFindViewById(R.id.btn_del_pw);
        khLbText = (TextView) finder.internalFindViewById(R.id.tvKHLB);
        stockPrintPriceSwitch = (SwitchCompat) finder.internalFindViewById(R.id.chkStockManagePrintPriceAmount);
        topStampImage = (ImageView) finder.internalFindViewById(R.id.ivPTGongZhang);
        tailStampImage = (ImageView) finder.internalFindViewById(R.id.ivPWGongZhang);
        historySaleTopSwitch = (SwitchCompat) finder.internalFindViewById(R.id.chkIsHistorySaleTopShow);
        syncSystemImagesSwitch = (SwitchCompat) finder.internalFindViewById(R.id.chkSyncSystemImages);
        bigPriceSalesSwitch = (SwitchCompat) finder.internalFindViewById(R.id.chkIsBigPriceSales);
        View pwButtonView = finder.internalFindViewById(R.id.btn_down_pw);
        View mrlbLayout = finder.internalFindViewById(R.id.llMRLB);
        View printAlsoDetailLayout = finder.internalFindViewById(R.id.llPrintAlsoDetail);
        View visitLayout = finder.internalFindViewById(R.id.llvisitDays);
        View maxListLayout = finder.internalFindViewById(R.id.llMaxList);
        View thLxLayout = finder.internalFindViewById(R.id.llTHLX);
        View hhLxLayout = finder.internalFindViewById(R.id.llHHLX);
        View xsLxLayout = finder.internalFindViewById(R.id.llZCXS);
        View clLxLayout = finder.internalFindViewById(R.id.llCLXS);
        View printBigPriceLayout = finder.internalFindViewById(R.id.llIsPrintBigPrice);
        View barCodeLayout = finder.internalFindViewById(R.id.llIsPrintBarCode);
        View printBySmallUnitLayout = finder.internalFindViewById(R.id.llIsPrintBySmallUnit);
        View printSerialLayout = finder.internalFindViewById(R.id.llIsPrintSerial);
        View heiblyLayout = finder.internalFindViewById(R.id.llHuangyihuang);
        View bigPriceSalesLayout = finder.internalFindViewById(R.id.llIsBigPriceSales);
        View printPhotoLayout = finder.internalFindViewById(R.id.llPhotoFolder);
        View titleBackText = finder.internalFindViewById(R.id.textView_title_back);
        View titleImage = finder.internalFindViewById(R.id.ivImageChange);
        // Both download buttons queue a job on the BackgroundExecutor, so the network transfer
        // does not run on the main thread.
        if (downButton != null) {
            downButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    BackgroundExecutor.execute(new SafeJob(SystemSettingsFragment.this, "", 0L, ""));
                }
            });
        }
        if (deleteButton != null) {
            deleteButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    SystemSettingsFragment fragment = SystemSettingsFragment.this;
                    // Asks for confirmation only when the top stamp file exists. A missing file,
                    // or a delete() that returns false, falls through to the not-found toast
                    // below.
                    File file = new File(AppConfig.ptStampImagePath);
                    if (file.exists()) {
                        // Choosing cancel leaves the file in place and shows nothing.
                        if (!UiHelper.showConfirm(fragment.getActivity(), "提示！",
                                "确定要清除票头公章图片吗？", "删除", "取消")) {
                            return;
                        }
                        // After a successful delete, the preview is refreshed and the removal is
                        // logged with the current user's name before returning.
                        if (file.delete()) {
                            fragment.loadHomePhoto();
                            // Toasts are skipped when the fragment no longer holds an activity.
                            if (fragment.activity != null) {
                                UiHelper.showToast("文件删除成功！");
                            }
                            SalesQueries.writeLog("删除票头公章", UserSession.userName + "，删除票头公章!");
                            return;
                        }
                    }
                    if (fragment.activity != null) {
                        UiHelper.showToast("文件不存在！");
                    }
                }
            });
        }
        if (pwButtonView != null) {
            pwButtonView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Starts the tail stamp download job the same way the top stamp button does.
                    BackgroundExecutor.execute(new RetryTask(SystemSettingsFragment.this, "", 0L, ""));
                }
            });
        }
        if (deletePwButton != null) {
            deletePwButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    SystemSettingsFragment fragment = SystemSettingsFragment.this;
                    // Follows the same confirm, delete, refresh and log sequence as the top stamp,
                    // using stampImagePath and loadStorePhoto.
                    File file = new File(AppConfig.stampImagePath);
                    if (file.exists()) {
                        if (!UiHelper.showConfirm(fragment.getActivity(), "提示！",
                                "确定要清除票尾公章图片吗？", "删除", "取消")) {
                            return;
                        }
                        if (file.delete()) {
                            fragment.loadStorePhoto();
                            if (fragment.activity != null) {
                                UiHelper.showToast("文件删除成功！");
                            }
                            SalesQueries.writeLog("删除票尾公章", UserSession.userName + "，删除票尾公章!");
                            return;
                        }
                    }
                    if (fragment.activity != null) {
                        UiHelper.showToast("文件不存在！");
                    }
                }
            });
        }
        // Opens a single-choice list of default visit categories, with the current category
        // preselected.
        if (mrlbLayout != null) {
            mrlbLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    SystemSettingsFragment fragment = SystemSettingsFragment.this;
                    // -1 表示尚未从配置中读取
                    int category = AppConfig.visitCategory;
                    // A value of -1 means not yet read. It is loaded from preferences once,
                    // defaulting to index 0, and cached back so later clicks skip the preference
                    // read.
                    if (category == -1) {
                        category = PrefsUtils.getInt("visit_default_category", 0);
                        AppConfig.visitCategory = category;
                    }
                    AlertDialog.Builder builder = new AlertDialog.Builder(fragment.activity);
                    // The listener gets the fragment and the index that was preselected when the
                    // dialog opened.
                    builder.setSingleChoiceItems(R.array.visit_default_category, category,
                            new PeriodPickListener(fragment, category));
                    builder.setTitle("拜访默认客户类别");
                    builder.show();
                }
            });
        }
        if (printAlsoDetailLayout != null) {
            printAlsoDetailLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    SystemSettingsFragment fragment = SystemSettingsFragment.this;
                    // The value from getRowsPerPage is used directly as the preselected index into
                    // print_also_detail_array, so it must be a valid index of that array.
                    int printAlsoDetail = AppConfig.getRowsPerPage();
                    AlertDialog.Builder builder = new AlertDialog.Builder(fragment.activity);
                    builder.setSingleChoiceItems(R.array.print_also_detail_array, printAlsoDetail,
                            new PrintDetailClickListener(fragment, printAlsoDetail));
                    builder.setTitle("销售小票剩余还货信息");
                    builder.show();
                }
            });
        }
        if (visitLayout != null) {
            visitLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    SystemSettingsFragment fragment = SystemSettingsFragment.this;
                    // Builds a numeric entry field filled with the current visit day count; for
                    // example, 7 shows as "7".
                    EditText text = new EditText(fragment.activity);
                    text.setPadding(30, 10, 30, 10);
                    int visitDays = AppConfig.getVisitDays();
                    text.setText(String.valueOf(visitDays));
                    // 数字输入
                    text.setInputType(InputType.TYPE_CLASS_NUMBER);
                    // Puts the cursor after the last digit, so the user can delete or append
                    // without moving it first.
                    text.setSelection(text.getText().toString().length());
                    AlertDialog.Builder builder = new AlertDialog.Builder(fragment.activity);
                    builder.setView(text);
                    builder.setTitle("拜访列表天数");
                    // Only a positive button is set, so closing the dialog any other way never
                    // calls the listener. The listener receives the field and the starting value.
                    VisitPeriodClickListener listener = new VisitPeriodClickListener(fragment, text, visitDays);
                    builder.setPositiveButton("确定", listener);
                    // Uses create() instead of show() so the window exists, and its soft-input
                    // mode can be set, before the dialog appears.
                    Dialog dialog = builder.create();
                    // 弹出时总是显示软键盘
                    dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
                    dialog.show();
                }
            });
        }
        if (maxListLayout != null) {
            maxListLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    SystemSettingsFragment fragment = SystemSettingsFragment.this;
                    EditText text = new EditText(fragment.activity);
                    text.setPadding(30, 10, 30, 10);
                    // Same numeric dialog as the visit days row, filled from getRowLimit and
                    // handled by NumberInputConfirmListener.
                    int maxListCount = AppConfig.getRowLimit();
                    text.setText(String.valueOf(maxListCount));
                    // 数字输入
                    text.setInputType(InputType.TYPE_CLASS_NUMBER);
                    text.setSelection(text.getText().toString().length());
                    AlertDialog.Builder builder = new AlertDialog.Builder(fragment.activity);
                    builder.setView(text);
                    builder.setTitle("单据明细最大条数");
                    NumberInputConfirmListener listener = new NumberInputConfirmListener(fragment, text, maxListCount);
                    builder.setPositiveButton("确定", listener);
                    Dialog dialog = builder.create();
                    // 弹出时总是显示软键盘
                    dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
                    dialog.show();
                }
            });
        }
        // All four type rows call showTypePicker. The view passed in is the only thing that
        // differs between them.
        if (thLxLayout != null) {
            thLxLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    SystemSettingsFragment.this.showTypePicker(view);
                }
            });
        }
        if (hhLxLayout != null) {
            hhLxLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    SystemSettingsFragment.this.showTypePicker(view);
                }
            });
        }
        if (xsLxLayout != null) {
            xsLxLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    SystemSettingsFragment.this.showTypePicker(view);
                }
            });
        }
        if (clLxLayout != null) {
            clLxLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    SystemSettingsFragment.this.showTypePicker(view);
                }
            });
        }
        // Tapping a row flips its switch. The change then reaches onSwitchChanged through the
        // shared listener registered below, so a row tap and a direct switch tap take the same
        // path.
        if (printBigPriceLayout != null) {
            printBigPriceLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    printBigPriceSwitch.setChecked(!printBigPriceSwitch.isChecked());
                }
            });
        }
        if (barCodeLayout != null) {
            barCodeLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    printBarCodeSwitch.setChecked(!printBarCodeSwitch.isChecked());
                }
            });
        }
        if (printBySmallUnitLayout != null) {
            printBySmallUnitLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    printBySmallUnitSwitch.setChecked(!printBySmallUnitSwitch.isChecked());
                }
            });
        }
        if (printSerialLayout != null) {
            printSerialLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    printSerialSwitch.setChecked(!printSerialSwitch.isChecked());
                }
            });
        }
        if (heiblyLayout != null) {
            heiblyLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    yellowSwitch.setChecked(!yellowSwitch.isChecked());
                }
            });
        }
        if (bigPriceSalesLayout != null) {
            bigPriceSalesLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    bigPriceSalesSwitch.setChecked(!bigPriceSalesSwitch.isChecked());
                }
            });
        }
        // Opens the file browser, titled for choosing a photo path, and hands it the current photo
        // folder as its pending data.
        if (printPhotoLayout != null) {
            printPhotoLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    BaseFragment fragment = FileBrowserFragment.newInstance();
                    fragment.title = "选择照片路径";
                    fragment.pendingData = AppConfig.getPhotoFolder();
                    activity.showFragment(fragment, false);
                }
            });
        }
        if (titleBackText != null) {
            titleBackText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    SystemSettingsFragment.this.reloadData();
                }
            });
        }
        if (titleImage != null) {
            titleImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ConfirmDialog dialog;
                    SystemSettingsFragment fragment = SystemSettingsFragment.this;
                    // When the alternate icon is already active, the dialog only informs and has
                    // no listener. Otherwise it asks for confirmation and hands the choice to
                    // LauncherIconToggler; its message warns that the app exits afterwards.
                    if (AppConfig.isFastCloud()) {
                        dialog = new ConfirmDialog(fragment.activity);
                        dialog.positiveText = "确定";
                        dialog.message = "已经启用了易达通图标，不需要重复设置。";
                    } else {
                        dialog = new ConfirmDialog(fragment.activity);
                        dialog.message = "您确认将图标修改成【易达通】的图标吗？调整完毕会退出程序。";
                        dialog.positiveText = "修改";
                        dialog.negativeText = "取消";
                        dialog.listener = new LauncherIconToggler(fragment);
                    }
                    dialog.show();
                }
            });
        }
        // One listener serves all nine switches and forwards the button and its new state to
        // onSwitchChanged. That method has only the button to tell them apart.
        CompoundButton.OnCheckedChangeListener switchChangeListener = new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean z) {
                onSwitchChanged(compoundButton, z);
            }
        };
        if (printBigPriceSwitch != null) {
            printBigPriceSwitch.setOnCheckedChangeListener(switchChangeListener);
        }
        if (printBarCodeSwitch != null) {
            printBarCodeSwitch.setOnCheckedChangeListener(switchChangeListener);
        }
        if (printBySmallUnitSwitch != null) {
            printBySmallUnitSwitch.setOnCheckedChangeListener(switchChangeListener);
        }
        if (printSerialSwitch != null) {
            printSerialSwitch.setOnCheckedChangeListener(switchChangeListener);
        }
        if (yellowSwitch != null) {
            yellowSwitch.setOnCheckedChangeListener(switchChangeListener);
        }
        if (stockPrintPriceSwitch != null) {
            stockPrintPriceSwitch.setOnCheckedChangeListener(switchChangeListener);
        }
        if (historySaleTopSwitch != null) {
            historySaleTopSwitch.setOnCheckedChangeListener(switchChangeListener);
        }
        if (syncSystemImagesSwitch != null) {
            syncSystemImagesSwitch.setOnCheckedChangeListener(switchChangeListener);
        }
        if (bigPriceSalesSwitch != null) {
            bigPriceSalesSwitch.setOnCheckedChangeListener(switchChangeListener);
        }
        // The seek bar listener only updates the progress label; the start-tracking and
        // stop-tracking callbacks do nothing.
        if (progressSeekBar != null) {
            progressSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int i, boolean z) {
                    // Progress is zero-based while the label is one-based: progress 0 shows "1",
                    // and progress 4 shows "5".
                    progressText.setText(String.valueOf(i + 1));
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                }
            });
        }
        // Shows a loading dialog and posts message 0 to printHandler 500 ms later, so handling
        // starts after binding has finished.
        UiHelper.showLoading(activity, "初始配", "正在加载配置...请稍等。");
        printHandler.sendEmptyMessageDelayed(0, 500L);
    }

    //==============同步下载图片==============//
    /**
     * 下载顶部公章图片
     *
     * @param fragment fragment
     */
    public static void downloadTopStamp(SystemSettingsFragment fragment) {
        // Shows a progress dialog, downloads the top stamp to ptStampImagePath and reports each
        // failure by its kind. Once the try block is reached, the finally block always closes the
        // progress and refreshes the preview.
        UiHelper.showLoading(fragment.getActivity(),
                "票头公章下载",
                "正在下载票头公章文件,请稍等......");

        // The address must contain a '.'. Without one, indexOf returns -1 and the substring below
        // throws before the try block is reached.
        String serverAddress = AppConfig.getServerAddress();

        String ftpBase = "https://" + serverAddress + "/PDA/";
        // 子目录为服务器地址第一个点之前的部分
        String subFolder = serverAddress.substring(0, serverAddress.indexOf('.')) + "/";
        // For a server address of shop.host, the subfolder is "shop/", and the file is
        // PTGongZhang.jpg under /PDA/shop/ on that host.
        String url = ftpBase + subFolder + "PTGongZhang.jpg";

        try {
            FileUtils.downloadFile(url, AppConfig.ptStampImagePath);
        } catch (FileNotFoundException e) {
            // When downloadFile throws FileNotFoundException, the image counts as not set up on
            // the server. Any older local copy is deleted before the user is told to set the stamp
            // in the back office.
            FileUtils.deleteFile(AppConfig.ptStampImagePath);
            UiHelper.showMessage(fragment.activity,
                    "未设置小票打印票头图章，请到后台【公司档案】-【小票打印设置】设置公章图片后重新下载！");
        } catch (UnknownHostException | ConnectException | ExecutionException exception) {
            // UnknownHostException, ConnectException and ExecutionException all get the same
            // poor-network message.
            UiHelper.showMessage(fragment.activity,
                    "网络状态差，请检查您的网络或稍后再试。");
        } catch (Exception exception) {
            // Any other exception shows its own message text after a generic failure prefix.
            UiHelper.showMessage(fragment.activity, "下载失败！错误信息：" + exception.getMessage());
        } finally {
            // Runs on success and after every caught failure, so the dialog closes and the preview
            // shows whether a file now exists.
            UiHelper.dismissProgress();
            fragment.loadHomePhoto();
        }
    }

    /**
     * 下载票尾公章图片
     *
     * @param fragment fragment
     */
    public static void downloadTailStamp(SystemSettingsFragment fragment) {
        // Same flow as downloadTopStamp, but GongZhang.jpg is saved to stampImagePath and
        // refreshed through loadStorePhoto. The server address must contain a '.' here too.
        UiHelper.showLoading(fragment.getActivity(),
                "票尾公章下载",
                "正在下载票尾公章文件,请稍等......");

        String serverAddress = AppConfig.getServerAddress();
        String ftpBase = "https://" + serverAddress + "/PDA/";
        String subFolder = serverAddress.substring(0, serverAddress.indexOf('.')) + "/";
        String url = ftpBase + subFolder + "GongZhang.jpg";

        try {
            FileUtils.downloadFile(url, AppConfig.stampImagePath);
        } catch (FileNotFoundException e) {
            // Removing the local tail stamp here means the refresh in the finally block shows no
            // stamp.
            FileUtils.deleteFile(AppConfig.stampImagePath);
            UiHelper.showMessage(fragment.activity,
                    "未设置小票打印票尾图章，请到后台【公司档案】-【小票打印设置】设置公章图片后重新下载！");
        } catch (UnknownHostException | ConnectException | ExecutionException exception) {
            UiHelper.showMessage(fragment.activity,
                    "网络状态差，请检查您的网络或稍后再试。");
        } catch (Exception exception) {
            UiHelper.showMessage(fragment.activity, "下载失败！错误信息：" + exception.getMessage());
        } finally {
            // Closes the progress dialog and posts the tail preview refresh to the UI thread,
            // whatever the download outcome.
            UiHelper.dismissProgress();
            fragment.loadStorePhoto();
        }
    }
}
