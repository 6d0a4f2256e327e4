/*
 * Shows a scrollable grid of ten tool tiles above an ad banner, and tapping a tile opens the
 * matching tool screen. onCreate builds a vertical content area: the grid takes all leftover
 * height and the banner wraps its content. Each tile carries an integer id from 0 to 9, which one
 * shared click listener passes to openTool to pick the activity class. refreshLayout needs
 * toolGrid to exist already; it resizes icons only when the screen size bucket changes, but
 * re-arranges the grid on every call. The banner follows the activity's pause, resume and destroy
 * steps, and the interstitial is checked on each resume.
 */
package app.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import app.ads.AdContainer;
import app.ads.InterstitialAd;
import app.resources3.DrawableIds;
import app.storage.DeviceInfo;
import app.stringkeys.ResourceUtils;
import lib.widget.SplitGridView;

import java.util.ArrayList;
import java.util.List;

public class ToolActivity extends ToolbarActivity {

  private AdContainer bannerView;
  private SplitGridView toolGrid;
  private InterstitialAd helper;
  /**
   * Holds the size bucket from the last icon resize; it is -1 until the first refreshLayout call,
   * which resizes unless the bucket it reads also equals -1.
   */
  private int lastLayoutMode = -1;

  @Override
  public View getContentView() {
    return bannerView;
  }

  @Override
  protected boolean needsLegacyFix() {
    return false;
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    ViewGroup content = createContentContainer();
    setActionBarTitle(ResourceUtils.getString(this, 217));

    // A height of 0 with weight 1 lets the grid fill whatever height is left once the banner has
    // been measured.
    content.addView(
        buildToolGrid(),
        new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1.0f));

    bannerView = new AdContainer(this);
    content.addView(
        bannerView,
        new LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    addBillingListener(bannerView);

    helper = new InterstitialAd(this, 1, ResourceUtils.getString(this, 217), null, true);
    // Must come after buildToolGrid has set toolGrid, or refreshLayout would dereference null.
    refreshLayout();
    helper.registerBackCallbacks();
    helper.load(this);
  }

  private View buildToolGrid() {
    View.OnClickListener click = new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        // Only views tagged with an Integer open a tool, so any other tag or a null tag is
        // ignored.
        Object tag = view.getTag();
        if (tag instanceof Integer) {
          openTool((Integer) tag);
        }
      }
    };

    ArrayList<View> items = new ArrayList<View>();
    // The ids 0 to 9 given here must match the branches in openTool; a tile with an unmatched id
    // does nothing when tapped.
    items.add(IconLabelView.create(this, DrawableIds.ic_tool_crop_puzzle, ResourceUtils.getString(this, 272), 0, click));
    items.add(IconLabelView.create(this, DrawableIds.ic_tool_zip, ResourceUtils.getString(this, 274), 1, click));
    items.add(IconLabelView.create(this, DrawableIds.ic_tool_pdf, ResourceUtils.getString(this, 280), 2, click));
    items.add(IconLabelView.create(this, DrawableIds.ic_tool_gif, ResourceUtils.getString(this, 292), 3, click));
    items.add(IconLabelView.create(this, DrawableIds.ic_tool_gif_frame, ResourceUtils.getString(this, 296), 4, click));
    items.add(IconLabelView.create(this, DrawableIds.ic_tool_compare, ResourceUtils.getString(this, 298), 5, click));
    items.add(IconLabelView.create(this, DrawableIds.ic_tool_web_capture, ResourceUtils.getString(this, 299), 6, click));
    items.add(IconLabelView.create(this, DrawableIds.ic_tool_video_capture, ResourceUtils.getString(this, 302), 7, click));
    items.add(IconLabelView.create(this, DrawableIds.ic_tool_pdf_capture, ResourceUtils.getString(this, 305), 8, click));
    items.add(IconLabelView.create(this, DrawableIds.ic_tool_svg_rasterizer, ResourceUtils.getString(this, 306), 9, click));

    toolGrid = new SplitGridView(this, items, 4, 4);
    ScrollView scrollView = new ScrollView(this);
    // Fill viewport stretches the grid to the scroll view's height when its content is shorter
    // than the screen.
    scrollView.setFillViewport(true);
    scrollView.addView(toolGrid);
    return scrollView;
  }

  private void openTool(int id) {
    // Any id outside 0 to 9 leaves intent null, so no activity starts.
    Intent intent = null;
    if (id == 0) {
      intent = new Intent(this, ToolCropPuzzleActivity.class);
    } else if (id == 1) {
      intent = new Intent(this, ToolZipActivity.class);
    } else if (id == 2) {
      intent = new Intent(this, ToolPdfActivity.class);
    } else if (id == 3) {
      intent = new Intent(this, ToolGifActivity.class);
    } else if (id == 4) {
      intent = new Intent(this, ToolGifFrameActivity.class);
    } else if (id == 5) {
      intent = new Intent(this, ToolCompareActivity.class);
    } else if (id == 6) {
      intent = new Intent(this, ToolWebCaptureActivity.class);
    } else if (id == 7) {
      intent = new Intent(this, ToolVideoCaptureActivity.class);
    } else if (id == 8) {
      intent = new Intent(this, ToolPdfCaptureActivity.class);
    } else if (id == 9) {
      intent = new Intent(this, ToolSvgRasterizerActivity.class);
    }

    if (intent != null) {
      startActivity(intent);
    }
  }

  private void refreshLayout() {
    int bucket = DeviceInfo.getScreenSizeBucket(this);
    if (bucket != lastLayoutMode) {
      lastLayoutMode = bucket;
      // Find all IconLabelViews in the grid and update their sizes
      java.util.List<View> views = toolGrid.getViews();
      for (View v : views) {
        if (v instanceof IconLabelView) {
          ((IconLabelView) v).updateIconSize();
        }
      }
    }
    // This runs even when the bucket is unchanged, so a rotation still re-arranges the grid for
    // the current orientation.
    toolGrid.arrangeViews(isPortrait());
  }

  @Override
  protected void onDestroy() {
    // The ad is destroyed before super.onDestroy, while the activity is still alive.
    bannerView.destroyAd();
    super.onDestroy();
  }

  @Override
  protected void onPause() {
    bannerView.pauseAd();
    super.onPause();
  }

  @Override
  protected void onResume() {
    super.onResume();
    bannerView.resumeAd();
    // This is checked on every resume, including a return from a tool screen.
    helper.showIfIntervalPassed();
  }

  @Override
  public boolean isKeyHandled(int keyCode) {
    return MenuActions.handleMenuClick(this, keyCode);
  }

  @Override
  public List getSharedViews() {
    return MenuActions.getMenuItems(this);
  }

  @Override
  public void onScreenMetricChanged() {
    super.onScreenMetricChanged();
    // The icons are resized only if the size bucket really changed; the grid is always
    // re-arranged.
    refreshLayout();
  }
}
