/*
 * Order states keyed by integer code, each constant adding itself to a lookup map that fromCode
 * reads.
 */
package app.config;

import java.util.HashMap;

/**
 * 订单状态
 * 
 */
public enum OrderState {

	SB(101), //上报
	SH(102), //审核
	DD(103), //导单
	PH(104), //配货
	FH(105), //发货
	ZDYK(106),
	BFYK(107);
	
	public static HashMap<Integer, OrderState> stateMap;
	
	public int code;

	/**
	 * Returns null for a code with no constant, e.g. fromCode(108).
	 */
	public static OrderState fromCode(int code){
		return getStateMap().get(code);
	}

	OrderState(int code) {
		this.code = code;
		OrderState.getStateMap().put(code, this);
	}
	
	public static synchronized HashMap<Integer, OrderState> getStateMap(){
		if (stateMap == null) {
			stateMap = new HashMap<>();
		}
		return stateMap;
	}
}
