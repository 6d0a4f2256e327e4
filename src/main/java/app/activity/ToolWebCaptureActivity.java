/*
 * Browses web pages in a BrowserTab and saves a capture of the whole page as a PNG document. The
 * URL field and the back, forward, reload, options and capture buttons all act on the current tab,
 * and pageListener keeps the field, progress bar and history buttons in step with it. createTab
 * builds the tab from the stored dark theme and desktop mode settings. The options dialog stores
 * both settings, then rebuilds the tab when the dark theme changed, or reloads when desktop mode
 * changed. capturePage sets a memory budget, keeps the page bitmap in the BitmapHolder and names
 * the document after the page title for SaveOptionsPanel.
 */
package app.activity;

import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.List;

import app.core.ActivityResult;
import app.curve.ImageInfo;
import app.database.SettingsDatabase;
import app.resources3.DrawableIds;
import app.stringkeys.ResourceUtils;
import lib.exception.LException;
import lib.image.bitmap.BitmapHolder;
import lib.widget.AlertDialogController;
import lib.widget.BrowserTab;
import lib.widget.ErrorReports;
import lib.widget.ViewUtils;

/**
 * Shows a web page in a BrowserTab and captures the whole page into the save dialog. Desktop mode
 * and the dark theme are kept in the settings; the dark theme needs a new tab.
 */
public class ToolWebCaptureActivity extends ToolbarActivity {
    private FrameLayout pageFrame;
    private EditText urlField;
    private ProgressBar progressBar;
    private ImageButton backButton;
    private ImageButton forwardButton;
    /**
     * createTab replaces this field. The listener and every button read it at use time, so they
     * follow the new tab.
     */
    private BrowserTab tab;
    private BitmapHolder capture;
    private SaveOptionsPanel savePanel;
    private final ImageInfo document = new ImageInfo();
    private boolean intentParsed = false;

    /**
     * Every tab that createTab builds gets this same listener.
     */
    private final BrowserTab.PageListener pageListener = new BrowserTab.PageListener() {
        @Override
        public void onPageStarted2(String url) {
            urlField.setText(url);
        }

        @Override
        public void onPageFinished2(String url) {
            progressBar.setVisibility(View.GONE);
        }

        @Override
        public void onHistoryUpdated(String url, boolean isReload) {
            urlField.setText(url);
            // Back and forward states change with the history, so they are refreshed here rather
            // than on page start.
            backButton.setEnabled(tab.canGoBack());
            forwardButton.setEnabled(tab.canGoForward());
        }

        @Override
        public void onProgressChanged2(int progress) {
            progressBar.setProgress(progress);
            // The bar shows below 100 and hides at 100, as it also does when the page finishes.
            progressBar.setVisibility(progress < 100 ? View.VISIBLE : View.GONE);
        }
    };

