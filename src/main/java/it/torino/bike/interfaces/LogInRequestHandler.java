/*
 * Receives each service answer as a key and its string value.
 */
package it.torino.bike.interfaces;

public interface LogInRequestHandler {
	public void setKeyOnResponse(String key, String value);
}
