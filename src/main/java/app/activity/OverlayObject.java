/*
 * Keeps one overlay, either a text object or a bitmap, that is drawn over a canvas, with its
 * options stored in the settings database under keys built from the prefix. The constructor loads
 * the stored options. createOptionsView builds a settings button and an on/off toggle; the toggle
 * opens showSettingsDialog only while inactive, and that dialog's close listener sets the active
 * flag and writes the options back. render must run with the target size before draw: it records
 * the size and prepares the text object or decodes the image, and draw then places the result
 * using the position flags, margins, alpha and blend mode. Picked images arrive through
 * onActivityResult or setImageUri, which load asynchronously and update the pending button.
 */
package app.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.net.Uri;
import android.text.InputType;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import com.google.android.material.textfield.TextInputLayout;

import java.io.InputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import app.database.SettingsDatabase;
import app.storage2.FormatUtils;
import app.storage2.TemplateFormatter;
import app.image.BitmapCodecFilter;
import app.image.BitmapSession;
import lib.exception.LException;
import lib.image.bitmap.BitmapUtils;
import lib.image.bitmap.LBitmapCodec;
import lib.widget.AlertDialogController;
import lib.widget.DividerView;
import lib.widget.ErrorReports;
import lib.widget.LabeledSlider;
import lib.widget.ViewUtils;
import logging.Logger;
import app.shape.Alignment;
import app.shape.BlendModeSetting;
import app.shape.GraphicTextObject;
import app.shape.TemplateValues;
import app.storage.ImageLoader;
import app.storage.StorageUtils;
import app.stringkeys.ResourceUtils;

// A single overlay object (text or image) with its own position, alpha,
// blend mode, and margins.

public class OverlayObject {
	/**
	 * Every stored key is this prefix followed by ".Object." and the option name, and the text
	 * editor uses it as its history key.
	 */
	private final String keyPrefix;
	/**
	 * One Paint shared by every image draw; draw resets its alpha and blend from the fields each
	 * time, and bitmap filtering is on for scaled output.
	 */
	private final Paint paint;

	// Common settings
	private String mode;         // "Text" or "Image"
	/**
	 * Not loaded or saved, so it starts false and the overlay stays off until the settings dialog
	 * is accepted in this instance.
	 */
	private boolean active;

	// Text settings
	private int textSize = 0;
	/**
	 * Null until the text editor is confirmed and never persisted, so draw and render skip text
	 * mode while it is null.
	 */
	private GraphicTextObject textItem = null;
	/**
	 * These three are copied from textItem when the settings dialog is accepted and are passed
	 * back to setText on every render.
	 */
	private String textTitle = "";
	private int textOption = -1;
	private boolean textFlag = false;
	/**
	 * Cleared before each text render and passed to setText as its value map.
	 */
	private final TemplateValues textData = new TemplateValues();

	// Image settings
	private int imageWidth = 0;
	private int imageHeight = 0;
	private boolean keepAspectRatio = true;
	/**
	 * Set only from the image load callback and not persisted, so image mode needs a fresh pick
	 * after the object is recreated.
	 */
	private Uri imageUri = null;
	private String imageName = null;

	// Common runtime
	Button pendingButton;
	/**
	 * The decoded bitmap is owned here; render recycles it before each new decode, and
	 * releaseImage recycles it on request.
	 */
	private Bitmap image = null;
	/**
	 * Recorded by render even when inactive; draw uses them to place the image against the right
	 * or bottom edge or to center it.
	 */
	private int viewWidth;
	private int viewHeight;

	// Common settings
	private int marginX = 0;
	private int marginY = 0;
	private int alpha = 255;
	/**
	 * Both are final and changed in place by parse, the pickers and copyFrom, so the dialogs and
	 * the text object see the same instances.
	 */
	private final BlendModeSetting blendMode = new BlendModeSetting();
	private final Alignment position = new Alignment(false);

	/**
	 * The Paint is configured before loadSettings, so the fields hold stored values before any
	 * view is built.
	 */
	public OverlayObject(String keyPrefix) {
		this.keyPrefix = keyPrefix;
		Paint paint = new Paint();
		paint.setAntiAlias(true);
		paint.setDither(false);
		paint.setFilterBitmap(true);
		this.paint = paint;
		loadSettings();
	}

