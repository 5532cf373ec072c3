/*
 * Puts one Torino address in the shadowed Geocoder, types part of it into the search panel, and
 * checks that the result list shows it. Picking the result starts the station map with the
 * address, and the map then centres on its coordinates.
 */
package it.torino.bike;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.location.Address;
import android.widget.EditText;
import android.widget.ListView;

import java.util.Locale;

import org.junit.Test;
import org.robolectric.annotation.Config;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;

/**
 * An address found through the Geocoder and picked: the map centred there
 */
@Config(shadows = GeocoderShadow.class)
public class AddressSearchTest extends AppHarness {

	@Test
	public void pickedAddressCentresTheMap() {
		Address address = new Address(Locale.ITALY);
		address.setAddressLine(0, "Via Roma 1");
		address.setAddressLine(1, "Torino");
		address.setLatitude(45.0677);
		address.setLongitude(7.6825);
		GeocoderShadow.addresses.add(address);

		SearchPanel search = launch(new Intent("it.torino.bike.ACTION_SHOW_SEARCH"));
		((EditText) search.findViewById(R.id.search_editText)).setText("Via Roma");
		ListView results = (ListView) search.findViewById(R.id.search_listView);
		assertEquals(1, results.getAdapter().getCount());
		// The address lines appear joined by a space.
		assertEquals("Via Roma 1 Torino", results.getAdapter().getItem(0));

		// The shadowed list needs its item views built before an item click can be performed.
		shadowOf(results).populateItems();
		shadowOf(results).performItemClick(0);
		Intent toMap = nextStarted("it.torino.bike.ACTION_SHOW_STATION_MAP");
		assertEquals("Via Roma 1 Torino", toMap.getStringExtra("address"));

		StationMapPanel map = launch(toMap);
		MapView mapView = (MapView) map.findViewById(R.id.mapStationMap);
		// The centre pixel is projected back to a point in microdegrees.
		GeoPoint centre = mapView.getProjection().fromPixels(mapView.getWidth() / 2, mapView.getHeight() / 2);
		// Dividing by 1e6 gives degrees; a 1e-4 tolerance allows for pixel rounding.
		assertEquals(45.0677, centre.getLatitudeE6() / 1e6, 1e-4);
		assertEquals(7.6825, centre.getLongitudeE6() / 1e6, 1e-4);
	}
}
