/*
 * Builds one string of the media content types the platform supports for a protocol, each prefixed
 * by two spaces.
 */
package unnamed;

import javax.microedition.media.Manager;

public final class MediaCapabilities {
    public static String listContentTypes(String protocol) {
        String[] supported = null;

        String list = null;
        // A null protocol defaults to "http".
        if (protocol == null) {
            protocol = "http";
        }
        list = protocol + ":";
        supported = Manager.getSupportedContentTypes(protocol);
        if (supported != null) {
            for (int i = 0; i < supported.length; ++i) {
                list += "  " + supported[i];
            }
        }
        return list;
    }
}
