/*
 * Keeps named values in two places that share one key space: byte records in the "appdata" record
 * store, each written as a UTF key followed by the payload, and objects in a static memory table.
 * The records table maps names to record ids; open rebuilds it by reading each record's key. get
 * prefers memory. Every change calls Document.forget, so loaded documents are read again, and then
 * update, which rebuilds the keys and ActionRunner.names arrays that ActionRunner.resolve scans.
 */
package unnamed;

import com.mfoundry.mre.midp.MIDPMoblet;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * The app's records: bytes kept in the record store across starts, and values kept in memory for
 * this run. Both share one key space; a value in memory hides a record of the same name.
 */
public final class DataStore
{
    private static final String STORE_NAME = "appdata";
    /**
     * Static, so every DataStore instance shares it, and each constructor empties it.
     */
    static Hashtable memory = new Hashtable();
    /**
     * Maps a name to its record id; holds only names whose record's key could be read.
     */
    private static Hashtable records = new Hashtable();
    private static RecordStore recordStore;

    /** The names of the stored documents (records that have an ".indexes" record). */
    public static String[] keys = new String[0];
    /**
     * Always equal to keys.length after update.
     */
    public static int count = 0;

    public DataStore() throws RecordStoreException
    {
        memory.clear();
        open();
    }

    private static void open() throws RecordStoreException
    {
        recordStore = RecordStore.openRecordStore(STORE_NAME, true);
        records.clear();
        RecordEnumeration e = recordStore.enumerateRecords(null, null, false);
        while (e.hasNextElement())
        {
            int id = e.nextRecordId();
            try
            {
                // readUTF consumes the 2-byte length and the key, leaving the payload behind it.
                String name = new DataInputStream(new ByteArrayInputStream(recordStore.getRecord(id))).readUTF();
                records.put(name, new Integer(id));
            }
            catch (IOException ex)
            {
                // A record whose key cannot be read is deleted rather than left unreachable.
                recordStore.deleteRecord(id);
            }
        }
        e.destroy();
        update();
    }

    /**
     * The value in memory, else the bytes of the record, else null.
     */
    public final Object get(String key)
    {
        Object value = memory.get(key);
        Integer id = (Integer) records.get(key);
        // A memory value returns at once. With no memory value and no record, this returns null.
        if (value != null || id == null)
        {
            return value;
        }
        try
        {
            // For the key "uid", the record starts with 00 03 'u' 'i' 'd'; readUTF skips those 5
            // bytes and available() is the payload length left.
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(recordStore.getRecord(id.intValue())));
            in.readUTF();
            byte[] bytes = new byte[in.available()];
            in.readFully(bytes);
            return bytes;
        }
        catch (Exception e)
        {
            // Any read failure shows up as a missing value.
            return null;
        }
    }

    /**
     * Keeps bytes in the record store when persist is true, otherwise in memory. Null bytes delete.
     */
    public final void put(String key, byte[] bytes, boolean persist) throws RecordStoreException
    {
        if (bytes == null || !persist)
        {
            // Removing first deletes any record, so setPersistent(name, false) moves bytes out of
            // the record store into memory.
            remove(key);
            if (bytes != null)
            {
                put(key, bytes);
            }
            return;
        }
        // Cleared so the new record is not hidden by an older value in memory.
        memory.remove(key);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try
        {
            DataOutputStream data = new DataOutputStream(out);
            data.writeUTF(key);
            data.write(bytes);
        }
        catch (IOException e)
        {
            // A key too long for writeUTF is reported as a store error.
            throw new RecordStoreException(e.getMessage());
        }
        byte[] record = out.toByteArray();
        Integer id = (Integer) records.get(key);
        if (id != null)
        {
            // An existing name keeps its record id; only a new name adds a record.
            recordStore.setRecord(id.intValue(), record, 0, record.length);
        }
        else
        {
            records.put(key, new Integer(recordStore.addRecord(record, 0, record.length)));
        }
        Document.forget(key);
        update();
    }

    public final void put(String key, Object value)
    {
        // Touches memory only; removing here makes a record of the same name visible again.
        if (value == null)
        {
            memory.remove(key);
        }
        else
        {
            memory.put(key, value);
        }
        Document.forget(key);
        update();
    }

    public final void delete(String key) throws RecordStoreException
    {
        remove(key);
    }

    /**
     * Drops the value and the record of that name.
     */
    public static void remove(String name) throws RecordStoreException
    {
        if (name == null)
        {
            return;
        }
        memory.remove(name);
        Integer id = (Integer) records.remove(name);
        if (id != null)
        {
            // The record id is removed from the table first, so a failed delete still leaves the
            // name unmapped.
            recordStore.deleteRecord(id.intValue());
        }
        Document.forget(name);
        update();
    }

    /**
     * Empties the record store and the memory.
     */
    public static void clear() throws RecordStoreException
    {
        memory.clear();
        Enumeration e = records.keys();
        while (e.hasMoreElements())
        {
            // Read copies are forgotten before the records that back them are dropped.
            Document.forget((String) e.nextElement());
        }
        recordStore.closeRecordStore();
        RecordStore.deleteRecordStore(STORE_NAME);
        // Reopening creates an empty store, and update then empties keys.
        open();
    }

    /**
     * The element whose id is name; id -1 with the manifest when there is none.
     */
    public final ResultRef getResource(String name)
    {
        ResultRef ref = MIDPMoblet.getInstance().getActionRunner().resolve(name);
        // The manifest fallback may hold a null document when no manifest is stored.
        return ref != null ? ref : new ResultRef(-1, Document.load("mil.manifest"));
    }

    private static void update()
    {
        String[] docs = new String[records.size()];
        int n = 0;
        Enumeration e = records.keys();
        while (e.hasMoreElements())
        {
            String name = (String) e.nextElement();
            // For example, records "mil.home" and "mil.home.indexes" give keys ["mil.home"]; the
            // ".indexes" record itself counts only if its own ".indexes" record exists. Order
            // follows Hashtable enumeration.
            if (records.containsKey(name + ".indexes"))
            {
                docs[n++] = name;
            }
        }
        keys = new String[n];
        System.arraycopy(docs, 0, keys, 0, n);
        count = n;
        String[] names = new String[memory.size()];
        n = 0;
        e = memory.keys();
        while (e.hasMoreElements())
        {
            names[n++] = (String) e.nextElement();
        }
        ActionRunner.names = names;
    }
}
