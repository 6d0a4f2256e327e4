/*
 * Renders each PDF page from firstPage to lastPage in a background task and saves it as an image
 * file. Pages go straight into a file-system directory, or, when the destination is a content URI,
 * through a temporary cache file copied into a document under that URI. Each saved page is
 * published as a PageResult, which onResult turns into a progress percentage and a message line
 * for the ProgressListener while counting errors. The first LException stops the loop and is
 * published as a final error result. On success or cancellation the listener learns whether any
 * error occurred and gets the first error code.
 */
package app.activity;

import android.net.Uri;
import android.text.SpannableStringBuilder;

import java.io.File;
import java.util.Map;

import app.core.CoreActivity;
import app.filename.FilenameTemplate;
import app.fs.FileOps;
import app.fs.StreamUtils;
import lib.exception.LException;
import lib.image.bitmap.BitmapHolder;
import lib.image.bitmap.LBitmapCodec;
import lib.image.bitmap.PdfPageRenderer;
import lib.widget.ComplexPickerButton;
import logging.Logger;
import app.stringkeys.ResourceUtils;
import app.storage.StorageUtils;
import app.resources.ThemeColors;
import app.storage2.BackgroundTask;

/** Background task saving a range of PDF pages as individual images. */
public class PdfCaptureSaveTask extends BackgroundTask {

	private final CoreActivity activity;
	private final PdfPageRenderer pageRenderer;
	private final int firstPage;
	private final int lastPage;
	private final String destDir;
	private final String outputName;
	private final ComplexPickerButton.PickerItem pageNameFormat;
	private final boolean overwrite;
	private final StorageFileChecker uriStore;
	private final LBitmapCodec.ImageFormat codecOptions;
	private final int width;
	private final int height;
	private final Map metadata;
	private final ProgressListener listener;
	private final int accentColor;
	/**
	 * Updated only in onProgressResult: errorCount counts results carrying a message, and
	 * firstError keeps the first non-null error code.
	 */
	private int errorCount;
	private String firstError;

	/** Callback interface for task progress. */
	public interface ProgressListener {
		/**
		 * Notifies listener about progress.
		 * @param percentage Progress in percent
		 * @param message Message to append to text field
		 */
		void onProgress(int percentage, CharSequence message);

		/**
		 * Notifies listener about state.
		 * @param hasError Whether any page failed
		 * @param errorTitle Code of the first encountered error, or null
		 * @param cancel Whether the task was cancelled
		 */
		void onStateChange(boolean hasError, String errorTitle, boolean cancel);
	}

	/**
	 * One published outcome. A pageIndex of -1 marks a failure before any page was rendered, and
	 * onProgressResult shows such a result without a page number.
	 */
	public static class PageResult {
		public int pageIndex;
		public String outputPath;
		public String errorMessage;
		public String errorTitle;

		public PageResult(int page, String path, String error, String title) {
			pageIndex = page;
			outputPath = path;
			errorMessage = error;
			errorTitle = title;
		}
	}

	public PdfCaptureSaveTask(CoreActivity activity
			, PdfPageRenderer pageRenderer, int firstPage, int lastPage
			, String destDir, String outputName, ComplexPickerButton.PickerItem pageNameFormat, boolean overwrite
			, StorageFileChecker uriStore, LBitmapCodec.ImageFormat codecOptions
			, int width, int height, Map metadata
			, ProgressListener listener) {
		super("ToolPdfCaptureSaveTask");
		this.activity = activity;
		this.pageRenderer = pageRenderer;
		this.firstPage = firstPage;
		this.lastPage = lastPage;
		this.destDir = destDir;
		this.outputName = outputName;
		this.pageNameFormat = pageNameFormat;
		this.overwrite = overwrite;
		this.uriStore = uriStore;
		this.codecOptions = codecOptions;
		this.width = width;
		this.height = height;
		this.metadata = metadata;
		this.listener = listener;
		accentColor = ResourceUtils.getColor(activity
				, ThemeColors.accentColor);
	}

