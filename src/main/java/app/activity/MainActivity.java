/*
 * Builds and runs the home screen: a pager whose first page is a grid of action tiles and whose
 * optional second page is a media gallery, with a custom title bar above, an ad banner below and a
 * drawer menu. Tile taps, overflow popup items and gallery events all funnel into onMenuAction or
 * openPhoto/openPhotos, which launch pickers, the camera or other activities. Picker and camera
 * results return through onActivityResult and end in the same open methods. HomeTitleBar shares
 * the pager with the activity and keeps the visible tab, the folder filter label and a back
 * callback in step with it. buildContent must run first in onCreate, because every lifecycle
 * method after it uses the views, the ad loader and the title bar it creates.
 */
package app.activity;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Space;
import android.widget.TextView;

import androidx.activity.OnBackPressedCallback;
import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.facebook.ads;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import app.ads.AdContainer;
import app.ads.AdHelper;
import app.ads.InterstitialAd;
import app.prefs.FeatureGate;
import app.prefs.RemoteConfig;
import app.core.ActivityManager2;
import menu.MenuEntry;
import app.storage.DeviceInfo;
import lib.widget.DividerView;
import lib.widget.DraggableAdapter;
import lib.widget.DropdownPopup;
import lib.widget.ScrollContainer;
import lib.widget.SplitGridView;
import lib.widget.ViewUtils;
import lifecycle.LifecycleHelper;
import app.filename.AppLinks;
import logging.Logger;
import app.resources3.DimenIds;
import app.resources3.DrawableIds;
import app.resources3.LayoutIds;
import app.resources3.MenuIds;
import app.resources3.ViewIds;
import app.stringkeys.ResourceUtils;
import app.database.SettingsDatabase;
import app.storage2.DelayedRunner;
import app.storage2.TemplateFormatter;
import app.storage2.WeakHandler;

public class MainActivity extends ToolbarActivity implements InterstitialAd.InterstitialListener, NoticeHelper.NoticeCallback
{
	/**
	 * Value 1500 handed to NoticeHelper when requestStoragePermission considers the update notice.
	 */
	private static final DelayedRunner RELOAD_DELAY = new DelayedRunner(1500);
	/**
	 * Created only when AppLinks is enabled and left null otherwise, which is why onResume and
	 * onPause check slideshowHandler for null.
	 */
	private WeakHandler.MessageListener slideshowCallback;
	private WeakHandler slideshowHandler;

	private final CameraHelper cameraHelper = new CameraHelper();
	private MediaPickerView galleryView;
	/**
	 * Makes requestStoragePermission do its work once per activity instance. It is not written to
	 * the saved state, so a recreated activity calls the gate and notice again.
	 */
	private boolean permissionsRequested;
	private LifecycleHelper lifecycleHelper;
	private InterstitialAd loader;
	private AdContainer bannerView;
	private SplitGridView toolGrid;
	private HomeTitleBar homeBar;
	/**
	 * Folder key that the gallery stores through saveFolder and reads back through getFolder. It
	 * is also saved and restored under "AlbumKey".
	 */
	private String albumKey = "";

	/**
	 * Screen size bucket that refreshLayout last applied. Starting at -1 makes the first call do
	 * the full update whenever the bucket differs from -1.
	 */
	private int lastLayoutKey = -1;

