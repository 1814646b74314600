/*
 * Drives the loading UI for one help-video request. A progress dialog opens on subscribe, and the
 * parsed value goes to the fragment's showData. The dialog closes on either completion or error,
 * and on error the message is also shown.
 */
package f.i.c.k.an.helpvideo;

import com.ixrilor.fenxiao.bean.helpvideo.HelpVideoState;

import app.util2.UiHelper;

import io.reactivex.Observer;

import io.reactivex.disposables.Disposable;

public class HelpVideoSubscriber implements Observer<HelpVideoState> {

    public final HelpVideoFragment fragment;

    public HelpVideoSubscriber(HelpVideoFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onSubscribe(Disposable d) {
        UiHelper.showLoading(
                fragment.activity,
                "加载视频列表",
                "正在加载....，请稍候");
    }

    @Override
    public void onNext(HelpVideoState helpVideoState) {
        fragment.showData(helpVideoState.getValue());
    }

    @Override
    public void onError(Throwable e) {
        UiHelper.dismissProgress();

        UiHelper.showMessage(fragment.activity, e.getMessage());
    }

    @Override
    public void onComplete() {
        UiHelper.dismissProgress();
    }
}
