/*
 * Loads an image from a Uri on a background thread, applies its EXIF orientation, and draws it
 * scaled to fit with a grid overlay that shows how it will be cut into equal tiles. The grid is
 * set either by a column and row count (mode 0) or by a fixed cell size in pixels (mode 1). The
 * constructor reads the grid settings from SettingsDatabase, showSizeDialog edits them, and both
 * read from and write to the same keys. showSaveDialog collects the output options, confirms, and
 * calls startCrop, which works out the tile size the same way onDraw does and runs a
 * CropPuzzleSaveTask behind a progress dialog. setMaxPixels must run before loadImage for its
 * limit to apply to decoding.
 */
package app.activity;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.net.Uri;
import android.text.InputFilter;
import android.text.InputType;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.ScrollView;
import android.widget.TextView;

import com.google.android.material.textfield.TextInputLayout;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import app.core.ActivityResult;
import app.core.CoreActivity;
import app.database.SettingsDatabase;
import app.exif.ExifHelper;
import app.exif.ExifManager;
import app.filename.AppLinks;
import app.filename.DialogHelper;
import app.filename.FilenameTemplate;
import app.filename.ImageFormatView;
import app.filename.ImageOptionView;
import app.filename.ImageQualityView;
import app.image.BitmapCodecFilter;
import logging.Logger;
import app.resources3.ColorIds;
import app.resources3.DrawableIds;
import app.storage.DeviceInfo;
import app.storage.StorageUtils;
import app.storage2.BackgroundTask;
import app.storage2.FormatUtils;
import app.storage2.TemplateFormatter;
import app.stringkeys.ResourceUtils;
import lib.exception.LException;
import lib.image.bitmap.BitmapHolder;
import lib.image.bitmap.BitmapUtils;
import lib.image.bitmap.LBitmapCodec;
import lib.widget.AlertDialogController;
import lib.widget.BaseDialog;
import lib.widget.ComplexPickerButton;
import lib.widget.ErrorReports;
import lib.widget.ProgressErrorView;
import lib.widget.ViewUtils;

public class CropPuzzleView extends View {
	/**
	 * The overwrite choice is stored under a different key depending on
	 * StorageFileChecker.SUPPORTED, so the two storage modes keep separate saved values.
	 */
	private static final String overwriteKey = "Tool.PuzzleCrop" + (StorageFileChecker.SUPPORTED ? ".Overwrite2" : ".Overwrite");
	/**
	 * Computed once when the class loads; used when no directory is saved, and in place of a saved
	 * content Uri when SAF is turned off.
	 */
	private static final String defaultDirectory = StorageUtils.getPublicStorageDir("output");
	
	/**
	 * onFinished is called when the loading dialog closes, with true only if a bitmap was decoded
	 * and is held.
	 */
	public interface CropCallback {
		void onFinished(boolean alive);
	}
	
	private final CropCallback callback;
	
	/**
	 * Resolved once in the constructor from theme resources; onDraw switches linePaint between the
	 * shadow pair and the line pair on each draw.
	 */
	private final int lineColor, shadowColor;
	private final int lineWidth, shadowWidth;
	private final int margin;
	private final int labelBackgroundColor, labelTextColor;
	/**
	 * bitmapPaint enables filtering so the scaled preview is smoothed; linePaint and textPaint are
	 * changed during drawing, so their color and width are only valid right after they are set.
	 */
	private final Paint bitmapPaint;
	private final Paint linePaint;
	private final Paint textPaint;
	
	/**
	 * Set on touch down and cleared on up or cancel; onDraw reads it to decide whether to draw the
	 * label.
	 */
	private boolean pressed = false;
	private final Path gridPath = new Path();
	/**
	 * 0 selects gridValues[0] (columns, rows); 1 selects gridValues[1] (cell width, cell height).
	 */
	private int mode = 0;
	/**
	 * Both rows are kept so switching modes does not lose the other values. All four entries stay
	 * at 1 or more, which keeps the mode 0 divisions in onDraw and startCrop from dividing by
	 * zero.
	 */
	private final int[][] gridValues = {{3, 3}, {100, 100}};
	private final ExifManager imageInfo;
	private final BitmapHolder bitmapHolder;
	private String sourcePath;
	/**
	 * Set by startCrop; cancelTask cancels it and clears the reference.
	 */
	private CropPuzzleSaveTask currentTask;
	/**
	 * Read inside computeSampleSize during decoding, so it only affects images loaded after
	 * setMaxPixels is called.
	 */
	private long maxPixels;
	
