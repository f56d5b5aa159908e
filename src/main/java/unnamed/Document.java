package unnamed;

import com.mfoundry.mre.midp.MIDPMoblet;

import java.util.Hashtable;

/**
 * A binary document sent by the app server: a data part and an index part. The node id of an
 * element is its offset in the data. A cursor reads the tokens one at a time and reports them as
 * XmlPull events.
 * <p>
 * Data: the header that Encoder writes (byte 1, varint public id, varint charset, an optional
 * varint 0, varint length and the string table: names, each ended by a 0 byte), then elements. An
 * element is a tag byte (LITERAL, or with 0x40 for content and 0x80 for attributes) and the
 * string-table offset of its name; attributes are LITERAL, a name offset and value tokens, the list
 * ended by END; content is child elements and text tokens, ended by END. Text tokens: STR_I (bytes
 * ended by 0), EXT_VALUE (a value's name ended by 0) and EXT_ELEMENT (a varint node id).
 * <p>
 * Index: the varint offsets of all elements, in document order.
 */
public final class Document
{
    /** Token bytes of the data part. */
    public static final int END         = 1;
    public static final int STR_I       = 3;
    public static final int LITERAL     = 4;
    public static final int LITERAL_C   = 68;
    public static final int LITERAL_A   = 132;
    public static final int LITERAL_AC  = 196;
    public static final int EXT_ELEMENT = 128;
    public static final int EXT_VALUE   = 129;

    /** Cursor events, numbered as XmlPull numbers them. */
    public static final int START_DOCUMENT = 0;
    public static final int END_DOCUMENT   = 1;
    public static final int START_TAG      = 2;
    public static final int END_TAG        = 3;
    public static final int TEXT           = 4;

    /** Documents read from the stores, by name. */
    private static Hashtable docs = new Hashtable();

    public String name;
    public String moduleName;
    /** The string table, one char per byte. */
    public String stringTable;
    public ByteStream stream;
    /** Where the cursor reads its next token. */
    public int offset;
    public ResultRef resultRef;
    /** The elements, built on first use by getElement. */
    public Element[] table;

    private byte[] data;
    private byte[] index;
    private int bodyStart;
    private int[] nodes;
    private int[] parents;
    private int[] ends;
    private String[] names;
    private boolean[] hasContent;
    private Hashtable ids;

    private int event = START_DOCUMENT;
    private int node = -1;
    private String tokenName;
    private String text;
    private String[] attrNames = new String[0];
    private String[] attrValues = new String[0];
    private boolean pendingEnd;
    private String[] stack = new String[16];
    private int depth;

    public Document(String name, byte[] data, byte[] index)
    {
        this.name = name;
        this.data = data;
        this.index = index;
        moduleName = name.substring(name.indexOf('.') + 1);
        stream = new ByteStream(data);
    }

    /**
     * The stored document of that name: an in-memory result (name + ".obj"), or the data and
     * ".indexes" records that a download wrote. Null when nothing is stored.
     */
    public static Document load(String name)
    {
        ActionRunner runner = MIDPMoblet.getInstance().getActionRunner();
        Object obj = runner.get(name + ".obj");
        if (obj instanceof Document)
        {
            return (Document) obj;
        }
        Document doc = (Document) docs.get(name);
        if (doc == null)
        {
            Object data = runner.get(name);
            Object index = runner.get(name + ".indexes");
            if (!(data instanceof byte[]) || (index != null && !(index instanceof byte[])))
            {
                return null;
            }
            doc = new Document(name, (byte[]) data, (byte[]) index);
            docs.put(name, doc);
        }
        return doc;
    }

    /**
     * Drops the read copy of a stored document, so the next load reads the store again.
     */
    public static void forget(String name)
    {
        docs.remove(name);
    }

    public final void release()
    {
        forget(name);
    }

