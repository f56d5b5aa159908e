/*
 * Caches fetched block arrays by connection URL, with capacity counted in blocks, the outer array
 * length, not bytes. Each store ages every existing entry by one, each load makes its entry one
 * step younger, and when space runs short entries whose age equals oldestAge are evicted first.
 * load expects the URL to be present, since getData dereferences the entry, so contains is the
 * check to make first.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;

public final class ResourceCache {
    /**
     * The entries in the cache.
     */
    public Hashtable entries;

    /**
     * The initial capacity of the entries table.
     */
    public static int initialCapacity = 64;

    /**
     * The total capacity of the cache, counted in data blocks.
     */
    public static int maxCapacity = 384 * 1024; // 384K

    /**
     * The cache objects age...this equals how many times they have been
     * pushed down in the face of new entries.
     */
    public int oldestAge;

    /**
     * The current remaining capacity, counted in data blocks.
     */
    public int remainingCapacity;

    private static final class CacheEntry {
        /**
         * The objects current age.
         */
        public int age;

        /**
         * The objects data.
         */
        public byte[][] data;

        CacheEntry(byte[][] data) {
            age = 0;
            this.data = data;
        }
    }

    /**
     * Creates new instance of <code>ResourceCache</code>.
     */
    public ResourceCache() {
        entries = new Hashtable(initialCapacity);
        remainingCapacity = maxCapacity;
        oldestAge = 0;
    }

    /**
     * False for a null URL as well as for an unknown one.
     */
    public final boolean contains(HttpFetcher connection) {

        if (connection.url != null) {
            System.out.println("search: " + connection.url);
            if (!entries.containsKey(connection.url)) {
                System.out.println("URL not found in cache");
                return false;
            }
            System.out.println("***Found in cache");

            return true;
        }
        return false;
    }

    /**
     * An existing entry for the URL is removed first so its blocks return to remainingCapacity
     * before space is checked.
     */
    public final void store(HttpFetcher connection, byte[][] data) {
        String url = connection.url;

        if (url == null)
            return;
        if (entries.containsKey(url))
            removeEntry(url);

        // Data of more blocks than the whole cache is not kept.
        if (data.length > maxCapacity)
            return;
        // Ages never exceed oldestAge, so each pass removes one entry or lowers oldestAge toward
        // an age that exists; because data fits the whole cache, the loop ends at the latest when
        // the cache is empty.
        while (remainingCapacity - data.length < 0)
            evictOldest();

        if (!entries.containsKey(url))
            putEntry(url, data);
        else
            System
                    .out
                    .println("data already exists in cache when it shouldn't");

    }

    public final byte[][] load(HttpFetcher connection) {
        String url = connection.url;

        if (url == null)
            return null;

        // makes the entry one step younger
        makeYounger(url);
        printStats();
        return getData(url);
    }

    /**
     * Ages existing entries before inserting, so the new entry starts at 0: with A at 0, storing B
     * leaves A at 1, B at 0 and oldestAge at 1.
     */
    private void putEntry(String url, byte[][] data) {
        ageEntries();

        entries.put(url, new CacheEntry(data));
        remainingCapacity -= data.length;
    }

    /**
     * Gives the entry's block count back to the remaining capacity.
     */
    private void removeEntry(String url) {
        CacheEntry e = (CacheEntry) entries.get(url);

        if (e != null)
            remainingCapacity += e.data.length;
        entries.remove(url);
    }

    private byte[][] getData(String url) {
        CacheEntry e = (CacheEntry) entries.get(url);

        return e.data;
    }

    private void makeYounger(String url) {
        CacheEntry e = (CacheEntry) entries.get(url);

        if (e != null && e.age > 0)
            e.age--;
    }

    private void ageEntries() {

        Enumeration keys = entries.keys();

        while (keys.hasMoreElements()) {
            CacheEntry e;
            String url = (String) keys.nextElement();
            e = (CacheEntry) entries.get(url);

            if (e != null) {
                e.age++;
                if (e.age > oldestAge)
                    oldestAge = e.age;
            } else
                System.out
                        .println("during demote cache objects, found element in cache that doesn't exist");
        }
    }

    /**
     * Removes the first entry found at oldestAge; if none is at that age, it lowers oldestAge by
     * one so the next call looks one age younger.
     */
    private void evictOldest() {
        String url;
        Enumeration keys;
        CacheEntry e;

        keys = entries.keys();
        while (keys.hasMoreElements()) {
            url = (String) keys.nextElement();
            e = (CacheEntry) entries.get(url);

            if (e != null && e.age == oldestAge) {
                removeEntry(url);
                return;
            } else if (e == null) {
                System.out
                        .println("during demote cache objects, found element in cache that doesn't exist");
            }
        }
        if (oldestAge > 0)
            oldestAge--;
    }

    private void printStats() {
        System.out.println("Cache Entries: " + entries.size());
        System.out.println("Cache Capacity Remaining: " + remainingCapacity);
        System.out.println("Cache Oldest Entry: " + oldestAge);
    }

}
