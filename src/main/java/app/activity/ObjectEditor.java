/*
 * Stamps one overlay onto each bitmap of a batch: a styled text block, a picked image or a vector
 * shape, picked by a three-way mode. onRun builds the panel, and getTitle reads it back into
 * fields and returns an error message, or null when the input is usable. getExtraPaths decodes the
 * picked image before processing. processBitmap then copies each source into a new bitmap and
 * draws the overlay with the shared alpha, blend style, alignment and margins. The onSetting*
 * methods move the same fields, plus one serialized object state per mode, to and from a preset
 * entry; onRun reads that state once.
 */
package app.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.net.Uri;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.google.android.material.textfield.TextInputLayout;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import clipboard.ClipboardHelper;
import app.database.SettingsDatabase;
import app.storage.ImageLoader;
import app.storage.StorageUtils;
import app.shape.Alignment;
import app.shape.BlendModeSetting;
import app.shape.BaseShape;
import app.shape.GraphicShape;
import app.shape.GraphicTextObject;
import app.shape.LineShape;
import app.shape.ParamStore;
import app.shape.ShapeFactory;
import app.shape.TemplateValues;
import app.image.BitmapCodecFilter;
import app.image.BitmapSession;
import lib.exception.LException;
import lib.image.bitmap.BitmapUtils;
import lib.image.bitmap.LBitmapCodec;
import lib.widget.AlertDialogController;
import lib.widget.ErrorReports;
import lib.widget.LabeledSlider;
import lib.widget.ViewUtils;
import app.stringkeys.ResourceUtils;
import logging.Logger;
import app.core.CoreActivity;
import app.storage2.FormatUtils;
import app.storage2.TemplateFormatter;
import app.resources3.ViewIds;

/**
 * Holds one overlay configuration for the whole batch. Panel callbacks and getTitle fill the
 * fields, and processBitmap only reads them, apart from pushing alpha, blend and text onto the
 * text or shape object it draws.
 */
public class ObjectEditor extends BatchTask {
    /**
     * Serialized state from a preset: an image URI string, or a ParamStore string for the shape or
     * text. onRun turns it into a live object for the current mode and then sets it to null, so it
     * is applied once.
     */
    private String savedState;
    /**
     * One of "Text", "Image" or "Shape". processBitmap treats any value other than "Text" or
     * "Image" as shape mode, and onRun turns any value other than "Image" or "Shape" into "Text".
     */
    private String mode;
    /**
     * Font size from the numeric field. getTitle rejects values of zero or less before applying it
     * to the text object.
     */
    private int textSize = 0;
    /**
     * The text object that is drawn. It is replaced only when the text editor dialog is confirmed
     * with valid input, or when onRun restores it from savedState.
     */
    private GraphicTextObject textObject = null;
    /**
     * The text, wrap length and wrap flag below are copied from textObject in getTitle, and
     * processBitmap passes them back into setText for every bitmap together with that bitmap's
     * template values.
     */
    private String text = "";
    private int textOffset = -1;
    private boolean textFlag = false;
    /**
     * Template values rebuilt for each bitmap in processBitmap from its display name and the
     * engine's values, and handed to the text object so the text can vary per file.
     */
    private final TemplateValues textRenderer = new TemplateValues();
    private int imageWidth = 0;
    private int imageHeight = 0;
    private boolean imageKeepAspectRatio = true;
    private Uri imageUri = null;
    /**
     * Decoded overlay image. getExtraPaths fills it only in image mode, and onReset recycles it.
     */
    private Bitmap imageBitmap = null;
    private int shapeWidth = 0;
    private int shapeHeight = 0;
    private boolean shapeKeepAspectRatio = true;
    private GraphicShape shapeObject = null;
    private int marginX = 0;
    private int marginY = 0;
    private int alpha = 255;
    /**
     * Blend style and alignment are shared by all three modes. The position's horizontal and
     * vertical values are read by sign only: below zero means left or top, above zero means right
     * or bottom, and zero means centered.
     */
    private final BlendModeSetting blendStyle = new BlendModeSetting();
    private final Alignment position = new Alignment(false);
    /**
     * One Paint reused for every draw. processBitmap resets its alpha and blend mode before
     * copying the source, so a previous image-mode draw does not carry over.
     */
    private final Paint paint;

    public ObjectEditor(Context context, String str, String str2) {
        super(context, str, str2);
        // Anti-aliasing and bitmap filtering smooth the scaled image overlay, and dithering stays
        // off.
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setDither(false);
        paint.setFilterBitmap(true);
        this.paint = paint;
    }

    /**
     * Opens the shape settings dialog on the current shape, alpha and blend name, with its picker
     * disabled.
     */
    private void showShapePicker(final ToolPanel toolPanel, final Context context, final Button button) {
        ShapeSettingsDialog shapeSettingsDialog = new ShapeSettingsDialog();
        shapeSettingsDialog.setPickerEnabled(false);
        // Nothing is stored when the dialog is cancelled. Applying a change and creating a new
        // shape both store the result and sync the panel the same way.
        shapeSettingsDialog.show(context, getTaskName(), 1.0f, this.shapeObject, this.alpha, this.blendStyle.getName(), null, new ShapeSettingsDialog.ResultCallback() {
            @Override
            public void onCancel() {
            }

            @Override
            public void onApply(GraphicShape oldShape, GraphicShape newShape) {
                // The returned shape replaces the current one outright, and the button gets
                // resource string 74 instead of a shape name.
                ObjectEditor.this.shapeObject = newShape;
                Context context2 = toolPanel.getContext();
                button.setText(ResourceUtils.getString(context2, 74));
                ObjectEditor objectEditor = ObjectEditor.this;
                // The shape's own alpha and blend mode become the panel's values, so the next run
                // uses what was chosen in the dialog.
                objectEditor.updatePreview(toolPanel, context2, objectEditor.shapeObject.getAlpha(), ObjectEditor.this.shapeObject.getBlendMode());
            }

            @Override
            public void onCreate(GraphicShape shape) {
                ObjectEditor.this.shapeObject = shape;
                Context context2 = toolPanel.getContext();
                button.setText(ResourceUtils.getString(context2, 74));
                ObjectEditor objectEditor = ObjectEditor.this;
                objectEditor.updatePreview(toolPanel, context2, objectEditor.shapeObject.getAlpha(), ObjectEditor.this.shapeObject.getBlendMode());
            }
        });
    }

