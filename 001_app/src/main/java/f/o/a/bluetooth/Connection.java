package f.o.a.bluetooth;

/**
 * Marker interface with no methods.
 */
public interface Connection {
}
