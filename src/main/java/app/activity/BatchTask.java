/*
 * Runs a batch of image files as a background task, one item at a time. Call attach before start:
 * start stores the file list and settings, runs onAttached and calls start2, and doInBackground
 * later reads these fields. For each FileEntry, doInBackground loads its metadata into the
 * ExifManager and fills an EffectResult with the output name, paths and progress. A ColorTask
 * subclass then saves the item through its own saveToUri; any other subclass saves it through
 * saveItem, which decodes, rotates, filters, encodes and moves the file. The status text set by
 * setError and setStatus is shared, and the loop copies it into each failed result. Each result
 * goes to the base task and to the panel, and both cancel and success hand the panel back and drop
 * it.
 */
package app.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;

import app.storage2.BackgroundTask;
import app.storage2.FormatUtils;
import app.storage2.TemplateFormatter;
import app.exif.ColorProfile;
import app.exif.ExifHelper;
import app.exif.ExifManager;
import app.filename.FilenameTemplate;
import app.fs.FileOps;
import app.fs.StreamUtils;
import app.image.BitmapCodecFilter;
import lib.exception.LException;
import lib.image.bitmap.BitmapUtils;
import lib.image.bitmap.LBitmapCodec;
import logging.Logger;
import app.database.SettingsDatabase.PresetEntry;
import app.stringkeys.ResourceUtils;
import app.storage.StorageUtils;

public abstract class BatchTask extends BackgroundTask
{
	/**
	 * Formatter built in the constructor from string resource 268; fillParams fills its
	 * "maxPixels" key.
	 */
	private final TemplateFormatter params;
	private final String taskName;
	private final String tag2;
	
	private ToolPanel host;
	/**
	 * Raw list whose elements doInBackground casts to FileEntry.
	 */
	private ArrayList items;
	private OutputSettings options;
	/**
	 * Filename template built from settings.filename in start; it resolves output names and
	 * reports whether serial numbering is on.
	 */
	private FilenameTemplate progress;
	/**
	 * Pixel limit set by attach and passed to the decoder to choose a sample size.
	 */
	private long maxPixels;
	
	/**
	 * Last status text, read by the loop through getStatusMessage when an item fails; detail is
	 * the matching code or extra text.
	 */
	private String message;
	private String detail;
	
	/**
	 * Metadata reader and writer, reloaded for each item in doInBackground, so its orientation,
	 * density and metadata belong to the file being processed; subclasses may replace it through
	 * setEngine.
	 */
	private ExifManager engine;
	
	public BatchTask(Context context, String name, String category)
	{
		super("BatchTask." + name);
		taskName = name;
		tag2 = category;
		engine = new ExifManager();
		
		params = new TemplateFormatter(ResourceUtils.getString(context, 268));
	}
	
	/**
	 * Must run before start, because start passes host to onAttached and doInBackground calls
	 * host.getContext(); it clears message but leaves detail as it was.
	 */
	public final void attach(ToolPanel panel, long maxFileSize)
	{
		host = panel;
		maxPixels = maxFileSize;
		message = "";
	}
	
	public void onSettingLoaded(PresetEntry e)
	{
	}
	
	public void onSettingRemoved(PresetEntry e)
	{
	}
	
	public void onSettingReset(PresetEntry e)
	{
	}
	
	public void onSettingApplied(PresetEntry e)
	{
	}

	/**
	 * Stores the batch inputs that doInBackground reads; the template is built before onAttached
	 * so the subclass hook already sees it.
	 */
	public final void start(ArrayList imageList, OutputSettings settings)
	{
		items = imageList;
		options = settings;
		progress = new FilenameTemplate(settings.filename);
		onAttached(host);
		start2();
	}
	
	public void fillParams(ToolPanel panel)
	{
		// Sends the formatted text to the panel with the pixel limit written as a megapixel count.
		params.set("maxPixels", FormatUtils.formatMegapixelCount(maxPixels));
		panel.onValueChanged(params.format(), true);
	}
	
	protected final void setStatusMessage(String s)
	{
		message = s;
		detail = null;
	}
	
	protected final void setStatus(String status, String statusDetail)
	{
		message = status;
		detail  = statusDetail;
	}
	
	/**
	 * With a prefix the message becomes "prefix : user message", otherwise just the user message;
	 * detail becomes the error code. host must be non-null here because its context is used to
	 * localise the text.
	 */
	protected final void setError(LException o, String errorMessage)
	{
		Logger.error(o);
		if (errorMessage != null) message = errorMessage + " : " + o.getUserMessage(host.getContext());
		else message = o.getUserMessage(host.getContext());
		detail  = o.getCode();
	}
	
