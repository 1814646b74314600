package app.receipt.ui;

import app.data.Row;

/**
 * Permission checks of the receipt (收付款) menu. The menu's permission row is the one
 * ReceiptFragment reads; Field1 to Field3 gate its three tabs.
 */
public final class ReceiptPermissions {

    /**
     * Holds only static checks, so it is never instantiated.
     */
    private ReceiptPermissions() {
    }

    /** 红冲撤单权限：收付款菜单权限行的 Field4；没有权限记录时视为允许 */
    public static boolean canRedReverse() {
        Row row = ReceiptFragment.getPermissionChecker();
        // getBoolean is reached only when a permission row exists.
        return row == null || row.getBoolean("Field4");
    }
}