	@Override
	protected void doInBackground() {
		// (SAF output only) temporary file for saving
		String tempFileName = null;
		// A content URI can't be written as a path, so each page is first encoded to this cache
		// file and then copied into the document.
		if (StorageHelper.isContentUri(destDir)) {
			try {
				tempFileName = StorageUtils.getCacheDirectory(activity, null
						, "tool-pdf-capture.tmp", true);
			} catch (LException e) {
				Logger.error(e);
				// A setup failure is reported as a page-less result, and no page is rendered.
				publishResult(new PageResult(-1, null
						, ResourceUtils.getString(activity, 45)
						+ " : " + e.getUserMessage(activity), e.getCode()));
				return;
			}
		}
		// name without extension
		String[] fileNameNoExt = StorageUtils.splitExtension(
				StorageUtils.getFileNameOnly(pageRenderer.getDisplayName()));
		FilenameTemplate template = new FilenameTemplate(outputName);
		PdfPageRenderer.PageInfo tempPageInfo = new PdfPageRenderer.PageInfo();
		BitmapHolder currentPage = new BitmapHolder(activity);
		PageResult error = null;
		// Declared outside the loop so the catch block can report which page failed.
		int pageIndex = firstPage;
		// Output name of the current page, null until it is known
		String outputFileName = null;
		try {
			for (; pageIndex <= lastPage; ++pageIndex) {
				// Reset on each pass so that a render error does not report the previous page's
				// file name.
				outputFileName = null;
				// Render page without scaling and cropping
				tempPageInfo.reset(pageIndex);
				LException e = pageRenderer.drawPage(tempPageInfo, currentPage);
				if (e != null)
					throw e;
				// Save rendered page as image file
				String baseName = StorageUtils.sanitizeFileName(template.resolve(
						fileNameNoExt[0], 0, 0, 0, null), 10);
				// Names use 1-based page numbers, so page index 2 is formatted as 3 before the
				// codec's extension is added.
				outputFileName = baseName + pageNameFormat.formatValue(pageIndex + 1)
						+ LBitmapCodec.fileExtension(codecOptions);
				if (tempFileName != null) {
					LBitmapCodec.saveBitmap(currentPage.getBitmap()
							, tempFileName, codecOptions, width, height, metadata);
					// A document already created for this name is reused, so a second document
					// with the same name is not created.
					Uri documentUri = uriStore.getCachedUri(outputFileName);
					if (documentUri == null) {
						documentUri = StorageHelper.createDocumentUri(
								activity, destDir
								, LBitmapCodec.mimeType(codecOptions)
								, outputFileName);
						uriStore.addToCache(activity, documentUri);
					}
					// The progress message shows the name the provider reports for the document.
					outputFileName = StorageUtils.getDisplayName(activity, documentUri);
					StreamUtils.copyFileToUri(activity, tempFileName, documentUri);
				} else {
					String outputPath = destDir+"/"+outputFileName;
					boolean outputFileExists
							= new File(outputPath).exists();
					// An existing file is only replaced when overwrite is set. The thrown
					// LException ends the whole run, not just this page.
					if (!overwrite && outputFileExists)
						throw new LException(ResourceUtils.getString(activity
								, 259));
					LBitmapCodec.saveBitmap(currentPage.getBitmap()
							, outputPath, codecOptions, width, height, metadata);
					// Delete stale thumbnail and scan the new file
					if (outputFileExists)
						StorageUtils.deleteThumbnail(activity, outputPath);
					StorageUtils.scanFile(activity, outputPath, null);
				}
				// check cancelled
				if (isCancelled())
					break;
				// Publish progress
				publishResult(new PageResult(pageIndex, outputFileName, null, null));
			}
		} catch (LException e) {
			Logger.error(e);
			error = new PageResult(pageIndex, outputFileName
					, e.getUserMessage(activity), e.getCode());
		} finally {
			// The page bitmap is released whether the loop finishes, breaks or fails.
			currentPage.recycle();
		}
		if (error != null) {
			publishResult(error);
		}
		if (tempFileName != null) {
			// The cache file is removed after both success and failure.
			FileOps.deletePathQuietly(tempFileName);
		}
	}

	@Override
	protected final void onCancelled() {
		super.onCancelled();
		// Both final callbacks pass the error tally built by onProgressResult and differ only in
		// the cancel flag.
		listener.onStateChange(errorCount > 0, firstError, true);
	}

	@Override
	protected final void onSuccess() {
		super.onSuccess();
		listener.onStateChange(errorCount > 0, firstError, false);
	}

	@Override
	protected void onResult(Object result) {
		onProgressResult((PageResult) result);
	};

	protected final void onProgressResult(PageResult result) {
		super.onResult(result);
		SpannableStringBuilder msg = new SpannableStringBuilder();
		// Page numbers in the message are 1-based, and the arrow and output name appear only when
		// a name was known.
		if (result.pageIndex >= 0) {
			msg.append("" + (result.pageIndex + 1));
			if (result.outputPath != null) {
				msg.append(" \u2794 "); // arrow
				msg.append(result.outputPath);
			}
		}
		if (result.errorMessage != null) {
			if (msg.length() > 0)
				msg.append(" : ");
			msg.append(ResourceUtils.colorText(result.errorMessage
					, accentColor));
		}
		msg.append("\n\n");
		// Progress is the position within the range. For pages 5 to 14 (10 pages), a result for
		// page 7 gives (7-5+1)*100/10 = 30.
		listener.onProgress((result.pageIndex - firstPage + 1) * 100
				/ (lastPage - firstPage + 1), msg);
		if (result.errorMessage != null)
			++errorCount;
		if (result.errorTitle != null && firstError == null)
			firstError = result.errorTitle;
	}
}
