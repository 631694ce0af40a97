// Part of the tutorial-video stand-in (see VideoStandInServer): a Robolectric shadow of
// android.util.Xml for VideoIndexXmlParser. Xml.parse(InputStream, Encoding, ContentHandler) hands
// the stream to the native Expat parser, which Robolectric lacks (UnsatisfiedLinkError); this
// parses with the JDK's namespace-aware SAX parser instead, which reports elements to android.sax
// the way Expat does. Enable it with @Config(shadows = ShadowXml.class) or in the shadows list of
// robolectric.properties.
package stubs.videos;

import android.util.Xml;

import java.io.IOException;
import java.io.InputStream;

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
    protected static void parse(InputStream in, Xml.Encoding encoding, ContentHandler contentHandler)
            throws IOException, SAXException {
        SAXParserFactory factory = SAXParserFactory.newInstance();
        factory.setNamespaceAware(true);
        XMLReader reader;
        try {
            reader = factory.newSAXParser().getXMLReader();
        } catch (ParserConfigurationException e) {
            throw new SAXException(e);
        }
        reader.setContentHandler(contentHandler);
        InputSource source = new InputSource(in);
        // UTF_8 -> "UTF-8", US_ASCII -> "US-ASCII", ISO_8859_1 -> "ISO-8859-1"
        source.setEncoding(encoding.name().replace('_', '-'));
        reader.parse(source);
    }
}
