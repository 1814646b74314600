/*
 * Runs on a worker thread for a BalanceAllocationView. It waits while the owner's state counter
 * counts down, then calls the owner's recalculation for the field named by brandCode, and clears
 * workerThread to mark itself finished. state is read and written on the owner on each pass, so
 * raising it during the wait lengthens the delay.
 */
package app.ui.list;

public class PollTask implements Runnable {
    public final BalanceAllocationView owner;

    public PollTask(BalanceAllocationView balanceAllocation) {
        this.owner = balanceAllocation;
    }

    @Override // java.lang.Runnable
    public void run() {
        // Count the delay down in 100 ms steps before recalculating.
        while (true) {
            BalanceAllocationView target = this.owner;
            int oldValue = target.state;
            target.state = oldValue - 1;
            // The pre-decrement value decides when to exit: a state of 3 gives three 100 ms sleeps
            // and leaves state at -1.
            if (oldValue <= 0) {
                break;
            }
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                // An interrupt is only printed, and the countdown continues.
                e.printStackTrace();
            }
        }
        // Without a dataStore nothing is recalculated and workerThread is left as it is.
        if (this.owner.dataStore == null) {
            return;
        }
        final int index;
        // A null brandCode throws NullPointerException here. YSK, ZYS and unknown codes map to
        // indexes that trigger no call below.
        switch (this.owner.brandCode) {
            case "SYPPYE":
                index = 0;
                break;
            case "YSK":
                index = 1;
                break;
            case "ZYS":
                index = 2;
                break;
            case "SKJE":
                index = 3;
                break;
            case "SSJE":
                index = 4;
                break;
            case "YHJE":
                index = 5;
                break;
            default:
                index = -1;
                break;
        }
        if (index == 0) {
            this.owner.onUsedAmountChanged(true);
        } else if (index == 3) {
            this.owner.onCashChanged();
        } else if (index == 4) {
            this.owner.onDeliveredCashChanged();
        } else if (index == 5) {
            this.owner.onCreditChanged();
        }
        this.owner.workerThread = null;
    }
}
