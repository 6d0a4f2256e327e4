/*
 * Shows recently saved photos in a one- or two-column list with thumbnails, opens a tapped item in
 * PhotoViewActivity, and supports deleting several items through an action mode. loadPhotos
 * refills the shared photos list on a background dialog and, when the dialog is dismissed, builds
 * a new PhotoAdapter over a copy of that list. The adapter keeps the selection as a set of
 * positions, while selectionMode and actionMode live in the activity; exitSelectionMode and
 * updateActionMode keep them in step. Deletion passes the chosen items to DeleteConfirmCallback,
 * whose dismiss callback calls loadPhotos(true). Lifecycle callbacks forward pause, resume, stop
 * and destroy to the adapter's thumbnail cache and to the ad container.
 */
package app.activity;

import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Rect;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.view.ActionMode;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.ads.AdContainer;
import app.curve.RecentPhotos;
import app.curve.ThumbnailCache;
import app.exif.Resolution;
import app.filename.DialogHelper;
import app.storage2.FormatUtils;
import app.image.ScaleModes;
import lib.image.bitmap.BitmapHolder;
import lib.widget.BaseDialog;
import lib.widget.CheckableItemView;
import lib.widget.CheckableLinearLayout;
import lib.widget.DraggableAdapter;
import lib.widget.ViewUtils;
import logging.Logger;
import app.resources3.DimenIds;
import app.resources3.DrawableIds;
import app.resources3.ViewIds;
import app.resources.ThemeColors;
import app.storage.DeviceInfo;
import app.stringkeys.ResourceUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;

public class RecentPhotosActivity extends ToolbarActivity {
  private RecentPhotosActivity.ActionBarView titleBar;
  private RecyclerView recyclerView;
  private GridLayoutManager layoutManager;
  private LinearLayout emptyView;
  private AdContainer mainView;
  private ActionMode actionMode;

  /**
   * Set when the first load starts. After that, loadPhotos(false) only updates visibility and does
   * not list again.
   */
  private boolean loaded = false;

  /**
   * Replaced after every completed load and null until the first one finishes. Selection code only
   * reaches it while selectionMode is true, which needs a row click on an existing adapter.
   */
  private PhotoAdapter adapter = null;
  /**
   * Refilled on the background thread in loadPhotos. Each adapter copies it, so the rows on screen
   * never share this list.
   */
  private final ArrayList photos = new ArrayList();

  private boolean selectionMode = false;
  /**
   * Set when a row opens the viewer, so that the next onResume reloads with force true.
   */
  private boolean returningFromViewer = false;

  /**
   * The confirm dialog's callback deletes list in the background and reloads the list once that
   * dialog is dismissed.
   */
  private void confirmDelete(ArrayList list) {
    DialogHelper.showConfirmDialog(this,
        ResourceUtils.getString(this, 271), ResourceUtils.getString(this, 270),
        ResourceUtils.getString(this, 52),
        null, new DeleteConfirmCallback(this, list), "Recent.Delete"
    );
  }

  /**
   * The selected items are read before exitSelectionMode clears the selection. Swapping these two
   * steps would hand an empty list to the dialog.
   */
  private void deleteSelected() {
    ArrayList list = adapter.getSelectedItems();
    exitSelectionMode(true);
    confirmDelete(list);
  }

  /**
   * Returns whether selection mode was active. selectionMode is cleared before updateActionMode
   * finishes the action mode. The finish leads to onDestroyActionMode, which calls back in here,
   * and then returns false instead of looping. When includeRelated is true, every row is rebound
   * so its checkmark goes away.
   */
  private boolean exitSelectionMode(boolean includeRelated) {
    if (selectionMode) {
      selectionMode = false;
      adapter.clearSelection();
      updateActionMode();
      if (includeRelated) {
        adapter.notifyDataSetChanged();
      }
      return true;
    }
    return false;
  }

