/*
 * Breaks text into segments so that each EmojiCompat emoji becomes one segment and the text around
 * it is cut into characters with BreakIterator. The public methods share one pattern.
 * EmojiCompat.process runs only when EmojiCompat is configured and its load state equals 1. The
 * EmojiSpan ranges are read from the resulting Spanned and clamped, and the gaps around them are
 * filled with plain text, going into FittedText items in a RecentList or into a SpannedLine.
 */
package app.shape;

import android.os.Build;
import android.text.Spanned;

import androidx.emoji2.text.EmojiCompat;
import androidx.emoji2.text.EmojiSpan;

import java.text.BreakIterator;

public abstract class EmojiTextUtils {
  
  /**
   * Evaluated once, when the class loads.
   */
  public static final boolean SDK_AT_LEAST_26 = Build.VERSION.SDK_INT >= 26;
  
  /**
   * Returns one FittedText over the whole text. If processing yields an EmojiSpan, only the first
   * span found is attached, with its range clamped to the text. An empty range falls back to the
   * plain form.
   */
  public static FittedText createEmojiSegment(String text) {
    if (EmojiCompat.isConfigured() && EmojiCompat.get().getLoadState() == 1) {
      CharSequence processed = EmojiCompat.get().process(text);
      if (processed instanceof Spanned) {
        Spanned spanned = (Spanned) processed;
        int length = spanned.length();
        EmojiSpan[] spans = spanned.getSpans(0, length, EmojiSpan.class);
        if (spans.length > 0) {
          EmojiSpan span = spans[0];
          int start = spanned.getSpanStart(span);
          int end = spanned.getSpanEnd(span);
          if (start < 0) start = 0;
          if (end > length) end = length;
          if (end > start) return new FittedText(text, span, spanned, start, end);
        }
      }
    }
    return new FittedText(text);
  }
  
  /**
   * Adds one FittedText per pair of boundaries; next() returns -1 at the end, so an empty string
   * adds nothing, and "e" plus a combining accent stays one item.
   */
  private static void segmentByCharacter(RecentList list, String text) {
    BreakIterator bi = BreakIterator.getCharacterInstance();
    bi.setText(text);
    int pos = bi.first();
    int next = bi.next();
    while (next != -1) {
      list.add(new FittedText(text.substring(pos, next)));
      pos = next;
      next = bi.next();
    }
  }
  
  /**
   * The list is cleared first, so null or empty text leaves it empty. Without processing, text
   * that is already Spanned can still carry EmojiSpans.
   */
  public static void segmentText(RecentList list, CharSequence text, boolean applyEmojiProcessing) {
    list.clear();
    if (text != null && text.length() > 0) {
      if (!EmojiCompat.isConfigured()) {
        segmentByCharacter(list, text.toString());
        return;
      }
      if (applyEmojiProcessing && EmojiCompat.get().getLoadState() == 1) {
        CharSequence processed = EmojiCompat.get().process(text);
        if (processed != null) text = processed;
      }
      int lastEnd;
      if (text instanceof Spanned) {
        Spanned spanned = (Spanned) text;
        int length = spanned.length();
        lastEnd = 0;
        EmojiSpan[] spans = spanned.getSpans(0, length, EmojiSpan.class);
        int len = spans.length;
        for (int i = 0; i < len; i++) {
          EmojiSpan span = spans[i];
          int start = spanned.getSpanStart(span);
          int end = spanned.getSpanEnd(span);
          // Clamping start to lastEnd keeps emoji ranges from overlapping earlier items. Example:
          // "a😀b" with a span over 1..3 gives "a", then the emoji item, then "b" from the tail.
          if (start < lastEnd) start = lastEnd;
          if (end > length) end = length;
          if (start > lastEnd) segmentByCharacter(list, spanned.subSequence(lastEnd, start).toString());
          if (end > start) list.add(new FittedText(text.toString(), span, spanned, start, end));
          lastEnd = end;
        }
        if (lastEnd < length) segmentByCharacter(list, spanned.subSequence(lastEnd, length).toString());
      } else {
        segmentByCharacter(list, text.toString());
      }
    }
  }
  
  public static SpannedLine buildSpannedSegments(String text) {
    CharSequence source = text;
    // Empty input gives an empty SpannedLine, and an unconfigured EmojiCompat gives one built
    // straight from the text without commitBuilder.
    if (text.length() <= 0) return new SpannedLine();
    if (!EmojiCompat.isConfigured()) return new SpannedLine(text);
    if (EmojiCompat.get().getLoadState() == 1) {
      CharSequence processed = EmojiCompat.get().process(text);
      if (processed != null) source = processed;
    }
    SpannedLine pline = new SpannedLine();
    if (source instanceof Spanned) {
      Spanned spanned = (Spanned) source;
      int length = spanned.length();
      int lastEnd = 0;
      EmojiSpan[] spans = spanned.getSpans(0, length, EmojiSpan.class);
      int len = spans.length;
      for (int i = 0; i < len; i++) {
        EmojiSpan span = spans[i];
        int start = spanned.getSpanStart(span);
        int end = spanned.getSpanEnd(span);
        if (start < lastEnd) start = lastEnd;
        if (end > length) end = length;
        if (start > lastEnd) pline.appendText(spanned, lastEnd, start);
        if (end > start) pline.appendSpanPlaceholder(span, spanned, start, end);
        lastEnd = end;
      }
      if (lastEnd < length) pline.appendText(spanned, lastEnd, length);
    } else {
      pline.appendText(source, 0, source.length());
    }
    // Called once, after every piece is appended and before the line is returned.
    pline.commitBuilder();
    return pline;
  }
  
  /**
   * Returns the input unchanged when it is empty, when EmojiCompat is unconfigured or not in load
   * state 1, or when process returns null.
   */
  public static CharSequence processEmoji(CharSequence text) {
    if (text.length() <= 0) return text;
    if (!EmojiCompat.isConfigured()) return text;
    if (EmojiCompat.get().getLoadState() == 1) {
      CharSequence processed = EmojiCompat.get().process(text);
      if (processed != null) return processed;
    }
    return text;
  }
  
}
