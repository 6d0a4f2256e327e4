/*
 * Provides a vertical view for choosing paper orientation and size, plus static helpers that
 * interpret size ids. A size id is either a preset name from PAPER_SIZES or
 * "custom:<width>,<height>". normalizeSizeId, getSizeLabel and findSize resolve ids without a
 * view, while setPaperSizeId and the preset buttons keep paperSizeId, the size label and the
 * selected button in step. User actions (the orientation radios, the preset buttons and the
 * custom-size dialog) report through PaperSizeListener, and the setters update the view without
 * calling it. The view honours custom ids only when customAllowed is true, and highlights buttons
 * only when selectionEnabled is true.
 */
package app.filename;

import android.content.Context;
import android.text.InputFilter;
import android.text.InputType;
import android.util.SizeF;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageButton;

import com.google.android.material.textfield.TextInputLayout;

import java.util.Objects;

import numbers.FloatFormat;
import logging.Logger;
import app.resources.ThemeColors;
import app.resources3.DrawableIds;
import app.stringkeys.ResourceUtils;
import lib.widget.AlertDialogController;
import lib.widget.ViewUtils;
import ui.drawable.PaddedDrawable;

public class PaperSizeView extends LinearLayout {
    /**
     * orientation is 0 for portrait and 1 for landscape. onSizeChanged receives the new size id
     * and a size whose width is not larger than its height.
     */
    public interface PaperSizeListener {
        void onOrientationChanged(int orientation);
        void onSizeChanged(String tag, float width, float height);
    }

    /**
     * One preset: the id stored in paperSizeId, a string resource id for its display name (0 means
     * the formatted size is shown instead), and its size in inches, width first.
     */
    private static class PaperSizeEntry {
        String name;
        int nameResId;
        SizeF size;

        public PaperSizeEntry(String _name, int _nameResId, float width, float height) {
            name = _name;
            nameResId = _nameResId;
            size = new SizeF(width, height);
        }
    }

    /**
     * Order matters: buttons are laid out in this order, three per row, and index 4 ("A4") is the
     * fallback for unknown ids in normalizeSizeId and setPaperSizeId.
     */
    private static final PaperSizeEntry[] PAPER_SIZES = new PaperSizeEntry[] {
        new PaperSizeEntry( "A0", 192, 33.1f, 46.8f ),
        new PaperSizeEntry( "A1", 193, 23.4f, 33.1f ),
        new PaperSizeEntry( "A2", 194, 16.5f, 23.4f ),
        new PaperSizeEntry( "A3", 195, 11.7f, 16.5f ),
        new PaperSizeEntry( "A4", 196, 8.3f, 11.7f ),
        new PaperSizeEntry( "A5", 197, 5.8f, 8.3f ),
        new PaperSizeEntry( "Letter", 198, 8.5f, 11f ),
        new PaperSizeEntry( "Legal", 199, 8.5f, 14f ),
        new PaperSizeEntry( "Tabloid", 200, 11f, 17f ),
        new PaperSizeEntry( "3.5x5", 0, 3.5f, 5f ),
        new PaperSizeEntry( "4x6", 0, 4f, 6f ),
        new PaperSizeEntry( "5x7", 0, 5f, 7f ),
        new PaperSizeEntry( "6x8", 0, 6f, 8f ),
        new PaperSizeEntry( "8x10", 0, 8f, 10f ),
        new PaperSizeEntry( "10x12", 0, 10f, 12f ),
    };

    /**
     * Returned for ids that match nothing; it formats as 0"  ×  0".
     */
    private static final SizeF EMPTY_SIZE = new SizeF( 0, 0 );

    private final boolean customAllowed;
    private final boolean selectionEnabled;

    private final RadioButton portraitButton;
    private final RadioButton landscapeButton;
    private final TextView sizeLabel;
    private final ImageButton customButton;
    /**
     * Parallel to PAPER_SIZES: the button at index i shows preset i and carries i as its tag.
     */
    private final Button[] sizeButtons = new Button[PAPER_SIZES.length];