    /**
     * Edits a copy of the current text object, so cancelling leaves textObject unchanged. The copy
     * replaces it only when the confirm button is pressed and the dialog validates.
     */
    private void showTextEditor(final ToolPanel toolPanel, final Context context, final Button button) {
        AlertDialogController alertDialogController = new AlertDialogController(context);
        final GraphicTextObject graphicTextObjectCreateTextObj = new GraphicTextObject(context);
        GraphicTextObject graphicTextObject = this.textObject;
        if (graphicTextObject != null) {
            graphicTextObjectCreateTextObj.copyFrom(graphicTextObject);
        }
        // The copy starts from the panel's current alpha and blend style, not the values stored in
        // the old object.
        graphicTextObjectCreateTextObj.setAlpha(this.alpha);
        graphicTextObjectCreateTextObj.getBlendMode().copyFrom(this.blendStyle);
        // The host gives the dialog this task's name as its history key and turns off the advanced
        // options, the picker, the settings map and the palette.
        final TextEditorDialog textEditorDialog = new TextEditorDialog(context, graphicTextObjectCreateTextObj, true, new TextEditorDialog.EditorHost() {
            @Override
            public String getHistoryKey() {
                return ObjectEditor.this.getTaskName();
            }

            @Override
            public Map getSettings() {
                return null;
            }

            @Override
            public boolean isAdvanced() {
                return false;
            }

            @Override
            public boolean isPickerEnabled() {
                return false;
            }

            @Override
            public BitmapSession getPalette() {
                return null;
            }
        });
        // For a first text there is no object to copy from, so alpha and blend mode are passed as
        // a style map. Alpha is stored as a decimal string, for example "255".
        if (this.textObject == null) {
            HashMap map = new HashMap<>();
            map.put("Alpha", "" + this.alpha);
            map.put("BlendMode", this.blendStyle.serialize());
            textEditorDialog.applyStyle(map);
        }
        // Button index 0 is the confirm action handled below. Index 1 has no branch, so it only
        // dismisses the dialog.
        alertDialogController.setButtonText(1, getString(52));
        alertDialogController.setButtonText(0, getString(54));
        alertDialogController.setButtonListener(new AlertDialogController.OnButtonClickListener() {
            @Override
            public void onClick2(AlertDialogController alertDialogController2, int button2) {
                if (button2 == 0) {
                    // Invalid text keeps the dialog open and shows error 653. The early return
                    // skips the dismiss call further down.
                    if (!textEditorDialog.validate()) {
                        ErrorReports.showError(context, 653);
                        return;
                    }
                    // The edited copy becomes the live text object, and the button shows its text
                    // so the choice is visible in the panel.
                    ObjectEditor.this.textObject = graphicTextObjectCreateTextObj;
                    button.setText(ObjectEditor.this.textObject.getText());
                    // The confirmed text is added to the "Object.Text.Text" history list, read
                    // here first so it can be passed to addHistory together with the new entry.
                    List<String> history = SettingsDatabase.getInstance().getHistory("Object.Text.Text");
                    SettingsDatabase.getInstance().addHistory("Object.Text.Text", history, graphicTextObjectCreateTextObj.getText(), 50);
                    ObjectEditor objectEditor = ObjectEditor.this;
                    objectEditor.updatePreview(toolPanel, context, objectEditor.textObject.getAlpha(), ObjectEditor.this.textObject.getBlendMode());
                }
                // Reached for every button except a confirm that fails validation, so both buttons
                // close the dialog.
                alertDialogController2.dismiss();
            }
        });
        alertDialogController.setCloseListener(new AlertDialogController.OnCloseListener() {
            @Override
            public void onClose(AlertDialogController alertDialogController2) {
                // Runs whenever the dialog closes, whichever button was used, so the dialog's own
                // history is saved on cancel as well.
                textEditorDialog.saveToHistory();
            }
        });
        alertDialogController.setCancelListener(textEditorDialog);
        alertDialogController.setCustomView(textEditorDialog.getRootView());
        alertDialogController.setCustomViewMode(0);
        alertDialogController.setPercents(100, 0);
        alertDialogController.show();
    }

    /**
     * Pushes an alpha and blend mode chosen in a dialog back into the panel. It moves the alpha
     * slider in panel view 4, copies the blend mode into blendStyle, and relabels the blend button
     * in panel view 5.
     */
    private void updatePreview(ToolPanel toolPanel, Context context, int alpha, BlendModeSetting blendMode) {
        ((LabeledSlider) toolPanel.createView(4).findViewById(ViewIds.alpha)).setProgress(alpha);
        // The slider is moved before this copy. The field itself is set through the slider's
        // change listener, which writes alpha.
        this.blendStyle.copyFrom(blendMode);
        this.blendStyle.refreshText((TextView) toolPanel.createView(5).findViewById(ViewIds.blend_mode_button));
    }

    /**
     * Remembers a picked image URI and shows its display name on the image button in panel view 1.
     * The image is only decoded later, in getExtraPaths, so nothing is read from the URI here.
     */
    final void loadImage(final ToolPanel toolPanel, final Uri uri, boolean showErrorToast) {
        // A null URI, such as a picker result that carries no image, leaves the current image
        // unchanged.
        if (uri == null) {
            return;
        }
        final Context context = toolPanel.getContext();
        // If FileUriGuard rejects the URI, the method returns without loading or storing anything.
        if (FileUriGuard.rejectFileUri(context, uri)) {
            return;
        }
        ImageLoader.load(context, 0, uri, false, showErrorToast, new ImageLoader.ImageLoadCallback() {
            @Override
            public void onLoaded(boolean z) {
                // The URI is stored only when the loader calls back, so a URI that fails to load
                // does not replace the previous one.
                ObjectEditor.this.imageUri = uri;
                ((Button) toolPanel.createView(1).findViewById(ViewIds.image_uri)).setText(ObjectEditor.this.imageUri == null ? ResourceUtils.getString(context, 654) : StorageUtils.getDisplayName(context, ObjectEditor.this.imageUri));
            }
        });
    }

    /**
     * Request code 3000 is the same code passed to showImageSourceMenu in onRun, so getPickedUri
     * matches this result to that picker. It passes true for the error flag, where the direct pick
     * path passes false.
     */
    @Override
    public void onActivityResult(final ToolPanel toolPanel, int i, int i2, Intent intent) {
        loadImage(toolPanel, ImagePicker.getPickedUri(3000, i, i2, intent), true);
    }

    /**
     * Frees the decoded overlay image after the base reset. recycleBitmap's return value is stored
     * back into imageBitmap.
     */
    @Override
    protected void onReset() {
        super.onReset();
        Bitmap bitmap = this.imageBitmap;
        if (bitmap != null) {
            this.imageBitmap = BitmapUtils.recycleBitmap(bitmap);
        }
    }

