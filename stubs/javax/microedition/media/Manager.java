/*
 * Stand-in for the phone's media device. It plays no sound and draws no video. It is used because
 * MicroEmulator's own Manager reports no content types and plays nothing here, and its jars have
 * no VideoControl. This class goes ahead of the emulator jars on the class path and replaces the
 * emulator's Manager with the members the app calls.
 */
package javax.microedition.media;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public final class Manager
{
    private static final String[] PROTOCOLS = { "http", "file", "resource" };

    private static final String[] CONTENT_TYPES = {
        "audio/x-wav", "audio/wav",
        "audio/x-tone-seq",
        "audio/midi", "audio/x-midi", "audio/sp-midi", "audio/mid", "audio/x-mid",
        "audio/mpeg", "audio/x-mpeg", "audio/mpeg3", "audio/x-mpeg-3", "audio/x-mp3", "audio/mp3",
        "video/mpeg",
        "video/3gpp"
    };

    /**
     * Every content type, whatever the protocol.
     */
    public static String[] getSupportedContentTypes(String protocol)
    {
        return CONTENT_TYPES;
    }

    /**
     * Every protocol, whatever the content type.
     */
    public static String[] getSupportedProtocols(String contentType)
    {
        return PROTOCOLS;
    }

    /**
     * The stream is read to its end and is not closed.
     */
    public static Player createPlayer(InputStream stream, String type) throws IOException, MediaException
    {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int n;
        while ((n = stream.read(buffer)) > 0)
        {
            out.write(buffer, 0, n);
        }
        return new StubPlayer(type, StubPlayer.readDuration(out.toByteArray()));
    }
}