	public CropPuzzleView(Context context, CropCallback callback) {
		super(context);
		this.callback = callback;
		
		lineColor = ResourceUtils.getColor(context, ColorIds.gridLine);
		shadowColor = ResourceUtils.getColor(context, ColorIds.gridShadow);
		lineWidth = ResourceUtils.getStrokeWidth(context);
		shadowWidth = ResourceUtils.getOuterStrokeWidth(context);
		margin = ResourceUtils.dpToPx(context, 8);
		labelBackgroundColor = ResourceUtils.getColor(context, ColorIds.labelBackground);
		labelTextColor = ResourceUtils.getColor(context, ColorIds.labelText);
		
		{
			Paint paint = new Paint();
			paint.setAntiAlias(true);
			paint.setDither(false);
			paint.setFilterBitmap(true);
			bitmapPaint = paint;
		}
		{
			Paint paint = new Paint();
			paint.setAntiAlias(true);
			paint.setDither(false);
			paint.setFilterBitmap(true);
			paint.setColor(Color.WHITE);
			paint.setStyle(Paint.Style.STROKE);
			paint.setStrokeJoin(Paint.Join.ROUND);
			paint.setStrokeCap(Paint.Cap.ROUND);
			paint.setStrokeWidth(0);
			linePaint = paint;
		}
		{
			Paint paint = new Paint();
			paint.setAntiAlias(true);
			paint.setDither(false);
			paint.setFilterBitmap(true);
			paint.setColor(labelTextColor);
			paint.setStyle(Paint.Style.FILL);
			paint.setTextSize(ResourceUtils.dpToPx(context, 14));
			textPaint = paint;
		}
		imageInfo = new ExifManager();
		bitmapHolder = new BitmapHolder(context);
		
		{
			// Any stored value other than "CellSize", including the default "ColRow", selects mode
			// 0.
			String modeValue = SettingsDatabase.getInstance().getString("Tool.PuzzleCrop.Mode", "ColRow");
			if (modeValue.equals("CellSize")) {
				mode = 1;
			} else {
				mode = 0;
			}
		}
		{
			// Stored as "columns,rows". An empty setting splits into a single element and is
			// skipped. If the second number fails to parse, the first assignment stays: "4,x"
			// gives 4 columns with the default 3 rows. Parts after the second comma are ignored.
			String[] values = SettingsDatabase.getInstance().getString("Tool.PuzzleCrop.ColRow", "").split(",");
			if (values.length >= 2) {
				try {
					gridValues[0][0] = Integer.parseInt(values[0]);
					gridValues[0][1] = Integer.parseInt(values[1]);
				} catch (Exception ignore) {}
			}
			// A zero or negative value in either slot resets both, so "0,5" becomes 3 x 3.
			if (gridValues[0][0] <= 0 || gridValues[0][1] <= 0) {
				gridValues[0][0] = 3;
				gridValues[0][1] = 3;
			}
		}
		{
			// Same parsing as the column and row pair, with a 100 x 100 pixel fallback when either
			// value is missing or not positive.
			String[] values = SettingsDatabase.getInstance().getString("Tool.PuzzleCrop.CellSize", "").split(",");
			if (values.length >= 2) {
				try {
					gridValues[1][0] = Integer.parseInt(values[0]);
					gridValues[1][1] = Integer.parseInt(values[1]);
				} catch (Exception ignore) {}
			}
			if (gridValues[1][0] <= 0 || gridValues[1][1] <= 0) {
				gridValues[1][0] = 100;
				gridValues[1][1] = 100;
			}
		}
	}
	
	/**
	 * Draws a filled box at the top center, sized to the text plus a padding of 20% of the text
	 * height on each side. For example, a text height of 20 gives a padding of 4 and a box 28
	 * high. The baseline is top + padding - ascent; ascent is negative, so the text sits inside
	 * the box. textPaint draws both the box and the text, so its color must be set back to
	 * labelTextColor before drawText.
	 */
	private void drawLabel(Canvas canvas, int viewWidth, String text) {
		float textWidth = textPaint.measureText(text);
		
		float ascent = textPaint.ascent();
		float descent = textPaint.descent();
		float textHeight = descent - ascent;
		float textMargin = textHeight * 0.2f;
		
		float labelWidth = textMargin * 2 + textWidth;
		float labelHeight = textMargin * 2 + textHeight;
		float left = (viewWidth - labelWidth) / 2;
		float top = 0;
		
		textPaint.setColor(labelBackgroundColor);
		canvas.drawRect(left, top, left + labelWidth, top + labelHeight, textPaint);
		textPaint.setColor(labelTextColor);
		canvas.drawText(text, left + textMargin, top + textMargin - ascent, textPaint);
	}
	
	//--------------------------------------------------------------------------------//
	
	static String getOverwriteKey() {
		return overwriteKey;
	}
	
	/**
	 * Runs on the loadImage background thread. The previous bitmap is recycled first, so a failed
	 * decode leaves the view empty and the callback receives false. On an LException, an error is
	 * shown and the method returns before setBitmap, leaving sourcePath unchanged.
	 */
	private void decodeImage(Uri uri) {
		Context context = getContext();
		Bitmap bitmap = null;
		bitmapHolder.recycle();
		try {
			bitmap = BitmapUtils.decodeUriDefaultSample(context, uri, Bitmap.Config.ARGB_8888, true, new BitmapUtils.DecodeCallback() {
				@Override
				public boolean shouldDecode(LBitmapCodec.ImageFormat format, InputStream inputStream) {
					// Returning false for a format the codec filter rejects stops decoding of that
					// stream.
					boolean result = BitmapCodecFilter.isSupported(this, format, inputStream);
					return result;
				}
				
				@Override
				public boolean shouldDecodeSize(LBitmapCodec.ImageFormat format, int size, int memoryClass) {
					return true;
				}
				
				@Override
				public int computeSampleSize(int size, int memoryClass) {
					// The sample size comes from the image size, the memory class and maxPixels.
					return BitmapUtils.calculateSampleSizeForMemory(size, memoryClass, maxPixels);
				}
			});
			// EXIF data is read from the same Uri after the pixels are decoded; the orientation
			// below comes from it.
			imageInfo.load(context, uri);
		} catch (LException e) {
			Logger.error(e);
			ErrorReports.showError(context, 45, e, true);
			return;
		}
		int orientation = imageInfo.getOrientation();
		// Only orientations that rotate or flip need a new bitmap; otherwise the decoded bitmap is
		// used as it is.
		if (ExifHelper.isTransformed(orientation)) {
			Bitmap rotated;
			try {
				rotated = BitmapUtils.applyExifOrientation(bitmap, orientation);
			} catch (LException e) {
				Logger.error(e);
				ErrorReports.showError(context, 45, e, true);
				return;
			} finally {
				// The source bitmap is no longer needed once rotated.
				BitmapUtils.recycleBitmap(bitmap);
			}
			bitmap = rotated;
		}
		bitmapHolder.setBitmap(bitmap);
		
		// The display name is used later, without its extension, as the base name for the saved
		// tiles.
		sourcePath = StorageUtils.getDisplayName(context, uri);
	}
	
