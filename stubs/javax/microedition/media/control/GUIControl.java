/*
 * Stand-in for the phone's media device. It plays no sound and draws no video. It is used because
 * MicroEmulator's own Manager plays nothing here and its jars have no GUIControl or VideoControl.
 * This is the JSR-135 interface, reduced to what VideoControl needs.
 */
package javax.microedition.media.control;

import javax.microedition.media.Control;

public interface GUIControl extends Control
{
    int USE_GUI_PRIMITIVE = 0;

    Object initDisplayMode(int mode, Object arg);
}
