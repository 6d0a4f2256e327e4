/*
 * Copies user-picked font files into a target folder, or a subfolder of it, as a background task
 * and reports each file to an InstallProgressListener. doInBackground checks each name for a .ttf
 * or .otf ending, counts files already present against a cap of 5000, streams the file and stores
 * a colored result line in copiedItems. reportProgress turns each published index into a
 * percentage and that line, and onSuccess or onCancelled end the run with the failure count and
 * the first error code.
 */
package app.activity;

import android.content.Context;
import android.net.Uri;
import android.text.SpannableStringBuilder;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

import app.compat2.UriStreams;
import app.fs.FileOps;
import app.fs.StreamUtils;
import app.shape.FontLoader;
import app.storage.StorageUtils;
import app.storage2.BackgroundTask;
import app.storage2.TemplateFormatter;
import app.stringkeys.ResourceUtils;
import app.resources3.ColorIds;
import lib.exception.LException;
import logging.Logger;

/**
 * 后台字体复制任务，将 TTF/OTF 字体文件复制到目标目录。
 */
public class FontInstaller extends BackgroundTask {

	/**
	 * Error code of the first failed copy; later failures do not replace it.
	 */
	private String firstError;
	final private Context context;
	final private ArrayList<Uri> fileUris;
	final private String targetDir;
	final private String subDir;
	final private ArrayList<CharSequence> copiedItems;
	final private InstallProgressListener listener;
	/**
	 * Incremented only in the copy catch block, so it counts failed files; onCopyFinished is told
	 * whether it is above zero.
	 */
	private int successCount;
	final private int errorColor;
	final private String skippedMessage;

	/**
	 * 构造复制任务。
	 * @param context 上下文
	 * @param fileUris 待复制文件的 URI 列表
	 * @param targetDir 目标目录路径
	 * @param subDir 子目录名（可为空）
	 * @param listener 复制进度回调
	 */
	public FontInstaller(Context context, ArrayList<Uri> fileUris, String targetDir, String subDir, InstallProgressListener listener) {
		super("FontCopyTask");
		this.context = context;
		this.fileUris = fileUris;
		this.targetDir = targetDir;
		this.subDir = subDir;
		this.copiedItems = new ArrayList<>(fileUris.size());
		this.listener = listener;
		this.successCount = 0;
		this.errorColor = ResourceUtils.getColor(context, ColorIds.ERROR);
		this.skippedMessage = ResourceUtils.getString(context, 327);
	}

