/*
 * Builds or reuses a search-result list cell whose text depends on the function code: product
 * searches show name, spec and barcodes, while employee, brand and customer searches show one or
 * two name fields. The text goes through StringUtils.highlightKeyword with the search keyword, and
 * the cell is tinted when selected.
 */
package app.ui.list;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixrilor.fenxiao.R;

import app.util.bind.ValueHelper;
import app.data.Row;
import app.util2.StringUtils;
import app.adapter.ItemListAdapter;

public class UploadItemView2 extends LinearLayout {
	public TextView contentText;

	/**
	 * A null convertView yields a new SearchResultItemView inflated by hand, and a recycled view
	 * is cast and must be an UploadItemView2. function must be non-null, since a switch on a null
	 * String throws NullPointerException; an unknown code leaves a recycled cell's text unchanged.
	 */
	public static UploadItemView2 bind(Context context, View convertView, Row row, boolean selected, String function, String keyword, ItemListAdapter.Callback callback) {
		UploadItemView2 itemView;
		if(convertView == null){
			itemView = new SearchResultItemView(context, null, R.attr.list_item_upload_data);
			itemView.onFinishInflate();
		} else {
			itemView = (UploadItemView2) convertView;
		}
		if(row != null) {
			StringBuilder sb = new StringBuilder();
			switch (function){
				case "jpcx":
					ValueHelper.appendFieldWithSuffix(row.table, "CPMC", row, sb, "  ");
					ValueHelper.appendFieldText(row.table, "GGXH", row, sb);
					String zjtm = "";
					String tm = "";
					String zdwtm = "";
					// Each barcode field is read only when the table has that column, so an absent
					// column stays empty and adds no label.
					if (row.table.fieldNames.contains("zjtm")) {
						zjtm = row.getString(row.table.getFieldIndex("zjtm"));
					}
					if (row.table.fieldNames.contains("tm")) {
						tm = row.getString(row.table.getFieldIndex("tm"));
					}
					if (row.table.fieldNames.contains("zdwtm")) {
						zdwtm = row.getString(row.table.getFieldIndex("zdwtm"));
					}
					// A line break is added only when at least one barcode exists, putting the
					// barcodes on a line under name and spec.
					if (!zjtm.equals("")|| !tm.equals("")|| !zdwtm.equals("")) {
						sb.append("\n");
					}
					if (!zjtm.equals("")) {
						sb.append("大：");
						// split with limit -1 keeps empty pieces and only the first entry is
						// shown; with zjtm "111,222", zdwtm "333" and tm empty, the text gains a
						// line break then 大：111  中：333, big before middle before small regardless
						// of read order.
						String[] barcode = zjtm.split(",",-1);
						sb.append(barcode[0]).append("  ");
					}
					if (!zdwtm.equals("")) {
						sb.append("中：");
						String[] barcode = zdwtm.split(",",-1);
						sb.append(barcode[0]).append("  ");
					}
					if (!tm.equals("")) {
						sb.append("小：");
						String[] barcode = tm.split(",",-1);
						sb.append(barcode[0]).append("  ");
					}
					itemView.contentText.setText(StringUtils.highlightKeyword(sb.toString(), keyword));
					break;
				// Employee results join XM and LB with one space, while brand results show PPMC
				// alone and customer results KHMC alone, without using the builder.
				case "ygcx":
					sb.append(row.getString(row.table.getFieldIndex("XM")))
						  .append(" ")
						  .append(row.getString(row.table.getFieldIndex("LB")));
					itemView.contentText.setText(StringUtils.highlightKeyword(sb.toString(), keyword));
					break;
				case "ppcx":
					itemView.contentText.setText(StringUtils.highlightKeyword(
							row.getString(row.table.getFieldIndex("PPMC")), keyword));
					break;
				case "khcx_bf":
				case "khcx_xj":
				case "khcx_dh":
				case "khcx_sfk":
				case "khcx_ck":
				case "khcx_dd":
				case "khcx_pd":
				case "khcx_ps":
					itemView.contentText.setText(StringUtils.highlightKeyword(
							row.getString(row.table.getFieldIndex("KHMC")), keyword));
					break;
				case "cpcx_khpd":
				case "cpcx_yh":
				case "cpcx_th":
				case "cpcx_kc":
				case "cpcx_pd":
				case "cpcx_dh":
				case "cpcx_cx":
				case "cpcx_dd":
				case "cpcx_xs":
				case "cpcx_ps":
				case "cpcx_pc":
					// Every cpcx_ code repeats the jpcx layout exactly: name, spec, then the first
					// barcode of each present field.
					ValueHelper.appendFieldWithSuffix(row.table, "CPMC", row, sb, "  ");
					ValueHelper.appendFieldText(row.table, "GGXH", row, sb);
					String zjtmTm = "";
					String tmTm = "";
					String zdwtmTm = "";
					if (row.table.fieldNames.contains("zjtm")) {
						zjtmTm = row.getString(row.table.getFieldIndex("zjtm"));
					}
					if (row.table.fieldNames.contains("tm")) {
						tmTm = row.getString(row.table.getFieldIndex("tm"));
					}
					if (row.table.fieldNames.contains("zdwtm")) {
						zdwtmTm = row.getString(row.table.getFieldIndex("zdwtm"));
					}
					if (!zjtmTm.equals("")|| !tmTm.equals("")|| !zdwtmTm.equals("")) {
						sb.append("\n");
					}
					if (!zjtmTm.equals("")) {
						sb.append("大：");
						String[] barcode = zjtmTm.split(",",-1);
						sb.append(barcode[0]).append("  ");
					}
					if (!zdwtmTm.equals("")) {
						sb.append("中：");
						String[] barcode = zdwtmTm.split(",",-1);
						sb.append(barcode[0]).append("  ");
					}
					if (!tmTm.equals("")) {
						sb.append("小：");
						String[] barcode = tmTm.split(",",-1);
						sb.append(barcode[0]).append("  ");
					}
					itemView.contentText.setText(StringUtils.highlightKeyword(sb.toString(), keyword));
					break;
				default:
					break;
			}
		}
		if(selected){
			itemView.setBackgroundColor(
					context.getResources().getColor(R.color.radioButton_customerMain_color)
			);
		} else {
			// Zero clears the selection tint on recycled cells.
			itemView.setBackgroundColor(0);
		}
		return itemView;
	}

	public UploadItemView2(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

}
