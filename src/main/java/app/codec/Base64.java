package app.codec;

/**
 * Base64 over {@link Base64Codec}: decodes standard and URL-safe text a chunk at a time into a
 * {@link Base64Codec.Context}; a negative length marks the end of the input.
 */
public class Base64 extends Base64Codec {

  public static final byte[] CHUNK_SEPARATOR = {'\r', '\n'};

  /** Value of each Base64 character, both alphabets; -1 for any other byte. */
  private static final byte[] DECODE_TABLE = new byte[123];

  static {
    java.util.Arrays.fill(DECODE_TABLE, (byte) -1);
    String chars = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
    for (int i = 0; i < chars.length(); i++) {
      DECODE_TABLE[chars.charAt(i)] = (byte) i;
    }
    DECODE_TABLE['+'] = DECODE_TABLE['-'] = 62;
    DECODE_TABLE['/'] = DECODE_TABLE['_'] = 63;
  }

  public final boolean urlSafe;

  public Base64(int lineLength, byte[] lineSeparator, boolean urlSafe) {
    super(3, 4, lineLength, lineSeparator == null ? 0 : lineSeparator.length);
    this.urlSafe = urlSafe;
  }

  public void decode(byte[] in, int inPos, int inAvail, Context context) {
    if (context.eof) {
      return;
    }
    if (inAvail < 0) {
      context.eof = true;
    }
    for (int i = 0; i < inAvail; i++) {
      byte[] buffer = ensureBufferSize(3, context);
      byte b = in[inPos++];
      if (b == pad) {
        context.eof = true;
        break;
      }
      if (b >= 0 && b < DECODE_TABLE.length && DECODE_TABLE[b] >= 0) {
        context.modulus = (context.modulus + 1) % 4;
        context.ibitWorkArea = (context.ibitWorkArea << 6) + DECODE_TABLE[b];
        if (context.modulus == 0) {
          buffer[context.pos++] = (byte) (context.ibitWorkArea >> 16);
          buffer[context.pos++] = (byte) (context.ibitWorkArea >> 8);
          buffer[context.pos++] = (byte) context.ibitWorkArea;
        }
      }
    }
    // At the end, the 2 or 3 characters left over give one or two more bytes.
    if (context.eof && context.modulus > 1) {
      byte[] buffer = ensureBufferSize(3, context);
      if (context.modulus == 2) {
        buffer[context.pos++] = (byte) (context.ibitWorkArea >> 4);
      } else {
        buffer[context.pos++] = (byte) (context.ibitWorkArea >> 10);
        buffer[context.pos++] = (byte) (context.ibitWorkArea >> 2);
      }
      context.modulus = 0;
    }
  }

  /** URL-safe Base64 without padding or line breaks. */
  public static String encodeBase64URLSafeString(byte[] data) {
    return java.util.Base64.getUrlEncoder().withoutPadding().encodeToString(data);
  }
}
