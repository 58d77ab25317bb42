/*
 * Stands in for android.util.Xml.parse, whose expat-based parser is native and missing under
 * Robolectric (UnsatisfiedLinkError in ExpatParser). The text goes to the JDK's own SAX parser,
 * namespace-aware as expat is on a device, so handlers get local names and namespace URIs.
 * Only the two forms the app calls: parse(String, handler) (NMCContext, Ldmr) and
 * parse(InputStream, Encoding, handler) (IconResolver). Listed in robolectric.properties.
 */
package hoststub;

import android.util.Xml;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.xml.sax.ContentHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

@Implements(Xml.class)
public class ShadowXml {

	@Implementation
	protected static void parse(String xml, ContentHandler handler) throws SAXException {
		try {
			parse(new InputSource(new StringReader(xml)), handler);
		} catch (IOException e) {
			throw new SAXException(e);
		}
	}

	@Implementation
	protected static void parse(InputStream in, Xml.Encoding encoding, ContentHandler handler)
			throws IOException, SAXException {
		InputSource source = new InputSource(in);
		// US_ASCII -> US-ASCII, UTF_8 -> UTF-8, ISO_8859_1 -> ISO-8859-1
		source.setEncoding(encoding.name().replace('_', '-'));
		parse(source, handler);
	}

	private static void parse(InputSource source, ContentHandler handler) throws IOException, SAXException {
		try {
			// The JDK's built-in factory: the service lookup could find the platform's expat one.
			SAXParserFactory factory = SAXParserFactory.newDefaultInstance();
			factory.setNamespaceAware(true);
			XMLReader reader = factory.newSAXParser().getXMLReader();
			reader.setContentHandler(handler);
			reader.parse(source);
		} catch (ParserConfigurationException e) {
			throw new SAXException(e);
		}
	}
}
