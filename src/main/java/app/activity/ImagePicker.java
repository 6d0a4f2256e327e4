/*
 * Launches the image-picking routes the app offers and decodes their results, using one base
 * request code plus a fixed offset per route: +0 for GET_CONTENT document pickers and non-camera
 * picks from the gallery-apps sheet, +1 for the open-document flow run through StorageHelper, +2
 * for the system photo picker and camera picks from the sheet, +3 for ImageBrowserActivity and +4
 * for FileBrowserActivity. showImageSourceMenu builds a popup whose entries depend on API level
 * and a remote config flag, and each entry calls one of the launchers. When the activity result
 * comes back, the caller passes the same base code to getPickedUri or getPickedUris, which pick
 * the decoding by offset. For +1, launcher and reader each append ".OpenUri" to the config they
 * get, so both must be given the same config. The only shared state is a static cache of the photo
 * picker label, keyed by UI language.
 */
package app.activity;

import android.app.Activity;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.view.View;
import android.widget.LinearLayout;

import androidx.core.content.IntentCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Locale;

import app.prefs.EventReporter;
import app.prefs.RemoteConfig;
import clipboard.ClipboardHelper;
import app.core.CoreActivity;
import app.storage.DeviceInfo;
import app.filename.DialogHelper.Callback;
import lib.widget.AlertDialogController;
import lib.widget.DropdownPopup;
import lib.widget.DropdownPopup.PopupItem;
import lib.widget.ErrorReports;
import lib.widget.ViewUtils;
import app.stringkeys.ResourceUtils;

/**
 * Abstract and made only of static members, so it is used through the class and never
 * instantiated.
 */
public abstract class ImagePicker {

    // =======================================================
    // Interaction
    // =======================================================

    public static void openImageUri( final CoreActivity cActivity, final int requestCode, boolean flagError, String config) {
        // flagError is forwarded as the multi-select flag, and config becomes the base of the
        // ".OpenUri" key, so the result arrives at requestCode + 1.
        openImageUriPicker(cActivity, requestCode, "image/*", flagError, config);
    }

