/*
 * Maps three download kinds to integer codes; each constructor registers its constant in a shared
 * map, created lazily because enum constants are built before static initializers run.
 */
package app.config;

import java.util.HashMap;

/**
 * 下载类型
 */
public enum DownloadTypeSimple {

	CheXiaoShuJuXiaZai(1),
	PeiSongShuJuXiaZai(2),
	HuoQuDingDanZhuangTai(30001);
	
	public static HashMap<Integer, DownloadTypeSimple> typeMap;
	public int code;
	
	private DownloadTypeSimple(int code) {
		this.code = code;
		getTypeMap().put(code, this);
	}
	
	public synchronized static HashMap<Integer, DownloadTypeSimple> getTypeMap() {
		if(typeMap == null)
			typeMap = new HashMap<Integer, DownloadTypeSimple>();
		return typeMap;
	}
	
}
