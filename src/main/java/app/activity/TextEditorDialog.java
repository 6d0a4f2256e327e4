/*
 * Builds a tabbed editor for one text layer. The constructor creates a preview, text, layer and
 * effects pages, an advanced page only when the host allows it, and a preset toolbar. Most
 * controls write straight into the GraphicTextObject and mirror the value into the preview, while
 * text, wrap, angle and size stay in their widgets until syncToLayer copies them over. Styles move
 * between the layer and SettingsDatabase presets through buildStyleMap (layer to map) and
 * loadStyle (entry to layer, widgets and preview). The popup field holds the picker that is open
 * so that dismiss and setPickerColor can reach it.
 */
package app.activity;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageButton;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import app.core.CoreActivity;
import app.database.SettingsDatabase;
import ui.drawable.PatternDrawable;
import app.filename.NameInputLayout;
import app.filename.PresetToolbar;
import app.storage2.FormatUtils;
import app.storage2.TemplateFormatter;
import app.image.BitmapSession;
import lib.widget.AlertDialogController;
import lib.widget.ColorPickerView2;
import lib.widget.DividerView;
import lib.widget.DraggableAdapter;
import lib.widget.DropdownPopup;
import lib.widget.ErrorReports;
import lib.widget.LabeledSlider;
import lib.widget.PickerDialog;
import lib.widget.ScrollContainer;
import lib.widget.StepperView;
import lib.widget.TabStripLayout;
import lib.widget.ViewUtils;
import logging.Logger;
import app.resources3.DimenIds;
import app.resources3.DrawableIds;
import app.shape.BaseShape;
import app.shape.ChangeListener;
import app.shape.FontFace;
import app.shape.GraphicTextObject;
import app.shape.QuadTransform;
import app.shape.ShapeGradient;
import app.shape.TextOnPath;
import app.storage.DeviceInfo;
import app.stringkeys.ResourceUtils;

/**
 * Implements three callbacks. The cancel callback lets onCancel resize the preview. The text
 * callback receives symbol, date and history picks through onTextChosen. The picker interface lets
 * an outer owner call dismiss and setPickerColor on whichever color picker or effect panel is
 * open.
 */
