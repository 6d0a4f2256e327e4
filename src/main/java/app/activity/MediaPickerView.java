/*
 * Shows the device's images as a grid: first as folder albums, then as the photos of one album,
 * with optional multi-selection by long press. refresh() calls startLoading(), which runs
 * loadItems() through a BaseDialog's runInBackground. loadItems() queries MediaStore in the chosen
 * sort order, groups the rows into Album objects in the shared items list, and sorts them. The
 * dialog's dismiss callback then reopens the folder the listener remembers, or shows the album
 * list. MediaAdapter holds either the album list or one album's photos, with a back entry at
 * position 0, plus the selected positions. Its click callbacks come back to this view, which
 * forwards events to OnEventListener and ActionModeCallback.
 */
package app.activity;

import android.content.Context;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Space;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.resources3.ColorIds;

import app.resources3.DrawableIds;

import app.image.ScaleModes;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Locale;

import lib.widget.AlertDialogController;
import lib.widget.BaseDialog;
import lib.widget.ButtonBar;
import lib.widget.CheckableItemView;
import lib.widget.DraggableAdapter;
import lib.widget.LAutoFitGridLayoutManager;
import lib.widget.ViewUtils;

import app.filename.AppLinks;

import logging.Logger;


import app.stringkeys.ResourceUtils;

import app.storage.DeviceInfo;
import app.storage.ImageLoader;
import app.storage.StorageUtils;

import app.storage2.NaturalOrderUtils;

import app.image2.SizedThumbnailSource;

public class MediaPickerView extends FrameLayout {
    /**
     * Grid layout whose column width comes from computeColumnCount(), so the value is a size in
     * pixels, not a count of columns.
     */
    private final LAutoFitGridLayoutManager layoutManager;
    private final RecyclerView recyclerView;
    /**
     * Set to null by releaseAdapter(); the loader methods and applyColumnCount() check for null
     * before using it.
     */
    private MediaAdapter adapter;
    /**
     * Exists only on Android Q and later, where it replaces the grid until image read permission
     * is granted; it is null on older versions.
     */
    private final LinearLayout permissionLayout;
    private final TextView deniedText;
    /**
     * Set by startLoading() and cleared only by refresh(true) or a new sort choice; while it is
     * true, refresh(false) returns without loading.
     */
    private boolean loading = false;
    /**
     * A row to scroll to after the next load; it is used only when a saved folder is reopened and
     * the value is above 0, then reset to -1.
     */
    private int pendingScrollPosition = -1;
    /**
     * One of the keys offered in showSortDialog, such as "time:desc"; an empty or unknown value
     * sorts by date_modified DESC.
     */
    private String sortOrder = "";
    private boolean selecting = false;
    /**
     * When false, a long press never starts selection mode.
     */
    private boolean multiSelection = false;
    /**
     * Albums built by loadItems() and kept in AlbumComparator order; the dismiss callback and
     * onBackPressed() hand this list to the adapter.
     */
    private final ArrayList<Album> items = new ArrayList<Album>();
    private ActionModeCallback actionModeHandler;
    private OnEventListener listener;
    /**
     * Scroll state of the album grid, saved when an album is opened and restored by
     * onBackPressed() on the way back to the album list.
     */
    private Parcelable layoutMatrix;