	/**
	 * Finishes every activity tracked by ActivityManager2, then starts this one with
	 * FLAG_ACTIVITY_CLEAR_TOP, so any existing instance is brought forward with the activities
	 * above it cleared.
	 */
	public static void start(@NonNull Context context)
	{
		ActivityManager2.getInstance().finishAllActivities(null);
		Intent intent = new Intent(context, MainActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		context.startActivity(intent);
	}

	/**
	 * Single dispatcher for action ids taken from tile tags and overflow popup item ids, so the
	 * same number means the same action in both. Every picker launch uses request code 1000 and
	 * the camera uses 1010, and onActivityResult separates them by these codes. Id 10 does nothing
	 * when no gallery page was created, and unknown ids fall through silently.
	 */
	private void onMenuAction(int id)
	{
		if (id == 0)
		{
			// On Android 10 (Q) and later, id 0 uses openImageUri; older versions get the document
			// picker instead.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
			{
				ImagePicker.openImageUri(this, 1000, true, "Main");
			}
			else
			{
				ImagePicker.startDocumentPickerWithConfig(this, 1000, true, "Main");
			}
		}
		else if (id == 1)
		{
			ImagePicker.showPhotoPickerSheetWithConfig(this, 1000, true, "Main");
		}
		else if (id == 2)
		{
			cameraHelper.launchCamera(this, 1010, true);
		}
		else if (id == 3)
		{
			startActivity(new Intent(this, FileBrowserActivity.class));
		}
		else if (id == 4)
		{
			// The newly created image opens in the viewer, neither read only nor marked modified.
			CreateImageDialog.showCreateImageDialog(this, new CreateImageDialog.OnUriCreated()
			{
				@Override
				public void onCreated(@NonNull Uri uri)
				{
					openPhoto(uri, false, false);
				}
			});
		}
		else if (id == 5)
		{
			startActivity(new Intent(this, BatchActivity.class));
		}
		else if (id == 6)
		{
			startActivity(new Intent(this, RecentPhotosActivity.class));
		}
		else if (id == 7)
		{
			startActivity(new Intent(this, ToolActivity.class));
		}
		else if (id == 8)
		{
			AppLinks.rateApp(this);
		}
		else if (id == 9)
		{
			AppLinks.shareApp(this);
		}
		else if (id == 10)
		{
			if (galleryView != null)
			{
				galleryView.showSortDialog();
			}
		}
	}

	/**
	 * Pauses gallery loading before leaving the screen, then opens the viewer with ACTION_VIEW on
	 * the Uri. Both flags are String extras holding "true" and are simply absent when false, not
	 * boolean extras.
	 */
	private void openPhoto(@NonNull Uri uri, boolean readOnly, boolean modified)
	{
		homeBar.pauseGallery();
		Intent intent = new Intent(this, PhotoViewActivity.class);
		intent.setAction(Intent.ACTION_VIEW);
		intent.setData(uri);
		if (readOnly)
		{
			intent.putExtra("ReadOnly", "true");
		}
		if (modified)
		{
			intent.putExtra("Modified", "true");
		}
		startActivity(intent);
	}

	/**
	 * Multi-item variant: it uses a custom action and passes the Uris as EXTRA_STREAM. It has no
	 * modified flag.
	 */
	private void openPhotos(@NonNull ArrayList uris, boolean readOnly)
	{
		homeBar.pauseGallery();
		Intent intent = new Intent(this, PhotoViewActivity.class);
		intent.setAction("PhotoViewActivity.OPEN_MULTIPLE");
		intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
		if (readOnly)
		{
			intent.putExtra("ReadOnly", "true");
		}
		startActivity(intent);
	}

	/**
	 * Title bar content for the home screen. Page 0 of the pager is the tool grid and page 1 the
	 * gallery, and everything here keys off pager.getCurrentItem() == 1. For that reason
	 * attachGallery must set pager before any tab, resume or back method runs.
	 */
	private static class HomeTitleBar extends TitleBar
	{
		/**
		 * Starts disabled. updateBackCallback enables it only on the gallery page while a folder
		 * filter is active; in every other case back presses pass to callbacks added earlier or to
		 * the activity.
		 */
		private final OnBackPressedCallback backCallback = new OnBackPressedCallback(false)
		{
			@Override
			public void handleOnBackPressed()
			{
				if (pager.getCurrentItem() == 1)
				{
					galleryList.onBackPressed();
				}
			}
		};

		private ScrollContainer pager;
		private ImageButton sortButton;
		private ImageButton backButton;
		private LinearLayout tabRow;
		private TextView titleLabel;
		private MediaPickerView galleryList;
		private ImageButton tabToggleButton;
		/**
		 * Argument passed to the gallery refresh after a resume. onOpened clears it through
		 * setShowAll(false).
		 */
		private boolean selectionEnabled = true;
		/**
		 * Records that resumeGallery ran while the tool page was showing, so the next switch to
		 * the gallery refreshes with selectionEnabled instead of false.
		 */
		private boolean pendingSelect = false;
		/**
		 * True while setFilterLabel holds a non-null label.
		 */
		private boolean filterActive = false;

		public HomeTitleBar(@NonNull Context context)
		{
			super(context);
			setTitleText(ResourceUtils.getString(context, 1));
		}

		private void updateBackCallback()
		{
			backCallback.setEnabled((pager.getCurrentItem() == 1) && filterActive);
		}

		/**
		 * Sync button titles, visibility from current tab.
		 */
		private void applyTab(boolean force)
		{
			// force is true only for the first call, from attachGallery. That call updates the
			// visible controls but neither refreshes the gallery nor writes "Home.Tab". Page
			// changes call it with false, which does both.
			if (pager.getCurrentItem() == 1)
			{
				setTitleTextVisible(false);
				tabToggleButton.setImageDrawable(ResourceUtils.getDrawable(getThemedContext(), DrawableIds.icShowTools));
				ViewUtils.setTooltipText(tabToggleButton, ResourceUtils.getString(getThemedContext(), 218));
				tabRow.setVisibility(View.VISIBLE);
				if (!force)
				{
					if (galleryList != null)
					{
						// If this switch follows a resumeGallery made on the tool page, the
						// refresh uses selectionEnabled; otherwise it passes false. pendingSelect
						// is cleared either way, so this happens once per resume.
						galleryList.refresh(pendingSelect ? selectionEnabled : false);
					}
					pendingSelect = false;
				}
				if (!force)
				{
					// Persists the tab so attachGallery reopens the gallery next time. The tool
					// page stores an empty string, which reads back as page 0.
					SettingsDatabase.getInstance().putString("Home.Tab", "Gallery");
				}
			}
			else
			{
				setTitleTextVisible(true);
				tabToggleButton.setImageDrawable(ResourceUtils.getDrawable(getThemedContext(), DrawableIds.icShowGallery));
				ViewUtils.setTooltipText(tabToggleButton, ResourceUtils.getString(getThemedContext(), 219));
				tabRow.setVisibility(View.GONE);
				if (!force)
				{
					SettingsDatabase.getInstance().putString("Home.Tab", "");
				}
			}
			// Runs on both branches, so leaving the gallery page always disables the back
			// callback.
			updateBackCallback();
		}

		/**
		 * The title label, back button and sort button live in tabRow, which is hidden on the tool
		 * page. The tab toggle is added to the bar itself, so it stays visible on both pages. The
		 * label and tabRow take the remaining width through weight 1.
		 */
		@Override
		protected void initViews(@NonNull Context context)
		{
			tabRow = new LinearLayout(context);
			tabRow.setOrientation(LinearLayout.HORIZONTAL);
			addView(tabRow, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, 1.0f));

			titleLabel = ViewUtils.createGravityTextView(context, Gravity.CENTER);
			titleLabel.setSingleLine(true);
			titleLabel.setEllipsize(TextUtils.TruncateAt.MIDDLE);
			tabRow.addView(titleLabel, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, 1.0f));

			LinearLayout.LayoutParams buttonParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);