	@Override
	protected void onResult(Object data)
	{
		// The base task delivers results as Object; they are cast back and re-published so the
		// panel also receives them.
		EffectResult res = (EffectResult) data;
		publishResult(res);
	}
	
	/**
	 * Default false; when true, runEngine leaves the target dimensions alone and reuses the
	 * embedded colour profile instead of building one from the settings.
	 */
	public boolean canSkipSave()
	{
		return false;
	}
	
	/**
	 * Decodes the source, then applies the EXIF orientation of the currently loaded item; if the
	 * orientation has no transform, the decoded bitmap comes back untouched.
	 */
	protected final Bitmap rotateBitmap(Context context, EffectResult res, long maxPixels)
	{
		Bitmap src = decodeSource(context, res, maxPixels);
		if (src == null) return null;
		
		Bitmap rotated = null;
		int orientation = engine.getOrientation();
		if (ExifHelper.isTransformed(orientation))
		{
			try
			{
				rotated = BitmapUtils.applyExifOrientation(src, orientation);
				// decodeSource stored the unrotated size in res, so a quarter turn swaps it; for
				// example, 4000x3000 becomes res 3000x4000.
				if (ExifHelper.isRotatedBy90(orientation))
				{
					int temp = res.width;
					res.width = res.height;
					res.height = temp;
				}
			}
			catch (LException e2) 
			{
				Logger.error(e2);
				return null;
			}
			finally
			{
				// The decoded source is recycled whether or not the transform succeeds; on failure
				// the method returns null and logs the error without setting the status.
				BitmapUtils.recycleBitmap(src);
			}
			return rotated;
		}
		else return src;
	}
	
	private Bitmap decodeSource(Context context, EffectResult res, final long maxPixels)
	{
		try
		{
			// The callback records the reported image size on res and lets decoding continue, and
			// it picks the sample size so the result stays within maxPixels.
			BitmapUtils.DecodeCallback callback = new BitmapUtils.DecodeCallback() 
			{
				@Override
				public boolean shouldDecode(LBitmapCodec.ImageFormat format, InputStream stream)
				{
					return BitmapCodecFilter.isSupported(this, format, stream);
				}
				
				@Override
				public boolean shouldDecodeSize(LBitmapCodec.ImageFormat format, int width, int height)
				{
					res.width = width;
					res.height = height;
					return true;
				}
				
				@Override
				public int computeSampleSize(int width, int height)
				{
					return BitmapUtils.calculateSampleSizeForMemory(width, height, maxPixels);
				}
			};
			
			FileEntry entry = res.entry;
			Uri uri = entry.uri;
			// A content uri takes priority over the file path.
			if (uri != null)
			{
				return BitmapUtils.decodeUriDefaultSample(
					context,
					uri,
					Bitmap.Config.ARGB_8888,
					true,
					callback);
			}
			else 
			{
				return BitmapUtils.decodePath(
					entry.path,
					Bitmap.Config.ARGB_8888,
					true,
					callback);
			}
		}
		catch (LException err)
		{
			// Decode failures set the status text with no prefix and return null, which makes
			// processItem fail.
			setError(err, null);
			return null;
		}
	}
	
	/**
	 * Picks the metadata format passed to save. With no metadata loaded, formats 0, 4 and 5 merge
	 * the writer's values and any other format becomes 3. With metadata loaded, format 0 merges
	 * and becomes 2 if the orientation needs fixing, 2, 4 and 5 merge, and other formats pass
	 * through unmerged. The return value comes from engine.save, and saveItem treats 0 or a
	 * negative value as no rewritten file.
	 */
	protected final int runEngine(Context context, Uri sourceUri, String srcPath, String savePath, EffectResult res, boolean updateParams, boolean preserveFlags)
	{
		int format = res.settings.format;
		if (!engine.hasAnyMetadata())
		{
			if (format == 0
				|| format == 4
				|| format == 5)
			{
				engine.getXmpMapper().mergeFrom(res.settings.exifWriter, res.settings.updateNonEmptyOnly);
			}
			else format = 3;
		}
		else if (format == 0)
		{
			engine.getXmpMapper().mergeFrom(res.settings.exifWriter, res.settings.updateNonEmptyOnly);
			if (engine.needsOrientationFix()) format = 2;
		}
		else if (format == 2
			|| format == 4
			|| format == 5)
		{ 
			engine.getXmpMapper().mergeFrom(res.settings.exifWriter, res.settings.updateNonEmptyOnly);
		}
		
		engine.resetOverrides();
		if (!canSkipSave())
		{
			engine.setDimensions(
				res.targetWidth,
				res.targetHeight,
				1);
		}
			
		// Resolution is either kept from the loaded file's density or taken from the current
		// settings.
		if (updateParams)
		{
			if (res.settings.preserveDensity)
			{
				engine.setResolution(engine.getDensity());
			}
			else engine.setResolution(res.settings.currentDensity());
		}
		
		ColorProfile cp;
		if (canSkipSave())
		{
			cp = engine.getIccHolder();
		}
		else
		{
			cp = ColorProfile.createFor(res.settings.iccProfile, res.settings.format2);
			engine.setColorSpace(1);
		}
		
		return engine.save(
			context, 
			sourceUri, 
			srcPath, 
			savePath, 
			format,
			res.settings.flags,
			cp,
			preserveFlags);
	}
	
