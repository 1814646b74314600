/*
 * Names the order kinds by numeric code, 301 to 317 without 313. Each constructor registers its
 * constant in a lazily created map, so fromCode returns the constant or null for an unknown code
 * such as 313.
 */
package app.config;

import java.util.HashMap;

public enum OrderType {
	YK(301),
	BF(302),
	XS(303),
	TH(304),
	DBCK(305),
	PY(306),
	PK(307),
	ZDYK(308),
	ZDCXHH(309),
	ZDTHSQ(310),
	CLTH(311),
	HH(312),
	PSXS(314),
	PSTH(315),
	CXZX(316),
	CLXS(317);
	public int getCode() {
		return code;
	}
	public int code;
	
	OrderType(int code){
		this.code = code;
		getCodeMap().put(code,this);
	}
	 
	public static HashMap<Integer, OrderType> codeMap;
	
	public static OrderType fromCode(int code) {
		return getCodeMap().get(code);
	}
	// thread safe 
		public synchronized static HashMap<Integer, OrderType> getCodeMap() {
	 		if (codeMap == null) {
				codeMap = new HashMap<Integer, OrderType>();
			}
			return codeMap;
		}
}
