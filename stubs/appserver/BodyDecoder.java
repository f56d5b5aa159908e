/*
 * Stand-in for the app server and media service that the real app talks to, written for local
 * runs and tests. This part decodes the binary request body the app posts (unnamed.Encoder's
 * output) into a DOM.
 */
package appserver;

import java.io.StringWriter;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import unnamed.Document;

/**
 * Decodes a posted body: the data header, the string table, then a fragment of elements and inline
 * strings (what unnamed.Encoder writes for a posted item), maybe followed by a stray END.
 * The fragment is put under a wrapper element named "body". Decoding is lenient: it stops at the
 * first byte it cannot read and keeps what it has.
 */
public final class BodyDecoder {
  private final byte[] in;
  private int pos;
  private byte[] table;
  private org.w3c.dom.Document doc;

  private BodyDecoder(byte[] in) {
    this.in = in;
  }

  /** Decodes a body; returns the wrapper element "body" holding the fragment. */
  public static Element decode(byte[] body) {
    BodyDecoder d = new BodyDecoder(body == null ? new byte[0] : body);
    try {
      d.doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
    } catch (Exception e) {
      throw new IllegalStateException(e);
    }
    Element root = d.doc.createElement("body");
    d.doc.appendChild(root);
    try {
      d.readHeader();
      while (d.pos < d.in.length) {
        if (d.peek() == Document.END) {
          d.pos++; // stray END after the fragment
        } else if (!d.node(root)) {
          break;
        }
      }
    } catch (RuntimeException e) {
      // truncated or malformed: keep what was decoded
    }
    return root;
  }

  /** The text of the first element named name under root (any depth), or "" when there is none. */
  public static String text(Element root, String name) {
    NodeList list = root.getElementsByTagName(name);
    return list.getLength() == 0 ? "" : list.item(0).getTextContent();
  }

  /** Serializes a node as XML, without declaration. */
  public static String toXml(Node node) {
    try {
      Transformer t = TransformerFactory.newInstance().newTransformer();
      t.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
      StringWriter out = new StringWriter();
      t.transform(new DOMSource(node), new StreamResult(out));
      return out.toString();
    } catch (Exception e) {
      throw new IllegalStateException(e);
    }
  }

  private int peek() {
    return pos < in.length ? in[pos] & 0xff : -1;
  }

  private int read() {
    if (pos >= in.length) {
      throw new IllegalStateException("unexpected end of body");
    }
    return in[pos++] & 0xff;
  }

  private int readVarint() {
    int v = 0;
    int b;
    do {
      b = read();
      v = (v << 7) | (b & 0x7f);
    } while ((b & 0x80) != 0);
    return v;
  }

  private String readString() {
    StringBuilder sb = new StringBuilder();
    int b;
    while ((b = read()) != 0) {
      sb.append((char) b);
    }
    return sb.toString();
  }

  private void readHeader() {
    if (in.length == 0) {
      table = new byte[0];
      return;
    }
    read(); // version
    readVarint(); // public id
    readVarint(); // charset
    int n = readVarint();
    if (pos + n > in.length) {
      throw new IllegalStateException("string table past end of body");
    }
    table = new byte[n];
    System.arraycopy(in, pos, table, 0, n);
    pos += n;
  }

  private String name(int offset) {
    StringBuilder sb = new StringBuilder();
    for (int i = offset; i < table.length && table[i] != 0; i++) {
      sb.append((char) (table[i] & 0xff));
    }
    return sb.toString();
  }

  private static boolean isValueToken(int t) {
    return t == Document.STR_I;
  }

  /** Reads one inline string token. */
  private String valueToken() {
    read();
    return readString();
  }

  /** Reads one element or text token into parent; false when the next byte is neither. */
  private boolean node(Element parent) {
    int t = peek();
    if (isValueToken(t)) {
      parent.appendChild(doc.createTextNode(valueToken()));
      return true;
    }
    if (t != Document.LITERAL && t != Document.LITERAL_C && t != Document.LITERAL_A
        && t != Document.LITERAL_AC) {
      return false;
    }
    pos++;
    Element e = doc.createElement(name(readVarint()));
    parent.appendChild(e);
    if (t == Document.LITERAL_A || t == Document.LITERAL_AC) {
      int a;
      while ((a = read()) != Document.END) {
        if (a != Document.LITERAL) {
          throw new IllegalStateException("bad attribute token " + a);
        }
        String attr = name(readVarint());
        StringBuilder value = new StringBuilder();
        while (isValueToken(peek())) {
          value.append(valueToken());
        }
        e.setAttribute(attr, value.toString());
      }
    }
    if (t == Document.LITERAL_C || t == Document.LITERAL_AC) {
      while (peek() != -1) {
        if (peek() == Document.END) {
          pos++;
          break;
        }
        if (!node(e)) {
          throw new IllegalStateException("bad content token " + peek());
        }
      }
    }
    return true;
  }
}
