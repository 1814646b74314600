// Stand-in for AMap Search SDK's com.amap.api.services.geocoder.GeocodeResult (forward geocoding
// result; the app never asks for one, it only appears in the listener interface).
package com.amap.api.services.geocoder;

public class GeocodeResult {
}