	/**
	 * Missing keys fall back to the given defaults: text size 32, image box 160 by 120, margins 8
	 * and 8, alpha 255.
	 */
	private void loadSettings() {
		mode = SettingsDatabase.getInstance().getString(keyPrefix + ".Object.Mode", "Text");
		textSize = SettingsDatabase.getInstance().getInt(keyPrefix + ".Object.Text.Size", 32);
		imageWidth = SettingsDatabase.getInstance().getInt(keyPrefix + ".Object.Image.Width", 160);
		imageHeight = SettingsDatabase.getInstance().getInt(keyPrefix + ".Object.Image.Height", 120);
		keepAspectRatio = SettingsDatabase.getInstance().getBoolean(
				keyPrefix + ".Object.Image.KeepAspectRatio", true);
		marginX = SettingsDatabase.getInstance().getInt(keyPrefix + ".Object.MarginX", 8);
		marginY = SettingsDatabase.getInstance().getInt(keyPrefix + ".Object.MarginY", 8);
		alpha = SettingsDatabase.getInstance().getInt(keyPrefix + ".Object.Alpha", 255);
		blendMode.parseVersioned(SettingsDatabase.getInstance().getString(
				keyPrefix + ".Object.BlendMode", ""));
		position.parse(SettingsDatabase.getInstance().getString(keyPrefix + ".Object.Position", ""));
	}

	/**
	 * Writes the same keys loadSettings reads. It runs on every close of the settings dialog, so
	 * the stored values include edits the dialog applied live, such as alpha from the slider and
	 * the mode from the radios.
	 */
	private void saveSettings() {
		SettingsDatabase.getInstance().putString(keyPrefix + ".Object.Mode", mode);
		SettingsDatabase.getInstance().putInt(keyPrefix + ".Object.Text.Size", textSize);
		SettingsDatabase.getInstance().putInt(keyPrefix + ".Object.Image.Width", imageWidth);
		SettingsDatabase.getInstance().putInt(keyPrefix + ".Object.Image.Height", imageHeight);
		SettingsDatabase.getInstance().putBoolean(
				keyPrefix + ".Object.Image.KeepAspectRatio", keepAspectRatio);
		SettingsDatabase.getInstance().putInt(keyPrefix + ".Object.MarginX", marginX);
		SettingsDatabase.getInstance().putInt(keyPrefix + ".Object.MarginY", marginY);
		SettingsDatabase.getInstance().putInt(keyPrefix + ".Object.Alpha", alpha);
		SettingsDatabase.getInstance().putString(
				keyPrefix + ".Object.BlendMode", blendMode.serialize());
		SettingsDatabase.getInstance().putString(
				keyPrefix + ".Object.Position", position.serialize());
	}

	/**
	 * Builds the settings form. The mode radios swap which controls are visible, the positive
	 * button validates and marks the result accepted, and the close listener applies that result.
	 */
	private void showSettingsDialog(Context context, Button toggleButton) {
		AlertDialogController controller = new AlertDialogController(context);
		ScrollView scrollView = new ScrollView(context);
		LinearLayout layout = new LinearLayout(context);
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.setFocusableInTouchMode(true);
		scrollView.addView(layout);

		// params1A spans the width and leaves 8dp below each section; params1B adds a weight of 1
		// so siblings share the space.
		LinearLayout.LayoutParams params1A = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		params1A.bottomMargin = ResourceUtils.dpToPx(context, 8);
		LinearLayout.LayoutParams params1B = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1);

		RadioGroup modeGroup = new RadioGroup(context);
		modeGroup.setOrientation(LinearLayout.HORIZONTAL);
		layout.addView(modeGroup, params1A);

		RadioGroup.LayoutParams params2 = new RadioGroup.LayoutParams(
				RadioGroup.LayoutParams.MATCH_PARENT, RadioGroup.LayoutParams.WRAP_CONTENT, 1);
		// The RadioGroup makes the two radios exclusive; the mode itself changes only through the
		// click listener set further down.
		final RadioButton textRadio = ViewUtils.createRadioButton(context);
		textRadio.setText(ResourceUtils.getString(context, 616));
		modeGroup.addView(textRadio, params2);

		final RadioButton imageRadio = ViewUtils.createRadioButton(context);
		imageRadio.setText(ResourceUtils.getString(context, 617));
		modeGroup.addView(imageRadio, params2);

