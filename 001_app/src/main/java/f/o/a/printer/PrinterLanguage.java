/*
 * Enumerates the two supported printer command languages, and toString returns each one's code
 * string.
 */
package f.o.a.printer;

/**
 * Represents the supported printer languages.
 */
public enum PrinterLanguage {
	ZPL("ZPL"), CPCL("CPCL");

	public final String code;

	private PrinterLanguage(String alias) {
		this.code = alias;
	}

	@Override
	public String toString() {
		return this.code;
	}
}
