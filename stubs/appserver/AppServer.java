/*
 * Stand-in for the app server and media service that the real app talks to, written for local
 * runs and tests. It serves the app's screens from plain XML files.
 */
package appserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.file.Files;
import java.util.Properties;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.w3c.dom.Element;
import org.xml.sax.InputSource;

/**
 * Contexts: /app (the app server, by the "at" request header), /media (the media service) and
 * /pages/ (static files of APP/pages, plus POST /pages/echo). Every /app and /media reply is HTTP
 * 200 with the binary header: protocol version, moblet id, app version, expiration mode, size;
 * only a resource file (at=2) that is missing is answered with HTTP 404, a failed download.
 *
 * <pre>
 * java -cp CLASSES appserver.AppServer [--port 18080] [--app stubs/app] [--version 1.0.1]
 *     [--expire] [--expires-at EPOCH_MS]
 * </pre>
 */
public final class AppServer {
  private static final Pattern FIELD = Pattern.compile("\\{\\{\\s*([^{}\\s]+)\\s*\\}\\}");

  private final HttpServer server;
  private final ExecutorService pool;
  private final File appDir;
  private final String version;
  private final boolean expire;
  private final Long expiresAt;
  private final String baseUrl;

  /** An error to answer with an error reply (protocol version 1) carrying code and message. */
  private static final class Fault extends Exception {
    private static final long serialVersionUID = 1L;
    final int code;

    Fault(int code, String message) {
      super(message);
      this.code = code;
    }
  }

  private AppServer(int port, File appDir, String version, boolean expire, Long expiresAt)
      throws IOException {
    this.appDir = appDir;
    this.version = version;
    this.expire = expire;
    this.expiresAt = expiresAt;
    server = HttpServer.create(new InetSocketAddress(port), 0);
    baseUrl = "http://localhost:" + server.getAddress().getPort();
    // Requests run on their own threads: at=7 may fetch a page from this same server.
    pool = Executors.newCachedThreadPool(r -> {
      Thread t = new Thread(r, "appserver");
      t.setDaemon(true);
      return t;
    });
    server.setExecutor(pool);
    server.createContext("/app", this::handleApp);
    server.createContext("/media", this::handleMedia);
    server.createContext("/pages/", this::handlePages);
  }

  /**
   * Starts a server.
   *
   * @param version app version sent in replies ("1.0.1"), or null for the one in app.properties
   * @param expire true to answer every /app and /media request with expiration mode 3
   * @param expiresAt expiration date (ms since epoch) sent with mode 1, or null for mode 0
   */
  public static AppServer start(int port, File appDir, String version, boolean expire,
      Long expiresAt) throws IOException {
    AppServer s = new AppServer(port, appDir, version, expire, expiresAt);
    s.server.start();
    return s;
  }

  public void stop() {
    server.stop(0);
    pool.shutdownNow();
  }

  /** http://localhost:PORT, what "@SERVER@" in the app files is replaced with. */
  public String getBaseUrl() {
    return baseUrl;
  }

  public static void main(String[] args) throws IOException {
    System.setProperty("java.awt.headless", "true");
    int port = 18080;
    File app = new File("stubs/app");
    String version = null;
    boolean expire = false;
    Long expiresAt = null;
    for (int i = 0; i < args.length; i++) {
      String a = args[i];
      if (a.equals("--port") && i + 1 < args.length) {
        port = Integer.parseInt(args[++i]);
      } else if (a.equals("--app") && i + 1 < args.length) {
        app = new File(args[++i]);
      } else if (a.equals("--version") && i + 1 < args.length) {
        version = args[++i];
      } else if (a.equals("--expire")) {
        expire = true;
      } else if (a.equals("--expires-at") && i + 1 < args.length) {
        expiresAt = Long.valueOf(args[++i]);
      } else {
        System.err.println("usage: AppServer [--port 18080] [--app stubs/app] [--version 1.0.1]"
            + " [--expire] [--expires-at EPOCH_MS]");
        System.exit(2);
      }
    }
    AppServer s = start(port, app, version, expire, expiresAt);
    System.out.println("app server stand-in on " + s.getBaseUrl() + " (/app, /media, /pages/), app "
        + app.getAbsolutePath());
  }

