/*
 * Order types, each mapped from its integer code through a map the constructor fills.
 */
package app.config;

import java.util.HashMap;

/**
 * 订单类型
 *
 */
public enum OrderType2 {

	PTDD(1401), //普通订单
	SJTHDD(1402),
	ZDTHDD(1403),
	YKDD(1404),
	ZDHHD(1405),
	HHDD(1406),
	CLDD(1407);//处理订单

	public static HashMap<Integer, OrderType2> typeMap;

	public int code;

	public static OrderType2 fromCode(int code){
		return getTypeMap().get(code);
	}

	OrderType2(int code) {
		this.code = code;
		OrderType2.getTypeMap().put(code, this);
	}

	/**
	 * Created on first call because the constants are built first; a field initializer would run
	 * after them and discard the filled map.
	 */
	public static synchronized HashMap<Integer, OrderType2> getTypeMap(){
		if (typeMap == null) {
			typeMap = new HashMap<>();
		}
		return typeMap;
	}
}
