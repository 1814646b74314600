/*
 * When run, makes the target view confirm its amount and then clears that view's worker field.
 */
package app.ui.list;

public class ClearTargetRunnable implements Runnable {
    public final SplitAmountItemView target;

    public ClearTargetRunnable(SplitAmountItemView target) {
        this.target = target;
    }

    @Override
    public void run() {
        this.target.confirmAmount();
        this.target.worker = null;
    }
}
