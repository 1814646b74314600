/*
 * Checked exception carrying only a message; socket and IO errors are passed in as their message
 * text.
 */
package f.o.a.bluetooth;

public class ConnectionException extends Exception {
	public ConnectionException(String message) {
		super(message);
	}
}
