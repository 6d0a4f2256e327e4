/*
 * Loads an image Uri into a ColorMode target and reports the outcome through a LoadCallback,
 * asking the user first when needed. load picks a route by Uri: a null Uri fails at once, the
 * create and recent schemes on a fixed authority go to createFromUri or openRecent, and anything
 * else is inspected on a background thread. Background work posts to three WeakHandlers that all
 * deliver to onMessage2. sizeHandler and bitmapHandler open dialogs for a sampling level or an SVG
 * render size, whose answers start a further background load. resultHandler carries the final code
 * (0 success, 1 failure) and the Uri to the callback.
 */
package app.activity;

import android.content.Context;
import android.net.Uri;
import android.os.Message;
import android.text.InputFilter;
import android.util.Size;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import com.google.android.material.textfield.TextInputLayout;

import java.util.Objects;

import app.curve.ColorMode;
import app.curve.LoadBitmapInfo;
import app.filename.DialogHelper;
import app.resources3.ViewIds;
import app.storage2.FormatUtils;
import app.storage2.TemplateFormatter;
import app.storage2.WeakHandler;
import app.stringkeys.ResourceUtils;
import lib.exception.LException;
import lib.exception.LFileNotFoundException;
import lib.image.bitmap.LBitmapCodec;
import lib.image.bitmap.SvgSource;
import lib.widget.AlertDialogController;
import lib.widget.BaseDialog;
import lib.widget.ErrorReports;
import lib.widget.ViewUtils;
import logging.Logger;

/**
 * Implementing the WeakHandler listener lets all three handlers below deliver to onMessage2, which
 * tells them apart by reference.
 */
public class PhotoLoader implements WeakHandler.MessageListener {
    public interface LoadCallback {
        void onLoaded(boolean success, Uri uri);
    }

    private final Context context;
    private final ColorMode photoSource;
    /**
     * Replaced on each load and read only when a result message is handled, so a result from an
     * earlier load reaches the latest callback; when null, results are dropped.
     */
    private LoadCallback callback;
    /**
     * Message formats: resultHandler uses what 0 or 1 with the Uri as obj; sizeHandler carries a
     * LoadBitmapInfo and bitmapHandler an SvgSource, each with what 1 when overrideOptions was
     * true.
     */
    private final WeakHandler resultHandler = new WeakHandler(this);
    private final WeakHandler sizeHandler = new WeakHandler(this);
    private final WeakHandler bitmapHandler = new WeakHandler(this);

    public PhotoLoader(Context context, ColorMode photoSource) {
        this.context = context;
        this.photoSource = photoSource;
    }

    private void showError(LException e, String uri) {
        Logger.error(e);
        // The shown text is string 45, then " : " and the Uri text; a null uri prints as "null".
        ErrorReports.showError(context, ResourceUtils.getString(context, 45) + " : " + uri, e, true);
    }

    /**
     * Runs on the calling thread, a background runnable at every call site here, and reports
     * through resultHandler rather than calling the callback directly.
     */
    private void loadAndNotify(final LoadBitmapInfo info, final boolean overrideOptions) {
        int resId;
        try {
            photoSource.applyLoad(info, overrideOptions);
            resId = 0; // OK
        } catch (LException e) {
            // On failure the target's pending state is cleared before code 1 is posted, the same
            // cleanup every failure path in this class performs.
            photoSource.clearPending();
            showError(e, info.getUri().toString());
            resId = 1; // ERROR
        }

        // notify activity
        Message m = resultHandler.obtainMessage(resId, info.getUri());
        resultHandler.sendMessage(m);
    }

    private void loadInBackground(final LoadBitmapInfo info, final boolean overrideOptions) {
        // A new BaseDialog is made for each call and used only to run the load off the calling
        // thread.
        final BaseDialog dialog = new BaseDialog(context);
        dialog.runInBackground(new Runnable() {
            @Override
            public void run() {
                loadAndNotify(info, overrideOptions);
            }
        });
    }

    /**
     * Same reporting as loadAndNotify, but renders the SVG at the requested size; the only caller
     * passes 0 for reqColors.
     */
    private void resizeAndNotify(final SvgSource svgSource, final int reqWidth, final int reqHeight, final int reqColors) {
        int resId;
        try {
            photoSource.applyResize(svgSource, reqWidth, reqHeight, reqColors);
            resId = 0; // OK
        } catch (LException e) {
            photoSource.clearPending();
            showError(e, svgSource.getUri().toString());
            resId = 1; // ERROR
        }

        // notify activity
        Message m = resultHandler.obtainMessage(resId, svgSource.getUri());
        resultHandler.sendMessage(m);
    }

