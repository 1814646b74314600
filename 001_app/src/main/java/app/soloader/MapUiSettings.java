/*
 * Marker interface that adds nothing to the map core's IUiSettings.
 */
package app.soloader;

import com.autonavi.amap.mapcore.interfaces.IUiSettings;

public interface MapUiSettings extends IUiSettings {
}
