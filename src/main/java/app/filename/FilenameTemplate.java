/*
 * Builds output filenames from a pattern containing {#key#} tokens and provides the dialogs used
 * to edit such patterns. The static showPlaceholderMenu lists the tokens a caller supports, as
 * reported by its FilenameOptions, and passes the chosen token back through insertPlaceholder.
 * From that menu, showNumberDialog edits the caller's serial number. An instance wraps one pattern
 * in a TemplateFormatter. Each resolve call sets every key (name, current date and time, optional
 * size, exif-derived time, padded numbers) on that shared formatter and then formats it.
 * isNumbered tells whether the pattern uses any number token.
 */
package app.filename;

import android.content.Context;
import android.text.InputFilter;
import android.text.InputType;
import android.util.Size;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageButton;

import app.activity.AppSettings;

import com.google.android.material.textfield.TextInputLayout;

import ui.drawable.PaddedDrawable;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.Objects;

import lib.widget.AlertDialogController;
import lib.widget.ButtonBar;
import lib.widget.ViewUtils;

import logging.Logger;

import app.resources.ThemeColors;
import app.resources3.DimenIds;
import app.resources3.DrawableIds;

import app.stringkeys.ResourceUtils;

import app.storage2.TemplateFormatter;

public class FilenameTemplate {

    // ===== Interfaces and static methods ===== //

    public interface FilenameOptions {

        /**
         * The four has* flags decide which groups showPlaceholderMenu offers: hasName the name
         * token, hasSize width and height, hasExif the ten exif tokens, hasNumbers the five number
         * tokens plus the serial number row.
         */
        public boolean hasName();

        public boolean hasSize();

        public boolean hasExif();

        public boolean hasNumbers();

        /**
         * Read to prefill both the number row of the menu and the edit field of the number dialog.
         */
        public long getNumber();

        /**
         * Called only when the number dialog is confirmed with its first button, and always with a
         * value already passed through AppSettings.clampSerialNumber.
         */
        public void setNumber(long num);

        /**
         * Receives the raw token text of the chosen item, such as "{#date#}". Any exception it
         * throws is caught and logged by the menu.
         */
        public void insertPlaceholder(String text);
    }

