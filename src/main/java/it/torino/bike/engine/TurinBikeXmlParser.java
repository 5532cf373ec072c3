/*
 * Parses an XML stream with SAX in its constructor and gathers all character data, including
 * whitespace between elements, in document order into one buffer that getData returns.
 */
package it.torino.bike.engine;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

public class TurinBikeXmlParser extends DefaultHandler {
	private static final String LABEL = TurinBikeXmlParser.class.getSimpleName();
	private String currentNode = "";
	private StringBuffer data = new StringBuffer();
	
	public TurinBikeXmlParser(InputStream sourceStream) throws IOException, SAXException, ParserConfigurationException {
		SAXParserFactory saxParserFactory = SAXParserFactory.newInstance();
		SAXParser saxParser = saxParserFactory.newSAXParser();
		XMLReader xmlReader = saxParser.getXMLReader();
		xmlReader.setContentHandler(this);
		xmlReader.setEntityResolver(this);
		// Parsing finishes inside the constructor, so getData is complete once construction
		// returns.
		xmlReader.parse(new InputSource(sourceStream));
	}
	
	public StringBuffer getData() {
		return this.data;
	}
	
	// external entities are never loaded
	@Override
	public InputSource resolveEntity(String publicId, String systemId) throws IOException, SAXException {
		// Every external entity resolves to empty input.
		return new InputSource(new StringReader(""));
	}
	
	@Override
	public void startDocument() throws SAXException {
		
	}
	
	@Override
	public void endDocument() throws SAXException {
		
	}
	
	@Override
	public void startElement(String namespaceURI, String localName, String qName, Attributes attributes) throws SAXException {
		// Tracks the element path, for example ".a.b" inside <a><b>.
		currentNode += ("." + localName);
	}
	
	@Override
	public void endElement(String namespaceURI, String localName, String qName) throws SAXException {
		currentNode = currentNode.substring(0, currentNode.lastIndexOf("." + localName));
	}
	
	@Override
	public void characters(char[] characters, int start, int length) {
		// SAX may split a text node into several calls, and appending joins them.
		this.data.append(characters, start, length);
	}
}