    /**
     * Reads the header and walks every token once, building the node tables. Throws when the bytes
     * are not a document or do not match the index.
     */
    public final synchronized void parse()
    {
        if (nodes != null)
        {
            return;
        }
        stream.position = 0;
        if (stream.readByte() != 1)
        {
            throw new RuntimeException("Not a document: " + name);
        }
        stream.readVarint();
        stream.readVarint();
        int n = stream.readVarint();
        if (n == 0)
        {
            n = stream.readVarint();
        }
        char[] chars = new char[n];
        for (int i = 0; i < n; i++)
        {
            chars[i] = (char) stream.readByte();
        }
        stringTable = new String(chars);
        bodyStart = stream.position;
        int count = 0;
        int[] pos = new int[64];
        int[] par = new int[64];
        int[] end = new int[64];
        boolean[] content = new boolean[64];
        String[] nm = new String[64];
        int[] open = new int[64];
        int level = 0;
        Hashtable idTable = new Hashtable();
        while (stream.position < data.length)
        {
            int start = stream.position;
            int t = stream.readByte();
            if (t == END)
            {
                if (level == 0)
                {
                    break;
                }
                end[open[--level]] = start;
                continue;
            }
            if (t == STR_I || t == EXT_ELEMENT || t == EXT_VALUE)
            {
                skipValue(t);
                continue;
            }
            if (t != LITERAL && t != LITERAL_C && t != LITERAL_A && t != LITERAL_AC)
            {
                throw new RuntimeException("Bad token " + t + " in " + name);
            }
            if (count == pos.length)
            {
                pos = grow(pos);
                par = grow(par);
                end = grow(end);
                open = grow(open);
                boolean[] c = new boolean[count * 2];
                System.arraycopy(content, 0, c, 0, count);
                content = c;
                String[] s = new String[count * 2];
                System.arraycopy(nm, 0, s, 0, count);
                nm = s;
            }
            pos[count] = start;
            par[count] = level > 0 ? open[level - 1] : -1;
            nm[count] = tableString(stream.readVarint());
            if ((t & 0x80) != 0)
            {
                String[][] attrs = readAttributes(false);
                for (int i = 0; i < attrs[0].length; i++)
                {
                    if (attrs[0][i].equals("id") && attrs[1][i] != null)
                    {
                        idTable.put(attrs[1][i], new Integer(start));
                    }
                }
            }
            content[count] = (t & 0x40) != 0;
            if (content[count])
            {
                open[level++] = count;
            }
            else
            {
                end[count] = stream.position;
            }
            count++;
        }
        if (level != 0)
        {
            throw new RuntimeException("Unclosed element in " + name);
        }
        if (index != null)
        {
            ByteStream in = new ByteStream(index);
            for (int i = 0; i < count; i++)
            {
                if (in.position >= index.length || in.readVarint() != pos[i])
                {
                    throw new RuntimeException("Index does not match " + name);
                }
            }
        }
        nodes = new int[count];
        System.arraycopy(pos, 0, nodes, 0, count);
        parents = new int[count];
        ends = new int[count];
        names = new String[count];
        hasContent = new boolean[count];
        for (int i = 0; i < count; i++)
        {
            parents[i] = par[i] == -1 ? -1 : pos[par[i]];
            ends[i] = end[i];
            names[i] = nm[i];
            hasContent[i] = content[i];
        }
        ids = idTable;
        rewind();
    }

    private static int[] grow(int[] a)
    {
        int[] b = new int[a.length * 2];
        System.arraycopy(a, 0, b, 0, a.length);
        return b;
    }

    private void skipValue(int t)
    {
        if (t == EXT_ELEMENT)
        {
            stream.readVarint();
        }
        else
        {
            stream.readString();
        }
    }

    private String tableString(int at)
    {
        int end = stringTable.indexOf('\0', at);
        return stringTable.substring(at, end == -1 ? stringTable.length() : end);
    }

