/*
 * Builds and runs the object-editing panel of the photo editor: a bottom toolbar adds text, image,
 * shape and emoji objects and edits, deletes or styles the selected one, floating buttons reorder
 * layers, and the apply action saves to file. setupViews wires the panel into the photo view's
 * object manager and registers for event types 1, 2, 4, 5, 17 and 21, which onEvent uses to
 * restore saved preferences, reset button states and follow the selection. The image, text and
 * mask editors work on a prototype copy and only write it back, or add it as a new object, when
 * button 0 is pressed. The fields activePopup and pendingTool are shared across dialogs so an open
 * picker or the floating option panel can be closed or retargeted from elsewhere. onFocusChanged
 * then stores values edited through the floating panel as defaults for new objects.
 */
package app.activity;

import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Space;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.appcompat.widget.AppCompatImageButton;

import com.google.android.material.textfield.TextInputLayout;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import clipboard.ClipboardHelper;
import app.prefs.RemoteConfig;
import app.core.ActivityResult;
import app.core.CoreActivity;
import app.storage.DeviceInfo;
import app.filename.DialogHelper;
import app.filename.SizeDialogs;
import app.curve.EditEvent;
import app.storage2.FormatUtils;
import app.storage2.TemplateFormatter;
import app.resources3.ColorIds;
import app.resources3.DimenIds;
import app.resources3.DrawableIds;
import app.image.BitmapSession;
import lib.exception.LException;
import lib.widget.AlertDialogController;
import lib.widget.BaseDialog;
import lib.widget.ButtonBar;
import lib.widget.ColorPickerView2;
import lib.widget.DropdownPopup;
import lib.widget.ErrorReports;
import lib.widget.LabeledSlider;
import lib.widget.PickerDialog;
import lib.widget.SplitGridView;
import lib.widget.TruncatedTextLayout;
import lib.widget.ViewUtils;
import logging.Logger;
import numbers.FloatFormat;
import app.stringkeys.ResourceUtils;
import app.database.SettingsDatabase;
import app.shape.Alignment;
import app.shape.BaseShape;
import app.shape.BitmapEffect;
import app.shape.BitmapObject;
import app.shape.ChangeListener;
import app.shape.ExtraStore;
import app.shape.GraphicBitmapObject;
import app.shape.GraphicEmojiObject;
import app.shape.GraphicSettings;
import app.shape.GraphicShape;
import app.shape.GraphicTextObject;
import app.shape.GroupObject;
import app.shape.MaskObject;
import app.shape.LayerManager;
import app.shape.QuadTransform;
import app.shape.ShapeGradient;
import app.shape.ShapeInfo;
import app.shape.TextOnPath;

/**
 * Panel registered under the name "Object" and id 128; every preference it reads or writes is
 * keyed by that name plus a suffix such as ".AddImage.Alpha", and isAvailable hides it when the
 * photo view is read-only.
 */
public class ObjectToolPanel extends EditorPanel {
    /**
     * Layer list shown over the photo; the stack button toggles it, and the apply action and event
     * 2 hide it.
     */
    private LayerView layerBar;
    /**
     * Host of the floating option panel, created on the first call to applyMenuAction that falls
     * through to the generic branch and reused afterwards; event 17 retargets it at the new
     * selection, and onFocusChanged reads its mode and target.
     */
    private OptionPanelBuilder.PanelHost pendingTool;
    /**
     * Starts empty; onFullScreenChanged fills it with the button set for the current layout mode.
     */
    private SplitGridView toolbarLayout;
    /**
     * Parallel to toolIconIds: the button at index i calls onToolSelected(i).
     */
    private View[] toolButtons;
    private int[] toolIconIds;
    /**
     * List button that opens a popup holding the four tool buttons; it stands in for them in the
     * narrow full-screen layout.
     */
    private View anchorView;
    /**
     * Disabled button with no icon, used only to pad the side-panel layout to an even number of
     * cells.
     */
    private ImageButton placeholderButton;
    private ImageButton editButton;
    private ImageButton stackButton;
    private ImageButton deleteButton;
    private ImageButton moreButton;
    private ImageButton optionsButton;
    /**
     * Picker currently open over the photo, or null. Editors set it when their color picker opens
     * and clear it when it closes; dismissPopup, event 2 and event 21 act on it.
     */
    private PickerDialog activePopup;
    /**
     * Floating settings button, visible only in full screen.
     */
    private ImageButton sidebarButton;
    /**
     * Manages layer backups, export options and auto-save; it also receives every activity result
     * sent to this panel.
     */
    private LayersBackup layerSaver;
    /**
     * Row of floating layer buttons whose gravity follows the side reported by the layer bar.
     */
    private LinearLayout layerRow;
    /**
     * Hidden at first and on event 2; checkAutoSave receives it during event 1.
     */
    private ImageButton layerListButton;
    /**
     * Enabled from the packed index value of event 17, as is backwardButton.
     */
    private ImageButton forwardButton;
    private ImageButton backwardButton;
    /**
     * Installed as the object manager's gesture listener and also handed to the shape settings
     * dialog, so both see the same state.
     */
    private final ExtraStore selectionState = new ExtraStore();
    /**
     * FilterListProvider installed as the object manager's change listener; the same instance is
     * the style of image prototypes, the image editor's filter and the floating panel's filter.
     */
    private BitmapEffect bitmapFilter;

    /**
     * All views and listeners are created here, so every view field is set once construction ends;
     * only pendingTool and activePopup start null.
     */
    public ObjectToolPanel(EditorLayout owner) {
        super(owner);
        setupViews(getContext());
    }

    /**
     * Horizontal padding is zeroed so the icons pack tightly in the toolbar grid; an icon id of 0
     * is passed for the placeholder button.
     */
    private ImageButton createIconButton(Context context, int iconId, ColorStateList tint) {
        AppCompatImageButton button = ViewUtils.createImageButton(context);
        button.setImageDrawable(ResourceUtils.getTintedDrawable(context, iconId, tint));
        button.setPadding(0, button.getPaddingTop(), 0, button.getPaddingBottom());
        return button;
    }

    /**
     * Returns the "more" menu for an object kind code as computed in showItemMenu (0 text, 1
     * bitmap image, 2 shape, 3 emoji, 4 mask, 5 other bitmap object, 6 group). Each item id is the
     * value later passed to applyMenuAction. Ids 0 to 7 are common, a kind-specific block follows,
     * and the two flip entries close the list. For example, kind 3 yields ids 0–7, 18, an
     * argument-less item, 20 and 21.
     */
    private DropdownPopup.PopupItem[] buildToolMenuItems(Context context, int itemType) {
        ArrayList<DropdownPopup.PopupItem> items = new ArrayList<>();
        items.add(new DropdownPopup.PopupItem(0, ResourceUtils.getString(context, 334)));
        items.add(new DropdownPopup.PopupItem(1, ResourceUtils.getString(context, 628)));
        items.add(new DropdownPopup.PopupItem(2, ResourceUtils.getString(context, 139)));
        items.add(new DropdownPopup.PopupItem(3, ResourceUtils.getString(context, 619)));
        items.add(new DropdownPopup.PopupItem(4, ResourceUtils.getString(context, 125) + " / " + ResourceUtils.getString(context, 152)));
        items.add(new DropdownPopup.PopupItem(5, ResourceUtils.getString(context, 172)));
        items.add(new DropdownPopup.PopupItem(6, ResourceUtils.getString(context, 135)));
        items.add(new DropdownPopup.PopupItem(7, ResourceUtils.getString(context, 103)));
        // Text gets the longest block; id 17 in it is the only entry applyMenuAction handles just
        // for text.
        if (itemType == 0) {
            items.add(new DropdownPopup.PopupItem(8, ResourceUtils.getString(context, 141)));
            items.add(new DropdownPopup.PopupItem(10, ResourceUtils.getString(context, 150)));
            items.add(new DropdownPopup.PopupItem(11, ResourceUtils.getString(context, 317)));
            items.add(new DropdownPopup.PopupItem(12, ResourceUtils.getString(context, 650)));
            items.add(new DropdownPopup.PopupItem(14, ResourceUtils.getString(context, 630)));
            items.add(new DropdownPopup.PopupItem(15, ResourceUtils.getString(context, 634)));
            items.add(new DropdownPopup.PopupItem(16, ResourceUtils.getString(context, 635)));
            items.add(new DropdownPopup.PopupItem(17, ResourceUtils.getString(context, 638)));
            items.add(new DropdownPopup.PopupItem(18, ResourceUtils.getString(context, 636)));
            items.add(new DropdownPopup.PopupItem(19, ResourceUtils.getString(context, 637)));
        } else if (itemType == 1) {
            // Ids 22 to 25 exist only for bitmap images; their percent labels 25, 50, 100 and 200
            // match the factors 0.25, 0.5, 1 and 2 applied in applyMenuAction.
            items.add(new DropdownPopup.PopupItem(8, ResourceUtils.getString(context, 141)));
            items.add(new DropdownPopup.PopupItem(9, ResourceUtils.getString(context, 644)));
            items.add(new DropdownPopup.PopupItem(15, ResourceUtils.getString(context, 634)));
            items.add(new DropdownPopup.PopupItem(10, ResourceUtils.getString(context, 150)));
            items.add(new DropdownPopup.PopupItem(22, ResourceUtils.getString(context, 152) + " - " + FormatUtils.formatPercentLong(25L)));
            items.add(new DropdownPopup.PopupItem(23, ResourceUtils.getString(context, 152) + " - " + FormatUtils.formatPercentLong(50L)));
            items.add(new DropdownPopup.PopupItem(24, ResourceUtils.getString(context, 152) + " - " + FormatUtils.formatPercentLong(100L)));
            items.add(new DropdownPopup.PopupItem(25, ResourceUtils.getString(context, 152) + " - " + FormatUtils.formatPercentLong(200L)));
            items.add(new DropdownPopup.PopupItem(18, ResourceUtils.getString(context, 636)));
            // This argument-less PopupItem, like those in the following branches, sits between the
            // kind-specific entries and the shared flip entries.
            items.add(new DropdownPopup.PopupItem());
        } else if (itemType == 2) {
            items.add(new DropdownPopup.PopupItem(8, ResourceUtils.getString(context, 141)));
            items.add(new DropdownPopup.PopupItem(10, ResourceUtils.getString(context, 150)));
            items.add(new DropdownPopup.PopupItem(13, ResourceUtils.getString(context, 631)));
            items.add(new DropdownPopup.PopupItem(14, ResourceUtils.getString(context, 630)));
            items.add(new DropdownPopup.PopupItem(18, ResourceUtils.getString(context, 636)));
            items.add(new DropdownPopup.PopupItem());
        } else if (itemType == 3) {
            items.add(new DropdownPopup.PopupItem(18, ResourceUtils.getString(context, 636)));
            items.add(new DropdownPopup.PopupItem());
        } else if (itemType == 4) {
            items.add(new DropdownPopup.PopupItem(8, ResourceUtils.getString(context, 141)));
            items.add(new DropdownPopup.PopupItem(10, ResourceUtils.getString(context, 150)));
            items.add(new DropdownPopup.PopupItem(18, ResourceUtils.getString(context, 636)));
            items.add(new DropdownPopup.PopupItem());
        } else if (itemType == 5) {
            items.add(new DropdownPopup.PopupItem(18, ResourceUtils.getString(context, 636)));
            items.add(new DropdownPopup.PopupItem());
        } else if (itemType != 6) {
            return items.toArray(new DropdownPopup.PopupItem[0]);
        }
        // Flip entries are shared by every known object type
        items.add(new DropdownPopup.PopupItem(20, ResourceUtils.getString(context, 126) + " (" + ResourceUtils.getString(context, 127) + ")"));
        items.add(new DropdownPopup.PopupItem(21, ResourceUtils.getString(context, 126) + " (" + ResourceUtils.getString(context, 128) + ")"));
        return items.toArray(new DropdownPopup.PopupItem[0]);
    }

    /**
     * Closes the tracked picker if one is open, and always switches the photo view's color picker
     * off, even when nothing was tracked. Every tool entry point calls this first so two pickers
     * never stack.
     */
    private void dismissPopup() {
        if (activePopup != null) {
            activePopup.dismiss();
            activePopup = null;
        }
        getPhotoView().setColorPickerActive(false, false);
    }

