/*
 * Shows a flat emoji grid built from fixed code-point ranges laid end to end, so each adapter
 * position maps to exactly one code point. getPositionForIndex turns a group index into that
 * group's first position, and setScrollPosition maps a position back to its group, records it
 * there and makes that group the selected one. saveStates and restoreStates carry the selected
 * group and every group's remembered position through a single string. Each cell is a square
 * TextView whose click hands its emoji string to the listener.
 */
package shape;

import android.content.Context;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.resources3.DrawableIds;
import app.shape.EmojiTextUtils;
import app.stringkeys.ResourceUtils;

/**
 * The emoji grid of the emoji dialog: groups of code points, one after the other, each with an
 * icon and the position last shown in it.
 */
public class EmojiAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    public interface Listener {
        boolean onEmojiSelected(EmojiAdapter adapter, String item);
    }

    public static class EmojiItem {
        public final int icon;
        /**
         * Both bounds are inclusive code points, so a group holds last - first + 1 cells.
         */
        final int first, last;
        /**
         * The adapter position last recorded for this group; the constructor starts it at the
         * group's first position.
         */
        int scroll;

        EmojiItem(int icon, int first, int last) {
            this.icon = icon;
            this.first = first;
            this.last = last;
        }
    }

    /** Faces, animals and objects, travel, zodiac. */
    private final EmojiItem[] items = {new EmojiItem(DrawableIds.ic_emoji, 0x1F600, 0x1F64F),
            new EmojiItem(DrawableIds.ic_emoji, 0x1F400, 0x1F4FC), new EmojiItem(DrawableIds.ic_emoji, 0x1F680, 0x1F6C5),
            new EmojiItem(DrawableIds.ic_emoji, 0x2648, 0x2653)};
    private final Listener listener;
    private final int cellSize;
    private int selected;

    public EmojiAdapter(Context context, Listener listener) {
        this.listener = listener;
        // Cells are 48 dp squares converted to pixels, and the text size is derived from this
        // value too.
        cellSize = ResourceUtils.dpToPx(context, 48);
        for (int i = 0; i < items.length; i++) {
            // Seeds each group's remembered position with its own start, so a fresh adapter's
            // start position is 0.
            items[i].scroll = getPositionForIndex(i);
        }
    }

    public EmojiItem[] getItems() {
        return items;
    }

    public int getSelectedIndex() {
        return selected;
    }

    public int getPositionForIndex(int index) {
        int position = 0;
        for (int i = 0; i < index; i++) {
            // Sums the sizes of the earlier groups; with sizes 80, 253, 70 and 12 the groups start
            // at 0, 80, 333 and 403.
            position += items[i].last - items[i].first + 1;
        }
        return position;
    }

    public int getStartPosition() {
        return items[selected].scroll;
    }

    /** Remembers the position in the group it falls in, which becomes the selected group. */
    public void setScrollPosition(int position) {
        // Negative positions are ignored, which leaves both the selection and every stored
        // position unchanged.
        if (position < 0) return;
        // Scans from the last group down, so the first group whose start is at or below the
        // position wins; for example, 100 fails 403 and 333 and lands in group 1.
        for (int i = items.length - 1; i >= 0; i--) {
            if (position >= getPositionForIndex(i)) {
                selected = i;
                items[i].scroll = position;
                return;
            }
        }
    }

    /** "selected:position,position,..." */
    public String saveStates() {
        StringBuilder sb = new StringBuilder().append(selected).append(':');
        for (int i = 0; i < items.length; i++) {
            sb.append(i > 0 ? "," : "").append(items[i].scroll);
        }
        return sb.toString();
    }

    public void restoreStates(String state) {
        try {
            // A null string, a missing ':' or a bad number is swallowed. Positions parsed before
            // the failure stay applied, because the selection is parsed last.
            String[] parts = state.split(":");
            String[] positions = parts[1].split(",");
            for (int i = 0; i < items.length && i < positions.length; i++) {
                items[i].scroll = Integer.parseInt(positions[i]);
            }
            // The stored selection is clamped to a valid group, so "9:..." selects group 3.
            selected = Math.max(0, Math.min(items.length - 1, Integer.parseInt(parts[0])));
        } catch (Exception ignored) {
        }
    }

    private String emojiAt(int position) {
        for (EmojiItem item : items) {
            int count = item.last - item.first + 1;
            // Subtracts each group's size until the position fits; 85 skips group 0's 80 cells and
            // yields 0x1F405. toChars makes a surrogate pair for code points above the BMP.
            if (position < count) return new String(Character.toChars(item.first + position));
            position -= count;
        }
        // Positions at or past the total count of 415 give an empty string.
        return "";
    }

    @Override
    public int getItemCount() {
        // Passing the group count as the index sums every group, which gives 415 cells.
        return getPositionForIndex(items.length);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        TextView view = new TextView(parent.getContext());
        view.setGravity(Gravity.CENTER);
        // The glyph takes 60% of the cell side, which is given in pixels.
        view.setTextSize(TypedValue.COMPLEX_UNIT_PX, cellSize * 0.6f);
        view.setLayoutParams(new RecyclerView.LayoutParams(cellSize, cellSize));
        return new RecyclerView.ViewHolder(view) {
        };
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {
        final String emoji = emojiAt(position);
        ((TextView) holder.itemView).setText(EmojiTextUtils.processEmoji(emoji));
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Sends the emoji captured when the cell was bound; the listener's boolean result
                // is not used here.
                listener.onEmojiSelected(EmojiAdapter.this, emoji);
            }
        });
    }
}
