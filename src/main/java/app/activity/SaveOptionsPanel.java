/*
 * Builds and shows a tabbed save dialog with JPEG, PNG, GIF, WEBP, PDF and ETC pages, each holding
 * format options above a grid of save-method buttons. updateForBitmap is the entry point: it
 * decides whether the bitmap counts as transparent, caching that per image path and scanning
 * pixels in the background when needed, and then calls rebuild. A button click configures its
 * BaseImageSaver with the page's quality, background colour, extra map and shared export options,
 * then runs it; the saver reports back through a SaveListener that forwards to Host. When the
 * dialog closes, the queued saveActions write the chosen settings to SettingsDatabase. saveState,
 * setPendingState and restoreSaveMethod carry the last clicked method's state across an activity
 * result.
 */
package app.activity;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Space;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;

import app.core.ActivityResult;
import app.curve.ImageInfo;
import app.database.SettingsDatabase;
import app.exif.ColorProfile;
import app.exif.ExifManager;
import app.exif.ImageMetadata;
import app.exif.Resolution;
import app.filename.ImageOptionView;
import app.filename.ImageQualityView;
import app.filename.PaperSizeView2;
import app.resources3.DrawableIds;
import app.stringkeys.ResourceUtils;
import lib.exception.LException;
import lib.image.bitmap.BitmapUtils;
import lib.image.bitmap.LBitmapCodec;
import lib.widget.AlertDialogController;
import lib.widget.BaseDialog;
import lib.widget.ScaleModeView;
import lib.widget.ScrollContainer;
import lib.widget.TabStripLayout;
import lib.widget.ViewUtils;
import logging.Logger;

/**
 * Builds the save dialog with per-format options and save methods.
 * 
 */
public class SaveOptionsPanel {

    /**
     * Host callbacks for save options. A tool that only hands over a bitmap implements the first
     * three; the others default to a new, unmodified image without overwrite or result.
     */
    public interface Host {

        /**
         * Returns the current image document.
         *
         * @return image item
         */
        ImageInfo getDocument();

        /**
         * Returns the current image bitmap.
         *
         * @return bitmap
         */
        Bitmap getBitmap();

        /**
         * Returns the current image path.
         *
         * @return path
         */
        String getImagePath();

        /**
         * Returns the shared click listener.
         *
         * @return click listener
         */
        default View.OnClickListener getClickListener() {
            // With this default, the callbacks' getClickListener hands savers no click listener
            // unless the host overrides it.
            return null;
        }

        /**
         * Resolves an action name.
         *
         * @param name action name
         * @return resolved string
         */
        default String getString(String name) {
            // The callbacks' getSavePath returns this value, so save paths resolve to null unless
            // the host overrides it.
            return null;
        }

        /**
         * Persists a preference value.
         *
         * @param name preference name
         * @param value preference value
         */
        default void setPreference(String name, String value) {
        }

        /**
         * Queues a save task.
         *
         * @param task task item
         */
        default void runTask(ImageItem task) {
        }

        /**
         * Applies a resolution override.
         *
         * @param resolution target resolution
         */
        default void applyOption(Resolution resolution) {
        }

        /**
         * Returns whether the current image is modified.
         *
         * @return true when modified
         */
        default boolean isModified() {
            // The callbacks' shouldBuildResult returns this, so by default savers are told not to
            // build a result.
            return false;
        }

        /**
         * Returns whether advanced mode is active.
         *
         * @return true when overwrite-capable mode is active
         */
        default boolean isAdvancedMode() {
            // Every panel offers OverwriteSaveTask only when this is true, so with the default no
            // overwrite button appears.
            return false;
        }
    }

    private final Context context;
    private final Host host;

    /**
     * Whether the bitmap is treated as transparent; the GIF, JPEG and PDF panels build a
     * background option only when it is true. Set in updateForBitmap and possibly replaced by the
     * background pixel scan before rebuild runs.
     */
    private boolean hasAlpha;
    /**
     * Last clicked save method. saveState reads it, and the dialog's close listener clears it.
     */
    private BaseImageSaver currentMethod;
    /**
     * Image path whose transparency result is cached in savedAlpha, so a repeat call for the same
     * path skips the pixel scan.
     */
    private String lastImagePath;
    private boolean savedAlpha;

    /**
     * Result payload stored by setPendingState and consumed at most once by restoreSaveMethod.
     */
    private ActivityResult pendingState;

    /**
     * Settings-persisting actions registered during rebuild and the panel builders, run in order
     * when the dialog closes.
     */
    private final ArrayList<Runnable> saveActions = new ArrayList<>();

    /**
     * Create save options panel.
     *
     * @param context android context
     * @param host host callbacks
     */
    public SaveOptionsPanel(Context context, Host host) {
        this.context = context;
        this.host = host;
    }

