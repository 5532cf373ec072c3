/*
 * Writes three values through SecurePreferences and reads the underlying shared preferences
 * directly: no key or value there may contain the plain names or texts. A new instance then reads
 * the values back, numbers either as text or parsed. Removing one key leaves the others in place.
 */
package it.torino.bike;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import it.torino.bike.util.SecurePreferences;

/**
 * The app's preferences: stored encrypted, every value as text
 */
@RunWith(RobolectricTestRunner.class)
public class SecurePreferencesTest {

	@Test
	public void storesEncryptedAndReadsBackAsTextOrNumber() {
		Context context = RuntimeEnvironment.getApplication();
		SecurePreferences preferences = new SecurePreferences(context);
		preferences.edit().putString("user_pwd", "bici2026").putInt("order_mode", 3).putString("CITY_NUM", "2").commit();

		Map<String, ?> stored = context.getSharedPreferences("TurinBikePreferences", Context.MODE_PRIVATE).getAll();
		// Three entries for three puts, so each key becomes one stored entry and nothing else is
		// added.
		assertEquals(3, stored.size());
		for (Map.Entry<String, ?> entry : stored.entrySet())
			for (String plain : new String[] {"user_pwd", "bici2026", "order_mode", "CITY_NUM"}) {
				assertFalse(entry.getKey().contains(plain));
				assertFalse(String.valueOf(entry.getValue()).contains(plain));
			}

		SecurePreferences reread = new SecurePreferences(context);
		assertEquals("bici2026", reread.getString("user_pwd", null));
		// An int written with putInt is read back as its decimal text.
		assertEquals("3", reread.getString("order_mode", null));
		assertEquals(2, reread.getInt("CITY_NUM", 0));
		// A missing key yields the default that was passed in.
		assertEquals(-1, reread.getInt("CITY_ID", -1));

		assertTrue(reread.contains("user_pwd"));
		reread.edit().remove("user_pwd").commit();
		assertFalse(reread.contains("user_pwd"));
		assertNull(reread.getString("user_pwd", null));
		assertTrue(reread.contains("order_mode"));
	}
}
