/*
 * Renders one agreement Row into a list item: bindItem stores the row and load at once copies its
 * fields into the TextView fields, which must already be assigned before the first bind. Each
 * value is read by field name through the row's table, and the status and remark views are shown
 * or hidden per row.
 */
package app.ui.list;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.data.Row;
import app.util2.DateUtils;

import com.ixrilor.android.control.DelayBindRecyclerView;
import com.ixrilor.fenxiao.R;

import java.math.BigDecimal;
import java.math.RoundingMode;

public class AgreementItemView extends RelativeLayout implements DelayBindRecyclerView.LazyItem {
    public Row data = null;
    public TextView nameView;
    public TextView codeView;
    public TextView dateView;
    public TextView statusView;
    public TextView amountView;
    public TextView balanceView;
    public TextView salesmanView;
    public TextView remarkView;


    public AgreementItemView(Context context) {
        super( context );
    }

    @Override
    public boolean isLoaded() {
        return true;//免延迟加载
    }

    /**
     * Runs synchronously on every bind because isLoaded always reports true; it reads data without
     * a null check, so bindItem must set the row first.
     */
    @Override
    public void load() {
        nameView.setText( data.getString( data.table.getFieldIndex( "XYMC" )  ) );
        codeView.setText( data.getString( data.table.getFieldIndex( "XYBH" )  ) );
        dateView.setText( String.format( "%1$s至%2$s", DateUtils.formatDate( data.getDate( data.table.getFieldIndex( "XYKSSJ" )  ) ), DateUtils.formatDate( data.getDate( data.table.getFieldIndex( "XYJSSJ" )  ) ) ) );
        //作废和完成状态设置
        statusView.setText( "" );
        // sfzf is checked before xysfwc, so a row with both flags shows only the red 作废 badge;
        // with neither flag the badge is hidden.
        if (data.getBoolean( "sfzf" )) {
            statusView.setText( "作废" );
            statusView.setBackgroundResource( R.drawable.cornor_shape_red );
            statusView.setTextColor( Color.RED );
            statusView.setVisibility( View.VISIBLE );
        } else {
            if (!data.getBoolean( "xysfwc" )) {
                statusView.setText( "" );
                statusView.setVisibility( View.GONE );
            } else {
                statusView.setText( "完成" );
                statusView.setBackgroundResource( R.drawable.cornor_shape_blue );
                statusView.setTextColor( Color.BLUE );
                statusView.setVisibility( View.VISIBLE );
            }
        }
        BigDecimal amount = data.getDecimal( data.table.getFieldIndex( "XYJE"  ), -1 ).setScale( 2, RoundingMode.HALF_UP );
        // Both amounts are rounded to two places half-up before subtracting, so XYJE 100.005 and
        // SYJE 30.5 become 100.01 and 30.50, giving a balance of 69.51.
        BigDecimal finishedamount = data.getDecimal( data.table.getFieldIndex( "SYJE"  ), -1 ).setScale( 2, RoundingMode.HALF_UP );
        amountView.setText( amount.toPlainString() );
        balanceView.setText( amount.subtract( finishedamount ).toPlainString() );
        salesmanView.setText( String.format("业务员：%s", data.getString( data.table.getFieldIndex( "XYQDR"  ) )) );

        //有备注的话就显示：
        if (TextUtils.isEmpty( data.getString( data.table.getFieldIndex( "YHBZ"  ) )) ) {
            remarkView.setVisibility( View.GONE );
        } else {
            // Visibility is set in both branches because the item is rebound to different rows,
            // and a remark from an earlier row must not stay shown.
            remarkView.setVisibility( View.VISIBLE );
            remarkView.setText( String.format("备注：%s", data.getString( data.table.getFieldIndex( "YHBZ"  ) )) );
        }
    }

    @Override
    public void bindItem(int position, Row data, boolean preview) {
        this.data = data;
        load();
    }

    //=======================动态加载

    public static AgreementItemView create(Context context) {
        // Builds an AgreementQueryItemView and calls onFinishInflate directly, because a view
        // created in code is not inflated from XML.
        AgreementQueryItemView result = new AgreementQueryItemView( context );
        result.onFinishInflate();
        return result;
    }
}
