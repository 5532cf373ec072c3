/*
 * Wraps a private SharedPreferences file so that keys and values are AES-encrypted and
 * Base64-encoded before storage and decrypted on read. Reads go through getString, which encrypts
 * the requested key to find the entry, and getInt builds on it. The Editor encrypts each key and
 * value the same way before passing it to the underlying editor. The secret joins the package name
 * and the device's ANDROID_ID, so entries written under one secret cannot be found under another.
 */
package it.torino.bike.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;
import android.util.Base64;

import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Set;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * SharedPreferences whose keys and values are stored encrypted (AES), with a key derived
 * from this install.<br/>
 * Every value is stored as text: a value stored with putInt reads back with getString and the other way round.
 */
public class SecurePreferences {
	private static final String LABEL = SecurePreferences.class.getSimpleName();
	private static final String PREFERENCES_FILE = "TurinBikePreferences";

	private SharedPreferences preferences;
	private String secret;

	public SecurePreferences(Context context) {
		preferences = context.getSharedPreferences(PREFERENCES_FILE, Context.MODE_PRIVATE);
		secret = context.getPackageName() + Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
	}

	/**
	 * @return Base64 (no line breaks) of AES/ECB/PKCS5Padding over the UTF-8 text,
	 * the key being the first 16 bytes of SHA-256(secret)
	 */
	public static String encrypt(String text, String secret) {
		try {
			byte[] encrypted = cipher(Cipher.ENCRYPT_MODE, secret).doFinal(text.getBytes("UTF-8"));
			return Base64.encodeToString(encrypted, Base64.NO_WRAP);
		} catch (Exception e) {
			throw new IllegalStateException("encrypt", e);
		}
	}

	public static String decrypt(String encrypted, String secret) {
		try {
			byte[] text = cipher(Cipher.DECRYPT_MODE, secret).doFinal(Base64.decode(encrypted, Base64.NO_WRAP));
			return new String(text, "UTF-8");
		} catch (Exception e) {
			// Any failure, such as malformed Base64 or a padding error from a different secret, is
			// rethrown unchecked as IllegalStateException.
			throw new IllegalStateException("decrypt", e);
		}
	}

	private static Cipher cipher(int mode, String secret) throws Exception {
		// SHA-256 gives 32 bytes; keeping the first 16 makes an AES-128 key.
		byte[] key = Arrays.copyOf(MessageDigest.getInstance("SHA-256").digest(secret.getBytes("UTF-8")), 16);
		Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
		cipher.init(mode, new SecretKeySpec(key, "AES"));
		return cipher;
	}

	public String getString(String key, String defValue) {
		// Lookup works because encryption with a fixed key and no IV is deterministic: the same
		// key text always maps to the same stored name.
		String value = preferences.getString(encrypt(key, secret), null);
		return (value != null ? decrypt(value, secret) : defValue);
	}

	public int getInt(String key, int defValue) {
		String value = getString(key, null);
		// A stored value that is not decimal integer text makes parseInt throw
		// NumberFormatException.
		return (value != null ? Integer.parseInt(value) : defValue);
	}

	public boolean contains(String key) {
		return preferences.contains(encrypt(key, secret));
	}

	public SharedPreferences.Editor edit() {
		return new Editor(preferences.edit());
	}

	private class Editor implements SharedPreferences.Editor {
		private SharedPreferences.Editor editor;

		Editor(SharedPreferences.Editor editor) {
			this.editor = editor;
		}

		@Override
		public SharedPreferences.Editor putString(String key, String value) {
			// A null value deletes the entry instead of storing it.
			if (value == null)
				return remove(key);
			editor.putString(encrypt(key, secret), encrypt(value, secret));
			return this;
		}

		@Override
		public SharedPreferences.Editor putInt(String key, int value) {
			// Stored as decimal text, so 42 becomes "42" and getString reads it back as that
			// string.
			return putString(key, Integer.toString(value));
		}

		@Override
		public SharedPreferences.Editor remove(String key) {
			editor.remove(encrypt(key, secret));
			return this;
		}

		@Override
		public boolean commit() {
			return editor.commit();
		}

		@Override
		public void apply() {
			// Delegates to commit, so the write happens synchronously and its result is dropped.
			commit();
		}

		/**
		 * Only string and int values are supported; the other value kinds and clear throw.
		 */
		@Override
		public SharedPreferences.Editor putStringSet(String key, Set<String> values) {
			throw new UnsupportedOperationException(LABEL + ": putStringSet");
		}

		@Override
		public SharedPreferences.Editor putLong(String key, long value) {
			throw new UnsupportedOperationException(LABEL + ": putLong");
		}

		@Override
		public SharedPreferences.Editor putFloat(String key, float value) {
			throw new UnsupportedOperationException(LABEL + ": putFloat");
		}

		@Override
		public SharedPreferences.Editor putBoolean(String key, boolean value) {
			throw new UnsupportedOperationException(LABEL + ": putBoolean");
		}

		@Override
		public SharedPreferences.Editor clear() {
			throw new UnsupportedOperationException(LABEL + ": clear");
		}
	}
}
