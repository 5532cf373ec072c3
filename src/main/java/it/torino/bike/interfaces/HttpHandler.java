package it.torino.bike.interfaces;

/**
 * Receiver of the responses of {@link it.torino.bike.engine.HttpManager}
 */
public interface HttpHandler {
	/**
	 * @param key - the key of the request
	 * @param url - the requested url
	 * @param data - the response body, null on error
	 */
	public void onResponseReceived(long key, String url, String data);
}
