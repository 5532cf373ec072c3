/*
 * Mutable holder of trip fields, all strings defaulting to empty, plus an int counter.
 */
package it.torino.bike.objects;

public class Tour {
	
	public int counter = 0;
	public String Id_Trip = "";
	public String dataPrelievo = "";
	public String dataRiconsegna = "";
	public String StazPrelievo = "";
	public String StazRiconsegna = "";
	public String minViaggio = "";
	public String costo = "";
}