	/**
	 * Shows the progress dialog before the task starts, so the task can report progress right
	 * away. The dialog cannot be dismissed while the task runs: button 1 cancels the task and
	 * button 0 stays disabled until the task reports an end state. The tile size uses the same
	 * formula as onDraw, so the saved tiles match the grid on screen.
	 */
	final void startCrop(String path, String name, ComplexPickerButton.PickerItem suffix, boolean overwrite, StorageFileChecker cache, LBitmapCodec.ImageFormat format, int quality, int backgroundColor, Map additional) {
		Context context = getContext();
		
		ProgressErrorView progress = new ProgressErrorView(context);
		progress.setOnErrorHelpClickListener(new ProgressErrorView.ErrorHelpClickListener() {
			@Override
			public void onHelpClick(String errorId) {
				AppLinks.openFaq(context, errorId);
			}
		});
		
		AlertDialogController dialog = new AlertDialogController(context);
		
		dialog.setButtonText(1, ResourceUtils.getString(context, 52));
		dialog.setButtonText(0, ResourceUtils.getString(context, 49));
		dialog.setCancelable(false);
		
		dialog.setButtonListener(new AlertDialogController.OnButtonClickListener() {
			@Override
			public void onClick2(AlertDialogController r, int whichButton) {
				if (whichButton == 1) {
					cancelTask();
				} else {
					r.dismiss3();
				}
			}
		});
		// Cancelling here does nothing if the task is already cleared. Keep-screen-on is switched
		// off to undo the call at the end of startCrop.
		dialog.setCloseListener(new AlertDialogController.OnCloseListener() {
			@Override
			public void onClose(AlertDialogController r) {
				cancelTask();
				DeviceInfo.setKeepScreenOn(CoreActivity.requireCoreActivity(context), false);
			}
		});
		dialog.setButtonEnabled(1, true);
		dialog.setButtonEnabled(0, false);
		dialog.setCustomView(progress);
		dialog.setPercents(90, 90);
		dialog.show();
		
		int bitmapWidth = bitmapHolder.getWidth();
		int bitmapHeight = bitmapHolder.getHeight();
		int crampedWidth;
		int crampedHeight;
		// Cell size mode caps each side at the bitmap size, so a 400 x 400 cell on a 300 x 200
		// image becomes 300 x 200. Grid mode divides with integers: 1000 x 750 with 3 x 3 gives
		// 333 x 250. The minimum of 1 keeps tiny images valid: a width of 2 split into 3 columns
		// gives 0, which is raised to 1.
		if (mode == 1) {
			crampedWidth = Math.max(Math.min(gridValues[1][0], bitmapWidth), 1);
			crampedHeight = Math.max(Math.min(gridValues[1][1], bitmapHeight), 1);
		} else {
			crampedWidth = Math.max(Math.min(bitmapWidth / gridValues[0][0], bitmapWidth), 1);
			crampedHeight = Math.max(Math.min(bitmapHeight / gridValues[0][1], bitmapHeight), 1);
		}
		// The task receives this view's bitmapHolder and the source name with its extension
		// removed.
		currentTask = new CropPuzzleSaveTask(CoreActivity.requireCoreActivity(context), bitmapHolder, crampedWidth, crampedHeight, StorageUtils.getFileNameOnly(sourcePath), path, name, suffix, overwrite, cache, format, quality, backgroundColor, additional, new CropPuzzleSaveTask.ProgressListener() {
			@Override
			public void onProgress(int percent, CharSequence message) {
				progress.appendLog(message);
				if (percent >= 0) {
					progress.setProgress(percent);
				}
			}
			
			@Override
			public void onStateChanged(boolean done, String errorId, boolean canceled) {
				progress.setErrorId(errorId);
				progress.showResult(!done && !canceled);
				dialog.setButtonEnabled(1, false);
				dialog.setButtonEnabled(0, true);
				// User can close now.
				dialog.setCancelable(true);
			}
		});
		currentTask.start2();
		// If not, the screen may be turned off.
		DeviceInfo.setKeepScreenOn(CoreActivity.requireCoreActivity(context), true);
	}
	
	//--------------------------------------------------------------------------------//
	
	private void cancelTask() {
		// The field is read once into a local, so the null check and cancel act on the same task.
		// Clearing it makes the second call, from the close listener after the cancel button, do
		// nothing.
		BackgroundTask currentTask1 = currentTask;
		if (currentTask1 != null) {
			currentTask1.cancel();
			currentTask = null;
		}
	}
	
	//--------------------------------------------------------------------------------//
	
	public void reset() {
		// The task is cancelled before the bitmap is recycled, because the running task was given
		// this same bitmapHolder.
		cancelTask();
		bitmapHolder.recycle();
	}
	
	//--------------------------------------------------------------------------------//
	
