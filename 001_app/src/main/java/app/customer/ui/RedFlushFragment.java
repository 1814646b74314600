/*
 * Fragment for reversing (red-flushing) a signed agreement and browsing its contents by section.
 * redFlush asks for confirmation, then runs the agreement field through a chain of checks. Only if
 * all of them pass does it run ClxyUploadTask on an IO thread, with RedRushObserver receiving the
 * result on the main thread. The radio group and layout manager are kept in step, so checking a
 * tab scrolls the recycler view to its section. reloadData leaves through submitRedFlush, whose
 * pop arguments depend on withCode.
 */
package app.customer.ui;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import android.view.MenuItem;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import androidx.recyclerview.widget.LinearLayoutManager;

import app.adapter.MultiTypeRecyclerAdapter;
import app.config.UserSession;
import app.dialog.BaseFragment;
import app.data.Table;
import app.sales.Agreement;
import app.sales.Customer;
import app.ui.dialog.ConfirmDialog;
import app.util2.DateUtils;
import app.util2.GuidHelper;
import app.util2.UiHelper;

import com.ixrilor.android.control.BackButton;
import com.ixrilor.android.control.DelayBindRecyclerView;
import com.ixrilor.fenxiao.R;

import androidx.appcompat.widget.PopupMenu;

import java.util.Date;

public class RedFlushFragment extends BaseFragment {
    public boolean flushed;
    public boolean printing;
    public boolean scrolling;


    public MultiTypeRecyclerAdapter adapter;
    public PopupMenu pendingState;

    public Agreement agreement = null;
    public Customer customer = null;

    public boolean withCode = false;

    public Table headerTable = null;
    public Table detailTable = null;
    public boolean loaded = false;
    public BackButton backButton;
    public RadioGroup radioGroup;
    public ImageView logoImage;
    public DelayBindRecyclerView recyclerView;

    public LinearLayoutManager layoutManager;

    public int selectedRadioId;
    public boolean scrollPending;
    public int progressCount = 0;


    /**
     * 红冲
     */
    public final void redFlush(boolean saveNow) {
        // saveNow only switches the message and confirm-button strings here and is passed on to
        // RedRushObserver; menu_clxy_hcgd sends true and menu_clxy_hccd sends false.
        int message_label = saveNow ? R.string.label_clxy_hcgd : R.string.label_clxy_hc;
        int commit_label = saveNow ? R.string.red_red_to : R.string.red_red_cancellation;

        ConfirmDialog.ConfirmDialogBuilder builder = new ConfirmDialog.ConfirmDialogBuilder(activity);
        builder.title = "询问？";
        builder.setMessage(message_label);
        builder.setConfirmText(commit_label);
        builder.setCancelText(R.string.cancel);

        builder.listener = new ConfirmDialog.ConfirmListener() {
            @Override
            public void onConfirm(boolean confirm) {
                if (confirm) {
                    String error = "";
                    Agreement agreement = RedFlushFragment.this.agreement;

                    // A non-empty planId marks an agreement already reversed, so it is rejected
                    // before the voided check.
                    if (!agreement.planId.equals(GuidHelper.emptyGuid())) {
                        error = "该协议已经红冲，无需红冲。";
                    } else if (agreement.voided) {
                        // 已经作废
                        error = "该协议已经作废，无需红冲。";
                    } else {
                        // Completed agreements are refused outright; the remaining checks apply
                        // only to agreements not yet completed.
                        if (!agreement.completed) {
                            // 返还尚未开始时才可红冲
                            if (agreement.totalAmount.compareTo(agreement.remainingAmount) != 0) {
                                error = "该协议已开始返还，无法红冲。";
                            } else if (agreement.forwardCount != agreement.remainingForwardCount) {
                                error = "该协议已开始返还，无法红冲。";
                            } else {
                                // Only the user who signed the agreement, compared by
                                // UserSession.userId, may reverse it.
                                if (agreement.signerUserId.equals(UserSession.userId)) {
                                    // 只能红冲当天签订的协议
                                    Date now = DateUtils.now();
                                    // Compares year, month and day of month through the Date
                                    // getters, so signing at 09:00 and reversing at 23:59 the same
                                    // day passes, while reversing at 00:01 the next day fails.
                                    if (agreement.signDate.getYear() == now.getYear() &&
                                            agreement.signDate.getMonth() == now.getMonth() &&
                                            agreement.signDate.getDate() == now.getDate()) {

                                        // 异步执行红冲
                                        Observable.create(new ClxyUploadTask(RedFlushFragment.this)).subscribeOn(Schedulers.io())
                                                .observeOn(AndroidSchedulers.mainThread())
                                                .subscribe(new RedRushObserver(RedFlushFragment.this, saveNow, agreement));
                                    } else {
                                        error = "非当天签订得协议，无法进行红冲。";
                                    }
                                } else {
                                    error = "该协议不是由您的终端用户签订，无法红冲。";
                                }
                            }
                        } else {
                            error = "该协议已经完成，无法红冲。";
                        }
                    }
                    // An empty error means either the upload was started or nothing was checked;
                    // any set message is shown as a toast.
                    if (!error.isEmpty()) {
                        UiHelper.showToast(error);
                    }
                }
            }
        };
        builder.show();
    }

