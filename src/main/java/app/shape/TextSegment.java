/*
 * Turns a line of text into a display-ready segment. The constructor builds the styled text and
 * reorders bidirectional runs into visual order, shaping and cluster-reversing right-to-left runs.
 * It also records where each grapheme cluster starts in the display text, which mapIndex and
 * reversedText then read. wrap cuts a long line into several segments by cluster count. A single
 * static BreakIterator is shared, and every user resets it with setText before iterating.
 */
package app.shape;

import android.graphics.Path;
import android.graphics.Rect;

import java.text.Bidi;
import java.text.BreakIterator;
import java.util.ArrayList;

import logging.Logger;
import app.text.TextShaper;

public class TextSegment {

  private static final BreakIterator charBreaker = BreakIterator.getCharacterInstance();

  public String text;
  public String displayText;
  public int offsetCount;
  public int[] offsets;
  public float[] widths;
  public float advance;
  public float extent;
  public boolean rtl;
  public boolean mapped;
  public String reversedCache;
  public Rect bounds;
  public Path path;
  public float x;
  public float y;
  public float baseline;
  public int lineStart;
  public int lineEnd;
  public final SpannedLine style;

  /**
   * Deep-copies arrays, bounds and path, so layout changes on the copy do not reach the source. A
   * null offsets stays null, while widths must be non-null, which the text constructor ensures.
   */
  public TextSegment(TextSegment source) {
    this.text = source.text;
    this.displayText = source.displayText;
    this.offsetCount = source.offsetCount;
    if (source.offsets == null) {
      this.offsets = null;
    } else {
      this.offsets = new int[source.offsets.length];
      System.arraycopy(source.offsets, 0, this.offsets, 0, this.offsets.length);
    }
    this.widths = new float[source.widths.length];
    System.arraycopy(source.widths, 0, this.widths, 0, this.widths.length);
    this.advance = source.advance;
    this.extent = source.extent;
    this.rtl = source.rtl;
    this.mapped = source.mapped;
    this.reversedCache = source.reversedCache;
    this.bounds = new Rect(source.bounds);
    this.path = new Path();
    this.path.set(source.path);
    this.x = source.x;
    this.y = source.y;
    this.baseline = source.baseline;
    this.lineStart = source.lineStart;
    this.lineEnd = source.lineEnd;
    // The copy gets its own SpannedLine, so restyling it leaves the source untouched.
    this.style = new SpannedLine(source.style);
  }

  public TextSegment(String text) {
    this.style = EmojiTextUtils.buildSpannedSegments(text);
    this.text = this.style.getText();
    final int charCount = this.text.length();
    this.offsetCount = 0;
    this.offsets = new int[charCount];
    this.rtl = reorderBidi();
    // Fewer clusters than chars means some cluster spans several chars, so mapIndex needs the
    // table. For example, 'a' plus a surrogate-pair emoji has 3 chars and 2 clusters. Otherwise
    // offsets are dropped and indexes map to themselves, as they also do for empty text.
    if (offsetCount < charCount) {
      mapped = true;
    } else {
      offsets = null;
      mapped = false;
    }
    this.widths = new float[offsetCount];
    this.advance = 0;
    this.extent = 0;
    this.reversedCache = null;
    this.bounds = new Rect();
    this.path = new Path();
    this.x = 0;
    this.y = 0;
    this.baseline = 0;
    this.lineStart = 0;
    this.lineEnd = 0;
  }

  // Splits a line into segments of at most maxChars characters, preferring to break at spaces.
  // Adds a single space segment when nothing was split off and no characters remain.
  public static void wrap(ArrayList out, String line, int maxChars, boolean hyphenate) {
    if (maxChars <= 0) {
      out.add(new TextSegment(line));
      return;
    }
    int len = line.length();
    int[] breaks = new int[len];
    boolean[] spaces = new boolean[len];
    charBreaker.setText(line);
    // Every cluster start is collected before any TextSegment is built, because building one
    // resets the shared charBreaker. breaks[i] is the char index of cluster i, so maxChars counts
    // clusters rather than chars.
    int count = 0;
    int start = charBreaker.first();
    int end = charBreaker.next();
    while (end != BreakIterator.DONE) {
      if (count < len) {
        breaks[count] = start;
        spaces[count] = end - start == 1 && line.charAt(start) == ' ';
        count += 1;
      }
      start = end;
      end = charBreaker.next();
    }

    int idx = 0;
    boolean finished = true;
    // Example with maxChars 4 on 'ab cd ef': at idx 0 the scan goes back from 4 to the space at 2
    // and emits 'ab'. At idx 3 it goes back from 7 to 5 and emits 'cd'. At idx 6 only 2 clusters
    // are left, so the loop breaks and 'ef' is added below.
    while (idx < count) {
      if (spaces[idx]) {
        idx += 1;
        continue;
      }
      int remaining = count - idx;
      if (remaining <= maxChars) {
        break;
      }
      finished = false;
      int hard = idx + maxChars;
      int wrapAt = hard;
      while (wrapAt > idx && !spaces[wrapAt]) {
        wrapAt -= 1;
      }
      if (wrapAt > idx) {
        int segmentStart = (idx >= count) ? len : breaks[idx];
        int segmentEnd = (wrapAt >= count) ? len : breaks[wrapAt];
        String chunk = line.substring(segmentStart, segmentEnd);
        out.add(new TextSegment(chunk));
        idx = wrapAt + 1;
        continue;
      }
      // When no space falls inside the window, hyphenate cuts at exactly maxChars clusters and
      // resumes there. Without hyphenate, the word runs on to the next space.
      int softEnd = hard;
      if (!hyphenate) {
        while (softEnd < count && !spaces[softEnd]) {
          softEnd += 1;
        }
      }
      if (softEnd < count) {
        int segmentStart = (idx >= count) ? len : breaks[idx];
        int segmentEnd = (softEnd >= count) ? len : breaks[softEnd];
        String chunk = line.substring(segmentStart, segmentEnd);
        out.add(new TextSegment(chunk));
        idx = hyphenate ? softEnd : softEnd + 1;
        continue;
      }
      // Reached only without hyphenate when no space follows. The rest of the line becomes one
      // segment and the loop ends.
      int segmentStart = (idx >= count) ? len : breaks[idx];
      String chunk = line.substring(segmentStart);
      out.add(new TextSegment(chunk));
      idx = count;
    }

    if (idx < count) {
      int segmentStart = (idx < count) ? breaks[idx] : len;
      String chunk = line.substring(segmentStart);
      out.add(new TextSegment(chunk));
    } else if (finished) {
      out.add(new TextSegment(" "));
    }
  }

