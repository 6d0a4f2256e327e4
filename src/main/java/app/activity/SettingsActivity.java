/*
 * Builds the settings screen in code: onCreate fills a vertical list inside a ScrollView, one
 * section at a time, and adds an ad container beneath it. Each row registers a refresher that
 * rereads its setting. The refreshAll runnable runs all of them after a choice is made, after a
 * file name dialog finishes and on every resume, so all rows track the stored values. Section
 * headers are kept by key so the screen can open scrolled to the one named in the intent. The ad
 * container follows the pause and destroy callbacks, and saveHelper's dialog state is saved with
 * the instance and resumed in onResume.
 */
package app.activity;

import android.content.UriPermission;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;

import app.ads.AdContainer;
import app.ads.AdHelper;
import app.core.ActivityResult;
import app.resources3.DimenIds;
import app.resources3.DrawableIds;
import app.stringkeys.ResourceUtils;
import lib.widget.AlertDialogController;
import lib.widget.ErrorReports;
import lib.widget.ViewUtils;
import logging.Logger;

/**
 * The app settings (AppSettings), in sections. The extra "SettingsActivity.extra.MENU" names the
 * section to show first: "Undo", "Save.Gallery" or "Billing".
 */
public class SettingsActivity extends ToolbarActivity {
    /**
     * Connects a setting to a choice row: get gives the index of the current label and set stores
     * the setting for the index the user picked.
     */
    private interface Value {
        int get();

        void set(int index);
    }

    private ScrollView scrollView;
    private LinearLayout list;
    private AdContainer adView;
    private final SaveLocationHelper saveHelper = new SaveLocationHelper();
    /**
     * Header views by section key, read once in onCreate to find where to scroll.
     */
    private final HashMap<String, View> sections = new HashMap<>();
    /**
     * One refresher per row, in the order the rows were added.
     */
    private final ArrayList<Runnable> refreshers = new ArrayList<>();
    /**
     * Reruns every row's refresher, so changing one setting also updates any other row that
     * depends on it.
     */
    private final Runnable refreshAll = new Runnable() {
        @Override
        public void run() {
            for (Runnable r : refreshers) {
                r.run();
            }
        }
    };

    @Override
    public View getContentView() {
        // The ad container is assigned in onCreate, so this is null before that runs.
        return adView;
    }

    private String s(int id) {
        return ResourceUtils.getString(this, id);
    }

    /**
     * The header is registered under the key so onCreate can scroll to it. The doubled top padding
     * sets each section apart from the rows above it.
     */
    private void addSection(String key, int titleId) {
        TextView header = ViewUtils.createStartAlignedTextView(this);
        header.setText(s(titleId));
        header.setTypeface(Typeface.DEFAULT_BOLD);
        int padding = ResourceUtils.getDimensionPixelSize(this, DimenIds.list_item_padding);
        header.setPadding(padding, padding * 2, padding, padding);
        list.addView(header);
        sections.put(key, header);
    }

