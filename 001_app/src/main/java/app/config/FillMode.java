/*
 * Lists the fill modes with codes 0, 1 and 2. The constructor only records each constant in a
 * lazily created shared map, keeping no code field.
 */
package app.config;

import java.util.HashMap;

public enum FillMode {
	NoFill(0),
	BigUnit(1),
	SmallUnit(2);
 
	
	FillMode(int code) {
		getCodeMap().put(code,this);
	}
	
	public static HashMap<Integer, FillMode> codeMap;
	
	// thread safe 
	public synchronized static HashMap<Integer, FillMode> getCodeMap() {
 		if (codeMap == null) {
			codeMap = new HashMap<Integer, FillMode>();
		}
		return codeMap;
	}
}
