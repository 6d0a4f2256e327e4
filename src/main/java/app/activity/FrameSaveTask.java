/*
 * Background job that copies a list of frame files into an output folder or a content-URI tree and
 * reports progress for each frame. Each output name joins a template-resolved base name, the frame
 * number formatted by the namer and a GIF extension. doInBackground publishes a FrameResult after
 * each copy; on the first LException it publishes one error result and stops. onResult formats
 * each result into a text line with a percentage for the listener, counting errors and keeping the
 * first non-null path. onSuccess and onCancelled then pass those totals to onFinished.
 */
package app.activity;

import android.net.Uri;
import android.text.SpannableStringBuilder;

import app.core.CoreActivity;
import app.filename.FilenameTemplate;
import app.fs.StreamUtils;
import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import lib.exception.LException;
import lib.image.bitmap.LBitmapCodec;
import lib.widget.ComplexPickerButton;
import logging.Logger;
import app.storage.StorageUtils;
import app.stringkeys.ResourceUtils;
import app.storage2.BackgroundTask;

public class FrameSaveTask extends BackgroundTask {
	private final CoreActivity context;
	private final int textColor;
	private final ArrayList frames;
	private final String sourceName;
	private final String outputDir;
	private final String pattern;
	private final ComplexPickerButton.PickerItem namer;
	private final boolean overwrite;
	private final StorageFileChecker storage;
	private final FrameSaveListener callback;
	private String firstOutput;
	private int errorCount;

	public FrameSaveTask(CoreActivity ctx, String name, ArrayList frames, String outDir, String pattern, ComplexPickerButton.PickerItem namer, boolean overwrite, StorageFileChecker storage, FrameSaveListener callback) {
		super("ToolGifFrameSaveTask");
		this.context = ctx;
		this.sourceName = name;
		this.frames = frames;
		this.outputDir = outDir;
		this.pattern = pattern;
		this.namer = namer;
		this.overwrite = overwrite;
		this.storage = storage;
		this.callback = callback;
		this.textColor = ResourceUtils.getColor(ctx, androidx.appcompat.R.attr.colorAccent);
	}

	@Override
	protected void doInBackground() {
		CoreActivity ctx = this.context;
		String outputDir = this.outputDir;
		boolean isUri = StorageHelper.isContentUri(outputDir);
		// parts[0] is the source's file name without its extension and feeds the template below.
		String[] parts = StorageUtils.splitExtension(StorageUtils.getFileNameOnly(this.sourceName));
		FilenameTemplate outResolver = new FilenameTemplate(this.pattern);
		int total = this.frames.size();
		FrameResult result = null;
		String origName = null;
		String outName = null;
		int index = 1;

		try {
			Iterator it = this.frames.iterator();
			while (it.hasNext()) {
				FileEntry entry = (FileEntry)it.next();
				origName = entry.name;
				// The template gets the same arguments on every pass, so the base name is the same
				// for all frames and only the frame number tells outputs apart.
				String baseName = StorageUtils.sanitizeFileName(outResolver.resolve(parts[0], 0L, 0L, 0L, null), 10);
				int originalIndex = 0;
				// A non-numeric frame name falls back to 0, e.g. "12" gives 12 but "a" gives 0.
				try {
					originalIndex = Integer.parseInt(origName);
				} catch (Exception e) {
					// ignore
				}
				// E.g. base "clip" and frame "12" give "clip", then namer.formatValue(12), then
				// the GIF extension.
				outName = baseName + this.namer.formatValue(originalIndex) + LBitmapCodec.fileExtension(LBitmapCodec.ImageFormat.GIF);
				if (isUri) {
					// A URI already cached for this name is reused; otherwise a new document is
					// created and added to the cache.
					Uri outUri = this.storage.getCachedUri(outName);
					if (outUri == null) {
						outUri = StorageHelper.createDocumentUri(ctx, this.outputDir, LBitmapCodec.mimeType(LBitmapCodec.ImageFormat.GIF), outName);
						this.storage.addToCache(ctx, outUri);
					}
					// The displayed name is read back from the provider, since the created
					// document's name may differ from the requested one.
					outName = StorageUtils.getDisplayName(ctx, outUri);
					StreamUtils.copyFileToUri(ctx, entry.path, outUri);
				} else {
					String outPath = this.outputDir + "/" + outName;
					boolean exists = new File(outPath).exists();
					// Without overwrite, an existing file ends the whole loop through the
					// LException handler below.
					if (!this.overwrite && exists) {
						throw new LException(ResourceUtils.getString(ctx, 259));
					}
					StreamUtils.copyFile(entry.path, outPath);
					// When a file is replaced, its stale thumbnail is removed, and every written
					// file is scanned so the media index sees it.
					if (exists) {
						StorageUtils.deleteThumbnail(ctx, outPath);
					}
					StorageUtils.scanFile(ctx, outPath, null);
				}

				// Cancellation is checked after each copy; the frame just copied is not reported
				// and the loop ends.
				if (!this.isCancelled()) {
					FrameResult fr = new FrameResult(index, total, origName, outName, (String)null, (String)null);
					this.publishResult(fr);
					// index counts reported frames from 1, so the last frame reaches 100 percent.
					index = index + 1;
				} else {
					return;
				}
			}
		} catch (LException ex) {
			Logger.error(ex);
			// The error result carries the index of the frame that failed, e.g. the third of five
			// frames shows 60 percent.
			result = new FrameResult(index, total, origName, outName, ex.getUserMessage(this.context), ex.getCode());
		}

		if (result != null) {
			this.publishResult(result);
		}
	}

	protected final void onCancelled() {
		super.onCancelled();
		// hasErrors is true if any error result was shown before cancellation.
		this.callback.onFinished(this.errorCount > 0, this.firstOutput, true);
	}

	protected final void onSuccess() {
		super.onSuccess();
		this.callback.onFinished(this.errorCount > 0, this.firstOutput, false);
	}

	protected void onResult(Object object) {
		this.showResult((FrameResult) object);
	}

	/**
	 * Builds "input ➔ output : error" followed by a blank line, and colors the error with the
	 * accent color.
	 */
	protected final void showResult(FrameResult result) {
		super.onResult(result);

		SpannableStringBuilder builder = new SpannableStringBuilder();
		builder.append(result.label);
		
		if (result.outputName != null) {
			builder.append(" \u2794 ");
			builder.append(result.outputName);
		}
		
		if (result.error != null) {
			if (builder.length() > 0) {
				builder.append(" : ");
			}
			builder.append(ResourceUtils.colorText(result.error, this.textColor));
		}
		
		builder.append("\n\n");

		// Integer percentage, e.g. index 2 of total 3 gives 66.
		int progress = result.index * 100 / result.total;
		this.callback.onProgress(progress, builder);

		if (result.error != null) {
			++this.errorCount;
		}

		String path = result.path;
		// Only the first non-null path is kept for onFinished.
		if (path != null && this.firstOutput == null) {
			this.firstOutput = path;
		}
	}

	public interface FrameSaveListener {
		void onProgress(int progress, CharSequence message);
		void onFinished(boolean hasErrors, String filePath, boolean cancelled);
	}

	public static class FrameResult {
		public int index;
		public int total;
		public String label;
		public String outputName;
		public String error;
		public String path;

		public FrameResult(int index, int total, String inputName, String outputName, String error, String path) {
			this.index = index;
			this.total = total;
			this.label = inputName;
			this.outputName = outputName;
			this.error = error;
			this.path = path;
		}
	}
}
