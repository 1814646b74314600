/*
 * Holds code, name and remark text, all starting empty; the constructor only calls
 * GuidHelper.emptyGuid.
 */
package app.config;

import app.util2.GuidHelper;

public class TextDefaults {
	public String code = "";
	public String name = "";
	public String remark = "";

	public TextDefaults() {
		GuidHelper.emptyGuid();
		GuidHelper.emptyGuid();
		GuidHelper.emptyGuid();
		GuidHelper.emptyGuid();
	}
}