		// Holds both pick buttons; runnableSelectMode keeps exactly one of them visible.
		LinearLayout editorContainer = new LinearLayout(context);
		editorContainer.setOrientation(LinearLayout.VERTICAL);
		layout.addView(editorContainer, params1A);
		final Button textPickButton = ViewUtils.createButton(context);
		textPickButton.setSingleLine(true);
		textPickButton.setEllipsize(TextUtils.TruncateAt.MIDDLE);
		textPickButton.setText(ResourceUtils.getString(context, 653));
		editorContainer.addView(textPickButton, params1B);
		final Button imagePickButton = ViewUtils.createButton(context);
		imagePickButton.setSingleLine(true);
		imagePickButton.setEllipsize(TextUtils.TruncateAt.MIDDLE);
		imagePickButton.setText(ResourceUtils.getString(context, 654));
		editorContainer.addView(imagePickButton, params1B);

		// Holds the text size field and the nested image size block, whose visibility is toggled
		// against each other by mode.
		LinearLayout imageSizeContainer = new LinearLayout(context);
		imageSizeContainer.setOrientation(LinearLayout.VERTICAL);
		layout.addView(imageSizeContainer, params1A);
		final TextInputLayout inputTextSize = ViewUtils.createTextInputLayout(context);
		inputTextSize.setHint(ResourceUtils.getString(context, 652));
		imageSizeContainer.addView(inputTextSize);
		final EditText editTextSize = inputTextSize.getEditText();
		// getEditText can return null, so this fails at once instead of later in setText.
		Objects.requireNonNull(editTextSize);
		editTextSize.setInputType(InputType.TYPE_CLASS_NUMBER);
		// Limits the field to 5 characters, so at most 99999 can be typed.
		ViewUtils.setMaxLength(
				editTextSize, 5);
		editTextSize.setText("" + textSize);
		ViewUtils.moveCursorToEnd(editTextSize);

		LinearLayout imageSizeContainer2 = new LinearLayout(context);
		imageSizeContainer2.setOrientation(LinearLayout.VERTICAL);
		imageSizeContainer.addView(imageSizeContainer2, params1B);
		LinearLayout imageSizeBox = new LinearLayout(context);
		imageSizeBox.setOrientation(LinearLayout.HORIZONTAL);
		imageSizeContainer2.addView(imageSizeBox, params1B);
		final TextInputLayout inputImageWidth = ViewUtils.createTextInputLayout(context);
		inputImageWidth.setHint(ResourceUtils.getString(context, 104));
		imageSizeBox.addView(inputImageWidth, params1B);
		final EditText editImageWidth = inputImageWidth.getEditText();
		Objects.requireNonNull(editImageWidth);
		editImageWidth.setInputType(InputType.TYPE_CLASS_NUMBER);
		ViewUtils.setMaxLength(
				editImageWidth, 5);
		editImageWidth.setText("" + imageWidth);
		ViewUtils.moveCursorToEnd(editImageWidth);
		TextView imageSeparator = ViewUtils.createTextView(context);
		imageSeparator.setText(" \u00D7 ");
		imageSizeBox.addView(imageSeparator);
		final TextInputLayout inputImageHeight = ViewUtils.createTextInputLayout(context);
		inputImageHeight.setHint(ResourceUtils.getString(context, 105));
		imageSizeBox.addView(inputImageHeight, params1B);
		final EditText editImageHeight = inputImageHeight.getEditText();
		Objects.requireNonNull(editImageHeight);
		editImageHeight.setInputType(InputType.TYPE_CLASS_NUMBER);
		ViewUtils.setMaxLength(
				editImageHeight, 5);
		editImageHeight.setText("" + imageHeight);
		ViewUtils.moveCursorToEnd(editImageHeight);
		// This choice drives both the fit-inside scaling in draw and the sampling strategy in
		// computeSampleSize.
		final CheckBox checkKeepAspect = ViewUtils.createCheckBox(context);
		checkKeepAspect.setText(ResourceUtils.getString(context, 170));
		checkKeepAspect.setChecked(keepAspectRatio);
		imageSizeContainer2.addView(checkKeepAspect);

