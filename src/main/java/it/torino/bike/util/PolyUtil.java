/*
 * Decodes an encoded polyline into points. Each point is two variable-length deltas, latitude then
 * longitude, added to running totals and scaled by 1e-5; a truncated string throws from charAt.
 */
package it.torino.bike.util;

import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.List;

/**
 * Decoder of Google's encoded polyline format (precision 1e5)
 */
public class PolyUtil {

	public static List<LatLng> decode(String encodedPath) {
		List<LatLng> path = new ArrayList<LatLng>();
		int index = 0;
		int lat = 0;
		int lng = 0;
		while (index < encodedPath.length()) {
			int[] delta = new int[2];
			for (int d = 0; d < 2; d++) {
				int result = 0;
				int shift = 0;
				int b;
				do {
					b = encodedPath.charAt(index++) - 63;
					result |= (b & 0x1f) << shift;
					shift += 5;
				} while (b >= 0x20);
				// Undoes the sign folding: result 3 is odd, so ~1 = -2, while result 4 gives 2.
				delta[d] = (result & 1) != 0 ? ~(result >> 1) : (result >> 1);
			}
			lat += delta[0];
			lng += delta[1];
			path.add(new LatLng(lat * 1e-5, lng * 1e-5));
		}
		return path;
	}
}
