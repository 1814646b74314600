/*
 * Keeps the chosen receipt header text and its list position in PrefsUtils under two keys, and
 * builds the list of candidate headers. getItemNames collects the session's customerName,
 * gsptxxInfo and divisionName when they are non-empty, then the MC column of each row from
 * SalesQueries.getPtxxRecord, adding a placeholder if the list is still empty. If the stored
 * header is empty or no longer listed, the first entry is saved at position 0 and written to
 * AppConfig.ticketHeader.
 */
package app.util2;

import app.data.Row;
import app.data.Table;
import app.sales.query.SalesQueries;

import java.util.ArrayList;
import java.util.List;

public class TicketHeadStore {

	// 缓存存储票头数据的名称
	public String headStrKey = "printTicketHeadStr";
	// 缓存存储票头数据的位置
	public String headPositionKey = "printTicketHeadPosition";

	public static volatile TicketHeadStore instance;

	public int getDefaultPrintCount() {
		return PrefsUtils.getPrefs().getInt(headPositionKey, 0);
	}

	public static TicketHeadStore getInstance() {
		if (instance == null) {
			synchronized (TicketHeadStore.class) {
				if (instance == null) {
					instance = new TicketHeadStore();
				}
			}
		}
		return instance;
	}

	// 保存票头消息到本地
	public void saveTicketHead(String head, int position) {
		PrefsUtils.putString2(headStrKey, head);
		PrefsUtils.putInt2(headPositionKey, position);
	}

	public String getDefaultTicketHeader() {
		return PrefsUtils.getStringOrEmpty(headStrKey);
	}

	/**
	 *
	 * 加载可选的票头数据列表，并保存当前选中的票头
	 *
	 */

	public List<String> getItemNames() {

		List<String> types = new ArrayList<String>();

		Table promotionTable = SalesQueries.getPtxxRecord();

		if (!app.config.UserSession.customerName.isEmpty()) {
			types.add(app.config.UserSession.customerName);
		}

		if (!app.config.UserSession.gsptxxInfo
				.isEmpty()) {
			types.add(app.config.UserSession.gsptxxInfo);
		}

		if (!app.config.UserSession.divisionName.isEmpty()) {
			types.add(app.config.UserSession.divisionName);
		}
		
		for (Row row : promotionTable.rows) {
			types.add(row.getString(row.table.getFieldIndex("MC")));
		}
		if (types.size() < 1) {
			types.add("暂无票头数据");
		}

		String headStr = getDefaultTicketHeader();
		if (headStr.isEmpty() || !types.contains(headStr)) {
			app.config.AppConfig.ticketHeader = types.get(0);
			saveTicketHead(types.get(0), 0);
		} else {
			// The stored header is saved again with its index in the freshly built list, because
			// entries may shift between calls.
			int position = types.indexOf(headStr);
			saveTicketHead(headStr, position);
		}

		return types;
	}

}