    private void resizeInBackground(final SvgSource svgSource, final int reqWidth, final int reqHeight, final int reqColors) {
        final BaseDialog dialog = new BaseDialog(context);
        dialog.runInBackground(new Runnable() {
            @Override
            public void run() {
                resizeAndNotify(svgSource, reqWidth, reqHeight, reqColors);
            }
        });
    }

    /**
     * Stores only an explicit choice; leaving the Auto radio checked stores nothing, so a later
     * oversized image shows the dialog again.
     */
    private void saveQualityChoice(int checkedRadioId) {
        if (checkedRadioId == ViewIds.radioBestQuality) {
            AppSettings.setSamplingMode("BestQuality");
        } else if (checkedRadioId == ViewIds.radioBestResolution) {
            AppSettings.setSamplingMode("BestResolution");
        }
    }


    @Override
    public void onMessage2(WeakHandler handler, Message message) {
        // Exceptions from the callback are logged so they do not escape the handler; a success
        // event includes the loaded size, e.g. "PhotoLoader.Success.4000x3000".
        if (handler == resultHandler) {
            LoadCallback cb = callback;
            if (cb != null) {
                try {
                    if (message.what == 0) {
                        cb.onLoaded(true, (Uri) message.obj);
                        Logger.logEvent(context, "PhotoLoader.Success." + photoSource.getBitmapWidth() + "x" + photoSource.getBitmapHeight());
                    } else if (message.what == 1) {
                        cb.onLoaded(false, (Uri) message.obj);
                        Logger.logEvent(context, "PhotoLoader.Failure");
                    }
                } catch (Exception e) {
                    Logger.error(e);
                }
            }
        } else if (handler == sizeHandler) {
            final LoadBitmapInfo info = (LoadBitmapInfo) message.obj;
            // what carries overrideOptions as 1 or 0 from load, so the flag survives the trip
            // through the message.
            final boolean overrideOptions = message.what != 0;
            if (info == null) {
                return;
            }

            final int[] levels = info.getLevels();
            final String samplingMode = AppSettings.getSamplingMode();
            // When sampling levels are unsupported, level 0 is forced and a notice shows the
            // original and scaled sizes; cancel and confirm both load, so the dialog only informs.
            if (!LoadBitmapInfo.isSupported()) {
                info.selectLevel(0);

                TemplateFormatter formatter = new TemplateFormatter(ResourceUtils.getString(context, 222));
                formatter.set("size", FormatUtils.formatSizeInt(info.getWidth(), info.getHeight()));
                formatter.set("newSize", FormatUtils.formatSizeInt(info.getScaledWidth(0), info.getScaledHeight(0)));

                DialogHelper.showSimpleDialog(context, formatter.format(), new DialogHelper.Callback() {
                    @Override
                    public void onCancel() {
                        loadInBackground(info, overrideOptions);
                    }

                    @Override
                    public void onConfirm() {
                        loadInBackground(info, overrideOptions);
                    }
                }, "PhotoLoader.SamplingNotice");

            } else if (samplingMode.equals("BestQuality")) {
                // A saved BestQuality mode skips the dialog and loads at level 0.
                info.selectLevel(0);
                loadInBackground(info, overrideOptions);
            } else if (samplingMode.equals("BestResolution")) {
                // A saved BestResolution mode skips the dialog and selects the last value in
                // levels.
                info.selectLevel(levels[levels.length - 1]);
                loadInBackground(info, overrideOptions);
            } else {
                // Any other saved mode builds a chooser: a radio group that decides what gets
                // remembered, plus either one button per level or a single confirm button.
                final AlertDialogController dialog = new AlertDialogController(context);
                dialog.setTitle2(ResourceUtils.getString(context, 220));

                LinearLayout layout = new LinearLayout(context);
                layout.setOrientation(LinearLayout.VERTICAL);
                final int padding = ResourceUtils.dpToPx(context, 8);
                layout.setPadding(padding, 0, padding, padding);

                final TextView messageView = ViewUtils.createStartAlignedTextView(context);
                messageView.setPadding(0, 0, 0, padding);
                layout.addView(messageView);

                String notice = ResourceUtils.getString(context, 221);
                final RadioGroup group = new RadioGroup(context);
                group.setOrientation(RadioGroup.VERTICAL);
                group.setPadding(0, 0, 0, padding);
                layout.addView(group);

                androidx.appcompat.widget.AppCompatRadioButton radio;
                radio = ViewUtils.createRadioButton(context);
                radio.setId(ViewIds.radioAuto);
                radio.setText(ResourceUtils.getString(context, 741));
                radio.setChecked(false);
                group.addView(radio);

                radio = ViewUtils.createRadioButton(context);
                radio.setId(ViewIds.radioBestQuality);
                radio.setText(ResourceUtils.getString(context, 742));
                radio.setChecked(false);
                group.addView(radio);

                radio = ViewUtils.createRadioButton(context);
                radio.setId(ViewIds.radioBestResolution);
                radio.setText(ResourceUtils.getString(context, 743));
                radio.setChecked(false);
                group.addView(radio);

                // auto select
                group.check(ViewIds.radioAuto);

                // With several levels each gets its own button labelled from info.getMessage and
                // that level's scaled size; a tap closes the dialog, selects the level, loads,
                // then saves the radio choice.
                if (levels.length > 1) {
                    TemplateFormatter tf = new TemplateFormatter(ResourceUtils.getString(context, 223));
                    tf.set("size", FormatUtils.formatSizeInt(info.getWidth(), info.getHeight()));
                    messageView.setText(notice + "\n\n" + tf.format());

                    final int buttonPadding = ResourceUtils.dpToPx(context, 16);
                    // level is a final per-iteration variable, so each anonymous listener captures
                    // its own value.
                    for (final int level : levels) {
                        TemplateFormatter formatter = new TemplateFormatter(info.getMessage(context, level));
                        formatter.set("size", FormatUtils.formatSizeInt(info.getScaledWidth(level), info.getScaledHeight(level)));

                        final androidx.appcompat.widget.AppCompatButton button = ViewUtils.createPlainButton(context);
                        button.setText(formatter.format());
                        button.setPadding(buttonPadding, buttonPadding, buttonPadding, buttonPadding);
                        button.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                dialog.dismiss3();
                                info.selectLevel(level);
                                loadInBackground(info, overrideOptions);
                                saveQualityChoice(group.getCheckedRadioButtonId());
                            }
                        });
                        layout.addView(button);
                    }

                } else {
                    // With one level there is nothing to choose: no selectLevel call is made, so
                    // the level info already holds is loaded; the message shows the original and
                    // level-0 sizes.
                    TemplateFormatter formatter = new TemplateFormatter(ResourceUtils.getString(context, 222));
                    formatter.set("size", FormatUtils.formatSizeInt(info.getWidth(), info.getHeight()));
                    formatter.set("newSize", FormatUtils.formatSizeInt(info.getScaledWidth(0), info.getScaledHeight(0)));
                    messageView.setText(notice + "\n\n" + formatter.format());
                    dialog.setButtonText(0, ResourceUtils.getString(context, 49));
                    dialog.setButtonListener(new AlertDialogController.OnButtonClickListener() {
                        @Override
                        public void onClick2(AlertDialogController dialog, int buttonId) {
                            dialog.dismiss3();
                            loadInBackground(info, overrideOptions);
                            saveQualityChoice(group.getCheckedRadioButtonId());
                        }
                    });
                }

