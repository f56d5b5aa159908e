/*
 * Tests screen changes on the index built from the served sample app: the slide direction of
 * select and Back, list focus and scrolling, module targets with onback and onhome scripts, the
 * back service and history slots, a page that fails to load, a hidden Back, and the alert types.
 * Each test starts from the index through startAtIndex. Most press keys and then wait on the
 * title, a dialog or idle before asserting. State is checked through the app's fields, with
 * private ones read through get.
 */
package unnamed;

import appserver.DocumentCompiler;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.Test;

import static org.junit.Assert.*;
import static unnamed.AppHarness.*;

/**
 * Moving between screens with the phone's keys, on the sample app that the server stand-in sends.
 */
public class NavigationTest
{
    @Before
    public void start() throws Exception
    {
        startAtIndex();
    }

    @Test
    public void selectSlidesToTheTargetAndBackSlidesBack() throws Exception
    {
        // slideAfter gives the slide direction that the action starts: 1 going forward to Greeting
        // and 2 going back; ServiceTest expects the same 2 when Start over opens the index.
        assertEquals(1, slideAfter(() -> select("Greet me")));
        waitForTitle("Greeting");
        assertEquals(2, screen().historySize);
        assertEquals(2, slideAfter(() -> soft("Back")));
        waitForTitle("Home");
        assertEquals(1, screen().historySize);
    }

    @Test
    public void upAndDownMoveTheFocusAndScrollPastWhatFits() throws Exception
    {
        FormView list = form();
        assertEquals(0, list.focusIndex);
        // Seventeen DOWN presses reach item 17, past the last row that fits, so the list has
        // scrolled: topIndex is above 0 and scrollPosition is negative.
        keys(Canvas.DOWN, 17);
        waitFor("focus", () -> form().focusIndex == 17);
        assertTrue(list.topIndex > 0);
        assertTrue(list.scrollPosition < 0);
        assertTrue(list.needsScrolling());
        int top = list.topIndex;
        // A DOWN on item 17 keeps the focus but still scrolls the list by one row.
        key(Canvas.DOWN);
        assertEquals("the last item is not selectable", 17, list.focusIndex);
        assertEquals(top + 1, list.topIndex);
        // Seventeen UP presses return to item 0 and scroll all the way back to position 0.
        keys(Canvas.UP, 17);
        assertEquals(0, list.focusIndex);
        assertEquals(0, list.scrollPosition);
    }

    @Test
    public void aModuleTargetDownloadsOnceAndBackRunsOnback() throws Exception
    {
        select("Shop");
        waitForTitle("The shop, with a title far wider than the screen");
        String[] labels = (String[]) get(form(), "labels");
        assertEquals("a var of the screen and an ontarget value", "Welcome to the shop, Visitor", labels[0]);
        waitFor("title marquee", () -> form().marqueeStarted);
        soft("Back");
        waitForTitle("Home");
        // onback set leftshop to yes when Back left the shop; onhome later overwrites it with
        // home.
        assertEquals("yes", value("leftshop"));
        select("Shop");
        waitForTitle("The shop, with a title far wider than the screen");
        // After a second visit there is still one tid=shop.mil request, so the module downloaded
        // on the first visit is reused.
        assertEquals("downloaded once", 1, requests("tid=shop.mil"));
        soft("Home");
        waitForTitle("Home");
        assertEquals(1, screen().historySize);
        assertEquals("onhome ran", "home", value("leftshop"));
    }

    @Test
    public void backRunsTheBackserviceAndGoesToTheBacktarget() throws Exception
    {
        select("Shop");
        waitForTitle("The shop, with a title far wider than the screen");
        select("Checkout");
        waitForTitle("Checkout");
        // The greet call count before Back; Back from Checkout must make exactly one more call and
        // land on Home rather than on the shop, with history back to one entry.
        int calls = requests("name=greet");
        soft("Back");
        waitForTitle("Home");
        assertEquals(calls + 1, requests("name=greet"));
        assertEquals(1, screen().historySize);
        // A null history entry is the slot that a media page reserves; goToHistory("home") passes
        // over it and still finds the index, leaving one entry.
        screen().pushHistory(null);
        assertNotNull("the slot that a media page reserves is passed over", screen().goToHistory("home"));
        assertEquals(1, screen().historySize);
    }

    @Test
    public void aPageThatFailsToLoadLeavesTheScreenDrawing() throws Exception
    {
        try
        {
            // A one-byte zero body is not a valid page, so showPage throws, and the check is that
            // loading was reset on the way out.
            screen().showPage(0, new Document("mil.broken", new byte[] {0}, null), 0);
            fail("a broken page showed");
        }
        catch (RuntimeException expected)
        {
            assertFalse("paint draws again", screen().loading);
        }
        finally
        {
            // openIndex(false) puts the Home screen back, whatever state the failed load left.
            ScreenCanvas.openIndex(false);
            waitForTitle("Home");
        }
    }

