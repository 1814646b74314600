/*
 * Maps each bill kind to a numeric code. Every constructor registers its constant in one shared,
 * lazily created map, so fromCode returns the matching constant or null for an unknown code.
 */
package app.config;

import java.util.HashMap;

public enum BillType {
	KHDM(2501),
	NewKHDM(2599),
	KHPD(2502),
	CPZP(2504),
	GW(2505),
	NBYJ(2506),
	GZL(2507),
	JDPZ(2508),
	LDPZ(2509),
	TDPZ(2510),
	XYZP(2511),
	GDZC(2512),
	XYGDZC(2513),
	XYJC(2514),
	
	XZCP(1001),
	XZGDZC(1002),
	FZXY(1003),
	XZYQ(1004)
	;
	
	public int code;
	
	BillType(int code) {
		this.code = code;
		getCodeMap().put(code,this);
	}
	
	public static HashMap<Integer, BillType> codeMap;
	
	public static BillType fromCode(int code) {
		return getCodeMap().get(code);
	}
	
	// thread safe 
	public synchronized static HashMap<Integer, BillType> getCodeMap() {
 		if (codeMap == null) {
			codeMap = new HashMap<Integer, BillType>();
		}
		return codeMap;
	}
}
