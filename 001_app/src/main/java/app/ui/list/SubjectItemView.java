/*
 * Creates or reuses a single-text list item showing a Row's kmmc field, with separate factories
 * for a spinner item and a spinner dropdown item.
 */
package app.ui.list;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixrilor.fenxiao.R;

import app.data.Row;
import app.util.bind.ValueHelper;

public class SubjectItemView extends LinearLayout {
    public TextView subjectView;


    public static  SubjectItemView createSubjectItem(Context context, View reusedView, Row row) {
        SubjectItemView result;

        if (reusedView == null) {
            // New items are BrandCategoryItemView instances built in code, so onFinishInflate is
            // called directly; a reused view must be a SubjectItemView or the cast fails.
            result = new BrandCategoryItemView( context, null, R.attr.spinner_list_item );
            result.onFinishInflate();
        } else {
            result = (SubjectItemView) reusedView;
        }

        if (row != null) {
            ValueHelper.setViewFromField( row.table, "kmmc", row, result.subjectView );
        }

        return result;
    }

    /**
     * Identical to createSubjectItem except for the spinner_dropdown_list_item style attribute; a
     * null row leaves the text unchanged.
     */
    public static SubjectItemView createSubjectDropdownItem(Context context, View reusedView, Row row) {
        SubjectItemView result;

        if (reusedView == null) {
            result = new BrandCategoryItemView( context, null, R.attr.spinner_dropdown_list_item );
            result.onFinishInflate();
        } else {
            result = (SubjectItemView) reusedView;
        }

        if (row != null) {
            ValueHelper.setViewFromField( row.table, "kmmc", row, result.subjectView );
        }

        return result;
    }
    public SubjectItemView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