  // ---- /app ----

  private void handleApp(HttpExchange ex) throws IOException {
    StringBuilder log = new StringBuilder();
    int protocol = 0;
    byte[] payload;
    try {
      byte[] body = readAll(ex.getRequestBody());
      payload = answerApp(ex, body, log);
    } catch (Fault f) {
      protocol = 1;
      payload = errorReply(f.code, f.getMessage(), log);
    } catch (Exception e) {
      protocol = 1;
      payload = errorReply(500, String.valueOf(e), log);
    }
    if (payload == null) {
      ex.sendResponseHeaders(404, -1);
      ex.close();
      System.out.println(log.append(" -> HTTP 404"));
      return;
    }
    send(ex, protocol, payload, log);
  }

  /** The payload to send; null for a resource file that is missing (sent as HTTP 404). */
  private byte[] answerApp(HttpExchange ex, byte[] body, StringBuilder log) throws Exception {
    String at = header(ex, "at");
    log.append("at=").append(at);
    if (at == null) {
      throw new Fault(400, "Missing header at");
    }
    switch (at) {
      case "4":
        log.append(" manifest");
        return compileFile(new File(appDir, "manifest.xml"));
      case "1": {
        String tid = header(ex, "tid");
        log.append(" tid=").append(tid);
        String name = tid != null && tid.endsWith(".mil") ? tid.substring(0, tid.length() - 4) : tid;
        return compileFile(new File(appDir, name + ".xml"));
      }
      case "2": {
        String rid = header(ex, "rid");
        log.append(" rid=").append(rid);
        File f = new File(appDir, "res/" + rid);
        if (!f.isFile()) {
          return null;
        }
        return Files.readAllBytes(f.toPath());
      }
      case "5": {
        String name = header(ex, "name");
        log.append(" name=").append(name);
        return service(name, body, log);
      }
      case "6": {
        String endpoint = header(ex, "endpoint");
        log.append(" endpoint=").append(endpoint);
        String name = endpoint == null ? null : endpoint.substring(endpoint.lastIndexOf('/') + 1);
        return service(name, body, log);
      }
      case "7": {
        String url = header(ex, "url");
        String method = header(ex, "method");
        String xsl = header(ex, "xsl");
        log.append(" url=").append(url).append(" method=").append(method);
        if (xsl != null) {
          log.append(" xsl=").append(xsl);
        }
        return pageDocument(fetch(localUrl(url), method, null), xsl);
      }
      case "8": {
        String endpoint = header(ex, "endpoint");
        String xsl = header(ex, "xsl");
        String xml = requestXml(BodyDecoder.decode(body));
        log.append(" endpoint=").append(endpoint).append(" body=").append(xml);
        if (xsl != null) {
          log.append(" xsl=").append(xsl);
        }
        return pageDocument(fetch(localUrl(endpoint), "POST", xml.getBytes("UTF-8")), xsl);
      }
      default:
        throw new Fault(400, "Unknown request type at=" + at);
    }
  }

  /** A named service: the template APP/services/NAME.xml filled with the request's fields. */
  private byte[] service(String name, byte[] body, StringBuilder log) throws Exception {
    Element request = BodyDecoder.decode(body);
    log.append(" body=").append(requestXml(request));
    File f = new File(appDir, "services/" + name + ".xml");
    if (!f.isFile()) {
      throw new Fault(404, "Unknown service: " + name);
    }
    Matcher m = FIELD.matcher(readAppText(f));
    StringBuffer filled = new StringBuffer();
    while (m.find()) {
      String value = escape(BodyDecoder.text(request, m.group(1)));
      m.appendReplacement(filled, Matcher.quoteReplacement(value));
    }
    m.appendTail(filled);
    String xml = filled.toString();
    Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder()
        .parse(new InputSource(new StringReader(xml))).getDocumentElement();
    if (root.getTagName().equals("fault")) {
      int code = Integer.parseInt(root.getAttribute("code").trim());
      throw new Fault(code, root.getTextContent().trim());
    }
    return DocumentCompiler.compilePayload(xml);
  }