    /** Show an image-source picker popup at an anchor view.
     *  If clipImageListener is non-null, a clipboard option is added. */
    public static void showImageSourceMenu(final CoreActivity activity, final int requestCode, final ClipboardHelper.PickResultListener clipImageListener,
            View anchor, boolean flagForceInline, boolean flagEnablePaste) {
        
        // The items and click handling set on this popup below depend on the API level. Placement
        // is chosen only after the items are set.
        DropdownPopup dropdown = new DropdownPopup(activity);
        
        int currentSDK = Build.VERSION.SDK_INT;
        // The two branches give different meanings to the same item ids: id 0 means the
        // open-document flow here but the GET_CONTENT picker below, so the id checks in each
        // listener must stay paired with their own item list.
        if (currentSDK >= 29) {
            ArrayList<PopupItem> items = new ArrayList<PopupItem>();

            items.add(new PopupItem(0, ResourceUtils.getString(activity, 210)));
            items.add(new PopupItem(1, ResourceUtils.getString(activity, 211)));
            
            // Below API 33 the status stays 0, so the built-in image browser entry (id 2) is
            // offered rather than the system photo picker entry (id 3).
            long status = 0;
            if (currentSDK >= 33) {
                status = RemoteConfig.getLong("builtin_image_picker_overflow");
            }
            // Only an exact remote value of 1 swaps in the system photo picker. Any other value,
            // including 0 when the key is unset or the device is older, keeps the image browser
            // entry.
            if (status == 1) {
                items.add(new PopupItem(3, getPickImagesLabel(activity)));
            } else {
                items.add(new PopupItem(2, ResourceUtils.getString(activity, 227)));
            }
            // The clipboard entry exists only when a listener can receive its result, because that
            // route does not return through an activity result.
            if (clipImageListener != null) {
                items.add(new PopupItem(5, ResourceUtils.getString(activity, 329)));
            }
    
            // Copies the list into an array of the exact size, which is the form setItems takes.
            PopupItem[] popupItems = new PopupItem[items.size()];
            popupItems = items.toArray(popupItems);
            
            // Each id dispatches to a launcher with multi-select off, so results decode with
            // getPickedUri at the offset listed for that launcher.
            dropdown.setItems(popupItems, new DropdownPopup.OnItemClickListener() {
                @Override
                public void onItemClick(DropdownPopup p, int event) {
                    if (event == 0) {
                        // Runs the open-document help flow. The result arrives at requestCode + 1
                        // with the "ImagePicker.OpenUri" key.
                        openImageUriPickerDefault(activity, requestCode, false);
                    } else if (event == 1) {
                        // Opens the gallery-apps sheet, whose result arrives at requestCode or
                        // requestCode + 2 depending on the app chosen.
                        showPhotoPickerSheetDefault(activity, requestCode, false);
                    } else if (event == 2) {
                        // The result arrives at requestCode + 3.
                        startImageBrowserDefault(activity, requestCode, false);
                    } else if (event == 3) {
                        // Reached only when id 3 was added, which requires API 33 or later. The
                        // result arrives at requestCode + 2.
                        startSystemPhotoPickerDefault(activity, requestCode, false);
                    } else if (event == 5) {
                        // Bypasses request codes entirely: the picked clipboard content goes to
                        // clipImageListener.
                        ClipboardHelper.pick(activity, "image/*", clipImageListener);
                    }
                }
            });
        } else {
            // The pre-API 29 list has no open-document or sheet entries. The ids are reused for
            // the GET_CONTENT picker, the image browser and the file browser.
            ArrayList<PopupItem> items = new ArrayList<PopupItem>();

            items.add(new PopupItem(0, ResourceUtils.getString(activity, 210)));
            items.add(new PopupItem(1, ResourceUtils.getString(activity, 227)));
            items.add(new PopupItem(2, ResourceUtils.getString(activity, 213)));
            if (clipImageListener != null) {
                items.add(new PopupItem(5, ResourceUtils.getString(activity, 329)));
            }

            PopupItem[] popupItems = new PopupItem[items.size()];
            popupItems = items.toArray(popupItems);

            dropdown.setItems(popupItems, new DropdownPopup.OnItemClickListener() {
                @Override
                public void onItemClick(DropdownPopup p, int event) {
                    if (event == 0) {
                        // The result arrives at requestCode itself (offset 0).
                        startDocumentPickerDefault(activity, requestCode, false);
                    } else if (event == 1) {
                        startImageBrowserDefault(activity, requestCode, false);
                    } else if (event == 2) {
                        // The result arrives at requestCode + 4 and is returned through the
                        // EXTRA_STREAM path when several Uris are read.
                        startFileBrowserDefault(activity, requestCode, false);
                    } else if (event == 5) {
                        ClipboardHelper.pick(activity, "image/*", clipImageListener);
                    }
                }
            });
        }

        // flagForceInline places the popup above the anchor, otherwise it drops down below it.
        // flagEnablePaste in each case switches to the variant that takes explicit offsets.
        if (flagForceInline) {
            if (flagEnablePaste) { 
                dropdown.showAboveAt(anchor, 2, 10);
            } else {
                dropdown.showAbove(anchor);
            }
        } else {
            if (flagEnablePaste) {
                dropdown.showAsDropDown(anchor, 2, 34, 0, 0, true);
            } else {
                dropdown.showDropDown(anchor);
            }
        }
    }

    /** Returns the label used by the image source picker menu.
     *  Uses the system photo picker label when enabled (API 33+),
     *  otherwise the built-in browse label. */
    public static String getImageSourceLabel(Context context) {
        // Repeats the API-level and remote-flag test used by showImageSourceMenu, so this label
        // matches the entry that the menu actually shows.
        long status = 0;
        int currentSDK = Build.VERSION.SDK_INT;
        if (currentSDK >= 33) {
            status = RemoteConfig.getLong("builtin_image_picker_overflow");
        }
        if (status == 1) {
            return getPickImagesLabel(context);
        }
        return ResourceUtils.getString(context, 227);
    }

    /**
     * Static cache shared by every caller: the language that pickerLabel was last resolved for,
     * and the resolved label itself.
     */
    private static String lastLanguage;
    private static String pickerLabel;

