/*
 * Enumerates printing modes with codes 0 to 5 and looks them up by code through a map that the
 * static block fills once every constant exists.
 */
package app.config;

import java.util.HashMap;

public enum PrintMode {
	/**
	 * 斑马牌
	 */
	BanMa(0),
	/**
	 * BM9000型打印机
	 */
	BM9000(1),
	T9(2),
	/**
	 * 带订金明细的打印凭证
	 */
	DDJMDYJ(3),
	/**
	 * 非T9 打印蓝牙小票
	 */
	FT9DDDYJ(4),
	/**
	 * 自定义打印
	 */
	CustomPrinter(5);
	public int code;

	PrintMode(int code) {
		this.code = code;
	}

	public static HashMap<Integer, PrintMode> codeLookup;

	static {
		if (PrintMode.codeLookup == null) {
			PrintMode.codeLookup = new HashMap<Integer, PrintMode>();
		}
		for (PrintMode mode : values()) {
			PrintMode.codeLookup.put(mode.code, mode);
		}
	}

	/**
	 * Returns null for a code with no mode, such as 6.
	 */
	public static PrintMode fromCode(int arg) {
		if (codeLookup == null) {
			codeLookup = new HashMap<Integer, PrintMode>();
		}
		return codeLookup.get(arg);
	}
}