	@Override
	protected void doInBackground() {
		File dstFolder;
		HashMap<String, Boolean> installedFonts;
		// 确定目标路径和字体标记前缀（根目录或子目录）
		String prefix;
		String path;
		// The prefix forms the font loader key: for subDir "a" and file "x.ttf" the key is
		// "*a/x.ttf", and without a subfolder it is "*x.ttf".
		if (subDir.isEmpty()) {
			dstFolder = new File(targetDir);
			path = targetDir;
			prefix = "*";
		} else {
			path = targetDir + "/" + subDir;
			dstFolder = new File(path);
			prefix = "*" + subDir + "/";
		}
		// 收集目标目录中已存在的文件，用于限制字体总数
		installedFonts = new HashMap<>();
		File[] files;
		if (dstFolder.exists() && (files = dstFolder.listFiles()) != null) {
			for (File file : files) {
				if (file.isFile() && !file.getName().startsWith(".")) {
					installedFonts.put(file.getAbsolutePath().toLowerCase(Locale.US), Boolean.TRUE);
				}
			}
		}
		// 逐个复制选中的字体文件
		int count = fileUris.size();
		boolean maxFontsWarning = false;
		for (int i = 0; i < count; i++) {
			Uri uri = fileUris.get(i);
			String name = StorageUtils.getDisplayName(context, uri);
			String lowercaseName = name.toLowerCase(Locale.US);
			String safeName = StorageUtils.sanitizeFileName(name);
			// A leading dot is replaced so the copied file is not hidden and is still counted by
			// the dot filter above.
			if (safeName.startsWith(".")) {
				safeName = "_" + safeName.substring(1);
			}
			String destPath = path + "/" + safeName;

			String errorMsg;
			if (!name.isEmpty() && (lowercaseName.endsWith(".ttf") || lowercaseName.endsWith(".otf"))) {
				installedFonts.put(destPath.toLowerCase(Locale.US), Boolean.TRUE);
				// With 4999 files present, a new name makes 5000 and is copied; the next new name
				// makes 5001 and is refused.
				int existingCount = installedFonts.size();
				if (existingCount <= 5000) {
					InputStream inputStream = null;
					BufferedOutputStream outputStream = null;
					// 复制被取消时删除不完整的文件
					boolean deleteIncomplete = false;
					try {
						inputStream = UriStreams.openInputStream2(context, uri);
						outputStream = new BufferedOutputStream(new FileOutputStream(destPath));
						byte[] buffer = new byte[1024];
						while (true) {
							int read = inputStream.read(buffer, 0, buffer.length);
							if (read == -1) {
								deleteIncomplete = false;
								break;
							}
							outputStream.write(buffer, 0, read);
							// Cancelling between chunks stops the copy and marks the partial file
							// for deletion in finally.
							if (isCancelled()) {
								deleteIncomplete = true;
								break;
							}
						}
						outputStream.close();
						errorMsg = null;
					} catch (Exception | OutOfMemoryError e) {
						Logger.error(e);
						this.successCount++;
						LException handleException = LException.wrap(e);
						errorMsg = handleException.getUserMessage(context);
						if (this.firstError == null) {
							this.firstError = handleException.getCode();
						}
					} finally {
						if (inputStream != null) {
							StreamUtils.closeQuietly(inputStream);
						}
						if (outputStream != null) {
							StreamUtils.closeQuietly(outputStream);
						}
						if (deleteIncomplete) {
							FileOps.deletePathQuietly(destPath);
						}
						// Drops any cached typeface under this key, whatever the outcome of the
						// copy.
						FontLoader.getInstance().removeTypeface(prefix + safeName);
					}
				} else {
					TemplateFormatter templateFormatter = new TemplateFormatter(ResourceUtils.getString(context, 328));
					templateFormatter.set("max", "5000");
					errorMsg = templateFormatter.format();
					maxFontsWarning = true;
				}
			} else {
				// Files with an empty name or without a .ttf or .otf ending get only the skipped
				// message and are not copied.
				errorMsg = this.skippedMessage;
			}
			SpannableStringBuilder msgBuilder = new SpannableStringBuilder();
			msgBuilder.append(name);
			if (errorMsg != null) {
				msgBuilder.append(" : ");
				msgBuilder.append(ResourceUtils.colorText(errorMsg, this.errorColor));
			}
			msgBuilder.append("\n\n");
			copiedItems.add(msgBuilder);
			// A cancelled run stops before publishing, so the line for that file is stored but
			// never reported.
			if (isCancelled()) {
				break;
			}
			publishResult(i);
			// The limit line is published first and then the loop ends, so later files get no line
			// at all.
			if (maxFontsWarning) {
				break;
			}
		}
	}

	@Override
	protected final void onCancelled() {
		super.onCancelled();
		this.listener.onCopyFinished(this.successCount > 0, this.firstError, true);
	}

	@Override
	protected final void onSuccess() {
		super.onSuccess();
		this.listener.onCopyFinished(this.successCount > 0, this.firstError, false);
	}

	@Override
	protected void onResult(Object obj) {
		reportProgress((Integer) obj);
	}

	protected final void reportProgress(Integer num) {
		super.onResult(num);
		int value = num.intValue();
		// Percent of files processed: with 3 files, indices 0, 1 and 2 give 33, 66 and 100.
		int progress = ((value + 1) * 100) / fileUris.size();
		listener.onFileProcessed(progress, (CharSequence) copiedItems.get(value));
	}

	/**
	 * 字体复制进度回调接口。
	 */
	public interface InstallProgressListener {
		/**
		 * 单个文件处理完成回调。
		 * @param progress 复制进度 0-100
		 * @param message 当前文件的复制结果描述
		 */
		void onFileProcessed(int progress, CharSequence message);

		/**
		 * 复制任务完成回调。
		 * @param hasErrors 是否有文件复制失败
		 * @param errorCode 首个错误代码
		 * @param cancelled 是否被取消
		 */
		void onCopyFinished(boolean hasErrors, String errorCode, boolean cancelled);
	}
}
