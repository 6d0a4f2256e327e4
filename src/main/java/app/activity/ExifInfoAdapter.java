/*
 * Shows image metadata for one or two sources in a two-column RecyclerView grid, and as plain
 * text. InfoModel.loadRows fills a flat row table from the two ImageItem sources: a packed int
 * plus a first and a second value per row, with link extras keyed by row. buildDisplayLists
 * expands that table into the adapter's items, flags and extras for whichever columns are shown.
 * The span lookup from setupGrid and the padding in bindRow both decode those flags. loadRows must
 * run before refreshData or getText, since both read only the table it fills.
 */
package app.activity;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Build;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageButton;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.exif.ExifManager;
import app.exif.GpsInfo;
import app.exif.IptcTags;
import app.storage2.FormatUtils;
import app.storage2.TemplateFormatter;
import app.resources3.ColorIds;
import app.resources3.DimenIds;
import app.resources3.DrawableIds;
import lib.widget.DraggableAdapter;
import lib.widget.GpsInfoRow;
import lib.widget.ViewUtils;
import logging.Logger;
import app.stringkeys.ResourceUtils;
import app.resources.ThemeColors;
import app.filename.AppLinks;

import java.text.DateFormat;
import java.util.ArrayList;

/**
 * Adapter over three index-aligned lists rebuilt by InfoModel.buildDisplayLists. Each adapter
 * position's view type, grid placement and padding come from its packed flag.
 */
