/*
 * Compiles a small manifest with the server's DocumentCompiler and checks how Document reads it
 * back: resources, attributes, text with a resolved reference, cursor events, encoding for the
 * server, and rejection of bad input. Each test builds its own Document from the XML, so no cursor
 * state carries over between tests.
 */
package unnamed;

import appserver.BodyDecoder;
import appserver.DocumentCompiler;

import org.junit.Test;

import static org.junit.Assert.*;

/**
 * The binary document as the server stand-in compiles it from XML and the app reads it, and the
 * cursor rules that the app's classes rely on.
 */
public class DocumentTest
{
    /**
     * Screen s holds text, an empty b and a reference to w, which sits inside webservice ws; e is
     * an empty element that comes last.
     */
    private static final String XML = "<manifest index=\"home\"><screen id=\"s\" t=\"y\">hi<b/>#{w}</screen>"
            + "<webservice id=\"ws\"><name>Ann</name><word id=\"w\">bird</word></webservice><empty id=\"e\"/></manifest>";

    private static Document doc(String xml)
    {
        // compiled[1] is passed as the document bytes and compiled[0] as its index, the order the
        // wrong-index test relies on too.
        byte[][] compiled = DocumentCompiler.compile(xml);
        return new Document("mil.test", compiled[1], compiled[0]);
    }

    /** Encodes the content of element id as DownloadTask does for a request or a saved result. */
    private static byte[] encode(Document d, int id, boolean dynamic) throws Exception
    {
        // The end position is found by skipping the whole element, then the cursor returns and
        // steps past the start tag, so only the content gets encoded.
        d.moveTo(id);
        d.skipElement();
        int end = d.getPosition();
        d.moveTo(id);
        d.advance();
        return new Encoder(d, false, dynamic).encode(d.stream, end);
    }

    @Test
    public void xmlRoundTripsThroughTheBinaryFormat()
    {
        Document d = doc(XML);
        d.validate();
        assertEquals("home", d.getValue("index"));
        int[] items = d.getResourceIds();
        // The three top-level elements are screen, webservice and empty.
        assertEquals(3, items.length);
        assertEquals("screen", d.getType(items[0]));
        assertEquals("y", d.getAttribute(items[0], "t"));
        assertEquals("hibird", d.textOf(items[0]));
        assertEquals("b", d.getNodeName(d.getChildren(items[0])[0]));
        assertEquals(items[1], d.findId("ws"));
        // The module name is what follows the "mil." prefix of the document name.
        assertEquals("test", d.moduleName);
    }

    @Test
    public void theCursorReadsEventsAsXmlPullNumbersThem()
    {
        Document d = doc(XML);
        int s = d.findId("s");
        assertEquals("y", d.getAttribute(s, "t"));
        // getAttribute leaves the cursor on s, so getCurrentAttribute reads the same node.
        assertEquals("the same node stays under the cursor", "s", d.getCurrentAttribute("id"));
        assertEquals(Document.TEXT, d.next());
        assertEquals("hi", d.getText());
        assertEquals(Document.START_TAG, d.next());
        assertEquals(Document.END_TAG, d.next());
        assertEquals("b", d.getName());
        // The reference to w comes back as a TEXT event carrying w's text.
        assertEquals(Document.TEXT, d.next());
        assertEquals("bird", d.getText());
        assertEquals(Document.END_TAG, d.next());
        assertEquals("screen", d.getName());
        d.moveTo(d.findId("e"));
        d.next();
        d.next();
        // The two calls pass e's start and end tags; since e is last, the next event ends the
        // document.
        assertEquals(Document.END_DOCUMENT, d.next());
        // An id of -1 gives no children and null attributes rather than failing.
        assertEquals(0, d.getChildren(-1).length);
        assertNull(d.getAttribute(-1, "id"));
    }

    @Test
    public void anEncodedItemReadsBackOnTheServerAsItsContent() throws Exception
    {
        Document d = doc(XML);
        org.w3c.dom.Element item = BodyDecoder.decode(encode(d, d.findId("ws"), false));
        assertEquals("Ann", BodyDecoder.text(item, "name"));
        assertEquals("bird", BodyDecoder.text(item, "word"));
        // Only name and word come through, with no wrapper element for ws itself.
        assertEquals(2, item.getChildNodes().getLength());
    }

    @Test
    public void anElementReferenceIsInlinedByTheEncoder() throws Exception
    {
        Document d = doc(XML);
        // The saved copy has no index; the dynamic encoding turns the reference into plain text.
        Document copy = new Document("mil.saved", encode(d, d.findId("s"), true), null);
        copy.rewind();
        assertEquals(Document.TEXT, copy.next());
        // These calls pass b's start and end tags to reach the inlined text.
        copy.next();
        copy.next();
        copy.next();
        assertEquals("bird", copy.getText());
    }

    /**
     * The timeout fails the test rather than hanging if reading does not stop at the end of the
     * data.
     */
    @Test(timeout = 10000)
    public void aStringCutOffBeforeItsZeroEndsWithTheData()
    {
        assertEquals("ab", new ByteStream(new byte[] {'a', 'b'}).readString());
        assertArrayEquals(new char[] {'a', 'b'}, new ByteStream(new byte[] {'a', 'b'}).readChars());
    }

    @Test
    public void bytesThatAreNoDocumentOrDoNotMatchTheIndexFailToParse()
    {
        byte[][] compiled = DocumentCompiler.compile(XML);
        try
        {
            new Document("resource.logo", new byte[] {(byte) 0x89, 'P', 'N', 'G'}, null).parse();
            fail("a PNG parsed");
        }
        catch (RuntimeException expected)
        {
        }
        try
        {
            // Correct document bytes with an index that does not match them.
            new Document("mil.x", compiled[1], new byte[] {1}).parse();
            fail("a wrong index parsed");
        }
        catch (RuntimeException expected)
        {
        }
        try
        {
            // A root other than manifest fails validate.
            doc("<module/>").validate();
            fail("a module passed as a manifest");
        }
        catch (RuntimeException expected)
        {
        }
    }
}