    /**
     * Synchronized so that two loads can't interleave their writes to items. On failure the error
     * is logged and items keeps whatever rows were read before it.
     */
    private synchronized void loadItems() {
        long now1 = System.currentTimeMillis();
        // Without a listener the current sortOrder field is used unchanged.
        OnEventListener okListener = listener;
        if(okListener != null){
            try{
                sortOrder = listener.getSortOrder();
            }catch (Throwable e){
                Logger.error(e);
            }
        }
        // Natural name order can't be expressed in the SQL sort, so the name sorts set cmd and
        // leave order null, letting the provider use its default order; the items are sorted in
        // Java after the query.
        int cmd = -1;
        String order = null;
        if("name:asc".equals(sortOrder)){
            cmd = 0;
        }else if("name:desc".equals(sortOrder)){
            cmd = 1;
        }else if("time:asc".equals(sortOrder)){
            order = "date_modified ASC";
        }else if("time:desc".equals(sortOrder)){
            order = "date_modified DESC";
        }else if("time-taken:asc".equals(sortOrder)){
            // MediaStore stores datetaken in milliseconds and date_modified in seconds, so
            // date_modified is multiplied by 1000 to share the unit. Rows whose datetaken is
            // missing or not positive fall back to their modification time.
            order = "CASE WHEN IFNULL(datetaken,0) <= 0 THEN date_modified*1000 ELSE datetaken END ASC";
        }else if("time-taken:desc".equals(sortOrder)){
            order = "CASE WHEN IFNULL(datetaken,0) <= 0 THEN date_modified*1000 ELSE datetaken END DESC";
        }else if("size:asc".equals(sortOrder)){
            order = "_size ASC";
        }else if("size:desc".equals(sortOrder)){
            order = "_size DESC";
        }else{
            order = "date_modified DESC";
        }
        // Cleared before the query, so a query that fails at once leaves an empty album list.
        items.clear();
        boolean scopedStorage = false;
        // From Android Q on, the DATA file path is not queried; the volume name is read instead,
        // and thumbnails use content URIs.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q){
            scopedStorage = true;
        }
        Locale locale = ResourceUtils.getLocale(getContext());
        HashMap<String, Integer> hash = new HashMap<String, Integer>();
        Uri collection = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
        String[] projs;
        // Columns 0 to 4 are the same in both projections, and the index lookups below rely on
        // this order; column 5 is VOLUME_NAME or DATA, depending on the mode.
        if(scopedStorage){
            projs = new String[]{
                    MediaStore.Images.Media._ID,
                    MediaStore.Images.Media.DISPLAY_NAME,
                    MediaStore.Images.Media.TITLE,
                    MediaStore.Images.Media.BUCKET_ID,
                    MediaStore.Images.Media.BUCKET_DISPLAY_NAME,
                    MediaStore.Images.Media.VOLUME_NAME,
            };
        }else{
            projs = new String[] {
                    MediaStore.Images.Media._ID,
                    MediaStore.Images.Media.DISPLAY_NAME,
                    MediaStore.Images.Media.TITLE,
                    MediaStore.Images.Media.BUCKET_ID,
                    MediaStore.Images.Media.BUCKET_DISPLAY_NAME,
                    MediaStore.Images.Media.DATA,
            };
        }
        //noinspection TryFinallyCanBeTryWithResources
        Cursor cursor = null;
        try{
            cursor = getContext().getContentResolver().query(collection, projs, null, null, order);
            if(cursor != null){
                // getColumnIndexOrThrow throws if a column is missing; the exception is caught
                // below, which ends the load.
                int idIndex = cursor.getColumnIndexOrThrow(projs[0]);
                int nameIndex = cursor.getColumnIndexOrThrow(projs[1]);
                int titleIndex = cursor.getColumnIndexOrThrow(projs[2]);
                int folderIdIndex = cursor.getColumnIndexOrThrow(projs[3]);
                int folderIndex = cursor.getColumnIndexOrThrow(projs[4]);
                int volumeNameIndex = -1;
                int dataIndex = -1;
                if(scopedStorage){
                    volumeNameIndex = cursor.getColumnIndexOrThrow(projs[5]);
                }else{
                    dataIndex = cursor.getColumnIndexOrThrow(projs[5]);
                }
                while(cursor.moveToNext()){
                    String idValue = cursor.getString(idIndex);
                    // Rows without an id can't form a content URI and are skipped.
                    if(idValue == null){
                        continue;
                    }
                    Uri uri;
                    String path;
                    String volumeName;
                    if(scopedStorage){
                        uri = Uri.withAppendedPath(collection, idValue);
                        path = null;
                        volumeName = cursor.getString(volumeNameIndex);
                        // Empty names and the primary external volume both become null, so those
                        // albums sort first in AlbumComparator and show no volume icon.
                        if(volumeName != null){
                            if(volumeName.isEmpty()){
                                volumeName = null;
                            }else if(MediaStore.VOLUME_EXTERNAL_PRIMARY.equals(volumeName)){
                                volumeName = null;
                            }
                        }
                    }else{
                        uri = Uri.withAppendedPath(collection, idValue);
                        path = cursor.getString(dataIndex);
                        volumeName = null;
                    }
                    // The display name without its extension is preferred, for example "IMG_1.jpg"
                    // becomes "IMG_1"; the title column is used only when the display name is
                    // null.
                    String titleValue = cursor.getString(nameIndex);
                    if(titleValue != null){
                        titleValue = StorageUtils.removeExtension(titleValue);
                    }else{
                        titleValue = cursor.getString(titleIndex);
                    }
                    String folderIdValue = cursor.getString(folderIdIndex);
                    String folderValue = cursor.getString(folderIndex);
                    // Combines the bucket id and bucket name, with null parts treated as empty;
                    // bucket "42" named "Camera" gives "42:Camera". This key is stored as the
                    // album's bucketId, so it is also the value saved and compared as the
                    // remembered folder.
                    String folderKey =
                            (folderIdValue != null ? folderIdValue : "") +
                                    ":" +
                                    (folderValue != null ? folderValue : "");
                    // Each stored value is a valid index into items, because this loop only
                    // appends to that list.
                    Integer existingIndex = hash.get(folderKey);
                    Album album;
                    if(existingIndex == null){
                            // The row that creates an album provides its cover URI and path, so
                            // under SQL sorts the cover is the album's first photo in query order.
                            album = new Album(uri, path, folderValue, folderKey, volumeName, locale);
                        items.add(album);
                        hash.put(folderKey, items.size() - 1);
                    }else{
                        album = items.get(existingIndex);
                    }
                        String sortKey;
                        // A photo with no name is labelled "???" and gets an empty sort key.
                        if(titleValue == null){
                            titleValue = "???";
                            sortKey = "";
                        }else{
                            // Lower-cased with the app locale, so the name comparators ignore
                            // case.
                            sortKey = titleValue.toLowerCase(locale);
                        }
                        album.items.add(new MediaItem(uri, path, titleValue, sortKey));
                }
            }
        }catch (Exception e){
            Logger.error(e);
        }finally{
            if(cursor != null){
                cursor.close();
            }
        }
        Comparator comparator = null;
        if(cmd == 0){
            comparator = new NameComparator();
        }else if(cmd == 1){
            comparator = new NameDescComparator();
        }
        // After a name sort, the cover is reset to the album's new first photo, so the cover
        // matches what the photo grid shows first.
        if(comparator != null){
            for(Album album : items){
                Collections.sort(album.items, comparator);
                if(album.items.size() > 0){
                    MediaItem item = album.items.get(0);
                    album.uri = item.uri;
                    album.path = item.path;
                }else{
                    album.uri = null;
                    album.path = null;
                }
            }
        }
        // Albums are always ordered by volume and name, whatever photo sort is chosen.
        Collections.sort(items, new AlbumComparator());
    }
    /**
     * A null name with a count of 0 tells the listener that the album list is showing again.
     */
    private void notifyFolderOpened(String folderName, int itemCount){
        OnEventListener okListener = listener;
        if(okListener != null){
                    try{
                listener.onFolderSelected(folderName, itemCount);
            }catch (Throwable e){
                Logger.error(e);
            }
        }
    }
    /**
     * A folder of photos, keyed by the combined bucket key. uri and path are the cover and stay
     * mutable, so a name sort can replace them.
     */
    private static class Album{
        public Uri uri;
        public String path;
        public final String name;
        public final String lowerName;
        public final String bucketId;
        public final String volumeName;
        public final ArrayList<MediaItem> items;
        public Album(Uri uri, String path, String name, String bucketId, String volumeName, Locale locale){
            this.uri = uri;
            this.path = path;
            // A bucket with no name is labelled with its volume name, or left blank; its lowerName
            // is empty in either case.
            if(name == null){
                this.name = volumeName != null ? volumeName : "";
                this.lowerName = "";
            }else{
                this.name = name;
                this.lowerName = name.toLowerCase(locale);
            }
            this.bucketId = bucketId;
            this.volumeName = volumeName;
            this.items = new ArrayList<MediaItem>();
        }
    }
    private static class NameComparator implements Comparator<MediaItem> {
        @Override
        public int compare(MediaItem item1, MediaItem item2) {
            return NaturalOrderUtils.compareNatural(item1.sortKey, item2.sortKey);
        }
    }
    private static class NameDescComparator implements Comparator<MediaItem> {
        @Override
        public int compare(MediaItem item1, MediaItem item2) {
            return -NaturalOrderUtils.compareNatural(item1.sortKey, item2.sortKey);
        }
    }
    /**
     * Albums with a null volume (primary storage) come first. Two volumes that are both set
     * compare by plain string order. Within a volume, albums sort by natural order of their
     * lower-cased names; the bucket key breaks ties, so two folders with the same name still get a
     * fixed order.
     */
    private static class AlbumComparator implements Comparator<Album> {
        @Override
        public int compare(Album album1, Album album2) {
            if(album1.volumeName == null){
                if(album2.volumeName != null){
                    return -1;
                }
            }else if(album2.volumeName == null){
                return 1;
            }else{
                int res = album1.volumeName.compareTo(album2.volumeName);
                if(res != 0){
                    return res;
                }
            }
            int res = NaturalOrderUtils.compareNatural(album1.lowerName, album2.lowerName);
            if(res == 0){
                res = album1.bucketId.compareTo(album2.bucketId);
            }
            return res;
        }
    }
    /**
     * In photo mode, position 0 is the back entry, so tapping it acts like the back key.
     */
    private void onItemClick(MediaItem item, int position, CheckableItemView view){
        if(position <= 0){
            onBackPressed();
            return;
        }
        // In selection mode a tap toggles the photo's check mark. When the last check mark is
        // removed, selection mode ends and the grid is redrawn.
        if(selecting){
            boolean checked = !adapter.isSelected(position);
            adapter.setSelected(position, checked);
            view.setChecked(checked);
            notifySelectionCount();
            if(adapter.getSelectedCount() <= 0){
                exitSelectionMode(true);
            }
        }else{
            notifyItemOpened(item);
        }
    }
    /**
     * Returns true only when a long press starts selection, which consumes the event. It returns
     * false for the back entry and when selection mode is already on. The old selection is cleared
     * before the handler is told, so the first count it receives is 1.
     */
    private boolean startSelection(int position, CheckableItemView view){
        if(position <= 0){
            return false;
        }
        if(selecting){
            return false;
        }
        selecting = true;
        adapter.clearSelection();
        notifySelectionModeChanged();
        adapter.setSelected(position, true);
        view.setChecked(true);
        notifySelectionCount();
        return true;
    }
    private void notifyItemOpened(MediaItem item){
        OnEventListener okListener = listener;
        if(okListener != null){
            try{
                listener.onItemOpened(item.uri);
            }catch (Throwable e){
                Logger.error(e);
            }
        }
    }
    /**
     * Pushes the current number of selected photos to the action-mode handler, if one is set.
     */
    private void notifySelectionCount(){
        ActionModeCallback handler = actionModeHandler;
        if(handler != null){
            handler.updateSubtitle(adapter.getSelectedCount());
        }
    }
    private void notifySelectionModeChanged(){
        ActionModeCallback handler = actionModeHandler;
        if(handler != null){
            try{
                // The handler receives the new value of selecting, so this must be called after
                // the flag changes.
                handler.setActionModeActive(selecting);
            }catch (Exception e){
                Logger.error(e);
            }
        }
    }
    /**
     * Finds the album whose combined bucket key matches the folder the listener remembers, using a
     * linear search over items; returns -1 when there is no listener, the saved value is null or
     * empty, the call throws, or no album matches.
     */
    private int findFolderIndex(){
        OnEventListener okListener = listener;
        if(okListener == null){
            return -1;
        }
        String folderId;
        try{
            folderId = listener.getFolder();
        }catch (Throwable e){
            Logger.error(e);
            return -1;
        }
        if(folderId != null && folderId.length() > 0){
            int size = items.size();
            for(int i = 0; i < size; i++){
                Album album = items.get(i);
                if(folderId.equals(album.bucketId)){
                    return i;
                }
            }
        }
        return -1;
    }
    /**
     * An empty bucketId is saved when the user returns to the album list, so findFolderIndex()
     * reopens no folder next time.
     */
    private void saveFolder(String bucketId){
        OnEventListener okListener = listener;
        if(okListener == null){
            return;
        }
        try{
            listener.saveFolder(bucketId);
        }catch (Throwable e){
            Logger.error(e);
        }
    }
    /**
     * The adapter is paused so taps are ignored while the data is rebuilt; setAlbums() or
     * setPhotos() in the dismiss callback lifts the pause.
     */
    private void startLoading(){
        this.loading = true;
        BaseDialog dialog = new BaseDialog(getContext());
        dialog.setDismissCallback(new BaseDialog.DismissCallback(){
            @Override
            public void onDismiss(BaseDialog dialog){
                int folderIndex = findFolderIndex();
                if(folderIndex < 0){
                    // Selection applies only to photos, so selection mode is left before the album
                    // list is shown.
                    if(!adapter.isShowingAlbums()){
                        exitSelectionMode(true);
                    }
                    adapter.setAlbums(items);
                    notifyFolderOpened(null, 0);
                }else{
                    // The selected URIs are captured before setPhotos() clears the positions. They
                    // are then matched by URI in the reloaded list, because a photo's position can
                    // change after a reload.
                    ArrayList<Uri> uris = null;
                    if(selecting){
                        uris = adapter.getSelectedUris();
                    }
                    Album album = items.get(folderIndex);
                    adapter.setPhotos(album.items);
                    notifyFolderOpened(album.name, album.items.size());
                    if(uris != null && uris.size() > 0){
                        int count = adapter.selectUris(uris);
                        if(count <= 0){
                            exitSelectionMode(true);
                        }else{
                            notifySelectionCount();
                        }
                    }
                    // Only positions above 0 are applied, since 0 is the back entry at the top;
                    // the pending value is used once and then dropped.
                    if(pendingScrollPosition > 0){
                        layoutManager.scrollToPositionWithOffset(pendingScrollPosition, 0);
                    }
                    pendingScrollPosition = -1;
                }
            }
        });
        this.adapter.setPaused(true);
        dialog.runInBackground(new Runnable(){
            @Override
            public void run(){
                loadItems();
            }
        });
    }
    /**
     * The URIs are read before exitSelectionMode() clears the selection. The call passes false, so
     * the grid is not redrawn here.
     */
    public void submitSelection(){
        ArrayList<Uri> uris = adapter.getSelectedUris();
        exitSelectionMode(false);
        OnEventListener okListener = listener;
        if(okListener != null){
            try{
                listener.onSelectionConfirmed(uris);
            }catch (Throwable e){
                Logger.error(e);
            }
        }
    }
    /**
     * Returns true only if selection mode was on; with refresh set, the grid is redrawn to remove
     * the check marks.
     */
    public boolean exitSelectionMode(boolean refresh){
        if(this.selecting){
            this.selecting = false;
            this.adapter.clearSelection();
            notifySelectionModeChanged();
            if(refresh){
                this.adapter.notifyDataSetChanged();
            }
            return true;
        }
        return false;
    }
    /**
     * The handler gets a reference back to this view through setListener(this).
     */
    public void setActionModeHandler(ActionModeCallback handler){
        this.actionModeHandler = handler;
        if(handler != null){
            handler.setListener(this);
        }
    }
    public void setMultiSelectionEnabled(boolean enabled){
        multiSelection = enabled;
    }
    /**
     * Does nothing while the album list is showing. In photo mode, the first press only leaves
     * selection mode if it is on; otherwise the album list is restored with its saved scroll
     * position, and the remembered folder is cleared.
     */
    public void onBackPressed() {
        if(!this.adapter.isShowingAlbums()){
            if(exitSelectionMode(true)){
                return;
            }
            this.adapter.setAlbums(this.items);
            if(layoutMatrix != null){
                this.layoutManager.onRestoreInstanceState(layoutMatrix);
            }
            notifyFolderOpened(null, 0);
            saveFolder("");
        }
    }
    /**
     * Frees the thumbnail loader and drops the adapter; the methods below that check for null then
     * do nothing.
     */
    void releaseAdapter(){
        if(adapter != null){
            adapter.releaseLoader();
            adapter = null;
        }
    }
    public void pauseLoading(){
        if(this.adapter != null){
            this.adapter.pauseLoader();
        }
    }
    public void stop(){
        if(this.adapter != null){
            this.adapter.stopLoader();
        }
    }
    public void resumeLoading(){
        if(this.adapter != null){
            this.adapter.resumeLoader();
        }
    }
    /**
     * A reset clears the loading flag, evicts cached thumbnails and re-reads the scale setting
     * without redrawing, since the reload redraws anyway. The grid loads when it is visible;
     * otherwise, on Android Q and later, the grid is shown and loaded only if permission has been
     * granted since.
     */
    public void refresh(boolean reset){
        if(reset){
            this.loading = false;
            if(this.adapter != null){
                this.adapter.stopLoader();
                this.adapter.refreshScaleType(false);
            }
        }
        if(this.loading){
            return;
        }
        if(this.recyclerView.getVisibility() == VISIBLE){
            startLoading();
        }else if(permissionLayout != null){
            if(ImageLoader.hasPermission(getContext(), 0)){
                permissionLayout.setVisibility(GONE);
                recyclerView.setVisibility(VISIBLE);
                startLoading();
            }
        }
    }
    /**
     * Each resume resets the loader state and reloads the images.
     */
    public void onResume(){
        refresh(true);
    }
    /**
     * Recomputes the column width; when it changed, the adapter is set again so that all cells are
     * recreated at the new size. Before that, the thumbnail cache size is adjusted for the
     * context.
     */
    public void applyColumnCount(){
        Context context = getContext();
        int columns = computeColumnCount(context);
        layoutManager.setColumnWidth(columns);
        layoutManager.requestLayout();
        if(adapter != null){
            adapter.updateContext(context);
            if(adapter.setColumns(columns)){
                recyclerView.setAdapter(adapter);
            }
        }
    }
    /**
     * The target width is a third of the smallest screen width, capped at 160 dp: 360 dp gives 112
     * dp, and 600 dp gives 187.5, capped to 160. The dp value is then converted by
     * ResourceUtils.getColumnSizePx.
     */
    private int computeColumnCount(Context context){
        int minDp = (int)Math.min(DeviceInfo.getSmallestScreenWidthDp(context) / 3.2F, 160.0F);
        return ResourceUtils.getColumnSizePx(context, minDp);
    }
    public void showSortDialog(){
        Context context = getContext();
        // titleIds and sortNames are parallel arrays of 8 entries, and the loop below depends on
        // that count. The preselected index 3 is "time:desc", matching the default sort used by
        // loadItems().
        int[] titleIds = {240, 241, 242, 243, 244, 245, 246, 247};
        String[] sortNames = {"name:asc", "name:desc", "time:asc", "time:desc", "time-taken:asc", "time-taken:desc", "size:asc", "size:desc"};
        int index = 3;
        ArrayList<AlertDialogController.ListItem> list = new ArrayList<AlertDialogController.ListItem>();
        for(int i = 0; i < 8; i++){
            AlertDialogController.ListItem item = new AlertDialogController.ListItem(ResourceUtils.getString(context, titleIds[i]));
            list.add(item);
            if(sortNames[i].equals(this.sortOrder)){
                index = i;
            }
        }
        AlertDialogController dialog = new AlertDialogController(context);
        dialog.setTitle2(ResourceUtils.getString(context, 239));
        dialog.setButtonText(1, ResourceUtils.getString(context, 52));
        dialog.setSingleChoiceItems(list, index);
        dialog.setButtonListener(new AlertDialogController.OnButtonClickListener(){
            @Override
            public void onClick2(AlertDialogController dialog1, int arg1){
                dialog1.dismiss();
            }
        });
        dialog.setItemListener(new AlertDialogController.OnItemClickListener() {
            @Override
            public void onItemClick(AlertDialogController dialog, int which) {
                dialog.dismiss();
                String cmd = sortNames[which];
                // Choosing the current sort again only closes the dialog.
                if(cmd.equals(sortOrder)){
                    return;
                }
                sortOrder = cmd;
                if(listener != null){
                    try{
                        listener.saveSortOrder(sortOrder);
                    }catch (Throwable e){
                        Logger.error(e);
                    }
                }
                // Clearing the flag lets the new sort reload even while an earlier load is still
                // flagged.
                loading = false;
                refresh(false);
            }
        });
        dialog.show();
    }
    /**
     * Lets the caller save the scroll position and pass it back later through
     * setTopItemPositionOnStart().
     */
    public int getFirstVisibleItemPosition(){
        return this.layoutManager.findFirstVisibleItemPosition();
    }
    /**
     * Applied once after the next load, and only if that load reopens a saved folder.
     */
    public void setTopItemPositionOnStart(int position){
        this.pendingScrollPosition = position;
    }
    public void setOnEventListener(OnEventListener listener){
        this.listener = listener;
    }
    /**
     * Builds the grid and its adapter and routes adapter clicks to this view. On Android Q and
     * later it also builds the permission panel and shows it in place of the grid when image
     * permission is missing.
     */
    public MediaPickerView(Context context){
        super(context);
        Context okContext = context;
        int columns = computeColumnCount(okContext);
        layoutManager = new LAutoFitGridLayoutManager(okContext, columns);
        RecyclerView recyclerView = ViewUtils.createVerticalRecyclerView(okContext);
        this.recyclerView = recyclerView;
        recyclerView.setLayoutManager(layoutManager);
        addView(recyclerView, new LayoutParams(-1, -1));
        adapter = new MediaAdapter(okContext, columns);
        adapter.setItemListener(new MediaAdapter.OnItemListener(){
            @Override
            public void onItemClick(int position, Object item, CheckableItemView view){
                // Opening an album first saves the album grid's scroll state for onBackPressed().
                // It then fills the adapter with the album's photos, scrolls to the top and
                // records the album's bucket key as the remembered folder.
                if(item instanceof Album){
                    Parcelable parcelable = MediaPickerView.this.layoutManager.onSaveInstanceState();
                    MediaPickerView.this.layoutMatrix = parcelable;
                    Album album = (Album)item;
                    adapter.setPhotos(album.items);
                    layoutManager.scrollToPositionWithOffset(0, 0);
                    notifyFolderOpened(album.name, album.items.size());
                    saveFolder(album.bucketId);
                }else if(item instanceof MediaItem){
                    MediaPickerView.this.onItemClick((MediaItem)item, position, view);
                }
            }
            @Override
            public boolean onItemLongClick(int position, Object item, CheckableItemView view){
                // A long press starts selection only on photos, and only while multi-selection is
                // enabled.
                if(multiSelection && item instanceof MediaItem){
                    return startSelection(position, view);
                }
                return false;
            }
        });
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q){
            permissionLayout = new LinearLayout(okContext);
            permissionLayout.setOrientation(LinearLayout.VERTICAL);
            permissionLayout.setGravity(Gravity.CENTER_HORIZONTAL);
            permissionLayout.setVisibility(GONE);
            addView(permissionLayout, new LayoutParams(-1, -1));
            // Both Space views share these weighted params, so equal flexible space above and
            // below centers the message and buttons vertically.
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(1, 0, 1.0f);
            Space space1 = new Space(okContext);
            permissionLayout.addView(space1, layoutParams);
            TextView messageText = ViewUtils.createGravityTextView(okContext, Gravity.CENTER_HORIZONTAL);
            messageText.setText(ResourceUtils.getString(okContext, 48));
            permissionLayout.addView(messageText);
            deniedText = ViewUtils.createGravityTextView(okContext, Gravity.CENTER_HORIZONTAL);
            deniedText.setText(ResourceUtils.getString(okContext, 28));
            deniedText.setTextColor(ResourceUtils.getColor(okContext, ColorIds.errorText));
            deniedText.setVisibility(GONE);
            permissionLayout.addView(deniedText);
            ButtonBar buttonBar = new ButtonBar(okContext);
            buttonBar.setGravity(Gravity.CENTER);
            View.OnClickListener requestPermissionListener = new View.OnClickListener(){
                @Override
                public void onClick(View v){
                    // Once permission is granted, the panel hides and the grid loads; when it is
                    // refused, the error text shows and the panel stays.
                    ImageLoader.requestPermission(okContext, 0, new ImageLoader.ImageLoadCallback(){
                        @Override
                        public void onLoaded(boolean success){
                            if(success){
                                permissionLayout.setVisibility(GONE);
                                recyclerView.setVisibility(VISIBLE);
                                startLoading();
                            }else{
                                deniedText.setVisibility(VISIBLE);
                            }
                        }
                    });
                }
            };
            buttonBar.addTextButton(ResourceUtils.getString(okContext, 67), 0, requestPermissionListener);
            buttonBar.addTextButton(ResourceUtils.getString(okContext, 16), 0, new View.OnClickListener(){
                @Override
                public void onClick(View v){
                    AppSettings.open(okContext, true);
                }
            });
            View.OnClickListener helpListener = new View.OnClickListener(){
                @Override
                public void onClick(View v){
                    AppLinks.openPermissionsHelp(okContext);
                }
            };
            buttonBar.addTextButton(ResourceUtils.getString(okContext, 63), 0, helpListener);
            permissionLayout.addView(buttonBar);
            Space space2 = new Space(okContext);
            permissionLayout.addView(space2, layoutParams);
            // If permission is missing at construction, the grid is hidden, so refresh() takes the
            // permission-check path instead of loading.
            if(!ImageLoader.hasPermission(okContext, 0)){
                recyclerView.setVisibility(GONE);
                permissionLayout.setVisibility(VISIBLE);
            }
        }else{
            // Below Android Q, both final panel fields are null, and refresh() skips the
            // permission branch.
            this.permissionLayout = null;
            this.deniedText = null;
        }
        recyclerView.setAdapter(adapter);
    }
    public void setOnSelectionEventListener(SelectionListener listener){

    }

    public interface SelectionListener {

    }

    /**
     * Callbacks the view uses to read and store the sort order and folder, and to report
     * navigation and results; each call from this view is wrapped so that a thrown error is only
     * logged.
     */
    public interface OnEventListener{
        String getSortOrder();
        void saveSortOrder(String sortOrder);
        String getFolder();
        void onFolderSelected(String folderName, int itemCount);
        void saveFolder(String bucketId);
        void onItemOpened(Uri uri);
        void onSelectionConfirmed(ArrayList<Uri> uris);
    }
    /**
     * One photo row. The no-argument form, with a null URI and empty texts, is the back entry at
     * position 0 of the photo grid.
     */
    private static class MediaItem {
        public final Uri uri;
        public final String path;
        public final String displayName;
        public final String sortKey;
        public MediaItem(){
            this.uri = null;
            this.path = null;
            this.displayName = "";
            this.sortKey = "";
        }
        public MediaItem(Uri uri, String path, String displayName, String sortKey){
            this.uri = uri;
            this.path = path;
            this.displayName = displayName;
            this.sortKey = sortKey;
        }
    }

    /**
     * Backs the grid in one of two modes: the album list, or one album's photos headed by a back
     * entry. In photo mode it also tracks the selected positions.
     */
    private static class MediaAdapter extends DraggableAdapter {
        private final ArrayList<Album> albums;
        private final ArrayList<MediaItem> photos;
        private final SizedThumbnailSource thumbLoader;
        private ImageView.ScaleType thumbScaleType;
        private int columns;
        /**
         * A LinkedHashSet keeps the order in which photos were selected, so getSelectedUris()
         * returns URIs in that order.
         */
        private final LinkedHashSet<Integer> selectedPositions;
        private OnItemListener itemListener;
        private boolean showingAlbums;
        /**
         * While true, taps are ignored; long presses are still delivered.
         */
        private boolean paused;
        public MediaAdapter(Context context, int columns){
            super();
            this.columns = columns;
            this.thumbScaleType = ScaleModes.parseScaleType(AppSettings.getThumbnailScaleMode());
            // Thumbnails are requested as squares whose side is the column width in pixels.
            this.thumbLoader = new SizedThumbnailSource(context, this.columns, this.columns);
            this.albums = new ArrayList<Album>();
            this.photos = new ArrayList<MediaItem>();
            this.selectedPositions = new LinkedHashSet<Integer>();
            showingAlbums = true;
            paused = false;
        }
        /**
         * Reads from the list for the current mode; returns null for positions out of range.
         */
        private Object getItem(int position){
            if(showingAlbums){
                return position >= 0 && position < albums.size() ? albums.get(position) : null;
            }
            return position >= 0 && position < photos.size() ? photos.get(position) : null;
        }
        @Override
        public void onItemClick(int position, DraggableHolder holder){
            notifyItemClick(position, (ItemViewHolder)holder);
        }
        @Override
        public boolean onItemLongClick(int position, DraggableHolder holder){
            return notifyItemLongClick(position, (ItemViewHolder)holder);
        }
        @Override
        public ItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType){
            Context context = parent.getContext();
            CheckableItemView itemView = new CheckableItemView(context);
            itemView.setBackgroundResource(DrawableIds.itemBackground);
            // The cell height equals the column width, so every cell is square.
            itemView.setLayoutParams(new RecyclerView.LayoutParams(-1, this.columns));
            ImageView thumbView = itemView.addNewImageView();
            TextView labelView = itemView.addTextView();
            Drawable iconDrawable = ResourceUtils.getDrawable(context, DrawableIds.volumeIcon);
            ItemViewHolder holder = new ItemViewHolder(itemView, thumbView, labelView, iconDrawable);
            return (ItemViewHolder) bindListeners(holder, true, true, null);
        }
        public void bindItem(ItemViewHolder holder, int position){
            Object item = getItem(position);
            boolean checked = false;
            if(item instanceof Album){
                Album album = (Album)item;
                holder.thumbView.setScaleType(this.thumbScaleType);
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q){
                    Uri uri = album.uri;
                    // Android Q and later load thumbnails by content URI, older versions by file
                    // path; a missing value is passed as an empty string.
                    this.thumbLoader.display(uri != null ? uri.toString() : "", holder.thumbView);
                }else{
                    String path = album.path;
                    this.thumbLoader.display(path != null ? path : "", holder.thumbView);
                }
                holder.labelView.setText(album.name + "(" + album.items.size() + ")");
                holder.labelView.setCompoundDrawablesRelativeWithIntrinsicBounds(album.volumeName != null ? holder.iconDrawable : null, null, null, null);
            }else if(item instanceof MediaItem){
                MediaItem photo = (MediaItem)item;
                // Position 0 in photo mode shows the back icon with a blank label and is never
                // drawn as checked.
                if(position == 0){
                    holder.thumbView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                    this.thumbLoader.displayDrawable(holder.thumbView, ResourceUtils.getDrawable(holder.thumbView.getContext(), DrawableIds.backIcon));
                    holder.labelView.setText(" ");
                    holder.labelView.setCompoundDrawablesRelativeWithIntrinsicBounds(null, null, null, null);
                }else{
                    holder.thumbView.setScaleType(this.thumbScaleType);
                    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q){
                        Uri uri = photo.uri;
                        this.thumbLoader.display(uri != null ? uri.toString() : "", holder.thumbView);
                    }else{
                        String path = photo.path;
                        this.thumbLoader.display(path != null ? path : "", holder.thumbView);
                    }
                    holder.labelView.setText(photo.displayName);
                    holder.labelView.setCompoundDrawablesRelativeWithIntrinsicBounds(null, null, null, null);
                    checked = this.selectedPositions.contains(position);
                }
            }else{
                this.thumbLoader.displayDrawable(holder.thumbView, null);
                holder.labelView.setText(" ");
                holder.labelView.setCompoundDrawablesRelativeWithIntrinsicBounds(null, null, null, null);
            }
            holder.rowView.setChecked(checked);
        }
        /**
         * Taps during a load are dropped. An exception from the listener is logged rather than
         * passed to RecyclerView.
         */
        public void notifyItemClick(int position, ItemViewHolder holder){
            if(paused){
                return;
            }
            OnItemListener listener = this.itemListener;
            if(listener != null){
                try{
                    listener.onItemClick(position, getItem(position), holder.rowView);
                }catch (Exception e){
                    Logger.error(e);
                }
            }
        }
        public boolean notifyItemLongClick(int position, ItemViewHolder holder){
            OnItemListener listener = this.itemListener;
            if(listener != null){
                try{
                    return listener.onItemLongClick(position, getItem(position), holder.rowView);
                }catch (Exception e){
                    Logger.error(e);
                }
            }
            return false;
        }
        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position){
            bindItem((ItemViewHolder)holder, position);
        }
        @Override
        public int getItemCount(){
            // The count for the current mode, including the back entry in photo mode.
            return (this.showingAlbums ? this.albums : this.photos).size();
        }
        /**
         * evictAll, clearMemory and checkSize are the thumbnail loader's own cache operations;
         * refresh, pauseLoading and resumeLoading call them.
         */
        public void stopLoader(){
            this.thumbLoader.evictAll();
        }
        public void pauseLoader(){
            this.thumbLoader.clearMemory();
        }
        public void resumeLoader(){
            this.thumbLoader.checkSize();
        }
        public void releaseLoader(){
            this.thumbLoader.onDestroy();
        }
        /**
         * The size-changed flag is consumed even when the scale type also changed. The grid is
         * redrawn only when notify is set and either the scale setting or the thumbnail size has
         * changed.
         */
        public void refreshScaleType(boolean notify){
            this.thumbLoader.onRecycle();
            boolean needRefresh = this.thumbLoader.consumeSizeChanged();
            ImageView.ScaleType scaleType = ScaleModes.parseScaleType(AppSettings.getThumbnailScaleMode());
            if(scaleType != this.thumbScaleType){
                this.thumbScaleType = scaleType;
            }else if(!needRefresh){
                return;
            }
            if(notify){
                notifyDataSetChanged();
            }
        }
        public void updateContext(Context context){
            this.thumbLoader.adjustCacheSize(context);
        }
        /**
         * Copies the given albums, drops any photo selection and lifts the pause set by
         * startLoading().
         */
        public void setAlbums(ArrayList<Album> albums){
            this.albums.clear();
            this.photos.clear();
            if(albums != null){
                this.albums.addAll(albums);
            }
            this.selectedPositions.clear();
            this.showingAlbums = true;
            this.paused = false;
            notifyDataSetChanged();
        }
        /**
         * Because of the back entry, album photo i sits at adapter position i + 1, and every
         * position passed to the selection methods uses this offset.
         */
        public void setPhotos(ArrayList<MediaItem> photos){
            this.albums.clear();
            this.photos.clear();
            // The entry at position 0 leads back to the album list
            MediaItem mediaItem = new MediaItem();
            this.photos.add(mediaItem);
            if(photos != null){
                this.photos.addAll(photos);
            }
            this.selectedPositions.clear();
            this.showingAlbums = false;
            this.paused = false;
            notifyDataSetChanged();
        }
        public void setPaused(boolean paused){
            this.paused = paused;
        }
        public void setItemListener(OnItemListener listener){
            this.itemListener = listener;
        }
        /**
         * Ignored in album mode and for positions outside the photo list; the callers already
         * exclude position 0.
         */
        public void setSelected(int position, boolean checked){
            if(this.showingAlbums){
                return;
            }
            if(position >= 0 && position < this.photos.size()){
                if(checked){
                    this.selectedPositions.add(position);
                }else{
                    this.selectedPositions.remove(position);
                }
            }
        }
        public boolean isSelected(int position){
            if(this.showingAlbums){
                return false;
            }
            if(position < 0 || position >= this.photos.size()){
                return false;
            }
            return this.selectedPositions.contains(position);
        }
        public ArrayList<Uri> getSelectedUris(){
            ArrayList<Uri> uris = new ArrayList<Uri>();
            if(this.showingAlbums){
                return uris;
            }
            int size = this.photos.size();
            for(Integer position : this.selectedPositions){
                if(position >= 0 && position < size){
                    uris.add(this.photos.get(position).uri);
                }
            }
            return uris;
        }
        /**
         * Rebuilds the selection from URIs after a reload and returns how many matched; a result
         * of 0 tells the caller that no selected photo survived.
         */
        public int selectUris(ArrayList<Uri> uris){
            this.selectedPositions.clear();
            if(this.showingAlbums){
                return 0;
            }
            HashMap<Uri, Integer> uriMap = new HashMap<Uri, Integer>();
            int size = this.photos.size();
            for(int i = 0; i < size; i++){
                uriMap.put(this.photos.get(i).uri, Integer.valueOf(i));
            }
            for(Uri uri : uris){
                Integer position = uriMap.get(uri);
                if(position != null){
                    this.selectedPositions.add(position);
                }
            }
            return this.selectedPositions.size();
        }
        /**
         * In album mode the selection is already empty, because setAlbums() clears it.
         */
        public void clearSelection(){
            if(this.showingAlbums){
                return;
            }
            this.selectedPositions.clear();
        }
        /**
         * Returns true when the width changed and the loader was resized, telling the caller to
         * set the adapter again so the cells are recreated.
         */
        public boolean setColumns(int columns){
            if(columns != this.columns){
                this.columns = columns;
                this.thumbLoader.onSizeChanged(columns, columns);
                return true;
            }
            return false;
        }
        public int getSelectedCount(){
            return this.selectedPositions.size();
        }
        public boolean isShowingAlbums(){
            return this.showingAlbums;
        }
        public interface OnItemListener {
            void onItemClick(int position, Object item, CheckableItemView view);
            boolean onItemLongClick(int position, Object item, CheckableItemView view);
        }

        /**
         * Holds a cell's views, plus the volume icon drawn next to the names of albums on storage
         * other than the primary volume.
         */
        public static class ItemViewHolder extends DraggableHolder {
            public final CheckableItemView rowView;
            public final ImageView thumbView;
            public final TextView labelView;
            public final Drawable iconDrawable;

            public ItemViewHolder(CheckableItemView rowView, ImageView thumbView, TextView labelView, Drawable iconDrawable){
                super(rowView);
                this.rowView = rowView;
                this.thumbView = thumbView;
                this.labelView = labelView;
                this.iconDrawable = iconDrawable;
            }
        }
    }
}
