/*
 * Asks for exit confirmation in an alert dialog and exits the moblet unless the dialog's lastKey
 * is 512, unlocking input afterward.
 */
package unnamed;

import com.mfoundry.mre.midp.MIDPMoblet;

public final class ExitTask extends Action
{
  public final void execute()
    throws Exception
  {
    try
    {
      AlertDialog dialog = new AlertDialog("Are you sure you want to exit ?", null, 3);

      setStatus(2, null);
      dialog.show();
      if (dialog.lastKey != 512) {
        MIDPMoblet.getInstance().exit();
      }
      setStatus(PROCESSED, null);
    } finally {
      ScreenCanvas.setInputLocked(false);
    }
  }
}
