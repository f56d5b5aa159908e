package unnamed;

import com.mfoundry.mre.midp.MIDPMoblet;

import javax.microedition.io.ConnectionNotFoundException;

/**
 * The BrowserLauncher is a helper class used to launch a native web browser
 * on the device.
 */
public final class BrowserLauncher {
    /**
     * Launches the native web browser app.
     */
    public static boolean launch(String url) {
        // Returns false only when the platform reports no handler for the URL. true means the
        // request was accepted.
        try {
            MIDPMoblet.getInstance().platformRequest(url);
            return true;
        } catch (ConnectionNotFoundException e) {
        }
        return false;
    }
}
