/*
 * Mutable holder of subscription fields with no behaviour. All fields are strings defaulting to
 * empty, except the int counter.
 */
package it.torino.bike.objects;

public class Subscription {

	public int counter = 0;
	public String IdSubscr = "";
	public String TitleSusbcr = "";
	public String Descr = "";
	public String Total_Cost = "";
	public String IncludedCredit = "";
	public String isMunicipal = "";
	public String AggregationName = "";
	public String PayPalClientID = "";
	public String PayPalReceiverEmail = "";
	public String BT_CSEkey = "";
	public String BT_PublicKey = "";
}
