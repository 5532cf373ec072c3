/*
 * Parses a Google Directions XML response with SAX, doing all the parsing inside the constructor,
 * so the getters only hold results once construction returns. Each start tag appends "." plus its
 * local name to currentNode, and each end tag removes it. characters compares that dotted path
 * with fixed paths to collect step instructions, summed step distances, the route summary and the
 * overview polyline. Text for one element may arrive in several characters calls, so instructions,
 * summary and polyline are built by appending.
 */
package it.torino.bike.engine;

import it.torino.bike.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

public class GoogleMapXmlParser extends DefaultHandler {

	private static final String LABEL = GoogleMapXmlParser.class.getSimpleName();

	// current tree path
	private String currentNode = "";
	// data (in)
	private StringBuffer data = new StringBuffer();
	// misc
	private Vector<String> instructions = new Vector<String>();
	// route points
	private String coordinates = null, latitude = null,polyline = null, longitude = null;
	
	private String summary = null;
	private int distance = 0;
	
	// indicates the event on content within the current node
	private boolean openNode = false; 

	public GoogleMapXmlParser(InputStream is) throws IOException, SAXException, ParserConfigurationException {
		SAXParserFactory spf = SAXParserFactory.newInstance();
		// Namespace awareness makes the reader pass a localName, and the path tracking is built
		// from it.
		spf.setNamespaceAware(true);
		SAXParser sp = spf.newSAXParser();
		XMLReader xr = sp.getXMLReader();
		// don't resolve external entities, where the parser supports it
		try {
			// setFeature throws a SAXException subclass when the reader does not recognise or
			// support a feature; catching it lets parsing go on without the setting.
			xr.setFeature("http://xml.org/sax/features/external-general-entities", false);
			xr.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		} catch (SAXException e) {
			Log.v(LABEL, "external entity features not supported");
		}
		xr.setContentHandler(this);
		xr.parse(new InputSource(is));
	}

	public StringBuffer getData() {
		return data;
	}

	public void startDocument() throws SAXException {
		Log.v(LABEL, "start document");
	}

	public void endDocument() throws SAXException {
		Log.v(LABEL, "end document");
	}

	public void startElement(String namespaceURI, String localName, String qName, Attributes atts) throws SAXException {
		// reset the instruction
		openNode = true;
		currentNode += "." + localName;
		Log.v(LABEL, "\t" + currentNode);
	}

	public void endElement(String namespaceURI, String localName, String qName) throws SAXException {
		// backprop one step in the path tree
		openNode = false;
		// Cuts the path back to just before the last occurrence of the closing name, e.g.
		// ".DirectionsResponse.route" on </route> becomes ".DirectionsResponse".
		currentNode = currentNode.substring(0, currentNode.lastIndexOf("." + localName));
		Log.v(LABEL, "\t" + currentNode);
	}

	public void characters(char ch[], int start, int length) {

		if (currentNode.equals(".DirectionsResponse.route.leg.step.html_instructions")) {
			String instruction = new String(ch, start, length);
			// openNode is true only for the first text chunk after a start tag, because every
			// characters call clears it at the end. That chunk starts a new instruction, and later
			// chunks are joined onto the last one.
			if (openNode)
				instructions.add(instruction);
			else
				instructions.add(instructions.remove(instructions.size() - 1) + instruction);

		}
		if (currentNode.equals(".DirectionsResponse.route.leg.step.distance.value")) {
			try {
				// Each step's distance value is added into one running total; a chunk that is not
				// a number is logged and skipped.
				distance += Integer.parseInt(new String(ch, start, length));
			} catch (Exception e) {
				Log.e(LABEL, "Impossible to parse distance", e);
			}
		}
		if (currentNode.equals(".DirectionsResponse.route.summary")) {
			if (summary == null)
				summary = "";
			summary += new String(ch, start, length);
		}
		if (currentNode.equals(".DirectionsResponse.route.overview_polyline.points")){
			polyline = (polyline != null ? polyline : "") + new String(ch, start, length);
		}
		if (currentNode.equals(".DirectionsResponse.route.leg.step.end_location.lng")) {
			longitude = new String(ch, start, length);
			coordinates = (coordinates != null ? coordinates : "") + longitude + "," + latitude + ";";
		}
		openNode = false;
	}

	/**
	 * @return the summary
	 */
	public String getSummary() {
		return summary;
	}

	/**
	 * @return the instructions
	 */
	public Vector<String> getInstructions() {
		return instructions;
	}

	/**
	 * @return the coordinates
	 */
	public String getCoordinates() {
		return coordinates;
	}

	/**
	 * Null when no overview_polyline points text was seen; GoogleMapService treats that as a
	 * response with no route.
	 */
	public String getPolyLine(){
		return polyline;
	}
	
}