    /**
     * Returns a new bitmap the size of the source, with the source copied in and the current
     * mode's overlay drawn on top. Returns null, after setError, if that bitmap cannot be created.
     */
    @Override
    protected Bitmap processBitmap(Context context, EffectResult info, Bitmap bitmap) {
        info.width = bitmap.getWidth();
        info.height = bitmap.getHeight();
        Bitmap bitmapCreateBitmap;
        try {
            bitmapCreateBitmap = BitmapUtils.createBitmap(info.width, info.height, bitmap.getConfig());
        } catch (LException e) {
            setError(e, null);
            return null;
        }
        Canvas canvas = new Canvas(bitmapCreateBitmap);
        // Full opacity and no blend mode, so the source is copied unchanged before any overlay is
        // drawn.
        this.paint.setAlpha(255);
        BlendModeSetting.applyBlend(null, this.paint);
        BitmapUtils.drawBitmapAntiAlias(canvas, bitmap, 0.0f, 0.0f, this.paint, false);
        // In each mode a missing overlay object or image skips drawing, and the result is a plain
        // copy of the source.
        if ("Text".equals(this.mode)) {
            if (this.textObject != null) {
                // Template values are rebuilt from scratch for each bitmap, so one file's name
                // does not leak into the next.
                this.textRenderer.clear();
                this.textRenderer.setName(info.displayName);
                this.textRenderer.merge(getEngine());
                // Alpha, blend and text are pushed into the shared text object on every call,
                // because the dialog or an earlier bitmap may have left other values in it.
                this.textObject.setAlpha(this.alpha);
                this.textObject.getBlendMode().copyFrom(this.blendStyle);
                this.textObject.setText(this.text, this.textRenderer.getValues(), this.textOffset, this.textFlag);
                // The text object is laid out against the whole bitmap. Its alignment came from
                // position in getTitle, so only the margin still has to be applied here.
                this.textObject.setOffset(info.width, info.height);
                this.textObject.onBoundsChanged(0, 0, info.width, info.height);
                int hAlign = this.position.getHorizontal();
                int vAlign = this.position.getVertical();
                // Shifts by the margin toward the inside of the aligned edge, and not at all when
                // centered. For example, right and bottom alignment with 8 by 8 margins translates
                // by (-8, -8).
                canvas.translate(hAlign < 0 ? this.marginX : hAlign > 0 ? -this.marginX : 0, vAlign < 0 ? this.marginY : vAlign > 0 ? -this.marginY : 0);
                this.textObject.draw(canvas, true, false);
            }
        } else if ("Image".equals(this.mode)) {
            // The image goes into a target box from the size fields. With aspect kept, the same
            // scale is used on both axes, so the image fits inside that box.
            Bitmap image = this.imageBitmap;
            if (image != null) {
                int bw = image.getWidth();
                int bh = this.imageBitmap.getHeight();
                int nw;
                int nh;
                // Example: a 800x400 image with a 160x120 box gives scale min(0.2, 0.3) = 0.2, so
                // 160x80. The max(…, 1) calls keep each side at least 1 pixel and guard the
                // division against a zero size.
                if (this.imageKeepAspectRatio) {
                    float rr = Math.min((float) this.imageWidth / Math.max(bw, 1), (float) this.imageHeight / Math.max(bh, 1));
                    nw = Math.max((int) (bw * rr), 1);
                    nh = Math.max((int) (bh * rr), 1);
                } else {
                    // Without aspect kept, the image is stretched to exactly the size entered.
                    nw = this.imageWidth;
                    nh = this.imageHeight;
                }
                int hAlign2 = this.position.getHorizontal();
                int vAlign2 = this.position.getVertical();
                int left;
                // Example: right alignment on a 1000-pixel-wide bitmap with marginX 8 and width
                // 160 puts left at 1000 - 8 - 160 = 832. Centering ignores the margin.
                if (hAlign2 < 0) {
                    left = this.marginX;
                } else if (hAlign2 > 0) {
                    left = info.width - this.marginX - nw;
                } else {
                    left = (info.width - nw) / 2;
                }
                int top;
                // Same rule vertically. For example, a height of 80 centered on 600 pixels gives
                // top (600 - 80) / 2 = 260.
                if (vAlign2 < 0) {
                    top = this.marginY;
                } else if (vAlign2 > 0) {
                    top = info.height - this.marginY - nh;
                } else {
                    top = (info.height - nh) / 2;
                }
                Rect srcRect = new Rect(0, 0, bw, bh);
                Rect dstRect = new Rect(left, top, nw + left, nh + top);
                // The overlay image uses the panel alpha and blend style, unlike the plain copy of
                // the source above.
                this.paint.setAlpha(this.alpha);
                BlendModeSetting.applyBlend(this.blendStyle, this.paint);
                BitmapUtils.drawBitmapRect(canvas, this.imageBitmap, srcRect, dstRect, this.paint, false);
            }
        } else {
            // Shape mode. The shape is drawn at its own origin and the canvas is then translated
            // to the aligned spot, like the text, but here the shape's size is part of the offset.
            BaseShape graphicObject = this.shapeObject;
            if (graphicObject != null) {
                graphicObject.setAlpha(this.alpha);
                this.shapeObject.getBlendMode().copyFrom(this.blendStyle);
                // A size ratio of 1 and bounds of the requested box are set first, so the width
                // and height read below come from the shape laid out at that size.
                this.shapeObject.setSizeRatio(1.0f);
                this.shapeObject.onBoundsChanged(0, 0, this.shapeWidth, this.shapeHeight);
                GraphicShape shape = this.shapeObject;
                int right;
                int bottom;
                // A line uses the full requested width with zero height. Its thickness is used as
                // the height only to place it vertically.
                if (shape instanceof LineShape) {
                    right = this.shapeWidth;
                    bottom = shape.getLineThickness();
                    this.shapeObject.setBounds(0.0f, 0.0f, right, 0.0f);
                } else {
                    if (this.shapeKeepAspectRatio) {
                        float width = shape.getWidth();
                        float height = this.shapeObject.getBoundsHeight();
                        // Example: with a 100x100 box, if the shape reports 200 by 50 the scale is
                        // min(0.5, 2) = 0.5, giving bounds of 100x25.
                        float rr2 = Math.min(this.shapeWidth / width, this.shapeHeight / height);
                        right = Math.max((int) (width * rr2), 1);
                        bottom = Math.max((int) (height * rr2), 1);
                    } else {
                        right = this.shapeWidth;
                        bottom = this.shapeHeight;
                    }
                    // For non-line shapes, right and bottom are both the bounds set here and the
                    // size used for alignment below.
                    this.shapeObject.setBounds(0.0f, 0.0f, right, bottom);
                }
                int hAlign3 = this.position.getHorizontal();
                int vAlign3 = this.position.getVertical();
                // Moves the shape's origin to the aligned spot using the same margin and centering
                // rules as image mode.
                canvas.translate(hAlign3 < 0 ? this.marginX : hAlign3 > 0 ? info.width - this.marginX - right : (info.width - right) / 2,
                        vAlign3 < 0 ? this.marginY : vAlign3 > 0 ? info.height - this.marginY - bottom : (info.height - bottom) / 2);
                this.shapeObject.draw(canvas, true, false);
            }
        }
        // The canvas is released before the finished bitmap is returned.
        BitmapUtils.releaseCanvas(canvas);
        return bitmapCreateBitmap;
    }

