/*
 * Shows remaining cash and product counts in a CategoryItemView7 row. Each emitted QuantityTotals
 * either marks the row as finished with a check icon, or writes the leftover cash and counts into
 * the remark view. Errors are only logged.
 */
package app.ui.list;

import io.reactivex.disposables.Disposable;
import io.reactivex.Observer;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import com.ixrilor.fenxiao.R;

import app.util2.UiHelper;
import app.util.bind.ValueHelper;


import java.math.BigDecimal;

public class BalanceObserver implements Observer
{
    public BalanceObserver(CategoryItemView7 presenter)
    {
        this.presenter = presenter;
    }

    @Override
    public void onSubscribe(Disposable d)
    {
    }

    @Override
    public void onNext(Object t)
    {
        // Any emitted value that is not a QuantityTotals fails this cast with a
        // ClassCastException.
        CategoryItemView7.QuantityTotals recvBal = (CategoryItemView7.QuantityTotals) t;
        // Finished only when cash compares equal to zero, so 0.00 counts as zero, and the three
        // counts sum to zero.
        if (recvBal.amount.compareTo(BigDecimal.ZERO) == 0
            && recvBal.unitCount + recvBal.giftCount + recvBal.sampleCount == 0)
        {
            presenter.remarkView.setText("已完成返还");
            presenter.tipView.setBackgroundResource(R.drawable.ic_right);
            presenter.remarkView.setVisibility(View.VISIBLE);

            ViewGroup.LayoutParams lp = presenter.tipView.getLayoutParams();
            // The icon is forced to a 12dp square before it is shown.
            lp.width = UiHelper.dpToPx(12.0F);
            lp.height = UiHelper.dpToPx(12.0F);
            presenter.tipView.setLayoutParams(lp);
            presenter.tipView.setVisibility(View.VISIBLE);
            return;
        }
        StringBuilder msg = new StringBuilder();
        if (recvBal.amount.compareTo(BigDecimal.ZERO) != 0)
        {
            // Cash is rounded half-up to two places, so 3.456 becomes 3.46, and two spaces
            // separate it from the product part.
            msg.append(ValueHelper.newBuilder("现金剩余：").append(recvBal.amount.setScale(2, BigDecimal.ROUND_HALF_UP).toPlainString()).toString());
            msg.append("  ");
        }

        if (recvBal.unitCount + recvBal.giftCount + recvBal.sampleCount > 0)
        {
            msg.append("产品剩余：");
            // Only positive counts are listed, each with its unit suffix: unitCount 2, giftCount 0
            // and sampleCount 5 give 2大5小.
            if (recvBal.unitCount > 0)
            {
                msg.append(recvBal.unitCount + "大");
            }
            if (recvBal.giftCount > 0)
            {
                msg.append(recvBal.giftCount + "中");
            }
            if (recvBal.sampleCount > 0)
            {
                msg.append(recvBal.sampleCount + "小");
            }
        }
        presenter.remarkView.setText(msg.toString());
        presenter.remarkView.setVisibility(View.VISIBLE);
    }

    @Override
    public void onError(Throwable e)
    {
        // The remark view keeps whatever it showed before.
        Log.d(CategoryItemView7.TAG, ValueHelper.newBuilder("onError: ").append(e.getMessage()).toString());
    }

    @Override
    public void onComplete()
    {
    }

    public final CategoryItemView7 presenter;
}
