/*
 * Turns a stream of PromotionItemView7.Totals into a return-status line on the owning view. onNext
 * writes either a completion message with a tick icon, or a summary of the remaining cash and
 * product counts, into remarkView. onError only logs with the owner's tag, and subscription and
 * completion are ignored.
 */
package app.ui.list;

import io.reactivex.disposables.Disposable;
import io.reactivex.Observer;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ixrilor.fenxiao.R;

import app.util.bind.ValueHelper;
import app.util2.UiHelper;


import java.math.BigDecimal;
import java.math.RoundingMode;

public class ReturnStatusObserver implements Observer {
    public final PromotionItemView7 owner;

    @Override
    public void onSubscribe(Disposable d) {
    }

    @Override
    public void onError(Throwable e) {
        Log.d(owner.TAG, ValueHelper.newBuilder("onError: ").append(e.getMessage()).toString());
    }


    @Override
    public void onComplete() {
    }

    @Override
    public void onNext(Object t) {
        // Each item must be a Totals; anything else fails this cast.
        PromotionItemView7.Totals totals = (PromotionItemView7.Totals) t;
        // Treated as complete only when the cash is zero by compareTo, so 0.00 counts as zero, and
        // the three counts add up to zero.
        if (totals.totalAmount.compareTo(BigDecimal.ZERO) == 0 && totals.typeOneCount + totals.typeTwoCount + totals.typeThreeCount == 0) {
            owner.remarkView.setText("已完成返还");
            owner.tipView.setBackgroundResource(R.drawable.ic_right);
            owner.remarkView.setVisibility(View.VISIBLE);
            ViewGroup.LayoutParams layoutParams = owner.tipView.getLayoutParams();
            // The tick is sized to 12dp square through UiHelper.dpToPx before it is made visible.
            layoutParams.width = UiHelper.dpToPx(12.0f);
            layoutParams.height = UiHelper.dpToPx(12.0f);
            owner.tipView.setLayoutParams(layoutParams);
            owner.tipView.setVisibility(View.VISIBLE);
        } else {
            StringBuilder sb = new StringBuilder();
            if (totals.totalAmount.compareTo(BigDecimal.ZERO) != 0) {
                // Cash is rounded half up to two places, so 3.456 shows as 3.46, followed by two
                // spaces as a separator.
                sb.append(ValueHelper.newBuilder("现金剩余：").append(totals.totalAmount.setScale(2, RoundingMode.HALF_UP).toPlainString()).toString());
                sb.append("  ");
            }
            // Counts are listed in big, middle, small order with zeros left out, e.g. counts 2, 1,
            // 0 give 产品剩余：2大1中. A sum of zero or less gives the all-returned text instead.
            if ((totals.typeOneCount + totals.typeTwoCount) + totals.typeThreeCount > 0) {
                sb.append("产品剩余：");
                if (totals.typeOneCount > 0) {
                    sb.append(totals.typeOneCount + "大");
                }
                if (totals.typeTwoCount > 0) {
                    sb.append(totals.typeTwoCount + "中");
                }
                if (totals.typeThreeCount > 0) {
                    sb.append(ValueHelper.appendIntReturn(new StringBuilder(), totals.typeThreeCount, "小"));
                }
            } else {
                sb.append("产品已返完");
            }
            owner.remarkView.setText(sb.toString());
            owner.remarkView.setVisibility(View.VISIBLE);
        }
    }

    public ReturnStatusObserver(PromotionItemView7 owner) {
        this.owner = owner;
    }
}