    /**
     * Called before the batch runs. In image mode it decodes the overlay image once for all
     * bitmaps. It returns null on success, or a pair of message and error code when decoding
     * fails.
     */
    @Override
    protected final String[] getExtraPaths(ToolPanel toolPanel) {
        if ("Image".equals(this.mode)) {
            // Any earlier decode is recycled first, so a second run does not keep two copies.
            this.imageBitmap = BitmapUtils.recycleBitmap(this.imageBitmap);
            try {
                // Decodes as ARGB_8888, and a downsampling factor from the callback keeps memory
                // use close to the target size.
                this.imageBitmap = BitmapUtils.decodeUriDefaultSample(toolPanel.getContext(), this.imageUri, Bitmap.Config.ARGB_8888, false, new BitmapUtils.DecodeCallback() {
                    @Override
                    public boolean shouldDecode(LBitmapCodec.ImageFormat format, InputStream inputStream) {
                        // Decoding goes ahead only when BitmapCodecFilter.isSupported returns true
                        // for the detected format and stream.
                        return BitmapCodecFilter.isSupported(this, format, inputStream);
                    }

                    @Override
                    public boolean shouldDecodeSize(LBitmapCodec.ImageFormat format, int i, int i2) {
                        // Every size reported by the decoder is accepted, and the sample size
                        // below handles large images.
                        return true;
                    }

                    // Power-of-two sample size so the decoded image is not much larger than the target size
                    @Override
                    public int computeSampleSize(int i, int i2) {
                        // Example with aspect kept and a 160x120 target: the limits are 320x240,
                        // and an 800x400 image doubles the factor until 800 < 320·f and 400 <
                        // 240·f, giving 4 and a 200x100 decode.
                        int i3 = 1;
                        if (ObjectEditor.this.imageKeepAspectRatio) {
                            // Doubling the target means a factor is picked only once both sides
                            // drop below twice the box, so the decoded image stays no smaller than
                            // the box needs.
                            int i4 = ObjectEditor.this.imageWidth * 2;
                            int i5 = ObjectEditor.this.imageHeight * 2;
                            while (i >= i4 * i3 || i2 >= i5 * i3) {
                                i3 *= 2;
                            }
                            return i3;
                        }
                        // Without aspect kept, pixel counts are compared in long arithmetic to
                        // avoid int overflow. For example, 800x400 = 320000 against 160·120·4 =
                        // 76800 gives factor 4, since 320000 < 76800·16.
                        long j = (long) i * i2;
                        long jIntValue = (long) ObjectEditor.this.imageWidth * ObjectEditor.this.imageHeight * 4L;
                        while (true) {
                            long j2 = i3;
                            if (j < jIntValue * j2 * j2) {
                                return i3;
                            }
                            i3 *= 2;
                        }
                    }
                });
                return null;
            } catch (LException e) {
                Logger.error(e);
                // The message joins resource string 265, the URI and the exception's user message.
                // The second element is the exception's code.
                return new String[]{this.getString(265) + " : " + this.imageUri.toString() + " : " + e.getUserMessage(toolPanel.getContext()), e.getCode()};
            }
        }
        return null;
    }

    /**
     * Reads every plain setting from the preset, falling back to defaults such as text mode, size
     * 32, a 160x120 image box, a 100x100 shape box, 8-pixel margins and alpha 255. It does not
     * touch any object state.
     */
    @Override
    public void onSettingLoaded(SettingsDatabase.PresetEntry presetEntry) {
        this.mode = presetEntry.getString("ObjectMode", "Text");
        this.textSize = presetEntry.getInt("ObjectTextSize", 32);
        this.imageWidth = presetEntry.getInt("ObjectImageWidth", 160);
        this.imageHeight = presetEntry.getInt("ObjectImageHeight", 120);
        this.imageKeepAspectRatio = presetEntry.getBoolean("ObjectImageKeepAspectRatio", true);
        this.shapeWidth = presetEntry.getInt("ObjectShapeWidth", 100);
        this.shapeHeight = presetEntry.getInt("ObjectShapeHeight", 100);
        this.shapeKeepAspectRatio = presetEntry.getBoolean("ObjectShapeKeepAspectRatio", true);
        this.marginX = presetEntry.getInt("ObjectMarginX", 8);
        this.marginY = presetEntry.getInt("ObjectMarginY", 8);
        this.alpha = presetEntry.getInt("ObjectAlpha", 255);
        // An empty stored string is what reaches blendStyle.parseVersioned and position.parse when
        // the preset has no value.
        this.blendStyle.parseVersioned(presetEntry.getString("ObjectBlendMode", ""));
        this.position.parse(presetEntry.getString("ObjectPosition", ""));
    }

    /**
     * Loads the plain settings and then keeps the object state stored for the loaded mode in
     * savedState. onRun turns that state into an image URI, shape or text object.
     */
    @Override
    public void onSettingRemoved(SettingsDatabase.PresetEntry presetEntry) {
        onSettingLoaded(presetEntry);
        // Only the key for the current mode is read. For example, a preset in "Shape" mode ignores
        // any stored text state.
        if ("Image".equals(this.mode)) {
            this.savedState = presetEntry.getString("ObjectImageUri", null);
        } else if ("Shape".equals(this.mode)) {
            this.savedState = presetEntry.getString("ObjectShapeState", null);
        } else {
            this.savedState = presetEntry.getString("ObjectTextState", null);
        }
    }

    /**
     * Writes every plain setting back under the same keys that onSettingLoaded reads, with blend
     * style and position serialized to strings.
     */
    @Override
    public void onSettingReset(SettingsDatabase.PresetEntry presetEntry) {
        presetEntry.putString("ObjectMode", this.mode);
        presetEntry.putInt("ObjectTextSize", this.textSize);
        presetEntry.putInt("ObjectImageWidth", this.imageWidth);
        presetEntry.putInt("ObjectImageHeight", this.imageHeight);
        presetEntry.putBoolean("ObjectImageKeepAspectRatio", this.imageKeepAspectRatio);
        presetEntry.putInt("ObjectShapeWidth", this.shapeWidth);
        presetEntry.putInt("ObjectShapeHeight", this.shapeHeight);
        presetEntry.putBoolean("ObjectShapeKeepAspectRatio", this.shapeKeepAspectRatio);
        presetEntry.putInt("ObjectMarginX", this.marginX);
        presetEntry.putInt("ObjectMarginY", this.marginY);
        presetEntry.putInt("ObjectAlpha", this.alpha);
        presetEntry.putString("ObjectBlendMode", this.blendStyle.serialize());
        presetEntry.putString("ObjectPosition", this.position.serialize());
    }