    /**
     * Shows the token list with an extra area below it. The extra area holds the serial number row
     * and a help button. Picking a token closes the dialog and hands the token to
     * options.insertPlaceholder.
     */
    public static void showPlaceholderMenu(final Context context, final FilenameOptions options) {
        final AlertDialogController dialog = new AlertDialogController(context);
        final ArrayList<AlertDialogController.ListItem> items = new ArrayList<AlertDialogController.ListItem>();

        // The name token goes first when supported, so the position of every later item depends on
        // hasName.
        if (options.hasName()) {
            items.add(new AlertDialogController.ListItem("{#name#}", ResourceUtils.getString(context,  83)));
        }

        // The ten date and time tokens are always offered. The h12 entries reuse the hour label
        // with " (1-12)" appended to tell them apart from the 24-hour hh token.
        items.add(new AlertDialogController.ListItem("{#date#}", ResourceUtils.getString(context,  311)));
        items.add(new AlertDialogController.ListItem("{#time#}", ResourceUtils.getString(context,  312)));
        items.add(new AlertDialogController.ListItem("{#yyyy#}", ResourceUtils.getString(context,  179)));
        items.add(new AlertDialogController.ListItem("{#mm#}", ResourceUtils.getString(context,  180)));
        items.add(new AlertDialogController.ListItem("{#dd#}", ResourceUtils.getString(context,  181)));
        items.add(new AlertDialogController.ListItem("{#hh#}", ResourceUtils.getString(context,  183)));
        items.add(new AlertDialogController.ListItem("{#h12#}", ResourceUtils.getString(context,  183) + " (1-12)"));
        items.add(new AlertDialogController.ListItem("{#mi#}", ResourceUtils.getString(context,  184)));
        items.add(new AlertDialogController.ListItem("{#ss#}", ResourceUtils.getString(context,  185)));
        items.add(new AlertDialogController.ListItem("{#ap#}", "AM/PM"));

        // Width and height are offered only when the caller can supply a size; resolve fills them
        // only when it is given a non-null Size.
        if (options.hasSize()) {
            items.add(new AlertDialogController.ListItem("{#width#}", ResourceUtils.getString(context,  104)));
            items.add(new AlertDialogController.ListItem("{#height#}", ResourceUtils.getString(context,  105)));
        }

        // The exif group mirrors the ten date and time tokens with an "exif:" key prefix and an
        // "EXIF - " label prefix.
        if (options.hasExif()) {
            items.add(new AlertDialogController.ListItem("{#exif:date#}", "EXIF - " + ResourceUtils.getString(context,  311)));
            items.add(new AlertDialogController.ListItem("{#exif:time#}", "EXIF - " + ResourceUtils.getString(context,  312)));
            items.add(new AlertDialogController.ListItem("{#exif:yyyy#}", "EXIF - " + ResourceUtils.getString(context,  179)));
            items.add(new AlertDialogController.ListItem("{#exif:mm#}", "EXIF - " + ResourceUtils.getString(context,  180)));
            items.add(new AlertDialogController.ListItem("{#exif:dd#}", "EXIF - " + ResourceUtils.getString(context,  181)));
            items.add(new AlertDialogController.ListItem("{#exif:hh#}", "EXIF - " + ResourceUtils.getString(context,  183)));
            items.add(new AlertDialogController.ListItem("{#exif:h12#}", "EXIF - " + ResourceUtils.getString(context,  183) + " (1-12)"));
            items.add(new AlertDialogController.ListItem("{#exif:mi#}", "EXIF - " + ResourceUtils.getString(context,  184)));
            items.add(new AlertDialogController.ListItem("{#exif:ss#}", "EXIF - " + ResourceUtils.getString(context,  185)));
            items.add(new AlertDialogController.ListItem("{#exif:ap#}", "EXIF - AM/PM"));
        }

        // Each number token N pads the serial number to at least N digits, as the sample sequences
        // in the labels show.
        if (options.hasNumbers()) {
            items.add(new AlertDialogController.ListItem("{#number1#}", ResourceUtils.getString(context,  313) + " - 1, 2, ..."));
            items.add(new AlertDialogController.ListItem("{#number2#}", ResourceUtils.getString(context,  313) + " - 01, 02, ..."));
            items.add(new AlertDialogController.ListItem("{#number3#}", ResourceUtils.getString(context,  313) + " - 001, 002, ..."));
            items.add(new AlertDialogController.ListItem("{#number4#}", ResourceUtils.getString(context,  313) + " - 0001, 0002, ..."));
            items.add(new AlertDialogController.ListItem("{#number5#}", ResourceUtils.getString(context,  313) + " - 00001, 00002, ..."));
        }

        // Vertical container passed to addExtraView, holding the number row and the help button
        // bar.
        final LinearLayout viewGroup = new LinearLayout(context);
        viewGroup.setOrientation(LinearLayout.VERTICAL);

        // Serial number options
        {
            final LinearLayout layout = new LinearLayout(context);
            layout.setOrientation(LinearLayout.VERTICAL);
            layout.setPaddingRelative(ResourceUtils.getDimensionPixelSize(context,  DimenIds.SECTION_INDENT), 0, 0, ResourceUtils.dpToPx(context,  4));
            // GONE rather than INVISIBLE, so the row takes no space when the caller has no
            // numbers.
            layout.setVisibility(options.hasNumbers() ? View.VISIBLE : View.GONE);
            viewGroup.addView(layout);

            final TextView textView = ViewUtils.createTextView(context);
            textView.setSingleLine(true);
            textView.setText(ResourceUtils.getString(context,  314));
            layout.addView(textView);

            final LinearLayout outbarView = new LinearLayout(context);
            outbarView.setOrientation(LinearLayout.HORIZONTAL);
            outbarView.setGravity(Gravity.BOTTOM);
            layout.addView(outbarView);

            final TextView valueView = ViewUtils.createGravityTextView(context, 16);
            // Shows the caller's current number. showNumberDialog updates this view directly when
            // a new value is confirmed, so the row stays current while the menu remains open.
            valueView.setText("" + options.getNumber());
            final PaddedDrawable valueViewBack = new PaddedDrawable(context);
            valueViewBack.setRadius(8);
            valueViewBack.setInsets(ViewUtils.getTwoDp(context));
            valueViewBack.setTintList(ResourceUtils.getColorStateList(context, ThemeColors.BUTTON_TINT));
            valueView.setBackground(valueViewBack);
            outbarView.addView(valueView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT, 1.0f));

            final AppCompatImageButton menuView = ViewUtils.createImageButton(context);
            menuView.setImageDrawable(ResourceUtils.getDrawable(context,  DrawableIds.iconEdit));
            menuView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Passes valueView along so the nested dialog can refresh this row without
                    // rebuilding the menu.
                    showNumberDialog(context, options, valueView);
                }
            });
            outbarView.addView(menuView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT));
        }

        // Filename pattern help button
        {
            final ButtonBar buttons = new ButtonBar(context);
            // Help button that opens a separate message dialog showing an example of a name token
            // written with a bracketed range.
            buttons.addTextButton(ResourceUtils.getString(context,  315),  DrawableIds.ICON_HELP, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    final AlertDialogController dialog = new AlertDialogController(context);
                    dialog.setTitle2(ResourceUtils.getString(context,  315));
                    dialog.setMessage("{#name[0,5]#} : " + ResourceUtils.getString(context,  316));
                    dialog.setButtonText(0, ResourceUtils.getString(context,  49));
                    dialog.setButtonListener(new AlertDialogController.OnButtonClickListener() {
                        @Override
                        public void onClick2(AlertDialogController dialog, int which) {
                            dialog.dismiss3();
                        }
                    });
                    dialog.show();
                }
            });
            viewGroup.addView(buttons);
        }

        // Button 1 and the button listener only dismiss. Tokens are inserted solely through the
        // item listener.
        dialog.setTitle2( ResourceUtils.getString(context,  310));
        dialog.setButtonText(1, ResourceUtils.getString(context,  52));
        dialog.setLayoutType(1);
        dialog.setSingleChoiceItems(items, -1);
        dialog.setItemListener(new AlertDialogController.OnItemClickListener() {
            @Override
            public void onItemClick(final AlertDialogController dialog, final int which) {
                // Dismisses before inserting, so the menu closes even when insertPlaceholder
                // throws.
                dialog.dismiss3();
                try {
                    // which indexes the same list built above, so it maps directly to the token
                    // shown at that position.
                    options.insertPlaceholder(items.get(which).text);
                } catch(Exception e) {
                    Logger.error(e);
                }
            }
        });
        dialog.addExtraView(viewGroup, true);
        dialog.setButtonListener(new AlertDialogController.OnButtonClickListener() {
            @Override
            public void onClick2(AlertDialogController dialog, int which) {
                dialog.dismiss3();
            }
        });
        dialog.setSize(420, 0);
        dialog.show();
    }

    /**
     * Edits the serial number in its own dialog. The previous and next buttons change only the
     * text field. Nothing reaches options or valueView until the first button is pressed.
     */
    private static void showNumberDialog(final Context context, final FilenameOptions options, final TextView valueView) {
        final AlertDialogController dialog = new AlertDialogController(context);

        final LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.HORIZONTAL);
        layout.setGravity(Gravity.BOTTOM);

        final AppCompatImageButton leftButton = ViewUtils.createImageButton(context);
        // rightButton gets the previous icon and is added before the text field, so it sits at the
        // start of the row. leftButton gets the next icon and is added after the field.
        final AppCompatImageButton rightButton = ViewUtils.createImageButton(context);
        rightButton.setImageDrawable(ResourceUtils.getDrawable(context,  DrawableIds.ICON_PREVIOUS));
        layout.addView(rightButton);

        final TextInputLayout textView = ViewUtils.createTextInputLayout(context);
        textView.setHint(ResourceUtils.getString(context,  314));
        final LinearLayout.LayoutParams layout_params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f);
        layout_params.leftMargin = layout_params.rightMargin = ResourceUtils.dpToPx(context,  4);
        layout.addView(textView, layout_params);

        // getEditText of a TextInputLayout can return null; requireNonNull makes that fail here
        // instead of at the first use.
        final EditText editView = Objects.requireNonNull(textView.getEditText());
        editView.setInputType(InputType.TYPE_CLASS_NUMBER);
        ViewUtils.setImeAction(editView, EditorInfo.IME_ACTION_DONE);
        // At most 16 digits, which always fits in a long (largest value 9999999999999999), so
        // parsing the field cannot overflow.
        editView.setFilters(new InputFilter[] { new InputFilter.LengthFilter(16) });
        editView.setText("" + options.getNumber());
        // The posted variant places the cursor after the prefilled number once the view is ready,
        // so typing continues at the end.
        ViewUtils.moveCursorToEndPosted(editView);

        leftButton.setImageDrawable(ResourceUtils.getDrawable(context,  DrawableIds.ICON_NEXT));
        layout.addView(leftButton);

        rightButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Steps from whatever is currently typed, not from the committed number, so
                // repeated presses accumulate in the field.
                final long num = AppSettings.previousSerialNumber(ViewUtils.getLongText(editView, 0));
                editView.setText("" + num);
                ViewUtils.moveCursorToEnd(editView);
            }
        });
        leftButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final long num = AppSettings.nextSerialNumber(ViewUtils.getLongText(editView, 0));
                editView.setText("" + num);
                ViewUtils.moveCursorToEnd(editView);
            }
        });

        dialog.setButtonText(1, ResourceUtils.getString(context,  52));
        dialog.setButtonText(0, ResourceUtils.getString(context,  54));
        dialog.setButtonListener(new AlertDialogController.OnButtonClickListener() {
            @Override
            public void onClick2(AlertDialogController dialog, int which) {
                dialog.dismiss3();
                // Only button 0 commits. The typed value is clamped through AppSettings first, so
                // the row and the options both receive the clamped number rather than the raw
                // text.
                if (which == 0) {
                    final long num = AppSettings.clampSerialNumber(ViewUtils.getLongText(editView, 0));
                    valueView.setText("" + num);
                    options.setNumber(num);
                }
            }
        });
        dialog.setCustomView(layout);
        dialog.show();
    }

    // ===== Public instance methods ===== //

    public FilenameTemplate(final String template) {
        // The pattern is parsed once here, and the same formatter is reused by every resolve call.
        this.template = new TemplateFormatter(template);
        // Plain substring checks, so a pattern counts as numbered as soon as any of the five
        // number tokens appears anywhere in it.
        numbered = (template.contains("{#number1#}") || template.contains("{#number2#}") || template.contains("{#number3#}") || template.contains("{#number4#}") || template.contains("{#number5#}"));
        Logger.debug(TAG, "template=" + template);
    }

    public String resolve(final String name, final long exif_time, final long taken_time, final long number, final Size size) {
        // resolve writes into the shared formatter, so concurrent calls on one instance would
        // overwrite each other's values.
        template.set("name", name);

        // keepDate starts true and no shown code changes it, so lastDate is captured on the first
        // resolve and reused afterwards. Every later call on this instance therefore gets the same
        // date and time values.
        if ((lastDate == null) || !keepDate) {
            lastDate = new Date();
        }

        // Kept in a local so the exif section can fall back to the same instant when neither
        // timestamp is usable.
        Date date = lastDate;

        // Locale.US keeps digits and the AM/PM marker the same on every device locale. For a time
        // of 14:05:09, time is "140509", hh "14", h12 "2", mi "05", ss "09" and ap "PM"; "mi" maps
        // to pattern "mm" because "MM" is the month.
        template.set("date", (new SimpleDateFormat("yyyyMMdd", Locale.US)).format(date));
        template.set("time", (new SimpleDateFormat("HHmmss", Locale.US)).format(date));
        template.set("yyyy", (new SimpleDateFormat("yyyy", Locale.US)).format(date));
        template.set("mm", (new SimpleDateFormat("MM", Locale.US)).format(date));
        template.set("dd", (new SimpleDateFormat("dd", Locale.US)).format(date));
        template.set("hh", (new SimpleDateFormat("HH", Locale.US)).format(date));
        template.set("h12", (new SimpleDateFormat("h", Locale.US)).format(date));
        template.set("mi", (new SimpleDateFormat("mm", Locale.US)).format(date));
        template.set("ss", (new SimpleDateFormat("ss", Locale.US)).format(date));
        template.set("ap", (new SimpleDateFormat("a", Locale.US)).format(date));

        // With a null size the width and height keys are simply not set on this call.
        if (size != null) {
            template.set("width", "" + size.getWidth());
            template.set("height", "" + size.getHeight());
        }

        // Exif placeholders use the exif time, else the taken time, else the current date
        long time = exif_time;

        // Zero or negative counts as missing. For example, exif_time 0 with taken_time 5000 uses
        // 5000; if both are 0 or less, the exif keys reuse the current date above.
        if (time <= 0) {
            time = taken_time;
        }

        if (time > 0) {
            date = new Date(time);
        }

        template.set("exif:date", (new SimpleDateFormat("yyyyMMdd", Locale.US)).format(date));
        template.set("exif:time", (new SimpleDateFormat("HHmmss", Locale.US)).format(date));
        template.set("exif:yyyy", (new SimpleDateFormat("yyyy", Locale.US)).format(date));
        template.set("exif:mm", (new SimpleDateFormat("MM", Locale.US)).format(date));
        template.set("exif:dd", (new SimpleDateFormat("dd", Locale.US)).format(date));
        template.set("exif:hh", (new SimpleDateFormat("HH", Locale.US)).format(date));
        template.set("exif:h12", (new SimpleDateFormat("h", Locale.US)).format(date));
        template.set("exif:mi", (new SimpleDateFormat("mm", Locale.US)).format(date));
        template.set("exif:ss", (new SimpleDateFormat("ss", Locale.US)).format(date));
        template.set("exif:ap", (new SimpleDateFormat("a", Locale.US)).format(date));

        // String.format pads but never truncates. Number 7 gives "7", "07", "007", "0007" and
        // "00007"; number 123 gives "123" for both number2 and number3.
        template.set("number1", "" + number);
        template.set("number2", "" + String.format(Locale.US, "%02d", number));
        template.set("number3", "" + String.format(Locale.US, "%03d", number));
        template.set("number4", "" + String.format(Locale.US, "%04d", number));
        template.set("number5", "" + String.format(Locale.US, "%05d", number));
        return template.format();
    }

    /**
     * Fixed at construction from the pattern text; it does not depend on any value passed to
     * resolve.
     */
    public boolean isNumbered() {
        return numbered;
    }

    // ===== Private instance variables ===== //

    private final TemplateFormatter template;
    private final boolean numbered;
    /**
     * Only read in resolve; while true, the first captured date is reused.
     */
    private boolean keepDate = true;
    /**
     * Null until the first resolve call.
     */
    private Date lastDate;

    // ===== Class constants ===== //

    private static final String TAG = "FilenameTemplate";
}
