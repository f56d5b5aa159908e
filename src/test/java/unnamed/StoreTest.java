/*
 * Checks DataStore persistence and clearing, the ActionRunner's bounded list of downloaded
 * modules, the ResourceCache size limit and the value scripts run by ActionRunner.run. The class
 * starts the app once and serves four copies of shop.xml as modules a to d, so the module test
 * downloads more than the kept list holds. The runner is fetched once and shared by the tests.
 */
package unnamed;

import com.mfoundry.mre.midp.MIDPMoblet;

import java.util.Arrays;

import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.*;
import static unnamed.AppHarness.*;

/**
 * The record store, the values of the running app, the bounded list of kept modules and the
 * attribute scripts, in the running MIDlet.
 */
public class StoreTest
{
    private static ActionRunner runner;

    @BeforeClass
    public static void start() throws Exception
    {
        String shop = new String(java.nio.file.Files.readAllBytes(new java.io.File(appDir, "shop.xml").toPath()), "ISO-8859-1");
        serveCopy("a.xml", shop, "b.xml", shop, "c.xml", shop, "d.xml", shop);
        startAtIndex();
        runner = MIDPMoblet.getInstance().getActionRunner();
    }

    @Test
    public void onlyPersistedBytesOutliveTheRunAndClearEmptiesAll() throws Exception
    {
        DataStore store = MIDPMoblet.getInstance().getStore();
        store.put("kept", new byte[] {1}, true);
        store.put("run", new byte[] {2}, false);
        store.put("kept2", new byte[] {3}, true);
        // A second put of kept2 without persist: the new DataStore below has nothing for it, so
        // this write also drops the stored bytes.
        store.put("kept2", new byte[] {4}, false);
        assertTrue(Arrays.asList(DataStore.keys).contains("mil.manifest"));
        assertFalse("keys lists documents only", Arrays.asList(DataStore.keys).contains("kept"));
        // A new DataStore reads back only what the record store holds, as the next run would.
        DataStore next = new DataStore();
        assertArrayEquals(new byte[] {1}, (byte[]) next.get("kept"));
        assertNull(next.get("run"));
        assertNull(next.get("kept2"));
        DataStore.clear();
        assertNull(next.get("kept"));
        // After clear, the instance opened earlier finds nothing either, and count is 0.
        assertEquals(0, DataStore.count);
    }

    @Test
    public void downloadedModulesAreKeptUpToCacheSizeReplacingTheLast() throws Exception
    {
        for (String module : new String[] {"a", "b", "c", "d"})
        {
            new DownloadTask(7, module, false).execute();
        }
        // Four downloads with room for three: a and b stay, and c is replaced by d, so once the
        // list is full its last slot is the one that changes.
        assertEquals(3, runner.cachedCount);
        assertEquals(Arrays.asList("mil.a", "mil.b", "mil.d"), Arrays.asList(runner.cachedIds));
        assertNull(Document.load("mil.c"));
        assertNotNull(Document.load("mil.d"));
    }

    @Test(timeout = 10000)
    public void aPageOfMoreBlocksThanTheWholeCacheIsNotKept()
    {
        ResourceCache cache = new ResourceCache();
        HttpFetcher page = new HttpFetcher();
        page.url = "big";
        // One block more than the cache's whole capacity; store leaves the page out.
        cache.store(page, new byte[ResourceCache.maxCapacity + 1][]);
        assertFalse(cache.contains(page));
    }

    @Test
    public void scriptsSetAndDropValuesAndStoredResults() throws Exception
    {
        runner.setValue("c", "old");
        runner.write("mil.r", new byte[] {1}, true);
        runner.write("mil.r.indexes", new byte[] {1}, true);
        // a=1 sets a to "1", b = two sets b to "two" with spaces trimmed, a bare c drops c, and a
        // bare mil.r drops the stored result together with its .indexes entry.
        ActionRunner.run("a=1; b = two,c ; mil.r");
        assertEquals("1", value("a"));
        assertEquals("two", value("b"));
        assertNull(value("c"));
        assertNull(value("mil.r"));
        assertNull(value("mil.r.indexes"));
    }
}