    @Test
    public void showbackFalseHidesBackAndLeftDoesNothing() throws Exception
    {
        select("Shop");
        waitForTitle("The shop, with a title far wider than the screen");
        select("Widgets");
        waitForTitle("Widgets");
        assertFalse(commands().contains("Back"));
        // LEFT does not act as Back on this screen: after 300 ms the title is still Widgets.
        key(Canvas.LEFT);
        Thread.sleep(300);
        assertEquals("Widgets", screen().getTitle());
    }

    @Test
    public void anAlertTargetShowsItsDialogWhichScrollsAndTimesOut() throws Exception
    {
        select("About");
        waitFor("about", () -> dialog() != null && "About".equals(get(dialog(), "title")));
        AlertDialog about = dialog();
        // The test expects type 0 and a 5000 ms timeout, and the final wait relies on that timeout
        // to see the dialog close by itself.
        assertEquals(0, about.type);
        assertEquals(5000, about.timeout);
        // contentHeight is set by a paint; once it exceeds maxHeight the text is longer than the
        // dialog, so the DOWN press below can scroll it.
        waitFor("painted", () -> about.contentHeight > AlertDialog.maxHeight);
        assertEquals("the style's info icon", 16, ((FrameImage) get(about, "icon")).getFrameWidth());
        key(Canvas.DOWN);
        assertTrue("long text scrolls", about.scrollOffset < 0);
        waitFor("timeout", () -> dialog() == null);
    }

    @Test
    public void aConfirmAlertStopsOnCancelAndGoesOnWithOk() throws Exception
    {
        select("Buy a widget");
        assertEquals("warm style", 0xFFE0C0, waitForDialog("Buy the blue widget?").style.getColorValue("alertbackground"));
        soft("Cancel");
        waitFor("no dialog", () -> idle());
        assertEquals("Home", screen().getTitle());
        // Setting choice to red before the second try leaves the question still naming blue; after
        // the confirmed action and Back, choice is null and onback has set thanks.
        com.mfoundry.mre.midp.MIDPMoblet.getInstance().getActionRunner().setValue("choice", "red");
        select("Buy a widget");
        waitForDialog("Buy the blue widget?");
        soft("OK");
        waitForTitle("Thank you");
        soft("Back");
        waitForTitle("Home");
        assertEquals("onback", "Welcome back", value("thanks"));
        assertNull("flush", value("choice"));
    }

    @Test(timeout = 20000)
    public void aCustomAlertWithoutTitleAndAWordInAColumnNarrowerThanALetterDraw() throws Exception
    {
        // compile returns two arrays, passed to Document as element 1 and then element 0; this
        // alert has no title and type custom, which the test expects as type 6.
        byte[][] compiled = DocumentCompiler.compile("<manifest><alert id=\"gift\" type=\"custom\">Your gift is ready.</alert></manifest>");
        Document doc = new Document("mil.gift", compiled[1], compiled[0]);
        AlertDialog gift = new AlertDialog(doc.findId("gift"), doc);
        assertEquals(6, gift.type);
        Graphics g = Image.createImage(AlertDialog.SCREEN_WIDTH, AlertDialog.SCREEN_HEIGHT).getGraphics();
        gift.paint(g);
        g.setFont(TextUtil.plainFont);
        // A column 2 pixels wide is narrower than any letter, so each of the four letters of
        // "Wide" gets its own line and the returned height is four line heights; the test's
        // timeout fails it if the wrapping never ends.
        assertEquals("a letter a line", 4 * TextUtil.plainFont.getHeight(),
                TextUtil.drawWrappedText(g, "Wide".toCharArray(), 0, 0, 2, true, Graphics.TOP | Graphics.LEFT));
    }

    @Test
    public void whileAnActionRunsItsStatusShowsInAProgressDialog() throws Exception
    {
        Document manifest = Document.load("mil.manifest");
        // Holding the manifest document's lock while selecting About holds the action back, so its
        // Processing dialog of type 4 stays up long enough to be checked.
        synchronized (manifest)
        {
            select("About");
            AlertDialog busy = waitForDialog("Processing");
            assertEquals(4, busy.type);
        }
    }

    @Test
    public void aFailedActionShowsAnErrorDialog() throws Exception
    {
        select("Old service");
        AlertDialog error = waitForDialog("Download failed");
        // A failed action shows an error dialog of type 2; OK closes it and the app stays on Home.
        assertEquals(2, error.type);
        soft("OK");
        waitFor("closed", () -> idle());
        assertEquals("Home", screen().getTitle());
    }
}