    /**
     * 0 for portrait and 1 for landscape, as set by setPaperOrientation and the radio buttons.
     */
    private int paperOrientation;
    /**
     * Null until setPaperSizeId runs or the user picks a size, so getPaperSizeId can return null.
     */
    private String paperSizeId = null;

    private PaperSizeListener listener;

    /**
     * A custom id is parsed only when customAllowed is true, and if it parses it is returned
     * unchanged: "custom:6,4" stays as written, although findSize reports 4 × 6. Otherwise a known
     * preset name is returned, and anything else, including null or a malformed custom id, becomes
     * "A4".
     */
    public static String normalizeSizeId(String sizeId, boolean customAllowed) {
        SizeF customSize = customAllowed ? parseCustomSize(sizeId) : null;

        if (customSize == null) {
            for ( int i = 0; i < PAPER_SIZES.length; i++ ) {
                if (PAPER_SIZES[i].name.equals(sizeId))
                    return PAPER_SIZES[i].name;
            }

            return PAPER_SIZES[4].name;
        }

        return sizeId;
    }

    /**
     * Custom ids are recognised here whatever the view's customAllowed setting. A preset with a
     * name resource shows that string, and other presets show the formatted size, so "4x6" gives
     * 4"  ×  6". Unknown ids show the zero size.
     */
    public static String getSizeLabel(Context context, String sizeId) {
        SizeF customSize = parseCustomSize(sizeId);
        if (customSize != null)
            return formatSize(customSize);

        for ( int i = 0; i < PAPER_SIZES.length; i++ ) {
            if (PAPER_SIZES[i].name.equals(sizeId)) {
                if (PAPER_SIZES[i].nameResId != 0)
                    return ResourceUtils.getString(context, PAPER_SIZES[i].nameResId);

                return formatSize(PAPER_SIZES[i].size);
            }
        }

        return formatSize(EMPTY_SIZE);
    }

    /**
     * Returns the parsed custom size (width ≤ height), the preset's size, or EMPTY_SIZE, and never
     * null.
     */
    public static SizeF findSize(String sizeId) {
        SizeF customSize = parseCustomSize(sizeId);
        if (customSize != null)
            return customSize;

        for ( int i = 0; i < PAPER_SIZES.length; i++ ) {
            if (PAPER_SIZES[i].name.equals(sizeId))
                return PAPER_SIZES[i].size;
        }

        return EMPTY_SIZE;
    }

    /**
     * Whole values print without a fraction and others through float-to-string, so Letter (8.5,
     * 11) becomes 8.5"  ×  11", with two spaces on each side of the multiplication sign.
     */
    private static String formatSize(SizeF size) {
        float width = size.getWidth();
        float height = size.getHeight();

        String text;

        int value = (int) width;
        if (width == value)
            text = "" + value;
        else
            text = "" + width;

        text += "\"  \u00d7  ";

        value = (int) height;
        if (height == value)
            text += value;
        else
            text += height;

        text += "\"";

        return text;
    }

    // Parses "custom:<width>,<height>" and returns the size with the shorter side as width
    private static SizeF parseCustomSize(String sizeId) {
        if (sizeId != null) {
            if (sizeId.startsWith("custom:")) {
                String text = sizeId.substring(7);
                String[] parts = text.split(",");
                // "custom:10,4" yields 4 × 10. Text without a comma gives one part and returns
                // null, a non-numeric part is logged and also returns null, and parts after the
                // second are ignored.
                if ((parts != null) && (parts.length >= 2)) {
                    try {
                        float width = Float.parseFloat(parts[0]);
                        float height = Float.parseFloat(parts[1]);

                        if (width > height)
                            return new SizeF(height, width);

                        return new SizeF(width, height);
                    } catch (Exception exception) {
                        Logger.error(exception);
                    }
                }
            }
        }

        return null;
    }