    /**
     * Reads an attribute list up to its END. With resolve false the values are read as raw
     * strings (references are left null).
     */
    private String[][] readAttributes(boolean resolve)
    {
        String[] n = new String[4];
        String[] v = new String[4];
        int count = 0;
        int t;
        while ((t = stream.readByte()) != END)
        {
            if (t != LITERAL)
            {
                throw new RuntimeException("Bad attribute in " + name);
            }
            if (count == n.length)
            {
                String[] largerNames = new String[count * 2];
                String[] largerValues = new String[count * 2];
                System.arraycopy(n, 0, largerNames, 0, count);
                System.arraycopy(v, 0, largerValues, 0, count);
                n = largerNames;
                v = largerValues;
            }
            n[count] = tableString(stream.readVarint());
            v[count++] = readText(resolve);
        }
        String[] readNames = new String[count];
        String[] readValues = new String[count];
        System.arraycopy(n, 0, readNames, 0, count);
        System.arraycopy(v, 0, readValues, 0, count);
        return new String[][] {readNames, readValues};
    }

    /**
     * Reads the text tokens that follow, joined. Value references take the value the app holds
     * under their name, element references the text of that element.
     */
    private String readText(boolean resolve)
    {
        StringBuffer sb = new StringBuffer();
        boolean raw = true;
        while (stream.position < data.length)
        {
            int t = data[stream.position] & 0xff;
            if (t == STR_I)
            {
                stream.position++;
                sb.append(stream.readString());
            }
            else if (t == EXT_VALUE)
            {
                stream.position++;
                String key = readKey(stream);
                raw = false;
                if (resolve)
                {
                    Object value = MIDPMoblet.getInstance().getActionRunner().getValue(key);
                    if (value != null)
                    {
                        sb.append(value);
                    }
                }
            }
            else if (t == EXT_ELEMENT)
            {
                stream.position++;
                int ref = stream.readVarint();
                raw = false;
                if (resolve)
                {
                    int saved = stream.position;
                    sb.append(getElement(ref).getText(this));
                    stream.position = saved;
                }
            }
            else
            {
                break;
            }
        }
        return (raw || resolve) ? sb.toString() : null;
    }

    public final String readKey(ByteStream in)
    {
        return in.readString();
    }

    // ---------------------------------------------------------------- cursor

    /**
     * Reads the token at offset. stream.position is left at the token's first byte and offset
     * after it. An element without content is followed by its own END_TAG event.
     */
    public final synchronized int next()
    {
        parse();
        if (pendingEnd)
        {
            pendingEnd = false;
            event = END_TAG;
            stream.position = offset;
            return event;
        }
        int start = offset;
        stream.position = start;
        text = null;
        if (start >= data.length)
        {
            event = END_DOCUMENT;
            tokenName = null;
            return event;
        }
        int t = stream.readByte();
        if (t == END)
        {
            if (depth == 0)
            {
                event = END_DOCUMENT;
                tokenName = null;
                stream.position = start;
                offset = data.length;
                return event;
            }
            event = END_TAG;
            tokenName = stack[--depth];
        }
        else if (t == STR_I || t == EXT_ELEMENT || t == EXT_VALUE)
        {
            stream.position = start;
            text = readText(true);
            event = TEXT;
        }
        else
        {
            node = start;
            tokenName = tableString(stream.readVarint());
            String[][] attrs = (t & 0x80) != 0 ? readAttributes(true) : new String[][] {new String[0], new String[0]};
            attrNames = attrs[0];
            attrValues = attrs[1];
            event = START_TAG;
            if ((t & 0x40) != 0)
            {
                push(tokenName);
            }
            else
            {
                pendingEnd = true;
            }
        }
        offset = stream.position;
        stream.position = start;
        return event;
    }

    public final int nextToken()
    {
        return next();
    }

    public final int advance()
    {
        return next();
    }

    private void push(String s)
    {
        if (depth == stack.length)
        {
            String[] larger = new String[depth * 2];
            System.arraycopy(stack, 0, larger, 0, depth);
            stack = larger;
        }
        stack[depth++] = s;
    }

