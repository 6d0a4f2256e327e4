/*
 * Builds the text-picking dialogs: a two-tab list of past texts and saved texts, a symbol grid, a
 * list of the current date and time in several formats plus template tokens, and a small input
 * dialog for adding saved texts. Each public method builds its own AlertDialogController,
 * dismisses it when an item is picked and hands the chosen string to a TextCallback. Symbol and
 * date picks set append to true; history and saved picks set it to false. In the history dialog
 * one HistoryStore backs both tab adapters and refreshes every registered adapter when the saved
 * texts change. The symbol and date lists keep their last scroll place in static fields, which
 * their layout managers write on detach and the next opening reads.
 */
package app.activity;

import android.content.Context;
import android.content.res.ColorStateList;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import app.database.SettingsDatabase;
import app.filename.DialogHelper;
import app.storage2.TemplateFormatter;
import lib.widget.AlertDialogController;
import lib.widget.DraggableAdapter;
import lib.widget.ErrorReports;
import lib.widget.LAutoFitGridLayoutManager;
import lib.widget.ScrollContainer;
import lib.widget.TabStripLayout;
import lib.widget.ViewUtils;
import logging.Logger;
import app.resources3.ColorIds;
import app.resources3.DimenIds;
import app.resources3.DrawableIds;
import app.shape.TemplateValues;
import app.stringkeys.ResourceUtils;

/**
 * Holds only static members, so each dialog is built fresh on every call; only the four saved
 * scroll fields outlive a dialog.
 */
public abstract class TextDialogs {
    /**
     * Receives the picked text; append is true for symbols and dates and false for history and
     * saved texts, and the caller decides what that means.
     */
    public interface TextCallback {
        void onTextChosen(String text, boolean append);
    }

    // Scroll positions kept between openings of the symbol and date lists.
    private static int savedFirstPosition = RecyclerView.NO_POSITION;
    /**
     * Pixel offset of that item's top from the list's top padding; it is used only when the saved
     * position is not NO_POSITION.
     */
    private static int savedFirstOffset = 0;

    /**
     * Same pair for the date list, kept apart from the symbol pair so each list reopens at its own
     * place.
     */
    private static int savedDateFirstPosition = RecyclerView.NO_POSITION;
    private static int savedDateFirstOffset = 0;

    /**
     * The key prefixes the setting that remembers the last open tab, so each caller key restores
     * its own tab.
     */
    public static void showHistoryDialog(final Context context, final TextCallback listener, final String key) {
        final AlertDialogController dialog = new AlertDialogController(context);
        dialog.setButtonText(1, ResourceUtils.getString(context, 52));

        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);

        String tabKey = key + ".AddText.HistoryTab";
        String tabValue = SettingsDatabase.getInstance().getString(tabKey, "");
        // Only the stored value "preset" opens the saved-texts tab; the default "" or any other
        // value opens the history tab.
        int tabIndex = "preset".equals(tabValue) ? 1 : 0;

        TabStripLayout tabStrip = new TabStripLayout(context);
        layout.addView(tabStrip);

        // One store feeds both adapters, and each adapter registers itself with it, so toggling a
        // saved text in either tab redraws both lists.
        final HistoryStore historyStore = new HistoryStore();
        // Kind 0 lists the history entries; a pick dismisses the dialog first and then passes the
        // entry's data with append set to false.
        final HistoryAdapter historyAdapter = new HistoryAdapter(context, historyStore, 0);
        historyAdapter.setCallback(new HistoryAdapter.ItemListener() {
            @Override
            public void onChosen(Object item) {
                dialog.dismiss();
                if (item instanceof SettingsDatabase.HistoryEntry) {
                    SettingsDatabase.HistoryEntry entry = (SettingsDatabase.HistoryEntry) item;
                    listener.onTextChosen(entry.data, false);
                }
            }
        });

        // Kind 1 lists the saved texts; errors thrown by the caller's callback are logged, so the
        // dialog is still dismissed afterwards.
        final HistoryAdapter presetAdapter = new HistoryAdapter(context, historyStore, 1);
        presetAdapter.setCallback(new HistoryAdapter.ItemListener() {
            @Override
            public void onChosen(Object item) {
                if (item instanceof String) {
                    try {
                        listener.onTextChosen((String) item, false);
                    } catch (Throwable e) {
                        Logger.error(e);
                    }
                }
                dialog.dismiss();
            }
        });

        ScrollContainer pages = new ScrollContainer(context);
        LinearLayout.LayoutParams pagesParams = new LinearLayout.LayoutParams(-1, -1, 1.0f);
        layout.addView(pages, pagesParams);

