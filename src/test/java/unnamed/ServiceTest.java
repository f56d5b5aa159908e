/*
 * Runs each kind of service from its index item and checks both the request line the server logged
 * and what the app then shows or stores. Before the class runs, the served manifest is edited so
 * the added service and screen attributes have items to select. The fetcher test runs against its
 * own JDK HttpServer, and the cancel test builds a DownloadTask directly.
 */
package unnamed;

import com.mfoundry.mre.midp.MIDPMoblet;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.*;
import static unnamed.AppHarness.*;

/**
 * Each kind of service of the sample manifest, run from its item against the server stand-in. The
 * manifest served here adds an httpservice without path and a homeservice to the "bought" screen.
 */
public class ServiceTest
{
    @BeforeClass
    public static void serve() throws Exception
    {
        // ISO-8859-1 maps every byte to one char, so the file's bytes pass through the string
        // edits unchanged.
        String manifest = new String(java.nio.file.Files.readAllBytes(new java.io.File(appDir, "manifest.xml").toPath()), "ISO-8859-1");
        // Each replace anchors on text the sample manifest must contain: the restart httpservice,
        // the closing list tag and the bought screen's opening tag; String.replace silently does
        // nothing when the text is not there.
        serveCopy("manifest.xml", manifest
                .replace("<httpservice id=\"restart\"", "<httpservice id=\"page\" hostname=\"@SERVER@/pages/news.xml\" xsl=\"news.xsl\" resultid=\"mil.page\"/><httpservice id=\"restart\"")
                .replace("</list>", "<item label=\"News page\" service=\"page\" target=\"page:newslist\"/></list>")
                .replace("<screen id=\"bought\"", "<screen id=\"bought\" homeservice=\"greet\" onhome=\"homed=yes\""));
    }

    @Before
    public void start() throws Exception
    {
        startAtIndex();
    }

    private static String text() throws Exception
    {
        return (String) get(form(), "text");
    }

    @Test
    public void aWebserviceEncodesTheItemAndShowsItsResult() throws Exception
    {
        select("Greet me");
        waitForTitle("Greeting");
        // The server logs the decoded body as XML (requestXml in AppServer), so this line shows
        // the item's encoded name field.
        assertEquals(1, requests("name=greet body=<name>Visitor</name>"));
        assertEquals("Hello, Visitor!", text());
        assertTrue("kept in memory", value("mil.greeting.obj") instanceof Document);
    }

    @Test
    public void anEndpointResultWithPersistIsStoredInTheRecordStore() throws Exception
    {
        select("Echo a word");
        waitForTitle("Echo");
        assertEquals(1, requests("endpoint=echo body=<word>hello</word>"));
        assertEquals("Endpoint got: hello", text());
        // The item's flush clears word once the call is done, and persist puts mil.echo among
        // DataStore.keys.
        assertNull("the item's flush", value("word"));
        assertTrue(java.util.Arrays.asList(DataStore.keys).contains("mil.echo"));
    }

    @Test
    public void anHttpserviceBuildsTheQueryAndIsCached() throws Exception
    {
        select("News");
        waitForTitle("News");
        // The query value is percent-encoded (%20) in the at=7 url, and the xsl header names the
        // stylesheet AppServer applies before compiling the page.
        assertEquals(1, requests("at=7 url=http://localhost:" + PORT + "/pages/news.xml?q=top%20stories method=GET xsl=news.xsl"));
        assertEquals(8, form().itemIds.length);
        soft("Back");
        waitForTitle("Home");
        select("News");
        waitForTitle("News");
        assertEquals("served from the ResourceCache", 1, requests("at=7"));
    }

    @Test
    public void anHttpserviceBodyIsPostedToItsEndpoint() throws Exception
    {
        select("Post a note");
        waitForTitle("Posted");
        assertEquals("You sent: Visitor was here", text());
    }

    @Test
    public void anHttpserviceWithoutPathAsksForItsHostnameAsIs() throws Exception
    {
        select("News page");
        waitForTitle("News");
        // With no xsl the logged line ends at method=GET, as answerApp only logs xsl when that
        // header is set.
        assertEquals(1, requests("at=7 url=http://localhost:" + PORT + "/pages/news.xml method=GET"));
    }

