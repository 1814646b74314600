package app.util2;

import android.app.Activity;
import android.app.Dialog;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.PowerManager;
import android.os.Vibrator;
import android.text.InputFilter;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.NotificationCompat;

import com.google.android.material.snackbar.Snackbar;
import com.ixrilor.fenxiao.application.CurrentApplication;

import org.greenrobot.eventbus.EventBus;

import java.util.concurrent.CountDownLatch;
import java.util.regex.Pattern;

import app.config.AppConfig;
import app.config.PrintMode;
import app.config.SaleType2;
import app.data.Row;
import app.data.Table;
import app.dialog.BaseFragment;
import app.main.MainActivity;
import app.net.tcp.SocketClient;

/**
 * The app's static UI helper: toasts, modal messages and confirmations, the shared progress
 * dialog, snackbars, soft keyboard, click throttling, notifications and the text layout of
 * printed tickets (widths count a CJK character as two columns).
 */
public class UiHelper {

    /** Activity in front; dialogs without an explicit owner are shown on it. */
    public static Activity currentActivity;
    /**
     * Read once, when the class loads.
     */
    public static Context app = CurrentApplication.getInstance();
    /** Refused uploads of this session (rows: id, type, message, isRead), listed by UploadErrorFragment. */
    public static Table messages;
    /**
     * Notification ids and request codes count up from 1000, one per notification in this process.
     */
    public static int notificationId = 1000;

    public static ProgressDialog progressDialog;
    /**
     * Set only by showModal, so isAlertShowing does not see the dialogs opened through runOnUi
     * (preview, edit, input).
     */
    public static Dialog alertDialog;
    public static boolean soundEnabled = true;
    public static long lastClickTime = 0L;
    public static long lastKeyTime = 0L;
    public static long lastBackTime = 0L;

    public static final String SNACKBAR_ACTION = "event.ixrilor.show_snackbar.message";
    public static final String CHANNEL_ID = "fenxiao_message";
    /**
     * Widths are in measureWidth columns: 32 holds 16 CJK characters and 48 holds 24.
     */
    public static final int DEFAULT_LINE_WIDTH = 32;
    public static final int WIDE_LINE_WIDTH = 48;

    public static final Handler mainHandler = new Handler(Looper.getMainLooper());

    /** Told whether the user chose to print the previewed ticket or not. */
    public interface PrintCallback {
        void onConfirm();

        void onCancel();
    }

    // ------------------------------------------------------------------ threads and modality

