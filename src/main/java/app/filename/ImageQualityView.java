/*
 * Builds a horizontal bar of export controls: a quality button, an optional estimated output size,
 * an optional chroma subsampling picker for JPEG and PDF, and a WebP compression type picker on
 * API R and newer. Quality, subsampling and compression type are the shared state; any change to
 * quality, subsampling or the observed options clears the cached size through clearSizeResult. A
 * size is computed only on request, on a worker thread, by the caller's SizeCalculator. The result
 * comes back as a WeakHandler message and is dropped if its request id is stale. Chosen
 * subsampling and compression values are stored in AppSettings and mirrored into the caller's
 * options map.
 */
package app.filename;

import android.content.Context;
import android.content.res.ColorStateList;
import android.os.Build;
import android.os.Message;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import app.activity.AppSettings;
import app.activity.ImageOptionsView;
import app.resources3.DrawableIds;
import app.stringkeys.ResourceUtils;
import app.storage2.FormatUtils;
import app.storage2.WeakHandler;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Map;

import app.resources3.ColorIds;
import lib.image.bitmap.LBitmapCodec;
import lib.widget.AlertDialogController;
import lib.widget.ButtonBar;
import lib.widget.DropdownPopup;
import lib.widget.LabeledSlider;
import lib.widget.ViewUtils;
import logging.Logger;

public class ImageQualityView extends LinearLayout implements WeakHandler.MessageListener, ImageOptionsView.OptionChangeListener, ImageOptionView.OnOptionChangedListener {
    /**
     * Created only when the size button is enabled and stays null otherwise, so the
     * size-calculation and animation code runs only when sizeButton exists.
     */
    private WeakHandler handler;

    private final Button qualityButton;
    private final Button sizeButton;
    private final ImageButton subsamplingButton;
    private Button compressionButton;
    private final String qualityPrefix;
    private final String sizePrefix;
    private final int normalColor;
    private final int warningColor;

    /**
     * Raw map supplied by the caller, possibly null; updateSubsampling and updateCompression write
     * the "subsampling" and "compressionType" keys so the caller can read the current choices.
     */
    private final Map options;

    private int quality = 90;
    private int defaultQuality = 100;
    private int subsampling = 444;
    /**
     * A negative value means the size is unknown: the button shows the prefix plus "?", and a
     * click starts a calculation only in that state.
     */
    private int sizeResult = -1;
    private int compressionType = 0;
    private LBitmapCodec.ImageFormat format;

    private SizeCalculator sizeCalculator;
    /**
     * Held weakly so the popup anchor does not keep another view alive; showQualityPopup falls
     * back to this view when it is unset or cleared.
     */
    private WeakReference overflowRoot;

    private boolean calculating = false;
    /**
     * Bumped on every start and every finish, so only the reply to the latest running request
     * matches.
     */
    private int requestId = 0;
    /**
     * Eight animation frames shown one after another on the size button while a calculation runs.
     */
    private final String[] progressFrames = new String[]{"●‐‐‐‐", "‐●‐‐‐", "‐‐●‐‐", "‐‐‐●‐", "‐‐‐‐●", "‐‐‐●‐", "‐‐●‐‐", "‐●‐‐‐"};
    private int frameIndex = 0;

    public interface SizeCalculator {
        /**
         * Called on a background thread with a snapshot of the quality; a thrown error is logged
         * and treated as the result -1, and the text then shows "?" again.
         */
        int calculate(int quality);
    }

    /**
     * Child order is quality, then size, then subsampling; setImageFormat runs last because it
     * reads the buttons created here, and it may insert the compression button at index 0.
     */
    public ImageQualityView(final Context context, LBitmapCodec.ImageFormat format, boolean enableSizeButton, boolean showSubsampling, Map options) {
        super(context);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        this.options = options;

        qualityPrefix = ResourceUtils.getString(context, 96) + ": ";
        sizePrefix = ResourceUtils.getString(context, 152) + ": ";
        normalColor = ResourceUtils.getColor(context, android.R.attr.textColorPrimary);
        warningColor = ResourceUtils.getColor(context, ColorIds.colorHighlight);

        // Zero width with weight 1, so the quality, size and compression buttons share the free
        // width equally.
        final LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1);

        qualityButton = ViewUtils.createPlainButton(context);
        qualityButton.setSingleLine(true);
        qualityButton.setOnClickListener(v -> showQualityPopup(context));
        updateQualityText();
        addView(qualityButton, params);