  /**
   * Stores each cluster's start, shifted by base to its place in the display text. Writes stop
   * once offsets is full.
   */
  private void recordOffsets(String segment, int base) {
    final int limit = offsets.length;
    charBreaker.setText(segment);
    int start = charBreaker.first();
    int end = charBreaker.next();
    while (end != BreakIterator.DONE) {
      if (offsetCount < limit) {
        offsets[offsetCount++] = base + start;
      }
      start = end;
      end = charBreaker.next();
    }
  }

  /**
   * Emits clusters from last to first and records each one's start before appending it. Cluster
   * order is reversed, but each cluster's chars stay intact.
   */
  private void appendReversed(String segment, StringBuilder out) {
    final int limit = offsets.length;
    charBreaker.setText(segment);
    int end = charBreaker.last();
    int start = charBreaker.previous();
    while (start != BreakIterator.DONE) {
      if (offsetCount < limit) {
        offsets[offsetCount++] = out.length();
      }
      out.append(segment, start, end);
      end = start;
      start = charBreaker.previous();
    }
  }

  /**
   * Returns true only when the text is not purely left-to-right. The paragraph direction follows
   * the first strong character and defaults to left-to-right.
   */
  private boolean reorderBidi() {
    if (text == null || text.length() == 0) {
      displayText = text;
      return false;
    }
    Bidi analyzer = new Bidi(text, Bidi.DIRECTION_DEFAULT_LEFT_TO_RIGHT);
    if (analyzer.isLeftToRight()) {
      displayText = text;
      recordOffsets(text, 0);
      return false;
    }
    int runCount = analyzer.getRunCount();
    byte[] levels = new byte[runCount];
    Integer[] order = new Integer[runCount];
    for (int i = 0; i < runCount; i += 1) {
      order[i] = i;
      levels[i] = (byte) analyzer.getRunLevel(i);
    }
    // Runs are visited in visual order, and odd levels are right-to-left. For an LTR paragraph
    // with 'ab' followed by an RTL run 'XY', the display becomes 'abYX'.
    Bidi.reorderVisually(levels, 0, order, 0, runCount);
    StringBuilder display = new StringBuilder();
    for (int i = 0; i < runCount; i += 1) {
      int runIndex = order[i];
      int start = analyzer.getRunStart(runIndex);
      int end = analyzer.getRunLimit(runIndex);
      boolean rtl = (levels[runIndex] & 1) != 0;
      if (rtl) {
        String raw = text.substring(start, end);
        String shaped;
        try {
          shaped = TextShaper.shaper.shape(raw);
        } catch (Throwable throwable) {
          Logger.error(throwable);
          shaped = raw;
        }
        appendReversed(shaped, display);
      } else {
        String segment = text.substring(start, end);
        recordOffsets(segment, display.length());
        display.append(segment);
      }
    }
    displayText = display.toString();
    return true;
  }

  /**
   * Maps a display-order cluster index to its char position in displayText. Any index past the
   * last cluster returns the text length, which gives the end of the last cluster.
   */
  public int mapIndex(int index) {
    if (!mapped) {
      return index;
    }
    if (index >= offsetCount) {
      return displayText.length();
    }
    return offsets[index];
  }

  /**
   * Builds once and caches the result. The mapped path reverses cluster by cluster so multi-char
   * clusters stay whole, and StringBuilder.reverse also keeps surrogate pairs in order.
   */
  public String reversedText() {
    if (reversedCache == null) {
      if (mapped) {
        StringBuilder rev = new StringBuilder();
        for (int i = offsetCount - 1; i >= 0; i -= 1) {
          int start = mapIndex(i);
          int end = mapIndex(i + 1);
          rev.append(displayText.substring(start, end));
        }
        reversedCache = rev.toString();
      } else {
        reversedCache = new StringBuilder(displayText).reverse().toString();
      }
    }
    return reversedCache;
  }
}