  /**
   * If the check on the undo setting fails, the list is hidden and the empty view with its
   * settings button is shown instead, the back button is disabled, and nothing is listed.
   * Otherwise the list is shown and reloaded unless it was already loaded and force is false.
   */
  final void loadPhotos(boolean force) {
    if (!BitmapHolder.isLossyFormat(AppSettings.getUndoEnabled())) {
      recyclerView.setVisibility(View.GONE);
      emptyView.setVisibility(View.VISIBLE);
      titleBar.setBackButtonEnabled(false);
      return;
    }
    recyclerView.setVisibility(View.VISIBLE);
    emptyView.setVisibility(View.GONE);
    titleBar.setBackButtonEnabled(true);
    // Example: the first onResume finds loaded false and loads; a later resume with force false
    // stops here.
    if (!force && loaded) return;
    loaded = true;
    // The listing runs in the background, and the adapter is built only on dismiss, after photos
    // has been refilled.
    BaseDialog progress = new BaseDialog(this);
    progress.setDismissCallback(new BaseDialog.DismissCallback() {
      @Override
      public void onDismiss(BaseDialog base) {
        // The new adapter copies photos, so a later load that clears and refills the list does not
        // change the rows already on screen.
        adapter = new PhotoAdapter(RecentPhotosActivity.this, photos);
        adapter.setSelectionListener(selectionCallback);
        recyclerView.setAdapter(adapter);
        titleBar.setBackButtonEnabled(true);
        // Any earlier selection referred to positions in the old adapter, so selection mode is
        // left and the action mode ends.
        exitSelectionMode(true);
      }
    });
    progress.runInBackground(new Runnable() {
      @Override
      public void run() {
        // Cleared first so that repeated loads do not append duplicates.
        photos.clear();
        ArrayList list = RecentPhotos.getInstance().listPhotos(RecentPhotosActivity.this);
        photos.addAll(list);
      }
    });
  }

  /**
   * The title shows the selected count as text; for example, three selected rows give "3".
   */
  private void updateSelectionTitle() {
    if (actionMode != null) {
      actionMode.setTitle(adapter.getSelectedCount() + "");
    }
  }

  /**
   * Starts the action mode at most once per selection session. Finishing it reaches
   * onDestroyActionMode, which sets actionMode back to null so the next session can start a new
   * one.
   */
  private void updateActionMode() {
    if (selectionMode) {
      if (actionMode == null) {
        actionMode = startSupportActionMode(actionModeCallback);
      }
    } else if (actionMode != null) {
      actionMode.finish();
    }
  }

  /**
   * Two columns are used only in landscape with a width of at least 720dp. For example, 800dp in
   * landscape gives 2 columns and 900dp in portrait gives 1. Existing rows are then rebound for
   * the new span count.
   */
  private void updateSpanCount() {
    int width = DeviceInfo.getScreenWidthDp(this);
    if (!isPortrait() && width >= 720) {
      layoutManager.setSpanCount(2);
    } else {
      layoutManager.setSpanCount(1);
    }
    if (adapter != null) adapter.notifyDataSetChanged();
  }

  /**
   * Receives row clicks from the adapter. position is the adapter index, and view is the row whose
   * checked state shows the selection.
   */
  private final PhotoAdapter.SelectionListener selectionCallback = new PhotoAdapter.SelectionListener() {
    @Override
    public boolean onItemLongClick(int position, RecentPhotos.PhotoItem item, lib.widget.CheckableLinearLayout view) {
      // A long press starts selection with only this row selected. During selection it returns
      // false, so the press is reported as not handled.
      if (!selectionMode) {
        selectionMode = true;
        // Cleared so no position from an earlier session stays selected.
        adapter.clearSelection();
        updateActionMode();
        adapter.setSelected(position, true);
        view.setChecked(true);
        updateSelectionTitle();
        return true;
      }
      return false;
    }

    @Override
    public void onItemClick(int position, RecentPhotos.PhotoItem item, lib.widget.CheckableLinearLayout view) {
      // In selection mode a click toggles the row. When the count drops to 0, for example after
      // deselecting the only selected row, selection mode ends.
      if (selectionMode) {
        boolean selected = !adapter.isSelected(position);
        adapter.setSelected(position, selected);
        view.setChecked(selected);
        updateSelectionTitle();
        if (adapter.getSelectedCount() <= 0) exitSelectionMode(true);
        return;
      }
      // Marks the trip to the viewer so the next onResume reloads with force true.
      returningFromViewer = true;
      Intent intent = new Intent(RecentPhotosActivity.this, PhotoViewActivity.class);
      intent.setAction(Intent.ACTION_VIEW);
      intent.setData(item.uri);
      startActivity(intent);
    }
  };

