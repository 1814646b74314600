/*
 * Looks up a street address for a coordinate pair through a reverse-geocoding web API, running as
 * a Callable on a worker thread. call fetches the JSON response, reads it fully into memory and
 * returns the formatted address. It returns an empty string when the status is not 1.
 */
package app.geo;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.concurrent.Callable;

import org.json.JSONException;
import org.json.JSONObject;

public final class ReverseGeocodeTask implements Callable
{
	public final double latitude;
	public final double longitude;

	public ReverseGeocodeTask(final double latitude, final double longitude) {
		this.latitude = latitude;
		this.longitude = longitude;
	}

	@Override
	public Object call() throws IOException, JSONException {
		// Lowers the priority of whichever thread runs call, and the priority stays lowered after
		// call returns.
		android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
		final URLConnection conn = new URL("http://restapi.amap.com/v3/geocode/regeo?output=json&location=" + this.latitude + "," + this.longitude + "&key=YOUR_AMAP_KEY&radius=0&extensions=base").openConnection();
		// Connect and read each time out after 4 seconds, and a timeout surfaces as an IOException
		// to the caller.
		conn.setConnectTimeout(4000);
		conn.setReadTimeout(4000);
		final InputStream inputStream = conn.getInputStream();
		final byte[] buffer = new byte[4096];
		final ByteArrayOutputStream baos = new ByteArrayOutputStream();
		int length;
		while ((length = inputStream.read(buffer)) != -1) {
			baos.write(buffer, 0, length);
		}
		baos.flush();
		inputStream.close();
		final String response = baos.toString();
		baos.close();
		final JSONObject jsonObject = new JSONObject(response);
		// A missing status or regeocode field throws JSONException to the caller rather than
		// returning an empty string.
		if (jsonObject.getInt("status") == 1) {
			return jsonObject.getJSONObject("regeocode").getString("formatted_address");
		}
		return "";
	}
}