    /** Returns the system photo picker's label, cached per UI language. */
    public static String getPickImagesLabel(Context context) {
        // Below API 33 the system picker action is not available. The callers shown here reach
        // this method only on API 33 or later.
        if (Build.VERSION.SDK_INT >= 33) {
            Resources resources = context.getResources();
            Configuration config = resources.getConfiguration();
            Locale devLocale = ResourceUtils.getLocale(config);

            String language = null;
            if (devLocale != null) {
                language = devLocale.getLanguage();
            }
            // A missing locale or an empty language code is treated as "en", so the cache key is
            // never null after this point.
            if (language == null || language.isEmpty()) {
                language = "en";
            }

            // The intent label is resolved again only when the language changes. For example,
            // calls under "de", "de", then "fr" resolve twice and return the cached value on the
            // second call.
            if ( (lastLanguage == null) || (!lastLanguage.equals(language))) {
                lastLanguage = language;

                Intent intent = new Intent();
                intent.setAction(MediaStore.ACTION_PICK_IMAGES);
                intent.setType("image/*");
			    
                // Uses the label of whatever handles ACTION_PICK_IMAGES for images. When nothing
                // resolves, the fixed "Media" text is cached instead, and that fallback is kept
                // until the language changes.
                pickerLabel = DeviceInfo.resolveIntentLabel(context, intent);
                if (pickerLabel == null) {
                    pickerLabel = "Media";
                }
            }
            return pickerLabel;
        }

        // Returns a fixed literal, never a resolved label.
        return "?????";
    }

    /** Returns offset (0-4) if requestCode matches one of the image picker result codes
     *  starting at baseCode, or -1 if no match. */
    public static int getRequestOffset(int baseCode, int requestCode) {
        // Returns requestCode - baseCode when that difference is 0 to 4, the five offsets used by
        // the launchers. With baseCode 100, request 103 gives 3 and request 105 gives -1.
        if (requestCode == baseCode) {
            return 0;
        } else if (requestCode -1 == baseCode) {
            return 1;
        } else if (requestCode -2 == baseCode) {
            return 2;
        } else if (requestCode -3 == baseCode) {
            return 3;
        } else if (requestCode -4 == baseCode) {
            return 4;
        }
        return -1;
    }

    /** Extracts a single picked image Uri from an activity result (default config). */
    public static Uri getPickedUri(int baseCode, int requestCode, int result, Intent data) {
        return getPickedUriWithConfig(baseCode, requestCode, result, data, "ImagePicker");
    }

    /** Extracts a single picked image Uri from an activity result with explicit config key. */
    public static Uri getPickedUriWithConfig(int baseCode, int requestCode, int result, Intent data, String config) {
        // Offsets 0, 2, 3 and 4 all carry the picked Uri directly in the result intent. Only
        // offset 1 needs StorageHelper.
        if ( ( requestCode == baseCode ) || ( requestCode == baseCode + 2 ) || ( requestCode == baseCode + 3 ) || ( requestCode == baseCode + 4) ) {
            if (result == Activity.RESULT_OK) {
                if (data != null ) {
                    // Can be null if the picker returned no data Uri, for example when a
                    // multi-select picker answered through ClipData only.
                    return data.getData();
                }
            }
        } else if (requestCode == baseCode + 1) {
            if (result == Activity.RESULT_OK) {
                if (data != null ) {
                    // Derives the same key that openImageUriPicker used. With the default config
                    // this is "ImagePicker.OpenUri", and an empty or null config gives a null key.
                    if ( (config == null) || (config.isEmpty()) ) {
                        config = null;
                    } else {
                        config = config + ".OpenUri";
                    }
                    // Delegates to StorageHelper with that key and returns whatever Uri it yields.
                    return StorageHelper.rememberPickedDocument(config, data);
                }
            }
        }
        return null;
    }

    /** Extracts multiple picked image Uris from an activity result (default config). */
    public static ArrayList getPickedUris(int baseCode, int requestCode, int result, Intent data) {
        return getPickedUrisWithConfig(baseCode, requestCode, result, data, "ImagePicker");
    }