    /**
     * Stores the plain settings and then the current mode's object. The image mode always writes a
     * URI key, as an empty string when none is picked. Shape and text modes write their state only
     * when the object exists.
     */
    @Override
    public void onSettingApplied(SettingsDatabase.PresetEntry presetEntry) {
        onSettingReset(presetEntry);
        if ("Image".equals(this.mode)) {
            Uri uri = this.imageUri;
            presetEntry.putString("ObjectImageUri", uri != null ? uri.toString() : "");
        } else if ("Shape".equals(this.mode)) {
            BaseShape graphicShape = this.shapeObject;
            if (graphicShape != null) {
                presetEntry.putString("ObjectShapeState", graphicShape.createState().serialize());
            }
        } else {
            BaseShape graphicTextObject = this.textObject;
            if (graphicTextObject != null) {
                presetEntry.putString("ObjectTextState", graphicTextObject.createState().serialize());
            }
        }
    }

    /**
     * Reads the panel into the fields and checks them. It returns a message to show when something
     * is missing or out of range, and null when the batch can run.
     */
    @Override
    public String getTitle(ToolPanel toolPanel) {
        // Margins are read first and apply in every mode. Panel view 3 is the margin row, and an
        // entry that does not parse falls back to 0.
        View viewCreateView = toolPanel.createView(3);
        this.marginX = ViewUtils.getIntText((EditText) viewCreateView.findViewById(ViewIds.margin_x), 0);
        this.marginY = ViewUtils.getIntText((EditText) viewCreateView.findViewById(ViewIds.margin_y), 0);
        // Panel view 0 is the mode radio group. If neither text nor image is checked, shape mode
        // is used.
        View viewCreateView2 = toolPanel.createView(0);
        RadioButton radioButton = (RadioButton) viewCreateView2.findViewById(ViewIds.object_mode_text);
        RadioButton radioButton2 = (RadioButton) viewCreateView2.findViewById(ViewIds.object_mode_image);
        if (radioButton.isChecked()) {
            this.mode = "Text";
            View viewCreateView3 = toolPanel.createView(2);
            // The size is stored even when it fails the check below, so the panel shows it again
            // on the next run.
            int intText = ViewUtils.getIntText((EditText) viewCreateView3.findViewById(ViewIds.object_value), 0);
            this.textSize = intText;
            GraphicTextObject graphicTextObject = this.textObject;
            // Without a text object there is nothing to draw, so resource string 653 is returned
            // as the error.
            if (graphicTextObject == null) {
                return ResourceUtils.getString(toolPanel.getContext(), 653);
            }
            // Zero or negative sizes are rejected with template 261, filled with the size field's
            // label.
            if (intText <= 0) {
                TemplateFormatter templateFormatter = new TemplateFormatter(getString(261));
                templateFormatter.set("name", getString(652));
                return templateFormatter.format();
            }
            // Font size, lock ratio and alignment are applied here, once per run. The text and
            // wrap settings are snapshotted for processBitmap.
            graphicTextObject.setFontSize(intText);
            this.textObject.resetLockRatio(true);
            this.textObject.getInitialPosition().copyFrom(this.position);
            this.text = this.textObject.getText();
            this.textOffset = this.textObject.getWrapLength();
            this.textFlag = this.textObject.isWrapBreakWord();
        } else if (radioButton2.isChecked()) {
            this.mode = "Image";
            View viewCreateView4 = toolPanel.createView(2);
            this.imageWidth = ViewUtils.getIntText((EditText) viewCreateView4.findViewById(ViewIds.image_width), 0);
            this.imageHeight = ViewUtils.getIntText((EditText) viewCreateView4.findViewById(ViewIds.image_height), 0);
            this.imageKeepAspectRatio = ((CheckBox) viewCreateView4.findViewById(ViewIds.image_keep_aspect_ratio)).isChecked();
            if (this.imageUri == null) {
                return ResourceUtils.getString(toolPanel.getContext(), 654);
            }
            int i = this.imageWidth;
            // Each side must be between 1 and 4096. For example, 5000x100 is rejected with
            // template 202, filled with the 4096x4096 limit.
            if (i <= 0 || this.imageHeight <= 0 || i > 4096 || this.imageHeight > 4096) {
                TemplateFormatter templateFormatter2 = new TemplateFormatter(getString(202));
                templateFormatter2.set("maxSize", FormatUtils.formatSizeInt(4096, 4096));
                return templateFormatter2.format();
            }
        } else {
            // Shape mode needs a shape object and a positive width and height. Unlike the image
            // size, there is no upper limit.
            this.mode = "Shape";
            View viewCreateView5 = toolPanel.createView(2);
            this.shapeWidth = ViewUtils.getIntText((EditText) viewCreateView5.findViewById(ViewIds.shape_width), 0);
            this.shapeHeight = ViewUtils.getIntText((EditText) viewCreateView5.findViewById(ViewIds.shape_height), 0);
            this.shapeKeepAspectRatio = ((CheckBox) viewCreateView5.findViewById(ViewIds.shape_keep_aspect_ratio)).isChecked();
            if (this.shapeObject == null) {
                return ResourceUtils.getString(toolPanel.getContext(), 662);
            }
            if (this.shapeWidth <= 0 || this.shapeHeight <= 0) {
                TemplateFormatter templateFormatter3 = new TemplateFormatter(getString(261));
                templateFormatter3.set("name", getString(152));
                return templateFormatter3.format();
            }
        }
        // Null means every check for the selected mode passed.
        return null;
    }

