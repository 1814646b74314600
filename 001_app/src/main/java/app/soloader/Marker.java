/*
 * Empty interface that declares no methods.
 */
package app.soloader;

public interface Marker {
}