	public void loadImage(final Uri uri) {
		// Decoding runs through BaseDialog.runInBackground. The dismiss callback reports whether a
		// bitmap exists, so the caller is told about the outcome even after a failure.
		Context context = getContext();
		
		BaseDialog dialog = new BaseDialog(context);
		dialog.setDismissCallback(new BaseDialog.DismissCallback() {
			@Override
			public void onDismiss(BaseDialog dialog) {
				callback.onFinished(bitmapHolder.hasBitmap());
			}
		});
		dialog.runInBackground(new Runnable() {
			@Override
			public void run() {
				try {
					decodeImage(uri);
					// postInvalidate is used because this runs off the UI thread. Any other
					// exception is only logged, and the callback still reports hasBitmap.
					postInvalidate();
				} catch (Exception e) {
					Logger.error(e);
				}
			}
		});
	}
	
	//--------------------------------------------------------------------------------//
	
	public void pickDirectory(ActivityResult result) {
		Context context = getContext();
		
		// The request code matches the one showSaveDialog passes to FileChooser.pickFile. A null
		// path means no usable result, and the stored directory is left unchanged.
		String path = FileChooser.getPathFromResult(context, result, 8000);
		if (path == null) {
			return;
		}
		
		SettingsDatabase.getInstance().putString("Tool.PuzzleCrop.Directory", path.trim());
		ErrorReports.showMessage(context, 396);
	}
	
	//--------------------------------------------------------------------------------//
	
	@Override
	public void onAttachedToWindow() {
		super.onAttachedToWindow();
		ViewUtils.setSoftwareLayerIfAccelerated(this);
	}
	
	@Override
	protected synchronized void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (!bitmapHolder.hasBitmap()) {
			return;
		}
		
		int visibleWidth = getWidth();
		int visibleHeight = getHeight();
		int bitmapWidth = bitmapHolder.getWidth();
		int bitmapHeight = bitmapHolder.getHeight();
		
		// Example: a 1080 x 1500 view with a margin of 8 and a 2000 x 1500 bitmap gives scaleW
		// 0.536 and scaleH 0.995, so scale is 0.536. The X offset is then (1080 / 0.536 - 2000) /
		// 2, which is about 7 bitmap pixels.
		float scaleW = (float) Math.max(visibleWidth - margin, 1) / bitmapWidth;
		float scaleH = (float) Math.max(visibleHeight - margin, 1) / bitmapHeight;
		float scale = Math.min(Math.min(scaleW, scaleH), 2);
		int offsetXOriginal = (int) ((visibleWidth / scale - bitmapWidth) / 2);
		int offsetYOriginal = (int) ((visibleHeight / scale - bitmapHeight) / 2);
		
		int crampedWidth;
		int crampedHeight;
		if (mode == 1) {
			crampedWidth = Math.max(Math.min(gridValues[1][0], bitmapWidth), 1);
			crampedHeight = Math.max(Math.min(gridValues[1][1], bitmapHeight), 1);
		} else {
			crampedWidth = Math.max(Math.min(bitmapWidth / gridValues[0][0], bitmapWidth), 1);
			crampedHeight = Math.max(Math.min(bitmapHeight / gridValues[0][1], bitmapHeight), 1);
		}
		// fullWidth is the largest multiple of the cell width that fits, and leftover pixels lie
		// outside the grid. With a width of 1000 and 3 columns, the cell is 333, there are 3 parts
		// and fullWidth is 999. With a 300-pixel cell, fullWidth is 900 and 50 pixels are left
		// uncovered on each side.
		int fullWidth = crampedWidth * (bitmapWidth / crampedWidth);
		int fullHeight = crampedHeight * (bitmapHeight / crampedHeight);
		int partsHorizontal = fullWidth / crampedWidth;
		int partsVertical = fullHeight / crampedHeight;
		
		{
			canvas.save();
			canvas.scale(scale, scale, 0, 0);
			BitmapUtils.drawBitmapAntiAlias(canvas, bitmapHolder.getBitmap(), offsetXOriginal, offsetYOriginal, bitmapPaint, false);
			canvas.restore();
		}
		{
			// The grid covers only whole cells, centered on the bitmap.
			int left = (int) ((offsetXOriginal + (bitmapWidth - fullWidth) / 2) * scale);
			int top = (int) ((offsetYOriginal + (bitmapHeight - fullHeight) / 2) * scale);
			gridPath.reset();
			// The loops use <= so that n cells produce n + 1 lines, including both outer borders.
			for (int s = 0; s <= partsHorizontal; s++) {
				gridPath.moveTo(left + s * crampedWidth * scale, top);
				gridPath.lineTo(left + s * crampedWidth * scale, top + fullHeight * scale);
			}
			for (int t = 0; t <= partsVertical; t++) {
				gridPath.moveTo(left, top + t * crampedHeight * scale);
				gridPath.lineTo(left + fullWidth * scale, top + t * crampedHeight * scale);
			}
			// The wider shadow stroke is drawn first and the thinner line on top of it, so the
			// grid stays visible on both light and dark images.
			linePaint.setStrokeWidth(shadowWidth);
			linePaint.setColor(shadowColor);
			canvas.drawPath(gridPath, linePaint);
			linePaint.setStrokeWidth(lineWidth);
			linePaint.setColor(lineColor);
			canvas.drawPath(gridPath, linePaint);
		}
		
