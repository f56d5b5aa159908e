/*
 * Stand-in for the phone's media device. It plays no sound and draws no video. It is used because
 * MicroEmulator's own Manager reports no content types and plays nothing here, and its jars have
 * no VideoControl. This class goes ahead of the emulator jars on the class path and replaces the
 * emulator's Manager, keeping the same public members.
 */
package javax.microedition.media;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public final class Manager
{
    public static final String TONE_DEVICE_LOCATOR = "device://tone";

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
     * A null protocol, or one of "http", "file" and "resource", gives every content type; any
     * other protocol gives none.
     */
    public static String[] getSupportedContentTypes(String protocol)
    {
        if (protocol != null && indexOf(PROTOCOLS, protocol) < 0)
        {
            return new String[0];
        }
        return copy(CONTENT_TYPES);
    }

    /**
     * A null type, or a known one, gives every protocol; an unknown type gives none.
     */
    public static String[] getSupportedProtocols(String contentType)
    {
        if (contentType != null && indexOf(CONTENT_TYPES, contentType) < 0)
        {
            return new String[0];
        }
        return copy(PROTOCOLS);
    }

    /**
     * Only the tone device locator gives a player, and its media is empty.
     */
    public static Player createPlayer(String locator) throws IOException, MediaException
    {
        if (locator == null)
        {
            throw new IllegalArgumentException("locator is null");
        }
        if (!locator.equals(TONE_DEVICE_LOCATOR))
        {
            throw new MediaException("Cannot create a player for " + locator);
        }
        return new StubPlayer("audio/x-tone-seq", 0L);
    }

    /**
     * The type is checked before the stream is read, so a rejected type leaves the stream unread
     * for the caller's next try. The stream is read to its end and is not closed.
     */
    public static Player createPlayer(InputStream stream, String type) throws IOException, MediaException
    {
        if (stream == null)
        {
            throw new IllegalArgumentException("stream is null");
        }
        if (type == null || indexOf(CONTENT_TYPES, type) < 0)
        {
            throw new MediaException("Unsupported content type: " + type);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int n;
        while ((n = stream.read(buffer)) > 0)
        {
            out.write(buffer, 0, n);
        }
        return new StubPlayer(type, StubPlayer.readDuration(out.toByteArray()));
    }

    /**
     * Checks the arguments as the specification asks and plays nothing. A volume outside 0..100
     * is clamped, so it is never an error.
     */
    public static synchronized void playTone(int note, int duration, int volume) throws MediaException
    {
        if (note < 0 || note > 127)
        {
            throw new IllegalArgumentException("note out of range: " + note);
        }
        if (duration <= 0)
        {
            throw new IllegalArgumentException("duration out of range: " + duration);
        }
    }

    private static int indexOf(String[] list, String s)
    {
        for (int i = 0; i < list.length; i++)
        {
            if (list[i].equals(s))
            {
                return i;
            }
        }
        return -1;
    }

    private static String[] copy(String[] list)
    {
        String[] result = new String[list.length];
        System.arraycopy(list, 0, result, 0, list.length);
        return result;
    }
}