public class TextEditorDialog
    implements AlertDialogController.OnCancelListener,
               TextDialogs.TextCallback,
               PickerDialog {

	/**
	 * Builds every view in a fixed order, because later steps such as setFont and the update*Label
	 * calls write into widgets that must already exist. isNew decides where the wrap settings are
	 * read from and how the perspective button prepares its working copy. host supplies the
	 * settings map, the history key prefix, the palette and the picker and advanced flags.
	 */
	public TextEditorDialog(Context context, GraphicTextObject layer, boolean isNew, EditorHost host) {
		this.layer   = layer;
		this.context = context;
		this.host    = host;
		this.settings = host.getSettings();
		// 6dp, used as the top padding of padded sections and of the three color buttons.
		this.padding = ResourceUtils.dpToPx(context, 6);
		// The same LayoutParams instances are handed to many addView calls, so changing a field on
		// one of them later would change every view that uses it.
		this.matchWidthParams = new LinearLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		this.wrapMatchParams = new LinearLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
		this.wrapParams = new LinearLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		this.weightParams = new LinearLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT, 1.f);
		this.weightWrapParams = new LinearLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, 1.f);
		this.zeroWidthParams = new LinearLayout.LayoutParams(
				0, LayoutParams.WRAP_CONTENT, 1.f);
		// Kept as a separate instance from zeroWidthParams because it carries an 8dp start margin
		// that the shared zero-width params must not get.
		this.zeroWidthMarginParams = new LinearLayout.LayoutParams(
				0, LayoutParams.WRAP_CONTENT, 1.f);
		this.zeroWidthMarginParams.setMarginStart(ResourceUtils.dpToPx(context, 8));
		this.zeroWidthMatchParams = new LinearLayout.LayoutParams(
				0, LayoutParams.MATCH_PARENT, 1.f);
		// A fixed 100dp label column, so the sliders and buttons to the right of their labels
		// start at the same x on every row.
		this.labelParams = new LinearLayout.LayoutParams(
				ResourceUtils.dpToPx(context, 100), LayoutParams.WRAP_CONTENT);
		final ColorStateList iconTint = ResourceUtils.getIconTint(context);

		// Root layout
		root = new LinearLayout(context);
		root.setOrientation(LinearLayout.VERTICAL);
		root.setGravity(Gravity.CENTER_HORIZONTAL);
		final int basePadding = ResourceUtils.dpToPx(context, 4);
		root.setPadding(basePadding, basePadding, basePadding, 0);
		root.setFocusableInTouchMode(true);

		// Preview view
		preview = new EditorView(context);
		// Forces left-to-right layout on the preview so that it is not mirrored in right-to-left
		// locales.
		preview.setLayoutDirection(View.LAYOUT_DIRECTION_LTR);
		preview.setBackground(PatternDrawable.create(context, 0));

		// Preview height, adjusted later to the screen height
		headerParams = new LinearLayout.LayoutParams(
				LayoutParams.MATCH_PARENT,
				ResourceUtils.dpToPx(context, 56));
		// headerParams is kept as a field because onCancel later replaces its height, 56dp or
		// 64dp, depending on the screen height.
		root.addView(preview, headerParams);

		// Tab strip
		tabs = new TabStripLayout(context);
		tabs.setAutoMode(true);
		// Pages are added to tabPages in the same order as their tabs, so tab index n shows page
		// n. The advanced page and its tab are added together only when host.isAdvanced(), giving
		// three or four tabs.
		final ScrollContainer tabPages = new ScrollContainer(context);
		final ScrollView textScroll = new ScrollView(context);
		// Fill-viewport lets the text page stretch to the visible height, so the weighted text
		// field can grow into the space that is left.
		textScroll.setFillViewport(true);
		textScroll.setScrollbarFadingEnabled(false);
		tabPages.addView(textScroll);
		tabs.addTab(ResourceUtils.getString(context, 616));

		final ScrollView layerScroll = new ScrollView(context);
		layerScroll.setScrollbarFadingEnabled(false);
		tabPages.addView(layerScroll);
		tabs.addTab(ResourceUtils.getString(context, 643));

		final ScrollView effectsScroll = new ScrollView(context);
		effectsScroll.setScrollbarFadingEnabled(false);
		tabPages.addView(effectsScroll);
		tabs.addTab(ResourceUtils.getString(context, 644));

		final ScrollView advancedScroll = new ScrollView(context);
		advancedScroll.setScrollbarFadingEnabled(false);
		if (host.isAdvanced()) {
			tabPages.addView(advancedScroll);
			tabs.addTab(ResourceUtils.getString(context, 645));
		}

		// Restore previously selected tab
		int selectedTab = 0;
		// The last tab used is stored as a string custom property on the layer. A value that does
		// not parse leaves idx at 0. A value outside the current tab count falls back to the first
		// tab, for example an index of 3 saved while the advanced tab existed, read back when only
		// three tabs are shown.
		final String tabIndexStr = (String) layer.getCustomProperty("TextBoxTabIndex");
		if (tabIndexStr != null) {
			int idx = 0;
			try {
				idx = Integer.parseInt(tabIndexStr);
			} catch (Exception ignored) {}
			if (idx >= 0 && idx < tabs.getTabCount()) {
				selectedTab = idx;
			}
		}
		tabs.setSelectedItem(selectedTab);
		// Each tab text event stores the new index back on the layer and hides the soft keyboard,
		// so the text field's keyboard does not stay over other pages.
		tabs.addTabTextListener(new TabStripLayout.OnTabTextListener() {
			@Override
			public void onTabText(int tabIndex, String tabText) {
				TextEditorDialog.this.layer.putCustomProperty(
						"TextBoxTabIndex", "" + tabIndex);
				ViewUtils.hideKeyboard(TextEditorDialog.this.root);
			}
		});
		tabs.setupWithPageLayout(tabPages);
		root.addView(tabs, matchWidthParams);
		// Weight 1 with MATCH_PARENT height lets the pages take whatever height is left between
		// the tab strip and the bottom toolbar.
		root.addView(tabPages, new LinearLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, 1.f));

		// --- Tab 1: Text content ---
		final LinearLayout textLayout = new LinearLayout(this.context);
		textLayout.setOrientation(LinearLayout.VERTICAL);
		textScroll.addView(textLayout);

		// Text input
		textInput = ViewUtils.createMultiLineEditText(this.context);
		textInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
		ViewUtils.setImeAction(textInput, 6);
		textInput.setGravity(Gravity.TOP);
		textInput.setMinLines(5);
		textInput.setText(layer.getText());
		ViewUtils.moveCursorToEnd(textInput);
		// Each keystroke only relabels the preview. The layer's text is not changed here;
		// syncToLayer copies it, together with the wrap settings, when validate or the warp and
		// perspective buttons run.
		final TextWatcher textWatcher = new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				TextEditorDialog.this.preview.setLabel(
						s.toString(), TextEditorDialog.this.settings);
			}
			@Override
			public void afterTextChanged(Editable s) {}
		};
		textInput.addTextChangedListener(textWatcher);
		ViewUtils.disallowScrollOnTouch(textInput, textScroll);
		// Seeds the preview directly, because setText on the field ran before the watcher was
		// attached and so did not reach the preview.
		preview.setLabel(layer.getText(), settings);
		LinearLayout.LayoutParams inputParams = new LinearLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, 1.f);
		inputParams.rightMargin = inputParams.leftMargin = ResourceUtils.dpToPx(this.context, 8);
		textLayout.addView(textInput, inputParams);
		// The action row is added without top padding so that it sits close under the text field.
		final LinearLayout actionRow = addSection(textLayout, false);

		// Wrap text button
		wrapButton = ViewUtils.createButton(this.context);
		wrapButton.setSingleLine(true);
		wrapButton.setEllipsize(TextUtils.TruncateAt.END);
		wrapButton.setText(ResourceUtils.getString(this.context, 646));
		// Opens the wrap dialog with saveToPrefs true, so the choices made there also become the
		// defaults for later new layers.
		wrapButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				TextEditorDialog.this.showWrapDialog(true);
			}
		});

		// Restore wrap settings from preferences or layer
		if (isNew) {
			// A new layer takes its wrap length (24 when nothing is stored), break-word flag and
			// on or off state from settings under the history key. The button shows as selected
			// only when the length is positive and the stored flag is true, so a stored length of
			// 0 keeps wrapping off.
			wrapLength = SettingsDatabase.getInstance().getInt(host.getHistoryKey() + ".AddText.WrapTextLength", 24);
			wrapBreakWord = SettingsDatabase.getInstance().getBoolean(host.getHistoryKey() + ".AddText.WrapTextBreakWord", false);
			wrapButton.setSelected(wrapLength > 0 && SettingsDatabase.getInstance().getBoolean(host.getHistoryKey() + ".AddText.WrapText", false));
		} else {
			// An existing layer with a positive wrap length is treated as wrapped and keeps its
			// own length and break-word flag. Otherwise the stored defaults are loaded only to
			// prefill the wrap dialog, and the button stays unselected so that syncToLayer passes
			// no wrapping.
			int layerWrapLen = layer.getWrapLength();
			if (layerWrapLen > 0) {
				wrapLength = layerWrapLen;
				wrapBreakWord = layer.isWrapBreakWord();
				wrapButton.setSelected(true);
			} else {
				wrapLength = SettingsDatabase.getInstance().getInt(
						host.getHistoryKey() + ".AddText.WrapTextLength", 24);
				wrapBreakWord = SettingsDatabase.getInstance().getBoolean(host.getHistoryKey() + ".AddText.WrapTextBreakWord", false);
				wrapButton.setSelected(false);
			}
		}
		actionRow.addView(wrapButton, weightParams);

		// The symbol, date and history dialogs all receive this editor as their callback, so their
		// picks arrive in onTextChosen.
		final AppCompatImageButton symbolButton = ViewUtils.createImageButton(this.context);
		symbolButton.setImageDrawable(ResourceUtils.getTintedDrawable(
				this.context, DrawableIds.ic_symbol, iconTint));
		symbolButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				TextDialogs.showSymbolDialog(TextEditorDialog.this.context,
						TextEditorDialog.this, TextEditorDialog.this.host.getHistoryKey());
			}
		});
		actionRow.addView(symbolButton, weightParams);

		final AppCompatImageButton dateButton = ViewUtils.createImageButton(this.context);
		dateButton.setImageDrawable(ResourceUtils.getTintedDrawable(
				this.context, DrawableIds.ic_date, iconTint));
		dateButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				TextDialogs.showDateDialog(TextEditorDialog.this.context, TextEditorDialog.this);
			}
		});
		actionRow.addView(dateButton, weightParams);

		// Opens the text history for this host's key. Picks come back through onTextChosen, like
		// the symbol and date buttons.
		pasteButton = ViewUtils.createImageButton(this.context);
		pasteButton.setImageDrawable(ResourceUtils.getTintedDrawable(
				this.context, DrawableIds.ic_plus, iconTint));
		pasteButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				TextDialogs.showHistoryDialog(TextEditorDialog.this.context,
						TextEditorDialog.this, TextEditorDialog.this.host.getHistoryKey());
			}
		});
		actionRow.addView(pasteButton, weightParams);

		// Color picker buttons
		final boolean pickerEnabled = host.isPickerEnabled();
		// The three color buttons share one pickerEnabled flag from the host, and each gets the
		// 6dp top padding.
		colorFillButton = new ColorPickerView2(this.context);
		colorFillButton.setText(ResourceUtils.getString(context, 616));
		colorFillButton.setPickerEnabled(pickerEnabled);
		colorFillButton.setPadding(0, padding, 0, 0);
		textLayout.addView(colorFillButton, matchWidthParams);
		colorOutlineButton = new ColorPickerView2(this.context);
		colorOutlineButton.setText(ResourceUtils.getString(context, 630));
		colorOutlineButton.setPickerEnabled(pickerEnabled);
		colorOutlineButton.setPadding(0, padding, 0, 0);
		textLayout.addView(colorOutlineButton, matchWidthParams);
		colorBackgroundButton = new ColorPickerView2(this.context);
		colorBackgroundButton.setText(ResourceUtils.getString(context, 634));
		colorBackgroundButton.setPickerEnabled(pickerEnabled);
		colorBackgroundButton.setPadding(0, padding, 0, 0);
		textLayout.addView(colorBackgroundButton, matchWidthParams);
		// One listener serves all three color buttons and tells them apart by identity against the
		// fields. Each branch writes the new gradient into the layer and the preview, then
		// refreshes the gradient angle text on the effects tab.
		final ColorPickerView2.ColorChangeListener colorChangeListener = new ColorPickerView2.ColorChangeListener() {
			@Override
			public void onColorChanged(ColorPickerView2 view, ShapeGradient newColor) {
				if (view == TextEditorDialog.this.colorFillButton) {
					TextEditorDialog.this.layer.setFillColor(newColor);
					TextEditorDialog.this.preview.setFillColor(newColor);
					TextEditorDialog.this.updateRotationLabel();
				} else if (view == TextEditorDialog.this.colorOutlineButton) {
					TextEditorDialog.this.layer.setOutlineColor(newColor);
					TextEditorDialog.this.preview.setOutlineColor(newColor);
					TextEditorDialog.this.updateRotationLabel();
				} else if (view == TextEditorDialog.this.colorBackgroundButton) {
					TextEditorDialog.this.layer.setBackgroundColor(newColor);
					TextEditorDialog.this.preview.setTextBackgroundColor(newColor);
					TextEditorDialog.this.updateRotationLabel();
				}
			}
			@Override
			public void onPickerOpened(ColorPickerView2 view) {
				TextEditorDialog.this.onPickerOpened();
				TextEditorDialog.this.popup = view;
			}
			@Override
			public void onPickerClosed(ColorPickerView2 view) {
				TextEditorDialog.this.popup = null;
				TextEditorDialog.this.onPickerClosed();
			}
		};
		colorFillButton.setOnEventListener(colorChangeListener);
		colorOutlineButton.setOnEventListener(colorChangeListener);
		colorBackgroundButton.setOnEventListener(colorChangeListener);

		// --- Tab 2: Layer properties ---
		final LinearLayout layerLayout = new LinearLayout(this.context);
		layerLayout.setOrientation(LinearLayout.VERTICAL);
		layerScroll.addView(layerLayout);

		// Alpha slider
		alphaSlider = new LabeledSlider(this.context);
		// Alpha uses the full 0 to 255 range. Each change goes to both the layer and the preview
		// at once.
		alphaSlider.setRange(0, 255);
		alphaSlider.setProgress(layer.getAlpha());
		alphaSlider.setOnSliderChangeListener(new LabeledSlider.OnSliderChangeListener() {
			@Override
			public void onProgressChanged3(LabeledSlider slider, int value, boolean fromUser) {
				TextEditorDialog.this.layer.setAlpha(value);
				TextEditorDialog.this.preview.setTextAlpha(value);
			}
			@Override
			public void onSliderStart(LabeledSlider slider) {}
			@Override
			public void onSliderStop(LabeledSlider slider) {}
			@Override
			public String formatLabel(int progress) {
				return null;
			}
		});
		final StepperView alphaStepper = new StepperView(this.context);
		alphaStepper.setText(ResourceUtils.getString(context, 103));
		alphaStepper.setMaxLines(2);
		alphaStepper.setSlider(alphaSlider);
		preview.setTextAlpha(layer.getAlpha());
		final LinearLayout alphaRow = addSection(layerLayout, true);
		alphaRow.addView(alphaStepper, labelParams);
		alphaRow.addView(alphaSlider, zeroWidthParams);

		// Outline size slider
		outlineSizeSlider = new LabeledSlider(this.context);
		// Outline width, from 0 to 100. A change updates both the layer and the preview.
		outlineSizeSlider.setRange(0, 100);
		outlineSizeSlider.setProgress(layer.getOutlineSize());
		outlineSizeSlider.setOnSliderChangeListener(new LabeledSlider.OnSliderChangeListener() {
			@Override
			public void onProgressChanged3(LabeledSlider slider, int value, boolean fromUser) {
				TextEditorDialog.this.layer.setOutlineSize(value);
				TextEditorDialog.this.preview.setOutlineSize(value);
			}
			@Override
			public void onSliderStart(LabeledSlider slider) {}
			@Override
			public void onSliderStop(LabeledSlider slider) {}
			@Override
			public String formatLabel(int progress) {
				return FormatUtils.formatCount(progress);
			}
		});
		final StepperView outlineStepper = new StepperView(this.context);
		outlineStepper.setText(ResourceUtils.getString(context, 630));
		outlineStepper.setMaxLines(2);
		outlineStepper.setSlider(outlineSizeSlider);
		preview.setOutlineSize(layer.getOutlineSize());
		final LinearLayout outlineRow = addSection(layerLayout, true);
		outlineRow.addView(outlineStepper, labelParams);
		outlineRow.addView(outlineSizeSlider, zeroWidthParams);

		// Letter spacing slider
		letterSpacingSlider = new LabeledSlider(this.context);
		// Letter spacing can go negative, from -25 to 25, so the label shows signed counts.
		letterSpacingSlider.setRange(-25, 25);
		letterSpacingSlider.setProgress(layer.getLetterSpacing());
		letterSpacingSlider.setOnSliderChangeListener(new LabeledSlider.OnSliderChangeListener() {
			@Override
			public void onProgressChanged3(LabeledSlider slider, int value, boolean fromUser) {
				TextEditorDialog.this.layer.setLetterSpacing(value);
				TextEditorDialog.this.preview.setLetterSpacing(value);
			}
			@Override
			public void onSliderStart(LabeledSlider slider) {}
			@Override
			public void onSliderStop(LabeledSlider slider) {}
			@Override
			public String formatLabel(int progress) {
				return FormatUtils.formatCount(progress);
			}
		});
		final StepperView spacingStepper = new StepperView(this.context);
		spacingStepper.setText(ResourceUtils.getString(context, 649));
		spacingStepper.setMaxLines(2);
		spacingStepper.setSlider(letterSpacingSlider);
		preview.setLetterSpacing(layer.getLetterSpacing());
		final LinearLayout spacingRow = addSection(layerLayout, true);
		spacingRow.addView(spacingStepper, labelParams);
		spacingRow.addView(letterSpacingSlider, zeroWidthParams);

		// Line height slider
		lineHeightSlider = new LabeledSlider(this.context);
		// Line height runs from 50 to 150.
		lineHeightSlider.setRange(50, 150);
		lineHeightSlider.setProgress(layer.getLineHeight());
		lineHeightSlider.setOnSliderChangeListener(new LabeledSlider.OnSliderChangeListener() {
			@Override
			public void onProgressChanged3(LabeledSlider slider, int value, boolean fromUser) {
				TextEditorDialog.this.layer.setLineHeight(value);
				TextEditorDialog.this.preview.setLineHeight(value);
			}
			@Override
			public void onSliderStart(LabeledSlider slider) {}
			@Override
			public void onSliderStop(LabeledSlider slider) {}
			@Override
			public String formatLabel(int progress) {
				return FormatUtils.formatCount(progress);
			}
		});
		final StepperView heightStepper = new StepperView(this.context);
		heightStepper.setText(ResourceUtils.getString(context, 650));
		heightStepper.setMaxLines(2);
		heightStepper.setSlider(lineHeightSlider);
		preview.setLineHeight(layer.getLineHeight());
		final LinearLayout heightRow = addSection(layerLayout, true);
		heightRow.addView(heightStepper, labelParams);
		heightRow.addView(lineHeightSlider, zeroWidthParams);

		// Padding X slider
		paddingXSlider = new LabeledSlider(this.context);
		// Horizontal padding, from 0 to 100. Only the layer is updated, because the preview has no
		// padding setter in this code. loadStyle clamps stored values into the same range.
		paddingXSlider.setRange(0, 100);
		paddingXSlider.setProgress(layer.getPaddingX());
		paddingXSlider.setOnSliderChangeListener(new LabeledSlider.OnSliderChangeListener() {
			@Override
			public void onProgressChanged3(LabeledSlider slider, int value, boolean fromUser) {
				TextEditorDialog.this.layer.setPaddingX(value);
			}
			@Override
			public void onSliderStart(LabeledSlider slider) {}
			@Override
			public void onSliderStop(LabeledSlider slider) {}
			@Override
			public String formatLabel(int progress) {
				return FormatUtils.formatCount(progress);
			}
		});
		final StepperView paddingXStepper = new StepperView(this.context);
		// The label is the string for key 119 followed by a literal axis suffix. The Y row below
		// does the same with "(Y)".
		paddingXStepper.setText(ResourceUtils.getString(context, 119) + "(X)");
		paddingXStepper.setMaxLines(2);
		paddingXStepper.setSlider(paddingXSlider);
		final LinearLayout paddingXRow = addSection(layerLayout, true);
		paddingXRow.addView(paddingXStepper, labelParams);
		paddingXRow.addView(paddingXSlider, zeroWidthParams);

		// Padding Y slider
		paddingYSlider = new LabeledSlider(this.context);
		paddingYSlider.setRange(0, 100);
		paddingYSlider.setProgress(layer.getPaddingY());
		paddingYSlider.setOnSliderChangeListener(new LabeledSlider.OnSliderChangeListener() {
			@Override
			public void onProgressChanged3(LabeledSlider slider, int value, boolean fromUser) {
				TextEditorDialog.this.layer.setPaddingY(value);
			}
			@Override
			public void onSliderStart(LabeledSlider slider) {}
			@Override
			public void onSliderStop(LabeledSlider slider) {}
			@Override
			public String formatLabel(int progress) {
				return FormatUtils.formatCount(progress);
			}
		});
		final StepperView paddingYStepper = new StepperView(this.context);
		paddingYStepper.setText(ResourceUtils.getString(context, 119) + "(Y)");
		paddingYStepper.setMaxLines(2);
		paddingYStepper.setSlider(paddingYSlider);
		final LinearLayout paddingYRow = addSection(layerLayout, true);
		paddingYRow.addView(paddingYStepper, labelParams);
		paddingYRow.addView(paddingYSlider, zeroWidthParams);

		// Font selector buttons
		final int smallButtonWidth = ResourceUtils.dpToPx(this.context, 52);
		// The font dialog and the previous and next buttons all report through this listener, so
		// every font change goes through setFont and updates the layer, the preview and the button
		// label in one place.
		final FontManager.FontSelectListener fontSelectListener =
				new FontManager.FontSelectListener() {
			@Override
			public void onFontSelected(FontFace font, String source) {
				TextEditorDialog.this.setFont(font, source);
			}
		};
		fontButton = ViewUtils.createButton(this.context);
		fontButton.setSingleLine(true);
		fontButton.setMinimumHeight(ResourceUtils.dpToPx(context, 48));
		fontButton.setEllipsize(TextUtils.TruncateAt.END);
		fontButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// requireCoreActivity is used because the font dialog needs a CoreActivity, not
				// just a Context.
				final CoreActivity activity = CoreActivity.requireCoreActivity(TextEditorDialog.this.context);
				FontManager.showFontDialog(activity,
						TextEditorDialog.this.layer.getFont(),
						TextEditorDialog.this.layer.getFontSource(),
						fontSelectListener);
			}
		});
		// Previous font button
		final AppCompatImageButton fontPrevButton = ViewUtils.createImageButton(this.context);
		fontPrevButton.setImageDrawable(ResourceUtils.getTintedDrawable(
				this.context, DrawableIds.ic_minus, iconTint));
		fontPrevButton.setMinimumWidth(smallButtonWidth);
		fontPrevButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Steps one font back from the current font and source. The next button below
				// passes 1 instead.
				FontManager.applyFontSelection(TextEditorDialog.this.context, -1,
						TextEditorDialog.this.layer.getFont(),
						TextEditorDialog.this.layer.getFontSource(),
						fontSelectListener);
			}
		});
		// Next font button
		final AppCompatImageButton fontNextButton = ViewUtils.createImageButton(this.context);
		fontNextButton.setImageDrawable(ResourceUtils.getTintedDrawable(
				this.context, DrawableIds.ic_plus, iconTint));
		fontNextButton.setMinimumWidth(smallButtonWidth);
		fontNextButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				FontManager.applyFontSelection(TextEditorDialog.this.context, 1,
						TextEditorDialog.this.layer.getFont(),
						TextEditorDialog.this.layer.getFontSource(),
						fontSelectListener);
			}
		});
		// Must run after fontButton exists, because setFont writes the typeface and label into
		// that button.
		setFont(layer.getFont(), layer.getFontSource());
		final LinearLayout fontRow = addSection(layerLayout, true);
		fontRow.addView(fontPrevButton, wrapMatchParams);
		fontRow.addView(fontButton, zeroWidthParams);
		fontRow.addView(fontNextButton, wrapMatchParams);

		// Vector mode checkbox
		vectorModeCheck = ViewUtils.createCheckBox(this.context);
		vectorModeCheck.setText(ResourceUtils.getString(this.context, 321));
		// Ticking the box switches vector mode on at once. Unticking opens a confirmation instead
		// of applying. Only button 0 switches vector mode off, and it also sets the outline slider
		// to 0. The close listener then sets the box from checked[0], so closing the dialog any
		// other way leaves the box ticked.
		vectorModeCheck.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (TextEditorDialog.this.vectorModeCheck.isChecked()) {
					TextEditorDialog.this.layer.setFontVectorMode(true);
					TextEditorDialog.this.preview.setFontVectorMode(true);
				} else {
					// Confirm disabling vector mode
					final boolean[] checked = {true};
					final AlertDialogController dialog = new AlertDialogController(TextEditorDialog.this.context);
					dialog.setMessage(ResourceUtils.getString(
							TextEditorDialog.this.context, 322));
					dialog.setButtonText(1,
							ResourceUtils.getString(TextEditorDialog.this.context, 52));
					dialog.setButtonText(0,
							ResourceUtils.getString(TextEditorDialog.this.context, 54));
					dialog.setButtonListener(new AlertDialogController.OnButtonClickListener() {
						@Override
						public void onClick2(AlertDialogController dlg, int which) {
							if (which == 0) {
								checked[0] = false;
								dlg.dismiss3();
								TextEditorDialog.this.layer.setFontVectorMode(false);
								TextEditorDialog.this.preview.setFontVectorMode(false);
								TextEditorDialog.this.outlineSizeSlider.setProgress(0);
							} else {
								dlg.dismiss3();
							}
						}
					});
					dialog.setCloseListener(new AlertDialogController.OnCloseListener() {
						@Override
						public void onClose(AlertDialogController dlg) {
							TextEditorDialog.this.vectorModeCheck.setChecked(checked[0]);
						}
					});
					dialog.show();
				}
			}
		});
		// Sets the box and the preview from the layer without going through the click listener, so
		// opening the editor never shows the confirmation.
		vectorModeCheck.setChecked(layer.isFontVectorMode());
		preview.setFontVectorMode(layer.isFontVectorMode());
		LinearLayout vectorRow = addSection(layerLayout, true);
		vectorRow.addView(vectorModeCheck, wrapMatchParams);

		// Font style selector
		final LinearLayout styleLayout = addSection(layerLayout, true);
		// The style row holds a flag row whose bit flags are written whole to the layer and the
		// preview on each change.
		fontStyleSelector = new FlagButtonRow(this.context);
		fontStyleSelector.addTo(styleLayout);
		fontStyleSelector.setFlags(layer.getFontStyle());
		fontStyleSelector.setListener(new FlagButtonRow.FlagsListener() {
			@Override
			public void onFlagsChanged(int flags) {
				TextEditorDialog.this.layer.setFontStyle(flags);
				TextEditorDialog.this.preview.setFontStyle(flags);
			}
		});
		preview.setFontStyle(layer.getFontStyle());

		// Text alignment selector
		alignSelector = new ModeSelector(this.context);
		alignSelector.addTo(styleLayout);
		alignSelector.setSelectedMode(layer.getTextAlign());
		alignSelector.setListener(new ModeSelector.OnModeChangeListener() {
			@Override
			public void onModeSelected(int mode) {
				TextEditorDialog.this.layer.setTextAlign(mode);
				TextEditorDialog.this.preview.setTextAlign(mode);
			}
		});
		preview.setTextAlign(layer.getTextAlign());

		// Vertical alignment button group
		final LinearLayout vertAlignRow = addSection(layerLayout, true);
		// Selects the layer's current vertical alignment value before the listener is attached.
		verticalAlignSelector = new ToggleButtonGroup(this.context);
		verticalAlignSelector.addButtonsTo(vertAlignRow);
		verticalAlignSelector.selectValue(layer.getVerticalAlign());
		verticalAlignSelector.setListener(new ToggleButtonGroup.SelectionListener() {
			@Override
			public void onSelected(int value) {
				TextEditorDialog.this.layer.setVerticalAlign(value);
				TextEditorDialog.this.preview.setVerticalAlign(value);
			}
		});
		preview.setVerticalAlign(layer.getVerticalAlign());

		// Orientation checkboxes
		warpCheck = ViewUtils.createCheckBox(this.context);
		warpCheck.setText(ResourceUtils.getString(context, 651));

		perspectiveCheck = ViewUtils.createCheckBox(this.context);
		perspectiveCheck.setText(
				ResourceUtils.getString(context, 111) + " \u2794 "
				+ ResourceUtils.getString(context, 109));

		// Orientation 0 when unchecked, otherwise 1 or 2 depending on the second checkbox
		warpCheck.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Only the first box turns the orientation on or off. The second box can be
				// changed only while the first is ticked, and it picks between 1 and 2.
				if (TextEditorDialog.this.warpCheck.isChecked()) {
					TextEditorDialog.this.layer.setOrientation(
							TextEditorDialog.this.perspectiveCheck.isChecked() ? 2 : 1);
					TextEditorDialog.this.perspectiveCheck.setEnabled(true);
				} else {
					TextEditorDialog.this.layer.setOrientation(0);
					TextEditorDialog.this.perspectiveCheck.setEnabled(false);
				}
			}
		});
		perspectiveCheck.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				TextEditorDialog.this.layer.setOrientation(
						TextEditorDialog.this.perspectiveCheck.isChecked() ? 2 : 1);
			}
		});

		// Initialize orientation state
		warpCheck.setChecked(layer.isVertical());
		// The second box is ticked only for orientation 2. Its enabled state is then set to follow
		// the first box, the same way its click handler does.
		perspectiveCheck.setChecked(layer.getOrientation() == 2);

		perspectiveCheck.setEnabled(warpCheck.isChecked());
		// Puts the two boxes side by side, each in an equal-width half.
		setChecks(layerLayout, warpCheck, perspectiveCheck);

		// --- Tab 3: Effects ---
		final LinearLayout effectsLayout = new LinearLayout(this.context);
		effectsLayout.setOrientation(LinearLayout.VERTICAL);
		effectsScroll.addView(effectsLayout);

		// Gradient angle button
		rotateButton = ViewUtils.createButton(this.context);
		// Opens the option panel for effect type 10. editListener.notifyChanged treats update mask
		// 10 by refreshing the color buttons.
		rotateButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				TextEditorDialog.this.openEffectMenu(
						10, TextEditorDialog.this.rotateButton);
			}
		});
		final AppCompatImageButton rotateResetButton = ViewUtils.createImageButton(this.context);
		rotateResetButton.setImageDrawable(ResourceUtils.getTintedDrawable(
				this.context, DrawableIds.ic_reset, iconTint));
		rotateResetButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The reset button beside the gradient angle row sets the gradient angle of all
				// three colors to 180.
				TextEditorDialog.this.flipColors();
			}
		});
		// addButtonRow adds the label and nests both buttons in a group, and openEffectMenu relies
		// on that nesting to find the row.
		addButtonRow(effectsLayout, 150, rotateButton, rotateResetButton);

		// Blur button
		blurButton = ViewUtils.createButton(this.context);
		blurButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				TextEditorDialog.this.openEffectMenu(
						16, TextEditorDialog.this.blurButton);
			}
		});
		// Seeds the preview with the layer's three blur values before the button label is built
		// from the same values.
		preview.setTextBlur(layer.getTextBlur());
		preview.setOutlineBlur(layer.getOutlineBlur());
		preview.setBackgroundBlur(layer.getBackgroundBlur());
		updateBlurLabel();
		final AppCompatImageButton blurResetButton = ViewUtils.createImageButton(this.context);
		blurResetButton.setImageDrawable(ResourceUtils.getTintedDrawable(
				this.context, DrawableIds.ic_reset, iconTint));
		blurResetButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				TextEditorDialog.this.resetBlur();
			}
		});
		addButtonRow(effectsLayout, 635, blurButton, blurResetButton);

		// Shadow button
		shadowButton = ViewUtils.createButton(this.context);
		shadowButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				TextEditorDialog.this.openEffectMenu(
						18, TextEditorDialog.this.shadowButton);
			}
		});
		// Seeds the preview with all four shadow values. The inner shadow block below does the
		// same with its own values.
		preview.setShadowDistance(layer.getShadowDistance());
		preview.setShadowAngle(layer.getShadowAngle());
		preview.setShadowBlur(layer.getShadowBlur());
		preview.setShadowColor(layer.getShadowColor());
		updateShadowLabel();
		final AppCompatImageButton shadowResetButton = ViewUtils.createImageButton(this.context);
		shadowResetButton.setImageDrawable(ResourceUtils.getTintedDrawable(
				this.context, DrawableIds.ic_reset, iconTint));
		shadowResetButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				TextEditorDialog.this.resetShadow();
			}
		});
		addButtonRow(effectsLayout, 636, shadowButton, shadowResetButton);

		// Inner shadow button
		innerShadowButton = ViewUtils.createButton(this.context);
		innerShadowButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				TextEditorDialog.this.openEffectMenu(
						19,
						TextEditorDialog.this.innerShadowButton);
			}
		});
		preview.setInnerShadowDistance(layer.getInnerShadowDistance());
		preview.setInnerShadowAngle(layer.getInnerShadowAngle());
		preview.setInnerShadowBlur(layer.getInnerShadowBlur());
		preview.setInnerShadowColor(layer.getInnerShadowColor());
		updateInnerShadowLabel();
		final AppCompatImageButton innerShadowResetButton = ViewUtils.createImageButton(this.context);
		innerShadowResetButton.setImageDrawable(ResourceUtils.getTintedDrawable(
				this.context, DrawableIds.ic_reset, iconTint));
		innerShadowResetButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				TextEditorDialog.this.resetInnerShadow();
			}
		});
		addButtonRow(effectsLayout, 637, innerShadowButton, innerShadowResetButton);

		// Blend mode button
		blendModeButton = ViewUtils.createButton(this.context);
		blendModeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The blend mode object shows its own picker anchored to the button and updates
				// the button text itself.
				TextEditorDialog.this.layer.getBlendMode().showPicker(
						TextEditorDialog.this.context,
						TextEditorDialog.this.blendModeButton, null, null);
			}
		});
		layer.getBlendMode().refreshText(blendModeButton);
		final AppCompatImageButton blendModeResetButton = ViewUtils.createImageButton(this.context);
		blendModeResetButton.setImageDrawable(ResourceUtils.getTintedDrawable(
				this.context, DrawableIds.ic_reset, iconTint));
		blendModeResetButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Selects the blend mode by the empty name, then rewrites the button text from the
				// new selection.
				TextEditorDialog.this.layer.getBlendMode().selectByName("");
				TextEditorDialog.this.layer.getBlendMode().refreshText(
						TextEditorDialog.this.blendModeButton);
			}
		});
		addButtonRow(effectsLayout, 334, blendModeButton, blendModeResetButton);

		// Warp button
		warpButton = ViewUtils.createButton(this.context);
		warpButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Syncs first so that TextOnPath sees the current text, wrap, angle and size.
				// After each change the label shows string 89 while the warp is empty and 88
				// otherwise.
				TextEditorDialog.this.syncToLayer();
				TextOnPath.open(TextEditorDialog.this.context,
						TextEditorDialog.this.layer, new ChangeListener() {
					@Override
					public void onChanged(BaseShape shape) {
						TextEditorDialog.this.warpButton.setText(
								ResourceUtils.getString(TextEditorDialog.this.context,
										TextEditorDialog.this.layer.getWarp().isEmpty()
												? 89 : 88));
					}
				});
			}
		});
		warpButton.setText(ResourceUtils.getString(this.context,
				layer.getWarp().isEmpty() ? 89 : 88));
		final AppCompatImageButton warpResetButton = ViewUtils.createImageButton(this.context);
		warpResetButton.setImageDrawable(ResourceUtils.getTintedDrawable(
				this.context, DrawableIds.ic_reset, iconTint));
		warpResetButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Clears the warp and shows the same label that an empty warp gets elsewhere.
				TextEditorDialog.this.layer.getWarp().reset();
				TextEditorDialog.this.warpButton.setText(
						ResourceUtils.getString(TextEditorDialog.this.context, 89));
			}
		});
		addButtonRow(effectsLayout, 638, warpButton, warpResetButton);

		// Perspective button
		final float savedFontSize = layer.getFontSize();
		perspectiveButton = ViewUtils.createButton(this.context);
		perspectiveButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				TextEditorDialog.this.syncToLayer();
				// The transform tool works on a copy, with the real layer passed as a separate
				// argument. For a new layer, blank text is replaced by string 177 and the copy
				// gets 200 by 200 bounds. For an existing layer, a non-positive size is restored
				// from savedFontSize and the copy is reset. Each change relabels the button and
				// clears the copy's custom properties.
				final GraphicTextObject copy = new GraphicTextObject(TextEditorDialog.this.context);
				copy.copyFrom(TextEditorDialog.this.layer);
				if (isNew) {
					if (copy.getText().trim().isEmpty()) {
						copy.setText(
								ResourceUtils.getString(TextEditorDialog.this.context,
										177), null, -1, false);
					}
					copy.onBoundsChanged(0, 0, 200, 200);
				} else {
					if (copy.getFontSize() <= 0) {
						copy.setFontSize(savedFontSize);
					}
					copy.onReset();
				}
				QuadTransform.launch(TextEditorDialog.this.context, copy,
						TextEditorDialog.this.layer, TextEditorDialog.this.host.getPalette(),
						new ChangeListener() {
					@Override
					public void onChanged(BaseShape shape) {
						TextEditorDialog.this.perspectiveButton.setText(
								ResourceUtils.getString(TextEditorDialog.this.context,
										TextEditorDialog.this.layer.getPerspective().isIdentity()
												? 89 : 88));
						copy.clearCustomProperties();
					}
				});
			}
		});
		// String 88 is shown when the layer has a non-identity perspective, 89 when it has none,
		// matching the change callback above.
		perspectiveButton.setText(ResourceUtils.getString(this.context,
				!layer.getPerspective().isIdentity() ? 88 : 89));
		final AppCompatImageButton perspResetButton = ViewUtils.createImageButton(this.context);
		perspResetButton.setImageDrawable(ResourceUtils.getTintedDrawable(
				this.context, DrawableIds.ic_reset, iconTint));
		perspResetButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				TextEditorDialog.this.layer.getPerspective().reset();
				TextEditorDialog.this.perspectiveButton.setText(
						ResourceUtils.getString(TextEditorDialog.this.context, 89));
			}
		});
		addButtonRow(effectsLayout, 139, perspectiveButton, perspResetButton);

		// --- Tab 4: Advanced ---
		final LinearLayout advancedLayout = new LinearLayout(this.context);
		advancedLayout.setOrientation(LinearLayout.VERTICAL);
		advancedScroll.addView(advancedLayout);

		// Angle field
		angleInput = ViewUtils.createNoSuggestionsEditText(this.context);
		// Decimal input is allowed because the angle is read as a float. An empty or invalid field
		// later reads as 0.
		angleInput.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
		ViewUtils.setImeAction(angleInput, 5);
		angleInput.setText("" + layer.getRotation());
		ViewUtils.moveCursorToEnd(angleInput);
		addFieldRow(advancedLayout, 135, angleInput);

		// Size field
		sizeInput = ViewUtils.createNoSuggestionsEditText(this.context);
		sizeInput.setInputType(InputType.TYPE_CLASS_NUMBER);
		ViewUtils.setImeAction(sizeInput, 6);
		// The size is shown truncated to an int. syncToLayer and buildStyleMap write the field
		// back only when it differs from the truncated size. For example, a 24.5 size shows as 24
		// and stays 24.5 unless the user types another number.
		sizeInput.setText("" + (int) layer.getFontSize());
		ViewUtils.moveCursorToEnd(sizeInput);
		addFieldRow(advancedLayout, 652, sizeInput);

		// Initial position button
		locationButton = ViewUtils.createButton(this.context);
		locationButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The initial position object shows its own picker, titled with string 664, and
				// updates locationButton itself.
				TextEditorDialog.this.layer.getInitialPosition().showPicker(
						TextEditorDialog.this.context,
						ResourceUtils.getString(TextEditorDialog.this.context, 664),
						TextEditorDialog.this.locationButton);
			}
		});
		locationButton.setText(layer.getInitialPosition().getLabel(this.context));
		addFieldRow(advancedLayout, 664, locationButton);

		// Keep aspect ratio checkbox
		keepAspectCheck = ViewUtils.createCheckBox(this.context);
		keepAspectCheck.setText(ResourceUtils.getString(this.context, 170));
		keepAspectCheck.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Each click resets the layer's ratio lock to the new checked state.
				TextEditorDialog.this.layer.resetLockRatio(
						TextEditorDialog.this.keepAspectCheck.isChecked());
			}
		});
		keepAspectCheck.setChecked(layer.isKeepAspectRatio());
		LinearLayout keepAspectRow = addSection(advancedLayout, true);
		keepAspectRow.addView(keepAspectCheck, weightWrapParams);

		// --- Bottom toolbar: presets ---
		final View divider = new DividerView(this.context);
		final int dividerPad = ResourceUtils.dpToPx(this.context, 3);
		divider.setPadding(0, dividerPad, 0, dividerPad);
		// A padded divider separates the tab pages from the preset toolbar at the bottom of root.
		root.addView(divider, matchWidthParams);

		final LinearLayout toolbar = new LinearLayout(this.context);
		toolbar.setOrientation(LinearLayout.HORIZONTAL);
		toolbar.setGravity(Gravity.CENTER_VERTICAL);
		root.addView(toolbar, matchWidthParams);

		// Open preset list button
		final AppCompatImageButton openPresetsButton = ViewUtils.createImageButton(this.context);
		openPresetsButton.setImageDrawable(ResourceUtils.getTintedDrawable(
				this.context, DrawableIds.ic_open, iconTint));
		openPresetsButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				TextEditorDialog.this.openPresetList();
			}
		});
		// The three toolbar buttons share weightParams, so they split the toolbar width evenly.
		toolbar.addView(openPresetsButton, weightParams);

		// Save preset button
		final AppCompatImageButton savePresetButton = ViewUtils.createImageButton(this.context);
		savePresetButton.setImageDrawable(ResourceUtils.getTintedDrawable(
				this.context, DrawableIds.ic_plus, iconTint));
		savePresetButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				TextEditorDialog.this.saveTextPreset();
			}
		});
		toolbar.addView(savePresetButton, weightParams);

		// Preset manager button
		final AppCompatImageButton managePresetButton = ViewUtils.createImageButton(this.context);
		managePresetButton.setImageDrawable(ResourceUtils.getTintedDrawable(
				this.context, DrawableIds.ic_save, iconTint));
		managePresetButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				TextEditorDialog.this.openPresetManager();
			}
		});
		toolbar.addView(managePresetButton, weightParams);

		// --- Initial color labels and preview height ---
		updateColorLabels();
		// onCancel is reused here to set the first preview height from the screen height, since
		// the 56dp set earlier is only a starting value.
		onCancel();
	}

	/**
	 * Appends a padded row with a fixed-width label, then a group that fills the rest. The main
	 * button stretches and the extra button keeps its natural width. openEffectMenu depends on
	 * this button to group to row nesting when it walks up two parents.
	 */
	private void addButtonRow(LinearLayout parent, int labelKey,
							  Button button, ImageButton extraButton) {
		final LinearLayout row = addSection(parent, true);
		final TextView label = ViewUtils.createTextView(this.context);
		label.setText(ResourceUtils.getString(this.context, labelKey));
		row.addView(label, labelParams);

		final LinearLayout buttonGroup = new LinearLayout(this.context);
		buttonGroup.setOrientation(LinearLayout.HORIZONTAL);
		buttonGroup.setGravity(Gravity.CENTER_VERTICAL);
		row.addView(buttonGroup, zeroWidthParams);
		buttonGroup.addView(button, zeroWidthMatchParams);
		buttonGroup.addView(extraButton, wrapMatchParams);
	}

	/**
	 * The label and the input both have weight 1 and zero width, so each takes half the row. The
	 * input also gets the 8dp start margin.
	 */
	private void addFieldRow(LinearLayout parent, int labelKey, View input) {
		final LinearLayout row = addSection(parent, true);
		final TextView label = ViewUtils.createTextView(this.context);
		label.setText(ResourceUtils.getString(this.context, labelKey));
		row.addView(label, zeroWidthParams);
		row.addView(input, zeroWidthMarginParams);
	}

	/**
	 * Splits a padded row into two equal halves and puts one checkbox, at its natural size, at the
	 * start of each half.
	 */
	private void setChecks(LinearLayout parent, CheckBox left, CheckBox right) {
		final LinearLayout row = addSection(parent, true);
		LinearLayout leftGroup = new LinearLayout(this.context);
		leftGroup.setOrientation(LinearLayout.HORIZONTAL);
		leftGroup.setGravity(Gravity.CENTER_VERTICAL);
		row.addView(leftGroup, zeroWidthParams);
		leftGroup.addView(left, wrapParams);

		LinearLayout rightGroup = new LinearLayout(this.context);
		rightGroup.setOrientation(LinearLayout.HORIZONTAL);
		rightGroup.setGravity(Gravity.CENTER_VERTICAL);
		row.addView(rightGroup, zeroWidthParams);
		rightGroup.addView(right, wrapParams);
	}

	/**
	 * Every control row on the pages comes from here. It appends a horizontal, vertically centered
	 * row at full width, and adds the 6dp top padding only when asked.
	 */
	private LinearLayout addSection(LinearLayout parent, boolean withPadding) {
		LinearLayout row = new LinearLayout(this.context);
		row.setOrientation(LinearLayout.HORIZONTAL);
		row.setGravity(Gravity.CENTER_VERTICAL);
		if (withPadding) {
			row.setPadding(0, padding, 0, 0);
		}
		parent.addView(row, matchWidthParams);
		return row;
	}

	/**
	 * Builds a preset map from the layer's current state, except for the angle and size, which are
	 * read from their fields because they may not be synced yet. All values are strings. Text is
	 * included only when asked, and Size is "0" unless useCustomSize is true. A TreeMap keeps the
	 * keys in sorted order whatever order they were put in.
	 */
	private TreeMap buildStyleMap(boolean includeText, boolean useCustomSize) {
		// An empty or invalid angle field gives 0, the fallback passed here.
		final float angle = ViewUtils.getFloatText(angleInput, 0.f);
		float currentSize = layer.getFontSize();
		// The field wins only when it differs from the truncated layer size. With a 24.5 size, a
		// field of 24 keeps 24.5 and a field of 30 gives 30.0.
		final int sizeFromInput = ViewUtils.getIntText(sizeInput, 0);
		if (sizeFromInput != (int) currentSize) {
			currentSize = sizeFromInput;
		}

		final TreeMap params = new TreeMap();
		if (includeText) {
			// The text comes from the field, so edits that have not been synced are still saved.
			params.put("Text", textInput.getText().toString());
		}
		params.put("Font", layer.getFont().getFilePath());
		params.put("FontSource", layer.getFontSource());
		params.put("FontVectorMode", layer.isFontVectorMode() ? "1" : "0");
		params.put("FontStyle", "" + layer.getFontStyle());
		if (useCustomSize) {
			params.put("Size", "" + currentSize);
		} else {
			params.put("Size", "0");
		}
		params.put("Color", layer.getFillColor().toSpecString());
		params.put("OutlineColor", layer.getOutlineColor().toSpecString());
		params.put("BackgroundColor", layer.getBackgroundColor().toSpecString());
		params.put("OutlineSize", "" + layer.getOutlineSize());
		params.put("Align", "" + layer.getTextAlign());
		params.put("VerticalAlign", "" + layer.getVerticalAlign());
		params.put("Orientation", "" + layer.getOrientation());
		params.put("LetterSpacing", "" + layer.getLetterSpacing());
		params.put("LineHeight", "" + layer.getLineHeight());
		params.put("PaddingX", "" + layer.getPaddingX());
		params.put("PaddingY", "" + layer.getPaddingY());
		params.put("BackgroundRound", "" + layer.getBackgroundRound());
		params.put("BackgroundRoundCorners", "" + layer.getBackgroundRoundCorners());
		params.put("Alpha", "" + layer.getAlpha());
		params.put("KeepAspectRatio", layer.isKeepAspectRatio() ? "1" : "0");
		params.put("TextBlur", "" + layer.getTextBlur());
		params.put("OutlineBlur", "" + layer.getOutlineBlur());
		params.put("BackgroundBlur", "" + layer.getBackgroundBlur());
		params.put("ShadowDistance", "" + layer.getShadowDistance());
		params.put("ShadowAngle", "" + layer.getShadowAngle());
		params.put("ShadowBlur", "" + layer.getShadowBlur());
		params.put("ShadowColor", "" + layer.getShadowColor());
		params.put("InnerShadowDistance", "" + layer.getInnerShadowDistance());
		params.put("InnerShadowAngle", "" + layer.getInnerShadowAngle());
		params.put("InnerShadowBlur", "" + layer.getInnerShadowBlur());
		params.put("InnerShadowColor", "" + layer.getInnerShadowColor());
		params.put("BlendMode", "" + layer.getBlendMode().serialize());
		params.put("Warp", layer.getWarp().toSpec());
		params.put("Perspective", layer.getPerspective().serialize());
		// The angle comes from the field read above, not from the layer's stored rotation.
		params.put("Angle", "" + angle);
		params.put("InitialPosition", layer.getInitialPosition().serialize());
		return params;
	}

	/**
	 * Zeroes the text, outline and background blur in both the layer and the preview, then
	 * rebuilds the blur label.
	 */
	private void resetBlur() {
		layer.setTextBlur(0);
		layer.setOutlineBlur(0);
		layer.setBackgroundBlur(0);
		preview.setTextBlur(0);
		preview.setOutlineBlur(0);
		preview.setBackgroundBlur(0);
		updateBlurLabel();
	}

	/**
	 * Sets the gradient angle of all three colors to 180, then refreshes the color buttons.
	 */
	private void flipColors() {
		layer.getFillColor().setAngle(180);
		layer.getOutlineColor().setAngle(180);
		layer.getBackgroundColor().setAngle(180);
		updateColorLabels();
	}

	/**
	 * Zeroes only the distance and blur of the inner shadow. Its angle and color are kept for when
	 * it is turned on again.
	 */
	private void resetInnerShadow() {
		layer.setInnerShadowDistance(0);
		layer.setInnerShadowBlur(0);
		preview.setInnerShadowDistance(0);
		preview.setInnerShadowBlur(0);
		updateInnerShadowLabel();
	}

	/**
	 * Same as the inner shadow reset: distance and blur go to 0, while angle and color stay.
	 */
	private void resetShadow() {
		layer.setShadowDistance(0);
		layer.setShadowBlur(0);
		preview.setShadowDistance(0);
		preview.setShadowBlur(0);
		updateShadowLabel();
	}

	/**
	 * Loads the first entry of this host's text box history. The keys of stylePreset are first
	 * written over that entry in memory and not saved here. An empty history loads nothing. Either
	 * way, vector mode is then forced on in the layer, the checkbox and the preview, overriding
	 * any FontVectorMode the entry held.
	 */
	public void applyStyle(HashMap stylePreset) {
		final String historyKey = this.host.getHistoryKey() + ".TextBoxHistory";
		List history = SettingsDatabase.getInstance().getPresets(historyKey);
		if (history.size() > 0) {
			final SettingsDatabase.PresetEntry entry = (SettingsDatabase.PresetEntry) history.get(0);
			if (stylePreset != null) {
				// The map is a raw type, so every key and value must be a String or these casts
				// throw.
				for (Map.Entry param : (Set<Map.Entry>) stylePreset.entrySet()) {
					entry.putString((String) param.getKey(), (String) param.getValue());
				}
			}
			loadStyle(entry);
		}
		layer.setFontVectorMode(true);
		vectorModeCheck.setChecked(true);
		preview.setFontVectorMode(true);
	}

	/**
	 * Stores the current style, without text and with Size "0", as the single history entry. The
	 * first entry is reused when there is one. Angle, orientation, rounding, blend mode, warp and
	 * perspective are then overwritten with fixed values, so the history never carries them. A
	 * reused entry named HISTORY is updated in place. Any other entry is renamed HISTORY and
	 * passed to insertPreset.
	 */
	public void saveToHistory() {
		final String historyKey = this.host.getHistoryKey() + ".TextBoxHistory";
		List history = SettingsDatabase.getInstance().getPresets(historyKey);
		final SettingsDatabase.PresetEntry entry;
		if (history.size() > 0) {
			entry = (SettingsDatabase.PresetEntry) history.get(0);
		} else {
			entry = new SettingsDatabase.PresetEntry();
		}
		entry.setParams(buildStyleMap(false, false));
		entry.putInt("Angle", 0);
		entry.putInt("Orientation", 0);
		entry.putInt("BackgroundRound", 0);
		entry.putInt("BackgroundRoundCorners", 15);
		entry.putString("BlendMode", "");
		entry.putString("Warp", "");
		entry.putString("Perspective", "");
		if (entry.name != null && entry.name.equals("HISTORY")) {
			SettingsDatabase.getInstance().updatePreset(entry);
		} else {
			entry.name = "HISTORY";
			SettingsDatabase.getInstance().insertPreset(historyKey, entry);
		}
	}

	/**
	 * Applies a stored preset to the layer, the widgets and the preview, one key at a time. Most
	 * missing keys fall back to the layer's current value. VerticalAlign (1), Orientation (0),
	 * BackgroundBlur (0), Warp and Perspective (both empty) use fixed fallbacks instead, so they
	 * are reset when absent. Text is replaced only when the preset has a Text key.
	 */
	private void loadStyle(SettingsDatabase.PresetEntry entry) {
		if (entry.hasParam("Text")) {
			setText(entry.getString("Text", ""));
		}
		setFont(
				FontFace.fromKey(entry.getString("Font", layer.getFont().getFilePath())),
				entry.getString("FontSource", layer.getFontSource()));
		// Entries without a FontVectorMode key infer it from the outline width. An OutlineSize of
		// 3 turns vector mode on, and 0 turns it off.
		if (entry.hasParam("FontVectorMode")) {
			layer.setFontVectorMode(entry.getBoolean("FontVectorMode", true));
		} else {
			final int outlineSize = entry.getInt("OutlineSize", layer.getOutlineSize());
			layer.setFontVectorMode(outlineSize > 0);
		}
		vectorModeCheck.setChecked(layer.isFontVectorMode());
		preview.setFontVectorMode(layer.isFontVectorMode());
		layer.setFontStyle(entry.getInt("FontStyle", layer.getFontStyle()));
		fontStyleSelector.setFlags(layer.getFontStyle());
		preview.setFontStyle(layer.getFontStyle());
		// Size is read as a float, but the field shows it truncated. A preset Size of "0"
		// therefore sets a font size of 0.
		final float size = entry.getFloat("Size", layer.getFontSize());
		layer.setFontSize(size);
		sizeInput.setText("" + (int) size);
		// Each color is built from its main string plus optional top and bottom strings, with both
		// defaults white. The outline defaults to black. The background defaults to 0x00FFFFFF,
		// which is white with zero alpha.
		layer.getFillColor().initFromStringsWithDefaults(
				entry.getString("Color", ""),
				entry.getString("TopColor", ""),
				entry.getString("BottomColor", ""),
				Color.WHITE, Color.WHITE);
		layer.getOutlineColor().initFromStringsWithDefaults(
				entry.getString("OutlineColor", ""),
				entry.getString("OutlineTopColor", ""),
				entry.getString("OutlineBottomColor", ""),
				Color.BLACK, Color.BLACK);
		// The background defaults to 0x00FFFFFF, white with zero alpha, so a preset without
		// background keys gets a fully transparent background.
		layer.getBackgroundColor().initFromStringsWithDefaults(
				entry.getString("BackgroundColor", ""),
				entry.getString("BackgroundTopColor", ""),
				entry.getString("BackgroundBottomColor", ""),
				0x00FFFFFF, 0x00FFFFFF);
		final int outlineSize = entry.getInt("OutlineSize", layer.getOutlineSize());
		layer.setOutlineSize(outlineSize);
		outlineSizeSlider.setProgress(outlineSize);
		final int alignment = entry.getInt("Align", layer.getTextAlign());
		layer.setTextAlign(alignment);
		alignSelector.setSelectedMode(alignment);
		preview.setTextAlign(alignment);
		final int verticalAlign = entry.getInt("VerticalAlign", 1);
		layer.setVerticalAlign(verticalAlign);
		verticalAlignSelector.selectValue(verticalAlign);
		preview.setVerticalAlign(verticalAlign);
		final int orientation = entry.getInt("Orientation", 0);
		layer.setOrientation(orientation);
		// Both checkboxes are set from the restored orientation: the first from isVertical, and
		// the second only for orientation 2.
		warpCheck.setChecked(layer.isVertical());
		perspectiveCheck.setChecked(layer.getOrientation() == 2);
		final int letterSpacing = entry.getInt("LetterSpacing", layer.getLetterSpacing());
		layer.setLetterSpacing(letterSpacing);
		letterSpacingSlider.setProgress(letterSpacing);
		final int lineHeight = entry.getInt("LineHeight", layer.getLineHeight());
		layer.setLineHeight(lineHeight);
		lineHeightSlider.setProgress(lineHeight);
		// Uses PaddingX when present, otherwise the single "Padding" key, then clamps the value to
		// the slider's 0 to 100 range. For example, 150 becomes 100 and -5 becomes 0. PaddingY
		// below follows the same rule.
		final int paddingX = entry.hasParam("PaddingX")
				? entry.getInt("PaddingX", layer.getPaddingX())
				: entry.getInt("Padding", layer.getPaddingX());
		final int paddingXClamped = Math.min(Math.max(0, paddingX), 100);
		layer.setPaddingX(paddingXClamped);
		paddingXSlider.setProgress(paddingXClamped);
		final int paddingY = entry.hasParam("PaddingY")
				? entry.getInt("PaddingY", layer.getPaddingY())
				: entry.getInt("Padding", layer.getPaddingY());
		final int paddingYClamped = Math.min(Math.max(0, paddingY), 100);
		layer.setPaddingY(paddingYClamped);
		paddingYSlider.setProgress(paddingYClamped);
		final int backgroundRound = entry.getInt("BackgroundRound", layer.getBackgroundRound());
		layer.setBackgroundRound(backgroundRound);
		final int backgroundRoundCorners = entry.getInt("BackgroundRoundCorners", layer.getBackgroundRoundCorners());
		layer.setBackgroundRoundCorners(backgroundRoundCorners);
		final int alpha = entry.getInt("Alpha", layer.getAlpha());
		layer.setAlpha(alpha);
		alphaSlider.setProgress(alpha);
		final boolean keepAspect = entry.getBoolean("KeepAspectRatio", layer.isKeepAspectRatio());
		layer.resetLockRatio(keepAspect);
		keepAspectCheck.setChecked(keepAspect);
		// Gradient angles are restored only when the entry has GradientAngle. The outline falls
		// back to the fill angle that was just set, so GradientAngle 90 alone gives the outline 90
		// as well. The background falls back to its own current angle.
		if (entry.hasParam("GradientAngle")) {
			layer.getFillColor().setAngle(entry.getInt("GradientAngle", layer.getFillColor().getAngle()));
			final int outlineGradientAngle = entry.getInt("OutlineGradientAngle", layer.getFillColor().getAngle());
			layer.getOutlineColor().setAngle(outlineGradientAngle);
			final int backgroundGradientAngle = entry.getInt("BackgroundGradientAngle", layer.getBackgroundColor().getAngle());
			layer.getBackgroundColor().setAngle(backgroundGradientAngle);
		}
		final int textBlur = entry.getInt("TextBlur", layer.getTextBlur());
		layer.setTextBlur(textBlur);
		preview.setTextBlur(textBlur);
		final int outlineBlur = entry.getInt("OutlineBlur", layer.getOutlineBlur());
		layer.setOutlineBlur(outlineBlur);
		preview.setOutlineBlur(outlineBlur);
		// Unlike the other blurs, a missing background blur resets to 0 instead of keeping the
		// layer's value.
		final int backgroundBlur = entry.getInt("BackgroundBlur", 0);
		layer.setBackgroundBlur(backgroundBlur);
		preview.setBackgroundBlur(backgroundBlur);
		updateBlurLabel();
		final int shadowDistance = entry.getInt("ShadowDistance", layer.getShadowDistance());
		layer.setShadowDistance(shadowDistance);
		preview.setShadowDistance(shadowDistance);
		final int shadowAngle = entry.getInt("ShadowAngle", layer.getShadowAngle());
		layer.setShadowAngle(shadowAngle);
		preview.setShadowAngle(shadowAngle);
		final int shadowBlur = entry.getInt("ShadowBlur", layer.getShadowBlur());
		layer.setShadowBlur(shadowBlur);
		preview.setShadowBlur(shadowBlur);
		final int shadowColor = entry.getInt("ShadowColor", layer.getShadowColor());
		layer.setShadowColor(shadowColor);
		preview.setShadowColor(shadowColor);
		updateShadowLabel();
		final int innerShadowDistance = entry.getInt("InnerShadowDistance", layer.getInnerShadowDistance());
		layer.setInnerShadowDistance(innerShadowDistance);
		preview.setInnerShadowDistance(innerShadowDistance);
		final int innerShadowAngle = entry.getInt("InnerShadowAngle", layer.getInnerShadowAngle());
		layer.setInnerShadowAngle(innerShadowAngle);
		preview.setInnerShadowAngle(innerShadowAngle);
		final int innerShadowBlur = entry.getInt("InnerShadowBlur", layer.getInnerShadowBlur());
		layer.setInnerShadowBlur(innerShadowBlur);
		preview.setInnerShadowBlur(innerShadowBlur);
		final int innerShadowColor = entry.getInt("InnerShadowColor", layer.getInnerShadowColor());
		layer.setInnerShadowColor(innerShadowColor);
		preview.setInnerShadowColor(innerShadowColor);
		updateInnerShadowLabel();
		// The blend mode is parsed back from its serialized form, then the button text is
		// refreshed from the result.
		final String blendMode = entry.getString("BlendMode", layer.getBlendMode().serialize());
		layer.getBlendMode().parseVersioned(blendMode);
		layer.getBlendMode().refreshText(blendModeButton);
		// A missing Warp key parses the empty string, and the button label follows whether the
		// warp ends up empty. The perspective block below works the same way.
		final String warp = entry.getString("Warp", "");
		layer.getWarp().setFromString(warp);
		warpButton.setText(
				ResourceUtils.getString(this.context,
						layer.getWarp().isEmpty() ? 89 : 88));
		final String perspective = entry.getString("Perspective", "");
		layer.getPerspective().parse(perspective);
		perspectiveButton.setText(
				ResourceUtils.getString(this.context,
						layer.getPerspective().isIdentity() ? 89 : 88));
		// The rotation is applied to the layer and also written to the angle field, so a later
		// syncToLayer does not undo it.
		final float rotation = entry.getFloat("Angle", layer.getRotation());
		layer.applyRotation(rotation);
		angleInput.setText("" + rotation);
		final String initialPosition = entry.getString("InitialPosition", layer.getInitialPosition().serialize());
		layer.getInitialPosition().parse(initialPosition);
		locationButton.setText(layer.getInitialPosition().getLabel(this.context));
		// Runs last because the three colors were changed in place above, so the color buttons
		// must redraw from their final values.
		updateColorLabels();
	}

	/**
	 * Opens the option panel for one effect type under its row. Starting from a button built by
	 * addButtonRow, two getParent steps reach the whole row, so the popup can match the row's
	 * width. Changes come back through editListener, whose notifyChanged handles the same numbers
	 * (10, 16, 18 and 19) that the callers pass here.
	 */
	private void openEffectMenu(int effectType, View anchor) {
		// Anchor the popup to the row two levels above the button
		View row;
		View column = (View) anchor.getParent();
		if (column != null) {
			row = (View) column.getParent();
		} else {
			row = anchor;
		}
		// Without a grandparent the lookup above leaves row null, and the original anchor is kept.
		if (row != null) {
			anchor = (View) row;
		}

		final DropdownPopup popup = new DropdownPopup(this.context);
		final OptionPanelBuilder.PanelHost panelHost =
				new OptionPanelBuilder.PanelHost(popup);
		OptionPanelBuilder.fillPanel(
				this.context, panelHost,
				popup.adjustWidth(anchor.getWidth()),
				false, layer, 0.f, effectType,
				this.editListener, this.host.isPickerEnabled());
		popup.showDropDown(anchor);
	}

	/**
	 * Saves the current style as a named "Object.Text" preset. Nothing opens once 50 presets
	 * exist. The two checkboxes choose whether the text and the size go into the map. An empty
	 * name, or a style already saved, shows an error and returns before dismiss, so the dialog
	 * stays open for another try.
	 */
	private void saveTextPreset() {
		final List existingPresets =
				SettingsDatabase.getInstance().getPresets(
						"Object.Text");
		// Fifty is the cap, and the same number is put into the error message through the "max"
		// placeholder.
		if (existingPresets.size() >= 50) {
			final TemplateFormatter msg =
					new TemplateFormatter(
							ResourceUtils.getString(
									this.context, 693));
			msg.set("max", "50");
			ErrorReports.showError(this.context, msg.format());
			return;
		}

		final NameInputLayout nameInput =
				new NameInputLayout(this.context);
		final LinearLayout contentLayout =
				new LinearLayout(this.context);
		contentLayout.setOrientation(LinearLayout.VERTICAL);
		contentLayout.setPadding(0,
				ResourceUtils.dpToPx(this.context, 8), 0, 0);
		nameInput.addView(contentLayout);

		final TextView label =
				ViewUtils.createTextView(this.context);
		label.setText(
				ResourceUtils.getString(
						this.context, 690));
		contentLayout.addView(label);

		final CheckBox includeTextBox =
				ViewUtils.createCheckBox(this.context);
		includeTextBox.setText(
				ResourceUtils.getString(
						this.context, 616));
		contentLayout.addView(includeTextBox);

		final CheckBox includeSizeBox =
				ViewUtils.createCheckBox(this.context);
		includeSizeBox.setText(
				ResourceUtils.getString(
						this.context, 652));
		contentLayout.addView(includeSizeBox);

		final AlertDialogController dialog =
				new AlertDialogController(this.context);
		dialog.setButtonText(
				1,
				ResourceUtils.getString(this.context, 52));
		dialog.setButtonText(
				0,
				ResourceUtils.getString(this.context, 73));
		dialog.setButtonListener(
				new AlertDialogController
						.OnButtonClickListener() {
			@Override
			public void onClick2(
					AlertDialogController dlg,
					int which) {
				if (which == 0) {
					final String enteredName =
							nameInput.getResultName();
					if (enteredName.length() <= 0) {
						nameInput.setError(
								ResourceUtils.getString(
										TextEditorDialog.this
												.context,
										691));
						return;
					}

					// Build parameter map from checkboxes
					final SettingsDatabase.PresetEntry preset =
							new SettingsDatabase
									.PresetEntry();
					preset.setParams(
							buildStyleMap(
									includeTextBox
											.isChecked(),
									includeSizeBox
											.isChecked()));
					// Compares the full serialized data against every stored preset. The name is
					// assigned only after this loop, so the same style under a different name
					// still counts as a duplicate, and the error shows the existing preset's name.
					final String serialized =
							preset.serializeData();
					for (Object obj2 : existingPresets) {
						final SettingsDatabase
								.PresetEntry entry =
								(SettingsDatabase
										.PresetEntry) obj2;
						if (serialized.equals(
								entry.serializeData())) {
							final TemplateFormatter dup =
									new TemplateFormatter(
											ResourceUtils
													.getString(
															TextEditorDialog
																	.this
																	.context,
															692));
							dup.set("name",
									entry.name);
							ErrorReports.showError(
									TextEditorDialog.this
											.context,
									dup.format());
							return;
						}
					}
					// Reached only when no stored preset serializes to the same data, so a saved
					// preset is never a second copy of an existing style.
					preset.name = enteredName;
					SettingsDatabase.getInstance()
							.insertPreset(
									"Object.Text",
									preset);
				}
				// Reached on button 1, or after a successful save. The two error paths above
				// return before it.
				dlg.dismiss3();
			}
		});
		dialog.setCustomView(nameInput);
		dialog.show();
	}

	/**
	 * Lists the saved "Object.Text" presets. An empty list shows error 694 instead of a dialog.
	 * Tapping a row applies it through loadStyle and closes the dialog. The toolbar's add button
	 * is disabled, and its delete toggle switches the adapter into selection mode, where rows show
	 * delete buttons and taps are ignored.
	 */
	private void openPresetList() {
		final List presetList =
				SettingsDatabase.getInstance()
						.getPresets(
								"Object.Text");
		if (presetList.size() <= 0) {
			ErrorReports.showError(
					this.context, 694);
			return;
		}
		final AlertDialogController dialog =
				new AlertDialogController(this.context);
		dialog.setTitle2(
				ResourceUtils.getString(
						this.context, 686));
		dialog.setButtonText(
				1,
				ResourceUtils.getString(this.context, 52));
		dialog.setButtonListener(
				new AlertDialogController
						.OnButtonClickListener() {
			@Override
			public void onClick2(
					AlertDialogController dlg,
					int which) {
				dlg.dismiss3();
			}
		});
		final StyleHistoryAdapter adapter =
				new StyleHistoryAdapter(presetList);
		adapter.setStyleListener(
				new StyleHistoryAdapter
						.StyleApplyListener() {
			@Override
			public void onApply(
					SettingsDatabase.PresetEntry
							preset) {
				loadStyle(preset);
				dialog.dismiss3();
			}
		});
		final PresetToolbar toolbar =
				new PresetToolbar(this.context);
		toolbar.setAddButtonEnabled(false);
		final RecyclerView list =
				toolbar.getRecyclerView();
		list.setBackground(
				PatternDrawable.create(
						this.context, 0));
		list.setLayoutManager(
				new LinearLayoutManager(this.context));
		list.setAdapter(adapter);
		toolbar.setOnEventListener(
				new PresetToolbar
						.ToolbarListener() {
			@Override
			public void onDeleteToggled(boolean active) {
				adapter.setSelectionMode(active);
			}
			@Override
			public void onAddClicked() {}
		});
		dialog.setCustomView(toolbar);
		dialog.setSize(420, 0);
		dialog.show();
	}

	/**
	 * Lists the same presets for overwriting. Tapping one closes the dialog and replaces that
	 * preset's data with the current style, keeping its name, its record and its choice of text
	 * and size. A preset with Size 0 keeps Size "0", and one without a Text key still gets none.
	 * An empty list shows error 694.
	 */
	private void openPresetManager() {
		final List presetList =
				SettingsDatabase.getInstance()
						.getPresets(
								"Object.Text");
		if (presetList.size() <= 0) {
			ErrorReports.showError(
					this.context, 694);
			return;
		}
		final AlertDialogController dialog =
				new AlertDialogController(this.context);
		dialog.setTitle2(
				ResourceUtils.getString(
						this.context, 687));
		dialog.setButtonText(
				1,
				ResourceUtils.getString(this.context, 52));
		dialog.setButtonListener(
				new AlertDialogController
						.OnButtonClickListener() {
			@Override
			public void onClick2(
					AlertDialogController dlg,
					int which) {
				dlg.dismiss3();
			}
		});
		final StyleHistoryAdapter adapter =
				new StyleHistoryAdapter(presetList);
		adapter.setStyleListener(
				new StyleHistoryAdapter
						.StyleApplyListener() {
			@Override
			public void onApply(
					SettingsDatabase.PresetEntry
							preset) {
				dialog.dismiss3();
				final boolean hasText =
						preset.hasParam("Text");
				final float size =
						preset.getFloat("Size", 0.f);
				final SettingsDatabase.PresetEntry updated =
						new SettingsDatabase
								.PresetEntry();
				updated.setParams(
						buildStyleMap(
								hasText,
								size > 0.f));
				// The preset entry keeps its identity and is only refilled from the new map, so
				// updatePreset changes the same stored record.
				preset.copyFrom(updated);
				SettingsDatabase.getInstance()
						.updatePreset(preset);
			}
		});
		final PresetToolbar toolbar =
				new PresetToolbar(this.context);
		toolbar.setControlLayoutEnabled(false);
		final RecyclerView list =
				toolbar.getRecyclerView();
		list.setBackground(
				PatternDrawable.create(
						this.context, 0));
		list.setLayoutManager(
				new LinearLayoutManager(this.context));
		list.setAdapter(adapter);
		dialog.setCustomView(toolbar);
		dialog.setSize(420, 0);
		dialog.show();
	}

	/**
	 * Edits the pending wrap settings: an enable checkbox that starts from the wrap button's
	 * state, a length field and a break-word box. Both buttons dismiss first, and only button 0
	 * applies. With saveToPrefs the result is also stored under the same three keys the
	 * constructor reads for new layers.
	 */
	private void showWrapDialog(final boolean saveToPrefs) {
		final AlertDialogController dialog =
				new AlertDialogController(this.context);
		final LinearLayout contentLayout =
				new LinearLayout(this.context);
		contentLayout.setMinimumWidth(
				ResourceUtils.dpToPx(this.context, 260));
		contentLayout.setOrientation(LinearLayout.VERTICAL);

		final LinearLayout wrapRow =
				new LinearLayout(this.context);
		wrapRow.setOrientation(
				LinearLayout.HORIZONTAL);
		wrapRow.setGravity(Gravity.CENTER_VERTICAL);
		wrapRow.setPadding(0, 0, 0,
				ResourceUtils.dpToPx(this.context, 8));
		contentLayout.addView(wrapRow);

		final CheckBox wrapCheck =
				ViewUtils.createCheckBox(this.context);
		wrapCheck.setText(
				ResourceUtils.getString(
						this.context, 647));
		wrapCheck.setChecked(
				wrapButton.isSelected());
		wrapRow.addView(wrapCheck,
				new LinearLayout.LayoutParams(
						LayoutParams.WRAP_CONTENT,
						LayoutParams.WRAP_CONTENT, 1.f));

		final EditText wrapLengthInput =
				ViewUtils.createNoSuggestionsEditText(this.context);
		wrapLengthInput.setInputType(InputType.TYPE_CLASS_NUMBER);
		ViewUtils.setImeAction(wrapLengthInput, 6);
		wrapLengthInput.setMinimumWidth(
				ResourceUtils.dpToPx(this.context, 100));
		wrapLengthInput.setText("" + wrapLength);
		ViewUtils.moveCursorToEnd(wrapLengthInput);
		final LinearLayout.LayoutParams inputParams =
				new LinearLayout.LayoutParams(
						LayoutParams.WRAP_CONTENT,
						LayoutParams.WRAP_CONTENT);
		inputParams.setMarginStart(
				ResourceUtils.dpToPx(this.context, 8));
		wrapRow.addView(wrapLengthInput, inputParams);

		final CheckBox breakWordCheck =
				ViewUtils.createCheckBox(this.context);
		breakWordCheck.setText(
				ResourceUtils.getString(
						this.context, 648));
		breakWordCheck.setChecked(wrapBreakWord);
		contentLayout.addView(breakWordCheck);

		dialog.setButtonText(
				1,
				ResourceUtils.getString(
						this.context, 52));
		dialog.setButtonText(
				0,
				ResourceUtils.getString(
						this.context, 54));
		dialog.setButtonListener(
				new AlertDialogController
						.OnButtonClickListener() {
			@Override
			public void onClick2(
					AlertDialogController dlg,
					int which) {
				dlg.dismiss3();
				if (which == 0) {
					// An empty or invalid length reads as 0, and negative values are raised to 0.
					TextEditorDialog.this.wrapLength =
							Math.max(
								ViewUtils.getIntText(wrapLengthInput, 0), 0);
					TextEditorDialog.this.wrapBreakWord =
							breakWordCheck.isChecked();
					// Wrapping counts as on only with a positive length. A ticked box with length
					// 0 leaves the button unselected, so syncToLayer passes no wrapping.
					TextEditorDialog.this.wrapButton.setSelected(
							TextEditorDialog.this.wrapLength > 0
									&& wrapCheck.isChecked());
					if (saveToPrefs) {
						SettingsDatabase.getInstance().putBoolean(
								TextEditorDialog.this.host.getHistoryKey() + ".AddText.WrapText",
								TextEditorDialog.this.wrapButton.isSelected());
						SettingsDatabase.getInstance().putInt(
								TextEditorDialog.this.host.getHistoryKey() + ".AddText.WrapTextLength",
								TextEditorDialog.this.wrapLength);
						SettingsDatabase.getInstance().putBoolean(
								TextEditorDialog.this.host.getHistoryKey() + ".AddText.WrapTextBreakWord",
								TextEditorDialog.this.wrapBreakWord);
					}
				}
			}
		});
		dialog.setCustomView(contentLayout);
		dialog.show();
	}

	/**
	 * Shows the three blur values as "text / outline / background", for example "4 / 0 / 2".
	 */
	private void updateBlurLabel() {
		this.blurButton.setText(
				layer.getTextBlur() + " / "
						+ layer.getOutlineBlur() + " / "
						+ layer.getBackgroundBlur());
	}

	/**
	 * Pushes the layer's three current gradients into the color buttons.
	 */
	private void updateColorLabels() {
		colorFillButton.setColor(layer.getFillColor());
		colorOutlineButton.setColor(layer.getOutlineColor());
		colorBackgroundButton.setColor(layer.getBackgroundColor());
	}

	/**
	 * Copies the values held only in widgets into the layer. Wrap length and break-word apply only
	 * while the wrap button is selected. Otherwise -1 and false are passed. The rotation comes
	 * from the angle field, with 0 when it is empty or invalid. The font size changes only when
	 * the field's int differs from the truncated size, so a fractional size survives an untouched
	 * field.
	 */
	private void syncToLayer() {
		int wrapLen = -1;
		boolean breakWord = false;
		if (wrapButton.isSelected()) {
			wrapLen = wrapLength;
			breakWord = wrapBreakWord;
		}
		layer.setText(
				textInput.getText().toString(),
				settings, wrapLen, breakWord);
		layer.applyRotation(
				ViewUtils.getFloatText(angleInput, 0.f));
		final int size = ViewUtils.getIntText(sizeInput, 0);
		if (size != (int) layer.getFontSize()) {
			layer.setFontSize(size);
		}
	}

	/**
	 * Shows each gradient angle shifted by 180 and taken mod 360, joined with degree signs. A
	 * stored angle of 180 shows as 0°, and 90 shows as 270°.
	 */
	private void updateRotationLabel() {
		this.rotateButton.setText(
				(this.layer.getFillColor().getAngle() + 180)
						% 360 + "\u00b0 / "
						+ (this.layer.getOutlineColor().getAngle() + 180)
								% 360 + "\u00b0 / "
						+ (this.layer.getBackgroundColor().getAngle() + 180)
								% 360 + "\u00b0");
	}

	/**
	 * Shows the inner shadow as "(distance, angle°) / blur / #AARRGGBB". The color is printed as
	 * eight uppercase hex digits with the US locale, so 0x80000000 shows as #80000000.
	 */
	private void updateInnerShadowLabel() {
		this.innerShadowButton.setText(
				"("
						+ this.layer.getInnerShadowDistance() + ", "
						+ this.layer.getInnerShadowAngle() + "\u00b0) / "
						+ this.layer.getInnerShadowBlur() + " / "
						+ String.format(Locale.US, "#%08X",
								Integer.valueOf(this.layer.getInnerShadowColor())));
	}

	/**
	 * Copies the layer's font, colors, sizes, spacing, padding, alpha, blur and shadow settings
	 * into the first history entry under the given key, without an editor instance. Text, size,
	 * alignment and orientation are not touched. Nothing happens when the history is empty, and
	 * the entry is written back only when it is named HISTORY.
	 */
	public static void updateHistory(String settingsKey, GraphicTextObject layer) {
		final String historyKey = settingsKey + ".TextBoxHistory";
		List history = SettingsDatabase.getInstance().getPresets(historyKey);
		if (history.size() > 0) {
			final SettingsDatabase.PresetEntry entry = (SettingsDatabase.PresetEntry) history.get(0);
			entry.putString("Font", layer.getFont().getFilePath());
			entry.putString("FontSource", layer.getFontSource());
			entry.putInt("FontStyle", layer.getFontStyle());
			entry.putString("Color", layer.getFillColor().toSpecString());
			entry.putString("OutlineColor", layer.getOutlineColor().toSpecString());
			entry.putString("BackgroundColor", layer.getBackgroundColor().toSpecString());
			entry.putString("OutlineSize", "" + layer.getOutlineSize());
			entry.putString("LetterSpacing", "" + layer.getLetterSpacing());
			entry.putString("LineHeight", "" + layer.getLineHeight());
			entry.putString("PaddingX", "" + layer.getPaddingX());
			entry.putString("PaddingY", "" + layer.getPaddingY());
			entry.putString("Alpha", "" + layer.getAlpha());
			entry.putString("TextBlur", "" + layer.getTextBlur());
			entry.putString("OutlineBlur", "" + layer.getOutlineBlur());
			entry.putString("BackgroundBlur", "" + layer.getBackgroundBlur());
			entry.putString("ShadowDistance", "" + layer.getShadowDistance());
			entry.putString("ShadowAngle", "" + layer.getShadowAngle());
			entry.putString("ShadowBlur", "" + layer.getShadowBlur());
			entry.putString("ShadowColor", "" + layer.getShadowColor());
			entry.putString("InnerShadowDistance", "" + layer.getInnerShadowDistance());
			entry.putString("InnerShadowAngle", "" + layer.getInnerShadowAngle());
			entry.putString("InnerShadowBlur", "" + layer.getInnerShadowBlur());
			entry.putString("InnerShadowColor", "" + layer.getInnerShadowColor());
			if (entry.name != null && entry.name.equals("HISTORY")) {
				SettingsDatabase.getInstance().updatePreset(entry);
			}
		}
	}

	/**
	 * Same format as the inner shadow label, built from the drop shadow values.
	 */
	private void updateShadowLabel() {
		this.shadowButton.setText(
				"("
						+ this.layer.getShadowDistance() + ", "
						+ this.layer.getShadowAngle() + "\u00b0) / "
						+ this.layer.getShadowBlur() + " / "
						+ String.format(Locale.US, "#%08X",
								Integer.valueOf(this.layer.getShadowColor())));
	}

	/**
	 * Syncs the widgets into the layer first, then rejects text that is empty after trimming, such
	 * as "   ". On rejection it switches to the text tab and focuses the field.
	 */
	public boolean validate() {
		syncToLayer();
		if (layer.getText().trim().length() <= 0) {
			selectTab(0);
			textInput.requestFocus();
			return false;
		}
		return true;
	}

	@Override
	public void onTextChosen(String text, boolean insertAtCursor) {
		if (insertAtCursor) {
			// Negative selection offsets are clamped to 0, and the two ends are ordered because a
			// selection can run backwards. A selection from 5 to 2 replaces characters 2 to 5.
			final int selStart = Math.max(textInput.getSelectionStart(), 0);
			final int selEnd = Math.max(textInput.getSelectionEnd(), 0);
			final int start = Math.min(selStart, selEnd);
			final int end = Math.max(selStart, selEnd);
			textInput.getText().replace(start, end, text, 0, text.length());
		} else {
			setText(text);
		}
	}

	@Override
	public void onCancel() {
		// Screens at least 640dp tall get a 64dp preview and others 56dp. Reassigning the params
		// makes the new height take effect.
		if (DeviceInfo.getScreenHeightDp(this.context) >= 640) {
			headerParams.height = ResourceUtils.dpToPx(context, 64);
			preview.setLayoutParams(headerParams);
		} else {
			headerParams.height = ResourceUtils.dpToPx(context, 56);
			preview.setLayoutParams(headerParams);
		}
	}

	public View getRootView() {
		return root;
	}

	/**
	 * Hooks called whenever a color picker or effect panel opens or closes. They do nothing here.
	 */
	public void onPickerOpened() {}

	public void onPickerClosed() {}

	@Override
	public void dismiss() {
		if (popup != null) {
			popup.dismiss();
			popup = null;
		}
	}

	public void selectTab(int index) {
		tabs.setSelectedItem(index);
	}

	/**
	 * Replaces the field text, puts the caret at the end and relabels the preview directly, in
	 * addition to the watcher's update.
	 */
	public void setText(String text) {
		textInput.setText(text);
		ViewUtils.moveCursorToEnd(textInput);
		preview.setLabel(text, settings);
	}

	/**
	 * The single path for font changes. It updates the layer's font and source, the preview, and
	 * the font button's typeface and label.
	 */
	public void setFont(FontFace font, String source) {
		layer.setFont(font);
		layer.setFontSource(source);
		preview.setFont(font);
		fontButton.setTypeface(font.getTypeface(context));
		fontButton.setText(font.getLabel(context));
	}

	@Override
	public void setPickerColor(int pickedColor) {
		if (popup != null) {
			popup.setPickerColor(pickedColor);
		}
	}
	// --- Host interface ---
	public interface EditorHost {
		/**
		 * Supplied by the owner. It provides the picker flag for color buttons and panels, the
		 * settings map given to labels and setText, the palette for the perspective tool, the
		 * prefix for history and wrap settings, and whether the advanced tab exists.
		 */
		boolean isPickerEnabled();
		Map getSettings();
		BitmapSession getPalette();
		String getHistoryKey();
		boolean isAdvanced();
	}
	/**
	 * Callbacks from the effect panels opened by openEffectMenu. Open and close events track the
	 * popup the same way the color button listener does. notifyChanged branches on the update mask
	 * to refresh only the affected preview values and button label.
	 */
	private final OptionPanelBuilder.EditCallback editListener = new OptionPanelBuilder.EditCallback() {
		@Override
		public void notifySelected(PickerDialog popup) {
			TextEditorDialog.this.onPickerOpened();
			TextEditorDialog.this.popup = popup;
		}
		@Override
		public void notifyUpdated(BaseShape layer) {}
		@Override
		public void notifyDismissed() {
			TextEditorDialog.this.popup = null;
			TextEditorDialog.this.onPickerClosed();
		}
		@Override
		public void notifyChanged(BaseShape layer, int updateMask) {
			// For mask 10 only the color buttons are refreshed from the layer.
			if (updateMask == 10) {
				final GraphicTextObject textLayer = (GraphicTextObject) layer;
				TextEditorDialog.this.updateColorLabels();
			} else if (updateMask == 16) {
				// The blur getters are called on the GraphicTextObject type, so the shape is cast
				// first. The shadow branches read from the BaseShape directly.
				final GraphicTextObject textLayer = (GraphicTextObject) layer;
				TextEditorDialog.this.preview.setTextBlur(textLayer.getTextBlur());
				TextEditorDialog.this.preview.setOutlineBlur(textLayer.getOutlineBlur());
				TextEditorDialog.this.preview.setBackgroundBlur(textLayer.getBackgroundBlur());
				TextEditorDialog.this.updateBlurLabel();
			} else if (updateMask == 18) {
				TextEditorDialog.this.preview.setShadowDistance(layer.getShadowDistance());
				TextEditorDialog.this.preview.setShadowAngle(layer.getShadowAngle());
				TextEditorDialog.this.preview.setShadowBlur(layer.getShadowBlur());
				TextEditorDialog.this.preview.setShadowColor(layer.getShadowColor());
				TextEditorDialog.this.updateShadowLabel();
			} else if (updateMask == 19) {
				TextEditorDialog.this.preview.setInnerShadowDistance(layer.getInnerShadowDistance());
				TextEditorDialog.this.preview.setInnerShadowAngle(layer.getInnerShadowAngle());
				TextEditorDialog.this.preview.setInnerShadowBlur(layer.getInnerShadowBlur());
				TextEditorDialog.this.preview.setInnerShadowColor(layer.getInnerShadowColor());
				TextEditorDialog.this.updateInnerShadowLabel();
			}
		}
	};
	private final Context context;
	private final GraphicTextObject layer;
	private final EditorHost host;
	/**
	 * The picker or effect panel open right now, or null. It is set by the open callbacks and
	 * cleared by the close callbacks and by dismiss.
	 */
	private PickerDialog popup;
	private final LinearLayout root;
	private final EditorView preview;
	private final EditText textInput;
	private final TabStripLayout tabs;
	private final ImageButton pasteButton;
	private final ColorPickerView2 colorFillButton;
	private final ColorPickerView2 colorOutlineButton;
	private final ColorPickerView2 colorBackgroundButton;
	private final LabeledSlider alphaSlider;
	private final LabeledSlider outlineSizeSlider;
	private final LabeledSlider letterSpacingSlider;
	private final LabeledSlider lineHeightSlider;
	private final LabeledSlider paddingXSlider;
	private final LabeledSlider paddingYSlider;
	private final Button fontButton;
	private final CheckBox vectorModeCheck;
	private final FlagButtonRow fontStyleSelector;
	private final ModeSelector alignSelector;
	private final ToggleButtonGroup verticalAlignSelector;
	private final CheckBox warpCheck;
	private final CheckBox perspectiveCheck;
	private final Button rotateButton;
	private final Button blurButton;
	private final Button shadowButton;
	private final Button innerShadowButton;
	private final Button blendModeButton;
	private final Button warpButton;
	private final Button perspectiveButton;
	private final EditText angleInput;
	private final EditText sizeInput;
	private final Button locationButton;
	private final CheckBox keepAspectCheck;
	private final Button wrapButton;
	/**
	 * Wrap settings held here until syncToLayer. They are used only while wrapButton is selected,
	 * and showWrapDialog and the constructor are the only places that set them.
	 */
	private int wrapLength;
	private boolean wrapBreakWord;
	/**
	 * The preview's params, kept so that onCancel can change the height later.
	 */
	private final LinearLayout.LayoutParams headerParams;
	private final LinearLayout.LayoutParams matchWidthParams;
	private final LinearLayout.LayoutParams wrapMatchParams;
	private final LinearLayout.LayoutParams wrapParams;
	private final LinearLayout.LayoutParams weightParams;
	private final LinearLayout.LayoutParams weightWrapParams;
	private final LinearLayout.LayoutParams zeroWidthParams;
	private final LinearLayout.LayoutParams zeroWidthMarginParams;
	private final LinearLayout.LayoutParams zeroWidthMatchParams;
	private final LinearLayout.LayoutParams labelParams;
	/**
	 * The host's settings map, passed to every preview label and to the layer's setText.
	 */
	private final Map settings;
	private final int padding;

	/**
	 * Lists presets for the open and manage dialogs. Each row shows a styled preview plus either a
	 * delete button or an indicator. items is the caller's list itself, so a deletion also removes
	 * the entry from that list.
	 */
	private static class StyleHistoryAdapter extends DraggableAdapter {
		private boolean selectionMode;
		private StyleApplyListener styleListener;
		private final List items;
		/**
		 * One gradient object, reinitialized from the preset before each of the three color
		 * setters in bindStyle.
		 */
		private final ShapeGradient styleBuilder;
		private final View.OnClickListener deleteClickListener;

		/**
		 * The delete button's tag points back to its holder, which is how the shared delete
		 * listener finds the row that was clicked.
		 */
		public static class StyleViewHolder extends DraggableHolder {
			public final AaPreviewView flagView;
			public final ImageButton deleteButton;
			public final EditorView styleView;

			public StyleViewHolder(View root, EditorView preview, ImageButton deleteBtn, AaPreviewView flags) {
				super(root);
				styleView = preview;
				deleteButton = deleteBtn;
				flagView = flags;
				deleteBtn.setTag(this);
			}
		}

		public StyleHistoryAdapter(List items) {
			super();
			selectionMode = false;
			styleBuilder = new ShapeGradient();
			// A shared delete listener for all rows. The item leaves the list and the view only
			// when deletePreset reports success, so a failed delete leaves the row in place.
			deleteClickListener =
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						int pos = getHolderPosition(v);
						if (pos >= 0) {
							if (SettingsDatabase.getInstance().deletePreset(((SettingsDatabase.PresetEntry) items.get(pos)).recordId)) {
								items.remove(pos);
								notifyItemRemoved(pos);
							}
						}
					}
				};
			this.items = items;
		}

		/**
		 * Draws the preset's name in its own font, colors, outline, alignment, line height and
		 * spacing. No settings map is passed. Vector mode is inferred from the outline width when
		 * the key is missing, as in loadStyle. Missing values use fixed defaults instead of a
		 * layer's values.
		 */
		private void bindStyle(EditorView preview, SettingsDatabase.PresetEntry preset) {
			preview.setLabel(preset.name, null);
			preview.setFont(FontFace.fromKey(preset.getString("Font", null)));
			if (preset.hasParam("FontVectorMode")) {
				preview.setFontVectorMode(preset.getBoolean("FontVectorMode", true));
			} else {
				preview.setFontVectorMode(preset.getInt("OutlineSize", 0) > 0);
			}
			preview.setFontStyle(preset.getInt("FontStyle", 0));
			styleBuilder.initFromStringsWithDefaults(
				preset.getString("Color", ""),
				preset.getString("TopColor", ""),
				preset.getString("BottomColor", ""),
				Color.WHITE,
				Color.WHITE
			);
			preview.setFillColor(styleBuilder);
			styleBuilder.initFromStringsWithDefaults(
				preset.getString("OutlineColor", ""),
				preset.getString("OutlineTopColor", ""),
				preset.getString("OutlineBottomColor", ""),
				Color.BLACK,
				Color.BLACK
			);
			preview.setOutlineColor(styleBuilder);
			styleBuilder.initFromStringsWithDefaults(
				preset.getString("BackgroundColor", ""),
				preset.getString("BackgroundTopColor", ""),
				preset.getString("BackgroundBottomColor", ""),
				0x00FFFFFF,
				0x00FFFFFF
			);
			preview.setTextBackgroundColor(styleBuilder);
			preview.setOutlineSize(preset.getInt("OutlineSize", 0));
			preview.setTextAlign(preset.getInt("Align", 0));
			preview.setLineHeight(preset.getInt("LineHeight", 100));
			preview.setLetterSpacing(preset.getInt("LetterSpacing", 0));
			int alpha = preset.getInt("Alpha", 255);
			// Alpha below 128 is raised to 128 for the preview only, so a preset with alpha 40 is
			// drawn at 128.
			if (alpha < 128) {
				alpha = 128;
			}
			preview.setTextAlpha(alpha);
		}

		@Override
		public void onItemClick(int pos, DraggableHolder holder) {
			onStyleTapped(pos, (StyleViewHolder) holder);
		}

		/**
		 * In selection mode the delete button shows and the indicator is removed from the layout.
		 * Otherwise the indicator marks whether the preset has text and whether it has a positive
		 * size, and stays INVISIBLE, still taking its space, when it has neither.
		 */
		public void bindItem(StyleViewHolder holder, int pos) {
			SettingsDatabase.PresetEntry preset = (SettingsDatabase.PresetEntry) items.get(pos);
			if (selectionMode) {
				holder.deleteButton.setVisibility(View.VISIBLE);
				holder.flagView.setVisibility(View.GONE);
			} else {
				holder.deleteButton.setVisibility(View.GONE);
				boolean visible = holder.flagView.setState(preset.hasParam("Text"), preset.getFloat("Size", 0.f) > 0.f);
				holder.flagView.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
			}
			bindStyle(holder.styleView, preset);
		}

		public void onStyleTapped(int pos, StyleViewHolder holder) {
			// Taps are ignored while delete buttons are shown. Otherwise any exception from the
			// apply listener is logged, so a bad preset does not crash the list.
			if (selectionMode) return;
			if (pos >= 0) {
				try {
					styleListener.onApply((SettingsDatabase.PresetEntry) items.get(pos));
				} catch (Exception e) {
					Logger.error(e);
				}
			}
		}

		/**
		 * Rebinds every row, so all rows switch between delete buttons and indicators at once.
		 */
		public void setSelectionMode(boolean active) {
			selectionMode = active;
			notifyDataSetChanged();
		}

		public void setStyleListener(StyleApplyListener listener) {
			styleListener = listener;
		}

		@Override
		public int getItemCount() {
			return items.size();
		}

		@Override
		public void onBindViewHolder(RecyclerView.ViewHolder holder, int pos) {
			bindItem((StyleViewHolder) holder, pos);
		}

		/**
		 * Builds a row with the preview taking all free width, then the delete button and the
		 * indicator, both at the minimum button width. -1 and -2 are MATCH_PARENT and
		 * WRAP_CONTENT.
		 */
		@Override
		public StyleViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			Context context = parent.getContext();
			LinearLayout row = new LinearLayout(context);
			row.setOrientation(LinearLayout.HORIZONTAL);
			row.setGravity(Gravity.CENTER_VERTICAL);
			row.setBackgroundResource(DrawableIds.listItemBackground);
			int margin = ResourceUtils.getDimensionPixelSize(context, DimenIds.list_item_padding);
			row.setPadding(margin, 0, margin, 0);
			row.setMinimumHeight(ResourceUtils.getDimensionPixelSize(context, DimenIds.listItemMinHeight));
			row.setLayoutParams(new RecyclerView.LayoutParams(-1, -2));
			EditorView styleView = new EditorView(context);
			LinearLayout.LayoutParams styleParams = new LinearLayout.LayoutParams(-1, -1);
			styleParams.weight = 1.f;
			styleParams.topMargin = margin;
			styleParams.bottomMargin = margin;
			row.addView(styleView, styleParams);
			LinearLayout.LayoutParams btnParams = new LinearLayout.LayoutParams(ViewUtils.getMinWidth(context), -1);
			AppCompatImageButton deleteBtn = ViewUtils.createImageButton(context);
			deleteBtn.setImageDrawable(ResourceUtils.getDrawable(context, DrawableIds.ic_delete));
			deleteBtn.setPadding(0, 0, 0, 0);
			deleteBtn.setBackgroundColor(0);
			deleteBtn.setOnClickListener(deleteClickListener);
			row.addView(deleteBtn, btnParams);
			AaPreviewView flagView = new AaPreviewView(context);
			row.addView(flagView, btnParams);
			return (StyleViewHolder) bindListeners(new StyleViewHolder(row, styleView, deleteBtn, flagView), true, false, null);
		}

		public interface StyleApplyListener {
			void onApply(SettingsDatabase.PresetEntry preset);
		}
	}

	/**
	 * A small indicator drawn with the icon tint: "TS" when both flags are set, "T" or "S" when
	 * only one is set, and nothing when neither is.
	 */
	private static class AaPreviewView extends View {
		private boolean drawBold;
		private boolean drawSlash;
		private final Rect textBounds = new Rect();
		private final Paint textPaint;

		public AaPreviewView(Context context) {
			super(context);
			Paint paint = new Paint();
			paint.setAntiAlias(true);
			paint.setDither(false);
			paint.setFilterBitmap(true);
			paint.setStyle(Paint.Style.FILL);
			ColorStateList colors = ResourceUtils.getIconTint(context);
			// Uses the tint's color for the enabled state, falling back to its default color.
			paint.setColor(colors.getColorForState(new int[]{android.R.attr.state_enabled}, colors.getDefaultColor()));
			textPaint = paint;
		}

		/**
		 * Redraws only when a flag actually changes, and tells the caller whether anything will be
		 * drawn, so it can hide the view when nothing is.
		 */
		public boolean setState(boolean bold, boolean slash) {
			if (bold != drawBold || slash != drawSlash) {
				drawBold = bold;
				drawSlash = slash;
				postInvalidate();
			}
			return drawBold || drawSlash;
		}

		@Override
		protected void onDraw(Canvas canvas) {
			super.onDraw(canvas);
			int width = getWidth();
			int height = getHeight();
			float displayWidth = width;
			float displayHeight = height;
			// Measures "TS" at a text size equal to the view height, then picks a scale so that
			// "TS" fills at most 70% of the width and of the height. With 50 by 100 pixels and
			// bounds of 120 by 70, the scale is min(35/120, 70/70), about 0.29.
			textPaint.setTextSize(displayHeight);
			textPaint.getTextBounds("TS", 0, 2, textBounds);
			float scale = Math.min(displayWidth * 0.7f / textBounds.width(), 0.7f * displayHeight / textBounds.height());
			// The width and height are converted into the scaled coordinate space, so the
			// centering below can work in unscaled text units.
			float scaledWidth = displayWidth / scale;
			float scaledHeight = displayHeight / scale;
			canvas.scale(scale, scale);
			String label = null;
			if (drawBold && drawSlash) {
				label = "TS";
			} else if (drawBold) {
				label = "T";
				// A single letter is measured again so that it is centered by its own bounds. The
				// scale still comes from "TS", so each letter keeps the same size.
				textPaint.getTextBounds("T", 0, 1, textBounds);
			} else if (drawSlash) {
				label = "S";
				textPaint.getTextBounds("S", 0, 1, textBounds);
			}
			if (label != null) {
				// Shifting by -left and -top moves the bounds box to the origin, then half the
				// spare space centers it. The baseline y is therefore below the box's top.
				float x = -textBounds.left + (scaledWidth - textBounds.width()) / 2.f;
				float y = -textBounds.top + (scaledHeight - textBounds.height()) / 2.f;
				canvas.drawText(label, x, y, textPaint);
			}
		}
	}
}