  private final ActionMode.Callback actionModeCallback = new ActionMode.Callback() {
    @Override
    public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
      // Returning false reports that prepare made no menu change.
      return false;
    }

    @Override
    public void onDestroyActionMode(ActionMode mode) {
      // Covers the user closing the action mode directly. When exitSelectionMode started the
      // finish, this call returns false because selectionMode is already off.
      exitSelectionMode(true);
      actionMode = null;
    }

    @Override
    public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
      // 1000 is the id given to the delete item in onCreateActionMode.
      if (item.getItemId() == 1000) {
        deleteSelected();
        mode.finish();
        return true;
      }
      return false;
    }

    @Override
    public boolean onCreateActionMode(ActionMode mode, Menu menu) {
      // An icon-only item with the id that onActionItemClicked checks, always shown in the bar.
      MenuItem item = menu.add(0, 1000, 0, "");
      item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
      item.setIcon(ResourceUtils.getDrawable(RecentPhotosActivity.this, DrawableIds.iconDelete));
      return true;
    }
  };

  @Override
  public View getContentView() {
    return mainView;
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // Children are added top to bottom: the list, the empty view, then the ad container.
    ViewGroup container = createContentContainer();

    titleBar = new RecentPhotosActivity.ActionBarView(this);
    // The title bar's button forces a reload; loadPhotos enables it only when the list is shown.
    titleBar.setBackClickListener(new ActionBarView.OnBackClickListener() {
      @Override
      public void onBackClick() {
        loadPhotos(true);
      }
    });
    titleBar.setTitleText(ResourceUtils.getString(this, 215));
    setTitleCenterView(titleBar);

    // Zero height with weight 1 lets whichever of recyclerView and emptyView is visible fill the
    // space above the ad container. Both views share this params object.
    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, 0, 1.0f);

    recyclerView = ViewUtils.createHorizontalRecyclerView(this);
    // Starts with one span; updateSpanCount at the end of onCreate sets the real count.
    layoutManager = new GridLayoutManager(this, 1);
    recyclerView.setLayoutManager(layoutManager);
    // The 8dp spacing only applies when the grid has two spans.
    recyclerView.addItemDecoration(new GridSpacingDecoration(ResourceUtils.dpToPx(this, 8)));
    container.addView(recyclerView, params);

    emptyView = new LinearLayout(this);
    emptyView.setOrientation(LinearLayout.VERTICAL);
    emptyView.setGravity(Gravity.CENTER);
    container.addView(emptyView, params);

    TextView emptyText = ViewUtils.createStartAlignedTextView(this);
    emptyText.setText(ResourceUtils.getString(this, 269));
    emptyView.addView(emptyText, new LinearLayout.LayoutParams(-2, -2));

    // Opens SettingsActivity with the MENU extra set to "Undo".
    androidx.appcompat.widget.AppCompatButton button = ViewUtils.createPlainButton(this);
    button.setBackgroundResource(DrawableIds.buttonBackground);
    button.setText(ResourceUtils.getString(this, 723));
    button.setTextColor(ResourceUtils.getColor(this, ThemeColors.textColor));
    ViewUtils.setUnderline(button, true);
    button.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        Intent intent = new Intent(RecentPhotosActivity.this, SettingsActivity.class);
        intent.putExtra("SettingsActivity.extra.MENU", "Undo");
        startActivity(intent);
      }
    });
    LinearLayout.LayoutParams buttonParams = new LinearLayout.LayoutParams(-2, -2);
    buttonParams.topMargin = ResourceUtils.dpToPx(this, 16);
    emptyView.addView(button, buttonParams);

    // Hidden until loadPhotos decides which of the two views to show.
    emptyView.setVisibility(View.GONE);

    mainView = new AdContainer(this);
    // Bottom bar sized to its content; the list views above take the rest of the height.
    container.addView(mainView, new LinearLayout.LayoutParams(-1, -2));

    addBillingListener(mainView);

    // adapter is still null here, so only the span count is set.
    updateSpanCount();
  }

  @Override
  protected void onDestroy() {
    // Releases the adapter's thumbnail cache and drops the adapter before the ad is destroyed.
    if (adapter != null) {
      adapter.release();
      adapter = null;
    }
    mainView.destroyAd();
    super.onDestroy();
  }

  @Override
  protected void onPause() {
    PhotoAdapter current = adapter;
    // While paused, the adapter's thumbnail cache is recycled.
    if (current != null) current.pause();
    mainView.pauseAd();
    super.onPause();
  }

  @Override
  protected void onResume() {
    super.onResume();

    // The recent-count setting is passed to RecentPhotos on every resume, before loadPhotos can
    // list again.
    RecentPhotos.getInstance().applyRecentMax(AppSettings.getRecentMax());

    mainView.resumeAd();
    PhotoAdapter current = adapter;
    // resume rebinds rows only if the thumbnail scale setting or the thumbnail size changed while
    // away.
    if (current != null) current.resume();

    // Skips loading when ensureStoragePermission reports false; views stay as created in onCreate.
    if (!ensureStoragePermission()) return;

    // Read and reset together, so only the first resume after the viewer forces a reload.
    boolean forceReload = returningFromViewer;
    returningFromViewer = false;
    loadPhotos(forceReload);
  }

  @Override
  protected void onStop() {
    PhotoAdapter current = adapter;
    // Clears the thumbnail cache's memory while the activity is stopped.
    if (current != null) current.stop();
    super.onStop();
  }

  @Override
  public boolean isKeyHandled(int keyCode) {
    // Key handling and the shared view list are both delegated to MenuActions.
    return MenuActions.handleMenuClick(this, keyCode);
  }

  @Override
  public List getSharedViews() {
    return MenuActions.getMenuItems(this);
  }

  @Override
  public void onScreenMetricChanged() {
    super.onScreenMetricChanged();
    // Recomputes the columns after the screen size or orientation changes.
    updateSpanCount();
  }

  /**
   * A title bar with one back-style button. The activity uses it to trigger a forced reload and
   * enables it only while the list is shown.
   */
  private static class ActionBarView extends TitleBar {
    private ImageButton backButton;
    private RecentPhotosActivity.ActionBarView.OnBackClickListener backClickListener;

    public ActionBarView(Context context) {
      super(context);
    }

    /**
     * Creates the tinted button. Clicks go to backClickListener only if one has been set, so a
     * click before setBackClickListener does nothing.
     */
    @Override
    protected void initViews(Context context) {
      ColorStateList iconColorList = ResourceUtils.getIconTint(context);

      LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-2, -1);

      backButton = ViewUtils.createImageButton(context);
      backButton.setImageDrawable(ResourceUtils.getTintedDrawable(context, DrawableIds.iconBack, iconColorList));
      backButton.setBackgroundResource(DrawableIds.backButtonBackground);
      backButton.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          if (backClickListener != null) {
            backClickListener.onBackClick();
          }
        }
      });
      addView(backButton, params);
    }

    @Override
    protected void updateButtonSizing() {
      // After the base sizing pass, the button is kept at least as wide as the bar's minimum
      // button width.
      super.updateButtonSizing();
      int size = getMinButtonWidth();
      backButton.setMinimumWidth(size);
    }

    public void setBackClickListener(RecentPhotosActivity.ActionBarView.OnBackClickListener listener) {
      this.backClickListener = listener;
    }

    public void setBackButtonEnabled(boolean enabled) {
      backButton.setEnabled(enabled);
    }

    public interface OnBackClickListener {
      void onBackClick();
    }
  }

  /**
   * Holds its own copy of the items, a set of selected positions and a thumbnail cache. Row clicks
   * are turned into SelectionListener calls with the item at that position.
   */
  private static class PhotoAdapter extends DraggableAdapter {
    private final ArrayList photos = new ArrayList();
    private final ThumbnailCache thumbnailLoader;
    private final Resolution dateFormatter;
    /**
     * Integer positions in the order they were selected. A duplicate add collapses, so a row
     * counts only once.
     */
    private final LinkedHashSet selectedPositions;
    private PhotoAdapter.SelectionListener selectionListener;

    /**
     * Read from settings when the adapter is built; resume compares it with the current setting.
     */
    private ImageView.ScaleType scaleType = ScaleModes.parseScaleType(AppSettings.getThumbnailScaleMode());

    public PhotoAdapter(Context context, ArrayList list) {
      photos.addAll(list);
      selectedPositions = new LinkedHashSet();
      thumbnailLoader = new ThumbnailCache(context);
      dateFormatter = new Resolution();
    }

    @Override
    public int getItemCount() {
      return photos.size();
    }

    /**
     * Builds one row: a thumbnail-sized checkable image at the start and a two-row text column.
     * The first row holds the name, which takes the free width and is ellipsized in the middle,
     * then the resolution text. The second row holds the size text, then the extra text filling
     * the rest, aligned to the end.
     */
    @Override
    public PhotoViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
      Context context = parent.getContext();

      CheckableLinearLayout root = new CheckableLinearLayout(context);
      root.setOrientation(LinearLayout.HORIZONTAL);
      root.setGravity(16);
      // The row gets the same id that the CheckableItemView receives below.
      root.setCheckableId(ViewIds.checkBoxId);
      root.setBackgroundResource(DrawableIds.itemBackground);
      int pad = ResourceUtils.dpToPx(context, 4);
      root.setPadding(pad, pad, pad, pad);
      root.setLayoutParams(new RecyclerView.LayoutParams(-1, -2));

      CheckableItemView checkBox = new CheckableItemView(context);
      checkBox.setId(ViewIds.checkBoxId);
      int checkWidth = ResourceUtils.getDimensionPixelSize(context,
          DimenIds.thumbnailWidth);
      int checkHeight = ResourceUtils.getDimensionPixelSize(context,
          DimenIds.thumbnailHeight);
      root.addView(checkBox, new LinearLayout.LayoutParams(checkWidth, checkHeight));

      ImageView thumbnail = checkBox.addNewImageView();

      LinearLayout infoLayout = new LinearLayout(context);
      infoLayout.setOrientation(LinearLayout.VERTICAL);
      infoLayout.setPadding(pad, 0, pad, 0);
      root.addView(infoLayout, new LinearLayout.LayoutParams(-1, -1));

      LinearLayout.LayoutParams matchParams = new LinearLayout.LayoutParams(-1, 0, 1.0f);
      LinearLayout.LayoutParams weightParams = new LinearLayout.LayoutParams(0, -1, 1.0f);
      LinearLayout.LayoutParams wrapParams = new LinearLayout.LayoutParams(-2, -1);

      LinearLayout firstRow = new LinearLayout(context);
      firstRow.setOrientation(LinearLayout.HORIZONTAL);
      infoLayout.addView(firstRow, matchParams);

      TextView fileName = ViewUtils.createGravityTextView(context,
          Gravity.START | Gravity.CENTER_VERTICAL);
      fileName.setSingleLine(true);
      fileName.setEllipsize(TextUtils.TruncateAt.MIDDLE);
      firstRow.addView(fileName, weightParams);

      TextView dateInfo = ViewUtils.createGravityTextView(context, Gravity.CENTER_VERTICAL);
      dateInfo.setSingleLine(true);
      dateInfo.setPaddingRelative(pad, 0, 0, 0);
      firstRow.addView(dateInfo, wrapParams);

      LinearLayout secondRow = new LinearLayout(context);
      secondRow.setOrientation(LinearLayout.HORIZONTAL);
      infoLayout.addView(secondRow, matchParams);

      TextView sizeInfo = ViewUtils.createGravityTextView(context, Gravity.CENTER_VERTICAL);
      sizeInfo.setSingleLine(true);
      sizeInfo.setPaddingRelative(0, 0, pad, 0);
      secondRow.addView(sizeInfo, wrapParams);

      TextView extraInfo = ViewUtils.createGravityTextView(context, Gravity.CENTER_VERTICAL | Gravity.END);
      extraInfo.setSingleLine(true);
      secondRow.addView(extraInfo, weightParams);

      // The row root becomes the holder's checkBox, so setChecked on the holder acts on the whole
      // row.
      PhotoViewHolder holder = new PhotoViewHolder(root, thumbnail, fileName, dateInfo, sizeInfo, extraInfo);
      return (PhotoViewHolder) bindListeners(holder, true, true, null);
    }

    @Override
    public void onBindViewHolder(
        RecyclerView.ViewHolder holder, int position) {
      bindItem((PhotoViewHolder) holder, position);
    }

    /**
     * Loads the thumbnail through the cache, fills the texts, and sets checked from
     * selectedPositions. A null item leaves checked false and does not touch the texts.
     */
    public void bindItem(PhotoViewHolder holder, int position) {
      RecentPhotos.PhotoItem item = (RecentPhotos.PhotoItem) photos.get(position);
      boolean checked = false;
      if (item != null) {
        Context context = holder.itemView.getContext();
        holder.thumbnail.setScaleType(scaleType);
        thumbnailLoader.display(item.path, holder.thumbnail);

        holder.nameView.setText(item.name);
        // The single Resolution instance is parsed again on each bind, so its state only holds for
        // the row being bound.
        dateFormatter.parse(item.dpiText);
        holder.dateView.setText(dateFormatter.formatWithUnits(context));
        // The size text is built from the item's width and height.
        holder.sizeView.setText(FormatUtils.formatSizeInt(item.width, item.height));
        holder.infoView.setText(item.extraText);
        checked = selectedPositions.contains(position);
      }
      holder.checkBox.setChecked(checked);
    }

    public void release() {
      thumbnailLoader.onDestroy();
    }

    @Override
    public void onItemClick(int position, DraggableAdapter.DraggableHolder holder) {
      PhotoViewHolder photoBase = (PhotoViewHolder) holder;
      dispatchClick(position, photoBase);
    }

    @Override
    public boolean onItemLongClick(int position, DraggableAdapter.DraggableHolder holder) {
      PhotoViewHolder photoBase = (PhotoViewHolder) holder;
      return dispatchLongClick(position, photoBase);
    }

    /**
     * Exceptions from the item lookup or from the listener, such as a position past the end, are
     * logged and not rethrown.
     */
    public void dispatchClick(int position, PhotoViewHolder holder) {
      if (selectionListener != null) {
        try {
          RecentPhotos.PhotoItem item = (RecentPhotos.PhotoItem) photos.get(position);
          selectionListener.onItemClick(position, item, holder.checkBox);
        } catch (Exception e) {
          Logger.error(e);
        }
      }
    }

    /**
     * Returns the listener's answer, or false when there is no listener or the call threw.
     */
    public boolean dispatchLongClick(int position, PhotoViewHolder holder) {
      if (selectionListener != null) {
        try {
          RecentPhotos.PhotoItem item = (RecentPhotos.PhotoItem) photos.get(position);
          return selectionListener.onItemLongClick(position, item, holder.checkBox);
        } catch (Exception e) {
          Logger.error(e);
        }
      }
      return false;
    }

    public void pause() {
      thumbnailLoader.onRecycle();
    }

    /**
     * Rebinds every row only when needed. For example, the same scale type with no size change
     * returns early, while a new scale type is stored and rebinds even when the size is unchanged.
     */
    public void resume() {
      thumbnailLoader.checkSize();
      // The size flag is read right after checkSize, so it reflects that check.
      boolean sizeChanged = thumbnailLoader.consumeSizeChanged();

      // 取得現用的 ScaleType
      ImageView.ScaleType type = ScaleModes.parseScaleType(AppSettings.getThumbnailScaleMode());
      // 比對目前進行中 ScaleType
      if (type == scaleType) {
        // 相同時，僅再考慮縮圖大小是否有變
        if (!sizeChanged) return;
      } else {
        // 不同時，取代為使用中的值
        scaleType = type;
      }

      notifyDataSetChanged();
    }

    public void stop() {
      thumbnailLoader.clearMemory();
    }

    public void setSelectionListener(PhotoAdapter.SelectionListener listener) {
      this.selectionListener = listener;
    }

    /**
     * Does not rebind rows; callers that need the checkmarks cleared call notifyDataSetChanged
     * themselves.
     */
    public void clearSelection() {
      selectedPositions.clear();
    }

    // 設定指定位置原件選取狀態
    public void setSelected(int position, boolean checked) {
      // Positions outside 0 to size-1 are ignored; for example, with 5 items, position 5 does
      // nothing.
      if (position >= 0 && position < photos.size()) {
        if (checked) {
          selectedPositions.add(position);
        } else {
          selectedPositions.remove(position);
        }
      }
    }

    /**
     * Out-of-range positions report false without checking the set.
     */
    public boolean isSelected(int position) {
      return position >= 0 && position < photos.size() && selectedPositions.contains(position);
    }

    public int getSelectedCount() {
      return selectedPositions.size();
    }

    /**
     * Returns items in the order they were selected and skips positions outside the current list.
     * For example, selecting rows 4 then 1 gives [item4, item1].
     */
    public ArrayList getSelectedItems() {
      ArrayList result = new ArrayList();
      int count = photos.size();
      Iterator iterator = selectedPositions.iterator();
      while (iterator.hasNext()) {
        int value = (Integer) iterator.next();
        if (value >= 0 && value < count) {
          result.add((RecentPhotos.PhotoItem) photos.get(value));
        }
      }
      return result;
    }

    /**
     * Implemented by the activity. The view passed in is the row root, whose checked state the
     * listener updates.
     */
    public interface SelectionListener {
      void onItemClick(int position, RecentPhotos.PhotoItem item, lib.widget.CheckableLinearLayout view);

      boolean onItemLongClick(int position, RecentPhotos.PhotoItem item, lib.widget.CheckableLinearLayout view);
    }

    public static class PhotoViewHolder extends DraggableHolder {
      public final lib.widget.CheckableLinearLayout checkBox;
      public final ImageView thumbnail;
      public final TextView nameView;
      public final TextView dateView;
      public final TextView sizeView;
      public final TextView infoView;

      public PhotoViewHolder(lib.widget.CheckableLinearLayout checkBox, ImageView thumbnail,
                             TextView nameView, TextView dateText,
                             TextView sizeText, TextView infoText) {
        super(checkBox);
        this.checkBox = checkBox;
        this.thumbnail = thumbnail;
        this.nameView = nameView;
        this.dateView = dateText;
        this.sizeView = sizeText;
        this.infoView = infoText;
      }
    }
  }

  /**
   * Adds a horizontal gap between the columns of a two-span grid; in a one-span layout all offsets
   * stay zero.
   */
  private static class GridSpacingDecoration extends RecyclerView.ItemDecoration {
    private final int spacing;

    public GridSpacingDecoration(int spacing) {
      this.spacing = spacing;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
      // Reset first so that no offset from an earlier call carries over.
      outRect.set(0, 0, 0, 0);

      RecyclerView.LayoutManager layoutManager = parent.getLayoutManager();
      if (layoutManager instanceof GridLayoutManager) {
        GridLayoutManager gridLayoutManager = (GridLayoutManager) layoutManager;
        int spanCount = gridLayoutManager.getSpanCount();
        if (spanCount == 2) {
          int position = parent.getChildAdapterPosition(view);
          // Views without an adapter position, for example while being removed, get no offset.
          if (position == RecyclerView.NO_POSITION) return;
          int columnIndex = gridLayoutManager.getSpanSizeLookup().getSpanIndex(position, spanCount);
          // Each column gets spacing only on the side facing the other column, so the gap between
          // them is twice spacing (16dp from the 8dp in onCreate) and the outer edges stay flush.
          // In RTL layouts the sides are mirrored.
          if (columnIndex == 0) {
            if (parent.getLayoutDirection() == View.LAYOUT_DIRECTION_RTL) {
              outRect.left = spacing;
            } else {
              outRect.right = spacing;
            }
          } else {
            if (parent.getLayoutDirection() == View.LAYOUT_DIRECTION_RTL) {
              outRect.right = spacing;
            } else {
              outRect.left = spacing;
            }
          }
        }
      }
    }
  }
}