    /** The app's fetcher against a web server of this test, which answers /moved with 307 to /here. */
    @Test
    public void aFetcherSendsItsBodyWithoutHeadersAndANewAddressReplacesAnOldRedirect() throws Exception
    {
        // Records the path and body size of each request; StringBuffer's methods are synchronized,
        // and the appends happen on the server's threads.
        StringBuffer seen = new StringBuffer();
        // Port 0 lets the system pick a free port, which is read back for base.
        com.sun.net.httpserver.HttpServer web = com.sun.net.httpserver.HttpServer.create(new java.net.InetSocketAddress("localhost", 0), 0);
        String base = "http://localhost:" + web.getAddress().getPort();
        web.createContext("/", ex -> {
            int n = 0;
            // The body is read to its end to count its bytes, so the log shows 3 for the posted
            // body and 0 for the rest.
            while (ex.getRequestBody().read() != -1)
            {
                n++;
            }
            seen.append(ex.getRequestURI().getPath()).append(' ').append(n).append(';');
            if (ex.getRequestURI().getPath().equals("/moved"))
            {
                ex.getResponseHeaders().set("Location", base + "/here");
                // A length of -1 sends the 307 with no body, leaving only the Location header to
                // follow.
                ex.sendResponseHeaders(307, -1);
            }
            else
            {
                // the stand-in's moblet id 66051 and version 1.0.0, then one byte: 7
                byte[] reply = {0, 1, 2, 3, 1, 0, 0, 0, 0, 0, 1, 7};
                // Laid out as AppServer.send writes a reply: protocol byte 0, a 3-byte id, three
                // version bytes, mode 0, a 3-byte size of 1 and then the single payload byte that
                // the fetch result holds at [0][0].
                ex.sendResponseHeaders(200, reply.length);
                ex.getResponseBody().write(reply);
            }
            ex.close();
        });
        web.start();
        try
        {
            HttpFetcher fetcher = new HttpFetcher();
            // A body set before fetch is posted; the log expects 3 bytes at /post.
            fetcher.body = new byte[] {1, 2, 3};
            fetcher.setBaseUrl(base + "/post");
            assertEquals(7, fetcher.fetch(false)[0][0]);
            fetcher = new HttpFetcher();
            fetcher.setBaseUrl(base + "/moved");
            assertEquals(7, fetcher.fetch(false)[0][0]);
            // Reusing the fetcher with a new base URL must request /other and not follow /here
            // again from the earlier redirect.
            fetcher.setBaseUrl(base + "/other");
            assertEquals(7, fetcher.fetch(false)[0][0]);
            assertEquals("/post 3;/moved 0;/here 0;/other 0;", seen.toString());
        }
        finally
        {
            // stop(0) in finally frees the port even when an assertion fails.
            web.stop(0);
        }
    }

    @Test
    public void aServiceCancelledBeforeItRunsIsMarkedCancelled() throws Exception
    {
        // The task is cancelled before it ever runs, and only the flag is checked.
        DownloadTask task = new DownloadTask(7, "shop", false);
        task.cancel();
        assertTrue(task.cancelled);
    }

    @Test
    public void aSaveserviceStoresTheItemWithoutARequest() throws Exception
    {
        // Counts every app-server request line; the same count after Save means the saveservice
        // made no request.
        int before = requests("at=");
        select("Save a choice");
        waitForTitle("Saved");
        assertEquals("You saved: blue", text());
        assertEquals(before, requests("at="));
    }

    @Test
    public void aMediaserviceStoresAnImageSizedToTheScreen() throws Exception
    {
        select("Photo");
        waitForTitle("Photo");
        int w = screen().getWidth();
        // Same /media request shape as the streamed sound; AppServer's scaleToFit shrinks the
        // image to fit w x h, so the stored photo is as wide as the screen.
        assertEquals(1, requests("media w=" + w + " h=" + screen().getHeight() + " url=localhost:" + PORT + "/pages/photo.png"));
        assertEquals(w, MIDPMoblet.getInstance().getImage("photo").getWidth());
        // Integer arithmetic: a screen 176 pixels wide gives a banner of 176 * 3 / 4 = 132.
        assertEquals("shown as the banner", w * 3 / 4, screen().getBannerHeight());
    }

    @Test
    public void homeRunsTheScreensHomeserviceThenItsOnhome() throws Exception
    {
        select("Buy a widget");
        waitForDialog("Buy the blue widget?");
        soft("OK");
        waitForTitle("Thank you");
        // greet calls before Home; Home must run the bought screen's homeservice (greet, added in
        // serve) once, and then its onhome sets homed.
        int calls = requests("name=greet");
        soft("Home");
        waitForTitle("Home");
        assertEquals(calls + 1, requests("name=greet"));
        assertEquals("yes", value("homed"));
    }

    @Test
    public void aServerErrorPicksTheScreensErrortarget() throws Exception
    {
        select("Broken service");
        // The service's reply is an error whose message is shown first; OK on it then goes to the
        // screen's errortarget.
        waitForDialog("Nothing found here");
        soft("OK");
        waitForTitle("Not found");
    }

    @Test
    public void anAliHostGoesBackToTheStart() throws Exception
    {
        assertEquals("the index opens with the reverse slide", 2, slideAfter(() -> select("Start over")));
        waitForTitle("Home");
    }

    @Test
    public void anHttpTargetLaunchesTheBrowser() throws Exception
    {
        select("Web site");
        // An http target is handed to the platform as a URL request instead of being loaded, so
        // the screen stays on Home.
        waitFor("platform request", () -> requests("handle the following URL: http://localhost:" + PORT + "/pages/news.xml") == 1);
        assertEquals("Home", screen().getTitle());
    }
}
