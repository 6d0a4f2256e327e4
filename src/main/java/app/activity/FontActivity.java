/*
 * When started with the "Import" action, lets the user pick font files in the document picker and
 * copies them with a FontInstaller, while a ProgressErrorView shows log lines and progress.
 * onResume launches the picker once, and not at all when a restore parameter exists.
 * onActivityResult collects the picked Uris and starts the install into the directory from the
 * "dir" extra. The installer's callbacks update the view, swap which of the two buttons is
 * enabled, and release the keep-screen-on flag. Any other action shows only the ad container. A
 * running install is cancelled on destroy, and on pause only when the activity is finishing.
 */
package app.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.Button;
import android.widget.LinearLayout;

import app.ads.AdContainer;
import app.resources3.ColorIds;
import app.filename.AppLinks;
import app.filename.DialogHelper;
import app.shape.FontFace;
import app.storage.DeviceInfo;
import app.stringkeys.ResourceUtils;
import lib.widget.ProgressErrorView;
import lib.widget.ViewUtils;

import java.util.ArrayList;

public class FontActivity extends ToolbarActivity {
    /**
     * Intent action; only "Import" builds the progress view and buttons and reacts to picker
     * results.
     */
    private String action;
    private ProgressErrorView errorView;
    private AdContainer fontPreview;
    /**
     * Non-null only while an install may be running; cancelInstall clears it.
     */
    private FontInstaller installer;
    /**
     * importButton is enabled only during an install, and clicking it cancels the install.
     * cancelButton closes the screen and is disabled during an install.
     */
    private Button importButton, cancelButton;
    /**
     * Destination directory from the "dir" extra, or "" when the extra is missing.
     */
    private String initialDir;
    /**
     * Set the first time onResume reaches the launch check and never cleared, so the picker opens
     * at most once per activity instance.
     */
    private boolean pickerStarted = false;

    private void launchFilePicker() {
        String mimeType;
        MimeTypeMap map = MimeTypeMap.getSingleton();
        if (map.hasMimeType("font/ttf")) {
            mimeType = "font/*";
        } else {
            mimeType = "*/*";
        }
        StorageHelper.showOpenDocumentsHelp(this, new DialogHelper.Callback() {
            @Override
            public void onConfirm() {
                // The same action string is used again in onActivityResult to collect the picked
                // Uris, so the two must match.
                String action = "FontManager.OpenUri";
                Intent intent = StorageHelper.openMultipleDocumentsIntent(action, mimeType);
                // 7010 is the request id that onActivityResult checks for.
                int requestId = 7010;
                int requestCode = 0x14;
                startActivitySafely(intent, requestId, requestCode);
            }

            @Override
            public void onCancel() {
                // Closing the help without confirming ends the screen.
                finish();
            }
        });
    }

    private void startInstall(ArrayList inputFiles, String defaultExt, String destDir) {
        FontManager.requestRefresh();
        Intent intent = new Intent();
        // RESULT_OK (-1) is set before the copy begins, so the caller gets it however the install
        // ends.
        setResult(-1, intent);
        installer = new FontInstaller(this, inputFiles, defaultExt, destDir, new FontInstaller.InstallProgressListener() {
            @Override
            public void onFileProcessed(int progress, CharSequence message) {
                errorView.appendLog(message);
                // A negative progress appends only the log line and leaves the progress bar
                // unchanged.
                if (progress >= 0) {
                    errorView.setProgress(progress);
                }
            }

            @Override
            public void onCopyFinished(boolean success, String errorId, boolean packed) {
                errorView.setErrorId(errorId);
                // An error is shown only when the copy failed and packed is false. For example,
                // success=false with packed=true is not shown as an error.
                boolean error = !success && !packed;
                errorView.showResult(error);
                // After the copy, cancelling is no longer possible and the close button works
                // again.
                importButton.setEnabled(false);
                cancelButton.setEnabled(true);
                DeviceInfo.setKeepScreenOn(FontActivity.this, false);
            }
        });
        // During the install only the cancel action is enabled, so the user cannot leave through
        // the close button.
        importButton.setEnabled(true);
        cancelButton.setEnabled(false);
        installer.start2();
        // Keeps the screen on until onCopyFinished turns the flag off again.
        DeviceInfo.setKeepScreenOn(this, true);
    }

    /**
     * Clears the field after cancelling, so repeated calls from the button, onPause and onDestroy
     * do nothing more.
     */
    private void cancelInstall() {
        if (installer != null) {
            installer.cancel();
            installer = null;
        }
    }

    @Override
    public View getContentView() {
        return fontPreview;
    }

