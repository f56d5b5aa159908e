package unnamed;

import com.mfoundry.mre.midp.MIDPMoblet;

import org.junit.Before;
import org.junit.Test;

import static org.junit.Assert.*;
import static unnamed.AppHarness.*;

/**
 * Each kind of service of the sample manifest, run from its item against the server stand-in.
 */
public class ServiceTest
{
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
        assertNull("the item's flush", value("word"));
        assertTrue(java.util.Arrays.asList(DataStore.keys).contains("mil.echo"));
    }

    @Test
    public void anHttpserviceBuildsTheQueryAndIsCached() throws Exception
    {
        select("News");
        waitForTitle("News");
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
    public void aSaveserviceStoresTheItemWithoutARequest() throws Exception
    {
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
        assertEquals(1, requests("media w=" + w + " h=" + screen().getHeight() + " url=localhost:" + PORT + "/pages/photo.png"));
        assertEquals(w, MIDPMoblet.getInstance().getImage("photo").getWidth());
        assertEquals("shown as the banner", w * 3 / 4, screen().getBannerHeight());
    }

    @Test
    public void aServerErrorPicksTheScreensErrortarget() throws Exception
    {
        select("Broken service");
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
        waitFor("platform request", () -> requests("handle the following URL: http://localhost:" + PORT + "/pages/news.xml") == 1);
        assertEquals("Home", screen().getTitle());
    }
}