	/**
	 * Decodes and rotates the image, lets the subclass transform it, then encodes the result to
	 * res.tempPath. If processBitmap returns a new bitmap the input is recycled here; the result
	 * is always recycled after encoding, so processBitmap must not keep a reference to what it
	 * returns.
	 */
	protected boolean processItem(Context context, EffectResult res)
	{
		Bitmap bitmap = rotateBitmap(context, res, getMaxPixels());
		if (bitmap == null) return false;
		
		Bitmap result = processBitmap(context, res, bitmap);
		if (result != bitmap)
		{
			BitmapUtils.recycleBitmap(bitmap);
		}
	
		if (result == null) return false;
		try
		{
			LBitmapCodec.saveBitmap(
				result,
				res.tempPath,
				res.settings.format2,
				res.settings.quality,
				res.settings.backgroundColor,
				res.settings.extraTags);
		}
		catch (LException err)
		{
			setError(err, getString(260));
			return false;
		}
		finally
		{
			BitmapUtils.recycleBitmap(result);
		}
		
		return true;
	}
	
	protected abstract Bitmap processBitmap(Context context, EffectResult res, Bitmap bitmap);
	
	/**
	 * In skipExisting mode the temp file is copied through a storage uri and deleted whether the
	 * copy succeeds or fails; otherwise it is renamed onto the save path and deleted only if the
	 * rename fails.
	 */
	protected final boolean moveResult(String temp, String save, EffectResult res)
	{
		if (options.skipExisting)
		{
			boolean done = saveOutput(temp, options.directory, options.existingFileChecker, res, options.format2);
			FileOps.deletePathQuietly(temp);
			return done;
		}
		else
		{
			try
			{
				FileOps.renamePath(temp, save);
				return true;
			}
			catch (LException e) 
			{
				FileOps.deletePathQuietly(temp);
				setError(e, getString(260));
				return false;
			}
		}
	}
	
	/**
	 * After processItem writes res.tempPath, formats that ExifManager supports get their metadata
	 * rewritten into a second temp file. A positive result deletes the first temp and moves the
	 * second one; a negative or zero result falls back to moving the first temp.
	 */
	protected boolean saveItem(Context context, EffectResult res)
	{
		if (!processItem(context, res)) return false;
		// Cancellation is checked between encoding and saving so a cancelled run writes no output.
		if (isCancelled()) return false;
		String saveTo;
		int format;
		
		if (ExifManager.isSupportedFormat(res.settings.format2))
		{
			saveTo = getTempPath();
			format = runEngine(context, null, res.tempPath, saveTo, res, true, false);
			if (format < 0) FileOps.deletePathQuietly(saveTo);
			else if (format != 0)
			{
				FileOps.deletePathQuietly(res.tempPath);
				return moveResult(saveTo, res.outputPath, res);
			}
		}
		
		return moveResult(res.tempPath, res.outputPath, res);
	}
	
	/**
	 * Reuses the uri the checker has cached for this file name and marks cachedUri, which the loop
	 * reports as "(Overwritten)"; otherwise it creates a document with the format's MIME type and
	 * caches it. After the copy, fileName is replaced by the provider's display name, which may
	 * differ from the requested name.
	 */
	private boolean saveOutput(String temp, String directory, StorageFileChecker fileChecker, EffectResult res, LBitmapCodec.ImageFormat format)
	{
		Context context = host.getContext();
		
		Uri outputUri = fileChecker.getCachedUri(res.fileName);
		if (outputUri == null)
		{
			try
			{
				outputUri = StorageHelper.createDocumentUri(
					context, 
					directory,
					LBitmapCodec.mimeType(format), 
					res.fileName);
			}
			catch (LException e) 
			{
				setError(e, getString(260));
				return false;
			}
			fileChecker.addToCache(context, outputUri);
		}
		else res.cachedUri = true;
		
		try
		{
			StreamUtils.copyFileToUri(context, temp, outputUri);
			res.fileName = StorageUtils.getDisplayName(context, outputUri);
		}
		catch (LException e) 
		{
			setError(e, getString(260));
			return false;
		}
		
		return true;
	}
	