public class ExifInfoAdapter extends DraggableAdapter {
	/**
	 * Display value per adapter position: a CharSequence for header and text rows, a GpsInfo or
	 * null for GPS rows, or null for spacer and empty cells.
	 */
	private final ArrayList<Object> items = new ArrayList<>();
	/**
	 * Packed flag per adapter position, in the packFlags layout. getItemCount uses this list's
	 * size, so it must always grow in step with items.
	 */
	private final ArrayList<Integer> flags = new ArrayList<>();
	/**
	 * Link tag per adapter position, present only where a cell has a link; bindRow sets it as the
	 * map button's tag.
	 */
	private final SparseArray<Object> extras = new SparseArray<>();
	/**
	 * Switches each selectable text view off and on again every time it is attached to a window.
	 * It is added to every text view created in onCreateViewHolder.
	 */
	private final View.OnAttachStateChangeListener attachListener = new View.OnAttachStateChangeListener() {
		@Override
		public void onViewAttachedToWindow(View view) {
			if (view instanceof TextView) {
				view.setEnabled(false);
				view.setEnabled(true);
			}
		}
		@Override
		public void onViewDetachedFromWindow(View view) {
		}
	};
	/**
	 * Set after the first build so that refresh rebuilds the lists only once unless refreshData is
	 * asked for a change.
	 */
	private boolean loaded;
	private final Context context;
	private final InfoModel data;
	/**
	 * Holds the result of ResourceUtils.getTextSize and is applied as a pixel text size to header
	 * rows only.
	 */
	private final int textTint;
	private final int padding;
	private final int gap;
	private final int indent;
	private final int backgroundColor;
	/**
	 * Right-to-left layout swaps which side of a half-width cell gets the half padding in
	 * applyPadding.
	 */
	private final boolean rtl;
	/**
	 * Whether the first and second source columns are shown. Both being true selects the
	 * two-column layout everywhere below.
	 */
	private final boolean firstAvailable;
	private final boolean secondAvailable;
	/**
	 * Handles the map button on link rows. Its tag is set in bindRow from extras. Only a LinkTag
	 * of kind 0 acts, opening its value as a URL; any other tag is ignored.
	 */
	private final View.OnClickListener clickListener2 = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			Object tag = view.getTag();
			if (tag instanceof LinkTag) {
				LinkTag link = (LinkTag) tag;
				if (link.kind == 0) {
					AppLinks.openUrl(ExifInfoAdapter.this.context, (String) link.value);
				}
			}
		}
	};

	public ExifInfoAdapter(Context context, InfoModel data) {
		// Shows each column whose source exists in the model.
		this(context, data, data.hasSource(0), data.hasSource(1));
	}

	public ExifInfoAdapter(Context context, InfoModel data, boolean firstAvailable, boolean secondAvailable) {
		this.context = context;
		this.data = data;
		this.firstAvailable = firstAvailable;
		this.secondAvailable = secondAvailable;
		textTint = ResourceUtils.getTextSize(context);
		padding = ResourceUtils.getDimensionPixelSize(context, DimenIds.itemPadding);
		gap = ResourceUtils.getDimensionPixelSize(context, DimenIds.itemSpacing);
		indent = ResourceUtils.dpToPx(context, 16);
		backgroundColor = ResourceUtils.getColor(context, ColorIds.headerBackground);
		rtl = ResourceUtils.isRtl(context);
	}

	/**
	 * Decodes the flag and sets all four paddings. Full-width cells (span size 2) get padding on
	 * left and right. Half-width cells get padding/2 only on the side facing the other column.
	 * With padding 16 in left-to-right layout, the first cell gets right 8 and the second left 8,
	 * a 16-pixel gutter. The shift to the mask is signed, so a mask with 0x80 comes out negative,
	 * but the bit tests below only read its low byte.
	 */
	private void applyPadding(View view, int packedFlags) {
		int padStart, padEnd;

		int flagMask = packedFlags >> 24;
		int spanIndex = (packedFlags >> 18) & 0x03;
		int spanSize = (packedFlags >> 16) & 0x03;

		int right = padding;
		int left = padding;
		if (spanSize == 1) {
			right = left = 0;
			if (spanIndex == 0) {
				if (rtl) {
					left = padding / 2;
				} else {
					right = padding / 2;
				}
			} else if (spanIndex == 1) {
				if (!rtl) {
					left = padding / 2;
				} else {
					right = padding / 2;
				}
			}
		}
		padStart = left;
		padEnd = right;

		int top = 0;
		int bottom = 0;
		// 0x10 marks the first row of a section and 0x20 the last. 0x40 gives only the smaller gap
		// under a row and yields when 0x20 is also set.
		if ((flagMask & 0x10) != 0) {
			top = padding;
		}
		if ((flagMask & 0x20) != 0) {
			bottom = padding;
		} else if ((flagMask & 0x40) != 0) {
			bottom = gap;
		}
		// 0x80 marks tag rows nested under a group label. The indent goes to the left padding
		// value.
		if ((flagMask & 0x80) != 0) {
			padStart += indent;
		}
		view.setPadding(padStart, top, padEnd, bottom);
	}

	public String getText() {
		// The text is built from the row table, so it reflects the last loadRows call even if the
		// display lists were never built.
		return data.buildText(firstAvailable, secondAvailable);
	}

	public void setupGrid(RecyclerView list) {
		// Two spans. Every lookup answer is read straight from the flag built by
		// buildDisplayLists, so the grid never computes spans by itself.
		GridLayoutManager lm = new GridLayoutManager(context, 2);
		lm.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
			@Override
			public int getSpanSize(int pos) {
				int packed = flags.get(pos);
				// 2 for a full-width row and 1 for each half of a two-column row.
				return (packed >> 16) & 0x03;
			}

			@Override
			public int getSpanIndex(int pos, int spanCount) {
				int packed = flags.get(pos);
				return (packed >> 18) & 0x03;
			}

			@Override
			public int getSpanGroupIndex(int pos, int spanCount) {
				int packed = flags.get(pos);
				// Both cells of a two-column row carry the same group index, which places them on
				// one grid row.
				return packed & 0xFFFF;
			}
		});
		list.setLayoutManager(lm);
		list.setAdapter(this);
	}

	public void refresh() {
		refreshData(false);
	}

	/**
	 * With changed false, only the first call builds. Pass true after loadRows has refilled the
	 * model, or the adapter keeps the old lists.
	 */
	public void refreshData(boolean changed) {
		if (changed || !loaded) {
			loaded = true;
			data.buildDisplayLists(items, flags, extras, firstAvailable, secondAvailable);
			notifyDataSetChanged();
		}
	}

	/**
	 * View type 1 is a GPS row, 0 a section header, 2 a text cell and 3 a text cell with a map
	 * button. Headers keep the fixed padding from onCreateViewHolder and so skip applyPadding.
	 * Every other row has its padding reset on each bind because recycled views keep the old
	 * values.
	 */
	public void bindRow(ItemHolder holder, int position) {
		View view = holder.itemView;
		int viewType = holder.getItemViewType();
		Object entry = items.get(position);
		if (viewType == 1) {
			if (view instanceof GpsInfoRow) {
				GpsInfoRow gpsView = (GpsInfoRow) view;
				if (entry instanceof GpsInfo) {
					gpsView.setGpsInfo((GpsInfo) entry);
				} else {
					gpsView.setGpsInfo(null);
				}
			}
		} else if (viewType != 0) {
			if (entry instanceof CharSequence) {
				holder.title.setText((CharSequence) entry);
			} else {
				holder.title.setText(null);
			}
			if (viewType == 3) {
				// The button shows only when this position has a link extra. The tag is reset to
				// null otherwise so a recycled button cannot keep an old link.
				Object extra = extras.get(position);
				holder.button.setTag(extra);
				if (extra != null) {
					holder.button.setVisibility(View.VISIBLE);
				} else {
					holder.button.setVisibility(View.GONE);
				}
			}
		} else {
			if (entry instanceof CharSequence) {
				holder.title.setText((CharSequence) entry);
			} else {
				holder.title.setText(null);
			}
		}
		if (viewType != 0) {
			int packed = flags.get(position);
			applyPadding(view, packed);
		}
	}

	@Override
	public ItemHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		Context ctx = parent.getContext();
		if (viewType == 0) {
			// Headers are centred across both columns in two-column mode and start-aligned
			// (vertically centred) when one column is shown.
			int align = firstAvailable && secondAvailable ? Gravity.CENTER : Gravity.CENTER_VERTICAL;
			AppCompatTextView titleView = ViewUtils.createGravityTextView(ctx, align);
			titleView.setTextIsSelectable(true);
			titleView.addOnAttachStateChangeListener(attachListener);
			titleView.setTypeface(null, Typeface.BOLD);
			ViewUtils.setTextSizePx(titleView, textTint);
			int pad = padding;
			titleView.setPadding(pad, pad, pad, pad);
			titleView.setBackgroundColor(backgroundColor);
			titleView.setLayoutParams(new RecyclerView.LayoutParams(-1, -2));
			return (ItemHolder) bindListeners(new ItemHolder(titleView, titleView, null), false, false, null);
		}
		if (viewType == 1) {
			GpsInfoRow gpsRow = new GpsInfoRow(ctx);
			gpsRow.setGravity(Gravity.LEFT);
			gpsRow.setLayoutParams(new RecyclerView.LayoutParams(-1, -2));			
			return (ItemHolder) bindListeners(new ItemHolder(gpsRow, null, null), false, false, null);
		}
		// A link row is the selectable label taking all remaining width (weight 1) followed by the
		// map button.
		if (viewType == 3) {
			LinearLayout row = new LinearLayout(ctx);
			row.setOrientation(LinearLayout.HORIZONTAL);
			row.setGravity(Gravity.TOP);
			AppCompatTextView label = ViewUtils.createStartAlignedTextView(ctx);
			label.setTextIsSelectable(true);
			label.addOnAttachStateChangeListener(attachListener);
			label.setGravity(Gravity.LEFT);
			LinearLayout.LayoutParams labelLp = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.MATCH_PARENT,
					LinearLayout.LayoutParams.WRAP_CONTENT,
					1.F);
			row.addView(label, labelLp);
			AppCompatImageButton btn = ViewUtils.createImageButton(ctx);
			btn.setBackgroundResource(DrawableIds.rippleBackground);
			btn.setImageDrawable(ResourceUtils.getDrawable(ctx, DrawableIds.mapIcon));
			btn.setOnClickListener(clickListener2);
			row.addView(btn);
			row.setLayoutParams(new RecyclerView.LayoutParams(-1, -2));
			return (ItemHolder) bindListeners(new ItemHolder(row, label, btn), false, false, null);
		}
		// Every view type other than 0, 1 and 3 gets a plain selectable text cell, which covers
		// kind 2.
		AppCompatTextView textView = ViewUtils.createStartAlignedTextView(ctx);
		textView.setTextIsSelectable(true);
		textView.addOnAttachStateChangeListener(attachListener);
		textView.setGravity(Gravity.LEFT);
		textView.setLayoutParams(new RecyclerView.LayoutParams(-1, -2));
		return (ItemHolder) bindListeners(new ItemHolder(textView, textView, null), false, false, null);
	}

	@Override
	public int getItemCount() {
		return flags.size();
	}

	@Override
	public int getItemViewType(int position) {
		int packed = flags.get(position);
		// Bits 20 to 23 of the flag hold the row kind, which is used directly as the view type.
		return (packed >> 20) & 0x0F;
	}

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
		bindRow((ItemHolder) holder, position);
	}

	/**
	 * Payload of a map button; kind 0 means value is a URL string.
	 */
	private static class LinkTag {
		public int kind;
		public Object value;

		public LinkTag(int kind, Object value) {
			this.kind = kind;
			this.value = value;
		}
	}

	/**
	 * Decides which tag values become links. Only when the group is 3 (XMP in loadRows), the
	 * current section title is "xmpRights" and the key is "WebStatement" does a value qualify.
	 */
	private static class XmpFilter {
		private int group;
		private int rightsFlag;

		public XmpFilter() {
		}

		public LinkTag matchLink(String key, String value) {
			if (group != 3 || rightsFlag != 1 || !"WebStatement".equals(key)) {
				return null;
			}
			if (value.length() > 0x200 || (!value.startsWith("http://") && !value.startsWith("https://"))) {
				return null;
			}
			return new LinkTag(0, value);
		}

		/**
		 * Outside group 3 the section is ignored and rightsFlag keeps whatever setGroup left,
		 * which is 0.
		 */
		public void setSection(String section) {
			if (group != 3) {
				return;
			}
			rightsFlag = 0;
			if ("xmpRights".equals(section)) {
				rightsFlag = 1;
			}
		}

		public void setGroup(int value) {
			// Resetting rightsFlag here keeps an xmpRights section from an earlier group from
			// leaking into the next one.
			group = value;
			rightsFlag = 0;
		}
	}

	/**
	 * title is null for GPS rows, and button is non-null only for link rows (view type 3).
	 */
	public static class ItemHolder extends DraggableHolder {
		public final TextView title;
		public final ImageButton button;

		public ItemHolder(View view, TextView title, ImageButton button) {
			super(view);
			this.title = title;
			this.button = button;
		}
	}

	/**
	 * Row table for both sources. codes, firstValues and secondValues are index-aligned, one entry
	 * per row, and the extras arrays are keyed by that same row index.
	 */
	public static class InfoModel {
		private final ArrayList<Integer> codes = new ArrayList<>();
		private final ArrayList<Object> firstValues = new ArrayList<>();
		private final ArrayList<Object> secondValues = new ArrayList<>();
		private final SparseArray<Object> firstExtras = new SparseArray<>();
		private final SparseArray<Object> secondExtras = new SparseArray<>();
		private final ImageItem firstSource;
		private final ImageItem secondSource;
		private final ForegroundColorSpan labelSpan;
		private final int labelColor;
		private final int options;

		public InfoModel(Context context, ImageItem firstSource, ImageItem secondSource, int options) {
			this.firstSource = firstSource;
			this.secondSource = secondSource;
			this.options = options;
			int baseColor = ResourceUtils.getColor(context, android.R.attr.textColorPrimary);
			// Keeps the primary text colour's RGB and forces alpha to 0x9A (154 of 255, about
			// 60%). This dimmer colour marks tag values.
			baseColor &= 0x00FFFFFF;
			baseColor = baseColor | 0x9A000000;
			labelSpan = new ForegroundColorSpan(baseColor);
			labelColor = ResourceUtils.getColor(context, ThemeColors.colorSecondary);
		}

		private void addRow(int mask, int kind, Object firstValue, Object secondValue) {
			// Rows are stored full-width with span index 0 and group 0. buildDisplayLists repacks
			// span and group for each displayed cell and keeps only the mask and kind.
			int packed = packFlags(mask, kind, 0, 2, 0);
			codes.add(packed);
			firstValues.add(firstValue);
			secondValues.add(secondValue);
		}

		private void addExtras(Object firstExtra, Object secondExtra) {
			// Attaches to the most recently added row, so it must be called right after addRow.
			int pos = firstValues.size() - 1;
			if (firstExtra != null) {
				firstExtras.put(pos, firstExtra);
			}
			if (secondExtra != null) {
				secondExtras.put(pos, secondExtra);
			}
		}

		/**
		 * ORs value into the mask byte of the last flag, and of the one before it when markSecond
		 * is set (the two cells of a paired row). For example, value 0x10 sets bit 28. The list
		 * must hold at least one entry, or two when markSecond is true.
		 */
		private void markLast(ArrayList<Integer> list, boolean markSecond, int value) {
			int size = list.size();
			int shift = value << 24;
			int lastIdx = size - 1;
			int lastValue = list.get(lastIdx);
			list.set(lastIdx, lastValue | shift);
			if (markSecond) {
				int secondIdx = size - 2;
				int secondValue = list.get(secondIdx);
				list.set(secondIdx, secondValue | shift);
			}
		}

		/**
		 * Each pooled array holds first-source text and link in slots 0 and 1, and second-source
		 * text and link in slots 2 and 3. Iterating the pool emits one row per array: kind 3 with
		 * link extras if either side has a link, otherwise a plain kind 2 row.
		 */
		private void addTagSection(int mask, IptcTags firstTags, IptcTags secondTags, XmpFilter filter) {
			ObjectArrayPool pool = new ObjectArrayPool(4);
			int idx;

			if (firstTags != null) {
				filter.setSection(firstTags.title);
				for (idx = 0; idx < firstTags.keys.size(); idx++) {
					String keyName = (String) firstTags.keys.get(idx);
					String valueText = (String) firstTags.values.get(idx);
					Object[] arr = pool.obtain(keyName, 1);
					arr[0] = formatPair(keyName, valueText);
					arr[1] = filter.matchLink(keyName, valueText);
				}
			}

			if (secondTags != null) {
				filter.setSection(secondTags.title);
				for (idx = 0; idx < secondTags.keys.size(); idx++) {
					String keyName = (String) secondTags.keys.get(idx);
					String valueText = (String) secondTags.values.get(idx);
					Object[] arr = pool.obtain(keyName, 2);
					arr[2] = formatPair(keyName, valueText);
					arr[3] = filter.matchLink(keyName, valueText);
				}
			}

			for (Object[] arr : (Iterable<Object[]>) pool) {
				Object firstLink = arr[1];
				Object secondLink = arr[3];
				if (firstLink != null || secondLink != null) {
					addRow(mask, 3, arr[0], arr[2]);
					addExtras(firstLink, secondLink);
					continue;
				}
				addRow(mask, 2, arr[0], arr[2]);
			}
		}

		/**
		 * Plain-text form of one column. Rows with mask bit 0x01 (the error row and the format
		 * notes) are left out. Headers are separated by a blank line, with an extra one when the
		 * previous section printed nothing. Values are indented three spaces, or six for 0x80
		 * rows. Continuation lines get three more, so "a\nb" becomes "   a" and "      b".
		 */
		private void appendSection(StringBuilder sb, int sourceIndex) {
			int count = codes.size();
			ArrayList<Object> values = sourceIndex == 0 ? firstValues : secondValues;
			int sectionIndex = 0;
			boolean hasLines = false;
			for (int idx = 0; idx < count; idx++) {
				int packed = codes.get(idx);
				int mask = packed >> 24;
				int kind = (packed >> 20) & 0x0F;
				Object value = values.get(idx);
				if ((mask & 1) != 0) {
					continue;
				}
				if (kind == 0) {
					if (sectionIndex > 0) {
						if (!hasLines) {
							sb.append('\n');
						}
						sb.append('\n');
					}
					if (value instanceof CharSequence) {
						sb.append((CharSequence) value);
					}
					sb.append('\n');
					sectionIndex++;
					hasLines = false;
					continue;
				}
				CharSequence text = null;
				if (kind == 1) {
					if (value instanceof GpsInfo) {
						GpsInfo info = (GpsInfo) value;
						text = info.toDmsString();
					}
				} else if (value instanceof CharSequence) {
					text = (CharSequence) value;
				}
				// Null values and GPS rows without a GpsInfo print nothing, and they do not count
				// as section content.
				if (text == null) {
					continue;
				}
				boolean indent = (mask & 0x80) != 0;
				sb.append("   ");
				if (indent) {
					sb.append("   ");
				}
				String content = text.toString();
				int length = content.length();
				int pos = 0;
				while (pos < length) {
					int lineEnd = content.indexOf('\n', pos);
					// indexOf returns -1 when no newline remains, which is below pos and ends with
					// the tail of the value.
					if (lineEnd < pos) {
						sb.append(content, pos, length);
						break;
					}
					sb.append(content, pos, lineEnd + 1);
					sb.append("   ");
					sb.append("   ");
					if (indent) {
						sb.append("   ");
					}
					pos = lineEnd + 1;
				}
				sb.append('\n');
				hasLines = true;
			}
			// Closes the final section with the same blank-line rule as between headers.
			if (sectionIndex > 0) {
				if (!hasLines) {
					sb.append('\n');
				}
				sb.append('\n');
			}
		}

		/**
		 * The warning row exists only when a side is redacted. In two-column mode the non-redacted
		 * side shows an empty cell. Without a warning, the GPS row takes the section's top padding
		 * itself. It always gets bottom padding.
		 */
		private void addImageSection(CharSequence title, GpsInfo firstGps, GpsInfo secondGps, boolean firstRedacted, boolean secondRedacted) {
			int gpsMask = 0;
			addRow(0, 0, title, title);
			if (firstRedacted || secondRedacted) {
				SpannableString warning = ResourceUtils.colorText("Redacted (EXIF)", labelColor);
				CharSequence firstWarning = firstRedacted ? warning : null;
				CharSequence secondWarning = secondRedacted ? warning : null;
				addRow(0x40 | 0x10 | 0x02, 2, firstWarning, secondWarning);
			} else {
				gpsMask = 0x10;
			}
			addRow(gpsMask | 0x20, 1, firstGps, secondGps);
		}

		private void addIptcSection(CharSequence title, IptcTags firstTags, IptcTags secondTags, XmpFilter filter) {
			addRow(0, 0, title, title);
			// 0x42 gives each tag row the small bottom gap and hides empty cells in single-column
			// mode.
			addTagSection(0x42, firstTags, secondTags, filter);
		}

		private void addGroupSection(CharSequence title, ArrayList<IptcTags> firstGroups, ArrayList<IptcTags> secondGroups, CharSequence firstNote, CharSequence secondNote, XmpFilter filter) {
			addRow(0, 0, title, title);
			if (firstNote != null || secondNote != null) {
				// Mask 0x08 shows the note only when exactly one column is shown, and 0x01 keeps
				// it out of the text export.
				addRow(0x09, 2, firstNote, secondNote);
			}
			ObjectArrayPool pool = new ObjectArrayPool(2);
			if (firstGroups != null) {
				for (IptcTags tags : firstGroups) {
					Object[] arr = pool.obtain(tags.title, 1);
					arr[0] = tags;
				}
			}
			if (secondGroups != null) {
				for (IptcTags tags : secondGroups) {
					Object[] arr = pool.obtain(tags.title, 2);
					arr[1] = tags;
				}
			}
			for (Object[] arr : (Iterable<Object[]>) pool) {
				IptcTags firstTags = (IptcTags) arr[0];
				IptcTags secondTags = (IptcTags) arr[1];
				String firstLabel = null;
				if (firstTags != null) {
					firstLabel = "[" + firstTags.title + "]";
				}
				String secondLabel = null;
				if (secondTags != null) {
					secondLabel = "[" + secondTags.title + "]";
				}
				// One "[title]" label row per group, followed by its tags indented via 0xC2 (gap,
				// indent, hide-empty).
				addRow(0x40 | 0x10 | 0x02, 2, firstLabel, secondLabel);
				addTagSection(0xC2, firstTags, secondTags, filter);
			}
		}

		private void addTextRow(CharSequence title, CharSequence value1, CharSequence value2) {
			addRow(0, 0, title, title);
			// 0x30 gives the single value row both top and bottom padding.
			addRow(0x30, 2, value1, value2);
		}

		private void addHeaderRow(int mask, CharSequence title, CharSequence left, CharSequence right) {
			addRow(mask, 0, title, title);
			addRow(mask | 0x30, 2, left, right);
		}

		// Bits: 24-31 row mask, 20-23 view type, 18-19 span index, 16-17 span size, 0-15 group index.
		private int packFlags(int mask, int kind, int spanIndex, int spanSize, int groupIndex) {
			// Example: mask 0x30, kind 2, span index 1, span size 1, group 5 packs to 0x30250005.
			return ((mask & 0xFF) << 24)
					| ((kind & 0x0F) << 20)
					| ((spanIndex & 0x03) << 18)
					| ((spanSize & 0x03) << 16)
					| (groupIndex & 0xFFFF);
		}

		public CharSequence formatPair(String key, String value) {
			try {
				// The value is coloured with labelSpan. If building the span throws, the same text
				// is returned unstyled.
				SpannableStringBuilder sb = new SpannableStringBuilder();
				sb.append(key);
				sb.append(": ");
				sb.append(value, labelSpan, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
				return sb;
			} catch (Exception e) {
				Logger.error(e);
			}
			return key + ": " + value;
		}

		public String buildText(boolean first, boolean second) {
			StringBuilder sb = new StringBuilder();
			if (first) {
				appendSection(sb, 0);
			}
			if (second) {
				// The dashed separator appears only when the first column wrote something.
				if (sb.length() > 0) {
					sb.append("------------------------------------------------------------\n");
				}
				appendSection(sb, 1);
			}
			String result = sb.toString();
			sb.delete(0, sb.length());
			return result;
		}

		public boolean hasSource(int index) {
			if (index == 0) {
				return firstSource != null;
			}
			return secondSource != null;
		}

		/**
		 * Clears and refills the whole table in a fixed order. The error row uses mask 0x05: 0x04
		 * shows it only when a shown source has an error, and 0x01 keeps it out of the text
		 * export.
		 */
		public void loadRows(Context context) {
			codes.clear();
			firstValues.clear();
			secondValues.clear();
			firstExtras.clear();
			secondExtras.clear();

			XmpFilter filter = new XmpFilter();
			addHeaderRow(0x01 | 0x04, ResourceUtils.getString(context, 382),
					firstSource != null ? firstSource.errorMessage : null,
					secondSource != null ? secondSource.errorMessage : null);
			addTextRow(ResourceUtils.getString(context, 373),
					firstSource != null ? firstSource.album : null,
					secondSource != null ? secondSource.album : null);
			addTextRow(ResourceUtils.getString(context, 374),
					firstSource != null ? firstSource.uri : null,
					secondSource != null ? secondSource.uri : null);
			// The title row is added only below Android Q.
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
				addTextRow(ResourceUtils.getString(context, 375),
						firstSource != null ? firstSource.title : null,
						secondSource != null ? secondSource.title : null);
			}
			addTextRow(ResourceUtils.getString(context, 376),
					firstSource != null ? firstSource.path : null,
					secondSource != null ? secondSource.path : null);
			CharSequence firstSize = null;
			if (firstSource != null) {
				firstSize = FormatUtils.formatBytesDefault(firstSource.fileSize)
						+ " / "
						+ FormatUtils.formatNumber(firstSource.fileSize);
			}
			CharSequence secondSize = null;
			if (secondSource != null) {
				secondSize = FormatUtils.formatBytesDefault(secondSource.fileSize)
						+ " / "
						+ FormatUtils.formatNumber(secondSource.fileSize);
			}
			addTextRow(ResourceUtils.getString(context, 377), firstSize, secondSize);
			DateFormat dateFormat = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.MEDIUM, ResourceUtils.getLocale(context));			CharSequence firstTime = null;
			// A dateTaken of zero or less counts as unknown. Otherwise DateFormat formats the Long
			// as milliseconds since the epoch.
			if (firstSource != null && firstSource.dateTaken > 0L) {
				firstTime = dateFormat.format(Long.valueOf(firstSource.dateTaken));
			}
			CharSequence secondTime = null;
			if (secondSource != null && secondSource.dateTaken > 0L) {
				secondTime = dateFormat.format(Long.valueOf(secondSource.dateTaken));
			}
			addTextRow(ResourceUtils.getString(context, 378), firstTime, secondTime);
			CharSequence firstDims = null;
			if (firstSource != null) {
				firstDims = FormatUtils.formatSizeWithMegapixels(firstSource.width, firstSource.height);
			}
			CharSequence secondDims = null;
			if (secondSource != null) {
				secondDims = FormatUtils.formatSizeWithMegapixels(secondSource.width, secondSource.height);
			}
			addTextRow(ResourceUtils.getString(context, 379), firstDims, secondDims);
			boolean firstRedacted = false;
			GpsInfo firstGps = null;
			if (firstSource != null) {
				firstGps = firstSource.metadata;
				firstRedacted = firstSource.gpsRedacted;
			}
			boolean secondRedacted = false;
			GpsInfo secondGps = null;
			if (secondSource != null) {
				secondGps = secondSource.metadata;
				secondRedacted = secondSource.gpsRedacted;
			}
			addImageSection(ResourceUtils.getString(context, 439), firstGps, secondGps, firstRedacted, secondRedacted);
			addTextRow(ResourceUtils.getString(context, 93),
					firstSource != null ? firstSource.formatDescription : null,
					secondSource != null ? secondSource.formatDescription : null);
			addTextRow(ResourceUtils.getString(context, 95),
					firstSource != null ? firstSource.summary : null,
					secondSource != null ? secondSource.summary : null);
			CharSequence formatsList = null;
			// The supported-formats note is built only when options bit 1 is set, and only for an
			// editable source.
			if ((options & 1) != 0) {
				TemplateFormatter tf = new TemplateFormatter(ResourceUtils.getString(context, 380));
				tf.set("formats", ExifManager.supportedFormatsList());
				formatsList = tf.format();
			}
			ArrayList<IptcTags> firstExif = null;
			CharSequence firstFormats = null;
			if (firstSource != null && firstSource.isEditable) {
				firstExif = firstSource.attributes;
				firstFormats = formatsList;
			}
			ArrayList<IptcTags> secondExif = null;
			CharSequence secondFormats = null;
			if (secondSource != null && secondSource.isEditable) {
				secondExif = secondSource.attributes;
				secondFormats = formatsList;
			}
			// setGroup runs before each group section so XmpFilter only produces links while the
			// XMP group (3) is added.
			filter.setGroup(1);
			addGroupSection("EXIF", firstExif, secondExif, firstFormats, secondFormats, filter);

			filter.setGroup(2);
			IptcTags firstIptc = firstSource != null ? firstSource.thumbnail : null;
			IptcTags secondIptc = secondSource != null ? secondSource.thumbnail : null;
			addIptcSection("IPTC", firstIptc, secondIptc, filter);

			ArrayList<IptcTags> firstXmp = firstSource != null ? firstSource.extras : null;
			ArrayList<IptcTags> secondXmp = secondSource != null ? secondSource.extras : null;
			filter.setGroup(3);
			addGroupSection("XMP", firstXmp, secondXmp, null, null, filter);
		}

		/**
		 * Rebuilds the adapter lists. packedIndex is the grid group, shared by both cells of a
		 * row, and rowIndex counts rows in the current section. The first row of a section gets
		 * 0x10 via markLast, and the last gets 0x20 when the next header or the end arrives. A
		 * section with no rows gets a padded empty spacer instead.
		 */
		public void buildDisplayLists(ArrayList<Object> outItems, ArrayList<Integer> outFlags, SparseArray<Object> outExtras, boolean showFirst, boolean showSecond) {
			outItems.clear();
			outFlags.clear();
			outExtras.clear();

			boolean hasError = false;
			if (showFirst && firstSource != null && firstSource.errorMessage != null) {
				hasError = true;
			} else if (showSecond && secondSource != null && secondSource.errorMessage != null) {
				hasError = true;
			}

			int packedSize = codes.size();
			int packedIndex = 0;
			int sectionIndex = 0;
			int rowIndex = 0;

			for (int idx = 0; idx < packedSize; idx++) {
				int packed = codes.get(idx);
				int mask = packed >> 24;
				int uiMask = mask & 0xFF;
				int kind = (packed >> 20) & 0x0F;
				// Rows with mask 0x04 appear only when a shown source has an error message.
				if ((mask & 4) != 0 && !hasError) {
					continue;
				}

				if (kind == 0) {
					if (sectionIndex > 0) {
						if (rowIndex <= 0) {
							outItems.add(null);
							outFlags.add(packFlags(0x30, 2, 0, 2, packedIndex));
							packedIndex++;
						} else {
							markLast(outFlags, showFirst && showSecond, 0x20);
						}
					}
					// Headers store the same title on both sides, so the first value is used.
					Object value = firstValues.get(idx);
					outItems.add(value);
					outFlags.add(packFlags(uiMask, kind, 0, 2, packedIndex));
					packedIndex++;
					sectionIndex++;
					rowIndex = 0;
					continue;
				}

				Object leftValue = firstValues.get(idx);
				Object rightValue = secondValues.get(idx);
				Object leftExtra = firstExtras.get(idx);
				Object rightExtra = secondExtras.get(idx);

				// Note rows appear only in single-column mode, and only with a non-null value for
				// the shown side. They are dropped entirely when both columns or neither column is
				// shown.
				if ((mask & 0x08) != 0) {
					if (!showFirst || !showSecond) {
						boolean added = false;
						if (showFirst) {
							if (leftValue != null) {
								outItems.add(leftValue);
								outFlags.add(packFlags(uiMask, kind, 0, 2, packedIndex));
								packedIndex++;
								rowIndex++;
								added = true;
							}
						} else if (showSecond && rightValue != null) {
							outItems.add(rightValue);
							outFlags.add(packFlags(uiMask, kind, 0, 2, packedIndex));
							packedIndex++;
							rowIndex++;
							added = true;
						}
						if (added && rowIndex == 1) {
							markLast(outFlags, false, 0x10);
						}
					}
					continue;
				}

				// Two-column mode emits two half-width cells with span index 0 and 1 under one
				// group index. Extras are re-keyed from row index to adapter position.
				if (showFirst && showSecond) {
					outItems.add(leftValue);
					outFlags.add(packFlags(uiMask, kind, 0, 1, packedIndex));
					if (leftExtra != null) {
						outExtras.put(outItems.size() - 1, leftExtra);
					}
					outItems.add(rightValue);
					outFlags.add(packFlags(uiMask, kind, 1, 1, packedIndex));
					if (rightExtra != null) {
						outExtras.put(outItems.size() - 1, rightExtra);
					}
					packedIndex++;
					rowIndex++;
					if (rowIndex == 1) {
						markLast(outFlags, true, 0x10);
					}
					continue;
				}

				if (showFirst) {
					// In single-column mode, 0x02 rows with no value for the shown side are
					// dropped rather than shown empty.
					if ((mask & 0x02) != 0 && leftValue == null) {
						continue;
					}
					outItems.add(leftValue);
					outFlags.add(packFlags(uiMask, kind, 0, 2, packedIndex));
					if (leftExtra != null) {
						outExtras.put(outItems.size() - 1, leftExtra);
					}
					packedIndex++;
					rowIndex++;
					if (rowIndex == 1) {
						markLast(outFlags, false, 0x10);
					}
					continue;
				}

				if (showSecond) {
					if ((mask & 0x02) != 0 && rightValue == null) {
						continue;
					}
					outItems.add(rightValue);
					outFlags.add(packFlags(uiMask, kind, 0, 2, packedIndex));
					if (rightExtra != null) {
						outExtras.put(outItems.size() - 1, rightExtra);
					}
					packedIndex++;
					rowIndex++;
					if (rowIndex == 1) {
						markLast(outFlags, false, 0x10);
					}
					continue;
				}

				// With no column shown, each row becomes one empty full-width cell.
				outItems.add(null);
				outFlags.add(packFlags(uiMask, kind, 0, 2, packedIndex));
				packedIndex++;
				rowIndex++;
				if (rowIndex == 1) {
					markLast(outFlags, false, 0x10);
				}
			}

			// Closes the final section the same way headers close the previous one, but the spacer
			// here needs no group increment.
			if (sectionIndex > 0) {
				if (rowIndex <= 0) {
					outItems.add(null);
					outFlags.add(packFlags(0x30, 2, 0, 2, packedIndex));
				} else {
					markLast(outFlags, showFirst && showSecond, 0x20);
				}
			}
		}
	}
}
