/*
 * Payment types, each constructor storing its code in a lookup map that fromCode reads.
 */
package app.config;

import java.util.HashMap;

public enum PaymentType {
	YBFYD(1913),
	SQK(1933), // 收取款
	YSK(1928), // 预收款
	YJ(1942);//预借

	public static HashMap<Integer, PaymentType> typeMap;

	public int code;

	/**
	 * An unmapped code such as 1900 yields null.
	 */
	public static PaymentType fromCode(int code){
		return getTypeMap().get(code);
	}

	PaymentType(int code) {
		this.code = code;
		PaymentType.getTypeMap().put(code, this);
	}

	public static synchronized HashMap<Integer, PaymentType> getTypeMap(){
		if (typeMap == null) {
			typeMap = new HashMap<>();
		}
		return typeMap;
	}
}
