package app.codec;

import java.util.Arrays;

/**
 * Abstract superclass for Base64-like encoders: block sizes, padding and the
 * buffer handling of a {@link Context}.
 */
public abstract class Base64Codec {

  /**
   * Line size is rounded down to whole encoded blocks and is 0 when either length is not positive;
   * lineLength 75 with 4-byte blocks gives 72.
   */
  public Base64Codec(final int unencodedBlockSize, final int encodedBlockSize,
      final int lineLength, final int lineSeparatorLength) {
    this.unencodedBlockSize = unencodedBlockSize;
    this.encodedBlockSize = encodedBlockSize;
    encodedLineSize =
        lineLength > 0 && lineSeparatorLength > 0
            ? lineLength / encodedBlockSize * encodedBlockSize
            : 0;
    this.lineSeparatorLength = lineSeparatorLength;

    // Padding byte is always '='.
    pad = '=';
  }

  // Base-Class Initialisation Variables
  public final int unencodedBlockSize;
  public final int encodedBlockSize;
  public final int encodedLineSize;
  public final int lineSeparatorLength;

  public final byte pad;

  /**
   * Internal state holder.
   */
  public static class Context {

    /**
     * Places extra bytes for encoding/decoding
     */
    public byte[] buffer;
    /**
     * Position in buffer
     */
    public int pos;
    /**
     * Position of next byte to read
     */
    public int readPos;
    /**
     * Position in the Current Line
     */
    public int currentLinePos;

    public boolean eof;
    /**
     * Work area for collecting bits.
     */
    public int ibitWorkArea;
    /**
     * The modulus of the original group size.
     */
    public int modulus;

    @Override
    public String toString() {
      // lbitWorkArea is always reported as 0.
      return String
          .format(
              "%s[buffer=%s, currentLinePos=%s, eof=%s, ibitWorkArea=%s, lbitWorkArea=%s, modulus=%s, pos=%s, readPos=%s]",
              Context.class.getSimpleName(),
              Arrays.toString(buffer),
              Integer.valueOf(currentLinePos),
              Boolean.valueOf(eof),
              Integer.valueOf(ibitWorkArea),
              Long.valueOf(0L),
              Integer.valueOf(modulus),
              Integer.valueOf(pos),
              Integer.valueOf(readPos));
    }
  }

  /**
   * Makes sure the {@code buffer} of the {@code Context} has room for
   * {@code c} more bytes, growing it when needed.
   *
   *
   * @param c the required space
   * @param context the context to be used
   * @return the buffer to add data to
   */
  public byte[] ensureBufferSize(final int c,
      final Context context) {

    // A missing buffer gets 8192 bytes and both positions are reset, so writing starts at the
    // front.
    final byte[] buffer = context.buffer;
    if (buffer == null) {
      context.buffer = new byte[8192];
      context.pos = 0;
      context.readPos = 0;

      /*
       * We've a buffer, check it's big enough.
       */
    } else {
      // Grows only when pos + c exceeds the current length. For example, length 8192, pos 8000 and
      // c 500 give a minimum of 8500, and doubling gives 16384.
      final int minCapacity = context.pos + c;
      if (minCapacity - buffer.length > 0) {
        // Double the size, but at least minCapacity (compared unsigned).
        int newCapacity = buffer.length * 2;
        // Adding Integer.MIN_VALUE makes this an unsigned compare, so a doubled size that wrapped
        // negative counts as very large and is not replaced by a smaller minimum.
        if (Integer.compare(newCapacity + Integer.MIN_VALUE,
            minCapacity + Integer.MIN_VALUE) < 0) {
          newCapacity = minCapacity;
        }
        // Beyond the largest array size that can safely be allocated.
        if (Integer.compare(Integer.MIN_VALUE + newCapacity, -9) > 0) {
          // A negative minimum means pos + c overflowed; the message shows the size read as
          // unsigned.
          if (minCapacity < 0) {
            throw new OutOfMemoryError("Unable to allocate array size: "
                + (minCapacity & 0xffffffffL));
          }
          // Caps at 2147483639 unless the minimum is larger, in which case the minimum is used.
          newCapacity = minCapacity <= 2147483639 ? 2147483639 : minCapacity;
        }
        final byte[] newBuf = new byte[newCapacity];
        // The whole old array is copied, so pos and readPos stay valid in the new buffer.
        System.arraycopy(context.buffer, 0, newBuf, 0, context.buffer.length);
        context.buffer = newBuf;
        return newBuf;
      }
    }
    return context.buffer;
  }

  /**
   * Copy as much of the buffered data from the context to the array.
   *
   *
   * @param b The array
   * @param offset The offset in the array
   * @param length The length to use
   * @param context The context being used
   * @return The number of bytes copied, -1 at end of input, else 0
   */
  public int readResults(final byte[] b, final int offset, final int length,
      final Context context) {
    if (context.buffer != null) {
      // Copies at most the unread bytes, and never more than length.
      final int len = Math.min(context.pos - context.readPos, length);
      System.arraycopy(context.buffer, context.readPos, b, offset, len);
      context.readPos += len;

      /*
       * We must also set the buffer to null if we've read all the data!
       */
      if (context.readPos >= context.pos) {
        // Dropping the buffer once it is drained makes the next ensureBufferSize allocate afresh
        // with pos and readPos reset to 0.
        context.buffer = null;
      }
      return len;
    }
    // With no buffer, -1 is returned only after eof is set; otherwise 0 means nothing is ready
    // yet.
    return context.eof ? -1 : 0;
  }

}
