package f.o.a.bluetooth;

/**
 * A link to a printer that bytes can be written to.
 */
public interface Connection {
	void write(byte[] data);
}
