/*
 * Receives return totals and writes a remaining-returns summary into the owner's remark text. A
 * zero cash total with a zero product count shows a finished message and a 12dp tick icon.
 * Otherwise it lists the cash left and each non-zero product unit. Errors and completion leave the
 * view unchanged.
 */
package app.ui.list;

import io.reactivex.disposables.Disposable;
import io.reactivex.Observer;
import android.view.View;
import android.view.ViewGroup;

import com.ixrilor.fenxiao.R;

import app.util.bind.ValueHelper;
import app.util2.UiHelper;


import java.math.BigDecimal;

public class ReturnStatusObserver2 implements Observer {

    public final PromotionItemView owner;

    public ReturnStatusObserver2(PromotionItemView owner) {
        this.owner = owner;
    }

    @Override
    public void onSubscribe(Disposable disposable) {
    }

    @Override
    public void onError(Throwable th) {
    }

    

    @Override
    public void onNext(Object T) {
        // The stream is raw, so every item must be a PromotionItemView.Totals or the cast throws.
        PromotionItemView.Totals result = (PromotionItemView.Totals) T;
        // Cash zero and all three unit counts summing to zero means everything has been returned.
        if (result.total.compareTo(BigDecimal.ZERO) == 0 &&
                result.count + result.sequence + result.index == 0) {
            owner.remarkText.setText("已完成返还");
            owner.tipView.setBackgroundResource(R.drawable.ic_right);
            owner.remarkText.setVisibility(View.VISIBLE);
            ViewGroup.LayoutParams ip = owner.tipView.getLayoutParams();
            // The tick is sized to 12dp in pixels before it is shown.
            ip.width = UiHelper.dpToPx(12.0F);
            ip.height = UiHelper.dpToPx(12.0F);
            owner.tipView.setLayoutParams(ip);
            owner.tipView.setVisibility(View.VISIBLE);
            return;
        }
        StringBuilder s = new StringBuilder();
        // Cash is shown half-up to two places, followed by two spaces, e.g. 3.456 becomes "3.46".
        if (result.total.compareTo(BigDecimal.ZERO) != 0) {
            s.append(ValueHelper.newBuilder("现金剩余：").append(result.total.setScale(2, BigDecimal.ROUND_HALF_UP).toPlainString()).toString());
            s.append("  ");
        }
        // A zero or negative unit sum ends with the products-done text, after any cash text.
        if (result.count + result.sequence + result.index > 0) {
            s.append("产品剩余：");
        }
        else{
            s.append("产品已返完");
            owner.remarkText.setText(s.toString());
            owner.remarkText.setVisibility(View.VISIBLE);
            return;
        }

        // Only positive counts are added, so count 2 and sequence 0 give "2大" with no "中" part.
        if (result.count > 0) {
            s.append(result.count + "大");
        }
        if (result.sequence > 0) {
            s.append(result.sequence + "中");
        }
        if (result.index > 0) {
            s.append(ValueHelper.appendIntReturn(new StringBuilder(), result.index, "小"));
        }

        owner.remarkText.setText(s.toString());
        owner.remarkText.setVisibility(View.VISIBLE);

    }

    

    

    @Override
    public void onComplete() {
    }
}
