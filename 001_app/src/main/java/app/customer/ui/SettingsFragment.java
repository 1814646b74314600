/*
 * Runs the settings screen, extending AboutFragment2 with AndroidAnnotations view binding.
 * onCreate registers this fragment on its own notifier, onCreateView keeps or inflates the root
 * view, and onViewCreated fires onViewChanged. That method binds the inherited view fields and
 * attaches click handlers, most of which push another fragment onto the MainActivity stack.
 * loadCounts and reset run their work through BackgroundExecutor and send any Throwable to the
 * default uncaught exception handler. onDestroyView clears the bound fields.
 */
package app.customer.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.ixrilor.fenxiao.R;

import app.config.AppConfig;
import app.dialog.BaseFragment;
import app.main.MainActivity;
import app.sales.query.ArchiveDownloader;
import app.ui.dialog.ShareDialog;
import app.util2.AppUtils;
import app.util2.UiHelper;

import f.i.c.k.an.helpvideo.HelpVideoFragment;
import app.user.password.ChangePasswordBase;
import app.user.password.ChangePasswordFragment;

import java.util.HashMap;

import org.androidannotations.api.BackgroundExecutor;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class SettingsFragment extends AboutFragment2 implements HasViews, OnViewChangedListener {
    public View rootView;
    /**
     * This fragment's own notifier: onCreate makes it current during registration, and
     * onViewCreated fires it.
     */
    public final OnViewChangedNotifier ankoContext = new OnViewChangedNotifier();

    @Override
    public <T extends View> T internalFindViewById(int id) {
        // Returns null outside the view's lifetime, that is before onCreateView or after
        // onDestroyView.
        return rootView == null ? null : (T)rootView.findViewById(id);
    }

    @Override
    public void onCreate(Bundle bundle) {
        // The listener must be registered while ankoContext is current. The prior notifier is
        // restored after super.onCreate, so later registrations go back to it.
        OnViewChangedNotifier prior = OnViewChangedNotifier.replaceNotifier(ankoContext);
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        super.onCreate(bundle);
        OnViewChangedNotifier.replaceNotifier(prior);
    }

    public SettingsFragment() {
        new HashMap<>();
    }

    @Override
    public void onViewChanged(HasViews viewFinder) {
        // No casts are written because the generic T is inferred from each field's type. A view
        // whose class doesn't match its field throws ClassCastException at the assignment.
        titleText = viewFinder.internalFindViewById(R.id.btnDownloadData);
        lastUpdateText = viewFinder.internalFindViewById(R.id.tvUpdteTime);
        dataCountText = viewFinder.internalFindViewById(R.id.btnDownloadFile);
        loadingBar = viewFinder.internalFindViewById(R.id.downloadProgress);
        firstBadge = viewFinder.internalFindViewById(R.id.tvDownloadNum);
        actionButton = viewFinder.internalFindViewById(R.id.btnUpload);
        secondLoading = viewFinder.internalFindViewById(R.id.uploadProgress);
        secondBadge = viewFinder.internalFindViewById(R.id.tvUploadNum);
        primaryText = viewFinder.internalFindViewById(R.id.btnDownloadMap);
        secondaryText = viewFinder.internalFindViewById(R.id.btnPtinter);
        tertiaryText = viewFinder.internalFindViewById(R.id.btnInit);
        versionText = viewFinder.internalFindViewById(R.id.btnSystemUpload);
        updateStatusText = viewFinder.internalFindViewById(R.id.tvCurVersion);
        extraText = viewFinder.internalFindViewById(R.id.btnShare);
        footerText = viewFinder.internalFindViewById(R.id.btnInfo);
        headerText = viewFinder.internalFindViewById(R.id.btnSystem);
        placeholderImage = viewFinder.internalFindViewById(R.id.btnUserCenter);
        placeholderLabel = viewFinder.internalFindViewById(R.id.textView_title_userCenter);
        contentImage = viewFinder.internalFindViewById(R.id.imageView_setting_back);
        contentText = viewFinder.internalFindViewById(R.id.textView_title_back);
        // These views only need click listeners, so they are kept as locals and have nothing to
        // clear in onDestroyView.
        View sysSet = viewFinder.internalFindViewById(R.id.btnSysSet);
        View problemSuggestion = viewFinder.internalFindViewById(R.id.btnProblemSuggestion);
        View runPermission = viewFinder.internalFindViewById(R.id.tvSetRunpermission);
        View help = viewFinder.internalFindViewById(R.id.tvHelp);
        View changePassword = viewFinder.internalFindViewById(R.id.tvChangePassword);
        // Set click listeners
        if (placeholderImage != null) {
            // The user-center image and its label both lead to showUserCenter.
            placeholderImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showUserCenter();
                }
            });
        }
        if (placeholderLabel != null) {
            placeholderLabel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showUserCenter();
                }
            });
        }
        // The back text and the back image both call the inherited reloadData.
        if (contentText != null) {
            contentText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    reloadData();
                }
            });
        }
        if (contentImage != null) {
            contentImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    reloadData();
                }
            });
        }
        if (titleText != null) {
            titleText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A registered updateListener takes over this button. Without one, the
                    // fallback is reset(), which syncs data on a background thread.
                    if (updateListener != null) {
                        updateListener.onUpdate();
                    } else {
                        reset();
                    }
                }
            });
        }
        if (dataCountText != null) {
            dataCountText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The loading dialog ("文件下载", file download) is dismissed in the same click
                    // handler, right after pushFragment returns.
                    UiHelper.showLoading(activity, "文件下载", "页面加载中,请稍候...");
                    activity.pushFragment(TaskStatsFragment.newInstance(), false);
                    UiHelper.dismissProgress();
                }
            });
        }
        if (actionButton != null) {
            actionButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Shows the same loading-then-dismiss sequence, titled "数据上传" (data upload),
                    // around opening the list fragment.
                    UiHelper.showLoading(activity, "数据上传", "页面加载中,请稍候...");
                    activity.pushFragment(ListFragment.newInstance(), false);
                    UiHelper.dismissProgress();
                }
            });
        }
        if (primaryText != null) {
            primaryText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // OfflineMapFragment.newInstance returns a value typed as MapOfflineFragment,
                    // and that is what gets pushed.
                    MapOfflineFragment mapFragment = OfflineMapFragment.newInstance();
                    activity.pushFragment(mapFragment, false);
                }
            });
        }
        if (sysSet != null) {
            sysSet.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    activity.pushFragment(PrintSettingsFragment.newInstance(), false);
                }
            });
        }
        if (secondaryText != null) {
            secondaryText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    activity.pushFragment(PrinterFragment.newInstance(), false);
                }
            });
        }
        if (tertiaryText != null) {
            tertiaryText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // needsInitialization gates the init screen. When true, SysInitFragment is
                    // pushed; when false, a message is shown: "您没有初始化程序的权限！" (you have no
                    // permission to initialize the program).
                    boolean allowed = ResetFragment.needsInitialization();
                    MainActivity mainActivity = activity;
                    if (allowed) {
                        mainActivity.pushFragment(new SysInitFragment(), false);
                    } else {
                        UiHelper.showMessage("您没有初始化程序的权限！", mainActivity);
                    }
                }
            });
        }
        if (versionText != null) {
            versionText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Starts an update check for this app's package, passing AppConfig.uuidAltTwo
                    // as the product id and false as the flag.
                    UiHelper.checkUpdate(getActivity(), false, AppUtils.packageName, AppConfig.uuidAltTwo);
                }
            });
        }
        if (extraText != null) {
            extraText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Builds the share text as the app label, followed by "下载地址：" (download
                    // address), a newline, a download URL and AppConfig.uuidAltTwo as its pid
                    // query value.
                    StringBuilder builder = new StringBuilder().append(AppUtils.getAppLabel(AppUtils.packageName))
                            .append("下载地址：\nhttp://download.example/SoftVersion/RequestLatestSoftware.ashx?pid=");
                    // shareText is assigned before the dialog opens. The dialog's shareListener
                    // then hands the chosen target to shareVia.
                    shareText = builder.append(AppConfig.uuidAltTwo).toString();
                    ShareDialog dialog = ShareDialog.newInstance();
                    dialog.shareListener = target -> shareVia(target);
                    // Shown through getFragmentManager under the tag "myShareDialog".
                    dialog.showDialog(getFragmentManager(), "myShareDialog");
                }
            });
        }
        if (footerText != null) {
            footerText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    activity.pushFragment(ImagePreviewFragment.newInstance(), false);
                }
            });
        }
        if (headerText != null) {
            headerText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    activity.pushFragment(NetworkStatusFragment.newInstance(), false);
                }
            });
        }
        if (problemSuggestion != null) {
            problemSuggestion.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    activity.pushFragment(SuggestionFragment.newInstance(), false);
                }
            });
        }
        if (runPermission != null) {
            runPermission.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    BaseFragment webFragment = WebViewFragment2.newInstance();
                    // Titled "运行权限" (run permissions); unlike the profile-card page in
                    // ResourceFragment, no url is set here.
                    webFragment.title = "运行权限";
                    activity.pushFragment(webFragment, false);
                }
            });
        }
        if (help != null) {
            help.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    HelpVideoFragment fragment = new HelpVideoFragment();
                    activity.pushFragment(fragment, false);
                }
            });
        }
        if (changePassword != null) {
            changePassword.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ChangePasswordBase fragment = ChangePasswordFragment.newInstance();
                    activity.pushFragment(fragment, false);
                }
            });
        }
       
    }

    @Override
    public void loadCounts() {
        // Moves the inherited count loading off the calling thread. The Task arguments are an
        // empty id, a delay of 0 and an empty serial.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {
            @Override
            public void execute() {
                try {
                    // The qualified super call reaches AboutFragment2's loadCounts from inside the
                    // anonymous task. A plain call here would run this override again.
                    SettingsFragment.super.loadCounts();
                } catch (Throwable e) {
                    // Failures on the background thread are passed to the default uncaught
                    // exception handler, the same path as an uncaught crash, so none is silently
                    // lost.
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }
        });
    }
    
    /**
     * Creates an ArchiveDownloader bound to the activity and runs syncData on a background thread.
     * It is reached from the download-data button when no updateListener is set.
     */
    public void reset() {
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {
            @Override
            public void execute() {
                try {
                    ArchiveDownloader downloader = new ArchiveDownloader(activity);
                    downloader.syncData();
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        // A view returned by the superclass is used as it is. Otherwise fragment_set_main is
        // inflated with attachToRoot false.
        rootView = (view != null) ? view
            : inflater.inflate(R.layout.fragment_set_main, container, false);
        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Release view references
        rootView = null;
        // Clearing these stops the fragment from holding the destroyed view tree; onViewChanged
        // binds them again on the next view creation.
        titleText = null;
        lastUpdateText = null;
        dataCountText = null;
        loadingBar = null;
        firstBadge = null;
        actionButton = null;
        secondLoading = null;
        secondBadge = null;
        primaryText = null;
        secondaryText = null;
        tertiaryText = null;
        versionText = null;
        updateStatusText = null;
        extraText = null;
        footerText = null;
        headerText = null;
        placeholderImage = null;
        placeholderLabel = null;
        contentImage = null;
        contentText = null;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
            super.onViewCreated(view, savedInstanceState);
            // Fired after super.onViewCreated and after rootView has been set, so onViewChanged
            // finds the new views through internalFindViewById.
            ankoContext.notifyViewChanged(this);
        }
}