    /**
     * Puts the cursor on node id, with its start tag read. Id -1 only rewinds.
     */
    public final synchronized void moveTo(int id)
    {
        parse();
        if (id < 0)
        {
            rewind();
            return;
        }
        int k = ordinal(id);
        depth = 0;
        for (int p = parents[k]; p != -1; p = parents[ordinal(p)])
        {
            push(null);
        }
        for (int p = parents[k], d = depth - 1; p != -1; p = parents[ordinal(p)], d--)
        {
            stack[d] = names[ordinal(p)];
        }
        pendingEnd = false;
        offset = id;
        next();
    }

    /**
     * Moves the read offset without reading; readNode reads the token there.
     */
    public final synchronized void seek(int position)
    {
        parse();
        offset = position;
        pendingEnd = false;
    }

    public final void readNode()
    {
        if (ordinal(offset) >= 0)
        {
            moveTo(offset);
        }
        else
        {
            next();
        }
    }

    public final synchronized void rewind()
    {
        parse();
        offset = bodyStart;
        depth = 0;
        pendingEnd = false;
        event = START_DOCUMENT;
        tokenName = null;
        node = -1;
    }

    /**
     * Clears the token state without moving the read offset.
     */
    public final synchronized void reset()
    {
        depth = 0;
        pendingEnd = false;
        event = START_DOCUMENT;
        tokenName = null;
        text = null;
    }

    /**
     * Puts the cursor on the root element.
     */
    public final void load()
    {
        parse();
        moveTo(nodes.length > 0 ? nodes[0] : -1);
    }

    /**
     * Records where a node starts. Only an existing node id can be given a position.
     */
    public final synchronized void setNodeOffset(int id, int position)
    {
        int k = ordinal(id);
        if (k >= 0)
        {
            nodes[k] = position;
        }
    }

    /**
     * From a start tag, goes to its end tag: stream.position is then where the element's content
     * ends.
     */
    public final synchronized void skipElement()
    {
        int k = ordinal(node);
        if (event != START_TAG || k < 0)
        {
            return;
        }
        stream.position = ends[k];
        if (hasContent[k])
        {
            offset = ends[k] + 1;
            depth--;
        }
        else
        {
            offset = ends[k];
            pendingEnd = false;
        }
        event = END_TAG;
    }

    public final int getPosition()
    {
        return stream.position;
    }

    public final int getEventType()
    {
        return event;
    }

    public final int getTokenType()
    {
        return event;
    }

    public final String getName()
    {
        return event == TEXT ? null : tokenName;
    }

    public final String getText()
    {
        return text;
    }

    public final String getValue()
    {
        return text;
    }

    public final String getCurrentAttribute(String attr)
    {
        if (event != START_TAG)
        {
            return null;
        }
        for (int i = 0; i < attrNames.length; i++)
        {
            if (attrNames[i].equals(attr))
            {
                return attrValues[i];
            }
        }
        return null;
    }

    public final String getAttribute(String attr)
    {
        return getCurrentAttribute(attr);
    }

    public final String getValue(String attr)
    {
        return getCurrentAttribute(attr);
    }

    /**
     * Moves the cursor to node id and reads one of its attributes. Id -1 has none.
     */
    public final synchronized String getAttribute(int id, String attr)
    {
        if (id < 0)
        {
            return null;
        }
        moveTo(id);
        return getCurrentAttribute(attr);
    }

    public final String getNodeAttribute(int id, String attr)
    {
        return getAttribute(id, attr);
    }

    public final synchronized String getNodeName(int id)
    {
        parse();
        return names[ordinal(id)];
    }

    public final String getType(int id)
    {
        return getNodeName(id);
    }

    /**
     * The child elements of node id; none for -1.
     */
    public final synchronized int[] getChildren(int id)
    {
        parse();
        int count = 0;
        for (int i = 0; i < nodes.length; i++)
        {
            if (parents[i] == id && id != -1)
            {
                count++;
            }
        }
        int[] children = new int[count];
        count = 0;
        for (int i = 0; i < nodes.length && id != -1; i++)
        {
            if (parents[i] == id)
            {
                children[count++] = nodes[i];
            }
        }
        return children;
    }