    /** Extracts multiple picked image Uris from an activity result with explicit config key. */
    public static ArrayList getPickedUrisWithConfig(int baseCode, int requestCode, int result, Intent data, String config) {
        // Offset 4 is excluded here because the file browser returns its list in an extra rather
        // than in ClipData.
        if ( ( requestCode == baseCode ) || ( requestCode == baseCode + 2 ) || ( requestCode == baseCode + 3 ) ) {

            if (result == Activity.RESULT_OK) {
                if (data != null ) {
                    ArrayList<Uri> list = new ArrayList<Uri>();

                    // Multi-select pickers put all picks in ClipData. Single picks leave it null
                    // and use the data Uri instead.
                    ClipData clipData = data.getClipData();

                    if (clipData == null) {
                        Uri uri = data.getData();
                        // Even in the single case the result is a one-element list, so callers can
                        // treat both cases the same way.
                        list.add(uri);   
                    } else {
                        int i, length;
                        length = clipData.getItemCount();
                        // Items without a Uri are skipped, so the list can be shorter than the
                        // item count, or empty if ClipData has no Uri items.
                        for (i = 0; i < length; i++){
                            ClipData.Item item = clipData.getItemAt(i);

                            Uri uri = item.getUri();                                            
                            if(uri != null) {
                                list.add(uri);
                            }
                        }
                    }
                    
                    return list;
                }
            }

        } else if( requestCode == baseCode + 4 ){
            if (result == Activity.RESULT_OK) {
                if (data != null ) {
                    ArrayList<Uri> list = new ArrayList<Uri>();
                    // The key is the value of Intent.EXTRA_STREAM. It is read with IntentCompat so
                    // the typed getter also works on older API levels.
                    ArrayList<Uri> extraList =  IntentCompat.getParcelableArrayListExtra(data, "android.intent.extra.STREAM", Uri.class);
                    if (extraList == null) {
                        Uri uri = data.getData();
                        list.add(uri);   
                    } else{
                        // Copies the extra's entries into a new list rather than returning the
                        // extra list itself.
                        list.addAll(extraList);
                    }
                    return list;
                }
            }
        } else if ( requestCode == baseCode + 1){
            if (result == Activity.RESULT_OK) {
                if (data != null ) {
                    // The same key derivation as in getPickedUriWithConfig, so it matches the key
                    // that openImageUriPicker used for the multi-document flow.
                    if ( (config == null) || (config.isEmpty()) ) {
                        config = null;
                    } else {
                        config = config + ".OpenUri";
                    }
                    // StorageHelper builds the list for this route.
                    return StorageHelper.collectPickedUris(config, data);
                }
            }
        }
        
        // Null means any of these: the result was not OK, there was no data intent, or requestCode
        // is not one of the five offsets from baseCode.
        return null;
    }

    /** Open built-in file browser filtered by image mimeType (default config). */
    public static void startFileBrowserDefault(CoreActivity activity, int requestCode, boolean flagMultiSelect) {
        startFileBrowser(activity, requestCode, "image/*", flagMultiSelect, "ImagePicker");
    } 

    /** Open built-in file browser filtered by image mimeType with explicit config key. */
    public static void startFileBrowserWithConfig(CoreActivity activity, int requestCode, boolean flagMultiSelect, String config) {
        startFileBrowser(activity, requestCode, "image/*", flagMultiSelect, config);
    } 

    /** Open built-in file browser: launches FileBrowserActivity with GET_CONTENT
     *  intent filtered by mimeType. Results arrive at requestCode + 4. */ 
    public static void startFileBrowser(CoreActivity activity, int requestCode, String mimeType, boolean flagMultiSelect, String config) {
        // An empty config is normalized to null, so the browser receives a null extra instead of
        // an empty string.
        if ( (config == null) || (config.isEmpty()) ) {
            config = null;
        }

        // An explicit component targets the app's own FileBrowserActivity. The GET_CONTENT action
        // and the type set below then tell it what to return.
        Intent intent = new Intent(activity, FileBrowserActivity.class);
        intent.setAction(Intent.ACTION_GET_CONTENT);
        if (flagMultiSelect) {
            intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
        }
        intent.setType(mimeType);
        intent.putExtra("FileBrowserActivity.extra.CONFIG", config);
        // Offset 4 lets the result readers recognize this browser's reply and read it from
        // EXTRA_STREAM.
        activity.startActivitySafely(intent, requestCode + 4, 0);
    }

