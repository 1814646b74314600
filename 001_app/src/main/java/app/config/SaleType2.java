/*
 * Sale types whose constructor registers each code in a shared map, with getCode exposing the
 * public code field.
 */
package app.config;

import java.util.HashMap;

/**
 * 销售类型
 *
 */
public enum SaleType2 {

	ZCXS(1201), //正常销售
	ZP(1202), //赠品
	FL(1203), //返利
	CLF(1204), //处理费
	DJ(1205),
	DFCL(1206),
	ZX(1207),
	PC(1208),
	SY(1209);

	public static HashMap<Integer, SaleType2> typeMap;

	public int code;
	public int getCode(){
		return code;
	}

	SaleType2(int code) {
		this.code = code;
		// The nine codes 1201–1209 are distinct, so the map ends with nine entries.
		SaleType2.getTypeMap().put(code, this);
	}

	public static synchronized HashMap<Integer, SaleType2> getTypeMap(){
		if (typeMap == null) {
			typeMap = new HashMap<>();
		}
		return typeMap;
	}
}