	protected final void publishResult(EffectResult res)
	{
		super.onResult(res);
		// host is null once onCancelled or onSuccess has run, so late results reach only the base
		// task.
		if (host != null) host.onItemChanged(res);
	}
	
	// - - - - - - - - EXTENDED CLASSES MUST IMPLEMENT THIS METHODS - - - - -
	
	public abstract String getTitle(ToolPanel panel);
	
	public abstract void onRun(ToolPanel panel, Context context, boolean runLater);
	
	// - - - - - - - - EXTENDED CLASSES MAY IMPLEMENT THIS METHODS - - - - -
	
	protected void onAttached(ToolPanel panel)
	{
		
	}
	
	public void onActivityResult(ToolPanel panel, int requestCode, int resultCode, Intent data)
	{
		
	}
	
	/**
	 * A non-null return ends doInBackground at once: elements 0 and 1 become the status and detail
	 * of one finished result at 100 percent, and no item is processed, so the array needs at least
	 * two entries.
	 */
	protected String[] getExtraPaths(ToolPanel panel)
	{
		return null;
	}
	
	protected void onReset()
	{
		
	}
	
	// - - - - - - - - SETTER/GETTER METHODS - - - - - - -
	protected final String getStatusMessage()
	{
		return message;
	}
	
	protected final String getStatusDetail()
	{
		return detail;
	}
	
	public final ExifManager getEngine()
	{
		return engine;
	}
	
	protected final long getMaxPixels()
	{
		return maxPixels;
	}
	
	protected final String getString(int resId)
	{
		// Returns an empty string when no panel is attached.
		return host != null ? ResourceUtils.getString(host.getContext(), resId) : "";
	}
	
	public final String getTaskName()
	{
		return taskName;
	}
	
	public final String getTag2()
	{
		return tag2;
	}
	
	protected final void setEngine(ExifManager engine2)
	{
		engine = engine2;
	}
	
	protected final String getTempPath()
	{
		// Differs from the res.tempPath names set in the loop, so runEngine can read one temp file
		// and write the other.
		return options.skipExisting ? options.workDirectory + "/image2.tmp" : options.directory + "/.photoeditor2.tmp";
	}
	
