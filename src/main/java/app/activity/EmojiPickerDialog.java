/*
 * Builds a dialog for creating or editing a graphic emoji: a preview row, category icon buttons
 * over a scrolling emoji grid, and bottom buttons opening popups for hue, alpha, spacing and
 * ratio/blend options. Emoji taps, text edits and sliders write only to the preview, while the
 * ratio and blend options act on a working copy of the emoji. The confirming button copies the
 * preview's values into that copy and passes it to onAdded for a new emoji, or copies it back into
 * the original and passes that to onUpdated. Alpha, spacing and the keep-ratio choice are saved
 * under prefix-based keys and seed the next new emoji.
 */
package app.activity;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;
import android.text.InputType;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Space;

import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatImageButton;
import androidx.recyclerview.widget.RecyclerView;

import app.database.SettingsDatabase;
import app.storage2.FormatUtils;
import ui.drawable.PatternDrawable;
import app.resources3.DrawableIds;
import shape.EmojiAdapter;
import app.shape.GraphicEmojiObject;
import app.stringkeys.ResourceUtils;
import lib.widget.AlertDialogController;
import lib.widget.DropdownPopup;
import lib.widget.LAutoFitGridLayoutManager;
import lib.widget.LabeledSlider;
import lib.widget.ViewUtils;

/**
 * Holds only static members; the editor is opened through showEmojiEditor.
 */
public abstract class EmojiPickerDialog {
	/**
	 * Any exception thrown by these callbacks is caught and dropped by the dialog's button
	 * listener.
	 */
	public interface EmojiCallback {
		void onAdded(GraphicEmojiObject emoji);

		void onUpdated(GraphicEmojiObject emoji);

		void onCancel();
	}

	/**
	 * A null emojiInitial means create; otherwise a copy is edited and the original changes only
	 * on confirm. The prefix scopes the settings keys, so for prefix "A" the saved alpha is read
	 * from "A.AddEmoji.Alpha".
	 */
	public static void showEmojiEditor(Context context, String prefix, GraphicEmojiObject emojiInitial, EmojiCallback callback) {
		AlertDialogController dialog = new AlertDialogController(context);
		boolean isNew = (emojiInitial == null);
		GraphicEmojiObject emoji = new GraphicEmojiObject(context);

		if (emojiInitial != null) {
			emoji.copyFrom(emojiInitial);
		} else {
			// override initial state with saved settings
			emoji.setAlpha(SettingsDatabase.getInstance().getInt(prefix + ".AddEmoji.Alpha", emoji.getAlpha()));
			// Hue is reset to the default for every new emoji rather than restored, as no hue key
			// is written on close.
			emoji.setHue(GraphicEmojiObject.DEFAULT_HUE);
			emoji.setSpacing(SettingsDatabase.getInstance().getInt(prefix + ".AddEmoji.Spacing", emoji.getSpacing()));
			// The keep-ratio default falls back to the new emoji's own isKeepAspectRatio() when no
			// setting has been saved yet.
			emoji.resetLockRatio(SettingsDatabase.getInstance().getBoolean(prefix + ".AddEmoji.KeepAspectRatio", emoji.isKeepAspectRatio()));
		}

		int pad = ResourceUtils.dpToPx(context, 6);
		ColorStateList textColorList = ResourceUtils.getTextColors(context);
		LinearLayout layout = new LinearLayout(context);
		layout.setOrientation(LinearLayout.VERTICAL);

		LinearLayout topRow = new LinearLayout(context);
		topRow.setOrientation(LinearLayout.HORIZONTAL);
		topRow.setGravity(Gravity.CENTER_VERTICAL);
		layout.addView(topRow);

		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT);

		// The preview holds the live values; emoji taps, text edits and sliders write to it, and
		// confirm reads them back from it.
		PageSearchView preview = new PageSearchView(context);
		preview.setMatches(emoji.getStringList());
		preview.setEmojiAlpha(emoji.getAlpha());
		preview.setHue(emoji.getHue());
		preview.setSpacing(emoji.getSpacing());
		Drawable background = PatternDrawable.create(context, 0);
		preview.setBackground(background);
		topRow.addView(preview, new LinearLayout.LayoutParams(0, ResourceUtils.dpToPx(context, 48), 1.0f));

