/*
 * Holds a ReturnFragment and an AlertDialog together for a SelectorView selection listener; both
 * are fixed at construction.
 */
package app.receipt.ui;

import androidx.appcompat.app.AlertDialog;

import app.ui.list.SelectorView;

public class ActionBinding implements SelectorView.OnSelectedListener {

    public final ReturnFragment receipt;
    public final AlertDialog action;

    public ActionBinding(ReturnFragment receipt, AlertDialog action) {
        this.receipt = receipt;
        this.action = action;
    }
}