    /**
     * Opens a dialog with width and height fields prefilled from the current size, plus a button
     * that opens the SizeDialogs picker to fill them. On confirm the values are ordered so that
     * width ≤ height. Only a size that differs from the prefilled one becomes a new custom id,
     * updates the label and selection, and notifies the listener.
     */
    private void showCustomSizeDialog() {
        final Context context = getContext();
        AlertDialogController dialog = new AlertDialogController(context);

        int preferredWidth = ResourceUtils.dpToPx(context, 90);

        // One filter array is shared by both fields and limits each to six characters.
        InputFilter[] filters = new InputFilter[] { new InputFilter.LengthFilter(6) };

        LinearLayout layout = new LinearLayout(context);

        layout.setOrientation( LinearLayout.HORIZONTAL );

        TextInputLayout wInputLayout = ViewUtils.createTextInputLayout(context);
        wInputLayout.setHint(ResourceUtils.getString(context, 187));
        layout.addView(wInputLayout);

        final EditText wInput = wInputLayout.getEditText();
        Objects.requireNonNull(wInput);
        wInput.setMinimumWidth(preferredWidth);
        wInput.setInputType( InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL );
        ViewUtils.setImeAction(wInput, EditorInfo.IME_ACTION_NEXT);
        wInput.setFilters(filters);

        TextView label = ViewUtils.createStartAlignedTextView(context);
        label.setText( " \u00d7 " );

        layout.addView(label);

        TextInputLayout hInputLayout = ViewUtils.createTextInputLayout(context);
        hInputLayout.setHint(ResourceUtils.getString(context, 187));
        layout.addView(hInputLayout);

        final EditText hInput = hInputLayout.getEditText();
        Objects.requireNonNull(hInput);
        hInput.setMinimumWidth(preferredWidth);
        hInput.setInputType( InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL );
        ViewUtils.setImeAction(hInput, EditorInfo.IME_ACTION_DONE);
        hInput.setFilters(filters);

        // With no current id this is EMPTY_SIZE, so both fields start as "0.0". The same SizeF is
        // compared later against the confirmed size.
        final SizeF size = findSize(paperSizeId);

        wInput.setText("" + size.getWidth());
        ViewUtils.moveCursorToEndPosted(wInput);

        hInput.setText("" + size.getHeight());
        ViewUtils.moveCursorToEndPosted(hInput);

        AppCompatImageButton button = ViewUtils.createImageButton(context);
        button.setMinimumWidth(ResourceUtils.dpToPx(context, 42));
        button.setImageDrawable(ResourceUtils.getDrawable(context, DrawableIds.pickerIcon));

        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The picker starts from the numbers currently in the fields. Its choice is
                // written back to both fields through FloatFormat with the prefs value it returns.
                SizeDialogs.showSingleSizePicker(context, ViewUtils.getFloatText(wInput, 0), ViewUtils.getFloatText(hInput, 0), 1, new SizeDialogs.SizeChosenListener() {
                    @Override
                    public void onSizeChosen(float width, float height, int prefs) {
                        wInput.setText(FloatFormat.format(width, prefs));
                        hInput.setText(FloatFormat.format(height, prefs));

                        ViewUtils.moveCursorToEnd(wInput);
                        ViewUtils.moveCursorToEnd(hInput);
                    }
                });
            }
        });

        layout.addView(button);

        dialog.setButtonText(1, ResourceUtils.getString(context, 52));
        dialog.setButtonText(0, ResourceUtils.getString(context, 54));

        dialog.setButtonListener(new AlertDialogController.OnButtonClickListener() {
            @Override
            public void onClick2(AlertDialogController dialog, int button) {
                if (button == 0) {
                    float width = ViewUtils.getFloatText(wInput, 0);
                    float height = ViewUtils.getFloatText(hInput, 0);

                    // A width or height not above zero returns before dismiss3, so the dialog
                    // stays open for correction.
                    if ((width <= 0) || (height <= 0))
                        return;

                    // Swapped so the stored custom size has the shorter side first, as
                    // parseCustomSize also returns it.
                    if (width > height) {
                        float value = height;

                        height = width;
                        width = value;
                    }

                    SizeF newSize = new SizeF(width, height);

                    // Confirming the prefilled size changes nothing: with A4 current, entering 8.3
                    // and 11.7 keeps the preset id "A4" and does not call the listener.
                    if (!newSize.equals(size)) {
                        if (selectionEnabled) {
                            for (int i = 0; i < sizeButtons.length; i++)
                                sizeButtons[i].setSelected(false);

                            customButton.setSelected(true);
                        }

                        // Float concatenation gives ids such as "custom:4.0,6.0", which
                        // parseCustomSize reads back.
                        paperSizeId = "custom:" + width + "," + height;
                        sizeLabel.setText(formatSize(newSize));

                        if (listener != null) {
                            try {
                                listener.onSizeChanged(paperSizeId, newSize.getWidth(), newSize.getHeight());
                            } catch (Exception exception) {
                                Logger.error(exception);
                            }
                        }
                    }
                }

                // Reached both for cancel and for any accepted size, changed or not.
                dialog.dismiss3();
            }
        });

        dialog.setCustomView(layout);
        dialog.show();
    }

    /**
     * Builds three parts from top to bottom: a row with the portrait and landscape radio buttons,
     * a row with the size label and the custom-size button (hidden when customAllowed is false),
     * and rows of preset buttons.
     */
    public PaperSizeView(Context context, boolean _customAllowed, boolean _selectionEnabled) {
        super(context);

        customAllowed = _customAllowed;
        selectionEnabled = _selectionEnabled;

        setOrientation( LinearLayout.VERTICAL );

        LinearLayout.LayoutParams lp0 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        // lp1 gives each item an equal weight, so the items in a row share its width evenly.
        LinearLayout.LayoutParams lp1 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1);

        LinearLayout line = new LinearLayout(context);

        line.setOrientation( LinearLayout.HORIZONTAL );
        addView( line, lp0 );

        portraitButton = ViewUtils.createRadioButton(context);
        portraitButton.setSingleLine( true );
        portraitButton.setText( ResourceUtils.getString(context, 130) );
        line.addView( portraitButton, lp1 );

        landscapeButton = ViewUtils.createRadioButton(context);
        landscapeButton.setSingleLine( true );
        landscapeButton.setText( ResourceUtils.getString(context, 129) );
        line.addView( landscapeButton, lp1 );

        // The radio buttons are not in a group, so each click handler unchecks the other one
        // before storing the orientation and notifying the listener.
        portraitButton.setOnClickListener( new OnClickListener() {
            @Override
            public void onClick(View view) {
                landscapeButton.setChecked( false );
                paperOrientation = 0;

                if ( listener != null ) {
                    try {
                        listener.onOrientationChanged( paperOrientation );
                    } catch ( Exception ex ) {
                        Logger.error( ex );
                    }
                }
            }
        } );

        landscapeButton.setOnClickListener( new OnClickListener() {
            @Override
            public void onClick(View view) {
                portraitButton.setChecked( false );
                paperOrientation = 1;

                if ( listener != null ) {
                    try {
                        listener.onOrientationChanged( paperOrientation );
                    } catch ( Exception ex ) {
                        Logger.error( ex );
                    }
                }
            }
        } );

        // Starts in portrait without notifying the listener.
        setPaperOrientation( 0 );

        line = new LinearLayout(context);

        line.setOrientation( LinearLayout.HORIZONTAL );
        line.setGravity( Gravity.CENTER_VERTICAL );
        line.setVisibility(customAllowed ? VISIBLE : GONE);

        addView(line, lp0);

        sizeLabel = ViewUtils.createGravityTextView(context, Gravity.CENTER);

        PaddedDrawable drawable = new PaddedDrawable(context);

        drawable.setInsets(ViewUtils.getTwoDp(context));
        drawable.setTintList(ResourceUtils.getColorStateList(context, ThemeColors.labelTint));

        sizeLabel.setBackground(drawable);
        sizeLabel.setSingleLine(true);

        line.addView(sizeLabel, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 2));

        customButton = ViewUtils.createImageButton(context);
        customButton.setImageDrawable(ResourceUtils.getDrawable(context, DrawableIds.editIcon));

        customButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showCustomSizeDialog();
            }
        });

        line.addView(customButton, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1));

        // This local listener shadows the PaperSizeListener field, so below the field is reached
        // as PaperSizeView.this.listener.
        OnClickListener listener = new OnClickListener() {
            @Override
            public void onClick(View view) {
                Object tag = view.getTag();

                // Every preset button carries its index as an Integer tag; views without one are
                // ignored.
                if ( tag instanceof Integer ) {
                    int index = (Integer) tag;

                    if (selectionEnabled) {
                        for (int i = 0; i < sizeButtons.length; i++)
                            sizeButtons[i].setSelected(i == index);

                        customButton.setSelected(false);
                    }

                    // Selecting a preset sets the id and the label even when customAllowed is
                    // false and the label row is hidden.
                    paperSizeId = PAPER_SIZES[index].name;

                    SizeF size = PAPER_SIZES[index].size;
                    sizeLabel.setText(formatSize(size));

                    if ( PaperSizeView.this.listener != null ) {
                        try {
                            PaperSizeView.this.listener.onSizeChanged( paperSizeId, size.getWidth(), size.getHeight() );
                        } catch ( Exception ex ) {
                            Logger.error( ex );
                        }
                    }
                }
            }
        };

        // Preset size buttons, three per row
        for ( int i = 0; i < PAPER_SIZES.length; i++ ) {
            // At i = 0, line still refers to the custom-size row, and the i % 3 == 0 test starts a
            // fresh row there. The 15 presets fill five rows of three.
            if ( line == null || i % 3 == 0 ) {
                line = new LinearLayout(context);
                line.setOrientation( LinearLayout.HORIZONTAL );
                addView( line );
            }

            Button button = ViewUtils.createPlainButton(context);

            button.setSingleLine( true );

            if (PAPER_SIZES[i].nameResId != 0)
                button.setText( ResourceUtils.getString(context, PAPER_SIZES[i].nameResId) );
            else
                button.setText( formatSize(PAPER_SIZES[i].size) );

            button.setTag( i );
            button.setOnClickListener( listener );

            line.addView( button, lp1 );

            sizeButtons[i] = button;
        }
    }

    public int getPaperOrientation() {
        return paperOrientation;
    }

    public String getPaperSizeId() {
        return paperSizeId;
    }

    public void setOnEventListener(PaperSizeListener listener) {
        this.listener = listener;
    }

    /**
     * Stores any value, but only 1 checks landscape; every other value checks portrait. The
     * listener is not called.
     */
    public void setPaperOrientation(int orientation) {
        paperOrientation = orientation;

        if (paperOrientation == 1) {
            portraitButton.setChecked( false );
            landscapeButton.setChecked( true );
        } else {
            portraitButton.setChecked( true );
            landscapeButton.setChecked( false );
        }
    }

    /**
     * Applies an id as normalizeSizeId would: a custom id only when customAllowed is true,
     * otherwise a known preset, or else "A4". It updates the label and, when selectionEnabled is
     * true, the highlighted button, without calling the listener. A custom id is stored as given,
     * so "custom:6,4" stays in paperSizeId while the label shows 4"  ×  6".
     */
    public void setPaperSizeId(String paperSizeTag) {
        SizeF customSize = customAllowed ? parseCustomSize(paperSizeTag) : null;

        if (customSize != null) {
            paperSizeId = paperSizeTag;
            sizeLabel.setText(formatSize(customSize));

            if (selectionEnabled) {
                for (int i = 0; i < sizeButtons.length; i++)
                    sizeButtons[i].setSelected(false);

                customButton.setSelected(true);
            }
        } else {
            int index = -1;

            for ( int i = 0; i < PAPER_SIZES.length; i++ ) {
                if ( PAPER_SIZES[i].name.equals( paperSizeTag ) ) {
                    index = i;
                    break;
                }
            }

            if (index < 0)
                index = 4;

            paperSizeId = PAPER_SIZES[index].name;
            sizeLabel.setText(formatSize(PAPER_SIZES[index].size));

            if (selectionEnabled) {
                for (int i = 0; i < sizeButtons.length; i++)
                    sizeButtons[i].setSelected(i == index);

                customButton.setSelected(false);
            }
        }
    }
}