	@Override
	protected final void doInBackground()
	{
		// The subclass hook runs before the loop and can replace the whole batch with one final
		// message.
		String[] customMsg = getExtraPaths(host);
		if (customMsg != null)
		{
			EffectResult end = new EffectResult();
			end.finished = true;
			end.status = customMsg[0];
			end.statusDetail  = customMsg[1];
			end.percent = 100;
			publishResult((Object) end);
			return;
		}
		
		Context c = host.getContext();
		int count = items.size();
		for (int i = 0; i < count; i++)
		{
			FileEntry f = (FileEntry) items.get(i);
			// Files without a uri are loaded through a file uri built from their path, so date
			// parsing and later orientation read this file's metadata.
			engine.load(c, f.uri != null ? f.uri : Uri.fromFile(new File(f.path)));
			// One-element array used as an out parameter for the date text.
			String[] dateInfo = new String[]{""};
			long dateMillis = engine.parseDateMillis(false, dateInfo);
			long modified;
			if (f.uri != null)
			{
				modified = StorageUtils.getFileInfo(c, f.uri, 8L).lastModified;
				// A modification time of zero or less from the provider is replaced with the
				// current time.
				if (modified <= 0L) modified = System.currentTimeMillis();
			}
			else modified = new File(f.path).lastModified();
			
			EffectResult res = new EffectResult();
			if (this instanceof ColorTask)
			{
				ColorTask task = (ColorTask) this;
				
				String[] nameParts = StorageUtils.splitExtension(f.name);
				String saveTo = task.buildOutputName(
					nameParts[0],
					dateMillis,
					modified,
					nameParts[1]);
				
				res.entry = f;
				res.outputPath = f.uri == null
					?
					new File(f.path).getParent() + "/" + saveTo
					:
					null;
				res.tempPath = "";
				res.displayName = nameParts[0] + nameParts[1];
				res.fileName = saveTo;
				res.settings = options;
				res.dateMillis = dateMillis;
				res.dateText = dateInfo[0];
				res.modifiedMillis = modified;
				res.targetWidth = 0;
				res.targetHeight = 0;
				// Progress counts finished items; for example, with 3 items the results report 33,
				// 66 and 100.
				res.percent = (i + 1) * 100 / count;
				res.statusDetail = null;
					
				// This branch never overwrites: an existing file beside a path-based source gets
				// status 259. Uri sources have no output path, so this check never applies to
				// them.
				if (res.outputPath != null && new File(res.outputPath).exists())
				{
					res.success = false;
					res.status = getString(259);
				}
				else if (c != null)
				{
					Uri saveResult = task.saveToUri(c, res, saveTo);
					if (saveResult != null)
					{
						Logger.debug(this, "resultUri=" + saveResult);
						// For path-based sources, the original's media store entry is removed once
						// the new file is saved.
						if (f.uri == null)
							StorageUtils.deleteImageFromMediaStore(c,  res.entry.path);
						
						cleanupOutput(
							StorageUtils.getPathFromUri(c, saveResult),
							false);
						
						res.success = true;
						res.status  = "OK";
					}
					else
					{
						res.success = false;
						res.status  = "ERROR: " + getStatusMessage();
						res.statusDetail = getStatusDetail();
					}
				}
				else
				{
					res.success = false;
					res.status  = "ERROR: Context is NULL";
				}
				
				if (res.success) task.onItemSaved();
			}
			else
			{
				String[] info = StorageUtils.splitExtension(f.name);
				// The current serial number goes into the template, and the format's extension is
				// appended before sanitising.
				String saveTo = progress.resolve(info[0], dateMillis, modified, options.serialNumber, null);
				saveTo = StorageUtils.sanitizeFileName(saveTo + LBitmapCodec.fileExtension(options.format2));
				
				res.entry = f;
				// In skipExisting mode there is no direct output path: the result goes through
				// saveOutput into the storage directory, and the temp file lives in workDirectory.
				if (options.skipExisting)
				{
					res.outputPath = null;
					res.tempPath = options.workDirectory + "/image.tmp";
				}
				else
				{
					res.outputPath = options.directory + "/" + saveTo;
					res.tempPath = options.directory + "/.photoeditor.tmp";
				}
				res.displayName = info[0] + info[1];
				res.fileName = saveTo;
				res.settings = options;
				res.dateMillis = dateMillis;
				res.dateText = dateInfo[0];
				res.modifiedMillis = modified;
				res.targetWidth = 0;
				res.targetHeight = 0;
				res.percent = (i + 1) * 100 / count;
				res.statusDetail = null;
					
				// Existence can only be checked for direct paths; in skipExisting mode, reuse of a
				// cached uri marks the overwrite instead.
				boolean exists = res.outputPath != null && (new File(res.outputPath)).exists();
				if (!options.overwrite && exists)
				{
					res.success = false;
					res.status  = getString(259);
				}
				else if (saveItem(c, res))
				{
					cleanupOutput(res.outputPath, exists);
					res.success = true;
					res.status  = "OK" + ((exists || res.cachedUri) ? " (Overwritten)" : "");
				}
				else
				{
					res.success = false;
					res.status  = "ERROR: " + getStatusMessage();
					res.statusDetail = getStatusDetail();
				}
				
				// The serial number advances only after a successful save; for example, if item 1
				// saves with 5 and item 2 fails with 6, item 3 retries 6.
				if (res.success && progress.isNumbered())
					options.serialNumber += 1L;
			}
			
			// The result of the item during which cancellation was noticed is not published.
			if (isCancelled()) break;
			else publishResult((Object) res);
		}
	}
	
	/**
	 * The thumbnail is deleted only when an existing file was replaced; a media scan follows in
	 * every case when a panel and a path exist.
	 */
	private void cleanupOutput(String path, boolean needThumb)
	{
		if (host != null && path != null)
		{
			Context context = host.getContext();
			if (needThumb) StorageUtils.deleteThumbnail(context, path);
			StorageUtils.scanFile(context, path, null);
		}
	}
	
	@Override
	protected final void onCancelled()
	{
		// Cancelling reactivates the panel, while success deactivates it; both run onReset and
		// drop the panel reference.
		super.onCancelled();
		onReset();
		if (host != null)
		{
			host.setActive(true);
			host = null;
		}
	}
	
	@Override
	protected final void onSuccess()
	{
		super.onSuccess();
		onReset();
		if (host != null)
		{
			host.setActive(false);
			host = null;
		}
	}
}