    /**
     * Rebuild UI.
     */
    private void rebuild() {
        // Drops actions from an earlier build so closing this dialog never runs callbacks bound to
        // views from a previous one.
        saveActions.clear();

        final int margin8 = ResourceUtils.dpToPx(context, 8);

        final AlertDialogController alertDialog = new AlertDialogController(context);
        alertDialog.setMinHeight(0, ResourceUtils.dpToPxLarge(context, 52));
        alertDialog.setButtonListener(new AlertDialogController.OnButtonClickListener() {
             @Override
             public void onClick2(AlertDialogController sender, int which) {
                 // Any button press simply dismisses the dialog; settings are written by the close
                 // listener, not here.
                 sender.dismiss3();
             }
        });

        final LinearLayout root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);

        // Index i of this array matches tab i, formatOption[i] and the value stored under
        // Home.Save.Format; "ETC" is the only entry without a codec name.
        final String[] formats = {
                LBitmapCodec.formatName(LBitmapCodec.ImageFormat.JPEG),
                LBitmapCodec.formatName(LBitmapCodec.ImageFormat.PNG),
                LBitmapCodec.formatName(LBitmapCodec.ImageFormat.GIF),
                LBitmapCodec.formatName(LBitmapCodec.ImageFormat.WEBP),
                LBitmapCodec.formatName(LBitmapCodec.ImageFormat.PDF),
                "ETC"
        };
        
        // Only slots 0, 1 and 3 (JPEG, PNG, WEBP) get an option view; the GIF, PDF and ETC slots
        // stay null, which both refresh sites check.
        final ImageOptionsView[] formatOption = new ImageOptionsView[formats.length];

        final TabStripLayout tab = new TabStripLayout(context);
        tab.setAutoMode(true);
        root.addView(tab);

        // The pager gets one page per tab, added in the same order as the tabs below.
        final ScrollContainer pager = new ScrollContainer(context);
        root.addView(pager);

        // initialize ImageOption
        final ImageOptionsView.ExportOptions exportOptions = new ImageOptionsView.ExportOptions();
        // One ExportOptions object is shared by the JPEG, PNG and WEBP option views and their
        // method panels, so an edit in one tab shows in the others and is saved once on close.
        exportOptions.parseOptions(SettingsDatabase.getInstance().getString("Home.Save.ExifOptions", ""));
        final ImageInfo doc = host.getDocument();
        final ExifManager exif = doc.getMetadata();
        final ImageMetadata xmp = exif.getXmpMapper();
        // pass the output density
        exportOptions.addSecondDensity(exif.getOutputDensity());

        // The write-mode source depends on exif.hasTiff(): when true it comes from the global
        // Home.Save.ExifMode setting, otherwise from the document's createExifMode custom tag.
        int showCommentOption;
        boolean saveCreateExifChange = false;
        if (exif.hasTiff()) {
            showCommentOption = 1;
            saveCreateExifChange = true;
            exportOptions.format = ExifManager.parseWriteMode(SettingsDatabase.getInstance().getString("Home.Save.ExifMode", ""), false);
        } else {
            showCommentOption = 0;
            // Tag "1" maps to format 0 and any other value, including a missing tag, maps to 3;
            // the close action reverses this by writing "1" for format 0 and "0" for anything
            // else.
            if ("1".equals(exif.getCustomTag("createExifMode"))) {
                exportOptions.format = 0;
            } else {
                exportOptions.format = 3;
            }
        }

        // All three option views share the same xmp mapper, export options and document; only the
        // image format differs.
        formatOption[0] = new ImageOptionsView(context, showCommentOption, false, xmp, exportOptions, doc);
        formatOption[0].setImageFormat(LBitmapCodec.ImageFormat.JPEG);
        formatOption[1] = new ImageOptionsView(context, showCommentOption, false, xmp, exportOptions, doc);
        formatOption[1].setImageFormat(LBitmapCodec.ImageFormat.PNG);
        formatOption[3] = new ImageOptionsView(context, showCommentOption, false, xmp, exportOptions, doc);
        formatOption[3].setImageFormat(LBitmapCodec.ImageFormat.WEBP);

        // Copied into a final local so the anonymous Runnable below can capture it.
        final boolean saveCreateExif = saveCreateExifChange;
        // Runs on close: stores the export options as a query string, then stores the write mode
        // globally or in the document tag, matching where it was read from above.
        saveActions.add(new Runnable() {
            @Override
            public void run() {
                final SettingsDatabase db = SettingsDatabase.getInstance();
                db.putString("Home.Save.ExifOptions", exportOptions.toQueryString());

                if (saveCreateExif) {
                    db.putString("Home.Save.ExifMode", ExifManager.formatWriteMode(exportOptions.format, false));
                } else {
                    exif.setCustomTag("createExifMode", (exportOptions.format == 0) ? "1" : "0");
                }
            }
        });
        
