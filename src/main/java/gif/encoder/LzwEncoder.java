/*
 * Holds the LZW string table and bit packer for one GIF frame. GifEncoder runs the compression
 * loop: it looks up and adds CodeKey sequences in codeTable and raises codeSize. writeCode packs
 * each code into bytes and 255-byte sub-blocks; any leftover bitBuffer and block contents are
 * written by the caller.
 */
package gif.encoder;

import java.io.IOException;
import java.io.OutputStream;
import java.util.HashMap;

public final class LzwEncoder {

  public int codeSize;
  public int endCode;
  public int clearCode;
  public HashMap<CodeKey, Integer> codeTable;
  /**
   * Sentinel codes -1 and -2 never equal a sequence of pixel indices, yet these keys take the
   * table slots of the clear and end codes.
   */
  public final CodeKey clearKey = new CodeKey(null, -1);
  public final CodeKey endKey = new CodeKey(null, -2);
  public final byte[] block = new byte[255];
  public final int minCodeSize;
  public int blockCount;
  public int bitCount;
  public byte bitBuffer;

  public LzwEncoder(final int minCodeSize) {
    this.minCodeSize = minCodeSize;
    this.resetTable();
  }

  /**
   * Rebuilds the table: with minCodeSize 2, indices 0 to 3 map to themselves, clear gets 4, end
   * gets 5, and the width becomes 3 bits.
   */
  public final void resetTable() {
    this.codeTable = new HashMap<>(1 << 12, 0.75f);
    for (int i = 0, il = 1 << this.minCodeSize; i < il; i++) {
      this.codeTable.put(new CodeKey(null, i), i);
    }
    this.codeTable.put(this.clearKey, this.clearCode = this.codeTable.size());
    this.codeTable.put(this.endKey, this.endCode = this.codeTable.size());
    this.codeSize = this.minCodeSize + 1;
  }

  /**
   * Packs codeSize bits of code, least significant first, into bitBuffer. The eighth bit completes
   * a byte, which moves into block, and the 255th byte sends the block out behind its length byte.
   * Code 5 at width 3 on an empty buffer leaves bitBuffer 0b101 and bitCount 3.
   */
  public final void writeCode(int code, OutputStream out) throws IOException {
    for (int bit = 0; bit < this.codeSize; bit++) {
      if (this.bitCount < 7) {
        this.bitBuffer |= ((code >>> bit) & 1) << this.bitCount++;
        continue;
      }
      this.bitBuffer |= ((code >>> bit) & 1) << this.bitCount;
      this.bitCount = 0;
      if (this.blockCount < 254) {
        this.block[this.blockCount++] = this.bitBuffer;
        this.bitBuffer = 0;
        continue;
      }
      this.block[this.blockCount++] = this.bitBuffer;
      this.bitBuffer = 0;
      out.write(this.blockCount);
      out.write(this.block, 0, this.blockCount);
      this.blockCount = 0;
    }
  }

  /**
   * Inner class, so keys are created through an encoder instance, as in encoder.new CodeKey.
   */
  public final class CodeKey {
    public int hash;
    public int length;
    public int[] codes;

    /**
     * Copies the prefix's codes and appends code, folding hash as h * 31 + c, where (h << 5) - h
     * is 31h. A single code folds to itself, so equal sequences get equal hashes by either path:
     * [3, 1] gives 3 * 31 + 1 = 94.
     */
    public CodeKey(final CodeKey prefix, final int code) {
      if (prefix != null) {
        this.codes = new int[prefix.codes.length + 1];
        this.length = 0;
        for (this.hash = 0; this.length < prefix.length; this.hash = (this.hash << 5) - this.hash + (this.codes[this.length] = prefix.codes[this.length++])) {
          ;
        }
        this.hash = ((this.hash << 5) - this.hash + (this.codes[this.length++] = code));
        return;
      }
      this.codes = new int[] {code};
      this.length = 1;
      this.hash = code;
    }

    /**
     * Keys are equal when their lengths and all codes match; the comparison starts from the last
     * code, where sequences that share a prefix differ.
     */
    @Override
    public boolean equals(final Object o) {
      if (o == this) {
        return true;
      }
      if (o instanceof CodeKey) {
        final CodeKey other = (CodeKey) o;
        if (this.length == other.length) {
          for (int i = this.length - 1; i > -1; i--) {
            if (this.codes[i] != other.codes[i]) {
              return false;
            }
          }
          return true;
        }
      }
      return false;
    }

    @Override
    public final int hashCode() {
      return this.hash;
    }
  }

}
