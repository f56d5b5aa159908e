package unnamed;

/**
 * Reads from a byte array like an input stream,
 * with support for mark and reset.
 */
public final class ByteStream {
   /**
    * the internal byte data
    */
   public byte[] data;
   /**
    * the streams' read pointer
    */
   public int position=0;
   /**
    * the mark position used if resetting
    */
   public int mark = 0;
   /**
    * Constructs a new byte stream that wraps
    * the given array without copying it.
    */
   public ByteStream(byte[] data) {
    // Later splice calls replace data with a new array, so the caller's array then stops being the
    // backing store.
    this.data = data;
   }
   /**
    * Constructs a new byte stream from a copy of
    * length bytes of input, starting at offset.
    */
   public ByteStream(byte[] input, int offset, int length) {
    // A null input leaves data null: size then reports 0 and the read methods throw.
    if (input != null) {
      this.data = new byte[length];
      System.arraycopy(input,offset,data,0,length);
    }
   }
   /**
    * Replaces the bytes between startIndex and endIndex with input,
    * or removes them if input is null.
    */
   public final void splice(byte[] input, int startIndex, int endIndex) {
    // startIndex is inclusive and endIndex exclusive. Example: 10 bytes, a 4-byte input,
    // startIndex 2 and endIndex 5 give 11 bytes: bytes 0-1, the input, then bytes 5-9.
    synchronized (data) {
      byte[] spliced = new byte[(input != null)?data.length+input.length-(endIndex-startIndex):data.length-(endIndex-startIndex) ];
      if (input != null) {
        /**
         * First copy leading chunk
         */
        System.arraycopy(data,0,spliced,0,startIndex);
        /**
         * Second copy inner chunk
         */
        System.arraycopy(input,0,spliced,startIndex,input.length);
        /**
         * Copy rest of the frame
         */
        System.arraycopy(data,endIndex,spliced,startIndex+input.length, data.length-endIndex);
      } else {              
        /**
         * First copy leading chunk
         */
        System.arraycopy(data,0,spliced,0,startIndex);
        /**
         * Copy rest of the frame
         */
        System.arraycopy(data,endIndex,spliced,startIndex, data.length-endIndex);
      }
      data = spliced;
      //suggest the GC does it work, since there are large data transfers
      System.gc();
    }
  }
   /**
    * Reads a byte int from a stream.
    */
  public final int readByte() {
    // The result is 0 to 255, or -1 at the end, so a data byte never collides with the end marker.
    if (position<data.length) {
      return data[position++]&255;
    }else {
      return -1;
    }
  }
  /**
   * Similar to InputStream.read. reads up to n elements. It advances
   * the stream in the return  of the input array.
   * This method will fail if input array is null.
   */
  public final synchronized int read(byte[] input, int offset, int max) {
    if (input == null) throw new NullPointerException();
    // The check offset+max < 0 catches int overflow of the sum.
    if (offset < 0 || offset > input.length || max < 0 || offset+max > input.length || offset+max < 0) {
      throw new IndexOutOfBoundsException();
    }
    if (position >= data.length) {
      return -1;
    }
    if (position + max >  data.length) {
      max = data.length - position;
    }
    if (max <=0) return 0;
    System.arraycopy(data, position, input, offset, max);
    position +=max;
    return max;
  }
  /**
   * Sets the mark to the current position
   * so that reset() will bring the stream
   * back to this point
   */
  public final synchronized void mark() {
    mark = position;
  }
  /**
   * Reads a variable length int from the input stream
   * @return the integer.
   */
  public final int readVarint() {
    int i = 0;
    int j;
    while ((j = readByte())!= -1) {
      // Each byte shifts the earlier bits up by 7 and adds its own low 7 bits; a clear high bit
      // ends the value. Example: 0x81 0x00 gives 128. Running out of data first throws.
      i = i << 7 | j & 0x7f;
      if ((j & 0x80) == 0) 
        return i;
   }
    throw new RuntimeException("Unexpected end of stream");
  }
  /**
   * Resets the stream pointer to the position in the stream
   * before calling mark()
   */
   public final synchronized void reset() {
    position = mark;
  }
   /**
    * Reads a null terminated string
    * @return the chars as a new string instance
    */
  public final String readString() {
    char[] c = new char[30];
    int p = 0, w;
    // Each byte becomes one char with no charset decoding. The terminating 0 is consumed but not
    // returned, the end of the data ends the string as well, and the buffer doubles from 30.
    while ((w = readByte()) > 0) {
      if (c.length == p) {
        char[] larger = new char[c.length*2];
        System.arraycopy(c,0,larger,0,c.length);
        c = larger;
      }
      c[p++] = (char)w;
    }
    return new String(c,0,p);
  }
  /**
   * Reads a null terminated string
   * @return the chars as a new array
   */
  public final char[] readChars() {
    int p = 0, w;
    char[] c = new char[30];
    // The end of the data (-1) ends the chars as the terminating 0 does.
    while ((w = readByte()) > 0) {
      if (c.length == p) {
        char[] larger = new char[c.length*2];
        System.arraycopy(c,0,larger,0,c.length);
        c = larger;
      }
      c[p++] = (char)w;
    }
    /**
     * Get only the chars we need from the buffer
     */
    if (p < c.length) {
      char[] trimmed = new char[p];
      System.arraycopy(c,0,trimmed,0,p);
      c = trimmed;
    }
    return c;
  }
  public final int size() {
    return (data==null)?0:data.length;
  }
}