		// The label is hidden while the view is touched.
		if (!pressed) {
			// Each mode shows its own setting first and the derived value in parentheses: cell
			// size then tile counts in mode 1, tile counts then cell size in mode 0.
			if (mode == 1) {
				drawLabel(canvas, visibleWidth, FormatUtils.formatSizeInt(crampedWidth, crampedHeight) + " (" + FormatUtils.formatRatioInt(partsHorizontal, partsVertical) + ")");
			} else {
				drawLabel(canvas, visibleWidth, FormatUtils.formatRatioInt(partsHorizontal, partsVertical) + " (" + FormatUtils.formatSizeInt(crampedWidth, crampedHeight) + ")");
			}
		}
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		int action = event.getActionMasked();
		// Returning true on ACTION_DOWN is needed to receive the later UP or CANCEL event that
		// clears pressed.
		if (action == MotionEvent.ACTION_DOWN) {
			pressed = true;
			postInvalidate();
			return true;
		} else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
			pressed = false;
			postInvalidate();
			return true;
		} else {
			return super.onTouchEvent(event);
		}
	}
	
	//--------------------------------------------------------------------------------//
	
	public String getModeText() {
		// Shows the requested values, not the ones clamped to the bitmap, so a 400 x 400 cell is
		// shown as 400 x 400 even on a smaller image.
		if (mode == 1) {
			return FormatUtils.formatSizeInt(gridValues[1][0], gridValues[1][1]);
		} else {
			return FormatUtils.formatRatioInt(gridValues[0][0], gridValues[0][1]);
		}
	}
	
	public void showSaveDialog() {
		Context context = getContext();
		
		// Kept in a one-element array so the directory picker and button listeners can replace the
		// path after the dialog is built.
		final String[] dirHolder = new String[]{SettingsDatabase.getInstance().getString("Tool.PuzzleCrop.Directory", defaultDirectory)};
		String flNameHolder = SettingsDatabase.getInstance().getString("Tool.PuzzleCrop.Filename", "{#name#}");
		boolean owHolder = SettingsDatabase.getInstance().getBoolean(CropPuzzleView.getOverwriteKey(), false);
		LBitmapCodec.ImageFormat formatHolder = LBitmapCodec.formatFromName(SettingsDatabase.getInstance().getString("Tool.PuzzleCrop.Format", LBitmapCodec.formatLabel(LBitmapCodec.ImageFormat.JPEG)));
		// Quality defaults to 95 when none has been saved.
		int qualityHolder = SettingsDatabase.getInstance().getInt("Tool.PuzzleCrop.Quality", 95);
		
		ScrollView scrollView = new ScrollView(context);
		LinearLayout linearLayout = new LinearLayout(context);
		linearLayout.setOrientation(LinearLayout.VERTICAL);
		linearLayout.setFocusableInTouchMode(true);
		scrollView.addView(linearLayout);
		
		LinearLayout.LayoutParams commonParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		commonParams.bottomMargin = ResourceUtils.dpToPx(context, 8);
		
		TextView label3 = ViewUtils.createPaddedTextView(context);
		label3.setText(ResourceUtils.getString(context, 396));
		linearLayout.addView(label3);
		
		final androidx.appcompat.widget.AppCompatButton directoryView = ViewUtils.createPlainButton(context);
		directoryView.setSingleLine(false);
		linearLayout.addView(directoryView, commonParams);
		
		LinearLayout formatLayout = new LinearLayout(context);
		formatLayout.setOrientation(LinearLayout.HORIZONTAL);
		formatLayout.setGravity(Gravity.CENTER_VERTICAL);
		linearLayout.addView(formatLayout, commonParams);
		
		TextInputLayout formatLayoutInput = ViewUtils.createTextInputLayout(context);
		formatLayoutInput.setHint(ResourceUtils.getString(context, 397));
		formatLayout.addView(formatLayoutInput, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
		final EditText formatEditText = formatLayoutInput.getEditText();
		Objects.requireNonNull(formatEditText);
		formatEditText.setInputType(InputType.TYPE_CLASS_TEXT);
		ViewUtils.setImeAction(formatEditText, EditorInfo.IME_ACTION_DONE);
		formatEditText.setSingleLine(true);
		formatEditText.setText(flNameHolder);
		ViewUtils.moveCursorToEndPosted(formatEditText);
		
		ComplexPickerButton formatNumberButton = new ComplexPickerButton(context);
		formatNumberButton.setTurnOffEnabled(false);
		formatNumberButton.setUseFormatNameForButtonText(true);
		// This single picker item is the one later passed to startCrop as the suffix; the button's
		// state is tied to the key "Tool.PuzzleCrop.Suffix".
		ComplexPickerButton.PickerItem numberSeparatorPicker = new ComplexPickerButton.PickerItem("_", 1, new ComplexPickerButton.NumericFormat());
		ComplexPickerButton.PickerItem[] separatorArray = {numberSeparatorPicker};
		formatNumberButton.setItems(separatorArray, "Tool.PuzzleCrop.Suffix");
		formatLayout.addView(formatNumberButton);
		
		androidx.appcompat.widget.AppCompatImageButton formatInsertButton = ViewUtils.createImageButton(context);
		formatInsertButton.setImageDrawable(ResourceUtils.getDrawable(context, DrawableIds.ICON_ADD));
		formatInsertButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Only hasName returns true; the number, size and EXIF options report false, and
				// getNumber and setNumber do nothing.
				FilenameTemplate.showPlaceholderMenu(context, new FilenameTemplate.FilenameOptions() {
					@Override
					public void insertPlaceholder(String placeholder) {
						formatEditText.append(placeholder);
					}
					
					@Override
					public boolean hasName() {
						return true;
					}
					
					@Override
					public boolean hasNumbers() {
						return false;
					}
					
					@Override
					public long getNumber() {
						return 0;
					}
					
					@Override
					public void setNumber(long number) {
					}
					
					@Override
					public boolean hasSize() {
						return false;
					}
					
					@Override
					public boolean hasExif() {
						return false;
					}
				});
			}
		});
		formatLayout.addView(formatInsertButton);
		
		final CheckBox overwriteCheckBox = ViewUtils.createCheckBox(context);
		overwriteCheckBox.setText(ResourceUtils.getString(context, 398));
		overwriteCheckBox.setChecked(owHolder);
		linearLayout.addView(overwriteCheckBox);
		
		final ImageFormatView formatView = new ImageFormatView(context, formatHolder);
		linearLayout.addView(formatView, commonParams);
		
		// Shared with ImageQualityView; imageOptionView writes its options into it on confirm, and
		// it is passed to startCrop as the additional options.
		final Map formatOptionsHolder = new HashMap();
		
		final ImageQualityView imageQualityView = new ImageQualityView(context, formatHolder, false, true, formatOptionsHolder);
		imageQualityView.setQuality(qualityHolder);
		linearLayout.addView(imageQualityView, commonParams);
		
		final ImageOptionView imageOptionView = new ImageOptionView(context, formatHolder);
		linearLayout.addView(imageOptionView, commonParams);
		
		// The quality control is hidden for formats without a quality setting, and the option view
		// follows the chosen format.
		formatView.setOnFormatChangedListener(new ImageFormatView.OnFormatChangedListener() {
			@Override
			public void onFormatSelected(LBitmapCodec.ImageFormat imageFormat) {
				imageQualityView.setImageFormat(imageFormat);
				imageQualityView.setVisibility(LBitmapCodec.supportsQuality(imageFormat) ? View.VISIBLE : View.GONE);
				imageOptionView.setImageFormat(imageFormat);
			}
		});
		formatView.setFormat(formatHolder);
		
		// When SAF is off, a saved content Uri directory is replaced by the default public
		// directory.
		if (!AppSettings.isSafEnabled() && StorageHelper.isContentUri(dirHolder[0])) {
			dirHolder[0] = defaultDirectory;
		}
		directoryView.setText(StorageHelper.getDisplayPath(context, dirHolder[0]));
		// When the checker is unsupported, the overwrite box is shown only for direct file paths;
		// otherwise it is always shown. The picker callback below repeats the same check.
		if (!StorageFileChecker.SUPPORTED) {
			overwriteCheckBox.setVisibility(StorageHelper.isDirectPath(dirHolder[0]) ? View.VISIBLE : View.GONE);
		}
		directoryView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				FileChooser.pickFile(CoreActivity.requireCoreActivity(context), 8000, dirHolder[0], new FileChooser.PathCallback() {
					@Override
					public void onPathSelected(String pathName) {
						dirHolder[0] = pathName;
						directoryView.setText(StorageHelper.getDisplayPath(context, dirHolder[0]));
						if (!StorageFileChecker.SUPPORTED) {
							overwriteCheckBox.setVisibility(StorageHelper.isDirectPath(dirHolder[0]) ? View.VISIBLE : View.GONE);
						}
					}
				});
			}
		});
		
		AlertDialogController dialog = new AlertDialogController(context);
		
		dialog.setButtonText(1, ResourceUtils.getString(context, 52));
		dialog.setButtonText(0, ResourceUtils.getString(context, 382));
		dialog.setButtonListener(new AlertDialogController.OnButtonClickListener() {
			@Override
			public void onClick2(final AlertDialogController r, int whichButton) {
				// Validation runs in order: path form, writability, then a non-empty filename.
				// Each failure shows a message and returns, leaving the dialog open so the value
				// can be corrected.
				if (whichButton == 0) {
					String path = dirHolder[0];
					if (!StorageHelper.isContentOrAbsolutePath(path)) {
						TemplateFormatter formatter = new TemplateFormatter(ResourceUtils.getString(context, 261));
						formatter.set("name", ResourceUtils.getString(context, 396));
						ErrorReports.showMessage(context, formatter.format());
						return;
					} else if (!StorageHelper.isPathWritable(context, path, true)) {
						StorageHelper.showSavePathError(context, path, directoryView);
						return;
					}
					final String filename = formatEditText.getText().toString().trim();
					if (filename.length() <= 0) {
						TemplateFormatter formatter = new TemplateFormatter(ResourceUtils.getString(context, 261));
						formatter.set("name", ResourceUtils.getString(context, 397));
						ErrorReports.showMessage(context, formatter.format());
						return;
					}
					final ComplexPickerButton.PickerItem suffix = numberSeparatorPicker;
					final boolean overwrite = overwriteCheckBox.isChecked();
					final LBitmapCodec.ImageFormat format = formatView.getFormat();
					// Formats without a quality setting are saved with 100 rather than the slider
					// value.
					final int quality = LBitmapCodec.supportsQuality(format) ? imageQualityView.getQuality() : 100;
					final int backgroundColor = imageOptionView.getImageBackgroundColor();
					imageOptionView.putOptions(formatOptionsHolder);
					// A new checker is created for each save; it is only loaded when SUPPORTED and
					// overwrite are both true, and is otherwise passed as is.
					final StorageFileChecker cache = new StorageFileChecker();
					final Runnable startTask = new Runnable() {
						@Override
						public void run() {
							// onConfirm dismisses the save dialog before starting the crop;
							// onCancel leaves the save dialog open.
							DialogHelper.showConfirmDialog(context, ResourceUtils.getString(context, 256), ResourceUtils.getString(context, 61), ResourceUtils.getString(context, 52), null, new DialogHelper.Callback() {
								@Override
								public void onConfirm() {
									r.dismiss3();
									startCrop(path, filename, suffix, overwrite, cache, format, quality, backgroundColor, formatOptionsHolder);
								}
								
								@Override
								public void onCancel() {
								}
							}, "Tool.PuzzleCrop.ConfirmStart");
						}
					};
					if (StorageFileChecker.SUPPORTED && overwrite) {
						// The existing files are checked in the background before starting.
						final LException[] errors = new LException[]{null};
						BaseDialog baseDialog = new BaseDialog(context);
						baseDialog.setDismissCallback(new BaseDialog.DismissCallback() {
							@Override
							public void onDismiss(BaseDialog dialog) {
								if (errors[0] != null) {
									StorageFileChecker.showFindError(context, 38, errors[0]);
								} else {
									startTask.run();
								}
							}
						});
						baseDialog.runInBackground(new Runnable() {
							@Override
							public void run() {
								try {
									cache.load(context, path);
								} catch (LException e) {
									errors[0] = e;
								}
							}
						});
					} else {
						startTask.run();
					}
				} else {
					r.dismiss3();
				}
			}
		});
		// Runs on every close, including the cancel button, so edited options are saved even
		// without saving tiles. Quality is stored only for formats that support it, which keeps
		// the earlier value otherwise.
		dialog.setCloseListener(new AlertDialogController.OnCloseListener() {
			@Override
			public void onClose(AlertDialogController r) {
				SettingsDatabase.getInstance().putString("Tool.PuzzleCrop.Directory", dirHolder[0].trim());
				SettingsDatabase.getInstance().putString("Tool.PuzzleCrop.Filename", formatEditText.getText().toString().trim());
				SettingsDatabase.getInstance().putBoolean(CropPuzzleView.getOverwriteKey(), overwriteCheckBox.isChecked());
				SettingsDatabase.getInstance().putString("Tool.PuzzleCrop.Format", LBitmapCodec.formatLabel(formatView.getFormat()));
				if (LBitmapCodec.supportsQuality(formatView.getFormat())) {
					SettingsDatabase.getInstance().putInt("Tool.PuzzleCrop.Quality", imageQualityView.getQuality());
				}
			}
		});
		dialog.setCustomView(scrollView);
		dialog.setSize(460, 0);
		dialog.show();
	}
	
	//--------------------------------------------------------------------------------//
	
	public void showSizeDialog(final Runnable runnable) {
		// runnable runs after the new values are applied and before the redraw; an exception from
		// it is logged and does not stop the redraw or the saving of settings.
		final Context context = getContext();
		
		final int margin8 = ResourceUtils.dpToPx(context, 8);
		final int margin32 = ResourceUtils.dpToPx(context, 32);
		
		LinearLayout profileLayout = new LinearLayout(context);
		profileLayout.setOrientation(LinearLayout.VERTICAL);
		// Each number field accepts at most 5 characters, so the largest value is 99999.
		InputFilter[] sizeFilters = new InputFilter[]{
				new InputFilter.LengthFilter(5)
		};
		
		final LinearLayout.LayoutParams insetTextParams = new LinearLayout.LayoutParams(ResourceUtils.dpToPx(context, 100), ViewGroup.LayoutParams.WRAP_CONTENT, 1);
		final RadioButton colRowRadio = ViewUtils.createRadioButton(context);
		colRowRadio.setText(ResourceUtils.getString(context, 164) + " : " + ResourceUtils.getString(context, 163));
		profileLayout.addView(colRowRadio);
		final LinearLayout colRowLayout = new LinearLayout(context);
		colRowLayout.setOrientation(LinearLayout.HORIZONTAL);
		colRowLayout.setPaddingRelative(margin32, margin8, 0, 0);
		profileLayout.addView(colRowLayout);
		final TextInputLayout columnLayout = ViewUtils.createTextInputLayout(context);
		columnLayout.setHint(ResourceUtils.getString(context, 164));
		colRowLayout.addView(columnLayout, insetTextParams);
		final EditText columnEditText = columnLayout.getEditText();
		Objects.requireNonNull(columnEditText);
		columnEditText.setInputType(InputType.TYPE_CLASS_NUMBER);
		ViewUtils.setImeAction(columnEditText, EditorInfo.IME_ACTION_NEXT);
		columnEditText.setFilters(sizeFilters);
		TextView spaceText = ViewUtils.createStartAlignedTextView(context);
		spaceText.setText(" : ");
		colRowLayout.addView(spaceText);
		final TextInputLayout rowLayout = ViewUtils.createTextInputLayout(context);
		rowLayout.setHint(ResourceUtils.getString(context, 163));
		colRowLayout.addView(rowLayout, insetTextParams);
		final EditText rowEditText = rowLayout.getEditText();
		Objects.requireNonNull(rowEditText);
		rowEditText.setInputType(InputType.TYPE_CLASS_NUMBER);
		ViewUtils.setImeAction(rowEditText, EditorInfo.IME_ACTION_DONE);
		rowEditText.setFilters(sizeFilters);
		final RadioButton cellSizeRadio = ViewUtils.createRadioButton(context);
		cellSizeRadio.setText(ResourceUtils.getString(context, 273));
		LinearLayout.LayoutParams marginTopForeParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		marginTopForeParams.topMargin = ResourceUtils.dpToPx(context, 16);
		profileLayout.addView(cellSizeRadio, marginTopForeParams);
		final LinearLayout cellSizeLayout = new LinearLayout(context);
		cellSizeLayout.setOrientation(LinearLayout.HORIZONTAL);
		cellSizeLayout.setPaddingRelative(margin32, margin8, 0, 0);
		profileLayout.addView(cellSizeLayout);
		final TextInputLayout widthLayout = ViewUtils.createTextInputLayout(context);
		widthLayout.setHint(ResourceUtils.getString(context, 104));
		cellSizeLayout.addView(widthLayout, insetTextParams);
		final EditText widthEditText = widthLayout.getEditText();
		Objects.requireNonNull(widthEditText);
		widthEditText.setInputType(InputType.TYPE_CLASS_NUMBER);
		ViewUtils.setImeAction(widthEditText, EditorInfo.IME_ACTION_NEXT);
		widthEditText.setFilters(sizeFilters);
		TextView xText = ViewUtils.createStartAlignedTextView(context);
		xText.setText(" \u00d7 ");
		cellSizeLayout.addView(xText);
		final TextInputLayout heightLayout = ViewUtils.createTextInputLayout(context);
		heightLayout.setHint(ResourceUtils.getString(context, 105));
		cellSizeLayout.addView(heightLayout, insetTextParams);
		final EditText heightEditText = heightLayout.getEditText();
		Objects.requireNonNull(heightEditText);
		heightEditText.setInputType(InputType.TYPE_CLASS_NUMBER);
		ViewUtils.setImeAction(heightEditText, EditorInfo.IME_ACTION_DONE);
		heightEditText.setFilters(sizeFilters);
		
		// The radios are not in a RadioGroup, so each listener unchecks the other and enables only
		// its own row of fields. Setting the other radio fires its listener with the opposite
		// state, which sets this radio to the state it already has, so the calls stop there.
		colRowRadio.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				cellSizeRadio.setChecked(!isChecked);
				ViewUtils.setEnabledRecursive(colRowLayout, isChecked);
				ViewUtils.setEnabledRecursive(cellSizeLayout, !isChecked);
			}
		});
		cellSizeRadio.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				colRowRadio.setChecked(!isChecked);
				ViewUtils.setEnabledRecursive(colRowLayout, !isChecked);
				ViewUtils.setEnabledRecursive(cellSizeLayout, isChecked);
			}
		});
		// Runs after the listeners are attached, so the first check also enables the matching row
		// and disables the other.
		if (mode == 0) {
			colRowRadio.setChecked(true);
		} else {
			cellSizeRadio.setChecked(true);
		}
		columnEditText.setText("" + gridValues[0][0]);
		ViewUtils.moveCursorToEndPosted(columnEditText);
		rowEditText.setText("" + gridValues[0][1]);
		ViewUtils.moveCursorToEndPosted(rowEditText);
		widthEditText.setText("" + gridValues[1][0]);
		ViewUtils.moveCursorToEndPosted(widthEditText);
		heightEditText.setText("" + gridValues[1][1]);
		ViewUtils.moveCursorToEndPosted(heightEditText);
		
		AlertDialogController dialog = new AlertDialogController(context);
		
		dialog.setButtonText(1, ResourceUtils.getString(context, 52));
		dialog.setButtonText(0, ResourceUtils.getString(context, 54));
		dialog.setButtonListener(new AlertDialogController.OnButtonClickListener() {
			@Override
			public void onClick2(AlertDialogController r, int whichButton) {
				if (whichButton == 0) {
					// Values below 1, such as an entered 0, are raised to 1, which keeps the grid
					// divisions valid.
					int columnValue = ViewUtils.getIntText(columnEditText, 0);
					int rowValue = ViewUtils.getIntText(rowEditText, 0);
					int widthValue = ViewUtils.getIntText(widthEditText, 0);
					int heightValue = ViewUtils.getIntText(heightEditText, 0);
					gridValues[0][0] = Math.max(columnValue, 1);
					gridValues[0][1] = Math.max(rowValue, 1);
					gridValues[1][0] = Math.max(widthValue, 1);
					gridValues[1][1] = Math.max(heightValue, 1);
					
					// The mode follows whichever radio is checked when the dialog is confirmed.
					if (colRowRadio.isChecked()) {
						mode = 0;
					} else {
						mode = 1;
					}
					if (runnable != null) {
						try {
							runnable.run();
						} catch (Exception e) {
							Logger.error(e);
						}
					}
					postInvalidate();
					
					// Written in the same "a,b" form that the constructor parses.
					SettingsDatabase.getInstance().putString("Tool.PuzzleCrop.Mode", mode == 1 ? "CellSize" : "ColRow");
					SettingsDatabase.getInstance().putString("Tool.PuzzleCrop.ColRow", gridValues[0][0] + "," + gridValues[0][1]);
					SettingsDatabase.getInstance().putString("Tool.PuzzleCrop.CellSize", gridValues[1][0] + "," + gridValues[1][1]);
				}
				r.dismiss3();
			}
		});
		dialog.setCustomView(profileLayout);
		dialog.show();
	}
	
	/**
	 * The value is only read when an image is decoded, so it should be set before loadImage.
	 */
	public void setMaxPixels(long i) {
		maxPixels = i;
	}
}
