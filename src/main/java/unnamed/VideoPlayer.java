/*
 * Builds and places an MMAPI player for either an http source that is already downloaded, whose
 * bytes are read from the action runner's "resource.mediaDownload" value, or a "resource" source
 * read from the jar. Each MIME type from getMimeTypes is tried in order until Manager.createPlayer
 * succeeds. The player then gets this object as its listener and is realized. When it offers a
 * VideoControl, it draws directly on the given canvas inside a 10-pixel margin. An http source
 * whose mediaDownloaded flag is false makes no new player here.
 */
package unnamed;

import com.mfoundry.mre.midp.MIDPMoblet;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.control.VideoControl;

/**
 * This class provides some of the basic functionality
 * required for video/audio playback
 *
 */
public final class VideoPlayer extends MediaPlayerWrapper {
    private VideoControl videoControl;

    private Canvas canvas;

    /**
     * Full area size, used to limit the centred offsets.
     */
    private int width, height;

    /**
     * The area less 10 pixels on each side; for example, a width of 240 gives an innerWidth of
     * 220.
     */
    private int innerWidth, innerHeight;

    /**
     * Constructor.
     * @param source the resource to play
     */
    public VideoPlayer(String source, int width, int height, Canvas canvas) {
        super(source);

        this.canvas = canvas;
        this.width = width;
        this.height = height;
        this.innerWidth = width - 20;
        this.innerHeight = height - 20;
    }

    /**
     *  create real player
     */

    public final void createPlayer() {

        try {
            if (source.startsWith("http:")) {
                if (mediaDownloaded) {
                    byte[] mediaBytes = (byte[]) MIDPMoblet.getInstance().getActionRunner()
                            .getValue("resource.mediaDownload");
                    ByteArrayInputStream is = new ByteArrayInputStream(mediaBytes);

                    String[] mime = getMimeTypes(source);
                    if (mime != null) {
                        for (int i = 0; i < mime.length; i++) {
                            try {
                                // After a failed type, the byte stream is reset to its start so
                                // the next type reads the whole media.
                                player = Manager.createPlayer(is, mime[i]);
                                break;
                            }catch (MediaException e) {
                                //格式不对
                                is.reset();
                            }

                        }
                    }

                }
            } else if (source.startsWith("resource")) {
                // Everything after the first colon becomes a jar path; for example,
                // "resource:media/clip.3gp" gives "/media/clip.3gp".
                int colon = source.indexOf(':');
                String uri = source.substring(colon + 1);
                String resourceName = "/" + uri;
                InputStream is = getClass().getResourceAsStream(resourceName);

                String[] mime = getMimeTypes(source);

                if (is != null && mime != null) {
                    for (int i = 0; i < mime.length; i++) {
                        try {
                            player = Manager.createPlayer(is, mime[i]);
                            break;
                        } catch (MediaException e) {
                            //格式不对
                        }
                    }
                }
                // A stream is closed only when no player took it; a created player keeps reading
                // from it.
                if (is != null && player == null) {
                    is.close();
                }
            }

            if (player == null) {
                // no player could be created for any MIME type
                return;
            }

            // The listener is attached before realize, so events raised while realizing reach this
            // object.
            player.addPlayerListener(this);

            player.realize();

            this.videoControl = (VideoControl) player
                    .getControl("VideoControl");

            // Without a VideoControl, such as for audio-only media, the realized player is kept
            // with no display set up.
            if (videoControl == null) {
                System.out.println("vidc is null");
            } else {
                // MMAPI requires initDisplayMode before the display location and size can be set.
                videoControl.initDisplayMode(VideoControl.USE_DIRECT_VIDEO,
                        canvas);

                int sw = videoControl.getSourceWidth();
                int sh = videoControl.getSourceHeight();

                // Each side that is too big, or 1 or less, is set separately to the inner box
                // without keeping the aspect ratio; for example, a 320x240 source in a 220x300 box
                // becomes 220x240.
                if ((sw > innerWidth) || (sw <= 1))
                    sw = innerWidth;

                if ((sh > innerHeight) || (sh <= 1))
                    sh = innerHeight;

                // Centres the video in the inner box; for example, an innerWidth of 220 and a
                // source width of 176 give 22 + 10 = 32.
                int sx = (innerWidth - sw) / 2 + 10;

                int sy = (innerHeight - sh) / 2 + 10;

                if (sx >= width / 2) {
                    sx = 10;
                }
                if (sy >= height / 2) {
                    sx = 10;
                }

                videoControl.setDisplayLocation(sx, sy);

                videoControl.setDisplaySize(sw, sh);

                videoControl.setVisible(true);
            }

        } catch (MediaException e) {
            // A player that fails to realize is closed and dropped, so run() ends as it does when
            // no player could be made. Other failures are swallowed and may leave no visible video.
            player.close();
            player = null;
            return;
        } catch (Exception e) {
            // Other failures leave player as it stands and show no error.
            return;
        }
    }
}
