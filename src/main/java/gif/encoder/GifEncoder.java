/*
 * Writes an animated GIF stream. writeHeader emits the screen descriptor and a looping application
 * extension, and it stores the stream that writeFrame and writeTrailer write to, so it must be
 * called first. When the palette exceeds maxColors, each writeFrame call reduces the colors by
 * median cut and diffuses the error. It then writes a graphic control extension, an image
 * descriptor with a local color table, and pixel indices compressed through LzwEncoder.
 * writeTrailer ends the stream.
 */
package gif.encoder;

import com.common.util.menu.MenuItemTitles;
import app.screen.capture.media.RunStack;
import app.screen.capture.media.encoder.Color;
import app.screen.capture.media.encoder.ColorNode;
import app.screen.capture.media.encoder.Encoder;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

public final class GifEncoder implements Encoder {

  /**
   * Six signature bytes, written unchanged at the start of the stream.
   */
  public static final byte[] HEADER_BYTES = {71, 73, 70, 56, 57, 97};
  /**
   * Identifier of the application extension; its length, 11, is written as that block's size byte.
   */
  public static final byte[] APP_ID_BYTES = {78, 69, 84, 83, 67, 65, 80, 69, 50, 46, 48};
  public final int width;
  public final int height;
  public final EncoderOptions options;
  /**
   * Set by writeHeader and null until then; every later write goes through it.
   */
  public OutputStream out;

  /**
   * Only stores the dimensions and options; nothing is written until writeHeader is called.
   */
  public GifEncoder(int width, int height, int imageType, EncoderOptions options) {
    this.width = width;
    this.height = height;
    this.options = options;
  }

  @Override
  public final void writeHeader(OutputStream out) throws IOException {
    this.out = out;
    out.write(HEADER_BYTES, 0, HEADER_BYTES.length);
    // Values go out as 16-bit little-endian pairs because OutputStream.write keeps only the low
    // eight bits: width 300 is written as 44, then 1.
    this.out.write(width);
    this.out.write(width >>> 8);
    this.out.write(height);
    this.out.write(height >>> 8);
    this.out.write(0);  // packed fields: no global color table
    this.out.write(0);  // background pixel
    this.out.write(0);  // pixel aspect ratio
    // Extension introducer followed by the application extension label 255; the identifier block
    // comes next.
    this.out.write('!');
    this.out.write(255);
    this.out.write(APP_ID_BYTES.length);
    this.out.write(APP_ID_BYTES, 0, APP_ID_BYTES.length);
    // Sub-block of three bytes: a sub-block id of 1, then a 16-bit loop count.
    this.out.write(3);
    this.out.write(1);
    this.out.write(0);  // loop count (0 = forever)
    this.out.write(0);
    this.out.write(0);  // blockTerminator
  }

  @Override
  public final void writeTrailer(File file) throws IOException {
    // The single trailer byte 59 ends the GIF stream; the stream is not closed here.
    this.out.write(59);
  }

