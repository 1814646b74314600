/*
 * Empty interface with no methods, so implementers take on no obligations.
 */
package app.soloader;

public interface Listener {
}