        // Pages and tabs must be added in the formats order, because the selected tab index is
        // used to index both formats and formatOption.
        pager.addView(createJpegPanel(alertDialog, margin8, exportOptions, formatOption[0]));
        tab.addTab(LBitmapCodec.formatLabel(LBitmapCodec.ImageFormat.JPEG));
        pager.addView(createPngPanel(alertDialog, margin8, exportOptions, formatOption[1]));
        tab.addTab(LBitmapCodec.formatLabel(LBitmapCodec.ImageFormat.PNG));
        pager.addView(createGifPanel(alertDialog, margin8));
        tab.addTab(LBitmapCodec.formatLabel(LBitmapCodec.ImageFormat.GIF));
        pager.addView(createWebpPanel(alertDialog, margin8, exportOptions, formatOption[3]));
        tab.addTab(LBitmapCodec.formatLabel(LBitmapCodec.ImageFormat.WEBP));
        pager.addView(createPdfPanel(alertDialog, margin8));
        tab.addTab(LBitmapCodec.formatLabel(LBitmapCodec.ImageFormat.PDF));
        pager.addView(createEtcPanel(alertDialog, margin8));
        tab.addTab(formats[5]);
        
        // apply preferred selection
        int selectedFilter = 0;
        // Falls back to the JPEG name; a stored value that matches no entry leaves selectedFilter
        // at 0, the JPEG tab.
        final String selectionFilter = SettingsDatabase.getInstance().getString("Home.Save.Format", formats[0]);
        for (int i=0;i<formats.length;i++) {
            if (selectionFilter.equals(formats[i])) {
                selectedFilter = i;
                break;
            }
        }

        tab.setSelectedItem(selectedFilter);
        tab.setPager(pager, true);
        // Refreshes the initially selected tab's option view; an exception is logged so the dialog
        // still opens.
        if (formatOption[selectedFilter] != null) {
            try {
                formatOption[selectedFilter].refresh();
            } catch (Exception e) {
                Logger.error(e);
            }
        }

        // Refreshes the option view of a tab when its text listener fires; GIF, PDF and ETC have
        // none and are skipped.
        tab.addTabTextListener(new TabStripLayout.OnTabTextListener() {
            @Override
            public void onTabText(int index, String text) {
                final ImageOptionsView v = formatOption[index];

                if (v != null) {
                    try {
                        v.refresh();
                    } catch (Exception e) {
                        Logger.error(e);
                    }
                }
            }
        });

        alertDialog.setCloseListener(new AlertDialogController.OnCloseListener() {
            @Override
            public void onClose(AlertDialogController dlg) {
                // Records the selected tab, runs each save action, then clears the list and the
                // current method.
                final SettingsDatabase db = SettingsDatabase.getInstance();
                // The saved-options actions run from the close listener. Math.max
                // guards against a -1 selection, which would index outside formats.
                db.putString("Home.Save.Format", formats[Math.max(tab.getSelectedItem(), 0)]);

                // Each action has its own try block, so one failing action does not stop the later
                // ones from saving.
                for (Runnable action : saveActions) {
                    try {
                        action.run();
                    } catch (Exception e) {
                        Logger.error(e);
                    }
                }
                // Cleared so the actions cannot run a second time.
                saveActions.clear();

                // After close, saveState finds no method and stores nothing.
                currentMethod = null;
            }
        });

