/*
 * Offers to dial a number through the platform and then exit the application, using the given
 * dialog or a new one, and shows a second message if any step throws.
 */
package unnamed;

import com.mfoundry.mre.midp.MIDPMoblet;

import javax.microedition.midlet.MIDlet;

public final class Dialer {
  public static void dial(AlertDialog d, String num) {
    try {
      if (d == null) d = new AlertDialog();
      d.setMessage(3,"Press OK to dial and exit the application.");
      if (d.lastKey == 32) {
        MIDlet mid = MIDPMoblet.getInstance();
        mid.platformRequest("tel:" + num);
        MIDPMoblet.getInstance().exit();
      }
      return;
    } catch (Throwable t) {
      d.setMessage(3, "Dialing not supported.");
    }
  }
}