    /**
     * Builds the panel in six rows, each added with attachToView. The indices used with createView
     * elsewhere follow this order: 0 mode radios, 1 object buttons, 2 size fields, 3 margins, 4
     * alpha slider, 5 blend and position buttons. It then restores the mode and any saved object
     * state.
     */
    @Override
    public void onRun(final ToolPanel toolPanel, final Context context, boolean persistSettings) {
        // -1 and -2 are MATCH_PARENT and WRAP_CONTENT, and weight 1 lets the fields share a row
        // equally. Orientation 0 is horizontal and 1 is vertical.
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(-1, -2, 1.0f);
        RadioGroup radioGroup = new RadioGroup(context);
        radioGroup.setOrientation(0);
        RadioGroup.LayoutParams layoutParams2 = new RadioGroup.LayoutParams(-1, -2, 1.0f);
        final RadioButton radioButtonCreateStartCenteredSpinner = ViewUtils.createRadioButton(context);
        radioButtonCreateStartCenteredSpinner.setId(ViewIds.object_mode_text);
        radioButtonCreateStartCenteredSpinner.setText(ResourceUtils.getString(context, 616));
        radioGroup.addView(radioButtonCreateStartCenteredSpinner, layoutParams2);
        final RadioButton radioButtonCreateStartCenteredSpinner2 = ViewUtils.createRadioButton(context);
        radioButtonCreateStartCenteredSpinner2.setId(ViewIds.object_mode_image);
        radioButtonCreateStartCenteredSpinner2.setText(ResourceUtils.getString(context, 617));
        radioGroup.addView(radioButtonCreateStartCenteredSpinner2, layoutParams2);
        final RadioButton radioButtonCreateStartCenteredSpinner3 = ViewUtils.createRadioButton(context);
        radioButtonCreateStartCenteredSpinner3.setId(ViewIds.object_mode_shape);
        radioButtonCreateStartCenteredSpinner3.setText(ResourceUtils.getString(context, 618));
        radioGroup.addView(radioButtonCreateStartCenteredSpinner3, layoutParams2);
        // Row 0: the three mode radio buttons, identified by id in getTitle.
        toolPanel.attachToView(radioGroup);
        // Row 1 holds a button for each mode. Only the one for the checked mode stays visible,
        // through the click listener further down.
        LinearLayout linearLayout = new LinearLayout(context);
        linearLayout.setOrientation(1);
        final Button buttonCreateStyledEditText = ViewUtils.createPlainButton(context);
        buttonCreateStyledEditText.setId(ViewIds.text_text);
        buttonCreateStyledEditText.setSingleLine(true);
        buttonCreateStyledEditText.setEllipsize(TextUtils.TruncateAt.MIDDLE);
        buttonCreateStyledEditText.setText(ResourceUtils.getString(context, 653));
        buttonCreateStyledEditText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ObjectEditor.this.showTextEditor(toolPanel, context, buttonCreateStyledEditText);
            }
        });
        linearLayout.addView(buttonCreateStyledEditText, layoutParams);
        final Button buttonCreateStyledEditText2 = ViewUtils.createPlainButton(context);
        buttonCreateStyledEditText2.setId(ViewIds.image_uri);
        buttonCreateStyledEditText2.setSingleLine(true);
        buttonCreateStyledEditText2.setEllipsize(TextUtils.TruncateAt.MIDDLE);
        buttonCreateStyledEditText2.setText(ResourceUtils.getString(context, 654));
        // The image button opens the source menu with request code 3000. A direct pick calls
        // loadImage at once, while an activity result comes back through onActivityResult.
        buttonCreateStyledEditText2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ImagePicker.showImageSourceMenu(CoreActivity.requireCoreActivity(context), 3000, new ClipboardHelper.PickResultListener() {
                    @Override
                    public void onPicked(ArrayList arrayList) {
                        // Only the first picked URI is used.
                        ObjectEditor.this.loadImage(toolPanel, (Uri) arrayList.get(0), false);
                    }
                }, buttonCreateStyledEditText2, false, true);
            }
        });
        linearLayout.addView(buttonCreateStyledEditText2, layoutParams);
        final Button buttonCreateStyledEditText3 = ViewUtils.createPlainButton(context);
        buttonCreateStyledEditText3.setId(ViewIds.shape_shape);
        buttonCreateStyledEditText3.setSingleLine(true);
        buttonCreateStyledEditText3.setEllipsize(TextUtils.TruncateAt.MIDDLE);
        buttonCreateStyledEditText3.setText(ResourceUtils.getString(context, 662));
        buttonCreateStyledEditText3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ObjectEditor.this.showShapePicker(toolPanel, context, buttonCreateStyledEditText3);
            }
        });
        linearLayout.addView(buttonCreateStyledEditText3, layoutParams);
        // Row 2 holds the text size field plus the image and shape size groups. Like row 1, the
        // click listener below shows only the group for the checked mode.
        toolPanel.attachToView(linearLayout);
        LinearLayout linearLayout2 = new LinearLayout(context);
        linearLayout2.setOrientation(1);
        final TextInputLayout textInputLayoutCreateTextInputLayout = ViewUtils.createTextInputLayout(context);
        textInputLayoutCreateTextInputLayout.setHint(ResourceUtils.getString(context, 652));
        linearLayout2.addView(textInputLayoutCreateTextInputLayout, layoutParams);
        EditText editText = textInputLayoutCreateTextInputLayout.getEditText();
        Objects.requireNonNull(editText);
        EditText editText2 = editText;
        editText2.setId(ViewIds.object_value);
        // Input type 2 is the number class, so the keyboard offers digits. getTitle parses the
        // field with a default of 0.
        editText2.setInputType(2);
        // 5 is the IME "next" action, so the keyboard moves through the fields in order.
        ViewUtils.setImeAction(editText2, 5);
        editText2.setText("" + this.textSize);
        ViewUtils.moveCursorToEnd(editText2);
        final LinearLayout linearLayout3 = new LinearLayout(context);
        linearLayout3.setOrientation(1);
        linearLayout2.addView(linearLayout3, layoutParams);
        LinearLayout linearLayout4 = new LinearLayout(context);
        linearLayout4.setOrientation(0);
        linearLayout3.addView(linearLayout4, layoutParams);
        TextInputLayout textInputLayoutCreateTextInputLayout2 = ViewUtils.createTextInputLayout(context);
        textInputLayoutCreateTextInputLayout2.setHint(ResourceUtils.getString(context, 104));
        linearLayout4.addView(textInputLayoutCreateTextInputLayout2, layoutParams);
        EditText editText3 = textInputLayoutCreateTextInputLayout2.getEditText();
        Objects.requireNonNull(editText3);
        EditText editText4 = editText3;
        editText4.setId(ViewIds.image_width);
        editText4.setInputType(2);
        ViewUtils.setImeAction(editText4, 5);
        // Fields are filled from the current fields, so values loaded from a preset show up in the
        // panel.
        editText4.setText("" + this.imageWidth);
        ViewUtils.moveCursorToEnd(editText4);
        TextView imageTimesText = ViewUtils.createTextView(context);
        imageTimesText.setText(" × ");
        linearLayout4.addView(imageTimesText);
        TextInputLayout textInputLayoutCreateTextInputLayout3 = ViewUtils.createTextInputLayout(context);
        textInputLayoutCreateTextInputLayout3.setHint(ResourceUtils.getString(context, 105));
        linearLayout4.addView(textInputLayoutCreateTextInputLayout3, layoutParams);
        EditText editText5 = textInputLayoutCreateTextInputLayout3.getEditText();
        Objects.requireNonNull(editText5);
        EditText editText6 = editText5;
        editText6.setId(ViewIds.image_height);
        editText6.setInputType(2);
        ViewUtils.setImeAction(editText6, 5);
        editText6.setText("" + this.imageHeight);
        ViewUtils.moveCursorToEnd(editText6);
        // The checkbox is read only in getTitle, so toggling it changes nothing until the next
        // run.
        final CheckBox checkBoxCreateCheckBox = ViewUtils.createCheckBox(context);
        checkBoxCreateCheckBox.setId(ViewIds.image_keep_aspect_ratio);
        checkBoxCreateCheckBox.setText(ResourceUtils.getString(context, 170));
        checkBoxCreateCheckBox.setChecked(this.imageKeepAspectRatio);
        linearLayout3.addView(checkBoxCreateCheckBox);
        final LinearLayout linearLayout5 = new LinearLayout(context);
        linearLayout5.setOrientation(1);
        linearLayout2.addView(linearLayout5, layoutParams);
        LinearLayout linearLayout6 = new LinearLayout(context);
        linearLayout6.setOrientation(0);
        linearLayout5.addView(linearLayout6, layoutParams);
        TextInputLayout textInputLayoutCreateTextInputLayout4 = ViewUtils.createTextInputLayout(context);
        textInputLayoutCreateTextInputLayout4.setHint(ResourceUtils.getString(context, 104));
        linearLayout6.addView(textInputLayoutCreateTextInputLayout4, layoutParams);
        EditText editText7 = textInputLayoutCreateTextInputLayout4.getEditText();
        Objects.requireNonNull(editText7);
        EditText editText8 = editText7;
        editText8.setId(ViewIds.shape_width);
        editText8.setInputType(2);
        ViewUtils.setImeAction(editText8, 5);
        editText8.setText("" + this.shapeWidth);
        ViewUtils.moveCursorToEnd(editText8);
        TextView shapeTimesText = ViewUtils.createTextView(context);
        shapeTimesText.setText(" × ");
        linearLayout6.addView(shapeTimesText);
        TextInputLayout textInputLayoutCreateTextInputLayout5 = ViewUtils.createTextInputLayout(context);
        textInputLayoutCreateTextInputLayout5.setHint(ResourceUtils.getString(context, 105));
        linearLayout6.addView(textInputLayoutCreateTextInputLayout5, layoutParams);
        EditText editText9 = textInputLayoutCreateTextInputLayout5.getEditText();
        Objects.requireNonNull(editText9);
        EditText editText10 = editText9;
        editText10.setId(ViewIds.shape_height);
        editText10.setInputType(2);
        ViewUtils.setImeAction(editText10, 5);
        editText10.setText("" + this.shapeHeight);
        ViewUtils.moveCursorToEnd(editText10);
        final CheckBox checkBoxCreateCheckBox2 = ViewUtils.createCheckBox(context);
        checkBoxCreateCheckBox2.setId(ViewIds.shape_keep_aspect_ratio);
        checkBoxCreateCheckBox2.setText(ResourceUtils.getString(context, 170));
        checkBoxCreateCheckBox2.setChecked(this.shapeKeepAspectRatio);
        linearLayout5.addView(checkBoxCreateCheckBox2);
        // Row 3: horizontal and vertical margins, read by getTitle through createView(3).
        toolPanel.attachToView(linearLayout2);
        LinearLayout linearLayout7 = new LinearLayout(context);
        linearLayout7.setOrientation(0);
        TextInputLayout textInputLayoutCreateTextInputLayout6 = ViewUtils.createTextInputLayout(context);
        textInputLayoutCreateTextInputLayout6.setHint(ResourceUtils.getString(context, 118) + "(X)");
        linearLayout7.addView(textInputLayoutCreateTextInputLayout6, layoutParams);
        EditText editText11 = textInputLayoutCreateTextInputLayout6.getEditText();
        Objects.requireNonNull(editText11);
        EditText editText12 = editText11;
        editText12.setId(ViewIds.margin_x);
        editText12.setInputType(2);
        ViewUtils.setImeAction(editText12, 5);
        editText12.setText("" + this.marginX);
        ViewUtils.moveCursorToEnd(editText12);
        TextView marginTimesText = ViewUtils.createTextView(context);
        marginTimesText.setText(" × ");
        linearLayout7.addView(marginTimesText);
        TextInputLayout textInputLayoutCreateTextInputLayout7 = ViewUtils.createTextInputLayout(context);
        textInputLayoutCreateTextInputLayout7.setHint(ResourceUtils.getString(context, 118) + "(Y)");
        linearLayout7.addView(textInputLayoutCreateTextInputLayout7, layoutParams);
        EditText editText13 = textInputLayoutCreateTextInputLayout7.getEditText();
        Objects.requireNonNull(editText13);
        EditText editText14 = editText13;
        editText14.setId(ViewIds.margin_y);
        editText14.setInputType(2);
        // The last field gets IME action 5 (next) when persistSettings is true, and 6 (done)
        // otherwise.
        ViewUtils.setImeAction(editText14, persistSettings ? 5 : 6);
        editText14.setText("" + this.marginY);
        ViewUtils.moveCursorToEnd(editText14);
        toolPanel.attachToView(linearLayout7);
        // Row 4: alpha from 0 to 255. Its listener writes the field on every change, so getTitle
        // does not read it.
        LabeledSlider labeledSlider = new LabeledSlider(context);
        labeledSlider.setId(ViewIds.alpha);
        labeledSlider.setRange(0, 255);
        labeledSlider.setProgress(this.alpha);
        labeledSlider.setOnSliderChangeListener(new LabeledSlider.OnSliderChangeListener() {
            @Override
            public void onSliderStart(LabeledSlider slider) {
            }

            @Override
            public void onSliderStop(LabeledSlider slider) {
            }

            @Override
            public String formatLabel(int i) {
                return null;
            }

            @Override
            public void onProgressChanged3(LabeledSlider slider, int i, boolean z) {
                // Also runs when updatePreview moves the slider from code, which is how dialog
                // results reach the alpha field.
                ObjectEditor.this.alpha = i;
            }
        });
        // The step button is added with resource string 103 as its label.
        labeledSlider.addStepButton(ResourceUtils.getString(context, 103));
        LinearLayout linearLayout8 = new LinearLayout(context);
        linearLayout8.setOrientation(0);
        linearLayout8.addView(labeledSlider, new LinearLayout.LayoutParams(-1, -1, 1.0f));
        toolPanel.attachToView(linearLayout8);
        // Row 5: the blend mode and position buttons. Gravity 16 centers them vertically.
        LinearLayout linearLayout9 = new LinearLayout(context);
        linearLayout9.setOrientation(0);
        linearLayout9.setGravity(16);
        final Button buttonCreateStyledEditText4 = ViewUtils.createPlainButton(context);
        buttonCreateStyledEditText4.setId(ViewIds.blend_mode_button);
        buttonCreateStyledEditText4.setSingleLine(true);
        buttonCreateStyledEditText4.setEllipsize(TextUtils.TruncateAt.MIDDLE);
        // Both pickers edit the shared blendStyle and position objects directly and relabel their
        // own buttons. processBitmap reads these objects when it draws.
        this.blendStyle.refreshText(buttonCreateStyledEditText4);
        buttonCreateStyledEditText4.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ObjectEditor.this.blendStyle.showPicker(context, buttonCreateStyledEditText4, null, null);
            }
        });
        linearLayout9.addView(buttonCreateStyledEditText4, new LinearLayout.LayoutParams(-1, -2, 1.0f));
        final Button buttonCreateStyledEditText5 = ViewUtils.createPlainButton(context);
        buttonCreateStyledEditText5.setSingleLine(true);
        buttonCreateStyledEditText5.setEllipsize(TextUtils.TruncateAt.MIDDLE);
        buttonCreateStyledEditText5.setText(this.position.getLabel(context));
        buttonCreateStyledEditText5.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ObjectEditor.this.position.showPicker(context, ResourceUtils.getString(context, 117), buttonCreateStyledEditText5);
            }
        });
        linearLayout9.addView(buttonCreateStyledEditText5, new LinearLayout.LayoutParams(-1, -2, 1.0f));
        toolPanel.attachToView(linearLayout9);
        // One listener for all three radios sets visibility (0 visible, 8 gone) so only the
        // current mode's button and size controls show. It is also called by hand below, because
        // setChecked alone does not run it.
        View.OnClickListener onClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (radioButtonCreateStartCenteredSpinner.isChecked()) {
                    buttonCreateStyledEditText.setVisibility(0);
                    buttonCreateStyledEditText2.setVisibility(8);
                    buttonCreateStyledEditText3.setVisibility(8);
                    textInputLayoutCreateTextInputLayout.setVisibility(0);
                    linearLayout3.setVisibility(8);
                    linearLayout5.setVisibility(8);
                    return;
                }
                if (radioButtonCreateStartCenteredSpinner2.isChecked()) {
                    buttonCreateStyledEditText.setVisibility(8);
                    buttonCreateStyledEditText2.setVisibility(0);
                    buttonCreateStyledEditText3.setVisibility(8);
                    textInputLayoutCreateTextInputLayout.setVisibility(8);
                    linearLayout3.setVisibility(0);
                    linearLayout5.setVisibility(8);
                    return;
                }
                buttonCreateStyledEditText.setVisibility(8);
                buttonCreateStyledEditText2.setVisibility(8);
                buttonCreateStyledEditText3.setVisibility(0);
                textInputLayoutCreateTextInputLayout.setVisibility(8);
                linearLayout3.setVisibility(8);
                linearLayout5.setVisibility(0);
            }
        };
        radioButtonCreateStartCenteredSpinner.setOnClickListener(onClickListener);
        radioButtonCreateStartCenteredSpinner2.setOnClickListener(onClickListener);
        radioButtonCreateStartCenteredSpinner3.setOnClickListener(onClickListener);
        // Restores the mode and, once, the saved state. In image mode a saved URI string is parsed
        // and its display name shown, without loading or checking the image.
        if ("Image".equals(this.mode)) {
            radioButtonCreateStartCenteredSpinner2.setChecked(true);
            onClickListener.onClick(radioButtonCreateStartCenteredSpinner2);
            String str = this.savedState;
            if (str != null && str.length() > 0) {
                try {
                    // A parse failure is logged and leaves no image selected, instead of stopping
                    // the panel from being built.
                    this.imageUri = Uri.parse(this.savedState);
                } catch (Exception e) {
                    this.imageUri = null;
                    Logger.error(e);
                }
                // savedState is cleared after one use, so reopening the panel does not overwrite a
                // newer choice.
                this.savedState = null;
                Uri uri = this.imageUri;
                if (uri != null) {
                    buttonCreateStyledEditText2.setText(StorageUtils.getDisplayName(context, uri));
                    return;
                }
                return;
            }
            return;
        }
        // Shape mode rebuilds the shape from a ParamStore. The stored "shapeType" must match one
        // of the factory's extra shapes.
        if ("Shape".equals(this.mode)) {
            radioButtonCreateStartCenteredSpinner3.setChecked(true);
            onClickListener.onClick(radioButtonCreateStartCenteredSpinner3);
            String str2 = this.savedState;
            if (str2 == null || str2.length() <= 0) {
                return;
            }
            ParamStore paramStore = new ParamStore();
            paramStore.parse(this.savedState);
            this.savedState = null;
            ArrayList<ShapeFactory.ShapeEntry> extraShapes = ShapeFactory.getInstance(context).getExtraShapes(context);
            int size = extraShapes.size();
            for (int i = 0; i < size; i++) {
                ShapeFactory.ShapeEntry shapeEntry = extraShapes.get(i);
                // The first entry whose name matches is created, gets the saved state, and labels
                // the button. If none matches, the state is dropped and shapeObject keeps its
                // current value.
                if (shapeEntry.getName().equals(paramStore.getString("shapeType", ""))) {
                    GraphicShape graphicShape = shapeEntry.create(context, null, false);
                    this.shapeObject = graphicShape;
                    graphicShape.loadState(paramStore);
                    buttonCreateStyledEditText3.setText(ResourceUtils.getString(context, 74));
                    return;
                }
            }
            return;
        }
        // Every other mode value, including null before any preset loads, falls back to text mode,
        // and the field is normalized to "Text".
        this.mode = "Text";
        radioButtonCreateStartCenteredSpinner.setChecked(true);
        onClickListener.onClick(radioButtonCreateStartCenteredSpinner);
        String str3 = this.savedState;
        if (str3 == null || str3.length() <= 0) {
            return;
        }
        // Any saved text state replaces the current text object with a new one built from the
        // ParamStore, and the button shows its text.
        ParamStore paramStore2 = new ParamStore();
        paramStore2.parse(this.savedState);
        this.savedState = null;
        GraphicTextObject graphicTextObject = new GraphicTextObject(context);
        this.textObject = graphicTextObject;
        graphicTextObject.loadState(paramStore2);
        buttonCreateStyledEditText.setText(this.textObject.getText());
    }
}