  /** The decoded body as XML: its single element, or the wrapper when it holds more. */
  private static String requestXml(Element request) {
    if (request.getChildNodes().getLength() == 1 && request.getFirstChild() instanceof Element) {
      return BodyDecoder.toXml(request.getFirstChild());
    }
    return BodyDecoder.toXml(request);
  }

  /** A fetched page as a document: through the stylesheet if any, then compiled. */
  private byte[] pageDocument(byte[] fetched, String xsl) throws Exception {
    String text = new String(fetched, "UTF-8");
    if (xsl != null && !xsl.isEmpty()) {
      File f = new File(appDir, "xsl/" + xsl);
      if (!f.isFile()) {
        throw new Fault(404, "Unknown stylesheet: " + xsl);
      }
      Transformer t = TransformerFactory.newInstance()
          .newTransformer(new StreamSource(new StringReader(readAppText(f))));
      StringWriter out = new StringWriter();
      t.transform(new StreamSource(new StringReader(text)), new StreamResult(out));
      text = out.toString();
    }
    return DocumentCompiler.compilePayload(text);
  }

  private byte[] compileFile(File f) throws Exception {
    if (!f.isFile()) {
      throw new Fault(404, "Not found: " + f.getName());
    }
    return DocumentCompiler.compilePayload(readAppText(f));
  }

  private byte[] errorReply(int code, String message, StringBuilder log) {
    log.append(" -> error ").append(code).append(' ').append(message);
    return DocumentCompiler.compilePayload("<response><error>" + escape(message)
        + "</error><errortype>" + code + "</errortype></response>");
  }

  // ---- /media ----

  private void handleMedia(HttpExchange ex) throws IOException {
    StringBuilder log = new StringBuilder("media");
    int protocol = 0;
    byte[] payload;
    try {
      readAll(ex.getRequestBody());
      String query = ex.getRequestURI().getRawQuery();
      int w = intParam(query, "w");
      int h = intParam(query, "h");
      // The app appends the url unencoded and last: everything after "url=" is the address.
      String url = null;
      if (query != null && query.indexOf("&url=") >= 0) {
        url = query.substring(query.indexOf("&url=") + 5);
      }
      log.append(" w=").append(w).append(" h=").append(h).append(" url=").append(url);
      payload = fetch(localUrl(url), "GET", null);
      BufferedImage image = null;
      try {
        image = ImageIO.read(new ByteArrayInputStream(payload));
      } catch (IOException notAnImage) {
        // sent unchanged
      }
      if (image != null) {
        image = scaleToFit(image, w, h);
        log.append(" (png ").append(image.getWidth()).append('x').append(image.getHeight())
            .append(')');
        payload = png(image);
      }
    } catch (Fault f) {
      protocol = 1;
      payload = errorReply(f.code, f.getMessage(), log);
    } catch (Exception e) {
      protocol = 1;
      payload = errorReply(500, String.valueOf(e), log);
    }
    send(ex, protocol, payload, log);
  }

  /** Scales down (never up) to fit w x h, keeping the aspect; a size of 0 or less is no limit. */
  private static BufferedImage scaleToFit(BufferedImage image, int w, int h) {
    double scale = 1;
    if (w > 0) {
      scale = Math.min(scale, (double) w / image.getWidth());
    }
    if (h > 0) {
      scale = Math.min(scale, (double) h / image.getHeight());
    }
    int nw = Math.max(1, (int) Math.round(image.getWidth() * scale));
    int nh = Math.max(1, (int) Math.round(image.getHeight() * scale));
    int type = image.getColorModel().hasAlpha() ? BufferedImage.TYPE_INT_ARGB : BufferedImage.TYPE_INT_RGB;
    BufferedImage out = new BufferedImage(nw, nh, type);
    Graphics2D g = out.createGraphics();
    g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
    g.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
    g.drawImage(image, 0, 0, nw, nh, null);
    g.dispose();
    return out;
  }

