/*
 * Stand-in for the app server and media service that the real app talks to, written for local
 * runs and tests. This part compiles plain XML into the binary document the app reads (the format
 * is described in unnamed.Document).
 */
package appserver;

import java.io.ByteArrayOutputStream;
import java.io.StringReader;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.helpers.DefaultHandler;

import unnamed.Document;

/**
 * Compiles XML into a binary document: an index (the data offset of every element, in document
 * order) and the data (header, string table of element and attribute names, then the elements).
 * "${name}" in text or attribute values becomes a value reference, "#{id}" an element reference to
 * the element whose id attribute is id (left as text when there is no such element).
 */
public final class DocumentCompiler {
  private static final Pattern REF = Pattern.compile("\\$\\{([^}]+)\\}|#\\{([^}]+)\\}");

  private DocumentCompiler() {
  }

  /**
   * Compiles an XML string. Returns {index, data}.
   *
   * @throws IllegalArgumentException when the text is not well-formed XML
   */
  public static byte[][] compile(String xml) {
    return compile(parse(xml));
  }

  /** Compiles an XML string into the payload the server sends: varint(indexLen) + index + data. */
  public static byte[] compilePayload(String xml) {
    return payload(compile(xml));
  }

  /** Joins {index, data} into varint(indexLen) + index + data. */
  public static byte[] payload(byte[][] doc) {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    writeVarint(out, doc[0].length);
    out.write(doc[0], 0, doc[0].length);
    out.write(doc[1], 0, doc[1].length);
    return out.toByteArray();
  }

  /** Writes a varint: 7 bits per byte, most significant group first, high bit on all but the last. */
  static void writeVarint(ByteArrayOutputStream out, int value) {
    int shift = 28;
    while (shift > 0 && (value >>> shift) == 0) {
      shift -= 7;
    }
    for (; shift > 0; shift -= 7) {
      out.write(((value >>> shift) & 0x7f) | 0x80);
    }
    out.write(value & 0x7f);
  }

  // ---- parsing into a small tree (SAX keeps attributes in document order) ----

  private static final class Node {
    final String name;
    final List<String[]> attrs = new ArrayList<String[]>();
    /** Node or String (trimmed, never whitespace-only). */
    final List<Object> children = new ArrayList<Object>();

    Node(String name) {
      this.name = name;
    }

    String attr(String key) {
      for (String[] a : attrs) {
        if (a[0].equals(key)) {
          return a[1];
        }
      }
      return null;
    }
  }

  private static Node parse(String xml) {
    try {
      SAXParserFactory factory = SAXParserFactory.newInstance();
      try {
        factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
      } catch (Exception ignored) {
        // not supported by this parser
      }
      SAXParser parser = factory.newSAXParser();
      final Node[] root = new Node[1];
      final Deque<Node> stack = new ArrayDeque<Node>();
      final StringBuilder text = new StringBuilder();
      DefaultHandler handler = new DefaultHandler() {
        private void flush() {
          String t = text.toString().trim();
          text.setLength(0);
          if (!t.isEmpty() && !stack.isEmpty()) {
            stack.peek().children.add(t);
          }
        }

        @Override
        public void startElement(String uri, String local, String qName, Attributes atts) {
          flush();
          Node n = new Node(qName);
          for (int i = 0; i < atts.getLength(); i++) {
            n.attrs.add(new String[] {atts.getQName(i), atts.getValue(i)});
          }
          if (stack.isEmpty()) {
            root[0] = n;
          } else {
            stack.peek().children.add(n);
          }
          stack.push(n);
        }

        @Override
        public void endElement(String uri, String local, String qName) {
          flush();
          stack.pop();
        }

        @Override
        public void characters(char[] ch, int start, int length) {
          text.append(ch, start, length);
        }
      };
      parser.parse(new InputSource(new StringReader(xml)), handler);
      return root[0];
    } catch (Exception e) {
      throw new IllegalArgumentException("Not well-formed XML: " + e.getMessage(), e);
    }
  }

  // ---- writing ----

