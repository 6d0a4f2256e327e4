package app.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.MediaController;
import android.widget.VideoView;

import java.util.List;

import app.core.ActivityResult;
import app.curve.ImageInfo;
import app.resources3.DrawableIds;
import app.storage.StorageUtils;
import app.stringkeys.ResourceUtils;
import lib.image.bitmap.BitmapHolder;
import lib.widget.AlertDialogController;
import lib.widget.ErrorReports;
import lib.widget.ViewUtils;
import logging.Logger;

/**
 * Plays a picked video (request 5020) and takes the frame at the playing position, through
 * MediaMetadataRetriever, into the save dialog.
 */
public class ToolVideoCaptureActivity extends ToolbarActivity {
    /**
     * These are the choices in the speed dialog. The current speed is matched against them by
     * exact float equality to preselect an item.
     */
    private static final float[] SPEEDS = {0.25f, 0.5f, 1.0f, 1.5f, 2.0f};
    private VideoView videoView;
    /**
     * Null until VideoView reports prepared, and reset to null when a new video opens.
     */
    private MediaPlayer player;
    /**
     * Kept across videos and applied to each newly prepared player.
     */
    private float speed = 1.0f;
    private ImageButton speedButton;
    private ImageButton captureButton;
    private BitmapHolder frame;
    private SaveOptionsPanel savePanel;
    private final ImageInfo document = new ImageInfo();
    /**
     * Set by openVideo. captureFrame reads frames from this URI again, not from the player.
     */
    private Uri videoUri;
    private boolean intentParsed = false;

