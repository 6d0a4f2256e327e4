/*
 * Builds one of three screens, chosen by the action of the launching intent: a web changelog, a
 * scrolling list of languages with their contributor links, or a tool for exporting and importing
 * translation strings. Each screen has an ad container placed beneath it. onCreate records the
 * page type before it builds any views, and later callbacks such as onActivityResult and
 * updateColumnCount check that type before they touch views that only one page creates. Below API
 * 29, export and import call ResourceUtils directly with a null URI. From API 29 on, they go
 * through a document picker, and its result comes back in onActivityResult. Outcome messages go
 * into a static pendingMessage, which showPendingMessage displays once and then clears, so a
 * message can still be waiting when MainActivity is started.
 */
package app.activity;

import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.Space;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.ads.AdContainer;
import app.filename.AppLinks;
import app.filename.DialogHelper;
import app.resources.ThemeColors;
import app.resources3.DrawableIds;
import app.storage.DeviceInfo;
import app.storage.StorageUtils;
import app.storage2.WeakHandler;
import app.stringkeys.FormatConfigLoader;
import app.stringkeys.ResourceUtils;
import lib.widget.ColumnGridLayout;
import lib.widget.DraggableAdapter;
import lib.widget.DividerView;
import lib.widget.SnackbarHelper;
import lib.widget.ViewUtils;

import java.util.ArrayList;

public class AboutDetailActivity extends ToolbarActivity {
    /**
     * Static, so every instance and every caller of showPendingMessage shares it. A message set
     * just before MainActivity.start stays here until a showPendingMessage call shows it and
     * clears it.
     */
    private static String pendingMessage;
    private AdContainer adView;
    /**
     * Set only when createChangelogView gets a real WebView. releaseWebView detaches it, destroys
     * it and nulls it.
     */
    private WebView webView;
    private LanguageAdapter languageAdapter;
    private GridLayoutManager gridLayoutManager;
    /**
     * Created only on the translation-tool page. It stays hidden until an export to a picked
     * document succeeds.
     */
    private TextView statusText;
    /**
     * Counts taps on the footer text of the translators page. The only code that changes it is the
     * increment, so toggleTranslatorMode runs when it first reaches five and not again in this
     * instance.
     */
    private int tapCount = 0;
    /**
     * Holds "translators", "translation-tool" or "changelog". onCreate sets it before the page's
     * views are built.
     */
    private String pageType;
    /**
     * True from API 29 on. Export and import then go through a document picker instead of calling
     * ResourceUtils with a null URI.
     */
    private final boolean supportsScopedStorage = Build.VERSION.SDK_INT >= 29;

