/*
 * Stand-in for the phone's media device. It plays no sound and draws no video. It is used because
 * MicroEmulator's own Manager plays nothing here and its jars have no VideoControl. This is the
 * JSR-135 interface, reduced to the members the app uses and the two display getters that
 * MediaTest reads.
 */
package javax.microedition.media.control;

import javax.microedition.media.Control;
import javax.microedition.media.MediaException;

public interface VideoControl extends Control
{
    int USE_DIRECT_VIDEO = 1;

    Object initDisplayMode(int mode, Object arg);

    void setDisplayLocation(int x, int y);

    void setDisplaySize(int width, int height) throws MediaException;

    void setVisible(boolean visible);

    int getSourceWidth();

    int getSourceHeight();

    int getDisplayX();

    int getDisplayWidth();
}
