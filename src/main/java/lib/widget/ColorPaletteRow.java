package lib.widget;

import android.content.Context;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import java.util.ArrayList;

import app.database.SettingsDatabase;
import app.resources3.DrawableIds;
import app.stringkeys.ResourceUtils;

/**
 * A row of recently chosen colours kept under the listener's preference key, and a button that
 * opens the colour picker; a picked colour goes to the front of the row.
 */
public class ColorPaletteRow extends LinearLayout {
    private static final int MAX_COLORS = 6;

    public interface ColorPaletteListener {
        String getPreferenceKey();

        /**
         * close is true when the colour came from the picker dialog.
         */
        void onColorSelected(int color, boolean close);

        int getCurrentColor();
    }

    private final ColorPaletteListener listener;
    private final ArrayList<Integer> colors = new ArrayList<>();

    public ColorPaletteRow(Context context, ColorPaletteListener listener) {
        super(context);
        this.listener = listener;
        setOrientation(HORIZONTAL);
        for (String item : SettingsDatabase.getInstance().getString(listener.getPreferenceKey(), "").split(",")) {
            try {
                colors.add((int) Long.parseLong(item, 16));
            } catch (NumberFormatException ignored) {
            }
        }
        if (colors.isEmpty()) {
            colors.add(0xff000000);
            colors.add(0xff808080);
            colors.add(0xffffffff);
        }
        rebuild();
    }

    private void rebuild() {
        removeAllViews();
        Context context = getContext();
        int size = ViewUtils.getMinHeight(context);
        for (final int color : colors) {
            ColorChip chip = new ColorChip(context);
            chip.setColor(color);
            chip.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    listener.onColorSelected(color, false);
                }
            });
            addView(chip, new LayoutParams(size, size));
        }
        ImageButton moreButton = ViewUtils.createImageButton(context);
        moreButton.setImageDrawable(ResourceUtils.getTintedDrawable(context, DrawableIds.addPreset));
        moreButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showPicker();
            }
        });
        addView(moreButton, new LayoutParams(size, size));
    }

    private void showPicker() {
        new ColorPickerPanel() {
            @Override
            public int getInitialColor() {
                return listener.getCurrentColor();
            }

            @Override
            public void onColorSelected(int color) {
                colors.remove((Integer) color);
                colors.add(0, color);
                while (colors.size() > MAX_COLORS) {
                    colors.remove(colors.size() - 1);
                }
                StringBuilder value = new StringBuilder();
                for (int c : colors) {
                    value.append(value.length() > 0 ? "," : "").append(Integer.toHexString(c));
                }
                SettingsDatabase.getInstance().putString(listener.getPreferenceKey(), value.toString());
                rebuild();
                listener.onColorSelected(color, true);
            }
        }.buildLayout(getContext());
    }
}