  /**
   * Writes one frame. When the palette holds more colors than {@code maxColors}, the colors are
   * reduced by median cut and the pixels are dithered towards the reduced palette first.
   */
  @Override
  public final void writeFrame(Color[] img, HashMap<Color, Integer> palette, int ox, int oy, int iw, int ih, int delay, int maxColors) throws IOException {

    // A missing options object, or a frame that reaches past the screen, is skipped silently: with
    // width 100, ox 60 and iw 50, 110 > 100, so nothing is written.
    if (this.options == null || ox + iw > width || oy + ih > height) {
      return;
    }
    if (palette.size() > maxColors) {
      // The copy holds the same Color objects in a separate array, so sorting reorders only the
      // copy while img keeps pixel order.
      int pixelCount = img.length;
      Color[] sorted = new Color[pixelCount];
      System.arraycopy(img, 0, sorted, 0, img.length);
      TreeMap<ColorSorter.ColorBox, String> clusters = new TreeMap<>();
      // The root box has a null comparator, which always differs from its splitComparator, so it
      // is sorted before its first split.
      clusters.put(new ColorSorter.ColorBox(sorted, 0, pixelCount, null), "CLUSTER");
      ColorSorter.ColorBox box;
      Comparator<Color> comparer;
      // Each pass removes the widest box and adds its two halves, a net gain of one box, until
      // there are maxColors boxes.
      while (clusters.size() < maxColors) {
        Map.Entry<ColorSorter.ColorBox, String> p = clusters.pollFirstEntry();
        if (p == null) {
          continue;
        }
        box = p.getKey();
        if (box == null) {
          continue;
        }
        comparer = box.splitComparator;
        // Children take their parent's splitComparator as their comparator because their slice is
        // already ordered by that channel, so the sort is skipped when the widest channel stays
        // the same.
        if (comparer != box.comparator) {
          // sort the box's pixels along its widest channel before splitting it at the median
          int start = box.start;
          int stop = box.end;
          Color[] buffer = ColorSorter.mergeBuffer;
          int len = buffer.length;
          int range = stop - start;
          if (range >= 2) {
            // The TimSort-style run-and-merge path is used for 32 or more elements. The minimum
            // run length comes from shifting the length right until it drops below 32 and adding 1
            // if any 1 bit was shifted out: 100 gives 25, and 33 gives 16 + 1 = 17.
            if (range >= 32) {
              int minRun = 0;
              int n = range;
              while (n >= 32) {
                minRun |= n & 1;
                n >>= 1;
              }
              int remainingMinRun = n + minRun;
              // The run stack merges through the static ColorSorter.mergeBuffer, which is shared
              // by every frame.
              RunStack ts = new RunStack(sorted, comparer, buffer, 0, len);
              int runLen;
              do {
                // A run shorter than the minimum is extended by binarySort to the minimum, or to
                // what remains of the slice, and binarySort is told where the counted run ends.
                runLen = RunStack.countRun(sorted, start, stop, comparer);
                if (runLen < remainingMinRun) {
                  int num;
                  if (range <= remainingMinRun) {
                    num = range;
                  } else {
                    num = remainingMinRun;
                  }
                  RunStack.binarySort(sorted, start, start + num, runLen + start, comparer);
                  runLen = num;
                }
                // Pushes the run by writing its base and length at stackSize.
                int[] base = ts.runBase;
                int size = ts.stackSize;
                base[size] = start;
                ts.runLen[size] = runLen;
                ts.stackSize = size + 1;
                // With run lengths X, Y, Z on top of the stack: if X <= Y + Z, Y merges with the
                // shorter of X and Z; otherwise the loop stops once Y > Z, and if not it merges Y
                // with Z. Lengths 30, 20, 15 merge 20 with 15.
                while (true) {
                  size = ts.stackSize;
                  if (size <= 1) {
                    break;
                  }
                  int mergeIndex = size - 2;
                  if (mergeIndex > 0
                          && ts.runLen[mergeIndex - 1]
                          <= ts.runLen[mergeIndex]
                          + ts.runLen[mergeIndex + 1]
                  ) {
                    if (ts.runLen[mergeIndex - 1] < ts.runLen[mergeIndex + 1]) {
                      mergeIndex--;
                    }
                  } else if (ts.runLen[mergeIndex] > ts.runLen[mergeIndex + 1]) {
                    break;
                  }
                  ts.mergeAt(mergeIndex);
                }
                // start moves past the run and range counts down, and the loop ends once the slice
                // is used up exactly.
                start += runLen;
              } while ((range -= runLen) != 0);
              // Collapses the remaining runs into one, merging X with Y when X is shorter than Z,
              // and otherwise Y with Z.
              while (true) {
                int size = ts.stackSize;
                if (size <= 1) {
                  break;
                }
                int mergeIndex = size - 2;
                if (mergeIndex > 0 && ts.runLen[mergeIndex - 1] < ts.runLen[mergeIndex + 1]) {
                  mergeIndex--;
                }
                ts.mergeAt(mergeIndex);
              }
            } else {
              // Below 32 elements, one binarySort orders the whole slice, beginning after its
              // initial run.
              RunStack.binarySort(
                      sorted,
                      start,
                      stop,
                      RunStack.countRun(
                              sorted,
                              start,
                              stop,
                              comparer
                      ) + start,
                      comparer
              );
            }
          }
        }
        // Splits at the median position: a box over [10, 21) has half 5 and yields [10, 15) and
        // [15, 21).
        int half = (box.end - box.start) / 2;
        clusters.put(new ColorSorter.ColorBox(sorted, box.start, box.start + half, box.splitComparator), "CLUSTER");
        clusters.put(new ColorSorter.ColorBox(sorted, box.start + half, box.end, box.splitComparator), "CLUSTER");
      }
      // Each final box contributes the mean of its pixels; the map keys form the reduced palette,
      // and the values are placeholders.
      HashMap<Color, Integer> colors = new HashMap<>();
      for (Map.Entry<ColorSorter.ColorBox, String> e : clusters.entrySet()) {
        if (e == null) continue;
        if ((box = e.getKey()) != null) {
          // mean color of the box
          int start = box.start;
          int stop = box.end;
          Color mean;
          if (start >= 0 && start < pixelCount && stop >= start && stop <= pixelCount) {
            int len = stop - start;
            long red = 0;
            long grn = 0;
            long blu = 0;
            while (start < stop) {
              Color pixel = sorted[start++];
              if (pixel != null) {
                red += pixel.red;
                grn += pixel.green;
                blu += pixel.blue;
              }
            }
            // Long sums hold totals beyond the int range, and division truncates: a red sum of 7
            // over 2 pixels gives 3. Null pixels count toward len but add nothing to the sums.
            mean = new Color((int) (red / len), (int) (grn / len), (int) (blu / len));
          } else {
            mean = null;
          }
          colors.put(mean, 0);
        }
      }
      // Copies the palette into an array, in the map's iteration order, for the nearest-color
      // scan.
      int colorCount = colors.size();
      Color[] paletteColors = new Color[colorCount];
      Iterator<Map.Entry<Color, Integer>> iterator = colors.entrySet().iterator();
      for (int i = 0; i < colorCount && iterator.hasNext(); i++) {
        Map.Entry<Color, Integer> entry = iterator.next();
        if (entry != null) {
          paletteColors[i] = entry.getKey();
        }
      }
      // One bucket per 18-bit hash value (2^18 = 262144); each bucket chains ColorNodes that pair
      // an exact RGB value with the palette color chosen for it.
      ColorNode[] cacheTable = new ColorNode[262144];
      int imageLength = img.length;
      int colorRed;
      int colorGrn;
      int colorBlu;
      int neighbourIndex;
      for (int colIdx = 0; colIdx < imageLength; colIdx++) {
        Color currentColor = img[colIdx];
        if (currentColor == null) continue;
        // The masks keep the top six bits of each byte of packed: 0xFFFFFF gives 0x3F000 | 0xFC0 |
        // 0x3F = 262143, the last bucket.
        int rgb = currentColor.packed;
        // 6 bits per channel select the cache bucket
        int hash = (
                ((rgb & 0xFC0000) >>> 6)
                        |
                        ((rgb & 0x00FC00) >>> 4)
                        |
                        ((rgb & 0x0000FC) >>> 2)
        );
        // These channels already include error diffused from earlier pixels, so the cache is keyed
        // by the adjusted values.
        colorRed = currentColor.red;
        colorGrn = currentColor.green;
        colorBlu = currentColor.blue;
        Color newColor = null;
        for (
                ColorNode node = cacheTable[hash];
                node != null;
                node = node.next
                ) {
          // An exact RGB match in the bucket reuses the earlier choice without scanning the
          // palette.
          if (
                  node.red == colorRed
                          &&
                          node.green == colorGrn
                          &&
                          node.blue == colorBlu
          ) {
            newColor = node.color;
            img[colIdx] = newColor;
            break;
          }
        }
        // On a cache miss, the palette is scanned for the smallest squared RGB distance. An exact
        // match stops the scan early, and on ties the first color scanned, counting from the
        // array's end, is kept. The result is prepended to the bucket's chain.
        if (newColor == null) {
          int diff;
          int distance = Integer.MAX_VALUE;
          for (int i = colorCount - 1; i > -1; i--) {
            Color target = paletteColors[i];
            if (target == null) {
              continue;
            }
            if (colorRed == target.red && colorGrn == target.green && colorBlu == target.blue) {
              newColor = target;
              break;
            }
            int errorRed = target.red - colorRed;
            int errorGrn = target.green - colorGrn;
            int errorBlu = target.blue - colorBlu;
            diff = errorRed * errorRed + errorGrn * errorGrn + errorBlu * errorBlu;
            if (diff < distance) {
              distance = diff;
              newColor = target;
            }
          }
          img[colIdx] = newColor;
          cacheTable[hash] = new ColorNode(colorRed, colorGrn, colorBlu, newColor, cacheTable[hash]);
        }
        // Floyd-Steinberg error diffusion to the neighbouring pixels
        colorRed -= newColor.red;
        colorGrn -= newColor.green;
        colorBlu -= newColor.blue;
        // The error left after subtracting the chosen color is spread to the right, lower-left,
        // lower and lower-right pixels with weights 0.4375, 0.1875, 0.3125 and 0.0625, treating
        // each row as iw pixels wide; neighbours past the end of img get nothing.
        neighbourIndex = colIdx + 1;
        if (neighbourIndex > -1 && neighbourIndex < imageLength) {
          Color target = img[neighbourIndex];
          // Blue is computed inline with truncating integer division: a blue error of 16 adds 7
          // here, and 3, 5 and 1 to the other three neighbours.
          target.set(
                  MenuItemTitles.diffuse(colorRed, 4375, 10000, target.red),
                  MenuItemTitles.diffuse(colorGrn, 4375, 10000, target.green),
                  target.blue + ((colorBlu * 4375) / 10000)
          );
        }
        neighbourIndex = (colIdx + iw) - 1;
        if (neighbourIndex > -1 && neighbourIndex < imageLength) {
          Color target = img[neighbourIndex];
          target.set(
                  MenuItemTitles.diffuse(colorRed, 1875, 10000, target.red),
                  MenuItemTitles.diffuse(colorGrn, 1875, 10000, target.green),
                  target.blue + ((colorBlu * 1875) / 10000)
          );
        }
        neighbourIndex = colIdx + iw;
        if (neighbourIndex > -1 && neighbourIndex < imageLength) {
          Color target = img[neighbourIndex];
          target.set(
                  MenuItemTitles.diffuse(colorRed, 3125, 10000, target.red),
                  MenuItemTitles.diffuse(colorGrn, 3125, 10000, target.green),
                  target.blue + ((colorBlu * 3125) / 10000)
          );
        }
        neighbourIndex = (colIdx + iw) + 1;
        if (neighbourIndex > -1 && neighbourIndex < imageLength) {
          Color target = img[neighbourIndex];
          target.set(
                  MenuItemTitles.diffuse(colorRed, 625, 10000, target.red),
                  MenuItemTitles.diffuse(colorGrn, 625, 10000, target.green),
                  target.blue + ((colorBlu * 625) / 10000)
          );
        }
      }
      // The reduced palette replaces the caller's map only inside this method; the caller's map
      // itself is not changed.
      palette = colors;
    }

    // colorMap has room for maxColors RGB triplets. indices gives each distinct color its
    // position, and a color already present (put returns non-null) is not added again.
    byte[] colorMap = new byte[maxColors * 3];
    HashMap<Color, Integer> indices = new HashMap<>();
    int maxColorIndex = 0;
    int colorComponentIndex = 0;
    Color color;
    for (Map.Entry<Color, Integer> idx : palette.entrySet()) {
      if (idx == null) continue;
      if ((color = idx.getKey()) != null) {
        if (indices.put(color, maxColorIndex) == null) {
          colorMap[colorComponentIndex++] = (byte) color.red;
          colorMap[colorComponentIndex++] = (byte) color.green;
          colorMap[colorComponentIndex++] = (byte) color.blue;
          maxColorIndex++;
        }
      }
    }

    // Finds the smallest table of 2^(paletteSize+1) entries that holds maxColorIndex colors. For 5
    // colors the loop stops at paletteSize 2, tableSize 8 and colorBits 3; for 1 or 2 colors it
    // stops at once with tableSize 2.
    int paletteSize = 0;
    int colorBits = 1;
    int tableSize = 2;
    while (true) {
      int nextSize = paletteSize + 1;
      if (1 << nextSize >= maxColorIndex) {
        break;
      }
      tableSize <<= 1;
      colorBits++;
      paletteSize = nextSize;
    }
    // colorBits doubles as the LZW minimum code size, which GIF requires to be at least 2.
    if (colorBits < 2) {
      colorBits = 2;
    }
    // The delay field counts hundredths of a second, so the given value is divided by ten (250
    // becomes 25) and written as 16 bits.
    delay = delay / 10;
    this.out.write('!');                     // extension introducer
    this.out.write(249);                     // graphic control label
    this.out.write(4);              // block size
    this.out.write(0);              // disposal method
    this.out.write(delay);
    this.out.write(delay >>> 8);
    this.out.write(0);              // transparent color index
    this.out.write(0);              // block terminator
    this.out.write(',');
    this.out.write(ox);             // x, y position
    this.out.write(ox >>> 8);
    this.out.write(oy);
    this.out.write(oy >>> 8);
    this.out.write(iw);             // width, height
    this.out.write(iw >>> 8);
    this.out.write(ih);
    this.out.write(ih >>> 8);
    // Bit 128 flags a local color table, and the low bits give its size as 2^(paletteSize+1)
    // entries.
    this.out.write(paletteSize | 128); // local color table flag + size
    // The table can outgrow a maxColors that is not a power of two; its extra slots are zero.
    this.out.write(Arrays.copyOf(colorMap, tableSize * 3), 0, tableSize * 3);
    this.out.write(colorBits);
    {
      final LzwEncoder encoder = new LzwEncoder(colorBits);
      final OutputStream output = this.out;
      // The data opens with a clear code, written at the starting width of colorBits + 1 bits.
      encoder.writeCode(encoder.clearCode, output);
      LzwEncoder.CodeKey previousKey = null;
      Integer chunk;
      // previousKey grows by one pixel while the longer sequence still has a code; the first pixel
      // starts from its single-index key.
      for (Color pixel : img) {
        chunk = indices.get(pixel);
        LzwEncoder.CodeKey currentKey = encoder.new CodeKey(previousKey, chunk);
        if (encoder.codeTable.containsKey(currentKey)) {
          previousKey = currentKey;
          continue;
        }
        // The sequence is new: the prefix's code is emitted, and the sequence gets the next free
        // code.
        encoder.writeCode(encoder.codeTable.get(previousKey), output);
        if (encoder.codeTable.size() < 4096) {
          int size = encoder.codeTable.size();
          encoder.codeTable.put(currentKey, size);
          // The width grows when the newly assigned code equals 2^codeSize: with colorBits 2,
          // codes start at 6 with width 3, and assigning 8 raises the width to 4.
          if (size == 1 << encoder.codeSize) {
            encoder.codeSize++;
          }
        } else {
          // At 4096 entries the table is full: a clear code, still at the current width, is
          // written, and resetTable restores the table and the width.
          encoder.writeCode(encoder.clearCode, output);
          encoder.resetTable();
        }
        // The next sequence starts from the pixel that did not fit.
        previousKey = encoder.new CodeKey(null, chunk);
      }
      encoder.writeCode(encoder.codeTable.get(previousKey), output);
      encoder.writeCode(encoder.endCode, output);
      // An unfinished byte in bitBuffer goes out as one more byte, appended to a partly filled
      // block so that the block's size byte counts it; blockCount stays below 255 because
      // writeCode writes out a full block.
      if (encoder.bitCount > 0 && encoder.bitCount < 8) {
        if (encoder.blockCount > 0 && encoder.blockCount < 255) {
          output.write(encoder.blockCount + 1);
          output.write(encoder.block, 0, encoder.blockCount);
        } else {
          output.write(1);
        }
        output.write(encoder.bitBuffer);
      } else if (encoder.blockCount > 0 && encoder.blockCount < 255) {
        output.write(encoder.blockCount);
        output.write(encoder.block, 0, encoder.blockCount);
      }
    }
    this.out.write(0);              // block terminator
  }

}
