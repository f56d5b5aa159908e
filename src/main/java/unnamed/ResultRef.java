package unnamed;

/**
 * This is a convenience data type containing an indirect
 * reference to a record in a document.
 */
public final class ResultRef {
  /**
   * the indirect record reference
   */
  public int recordId=-1;
  /**
   * The home document containing this record
   */
  public Document store;
  /**
   * Creates a new result ref
   * @param recordId the record within store
   * @param store the document containing the record
   */
 public ResultRef(int recordId, Document store) {
    // execute moves store's cursor to recordId under the store's lock before it reads an
    // attribute.
    this.recordId = recordId;
    this.store = store;
  }
}
