/*
 * Document status categories, each registering its integer code in a shared code-to-constant map
 * while the constants are built.
 */
package app.config;

import java.util.HashMap;

/**
 * 单据状态
 * 
 */
public enum DocumentStatus {
	DDZT(100), // 订货状态
	RKZT(200), // 入库状态
	CKZT(300), // 出库状态
	SKLB(400), // 收款列表
	THSQZT(500), // 退货申请状态
	YHZCLX(600), // 优惠政策类型
	FKLX(700), //付款类型
	CGDZT(800), //采购单状态
	CGDSBCLZT(900), //采购单上报处理状态
	KSYKZJYKZT(1100),
	XSLX(1200), //销售类型
	DDLX(1400);//订单类型
	
	public static HashMap<Integer, DocumentStatus> statusMap;
	
	public int code;
	
	DocumentStatus(int code) {
		this.code = code;
		// Goes through the lazy getter because enum constants are built before other static
		// initializers run; a repeated code would replace the earlier entry.
		DocumentStatus.getStatusMap().put(code, this);
	}
	
	public static synchronized HashMap<Integer, DocumentStatus> getStatusMap(){
		if (statusMap == null) {
			statusMap = new HashMap<Integer, DocumentStatus>();
		}
		return statusMap;
	}
}
