package unnamed;

/**
 * An element that a document's text refers to (token 128). A data-bound element (one with a field
 * attribute) can instead take its text from a record of another document.
 */
public final class Element
{
    public Document document;
    public int id;
    public boolean dataBound;

    public Element(Document document, int id, boolean dataBound)
    {
        this.document = document;
        this.id = id;
        this.dataBound = dataBound;
    }

    public final String getText(Document doc)
    {
        return doc.textOf(id);
    }

    /**
     * The text of the child of record recordId that is named as this element's field, read from
     * the element table of the record's document.
     */
    public final String getRecordText(Element[] table, int recordId)
    {
        String field = document.getAttribute(id, "field");
        for (int i = 0; table != null && i < table.length; i++)
        {
            Document doc = table[i].document;
            if (doc.parentOf(table[i].id) == recordId && doc.getNodeName(table[i].id).equals(field))
            {
                return doc.textOf(table[i].id);
            }
        }
        return "";
    }
}
