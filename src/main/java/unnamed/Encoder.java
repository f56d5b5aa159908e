/*
 * Re-encodes a token stream into a new byte array, optionally preceded by a header that holds the
 * document's string table. Most tokens are copied through with their varint operand. Element
 * references and variable keys are replaced by their current text as inline strings, so the output
 * carries values resolved at encode time. The buffer grows through ensureCapacity, and the result
 * is trimmed to the bytes written.
 */
package unnamed;

import com.mfoundry.mre.midp.MIDPMoblet;

import java.io.IOException;

public final class Encoder
{
  /**
   * When false, encode writes the header and inlines the text of every referenced element, not
   * only the data-bound ones.
   */
  public boolean skipHeader;
  /**
   * Adds an extra zero varint to the header.
   */
  public boolean zeroFlag;
  public Document document;

  public Encoder(Document document, boolean skipInitialHeader, boolean isDynamic)
  {
    this.document = document;
    this.skipHeader = skipInitialHeader;
    this.zeroFlag = isDynamic;
  }

  /**
   * Reads tokens until in's position reaches end; the body runs once even if in already starts at
   * end. Unknown tokens are dropped with no output.
   */
  public final byte[] encode(ByteStream in, int end)
    throws IOException
  {
    int i = 0;

    byte[] buf = new byte[1000];

    if (this.skipHeader == false)
    {
      // The header adds at most 9 bytes to the string table: 1, two varints, a 0 and the length varint.
      buf = ensureCapacity(buf, this.document.stringTable.length() + 9);
      i = writeHeader(buf, 0, this.zeroFlag, this.document.stringTable);
    }

    do
    {
      int token = in.readByte();
      switch (token)
      {
      case 1:
        buf = ensureCapacity(buf, i + 1);
        buf[(i++)] = 1;
        break;
      case 3:
        buf = ensureCapacity(buf, i + 1);
        buf[(i++)] = 3;
        buf = ensureCapacity(buf, i + 1);
        String text = in.readString();
        // Asking for room past i + length leaves length + 1 free bytes, enough for the string and
        // its zero terminator.
        buf = ensureCapacity(buf, i + text.length());
        i = writeString(text, buf, i);
        break;
      case 68:
        buf = ensureCapacity(buf, i + 1);
        buf[(i++)] = 68;
        // A varint of an int takes at most 5 bytes.
        buf = ensureCapacity(buf, i + 5);
        i = writeVarInt(in.readVarint(), buf, i);
        break;
      case 132:
        buf = ensureCapacity(buf, i + 1);
        // -124 is 132 as a signed byte.
        buf[(i++)] = -124;
        buf = ensureCapacity(buf, i + 5);
        i = writeVarInt(in.readVarint(), buf, i);
        break;
      case 128:
        int idref = in.readVarint();
        Element element = this.document.getElement(idref);
        if ((!this.skipHeader) || (element.dataBound))
        {
          buf = ensureCapacity(buf, i + 1);
          buf[(i++)] = 3;

          // The document offset, stream position and result reference are restored after the text
          // lookup so the loop resumes reading in where it was.
          int savedOffset = this.document.offset;
          int savedPosition = in.position;
          ResultRef savedRef = this.document.resultRef;
          String elementText = null;

          // A data-bound element takes its text from the referenced record's table when a result
          // reference with a store is set.
          if ((savedRef != null) && (element.dataBound) && (savedRef.store != null)) {
            elementText = element.getRecordText(savedRef.store.table, savedRef.recordId);
          }
          else {
            elementText = element.getText(this.document);
          }

          buf = ensureCapacity(buf, i + elementText.length());
          i = writeString(elementText, buf, i);

          this.document.resultRef = savedRef;
          this.document.offset = savedOffset;

          in.position = savedPosition;
        }
        else
        {
          buf = ensureCapacity(buf, i + 1);
          buf[(i++)] = -128;
          buf = ensureCapacity(buf, i + 5);
          i = writeVarInt(idref, buf, i);
        }
        break;
      case 129:
        buf = ensureCapacity(buf, i + 1);
        buf[(i++)] = 3;

        String value = (String)MIDPMoblet.getInstance().getActionRunner().getValue(this.document.readKey(in));

        // A missing variable still writes an empty string, so token 3 is always followed by a
        // terminator.
        if (value != null)
        {
          buf = ensureCapacity(buf, i + value.length());
          i = writeString(value, buf, i);
        }
        else
        {
          buf = ensureCapacity(buf, i + "".length());
          i = writeString("", buf, i);
        }
        break;
      case 4:
      case 196:
        buf = ensureCapacity(buf, i + 1);
        // Copies the token byte as is, so 196 is written as -60.
        buf[(i++)] = ((byte)token);
        buf = ensureCapacity(buf, i + 5);
        i = writeVarInt(in.readVarint(), buf, i);
        break;
      default:
        break;
      }
    }while (in.position < end);

    // Shrinks the buffer to exactly i bytes; a buffer already of that length is returned
    // unchanged.
    if (buf.length > i) {
      byte[] output = new byte[i];
      System.arraycopy(buf, 0, output, 0, i);
      buf = output;
    }
    return buf;
  }

  private static int writeHeader(byte[] buf, int i, boolean zeroFlag, String stringTable)
  {
    // Layout: 1, varint 1, varint 4, varint 0 only when zeroFlag, then the string table length and
    // one byte per char (low 8 bits).
    buf[(i++)] = 1;
    i = writeVarInt(1, buf, i);

    i = writeVarInt(4, buf, i);
    if (zeroFlag) {
      i = writeVarInt(0, buf, i);
    }

    char[] chars = stringTable.toCharArray();
    i = writeVarInt(chars.length, buf, i);
    for (int j = 0; j < chars.length; j++) {
      buf[(i++)] = (byte)chars[j];
    }
    return i;
  }

  // 7 bits per byte, most significant group first; the high bit marks a following byte
  private static int writeVarInt(int value, byte[] buf, int i)
  {
    byte[] bytes = new byte[5];
    int bi = 0;

    do
    {
      bytes[(bi++)] = ((byte)(value & 0x7F));
      value >>= 7;
    }
    while (value != 0);

    // Example: 300 gives groups 44 and 2, written as 0x82 then 0x2C.
    while (bi > 1) {
      bi--;
      buf[(i++)] = ((byte)(bytes[bi] | 0x80));
    }

    buf[(i++)] = bytes[0];
    return i;
  }

  /**
   * Writes the low 8 bits of each char, then a 0 terminator, and returns the index after it.
   */
  private static int writeString(String value, byte[] buf, int i)
    throws IOException
  {
    int iLen = value.length();
    for (int j = 0; j < iLen; j++)
    {
      buf[(i++)] = ((byte)value.charAt(j));
    }

    buf[(i++)] = 0;
    return i;
  }

  /**
   * Makes index i writable: a buffer of length i or less is replaced by one of 2 * i, so length
   * 1000 with i = 1000 grows to 2000.
   */
  private static byte[] ensureCapacity(byte[] buf, int i)
  {
    if (buf.length <= i)
    {
      byte[] larger = new byte[2 * i];
      System.arraycopy(buf, 0, larger, 0, buf.length);
      return larger;
    }
    return buf;
  }
}