        if (enableSizeButton) {
            sizeButton = ViewUtils.createPlainButton(context);
            sizeButton.setSingleLine(true);
            sizeButton.setOnClickListener(v -> {
                // A click while a size is already shown does nothing; the result must first be
                // cleared by a change.
                if (sizeResult < 0) startSizeCalculation();
            });
            updateSizeText();
            addView(sizeButton, params);
            handler = new WeakHandler(this);
        } else sizeButton = null;

        if (showSubsampling) {
            subsamplingButton = ViewUtils.createImageButton(context);
            subsamplingButton.setOnClickListener(v -> showSubsamplingPopup(context));
            final LinearLayout.LayoutParams params1 = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
            addView(subsamplingButton, params1);
        } else subsamplingButton = null;

        setImageFormat(format);
    }

    /**
     * Shows either the placeholder or the byte count formatted by FormatUtils.
     */
    private void updateSizeText() {
        if (sizeButton == null) return;
        if (sizeResult < 0) sizeButton.setText(sizePrefix + "?");
        else sizeButton.setText(FormatUtils.formatBytesDefault(sizeResult));
    }

    /**
     * Redraws the icon for the current subsampling and publishes the value to the options map;
     * without a subsampling button neither happens.
     */
    private void updateSubsampling() {
        if (subsamplingButton != null) {
            final Context context = getContext();
            // Any reduced chroma subsampling is shown with a highlighted icon
            if (subsampling == 422 || subsampling == 420 || subsampling == 411) {
                final ColorStateList tintList = ColorStateList.valueOf(ResourceUtils.getColor(context, ColorIds.colorHighlight));
                subsamplingButton.setImageDrawable(ResourceUtils.getTintedDrawable(context, DrawableIds.ic_subsampling, tintList));
            } else subsamplingButton.setImageDrawable(ResourceUtils.getDrawable(context, DrawableIds.ic_subsampling));
            if (options != null) options.put("subsampling", subsampling);
        }
    }

    private void updateCompression() {
        if (compressionButton != null) {
            // Type 1 uses the second label and every other value the first, matching the order of
            // the list in showCompressionPopup.
            final String text = ResourceUtils.getString(getContext(), compressionType == 1 ? 209 : 208);
            compressionButton.setText(text);
            if (options != null) options.put("compressionType", compressionType);
        }
    }

    /**
     * While a calculation runs, finishing it with -1 also bumps requestId, so the worker's later
     * reply is discarded; otherwise only an existing result is reset.
     */
    private void clearSizeResult() {
        if (calculating) finishSizeCalculation(-1);
        else {
            if (sizeResult < 0) return;
            sizeResult = -1;
            updateSizeText();
        }
    }

    private void showQualityPopup(final Context context) {
        final DropdownPopup popup = new DropdownPopup(context);
        final int padding = ResourceUtils.dpToPx(context, 6);
        final LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.HORIZONTAL);
        layout.setGravity(Gravity.CENTER_VERTICAL);
        layout.setPadding(padding, padding, padding, padding);
        // The popup's minimum width follows the overflow root when it is still alive, or this bar
        // otherwise.
        View anchor = overflowRoot != null ? (View) overflowRoot.get() : null;
        if (anchor == null) anchor = this;
        layout.setMinimumWidth(popup.adjustWidth(anchor.getWidth()));
        final LabeledSlider slider = new LabeledSlider(context);
        // The slider runs from the app's minimum quality to 100 and starts at the current value.
        slider.setRange(AppSettings.getQualityMin(), 100);
        slider.setProgress(quality);
        slider.setOnSliderChangeListener(new LabeledSlider.OnSliderChangeListener() {
            @Override
            public void onProgressChanged3(LabeledSlider view, int progress, boolean byUser) {
                // Each slider move applies at once, with no confirm step, and invalidates any
                // shown size.
                quality = progress;
                updateQualityText();
                clearSizeResult();
            }

            @Override
            public void onSliderStart(LabeledSlider view) {
            }

            @Override
            public void onSliderStop(LabeledSlider view) {
            }

            @Override
            public String formatLabel(int value) {
                // Returning null leaves the slider to format its own label.
                return null;
            }
        });
        slider.addStepButton(null);
        layout.addView(slider, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, 1));
        popup.setContentView(layout);
        popup.showDropDown(anchor);
    }

    private void showSubsamplingPopup(final Context context) {
        final AlertDialogController dialog = new AlertDialogController(context);
        dialog.setButtonText(1, ResourceUtils.getString(context, 52));
        dialog.setButtonText(0, ResourceUtils.getString(context, 54));
        final ArrayList items = new ArrayList<>();
        items.add(new AlertDialogController.ListItem("4:4:4", ResourceUtils.getString(context, 204)));
        items.add(new AlertDialogController.ListItem("4:2:2", ResourceUtils.getString(context, 205)));
        items.add(new AlertDialogController.ListItem("4:2:0", ResourceUtils.getString(context, 206)));
        items.add(new AlertDialogController.ListItem("4:1:1", ResourceUtils.getString(context, 207)));
        final int value = subsampling;
        // Maps the stored value to a list row; any value other than 422, 420 or 411 selects row 0
        // (4:4:4).
        final int index = value == 422 ? 1 : value == 420 ? 2 : value == 411 ? 3 : 0;
        // A one-element array lets the anonymous listener change the pending choice; the field
        // itself changes only on confirm.
        final int[] selected = new int[1];
        selected[0] = value;
        dialog.setFlags(6L, true);
        dialog.setSingleChoiceItems(items, index);
        dialog.setItemListener(new AlertDialogController.OnItemClickListener() {
            @Override
            public void onItemClick(AlertDialogController controller, int index) {
                if (index == 1) selected[0] = 422;
                else if (index == 2) selected[0] = 420;
                else if (index == 3) selected[0] = 411;
                else selected[0] = 444;
            }
        });
        final ButtonBar buttonBar = new ButtonBar(context);
        buttonBar.addTextButton(ResourceUtils.getString(context, 203), DrawableIds.ic_help, v -> AppLinks.openFaq(context, "chroma-subsampling"));
        dialog.addExtraView(buttonBar, true);
        dialog.setButtonListener(new AlertDialogController.OnButtonClickListener() {
            @Override
            public void onClick2(AlertDialogController controller, int buttonId) {
                controller.dismiss();
                // Only button 0 applies the choice, and only when it differs; it is saved for JPEG
                // or PDF, and for other formats it stays in the field only.
                if (buttonId == 0 && selected[0] != subsampling) {
                    subsampling = selected[0];
                    if (format == LBitmapCodec.ImageFormat.JPEG) AppSettings.setJpegSubsampling(subsampling);
                    else if (format == LBitmapCodec.ImageFormat.PDF) AppSettings.setPdfSubsampling(subsampling);
                    updateSubsampling();
                    clearSizeResult();
                }
            }
        });
        dialog.show();
    }

    private void showCompressionPopup(final Context context) {
        final AlertDialogController dialog = new AlertDialogController(context);
        dialog.setButtonText(1, ResourceUtils.getString(context, 52));
        dialog.setItems(new String[]{
                ResourceUtils.getString(context, 208),
                ResourceUtils.getString(context, 209)}, compressionType == 1 ? 1 : 0);
        dialog.setItemListener(new AlertDialogController.OnItemClickListener() {
            @Override
            public void onItemClick(AlertDialogController controller, int index) {
                controller.dismiss();
                // The list row index is stored directly as the compression type, so row 0 and row
                // 1 are the only values this dialog produces.
                if (index != compressionType) {
                    compressionType = index;
                    app.activity.AppSettings.setWebpCompressionType(index);
                    updateCompression();
                }
            }
        });
        dialog.setButtonListener(new AlertDialogController.OnButtonClickListener() {
            @Override
            public void onClick2(AlertDialogController controller, int buttonId) {
                controller.dismiss();
            }
        });
        final ButtonBar buttonBar = new ButtonBar(context);
        buttonBar.addTextButton(ResourceUtils.getString(context, 63), DrawableIds.ic_help, v -> AppLinks.openFaq(context, "webp-compression-format"));
        dialog.addExtraView(buttonBar, true);
        dialog.show();
    }

    // Computes the file size on a worker thread; results of older requests are ignored by request id
    private void startSizeCalculation() {
        // No calculator set, or a calculation already running, means no new request.
        if (sizeCalculator == null || calculating) return;
        calculating = true;
        requestId++;
        final int currentRequest = requestId;
        // Snapshots the quality so slider moves made during the computation cannot change the
        // value being measured.
        final int qualityValue = quality;
        frameIndex = 0;
        // Message 0 starts the progress animation, which reschedules itself in onMessage2.
        handler.sendEmptyMessage(0);
        new Thread() {
            public void run() {
                int result = -1;
                try {
                    result = sizeCalculator.calculate(qualityValue);
                } catch (Throwable error) {
                    Logger.error(error);
                }
                // arg1 carries the request id for the staleness check and arg2 carries the size,
                // or -1 after an error.
                handler.sendMessage(handler.obtainMessage(1, currentRequest, result));
            }
        }.start();
    }

    /**
     * Does nothing when idle, so a late or repeated call cannot overwrite a stored result.
     */
    private void finishSizeCalculation(int result) {
        if (!calculating) return;
        calculating = false;
        // Invalidates the running request's id, so its reply, if it is still pending, fails the
        // match in onMessage2.
        requestId++;
        sizeResult = result;
        // Drops the pending animation frame; otherwise the next frame would overwrite the final
        // size text.
        handler.removeMessages(0);
        updateSizeText();
    }

    private void updateQualityText() {
        qualityButton.setText(qualityPrefix + quality);
        // Quality below 80 is drawn in the highlight colour: for example 79 is highlighted and 80
        // is normal.
        qualityButton.setTextColor(quality < 80 ? warningColor : normalColor);
    }

    @Override
    public void onMessage2(WeakHandler handler, Message message) {
        // Ignores messages from any handler other than this view's current one.
        if (this.handler != handler) return;
        final int what = message.what;
        if (what == 0) {
            // Progress animation while the size is being calculated
            if (!calculating) return;
            // sizeButton is non-null here because the handler exists only when the size button
            // does.
            sizeButton.setText(progressFrames[frameIndex]);
            // The index wraps from 7 back to 0; at 250 ms per frame one full sweep takes two
            // seconds.
            frameIndex = (frameIndex + 1) % progressFrames.length;
            handler.sendEmptyMessageDelayed(0, 250);
        } else if (what == 1) {
            // A reply whose id differs from requestId belongs to a cancelled or finished request
            // and is dropped.
            if (message.arg1 != requestId) return;
            finishSizeCalculation(message.arg2);
        }
    }

    /**
     * Changes reported by the option views invalidate the shown size, like a quality change does.
     */
    @Override
    public void onChanged() {
        clearSizeResult();
    }

    @Override
    public void onChanged2() {
        clearSizeResult();
    }

    public int getQuality() {
        return quality;
    }

    public int getSubsampling() {
        return subsampling;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Restores the listener on reattach, after it was cleared on detach.
        if (handler != null && handler.getListener() != this) handler.setListener(this);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (handler != null) handler.clearListener();
    }

    public void setDefaultQuality(int quality) {
        defaultQuality = quality;
    }

    /**
     * Loads the stored subsampling for JPEG and PDF, shows compression only for WebP on API R and
     * newer, and hides both pickers for every other format.
     */
    public void setImageFormat(LBitmapCodec.ImageFormat format) {
        this.format = format;
        if (format == LBitmapCodec.ImageFormat.JPEG) {
            subsampling = AppSettings.getJpegSubsampling();
            updateSubsampling();
            if (subsamplingButton != null) subsamplingButton.setVisibility(VISIBLE);
            if (compressionButton != null) compressionButton.setVisibility(GONE);
        } else if (format == LBitmapCodec.ImageFormat.WEBP) {
            if (subsamplingButton != null) subsamplingButton.setVisibility(GONE);
            // The compression button is created on first use and then reused; index 0 puts it
            // before the quality button.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                if (compressionButton == null) {
                    compressionButton = ViewUtils.createPlainButton(getContext());
                    compressionButton.setSingleLine(true);
                    compressionButton.setEllipsize(TextUtils.TruncateAt.END);
                    compressionButton.setOnClickListener(v -> showCompressionPopup(getContext()));
                    final LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1);
                    addView(compressionButton, 0, params);
                }
                compressionType = AppSettings.getWebpCompressionType();
                updateCompression();
                compressionButton.setVisibility(VISIBLE);
            } else if (compressionButton != null) compressionButton.setVisibility(GONE);
        } else if (format == LBitmapCodec.ImageFormat.PDF) {
            subsampling = AppSettings.getPdfSubsampling();
            updateSubsampling();
            if (subsamplingButton != null) subsamplingButton.setVisibility(VISIBLE);
            if (compressionButton != null) compressionButton.setVisibility(GONE);
        } else {
            if (subsamplingButton != null) subsamplingButton.setVisibility(GONE);
            if (compressionButton != null) compressionButton.setVisibility(GONE);
        }
    }

    public void setOverflowRootView(View view) {
        overflowRoot = new WeakReference(view);
    }

    public void setQuality(int quality) {
        // Clamps into the slider's range: for example 120 becomes 100, and 5 becomes the app
        // minimum if that minimum is higher.
        this.quality = Math.max(Math.min(quality, 100), AppSettings.getQualityMin());
        updateQualityText();
        // Only a stored size is reset here; unlike clearSizeResult, this does not touch a running
        // calculation.
        if (sizeResult >= 0) {
            sizeResult = -1;
            updateSizeText();
        }
    }

    public void setSizeCalculator(SizeCalculator calculator) {
        sizeCalculator = calculator;
    }
}
