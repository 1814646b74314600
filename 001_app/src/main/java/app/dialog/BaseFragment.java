/*
 * Base class for screens hosted by MainActivity. It routes every EditText in the inflated view
 * tree to the activity's number keyboard, and it forwards keyboard, toast and navigation requests
 * to the activity. It can also send package-scoped broadcasts, either at once or after a delay.
 * Subclasses override the empty load, refresh, message and key hooks, and the shake hook.
 */
package app.dialog;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListPopupWindow;

import app.main.MainActivity;
import app.util2.AppUtils;
import app.util2.KeyboardKeyListener;
import app.util2.NumberKeyboard;
import app.util2.UiHelper;

import com.ixrilor.fenxiao.R;

import androidx.fragment.app.Fragment;

import io.reactivex.Observable;
import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.util.concurrent.TimeUnit;

public class BaseFragment extends Fragment {
    /**
     * Nothing in this class assigns activity, so whoever creates the fragment must set it before
     * any helper below is called.
     */
    public MainActivity activity;
    public Context context;

    public String title;
    public boolean shakeEnabled;
    public ListPopupWindow popupWindow;

    public Object pendingData;

    public BaseFragment() {
        // The fragment is not attached during construction, so getActivity() returns null here and
        // context starts out null.
        this.context = getActivity();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // 不保存状态
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Runs after super, so the walk covers the whole inflated hierarchy.
        initEditTexts(view);
    }

    /**
     * Recurses depth-first through every ViewGroup. For each EditText it turns off the system soft
     * input, attaches a key listener bound to the activity's number keyboard and sets the
     * highlight colour. Any exception, such as a null activity, is swallowed and leaves that field
     * as it was.
     */
    public final void initEditTexts(View view) {
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                initEditTexts(group.getChildAt(i));
            }
        }

        if (view instanceof EditText) {
            try {
                EditText text = (EditText) view;
                NumberKeyboard keyboard = activity.inputController;
                keyboard.setSoftInputEnabled(text, false);
                text.setOnKeyListener(new KeyboardKeyListener(keyboard, text));
                ((EditText) view).setHighlightColor(getResources()
                        .getColor(R.color.blue_main));
            } catch (Exception e) {
            }
        }
    }

    /**
     * A single listener shared by all bound fields; when any of them gains focus, the activity
     * leaves search mode.
     */
    public View.OnFocusChangeListener focusListener = new View.OnFocusChangeListener() {
        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            if (hasFocus) {
                activity.exitSearchMode();
            }
        }
    };

    /**
     * Registers each field with the activity and installs the shared focus listener, which
     * replaces any focus listener the field already had.
     */
    public void attachFocusListeners(EditText... inputFields) {
        for (EditText view : inputFields) {
            activity.bindInputField(view);
            view.setOnFocusChangeListener(focusListener);
        }
    }

    public void showSoftKeyboard(View view) {
        activity.exitSearchMode();
        activity.showSystemKeyboard(view);
    }

    public void showToast(String message) {
        UiHelper.showSnackbar(activity.coordinatorLayout, message, 0);
    }

    public void reloadData() {
        activity.popFragment(true, null, true);
    }

    /** The title bar's back button: the same back handling as the back key (reloadData). */
    public void goBack() {
        reloadData();
    }

    public void onPreLoad() {
    }

    public void onPostLoad() {
    }

    public void onRefresh() {
    }

    public void onMessage(String message) {
    }

    public void onKeyDown(int KeyCode, KeyEvent event) {
    }

    public void onKeyUp(int KeyCode, KeyEvent event) {
    }

    public void onKeyLongPress(int KeyCode, KeyEvent event) {
    }

    /**
     * 晃动事件
     */
    public void onShake() {
        // Does nothing unless shakeEnabled is set; otherwise it vibrates and shows a placeholder
        // toast, so subclasses override it to react.
        if (!shakeEnabled) return;
        UiHelper.vibrate();
        UiHelper.showToast("捕获到晃动事件，未做任何处理。");
    }

    public void showUserCenter() {
        sendBroadcastAction("action_show_user_center", null);
    }

    /**
     * 隐藏软键盘
     */
    public void hideKeyboard() {
        // This overload only leaves search mode. The View overload also hides the system keyboard
        // for that view first.
        activity.exitSearchMode();
    }

    /**
     * 隐藏某个输入框的键盘
     */
    public void hideKeyboard(View view) {
        activity.hideSystemKeyboard(view);
        activity.exitSearchMode();
    }

    /**
     * 广播某个动作到全局
     */
    public void sendBroadcastAction(String action, Bundle extras) {
        Intent intent = new Intent(action);
        if (extras != null)
            intent.putExtras(extras);
        // setPackage limits delivery to receivers in this app's package.
        intent.setPackage(AppUtils.packageName);
        activity.sendBroadcast(intent);
    }

    /**
     * 广播一个延迟的事件到全局
     */
    public void sendBroadcastDelayed(final String action, final Bundle extras, int delay, TimeUnit unit) {
        // A delay of zero or less broadcasts at once on the calling thread.
        if (delay <= 0)
            sendBroadcastAction(action, extras);
        else {
            long max = Math.max(delay, 0L);
            // The timer emits once on the io scheduler, so the delayed broadcast is sent from a
            // background thread after the delay in the given unit.
            Observable.timer(max, unit, Schedulers.io()).subscribe(new Observer<Long>() {
                @Override
                public void onNext(Long o) {
                    sendBroadcastAction(action, extras);
                }

                @Override
                public void onComplete() {
                }

                @Override
                public void onSubscribe(Disposable disposable) {
                }

                @Override
                public void onError(Throwable e) {
                }
            });
        }
    }
}
