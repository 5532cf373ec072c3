/*
 * Parses a directions XML answer held in memory and checks what the parser extracts: the route
 * summary, each step's instruction text and the overview polyline.
 */
package it.torino.bike;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import it.torino.bike.engine.GoogleMapXmlParser;

/**
 * The directions answer parsed: summary, polyline, and each instruction whole even when the parser
 * hands its text in pieces (entities)
 */
@RunWith(RobolectricTestRunner.class)
public class RouteParserTest {

	@Test
	public void instructionsInPiecesAreJoined() throws Exception {
		// The first instruction holds escaped markup and the polyline a numeric character
		// reference, so their text can arrive in several character callbacks that the parser must
		// join.
		String answer = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><DirectionsResponse><status>OK</status><route>"
				+ "<summary>Via Roma</summary>"
				+ "<leg><step><html_instructions>Procedi su &lt;b&gt;Via Roma&lt;/b&gt;</html_instructions>"
				+ "<distance><value>350</value></distance><end_location><lat>45.0677</lat><lng>7.6825</lng></end_location></step>"
				+ "<step><html_instructions>Arriva a: Piazza Castello</html_instructions>"
				+ "<distance><value>120</value></distance><end_location><lat>45.0712</lat><lng>7.6855</lng></end_location></step></leg>"
				+ "<overview_polyline><points>_p~iF~ps&#124;U_ulLnnqC</points></overview_polyline></route></DirectionsResponse>";
		GoogleMapXmlParser parser = new GoogleMapXmlParser(new ByteArrayInputStream(answer.getBytes(StandardCharsets.UTF_8)));

		assertEquals("Via Roma", parser.getSummary());
		assertEquals(2, parser.getInstructions().size());
		// The entities come back as real angle brackets, and the tags are kept as text.
		assertEquals("Procedi su <b>Via Roma</b>", parser.getInstructions().get(0));
		assertEquals("Arriva a: Piazza Castello", parser.getInstructions().get(1));
		// &#124; is the XML reference for the vertical bar, which must appear in its place.
		assertEquals("_p~iF~ps|U_ulLnnqC", parser.getPolyLine());
	}
}