    @Override
    protected boolean needsLegacyFix() {
        return false;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (!"Import".equals(action)) {
            return;
        }
        if (requestCode != 7010) {
            return;
        }

        // Any result other than RESULT_OK, or a missing intent, closes the screen.
        if (resultCode != -1) {
            finish();
            return;
        }

        if (data == null) {
            finish();
            return;
        }
        String action = "FontManager.OpenUri";
        ArrayList inputFiles = StorageHelper.collectPickedUris(action, data);
        int fileCount = inputFiles.size();
        // An empty pick returns without starting anything and leaves the screen open.
        if (fileCount <= 0) {
            return;
        }

        // A null result stops the install; an error line is shown in red instead.
        String outputFile = FontFace.getSystemFontName(this);
        if (outputFile != null) {
            // 0 is View.VISIBLE; the view stays invisible until there is progress or an error to
            // show.
            errorView.setVisibility(0);
            startInstall(inputFiles, outputFile, initialDir);
            return;
        }

        errorView.setVisibility(0);
        String message = ResourceUtils.getString(this, 45);
        int textColor = ResourceUtils.getColor(this, ColorIds.errorText);
        CharSequence styledMessage = ResourceUtils.colorText(message, textColor);
        errorView.appendLog(styledMessage);
        errorView.showResult(true);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ViewGroup root = createContentContainer();
        String title = ResourceUtils.getString(this, 317);
        setActionBarTitle(title);
        // Height 0 with weight 1 lets the import area fill the space above the ad container.
        LinearLayout.LayoutParams weightParams = new LinearLayout.LayoutParams(-1, 0, 1.0F);
        Intent intent = getIntent();
        action = intent.getAction();
        boolean isImport = "Import".equals(action);
        if (isImport) {
            initialDir = intent.getStringExtra("dir");
            if (initialDir == null) {
                initialDir = "";
            }
            LinearLayout actionLayout = new LinearLayout(this);
            actionLayout.setOrientation(LinearLayout.VERTICAL);
            root.addView(actionLayout, weightParams);

            errorView = new ProgressErrorView(this);
            errorView.setOnErrorHelpClickListener(new ProgressErrorView.ErrorHelpClickListener() {
                @Override
                public void onHelpClick(String pageId) {
                    AppLinks.openFaq(FontActivity.this, pageId);
                }
            });
            errorView.setVisibility(View.INVISIBLE);
            LinearLayout.LayoutParams weightParams2 = new LinearLayout.LayoutParams(-1, 0, 1.0F);
            actionLayout.addView(errorView, weightParams2);

            LinearLayout buttonBar = new LinearLayout(this);
            buttonBar.setOrientation(LinearLayout.HORIZONTAL);
            int paddingTop = ResourceUtils.dpToPx(this, 0x10);
            buttonBar.setPadding(0, paddingTop, 0, 0);
            actionLayout.addView(buttonBar);

            // Width 0 with equal weight gives the two buttons the same width.
            LinearLayout.LayoutParams buttonParams = new LinearLayout.LayoutParams(0, -2, 1.0F);

            importButton = ViewUtils.createPlainButton(this);
            String importText = ResourceUtils.getString(this, 52);
            importButton.setText(importText);
            importButton.setSingleLine(true);
            importButton.setEnabled(false);
            importButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    cancelInstall();
                }
            });
            buttonBar.addView(importButton, buttonParams);

            cancelButton = ViewUtils.createPlainButton(this);
            String cancelText = ResourceUtils.getString(this, 53);
            cancelButton.setText(cancelText);
            cancelButton.setSingleLine(true);
            cancelButton.setEnabled(true);
            cancelButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    finish();
                }
            });
            buttonBar.addView(cancelButton, buttonParams);
        }

        // Created in every mode and returned by getContentView; the lifecycle methods use it
        // without a null check.
        fontPreview = new AdContainer(this);
        LinearLayout.LayoutParams weightParams3 = new LinearLayout.LayoutParams(-1, -2);
        root.addView(fontPreview, weightParams3);
        addBillingListener(fontPreview);
    }

    @Override
    protected void onDestroy() {
        cancelInstall();
        fontPreview.destroyAd();
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        // An install continues through ordinary pauses and is cancelled only when the activity is
        // finishing.
        boolean finishing = isFinishing();
        if (finishing) {
            cancelInstall();
        }
        fontPreview.pauseAd();
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Without storage permission the picker is not launched, and pickerStarted stays false so
        // a later resume can try again.
        if (ensureStoragePermission()) {
            boolean isImport = "Import".equals(action);
            if (isImport) {
                boolean shouldLaunch = !pickerStarted;
                if (shouldLaunch) {
                    pickerStarted = true;
                    Object result = getRestoreParam();
                    if (result == null) {
                        launchFilePicker();
                    }
                }
            }
        }
        fontPreview.resumeAd();
    }
}