		LinearLayout marginContainer = new LinearLayout(context);
		marginContainer.setOrientation(LinearLayout.HORIZONTAL);
		layout.addView(marginContainer, params1A);
		final TextInputLayout inputMarginX = ViewUtils.createTextInputLayout(context);
		inputMarginX.setHint(ResourceUtils.getString(context, 118) + "(X)");
		marginContainer.addView(inputMarginX, params1B);
		final EditText editMarginX = inputMarginX.getEditText();
		Objects.requireNonNull(editMarginX);
		editMarginX.setInputType(InputType.TYPE_CLASS_NUMBER);
		ViewUtils.setMaxLength(
				editMarginX, 5);
		editMarginX.setText("" + marginX);
		ViewUtils.moveCursorToEnd(editMarginX);
		TextView marginSeparator = ViewUtils.createTextView(context);
		marginSeparator.setText(" \u00D7 ");
		marginContainer.addView(marginSeparator);
		final TextInputLayout inputMarginY = ViewUtils.createTextInputLayout(context);
		inputMarginY.setHint(ResourceUtils.getString(context, 118) + "(Y)");
		marginContainer.addView(inputMarginY, params1B);
		final EditText editMarginY = inputMarginY.getEditText();
		Objects.requireNonNull(editMarginY);
		editMarginY.setInputType(InputType.TYPE_CLASS_NUMBER);
		ViewUtils.setMaxLength(
				editMarginY, 6);
		editMarginY.setText("" + marginY);
		ViewUtils.moveCursorToEnd(editMarginY);

		// The slider writes alpha on every change, not only when the dialog is accepted.
		final LabeledSlider sliderAlpha = new LabeledSlider(context);
		sliderAlpha.setRange(0, 255);
		sliderAlpha.setProgress(alpha);
		sliderAlpha.setOnSliderChangeListener(new LabeledSlider.OnSliderChangeListener() {
			@Override
			public void onSliderStart(LabeledSlider view) {
				// Do nothing.
			}

			@Override
			public void onProgressChanged3(LabeledSlider view, int value, boolean user) {
				alpha = value;
			}

			@Override
			public String formatLabel(int value) {
				return null;
			}

			@Override
			public void onSliderStop(LabeledSlider view) {
				// Do nothing.
			}
		});
		sliderAlpha.addStepButton(ResourceUtils.getString(context, 103));
		layout.addView(sliderAlpha, params1A);