    @Override
    protected boolean isSingleTaskActivity() {
        return true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ViewGroup content = createContentContainer();
        setActionBarTitle(ResourceUtils.getString(this, 299));
        setMenuItemEnabled(false);

        urlField = ViewUtils.createNoSuggestionsEditText(this);
        urlField.setSingleLine(true);
        // The URI input type gives a keyboard suited to typing addresses.
        urlField.setInputType(android.text.InputType.TYPE_CLASS_TEXT | android.text.InputType.TYPE_TEXT_VARIATION_URI);
        ViewUtils.setImeAction(urlField, EditorInfo.IME_ACTION_GO);
        // The field starts with the last URL stored by loadUrl, but no page loads until the user
        // confirms the field.
        urlField.setText(SettingsDatabase.getInstance().getString("Tool.WebCapture.Url", ""));
        urlField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Any editor action loads the trimmed text, since actionId is not checked.
                loadUrl(urlField.getText().toString().trim());
                return true;
            }
        });
        content.addView(urlField, new LinearLayout.LayoutParams(-1, -2));
        progressBar = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
        progressBar.setVisibility(View.GONE);
        content.addView(progressBar, new LinearLayout.LayoutParams(-1, -2));
        pageFrame = new FrameLayout(this);
        // Zero height with weight 1 gives the page all the height between the progress bar and the
        // tool bar.
        content.addView(pageFrame, new LinearLayout.LayoutParams(-1, 0, 1.0f));

        LinearLayout toolBar = new LinearLayout(this);
        toolBar.setOrientation(LinearLayout.HORIZONTAL);
        content.addView(toolBar);
        LinearLayout.LayoutParams buttonParams = new LinearLayout.LayoutParams(0, -1, 1.0f);
        // addButton creates, tints and wires each button, and adds the buttons to the bar in call
        // order.
        backButton = addButton(toolBar, buttonParams, DrawableIds.ic_previous, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                tab.goBack();
            }
        });
        backButton.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                return tab.showHistoryMenu(ToolWebCaptureActivity.this, view, true, false);
            }
        });
        forwardButton = addButton(toolBar, buttonParams, DrawableIds.ic_next, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                tab.goForward();
            }
        });
        forwardButton.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                return tab.showHistoryMenu(ToolWebCaptureActivity.this, view, false, true);
            }
        });
        addButton(toolBar, buttonParams, DrawableIds.ic_refresh, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                tab.reload();
            }
        });
        addButton(toolBar, buttonParams, DrawableIds.ic_option, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showOptionsDialog();
            }
        });
        addButton(toolBar, buttonParams, DrawableIds.ic_capture, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                capturePage();
            }
        });

        capture = new BitmapHolder(this);
        savePanel = new SaveOptionsPanel(this, new SaveOptionsPanel.Host() {
            @Override
            public ImageInfo getDocument() {
                return document;
            }

            @Override
            public Bitmap getBitmap() {
                return capture.getBitmap();
            }

            @Override
            public String getImagePath() {
                return "ToolWebCaptureActivity:" + System.currentTimeMillis();
            }
        });
        // createTab comes last because it disables backButton and forwardButton, which must exist
        // by then.
        createTab();
    }

    private ImageButton addButton(LinearLayout bar, LinearLayout.LayoutParams params, int icon, View.OnClickListener listener) {
        ImageButton button = ViewUtils.createImageButton(this);
        button.setImageDrawable(ResourceUtils.getTintedDrawable(this, icon, ResourceUtils.getIconTint(this)));
        button.setOnClickListener(listener);
        bar.addView(button, params);
        return button;
    }

    /**
     * A failed WebView leaves the frame empty and the failure already reported.
     */
    private void createTab() {
        // The dark theme is fixed when the tab is created, while desktop mode is set on the tab
        // afterwards.
        tab = BrowserTab.create(this, SettingsDatabase.getInstance().getBoolean("Tool.WebCapture.DarkTheme", false), pageListener);
        tab.setDesktopMode(SettingsDatabase.getInstance().getBoolean("Tool.WebCapture.DesktopMode", false));
        // When the WebView could not be created, nothing is added to the frame, and capturePage
        // returns early for such a tab.
        if (tab.isCreated()) {
            pageFrame.addView(tab.getWebView(), new FrameLayout.LayoutParams(-1, -1));
        }
        // A new tab has no history, so both buttons stay off until onHistoryUpdated reports
        // otherwise.
        backButton.setEnabled(false);
        forwardButton.setEnabled(false);
    }

    private void loadUrl(String url) {
        // An empty field does nothing and stores nothing.
        if (url.isEmpty()) {
            return;
        }
        if (Uri.parse(url).getScheme() == null) {
            url = "https://" + url;
        }
        // Stored before loading, so the next start shows this URL even if the load fails.
        SettingsDatabase.getInstance().putString("Tool.WebCapture.Url", url);
        tab.loadUrl(url);
    }

    private void showOptionsDialog() {
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        final CheckBox desktopBox = ViewUtils.createCheckBox(this);
        desktopBox.setText(ResourceUtils.getString(this, 300));
        desktopBox.setChecked(tab.isDesktopMode());
        layout.addView(desktopBox);
        final CheckBox darkBox = ViewUtils.createCheckBox(this);
        darkBox.setText(ResourceUtils.getString(this, 301));
        darkBox.setChecked(tab.isAlgorithmicDarkening());
        // Where BrowserTab reports no support, the box cannot be changed, though its checked value
        // is still stored on confirm.
        darkBox.setEnabled(BrowserTab.isAlgorithmicDarkeningSupported(this));
        layout.addView(darkBox);
        AlertDialogController dialog = new AlertDialogController(this);
        dialog.setButtonText(1, ResourceUtils.getString(this, 52));
        dialog.setButtonText(0, ResourceUtils.getString(this, 49));
        dialog.setButtonListener(new AlertDialogController.OnButtonClickListener() {
            @Override
            public void onClick2(AlertDialogController d, int which) {
                d.dismiss();
                // Only button 0 applies the changes. Any other button just closes the dialog.
                if (which != 0) {
                    return;
                }
                // Both settings are stored first, so the createTab call below reads the new
                // values.
                SettingsDatabase.getInstance().putBoolean("Tool.WebCapture.DesktopMode", desktopBox.isChecked());
                SettingsDatabase.getInstance().putBoolean("Tool.WebCapture.DarkTheme", darkBox.isChecked());
                // The URL is read before the old tab is destroyed, so the new tab can reopen the
                // same page.
                String url = tab.getCurrentUrl();
                // A dark theme change needs a new tab. createTab also applies the stored desktop
                // mode, so this path needs no separate desktop step.
                if (darkBox.isChecked() != tab.isAlgorithmicDarkening()) {
                    tab.destroy();
                    createTab();
                    if (url != null) {
                        tab.loadUrl(url);
                    }
                } else if (tab.setDesktopMode(desktopBox.isChecked())) {
                    tab.reload();
                }
            }
        });
        dialog.setCustomView(layout);
        dialog.show();
    }

    /**
     * The capture may use an eighth of the cache budget.
     */
    private void capturePage() {
        // Capturing needs a created WebView. Without one, the click does nothing.
        if (!tab.isCreated()) {
            return;
        }
        // For example, a budget of 80,000,000 gives the capture 10,000,000.
        tab.setCaptureBudget(CacheBudget.getCacheBudget(this) / 8);
        Bitmap bitmap;
        try {
            // On LException the holder keeps the previous capture, and the error is shown.
            bitmap = tab.capturePage();
        } catch (LException e) {
            ErrorReports.showError(this, 45, e, true);
            return;
        }
        capture.setBitmap(bitmap);
        String title = tab.getTitle();
        // A missing or empty title gives capture.png; otherwise the title is used, so a page
        // titled News gives News.png.
        String name = (title == null || title.isEmpty()) ? "capture" : title;
        document.loadUri(new Uri.Builder().scheme("capture").authority("app.example").appendPath(name + ".png").build(),
                bitmap.getWidth(), bitmap.getHeight());
        savePanel.updateForBitmap();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The tab resumes on every resume. The restore parameter below is handled only once, and
        // there is no pick result to replay.
        tab.resume();
        if (!intentParsed) {
            intentParsed = true;
            ActivityResult restoreParam = getRestoreParam();
            if (restoreParam != null) {
                savePanel.setPendingState(restoreParam);
                savePanel.restoreSaveMethod();
            }
        }
    }

    @Override
    protected void onPause() {
        // The tab pauses before the activity itself pauses.
        tab.pause();
        super.onPause();
    }

    @Override
    protected void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        savePanel.saveState(bundle);
    }

    @Override
    protected void onDestroy() {
        // The tab is destroyed and the captured bitmap recycled before the activity finishes
        // tearing down.
        tab.destroy();
        capture.recycle();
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
