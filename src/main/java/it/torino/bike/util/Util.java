package it.torino.bike.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class Util {
	private static final String LABEL = Util.class.getSimpleName();

	/**
	 * Reads a whole asset
	 * @param is - the asset stream
	 * @return all the bytes of the stream
	 */
	public static byte[] readFromAssetStream(InputStream is) throws IOException {
		return readFromUnknownStream(is);
	}

	/**
	 * Reads a stream of unknown length up to its end
	 * @param is - the stream
	 * @return all the bytes of the stream
	 */
	public static byte[] readFromUnknownStream(InputStream is) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[4096];
		int read;
		while ((read = is.read(buf)) != -1) {
			out.write(buf, 0, read);
		}
		return out.toByteArray();
	}

	/**
	 * Removes the JSON escapes (backslashes and double quotes) from a name sent by the service
	 */
	public static String cleanString(String s) {
		return s.replace("\\", "").replace("\"", "").trim();
	}

	public static long sec2msec(int seconds) {
		return seconds * 1000L;
	}

	public static double m2km(float meters) {
		return meters / 1000.0;
	}

	public static void Sleep(long msec) {
		try {
			Thread.sleep(msec);
		} catch (InterruptedException e) {
			Log.w(LABEL, "Sleep interrupted");
		}
	}
}