    public static void runOnUi(Runnable r) {
        // On the main thread r runs before this returns. From any other thread it is posted and
        // the caller goes on without waiting.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            r.run();
        } else {
            mainHandler.post(r);
        }
    }

    /**
     * Shows the dialog built by {@code builder} and waits until {@code result[0]} is set by one
     * of its buttons or it is dismissed. On the main thread a nested message loop keeps the UI
     * running; on other threads the caller waits for the main thread.
     */
    public static Object showModal(final DialogFactory builder) {
        final Object[] result = new Object[1];
        if (Looper.myLooper() == Looper.getMainLooper()) {
            final boolean[] closed = new boolean[1];
            // The builder's button listeners write result[0] before the dialog dismisses, so the
            // value is in place when this method reads it after the wait.
            Dialog dialog = builder.create(result);
            dialog.setOnDismissListener(d -> closed[0] = true);
            alertDialog = dialog;
            dialog.show();
            // the nested loop takes the main queue's messages itself until the dialog is closed (no exception
            // has to leave Looper.loop(), which a host's main loop such as Robolectric's treats as a crash)
            try {
                // The nested loop pulls messages straight from the main queue through the hidden
                // MessageQueue.next, which blocks until one is due, and dispatches each one
                // itself. The dismiss listener runs from one of these messages, so closed[0] is
                // set inside this loop and the loop ends right after.
                java.lang.reflect.Method next = android.os.MessageQueue.class.getDeclaredMethod("next");
                next.setAccessible(true);
                while (!closed[0]) {
                    Message msg = (Message) next.invoke(Looper.myQueue());
                    msg.getTarget().dispatchMessage(msg);
                }
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("modal dialog without a nested message loop", e);
            }
            alertDialog = null;
        } else {
            // The dialog must be built and shown on the main thread. This thread waits on the
            // latch until dismiss with no timeout, so a dialog that is never closed keeps the
            // caller waiting.
            final CountDownLatch latch = new CountDownLatch(1);
            mainHandler.post(() -> {
                Dialog dialog = builder.create(result);
                dialog.setOnDismissListener(d -> {
                    alertDialog = null;
                    latch.countDown();
                });
                alertDialog = dialog;
                dialog.show();
            });
            try {
                latch.await();
            } catch (InterruptedException e) {
                // An interrupt ends the wait early. The result is whatever the dialog had set so
                // far, usually null, and the flag is restored for the caller.
                Thread.currentThread().interrupt();
            }
        }
        // Null when the dialog closed through a button or path that sets nothing. On the
        // other-thread path, the latch's countDown and await make the value written on the main
        // thread visible here.
        return result[0];
    }

    public interface DialogFactory {
        Dialog create(Object[] result);
    }

    /**
     * An explicit context comes first, then the activity in front, then the application context.
     */
    public static Context ownerOf(Context context) {
        if (context != null) {
            return context;
        }
        return currentActivity != null ? currentActivity : app;
    }

    // ------------------------------------------------------------------ toasts

    public static void showToast(final String message) {
        runOnUi(() -> android.widget.Toast.makeText(app, message, android.widget.Toast.LENGTH_SHORT).show());
    }

    public static void showToast(Context context, String format, Object... args) {
        // With no args the format is shown as it is, so a '%' in a plain message is not read as a
        // format.
        final String text = args == null || args.length == 0 ? format : String.format(format, args);
        final Context owner = ownerOf(context);
        runOnUi(() -> android.widget.Toast.makeText(owner, text, android.widget.Toast.LENGTH_SHORT).show());
    }

    public static void showToast(Context context, int resId) {
        showToast(ownerOf(context).getString(resId));
    }

    public static void showToastById(int resId) {
        showToast(app.getString(resId));
    }

    // ------------------------------------------------------------------ modal messages

    /** Shows a message with an OK button and returns when it is closed. */
    public static void showMessage(Context context, String format, Object... args) {
        // Same rule as showToast. A null format stays null even with args instead of reaching
        // String.format.
        final String text = args == null || args.length == 0 || format == null ? format : String.format(format, args);
        final Context owner = ownerOf(context);
        // Not cancelable, so the back key cannot close it, and the OK button sets no result: the
        // caller only waits for the close.
        showModal(result -> new AlertDialog.Builder(owner)
                .setTitle("提示")
                .setMessage(text)
                .setCancelable(false)
                .setPositiveButton("确定", null)
                .create());
    }

    public static void showMessageRes(Context context, int resId, Object... args) {
        showMessage(context, ownerOf(context).getString(resId), args);
    }

    public static void showMessageRes(int resId) {
        showMessageRes(currentActivity, resId);
    }

    public static void showMessageAndFocus(Context context, String message, EditText target) {
        showMessage(context, message);
        focusEditText(target, true);
    }

    public static void showNoPermission(String message, Context context) {
        showMessage(context, message);
    }

    public static boolean isAlertShowing() {
        return alertDialog != null && alertDialog.isShowing();
    }

    public static boolean showConfirmDialog(Context context, String title, CharSequence message) {
        return showConfirm(context, title, message, "确定", "取消");
    }

    /** Asks a yes/no question and returns true when the positive button was pressed. */
    public static boolean showConfirm(Context context, final String title, final CharSequence message,
                                      final String positive, final String negative) {
        final Context owner = ownerOf(context);
        // Not cancelable, so only a button closes it. Anything but the positive button gives
        // false.
        Object answer = showModal(result -> new AlertDialog.Builder(owner)
                .setTitle(title)
                .setMessage(message)
                .setCancelable(false)
                .setPositiveButton(positive, (d, w) -> result[0] = Boolean.TRUE)
                .setNegativeButton(negative, (d, w) -> result[0] = Boolean.FALSE)
                .create());
        return Boolean.TRUE.equals(answer);
    }

    /** Lets the user pick one row of the adapter; null when the list is dismissed. */
    public static Row showListChoice(Context context, final String title, final ListAdapter adapter) {
        final Context owner = ownerOf(context);
        Object picked = showModal(result -> {
            AlertDialog dialog = new AlertDialog.Builder(owner)
                    .setTitle(title)
                    .setAdapter(adapter, (d, which) -> result[0] = adapter.getItem(which))
                    .create();
            // Tapping outside closes the list with no choice, and the method returns null. So does
            // an item that isn't a Row.
            dialog.setCanceledOnTouchOutside(true);
            return dialog;
        });
        return picked instanceof Row ? (Row) picked : null;
    }

    /** Lets the user edit the text of the field in a larger input box. */
    public static void showEditDialog(final EditText target, Context context) {
        final Context owner = ownerOf(context);
        runOnUi(() -> {
            final EditText input = new EditText(owner);
            input.setText(target.getText());
            input.setSelection(input.getText().length());
            // The larger box takes the field's filters, so it keeps the same length and character
            // limits.
            input.setFilters(target.getFilters());
            input.setMinLines(3);
            new AlertDialog.Builder(owner)
                    .setTitle(target.getHint() != null ? target.getHint().toString() : "备注")
                    .setView(input)
                    .setPositiveButton("确定", (d, w) -> {
                        // Text goes back to the field only on the positive button; cancel leaves
                        // it unchanged.
                        target.setText(input.getText().toString());
                        hideKeyboard(input);
                    })
                    .setNegativeButton("取消", (d, w) -> hideKeyboard(input))
                    .show();
        });
    }

    /** Shows the ticket text; the print button hands over to the callback. */
    public static void showPreviewDialog(Context context, final String text, final PrintCallback callback) {
        final Context owner = ownerOf(context);
        // Returns before the user chooses. The callback is called later, on the main thread.
        runOnUi(() -> {
            TextView view = new TextView(owner);
            view.setText(text);
            view.setTypeface(android.graphics.Typeface.MONOSPACE);
            int pad = dpToPx(12.0F);
            view.setPadding(pad, pad, pad, pad);
            android.widget.ScrollView scroll = new android.widget.ScrollView(owner);
            scroll.addView(view);
            new AlertDialog.Builder(owner)
                    .setTitle("打印预览")
                    .setView(scroll)
                    .setCancelable(false)
                    .setPositiveButton("打印", (d, w) -> {
                        if (callback != null) {
                            callback.onConfirm();
                        }
                    })
                    .setNegativeButton("取消", (d, w) -> {
                        if (callback != null) {
                            callback.onCancel();
                        }
                    })
                    .show();
        });
    }

    /** An input box; the callback gets the text when the positive button is pressed. */
    public static void showInputDialog(Context context, final String title, final String positiveText,
                                       final String prefill, final boolean password, final String hint,
                                       final boolean allowEmpty, final boolean cancelable,
                                       final com.afollestad.materialdialogs.MaterialDialog.InputCallback callback) {
        final Context owner = ownerOf(context);
        runOnUi(() -> {
            com.afollestad.materialdialogs.MaterialDialog.Builder builder =
                    new com.afollestad.materialdialogs.MaterialDialog.Builder(owner)
                            .title(title)
                            .positiveText(positiveText)
                            .negativeText("取消")
                            .cancelable(cancelable)
                            .input(hint, prefill, allowEmpty, callback);
            if (password) {
                builder.inputType(android.text.InputType.TYPE_CLASS_TEXT | android.text.InputType.TYPE_TEXT_VARIATION_PASSWORD);
            }
            builder.build().show();
        });
    }

    public static void showDialog(final Dialog dialog) {
        runOnUi(dialog::show);
    }

    // ------------------------------------------------------------------ progress

    public static void showLoading(Context context, final String title, final String message) {
        final Context owner = ownerOf(context);
        runOnUi(() -> {
            // The open dialog is reused only for the same owner. For another owner it is closed
            // and replaced, so at most one progress dialog is kept.
            if (progressDialog != null && progressDialog.isShowing()
                    && progressDialog.getContext() == owner) {
                progressDialog.setTitle(title);
                progressDialog.setMessage(message);
                return;
            }
            dismissQuietly();
            progressDialog = new ProgressDialog(owner);
            progressDialog.setTitle(title);
            progressDialog.setMessage(message);
            progressDialog.setCancelable(false);
            progressDialog.show();
        });
    }

    /** Changes the text of the progress dialog that showLoading opened; with none showing it opens none. */
    public static void showProgress(final CharSequence message) {
        runOnUi(() -> {
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.setMessage(message);
            }
        });
    }

    /**
     * Opens the progress dialog on the current activity: {@code style} 0 spins, 1 shows a bar
     * up to {@code max}. A cancel listener in {@code listener} makes it cancelable.
     */
    public static void sendDialogMessage(final String title, final String message, final int style,
                                         final int max, final Object listener) {
        runOnUi(() -> {
            dismissQuietly();
            progressDialog = new ProgressDialog(ownerOf(currentActivity));
            progressDialog.setProgressStyle(style == 1 ? ProgressDialog.STYLE_HORIZONTAL : ProgressDialog.STYLE_SPINNER);
            // A max of 0 or less keeps the dialog's default maximum.
            if (max > 0) {
                progressDialog.setMax(max);
            }
            if (!TextUtils.isEmpty(title)) {
                progressDialog.setTitle(title);
            }
            progressDialog.setMessage(message);
            // Only a DialogInterface.OnCancelListener makes the dialog cancelable by the back key.
            // Null or any other object leaves it open until dismissed in code.
            if (listener instanceof DialogInterface.OnCancelListener) {
                progressDialog.setCancelable(true);
                progressDialog.setOnCancelListener((DialogInterface.OnCancelListener) listener);
            } else {
                progressDialog.setCancelable(false);
            }
            progressDialog.show();
        });
    }

    public static void dismissProgress() {
        runOnUi(UiHelper::dismissQuietly);
    }

    /**
     * Not posted to the UI thread itself: call it there, as dismissProgress does.
     */
    public static void dismissQuietly() {
        if (progressDialog != null) {
            try {
                if (progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
            } catch (RuntimeException ignored) {
                // the owning activity is already gone
            }
            // The field is cleared even when dismiss threw, so the next showLoading builds a fresh
            // dialog.
            progressDialog = null;
        }
    }

    // ------------------------------------------------------------------ snackbars

    public static void showSnackbar(final View view, final CharSequence message, final int duration) {
        // With no view to anchor to, the message goes to a toast.
        if (view == null) {
            showToast(String.valueOf(message));
            return;
        }
        runOnUi(() -> Snackbar.make(view, message, duration == 0 ? Snackbar.LENGTH_LONG : duration).show());
    }

    public static void showSnackbar(final View view, final CharSequence message, final int duration,
                                    final View.OnClickListener action, final CharSequence actionText) {
        runOnUi(() -> Snackbar.make(view, message, duration == 0 ? Snackbar.LENGTH_LONG : duration)
                .setAction(actionText, action).show());
    }

    /** Asks the main activity (EventBus subscriber) to show the message in its snackbar. */
    public static void broadcastSnackbar(String message) {
        // The Intent only carries the message on EventBus; it is not sent as a system broadcast.
        // Subscribers match SNACKBAR_ACTION and read the "message" extra.
        Intent intent = new Intent(SNACKBAR_ACTION);
        intent.putExtra("message", message);
        EventBus.getDefault().post(intent);
    }

    public static void showSnackbarRes(int resId) {
        broadcastSnackbar(app.getString(resId));
    }

    // ------------------------------------------------------------------ keyboard and focus

    public static InputMethodManager inputManager() {
        return (InputMethodManager) app.getSystemService(Context.INPUT_METHOD_SERVICE);
    }

    /** Moves the focus to the field with its text selected; the keyboard opens when asked. */
    public static void focusEditText(final EditText edit, final boolean showKeyboard) {
        if (edit == null) {
            return;
        }
        runOnUi(() -> {
            edit.requestFocus();
            // The text is selected so typing replaces the old value.
            edit.selectAll();
            if (showKeyboard) {
                inputManager().showSoftInput(edit, InputMethodManager.SHOW_IMPLICIT);
            } else {
                inputManager().hideSoftInputFromWindow(edit.getWindowToken(), 0);
            }
        });
    }

    public static void selectAllOnFocus(EditText edit) {
        edit.setSelectAllOnFocus(true);
    }

    public static void hideKeyboard(View view) {
        if (view != null) {
            inputManager().hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    public static void hideKeyboard(Activity activity) {
        if (activity != null && activity.getCurrentFocus() != null) {
            hideKeyboard(activity.getCurrentFocus());
        }
    }

    public static void hideSoftInput() {
        hideKeyboard(currentActivity);
    }

    public static InputFilter[] createLengthFilters() {
        return new InputFilter[]{new InputFilter.LengthFilter(100)};
    }

    // ------------------------------------------------------------------ clicks and keys

    /** True when called again within 800 ms: the second tap is to be ignored. */
    public static boolean isFastClick() {
        return isFastClick(800);
    }

    public static synchronized boolean isFastClick(long interval) {
        long now = System.currentTimeMillis();
        boolean fast = now - lastClickTime < interval;
        // The time is kept only for accepted taps, so rapid tapping still lets one through per
        // interval. With 800 ms, taps at 0, 500 and 900 ms give accepted, ignored, accepted. The
        // time is shared by every caller, so a tap on one button also blocks a quick tap on
        // another.
        if (!fast) {
            lastClickTime = now;
        }
        return fast;
    }

    public static synchronized boolean isConcurrentKeyDown() {
        long now = System.currentTimeMillis();
        boolean fast = now - lastKeyTime < 300;
        // Unlike isFastClick, the time is updated on every call. Keys 200 ms apart are all
        // reported fast after the first, until a pause of 300 ms or more.
        lastKeyTime = now;
        return fast;
    }

    /** The first back press asks for a second one; a second press within 2 s ends the app. */
    public static void exitOnDoubleBack() {
        long now = System.currentTimeMillis();
        // lastBackTime starts at 0, so the first press only shows the hint.
        if (now - lastBackTime > 2000) {
            lastBackTime = now;
            showToast("再按一次退出程序");
        } else {
            exitApp();
        }
    }

    public static void exitApp() {
        dismissQuietly();
        if (currentActivity != null) {
            currentActivity.finish();
        }
        // finish only schedules the activity's shutdown. The process is killed right after, so its
        // later lifecycle callbacks may not run.
        android.os.Process.killProcess(android.os.Process.myPid());
    }

    // ------------------------------------------------------------------ sound, vibration, system

    public static void setSoundEnabled(boolean enabled) {
        soundEnabled = enabled;
    }

    public static void playSound(int rawRes) {
        if (!soundEnabled) {
            return;
        }
        // create returns null when the sound can't be prepared. Each call gets its own player,
        // released when it finishes.
        MediaPlayer player = MediaPlayer.create(app, rawRes);
        if (player != null) {
            player.setOnCompletionListener(MediaPlayer::release);
            player.start();
        }
    }

    public static void vibrate() {
        Vibrator vibrator = (Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE);
        if (vibrator != null) {
            vibrator.vibrate(200L);
        }
    }

    public static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    public static NotificationManager getNotificationManager(Context context) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // From Android 8 a notification needs an existing channel. It is created on the first call
        // and found on later ones.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && manager.getNotificationChannel(CHANNEL_ID) == null) {
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, "消息", NotificationManager.IMPORTANCE_DEFAULT));
        }
        return manager;
    }

    /**
     * Puts a refused upload in messages and in the status bar; tapping it opens the app's list of them
     * (MainActivity.onNewIntent, command 1).
     */
    public static void sendNotification(String title, String message) {
        // The id is taken on the calling thread before anything is posted, so the stored row, the
        // intent extras, the request code and the notification all carry the same number.
        final int id = notificationId++;
        // messages is only created and changed on the main thread.
        runOnUi(() -> {
            if (messages == null) {
                messages = new Table();
                messages.addFields(java.util.Arrays.asList("id", "type", "message", "isRead"));
            }
            Row row = messages.newRow();
            row.setInt("id", id);
            row.setString("type", title);
            row.setString("message", message);
            row.setBoolean("isRead", false);
            messages.addRow(row);
        });
        // With SINGLE_TOP, when that activity is already on top the intent goes to its onNewIntent
        // instead of starting another instance.
        Intent launch = new Intent(app, com.ixrilor.fenxiao.activity.FrmMaster_.class).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
                .putExtra("command", 1).putExtra("id", id).putExtra("msg", message);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(app, CHANNEL_ID)
                .setSmallIcon(app.getApplicationInfo().icon)
                .setContentTitle(title)
                .setContentText(message)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(message))
                .setAutoCancel(true)
                .setContentIntent(PendingIntent.getActivity(app, id, launch,
                        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
        getNotificationManager(app).notify(id, builder.build());
    }

    public static String getNetworkState() {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        if (info == null) {
            return "无网络";
        }
        return info.getTypeName() + (info.isConnected() ? " 已连接" : " 未连接");
    }

    public static boolean isBatteryUnrestricted(Context context) {
        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        // Without a PowerManager the app counts as unrestricted.
        return pm == null || pm.isIgnoringBatteryOptimizations(context.getPackageName());
    }

    /** Opens a page in the main activity. */
    public static void notifyActivity(BaseFragment fragment, boolean isBack) {
        // When the front activity isn't MainActivity, the fragment is not shown.
        if (currentActivity instanceof MainActivity) {
            ((MainActivity) currentActivity).pushFragment(fragment, isBack);
        }
    }

    /** The TCP client of the configured server (the fallback when HTTP fails). */
    public static SocketClient getServerConfig() {
        // A new client is made on each call, and the caller disconnects it, as queryUpdate does.
        return new SocketClient(AppConfig.getServerIp(), AppConfig.fetchServerPort());
    }

    // ------------------------------------------------------------------ views

    public static int dpToPx(float dp) {
        // Uses the system display metrics, not those of a context. The 0.5 rounds to nearest: 12
        // dp at density 2.625 is 31.5, giving 32.
        return (int) (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp,
                Resources.getSystem().getDisplayMetrics()) + 0.5F);
    }

    public static int getScreenWidth(Context context) {
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        return dm.widthPixels;
    }

    public static int getScreenHeight(Context context) {
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        return dm.heightPixels;
    }

    /** Row numbers: the more digits, the smaller the text so that they fit the column. */
    public static void setTextSizeByLength(TextView view, int number) {
        int digits = String.valueOf(number).length();
        // 1–2 digits get 14 sp, 3 digits 12 sp, and 4 or more 10 sp. A minus sign counts as a
        // digit, so -5 is sized as two.
        view.setTextSize(TypedValue.COMPLEX_UNIT_SP, digits <= 2 ? 14 : digits == 3 ? 12 : 10);
    }

    public static void setWrappedText(TextView view, String text) {
        view.setSingleLine(false);
        view.setText(text);
    }

    public static Spannable createColorSpan(String text, int start, int end, int color) {
        Spannable span = new SpannableString(text);
        setColorSpan(span, start, end, color);
        return span;
    }

    public static void setColorSpan(Spannable span, int start, int end, int color) {
        span.setSpan(new ForegroundColorSpan(color), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
    }

    public static void setTextColorRecursive(View view, int colorRes) {
        // TextView subclasses such as Button and EditText are recoloured too.
        if (view instanceof TextView) {
            ((TextView) view).setTextColor(view.getResources().getColor(colorRes));
        } else if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                setTextColorRecursive(group.getChildAt(i), colorRes);
            }
        }
    }

    // ------------------------------------------------------------------ text

    public static final Pattern URL_PATTERN = Pattern.compile("^(https?|ftp)://\\S+$", Pattern.CASE_INSENSITIVE);

    public static boolean isUrl(String text) {
        // The whole trimmed text must be the URL, with no spaces inside.
        return text != null && URL_PATTERN.matcher(text.trim()).matches();
    }

    /** Drops the characters that may not stand in a file name or a data field. */
    public static String sanitizeFileName(String text) {
        if (text == null) {
            return "";
        }
        // Removes backslash, slash, colon, asterisk, question mark, both quotes, angle brackets,
        // pipe, CR, LF and tab: "a/b:c" gives "abc".
        return text.replaceAll("[\\\\/:*?\"'<>|\\r\\n\\t]", "");
    }

    /** A bar code field can hold several codes separated by commas: the first one prints. */
    public static String formatBarcode(String codes) {
        if (codes == null) {
            return "";
        }
        int comma = codes.indexOf(',');
        // "123,456" gives "123"; a leading comma gives "".
        return comma >= 0 ? codes.substring(0, comma) : codes;
    }

    public static void copyRowValues(Row source, Row target) {
        for (String name : source.table.getFieldNames()) {
            // Only fields both tables have are copied; other target fields keep their values.
            if (target.table.hasField(name)) {
                target.setValue(name, source.getValue(name));
            }
        }
    }

    // ------------------------------------------------------------------ ticket layout

    /** Printed width: characters outside ASCII take two columns. */
    public static int measureWidth(String text) {
        if (text == null) {
            return 0;
        }
        int width = 0;
        for (int i = 0; i < text.length(); i++) {
            // Every char above 0x7F counts as two columns, accented Latin letters included. Each
            // half of a surrogate pair counts, so an emoji counts four. "单价12" is 2+2+1+1 = 6.
            width += text.charAt(i) > 0x7F ? 2 : 1;
        }
        return width;
    }

    public static int measure(String text, PrintMode mode) {
        return measureWidth(text);
    }

    /** Columns of a ticket line for the printer type. */
    public static int lineWidthFor(PrintMode mode) {
        // These three printer types take 48 columns; all others, null included, take 32.
        if (mode == PrintMode.BanMa || mode == PrintMode.BM9000 || mode == PrintMode.CustomPrinter) {
            return WIDE_LINE_WIDTH;
        }
        return DEFAULT_LINE_WIDTH;
    }

    public static int getLineWidth() {
        return lineWidthFor(AppConfig.getPrinterType());
    }

    public static String repeat(String fill, int count) {
        StringBuilder sb = new StringBuilder();
        if (fill == null || fill.isEmpty()) {
            fill = " ";
        }
        // Whole copies of fill are added while they still fit, so the result is never wider than
        // count. Fill "ab" with count 5 gives "abab" (4 columns), and a count of 0 or less gives
        // "". An empty fill becomes a space, since a zero-width fill would never stop the loop.
        while (measureWidth(sb.toString()) + measureWidth(fill) <= count) {
            sb.append(fill);
        }
        return sb.toString();
    }

    /** The text followed by spaces up to {@code width} columns. */
    public static String padRight(String text, int width) {
        if (text == null) {
            text = "";
        }
        // Text wider than width is returned whole, not cut. "苹果" (4 columns) padded to 6 gives
        // "苹果" and two spaces.
        return text + repeat(" ", width - measureWidth(text));
    }

    public static String alignLeft(String text, int width, PrintMode mode) {
        return padRight(text, width);
    }

    /** Spaces and then the text, so that it ends at column {@code width}. */
    public static String alignRight(String text, int width) {
        if (text == null) {
            text = "";
        }
        // As with padRight, text wider than width is not cut and pushes the line past width.
        return repeat(" ", width - measureWidth(text)) + text;
    }

    public static String alignRight(String text, int width, PrintMode mode) {
        return alignRight(text, width);
    }

    /** The text centred in {@code width} columns, the sides filled with {@code fill}. */
    public static String centerIn(String text, String fill, int width) {
        if (text == null) {
            text = "";
        }
        int free = width - measureWidth(text);
        // Text as wide as the line or wider comes back as is, neither cut nor filled.
        if (free <= 0) {
            return text;
        }
        // The left side gets half the free columns rounded down, and the right side gets the rest,
        // measured from what the left actually got. Text of 7 columns in 32 leaves 25 free: left
        // 12, right 13. With a two-column fill both sides fall to whole copies, so the line can
        // end a column short.
        String left = repeat(fill, free / 2);
        String right = repeat(fill, free - measureWidth(left));
        return left + text + right;
    }

    /** The text centred in {@code width} columns of spaces (an empty text gives the blank gap). */
    public static String centerText(String text, int width) {
        return centerIn(text, " ", width);
    }

    public static String centerTextDefault(String text) {
        // Trailing spaces are dropped so only the left padding is printed. An empty text gives ""
        // here rather than the blank gap centerText gives.
        return centerIn(text, " ", getLineWidth()).replaceAll("\\s+$", "");
    }

    public static String center(String text, PrintMode mode) {
        return centerIn(text, " ", lineWidthFor(mode)).replaceAll("\\s+$", "");
    }

    /** A full line: the text in the middle of a rule drawn with {@code fill}. */
    public static String centerTextWith(String text, String fill) {
        return centerIn(text, fill, getLineWidth());
    }

    public static String fillLine(String text, String fill, PrintMode mode) {
        return centerIn(text, fill, lineWidthFor(mode));
    }

    /** Breaks the text into lines of {@code width} columns, the following lines indented. */
    public static String wrapIndented(String text, String indent, int width) {
        StringBuilder out = new StringBuilder();
        StringBuilder line = new StringBuilder();
        int lineWidth = 0;
        // A char that would pass width starts a new line, so a two-column char never straddles the
        // edge and the line it leaves can be one short. The indent counts toward the new line.
        // "ABCDEFG" with width 4 and a two-space indent gives "ABCD", "  EF", "  G", joined by
        // CRLF.
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            int w = c > 0x7F ? 2 : 1;
            if (lineWidth + w > width) {
                out.append(line).append("\r\n");
                line.setLength(0);
                line.append(indent);
                lineWidth = measureWidth(indent);
            }
            line.append(c);
            lineWidth += w;
        }
        out.append(line);
        return out.toString();
    }

    // ------------------------------------------------------------------ printing

    /**
     * Prints the ticket text on the Bluetooth printer at {@code address}; blocks until the
     * copies are sent, so callers run it off the UI thread. Failures are thrown to the caller.
     */
    public static void showPrintJob(Activity activity, String content, String address, boolean hasPhoto,
                                    int copies, boolean hasSignature) {
        PrintController controller = new PrintController(activity, address, content);
        controller.hasPhoto = hasPhoto;
        controller.hasSignature = hasSignature;
        controller.copies = copies;
        controller.copiesPrinted = 0;
        // Submitting first drops the previous job and its pending copies before this controller
        // opens its connection. The fields above are set before open so they are in place when it
        // runs.
        PrintQueue.submit(controller);
        controller.open();
    }

    /** Shows a stored ticket (a XS_DJNR row) and prints it again when asked. */
    public static void showPrintPreview(final Context context, final Row document) {
        // dycs is the stored count of prints, so this print is number dycs + 1. It is written back
        // only after showPrintJob returns without throwing, so a failed print leaves the count as
        // it was.
        final int times = document.getInt("dycs") + 1;
        // A ticket without the {打印次数} placeholder prints without the time and count line.
        final String text = document.getString("djnr").replace("{打印次数}",
                "打印时间：" + DateUtils.getNowDateTime() + "  第" + times + "次打印\r\n");
        final Activity owner = context instanceof Activity ? (Activity) context : currentActivity;
        showPreviewDialog(owner, text, new PrintCallback() {
            @Override
            public void onConfirm() {
                // The print button answers on the main thread and printing blocks, so printing
                // runs on its own thread. showLoading, showMessage and dismissProgress reach the
                // UI themselves.
                new Thread(() -> {
                    showLoading(owner, "打印", "正在打印,请稍候...");
                    try {
                        PrintQueue.reset();
                        showPrintJob(owner, text, AppConfig.getPrinterMac(), true, 1, document.getBoolean("qm"));
                        DbUtils.executeWithArgs("UPDATE XS_DJNR SET dycs = ? WHERE id = ?",
                                new String[]{String.valueOf(times), document.getString("id")});
                    } catch (Exception e) {
                        // The message is modal: this thread waits for OK before the finally closes
                        // the progress dialog.
                        showMessage(owner, "打印失败！请确认打印机已开机或蓝牙连接正常。");
                    } finally {
                        dismissProgress();
                    }
                }).start();
            }

            @Override
            public void onCancel() {
                // a reprint that is not wanted leaves the stored ticket and its print count as they are
            }
        });
    }

    /** Sale types other than a normal sale (gifts, rebates, ...) keep the price they were given. */
    public static boolean isSpecialSaleType(int saleType) {
        // Every type but ZCXS counts as special.
        return saleType != SaleType2.ZCXS.code;
    }

    // ------------------------------------------------------------------ updates

    /**
     * Asks the server for a newer version of the package: "url|prompt|force", an empty url when
     * the installed one is the latest.
     */
    public static String[] queryUpdate(String packageName, java.util.UUID key) throws Exception {
        int version = AppUtils.getVersionCodeFor(packageName);
        SocketClient client = getServerConfig();
        try {
            comm.packet.Packet reply = client.sendQuery(7001, version + "*android*1*" + key);
            // The -1 limit keeps empty fields. Without it, a reply of "||" would split into an
            // empty array and reply[0] would fail; with it, reply[0] is "".
            return reply.text.split("[|]", -1);
        } finally {
            // The socket is closed whether the query succeeds or throws.
            client.disconnect();
        }
    }

    public static boolean isLatestVersion(String packageName) {
        try {
            return queryUpdate(packageName, AppConfig.uuidAltTwo)[0].isEmpty();
        } catch (Exception e) {
            // Any failure counts as up to date, so no update is reported when the server can't be
            // reached.
            return true;
        }
    }

    /** Looks for a newer version and offers to download it; {@code silent} hides "no update". */
    public static void checkUpdate(final Activity activity, final boolean silent, final String packageName,
                                   final java.util.UUID key) {
        // Both the query and the confirmation run on this worker thread. showConfirmDialog makes
        // it wait for the answer while the UI keeps running.
        new Thread(() -> {
            try {
                String[] reply = queryUpdate(packageName, key);
                if (reply[0].isEmpty()) {
                    if (!silent) {
                        showToast("已是最新版本");
                    }
                    return;
                }
                // A reply without a second field asks with an empty message.
                if (showConfirmDialog(activity, "检测到新版本！", reply.length > 1 ? reply[1] : "")) {
                    FileUtils.downloadWithDefaultListener(activity, reply[0], packageName);
                }
            } catch (Exception e) {
                if (!silent) {
                    showToast("检测最新版本失败：" + e.getMessage());
                }
            }
        }).start();
    }

    // ---- the same functions under the names other callers use ----

    /** Same as {@link UiHelper#showConfirmDialog}. */
    public static boolean ask(Context context, String title, CharSequence message) {
        return showConfirmDialog(context, title, message);
    }

    /** Same as {@link UiHelper#showConfirmDialog}. */
    public static boolean askConfirm(Context context, String title, CharSequence message) {
        return showConfirmDialog(context, title, message);
    }

    /** Same as {@link UiHelper#padRight}. */
    public static String centerTextIn(String text, int width) {
        return padRight(text, width);
    }

    /** Same as {@link UiHelper#showListChoice}. */
    public static Row chooseRow(Context context, final String title, final ListAdapter adapter) {
        return showListChoice(context, title, adapter);
    }

    /** Same as {@link UiHelper#formatBarcode}. */
    public static String cleanBarcode(String codes) {
        return formatBarcode(codes);
    }

    /** Same as {@link UiHelper#showConfirmDialog}. */
    public static boolean confirm(Context context, String title, CharSequence message) {
        return showConfirmDialog(context, title, message);
    }

    /** Same as {@link UiHelper#showConfirm}. */
    public static boolean confirm(Context context, final String title, final CharSequence message, final String positive, final String negative) {
        return showConfirm(context, title, message, positive, negative);
    }

    /** Same as {@link UiHelper#dpToPx}. */
    public static int dp(float dp) {
        return dpToPx(dp);
    }

    /** Same as {@link UiHelper#dpToPx}. */
    public static int dp2px(float dp) {
        return dpToPx(dp);
    }

    /** Same as {@link UiHelper#sanitizeFileName}. */
    public static String filterText(String text) {
        return sanitizeFileName(text);
    }

    /** Same as {@link UiHelper#formatBarcode}. */
    public static String firstField(String codes) {
        return formatBarcode(codes);
    }

    /** Same as {@link ConvertUtils#formatDecimal}. */
    public static String formatAmount(java.math.BigDecimal dec) {
        return ConvertUtils.formatDecimal(dec);
    }

    /** Same as {@link ConvertUtils#formatDecimal}. */
    public static String formatDecimal(java.math.BigDecimal dec) {
        return ConvertUtils.formatDecimal(dec);
    }

    /** Same as {@link ConvertUtils#formatDecimal}. */
    public static String formatDecimalDefault(java.math.BigDecimal dec) {
        return ConvertUtils.formatDecimal(dec);
    }

    /** Same as {@link ConvertUtils#formatDecimalOr}. */
    public static String formatDecimalOr(java.math.BigDecimal dec, String defaultStr) {
        return ConvertUtils.formatDecimalOr(dec, defaultStr);
    }

    /** Same as {@link UiHelper#sanitizeFileName}. */
    public static String formatRemark(String text) {
        return sanitizeFileName(text);
    }

    /** Same as {@link UiHelper#centerTextDefault}. */
    public static String formatTitle(String text) {
        return centerTextDefault(text);
    }

    /** Same as {@link UiHelper#createLengthFilters}. */
    public static InputFilter[] getInputFilters() {
        return createLengthFilters();
    }

    /** Same as {@link UiHelper#measureWidth}. */
    public static int getTextWidth(String text) {
        return measureWidth(text);
    }

    /** Same as {@link UiHelper#hideKeyboard}. */
    public static void hideKeyboardView(View view) {
        hideKeyboard(view);
    }

    /** Same as {@link UiHelper#hideKeyboard}. */
    public static void hideKeyboardView(Activity activity) {
        hideKeyboard(activity);
    }

    /** Same as {@link UiHelper#isFastClick}. */
    public static boolean isDoubleClick(long interval) {
        return isFastClick(interval);
    }

    /** Same as {@link UiHelper#isFastClick}. */
    public static boolean isFastDoubleClick() {
        return isFastClick();
    }

    /** Same as {@link UiHelper#isFastClick}. */
    public static boolean isLongInterval() {
        return isFastClick();
    }

    /** Same as {@link DeviceUtils#isNetworkAvailable}. */
    public static boolean isNetworkAvailable() {
        return DeviceUtils.isNetworkAvailable();
    }

    /** Same as {@link UiHelper#isFastClick}. */
    public static boolean isShortInterval() {
        return isFastClick();
    }

    /** Same as {@link UiHelper#centerTextWith}. */
    public static String line(String text, String fill) {
        return centerTextWith(text, fill);
    }

    /** Same as {@link UiHelper#centerTextWith}. */
    public static String lineOf(String text, String fill) {
        return centerTextWith(text, fill);
    }

    /** Same as {@link UiHelper#padRight}. */
    public static String padText(String text, int width) {
        return padRight(text, width);
    }

    /** Same as {@link UiHelper#padRight}. */
    public static String padTextRight(String text, int width) {
        return padRight(text, width);
    }

    /** Same as {@link UiHelper#padRight}. */
    public static String padTo(String text, int width) {
        return padRight(text, width);
    }

    /** Same as {@link UiHelper#showPrintJob}. */
    public static void print(Activity activity, String content, String address, boolean hasPhoto, int copies, boolean hasSignature) {
        showPrintJob(activity, content, address, hasPhoto, copies, hasSignature);
    }

    /** Same as {@link UiHelper#showPrintJob}. */
    public static void printText(Activity activity, String content, String address, boolean hasPhoto, int copies, boolean hasSignature) {
        showPrintJob(activity, content, address, hasPhoto, copies, hasSignature);
    }

    /** Same as {@link UiHelper#showToast}. */
    public static void promptText(final String message) {
        showToast(message);
    }

    /** Same as {@link UiHelper#focusEditText}. */
    public static void requestFocus(final EditText edit, final boolean showKeyboard) {
        focusEditText(edit, showKeyboard);
    }

    /** Same as {@link UiHelper#focusEditText}. */
    public static void setEditFocus(final EditText edit, final boolean showKeyboard) {
        focusEditText(edit, showKeyboard);
    }

    /** Same as {@link UiHelper#focusEditText}. */
    public static void setKeyboardShown(final EditText edit, final boolean showKeyboard) {
        focusEditText(edit, showKeyboard);
    }

    /** Same as {@link UiHelper#showMessage}. */
    public static void showAlert(Context context, String format, Object... args) {
        showMessage(context, format, args);
    }

    /** Same as {@link UiHelper#showNoPermission}. */
    public static void showAlert(String message, Context context) {
        showNoPermission(message, context);
    }

    /** Same as {@link UiHelper#showToast}. */
    public static void showError(final String message) {
        showToast(message);
    }

    /** Same as {@link UiHelper#showMessage}. */
    public static void showError(Context context, String format, Object... args) {
        showMessage(context, format, args);
    }

    /** Same as {@link UiHelper#showToast}. */
    public static void showFormattedToast(Context context, String format, Object... args) {
        showToast(context, format, args);
    }

    /** Same as {@link UiHelper#showSnackbar}. */
    public static void showSnackbarAction(final View view, final CharSequence message, final int duration, final View.OnClickListener action, final CharSequence actionText) {
        showSnackbar(view, message, duration, action, actionText);
    }

    /** Same as {@link UiHelper#showSnackbar}. */
    public static void showSnackbarShort(final View view, final CharSequence message, final int duration) {
        showSnackbar(view, message, duration);
    }

    /** Same as {@link UiHelper#focusEditText}. */
    public static void showSoftInput(final EditText edit, final boolean showKeyboard) {
        focusEditText(edit, showKeyboard);
    }

    /** Same as {@link UiHelper#showEditDialog}. */
    public static void showTextInput(final EditText target, Context context) {
        showEditDialog(target, context);
    }

    /** Same as {@link UiHelper#showToast}. */
    public static void showTip(final String message) {
        showToast(message);
    }

    /** Same as {@link UiHelper#showMessage}. */
    public static void showTip(Context context, String format, Object... args) {
        showMessage(context, format, args);
    }

    /** Same as {@link UiHelper#showToast}. */
    public static void showToastRes(Context context, int resId) {
        showToast(context, resId);
    }

    /** Same as {@link UiHelper#showToastById}. */
    public static void showToastRes(int resId) {
        showToastById(resId);
    }

    /** Same as {@link UiHelper#showToast}. */
    public static void showWarning(final String message) {
        showToast(message);
    }

    /** Same as {@link UiHelper#showNoPermission}. */
    public static void showWarning(String message, Context context) {
        showNoPermission(message, context);
    }

    /** Same as {@link UiHelper#showPrintPreview}. */
    public static void startPrint(final Context context, final Row document) {
        showPrintPreview(context, document);
    }

    /** Same as {@link UiHelper#centerTextWith}. */
    public static String titleLine(String text, String fill) {
        return centerTextWith(text, fill);
    }

    /** Same as {@link UiHelper#showToast}. */
    public static void toast(final String message) {
        showToast(message);
    }

    /** Same as {@link UiHelper#showToast}. */
    public static void toast(Context context, String format, Object... args) {
        showToast(context, format, args);
    }

    /** Same as {@link UiHelper#showProgress}. */
    public static void updateProgress(final String message) {
        showProgress(message);
    }

    /** Same as {@link UiHelper#vibrate}. */
    public static void vibrate2() {
        vibrate();
    }

    /** Same as {@link UiHelper#showLoading}. */
    public static void showProgress(Context context, String title, String message) {
        showLoading(context, title, message);
    }

    /** Same as {@link UiHelper#sendDialogMessage}. */
    public static void showProgress(String title, String message, int style, int max, Object listener) {
        sendDialogMessage(title, message, style, max, listener);
    }

    /** Same as {@link UiHelper#centerTextDefault}. */
    public static String centerText(String text) {
        return centerTextDefault(text);
    }

    /** Same as {@link UiHelper#centerTextDefault}. */
    public static String center(String text) {
        return centerTextDefault(text);
    }

    /** Same as {@link UiHelper#padRight}. */
    public static String centerTextDefault(String text, int width) {
        return padRight(text, width);
    }

    /** Same as {@link UiHelper#showConfirmDialog}. */
    public static boolean showConfirm(Context context, String title, CharSequence message) {
        return showConfirmDialog(context, title, message);
    }

    /** Shows the list dialog on the UI thread. */
    public static void showDialog(final app.ui.dialog.ListDialog dialog) {
        runOnUi(dialog::show);
    }

    /** Same as {@link UiHelper#showMessageRes}. */
    public static void showMessage(Context context, int resId) {
        showMessageRes(context, resId);
    }

    /** Same as {@link UiHelper#showNoPermission}. */
    public static void showMessage(String message, Context context) {
        showNoPermission(message, context);
    }

    /** Same as {@link UiHelper#showEditDialog}. */
    public static void showSoftInput(EditText target, Context context) {
        showEditDialog(target, context);
    }

    /** Same as {@link UiHelper#measureWidth}. */
    public static int textWidth(String text) {
        return measureWidth(text);
    }

    /** Same as {@link UiHelper#sanitizeFileName}. */
    public static String formatText(String text) {
        return sanitizeFileName(text);
    }
}
