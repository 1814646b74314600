/*
 * Contract for a view that exposes its current page table, page index, root view and next-page
 * state.
 */
package app.receipt.ui;

import android.view.View;

import app.data.Table;

public interface PageDataView {

    Table getPageData();

    int getPageIndex();

    View getView();

    boolean hasNextPage();
}
