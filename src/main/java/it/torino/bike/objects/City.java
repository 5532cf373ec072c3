/*
 * Plain holder of a city's five string fields. They start empty, but the constructor stores
 * whatever it receives, including null.
 */
package it.torino.bike.objects;

public class City {
	
	public static final String LABEL = City.class.getSimpleName();
	
	public String id = "";
	public String name = "";
	public String extended = "";
	public String mechaniclock = "";
	public String accountCreationMode = "";
	
	public City(String id, String name, String extended, String mechanicLock, String accountCreationMode) {
		this.id = id;
		this.name = name;
		this.extended = extended;
		this.mechaniclock = mechanicLock;
		this.accountCreationMode = accountCreationMode;
	}
}
