/*
 * Drives the MIDlet through a first install, a restart, a served version change, the debug toggle,
 * pause and resume, the exit question, a tel: target and two kinds of expiry. Every start uses the
 * "file" store, so each start sees what earlier runs wrote. The tests share the static app field
 * and depend on NAME_ASCENDING order: a and b compare manifest requests across a restart, c
 * changes the served version, and g, h and i start a fresh app after the one before ended. Before
 * each test, fromTheIndex brings a still-running app back to the index screen.
 */
package unnamed;

import com.mfoundry.mre.midp.MIDPMoblet;

import javax.microedition.lcdui.Command;

import org.junit.Before;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

import static org.junit.Assert.*;
import static unnamed.AppHarness.*;

/**
 * Starts, restarts, pauses and ends of the MIDlet as the emulator runs it, with a file record
 * store that outlives each run. The methods run in name order, each on what the one before left.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class LifecycleTest
{
    /**
     * The MIDlet of the latest startApp call, shared by all tests; it stays set after the app is
     * destroyed, which is why fromTheIndex also checks destroyed().
     */
    private static MIDPMoblet app;

    @Before
    public void fromTheIndex() throws Exception
    {
        // Skipped before the first test, when there is no app yet, and after a test that ended the
        // app.
        if (app != null && !destroyed())
        {
            toIndex();
        }
    }

    private static void exitAndRestart() throws Exception
    {
        // Waiting for destroyed() before startApp keeps the new run from starting while the old
        // one is still ending; the "file" store is kept, so the restart reads what this run wrote.
        app.exit();
        waitFor("exit", () -> destroyed());
        app = startApp("file");
    }

    @Test
    public void aFirstStartInstallsAndOpensTheIndex() throws Exception
    {
        startServer(null, false, null);
        app = startApp("file");
        waitForTitle("Home");
        // One manifest request (at=4) and three resource requests (at=2) make up the first
        // install; b expects the manifest count still at 1 after its restart.
        assertEquals(1, requests("at=4 manifest"));
        assertEquals(3, requests("at=2 rid="));
        // b repeats the banner height check after a restart that makes no new manifest request.
        assertEquals(36, screen().getBannerHeight());
        assertEquals(0xF4F4F0, Style.getCurrent().getColorValue("background"));
    }

    @Test
    public void bASecondStartDownloadsNothing() throws Exception
    {
        exitAndRestart();
        waitForTitle("Home");
        assertEquals(1, requests("at=4 manifest"));
        assertEquals(36, screen().getBannerHeight());
    }

    @Test
    public void cAChangedServerVersionClearsTheStore() throws Exception
    {
        // Greet me makes one request while the server answers with version 1.0.1; the restart
        // after it asks for the manifest again, which is the second at=4 request.
        startServer("1.0.1", false, null);
        select("Greet me");
        waitForTitle("Greeting");
        exitAndRestart();
        waitForTitle("Home");
        assertEquals(2, requests("at=4 manifest"));
    }

    @Test
    public void dStarTogglesTheDebugStrip() throws Exception
    {
        // Each '*' press flips the flag; while it is on, toString begins with the moblet id.
        assertFalse("the manifest's debug flag", app.debug);
        key('*');
        assertTrue(app.debug);
        assertTrue(app.toString().startsWith("id 66051 "));
        key('*');
        assertFalse(app.debug);
    }

    @Test
    public void eResumingWithResetonresumeReturnsToTheIndex() throws Exception
    {
        select("Greet me");
        waitForTitle("Greeting");
        // pauseApp then startApp through MIDletBridge is the emulator's pause and resume; with
        // resetonresume the resume drops the Greeting screen and leaves a single history entry.
        MIDletBridge.getMIDletAccess(app).pauseApp();
        MIDletBridge.getMIDletAccess(app).startApp();
        waitForTitle("Home");
        assertEquals(1, screen().historySize);
    }

    @Test
    public void fExitAsksFirstThenCancelStaysAndOkEnds() throws Exception
    {
        // Cancel on the question must leave the app running; the second Exit's OK is what destroys
        // it, which is why g starts a new app.
        soft("Exit");
        waitForDialog("Are you sure you want to exit ?");
        soft("Cancel");
        waitForTitle("Home");
        assertFalse(destroyed());
        soft("Exit");
        waitForDialog("Are you sure you want to exit ?");
        soft("OK");
        waitFor("exit", () -> destroyed());
    }

    @Test
    public void gATelTargetAsksThenDialsAndEnds() throws Exception
    {
        // f ended the app, so this test starts its own; the dial appears as a platform request
        // line that requests() counts after the exit.
        app = startApp("file");
        waitForTitle("Home");
        select("Call us");
        waitForDialog("Press OK to dial and exit the application.");
        soft("OK");
        waitFor("exit", () -> destroyed());
        waitFor("dial", () -> requests("handle the following URL: tel:5551234") == 1);
    }

    @Test
    public void hAServerThatSaysExpiredStopsTheApp() throws Exception
    {
        startServer(null, true, null);
        app = startApp("file");
        waitForTitle("Home");
        select("Greet me");
        waitForDialog("This application has expired.");
        waitFor("exit", () -> destroyed());
        waitFor("expiredurl", () -> requests("handle the following URL: http://localhost:" + PORT + "/pages/news.xml") == 1);
        // In this JVM, unlike a phone, the ended app's action runs on to its failure: OK ends it.
        waitForDialog("Download failed");
        // commandAction is called directly with the screen's private okCommand, read through get,
        // to close the leftover error dialog before the next test starts.
        screen().commandAction((Command) get(screen(), "okCommand"), screen());
    }

    @Test
    public void iAnExpiryDateThatHasPassedStopsTheNextStart() throws Exception
    {
        startServer(null, false, null);
        app = startApp("file");
        waitForTitle("Home");
        // Only the expiry date changes, set to a minute in the past; Greet me's reply is the first
        // to carry it, and the app then stops.
        startServer(null, false, System.currentTimeMillis() - 60000);
        select("Greet me");
        waitForDialog("This application has expired.");
        waitFor("exit", () -> destroyed());
        // The count of app-server requests after the expiry; the final assert shows the next start
        // stops on the expired message without making another request.
        int installs = requests("at=4");
        app = startApp("file");
        waitForDialog("This application has expired.");
        waitFor("exit", () -> destroyed());
        assertEquals(installs, requests("at=4"));
    }
}