    @Override
    protected boolean isSingleTaskActivity() {
        return true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ViewGroup content = createContentContainer();
        setActionBarTitle(ResourceUtils.getString(this, 302));
        setMenuItemEnabled(false);

        FrameLayout videoFrame = new FrameLayout(this);
        // Zero height with weight 1 gives the video area all the height above the tool bar.
        content.addView(videoFrame, new LinearLayout.LayoutParams(-1, 0, 1.0f));
        videoView = new VideoView(this);
        videoView.setMediaController(new MediaController(this));
        videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                // Playback parameters need the prepared player, so a speed chosen earlier is
                // applied here.
                player = mp;
                applySpeed();
            }
        });
        // Wrap-content size keeps the video at its own size, centred in the frame.
        videoFrame.addView(videoView, new FrameLayout.LayoutParams(-2, -2, Gravity.CENTER));

        LinearLayout toolBar = new LinearLayout(this);
        toolBar.setOrientation(LinearLayout.HORIZONTAL);
        content.addView(toolBar);
        LinearLayout.LayoutParams buttonParams = new LinearLayout.LayoutParams(0, -1, 1.0f);
        ImageButton openButton = ViewUtils.createImageButton(this);
        openButton.setImageDrawable(ResourceUtils.getTintedDrawable(this, DrawableIds.ic_open, ResourceUtils.getIconTint(this)));
        openButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // API 29 and later use the URI picker, and older releases use the document picker.
                // Both pass request 5020 and the config key that handlePickResult expects.
                if (Build.VERSION.SDK_INT >= 29) {
                    ImagePicker.openImageUriPicker(ToolVideoCaptureActivity.this, 5020, "video/*", false, "Tool.VideoCapture");
                } else {
                    ImagePicker.startDocumentPicker(ToolVideoCaptureActivity.this, 5020, "video/*", false, "Tool.VideoCapture");
                }
            }
        });
        toolBar.addView(openButton, buttonParams);
        speedButton = ViewUtils.createImageButton(this);
        speedButton.setImageDrawable(ResourceUtils.getTintedDrawable(this, DrawableIds.iconInterpolation, ResourceUtils.getIconTint(this)));
        speedButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showSpeedDialog();
            }
        });
        toolBar.addView(speedButton, buttonParams);
        captureButton = ViewUtils.createImageButton(this);
        captureButton.setImageDrawable(ResourceUtils.getTintedDrawable(this, DrawableIds.ic_capture, ResourceUtils.getIconTint(this)));
        captureButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                captureFrame();
            }
        });
        toolBar.addView(captureButton, buttonParams);
        // Both buttons stay off until openVideo, since speed needs a player and capture needs a
        // video URI.
        speedButton.setEnabled(false);
        captureButton.setEnabled(false);

        frame = new BitmapHolder(this);
        savePanel = new SaveOptionsPanel(this, new SaveOptionsPanel.Host() {
            @Override
            public ImageInfo getDocument() {
                return document;
            }

            @Override
            public Bitmap getBitmap() {
                return frame.getBitmap();
            }

            @Override
            public String getImagePath() {
                // The current time makes each capture's path key different.
                return "ToolVideoCaptureActivity:" + System.currentTimeMillis();
            }
        });
    }

    private void applySpeed() {
        // Playback speed needs API 23; below it the video plays at normal speed.
        if (player != null && Build.VERSION.SDK_INT >= 23) {
            try {
                // An exception is only logged. A rejected speed then stays in the speed field but
                // not in the player.
                player.setPlaybackParams(player.getPlaybackParams().setSpeed(speed));
            } catch (Exception e) {
                Logger.error(e);
            }
        }
    }

    private void showSpeedDialog() {
        String[] labels = new String[SPEEDS.length];
        // -1 leaves no item checked when speed matches none of SPEEDS.
        int selected = -1;
        for (int i = 0; i < SPEEDS.length; i++) {
            // Labels use the float's string form: for example, 0.25f gives ×0.25 and 1.0f gives
            // ×1.0.
            labels[i] = "×" + SPEEDS[i];
            if (SPEEDS[i] == speed) {
                selected = i;
            }
        }
        AlertDialogController dialog = new AlertDialogController(this);
        dialog.setTitle2(ResourceUtils.getString(this, 303));
        dialog.setItems(labels, selected);
        dialog.setItemListener(new AlertDialogController.OnItemClickListener() {
            @Override
            public void onItemClick(AlertDialogController d, int which) {
                d.dismiss3();
                // which indexes SPEEDS directly, because the labels were built in the same order.
                speed = SPEEDS[which];
                applySpeed();
            }
        });
        // This button only closes the dialog; the speed changes only on an item click.
        dialog.setButtonText(1, ResourceUtils.getString(this, 52));
        dialog.setButtonListener(new AlertDialogController.OnButtonClickListener() {
            @Override
            public void onClick2(AlertDialogController d, int which) {
                d.dismiss3();
            }
        });
        dialog.show();
    }

    private void openVideo(Uri uri) {
        videoUri = uri;
        // Dropping the old player makes applySpeed do nothing until the new video is prepared.
        player = null;
        videoView.setVideoURI(uri);
        videoView.start();
        speedButton.setEnabled(true);
        captureButton.setEnabled(true);
    }

    /**
     * The frame closest to the playing position; a video the retriever cannot read gives the
     * failure message.
     */
    private void captureFrame() {
        // getCurrentPosition is in milliseconds, while getFrameAtTime takes microseconds. For
        // example, 2,500 ms becomes 2,500,000.
        long positionMs = videoView.getCurrentPosition();
        Bitmap bitmap = null;
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(this, videoUri);
            // OPTION_CLOSEST asks for the frame nearest that time rather than the nearest sync
            // frame.
            bitmap = retriever.getFrameAtTime(positionMs * 1000L, MediaMetadataRetriever.OPTION_CLOSEST);
        } catch (Exception e) {
            Logger.error(e);
        } finally {
            // The retriever is released whether or not decoding worked. A failing release is only
            // logged.
            try {
                retriever.release();
            } catch (Exception e) {
                Logger.error(e);
            }
        }
        // A null bitmap covers both a thrown exception and a retriever that returned no frame.
        if (bitmap == null) {
            ErrorReports.showMessage(this, 304);
            return;
        }
        // The new frame replaces whatever the holder kept from the last capture.
        frame.setBitmap(bitmap);
        // An underscore and the position in ms are appended, so captures at different times get
        // different names. For example, base clip at 2500 ms gives clip_2500.jpg.
        String name = StorageUtils.splitExtension(StorageUtils.getDisplayName(this, videoUri))[0] + "_" + positionMs;
        document.loadUri(new Uri.Builder().scheme("capture").authority("app.example").appendPath(name + ".jpg").build(),
                bitmap.getWidth(), bitmap.getHeight());
        savePanel.updateForBitmap();
    }

    private boolean handlePickResult(int requestCode, int resultCode, Intent data) {
        // A null URI means the result is not a usable pick for this tool, and nothing opens.
        Uri uri = ImagePicker.getPickedUriWithConfig(5020, requestCode, resultCode, data, "Tool.VideoCapture");
        if (uri != null) {
            openVideo(uri);
            return true;
        }
        return false;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // When consumeRestoreFlag returns true, the result is dropped here, and onResume handles
        // results from the restore parameter instead.
        if (consumeRestoreFlag()) {
            return;
        }
        handlePickResult(requestCode, resultCode, data);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // A pick that arrived while the screen was gone is replayed once through the restore
        // parameter, and the save dialog gets its own pending result.
        if (!intentParsed && ensureStoragePermission()) {
            // Set only once storage permission is granted. Until then, each resume checks again.
            intentParsed = true;
            ActivityResult restoreParam = getRestoreParam();
            if (restoreParam != null) {
                if (restoreParam.hasResult) {
                    handlePickResult(restoreParam.requestCode, restoreParam.resultCode, restoreParam.data);
                }
                // The panel gets the restore parameter even without a pick result, so it can
                // continue its own pending save.
                savePanel.setPendingState(restoreParam);
                savePanel.restoreSaveMethod();
            }
        }
    }

    @Override
    protected void onPause() {
        // Playback pauses whenever the screen leaves the foreground.
        videoView.pause();
        super.onPause();
    }

    @Override
    protected void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        savePanel.saveState(bundle);
    }

    @Override
    protected void onDestroy() {
        // Playback stops and the view's player is released before the held frame is recycled.
        videoView.stopPlayback();
        frame.recycle();
        super.onDestroy();
    }

    @Override
    public boolean isKeyHandled(int keyCode) {
        return MenuActions.handleMenuClick(this, keyCode);
    }

    @Override
    public List getSharedViews() {
        return MenuActions.getMenuItems(this);
    }
}
