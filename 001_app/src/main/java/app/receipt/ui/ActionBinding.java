package app.receipt.ui;

import d.a.k.g_2;

import app.ui.list.SelectorView;

/**
 * Holds a return fragment and an action for use by a selector view.
 */
public class ActionBinding implements SelectorView.OnSelectedListener {

    public final ReturnFragment receipt;
    public final g_2 action;

    public ActionBinding(ReturnFragment receipt, g_2 action) {
        this.receipt = receipt;
        this.action = action;
    }
}
