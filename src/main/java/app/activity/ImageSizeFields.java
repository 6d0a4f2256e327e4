/*
 * Keeps a width field and a height field in the aspect ratio of an original image while a link
 * checkbox is on, and reports when the entered size exceeds a pixel budget. bindFields seeds
 * shared state from the widgets. It then installs two text watchers and a click listener that all
 * read and write the same three-slot array. showPixelSize and showPhysicalSize compute the largest
 * size the budget allows and show it in a label, in pixels or in the unit of a size input view.
 */
package app.activity;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import app.filename.SizeInputView;
import lib.widget.ViewUtils;
import numbers.FloatFormat;

public class ImageSizeFields {
    private final int originalHeight;
    private final int originalWidth;
    private final long maxPixels;
    /**
     * Slot 0 is the last seen width and slot 1 the last seen height; slot 2 is 1 while the fields
     * are linked and 0 otherwise.
     */
    private final int[] linkedValues = new int[3];

    public ImageSizeFields(int width, int height, long maxPixels) {
        this.originalWidth = width;
        this.originalHeight = height;
        this.maxPixels = maxPixels;
    }

    public void bindFields(final EditText widthInput, final EditText heightInput, final CheckBox linkCheckBox, final TextView sizeLabel) {
        // Seeded from the current text so the watchers can tell real edits from unchanged values;
        // unparsable text counts as 0.
        this.linkedValues[0] = ViewUtils.getIntText(widthInput, 0);
        this.linkedValues[1] = ViewUtils.getIntText(heightInput, 0);
        this.linkedValues[2] = linkCheckBox.isChecked() ? 1 : 0;
        widthInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                int width = ViewUtils.getIntText(widthInput, 0);
                // This equality check ends the echo. Setting the height text below fires the
                // height watcher, which parses the value just stored, finds it equal and returns
                // at once.
                if (width == ImageSizeFields.this.linkedValues[0]) {
                    return;
                }
                ImageSizeFields.this.linkedValues[0] = width;
                if (ImageSizeFields.this.linkedValues[2] != 0) {
                    // Height follows width by the original ratio. For example, a 4000x3000
                    // original with width 2000 gives round(3000*2000/4000) = 1500; a zero original
                    // width yields 0.
                    ImageSizeFields.this.linkedValues[1] = ImageSizeFields.this.originalWidth != 0 ? Math.max(Math.round((float) ImageSizeFields.this.originalHeight * width / ImageSizeFields.this.originalWidth), 0) : 0;
                    heightInput.setText("" + ImageSizeFields.this.linkedValues[1]);
                }
                ImageSizeFields.showPixelSize(sizeLabel, ImageSizeFields.this.linkedValues[0], ImageSizeFields.this.linkedValues[1], ImageSizeFields.this.maxPixels);
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        heightInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                int height = ViewUtils.getIntText(heightInput, 0);
                if (height == ImageSizeFields.this.linkedValues[1]) {
                    return;
                }
                ImageSizeFields.this.linkedValues[1] = height;
                if (ImageSizeFields.this.linkedValues[2] != 0) {
                    // Mirror of the width case: with a 4000x3000 original, height 600 gives width
                    // round(4000*600/3000) = 800.
                    ImageSizeFields.this.linkedValues[0] = ImageSizeFields.this.originalHeight != 0 ? Math.max(Math.round((float) ImageSizeFields.this.originalWidth * height / ImageSizeFields.this.originalHeight), 0) : 0;
                    widthInput.setText("" + ImageSizeFields.this.linkedValues[0]);
                }
                ImageSizeFields.showPixelSize(sizeLabel, ImageSizeFields.this.linkedValues[0], ImageSizeFields.this.linkedValues[1], ImageSizeFields.this.maxPixels);
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        linkCheckBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Linking recalculates height from the current width and moves the cursor to the
                // end of the height field; unlinking leaves both fields unchanged.
                ImageSizeFields.this.linkedValues[2] = linkCheckBox.isChecked() ? 1 : 0;
                if (ImageSizeFields.this.linkedValues[2] != 0) {
                    int width = ImageSizeFields.this.linkedValues[0];
                    int i = 0;
                    ImageSizeFields.this.linkedValues[1] = ImageSizeFields.this.originalWidth != 0 ? Math.max(Math.round((float) ImageSizeFields.this.originalHeight * width / ImageSizeFields.this.originalWidth), 0) : 0;
                    EditText editText = heightInput;
                    StringBuilder sb = new StringBuilder();
                    sb.append("");
                    if (ImageSizeFields.this.linkedValues[1] != 0) {
                        i = ImageSizeFields.this.linkedValues[1];
                    }
                    sb.append(i);
                    editText.setText(sb.toString());
                    ViewUtils.moveCursorToEnd(heightInput);
                }
            }
        });
    }

    /**
     * Changes only the link flag; the checkbox and field values are left as they are.
     */
    public void setLinked(boolean checked) {
        this.linkedValues[2] = checked ? 1 : 0;
    }

    /**
     * Returns true and hides the label when width times height fits maxPixels, using INVISIBLE so
     * the label keeps its space. Otherwise it shows a substitute size and returns false. That size
     * is a square of side sqrt(maxPixels) for a non-positive side, or 30000 by maxPixels/30000
     * when a side exceeds 30000. In the remaining case both sides are scaled by
     * sqrt(maxPixels/(width*height)); 8000x6000 with a budget of 12,000,000 gives ratio 0.5, so
     * 4000x3000.
     */
    public static boolean showPixelSize(TextView label, int width, int height, long maxPixels) {
        int h;
        int w;
        if (width < 1 || height < 1) {
            w = (int) Math.sqrt(maxPixels);
            h = w;
        } else if (width > 30000) {
            w = 30000;
            h = (int) (maxPixels / 30000);
        } else if (height > 30000) {
            h = 30000;
            w = (int) (maxPixels / 30000);
        } else if ((long) width * height > maxPixels) {
            float ratio = (float) Math.sqrt(maxPixels / ((float) width * height));
            w = (int) Math.max(width * ratio, 1.0f);
            h = (int) Math.max(height * ratio, 1.0f);
        } else {
            if (label.getVisibility() == 0) {
                label.setVisibility(4);
            }
            return true;
        }
        // Each side is capped at 30000 before formatting, which also bounds the square case when
        // the budget is above 900,000,000.
        int w2 = Math.min(w, 30000);
        int h2 = Math.min(h, 30000);
        String text = FloatFormat.formatSize(label.getContext(), 1.0f, 1.0f, w2, h2, 0);
        label.setText(text);
        label.setVisibility(0);
        return false;
    }

    /**
     * Follows the same cases and return values as showPixelSize. Each side, and a unit value of 1
     * used as the base, go through sv.convertValue and are formatted in the view's size unit.
     */
    public static boolean showPhysicalSize(TextView label, SizeInputView sv, int width, int height, long maxPixels) {
        int h;
        int w;
        int h2;
        int w2;
        if (width < 1 || height < 1) {
            w = (int) Math.sqrt(maxPixels);
            h = w;
        } else if (width > 30000) {
            w = 30000;
            h = (int) (maxPixels / 30000);
        } else if (height > 30000) {
            // Height over 30000 formats its result right here; the other over-budget cases share
            // the formatting after the branches.
            h2 = 30000;
            w2 = (int) (maxPixels / 30000);
            float base = sv.convertValue(1);
            float rw = sv.convertValue(Math.min(w2, 30000));
            float rh = sv.convertValue(Math.min(h2, 30000));
            String text = FloatFormat.formatSize(label.getContext(), base, base, rw, rh, sv.getSizeUnit());
            label.setText(text);
            label.setVisibility(0);
            return false;
        } else {
            if ((long) width * height > maxPixels) {
                float ratio = (float) Math.sqrt(maxPixels / ((float) width * height));
                w = (int) Math.max(width * ratio, 1.0f);
                h = (int) Math.max(height * ratio, 1.0f);
            } else {
                if (label.getVisibility() == 0) {
                    label.setVisibility(4);
                    return true;
                }
                return true;
            }
        }
        int h3 = h;
        h2 = h3;
        int w3 = w;
        w2 = w3;
        float base2 = sv.convertValue(1);
        float rw2 = sv.convertValue(Math.min(w2, 30000));
        float rh2 = sv.convertValue(Math.min(h2, 30000));
        String text2 = FloatFormat.formatSize(label.getContext(), base2, base2, rw2, rh2, sv.getSizeUnit());
        label.setText(text2);
        label.setVisibility(0);
        return false;
    }
}