        RecyclerView historyView = ViewUtils.createHorizontalRecyclerView(context);
        historyView.setLayoutManager(new LinearLayoutManager(context));
        historyView.setAdapter(historyAdapter);
        pages.addView(historyView);

        tabStrip.addTab(ResourceUtils.getString(context, 173));

        RecyclerView presetView = ViewUtils.createHorizontalRecyclerView(context);
        // Kept so the input dialog can scroll this list back to the top after a new text is
        // inserted at index 0.
        final LinearLayoutManager presetLayoutManager = new LinearLayoutManager(context);
        presetView.setLayoutManager(presetLayoutManager);
        presetView.setAdapter(presetAdapter);
        pages.addView(presetView);

        tabStrip.addTab(ResourceUtils.getString(context, 695));
        tabStrip.setSelectedItem(tabIndex);
        tabStrip.setupWithPageLayout(pages);

        LinearLayout buttonLayout = new LinearLayout(context);
        buttonLayout.setOrientation(LinearLayout.HORIZONTAL);
        buttonLayout.setGravity(Gravity.END);
        int padding = ResourceUtils.dpToPx(context, 8);
        buttonLayout.setPadding(padding, padding, padding, 0);
        layout.addView(buttonLayout);

        // Gives the text and image buttons a minimum width of 48dp.
        int minButtonWidth = ResourceUtils.dpToPx(context, 48);

        final Button clearButton = ViewUtils.createPlainButton(context);
        clearButton.setText(ResourceUtils.getString(context, 77));
        clearButton.setMinimumWidth(minButtonWidth);
        buttonLayout.addView(clearButton);

        final Button selectButton = ViewUtils.createPlainButton(context);
        selectButton.setText(ResourceUtils.getString(context, 74));
        selectButton.setMinimumWidth(minButtonWidth);
        buttonLayout.addView(selectButton);

        final ImageButton addButton = ViewUtils.createImageButton(context);
        addButton.setImageDrawable(ResourceUtils.getDrawable(context, DrawableIds.addIcon));
        addButton.setMinimumWidth(minButtonWidth);
        buttonLayout.addView(addButton);

