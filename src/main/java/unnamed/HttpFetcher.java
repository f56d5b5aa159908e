/*
 * Performs one HTTP exchange for the moblet and splits a binary response into one payload, or into
 * an index and its data in low-memory mode. The request goes to baseUrl, or to redirectUrl after a
 * 307, with the moblet's query string appended, and is a GET or a POST that carries body and any
 * headers added with addHeader. A 200 response opens with a fixed header whose values update the
 * moblet id, the stored lversion and the expiration before the 3-byte payload size is read. abort
 * may be called from another thread: each aborted check returns null, and fetch also returns null
 * for any failure.
 */
package unnamed;

import com.mfoundry.mre.midp.MIDPMoblet;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.rms.RecordStoreException;

public final class HttpFetcher {
  public String contentType = "application/mil";
  public int protocolVersion;
  public boolean aborted = false;

  public String baseUrl = null;
  public String requestUrl = null;
  /** The key of the fetched page in the ResourceCache. */
  public String url = null;

  public int responseCode;

  /**
   * Name/value pairs stored flat: pair i occupies slots 2i and 2i+1.
   */
  public String[] headers = new String[16];
  public int headerCount = 0;

  public HttpConnection connection = null;

  public byte[] body = EMPTY_BODY;

  public String redirectUrl = null;

  // low memory mode: the package holds an index followed by the data, returned separately.
  public final byte[][] fetch(boolean lowMemory) {
    byte[][] result = null;
    try {

      result = fetchData(lowMemory);
      // if we got a redirect, then go and get the new url.
      if (responseCode == HttpConnection.HTTP_TEMP_REDIRECT && redirectUrl != null) {
        // Only one redirect is followed: the first call saved Location in redirectUrl and returned
        // null, and this call opens that address. An exception from either call leaves result
        // null, so callers get null both for a failure and for an abort.
        result = fetchData(lowMemory);
      }
    } catch (Exception e) {
      if (aborted) {

        return null;
      }
    }
    return result;
  }

