/*
 * Supplies the parts of a median-cut color reduction: comparators that order colors by one
 * channel, a ColorBox that measures a slice of a pixel array, and a static scratch array for
 * merging. A box measures its slice once, when it is built. GifEncoder then sorts that slice by
 * the box's splitComparator, halves it and builds two child boxes. Boxes order widest first, so a
 * TreeMap yields the next box to split.
 */
package gif.encoder;

import app.screen.capture.media.encoder.Color;

import java.util.Comparator;

public final class ColorSorter {

  public static final ColorSorter instance = new ColorSorter();
  // scratch buffer used by the merge sort
  public static final Color[] mergeBuffer = new Color[1 << 17];
  public static final Comparator<Color> redOrder = new RedComparator();
  public static final Comparator<Color> greenOrder = new GreenComparator();
  public static final Comparator<Color> blueOrder = new BlueComparator();

  public static final class BlueComparator implements Comparator<Color> {

    @Override
    public int compare(Color first, Color second) {
      return first.blue - second.blue;
    }

  }

  public static final class GreenComparator implements Comparator<Color> {

    @Override
    public int compare(Color first, Color second) {
      return first.green - second.green;
    }

  }

  public static final class RedComparator implements Comparator<Color> {

    @Override
    public int compare(Color first, Color second) {
      return first.red - second.red;
    }

  }

  public static final class ColorBox implements Comparable<ColorBox> {

    public final Comparator<Color> comparator;
    public final Comparator<Color> splitComparator;
    public final int range;
    public final int start;
    public final int end;

    /**
     * Orders wider boxes first and breaks ties by the larger start, so TreeMap.pollFirstEntry
     * returns the box to split next; two boxes comparing as 0 count as one TreeMap key.
     */
    @Override
    public int compareTo(ColorBox other) {
      int val = other.range - this.range;
      return val == 0 ? other.start - this.start : val;
    }

    /**
     * Scans [from, to) once, skipping null pixels, and keeps the largest channel spread as range
     * and that channel's comparator as splitComparator; order records the comparator the slice is
     * already sorted by.
     */
    public ColorBox(Color[] image, int from, int to, Comparator<Color> order) {
      this.start = from;
      this.end = to;
      this.comparator = order;
      int redMin = Integer.MAX_VALUE;
      int redMax = Integer.MIN_VALUE;
      int grnMin = Integer.MAX_VALUE;
      int grnMax = Integer.MIN_VALUE;
      int bluMin = Integer.MAX_VALUE;
      int bluMax = Integer.MIN_VALUE;
      int tmpRed;
      int tmpGrn;
      int tmpBlu;
      for (; from < to; from++) {
        Color c = image[from];
        if (c != null) {
          if (redMin > (tmpRed = c.red)) {
            redMin = tmpRed;
          }
          if (redMax < tmpRed) {
            redMax = tmpRed;
          }
          if (grnMin > (tmpGrn = c.green)) {
            grnMin = tmpGrn;
          }
          if (grnMax < tmpGrn) {
            grnMax = tmpGrn;
          }
          if (bluMin > (tmpBlu = c.blue)) {
            bluMin = tmpBlu;
          }
          if (bluMax < tmpBlu) {
            bluMax = tmpBlu;
          }
        }
      }
      int redDiff = redMax - redMin;
      int grnDiff = grnMax - grnMin;
      int bluDiff = bluMax - bluMin;
      // Ties go to red first, then to green: spreads 10, 10, 10 pick red, and spreads 5, 10, 10
      // pick green.
      if (redDiff < grnDiff) {
        if (grnDiff >= bluDiff) {
          this.range = grnDiff;
          this.splitComparator = greenOrder;
        } else {
          this.range = bluDiff;
          this.splitComparator = blueOrder;
        }
      } else {
        if (redDiff >= bluDiff) {
          this.range = redDiff;
          this.splitComparator = redOrder;
        } else {
          this.range = bluDiff;
          this.splitComparator = blueOrder;
        }
      }
    }

  }

}
