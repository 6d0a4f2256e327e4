/*
 * Save method that prints the current bitmap through PrintHelper, naming the job after the file
 * name without its extension, or "unknown" when that is empty.
 */
package app.activity;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.graphics.Bitmap;

import lib.exception.LException;
import lib.widget.ErrorReports;
import logging.Logger;
import app.resources3.DrawableIds;
import app.storage.StorageUtils;

public class SavePrintTask extends BaseImageSaver {
	public SavePrintTask(Context context) {
		super(context, "SaveMethodPrint", 389, DrawableIds.icPrint);
	}

	@Override
	public void execute() {
		Bitmap bitmap = getBitmap();
		if (bitmap == null) {
			// Without a bitmap, an error is shown and nothing is printed.
			ErrorReports.showError(getContext(), 404);
			return;
		}

		notifyCompleted();

		Object scaleModeObj = getExifData().get("ScaleMode");
		// A stored ScaleMode of 0 maps to PrintHelper's fit mode (1); any other value, or no
		// Integer value, maps to fill (2).
		int scaleMode = (scaleModeObj instanceof Integer) ? ((Integer)scaleModeObj).intValue() : 2;
		if (scaleMode == 0) {
			scaleMode = 1;
		} else {
			scaleMode = 2;
		}

		String name = StorageUtils.removeExtension(getFileName());
		androidx.print.PrintHelper pj = new androidx.print.PrintHelper(getContext());
		pj.setScaleMode(scaleMode);
		try {
			if (name.isEmpty()) {
				name = "unknown";
			}

			pj.printBitmap(name, bitmap);
		} catch (ActivityNotFoundException ex) {
			Logger.error(ex);
			ErrorReports.showError(getContext(), 45, LException.wrap(ex), true);
			deleteSavedFile();
			return;
		}
		
		// After a print job is handed off, the saved file is cleared and deleted, and completion
		// is reported with no URI.
		clearSavedFile();
		completeWithUri(null);
		deleteSavedFile();
	}
}