  private byte[][] fetchData(boolean lowMemory) throws Exception {
    DataInputStream dis = null;
    OutputStream os = null;
    try {
      if (aborted) return null;

      String queryString = MIDPMoblet.getInstance().getQueryString();

      connection =
          (HttpConnection) Connector
              .open((redirectUrl != null ? redirectUrl : baseUrl) + queryString);

      if (MIDPMoblet.useGetRequests) {
        connection.setRequestMethod(HttpConnection.GET);
      } else {
        connection.setRequestMethod(HttpConnection.POST);
        connection.setRequestProperty("Content-Language", "en-US");
        connection.setRequestProperty("Content-Type", contentType);
        connection.setRequestProperty("Content-Length", String.valueOf(body.length));
      }
      try {
        // The output stream is opened when headers were added or there is a body to write.
        if (headerCount > 0 || body.length > 0) {
          // Headers are applied only inside this block, which headerCount > 0 always enters.
          for (int i = 0; i < headerCount; i++) {
            connection.setRequestProperty(headers[i << 1], headers[(i << 1) + 1]);
          }
          os = connection.openOutputStream();

          if (aborted) return null;

          if (body.length > 0) {
            os.write(body);
            os.flush();
          }
        }
        
        if (aborted) return null;
        dis = connection.openDataInputStream();

      } catch (Exception e) {
        if (aborted) {

          return null;
        }
        throw e;
      }

      if (aborted) return null;
      responseCode = connection.getResponseCode();

      if (responseCode == HttpConnection.HTTP_TEMP_REDIRECT) {
        // for the redirect, disregard anything that was sent!
        redirectUrl = connection.getHeaderField("Location");
        return null;
      }
      if (responseCode == HttpConnection.HTTP_OK) {

        // respond to header
        int i = 0;
        byte[] data = new byte[11];
        int offset = 0;
        // Header bytes: 0 is the protocol version, 1 to 3 the moblet id, 4 to 6 the lversion, 7
        // the mode chosen by the switch below.
        dis.read(data, offset, 8);
        protocolVersion = data[i++];

        MIDPMoblet moblet = MIDPMoblet.getInstance();
        // Bytes are signed, so each is masked after shifting; 0x01 0x02 0x03 gives 65536 + 512 + 3
        // = 66051, stored as "66051".
        moblet.setMobletId(String.valueOf((data[i++] << 16 & 0x00ff0000) | (data[i++] << 8 & 0x0000ff00)
            | (data[i++] & 0x000000ff)), false);
        byte[] lversion = new byte[3];
        lversion[0] = data[i++];
        lversion[1] = data[i++];
        lversion[2] = data[i++];

        try {
          MIDPMoblet.getInstance().getStore().put("lversion", lversion, true);
        } catch (RecordStoreException rse) {
          if (aborted) return null;
          throw rse;
        }

        // Mode 0 reads the 3 size bytes into data[0..2] and deletes the stored expiration; mode 1
        // reads 8 expiration bytes plus 3 size bytes; both reset i so the size line below reads
        // from the start of data.
        switch (data[i++]) {
          case 0:
            dis.read(data, 0, 3 );
            i = 0;
            MIDPMoblet.getInstance().getStore().delete("moblet_expiration");
            break;
          case 3:
            MIDPMoblet.getInstance().expire((AlertDialog) null);
            break;
          case 1:
            // read the expiration for the moblet (8 bytes, big-endian)
            dis.read( data, 0, 11 );
            i=0;
            long expirationTime = 0;
            // Big-endian: each byte is masked to 0-255 and shifted in after the earlier ones, and
            // the result is compared with System.currentTimeMillis().
            expirationTime = (expirationTime << 8) | (data[i++] & 0x000000FF);
            expirationTime = (expirationTime << 8) | (data[i++] & 0x000000FF);
            expirationTime = (expirationTime << 8) | (data[i++] & 0x000000FF);
            expirationTime = (expirationTime << 8) | (data[i++] & 0x000000FF);
            expirationTime = (expirationTime << 8) | (data[i++] & 0x000000FF);
            expirationTime = (expirationTime << 8) | (data[i++] & 0x000000FF);
            expirationTime = (expirationTime << 8) | (data[i++] & 0x000000FF);
            expirationTime = (expirationTime << 8) | (data[i++] & 0x000000FF);
            
            MIDPMoblet.getInstance().setExpiration( expirationTime );
            
            if( expirationTime < System.currentTimeMillis() ){
              MIDPMoblet.getInstance().expire((AlertDialog) null);
            }
            break;
        }

        // read 3 byte size
        int size = (data[i++] << 16 & 0x00ff0000) | (data[i++] << 8 & 0x0000ff00) | (data[i++] & 0x000000ff);
        // size uses the same signed-byte masking as the moblet id, so it is at most 16777215; in
        // low-memory mode it covers the length prefix, the index and the data together.
        byte[][] parts;
        if (!lowMemory) {
          byte[] payload;
          try {
            payload = new byte[size];
          } catch (OutOfMemoryError oome) {
            // Allocation failure is reported as protocolVersion -100 with a null result rather
            // than thrown.
            System.out.println("Media too large.");
            protocolVersion = -100;
            return null;
          }
          
          offset = 0;
          int readamt = dis.read(payload, offset, size);

          offset += readamt;
          // A short first read is followed by more reads until one returns no bytes; once the
          // buffer is full the remaining length is 0 and that read ends the loop.
          if (readamt != size) {
            while (readamt > 0) {
              if (aborted) return null;
              readamt = dis.read(payload, offset, size - offset);
              offset += readamt;
            }
          }
          parts = new byte[1][];
          parts[0] = payload;
        } else {
          if (aborted) return null;
          
          parts = new byte[2][];

          // low memory mode
          // read the variable-length size of the index
          int totalSize = size;
          // The index length is a varint, most significant 7-bit group first, with the high bit
          // meaning more bytes follow. Example: 0x81 gives 1 and continues, then 0x00 gives (1 <<
          // 7) | 0 = 128 with sizeread 2; the check rejects overflow and any index that cannot fit
          // in totalSize.
          size = 0;
          int b;
          int sizeread = 0;
          do {
            sizeread++;
            b = dis.read();
            if (b == -1) {
              throw new RuntimeException("Unexpected end of stream");
            }
            size = (size << 7) | (b & 0x7f);
            if (size < 0 || size + sizeread > totalSize) {
              throw new IOException("Invalid index size");
            }
          } while ((b & 0x80) != 0);

          byte[] indexData;
          try {
            indexData = new byte[size];
          } catch (OutOfMemoryError oome) {
            System.out.println("Media too large.");
            protocolVersion = -100;
            return null;
          }
          
          offset = 0;
          int readamt = dis.read(indexData, 0, size);
          offset = readamt;

          if (readamt != size) {
            while (readamt > 0) {
              if (aborted) return null;
              readamt = dis.read(indexData, offset, size - offset);
              offset += readamt;
            }
          }

          parts[0] = indexData;

          // read data.
          byte[] payload = new byte[totalSize - size - sizeread];
          // The data length is what remains of totalSize after the varint and the index: 1000 with
          // a 128-byte index and 2 length bytes leaves 870.
          offset = 0;
          readamt = dis.read(payload, 0, payload.length);
          offset += readamt;

          if (readamt != payload.length) {
            while (readamt > 0) {
              if (aborted) return null;
              readamt = dis.read(payload, offset, payload.length - offset);
              offset += readamt;
            }
          }
          parts[1] = payload;
        }

        if (aborted) return null;

        return parts;
      } else {
        throw new IOException("Download failed");
      }
    } finally {
      // Runs on every exit, including aborts and redirects, so the connection is closed before
      // fetch makes a second request.
      if (dis != null) dis.close();
      if (os != null) os.close();
      if (connection != null) connection.close();
      System.gc();
    }
  }

  public final void abort() {
    aborted = true;

  }

  public final void setBaseUrl(String url) {
    baseUrl = url;
    // Lets a fetcher be reused after abort, or after a redirect to another address.
    aborted = false;
    redirectUrl = null;
  }

  public final void addHeader(String name, String value) {
    // Grows by 16 when the new pair's value slot would fall outside: with 16 slots, headerCount 7
    // uses slots 14 and 15, while headerCount 8 gives 17 and the array becomes 32.
    if (((headerCount << 1) + 1) >= headers.length) {
      String oldheaders[] = headers;
      headers = new String[16 + oldheaders.length];
      System.arraycopy(oldheaders, 0, headers, 0, oldheaders.length);
    }
    headers[headerCount << 1] = name;
    headers[(headerCount << 1) + 1] = value;
    headerCount++;
  }

  public static byte[] EMPTY_BODY = new byte[0];
}