    public final int[] getCurrentChildren(boolean unused)
    {
        return getChildren(node);
    }

    /**
     * The items of a manifest: the children of its root.
     */
    public final int[] getResourceIds()
    {
        parse();
        return nodes.length > 0 ? getChildren(nodes[0]) : new int[0];
    }

    /** The node whose id attribute is ref, or -1. */
    public final synchronized int findId(String ref)
    {
        parse();
        Integer id = (Integer) ids.get(ref);
        return id == null ? -1 : id.intValue();
    }

    public final boolean isEnabled(int id)
    {
        return !"false".equals(getAttribute(id, "enabled"));
    }

    public final boolean isIncluded()
    {
        return !"false".equals(getCurrentAttribute("include"));
    }

    /**
     * The style that the current node names, else the current theme.
     */
    public final Style getStyle()
    {
        String style = getCurrentAttribute("style");
        return style != null ? Style.load(style) : Style.getCurrent();
    }

    /**
     * Sets the document up: each style element becomes a Style.
     */
    public final synchronized void init()
    {
        parse();
        for (int i = 0; i < nodes.length; i++)
        {
            if (names[i].equals("style"))
            {
                Style.parseStyle(nodes[i], this);
            }
        }
        load();
    }

    /**
     * A manifest has a root element named manifest.
     */
    public final synchronized void validate()
    {
        parse();
        if (nodes.length == 0 || !names[0].equals("manifest"))
        {
            throw new RuntimeException("Not a manifest: " + name);
        }
        load();
    }

    /**
     * The element of node id, from the element table that the first call builds.
     */
    public final synchronized Element getElement(int id)
    {
        parse();
        if (table == null)
        {
            int saved = stream.position;
            table = new Element[nodes.length];
            for (int k = 0; k < nodes.length; k++)
            {
                stream.position = nodes[k];
                boolean bound = false;
                if ((stream.readByte() & 0x80) != 0)
                {
                    stream.readVarint();
                    String[][] attrs = readAttributes(false);
                    for (int i = 0; i < attrs[0].length; i++)
                    {
                        bound |= attrs[0][i].equals("field");
                    }
                }
                table[k] = new Element(this, nodes[k], bound);
            }
            stream.position = saved;
        }
        return table[ordinal(id)];
    }

    /**
     * The text directly inside node id.
     */
    final synchronized String textOf(int id)
    {
        int k = ordinal(id);
        if (!hasContent[k])
        {
            return "";
        }
        int savedOffset = offset;
        int savedPosition = stream.position;
        int savedDepth = depth;
        String[] savedStack = new String[depth];
        System.arraycopy(stack, 0, savedStack, 0, depth);
        boolean savedPending = pendingEnd;
        int savedEvent = event;
        int savedNode = node;
        String savedName = tokenName;
        String savedText = text;
        String[] savedNames = attrNames;
        String[] savedValues = attrValues;
        StringBuffer sb = new StringBuffer();
        moveTo(id);
        int level = depth;
        while (next() != END_DOCUMENT && depth >= level)
        {
            if (event == TEXT && depth == level)
            {
                sb.append(text);
            }
        }
        offset = savedOffset;
        stream.position = savedPosition;
        depth = savedDepth;
        System.arraycopy(savedStack, 0, stack, 0, savedDepth);
        pendingEnd = savedPending;
        event = savedEvent;
        node = savedNode;
        tokenName = savedName;
        text = savedText;
        attrNames = savedNames;
        attrValues = savedValues;
        return sb.toString();
    }

    final int parentOf(int id)
    {
        return parents[ordinal(id)];
    }

    private int ordinal(int id)
    {
        int lo = 0;
        int hi = nodes.length - 1;
        while (lo <= hi)
        {
            int mid = (lo + hi) >>> 1;
            if (nodes[mid] < id)
            {
                lo = mid + 1;
            }
            else if (nodes[mid] > id)
            {
                hi = mid - 1;
            }
            else
            {
                return mid;
            }
        }
        return -1;
    }
}