		int min = ResourceUtils.dpToPx(context, 42);
		// The text-edit button is added only when highlighting is supported, since its dialog
		// feeds preview.highlight.
		if (PageSearchView.supportsHighlight()) {
			AppCompatImageButton button = ViewUtils.createImageButton(context);
			button.setImageDrawable(ResourceUtils.getDrawable(context, DrawableIds.ICON_EDIT_TEXT));
			button.setMinimumWidth(min);
			button.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					showTextEditDialog(context, dialog, preview);
				}
			});
			topRow.addView(button, params);
		}
		AppCompatImageButton button = ViewUtils.createImageButton(context);
		button.setImageDrawable(ResourceUtils.getDrawable(context, DrawableIds.ICON_CLEAR));
		button.setMinimumWidth(min);
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				preview.clear();
				// After clearing there are no matches, so the confirming button (index 0) is
				// disabled until something is added again.
				dialog.setButtonEnabled(0, preview.matchCount() > 0);
			}
		});
		topRow.addView(button, params);

		LinearLayout iconsLayout = new LinearLayout(context);
		iconsLayout.setOrientation(LinearLayout.VERTICAL);
		iconsLayout.setPadding(0, pad, 0, pad);
		layout.addView(iconsLayout);

		RecyclerView recyclerView = ViewUtils.createHorizontalRecyclerView(context);
		recyclerView.setScrollbarFadingEnabled(false);
		layout.addView(recyclerView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT, 1.0f));

		int col = ResourceUtils.dpToPx(context, 48);
		// Column width is 48dp; on detach the first fully visible position is stored in the
		// adapter so it is kept when the list goes away.
		LAutoFitGridLayoutManager layoutManager = new LAutoFitGridLayoutManager(context, col) {
			@Override
			public void onDetachedFromWindow(RecyclerView recyclerView, RecyclerView.Recycler recycler) {
				// remember the scroll position before the list goes away
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter instanceof EmojiAdapter) ((EmojiAdapter) adapter).setScrollPosition(findFirstCompletelyVisibleItemPosition());
				super.onDetachedFromWindow(recyclerView, recycler);
			}
		};
		recyclerView.setLayoutManager(layoutManager);
		EmojiAdapter adapter = new EmojiAdapter(context, new EmojiAdapter.Listener() {
			@Override
			public boolean onEmojiSelected(EmojiAdapter adapter, String item) {
				// The confirming button is refreshed only when the preview accepted the item, and
				// the result is returned to the adapter.
				if (preview.search(item)) {
					dialog.setButtonEnabled(0, preview.matchCount() > 0);
					return true;
				}
				return false;
			}
		});
		// An empty string is the fallback when no state was saved; the scroll to the adapter's
		// start position is set before the adapter is attached.
		adapter.restoreStates(SettingsDatabase.getInstance().getString("Emoji.States", ""));
		layoutManager.scrollToPositionWithOffset(adapter.getStartPosition(), 0);
		recyclerView.setAdapter(adapter);

		EmojiAdapter.EmojiItem[] items = adapter.getItems();
		int count = items.length;
		int selectedIndex = adapter.getSelectedIndex();
		ImageButton[] buttons = new ImageButton[count];
		// Each icon's tag is its category index: the current position is stored, the list jumps to
		// that category's first position, and then only the clicked button is marked selected.
		View.OnClickListener iconClick = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Object tag = v.getTag();
				if (tag instanceof Integer) {
					adapter.setScrollPosition(layoutManager.findFirstCompletelyVisibleItemPosition());
					int index = (int) tag;
					int position = adapter.getPositionForIndex(index);
					layoutManager.scrollToPositionWithOffset(position, 0);
				}
				for (ImageButton b : buttons) b.setSelected(v == b);
			}
		};
		// Up to 6 icons fit in one row; more wrap at 5 per row, so 8 icons give rows of 5 and 3
		// and 12 give 5, 5 and 2. With no icons the loop never runs and lastLayout stays null.
		int flow = count <= 6 ? count : 5;
		LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f);
		LinearLayout lastLayout = null;
		for (int i = 0; i < count; i++) {
			if ((i % flow) == 0) {
				lastLayout = new LinearLayout(context);
				lastLayout.setOrientation(LinearLayout.HORIZONTAL);
				iconsLayout.addView(lastLayout);
			}
			EmojiAdapter.EmojiItem item = items[i];
			// Reuses the variable of the clear button, which has already been added to the top
			// row.
			button = ViewUtils.createImageButton(context);
			button.setTag(i);
			button.setSelected(i == selectedIndex);
			button.setImageDrawable(ResourceUtils.getTintedDrawable(context, item.icon, textColorList));
			button.setOnClickListener(iconClick);
			lastLayout.addView(button, p);
			buttons[i] = button;
		}
		if (lastLayout != null) {
			// Spaces pad a short last row so its buttons keep the width of full rows; for 8 icons
			// fillCount is 3 and two spaces are added, while 6 or fewer icons give 0 and no
			// padding.
			int fillCount = count % flow;
			if (fillCount != 0) {
				for (int i = fillCount; i < flow; i++) {
					lastLayout.addView(new Space(context), p);
				}
			}
		}

		LinearLayout bottomRow = new LinearLayout(context);
		bottomRow.setOrientation(LinearLayout.HORIZONTAL);
		bottomRow.setPadding(0, pad, 0, 0);
		layout.addView(bottomRow);

		LinearLayout.LayoutParams buttonParams = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1.0f);

		AppCompatButton textView = ViewUtils.createPlainButton(context);
		textView.setSingleLine(true);
		textView.setEllipsize(TextUtils.TruncateAt.END);
		textView.setText(ResourceUtils.getString(context, 477));
		textView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View view) {
				// Opens the slider popup that changes the preview's hue.
				showScaleSlider(context, preview, bottomRow);
			}
		});
		bottomRow.addView(textView, buttonParams);

		textView = ViewUtils.createPlainButton(context);
		textView.setSingleLine(true);
		textView.setEllipsize(TextUtils.TruncateAt.END);
		textView.setText(ResourceUtils.getString(context, 103));
		textView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View view) {
				showAlphaSlider(context, preview, bottomRow);
			}
		});
		bottomRow.addView(textView, buttonParams);

		textView = ViewUtils.createPlainButton(context);
		textView.setSingleLine(true);
		textView.setEllipsize(TextUtils.TruncateAt.END);
		textView.setText(ResourceUtils.getString(context, 169));
		textView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View view) {
				showSpacingSlider(context, preview, bottomRow);
			}
		});
		bottomRow.addView(textView, buttonParams);

		ImageButton moreButton = ViewUtils.createImageButton(context);
		moreButton.setImageDrawable(ResourceUtils.getTintedDrawable(context, DrawableIds.ICON_MORE_OPTIONS, textColorList));
		moreButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View view) {
				showKeepAspectRatioMenu(context, prefix, emoji, moreButton);
			}
		});
		bottomRow.addView(moreButton, buttonParams);

		// Button 0 is the confirming one that the listener commits on; button 1 takes the other
		// branch.
		String string = ResourceUtils.getString(context, 52);
		dialog.setButtonText(1, string);

		string = ResourceUtils.getString(context, 54);
		dialog.setButtonText(0, string);
		dialog.setButtonListener(new AlertDialogController.OnButtonClickListener() {
			@Override
			public void onClick2(AlertDialogController dialog, int button) {
				// The dialog is dismissed before the values are committed and the callbacks run.
				dialog.dismiss3();
				if (button == 0) {
					// All four preview values are copied into the working emoji before either
					// callback sees it.
					emoji.setStringList(preview.getMatches());
					emoji.setAlpha(preview.getEmojiAlpha());
					emoji.setHue(preview.getHue());
					emoji.setSpacing(preview.getSpacing());
					if (isNew) {
						if (callback != null) {
							try {
								callback.onAdded(emoji);
							} catch (Exception e) {
								// ignore
							}
						}
					} else {
						// The original takes the edits so holders of that object see them, then
						// onReset is called on it before onUpdated.
						emojiInitial.copyFrom(emoji);
						emojiInitial.onReset();
						if (callback != null) {
							try {
								callback.onUpdated(emojiInitial);
							} catch (Exception e) {
								// ignore
							}
						}
					}
				} else {
					try {
						callback.onCancel();
					} catch (Exception e) {
						// ignore
					}
				}
			}
		});
		dialog.setCloseListener(new AlertDialogController.OnCloseListener() {
			@Override
			public void onClose(AlertDialogController dialogView) {
				// These settings are written when the dialog closes, so they hold the values chosen.
				SettingsDatabase.getInstance().putString("Emoji.States", adapter.saveStates());
				SettingsDatabase.getInstance().putInt(prefix + ".AddEmoji.Alpha", preview.getEmojiAlpha());
				SettingsDatabase.getInstance().putInt(prefix + ".AddEmoji.Spacing", preview.getSpacing());
			}
		});
		// Sets the starting state: an edited emoji with matches starts enabled, and a new empty
		// one starts disabled.
		dialog.setButtonEnabled(0, preview.matchCount() > 0);
		dialog.setCustomView(layout);
		dialog.setPercents(100, 100);
		dialog.show();
	}

	/**
	 * Shows a popup above the anchor, at least as wide as the adjusted anchor width, whose slider
	 * spans MIN_HUE to MAX_HUE and sets the preview's hue on each change.
	 */
	private static void showScaleSlider(Context context, PageSearchView preview, View anchor) {
		DropdownPopup popup = new DropdownPopup(context);
		int pad = ResourceUtils.dpToPx(context, 6);
		LinearLayout layout = new LinearLayout(context);
		layout.setPadding(pad, pad, pad, pad);
		layout.setGravity(Gravity.CENTER_VERTICAL);
		layout.setOrientation(LinearLayout.HORIZONTAL);
		layout.setMinimumWidth(popup.adjustWidth(anchor.getWidth()));

		LabeledSlider slider = new LabeledSlider(context);
		slider.setRange(GraphicEmojiObject.MIN_HUE, GraphicEmojiObject.MAX_HUE);
		slider.setProgress(preview.getHue());
		slider.setOnSliderChangeListener(new LabeledSlider.OnSliderChangeListener() {
			@Override
			public void onSliderStart(LabeledSlider slider) {
			}

			@Override
			public void onSliderStop(LabeledSlider slider) {
			}

			@Override
			public String formatLabel(int progress) {
				return null;
			}

			@Override
			public void onProgressChanged3(LabeledSlider slider, int progress, boolean fromUser) {
				preview.setHue(progress);
			}
		});
		slider.addStepButton(null);
		layout.addView(slider, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f));

		popup.setContentView(layout);
		popup.showAbove(anchor);
	}

	/**
	 * Opens a second dialog prefilled with the string form of the current matches; on confirm the
	 * typed text goes to preview.highlight and the outer dialog's confirming button is refreshed,
	 * and either button closes it.
	 */
	private static void showTextEditDialog(Context context, AlertDialogController dialog, PageSearchView preview) {
		LinearLayout layout = new LinearLayout(context);
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.setGravity(Gravity.CENTER_HORIZONTAL);

		EditText input = ViewUtils.createNoSuggestionsEditText(context);
		input.setInputType(InputType.TYPE_CLASS_TEXT);
		ViewUtils.setImeAction(input, EditorInfo.IME_ACTION_DONE);
		input.setSingleLine(true);
		input.setText(preview.getMatches().toString());
		// Places the cursor at the end of the prefilled text.
		ViewUtils.moveCursorToEndPosted(input);
		layout.addView(input);

		AlertDialogController editDialog = new AlertDialogController(context);
		String string = ResourceUtils.getString(context, 52);
		editDialog.setButtonText(1, string);
		string = ResourceUtils.getString(context, 54);
		editDialog.setButtonText(0, string);
		editDialog.setButtonListener(new AlertDialogController.OnButtonClickListener() {
			@Override
			public void onClick2(AlertDialogController dialog2, int button) {
				if (button == 0) {
					preview.highlight(input.getText(), false);
					dialog.setButtonEnabled(0, preview.matchCount() > 0);
				}
				dialog2.dismiss3();
			}
		});
		editDialog.setCustomView(layout);
		editDialog.setSize(240, 0);
		editDialog.show();
	}

	/**
	 * Same popup layout as the hue slider, with a 0 to 255 range that sets the preview's alpha on
	 * each change.
	 */
	private static void showAlphaSlider(Context context, PageSearchView preview, View anchor) {
		DropdownPopup popup = new DropdownPopup(context);
		int pad = ResourceUtils.dpToPx(context, 6);
		LinearLayout layout = new LinearLayout(context);
		layout.setPadding(pad, pad, pad, pad);
		layout.setGravity(Gravity.CENTER_VERTICAL);
		layout.setOrientation(LinearLayout.HORIZONTAL);
		layout.setMinimumWidth(popup.adjustWidth(anchor.getWidth()));

		LabeledSlider slider = new LabeledSlider(context);
		slider.setRange(0, 255);
		slider.setProgress(preview.getEmojiAlpha());
		slider.setOnSliderChangeListener(new LabeledSlider.OnSliderChangeListener() {
			@Override
			public void onSliderStart(LabeledSlider slider) {
			}

			@Override
			public void onSliderStop(LabeledSlider slider) {
			}

			@Override
			public String formatLabel(int progress) {
				return null;
			}

			@Override
			public void onProgressChanged3(LabeledSlider slider, int progress, boolean fromUser) {
				preview.setEmojiAlpha(progress);
			}
		});
		slider.addStepButton(null);
		layout.addView(slider, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f));

		popup.setContentView(layout);
		popup.showAbove(anchor);
	}

	/**
	 * The checkbox and blend-mode button act on the working emoji, not the preview. The ratio
	 * choice is applied and saved only when the popup is dismissed, while blend changes are made
	 * through the picker right away.
	 */
	private static void showKeepAspectRatioMenu(Context context, String prefix, GraphicEmojiObject emoji, View anchor) {
		DropdownPopup popup = new DropdownPopup(context);
		int pad = ResourceUtils.dpToPx(context, 8);

		LinearLayout layout = new LinearLayout(context);
		layout.setOrientation(LinearLayout.VERTICAL);
		// setMinimumWidth takes pixels, so this 280 is not converted from dp like the padding.
		layout.setMinimumWidth(280);
		layout.setPadding(pad, pad, pad, 0);

		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		params.bottomMargin = pad;

		CheckBox checkbox = ViewUtils.createCheckBox(context);
		checkbox.setText(ResourceUtils.getString(context, 170));
		checkbox.setChecked(emoji.isKeepAspectRatio());
		layout.addView(checkbox, params);

		Button button = ViewUtils.createPlainButton(context);
		emoji.getBlendMode().refreshText(button);
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				emoji.getBlendMode().showPicker(context, button, null, null);
			}
		});
		layout.addView(button, params);

		popup.setDismissCallback(new DropdownPopup.OnDismissCallback() {
			@Override
			public void onDismissed(DropdownPopup popup2) {
				boolean checked = checkbox.isChecked();
				emoji.resetLockRatio(checked);
				// Saving here makes the next new emoji start with this ratio choice.
				SettingsDatabase.getInstance().putBoolean(prefix + ".AddEmoji.KeepAspectRatio", checked);
			}
		});
		popup.setContentView(layout);
		popup.showAboveAt(anchor, 2, 12);
	}

	/**
	 * Same popup layout as the hue slider, with a 0 to 100 range shown as a percent label and
	 * applied to the preview's spacing on each change.
	 */
	private static void showSpacingSlider(Context context, PageSearchView preview, View anchor) {
		DropdownPopup popup = new DropdownPopup(context);
		int pad = ResourceUtils.dpToPx(context, 6);
		LinearLayout layout = new LinearLayout(context);
		layout.setPadding(pad, pad, pad, pad);
		layout.setGravity(Gravity.CENTER_VERTICAL);
		layout.setOrientation(LinearLayout.HORIZONTAL);
		layout.setMinimumWidth(popup.adjustWidth(anchor.getWidth()));

		LabeledSlider slider = new LabeledSlider(context);
		slider.setRange(0, 100);
		slider.setProgress(preview.getSpacing());
		slider.setOnSliderChangeListener(new LabeledSlider.OnSliderChangeListener() {
			@Override
			public void onSliderStart(LabeledSlider slider) {
			}

			@Override
			public void onSliderStop(LabeledSlider slider) {
			}

			@Override
			public String formatLabel(int progress) {
				return FormatUtils.formatPercentLong(progress);
			}

			@Override
			public void onProgressChanged3(LabeledSlider slider, int progress, boolean fromUser) {
				preview.setSpacing(progress);
			}
		});
		slider.addStepButton(null);
		layout.addView(slider, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f));

		popup.setContentView(layout);
		popup.showAbove(anchor);
	}
}