                // The scroll wrapper keeps long level lists reachable on short screens, with the
                // scrollbar kept visible.
                ScrollView scroller = new ScrollView(context);
                scroller.setScrollbarFadingEnabled(false);
                scroller.addView(layout);
                dialog.setCustomView(scroller);
                dialog.show();
            }
        } else if (handler == bitmapHandler) {
            final SvgSource source = (SvgSource) message.obj;
            if (source == null) {
                return;
            }

            // The SVG budget is an eighth of the target's maximum memory size, e.g. 256 MiB gives
            // 32 MiB; getSizeWithin applies it to produce the starting field values.
            final long maxBitmapSize = photoSource.getMaxMemorySize()/8;
            final Size size = source.getSizeWithin(maxBitmapSize);
            final int sizeWidth = size.getWidth();
            final int sizeHeight = size.getHeight();

            final int margin = ResourceUtils.dpToPx(context, 8);
            final int thumbSize = ResourceUtils.dpToPx(context, 42);

            // Both fields share this five-character limit, so at most 99999 per side, and the same
            // 90dp weight-1 params, which split the row evenly around the ×.
            final InputFilter[] filters = new InputFilter[] { new InputFilter.LengthFilter(5) };
            final LinearLayout.LayoutParams wrapW1Params = new LinearLayout.LayoutParams(ResourceUtils.dpToPx(context, 90), LinearLayout.LayoutParams.WRAP_CONTENT, 1);
            final LinearLayout.LayoutParams wrapWrapParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            wrapWrapParams.topMargin = wrapWrapParams.leftMargin = wrapWrapParams.rightMargin = margin;

            final LinearLayout parent = new LinearLayout(context);
            parent.setOrientation(LinearLayout.VERTICAL);

            final LinearLayout sizeLayout = new LinearLayout(context);
            sizeLayout.setOrientation(LinearLayout.HORIZONTAL);
            parent.addView(sizeLayout);

            String hint;
            final TextInputLayout wTIL = ViewUtils.createTextInputLayout(context);
            hint = ResourceUtils.getString(context, 104);
            wTIL.setHint(hint);
            sizeLayout.addView(wTIL, wrapW1Params);
            // requireNonNull stops here if the TextInputLayout holds no EditText.
            final EditText widthEditor = wTIL.getEditText(); Objects.requireNonNull(widthEditor);
            widthEditor.setInputType(EditorInfo.TYPE_CLASS_NUMBER);
            ViewUtils.setImeAction(widthEditor, EditorInfo.IME_ACTION_NEXT);
            widthEditor.setText("" + sizeWidth);
            ViewUtils.moveCursorToEndPosted(widthEditor);
            widthEditor.setFilters(filters);

            final TextView tx = ViewUtils.createStartAlignedTextView(context);
            tx.setText(" × ");
            sizeLayout.addView(tx);
            
            final TextInputLayout hTIL = ViewUtils.createTextInputLayout(context);
            hint = ResourceUtils.getString(context, 105);
            hTIL.setHint(hint);
            sizeLayout.addView(hTIL, wrapW1Params);
            final EditText heightEditor = hTIL.getEditText(); Objects.requireNonNull(heightEditor);
            heightEditor.setInputType(EditorInfo.TYPE_CLASS_NUMBER);
            ViewUtils.setImeAction(heightEditor, EditorInfo.IME_ACTION_DONE);
            heightEditor.setText("" + sizeHeight);
            ViewUtils.moveCursorToEndPosted(heightEditor);
            heightEditor.setFilters(filters);

            final androidx.appcompat.widget.AppCompatCheckBox lockRatioCheckbox = ViewUtils.createCheckBox(context);
            lockRatioCheckbox.setText(ResourceUtils.getString(context, 170));
            // The aspect ratio is locked by default, so editing one side updates the other through
            // ImageSizeFields.
            lockRatioCheckbox.setChecked(true);
            parent.addView(lockRatioCheckbox, wrapWrapParams);

            final TextView sizeView = ViewUtils.createStartAlignedTextView(context);
            sizeView.setTextColor(ResourceUtils.getColor(context, androidx.appcompat.R.attr.colorAccent));
            // sizeView receives the feedback text from ImageSizeFields; -2 is WRAP_CONTENT for
            // both dimensions.
            parent.addView(sizeView, new LinearLayout.LayoutParams(-2, -2));

            final ImageSizeFields paint = new ImageSizeFields(sizeWidth, sizeHeight, maxBitmapSize);
            paint.bindFields(widthEditor, heightEditor, lockRatioCheckbox, sizeView);

            final AlertDialogController dialog = new AlertDialogController(context);
            dialog.setTitle2(ResourceUtils.getString(context, 152));
            // Button 1 is cancel and button 0 confirm; the listener tells them apart by this
            // index.
            dialog.setButtonText(1, ResourceUtils.getString(context, 52));
            dialog.setButtonText(0, ResourceUtils.getString(context, 54));
            dialog.setButtonListener(new AlertDialogController.OnButtonClickListener() {
                @Override
                public void onClick2(AlertDialogController dialog, int buttonId) {
                    // Empty or non-numeric fields read as 0; when showPixelSize rejects the size,
                    // the early return keeps the dialog open for correction, otherwise the SVG is
                    // resized in the background.
                    if (buttonId == 0) {
                        int reqWidth = ViewUtils.getIntText(widthEditor, 0);
                        int reqHeight = ViewUtils.getIntText(heightEditor, 0);
                        if (!ImageSizeFields.showPixelSize(sizeView, reqWidth, reqHeight, maxBitmapSize)) {
                            return;
                        }

                        resizeInBackground(source, reqWidth, reqHeight, 0);
                    }
                    // Cancel only dismisses, and no result message is posted, so the callback is
                    // not called for this load.
                    dialog.dismiss3();
                }
            });
            dialog.setCustomView(parent);
            dialog.show();
        }

    }

    /**
     * The callback is stored first so every route, including the immediate null case, reports to
     * it.
     */
    public void load(final Uri uri, final boolean overrideOptions, LoadCallback cb) {
        this.callback = cb;
        // A null Uri fails at once: pending state cleared, a file-not-found error shown and code 1
        // posted, still delivered later through the handler.
        if (uri == null) {
            // bad case
            Logger.logEvent(context, "PhotoLoader.Null");

            photoSource.clearPending();
            showError(new LFileNotFoundException(null), null);

            // notify activity about error
            Message m = resultHandler.obtainMessage(1, uri);
            resultHandler.sendMessage(m);                        // ERROR
        } else if ("create".equals(uri.getScheme()) && "com.example.photoeditor".equals(uri.getAuthority())) {
            // Create image ?
            Logger.logEvent(context, "PhotoLoader.Create");

            // Load bitmap in background
            final BaseDialog dialog = new BaseDialog(context);
            // The whole create Uri goes to createFromUri on a background thread, reporting success
            // or failure the same way as loadAndNotify.
            dialog.runInBackground(new Runnable() {
                @Override
                public void run() {
                    int resId;
                    try {
                        photoSource.createFromUri(uri);
                        resId = 0;
                    } catch (LException e) {
                        photoSource.clearPending();
                        showError(e, uri.toString());
                        resId = 1;
                    }

                    // notify activity
                    Message m = resultHandler.obtainMessage(resId, uri);
                    resultHandler.sendMessage(m);
                }
            });

        } else if ("recent".equals(uri.getScheme()) && "com.example.photoeditor".equals(uri.getAuthority())) {
            // Open recent ?
            Logger.logEvent(context, "PhotoLoader.Recent");

            // Load bitmap in background
            final BaseDialog dialog = new BaseDialog(context);
            // Recent entries are reopened through openRecent, with the same success and failure
            // reporting.
            dialog.runInBackground(new Runnable() {
                @Override
                public void run() {
                    int resId;
                    try {
                        photoSource.openRecent(uri);
                        resId = 0;
                    } catch (LException e) {
                        photoSource.clearPending();
                        showError(e, uri.toString());
                        resId = 1;
                    }

                    // notify activity
                    Message m = resultHandler.obtainMessage(resId, uri);
                    resultHandler.sendMessage(m);
                }
            });
        } else {
            Logger.logEvent(context, "PhotoLoader.Uri");

            // OK ! inspect at background thread
            final BaseDialog dialog = new BaseDialog(context);
            dialog.runInBackground(new Runnable() {
                @Override
                public void run() {
                    try {
                        // Inspection picks the route: an SVG goes to the render-size dialog, a
                        // sample size above 1 at level 0 goes to the sampling dialog, and anything
                        // else loads directly on this worker thread.
                        final LoadBitmapInfo info = photoSource.inspectUri(uri);
                        if (info.getCodec() == LBitmapCodec.ImageFormat.SVG) {
                            SvgSource source = SvgSource.open(context, uri);
                            // The dialogs are built in onMessage2, not on this worker; the
                            // SvgSource travels as obj with the override flag in what.
                            bitmapHandler.sendMessage(bitmapHandler.obtainMessage(overrideOptions ? 1 : 0, source));
                        } else if (info.getSampleSizeAt(0) > 1) {
                            // bitmap image dimension > max image size
                            sizeHandler.sendMessage(sizeHandler.obtainMessage(overrideOptions ? 1 : 0, info));
                        } else {
                            // load image now
                            loadAndNotify(info, overrideOptions);
                        }

                    } catch (LException e) {
                        // bad case
                        photoSource.clearPending();
                        // Failures in inspection or SVG opening post code 1 here, since no other
                        // path would notify the callback for this load.
                        showError(e, uri.toString());

                        // notify activity about error
                        Message m = resultHandler.obtainMessage(1, uri);
                        resultHandler.sendMessage(m);
                    }
                }
            });
        }
    }

    /**
     * Only clears the target's pending state; messages already posted still reach the callback.
     */
    public void reset() {
        photoSource.clearPending();
    }
}