		LinearLayout optionContainer2 = new LinearLayout(context);
		optionContainer2.setOrientation(LinearLayout.HORIZONTAL);
		optionContainer2.setGravity(Gravity.CENTER_VERTICAL);
		layout.addView(optionContainer2, params1A);
		final Button buttonBlendMode = ViewUtils.createButton(context);
		buttonBlendMode.setSingleLine(true);
		buttonBlendMode.setEllipsize(TextUtils.TruncateAt.MIDDLE);
		// The button label starts from the current blend mode, and the same button is passed to
		// the picker.
		blendMode.refreshText(buttonBlendMode);
		buttonBlendMode.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				blendMode.showPicker(context, buttonBlendMode, null, null);
			}
		});
		optionContainer2.addView(buttonBlendMode, new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT,
				1));
		final Button buttonObjectPosition = ViewUtils.createButton(context);
		buttonObjectPosition.setSingleLine(true);
		buttonObjectPosition.setEllipsize(TextUtils.TruncateAt.MIDDLE);
		buttonObjectPosition.setText(position.getLabel(context));
		buttonObjectPosition.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				position.showPicker(context,
						ResourceUtils.getString(context, 117), buttonObjectPosition);
			}
		});
		optionContainer2.addView(buttonObjectPosition, new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT,
				1));

		// When the dialog is reopened, the pick buttons show the current text and image name
		// instead of their default labels.
		if (textItem != null) {
			textPickButton.setText(textItem.getText());
		}
		if (imageUri != null) {
			imagePickButton.setText(imageName);
		}

		textPickButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// The slider and blend button are passed in so that an accepted text edit can push
				// its alpha and blend mode back into this form.
				showTextEditor(context, textPickButton, sliderAlpha, buttonBlendMode);
			}
		});
		imagePickButton.setOnClickListener(new ImagePickListener(this, imagePickButton, context));

		// Sets mode from imageRadio and swaps the visible controls. It is called directly below
		// because setChecked does not fire an OnClickListener.
		View.OnClickListener runnableSelectMode = new View.OnClickListener() {
			@Override
			public void onClick(View view2) {
				if (imageRadio.isChecked()) {
					mode = "Image";
					textPickButton.setVisibility(View.GONE);
					imagePickButton.setVisibility(View.VISIBLE);
					inputTextSize.setVisibility(View.GONE);
					imageSizeContainer2.setVisibility(View.VISIBLE);
				} else {
					mode = "Text";
					textPickButton.setVisibility(View.VISIBLE);
					imagePickButton.setVisibility(View.GONE);
					inputTextSize.setVisibility(View.VISIBLE);
					imageSizeContainer2.setVisibility(View.GONE);
				}
			}
		};
		textRadio.setOnClickListener(runnableSelectMode);
		imageRadio.setOnClickListener(runnableSelectMode);
		// Any stored mode other than "Image" is normalized to "Text".
		if ("Image".equals(mode)) {
			imageRadio.setChecked(true);
			runnableSelectMode.onClick(imageRadio);
		} else {
			mode = "Text";
			textRadio.setChecked(true);
			runnableSelectMode.onClick(textRadio);
		}

		// A one-element array lets the button listener set a flag that the close listener reads.
		final boolean[] accepted = new boolean[] { false };
		controller.setButtonText(1,
				ResourceUtils.getString(context, 52));
		controller.setButtonText(0,
				ResourceUtils.getString(context, 54));
		controller.setButtonListener(new AlertDialogController.OnButtonClickListener() {
			@Override
			public void onClick2(AlertDialogController controller, int action) {
				// Only action 0 validates and applies; any other action goes straight to dismiss.
				// A failed check returns before dismiss3, so the dialog stays open for correction.
				if (action == 0) {
					// Margins are read before the mode branch, with 0 given as the default for
					// unreadable input.
					marginX = ViewUtils.getIntText(editMarginX, 0);
					marginY = ViewUtils.getIntText(editMarginY, 0);

					if (textRadio.isChecked()) {
						textSize = ViewUtils.getIntText(editTextSize, 0);
						if (textItem == null) {
							ErrorReports.showError(context, 653);
							return;
						}
						// A size of 0 or below is reported with the field name filled into the
						// message template.
						if (textSize <= 0) {
							TemplateFormatter formatter = new TemplateFormatter(
									ResourceUtils.getString(context, 261));
							formatter.set("name", ResourceUtils.getString(context, 652));
							ErrorReports.showError(context, formatter.format());
							return;
						}
						// Applies the size and copies the chosen position into the text object's
						// initial position, then keeps the text, wrap length and word-break flag
						// so render can rebuild the text.
						textItem.setFontSize(textSize);
						textItem.setUseInitialPosition(true);
						textItem.getInitialPosition().copyFrom(position);
						textTitle = textItem.getText();
						textOption = textItem.getWrapLength();
						textFlag = textItem.isWrapBreakWord();
						accepted[0] = true;
					} else if (imageRadio.isChecked()) {
						imageWidth = ViewUtils.getIntText(editImageWidth, 0);
						imageHeight = ViewUtils.getIntText(editImageHeight, 0);
						keepAspectRatio = checkKeepAspect.isChecked();
						if (imageUri == null) {
							ErrorReports.showError(context, 654);
							return;
						}
						// Each dimension must be within 1..2048; for example, 3000 by 100 is
						// rejected, while 2048 by 1 passes.
						if (imageWidth <= 0 || imageHeight <= 0 || imageWidth > 2048 || imageHeight > 2048) {
							TemplateFormatter formatter = new TemplateFormatter(
									ResourceUtils.getString(context, 202));
							formatter.set("maxSize", FormatUtils.formatSizeInt(2048, 2048));
							ErrorReports.showError(context, formatter.format());
							return;
						}
						accepted[0] = true;
					}
				}

				// Reached on any action other than 0, and on action 0 once every check has passed.
				controller.dismiss3();
			}
		});
		controller.setCloseListener(new AlertDialogController.OnCloseListener() {
			@Override
			public void onClose(AlertDialogController controller) {
				// This listener runs when the dialog closes, as the ordering of
				// accepted[0] requires. Active, the toggle label and the stored settings all
				// follow the outcome.
				active = accepted[0];
				refreshToggle(context, toggleButton);
				saveSettings();
			}
		});
		controller.setCustomView(scrollView);
		controller.setSize(420, 0);
		controller.show();
	}

	/**
	 * Edits a copy of textItem, so cancelling leaves the current text unchanged; on confirm the
	 * copy replaces it.
	 */
	private void showTextEditor(Context context, final Button button, final LabeledSlider slider,
			final Button blendButton) {
		final AlertDialogController controller = new AlertDialogController(context);
		final GraphicTextObject textObject = new GraphicTextObject(context);
		if (textItem != null) {
			textObject.copyFrom(textItem);
		}
		// The copy starts from the form's current alpha and blend mode, which may have changed
		// since textItem was last saved.
		textObject.setAlpha(alpha);
		textObject.getBlendMode().copyFrom(blendMode);
		// The host supplies keyPrefix as the history key and turns off the advanced options, the
		// picker and the palette.
		final TextEditorDialog editor = new TextEditorDialog(context, textObject, true,
				new TextEditorDialog.EditorHost() {
					@Override
					public String getHistoryKey() {
						return keyPrefix;
					}

					@Override
					public Map getSettings() {
						return null;
					}

					@Override
					public boolean isAdvanced() {
						return false;
					}

					@Override
					public boolean isPickerEnabled() {
						return false;
					}

					@Override
					public BitmapSession getPalette() {
						return null;
					}
				});
		// Only a brand-new text gets a style map, with the overlay's alpha and blend mode under
		// the keys "Alpha" and "BlendMode".
		if (textItem == null) {
			HashMap<String, String> map = new HashMap<String, String>();
			map.put("Alpha", "" + alpha);
			map.put("BlendMode", blendMode.serialize());
			editor.applyStyle(map);
		}
		controller.setButtonText(1,
				ResourceUtils.getString(context, 52));
		controller.setButtonText(0,
				ResourceUtils.getString(context, 54));
		controller.setButtonListener(new AlertDialogController.OnButtonClickListener() {
			@Override
			public void onClick2(AlertDialogController controller, int action) {
				if (action == 0) {
					// Invalid editor content shows a message and keeps the editor open.
					if (!editor.validate()) {
						ErrorReports.showMessage(
								context, 653);
						return;
					}
					textItem = textObject;
					button.setText(textItem.getText());
					// The confirmed text is added to the shared "Object.Text.Text" history, with
					// 50 passed along with it.
					List history = SettingsDatabase.getInstance().getHistory(
							"Object.Text.Text");
					SettingsDatabase.getInstance().addHistory("Object.Text.Text",
							history, textObject.getText(), 50);

					// Pushes the editor's alpha and blend mode back into the settings form, so
					// both dialogs agree.
					slider.setProgress(textItem.getAlpha());
					blendMode.copyFrom(textItem.getBlendMode());
					blendMode.refreshText(blendButton);
				}

				controller.dismiss3();
			}
		});
		controller.setCloseListener(new AlertDialogController.OnCloseListener() {
			@Override
			public void onClose(AlertDialogController controller) {
				// History is saved on every close, whether or not the edit was confirmed.
				editor.saveToHistory();
			}
		});
		// The editor object itself handles cancellation of this dialog.
		controller.setCancelListener(editor);
		controller.setCustomView(editor.getRootView());
		controller.setCustomViewMode(0);
		controller.setPercents(
				100, 0);
		controller.show();
	}

	/**
	 * Ignores a null URI or one rejected by FileUriGuard. Otherwise it loads asynchronously and
	 * records the URI and its display name in the callback.
	 */
	final void setImageUri(final Context context, final Uri uri, boolean selectable) {
		if (uri == null) {
			return;
		}
		if (FileUriGuard.rejectFileUri(context, uri)) {
			return;
		}

		ImageLoader.load(context, 0, uri, false, selectable, new ImageLoader.ImageLoadCallback() {
			@Override
			public void onLoaded(boolean loaded) {
				imageUri = uri;
				imageName = (imageUri != null ? StorageUtils.getDisplayName(context, imageUri) : null);
				// Updates only a waiting button, then clears it so a later load does not relabel
				// it.
				if (pendingButton != null) {
					pendingButton.setText(imageUri != null ? imageName : ResourceUtils.getString(context, 654));
					pendingButton = null;
				}
			}
		});
	}

	/**
	 * The selected state and the label both follow active, choosing between two string ids.
	 */
	private void refreshToggle(Context context, Button toggleButton) {
		toggleButton.setSelected(active);
		toggleButton.setText(ResourceUtils.getString(context, active ? 88 : 89));
	}

	/**
	 * Lays out a divider above a row holding the settings button and the toggle; the zero width
	 * with weight 1 splits the row evenly.
	 */
	public LinearLayout createOptionsView(final Context context) {
		LinearLayout layout = new LinearLayout(context);
		layout.setOrientation(LinearLayout.VERTICAL);
		View divider = new DividerView(context);
		int padding = ResourceUtils.dpToPx(context, 8);
		divider.setPadding(0, padding, 0, padding);
		layout.addView(divider);

		LinearLayout buttonPanel = new LinearLayout(context);
		buttonPanel.setOrientation(LinearLayout.HORIZONTAL);
		buttonPanel.setGravity(Gravity.CENTER_VERTICAL);
		layout.addView(buttonPanel);
		LinearLayout.LayoutParams params2 = new LinearLayout.LayoutParams(
				0, LinearLayout.LayoutParams.WRAP_CONTENT, 1);
		final Button buttonSettings = ViewUtils.createButton(context);
		buttonSettings.setSingleLine(true);
		buttonSettings.setText(ResourceUtils.getString(context, 615));
		buttonPanel.addView(buttonSettings, params2);
		final Button buttonToggle = ViewUtils.createButton(context);
		buttonToggle.setSingleLine(true);
		buttonPanel.addView(buttonToggle, params2);

		buttonSettings.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				showSettingsDialog(context, buttonToggle);
			}
		});

		// Turning off happens at once without a dialog, but turning on goes through the settings
		// dialog, which sets active only when accepted.
		buttonToggle.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (active) {
					active = false;
					refreshToggle(context, buttonToggle);
				} else {
					showSettingsDialog(context, buttonToggle);
				}
			}
		});

		// Sets the toggle label for the current state before the view is returned.
		refreshToggle(context, buttonToggle);
		return layout;
	}

	/**
	 * Draws nothing while inactive and otherwise uses the state prepared by the latest render.
	 */
	public void draw(Canvas canvas) {
		if (!active) {
			return;
		}

		if ("Text".equals(mode)) {
			if (textItem != null && textSize > 0) {

				// A negative flag means the left or top edge and a positive one the right or
				// bottom edge. The margin pushes inward: with marginX 8, left alignment shifts by
				// +8, right alignment by -8, and centered text is not shifted.
				int horizontalFlag = position.getHorizontal();
				int verticalFlag = position.getVertical();
				int marginLeft = (horizontalFlag < 0 ? marginX : (horizontalFlag > 0 ? 0 - marginX : 0));
				int marginTop = (verticalFlag < 0 ? marginY : (verticalFlag > 0 ? 0 - marginY : 0));
				// Save and restore keep the translation from affecting later drawing on the same
				// canvas.
				canvas.save();
				canvas.translate(marginLeft, marginTop);

				textItem.draw(canvas, true, false);

				canvas.restore();
			}
		} else if ("Image".equals(mode)) {
			if (image != null) {
				int imageLocalWidth = image.getWidth();
				int imageLocalHeight = image.getHeight();
				int drawWidth;
				int drawHeight;

				// Fits the image inside the box: 800x600 in 160x120 gives a scale of min(0.2,
				// 0.2), so 160x120; 400x100 gives min(0.4, 1.2) = 0.4, so 160x40. The max calls
				// avoid division by zero and zero-sized output.
				if (keepAspectRatio) {
					float scale = Math.min(
							(float) imageWidth / Math.max(imageLocalWidth, 1),
							(float) imageHeight / Math.max(imageLocalHeight, 1));
					drawWidth = Math.max((int) (imageLocalWidth * scale), 1);
					drawHeight = Math.max((int) (imageLocalHeight * scale), 1);
				} else {
					drawWidth = imageWidth;
					drawHeight = imageHeight;
				}

				int horizontalFlag = position.getHorizontal();
				int verticalFlag = position.getVertical();
				int left;
				int top;

				// Right alignment subtracts both margin and width: a view 1000 wide with margin 8
				// and width 160 gives left 832. Centering ignores the margin, giving (1000 - 160)
				// / 2 = 420.
				if (horizontalFlag < 0) {
					left = marginX;
				} else if (horizontalFlag > 0) {
					left = viewWidth - marginX - drawWidth;
				} else {
					left = (viewWidth - drawWidth) / 2;
				}

				if (verticalFlag < 0) {
					top = marginY;
				} else if (verticalFlag > 0) {
					top = viewHeight - marginY - drawHeight;
				} else {
					top = (viewHeight - drawHeight) / 2;
				}

				Rect srcRect = new Rect(0, 0, imageLocalWidth, imageLocalHeight);
				Rect dstRect = new Rect(left, top, left + drawWidth, top + drawHeight);
				// The shared Paint is reset from the current alpha and blend mode before every
				// draw.
				paint.setAlpha(alpha);
				BlendModeSetting.applyBlend(blendMode, paint);

				// The whole source bitmap is scaled into the computed destination rectangle.
				BitmapUtils.drawBitmapRect(canvas, image, srcRect, dstRect, paint, false);
			}
		}
	}

	/**
	 * Extracts the picked URI from the result with 3000 as the first argument; setImageUri ignores
	 * a null URI.
	 */
	public void onActivityResult(Context context, int requestCode, int resultCode, Intent resultData) {
		Uri uri = ImagePicker.getPickedUri(3000, requestCode, resultCode, resultData);
		setImageUri(context, uri, true);
	}

	/**
	 * Releases the decoded bitmap.
	 */
	public void releaseImage() {
		// Keeps whatever recycleBitmap returns, so a second call works on that value instead of
		// the old bitmap.
		if (image != null) {
			image = BitmapUtils.recycleBitmap(image);
		}
	}

	/**
	 * Records the target size first, even when inactive. Returns null when inactive or on success,
	 * or a two-element array of message and error code when decoding fails.
	 */
	public final String[] render(final Context context, int width, int height) {
		viewWidth = width;
		viewHeight = height;

		if (!active) {
			return null;
		}

		if ("Text".equals(mode)) {
			if (textItem != null && textSize > 0) {
				// Rebuilds the text from the stored title, wrap length and flag, with the current
				// alpha and blend mode, and then sizes it to the view.
				textData.clear();
				textItem.setAlpha(alpha);
				textItem.getBlendMode().copyFrom(blendMode);
				textItem.setText(textTitle, textData.getValues(), textOption, textFlag);
				textItem.setOffset(viewWidth, viewHeight);
				textItem.onBoundsChanged(0, 0, viewWidth, viewHeight);
			}
		} else if ("Image".equals(mode)) {
			if (imageUri != null) {
				// The previous bitmap is recycled before the new decode starts.
				image = BitmapUtils.recycleBitmap(image);
				try {
					image = BitmapUtils.decodeUriDefaultSample(context, imageUri, Bitmap.Config.ARGB_8888, false, new BitmapUtils.DecodeCallback() {

						@Override
						public boolean shouldDecode(LBitmapCodec.ImageFormat format, InputStream stream) {
							// BitmapCodecFilter decides which formats and streams are decoded.
							return BitmapCodecFilter.isSupported(this, format, stream);
						}

						@Override
						public boolean shouldDecodeSize(LBitmapCodec.ImageFormat format, int width, int height) {
							return true;
						}

						// Returns a power of two. With the aspect ratio kept, it doubles until
						// both sides fall below twice the box times the sample: 4000x3000 against
						// a 320x240 target stops at 16. Otherwise it compares pixel counts in long
						// arithmetic against four times the box area: 12,000,000 pixels against
						// 76,800 also gives 16, since 76,800 × 256 exceeds 12,000,000.
						@Override
						public int computeSampleSize(int width, int height) {
							int sampleSize = 1;
							if (keepAspectRatio) {
								int targetWidth = imageWidth * 2;
								int targetHeight = imageHeight * 2;
								while (width >= targetWidth * sampleSize
										|| height >= targetHeight * sampleSize) {
									sampleSize *= 2;
								}
							} else {
								long pixelCount = (long) width * height;
								long maxPixels = (long) imageWidth * imageHeight * 4L;
								while (pixelCount >= maxPixels * sampleSize * sampleSize) {
									sampleSize *= 2;
								}
							}
							return sampleSize;
						}
					});
				} catch (LException error) {
					// The failure is logged, and the returned message joins a prefix string, the
					// URI and the exception's user message.
					Logger.error(error);
					return new String[] { ResourceUtils.getString(context, 265) + " : " + imageUri.toString() + " : " + error.getUserMessage(context) , error.getCode() };
				}
			}
		}
		return null;
	}
}