        alertDialog.setCustomView(root);
        alertDialog.setCustomViewMode(0);
        alertDialog.setSize(420, 0);
        alertDialog.show();
    }

    /**
     * Create ETC panel with print options.
     * 
     * @param alertDialog alert dialog
     * @param margin8 dp for 8 pixels
     * @return view
     */
    private View createEtcPanel(final AlertDialogController alertDialog, int margin8) {
        // Raw map carrying "ScaleMode" as an Integer; the print method receives it as its exif
        // data on click, since this panel has no background option.
        final HashMap map = new HashMap();

        final LinearLayout rootLayout = new LinearLayout(context);
        rootLayout.setGravity(Gravity.CENTER_VERTICAL);
        rootLayout.setOrientation(LinearLayout.HORIZONTAL);

        final ScaleModeView scaleMode = new ScaleModeView(context);
        scaleMode.setStretchEnabled(false);
        // A scale-mode change updates the map and persists the mode name right away rather than
        // waiting for the close listener.
        scaleMode.setOnScaleModeChangedListener(new ScaleModeView.OnScaleModeChangedListener() {
            @Override
            public void onScaleModeChanged(int sender) {
                map.put("ScaleMode", sender);

                SettingsDatabase.getInstance().putString("Home.Save.Print.Fit", scaleMode.getScaleModeName());
            }
        });
        rootLayout.addView(scaleMode, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        scaleMode.setScaleModeByName(SettingsDatabase.getInstance().getString("Home.Save.Print.Fit", ""));
        // Puts the restored mode into the map explicitly, so the map holds a value even when no
        // change event has fired.
        map.put("ScaleMode", scaleMode.getScaleMode());

        // The ETC page offers print only.
        BaseImageSaver[] methods = new BaseImageSaver[] {
                new SavePrintTask(context)
        };

        // customViews lines up with methods by index, so rootLayout sits beside the print button
        // and takes the row's remaining two slots; format is UNKNOWN and quality, background and
        // export options are absent.
        final View root = createMethodPanel(methods, new View[] {
                rootLayout
        }, LBitmapCodec.ImageFormat.UNKNOWN, null, null, null, map, alertDialog);
        root.setPadding(margin8, margin8, margin8, margin8);

        // setup scroll view
        final ScrollView v = new ScrollView(context);
        v.setScrollbarFadingEnabled(false);
        v.addView(root);
        return v;
    }

    /**
     * Create GIF
     * 
     * @param alertDialog alert dialog
     * @param margin8 dp for 8 pixels
     * @return view
     */
    private View createGifPanel(final AlertDialogController alertDialog, int margin8) {
        final LinearLayout root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(margin8, margin8, margin8, margin8);

        // alpha option is optional - setup only alpha available
        final ImageOptionView alphaOption = (hasAlpha) ? new ImageOptionView(context, LBitmapCodec.ImageFormat.GIF) : null;

        // Null entries are skipped by createMethodPanel: storage needs SAF enabled, and overwrite
        // needs advanced mode and a document whose codec is GIF.
        BaseImageSaver[] methods = new BaseImageSaver[] {
                new SaveToGalleryMethod(context),
                new SaveMethodShare(context),
                new SaveAsFragment(context),
                AppSettings.isSafEnabled() ? new StorageSaveTask(context) : null,
                (host.isAdvancedMode() && (host.getDocument().getCodec() == LBitmapCodec.ImageFormat.GIF)) ? new OverwriteSaveTask(context) : null,
                new ClipboardSaveMethod(context)
        };

        // GIF passes no quality view, so savers get quality 0; with no map, a click that has a
        // background option builds a fresh HashMap.
        root.addView(createMethodPanel(methods, null, LBitmapCodec.ImageFormat.GIF, null, alphaOption, null, null, alertDialog));

        // setup alpha - if available
        if (alphaOption != null) {
            // Weighted Space pushes the alpha option to the bottom, which works because
            // setFillViewport below stretches root to the scroll view's height.
            root.addView(new Space(context), new LinearLayout.LayoutParams(1, 0, 1));

            final LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            lp.topMargin = margin8;
            root.addView(alphaOption, lp);
        }

        // setup scroll view
        final ScrollView v = new ScrollView(context);
        v.setScrollbarFadingEnabled(false);
        v.setFillViewport(true);
        v.addView(root);
        return v;
    }

    /**
     * Create JPEG
     * 
     * @param alertDialog alert dialog
     * @param margin8 dp for 8 pixels
     * @param exportOptions metadata options
     * @param imageOption xmp options
     * @return view
     */
    private View createJpegPanel(final AlertDialogController alertDialog, int margin8, final ImageOptionsView.ExportOptions exportOptions, final ImageOptionsView imageOption) {
        final LinearLayout root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(margin8, margin8, margin8, margin8);

        // default layout params with a bottom margin
        final LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // This one LayoutParams object is used for both the quality view and the option view.
        lp.bottomMargin = margin8;

        // quality option
        final HashMap map = new HashMap();

        // Falls back to 95 when no JPEG quality has been stored.
        int jpegQuality = SettingsDatabase.getInstance().getInt("Home.Save.JpegQuality", 95);

        final ImageQualityView jpegQualityView = new ImageQualityView(context, LBitmapCodec.ImageFormat.JPEG, true, true, map);
        jpegQualityView.setQuality(jpegQuality);
        jpegQualityView.setDefaultQuality(95);
        root.addView(jpegQualityView, lp);

        // add imageOption
        root.addView(imageOption, lp);
        // Registers the quality view for notification whenever export options change in the option
        // view.
        imageOption.setOnExifOptionChangedListener(jpegQualityView);

        // Stores the slider's JPEG quality when the dialog closes.
        saveActions.add(new Runnable() {
            @Override
            public void run() {
                final SettingsDatabase db = SettingsDatabase.getInstance();
                db.putInt("Home.Save.JpegQuality", jpegQualityView.getQuality());
            }
        });
        
        // alpha option is optional - setup only alpha available
        final ImageOptionView alphaOption = (hasAlpha) ? new ImageOptionView(context, LBitmapCodec.ImageFormat.JPEG) : null;

        // setup fill transparent color options - if available
        if (alphaOption != null) {
            // Registers the quality view for notification when the background fill option changes.
            alphaOption.setOnImageBackgroundOptionChangedListener(jpegQualityView);
        }

        // Estimates output size by encoding the host bitmap at the requested quality with the
        // view's subsampling, the chosen background (black without an alpha option) and the
        // deflated ICC profile; returns -1 if LException is thrown.
        jpegQualityView.setSizeCalculator(new ImageQualityView.SizeCalculator() {
            @Override
            public int calculate(int sender) {
                try {
                    int bgColor = (alphaOption != null) ? alphaOption.getImageBackgroundColor() : Color.BLACK;
                    return LBitmapCodec.calculateJpegSize(host.getBitmap(), sender, jpegQualityView.getSubsampling(), bgColor, ColorProfile.getDeflatedProfile(exportOptions.iccProfile));
                } catch (LException e) {
                    Logger.error(e);
                }
                return -1;
            }
        });

        // JPEG is the only page offering wallpaper; the null rules for storage and overwrite match
        // the GIF page with JPEG as the codec.
        BaseImageSaver[] methods = new BaseImageSaver[] {
                new SaveToGalleryMethod(context),
                new SaveMethodShare(context),
                new SaveWallpaperMethod(context),
                new SaveAsFragment(context),
                AppSettings.isSafEnabled() ? new StorageSaveTask(context) : null,
                (host.isAdvancedMode() && (host.getDocument().getCodec() == LBitmapCodec.ImageFormat.JPEG)) ? new OverwriteSaveTask(context) : null,
                new ClipboardSaveMethod(context)
        };

        // JPEG passes every option source: quality view, background option, shared export options
        // and the quality map.
        root.addView(createMethodPanel(methods, null, LBitmapCodec.ImageFormat.JPEG, jpegQualityView, alphaOption, exportOptions, map, alertDialog));

        // setup alpha - if available
        if (hasAlpha) {
            // The alpha option goes below the method grid with a top margin.
            final LinearLayout.LayoutParams lp0 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            lp0.topMargin = margin8;
            root.addView(alphaOption, lp0);
        }

        // setup scroll view
        final ScrollView v = new ScrollView(context);
        v.setScrollbarFadingEnabled(false);
        v.addView(root);
        return v;
    }

    /**
     * Create PDF export panel.
     * 
     * @param alertDialog alert dialog
     * @param margin8 dp for 8 pixels
     * @return view root
     */
    private View createPdfPanel(final AlertDialogController alertDialog, int margin8) {
        final LinearLayout root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(margin8, margin8, margin8, margin8);

        // default layout params with a bottom margin
        final LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.bottomMargin = margin8;

        // quality option
        final HashMap map = new HashMap();

        // Falls back to 95 when no PDF quality has been stored.
        int pdfQuality = SettingsDatabase.getInstance().getInt("Home.Save.PDF.Quality", 95);

        final ImageQualityView pdfQualityView = new ImageQualityView(context, LBitmapCodec.ImageFormat.PDF, false, true, map);
        pdfQualityView.setQuality(pdfQuality);
        pdfQualityView.setDefaultQuality(95);
        root.addView(pdfQualityView, lp);

        // add PDF option
        final PaperSizeView2 pdfOption = new PaperSizeView2(context, "Home.Save.PDF.PageOption", map);
        root.addView(pdfOption);
        // On close, stores the PDF quality and lets the paper-size view save itself.
        saveActions.add(new Runnable() {
            @Override
            public void run() {
                final SettingsDatabase db = SettingsDatabase.getInstance();
                db.putInt("Home.Save.PDF.Quality", pdfQualityView.getQuality());
                pdfOption.save();
            }
        });

        // alpha option is optional - setup only alpha available
        final ImageOptionView alphaOption = (hasAlpha) ? new ImageOptionView(context, LBitmapCodec.ImageFormat.PDF) : null;

        // PDF offers no gallery or wallpaper save.
        BaseImageSaver[] methods = new BaseImageSaver[] {
                new SaveMethodShare(context),
                new SaveAsFragment(context),
                AppSettings.isSafEnabled() ? new StorageSaveTask(context) : null,
                (host.isAdvancedMode() && (host.getDocument().getCodec() == LBitmapCodec.ImageFormat.PDF)) ? new OverwriteSaveTask(context) : null,
                new ClipboardSaveMethod(context)
        };

        // No export options here, so configure gets the fallbacks format 1, flags 0, ICC profile 0
        // and null density.
        root.addView(createMethodPanel(methods, null, LBitmapCodec.ImageFormat.PDF, pdfQualityView, alphaOption, null, map, alertDialog));

        // setup alpha - if available
        if (alphaOption != null) {
            // Weighted Space pushes the alpha option to the bottom of the filled viewport, as on
            // the GIF page.
            root.addView(new Space(context), new LinearLayout.LayoutParams(1, 0, 1));

            final LinearLayout.LayoutParams lp0 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            lp0.topMargin = margin8;
            root.addView(alphaOption, lp0);
        }

        // setup scroll view
        final ScrollView v = new ScrollView(context);
        v.setScrollbarFadingEnabled(false);
        v.setFillViewport(true);
        v.addView(root);
        return v;
    }

    /**
     * Create PNG panel
     * 
     * @param alertDialog alert dialog
     * @param margin8 dp for 8 pixels
     * @param exportOptions metadata options
     * @param imageOption xmp options
     * @return view
     */
    private View createPngPanel(final AlertDialogController alertDialog, int margin8, final ImageOptionsView.ExportOptions exportOptions, final ImageOptionsView imageOption) {
        final LinearLayout root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(margin8, margin8, margin8, margin8);

        // default layout params with a bottom margin
        final LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // Bottom margin for the option view above the method grid.
        lp.bottomMargin = margin8;

        // add imageOption
        root.addView(imageOption, lp);

        // add save methods
        BaseImageSaver[] methods = new BaseImageSaver[] {
                new SaveToGalleryMethod(context),
                new SaveMethodShare(context),
                new SaveAsFragment(context),
                AppSettings.isSafEnabled() ? new StorageSaveTask(context) : null,
                (host.isAdvancedMode() && (host.getDocument().getCodec() == LBitmapCodec.ImageFormat.PNG)) ? new OverwriteSaveTask(context) : null,
                new ClipboardSaveMethod(context)
        };
        // PNG has no quality view, background option or map, so savers get quality 0, black
        // background and null exif data.
        root.addView(createMethodPanel(methods, null, LBitmapCodec.ImageFormat.PNG, null, null, exportOptions, null, alertDialog));

        // setup scroll view
        final ScrollView v = new ScrollView(context);
        v.setScrollbarFadingEnabled(false);
        v.addView(root);

        return v;
    }

    /**
     * Create method panel
     *
     * @param methods methods
     * @param customViews custom views (nullable)
     * @param format image format
     * @param quality quality view (nullable)
     * @param bgOptions background options (nullable)
     * @param exportOptions export options (nullable)
     * @param map extra map (nullable)
     * @param alertDialog dialog to dismiss (nullable)
     * @return panel view
     */
    private View createMethodPanel(final BaseImageSaver[] methods, final View[] customViews,
                          final LBitmapCodec.ImageFormat format,
                          final ImageQualityView quality, final ImageOptionView bgOptions,
                          final ImageOptionsView.ExportOptions exportOptions, final HashMap map,
                          final AlertDialogController alertDialog) {
        // Vertical stack of horizontal rows, each three slots wide.
        final LinearLayout methodRoot = new LinearLayout(context);
        methodRoot.setOrientation(LinearLayout.VERTICAL);

        // One listener instance is shared by every method in this panel.
        final BaseImageSaver.SaveListener methodCallbacks = createMethodCallbacks(alertDialog);

        final int padding4 = ResourceUtils.dpToPx(context, 4);
        final int size64 = ResourceUtils.dpToPx(context, 64);

        final LinearLayout.LayoutParams lp64 = new LinearLayout.LayoutParams(size64, size64);
        final LinearLayout.LayoutParams lpCenter = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
        // Each button weighs 1, a custom view 2 and a trailing spacer 3 - lx, so each row's
        // weights total 3 and buttons keep the same width across rows.
        final LinearLayout.LayoutParams lpWeight = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT, 1);

        // compute layout
        LinearLayout ll = null;
        // lx counts slots used in row ll; ll is null when the next item starts a new row.
        int lx = 0;
        for (int i = 0; i < methods.length; i++) {
            final BaseImageSaver method = methods[i];
            // Null methods are skipped without using a slot or a custom-view entry.
            if (method == null) {
                continue;
            }

            // customViews is indexed by the same i as methods, so when given it must be at least
            // as long as methods.
            final View methodView = (customViews != null) ? customViews[i] : null;

            // rows hold 3 slots; a method with a custom view starts a new row
            if ((methodView != null) && (ll != null) && (lx > 0)) {
                ll.addView(new Space(context), new LinearLayout.LayoutParams((3 - lx) * (size64 + padding4 * 2), -1, 3 - lx));
                ll = null;
                lx = 0;
            }

            final LinearLayout methodLayout = new LinearLayout(context);
            methodLayout.setOrientation(LinearLayout.VERTICAL);
            methodLayout.setGravity(Gravity.CENTER_HORIZONTAL);
            methodLayout.setPadding(padding4, padding4, padding4, padding4);
            methodLayout.setBackgroundResource(DrawableIds.itemBackground);

            // create view
            final ImageView icon = ViewUtils.createImageView(context);
            icon.setScaleType(ImageView.ScaleType.CENTER);
            // The icon drawable is resolved from the method's request code.
            icon.setImageDrawable(ResourceUtils.getDrawable(context, method.getRequestCode()));
            methodLayout.addView(icon, lp64);

            // create textview
            final int textSize = ResourceUtils.getTextSize(context);
            final TextView tv = ViewUtils.createGravityTextView(context, Gravity.CENTER_HORIZONTAL);
            ViewUtils.setTextSizePx(tv, textSize);
            ViewUtils.setBreakStrategy(tv, 2);
            tv.setMaxLines(3);
            tv.setText(method.getLabel());

            methodLayout.addView(tv, lpCenter);

            // The listener is set at build time; per-click settings are applied in the click
            // handler.
            method.setListener(methodCallbacks);
            methodLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View sender) {
                    // Pages without a quality view send quality 0.
                    final int imageQuality = (quality != null) ? quality.getQuality() : 0;

                    final HashMap exif;
                    final int alphaBackgroundColor;
                    // With a background option, its values are written into the shared map,
                    // overwriting the previous click's values, or into a fresh map when the page
                    // has none; without one the map passes through as it is, possibly null, with a
                    // black background.
                    if (bgOptions != null) {
                        alphaBackgroundColor = bgOptions.getImageBackgroundColor();
                        final HashMap exifData = (map != null) ? map : new HashMap();
                        bgOptions.putOptions(exifData);

                        exif = exifData;
                    } else {
                        alphaBackgroundColor = Color.BLACK;
                        exif = map;
                    }

                    method.setExifData(exif);
                    // Without export options, the saver gets format 1, flags 0, ICC profile 0 and
                    // a null density.
                    method.configure(host.getDocument().getName(), format, imageQuality, alphaBackgroundColor,
                            (exportOptions != null) ? exportOptions.format : 1,
                            (exportOptions != null) ? exportOptions.flags : 0L,
                            (exportOptions != null) ? exportOptions.iccProfile : 0,
                            (exportOptions != null) ? exportOptions.currentDensity() : null
                    );

                    // Logs bitmap info, then runs the saver; the method is recorded as current
                    // only after execute returns.
                    method.logBitmapInfo();
                    method.execute();

                    // mark current method selection
                    currentMethod = method;
                }
            });

            // create a new row if needed
            if (ll == null) {
                // Rows are created lazily, so no empty row is added when trailing methods are
                // null.
                ll = new LinearLayout(context);
                ll.setOrientation(LinearLayout.HORIZONTAL);
                methodRoot.addView(ll);
            }

            ll.addView(methodLayout, lpWeight);
            lx ++;

            // add view if available
            if (methodView != null) {
                // The custom view spans two slots: twice the 64 dp icon plus both 4 dp paddings.
                ll.addView(methodView, new LinearLayout.LayoutParams((size64 + padding4 * 2) * 2 , -1, 2));
                lx += 2;
            }

            // start a new row once 3 slots are used
            if (lx >= 3) {
                ll = null;
                lx = 0;
            }
        }

        // Pads the last partial row; with five methods the second row has lx = 2, so a one-slot
        // Space keeps those buttons the same width as the full row above.
        if ((ll != null) && (lx > 0)) {
            ll.addView(new Space(context), new LinearLayout.LayoutParams((3 - lx) * (size64 + padding4 * 2), -1, 3 - lx));
        }

        return methodRoot;
    }

    /**
     * Forwards every saver callback to the host. alertDialog is null on the restore path, where
     * release does nothing.
     */
    private BaseImageSaver.SaveListener createMethodCallbacks(final AlertDialogController alertDialog) {
        return new BaseImageSaver.SaveListener() {
            @Override
            public ImageInfo getImageOptions() {
                return host.getDocument();
            }

            @Override
            public void onSaved(ImageItem task) {
                try {
                    // A failing host task is logged instead of propagating back into the saver.
                    host.runTask(task);
                } catch (Exception e) {
                    Logger.error(e);
                }
            }

            @Override
            public void onSettingsChanged(Resolution option) {
                host.applyOption(option);
            }

            @Override
            public boolean shouldBuildResult() {
                // Savers build a result only when the host reports the image as modified.
                return host.isModified();
            }

            @Override
            public Bitmap getBitmap() {
                return host.getBitmap();
            }

            @Override
            public void onFileNameChosen(String key, String value) {
                host.setPreference(key, value);
            }

            @Override
            public void release() {
                if (alertDialog != null) {
                    // A saver calling release closes the save dialog, which triggers its close
                    // listener.
                    alertDialog.dismiss3();
                }
            }

            @Override
            public View.OnClickListener getClickListener() {
                return host.getClickListener();
            }

            @Override
            public String getSavePath(String action) {
                // The action name is resolved through host.getString, which returns null by
                // default.
                return host.getString(action);
            }
        };
    }

    /**
     * Create WEBP panel.
     * 
     * @param alertDialog alert dialog
     * @param margin8 dp for 8 pixels
     * @param exportOptions metadata options
     * @param imageOption xmp options
     * @return view
     */
    private View createWebpPanel(final AlertDialogController alertDialog, int margin8, final ImageOptionsView.ExportOptions exportOptions, final ImageOptionsView imageOption) {
        final LinearLayout root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(margin8, margin8, margin8, margin8);

        // default layout params with a bottom margin
        final LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.bottomMargin = margin8;

        // quality option
        final HashMap map = new HashMap();

        // Falls back to 100 when no WebP quality has been stored.
        int webPQuality = SettingsDatabase.getInstance().getInt("Home.Save.WebP.Quality", 100);

        final ImageQualityView webPQualityView = new ImageQualityView(context, LBitmapCodec.ImageFormat.WEBP, false, false, map);
        webPQualityView.setQuality(webPQuality);
        webPQualityView.setDefaultQuality(100);
        root.addView(webPQualityView, lp);

        // add WebP option
        root.addView(imageOption, lp);

        // Stores the WebP quality when the dialog closes.
        saveActions.add(new Runnable() {
            @Override
            public void run() {
                final SettingsDatabase db = SettingsDatabase.getInstance();
                db.putInt("Home.Save.WebP.Quality", webPQualityView.getQuality());
            }
        });

        // Same method set and null rules as PNG, with WEBP as the overwrite codec.
        BaseImageSaver[] methods = new BaseImageSaver[] {
                new SaveToGalleryMethod(context),
                new SaveMethodShare(context),
                new SaveAsFragment(context),
                AppSettings.isSafEnabled() ? new StorageSaveTask(context) : null,
                (host.isAdvancedMode() && (host.getDocument().getCodec() == LBitmapCodec.ImageFormat.WEBP)) ? new OverwriteSaveTask(context) : null,
                new ClipboardSaveMethod(context)
        };

        // No background option, so WebP saves always use a black background and the quality map as
        // exif data.
        root.addView(createMethodPanel(methods, null, LBitmapCodec.ImageFormat.WEBP, webPQualityView, null, exportOptions, map, alertDialog));

        // setup scroll view
        final ScrollView v = new ScrollView(context);
        v.setScrollbarFadingEnabled(false);
        v.addView(root);
        return v;
    }

    /**
     * Restore save method state
     */
    public void restoreSaveMethod() {
        // Nothing pending means no saver to resume.
        if (pendingState == null) {
            return;
        }

        final ActivityResult args = pendingState;
        // Cleared before any checks, so a payload is consumed at most once even when a branch
        // below returns early.
        pendingState = null;

        final String type = args.bundle.getString("SaveMethod");
        final Bundle saveState = args.bundle.getBundle("SaveMethodState");
        // Both keys written by saveState must be present; otherwise the payload is dropped.
        if ((type == null) || (saveState == null)) {
            return;
        }

        // Type strings are compared to what currentMethod.getName() returned when saveState ran.
        if ("SaveMethodStorage".equals(type)) {
            // A storage result is handled only when it belongs to request group 2040; the saver is
            // rebuilt from its saved bundle, given dialog-less callbacks, then handed the result
            // code and data.
            if (args.isSameRequestGroup(2040)) {
                final StorageSaveTask method = new StorageSaveTask(context);
                method.restoreState(saveState);
                method.setListener(createMethodCallbacks(null));
                method.onSaveUriResult(args.resultCode, args.data);
            }
        } else
        if ("SaveMethodAs".equals(type)) {
            // The save-as and gallery branches pass the whole result to static handlers; the saved
            // method bundle is not used for them.
            SaveAsFragment.handleDirectoryPick(context, args);
        } else
        if ("SaveMethodGallery".equals(type)) {
            SaveToGalleryMethod.exportToGallery(context, args);
        }
    }

    /**
     * Save export panel state.
     *
     * @param args state bundle
     */
    public void saveState(Bundle args) {
        // No method was clicked, or the dialog has closed, so nothing is recorded.
        if (currentMethod == null) {
            return;
        }

        final String type = currentMethod.getName();
        final Bundle state = currentMethod.saveState();

        // These keys are the ones restoreSaveMethod reads back.
        args.putString("SaveMethod", type);
        args.putBundle("SaveMethodState", state);
    }

    /**
     * Set pending restore payload from {@link ActivityResult}.
     *
     * @param args pending result payload
     */
    public void setPendingState(ActivityResult args) {
        // Replaces any earlier payload that restoreSaveMethod has not yet consumed.
        pendingState = args;
    }

    /**
     * Refresh current selection
     */
    public void updateForBitmap() {
        // Every path below ends in rebuild, either directly or from the scan dialog's dismiss
        // callback.
        final Bitmap bitmap = host.getBitmap();
        // No bitmap: clears the cache and treats the image as opaque.
        if (bitmap == null) {
            hasAlpha = false;
            lastImagePath = null;
            savedAlpha = false;
            rebuild();
            return;
        }

        final String bitmapPath = host.getImagePath();

        final boolean hasAlpha0 = bitmap.hasAlpha();
        // Same path as last time: reuses savedAlpha, which holds the earlier scan's result. For
        // example, if the first call found no transparent pixels, savedAlpha is false and this
        // call rebuilds without an alpha option and without scanning again.
        if ((lastImagePath != null) && lastImagePath.equals(bitmapPath)) {
            hasAlpha = savedAlpha;
            rebuild();
            return;
        }

        // New path: starts from the bitmap's own flag and caches it under this path.
        hasAlpha = hasAlpha0;
        lastImagePath = bitmapPath;
        savedAlpha = hasAlpha0;

        // no alpha - run normal routine
        if (!hasAlpha0) {
            rebuild();
            return;
        }

        // bitmap reports alpha - check its pixels against the alpha threshold
        final BaseDialog alertDialog = new BaseDialog(context);
        alertDialog.setDismissCallback(new BaseDialog.DismissCallback() {
            @Override
            public void onDismiss(BaseDialog sender) {
                // Caches the scan result so the next call for the same path skips the scan.
                savedAlpha = hasAlpha;
                rebuild();
            }
        });

        // run the pixel check in the background
        alertDialog.runInBackground(new Runnable() {
            @Override
            public void run() {
                // Replaces hasAlpha with the scan result, passing 254 as the threshold; this is
                // read in the dismiss callback.
                hasAlpha = BitmapUtils.hasTransparentPixels(host.getBitmap(), 254);
            }
        });
    }
}
