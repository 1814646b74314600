package app.config;

import java.util.HashMap;

/**
 *
 * 下载类型
 */
public enum DownloadType {

 CheXiaoShuJuXiaZai(1),


 PeiSongShuJuXiaZai(2),

 AndroidCheXiao(3),

 MultiplyDownload(4),

 HuiQuDingDanZhuangTai(30001),

 // 产品主档
 DownProduct(5),

 DownPPCPDY(6),
 // 客户档案
 DownKHDA(7),
 // 库存信息
 DownKCRB(8),
 // 配送产品信息
 DownPeiSongKCRB(9),
 // 配送客户信息
 DownPeiSongKHDA(10),
 // 配送产品品牌对应关系
 DownPeiSongPPCPDY(11),
 // 配送批次库存
 DownPeiSongProduct(12),

 AndroidPeiSongShuJuXiaZai(17),

 AndroidDownPeiSongKCRB(18),

 AndroidDownPeiSongKHDA(19),

 AndroidDownPeiSongPPCPDY(20),

 AndroidDownPeiSongProduct(21),
 
 //库管基础数据下载
 KuguanJichuShuju(22),
 //库管产品档案
 KuguanCPDA(23),
 //库管客户入账
 KuguanKCRB(24),
 //库管订单管理
 KuguanOrder(25),
   
 //库管陪送库存清单下载实体
 PaodanZhucangKucunXiazai(27),
 //库管陪送客户销售单同步数据
 KehuXiaoshoudanXiazai(28),
 //库管下载单据模板
 XiazaiPrintModel(29),
 //下载订货历史
 DownloadDinghuoHistory(30),
 //下载预售款历史
 DownloadYushoukuanHistory(31),
 //刷卡执法费率
 DownloadShuakaFeilv(32),

 DownloadYGDA(33),

 DownloadBaseMode(34),
 //订货用户套餐
 DownloadUserConfig(35),
 //业务员任务目标表
 DownloadYWYTask(36),
 //业务员销售统计
 DownloadYWYSalesTendency(37),
 // XS_JFKHLB
 DOWNLOAD_XS_KHLB(10001),
 // XS_JFJLDW
 DOWNLOAD_XS_JLDW(10002),
 // XS_CPLBDY
 DOWNLOAD_XS_CPLB(10003),
 // XS_JFTJDA
 DOWNLOAD_XS_TJ(10004),
 // XS_QYJJGX
 DOWNLOAD_XS_QYJG(10005),
 // XS_DDZB
 DOWNLOAD_XS_CXZB(10006),
 // XS_DDCB OR XS_KHTZDY
 DOWNLOAD_XS_CXCB(10007),
 // XS_KHTXGL
 DOWNLOAD_XS_KHTX(10008),
 // XS_CKDA
 DOWNLOAD_XS_CK(10009),
 // XS_QYSPRCFD
 DOWNLOAD_XS_MJCS(10010),
 // CW_KHBDMX
 DOWNLOAD_CW_KHBDMX(10011),
 // XS_PPBMGX
 DOWNLOAD_XS_PP(10012),
 // XS_KHDH
 DOWNLOAD_XS_KHDHRB(10013),
 // XS_XLDA
 DOWNLOAD_XS_XLDA(10014),
 // XS_XLKHDY
 DOWNLOAD_XS_XLKHDY(10015),
 // CW_KM
 DOWNLOAD_CW_KM(10016),
 // XS_QYKHHF
 DOWNLOAD_XS_QYKHHF(10017),
 // XT_QY
 DOWNLOAD_XS_QY(10018),
 // XT_BJLX
 DOWNLOAD_XT_BJLX(10019),
 // XS_KHLBDY
 DOWNLOAD_XS_KHLX(10020),
 // XS_JPCPLB
 DOWNLOAD_XS_JPCPLB(10021),
 // XS_WJLX
 DOWNLOAD_XS_WJLX(10022),
 // XS_BMQY
 DOWNLOAD_XS_BMQY(10023),
 // XS_TJFPFADY
 DOWNLOAD_XS_TJFP(10024),
 // XS_CXFPFADY
 DOWNLOAD_XS_CXFP(10025),
 // XS_YHCKDAY
 DOWNLOAD_XS_YHCKDY(10026),
 // XS_SYBPPDY
 DOWNLOAD_XS_SYBPPDY(14),
 // XS_CPDA
 DOWNLOAD_XS_CPDA(13),
 // XS_JPCPDA
 DOWNLOAD_XS_JPCPDA(10027),

 DOWNLOAD_ATTACHMENT(10028),
        // XS_CPBMQYDY
        DOWNLOAD_XS_CPBMQYDY(10029),
        // XS_KHDA
        DOWNLOAD_XS_KHDA(15),
        // XS_KHJFRB
        DOWNLOAD_XS_KHJFRB(10030),
        // XS_KCRB
        DOWNLOAD_XS_KCRB(16),
        // CW_YISK
        DOWNLOAD_CW_YISK(10031),
        // XS_YWYKQCB
        DOWNLOAD_XS_YWYKQCB(10032),
        // XS_CKZB
        DOWNLOAD_XS_CKZB_HIS(10033),
        // XS_CKCB
        DOWNLOAD_XS_CKCB_HIS(10034),
        // XT_YHZQXS
        DOWNLOAD_XT_YHZQXS(10035),
        // XS_YWYXLDY
        DOWNLOAD_XS_YWYXLDY(10036),
        // XT_XTCS
        DOWNLOAD_XT_XTCS(10037),
        // XS_DDFSCWB
        DOWNLOAD_XS_DDFSCWB(10038),
        // XS_PTXX
        DOWNLOAD_XS_PTXX(10039),
        // XS_CLDA
        DOWNLOAD_XS_CLDA(10041),   // XS_DDZB_2
        DOWNLOAD_XS_DDZB_2_PS(10042),   //XS_YHPPDY
        DOWNLOAD_XS_YHPPDY(10043), //XS_YWYKHDY
		DownLoad_XS_YHYWYDY(10044),
		Download_ZC_GDZCLB(10045),  //ZC_GDZCLB
		Download_ZC_GDZC(10046),    //ZC_GDZC
		Download_CLXY(10047),       //XS_CLXY
		Download_GSDA(10048),		//XS_GSDA
		Download_YWYSalesInfo(10049),  //下载营业员的月销售目标、月销售累计
		DOWNLOAD_XS_SYBPPDY_SYB(10050),
		Download_YWYDA(10051),		// XS_YGDA
		//下载客户档案全部
		DOWNLOAD_XS_KHDA_TEMP(10052);  
	
	/**
	 * Must stay without an initializer. Enum constants are built before static field initializers
	 * run, so an initializer here would replace the map after every constructor had already filled
	 * it.
	 */
	public static HashMap<Integer, DownloadType> typeMap;
	public int code;

	private DownloadType(int code) {
		this.code = code;
		// Each constant registers its code while it is being built. A repeated code would silently
		// replace the earlier entry in typeMap, so codes must stay unique.
		getTypeMap().put(code, this);
	}

	/**
	 * Creates the map on first use. This lets the constructors register before class
	 * initialization reaches the static fields; Java does not let them touch typeMap directly.
	 * Once initialization is done, the map holds one entry per constant.
	 */
	public synchronized static HashMap<Integer, DownloadType> getTypeMap() {
		if (typeMap == null)
			typeMap = new HashMap<Integer, DownloadType>();
		return typeMap;
	}

}