  private static int intParam(String query, String key) {
    if (query == null) {
      return 0;
    }
    for (String part : query.split("&")) {
      if (part.startsWith(key + "=")) {
        return Integer.parseInt(part.substring(key.length() + 1));
      }
    }
    return 0;
  }

  // ---- /pages/ ----

  private void handlePages(HttpExchange ex) throws IOException {
    String method = ex.getRequestMethod();
    String path = ex.getRequestURI().getPath();
    byte[] body = readAll(ex.getRequestBody());
    int status = 200;
    String type;
    byte[] out;
    String rel = path.substring("/pages/".length());
    if (rel.equals("echo") && method.equals("POST")) {
      String text = new String(body, "UTF-8");
      try {
        text = DocumentBuilderFactory.newInstance().newDocumentBuilder()
            .parse(new InputSource(new StringReader(text))).getDocumentElement().getTextContent();
      } catch (Exception notXml) {
        // the posted text as is
      }
      text = text.trim().replaceAll("\\s+", " ");
      type = "text/xml; charset=UTF-8";
      out = ("<module><screen id=\"posted\"><title label=\"Posted\"/><textarea>You sent: "
          + escape(text) + "</textarea></screen></module>").getBytes("UTF-8");
    } else {
      File dir = new File(appDir, "pages").getCanonicalFile();
      File f = new File(dir, rel).getCanonicalFile();
      if (!f.getPath().startsWith(dir.getPath() + File.separator) || !f.isFile()) {
        status = 404;
        type = "text/plain";
        out = ("Not found: " + path + "\n").getBytes("UTF-8");
      } else {
        type = contentType(f.getName());
        if (type.startsWith("text/")) {
          out = readAppText(f).getBytes("UTF-8");
          type += "; charset=UTF-8";
        } else {
          out = Files.readAllBytes(f.toPath());
        }
      }
    }
    System.out.println(method + " " + ex.getRequestURI() + " -> " + status + ", " + out.length
        + " bytes");
    ex.getResponseHeaders().set("Content-Type", type);
    ex.sendResponseHeaders(status, out.length);
    try (OutputStream os = ex.getResponseBody()) {
      os.write(out);
    }
    ex.close();
  }

  private static String contentType(String name) {
    String n = name.toLowerCase();
    if (n.endsWith(".xml")) {
      return "text/xml";
    }
    return "application/octet-stream";
  }

  // ---- replies ----

  /** Sends HTTP 200 with the binary header and the payload (nothing after mode 3). */
  private void send(HttpExchange ex, int protocol, byte[] payload, StringBuilder log)
      throws IOException {
    if (payload.length > 0xffffff) {
      protocol = 1;
      payload = errorReply(500, "Payload too large: " + payload.length + " bytes", log);
    }
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    out.write(protocol);
    Properties props = new Properties();
    File pf = new File(appDir, "app.properties");
    if (pf.isFile()) {
      try (InputStream in = new FileInputStream(pf)) {
        props.load(in);
      }
    }
    int id = Integer.decode(props.getProperty("mobletId", "1").trim());
    writeInt(out, id, 3);
    String[] parts = (version != null ? version : props.getProperty("version", "1.0.0")).trim()
        .split("\\.");
    for (int i = 0; i < 3; i++) {
      out.write(i < parts.length ? Integer.parseInt(parts[i]) : 0);
    }
    if (expire) {
      out.write(3);
      log.append(" -> expired");
    } else {
      if (expiresAt != null) {
        out.write(1);
        writeInt(out, expiresAt >>> 32, 4);
        writeInt(out, expiresAt, 4);
      } else {
        out.write(0);
      }
      writeInt(out, payload.length, 3);
      out.write(payload, 0, payload.length);
      if (protocol == 0) {
        log.append(" -> ").append(payload.length).append(" bytes");
      }
    }
    byte[] reply = out.toByteArray();
    System.out.println(log);
    ex.getResponseHeaders().set("Content-Type", "application/octet-stream");
    ex.sendResponseHeaders(200, reply.length);
    try (OutputStream os = ex.getResponseBody()) {
      os.write(reply);
    }
    ex.close();
  }

