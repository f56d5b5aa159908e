package unnamed;

import com.mfoundry.mre.midp.MIDPMoblet;

import javax.microedition.rms.RecordStoreException;

/**
 * The values and objects of the running app, the documents that downloads write, and the
 * attribute scripts. A script is a list of statements split by ';' or ',': "name=value" sets a
 * value, a bare name drops what is stored under it.
 */
public final class ActionRunner
{
    /** The names held in memory. */
    public static String[] names = new String[0];
    /** The downloaded modules kept, at most the MIDlet's cacheSize. */
    public String[] cachedIds;
    public int cachedCount = 0;
    private DataStore store;

    public ActionRunner(DataStore store, int cacheSize)
    {
        this.store = store;
        cachedIds = new String[cacheSize];
    }

    public final Object get(String name)
    {
        return store.get(name);
    }

    public final void put(String name, Object value)
    {
        store.put(name, value);
    }

    public final Object getValue(String name)
    {
        return get(name);
    }

    public final void setValue(String name, Object value)
    {
        put(name, value);
    }

    public final void removeValue(String name)
    {
        put(name, null);
    }

    public static void removeObject(String name)
    {
        MIDPMoblet.getInstance().getActionRunner().put(name, null);
    }

    /**
     * Drops name with its ".indexes" and ".obj" companions, from memory and the record store.
     */
    public final void remove(String name) throws RecordStoreException
    {
        DataStore.remove(name);
        DataStore.remove(name + ".indexes");
        DataStore.remove(name + ".obj");
    }

    public final void write(String name, byte[] bytes, boolean persist) throws RecordStoreException
    {
        store.put(name, bytes, persist);
    }

    /**
     * Moves stored bytes between the record store and memory.
     */
    public final void setPersistent(String name, boolean persist) throws RecordStoreException
    {
        Object bytes = get(name);
        if (bytes instanceof byte[])
        {
            write(name, (byte[]) bytes, persist);
        }
    }

    public final ResultRef getResultRef(String name)
    {
        Object ref = get(name);
        return ref instanceof ResultRef ? (ResultRef) ref : null;
    }

    /**
     * The element whose id is ref: looked up in the module on show, then the manifest, then every
     * other document held. Null for a null ref or when none matches.
     */
    public final ResultRef resolve(String ref)
    {
        if (ref == null)
        {
            return null;
        }
        String[] held = names;
        String[] stored = DataStore.keys;
        String[] docs = new String[held.length + stored.length + 2];
        docs[0] = "mil." + get("current_mod");
        docs[1] = "mil.manifest";
        System.arraycopy(held, 0, docs, 2, held.length);
        System.arraycopy(stored, 0, docs, 2 + held.length, stored.length);
        for (int i = 0; i < docs.length; i++)
        {
            String name = docs[i];
            if (name == null || !name.startsWith("mil.") || name.endsWith(".indexes"))
            {
                continue;
            }
            if (name.endsWith(".obj"))
            {
                name = name.substring(0, name.length() - 4);
            }
            try
            {
                Document doc = Document.load(name);
                int id = doc == null ? -1 : doc.findId(ref);
                if (id != -1)
                {
                    return new ResultRef(id, doc);
                }
            }
            catch (RuntimeException e)
            {
                // not a document
            }
        }
        return null;
    }

    public static void run(String script)
    {
        if (script == null)
        {
            return;
        }
        ActionRunner runner = MIDPMoblet.getInstance().getActionRunner();
        int start = 0;
        while (start <= script.length())
        {
            int end = start;
            while (end < script.length() && script.charAt(end) != ';' && script.charAt(end) != ',')
            {
                end++;
            }
            String statement = script.substring(start, end).trim();
            int eq = statement.indexOf('=');
            try
            {
                if (eq > 0)
                {
                    runner.setValue(statement.substring(0, eq).trim(), statement.substring(eq + 1).trim());
                }
                else if (statement.length() > 0)
                {
                    runner.remove(statement);
                }
            }
            catch (RecordStoreException e)
            {
                System.out.println("script: " + e.getMessage());
            }
            start = end + 1;
        }
    }
}
