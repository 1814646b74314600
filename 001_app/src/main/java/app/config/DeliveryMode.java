/*
 * Enumerates delivery modes, each with a numeric code, and registers every constant in a shared
 * code-to-mode map as that constant is built.
 */
package app.config;

import java.util.HashMap;

public enum DeliveryMode {
	/**
	 * 跑单
	 */
	PaoDan(603), 
	/**
	 * 配送
	 */
	PeiSong(604), 
	/**
	 * 车销
	 */
	CheXiao(605), 

	CX_PD(607),

	KuGuan(608),

	ChunPeisong(609); 
	/**
	 * Enum constants are built before the other static fields are set, so registration goes
	 * through getCodeMap, which creates the map on first use. An initializer on codeLookup would
	 * replace the filled map.
	 */
	private DeliveryMode(int i) {
		code = i;
		getCodeMap().put(i, this);
	}

	public static HashMap<Integer, DeliveryMode> codeLookup;
	public int code;

	synchronized public static HashMap<Integer, DeliveryMode> getCodeMap() {
		if (codeLookup == null) {
			codeLookup = new HashMap<Integer, DeliveryMode>();
		}
		return codeLookup;
	}

}