        // Clearing asks for confirmation first; only the history entries are deleted, in memory
        // and in the database, while the saved texts stay.
        clearButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DialogHelper.showConfirmDialog(context,
                    ResourceUtils.getString(context, 78),
                    ResourceUtils.getString(context, 77),
                    ResourceUtils.getString(context, 52), null,
                    new DialogHelper.Callback() {
                        @Override
                        public void onCancel() {
                        }

                        @Override
                        public void onConfirm() {
                            historyAdapter.clearHistory();
                        }
                    }, "Object.Text.DeleteHistoryAll");
            }
        });

        // Toggles select mode, in which each history row shows its delete button and a tap on a
        // row picks nothing; the button label switches between two strings to show the mode.
        selectButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                boolean selecting = !historyAdapter.isSelecting();
                selectButton.setSelected(selecting);
                selectButton.setText(ResourceUtils.getString(context, selecting ? 84 : 74));
                historyAdapter.setSelecting(selecting);
            }
        });

        // The 100-text limit is checked before the input dialog opens, so at the limit the user
        // sees the limit message instead of the input field.
        addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (historyStore.canAddMore(context)) {
                    showInputDialog(context, presetLayoutManager, presetAdapter);
                }
            }
        });

        // Switching tabs swaps the buttons: clear and select for history, add for saved texts.
        // Leaving the history tab also ends select mode, so the delete buttons are hidden when the
        // user returns.
        tabStrip.addTabTextListener(new TabStripLayout.OnTabTextListener() {
            @Override
            public void onTabText(int index, String title) {
                if (index == 0) {
                    clearButton.setVisibility(View.VISIBLE);
                    selectButton.setVisibility(View.VISIBLE);
                    addButton.setVisibility(View.GONE);
                } else {
                    if (historyAdapter.isSelecting()) {
                        historyAdapter.setSelecting(false);
                        selectButton.setSelected(false);
                        selectButton.setText(ResourceUtils.getString(context, 74));
                    }
                    clearButton.setVisibility(View.GONE);
                    selectButton.setVisibility(View.GONE);
                    addButton.setVisibility(View.VISIBLE);
                }
            }
        });

        // Applies the same button visibility the tab listener uses, for the tab the dialog opens
        // on.
        if (tabIndex == 1) {
            clearButton.setVisibility(View.GONE);
            selectButton.setVisibility(View.GONE);
            addButton.setVisibility(View.VISIBLE);
        } else {
            clearButton.setVisibility(View.VISIBLE);
            selectButton.setVisibility(View.VISIBLE);
            addButton.setVisibility(View.GONE);
        }

        dialog.setCustomView(layout);
        // Every dialog button only dismisses the dialog.
        dialog.setButtonListener(new AlertDialogController.OnButtonClickListener() {
            @Override
            public void onClick2(AlertDialogController d, int button) {
                d.dismiss();
            }
        });
        dialog.setCloseListener(new AlertDialogController.OnCloseListener() {
            @Override
            public void onClose(AlertDialogController d) {
                // Runs on close. It stores "" for tab 0 and "preset" for tab 1, which matches the
                // parsing at the top of this method.
                SettingsDatabase.getInstance().putString(key + ".AddText.HistoryTab",
                    tabStrip.getSelectedItem() == 0 ? "" : "preset");
            }
        });
        dialog.setCustomViewMode(0);
        dialog.setPercents(90, 90);
        dialog.show();
    }

    public static void showSymbolDialog(final Context context, final TextCallback listener, String key) {
        final AlertDialogController dialog = new AlertDialogController(context);
        dialog.setButtonText(1, ResourceUtils.getString(context, 52));
        dialog.setButtonListener(new AlertDialogController.OnButtonClickListener() {
            @Override
            public void onClick2(AlertDialogController d, int button) {
                d.dismiss();
            }
        });

        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);

        // The symbol list keeps its scrollbar visible instead of fading it.
        RecyclerView symbolView = ViewUtils.createHorizontalRecyclerView(context);
        symbolView.setScrollbarFadingEnabled(false);

        int columns = ResourceUtils.dpToPx(context, 48);
        final LinearLayoutManager symbolLayoutManager = new LAutoFitGridLayoutManager(context, columns) {
            // Remember the scroll position so the list reopens at the same place.
            @Override
            public void onDetachedFromWindow(RecyclerView recyclerView, RecyclerView.Recycler recycler) {
                // findFirstVisibleItemPosition returns -1, which is NO_POSITION, when no item is
                // shown; in that case the offset is reset to 0.
                savedFirstPosition = findFirstVisibleItemPosition();
                if (savedFirstPosition != -1) {
                    View view = findViewByPosition(savedFirstPosition);
                    if (view != null) {
                        // The offset is the item's top measured from the padded top, usually zero
                        // or negative. For example, a top at -20 px with 8 px padding stores -28,
                        // and reopening places that item 28 px above the padding edge.
                        savedFirstOffset = getDecoratedTop(view) - recyclerView.getPaddingTop();
                    } else {
                        savedFirstOffset = 0;
                    }
                } else {
                    savedFirstOffset = 0;
                }
                super.onDetachedFromWindow(recyclerView, recycler);
            }
        };

        symbolView.setLayoutManager(symbolLayoutManager);
        // The adapter takes the label text size in pixels.
        SymbolAdapter symbolAdapter = new SymbolAdapter(ResourceUtils.spToPx(context, 30));
        symbolAdapter.setListener(new SymbolAdapter.SymbolListener() {
            @Override
            public void onSymbolChosen(int position, String symbol) {
                dialog.dismiss();
                // The symbol is passed with append set to true, after the dialog has been
                // dismissed.
                listener.onTextChosen("" + symbol, true);
            }
        });

        symbolView.setAdapter(symbolAdapter);
        // Restores the place saved on detach; the list starts at the top when the field still
        // holds its starting value of NO_POSITION.
        if (savedFirstPosition != -1) {
            symbolLayoutManager.scrollToPositionWithOffset(savedFirstPosition, savedFirstOffset);
        }

        layout.addView(symbolView);
        dialog.setCustomView(layout);
        dialog.setPercents(90, 0);
        dialog.show();
    }

    /**
     * Lists the current date and time in twelve standard styles, followed by the template tokens,
     * and passes the picked item's text with append set to true.
     */
    public static void showDateDialog(final Context context, final TextCallback listener) {
        final AlertDialogController dialog = new AlertDialogController(context);
        dialog.setButtonText(1, ResourceUtils.getString(context, 52));
        dialog.setButtonListener(new AlertDialogController.OnButtonClickListener() {
            @Override
            public void onClick2(AlertDialogController d, int button) {
                d.dismiss();
            }
        });

        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);

        // Kept final because the select listener maps the chosen adapter position straight back
        // into this list.
        final ArrayList items = new ArrayList();
        // The moment is taken once when the dialog opens, so the listed times do not advance while
        // it stays open.
        Date today = Calendar.getInstance().getTime();
        Locale locale = ResourceUtils.getLocale(context);

        // Styles 3, 2, 1 and 0 are DateFormat.SHORT, MEDIUM, LONG and FULL, so each group of four
        // runs from shortest to longest: date only, then time only, then date with time.
        items.add(new AlertDialogController.ListItem(DateFormat.getDateInstance(3, locale).format(today)));
        items.add(new AlertDialogController.ListItem(DateFormat.getDateInstance(2, locale).format(today)));
        items.add(new AlertDialogController.ListItem(DateFormat.getDateInstance(1, locale).format(today)));
        items.add(new AlertDialogController.ListItem(DateFormat.getDateInstance(0, locale).format(today)));
        items.add(new AlertDialogController.ListItem(DateFormat.getTimeInstance(3, locale).format(today)));
        items.add(new AlertDialogController.ListItem(DateFormat.getTimeInstance(2, locale).format(today)));
        items.add(new AlertDialogController.ListItem(DateFormat.getTimeInstance(1, locale).format(today)));
        items.add(new AlertDialogController.ListItem(DateFormat.getTimeInstance(0, locale).format(today)));
        items.add(new AlertDialogController.ListItem(DateFormat.getDateTimeInstance(3, 3, locale).format(today)));
        items.add(new AlertDialogController.ListItem(DateFormat.getDateTimeInstance(2, 2, locale).format(today)));
        items.add(new AlertDialogController.ListItem(DateFormat.getDateTimeInstance(1, 1, locale).format(today)));
        items.add(new AlertDialogController.ListItem(DateFormat.getDateTimeInstance(0, 0, locale).format(today)));

        List labels = new ArrayList();
        List values = new ArrayList();
        // collectTokens fills two parallel lists, and index i of labels pairs with index i of
        // values; the loop below reads values at every label index.
        TemplateValues.collectTokens(context, labels, values);

        int count = labels.size();
        for (int i = 0; i < count; i++) {
            items.add(new AlertDialogController.ListItem((String) labels.get(i), (String) values.get(i)));
        }

        RecyclerView dateView = ViewUtils.createHorizontalRecyclerView(context);
        dateView.setScrollbarFadingEnabled(false);

        final LinearLayoutManager dateLayoutManager = new LinearLayoutManager(context) {
            // Remember the scroll position so the list reopens at the same place.
            @Override
            public void onDetachedFromWindow(RecyclerView recyclerView, RecyclerView.Recycler recycler) {
                // Saves the date list's place the same way as the symbol grid does, but into the
                // date fields.
                savedDateFirstPosition = findFirstVisibleItemPosition();
                if (savedDateFirstPosition != -1) {
                    View view = findViewByPosition(savedDateFirstPosition);
                    if (view != null) {
                        savedDateFirstOffset = getDecoratedTop(view) - recyclerView.getPaddingTop();
                    } else {
                        savedDateFirstOffset = 0;
                    }
                } else {
                    savedDateFirstOffset = 0;
                }
                super.onDetachedFromWindow(recyclerView, recycler);
            }
        };

        dateView.setLayoutManager(dateLayoutManager);
        AlertDialogController.SingleChoiceAdapter singleChoiceAdapter =
                new AlertDialogController.SingleChoiceAdapter(context, 1, 0L, items, -1);
        singleChoiceAdapter.setItemSelectListener(new AlertDialogController.SingleChoiceAdapter.OnItemSelectListener() {
            @Override
            public void onItemSelected(int position) {
                dialog.dismiss();
                // The position indexes items directly, so the adapter must show the list in the
                // same order it was built.
                listener.onTextChosen(((AlertDialogController.ListItem) items.get(position)).text, true);
            }
        });

        dateView.setAdapter(singleChoiceAdapter);
        // Reopens at the place saved when the previous date dialog was detached.
        if (savedDateFirstPosition != -1) {
            dateLayoutManager.scrollToPositionWithOffset(savedDateFirstPosition, savedDateFirstOffset);
        }

        layout.addView(dateView);
        dialog.setCustomView(layout);
        dialog.setSize(420, 0);
        dialog.show();
    }

    /**
     * Asks for one new saved text; layoutManager and adapter belong to the saved-texts tab that
     * opened this dialog.
     */
    private static void showInputDialog(final Context context, final LinearLayoutManager layoutManager, final HistoryAdapter adapter) {
        final AlertDialogController dialog = new AlertDialogController(context);
        dialog.setButtonText(1, ResourceUtils.getString(context, 52));
        dialog.setButtonText(0, ResourceUtils.getString(context, 49));

        final EditText editText = ViewUtils.createNoSuggestionsEditText(context);
        // Plain text that may span several lines, with the keyboard action set to Done.
        editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
        ViewUtils.setImeAction(editText, EditorInfo.IME_ACTION_DONE);
        editText.setGravity(Gravity.TOP);

        dialog.setCustomView(editText);
        dialog.setButtonListener(new AlertDialogController.OnButtonClickListener() {
            @Override
            public void onClick2(AlertDialogController d, int button) {
                // Button 0 saves the text; button 1 and any other button only close the dialog.
                if (button == 0) {
                    String text = editText.getText().toString();
                    // Blank input keeps the dialog open.
                    if (text.trim().isEmpty()) {
                        return;
                    }
                    // addText returns false for a duplicate or at the limit, and the dialog still
                    // closes; a true result means the text now sits at index 0, so the list
                    // scrolls there.
                    if (adapter.addText(context, text)) {
                        layoutManager.scrollToPositionWithOffset(0, 0);
                    }
                }
                d.dismiss();
            }
        });
        dialog.setPercents(100, -1);
        dialog.show();
    }

    /**
     * Grid adapter over a fixed set of code points, turned into one-character strings once at
     * construction; a click reports the position and its string.
     */
    private static class SymbolAdapter extends DraggableAdapter {
        // Unicode code points offered in the symbol picker.
        private static final int[] SYMBOL_CODES = new int[]{
            8482, 169, 174, 162, 8364, 165, 163, 164, 945, 946, 947, 948, 949, 950, 951, 952,
            953, 954, 955, 956, 957, 958, 959, 960, 961, 962, 963, 964, 965, 966, 967, 968, 969,
            915, 916, 920, 923, 926, 928, 931, 934, 936, 937, 8747, 8721, 8719, 8730, 8722, 177,
            8734, 8776, 8733, 8801, 8800, 8804, 8805, 215, 183, 247, 8706, 8242, 8243, 8711,
            8240, 176, 8756, 248, 8712, 8745, 8746, 8834, 8835, 8838, 8839, 172, 8743, 8744,
            8707, 8704, 8658, 8660, 8594, 8596, 8593, 8501, 8713, 9312, 9313, 9314, 9315, 9316,
            9317, 9318, 9319, 9320, 9321, 9322, 9323, 9324, 9325, 9326, 9327, 9328, 9329, 9330,
            9331, 9398, 9399, 9400, 9401, 9402, 9403, 9404, 9405, 9406, 9407, 9408, 9409, 9410,
            9411, 9412, 9413, 9414, 9415, 9416, 9417, 9418, 9419, 9420, 9421, 9422, 9423, 9424,
            9425, 9426, 9427, 9428, 9429, 9430, 9431, 9432, 9433, 9434, 9435, 9436, 9437, 9438,
            9439, 9440, 9441, 9442, 9443, 9444, 9445, 9446, 9447, 9448, 9449, 9833, 9834, 9835,
            9836, 9837, 9838, 9839
        };

        /**
         * Label text size shared by every cell, already in pixels.
         */
        private final int textSizePx;
        private SymbolListener listener;
        private final String[] symbols;

        public interface SymbolListener {
            void onSymbolChosen(int position, String symbol);
        }

        public static class SymbolViewHolder extends DraggableAdapter.DraggableHolder {
            public final TextView label;

            public SymbolViewHolder(TextView label) {
                super(label);
                this.label = label;
            }
        }

        /**
         * new String(int[], 0, 1) builds each string from a single code point, so a code point
         * above the Basic Multilingual Plane would become a surrogate pair rather than being cut;
         * one array is reused for every entry.
         */
        public SymbolAdapter(int textSizePx) {
            this.textSizePx = textSizePx;
            int count = SYMBOL_CODES.length;
            this.symbols = new String[count];

            int[] code = new int[1];
            for (int i = 0; i < count; i++) {
                code[0] = SYMBOL_CODES[i];
                this.symbols[i] = new String(code, 0, 1);
            }
        }

        @Override
        public void onItemClick(int position, DraggableAdapter.DraggableHolder holder) {
            notifySymbolChosen(position, (SymbolViewHolder) holder);
        }

        public void bindSymbol(SymbolViewHolder holder, int position) {
            holder.label.setText(this.symbols[position]);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            bindSymbol((SymbolViewHolder) holder, position);
        }

        @Override
        public int getItemCount() {
            return this.symbols.length;
        }

        @Override
        public SymbolViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            Context context = parent.getContext();
            TextView label = ViewUtils.createGravityTextView(context, Gravity.CENTER);
            // The text size in pixels passed from showSymbolDialog.
            ViewUtils.setTextSizePx(label, this.textSizePx);
            label.setBackgroundResource(DrawableIds.listItemBackground);
            label.setMinimumHeight(ResourceUtils.dpToPx(context, 48));
            return (SymbolViewHolder) SymbolAdapter.this.bindListeners(new SymbolViewHolder(label), true, false, null);
        }

        /**
         * A click is ignored when no listener is set, and errors thrown by the listener are logged
         * instead of being passed on.
         */
        public void notifySymbolChosen(int position, SymbolViewHolder holder) {
            if (this.listener != null) {
                try {
                    this.listener.onSymbolChosen(position, this.symbols[position]);
                } catch (Exception e) {
                    Logger.error(e);
                }
            }
        }

        public void setListener(SymbolListener listener) {
            this.listener = listener;
        }
    }

    /**
     * Serves one of the two lists from the shared store, chosen by kind: 0 for history entries and
     * 1 for saved texts, while any other kind shows no rows. Select mode, delete and clear act
     * only for kind 0, and adding acts only for kind 1.
     */
    private static class HistoryAdapter extends DraggableAdapter {
        private ItemListener callback;
        private final int kind;
        /**
         * True while the delete buttons are shown; while it is set, a tap on a row picks nothing.
         */
        private boolean selecting = false;
        private final HistoryStore store;
        /**
         * Tint for the row icon, loaded once for each adapter.
         */
        private final ColorStateList tint;

        public interface ItemListener {
            void onChosen(Object item);
        }

        public static class HistoryViewHolder extends DraggableAdapter.DraggableHolder {
            public final ImageButton actionButton;
            public final ImageView icon;
            public final TextView label;

            public HistoryViewHolder(View view, ImageView icon, TextView label, ImageButton actionButton) {
                super(view);
                this.icon = icon;
                this.label = label;
                this.actionButton = actionButton;
            }
        }

        /**
         * Registers with the store so that any change to the saved texts also redraws this list.
         */
        public HistoryAdapter(Context context, HistoryStore store, int kind) {
            this.store = store;
            store.addListener(this);
            this.kind = kind;
            this.tint = ResourceUtils.getColorStateList(context, ColorIds.iconTint);
        }

        /**
         * History rows mark the icon selected when the text is also a saved text; the icon carries
         * the text in its tag, so a tap toggles that saved text, and the delete button carries the
         * entry. Saved-text rows always show the icon selected, so a tap on it removes the text.
         * The delete button is VISIBLE (0) only in select mode and GONE (8) otherwise.
         */
        public void bindItem(HistoryViewHolder holder, int position) {
            boolean enabled;
            if (this.kind == 0) {
                SettingsDatabase.HistoryEntry entry = (SettingsDatabase.HistoryEntry) this.store.itemAt(0, position);
                String text = entry.data;
                enabled = this.store.containsText(text);
                holder.icon.setSelected(enabled);
                holder.icon.setTag(text);
                holder.icon.setVisibility(0);
                holder.label.setText(text);
                holder.actionButton.setTag(entry);
            } else if (this.kind == 1) {
                String text2 = (String) this.store.itemAt(1, position);
                holder.icon.setSelected(true);
                holder.icon.setTag(text2);
                holder.icon.setVisibility(0);
                holder.label.setText(text2);
                holder.actionButton.setTag(null);
            } else {
                holder.icon.setTag(null);
                // INVISIBLE (4) hides the icon but keeps its space in the row.
                holder.icon.setVisibility(4);
                holder.label.setText("");
                holder.actionButton.setTag(null);
            }

            int i2 = this.selecting ? 0 : 8;
            holder.actionButton.setVisibility(i2);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            bindItem((HistoryViewHolder) holder, position);
        }

        @Override
        public int getItemCount() {
            return this.store.countFor(this.kind);
        }

        @Override
        public HistoryViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            Context context = parent.getContext();
            LinearLayout container = new LinearLayout(context);
            container.setOrientation(LinearLayout.HORIZONTAL);
            container.setGravity(Gravity.CENTER_VERTICAL);
            container.setBackgroundResource(DrawableIds.listItemBackground);

            int padding = ResourceUtils.dpToPx(context, 4);
            container.setPadding(padding, 0, padding, 0);
            container.setMinimumHeight(ResourceUtils.getDimensionPixelSize(context, DimenIds.listItemMinHeight));
            container.setLayoutParams(new RecyclerView.LayoutParams(-1, -2));

            ImageView icon = ViewUtils.createImageView(context);
            icon.setImageDrawable(ResourceUtils.getTintedDrawable(context, DrawableIds.presetIcon, this.tint));
            icon.setScaleType(ImageView.ScaleType.CENTER);
            icon.setOnClickListener(HistoryAdapter.this.textClickListener);
            container.addView(icon, new LinearLayout.LayoutParams(ResourceUtils.dpToPx(context, 48), -1));

            TextView label = ViewUtils.createGravityTextView(context, Gravity.CENTER_VERTICAL);
            container.addView(label, new LinearLayout.LayoutParams(-1, -2, 1.0f));

            ImageButton actionButton = ViewUtils.createImageButton(context);
            actionButton.setImageDrawable(ResourceUtils.getDrawable(context, DrawableIds.deleteIcon));
            actionButton.setPadding(0, 0, 0, 0);
            actionButton.setBackgroundColor(0);
            actionButton.setOnClickListener(HistoryAdapter.this.removeClickListener);
            container.addView(actionButton);

            return (HistoryViewHolder) HistoryAdapter.this.bindListeners(
                    new HistoryViewHolder(container, icon, label, actionButton),
                    true, false, null);
        }

        @Override
        public void onItemClick(int position, DraggableAdapter.DraggableHolder holder) {
            notifyItemChosen(position, (HistoryViewHolder) holder);
        }

        /**
         * Deletes the tagged history entry from the database and from the list, then refreshes
         * only this adapter, and only when the delete succeeded. A null or non-entry tag, as on
         * saved-text rows, does nothing.
         */
        private final View.OnClickListener removeClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Object tag = v.getTag();
                if (tag instanceof SettingsDatabase.HistoryEntry
                        && HistoryAdapter.this.store.removeEntry((SettingsDatabase.HistoryEntry) tag)) {
                    HistoryAdapter.this.notifyDataSetChanged();
                }
            }
        };

        /**
         * Toggles the text in the icon's tag in the saved list; the store refreshes every adapter
         * when a text is removed or added.
         */
        private final View.OnClickListener textClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                HistoryAdapter.this.store.toggleText(v.getContext(), (String) v.getTag());
            }
        };

        /**
         * In select mode a tap picks nothing. Errors thrown by the callback are logged.
         */
        public void notifyItemChosen(int position, HistoryViewHolder holder) {
            if (this.selecting) {
                return;
            }

            ItemListener item = this.callback;
            if (item != null) {
                try {
                    item.onChosen(this.store.itemAt(this.kind, position));
                } catch (Exception e) {
                    Logger.error(e);
                }
            }
        }

        /**
         * Only the history adapter accepts select mode; for kind 1 the call does nothing and the
         * flag stays false.
         */
        public void setSelecting(boolean selecting) {
            if (this.kind == 0) {
                this.selecting = selecting;
                notifyDataSetChanged();
            }
        }

        public void setCallback(ItemListener callback) {
            this.callback = callback;
        }

        /**
         * Only the saved-texts adapter adds; the store refreshes the adapters itself, so nothing
         * is refreshed here.
         */
        public boolean addText(Context context, String text) {
            if (this.kind == 1) {
                return this.store.addIfNew(context, text);
            }
            return false;
        }

        /**
         * Refreshes only this adapter after clearing, since the store does not notify the adapters
         * on a clear.
         */
        public void clearHistory() {
            if (this.kind == 0) {
                this.store.clearEntries();
                notifyDataSetChanged();
            }
        }

        public boolean isSelecting() {
            return this.selecting;
        }
    }

    /**
     * Holds two lists. One is the history entries read from the database. The other is up to 100
     * saved texts kept in three structures: ids and texts in parallel lists with matching indices,
     * new texts inserted at the front, plus a map used as a set for fast membership tests. A new
     * text reaches memory only after its database insert succeeds.
     */
    private static class HistoryStore {
        /**
         * Adapters to refresh after a saved text is added or removed.
         */
        private final ArrayList adapters;
        private final ArrayList entryIds;
        private final ArrayList entryTexts;
        private final List presetEntries;
        private final HashMap textSet;

        public HistoryStore() {
            ArrayList history = new ArrayList();
            this.adapters = history;
            ArrayList ids = new ArrayList();
            this.entryIds = ids;
            ArrayList texts = new ArrayList();
            this.entryTexts = texts;
            HashMap map = new HashMap();
            this.textSet = map;
            // History entries of the text category; the history tab shows them and removes rows
            // from this list.
            this.presetEntries = SettingsDatabase.getInstance().getHistory("Object.Text.Text");

            ids.clear();
            texts.clear();
            map.clear();

            // At most 100 saved texts are loaded.
            int count = 0;
            List<SettingsDatabase.PresetEntry> items =
                SettingsDatabase.getInstance().getPresetsSorted("Object.Text.Text", true);
            Iterator<SettingsDatabase.PresetEntry> iterator = items.iterator();
            while (iterator.hasNext()) {
                SettingsDatabase.PresetEntry entry = iterator.next();
                String text = entry.getString("text", "");
                // Empty texts are skipped and do not count toward the 100; the loop keeps
                // iterating after the limit but adds nothing more.
                if (!text.isEmpty() && count < 100) {
                    ids.add(entry.recordId);
                    texts.add(text);
                    map.put(text, Boolean.TRUE);
                    count++;
                }
            }
        }

        /**
         * Checks the 100-text limit again, which shows the limit message when it is reached, then
         * saves a new preset named with the current time in milliseconds. Only a successful insert
         * puts the text at the front of both lists and into the set, and then refreshes every
         * adapter.
         */
        private boolean addEntry(Context context, String text) {
            if (!this.canAddMore(context)) {
                return false;
            }

            SettingsDatabase.PresetEntry entry = new SettingsDatabase.PresetEntry();
            entry.name = "" + new Date().getTime();
            entry.putString("text", text);

            boolean saved = SettingsDatabase.getInstance().insertPreset("Object.Text.Text", entry);
            if (saved) {
                this.entryIds.add(0, entry.recordId);
                this.entryTexts.add(0, text);
                this.textSet.put(text, Boolean.TRUE);
                this.notifyListeners();
                return true;
            }
            return false;
        }

        public void addListener(HistoryAdapter adapter) {
            this.adapters.add(adapter);
        }

        /**
         * Uses an exact, case-sensitive match against every saved text; null or a duplicate
         * returns false without touching the database.
         */
        public boolean addIfNew(Context context, String text) {
            if (text != null) {
                Iterator iterator = entryTexts.iterator();
                while (iterator.hasNext()) {
                    String current = (String) iterator.next();
                    if (current.equals(text)) {
                        return false;
                    }
                }
                return this.addEntry(context, text);
            }
            return false;
        }

        /**
         * At 100 or more saved texts it shows the limit message, with its max placeholder filled
         * with 100, and returns false; below that it returns true and shows nothing.
         */
        public boolean canAddMore(Context context) {
            if (entryTexts.size() >= 100) {
                TemplateFormatter formatter = new TemplateFormatter(ResourceUtils.getString(context, 696));
                formatter.set("max", "100");
                ErrorReports.showMessage(context, formatter.format());
                return false;
            }
            return true;
        }

        /**
         * Clears the history list in memory and every history row of the text category in the
         * database; the saved texts and the adapters are left alone, so the caller refreshes its
         * own list.
         */
        public void clearEntries() {
            presetEntries.clear();
            SettingsDatabase.getInstance().deleteHistoryByCategory("Object.Text.Text");
        }

        /**
         * Removes the entry from memory only after the database delete returns true.
         */
        public boolean removeEntry(SettingsDatabase.HistoryEntry entry) {
            if (SettingsDatabase.getInstance().deleteHistory(entry.recordId)) {
                this.presetEntries.remove(entry);
                return true;
            }
            return false;
        }

        /**
         * Kind 0 counts history entries and kind 1 counts saved texts; any other kind counts 0.
         */
        public int countFor(int kind) {
            if (kind == 0) {
                return this.presetEntries.size();
            }
            if (kind == 1) {
                return this.entryTexts.size();
            }
            return 0;
        }

        /**
         * Same kind rule as countFor; any other kind returns an empty string instead of throwing.
         */
        public Object itemAt(int kind, int index) {
            if (kind == 0) {
                return this.presetEntries.get(index);
            }
            if (kind == 1) {
                return this.entryTexts.get(index);
            }
            return "";
        }

        public boolean containsText(String text) {
            return this.textSet.containsKey(text);
        }

        /**
         * Refreshes every registered adapter, so both tabs redraw after a change to the saved
         * texts.
         */
        public void notifyListeners() {
            Iterator iterator = adapters.iterator();
            while (iterator.hasNext()) {
                HistoryAdapter adapter = (HistoryAdapter) iterator.next();
                adapter.notifyDataSetChanged();
            }
        }

        // Removes the text from the saved list if present, otherwise saves it.
        public void toggleText(Context context, String text) {
            if (text != null) {
                boolean removed = false;

                // Walks backwards so that removing index i leaves the indices still to visit
                // unchanged; every copy of the text is removed, and each copy is deleted from the
                // database by its id.
                for (int i = entryTexts.size() - 1; i >= 0; i--) {
                    String current = (String) entryTexts.get(i);
                    if (current.equals(text)) {
                        SettingsDatabase.getInstance().deletePreset((Long) entryIds.get(i));
                        entryIds.remove(i);
                        entryTexts.remove(i);
                        textSet.remove(text);
                        removed = true;
                    }
                }

                if (removed) {
                    notifyListeners();
                } else {
                    // No copy was found, so the text is added; at the limit addEntry shows the
                    // message and nothing changes.
                    addEntry(context, text);
                }
            }
        }
    }
}