    /** Open built-in multi-selection file browser filtered by mimeType. */
    public static void startMultiFileBrowser(CoreActivity activity, int requestCode, String mimeType, String config) {
        if ( (config == null) || (config.isEmpty()) ) {
            config = null;
        }

        Intent intent = new Intent(activity, FileBrowserActivity.class);
        intent.setAction(Intent.ACTION_GET_CONTENT);
        intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
        intent.setType(mimeType);
        intent.putExtra("FileBrowserActivity.extra.CONFIG", config);
        // Unlike startFileBrowser, this always allows multiple picks and also sets the browser's
        // own multi-selection flag.
        intent.putExtra("FileBrowserActivity.extra.MULTI_SELECTION_ON", true);
        activity.startActivitySafely(intent, requestCode + 4, 0);
    }

    /** Launch ACTION_GET_CONTENT with OPENABLE category for mimeType. */
    public static void startOpenableDocumentPicker(CoreActivity activity, int requestCode, String mimeType, boolean flagMultiSelect, String config) {
        // Builds the same intent as startDocumentPicker, and the result also arrives at
        // requestCode itself.
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_GET_CONTENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        if (flagMultiSelect) {
            intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
        }
        intent.setType(mimeType);

        // These external pickers pass 20 as the last argument, while the app's own browsers pass
        // 0.
        activity.startActivitySafely(intent, requestCode, 20);
    }

    /** Shows the open-document help, then launches the document picker
     *  intent with result at requestCode + 1. */
    public static void openUriPickerWithCallback(final CoreActivity activity, final int requestCode, final String mimeType, boolean flagMultiSelect, String kOpenUri) {
        // Null or empty input gives a null key. Anything else gets ".OpenUri" appended, matching
        // the readers for offset 1.
        if ( (kOpenUri == null) || (kOpenUri.isEmpty()) ) {
            kOpenUri = null;
        } else {
            kOpenUri = kOpenUri +".OpenUri";
        }
        
        if ( flagMultiSelect == true) {
            final String key = kOpenUri;
            // The help dialog comes first, and the document intent is built and started only from
            // onConfirm.
            StorageHelper.showOpenDocumentsHelp(activity, new Callback() {
                @Override
                public void onConfirm() {
                    Intent intent = StorageHelper.openMultipleDocumentsIntent(key, mimeType);
                    activity.startActivitySafely(intent, requestCode +1, 20);

                }
                // Cancelling starts nothing, so no activity result arrives for requestCode + 1.
                @Override public void onCancel() {}
    
            });

        } else {
            final String key = kOpenUri;

            StorageHelper.showOpenDocumentHelp(activity, new Callback() {
                @Override
                public void onConfirm() {
                    Intent intent = StorageHelper.openDocumentIntent(key, mimeType);

                    activity.startActivitySafely(intent, requestCode +1, 20);

                }
                @Override public void onCancel() {}
    
            });
        }
    }