    /**
     * Feeds the grid of languages, each with up to columnCount contributor links. On a five-second
     * timer driven by refreshHandler, it switches every label between the English name and the
     * native name.
     */
    private static class LanguageAdapter extends DraggableAdapter
            implements WeakHandler.MessageListener {

        private static class LanguageItem {
            String code;
            String nativeName;
            String englishName;
            FormatConfigLoader.LanguageLink[] links;
            boolean selected;

            public LanguageItem(String code, String nativeName, String englishName, FormatConfigLoader.LanguageLink[] links, boolean selected) {
                this.code = code;
                this.nativeName = nativeName;
                this.englishName = englishName;
                // An entry with no links gets a single "Contact Us" link, built from the language
                // code, so every item has at least one link. getItemViewType and bindItem rely on
                // that.
                if (links == null || links.length == 0)
                    links = new FormatConfigLoader.LanguageLink[] { new FormatConfigLoader.LanguageLink("Contact Us", "https://www.app-vendor.example/photoeditor/translation#" + code) };
                this.links = links;
                this.selected = selected;
            }
        }

        /**
         * Holds the name label and one row per link. In both layouts, the child at index 1 of each
         * row is the link text view that bindItem fills.
         */
        public static class LanguageViewHolder extends DraggableAdapter.DraggableHolder {
            public final TextView label;
            public final LinearLayout[] rows;

            public LanguageViewHolder(View view, TextView label, LinearLayout[] rows) {
                super(view);
                this.label = label;
                this.rows = rows;
            }
        }

        private final ArrayList items = new ArrayList();
        private final WeakHandler refreshHandler = new WeakHandler(this);
        /**
         * The largest link count among all items, and at least 1. It fixes how many rows a
         * multi-link view holder builds.
         */
        private final int columnCount;
        private final int itemPadding;
        private final int normalColor;
        private final int selectedColor;
        private final ColorStateList textColors;
        /**
         * Zero width with weight 1, so the label (or spacer) and the link in a row split its width
         * evenly. The same params object is reused for every cell.
         */
        private final LinearLayout.LayoutParams cellParams;
        /**
         * Opens the URL stored in the clicked view's tag and ignores views whose tag is not a
         * String.
         */
        private final View.OnClickListener linkClickListener;
        private boolean showEnglishNames = true;
        private boolean highlightEnabled = true;

        public LanguageAdapter(final Context context, int padding) {
            ArrayList rawItems = new ArrayList();
            // Lowercased with the US locale, so comparisons with entry codes don't depend on the
            // device locale.
            String currentCode = ResourceUtils.getLanguageCode(context).toLowerCase(java.util.Locale.US);
            for (Object object : FormatConfigLoader.getSortedLanguages()) {
                FormatConfigLoader.FormatConfigEntry entry = (FormatConfigLoader.FormatConfigEntry) object;
                String code = entry.code.toLowerCase(java.util.Locale.US);
                // Keeps languages that list contributors, except "ko". It also keeps the current
                // language even when that language has no contributors.
                if ((entry.contributors != null && entry.contributors.length != 0 && !"ko".equals(code)) || code.equals(currentCode))
                    rawItems.add(entry);
            }
            int size = rawItems.size();
            // The index where the selected item lands. For example, 5 items give 2 and 6 items
            // give 3.
            int rotationSteps = size / 2;
            // Stays -1 when the current language is not in the list. The order is then kept and no
            // item is selected.
            int selectedRawIndex = -1;
            for (int i = 0; i < size; i++) {
                if (((FormatConfigLoader.FormatConfigEntry) rawItems.get(i)).code.toLowerCase(java.util.Locale.US).equals(currentCode)) {
                    selectedRawIndex = i;
                    break;
                }
            }

            // Rotate the list so that the current language ends up in the middle
            int maxCols = 1;
            for (int i = 0; i < size; i++) {
                FormatConfigLoader.FormatConfigEntry entry;
                boolean selected = false;
                if (selectedRawIndex >= 0) {
                    // Example: with size 5, rotationSteps 2 and selectedRawIndex 4, the loop reads
                    // raw indices 2, 3, 4, 0, 1, so the current language sits at index 2. Adding
                    // size keeps the left operand of % non-negative, because selectedRawIndex -
                    // rotationSteps is never below -size/2.
                    entry = (FormatConfigLoader.FormatConfigEntry) rawItems.get((selectedRawIndex - rotationSteps + i + size) % size);
                    selected = i == rotationSteps;
                } else {
                    entry = (FormatConfigLoader.FormatConfigEntry) rawItems.get(i);
                }
                LanguageItem item = new LanguageItem(entry.code, entry.nativeName, entry.englishName, entry.contributors, selected);
                // maxCols starts at 1 and grows to the widest link list.
                if (item.links.length > maxCols)
                    maxCols = item.links.length;
                items.add(item);
            }
            columnCount = maxCols;
            itemPadding = padding;
            normalColor = ResourceUtils.getTextColor(context);
            selectedColor = ResourceUtils.getSelectedTextColor(context);
            textColors = ResourceUtils.getTextColors(context);
            cellParams = new LinearLayout.LayoutParams(0, -2, 1.0f);
            linkClickListener = new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Object tag = view.getTag();
                    if (tag instanceof String)
                        AppLinks.openUrl(context, (String) tag);
                }
            };
            // Starts the alternation of names. Each handled message posts the next one, so the
            // cycle keeps going after the first five seconds.
            refreshHandler.sendEmptyMessageDelayed(0, 5000);
        }

        /**
         * A linear scan that returns the first selected index. It returns -1 when the constructor
         * selected nothing.
         */
        public int findSelectedIndex() {
            int size = items.size();
            for (int i = 0; i < size; i++) {
                if (((LanguageItem) items.get(i)).selected)
                    return i;
            }
            return -1;
        }

        /**
         * Acts only on messages from refreshHandler. Posting the next message before the flip
         * keeps the five-second rhythm, and notifyDataSetChanged rebinds every item with the other
         * name form.
         */
        @Override
        public void onMessage2(WeakHandler source, Message message) {
            if (source == refreshHandler) {
                // Alternate between the two name forms every five seconds
                refreshHandler.sendEmptyMessageDelayed(0, 5000);
                showEnglishNames = !showEnglishNames;
                notifyDataSetChanged();
            }
        }

        public void bindItem(LanguageViewHolder holder, int position) {
            LanguageItem item = (LanguageItem) items.get(position);
            // The highlight color needs both a selected item and highlighting enabled. setSelected
            // below still follows the item alone.
            int textColor = item.selected && highlightEnabled ? selectedColor : normalColor;
            // When showEnglishNames is true the English name is shown. Only the alternation
            // every five seconds is visible to the user.
            holder.label.setText(showEnglishNames ? item.englishName : item.nativeName);
            holder.label.setSelected(item.selected);
            holder.label.setTextColor(textColor);
            // A multi-link holder has columnCount rows, but an item may have fewer links, so the
            // extra rows are hidden.
            for (int column = 0; column < holder.rows.length; column++) {
                LinearLayout row = holder.rows[column];
                if (column >= item.links.length) {
                    row.setVisibility(8);
                } else {
                    row.setVisibility(0);
                    // Index 1 is the link. Index 0 is the name label in the first row and a Space
                    // in the other rows.
                    TextView link = (TextView) row.getChildAt(1);
                    link.setText(item.links[column].name);
                    link.setSelected(item.selected);
                    link.setTextColor(textColor);
                    String url = item.links[column].url;
                    if (url != null && url.length() > 0) {
                        // A URL that starts with "@" stays clickable but is shown without
                        // underline. The marker is removed before the URL goes into the tag, so
                        // "@x" opens "x".
                        if (url.startsWith("@")) {
                            ViewUtils.setUnderline(link, false);
                            url = url.substring(1);
                        } else {
                            ViewUtils.setUnderline(link, true);
                        }
                        link.setBackgroundResource(DrawableIds.itemBackground);
                        link.setTag(url);
                        link.setOnClickListener(linkClickListener);
                    } else {
                        ViewUtils.setUnderline(link, false);
                        link.setBackgroundResource(0);
                        link.setTag(null);
                        link.setOnClickListener(null);
                    }
                }
            }
        }

        @Override
        public LanguageViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            Context context = parent.getContext();
            TextView label = ViewUtils.createGravityTextView(context, 8388613);
            int padding = itemPadding;
            label.setPadding(padding, padding, padding, padding);
            label.setTextColor(textColors);
            label.setSingleLine(true);

            // Type 1, used for items with more than one link, stacks columnCount rows. Only the
            // first row carries the name label. Later rows start with a Space so their links line
            // up under the first link.
            if (viewType == 1) {
                LinearLayout vertical = new LinearLayout(context);
                vertical.setOrientation(1);
                LinearLayout[] rows = new LinearLayout[columnCount];
                for (int column = 0; column < columnCount; column++) {
                    LinearLayout row = new LinearLayout(context);
                    row.setOrientation(0);
                    vertical.addView(row);
                    rows[column] = row;
                    if (column == 0) {
                        row.addView(label, cellParams);
                    } else {
                        row.addView(new Space(context), cellParams);
                    }
                    TextView link = ViewUtils.createGravityTextView(context, 8388611);
                    int linkPadding = itemPadding;
                    link.setPadding(linkPadding, linkPadding, linkPadding, linkPadding);
                    link.setTextColor(textColors);
                    link.setSingleLine(true);
                    row.addView(link, cellParams);
                }
                return (LanguageViewHolder) bindListeners(new LanguageViewHolder(vertical, label, rows), false, false, null);
            }

            // Type 0 is a single row of label and link. The rows array holds that row, so bindItem
            // treats it like a one-row stack.
            LinearLayout horizontal = new LinearLayout(context);
            horizontal.setOrientation(0);
            horizontal.addView(label, cellParams);
            TextView link = ViewUtils.createGravityTextView(context, 8388611);
            int padding2 = itemPadding;
            link.setPadding(padding2, padding2, padding2, padding2);
            link.setTextColor(textColors);
            link.setSingleLine(true);
            horizontal.addView(link, cellParams);
            return (LanguageViewHolder) bindListeners(new LanguageViewHolder(horizontal, label, new LinearLayout[] { horizontal }), false, false, null);
        }

        /**
         * Rebinds all items only when the value changes, because updateColumnCount calls this on
         * every metric change.
         */
        public void setHighlightEnabled(boolean highlight) {
            if (highlight != highlightEnabled) {
                highlightEnabled = highlight;
                notifyDataSetChanged();
            }
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        @Override
        public int getItemViewType(int position) {
            // Items with one link use the compact type 0. Items with more links use type 1.
            return ((LanguageItem) items.get(position)).links.length <= 1 ? 0 : 1;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            bindItem((LanguageViewHolder) holder, position);
        }
    }

    /**
     * Falls back to a centered text message when ViewUtils.createWebView returns null. Otherwise
     * it loads the changelog URL and keeps the WebView in the field so onDestroy can release it.
     */
    private View createChangelogView() {
        WebView webView = ViewUtils.createWebView(this);
        if (webView == null) {
            TextView unavailableText = ViewUtils.createGravityTextView(this, 17);
            unavailableText.setText(ResourceUtils.getString(this, 42));
            return unavailableText;
        }
        webView.setScrollbarFadingEnabled(false);
        ViewUtils.disableWebViewAccess(webView);
        webView.getSettings().setUseWideViewPort(true);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setBackgroundColor(ResourceUtils.getColor(this, android.R.attr.colorBackground));
        webView.loadUrl(AppLinks.getChangelogUrl(this));
        this.webView = webView;
        return webView;
    }

    /**
     * Builds the panel of the translation tool. The header reads "Loaded" in bold when a language
     * is loaded; otherwise it reads "Unloaded - " followed by the language name and code.
     */
    private LinearLayout createChangelogLayout(final Context context) {
        String languageCode = ResourceUtils.getLanguageCode(context);
        String languageName = ResourceUtils.getLanguageName(context);
        String widthLabel = languageName + " (" + languageCode + ")";
        boolean languageLoaded = ResourceUtils.isLanguageLoaded();

        LinearLayout root = new LinearLayout(context);
        root.setOrientation(1);

        int margin = ResourceUtils.dpToPx(context, 2);
        LinearLayout.LayoutParams rowParams = new LinearLayout.LayoutParams(-1, -2);
        rowParams.topMargin = margin;
        rowParams.bottomMargin = margin;

        TextView headerText = ViewUtils.createGravityTextView(context, 1);
        headerText.setSingleLine(true);
        if (languageLoaded) {
            headerText.setText("Loaded");
            headerText.setTypeface(Typeface.DEFAULT_BOLD);
            headerText.setTextColor(ResourceUtils.getColor(context, ThemeColors.primaryText));
        } else {
            headerText.setText("Unloaded - " + widthLabel);
        }
        root.addView(headerText, rowParams);

        // Assigned to the field here. showExportResult writes into it, and this is the only place
        // it is created.
        statusText = ViewUtils.createGravityTextView(context, 1);
        statusText.setSingleLine(true);
        statusText.setTypeface(Typeface.DEFAULT_BOLD);
        statusText.setVisibility(8);
        root.addView(statusText, rowParams);

        Space spacer = new Space(context);
        root.addView(spacer, new LinearLayout.LayoutParams(-1, ResourceUtils.dpToPx(context, 4)));

        androidx.appcompat.widget.AppCompatButton editText = ViewUtils.createPlainButton(context);
        editText.setSingleLine(true);
        editText.setEllipsize(TextUtils.TruncateAt.END);
        editText.setText(ResourceUtils.getString(context, 3));
        // The first export button calls startExport(true) and appears only when a language is
        // loaded. The second one, below, calls startExport(false) and is always shown.
        editText.setVisibility(languageLoaded ? 0 : 8);
        editText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startExport(true);
            }
        });
        root.addView(editText, rowParams);

        androidx.appcompat.widget.AppCompatButton editText2 = ViewUtils.createPlainButton(context);
        editText2.setSingleLine(true);
        editText2.setEllipsize(TextUtils.TruncateAt.END);
        editText2.setText(ResourceUtils.getString(context, 3) + " 9.7.1 " + languageName);
        editText2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startExport(false);
            }
        });
        root.addView(editText2, rowParams);

        // A two-column grid that holds the two import buttons and the two help links. Its spacing
        // is twice the 2dp row margin.
        ColumnGridLayout grid = new ColumnGridLayout(context);
        grid.setColumnCount(2);
        int spacing = margin * 2;
        grid.setSpacing(spacing, spacing);
        root.addView(grid, rowParams);

        androidx.appcompat.widget.AppCompatButton importStorageButton = ViewUtils.createPlainButton(context);
        importStorageButton.setSingleLine(true);
        importStorageButton.setText(ResourceUtils.getString(context, 4));
        importStorageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startImport();
            }
        });
        grid.addView(importStorageButton);

        androidx.appcompat.widget.AppCompatButton importButton = ViewUtils.createPlainButton(context);
        importButton.setSingleLine(true);
        importButton.setText(ResourceUtils.getString(context, 5));
        importButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                importTranslationsFromStorage();
            }
        });
        grid.addView(importButton);

        androidx.appcompat.widget.AppCompatButton languageHelpButton = ViewUtils.createPlainButton(context);
        languageHelpButton.setSingleLine(true);
        languageHelpButton.setText(ResourceUtils.getString(context, 6));
        languageHelpButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AppLinks.openUrl(context, "https://www.app-vendor.example/photoeditor/changelog/lang.html");
            }
        });
        grid.addView(languageHelpButton);

        androidx.appcompat.widget.AppCompatButton guideButton = ViewUtils.createPlainButton(context);
        guideButton.setSingleLine(true);
        guideButton.setText(ResourceUtils.getString(context, 7));
        guideButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AppLinks.openUrl(context, "https://www.app-vendor.example/photoeditor/translation/translator/guide.html");
            }
        });
        grid.addView(guideButton);

        return root;
    }

    private View createTranslationToolView() {
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(1);

        LinearLayout.LayoutParams spacerParams = new LinearLayout.LayoutParams(-1, 0, 1.0f);
        LinearLayout.LayoutParams contentParams = new LinearLayout.LayoutParams(-2, -2);
        contentParams.gravity = 1;

        // The spaces above and below the panel have equal weights and share the leftover height,
        // which puts the wrap-sized panel in the vertical middle.
        root.addView(new Space(this), spacerParams);
        root.addView(createChangelogLayout(this), contentParams);
        root.addView(new Space(this), spacerParams);
        return root;
    }

    /**
     * The language list takes the height left above a divider and a footer. The footer holds a
     * note and a button that opens the translation page.
     */
    private View createTranslatorsView() {
        int padding = ResourceUtils.dpToPx(this, 4);

        LinearLayout root = new LinearLayout(this);
        root.setOrientation(1);

        LinearLayout listWrapper = new LinearLayout(this);
        listWrapper.setOrientation(0);
        listWrapper.setGravity(16);
        root.addView(listWrapper, new LinearLayout.LayoutParams(-1, 0, 1.0f));

        RecyclerView list = ViewUtils.createHorizontalRecyclerView(this);
        list.setScrollbarFadingEnabled(false);
        languageAdapter = new LanguageAdapter(this, padding);
        // Overrides onLayoutCompleted to center the selected language once. The laidOut flag stops
        // later layouts from scrolling it again.
        gridLayoutManager = new GridLayoutManager(this, 1, 1, false) {
            private boolean laidOut = false;

            @Override
            public void onLayoutCompleted(RecyclerView.State state) {
                super.onLayoutCompleted(state);
                if (!laidOut) {
                    laidOut = true;
                    final int selected = languageAdapter.findSelectedIndex();
                    if (selected >= 0) {
                        // Scroll so that the selected language is centered after the first layout
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                int first = findFirstVisibleItemPosition();
                                int last = findLastVisibleItemPosition();
                                // Posting defers the scroll until the current layout is done and
                                // the visible range is known. Example: with selected 10 and
                                // visible positions 0 to 4, the offset is 10 - 0 - 5/2 = 8, so
                                // positions 8 to 12 show with 10 in the middle. Math.max clamps
                                // the result at 0.
                                scrollToPositionWithOffset(Math.max(selected - first - (last - first + 1) / 2, 0), 0);
                            }
                        });
                    }
                }
            }
        };
        list.setLayoutManager(gridLayoutManager);
        list.setAdapter(languageAdapter);
        listWrapper.addView(list, new LinearLayout.LayoutParams(-1, -2, 1.0f));

        root.addView(new DividerView(this));

        LinearLayout footer = new LinearLayout(this);
        footer.setOrientation(0);
        footer.setGravity(16);
        footer.setPadding(padding, 0, padding, 0);
        root.addView(footer);

        androidx.appcompat.widget.AppCompatTextView text = ViewUtils.createGravityTextView(this, 17);
        text.setMinimumHeight(ResourceUtils.dpToPx(this, 48));
        text.setText("If you would like to participate in the translation, please contact us.");
        text.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                tapCount++;
                if (tapCount == 5)
                    toggleTranslatorMode();
            }
        });
        footer.addView(text, new LinearLayout.LayoutParams(0, -2, 1.0f));

        androidx.appcompat.widget.AppCompatImageButton translateButton = ViewUtils.createImageButton(this);
        translateButton.setImageDrawable(ResourceUtils.getDrawable(this, DrawableIds.translateIcon));
        translateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AppLinks.openUrl(AboutDetailActivity.this, "https://www.app-vendor.example/photoeditor/translation");
            }
        });
        footer.addView(translateButton);

        // Applies the span count and highlight rule now that gridLayoutManager and languageAdapter
        // exist. The pageType check passes because onCreate sets "translators" before it calls
        // this method.
        updateColumnCount();
        return root;
    }

    /**
     * Detaches the WebView before destroying it. Nulling the field makes any second call do
     * nothing.
     */
    private void releaseWebView() {
        if (webView != null) {
            ViewUtils.removeFromParent(webView);
            ViewUtils.destroyWebView(webView);
            webView = null;
        }
    }

    /**
     * uri is null on the path below API 29. Only a successful export to a picked document reports
     * its display name in statusText. The success or failure message is shown at once through
     * pendingMessage.
     */
    private void showExportResult(boolean shareIt, Uri uri) {
        if (ResourceUtils.exportTranslations(this, shareIt, uri)) {
            if (uri != null) {
                statusText.setText("Exported: " + StorageUtils.getDisplayName(this, uri));
                statusText.setVisibility(0);
                statusText.requestLayout();
            }
            pendingMessage = ResourceUtils.getString(this, 8);
        } else {
            pendingMessage = ResourceUtils.getString(this, 9);
        }
        showPendingMessage(this);
    }

    /**
     * On success, the message is left pending while MainActivity is started, for a later
     * showPendingMessage call. On failure, it is shown here. uri is null on the path below API 29.
     */
    private void importTranslationsFromUri(Uri uri) {
        if (ResourceUtils.importTranslations(this, uri)) {
            pendingMessage = ResourceUtils.getString(this, 10);
            MainActivity.start(this);
        } else {
            pendingMessage = ResourceUtils.getString(this, 11);
            showPendingMessage(this);
        }
    }

    /**
     * Handles success and failure like importTranslationsFromUri, but reads through
     * ResourceUtils.importFromStorage without a picker.
     */
    private void importTranslationsFromStorage() {
        if (ResourceUtils.importFromStorage(this)) {
            pendingMessage = ResourceUtils.getString(this, 12);
            MainActivity.start(this);
        } else {
            pendingMessage = ResourceUtils.getString(this, 13);
            showPendingMessage(this);
        }
    }

    private void startImport() {
        // Below API 29 the import runs at once with a null URI. Otherwise a help dialog comes
        // first, and the picker opens only on confirm.
        if (!supportsScopedStorage) {
            importTranslationsFromUri(null);
            return;
        }
        StorageHelper.showOpenDocumentHelp(this, new DialogHelper.Callback() {
            @Override
            public void onCancel() {}

            @Override
            public void onConfirm() {
                // Uses the same key string as the export path in startExport.
                Intent intent = StorageHelper.openDocumentIntent("TranslationTool.SaveUri", "text/plain");
                // Request code 6150 marks an import result in onActivityResult.
                startActivitySafely(intent, 6150, 20);
            }
        });
    }

    private void startExport(final boolean shareIt) {
        if (!supportsScopedStorage) {
            showExportResult(shareIt, null);
            return;
        }
        StorageHelper.showKitKatHelp(this, new DialogHelper.Callback() {
            @Override
            public void onCancel() {}

            @Override
            public void onConfirm() {
                Intent intent = StorageHelper.createDocumentIntent("TranslationTool.SaveUri", "text/plain", "strings.export.txt");
                // 6140 marks an export that shares and 6130 an export that does not.
                // onActivityResult maps them back to the shareIt flag.
                startActivitySafely(intent, shareIt ? 6140 : 6130, 20);
            }
        });
    }

    /**
     * Reads the static message and clears it, so each message is shown at most once, whichever
     * context calls this.
     */
    public static void showPendingMessage(Context context) {
        String message = pendingMessage;
        if (message != null) {
            SnackbarHelper.showText(context, message, -1);
            pendingMessage = null;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Picker results are handled only on the translation-tool page, the only page where
        // statusText exists.
        if (!"translation-tool".equals(pageType))
            return;
        // Export request codes return here even when the result is cancelled or has no data, so
        // they never reach the import check.
        if (requestCode == 6130 || requestCode == 6140) {
            // Proceeds only on a result code of -1 with non-null data. The picked URI is
            // remembered under the shared key before the export runs.
            if (resultCode == -1 && data != null) {
                Uri uri = StorageHelper.rememberPickedUri("TranslationTool.SaveUri", data);
                showExportResult(requestCode == 6140, uri);
            }
            return;
        }
        // An import needs request 6150, result code -1 and data. Any other combination is ignored.
        if (requestCode == 6150 && resultCode == -1 && data != null) {
            Uri uri = StorageHelper.rememberPickedDocument("TranslationTool.SaveUri", data);
            importTranslationsFromUri(uri);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ViewGroup contentFrame = createContentContainer();

        // Any other action, including none, opens the changelog.
        String action = getIntent().getAction();
        View contentView;
        if ("translators".equals(action)) {
            pageType = "translators";
            setActionBarTitle(ResourceUtils.getString(this, 765));
            contentView = createTranslatorsView();
        } else if ("translation-tool".equals(action)) {
            pageType = "translation-tool";
            setActionBarTitle(ResourceUtils.getString(this, 2));
            contentView = createTranslationToolView();
        } else {
            pageType = "changelog";
            setActionBarTitle(ResourceUtils.getString(this, 764));
            contentView = createChangelogView();
        }

        // The content takes all the height left above the ad container.
        contentFrame.addView(contentView, new LinearLayout.LayoutParams(-1, 0, 1.0f));
        adView = new AdContainer(this);
        contentFrame.addView(adView, new LinearLayout.LayoutParams(-1, -2));
        addBillingListener(adView);
    }

    @Override
    protected void onDestroy() {
        // Releases the WebView before the ad and before the superclass teardown.
        releaseWebView();
        adView.destroyAd();
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        // The ad is paused before the superclass pause, and onResume resumes it after the
        // superclass resume.
        adView.pauseAd();
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        adView.resumeAd();
    }

    @Override
    public View getContentView() {
        return adView;
    }

    /**
     * Flips tap mode. It queues message 14 when enabling and 15 when disabling, and starts
     * MainActivity in both cases, leaving the message pending.
     */
    public void toggleTranslatorMode() {
        if (ResourceUtils.isTapModeEnabled(this)) {
            ResourceUtils.setTapModeEnabled(this, false);
            pendingMessage = ResourceUtils.getString(this, 15);
            MainActivity.start(this);
        } else {
            ResourceUtils.setTapModeEnabled(this, true);
            pendingMessage = ResourceUtils.getString(this, 14);
            MainActivity.start(this);
        }
    }

    /**
     * Only the translators page has a grid. Portrait mode or a width under 640dp gives one span;
     * otherwise there are two spans, and the width per span is half the screen. Highlighting needs
     * at least 400dp per span. For example, 900dp in landscape gives 450dp and keeps highlighting
     * on, while 700dp gives 350dp and turns it off.
     */
    private void updateColumnCount() {
        if ("translators".equals(pageType)) {
            int screenWidthDp = DeviceInfo.getScreenWidthDp(this);
            if (isPortrait() || screenWidthDp < 640) {
                gridLayoutManager.setSpanCount(1);
            } else {
                gridLayoutManager.setSpanCount(2);
                screenWidthDp /= 2;
            }
            languageAdapter.setHighlightEnabled(screenWidthDp >= 400);
        }
    }

    @Override
    protected boolean needsLegacyFix() {
        return false;
    }

    @Override
    public void onScreenMetricChanged() {
        super.onScreenMetricChanged();
        // Recomputes the spans and highlighting after the screen metrics change. Other pages
        // ignore it through the pageType check.
        updateColumnCount();
    }
}