  private static byte[][] compile(Node root) {
    Map<String, Integer> names = new LinkedHashMap<String, Integer>();
    ByteArrayOutputStream table = new ByteArrayOutputStream();
    collectNames(root, names, table);
    Map<String, Integer> ids = new HashMap<String, Integer>();
    collectIds(root, ids);
    // Element references hold data offsets, whose varint sizes move later offsets: write until the
    // offsets of the referenced elements no longer change (offsets only grow, so this ends).
    for (int pass = 0; pass < 64; pass++) {
      Writer w = new Writer(names, ids);
      w.header(table.toByteArray());
      w.element(root);
      if (w.found.equals(ids)) {
        return new byte[][] {w.index.toByteArray(), w.data.toByteArray()};
      }
      ids = w.found;
    }
    throw new IllegalStateException("element reference offsets do not settle");
  }

  private static void collectNames(Node n, Map<String, Integer> names, ByteArrayOutputStream table) {
    addName(n.name, names, table);
    for (String[] a : n.attrs) {
      addName(a[0], names, table);
    }
    for (Object c : n.children) {
      if (c instanceof Node) {
        collectNames((Node) c, names, table);
      }
    }
  }

  private static void addName(String name, Map<String, Integer> names, ByteArrayOutputStream table) {
    if (!names.containsKey(name)) {
      names.put(name, table.size());
      writeChars(table, name);
      table.write(0);
    }
  }

  private static void collectIds(Node n, Map<String, Integer> ids) {
    String id = n.attr("id");
    if (id != null && !ids.containsKey(id)) {
      ids.put(id, 0);
    }
    for (Object c : n.children) {
      if (c instanceof Node) {
        collectIds((Node) c, ids);
      }
    }
  }

  /** One char per byte (ISO-8859-1); chars beyond it become '?'. */
  private static void writeChars(ByteArrayOutputStream out, String s) {
    for (int i = 0; i < s.length(); i++) {
      char c = s.charAt(i);
      out.write(c <= 0xff ? c : '?');
    }
  }

  private static final class Writer {
    final Map<String, Integer> names;
    final Map<String, Integer> ids;
    final Map<String, Integer> found = new HashMap<String, Integer>();
    final ByteArrayOutputStream data = new ByteArrayOutputStream();
    final ByteArrayOutputStream index = new ByteArrayOutputStream();

    Writer(Map<String, Integer> names, Map<String, Integer> ids) {
      this.names = names;
      this.ids = ids;
    }

    void header(byte[] table) {
      data.write(1); // version
      writeVarint(data, 1); // public id
      writeVarint(data, 4); // charset ISO-8859-1
      writeVarint(data, table.length);
      data.write(table, 0, table.length);
    }

    void element(Node n) {
      int offset = data.size();
      writeVarint(index, offset);
      String id = n.attr("id");
      if (id != null && !found.containsKey(id)) {
        found.put(id, offset);
      }
      boolean hasAttrs = !n.attrs.isEmpty();
      boolean hasContent = !n.children.isEmpty();
      int tag;
      if (hasAttrs) {
        tag = hasContent ? Document.LITERAL_AC : Document.LITERAL_A;
      } else {
        tag = hasContent ? Document.LITERAL_C : Document.LITERAL;
      }
      data.write(tag);
      writeVarint(data, names.get(n.name));
      if (hasAttrs) {
        for (String[] a : n.attrs) {
          data.write(Document.LITERAL);
          writeVarint(data, names.get(a[0]));
          value(a[1]);
        }
        data.write(Document.END);
      }
      if (hasContent) {
        for (Object c : n.children) {
          if (c instanceof Node) {
            element((Node) c);
          } else {
            value((String) c);
          }
        }
        data.write(Document.END);
      }
    }

    /** Text as tokens: inline strings, ${name} value references, #{id} element references. */
    void value(String s) {
      StringBuilder literal = new StringBuilder();
      Matcher m = REF.matcher(s);
      int last = 0;
      while (m.find()) {
        literal.append(s, last, m.start());
        last = m.end();
        if (m.group(1) != null) {
          string(literal);
          data.write(Document.EXT_VALUE);
          writeChars(data, m.group(1));
          data.write(0);
        } else if (ids.containsKey(m.group(2))) {
          string(literal);
          data.write(Document.EXT_ELEMENT);
          writeVarint(data, ids.get(m.group(2)));
        } else {
          literal.append(m.group());
        }
      }
      literal.append(s, last, s.length());
      string(literal);
    }

    private void string(StringBuilder literal) {
      if (literal.length() > 0) {
        data.write(Document.STR_I);
        writeChars(data, literal.toString());
        data.write(0);
        literal.setLength(0);
      }
    }
  }
}
