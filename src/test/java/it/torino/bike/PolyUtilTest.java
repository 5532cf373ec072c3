/*
 * Decodes an encoded polyline into points and checks the count and each coordinate against the
 * expected table.
 */
package it.torino.bike;

import static org.junit.Assert.assertEquals;

import com.google.android.gms.maps.model.LatLng;

import java.util.List;

import org.junit.Test;

import it.torino.bike.util.PolyUtil;

/**
 * The route's polyline, decoded as Google's encoded polyline format documents it
 */
public class PolyUtilTest {

	@Test
	public void decodesGooglesDocumentedExample() {
		List<LatLng> path = PolyUtil.decode("_p~iF~ps|U_ulLnnqC_mqNvxq`@");

		double[][] expected = {{38.5, -120.2}, {40.7, -120.95}, {43.252, -126.453}};
		assertEquals(expected.length, path.size());
		for (int i = 0; i < expected.length; i++) {
			// A tolerance of 1e-5 degrees, the format's precision, absorbs floating-point rounding
			// in the decoder.
			assertEquals(expected[i][0], path.get(i).latitude, 1e-5);
			assertEquals(expected[i][1], path.get(i).longitude, 1e-5);
		}
	}
}