    /**
     * Builds the whole panel. layerBar must exist before LayersBackup is created, because the
     * backup object is given the bar. Event listeners are registered last, once the buttons that
     * onEvent touches are in place.
     */
    private void setupViews(Context context) {
        setActionInfo(DrawableIds.ic_apply, ResourceUtils.getString(context, 54), applyAction);
        // Menu presenter, gesture state and change listener are attached to the shared object
        // manager before any button can act on the selection.
        getPhotoView().getObjectManager().setItemListener(new ObjectMenuPresenter(context, getPhotoView(), objectChangeListener));
        getPhotoView().getObjectManager().setGestureListener(selectionState);
        bitmapFilter = new FilterListProvider(context);
        getPhotoView().getObjectManager().setChangeListener(bitmapFilter);
        ColorStateList tint = ResourceUtils.getIconTint(context);
        ColorStateList accentTint = ResourceUtils.getColorStateList(context, ColorIds.floating_icon);
        // The order of this array fixes the slot numbers: 0 text, 1 image, 2 shape, 3 emoji, as
        // onToolSelected expects.
        toolIconIds = new int[]{DrawableIds.ic_text, DrawableIds.ic_image, DrawableIds.ic_shape, DrawableIds.ic_emoji};
        anchorView = createIconButton(context, DrawableIds.ic_list, tint);
        anchorView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showToolPicker();
            }
        });
        toolButtons = new View[toolIconIds.length];
        for (int i = 0; i < toolIconIds.length; i++) {
            toolButtons[i] = createIconButton(context, toolIconIds[i], tint);
            final int slot = i;
            toolButtons[i].setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    onToolSelected(slot);
                }
            });
        }
        placeholderButton = createIconButton(context, 0, tint);
        placeholderButton.setEnabled(false);
        editButton = createIconButton(context, DrawableIds.ic_edit, tint);
        editButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                editSelected();
            }
        });
        deleteButton = createIconButton(context, DrawableIds.ic_delete, tint);
        deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                confirmDelete();
            }
        });
        moreButton = createIconButton(context, DrawableIds.ic_more, tint);
        moreButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showItemMenu();
            }
        });
        optionsButton = createIconButton(context, DrawableIds.ic_settings, tint);
        optionsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showHandleSettings();
            }
        });
        stackButton = createIconButton(context, DrawableIds.ic_layers, tint);
        stackButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                layerBar.toggle();
            }
        });
        // Created with no views; the first onFullScreenChanged call supplies them, because
        // lastLayoutMode starts at -1.
        toolbarLayout = new SplitGridView(context, new View[0], 1, 2);
        LinearLayout topPanel = getTopPanel();
        // Vertical top panel: the settings button on top, a flexible Space, then the layer row
        // pinned to the bottom.
        topPanel.setOrientation(LinearLayout.VERTICAL);
        LinearLayout.LayoutParams wrapParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        int buttonMinWidth = ResourceUtils.dpToPx(context, 42);
        sidebarButton = ViewUtils.createImageButton(context);
        sidebarButton.setMinimumWidth(buttonMinWidth);
        sidebarButton.setImageDrawable(ResourceUtils.getTintedDrawable(context, DrawableIds.ic_settings, accentTint));
        sidebarButton.setBackgroundResource(DrawableIds.bg_floating_button);
        sidebarButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showHandleSettings();
            }
        });
        topPanel.addView(sidebarButton, wrapParams);
        // Zero height with weight 1 makes the Space take all leftover height, which pushes
        // layerRow to the bottom edge.
        topPanel.addView(new Space(context), new LinearLayout.LayoutParams(1, 0, 1.0f));
        layerRow = new LinearLayout(context);
        layerRow.setOrientation(LinearLayout.HORIZONTAL);
        layerRow.setGravity(Gravity.END);
        topPanel.addView(layerRow);
        layerListButton = ViewUtils.createImageButton(context);
        layerListButton.setMinimumWidth(buttonMinWidth);
        layerListButton.setImageDrawable(ResourceUtils.getTintedDrawable(context, DrawableIds.ic_restore, accentTint));
        layerListButton.setBackgroundResource(DrawableIds.bg_floating_button);
        layerListButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                layerSaver.showBackupsOrHide(layerListButton);
            }
        });
        // Stays hidden until checkAutoSave decides to show it.
        layerListButton.setVisibility(View.GONE);
        layerRow.addView(layerListButton, wrapParams);
        forwardButton = ViewUtils.createImageButton(context);
        forwardButton.setMinimumWidth(buttonMinWidth);
        forwardButton.setImageDrawable(ResourceUtils.getTintedDrawable(context, DrawableIds.ic_layer_up, accentTint));
        forwardButton.setBackgroundResource(DrawableIds.bg_floating_button);
        forwardButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // true moves the selected layer forward and false moves it backward; the buttons'
                // enabled state comes from event 17.
                getPhotoView().moveLayer(true);
            }
        });
        layerRow.addView(forwardButton, wrapParams);
        backwardButton = ViewUtils.createImageButton(context);
        backwardButton.setMinimumWidth(buttonMinWidth);
        backwardButton.setImageDrawable(ResourceUtils.getTintedDrawable(context, DrawableIds.ic_layer_down, accentTint));
        backwardButton.setBackgroundResource(DrawableIds.bg_floating_button);
        backwardButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getPhotoView().moveLayer(false);
            }
        });
        layerRow.addView(backwardButton, wrapParams);
        getBottomPanel().addView(toolbarLayout, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        layerBar = new LayerView(context, this, layerBarListener);
        layerSaver = new LayersBackup(context, getPanelName(), getPhotoView(), layerBar);
        // Each call subscribes this panel to one event type under its name and id; onEvent handles
        // all six.
        getPhotoView().addEventListener(getPanelName(), getPanelId(), 1, this);
        getPhotoView().addEventListener(getPanelName(), getPanelId(), 2, this);
        getPhotoView().addEventListener(getPanelName(), getPanelId(), 4, this);
        getPhotoView().addEventListener(getPanelName(), getPanelId(), 5, this);
        getPhotoView().addEventListener(getPanelName(), getPanelId(), 17, this);
        getPhotoView().addEventListener(getPanelName(), getPanelId(), 21, this);
    }

    /**
     * Asks for confirmation first; on confirm it hides the layer bar so it is gone during the
     * save, then calls saveToFile(null). The last argument, panel name plus ".Apply", identifies
     * this confirmation to DialogHelper.
     */
    private final Runnable applyAction = new Runnable() {
        @Override
        public void run() {
            final Context context = getContext();
            DialogHelper.showConfirmDialog(getContext(), ResourceUtils.getString(context,
                    680), ResourceUtils.getString(context, 54),
                    ResourceUtils.getString(context, 52), null, new DialogHelper.Callback() {
                        @Override
                        public void onConfirm() {
                            layerBar.hide();
                            saveToFile(null);
                        }

                        @Override
                        public void onCancel() {
                        }
                    }, getPanelName() + ".Apply");
        }
    };

    /**
     * Receives layer bar callbacks: visibility, panel side and the options button.
     */
    private final LayerView.LayerCallback layerBarListener = new LayerView.LayerCallback() {
        @Override
        public void onVisibilityChanged(boolean hasSelection) {
            // The stack button's selected state mirrors the flag the layer bar reports.
            stackButton.setSelected(hasSelection);
        }

        @Override
        public void onPanelStateChanged(boolean rightAligned) {
            // Keeps the floating layer buttons on the same side as the layer bar.
            layerRow.setGravity(rightAligned ? Gravity.END : Gravity.START);
        }

        // Shows a list of nine layer actions, each enabled from the current selection. Clicking
        // index 8 opens the embed dialog and leaves the list open; every other index dismisses it
        // first and then acts. Starred entries are explained by the note added below the list.
        @Override
        public void onOptionsClick(LayerView anchor) {
            dismissPopup();
            final Context context = anchor.getContext();
            AlertDialogController dialog = new AlertDialogController(context);
            LayerManager objectManager = getPhotoView().getObjectManager();
            int selectedCount = objectManager.countSelected();
            // At least one selected object is enough to enable the first entry, while index 1
            // needs exactly one.
            boolean singleOrMore = selectedCount > 0;
            ArrayList<AlertDialogController.ListItem> items = new ArrayList<>();
            items.add(new AlertDialogController.ListItem(ResourceUtils.getString(context, 628),
                    null, singleOrMore));
            items.add(new AlertDialogController.ListItem(ResourceUtils.getString(context, 665),
                    null, selectedCount == 1));
            items.add(new AlertDialogController.ListItem(ResourceUtils.getString(context, 666) + " *",
                    null, objectManager.isSelectionContiguous()));
            items.add(new AlertDialogController.ListItem(ResourceUtils.getString(context, 667),
                    null, objectManager.hasSelectedGroup()));
            items.add(new AlertDialogController.ListItem(ResourceUtils.getString(context, 669) + " *",
                    null, objectManager.countEditableObjects(true) > 0));
            items.add(new AlertDialogController.ListItem(ResourceUtils.getString(context, 670) + " *",
                    null, objectManager.countEditableObjects(false) > 0));
            items.add(new AlertDialogController.ListItem(ResourceUtils.getString(context, 674),
                    null, true));
            items.add(new AlertDialogController.ListItem(ResourceUtils.getString(context, 120),
                    null, true));
            items.add(new AlertDialogController.ListItem(ResourceUtils.getString(context, 71),
                    null, true));
            dialog.setLayoutType(1);
            dialog.setFlags(8L, true);
            dialog.setSingleChoiceItems(items, -1);
            dialog.setItemListener(new AlertDialogController.OnItemClickListener() {
                @Override
                public void onItemClick(AlertDialogController dlg, int which) {
                    // Index 8 returns before dismiss3, so the list stays visible behind the embed
                    // dialog.
                    if (which == 8) {
                        showEmbedDialog();
                        return;
                    }
                    dlg.dismiss3();
                    if (which == 0) {
                        try {
                            getPhotoView().flattenSelection();
                        } catch (LException e) {
                            ErrorReports.showError(getContext(), 45, e, true);
                        }
                    } else if (which == 1) {
                        showTextInputDialog();
                    } else if (which == 2) {
                        getPhotoView().groupSelection();
                    } else if (which == 3) {
                        getPhotoView().ungroupSelection();
                    } else if (which == 4 || which == 5) {
                        // Read on every click, so a change saved by showEmbedDialog applies to the
                        // next export; contains("font") matches the "font," value that dialog
                        // stores.
                        boolean workaround = SettingsDatabase.getInstance().getString(getPanelName() + ".Embed", "").contains("font");
                        // Index 4 passes true and index 5 passes false as the first option; both
                        // share the embed flag.
                        layerSaver.setOptions(which == 4, workaround);
                    } else if (which == 6) {
                        layerSaver.applyFileFilter();
                    } else if (which == 7) {
                        showCanvasSizeDialog();
                    }
                }
            });
            TextView note = ViewUtils.createStartAlignedTextView(context);
            note.setText("* " + ResourceUtils.getString(context, 668));
            dialog.addExtraView(note, true);
            dialog.setButtonText(1, ResourceUtils.getString(context, 52));
            dialog.setButtonListener(new AlertDialogController.OnButtonClickListener() {
                @Override
                public void onClick2(AlertDialogController alertDialogController, int i) {
                    alertDialogController.dismiss3();
                }
            });
            dialog.show();
        }
    };

    /**
     * A null uri is accepted only with reload set, which showOpacityDialog uses to reload the
     * current source under a new pixel limit. The load itself runs as an ImageLoadTask in the
     * background of a BaseDialog.
     */
    final void addImageFromUri(final GraphicBitmapObject item, final ImageEditorView editor, final Uri uri, final long maxSize, final boolean reload) {
        if (uri == null && !reload) {
            return;
        }
        final Context context = getContext();
        BaseDialog worker = new BaseDialog(context);
        worker.runInBackground(new ImageLoadTask(this, editor, reload, item, maxSize, uri, context));
    }

    /**
     * Creates one GraphicBitmapObject per uri, copying the prototype's keep-ratio flag and blend
     * mode name and the chosen anchor and mode. When the background dialog closes, everything
     * loaded so far is added at once and the image editor is dismissed. An empty list returns
     * without showing anything.
     */
    final void addImagesFromUris(final AlertDialogController dialogController, final GraphicBitmapObject prototype, final Alignment alignment, final int mode, final ArrayList<Uri> uris, final long maxSize) {
        if (uris.size() <= 0) {
            return;
        }
        final Context context = getContext();
        // Prototype values are read here, before the background run, so the worker only touches
        // the new objects.
        final boolean lockRatio = prototype.isKeepAspectRatio();
        final String modeName = prototype.getBlendMode().getName();
        final ArrayList<GraphicBitmapObject> items = new ArrayList<>();
        BaseDialog dialog = new BaseDialog(getContext());
        dialog.setDismissCallback(new BaseDialog.DismissCallback() {
            @Override
            public void onDismiss(BaseDialog baseDialog) {
                // If no image loaded, the image editor dialog stays open. If loading stopped
                // partway, the images already in items are still added.
                if (items.size() > 0) {
                    dialogController.dismiss3();
                    getPhotoView().addObjects(items);
                }
            }
        });
        dialog.runInBackground(new Runnable() {
            @Override
            public void run() {
                GraphicBitmapObject current = null;
                try {
                    for (Uri uri : uris) {
                        current = new GraphicBitmapObject(context);
                        current.resetLockRatio(lockRatio);
                        current.getBlendMode().selectByName(modeName);
                        current.setPendingAnchor(alignment, mode);
                        current.setImage(uri, maxSize);
                        current.render();
                        items.add(current);
                        // Cleared after each success so that, on an exception, the finally block
                        // only sees the object whose load failed.
                        current = null;
                    }
                } catch (LException e) {
                    Logger.error(e);
                    ErrorReports.showError(getContext(), 45, e, true);
                } finally {
                    // Release the object whose loading failed
                    if (current != null) {
                        current.clearCustomProperties();
                    }
                }
            }
        });
    }

    /**
     * Menu item arrays cached per object kind code. The same arrays are reused, so showItemMenu
     * rewrites their enabled and selected flags on every call.
     */
    private final SparseArray toolListCache = new SparseArray();
    /**
     * Re-reads the selection at click time and does nothing if it has been cleared since the menu
     * opened.
     */
    private final DropdownPopup.OnItemClickListener menuItemListener = new DropdownPopup.OnItemClickListener() {
        @Override
        public void onItemClick(DropdownPopup dialog, int itemType) {
            BaseShape target = getPhotoView().getSelectedObject();
            if (target != null) {
                applyMenuAction(target, itemType);
            }
        }
    };
    /**
     * -1 matches no mode, so the first onFullScreenChanged always builds the toolbar.
     */
    private int lastLayoutMode = -1;

    /**
     * Picks a layout mode and rebuilds the toolbar only when the mode changes, while arrangeViews
     * runs on every call. Trace: full screen at 400 dp width gives mode 0, full screen at 720 dp
     * gives mode 1, and leaving full screen gives mode 2.
     */
    @Override
    public void onFullScreenChanged(boolean isFullScreen) {
        super.onFullScreenChanged(isFullScreen);
        boolean compactMode = false;
        boolean fullMode = false;
        if (isFullScreen) {
            if (DeviceInfo.getScreenWidthDp(getContext()) < 600) {
                fullMode = true;
            }
        } else {
            compactMode = true;
        }
        // 0: narrow full screen, 1: wide full screen, 2: side panel
        int newMode = fullMode ? 0 : compactMode ? 2 : 1;
        if (lastLayoutMode != newMode) {
            lastLayoutMode = newMode;
            ArrayList<View> viewList = new ArrayList<>();
            if (lastLayoutMode == 0) {
                // The narrow mode replaces the four tool buttons with the single list button.
                viewList.add(anchorView);
                viewList.add(editButton);
                viewList.add(deleteButton);
                viewList.add(moreButton);
                viewList.add(stackButton);
            } else if (lastLayoutMode == 1) {
                for (View v : toolButtons) {
                    viewList.add(v);
                }
                viewList.add(editButton);
                viewList.add(deleteButton);
                viewList.add(moreButton);
                viewList.add(stackButton);
            } else {
                for (View v : toolButtons) {
                    viewList.add(v);
                }
                // A two-column side panel needs an even count; with the four tool buttons the
                // count is already even, so no placeholder is added.
                if (viewList.size() % 2 != 0) {
                    viewList.add(placeholderButton);
                }
                viewList.add(deleteButton);
                viewList.add(editButton);
                viewList.add(stackButton);
                viewList.add(moreButton);
                viewList.add(optionsButton);
            }
            toolbarLayout.setViews(viewList);
        }
        toolbarLayout.arrangeViews(isFullScreen);
        // The floating settings button is shown only in full screen, since mode 2 already has
        // optionsButton in the toolbar.
        sidebarButton.setVisibility(isFullScreen ? View.VISIBLE : View.GONE);
    }

    /**
     * Events 1 and 4 break out of the switch to the shared code at the end, which disables the
     * selection-dependent buttons until event 17 reports a selection. Every other handled type
     * returns from its case.
     */
    @Override
    public void onEvent(EditEvent event) {
        super.onEvent(event);
        switch (event.type) {
            case 1: {
                setActionViewFlags(true, true);
                // Restores the saved alignment guides, disabled handles, selection options and
                // keep-auto-save flag into the photo view; the handle string passes through
                // ResizeOptions.normalizeOptions, the others are read as stored.
                setTitle(ResourceUtils.getString(getContext(), 615), getPhotoView().getImageInfo().getName());
                getPhotoView().setObjectAlignGuide(SettingsDatabase.getInstance().getString(getPanelName() + ".AlignmentGuides", ""));
                getPhotoView().setObjectDisabledHandles(ResizeOptions.normalizeOptions(getPanelName() + ".HandleOff"));
                getPhotoView().setObjectOptions(SettingsDatabase.getInstance().getString(getPanelName() + ".SelectionOption", ""));
                getPhotoView().setKeepAutoSave(SettingsDatabase.getInstance().getBoolean(getPanelName() + ".KeepAutoSave", true));
                Runnable resumeAction = null;
                boolean autoSaveAvailable = false;
                // autoSaveAvailable is true only when the event carries an ActivityResult;
                // resumeAction is set for the request groups below and stays null otherwise.
                if (event.argObject instanceof ActivityResult) {
                    final ActivityResult result = (ActivityResult) event.argObject;
                    autoSaveAvailable = true;
                    // 2020 is the request code the image pickers in showImageEditor use, so the
                    // editor is reopened on the focused object, if it is a bitmap image, with the
                    // result passed in for replay.
                    if (result.isSameRequestGroup(2020)) {
                        resumeAction = new Runnable() {
                            @Override
                            public void run() {
                                BaseShape item = getPhotoView().getObjectManager().getFocusedObject();
                                showImageEditor(item instanceof GraphicBitmapObject ?
                                        (GraphicBitmapObject) item : null, result);
                            }
                        };
                    } else if (result.isSameRequestGroup(6040) ||
                            result.isSameRequestGroup(6050)) {
                        final int options = result.bundle.getInt(getPanelName() + ".LayerSaverOptions", 0);
                        resumeAction = new Runnable() {
                            @Override
                            public void run() {
                                layerSaver.setOptionsBits(options);
                                layerSaver.onActivityResult(result.requestCode, result.resultCode, result.data);
                            }
                        };
                    }
                }
                // The backup limit is applied before checkAutoSave, which receives the resume
                // action and the restore button.
                layerSaver.applyBackupMax();
                layerSaver.checkAutoSave(autoSaveAvailable, resumeAction, layerListButton);
                break;
            }
            // Hides the layer UI and closes the tracked picker; unlike dismissPopup, it leaves the
            // photo view's color picker state unchanged.
            case 2:
                layerListButton.setVisibility(View.GONE);
                layerBar.hide();
                if (activePopup != null) {
                    activePopup.dismiss();
                    activePopup = null;
                }
                return;
            case 4:
                break;
            case 5:
                // argInt carries the zoom value for the panel's zoom display.
                setZoom(event.argInt);
                return;
            case 17:
                // argInt 0 means argObject is the selection count: edit and more need exactly one
                // object, delete needs at least one. Any open floating option panel is retargeted
                // at the new selection, which may be null.
                if (event.argInt == 0) {
                    setRightButtonEnabled2(true);
                    int selectionCount = (Integer) event.argObject;
                    editButton.setEnabled(selectionCount == 1);
                    deleteButton.setEnabled(selectionCount >= 1);
                    moreButton.setEnabled(selectionCount == 1);
                    layerBar.updateUndoEnabled(selectionCount);
                    if (pendingTool != null) {
                        pendingTool.setTarget(getPhotoView().getSelectedObject());
                    }
                } else {
                    // Otherwise argObject packs two counts. Example: 0x0205 gives 0x0205 >> 8 = 2,
                    // so forward is enabled, and 0x0205 & 255 = 5, so backward is enabled; 0x0005
                    // gives 0 and leaves forward disabled.
                    int indexValue = (Integer) event.argObject;
                    int lowerIndex = indexValue & 255;
                    forwardButton.setEnabled(indexValue >> 8 > 0);
                    backwardButton.setEnabled(lowerIndex > 0);
                }
                return;
            case 21:
                // Passes the color sampled from the photo to the open picker; with no picker open,
                // the event is dropped.
                if (activePopup != null) {
                    activePopup.setPickerColor(event.argInt);
                }
                return;
            default:
                return;
        }
        // Reached only from events 1 and 4.
        setRightButtonEnabled2(false);
        editButton.setEnabled(false);
        deleteButton.setEnabled(false);
        moreButton.setEnabled(false);
        forwardButton.setEnabled(false);
        backwardButton.setEnabled(false);
    }

    /**
     * A null argument makes each editor create a new object; slots outside 0 to 3 do nothing.
     */
    private void onToolSelected(int slot) {
        dismissPopup();
        if (slot == 0) {
            showTextEditor(null);
        } else if (slot == 1) {
            showImageEditor(null, null);
        } else if (slot == 2) {
            showShapeEditor(null);
        } else if (slot == 3) {
            showGraphicEditor(null);
        }
    }

    /**
     * Shows the four tool buttons in a popup above the list button. Each gets a minimum width of
     * one fifth of the bottom panel, for example 200 px on a 1000 px panel, and closes the popup
     * before opening its editor.
     */
    private void showToolPicker() {
        dismissPopup();
        final Context context = getContext();
        final DropdownPopup popup = new DropdownPopup(context);
        LinearLayout wrapper = new LinearLayout(context);
        wrapper.setOrientation(LinearLayout.HORIZONTAL);
        int itemWidth = getBottomPanel().getWidth() / 5;
        ColorStateList tint = ResourceUtils.getIconTint(context);
        LinearLayout.LayoutParams buttonParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
        for (int i = 0; i < toolIconIds.length; i++) {
            AppCompatImageButton button = ViewUtils.createImageButton(context);
            button.setImageDrawable(ResourceUtils.getTintedDrawable(context, toolIconIds[i], tint));
            button.setMinimumWidth(itemWidth);
            final int slot = i;
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    popup.dismissWindow();
                    onToolSelected(slot);
                }
            });
            wrapper.addView(button, buttonParams);
        }
        popup.setContentView(wrapper);
        popup.showAbove(anchorView);
    }

    /**
     * Shows the save error with two buttons: button 0 leaves anyway through the base class goHome,
     * while button 1 only closes the dialog and keeps the panel open.
     */
    private void showErrorDialog(LException error) {
        Context context = getContext();
        AlertDialogController dialog = new AlertDialogController(context);
        dialog.setButtonText(1, ResourceUtils.getString(context, 52));
        dialog.setButtonText(0, ResourceUtils.getString(context, 364));
        dialog.setButtonListener(new AlertDialogController.OnButtonClickListener() {
            @Override
            public void onClick2(AlertDialogController dialogController, int which) {
                dialogController.dismiss3();
                if (which == 0) {
                    ObjectToolPanel.super.goHome();
                }
            }
        });
        TemplateFormatter formatter = new TemplateFormatter(ResourceUtils.getString(context, 672));
        dialog.setTitle2(ResourceUtils.getString(context, 18));
        dialog.setMessage(formatter.format() + "\n\n" + error.getUserMessage(context));
        dialog.show();
    }

    /**
     * Saves pending changes in the background and decides on dismissal: with no error it leaves
     * through the base class, otherwise it shows showErrorDialog. The one-element array carries
     * the exception out of the runnable, since anonymous classes can only read final locals.
     */
    @Override
    protected void goHome() {
        final LException[] errors = new LException[1];
        BaseDialog dialog = new BaseDialog(getContext());
        dialog.setDismissCallback(new BaseDialog.DismissCallback() {
            @Override
            public void onDismiss(BaseDialog baseDialog) {
                if (errors[0] != null) {
                    showErrorDialog(errors[0]);
                } else {
                    ObjectToolPanel.super.goHome();
                }
            }
        });
        dialog.runInBackground(new Runnable() {
            @Override
            public void run() {
                try {
                    getPhotoView().saveChanges();
                } catch (LException e) {
                    errors[0] = e;
                }
            }
        });
    }

    /**
     * Fallback editor for a plain BitmapObject: a single keep-ratio checkbox, applied only on
     * button 0.
     */
    private void showShapeOptions(final BitmapObject shape) {
        Context context = getContext();
        AlertDialogController dialog = new AlertDialogController(context);
        getPhotoView().getObjectManager().setFocusedObject(shape);
        LinearLayout content = new LinearLayout(context);
        content.setOrientation(LinearLayout.VERTICAL);
        final CheckBox keepRatioBox = ViewUtils.createCheckBox(context);
        keepRatioBox.setText(ResourceUtils.getString(context, 170));
        keepRatioBox.setChecked(shape.isKeepAspectRatio());
        content.addView(keepRatioBox);
        dialog.setButtonText(1, ResourceUtils.getString(context, 52));
        dialog.setButtonText(0, ResourceUtils.getString(context, 54));
        dialog.setButtonListener(new AlertDialogController.OnButtonClickListener() {
            @Override
            public void onClick2(AlertDialogController dialogController, int which) {
                if (which == 0) {
                    shape.resetLockRatio(keepRatioBox.isChecked());
                    getPhotoView().postInvalidate();
                    getPhotoView().refreshObject(shape);
                }
                dialogController.dismiss3();
            }
        });
        dialog.setCustomView(content);
        dialog.show();
    }

    /**
     * Image add/edit dialog. An existing object is copied into proto, while a new one starts from
     * the saved ".AddImage" preferences. The editor view, source buttons, clipboard paste and
     * options popups all modify proto, anchor, initMode and maxSize, and button 0 then copies
     * proto into the target or into a new object.
     */
    private void showImageEditor(final GraphicBitmapObject shape, final ActivityResult result) {
        final Context context = getContext();
        final AlertDialogController dialog = new AlertDialogController(context);
        getPhotoView().getObjectManager().setFocusedObject(shape);
        // null means a new image object will be added; the flag also selects which picker paths
        // and paste behavior apply.
        final boolean newShape = shape == null;
        final GraphicBitmapObject proto = new GraphicBitmapObject(context);
        if (shape != null) {
            proto.copyFrom(shape);
        } else {
            // Defaults for new images come from values that onClose (alpha) and onFocusChanged
            // (alpha, shadow) stored earlier.
            proto.setAlpha(SettingsDatabase.getInstance().getInt(getPanelName() + ".AddImage.Alpha", proto.getAlpha()));
            proto.setShadowAngle(SettingsDatabase.getInstance().getInt(getPanelName() + ".AddImage.ShadowAngle", proto.getShadowAngle()));
            proto.setShadowColor(SettingsDatabase.getInstance().getInt(getPanelName() + ".AddImage.ShadowColor", proto.getShadowColor()));
            proto.resetLockRatio(SettingsDatabase.getInstance().getBoolean(getPanelName() + ".AddImage.KeepAspectRatio", proto.isKeepAspectRatio()));
        }
        // Shared with showImageOptionsDialog, whose position picker changes it in place and which
        // stores it back on dismiss.
        final Alignment anchor = new Alignment(true);
        anchor.parse(SettingsDatabase.getInstance().getString(getPanelName() + ".AddImage.InitialPosition", ""));
        // One-element array so the options popup can change the value after this method returns: 1
        // when sizeFitBox is ticked, 2 for positionBox, 0 otherwise.
        final int[] initMode = new int[]{SettingsDatabase.getInstance().getInt(getPanelName() + ".AddImage.FitToMainSize", 0)};
        proto.setStyle(bitmapFilter);
        // Maximum pixel count for loading, held in an array so showOpacityDialog can replace it; 0
        // means no custom limit.
        final long[] maxSize = new long[]{proto.getMaxPixels()};
        final int spacing = ResourceUtils.dpToPx(context, 8);
        LinearLayout container = new LinearLayout(context);
        container.setOrientation(LinearLayout.VERTICAL);
        container.setPadding(spacing, spacing, spacing, 0);
        final ImageEditorView editor = new ImageEditorView(context, getPanelName(), getPanelName() + ".AddImage");
        editor.setDrawingLockObject(proto);
        editor.setGraphicBitmapFilter(bitmapFilter);
        editor.setFilterObject(proto);
        editor.setBitmap(proto.getBitmap());
        // Crop mode 1 maps to editor mode 2 with a shape, crop mode 2 to editor mode 3 with brush
        // strokes, and anything else to mode 1 with a rectangle; the apply handler maps the modes
        // back the same way.
        if (proto.getCropMode() == 1) {
            editor.setMode(2);
            editor.setShapeObject(proto.getShape());
        } else if (proto.getCropMode() == 2) {
            editor.setMode(3);
            editor.setPathItemList(proto.getBrushStrokes());
        } else {
            editor.setMode(1);
            editor.setRect(proto.getCropRect());
        }
        editor.setBitmapAlpha(proto.getAlpha());
        editor.setFlipX(proto.isFlipX());
        editor.setFlipY(proto.isFlipY());
        editor.setInverted(proto.isInverted());
        editor.setOptionButtonClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showImageOptionsDialog(context, view, proto, anchor, initMode);
            }
        });
        container.addView(editor, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, 1.0f));
        LinearLayout pickerRow = new LinearLayout(context);
        pickerRow.setOrientation(LinearLayout.HORIZONTAL);
        pickerRow.setGravity(Gravity.CENTER_VERTICAL);
        editor.addPanelView(pickerRow);
        LinearLayout.LayoutParams pickerParams = new LinearLayout.LayoutParams(0,
                ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f);
        LinearLayout.LayoutParams buttonParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
        final ColorStateList tint = ResourceUtils.getIconTint(context);
        AppCompatImageButton cameraButton = ViewUtils.createImageButton(context);
        cameraButton.setImageDrawable(ResourceUtils.getTintedDrawable(context, DrawableIds.ic_camera, tint));
        ViewUtils.setTooltipText(cameraButton, ResourceUtils.getString(context, 210));
        cameraButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // From API 29 the camera button uses the URI picker, below that the document
                // picker; both report with request code 2020.
                if (Build.VERSION.SDK_INT >= 29) {
                    ImagePicker.openImageUriPickerDefault(CoreActivity.requireCoreActivity(context), 2020, newShape);
                } else {
                    ImagePicker.startDocumentPickerDefault(CoreActivity.requireCoreActivity(context), 2020, newShape);
                }
            }
        });
        pickerRow.addView(cameraButton, pickerParams);
        // The gallery sheet button exists only from API 29.
        if (Build.VERSION.SDK_INT >= 29) {
            AppCompatImageButton videoButton = ViewUtils.createImageButton(context);
            videoButton.setImageDrawable(ResourceUtils.getTintedDrawable(context, DrawableIds.ic_gallery, tint));
            ViewUtils.setTooltipText(videoButton, ResourceUtils.getString(context, 211));
            videoButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ImagePicker.showPhotoPickerSheetDefault(CoreActivity.requireCoreActivity(context), 2020, newShape);
                }
            });
            pickerRow.addView(videoButton, pickerParams);
        }
        // The remote flag is read only from API 33; below that it is 0. A value of 1 switches the
        // folder button's label and action to the system photo picker.
        final long remoteFlag = Build.VERSION.SDK_INT >= 33 ? RemoteConfig.getLong("builtin_image_picker_object") : 0L;
        String pickLabel;
        if (remoteFlag == 1L) {
            pickLabel = ImagePicker.getPickImagesLabel(context);
        } else {
            pickLabel = ResourceUtils.getString(context, 227);
        }
        AppCompatImageButton filesButton = ViewUtils.createImageButton(context);
        filesButton.setImageDrawable(ResourceUtils.getTintedDrawable(context, DrawableIds.ic_folder, tint));
        ViewUtils.setTooltipText(filesButton, pickLabel);
        filesButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (remoteFlag == 1L) {
                    ImagePicker.startSystemPhotoPickerDefault(CoreActivity.requireCoreActivity(context), 2020, newShape);
                } else {
                    ImagePicker.startImageBrowserDefault(CoreActivity.requireCoreActivity(context), 2020, newShape);
                }
            }
        });
        pickerRow.addView(filesButton, pickerParams);
        // The extra file browser button is added only below API 29, the range where the gallery
        // button is missing.
        if (Build.VERSION.SDK_INT < 29) {
            AppCompatImageButton browserButton = ViewUtils.createImageButton(context);
            browserButton.setImageDrawable(ResourceUtils.getTintedDrawable(context, DrawableIds.ic_image_browser, tint));
            ViewUtils.setTooltipText(browserButton, ResourceUtils.getString(context, 213));
            browserButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ImagePicker.startFileBrowserDefault(CoreActivity.requireCoreActivity(context), 2020, newShape);
                }
            });
            pickerRow.addView(browserButton, pickerParams);
        }
        AppCompatImageButton moreButton = ViewUtils.createImageButton(context);
        moreButton.setMinimumWidth(ResourceUtils.dpToPx(context, 48));
        moreButton.setImageDrawable(ResourceUtils.getTintedDrawable(context, DrawableIds.ic_more_options, tint));
        ViewUtils.setTooltipText(moreButton, ResourceUtils.getString(context, 332));
        // ImagePickListener gets the same shared state as this dialog so its choices land in
        // proto, anchor, initMode and maxSize.
        moreButton.setOnClickListener(new ImagePickListener(this, context, newShape, dialog, proto, anchor, initMode, maxSize, editor));
        pickerRow.addView(moreButton, buttonParams);
        final ImageButton sizeButton = ViewUtils.createImageButton(context);
        sizeButton.setMinimumWidth(ResourceUtils.dpToPx(context, 48));
        sizeButton.setImageDrawable(ResourceUtils.getTintedDrawable(context, DrawableIds.ic_advanced, tint));
        ViewUtils.setTooltipText(sizeButton, ResourceUtils.getString(context, 658));
        sizeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showOpacityDialog(proto, editor, maxSize, sizeButton);
            }
        });
        // Highlighted while a custom pixel limit is set.
        sizeButton.setSelected(maxSize[0] > 0L);
        pickerRow.addView(sizeButton, buttonParams);
        ClipboardHelper.register(CoreActivity.getCoreActivity(context), editor, new String[]{"image/*"}, new ClipboardHelper.PickResultListener() {
            @Override
            public void onPicked(ArrayList uris) {
                // Several pasted images are added at once only when creating new objects; when
                // editing, or when only one image is pasted, just the first uri is loaded into
                // proto.
                if (uris.size() > 0) {
                    if (uris.size() > 1 && newShape) {
                        addImagesFromUris(dialog, proto, anchor, initMode[0], uris, maxSize[0]);
                    } else {
                        addImageFromUri(proto, editor, (Uri) uris.get(0), maxSize[0], false);
                    }
                }
            }
        });
        dialog.setButtonText(1, ResourceUtils.getString(context, 52));
        dialog.setButtonText(0, ResourceUtils.getString(context, 54));
        dialog.setCancelListener(new AlertDialogController.OnCancelListener() {
            @Override
            public void onCancel() {
                editor.initExtras();
            }
        });
        // Results from the pickers launched above are handled here with the same shared state.
        dialog.setResultListener(new ActivityResultHandler(this, newShape, context, proto, editor, maxSize, dialog, anchor, initMode));
        dialog.setButtonListener(new AlertDialogController.OnButtonClickListener() {
            @Override
            public void onClick2(AlertDialogController alertDialogController, int which) {
                if (which == 0) {
                    // Without a loaded bitmap, a message is shown and the return skips dismiss3,
                    // so the dialog stays open.
                    if (proto.hasBitmap()) {
                        if (editor.getMode() == 2) {
                            proto.setCropMode(1);
                            proto.setShape(editor.getShapeObject(true));
                        } else if (editor.getMode() == 3) {
                            proto.setCropMode(2);
                            proto.setBrushStrokes(editor.getPathItemList());
                        } else {
                            proto.setCropMode(0);
                            proto.applyCropRect(editor.getRect());
                        }
                        proto.setAlpha(editor.getBitmapAlpha());
                        proto.setFlipX2(editor.getFlipX());
                        proto.setFlipY2(editor.getFlipY());
                        proto.setInverted(editor.getInverted());
                        // A new object gets a fresh copy of proto, because proto is cleared in
                        // onClose.
                        if (newShape) {
                            GraphicBitmapObject item = new GraphicBitmapObject(context);
                            item.copyFrom(proto);
                            item.render();
                            item.setPendingAnchor(anchor, initMode[0]);
                            getPhotoView().addObject(item);
                        } else {
                            // The existing object is overwritten from proto, reset, re-rendered
                            // and brought to front.
                            shape.copyFrom(proto);
                            shape.onReset();
                            shape.render();
                            getPhotoView().postInvalidate();
                            getPhotoView().refreshObject(shape);
                            getPhotoView().getObjectManager().bringToFront(shape);
                        }
                    } else {
                        ErrorReports.showMessage(context, 654);
                        return;
                    }
                }
                alertDialogController.dismiss3();
            }
        });
        dialog.setCloseListener(new AlertDialogController.OnCloseListener() {
            @Override
            public void onClose(AlertDialogController alertDialogController) {
                // Runs however the dialog closes, so the last alpha is stored even after a cancel;
                // proto and the editor are then released.
                SettingsDatabase.getInstance().putInt(getPanelName() + ".AddImage.Alpha", editor.getBitmapAlpha());
                proto.clearCustomProperties();
                editor.reset();
            }
        });
        // Only when the dialog was opened from an activity result: its dismiss listener posts the
        // stored result back into the controller 500 ms later on the main thread.
        if (result != null && result.hasResult) {
            dialog.setDismissListener(new AlertDialogController.OnDismissListener() {
                @Override
                public void onDismiss(final AlertDialogController activityResultController) {
                    new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            activityResultController.onActivityResult(result.requestCode, result.resultCode, result.data);
                        }
                    }, 500L);
                }
            });
        }
        dialog.setCustomView(container);
        dialog.setCustomViewMode(0);
        dialog.setPercents(100, -1);
        dialog.show();
    }

    /**
     * One row of the pixel-limit list: size 0 stands for the default limit, label is the row title
     * and sizeText its megapixel text.
     */
    private static class ScaleOption {
        public long size;
        public String label;
        public String sizeText;
    }

    /**
     * Despite its name, lets the user pick a maximum pixel count for loading the image: the
     * default (size 0) plus 150, 200, 250 and 300 percent of GraphicSettings.getMaxPixels().
     * Example with a 12,000,000 default: 18M, 24M, 30M and 36M. Button 0 stores a changed choice
     * and reloads the current source under the new limit.
     */
    private void showOpacityDialog(final GraphicBitmapObject proto, final ImageEditorView editor, final long[] maxSize, final ImageButton toggleButton) {
        final Context context = getContext();
        final AlertDialogController dialog = new AlertDialogController(context);
        dialog.setTitle2(ResourceUtils.getString(context, 658));
        dialog.setButtonText(1, ResourceUtils.getString(context, 52));
        dialog.setButtonText(0, ResourceUtils.getString(context, 54));
        long bitmapSize = GraphicSettings.getMaxPixels();
        final ArrayList<ScaleOption> sizes = new ArrayList<>();
        ScaleOption defaultOption = new ScaleOption();
        defaultOption.size = 0L;
        defaultOption.label = ResourceUtils.getString(context, 57);
        defaultOption.sizeText = FormatUtils.formatMegapixelCount(bitmapSize);
        sizes.add(defaultOption);
        for (int s = 150; s <= 300; s += 50) {
            ScaleOption option = new ScaleOption();
            long percent = s;
            option.size = bitmapSize * percent / 100L;
            option.label = FormatUtils.formatPercent(percent);
            option.sizeText = FormatUtils.formatMegapixelCount(option.size);
            sizes.add(option);
        }
        int itemCount = sizes.size();
        final int[] selectedIndex = new int[]{0};
        // Preselects the largest option not above the current limit. Example: a 25M limit with the
        // list above selects index 2 (24M). A limit at or below the default, 0 included, keeps
        // index 0.
        if (maxSize[0] > bitmapSize) {
            for (int t = 1; t < itemCount; t++) {
                ScaleOption option = sizes.get(t);
                if (option.size <= maxSize[0]) {
                    selectedIndex[0] = t;
                } else {
                    break;
                }
            }
        }
        final TruncatedTextLayout infoView = new TruncatedTextLayout(context);
        infoView.setText(ResourceUtils.getString(context, 659));
        infoView.setSelected(selectedIndex[0] != 0);
        ArrayList<AlertDialogController.ListItem> items = new ArrayList<>();
        for (int u = 0; u < itemCount; u++) {
            ScaleOption option = sizes.get(u);
            items.add(new AlertDialogController.ListItem(option.label, option.sizeText));
        }
        dialog.setSingleChoiceItems(items, selectedIndex[0]);
        dialog.setItemListener(new AlertDialogController.OnItemClickListener() {
            @Override
            public void onItemClick(AlertDialogController dialogController, int which) {
                int oldIndex = selectedIndex[0];
                selectedIndex[0] = which;
                // The info view's selected state changes only when the choice crosses between the
                // default row and a custom row.
                if ((oldIndex == 0) != (which == 0)) {
                    infoView.setSelected(which != 0);
                }
            }
        });
        dialog.setButtonListener(new AlertDialogController.OnButtonClickListener() {
            @Override
            public void onClick2(AlertDialogController dialogController, int which) {
                dialogController.dismiss3();
                if (which == 0) {
                    ScaleOption option = sizes.get(selectedIndex[0]);
                    // Nothing happens if the same limit is chosen again; the reload runs only when
                    // proto already has a source.
                    if (option.size != maxSize[0]) {
                        maxSize[0] = option.size;
                        toggleButton.setSelected(option.size != 0L);
                        if (proto.hasSource()) {
                            addImageFromUri(proto, editor, null, maxSize[0], true);
                        }
                    }
                }
            }
        });
        dialog.addExtraView(infoView, true);
        dialog.show();
    }

    /**
     * Popup with new-image options: keep ratio, two mutually exclusive placement checkboxes, the
     * initial position and the blend mode. Every value is written back into proto, initMode and
     * the preferences when the popup is dismissed. anchor is the view to show above, while anchor2
     * is the shared position.
     */
    private void showImageOptionsDialog(final Context context, View anchor, final GraphicBitmapObject proto,
                                        final Alignment anchor2, final int[] initMode) {
        final DropdownPopup dialog = new DropdownPopup(context);
        int pad1 = ResourceUtils.dpToPx(context, 8);
        int pad2 = ResourceUtils.dpToPx(context, 8);
        LinearLayout content = new LinearLayout(context);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setPadding(pad1, pad1, pad1, 0);
        LinearLayout.LayoutParams rowParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        rowParams.bottomMargin = pad1;
        LinearLayout.LayoutParams labelParams = new LinearLayout.LayoutParams(0,
                ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f);
        labelParams.setMarginEnd(pad2);
        LinearLayout.LayoutParams controlParams = new LinearLayout.LayoutParams(0,
                ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f);
        final CheckBox keepRatioBox = ViewUtils.createCheckBox(context);
        keepRatioBox.setText(ResourceUtils.getString(context, 170));
        keepRatioBox.setChecked(proto.isKeepAspectRatio());
        content.addView(keepRatioBox, rowParams);
        final CheckBox sizeFitBox = ViewUtils.createCheckBox(context);
        sizeFitBox.setText(ResourceUtils.getString(context, 655));
        sizeFitBox.setChecked(initMode[0] == 1);
        content.addView(sizeFitBox, rowParams);
        final CheckBox positionBox = ViewUtils.createCheckBox(context);
        positionBox.setText(ResourceUtils.getString(context, 656));
        positionBox.setChecked(initMode[0] == 2);
        content.addView(positionBox, rowParams);
        // Ticking one placement box clears the other; both may be unchecked, which gives mode 0.
        sizeFitBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (sizeFitBox.isChecked()) {
                    positionBox.setChecked(false);
                }
            }
        });
        positionBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (positionBox.isChecked()) {
                    sizeFitBox.setChecked(false);
                }
            }
        });

        LinearLayout row1 = new LinearLayout(context);
        row1.setOrientation(LinearLayout.HORIZONTAL);
        row1.setGravity(Gravity.CENTER_VERTICAL);
        row1.setPadding(0, 0, 0, pad1);
        content.addView(row1);
        TextView label1 = ViewUtils.createStartAlignedTextView(context);
        label1.setText(ResourceUtils.getString(context, 664));
        row1.addView(label1, labelParams);
        final Button positionButton = ViewUtils.createPlainButton(context);
        positionButton.setText(anchor2.getLabel(context));
        positionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The picker updates anchor2 and the button's label; the value is stored on
                // dismiss.
                anchor2.showPicker(context, ResourceUtils.getString(context, 664), positionButton);
            }
        });
        row1.addView(positionButton, controlParams);

        LinearLayout row2 = new LinearLayout(context);
        row2.setOrientation(LinearLayout.HORIZONTAL);
        row2.setGravity(Gravity.CENTER_VERTICAL);
        row2.setPadding(0, 0, 0, pad1);
        content.addView(row2);
        TextView label2 = ViewUtils.createStartAlignedTextView(context);
        label2.setText(ResourceUtils.getString(context, 334));
        row2.addView(label2, labelParams);
        final Button modeButton = ViewUtils.createPlainButton(context);
        proto.getBlendMode().refreshText(modeButton);
        modeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The blend mode picker writes straight into proto's blend mode.
                proto.getBlendMode().showPicker(context, modeButton, null, null);
            }
        });
        row2.addView(modeButton, controlParams);

        // There is no cancel path: any dismissal applies and stores the current choices.
        dialog.setDismissCallback(new DropdownPopup.OnDismissCallback() {
            @Override
            public void onDismissed(DropdownPopup dropdown) {
                proto.resetLockRatio(keepRatioBox.isChecked());
                if (sizeFitBox.isChecked()) {
                    initMode[0] = 1;
                } else if (positionBox.isChecked()) {
                    initMode[0] = 2;
                } else {
                    initMode[0] = 0;
                }
                SettingsDatabase.getInstance().putBoolean(getPanelName() + ".AddImage.KeepAspectRatio", keepRatioBox.isChecked());
                SettingsDatabase.getInstance().putString(getPanelName() + ".AddImage.InitialPosition", anchor2.serialize());
                SettingsDatabase.getInstance().putInt(getPanelName() + ".AddImage.FitToMainSize", initMode[0]);
            }
        });
        dialog.setContentView(content);
        dialog.showAboveAt(anchor, 2, 12);
    }

    /**
     * Lets the user change the object canvas size, starting from the current width and height. The
     * unit and preset buttons only rewrite the two fields. On button 0, missing or non-positive
     * values keep the dialog open without a message, an unchanged size closes it without a call,
     * and an LException shows an error and keeps it open.
     */
    private void showCanvasSizeDialog() {
        final Context context = getContext();
        AlertDialogController dialog = new AlertDialogController(context);
        int inputWidth = ResourceUtils.dpToPx(context, 90);
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.HORIZONTAL);
        TextInputLayout widthLayout = ViewUtils.createTextInputLayout(context);
        widthLayout.setHint(ResourceUtils.getString(context, 104));
        layout.addView(widthLayout);
        final EditText widthInput = widthLayout.getEditText();
        Objects.requireNonNull(widthInput);
        widthInput.setMinimumWidth(inputWidth);
        widthInput.setInputType(EditorInfo.TYPE_CLASS_NUMBER);
        ViewUtils.setImeAction(widthInput, EditorInfo.IME_ACTION_NEXT);
        TextView times = ViewUtils.createStartAlignedTextView(context);
        times.setText(" \u00d7 ");
        layout.addView(times);
        TextInputLayout heightLayout = ViewUtils.createTextInputLayout(context);
        heightLayout.setHint(ResourceUtils.getString(context, 105));
        layout.addView(heightLayout);
        final EditText heightInput = heightLayout.getEditText();
        Objects.requireNonNull(heightInput);
        heightInput.setMinimumWidth(inputWidth);
        heightInput.setInputType(EditorInfo.TYPE_CLASS_NUMBER);
        ViewUtils.setImeAction(heightInput, EditorInfo.IME_ACTION_DONE);
        LinearLayout.LayoutParams buttonParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        buttonParams.gravity = Gravity.CENTER_VERTICAL;
        AppCompatImageButton unitButton = ViewUtils.createImageButton(context);
        unitButton.setImageDrawable(ResourceUtils.getDrawable(context, DrawableIds.ic_unit));
        layout.addView(unitButton, buttonParams);
        AppCompatImageButton presetButton = ViewUtils.createImageButton(context);
        presetButton.setImageDrawable(ResourceUtils.getDrawable(context, DrawableIds.ic_list));
        layout.addView(presetButton, buttonParams);
        final int oldWidth = getPhotoView().getObjectCanvasWidth();
        final int oldHeight = getPhotoView().getObjectCanvasHeight();
        widthInput.setText("" + oldWidth);
        ViewUtils.moveCursorToEndPosted(widthInput);
        heightInput.setText("" + oldHeight);
        ViewUtils.moveCursorToEndPosted(heightInput);
        unitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Unparsable text counts as 0, which the size pickers receive as the starting
                // value.
                int width = ViewUtils.getIntText(widthInput, 0);
                int height = ViewUtils.getIntText(heightInput, 0);
                SizeDialogs.showSingleSizePicker(context, width, height, 0, new SizeDialogs.SizeChosenListener() {
                    @Override
                    public void onSizeChosen(float convertedWidth, float convertedHeight, int precision) {
                        // Converted values are formatted with the precision the picker returns.
                        widthInput.setText(FloatFormat.format(convertedWidth, precision));
                        heightInput.setText(FloatFormat.format(convertedHeight, precision));
                        ViewUtils.moveCursorToEnd(widthInput);
                        ViewUtils.moveCursorToEnd(heightInput);
                    }
                });
            }
        });
        presetButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                int width = ViewUtils.getIntText(widthInput, 0);
                int height = ViewUtils.getIntText(heightInput, 0);
                SizeDialogs.showSizePresets(context, width, height, new SizeDialogs.PresetCallback() {
                    @Override
                    public void onSelected(int selectedWidth, int selectedHeight) {
                        widthInput.setText("" + selectedWidth);
                        heightInput.setText("" + selectedHeight);
                        ViewUtils.moveCursorToEnd(widthInput);
                        ViewUtils.moveCursorToEnd(heightInput);
                    }
                });
            }
        });
        dialog.setButtonText(1, ResourceUtils.getString(context, 52));
        dialog.setButtonText(0, ResourceUtils.getString(context, 54));
        dialog.setButtonListener(new AlertDialogController.OnButtonClickListener() {
            @Override
            public void onClick2(AlertDialogController dialogController, int which) {
                if (which == 0) {
                    int width = ViewUtils.getIntText(widthInput, 0);
                    int height = ViewUtils.getIntText(heightInput, 0);
                    // Empty or non-numeric input reads as 0 and is rejected here.
                    if (width <= 0 || height <= 0) {
                        return;
                    }
                    if (oldWidth != width || oldHeight != height) {
                        try {
                            getPhotoView().setObjectCanvasSize(width, height);
                        } catch (LException e) {
                            ErrorReports.showError(getContext(), 45, e, true);
                            return;
                        }
                    }
                }
                dialogController.dismiss3();
            }
        });
        dialog.setCustomView(layout);
        dialog.show();
    }

    /**
     * Deletes every selected object after confirmation; the key passed last identifies this
     * confirmation to DialogHelper.
     */
    private void confirmDelete() {
        dismissPopup();
        Context context = getContext();
        DialogHelper.showConfirmDialog(context, ResourceUtils.getString(context, 76), ResourceUtils.getString(context, 75),
                ResourceUtils.getString(context, 52), null, new DialogHelper.Callback() {
                    @Override
                    public void onConfirm() {
                        getPhotoView().deleteSelectedObjects();
                    }

                    @Override
                    public void onCancel() {
                    }
                }, getPanelName() + ".Delete");
    }

    /**
     * Opens the editor for the selected object's type; the first matching instanceof wins.
     * BitmapObject is tested last and gets only the keep-ratio dialog, and a selection matching
     * none of these types does nothing.
     */
    private void editSelected() {
        dismissPopup();
        BaseShape selected = getPhotoView().getSelectedObject();
        if (selected != null) {
            if (selected instanceof GraphicTextObject) {
                showTextEditor((GraphicTextObject) selected);
            } else if (selected instanceof GraphicBitmapObject) {
                showImageEditor((GraphicBitmapObject) selected, null);
            } else if (selected instanceof GraphicShape) {
                showShapeEditor((GraphicShape) selected);
            } else if (selected instanceof GraphicEmojiObject) {
                showGraphicEditor((GraphicEmojiObject) selected);
            } else if (selected instanceof MaskObject) {
                showMaskEditor((MaskObject) selected, null);
            } else if (selected instanceof BitmapObject) {
                showShapeOptions((BitmapObject) selected);
            }
        }
    }

    /**
     * Hands creation and editing to EmojiPickerDialog; a null shape means a new emoji, which
     * arrives in onAdded.
     */
    private void showGraphicEditor(GraphicEmojiObject shape) {
        getPhotoView().getObjectManager().setFocusedObject(shape);
        EmojiPickerDialog.showEmojiEditor(getContext(), getPanelName(), shape, new EmojiPickerDialog.EmojiCallback() {
            @Override
            public void onCancel() {
            }

            @Override
            public void onUpdated(GraphicEmojiObject item) {
                getPhotoView().postInvalidate();
                getPhotoView().refreshObject(item);
                getPhotoView().getObjectManager().bringToFront(item);
            }

            @Override
            public void onAdded(GraphicEmojiObject item) {
                getPhotoView().addObject(item);
            }
        });
    }

    /**
     * Stores "font," when the checkbox is ticked and an empty string otherwise; the layer options
     * read it back with contains("font").
     */
    private void showEmbedDialog() {
        Context context = getContext();
        boolean embedFont = SettingsDatabase.getInstance().getString(getPanelName() + ".Embed", "").contains("font");
        AlertDialogController dialog = new AlertDialogController(context);
        dialog.setButtonText(1, ResourceUtils.getString(context, 52));
        dialog.setButtonText(0, ResourceUtils.getString(context, 54));
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        final CheckBox fontBox = ViewUtils.createCheckBox(context);
        fontBox.setText(ResourceUtils.getString(context, 677));
        fontBox.setChecked(embedFont);
        layout.addView(fontBox);
        dialog.setButtonListener(new AlertDialogController.OnButtonClickListener() {
            @Override
            public void onClick2(AlertDialogController dialogController, int which) {
                dialogController.dismiss3();
                if (which == 0) {
                    String value = fontBox.isChecked() ? "font," : "";
                    SettingsDatabase.getInstance().putString(getPanelName() + ".Embed", value);
                }
            }
        });
        dialog.setCustomView(layout);
        dialog.setSize(360, 0);
        dialog.show();
    }

    /**
     * Renames the selected object through the object manager; with nothing selected, no dialog
     * appears.
     */
    private void showTextInputDialog() {
        final BaseShape shape = getPhotoView().getSelectedObject();
        if (shape == null) {
            return;
        }
        final Context context = getContext();
        AlertDialogController dialog = new AlertDialogController(context);
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        TextInputLayout inputLayout = ViewUtils.createTextInputLayout(context);
        inputLayout.setHint(ResourceUtils.getString(context, 665));
        layout.addView(inputLayout);
        final EditText input = inputLayout.getEditText();
        Objects.requireNonNull(input);
        input.setInputType(EditorInfo.TYPE_CLASS_TEXT);
        ViewUtils.setImeAction(input, EditorInfo.IME_ACTION_DONE);
        input.setSingleLine(true);
        input.setText(shape.getName());
        ViewUtils.moveCursorToEndPosted(input);
        dialog.setButtonText(1, ResourceUtils.getString(context, 52));
        dialog.setButtonText(0, ResourceUtils.getString(context, 54));
        dialog.setButtonListener(new AlertDialogController.OnButtonClickListener() {
            @Override
            public void onClick2(AlertDialogController alertDialogController, int which) {
                if (which == 0) {
                    getPhotoView().getObjectManager().setObjectName(shape, input.getText().toString());
                }
                alertDialogController.dismiss3();
            }
        });
        dialog.setCustomView(layout);
        dialog.setSize(280, 0);
        dialog.show();
    }

    /**
     * Edits selection and handle behavior with nine checkboxes. Indices 0–3 (rotate, rotate90,
     * resize, snapAngle) and the handle bar form the disabled-handles string, where an unchecked
     * box adds its token. Indices 4 and 7 form the selection-options string the same way. Indices
     * 5 and 6 form the alignment-guide string, where a checked box adds its token. Index 8 is
     * keep-auto-save.
     */
    private void showHandleSettings() {
        final Context context = getContext();
        final AlertDialogController dialog = new AlertDialogController(context);
        LinearLayout container = new LinearLayout(context);
        container.setOrientation(LinearLayout.VERTICAL);
        int pad = ResourceUtils.getDimensionPixelSize(context, DimenIds.dialogPadding);
        container.setPadding(pad, 0, pad, 0);
        int[] labels = new int[]{620, 621, 622, 623, 624, 625, 626, 627, 685};
        // hasConfig gives the starting check state before the stored strings override it, while
        // defaults is what the reset button restores. Example: box 5 starts unchecked and becomes
        // checked only when the guide string holds "edge".
        boolean[] hasConfig = new boolean[]{true, true, true, true, true, false, false, true, true};
        boolean[] defaults = new boolean[]{true, false, true, true, true, false, false, true, true};
        final CheckBox[] checkBoxes = new CheckBox[9];
        for (int b = 0; b < 9; b++) {
            AppCompatCheckBox check = ViewUtils.createCheckBox(context);
            check.setText(ResourceUtils.getString(context, labels[b]));
            check.setChecked(hasConfig[b]);
            container.addView(check);
            checkBoxes[b] = check;
        }
        final ResizeHandleBar handleConfig = new ResizeHandleBar(context);
        int indent = ResourceUtils.dpToPx(context, 32);
        int spacing = ResourceUtils.dpToPx(context, 8);
        handleConfig.setPaddingRelative(indent, spacing, 0, spacing);
        // Inserting at child index 3 puts the handle bar right after the resize checkbox, whose
        // changes enable or disable it.
        container.addView(handleConfig, 3);
        checkBoxes[2].setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton check, boolean option) {
                handleConfig.setEnabled(option);
            }
        });
        final String cachedOption = getPhotoView().getObjectDisabledHandles();
        // An empty stored string splits into one empty token, which matches nothing and leaves the
        // initial states in place.
        String[] handleList = cachedOption.split(",");
        handleConfig.applyExclusions(handleList);
        for (int i = 0; i < handleList.length; i++) {
            String part = handleList[i];
            if (part.equals("rotate")) {
                checkBoxes[0].setChecked(false);
            } else if (part.equals("rotate90")) {
                checkBoxes[1].setChecked(false);
            } else if (part.equals("resize")) {
                checkBoxes[2].setChecked(false);
            } else if (part.equals("snapAngle")) {
                checkBoxes[3].setChecked(false);
            }
        }
        final String cachedOptionP = getPhotoView().getObjectOptions();
        String[] optionList = cachedOptionP.split(",");
        for (int j = 0; j < optionList.length; j++) {
            String part = optionList[j];
            if (part.equals("NoSimultaneousSelectMove")) {
                checkBoxes[4].setChecked(false);
            }
            if (part.equals("NoBitmapResizeOnCommit")) {
                checkBoxes[7].setChecked(false);
            }
        }
        final String cachedOptionQ = getPhotoView().getObjectAlignGuide();
        String[] optionListQ = cachedOptionQ.split(",");
        for (int k = 0; k < optionListQ.length; k++) {
            String part = optionListQ[k];
            if (part.equals("edge")) {
                checkBoxes[5].setChecked(true);
            } else if (part.equals("center")) {
                checkBoxes[6].setChecked(true);
            }
        }
        checkBoxes[8].setChecked(getPhotoView().getKeepAutoSave());
        ButtonBar buttons = new ButtonBar(context);
        buttons.addImageButton(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Uncheck all when any is checked, otherwise check all
                boolean option = false;
                for (int l = 0; l < checkBoxes.length; l++) {
                    if (checkBoxes[l].isChecked()) {
                        option = true;
                        break;
                    }
                }
                for (int l = 0; l < checkBoxes.length; l++) {
                    checkBoxes[l].setChecked(!option);
                }
            }
        });
        buttons.addTextButton(ResourceUtils.getString(context, 58),
                DrawableIds.ic_reset, new ResetSettingsListener(this, context, checkBoxes, defaults, handleConfig));
        dialog.setButtonText(1, ResourceUtils.getString(context, 52));
        dialog.setButtonText(0, ResourceUtils.getString(context, 54));
        dialog.setButtonListener(new AlertDialogController.OnButtonClickListener() {
            @Override
            public void onClick2(AlertDialogController dialogController, int which) {
                if (which == 0) {
                    // Each string is a comma-terminated token list. Example: unchecking rotate and
                    // snapAngle, with an empty handle bar config, gives "rotate,snapAngle,". A
                    // string is applied and stored only if it differs from the cached value.
                    String option = "";
                    if (!checkBoxes[0].isChecked()) {
                        option += "rotate,";
                    }
                    if (!checkBoxes[1].isChecked()) {
                        option += "rotate90,";
                    }
                    if (!checkBoxes[2].isChecked()) {
                        option += "resize,";
                    }
                    option += handleConfig.getConfig();
                    if (!checkBoxes[3].isChecked()) {
                        option += "snapAngle,";
                    }
                    if (!option.equals(cachedOption)) {
                        getPhotoView().setObjectDisabledHandles(option);
                        // The handle string is stored through ResizeOptions, matching the
                        // normalizeOptions read in event 1, while the other two go straight to
                        // SettingsDatabase.
                        ResizeOptions.saveOptions(getPanelName() + ".HandleOff", option);
                    }
                    option = "";
                    if (!checkBoxes[4].isChecked()) {
                        option += "NoSimultaneousSelectMove,";
                    }
                    if (!checkBoxes[7].isChecked()) {
                        option += "NoBitmapResizeOnCommit,";
                    }
                    if (!option.equals(cachedOptionP)) {
                        getPhotoView().setObjectOptions(option);
                        SettingsDatabase.getInstance().putString(getPanelName() + ".SelectionOption", option);
                    }
                    option = "";
                    if (checkBoxes[5].isChecked()) {
                        option += "edge,";
                    }
                    if (checkBoxes[6].isChecked()) {
                        option += "center,";
                    }
                    if (!option.equals(cachedOptionQ)) {
                        getPhotoView().setObjectAlignGuide(option);
                        SettingsDatabase.getInstance().putString(getPanelName() + ".AlignmentGuides", option);
                    }
                    // Keep-auto-save is applied and stored on every confirm, changed or not.
                    boolean keepAutoSave = checkBoxes[8].isChecked();
                    getPhotoView().setKeepAutoSave(keepAutoSave);
                    SettingsDatabase.getInstance().putBoolean(getPanelName() + ".KeepAutoSave", keepAutoSave);
                }
                dialog.dismiss3();
            }
        });
        ScrollView scrollView = new ScrollView(context);
        scrollView.setScrollbarFadingEnabled(false);
        scrollView.addView(container);
        dialog.setCustomView(scrollView);
        dialog.addExtraView(buttons, true);
        dialog.show();
    }

    /**
     * Shape add/edit through ShapeSettingsDialog. The subclass tracks activePopup: hiding the
     * sheet for color picking marks this dialog as the open picker, and showing it again clears
     * the field. Apply replaces the old shape, passing whether the attributes differ, and create
     * adds the new shape.
     */
    private void showShapeEditor(final GraphicShape shape) {
        getPhotoView().getObjectManager().setFocusedObject(shape);
        ShapeSettingsDialog dialog = new ShapeSettingsDialog() {
            @Override
            public void hideSheet() {
                super.hideSheet();
                getPhotoView().setColorPickerActive(true, false);
                activePopup = this;
            }

            @Override
            public void showSheet() {
                activePopup = null;
                super.showSheet();
            }

        };
        dialog.setPickerEnabled(true);
        dialog.show(getContext(), getPanelName(), getPhotoView().getScale(), shape, -1, null,
                selectionState, new ShapeSettingsDialog.ResultCallback() {
                    @Override
                    public void onCancel() {
                    }

                    @Override
                    public void onApply(GraphicShape oldShape, GraphicShape newShape) {
                        getPhotoView().replaceShape(oldShape, newShape, newShape.hasDifferentAttributes(oldShape));
                    }

                    @Override
                    public void onCreate(GraphicShape shape) {
                        getPhotoView().addObject(shape);
                    }
                });
    }

    /**
     * Text add/edit dialog around a TextEditorDialog working on proto2, a copy of the target or a
     * blank object. The host supplies the panel name as the history key, the display values as
     * settings, and a bitmap palette only when editing. Opening the color picker hides this dialog
     * and records the editor as activePopup until the picker closes.
     */
    private void showTextEditor(final GraphicTextObject shape) {
        final Context context = getContext();
        final AlertDialogController dialog = new AlertDialogController(context);
        getPhotoView().getObjectManager().setFocusedObject(shape);
        final boolean newShape = shape == null;
        final GraphicTextObject proto2 = new GraphicTextObject(context);
        if (shape != null) {
            proto2.copyFrom(shape);
        }
        final TextEditorDialog textDialog = new TextEditorDialog(context, proto2, newShape, new TextEditorDialog.EditorHost() {
            @Override
            public String getHistoryKey() {
                return getPanelName();
            }

            @Override
            public Map getSettings() {
                return getPhotoView().getImageInfo().getDisplay().copyValues();
            }

            @Override
            public boolean isAdvanced() {
                return true;
            }

            @Override
            public boolean isPickerEnabled() {
                return true;
            }

            @Override
            public BitmapSession getPalette() {
                return newShape ? null : getPhotoView().getBitmapSession(shape);
            }
        }) {
            @Override
            public void onPickerOpened() {
                super.onPickerOpened();
                dialog.setVisible(false);
                getPhotoView().setColorPickerActive(true, false);
                activePopup = this;
            }

            @Override
            public void onPickerClosed() {
                activePopup = null;
                dialog.setVisible(true);
                super.onPickerClosed();
            }

            @Override
            public void dismiss() {
                // Closing the inner editor also closes the outer dialog.
                super.dismiss();
                dialog.dismiss3();
            }
        };
        if (newShape) {
            // New text starts from applyStyle(null) instead of a copied object.
            textDialog.applyStyle(null);
        }
        dialog.setButtonText(1, ResourceUtils.getString(context, 52));
        dialog.setButtonText(0, ResourceUtils.getString(context, 54));
        dialog.setButtonListener(new AlertDialogController.OnButtonClickListener() {
            @Override
            public void onClick2(AlertDialogController alertDialogController, int which) {
                if (which == 0) {
                    // Text that fails validation shows a message, and the return keeps the dialog
                    // open.
                    if (!textDialog.validate()) {
                        ErrorReports.showMessage(context, 653);
                        return;
                    }
                    if (newShape) {
                        getPhotoView().addObject(proto2);
                    } else {
                        // A non-positive font size in the edited copy falls back to the existing
                        // object's size.
                        if (proto2.getFontSize() <= 0.0f) {
                            proto2.setFontSize(shape.getFontSize());
                        }
                        // Both flags are taken before copyFrom, which overwrites the old
                        // orientation and ratio state. An orientation change unlocks the ratio,
                        // while an object that was locked with a valid size is locked again.
                        boolean rebuild = shape.getOrientation() != proto2.getOrientation();
                        boolean resize = shape.canLockRatio() && shape.isSizeValid();
                        shape.copyFrom(proto2);
                        shape.onReset();
                        if (rebuild) {
                            shape.setLockRatio(false);
                            getPhotoView().refreshObject(shape);
                        } else {
                            if (resize) {
                                shape.setLockRatio(true);
                            }
                            getPhotoView().postInvalidate();
                        }
                        getPhotoView().refreshObject(shape);
                        getPhotoView().getObjectManager().bringToFront(shape);
                    }
                    List historyList = SettingsDatabase.getInstance().getHistory("Object.Text.Text");
                    // The final text is added to the "Object.Text.Text" history with a limit
                    // argument of 50.
                    SettingsDatabase.getInstance().addHistory("Object.Text.Text", historyList, proto2.getText(), 50);
                }
                alertDialogController.dismiss3();
            }
        });
        dialog.setCloseListener(new AlertDialogController.OnCloseListener() {
            @Override
            public void onClose(AlertDialogController alertDialogController) {
                textDialog.saveToHistory();
            }
        });
        dialog.setCancelListener(textDialog);
        dialog.setCustomView(textDialog.getRootView());
        dialog.setCustomViewMode(0);
        dialog.setPercents(100, 0);
        dialog.show();
    }

    /**
     * Runs a "more" menu item chosen for the object. Ids 0 (blend mode) and 1 (export) work for
     * any object. Id 17 is handled only for text and ids 22–25 only for bitmap images. Objects of
     * other unknown types stop there. The rest covers 2 quad transform, 3 new mask from the fill
     * style, 5 ratio lock toggle, 20 and 21 flips, and every other id, which opens the floating
     * option panel with the id as its mode.
     */
    private void applyMenuAction(BaseShape shape, int itemType) {
        Context context = getContext();
        if (itemType == 0) {
            shape.getBlendMode().showPicker(context, null, objectChangeListener, shape);
            return;
        }
        if (itemType == 1) {
            try {
                getPhotoView().exportObject(shape);
            } catch (LException e) {
                ErrorReports.showError(getContext(), 45, e, true);
            }
            return;
        }
        if (shape instanceof GraphicTextObject) {
            if (itemType == 17) {
                TextOnPath.open(context, (GraphicTextObject) shape, objectChangeListener);
                return;
            }
        } else if (shape instanceof GraphicBitmapObject) {
            // Trace: 22 gives 0.25, 23 gives 0.5, 24 keeps 1.0 and 25 gives 2.0.
            if (itemType >= 22 && itemType <= 25) {
                float scale = 1.0f;
                if (itemType == 22) {
                    scale = 0.25f;
                } else if (itemType == 23) {
                    scale = 0.5f;
                } else if (itemType != 24) {
                    scale = 2.0f;
                }
                ((GraphicBitmapObject) shape).scaleBy(scale);
                getPhotoView().postInvalidate();
                getPhotoView().refreshObject(shape);
                return;
            }
        } else if (!(shape instanceof GraphicShape) &&
                !(shape instanceof GraphicEmojiObject) &&
                !(shape instanceof MaskObject) &&
                !(shape instanceof BitmapObject) &&
                !(shape instanceof GroupObject)) {
            return;
        }
        if (itemType == 2) {
            QuadTransform.launch(context, shape, null, getPhotoView().getBitmapSession(shape), objectChangeListener);
        } else if (itemType == 3) {
            ShapeInfo shapeInfo = shape.getFillStyle();
            if (shapeInfo != null) {
                // Opens the mask editor for a new mask built from the object's fill style; an
                // object without one does nothing.
                showMaskEditor(null, shapeInfo);
            }
        } else if (itemType == 5) {
            if (shape.canLockRatio()) {
                // Toggles the lock: a valid size, shown as checked in the menu, unlocks it,
                // otherwise it locks.
                shape.setLockRatio(!shape.isSizeValid());
            }
        } else if (itemType == 20) {
            shape.setFlipX(!shape.isFlippedX());
            getPhotoView().postInvalidate();
            getPhotoView().redraw();
            getPhotoView().getObjectManager().bringToFront(shape);
        } else if (itemType == 21) {
            shape.setFlipY(!shape.isFlippedY());
            getPhotoView().postInvalidate();
            getPhotoView().redraw();
            getPhotoView().getObjectManager().bringToFront(shape);
        } else {
            // In preview mode the toolbar's bottom panel sets the option panel width, otherwise
            // the photo's bottom panel does.
            View panel = isPreviewMode() ? getBottomPanel() : getPhotoBottomPanel();
            // Option sizes scale inversely with zoom, so at scale 2 the density-scaled base size
            // is 0.5.
            float optionSize = ResourceUtils.scaleByDensity(context, 1.0f / getPhotoView().getScale());
            if (pendingTool == null) {
                // Created once; the visibility listener clears the host's listener whenever the
                // floating panel hides.
                pendingTool = new OptionPanelBuilder.PanelHost(getFloatingPanel());
                pendingTool.setFilter(bitmapFilter);
                getFloatingPanel().addVisibilityListener(new PhotoTabFloatingPanel.VisibilityListener() {
                    @Override
                    public void onVisibilityChanged(boolean isVisible) {
                        if (!isVisible) {
                            pendingTool.setListener(null);
                        }
                    }
                });
            }
            // itemType becomes the panel mode, which onFocusChanged later reads to decide what to
            // store.
            OptionPanelBuilder.fillPanel(context, pendingTool, panel.getWidth(), true, shape, optionSize, itemType, transformListener, true);
            getFloatingPanel().show();
        }
    }

    /**
     * Opens the "more" menu for the single selected object. The object's type maps to a kind code
     * (0–6); objects of other types get no menu. The cached item array for that code is reused,
     * and its enabled and selected flags are refreshed for the current object before showing.
     */
    private void showItemMenu() {
        dismissPopup();
        BaseShape shape = getPhotoView().getSelectedObject();
        if (shape == null) {
            return;
        }
        Context context = getContext();
        int itemType;
        if (shape instanceof GraphicTextObject) {
            itemType = 0;
        } else if (shape instanceof GraphicBitmapObject) {
            itemType = 1;
        } else if (shape instanceof GraphicShape) {
            itemType = 2;
        } else if (shape instanceof GraphicEmojiObject) {
            itemType = 3;
        } else if (shape instanceof MaskObject) {
            itemType = 4;
        } else if (shape instanceof BitmapObject) {
            itemType = 5;
        } else if (shape instanceof GroupObject) {
            itemType = 6;
        } else {
            return;
        }
        DropdownPopup.PopupItem[] items = (DropdownPopup.PopupItem[]) toolListCache.get(itemType);
        if (items == null) {
            items = buildToolMenuItems(context, itemType);
            toolListCache.put(itemType, items);
        }
        // Id 3 (new mask from fill style) is enabled only for text and shapes.
        DropdownPopup.setItemEnabled(items, 3, itemType == 0 || itemType == 2);
        if (shape instanceof GraphicBitmapObject) {
            boolean hasBitmap = ((GraphicBitmapObject) shape).hasBitmap();
            // For images, ids 8 and 9 need a loaded bitmap.
            DropdownPopup.setItemEnabled(items, 8, hasBitmap);
            DropdownPopup.setItemEnabled(items, 9, hasBitmap);
        }
        // Id 5 is meaningful only while the shape can lock its ratio. Otherwise it is forced off and
        // unchecked so the cached state from an earlier object is cleared.
        if (shape.canLockRatio()) {
            boolean selected = shape.isSizeValid();
            DropdownPopup.setItemEnabled(items, 5, true);
            DropdownPopup.setItemSelected(items, 5, selected);
        } else {
            DropdownPopup.setItemEnabled(items, 5, false);
            DropdownPopup.setItemSelected(items, 5, false);
        }
        // Id 6 is enabled only while the object's handles are visible.
        DropdownPopup.setItemEnabled(items, 6, shape.areHandlesVisible());
        if (shape instanceof GraphicShape) {
            DropdownPopup.setItemEnabled(items, 13, ((GraphicShape) shape).isRotatable());
        }
        boolean editable = shape.canEdit();
        DropdownPopup.setItemEnabled(items, 20, editable);
        DropdownPopup.setItemSelected(items, 20, shape.isFlippedX());
        DropdownPopup.setItemEnabled(items, 21, editable);
        DropdownPopup.setItemSelected(items, 21, shape.isFlippedY());
        // Groups always have ids 0, 3 and 5 disabled, overriding the flags set above.
        if (itemType == 6) {
            DropdownPopup.setItemEnabled(items, 0, false);
            DropdownPopup.setItemEnabled(items, 3, false);
            DropdownPopup.setItemEnabled(items, 5, false);
        }
        DropdownPopup menu = new DropdownPopup(context);
        menu.buildItems(items, 2, 2, menuItemListener);
        if (isPreviewMode()) {
            menu.showAbove(moreButton);
        } else {
            // Outside preview mode, the menu drops down beside the button, raised by four button
            // heights.
            menu.showDropDownAt(moreButton, moreButton.getWidth(), -moreButton.getHeight() * 4);
        }
    }

    /**
     * Mask add/edit dialog. An existing mask is copied into proto; a new one takes routes as its
     * source plus the saved ".AddMask" defaults. The preview view holds the working border,
     * opacity, gradient, fit and invert values, and button 0 reads them from the preview, not from
     * proto.
     */
    private void showMaskEditor(final MaskObject shape, ShapeInfo routes) {
        final Context context = getContext();
        final AlertDialogController dialog = new AlertDialogController(context);
        getPhotoView().getObjectManager().setFocusedObject(shape);
        final boolean newShape = shape == null;
        final MaskObject proto = new MaskObject(context);
        if (shape != null) {
            proto.copyFrom(shape);
        } else {
            proto.setSource(routes);
            proto.setAlpha(SettingsDatabase.getInstance().getInt(getPanelName() + ".AddMask.Alpha", proto.getAlpha()));
            proto.setShadowAngle(SettingsDatabase.getInstance().getInt(getPanelName() + ".AddMask.ShadowAngle", proto.getShadowAngle()));
            proto.setShadowColor(SettingsDatabase.getInstance().getInt(getPanelName() + ".AddMask.ShadowColor", proto.getShadowColor()));
            proto.setOutlineSize(SettingsDatabase.getInstance().getInt(getPanelName() + ".AddMask.OutlineSize", proto.getOutlineSize()));
            proto.getFillStyle2().parseSpec(SettingsDatabase.getInstance().getString(getPanelName() + ".AddMask.FillColor", proto.getFillStyle2().toSpecString()));
            proto.resetLockRatio(SettingsDatabase.getInstance().getBoolean(getPanelName() + ".AddMask.KeepAspectRatio", proto.isKeepAspectRatio()));
            proto.setInverted(SettingsDatabase.getInstance().getBoolean(getPanelName() + ".AddMask.Inverted", proto.isInverted()));
        }
        int padding = ResourceUtils.dpToPx(context, 8);
        int halfPadding = ResourceUtils.dpToPx(context, 4);
        final ColorStateList tint = ResourceUtils.getIconTint(context);
        LinearLayout content = new LinearLayout(context);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setPadding(padding, padding, padding, halfPadding);
        // Every control below edits this preview, and onClose stores its state.
        final GradientPreviewView display = new GradientPreviewView(context);
        display.setShape(proto.getFillStyle());
        display.setBorderPercent(proto.getOutlineSize());
        display.setGradientAlpha(proto.getAlpha());
        display.setGradient(proto.getFillStyle2());
        display.setFitToView(proto.isKeepAspectRatio());
        display.setInvert(proto.isInverted());
        content.addView(display, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT, 1.0f));
        TextView label = ViewUtils.createStartAlignedTextView(context);
        label.setText(ResourceUtils.getString(context, 663));
        label.setPadding(0, 0, 0, padding);
        content.addView(label);
        final ColorPickerView2 colorPicker = new ColorPickerView2(context);
        colorPicker.setColor(display.getGradient());
        colorPicker.setPickerEnabled(true);
        colorPicker.setOnEventListener(new ColorPickerView2.ColorChangeListener() {
            @Override
            public void onPickerOpened(ColorPickerView2 picker) {
                // While the color picker is open, this dialog hides and the picker is tracked as
                // activePopup so event 21 can feed it colors.
                dialog.setVisible(false);
                getPhotoView().setColorPickerActive(true, false);
                activePopup = picker;
            }

            @Override
            public void onPickerClosed(ColorPickerView2 picker) {
                activePopup = null;
                dialog.setVisible(true);
            }

            @Override
            public void onColorChanged(ColorPickerView2 picker, ShapeGradient gradient) {
                display.setGradient(gradient);
            }
        });
        content.addView(colorPicker, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        final LinearLayout controls = new LinearLayout(context);
        controls.setOrientation(LinearLayout.HORIZONTAL);
        controls.setGravity(Gravity.CENTER_VERTICAL);
        controls.setPadding(0, padding, 0, 0);
        content.addView(controls);
        LinearLayout.LayoutParams stretchParams = new LinearLayout.LayoutParams(0,
                ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f);
        AppCompatButton borderButton = ViewUtils.createPlainButton(context);
        borderButton.setText(ResourceUtils.getString(context, 630));
        borderButton.setSingleLine(true);
        borderButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showFillPopup(context, display, controls);
            }
        });
        controls.addView(borderButton, stretchParams);
        AppCompatButton opacityButton = ViewUtils.createPlainButton(context);
        opacityButton.setText(ResourceUtils.getString(context, 103));
        opacityButton.setSingleLine(true);
        opacityButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showAlphaPopup(context, display, controls);
            }
        });
        controls.addView(opacityButton, stretchParams);
        AppCompatImageButton fitToggle = ViewUtils.createImageButton(context);
        fitToggle.setImageDrawable(ResourceUtils.getTintedDrawable(context, DrawableIds.ic_fit, tint));
        fitToggle.setSelected(display.isFitToView());
        fitToggle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                boolean selected = !view.isSelected();
                view.setSelected(selected);
                display.setFitToView(selected);
            }
        });
        controls.addView(fitToggle);
        final ImageButton invertToggle = ViewUtils.createImageButton(context);
        invertToggle.setImageDrawable(ResourceUtils.getTintedDrawable(context, DrawableIds.ic_invert, tint));
        invertToggle.setSelected(display.isInvert());
        invertToggle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                display.setInvert(!display.isInvert());
                invertToggle.setSelected(display.isInvert());
            }
        });
        controls.addView(invertToggle);
        dialog.setButtonText(1, ResourceUtils.getString(context, 52));
        dialog.setButtonText(0, ResourceUtils.getString(context, 54));
        dialog.setButtonListener(new AlertDialogController.OnButtonClickListener() {
            @Override
            public void onClick2(AlertDialogController alertDialogController, int which) {
                if (which == 0) {
                    if (newShape) {
                        // A new mask needs its bitmap prepared before it is added; a failure shows
                        // an error and keeps the dialog open.
                        proto.setOutlineSize(display.getBorderPercent());
                        proto.setAlpha(display.getGradientAlpha());
                        proto.setFillStyle(display.getGradient());
                        proto.resetLockRatio(display.isFitToView());
                        proto.setInverted(display.isInvert());
                        try {
                            proto.prepareBitmap();
                        } catch (LException e) {
                            Logger.error(e);
                            ErrorReports.showError(getContext(), 45, e, true);
                            return;
                        }
                        getPhotoView().addObject(proto);
                    } else {
                        // An existing mask is updated in place, then reset, its ratio lock
                        // reapplied and a redraw requested.
                        shape.setOutlineSize(display.getBorderPercent());
                        shape.setAlpha(display.getGradientAlpha());
                        shape.setFillStyle(display.getGradient());
                        shape.resetLockRatio(display.isFitToView());
                        shape.setInverted(display.isInvert());
                        shape.onReset();
                        shape.applyLockRatio();
                        shape.markNeedsRedraw();
                        getPhotoView().postInvalidate();
                        getPhotoView().refreshObject(shape);
                        getPhotoView().getObjectManager().bringToFront(shape);
                    }
                }
                alertDialogController.dismiss3();
            }
        });
        dialog.setCloseListener(new AlertDialogController.OnCloseListener() {
            @Override
            public void onClose(AlertDialogController alertDialogController) {
                // Runs however the dialog closes, so the preview state becomes the default for the
                // next new mask even after a cancel.
                SettingsDatabase.getInstance().putInt(getPanelName() + ".AddMask.OutlineSize", display.getBorderPercent());
                SettingsDatabase.getInstance().putInt(getPanelName() + ".AddMask.Alpha", display.getGradientAlpha());
                SettingsDatabase.getInstance().putString(getPanelName() + ".AddMask.FillColor", display.getGradient().toSpecString());
                SettingsDatabase.getInstance().putBoolean(getPanelName() + ".AddMask.KeepAspectRatio", display.isFitToView());
                SettingsDatabase.getInstance().putBoolean(getPanelName() + ".AddMask.Inverted", display.isInvert());
            }
        });
        dialog.setCustomView(content);
        dialog.setCustomViewMode(0);
        dialog.setPercents(100, 0);
        dialog.show();
    }

    /**
     * Slider popup for the preview's opacity, range 0 to 255 with live updates; the popup is at
     * least as wide as the controls row.
     */
    private static void showAlphaPopup(Context context, final GradientPreviewView display, View window) {
        DropdownPopup popup = new DropdownPopup(context);
        int padding = ResourceUtils.dpToPx(context, 6);
        LinearLayout content = new LinearLayout(context);
        content.setPadding(padding, padding, padding, padding);
        content.setGravity(Gravity.CENTER_VERTICAL);
        content.setOrientation(LinearLayout.HORIZONTAL);
        content.setMinimumWidth(popup.adjustWidth(window.getWidth()));
        LabeledSlider slider = new LabeledSlider(context);
        slider.setRange(0, 255);
        slider.setProgress(display.getGradientAlpha());
        slider.setOnSliderChangeListener(new LabeledSlider.OnSliderChangeListener() {
            @Override
            public String formatLabel(int value) {
                return null;
            }

            @Override
            public void onProgressChanged3(LabeledSlider slider, int percent, boolean fromUser) {
                display.setGradientAlpha(percent);
            }

            @Override
            public void onSliderStart(LabeledSlider slider) {
            }

            @Override
            public void onSliderStop(LabeledSlider slider) {
            }
        });
        slider.addStepButton(null);
        content.addView(slider, new LinearLayout.LayoutParams(0,
                ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f));
        popup.setContentView(content);
        popup.showAbove(window);
    }

    /**
     * Slider popup for the preview's border percent, range 0 to 100, with labels formatted as
     * percentages.
     */
    private static void showFillPopup(Context context, final GradientPreviewView display, View window) {
        DropdownPopup popup = new DropdownPopup(context);
        int padding = ResourceUtils.dpToPx(context, 6);
        LinearLayout content = new LinearLayout(context);
        content.setPadding(padding, padding, padding, padding);
        content.setGravity(Gravity.CENTER_VERTICAL);
        content.setOrientation(LinearLayout.HORIZONTAL);
        content.setMinimumWidth(popup.adjustWidth(window.getWidth()));
        LabeledSlider slider = new LabeledSlider(context);
        slider.setRange(0, 100);
        slider.setProgress(display.getBorderPercent());
        slider.setOnSliderChangeListener(new LabeledSlider.OnSliderChangeListener() {
            @Override
            public String formatLabel(int percent) {
                return FormatUtils.formatPercentLong(percent);
            }

            @Override
            public void onProgressChanged3(LabeledSlider slider, int percent, boolean fromUser) {
                display.setBorderPercent(percent);
            }

            @Override
            public void onSliderStart(LabeledSlider slider) {
            }

            @Override
            public void onSliderStop(LabeledSlider slider) {
            }
        });
        slider.addStepButton(null);
        content.addView(slider, new LinearLayout.LayoutParams(0,
                ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f));
        popup.setContentView(content);
        popup.showAbove(window);
    }

    /**
     * Callbacks from the floating option panel: updates refresh the object, changes commit an
     * edit, and a shown picker is tracked as activePopup until the panel dismisses it.
     */
    private final OptionPanelBuilder.EditCallback transformListener = new OptionPanelBuilder.EditCallback() {
        @Override
        public void notifyUpdated(BaseShape shape) {
            getPhotoView().refreshObject(shape);
        }

        @Override
        public void notifyChanged(BaseShape shape, int option) {
            getPhotoView().commitEdit();
        }

        @Override
        public void notifyDismissed() {
            activePopup = null;
        }

        @Override
        public void notifySelected(PickerDialog dialog) {
            getPhotoView().setColorPickerActive(true, false);
            activePopup = dialog;
        }
    };

    /**
     * Stores the layer saver's option bits only while this is the current panel; event 1 reads
     * them back for request groups 6040 and 6050.
     */
    @Override
    public void onSaveState(Bundle outState) {
        super.onSaveState(outState);
        if (isCurrentPanel()) {
            outState.putInt(getPanelName() + ".LayerSaverOptions", layerSaver.getOptions());
        }
    }

    @Override
    public boolean isAvailable() {
        return !getPhotoView().isReadOnly();
    }

    @Override
    public String getPanelName() {
        return "Object";
    }

    @Override
    public int getPanelId() {
        return 128;
    }

    /**
     * Back is not allowed while keep-auto-save is on.
     */
    @Override
    protected boolean allowsBack() {
        return !getPhotoView().getKeepAutoSave();
    }

    /**
     * Every result goes to the layer saver; image picker results reach the image editor through
     * its result listener instead.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        layerSaver.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Shared by the menu presenter, blend mode picker, quad transform and text-on-path editors:
     * redraw and refresh the changed object.
     */
    private final ChangeListener objectChangeListener = new ChangeListener() {
        @Override
        public void onChanged(BaseShape shape) {
            getPhotoView().postInvalidate();
            getPhotoView().refreshObject(shape);
        }
    };

    /**
     * Tracks focus of the floating option panel. Gaining focus puts its target into editing mode.
     * Losing focus leaves editing, stores some edited values as defaults for new objects (skipped
     * for mode 4), refreshes the object and, for some modes, brings it to front. The mode is the
     * menu id passed to applyMenuAction.
     */
    @Override
    public void onFocusChanged(boolean hasFocus) {
        super.onFocusChanged(hasFocus);
        if (pendingTool == null) return;
        int mode = pendingTool.getMode();
        BaseShape shape = pendingTool.getTarget();
        if (shape == null) return;
        if (hasFocus) {
            getPhotoView().enterEditing(shape);
        } else {
            getPhotoView().leaveEditing();
            if (mode != 4) {
                // Remember the last used values as defaults for new objects
                if (shape instanceof GraphicTextObject) {
                    TextEditorDialog.updateHistory(getPanelName(), (GraphicTextObject) shape);
                } else if (shape instanceof GraphicBitmapObject) {
                    // For images: mode 7 stores alpha, mode 18 stores shadow angle and color, and
                    // mode 9 resets the cached bitmap without storing anything.
                    if (mode == 7) {
                        SettingsDatabase.getInstance().putInt(getPanelName() + ".AddImage.Alpha", shape.getAlpha());
                    } else if (mode == 18) {
                        SettingsDatabase.getInstance().putInt(getPanelName() + ".AddImage.ShadowAngle", shape.getShadowAngle());
                        SettingsDatabase.getInstance().putInt(getPanelName() + ".AddImage.ShadowColor", shape.getShadowColor());
                    } else if (mode == 9) {
                        ((GraphicBitmapObject) shape).resetCache();
                    }
                } else if (shape instanceof GraphicShape) {
                    GraphicShape shape2 = (GraphicShape) shape;
                    // Mode 13 on a shape calls onUpdate; any other mode lets ShapeEditorView store
                    // the shape setting tied to that mode.
                    if (mode == 13) {
                        shape2.onUpdate();
                    } else {
                        ShapeEditorView.writeShapeSetting(getPanelName(), shape2, mode);
                    }
                } else if (shape instanceof MaskObject) {
                    if (mode == 7) {
                        SettingsDatabase.getInstance().putInt(getPanelName() + ".AddMask.Alpha", shape.getAlpha());
                    } else if (mode == 8 || mode == 10) {
                        SettingsDatabase.getInstance().putString(getPanelName() + ".AddMask.FillColor", ((MaskObject) shape).getFillStyle2().toSpecString());
                    } else if (mode == 18) {
                        SettingsDatabase.getInstance().putInt(getPanelName() + ".AddMask.ShadowAngle", shape.getShadowAngle());
                        SettingsDatabase.getInstance().putInt(getPanelName() + ".AddMask.ShadowColor", shape.getShadowColor());
                    }
                }
            }
            getPhotoView().refreshObject(shape);
            // Modes 7 to 17, 20 and 21 bring the object to front; mode 18, for example, does not.
            if (mode == 7 ||
                    mode == 8 ||
                    mode == 9 ||
                    mode == 10 ||
                    mode == 11 ||
                    mode == 12 ||
                    mode == 13 ||
                    mode == 14 ||
                    mode == 15 ||
                    mode == 16 ||
                    mode == 17 ||
                    mode == 20 ||
                    mode == 21) {
                getPhotoView().getObjectManager().bringToFront(shape);
            }
        }
    }

}