    /**
     * A row showing its title and current text; a tap runs the action.
     */
    private void addRow(String title, final ValueText text, View.OnClickListener action) {
        // Each row is a vertical pair of title and value, clickable as a whole.
        LinearLayout row = new LinearLayout(this);
        row.setOrientation(LinearLayout.VERTICAL);
        row.setBackgroundResource(DrawableIds.listItemBackground);
        row.setMinimumHeight(ResourceUtils.getDimensionPixelSize(this, DimenIds.listItemMinHeight));
        int padding = ResourceUtils.getDimensionPixelSize(this, DimenIds.list_item_padding);
        row.setPadding(padding, padding, padding, padding);
        TextView titleView = ViewUtils.createStartAlignedTextView(this);
        titleView.setText(title);
        row.addView(titleView);
        final TextView valueView = ViewUtils.createStartAlignedTextView(this);
        // The value line is dimmed below the title.
        valueView.setAlpha(0.7f);
        row.addView(valueView);
        row.setOnClickListener(action);
        list.addView(row, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        Runnable refresh = new Runnable() {
            @Override
            public void run() {
                String value = text.get();
                valueView.setText(value);
                // A null or empty value hides the value line, leaving a title-only row.
                valueView.setVisibility(value == null || value.isEmpty() ? View.GONE : View.VISIBLE);
            }
        };
        // The refresher is registered for later refreshAll calls and run once now, so the row
        // starts out showing the current value.
        refreshers.add(refresh);
        refresh.run();
    }

    /**
     * Supplies a row's current value text; null or empty hides it.
     */
    private interface ValueText {
        String get();
    }

    /**
     * A row whose value is one of the labels; a tap offers them to choose from.
     */
    private void addChoice(final int titleId, final String[] labels, final Value value) {
        addRow(s(titleId), new ValueText() {
            @Override
            public String get() {
                int index = value.get();
                // An index outside the labels yields an empty string, which hides the value line
                // instead of throwing.
                return index >= 0 && index < labels.length ? labels[index] : "";
            }
        }, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ArrayList<AlertDialogController.ListItem> items = new ArrayList<>();
                for (String label : labels) {
                    items.add(new AlertDialogController.ListItem(label));
                }
                AlertDialogController dialog = new AlertDialogController(SettingsActivity.this);
                dialog.setTitle2(s(titleId));
                dialog.setButtonText(1, s(52));
                // The dialog opens with the current index preselected.
                dialog.setSingleChoiceItems(items, value.get());
                dialog.setButtonListener(new AlertDialogController.OnButtonClickListener() {
                    @Override
                    public void onClick2(AlertDialogController d, int button) {
                        d.dismiss();
                    }
                });
                dialog.setItemListener(new AlertDialogController.OnItemClickListener() {
                    @Override
                    public void onItemClick(AlertDialogController d, int which) {
                        // The dialog closes before the value is stored. Then all rows are
                        // refreshed, not just this one.
                        d.dismiss();
                        value.set(which);
                        refreshAll.run();
                    }
                });
                dialog.show();
            }
        });
    }

    /**
     * Every Value that uses these labels treats index 0 as enabled and index 1 as disabled.
     */
    private String[] onOff() {
        return new String[]{s(88), s(89)};
    }

    /**
     * Returns the first matching position, or fallback when the value is absent, e.g. 7 in {0, 5,
     * 10, 20} with fallback 1 gives 1.
     */
    private static int indexOf(int[] values, int value, int fallback) {
        for (int i = 0; i < values.length; i++) {
            if (values[i] == value) {
                return i;
            }
        }
        return fallback;
    }

    /**
     * An unmatched value, including null, maps to index 0, so an unknown stored string shows the
     * first label.
     */
    private static int indexOf(String[] values, String value) {
        for (int i = 0; i < values.length; i++) {
            if (values[i].equals(value)) {
                return i;
            }
        }
        return 0;
    }

    /**
     * E.g. {-1, 10, 25} with a first label gives that label, "10%" and "25%"; with null as first,
     * every entry becomes a percentage.
     */
    private static String[] percents(int[] values, String first) {
        String[] labels = new String[values.length];
        for (int i = 0; i < values.length; i++) {
            labels[i] = (first != null && i == 0) ? first : values[i] + "%";
        }
        return labels;
    }

    private void buildUiSection() {
        addSection("UI", 724);
        // The stored theme strings are in the same order as the labels, so index i of one matches
        // index i of the other.
        final String[] themes = {"", "light", "dark", "black"};
        addChoice(725, new String[]{s(729), s(728), s(727), s(726)}, new Value() {
            @Override
            public int get() {
                return indexOf(themes, AppSettings.getTheme());
            }

            @Override
            public void set(int i) {
                AppSettings.setTheme(themes[i]);
                // The new theme is applied at once, not only stored.
                applyTheme();
            }
        });
        addChoice(731, onOff(), new Value() {
            @Override
            public int get() {
                return AppSettings.isShowStatusBar(SettingsActivity.this) ? 0 : 1;
            }

            @Override
            public void set(int i) {
                AppSettings.setShowStatusBar(i == 0);
                // The bars change immediately, while hardware acceleration below is only stored.
                setSystemBarsVisible(i == 0);
            }
        });
        addChoice(732, onOff(), new Value() {
            @Override
            public int get() {
                return AppSettings.isHardwareAcceleration() ? 0 : 1;
            }

            @Override
            public void set(int i) {
                AppSettings.setHardwareAcceleration(i == 0);
            }
        });
        // -1 is shown with its own label instead of "-1%", and an unknown stored brightness
        // selects that first entry.
        final int[] brightness = {-1, 10, 25, 50, 75, 100};
        addChoice(744, percents(brightness, s(122)), new Value() {
            @Override
            public int get() {
                return indexOf(brightness, AppSettings.getBrightness(), 0);
            }

            @Override
            public void set(int i) {
                AppSettings.setBrightness(brightness[i]);
            }
        });
        final int[] ratios = {50, 60, 70, 80, 90, 100};
        addChoice(739, percents(ratios, null), new Value() {
            @Override
            public int get() {
                // A ratio not in the list shows as the last entry, 100%.
                return indexOf(ratios, AppSettings.getMaxResolutionRatio(), ratios.length - 1);
            }

            @Override
            public void set(int i) {
                AppSettings.setMaxResolutionRatio(ratios[i]);
            }
        });
        final String[] sampling = {"Ask", "BestQuality", "BestResolution"};
        addChoice(740, new String[]{s(741), s(742), s(743)}, new Value() {
            @Override
            public int get() {
                return indexOf(sampling, AppSettings.getSamplingMode());
            }

            @Override
            public void set(int i) {
                AppSettings.setSamplingMode(sampling[i]);
            }
        });
    }

    private void buildUndoSection() {
        addSection("Undo", 85);
        addChoice(749, new String[]{s(89), s(745), s(747)}, new Value() {
            @Override
            public int get() {
                // Clamped to 0..2 so an out-of-range stored value still selects a label, e.g. 5
                // gives 2 and -1 gives 0.
                return Math.max(Math.min(AppSettings.getUndoEnabled(), 2), 0);
            }

            @Override
            public void set(int i) {
                AppSettings.setUndoEnabled(i);
            }
        });
        final int[] counts = {0, 5, 10, 20};
        final String[] labels = {"0", "5", "10", "20"};
        addChoice(750, labels, new Value() {
            @Override
            public int get() {
                // A stored count not in the list shows as 5, the entry at index 1.
                return indexOf(counts, AppSettings.getRecentMax(), 1);
            }

            @Override
            public void set(int i) {
                AppSettings.setRecentMax(counts[i]);
            }
        });
    }

    private void buildSaveSection() {
        addSection("Save.Gallery", 382);
        // The location row opens the file name dialog in mode 0 and refreshes all rows when it is
        // done.
        addRow(s(394), new ValueText() {
            @Override
            public String get() {
                return saveHelper.getLocationLabel(SettingsActivity.this);
            }
        }, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                saveHelper.showFileNameDialog(SettingsActivity.this, 0, refreshAll);
            }
        });
        // The entries are for modes 1 to 4: external, storage, camera and new file names, matching
        // the getters below.
        final int[] titles = {386, 387, 212, 214};
        for (int i = 0; i < titles.length; i++) {
            // Each loop pass captures its own final mode, so each row's getter and listener keep
            // their own mode.
            final int mode = i + 1;
            addRow(s(titles[i]), new ValueText() {
                @Override
                public String get() {
                    return mode == 1 ? AppSettings.getExternalFilename() : mode == 2 ? AppSettings.getStorageFilename()
                            : mode == 3 ? AppSettings.getCameraFilename() : AppSettings.getNewFilename();
                }
            }, new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    saveHelper.showFileNameDialog(SettingsActivity.this, mode, refreshAll);
                }
            });
        }
    }

    private void buildOtherSection() {
        addSection("Etc", 730);
        // These two choices are offered only below API level 29.
        if (Build.VERSION.SDK_INT < 29) {
            addChoice(752, onOff(), new Value() {
                @Override
                public int get() {
                    return AppSettings.isSafEnabled() ? 0 : 1;
                }

                @Override
                public void set(int i) {
                    AppSettings.setSafEnabled(i == 0);
                }
            });
            addChoice(754, onOff(), new Value() {
                @Override
                public int get() {
                    // Any non-zero folder picker value counts as on; turning it on stores 1.
                    return AppSettings.getFolderPicker() != 0 ? 0 : 1;
                }

                @Override
                public void set(int i) {
                    AppSettings.setFolderPicker(i == 0 ? 1 : 0);
                }
            });
        }
        // The value is always empty, so only the title shows; tapping asks before releasing the
        // grants.
        addRow(s(756), new ValueText() {
            @Override
            public String get() {
                return "";
            }
        }, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                confirmClearPermissions();
            }
        });
    }

    private void buildBillingSection() {
        addSection("Billing", 775);
        addRow(s(778), new ValueText() {
            @Override
            public String get() {
                // The value text shows whether ads are allowed. The tap below sends the purchase
                // request only while they are.
                return AdHelper.isAdAllowed(SettingsActivity.this) ? s(776) : s(777);
            }
        }, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (AdHelper.isAdAllowed(SettingsActivity.this)) {
                    sendControllerMessage("purchase:no.advertisement");
                }
            }
        });
    }

    /**
     * Gives up the folder and file grants kept from the system pickers, after asking.
     */
    private void confirmClearPermissions() {
        AlertDialogController dialog = new AlertDialogController(this);
        dialog.setMessage(s(757));
        dialog.setButtonText(1, s(52));
        dialog.setButtonText(0, s(49));
        dialog.setButtonListener(new AlertDialogController.OnButtonClickListener() {
            @Override
            public void onClick2(AlertDialogController d, int button) {
                d.dismiss();
                // Only button 0 confirms; any other button just closes the dialog.
                if (button != 0) {
                    return;
                }
                // Each persisted grant is released with exactly the read and write flags it holds.
                // A failure on one is logged and the loop moves on, and the message is shown
                // either way.
                for (UriPermission permission : getContentResolver().getPersistedUriPermissions()) {
                    try {
                        getContentResolver().releasePersistableUriPermission(permission.getUri(),
                                (permission.isReadPermission() ? android.content.Intent.FLAG_GRANT_READ_URI_PERMISSION : 0)
                                        | (permission.isWritePermission() ? android.content.Intent.FLAG_GRANT_WRITE_URI_PERMISSION : 0));
                    } catch (Exception e) {
                        Logger.error(e);
                    }
                }
                ErrorReports.showMessage(SettingsActivity.this, 758);
            }
        });
        dialog.show();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ViewGroup container = createContentContainer();
        setActionBarTitle(s(723));

        scrollView = new ScrollView(this);
        list = new LinearLayout(this);
        list.setOrientation(LinearLayout.VERTICAL);
        scrollView.addView(list);
        // Zero height with weight 1 lets the list take the space the ad container leaves below.
        container.addView(scrollView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1.0f));

        buildUiSection();
        buildUndoSection();
        buildSaveSection();
        buildOtherSection();
        buildBillingSection();

        adView = new AdContainer(this);
        container.addView(adView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        addBillingListener(adView);

        // A missing extra gives a null key, which finds no header, so the screen opens at the top.
        final View section = sections.get(getIntent().getStringExtra("SettingsActivity.extra.MENU"));
        if (section != null) {
            // Posted so the scroll happens after layout, when the header's top position is known.
            scrollView.post(new Runnable() {
                @Override
                public void run() {
                    scrollView.scrollTo(0, section.getTop());
                }
            });
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        ActivityResult restore = getRestoreParam();
        if (restore != null) {
            // A save dialog from before recreation is reopened with the returned result and
            // refreshes the rows when it ends.
            saveHelper.resumeDialog(this, restore, refreshAll);
        }
        // Rows are reread on every resume, so changes made elsewhere while paused show up.
        refreshAll.run();
        adView.resumeAd();
    }

    @Override
    protected void onPause() {
        // The ad is paused before the superclass call, and destroyed the same way below.
        adView.pauseAd();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        adView.destroyAd();
        super.onDestroy();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // saveHelper adds its dialog state to the same bundle.
        saveHelper.saveState(outState);
    }
}