    /**
     * With withCode set, popFragment gets true and "1001" as its first two arguments; otherwise it
     * gets false and null.
     */
    public void submitRedFlush() {
        if (withCode) {
            activity.popFragment(true, "1001", true);
        } else {
            activity.popFragment(false, null, true);
        }
    }


    public RedFlushFragment() {
    }

    public static RedFlushFragment newInstance() {
        return new ContractDetailFragment();
    }

    public void updateProgress(int current, int total) {
        // Ignores current and counts calls instead, so with total 4 the third call shows 75%; a
        // total of 0 makes the cast yield Integer.MAX_VALUE.
        progressCount++;
        UiHelper.showProgress("正在创建预览界面(" + (int) ((progressCount * 100.0 / total)) + "%)...");
    }

    public void onRadioChanged(RadioGroup radioGroup, int newCheckedId) {
        // A pending scroll first jumps the list to the top, even when the checked tab did not
        // change.
        if (scrollPending) {
            recyclerView.scrollToPosition(0);
        }

        if (newCheckedId == selectedRadioId) {
            return;
        }
        int count = this.radioGroup.getChildCount();
        for (int i = 0; i < count; i++) {
            RadioButton radioButton = (RadioButton) this.radioGroup.getChildAt(i);
            if (radioButton.getId() == newCheckedId && radioButton.isChecked()) {
                selectedRadioId = newCheckedId;
                // Tab i maps to adapter position i + 1 for every tab after the first, so tab 0
                // goes to 0, tab 1 to 2 and tab 2 to 3, the same mapping selectSecondTab uses.
                layoutManager.scrollToPositionWithOffset(i > 0 ? i + 1 : i, 0);
            }
        }
    }

    /**
     * Unknown item ids are ignored, but the method still returns true, marking every item as
     * handled.
     */
    public boolean handleMenuItem(MenuItem menuItem) {
        switch (menuItem.getItemId()) {
            case R.id.menu_clxy_hccd:
                redFlush(false);
                break;
            case R.id.menu_clxy_hcgd:
                redFlush(true);
                break;
        }
        return true;
    }


    @Override
    public void reloadData() {
        submitRedFlush();
    }


    public void selectSecondTab() {
        // Checks the radio at child index 2 and, if it is checked, scrolls to position 3 with no
        // offset.
        if (((RadioButton) this.radioGroup.getChildAt(2)).isChecked()) {
            this.layoutManager.scrollToPositionWithOffset(3, 0);
        }
    }


    @Override
    public void onDestroy() {
        super.onDestroy();

        // Closes any progress dialog still open from updateProgress when the fragment is
        // destroyed.
        UiHelper.dismissProgress();
    }
}