    /** Show a dialog listing the pick options of GalleryAppsAdapter. The chosen
     *  intent starts at requestCode, or requestCode + 2 for the photo picker. */
    public static void showPhotoPickerSheet(final CoreActivity activity, final int requestCode, String mimeType, final boolean flagMultiSelect, final String config) {

        // The adapter holds the candidate apps for this mime type and multi-select setting.
        final GalleryAppsAdapter adapter = new GalleryAppsAdapter(mimeType, flagMultiSelect);

        // nothing to offer
        if (adapter.loadApps(activity) <= 0) {
            // With no candidate apps an error is shown in place of the dialog, and nothing is
            // started.
            ErrorReports.showError(activity, 20);
        } else {
        final AlertDialogController dialog = new AlertDialogController(activity);

        LinearLayout layout = new LinearLayout(activity);
        layout.setOrientation(LinearLayout.VERTICAL);
        
        // A vertical LinearLayoutManager is set on the helper-made RecyclerView, so the list lays
        // out top to bottom.
        final RecyclerView recyclerView = ViewUtils.createHorizontalRecyclerView(activity);

        recyclerView.setLayoutManager(new LinearLayoutManager(activity));
        recyclerView.setAdapter(adapter);

        // The adapter reports the chosen app's intent. The dialog then routes it to one of two
        // request codes.
        adapter.setListener(new GalleryAppsAdapter.PickListener() {
            @Override
            public void onPickIntent(Intent intent, boolean fromCamera) {

                // The dialog is dismissed before launching, which also runs the close listener
                // that clears the adapter.
                dialog.dismiss();

                if (fromCamera) {
                    // Camera picks return at requestCode + 2 and are also tracked as an event.
                    activity.startActivitySafely(intent, requestCode + 2, 20);
                    EventReporter.track(activity, "call-photo-picker");
                } else {
                    // Every other app returns at requestCode itself, which the readers decode as
                    // offset 0.
                    activity.startActivitySafely(intent, requestCode, 20);
                }
            }
        });
        // Weight 1 with wrap-content height lets the list take the room left in the vertical
        // layout.
        layout.addView(recyclerView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        
        // May return null. The extra view is added only when one is returned.
        View view = adapter.createLastUsedView(activity);

        dialog.setButtonText(1, ResourceUtils.getString(activity, 52));
        // The single button only dismisses the dialog. Picking happens through the list.
        dialog.setButtonListener(new AlertDialogController.OnButtonClickListener() {
            @Override
            public void onClick2(AlertDialogController d, int type) {
                    d.dismiss();
            }
        });
        // The selection is cleared each time the dialog closes, so a reused adapter does not
        // carry over a stale choice.
        dialog.setCloseListener(new AlertDialogController.OnCloseListener() {
            @Override
            public void onClose(AlertDialogController dialog) {
                adapter.clear();   
            }
        });
        dialog.setCustomView(layout);
        if (view != null) {
            dialog.addExtraView(view, true);
        }

        // The second argument is 0 while the first is 420.
        dialog.setSize(420, 0);
        dialog.show();
        }
    }
    /** Convenience: showPhotoPickerSheet with default mime type and config. */
    public static void showPhotoPickerSheetDefault(CoreActivity activity, int requestCode, boolean flagMultiSelect) {
        showPhotoPickerSheet(activity, requestCode, "image/*", flagMultiSelect, "ImagePicker");
    }
    /** Convenience: showPhotoPickerSheet with default mime type and explicit config. */
    public static void showPhotoPickerSheetWithConfig(CoreActivity activity, int requestCode, boolean flagMultiSelect, String config) {
        showPhotoPickerSheet(activity, requestCode, "image/*", flagMultiSelect, config);
    }

    /** Open built-in image browser: launches ImageBrowserActivity
     *  for a given config. Results arrive at requestCode + 3. */
    public static void startImageBrowser(CoreActivity activity, int requestCode, String mimeType, boolean flagMultiSelect, String config) {
        // An empty config is normalized to null before it is put in the extra, as in
        // startFileBrowser.
        if ( (config == null) || (config.isEmpty()) ) {
            config = null;
        }

        Intent intent = new Intent(activity, ImageBrowserActivity.class);
        intent.setAction(Intent.ACTION_GET_CONTENT);
        if (flagMultiSelect) {
            intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
        }
        intent.setType(mimeType);
        intent.putExtra("ImageBrowserActivity.extra.CONFIG", config);
        // Tells the browser which activity instance launched it.
        intent.putExtra("ImageBrowserActivity.extra.CALLER_ID", activity.getActivityInstanceId());
        
        // Offset 3 identifies this browser's reply. The readers take its Uris from the data Uri or
        // from ClipData.
        activity.startActivitySafely(intent, requestCode + 3, 0);
    }
    /** Convenience: startImageBrowser with default mime type and config. */
    public static void startImageBrowserDefault(CoreActivity activity, int requestCode, boolean flagMultiSelect) {
        startImageBrowser(activity, requestCode, "image/*", flagMultiSelect, "ImagePicker");
    }
    /** Convenience: startImageBrowser with default mime type and explicit config. */
    public static void startImageBrowserWithConfig(CoreActivity activity, int requestCode, boolean flagMultiSelect, String config) {
        startImageBrowser(activity, requestCode, "image/*", flagMultiSelect, config);
    }


    /** Launch Android system photo picker (MediaStore.ACTION_PICK_IMAGES, API 33+).
     *  Results arrive at requestCode + 2. */
    public static void startSystemPhotoPicker(CoreActivity activity, int requestCode, String mimeType, boolean flagMultiSelect, String config) {
        // Below API 33 an error is shown and nothing is started, so no result arrives.
        if (Build.VERSION.SDK_INT < 33) {
            ErrorReports.showError(activity, 20);
            return;
        }

        Intent intent = new Intent(MediaStore.ACTION_PICK_IMAGES);
        if (flagMultiSelect) {
            // Multi-select asks for the platform's maximum pick count. Without this extra the
            // picker returns a single item.
            int limit = MediaStore.getPickImagesMaxLimit();
            intent.putExtra(MediaStore.EXTRA_PICK_IMAGES_MAX, limit);
        }
        intent.setType(mimeType);

        // Offset 2 is shared with camera picks from the gallery-apps sheet, and both are decoded
        // the same way.
        activity.startActivitySafely(intent, requestCode + 2, 20);
    }
    /** Convenience: startSystemPhotoPicker with default mime type and config. */
    public static void startSystemPhotoPickerDefault(CoreActivity activity, int requestCode, boolean flagMultiSelect) {
        startSystemPhotoPicker(activity, requestCode, "image/*", flagMultiSelect, "ImagePicker");
    }

    /** Launch ACTION_GET_CONTENT with OPENABLE category for document file picking. */
    public static void startDocumentPicker(CoreActivity activity, int requestCode, String mimeType, boolean flagMultiSelect, String config) {
        // Multi-select sets EXTRA_ALLOW_MULTIPLE, and the readers then take the picks from
        // ClipData.
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_GET_CONTENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        if (flagMultiSelect) {
            intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
        }
        intent.setType(mimeType);

        // Offset 0, so results are read with baseCode equal to this requestCode.
        activity.startActivitySafely(intent, requestCode, 20);        
    }
    /** Convenience: startDocumentPicker with default mime type and config. */
    public static void startDocumentPickerDefault(CoreActivity activity, int requestCode, boolean flagMultiSelect) {
        startDocumentPicker(activity, requestCode, "image/*", flagMultiSelect, "ImagePicker");
    }
    /** Convenience: startDocumentPicker with default mime type and explicit config. */
    public static void startDocumentPickerWithConfig(CoreActivity activity, int requestCode, boolean flagMultiSelect, String config) {
        startDocumentPicker(activity, requestCode, "image/*", flagMultiSelect, config);
    }

    /** Shows the open-document help, then launches the document picker
     *  intent with result at requestCode + 1. */
    public static void openImageUriPicker(final CoreActivity activity, final int requestCode, final String mimeType, boolean flagMultiSelect, String kOpenUri) {
        
        // The key becomes null or "<config>.OpenUri". getPickedUriWithConfig and
        // getPickedUrisWithConfig derive the same value from the same config.
        if ( (kOpenUri == null) || (kOpenUri.isEmpty()) ) {
            kOpenUri = null;
        } else {
            kOpenUri = kOpenUri +".OpenUri";
        }
        
        if ( flagMultiSelect == true) {
            final String key = kOpenUri;

            // The multi-select path uses the plural help dialog and the multiple-documents intent.
            // The result is read later with getPickedUris.
            StorageHelper.showOpenDocumentsHelp(activity, new Callback() {
                @Override
                public void onConfirm() {
                    Intent intent = StorageHelper.openMultipleDocumentsIntent(key, mimeType);
                    activity.startActivitySafely(intent, requestCode + 1, 20);

                }
                // Cancelling starts nothing, so no result arrives at requestCode + 1.
                @Override public void onCancel() {}
    
            });

        } else {
            final String key = kOpenUri;

            StorageHelper.showOpenDocumentHelp(activity, new Callback() {
                @Override
                public void onConfirm() {
                    Intent intent = StorageHelper.openDocumentIntent(key, mimeType);

                    activity.startActivitySafely(intent, requestCode + 1, 20);

                }
                @Override public void onCancel() {}
    
            });
        }
    }

    /** Convenience: openImageUriPicker with default mime type and config. */
    public static void openImageUriPickerDefault( CoreActivity activity, int requestCode, boolean flagMultiSelect) {
        // Uses the "ImagePicker" config, so the key is "ImagePicker.OpenUri", the same key
        // getPickedUri and getPickedUris use by default.
        openImageUriPicker(activity, requestCode, "image/*", flagMultiSelect, "ImagePicker");
    }

}