  /** Writes the low n bytes of value, big endian. */
  private static void writeInt(ByteArrayOutputStream out, long value, int n) {
    for (int i = n - 1; i >= 0; i--) {
      out.write((int) (value >>> (8 * i)) & 0xff);
    }
  }

  // ---- fetching ----

  /** host+path (or a full http URL) as a URL; only localhost and 127.0.0.1 are allowed. */
  private static URL localUrl(String address) throws Fault {
    if (address == null || address.isEmpty()) {
      throw new Fault(400, "No address given");
    }
    URL url;
    try {
      url = new URL(address.contains("://") ? address : "http://" + address);
    } catch (IOException e) {
      throw new Fault(400, "Bad address: " + address);
    }
    String host = url.getHost();
    if (!url.getProtocol().equals("http") || !(host.equals("localhost") || host.equals("127.0.0.1"))) {
      throw new Fault(403, "Only http://localhost and http://127.0.0.1 may be fetched: " + address);
    }
    return url;
  }

  /** Fetches url; returns its body. */
  private static byte[] fetch(URL url, String method, byte[] body) throws Fault {
    HttpURLConnection c = null;
    try {
      c = (HttpURLConnection) url.openConnection();
      c.setConnectTimeout(10000);
      c.setReadTimeout(30000);
      c.setRequestMethod(method.toUpperCase());
      if (body != null) {
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "text/xml; charset=UTF-8");
        try (OutputStream os = c.getOutputStream()) {
          os.write(body);
        }
      }
      int code = c.getResponseCode();
      if (code < 200 || code > 299) {
        throw new Fault(code, "HTTP " + code + " from " + url);
      }
      try (InputStream in = c.getInputStream()) {
        return readAll(in);
      }
    } catch (IOException e) {
      throw new Fault(502, "Fetch failed: " + url + ": " + e);
    } finally {
      if (c != null) {
        c.disconnect();
      }
    }
  }

  // ---- helpers ----

  private static String header(HttpExchange ex, String name) {
    return ex.getRequestHeaders().getFirst(name);
  }

  /** A file of the app directory as text, with "@SERVER@" replaced by this server's base URL. */
  private String readAppText(File f) throws IOException {
    return new String(Files.readAllBytes(f.toPath()), "UTF-8").replace("@SERVER@", baseUrl);
  }

  private static byte[] readAll(InputStream in) throws IOException {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    byte[] buf = new byte[8192];
    int n;
    while ((n = in.read(buf)) > 0) {
      out.write(buf, 0, n);
    }
    return out.toByteArray();
  }

  private static String escape(String s) {
    StringBuilder sb = new StringBuilder(s.length());
    for (int i = 0; i < s.length(); i++) {
      char c = s.charAt(i);
      switch (c) {
        case '&': sb.append("&amp;"); break;
        case '<': sb.append("&lt;"); break;
        case '>': sb.append("&gt;"); break;
        case '"': sb.append("&quot;"); break;
        case '\'': sb.append("&apos;"); break;
        default:
          sb.append(c);
      }
    }
    return sb.toString();
  }

  private static byte[] png(BufferedImage image) throws IOException {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    ImageIO.write(image, "png", out);
    return out.toByteArray();
  }
}