			backButton = ViewUtils.createImageButton(context);
			backButton.setImageDrawable(ResourceUtils.getDrawable(context, DrawableIds.icBack));
			backButton.setBackgroundResource(DrawableIds.bgToolbarButton);
			backButton.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View view)
				{
					// Clears pendingSelect after forwarding the back press, so a later tab switch
					// does not refresh with selectionEnabled.
					galleryList.onBackPressed();
					pendingSelect = false;
				}
			});
			tabRow.addView(backButton, buttonParams);

			sortButton = ViewUtils.createImageButton(context);
			sortButton.setImageDrawable(ResourceUtils.getDrawable(context, DrawableIds.icOverflow));
			sortButton.setBackgroundResource(DrawableIds.bgToolbarButton);
			tabRow.addView(sortButton, buttonParams);

			tabToggleButton = ViewUtils.createImageButton(context);
			tabToggleButton.setBackgroundResource(DrawableIds.bgToolbarButton);
			tabToggleButton.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View view)
				{
					// Flips between the two pages. The page listener added in attachGallery then
					// calls applyTab(false).
					pager.setCurrentItem(pager.getCurrentItem() == 0 ? 1 : 0);
				}
			});

			addView(tabToggleButton, buttonParams);
		}

		@Override
		protected void updateButtonSizing()
		{
			// Gives the three extra buttons the same minimum width as the base class's buttons.
			super.updateButtonSizing();
			int minButtonWidth = getMinButtonWidth();
			backButton.setMinimumWidth(minButtonWidth);
			sortButton.setMinimumWidth(minButtonWidth);
			tabToggleButton.setMinimumWidth(minButtonWidth);
		}

		public View getSortButton()
		{
			return sortButton;
		}

		@NonNull
		public OnBackPressedCallback getBackCallback()
		{
			return backCallback;
		}

		/**
		 * A non-null label sets the filter and shows the label followed by the count in
		 * parentheses; for example "Album" with 12 shows "Album(12)". A null label clears the text
		 * and the filter. Either way, the back callback is re-evaluated.
		 */
		public void setFilterLabel(String label, int count)
		{
			if (label != null)
			{
				filterActive = true;
				titleLabel.setText(label + "(" + count + ")");
			}
			else
			{
				filterActive = false;
				titleLabel.setText("");
			}
			updateBackCallback();
		}

		public void releaseGallery()
		{
			if (galleryList != null)
			{
				galleryList.releaseAdapter();
			}
		}

		public void pauseGallery()
		{
			if (galleryList != null)
			{
				galleryList.pauseLoading();
			}
		}

		/**
		 * On the gallery page, the gallery refreshes at once with selectionEnabled. On the tool
		 * page, the refresh is deferred through pendingSelect, which applyTab(false) consumes on
		 * the next switch.
		 */
		public void resumeGallery()
		{
			if (pager.getCurrentItem() == 1)
			{
				pendingSelect = false;
				if (galleryList != null)
				{
					galleryList.refresh(selectionEnabled);
				}
			}
			else
			{
				pendingSelect = true;
			}
		}

		public void stopGallery()
		{
			if (galleryList != null)
			{
				galleryList.stop();
			}
		}

		public void setShowAll(boolean showAll)
		{
			selectionEnabled = showAll;
		}

		/**
		 * Must be called once, after initViews has created the buttons. With a gallery view, it
		 * installs the action mode handler and restores the tab saved under "Home.Tab". Without
		 * one, it hides the toggle and stays on page 0. The page listener is added after
		 * setCurrentItem, so it does not see the initial selection.
		 */
		public void attachGallery(@NonNull ScrollContainer pager, MediaPickerView view)
		{
			this.pager = pager;
			this.galleryList = view;

			int tabIndex = 0;
			if (this.galleryList != null)
			{
				this.galleryList.setActionModeHandler(new ActionModeCallback(getThemedContext()));
				tabIndex = "Gallery".equals(SettingsDatabase.getInstance().getString("Home.Tab", "")) ? 1 : 0;
			}
			else
			{
				tabToggleButton.setVisibility(GONE);
			}
			this.pager.setCurrentItem(tabIndex);
			applyTab(true);

			this.pager.addOnPageChangeListener(new ScrollContainer.OnPageChangeListener()
			{
				@Override
				public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels)
				{
				}

				@Override
				public void onPageScrollStateChanged(int state)
				{
				}

				@Override
				public void onPageSelected(int position)
				{
					applyTab(false);
					if (galleryList != null)
					{
						// Any multi-selection in progress in the gallery ends whenever the page
						// changes.
						galleryList.exitSelectionMode(true);
					}
				}
			});
		}
	}

	/**
	 * initPurchase is passed to both the banner and the interstitial. Views are created in order:
	 * content layout, title bar, pager, tool page, optional gallery page, banner, interstitial.
	 * attachGallery then links the title bar to the pager, and refreshLayout, which needs toolGrid
	 * and homeBar, runs last.
	 */
	private void buildContent(boolean initPurchase)
	{
		View contentView = LayoutInflater.from(this).inflate(LayoutIds.main, null);
		LinearLayout container = contentView.findViewById(ViewIds.content);
		setHomeUpEnabled(false);
		setContentView(contentView);

		homeBar = new HomeTitleBar(this);
		homeBar.getSortButton().setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				showOverflowMenu(MainActivity.this, view);
			}
		});
		setTitleCenterView(homeBar);

		ScrollContainer pager = new ScrollContainer(this);
		container.addView(pager, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, 0, 1.0f));

		View.OnClickListener toolClickListener = new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				// Each tile carries its action id as an Integer tag; a clicked view without such a
				// tag is ignored.
				Object tag = view.getTag();
				if (tag instanceof Integer)
				{
					onMenuAction(((Integer) tag).intValue());
				}
			}
		};

		ArrayList items = new ArrayList();

		items.add(IconLabelView.create(this, DrawableIds.ic_gallery, ResourceUtils.getString(this, 210), 0, toolClickListener));

		// The two API branches add the same kinds of tiles in a different order. Q and later adds
		// the photo picker tile (1) instead of the folder tile (3).
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
		{
			items.add(IconLabelView.create(this, DrawableIds.icPhotoPicker, ResourceUtils.getString(this, 211), 1, toolClickListener));
		}

		items.add(IconLabelView.create(this, DrawableIds.ic_camera, ResourceUtils.getString(this, 212), 2, toolClickListener));

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
		{
			items.add(IconLabelView.create(this, DrawableIds.icCreate, ResourceUtils.getString(this, 214), 4, toolClickListener));
			items.add(IconLabelView.create(this, DrawableIds.icRecent, ResourceUtils.getString(this, 215), 6, toolClickListener));
			items.add(IconLabelView.create(this, DrawableIds.ic_batch, ResourceUtils.getString(this, 216), 5, toolClickListener));
			items.add(IconLabelView.create(this, DrawableIds.icTools, ResourceUtils.getString(this, 217), 7, toolClickListener));
		}
		else
		{
			items.add(IconLabelView.create(this, DrawableIds.ic_folder, ResourceUtils.getString(this, 213), 3, toolClickListener));
			items.add(IconLabelView.create(this, DrawableIds.icCreate, ResourceUtils.getString(this, 214), 4, toolClickListener));
			items.add(IconLabelView.create(this, DrawableIds.ic_batch, ResourceUtils.getString(this, 216), 5, toolClickListener));
			items.add(IconLabelView.create(this, DrawableIds.icRecent, ResourceUtils.getString(this, 215), 6, toolClickListener));
			items.add(IconLabelView.create(this, DrawableIds.icTools, ResourceUtils.getString(this, 217), 7, toolClickListener));
		}

		// When AppLinks is enabled, the rate and share tiles share one grid cell through a
		// FrameLayout and cross-fade. The share tile starts invisible with alpha 0, so the rate
		// tile shows first.
		if (AppLinks.isEnabled())
		{
			String appName = ResourceUtils.getString(this, 1);

			TemplateFormatter rateTemplate = new TemplateFormatter(ResourceUtils.getString(this, 355));
			rateTemplate.set("app_name", appName);
			final IconLabelView itemViewA = IconLabelView.create(this, DrawableIds.icRate, rateTemplate.format(), 8, toolClickListener);

			TemplateFormatter shareTemplate = new TemplateFormatter(ResourceUtils.getString(this, 356));
			shareTemplate.set("app_name", appName);
			final IconLabelView itemViewB = IconLabelView.create(this, DrawableIds.ic_share, shareTemplate.format(), 9, toolClickListener);
			itemViewB.setVisibility(View.INVISIBLE);
			itemViewB.setAlpha(0);

			final AnimatorListenerAdapter startAnimAction = new AnimatorListenerAdapter()
			{
				@Override
				public void onAnimationStart(Animator animation)
				{
					itemViewA.setVisibility(View.VISIBLE);
				}
			};
			final AnimatorListenerAdapter endAnimAction = new AnimatorListenerAdapter()
			{
				@Override
				public void onAnimationEnd(Animator animation)
				{
					itemViewA.setVisibility(View.INVISIBLE);
				}
			};

			final AnimatorListenerAdapter startAnimAction2 = new AnimatorListenerAdapter()
			{
				@Override
				public void onAnimationStart(Animator animation)
				{
					itemViewB.setVisibility(View.VISIBLE);
				}
			};
			final AnimatorListenerAdapter endAnimAction2 = new AnimatorListenerAdapter()
			{
				@Override
				public void onAnimationEnd(Animator animation)
				{
					itemViewB.setVisibility(View.INVISIBLE);
				}
			};

			// Each message fades the visible tile out and the other in over 1000 ms, then posts
			// the next message 6000 ms later. The loop therefore sustains itself until onPause
			// removes message 0. End listeners set the outgoing tile INVISIBLE and start listeners
			// make the incoming one VISIBLE; the next tick reads itemViewA's visibility to pick
			// the direction. Messages from any other handler are ignored.
			slideshowCallback = new WeakHandler.MessageListener()
			{
				@Override
				public void onMessage2(WeakHandler targetHandler, Message message)
				{
					if (targetHandler == slideshowHandler)
					{
						if (itemViewA.getVisibility() == View.VISIBLE)
						{
							itemViewA.animate().alpha(0f).setDuration(1000).setListener(endAnimAction);
							itemViewB.animate().alpha(1f).setDuration(1000).setListener(startAnimAction2);
						}
						else
						{
							itemViewA.animate().alpha(1f).setDuration(1000).setListener(startAnimAction);
							itemViewB.animate().alpha(0f).setDuration(1000).setListener(endAnimAction2);
						}
						targetHandler.sendEmptyMessageDelayed(0, 6000);
					}
				}
			};
			slideshowHandler = new WeakHandler(slideshowCallback);

			FrameLayout itemView = new FrameLayout(this);
			itemView.addView(itemViewA);
			itemView.addView(itemViewB);

			items.add(itemView);
		}
		else
		{
			TemplateFormatter template = new TemplateFormatter(ResourceUtils.getString(this, 356));
			template.set("app_name", ResourceUtils.getString(this, 1));
			items.add(IconLabelView.create(this, DrawableIds.ic_share, template.format(), 9, toolClickListener));
		}

		// Both API branches add seven tiles plus one rate or share cell, so items.size() is 8.
		// cols is then 3 because 8 > 6, rows is 8/3 + 1 = 3 (a ceiling division), and the last
		// argument is the ceiling of 8/2, which is 4.
		int cols = (items.size() > 6) ? 3 : 2;
		int rows = (items.size() / cols) + ((items.size() % cols) != 0 ? 1 : 0);
		toolGrid = new SplitGridView(this, items, rows, (items.size() / 2) + (items.size() % 2 != 0 ? 1 : 0));

		ScrollView scrollView = new ScrollView(this);
		scrollView.setFillViewport(true);
		scrollView.addView(toolGrid);
		pager.addView(scrollView);

		// The gallery page is skipped on Android 13 (TIRAMISU) and later when the device API level
		// is at least the remote value "api_level_off_gallery_view". For example, a value of 34
		// keeps the gallery on API 33 and drops it on 34. When the page is skipped, the pager
		// holds only the tool page and galleryView stays null, which the other methods check.
		if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) && (Build.VERSION.SDK_INT >= RemoteConfig.getLong("api_level_off_gallery_view")))
		{
			galleryView = null;
		}
		else
		{
			galleryView = new MediaPickerView(this);
			galleryView.setMultiSelectionEnabled(true);
			galleryView.setOnEventListener(new MediaPickerView.OnEventListener()
			{
				@Override
				public void onFolderSelected(String label, int count)
				{
					homeBar.setFilterLabel(label, count);
				}

				@Override
				public void onItemOpened(@NonNull Uri uri)
				{
					openPhoto(uri, false, false);
				}

				@Override
				public String getSortOrder()
				{
					return SettingsDatabase.getInstance().getString("Home.Gallery.Sort", "");
				}

				@Override
				public void saveFolder(String key)
				{
					albumKey = key;
				}

				@Override
				public void onSelectionConfirmed(@NonNull ArrayList uris)
				{
					// A single Uri goes through the single-item viewer path; two or more use the
					// multi-item path.
					if (uris.size() == 1)
					{
						openPhoto((Uri) uris.get(0), false, false);
					}
					else
					{
						openPhotos(uris, false);
					}
				}

				@Override
				public String getFolder()
				{
					return albumKey;
				}

				@Override
				public void saveSortOrder(String sortKey)
				{
					SettingsDatabase.getInstance().putString("Home.Gallery.Sort", sortKey);
				}
			});

			pager.addView(galleryView);
		}

		// The banner sits below the pager in the same column and is registered for billing
		// changes.
		bannerView = new AdContainer(this, initPurchase);
		container.addView(bannerView, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		addBillingListener(bannerView);

		// This activity is the interstitial's listener. onCreate registers the interstitial's back
		// handling after this call.
		loader = new InterstitialAd(this, 0, null, this, initPurchase);
		homeBar.attachGallery(pager, galleryView);

		refreshLayout();
	}

	/**
	 * Mirrors the tool tiles as a popup, with two differences: gallery options (10) is always
	 * listed, even without a gallery page, and the rate and share entries are absent. Item ids are
	 * the onMenuAction ids, and each icon is bounded to a 24 dp square.
	 */
	private void showOverflowMenu(@NonNull Context context, @NonNull View anchor)
	{
		DropdownPopup popup = new DropdownPopup(context);

		ArrayList items = new ArrayList();
		ColorStateList tint = ResourceUtils.getIconTint(context);
		items.add(new DropdownPopup.PopupItem(0, ResourceUtils.getString(context, 210), ResourceUtils.getTintedDrawable(context, DrawableIds.ic_gallery, tint)));
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
		{
			items.add(new DropdownPopup.PopupItem(1, ResourceUtils.getString(context, 211), ResourceUtils.getTintedDrawable(context, DrawableIds.icPhotoPicker, tint)));
		}
		items.add(new DropdownPopup.PopupItem(2, ResourceUtils.getString(context, 212), ResourceUtils.getTintedDrawable(context, DrawableIds.ic_camera, tint)));
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q)
		{
			items.add(new DropdownPopup.PopupItem(3, ResourceUtils.getString(context, 213), ResourceUtils.getTintedDrawable(context, DrawableIds.ic_folder, tint)));
		}
		items.add(new DropdownPopup.PopupItem(4, ResourceUtils.getString(context, 214), ResourceUtils.getTintedDrawable(context, DrawableIds.icCreate, tint)));
		items.add(new DropdownPopup.PopupItem(6, ResourceUtils.getString(context, 215), ResourceUtils.getTintedDrawable(context, DrawableIds.icRecent, tint)));
		items.add(new DropdownPopup.PopupItem(5, ResourceUtils.getString(context, 216), ResourceUtils.getTintedDrawable(context, DrawableIds.ic_batch, tint)));
		items.add(new DropdownPopup.PopupItem(7, ResourceUtils.getString(context, 217), ResourceUtils.getTintedDrawable(context, DrawableIds.icTools, tint)));
		items.add(new DropdownPopup.PopupItem(10, ResourceUtils.getString(context, 239), ResourceUtils.getTintedDrawable(context, DrawableIds.icGalleryOptions, tint)));

		DropdownPopup.PopupItem[] itemArray = new DropdownPopup.PopupItem[items.size()];
		int iconOffset = ResourceUtils.dpToPx(context, 24);

		for (int i = 0; i < itemArray.length; ++i)
		{
			DropdownPopup.PopupItem item = (DropdownPopup.PopupItem) items.get(i);
			item.setIconBounds(0, 0, iconOffset, iconOffset);
			itemArray[i] = item;
		}

		popup.setItems(itemArray, new DropdownPopup.OnItemClickListener()
		{
			@Override
			public void onItemClick(@NonNull DropdownPopup menu, int itemId)
			{
				onMenuAction(itemId);
			}
		});
		popup.showDropDown(anchor);
	}

	/**
	 * The icon sizes and drawer width are updated only when the screen size bucket changes. The
	 * title bar refresh and the grid arrangement for the current orientation run on every call.
	 * Callers are buildContent and onScreenMetricChanged.
	 */
	private void refreshLayout()
	{
		int layoutKey = DeviceInfo.getScreenSizeBucket(this);
		if (layoutKey != lastLayoutKey)
		{
			lastLayoutKey = layoutKey;

			for (View view : toolGrid.getViews())
			{
				if (view instanceof IconLabelView)
				{
					((IconLabelView) view).updateIconSize();
				}
			}

			int maxWidth = ResourceUtils.getDimensionPixelSize(this, DimenIds.drawerWidth);
			LinearLayout toolbarContainer = findViewById(ViewIds.drawerPanel);
			LayoutParams params = toolbarContainer.getLayoutParams();
			// Reassigns the params only when they exist and the width actually differs, which
			// avoids a needless layout request.
			if ((params != null) && (params.width != maxWidth))
			{
				params.width = maxWidth;
				toolbarContainer.setLayoutParams(params);
			}
		}

		homeBar.refresh();
		toolGrid.arrangeViews(isPortrait());
	}

	/**
	 * Adapter for the drawer list; every item is a MenuEntry. Clicks reported by DraggableAdapter
	 * are routed through dispatchClick to the listener.
	 */
	private static class MenuAdapter extends DraggableAdapter
	{
		private final List items;
		private ItemClickListener listener;

		public MenuAdapter(List items)
		{
			this.items = items;
		}

		@Override
		public void onItemClick(int position, DraggableHolder holder)
		{
			dispatchClick(position, (ItemViewHolder) holder);
		}

		public void bindItem(@NonNull ItemViewHolder holder, int position)
		{
			MenuEntry item = (MenuEntry) items.get(position);
			Context context = holder.icon.getContext();
			holder.icon.setImageDrawable(ResourceUtils.getDrawable(context, item.icon));
			holder.label.setText(item.title);
		}

		@NonNull
		@Override
		public ItemViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType)
		{
			Context context = parent.getContext();

			// The icon is given 16 dp margins, and the text starts 72 dp in so it clears the icon
			// column. Both children duplicate the parent's state, so they follow the row's pressed
			// and focused look.
			FrameLayout menuItem = new FrameLayout(context);
			menuItem.setBackgroundResource(DrawableIds.bgMenuItem);
			menuItem.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
			int iconMargin = ResourceUtils.dpToPx(context, 16);

			androidx.appcompat.widget.AppCompatImageView imageView = ViewUtils.createImageView(context);
			imageView.setDuplicateParentStateEnabled(true);
			FrameLayout.LayoutParams imageParams = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			imageParams.gravity = Gravity.START | Gravity.CENTER_VERTICAL;
			imageParams.setMarginStart(iconMargin);
			imageParams.setMarginEnd(iconMargin);
			menuItem.addView(imageView, imageParams);

			TextView textView = ViewUtils.createGravityTextView(context, Gravity.CENTER_VERTICAL);
			textView.setDuplicateParentStateEnabled(true);
			textView.setMinimumHeight(ResourceUtils.getDimensionPixelSize(context, DimenIds.menuItemHeight));
			textView.setTextColor(ResourceUtils.getTextColor(context));
			textView.setTypeface(Typeface.create("sans-serif", Typeface.NORMAL));

			FrameLayout.LayoutParams textParams = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
			textParams.gravity = Gravity.START | Gravity.CENTER_VERTICAL;
			textParams.setMarginStart(ResourceUtils.dpToPx(context, 72));
			textParams.setMarginEnd(iconMargin);
			menuItem.addView(textView, textParams);

			return (ItemViewHolder) bindListeners(new ItemViewHolder(menuItem, imageView, textView), true, false, null);
		}

		/**
		 * With no listener set, clicks are ignored. Any exception from the position lookup or the
		 * listener is logged and swallowed, so a failing drawer action does not propagate out of
		 * the click.
		 */
		public void dispatchClick(int position, @NonNull ItemViewHolder holder)
		{
			if (listener != null)
			{
				try
				{
					MenuEntry item = (MenuEntry) items.get(position);
					listener.onItemClick(item);
				}
				catch(Exception ex)
				{
					Logger.error(ex);
				}
			}
		}

		public void setListener(ItemClickListener listener)
		{
			this.listener = listener;
		}

		@Override
		public int getItemCount()
		{
			return items.size();
		}

		@Override
		public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position)
		{
			bindItem((ItemViewHolder) holder, position);
		}

		public static interface ItemClickListener
		{
			public void onItemClick(MenuEntry item);
		}

		public static class ItemViewHolder extends DraggableAdapter.DraggableHolder
		{
			public final ImageView icon;
			public final TextView label;

			public ItemViewHolder(View view, ImageView icon, TextView label)
			{
				super(view);
				this.icon = icon;
				this.label = label;
			}
		}
	}

	/**
	 * Fills the drawer column in this order: a header row whose icon and title both call
	 * handleDrawerBack(107), a divider, then the MenuActions entries, where each entry calls
	 * handleDrawerBack with its own id. A null column leaves the drawer untouched.
	 */
	@Override
	protected void onDrawerContentReady(LinearLayout col)
	{
		if (col == null)
		{
			return;
		}

		LinearLayout row = new LinearLayout(this);
		row.setOrientation(LinearLayout.HORIZONTAL);
		row.setGravity(Gravity.CENTER_VERTICAL);

		int padding = ResourceUtils.dpToPx(this, 16);
		row.setPadding(padding, padding, padding, padding);

		View.OnClickListener onClick = new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				handleDrawerBack(107);
			}
		};

		androidx.appcompat.widget.AppCompatImageView backButton = ViewUtils.createImageView(this);
		// Android 8.0 (O) and later use headerIcon; older versions use the legacy resource.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
		{
			backButton.setImageResource(MenuIds.headerIcon);
		}
		else
		{
			backButton.setImageResource(MenuIds.headerIconLegacy);
		}
		backButton.setOnClickListener(onClick);
		ViewGroup.MarginLayoutParams backParams = new LinearLayout.LayoutParams(ResourceUtils.dpToPx(this, 48), ResourceUtils.dpToPx(this, 48));
		backParams.setMarginEnd(ResourceUtils.dpToPx(this, 8));
		row.addView(backButton, backParams);

		androidx.appcompat.widget.AppCompatTextView title = ViewUtils.createStartAlignedTextView(this);
		title.setSingleLine(true);
		// Locale.US keeps the upper-casing the same whatever the device locale.
		title.setText(ResourceUtils.getAppName().toUpperCase(Locale.US));
		ViewUtils.setTextSizePx(title, ResourceUtils.dpToPx(this, 18));
		title.setTypeface(Typeface.create("sans-serif-light", Typeface.NORMAL));
		title.setOnClickListener(onClick);
		row.addView(title, new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

		// A weighted Space takes the leftover width, keeping the icon and title at the start of
		// the row.
		row.addView(new Space(this), new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT, 1.0f));

		col.addView(row, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		col.addView(new DividerView(this), new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

		final List items = MenuActions.getMenuItems(this);
		final MenuAdapter adapter = new MenuAdapter(items);
		adapter.setListener(new MenuAdapter.ItemClickListener()
		{
			@Override
			public void onItemClick(MenuEntry item)
			{
				handleDrawerBack(item.id);
			}
		});
		RecyclerView list = ViewUtils.createHorizontalRecyclerView(this);
		list.setLayoutManager(new LinearLayoutManager(this));
		list.setAdapter(adapter);
		// Zero height with weight 1 lets the list fill whatever height the header and divider
		// leave.
		LinearLayout.LayoutParams listParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1.0f);
		listParams.topMargin = ResourceUtils.dpToPx(this, 8);
		col.addView(list, listParams);
	}

	@Override
	public View getContentView()
	{
		return bannerView;
	}

	@Override
	protected void onCreate(Bundle savedInstanceaState)
	{
		// buildContent must come right after super.onCreate, since the loader and homeBar used
		// below are created there. The androidx dispatcher consults the most recently added
		// enabled callback first. Because the home bar's callback is added after
		// loader.registerBackCallbacks, it takes precedence over any callback added to the
		// dispatcher before it.
		super.onCreate(savedInstanceaState);

		buildContent(true);

		lifecycleHelper = new LifecycleHelper(this);

		setWidgetEnabled(false);
		ensureBackCallback();

		lifecycleHelper.init();

		loader.registerBackCallbacks();
		getOnBackPressedDispatcher().addCallback(this, homeBar.getBackCallback());
		ensureDrawerCallback();

		loader.registerFastBack();

		lifecycleHelper.start(null);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
		// Saves the camera helper's state alongside albumKey; onRestoreInstanceState reads both
		// back.
		super.onSaveInstanceState(outState);
		cameraHelper.saveState(outState);
		outState.putString("AlbumKey", albumKey);
	}

	/**
	 * Runs once per instance: shows the feature gate, then the update notice with RELOAD_DELAY and
	 * the current purchase state, passing this activity as the callback.
	 */
	private void requestStoragePermission()
	{
		if (permissionsRequested)
		{
			return;
		}
		permissionsRequested = true;
		FeatureGate.showIfAllowed(this);
		NoticeHelper.showNoticeIfUpdated(this, RELOAD_DELAY, AdHelper.isPurchased(this), this);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
		cameraHelper.restoreState(savedInstanceState);
		albumKey = savedInstanceState.getString("AlbumKey");
	}

	@Override
	protected void onResume()
	{
		// Called before super.onResume on every resume.
		ads.get(this);
		super.onResume();
		// Starts the cross-fade 6000 ms after resume. Because onPause removes message 0, at most
		// one loop runs at a time.
		if (slideshowHandler != null)
		{
			slideshowHandler.sendEmptyMessageDelayed(0, 6000);
		}
		lifecycleHelper.resume();
		bannerView.resumeAd();

		// Permission prompts, the gallery refresh and interstitials run only when the storage
		// permissions allow it.
		if (ensureStoragePermission())
		{
			// Order matters: the one-time prompts run first, then the gallery refresh or deferral,
			// then the interstitial if its interval has passed.
			requestStoragePermission();
			homeBar.resumeGallery();
			loader.showIfIntervalPassed();
		}
	}

	@Override
	protected void onPause()
	{
		// Stops gallery loading, banner ads and the slideshow before the superclass pauses.
		homeBar.pauseGallery();
		bannerView.pauseAd();
		lifecycleHelper.pause();
		if (slideshowHandler != null)
		{
			slideshowHandler.removeMessages(0);
		}
		super.onPause();
	}

	@Override
	protected void onStop()
	{
		// Stops the gallery before the superclass stop.
		homeBar.stopGallery();
		super.onStop();
	}

	@Override
	protected void onDestroy()
	{
		// Releases the gallery adapter, destroys the banner and shuts down the lifecycle helper
		// before the superclass destroy.
		homeBar.releaseGallery();
		bannerView.destroyAd();
		lifecycleHelper.destroy();
		super.onDestroy();
	}

	@Override
	public void onDone()
	{
		// Dismisses through the lifecycle helper, then lets AboutDetailActivity show any pending
		// message.
		lifecycleHelper.dismiss();
		AboutDetailActivity.showPendingMessage(this);
	}

	@Override
	public void onOpened()
	{
		// Clears selectionEnabled, so later gallery refreshes after a resume pass false.
		homeBar.setShowAll(false);
	}

	@Override
	public void onClosed(boolean success)
	{
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);

		// Picker results are checked first, and any non-empty list is handled there. The photo
		// opens read only when ImagePicker reports offset 2 for this request code.
		ArrayList pickedUris = ImagePicker.getPickedUrisWithConfig(1000, requestCode, resultCode, data, "Main");
		if ((pickedUris != null) && (pickedUris.size() > 0))
		{
			boolean readOnly = ImagePicker.getRequestOffset(1000, requestCode) == 2;
			if (pickedUris.size() == 1)
			{
				openPhoto((Uri) pickedUris.get(0), readOnly, false);
			}
			else
			{
				openPhotos(pickedUris, readOnly);
			}
		}
		else if ((requestCode == 1010) && (resultCode == RESULT_OK))
		{
			openPhoto(cameraHelper.consumeUri(this), false, true);
		}
	}

	@Override
	public boolean isKeyHandled(int keyCode)
	{
		// Whether the key is handled depends entirely on MenuActions.handleMenuClick for this key
		// code.
		return MenuActions.handleMenuClick(this, keyCode);
	}

	@Override
	public List getSharedViews()
	{
		// Returns null when a drawer layout exists; otherwise it returns the same MenuActions
		// entries the drawer list uses.
		if (hasDrawerLayout())
		{
			return null;
		}
		return MenuActions.getMenuItems(this);
	}

	@Override
	public void dismissBackCallback(int keyCode)
	{
		super.dismissBackCallback(keyCode);

		// After the superclass handling, runs the menu action for the same key code and ignores
		// its result.
		MenuActions.handleMenuClick(this, keyCode);
	}

	@Override
	public void onScreenMetricChanged()
	{
		super.onScreenMetricChanged();
		// Re-applies the layout for the new metrics, then updates the gallery column count if the
		// gallery page exists.
		refreshLayout();
		if (galleryView != null)
		{
			galleryView.applyColumnCount();
		}
	}
}
