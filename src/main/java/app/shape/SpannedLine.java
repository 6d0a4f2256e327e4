/*
 * Holds one line of text, measures its pixel bounds and draws replacement spans at character
 * positions along it. Text is set by a constructor, or assembled through appendText and
 * appendSpanPlaceholder into a builder that commitBuilder turns into the line text. The cached
 * leadingSpace and trimmedEnd are derived from text and must be recomputed whenever it changes,
 * since measureBounds relies on them. drawSpans walks the span list, advancing x by measured text
 * widths.
 */
package app.shape;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.text.SpannableStringBuilder;
import android.text.style.ReplacementSpan;

import java.util.ArrayList;

public class SpannedLine
{
	/**
	 * Entries are read as FittedText; drawSpans expects them in index order and skips any whose
	 * index is below the previous span's end or past the text.
	 */
	private ArrayList spans;
	private String text;
	/**
	 * Shared by all instances, so it is only used inside a block synchronized on it.
	 */
	private static final Rect tmpBounds = new Rect();
	private boolean leadingSpace;
	/**
	 * Length of text after trailing whitespace and placeholder characters are cut, e.g. "ab  "
	 * gives 2 and an all-whitespace line gives 0.
	 */
	private int trimmedEnd;
	private SpannableStringBuilder builder;

	public SpannedLine()
	{
		super();
		this.text = "";
	}

	/**
	 * Copies the span list into a new list but drops any pending builder; a null source gives an
	 * empty line.
	 */
	public SpannedLine(SpannedLine other)
	{
		super();
		this.text = "";
		if (other != null)
		{
			this.text = other.text;
			this.leadingSpace = other.leadingSpace;
			this.trimmedEnd = other.trimmedEnd;
			if (other.spans != null)
			{
				this.spans = new ArrayList();
				this.spans.addAll(other.spans);
			}
			else
			{
				this.spans = null;
			}
			this.builder = null;
		}
		else
		{
			this.reset();
		}
	}

	public SpannedLine(String text)
	{
		super();
		this.text = text;
		this.leadingSpace = startsWithSpace(this.text);
		this.trimmedEnd = findTrimmedEnd(this.text);
	}

	private static int findTrimmedEnd(String str)
	{
		for (int i = str.length() - 1; i >= 0; --i)
		{
			final char c = str.charAt(i);
			if (!Character.isWhitespace(c) && '\u2003' != c)
			{
				return i + 1;
			}
		}
		return 0;
	}

	private static boolean startsWithSpace(String str)
	{
		if (str.length() > 0)
		{
			final char c = str.charAt(0);
			if (Character.isWhitespace(c) || '\u2003' == c)
			{
				return true;
			}
		}
		return false;
	}

	public void appendSpanPlaceholder(ReplacementSpan span, CharSequence text, int start, int end)
	{
		if (this.builder == null)
		{
			this.builder = new SpannableStringBuilder();
		}
		// Each span takes exactly one placeholder character, which drawSpans relies on when it
		// steps one character per span.
		this.builder.append("\u2003");
	}

	public void appendText(CharSequence text, int start, int end)
	{
		if (this.builder == null)
		{
			this.builder = new SpannableStringBuilder();
		}
		this.builder.append(text, start, end);
	}

	public void drawSpans(Canvas canvas, float x, float y, Paint paint, int top, int bottom)
	{
		if (this.spans != null)
		{
			float xx = x;
			final int strLen = this.text.length();
			// Baseline rounded to the nearest pixel.
			int yy = (int) (y + 0.5f);
			int lastEnd = 0;
			for (final FittedText span : (ArrayList<FittedText>) this.spans)
			{
				final int startPos = span.index;
				if (startPos < lastEnd)
				{
					continue;
				}
				if (startPos >= strLen)
				{
					continue;
				}
				if (lastEnd < startPos)
				{
					xx += paint.measureText(this.text, lastEnd, startPos);
				}
				span.drawSpan(canvas, xx, top, yy, bottom, paint);
				// E.g. a span at index 3 with lastEnd 0: x grows by the width of characters 0 to
				// 2, the span is drawn, then x grows by the width of character 3 and lastEnd
				// becomes 4.
				lastEnd = startPos + 1;
				xx += paint.measureText(this.text, startPos, lastEnd);
			}
		}
	}

	public void commitBuilder()
	{
		if (this.builder != null)
		{
			this.text = this.builder.toString();
			this.builder = null;
			this.leadingSpace = startsWithSpace(this.text);
			this.trimmedEnd = findTrimmedEnd(this.text);
		}
		else
		{
			// Without a pending builder the line becomes empty instead of keeping its old text.
			this.text = "";
			this.leadingSpace = false;
			this.trimmedEnd = 0;
		}
	}

	public String getText()
	{
		return this.text;
	}

	public void measureBounds(Paint paint, Rect bounds)
	{
		final int strLen = this.text.length();
		if (strLen <= 0)
		{
			bounds.set(0, 0, 0, 0);
		}
		else
		{
			if (this.trimmedEnd < strLen)
			{
				if (this.trimmedEnd <= 0)
				{
					// All-whitespace line: height comes from font ascent and descent, rounded
					// outward.
					bounds.set(0, (int) (-Math.ceil(-paint.ascent())), 0, (int) Math.ceil(paint.descent()));
				}
				else
				{
					paint.getTextBounds(this.text, 0, this.trimmedEnd, bounds);
				}
				// Trailing whitespace adds its advance width to the right edge.
				bounds.right += (int) Math.ceil(paint.measureText(this.text, this.trimmedEnd, strLen));
			}
			else
			{
				paint.getTextBounds(this.text, 0, strLen, bounds);
			}
			if (this.leadingSpace && bounds.left > 0)
			{
				bounds.left = 0;
			}
			// Lines with spans are stretched vertically to the sample glyph's bounds.
			if (this.spans != null)
			{
				synchronized (SpannedLine.tmpBounds)
				{
					paint.getTextBounds("\ud83d\ude00", 0, 2, SpannedLine.tmpBounds);
					if (SpannedLine.tmpBounds.top < bounds.top)
					{
						bounds.top = SpannedLine.tmpBounds.top;
					}
					if (SpannedLine.tmpBounds.bottom > bounds.bottom)
					{
						bounds.bottom = SpannedLine.tmpBounds.bottom;
					}
				}
			}
		}
	}

	public void reset()
	{
		this.text = "";
		this.leadingSpace = false;
		this.trimmedEnd = 0;
		this.spans = null;
		this.builder = null;
	}
}
