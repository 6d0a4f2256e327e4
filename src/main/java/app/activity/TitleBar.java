/*
 * Builds a horizontal title bar: a weighted container holding a title and an optional extra text,
 * then whatever views a subclass adds in initViews, then two right-side buttons of which at most
 * one is visible. Both buttons share one click listener that runs the currently stored action, so
 * setRightButton only has to swap fields and icons. Which button shows is decided in
 * updateRightButton from the stored action, the text-enabled flag and the screen width. That check
 * is re-run by the setters and by refresh, which also reapplies sizes and text styles.
 */
package app.activity;

import android.content.Context;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.storage.DeviceInfo;
import app.stringkeys.ResourceUtils;
import lib.widget.ViewUtils;
import app.resources.ThemeColors;
import app.resources3.DrawableIds;
import app.resources3.StyleIds;

import java.util.Locale;

/**
 * Title bar widget for activity screens.
 *
 * <p>Shows a title {@link TextView} with an optional extra text on the left
 * side and a single right-side button, shown either as a text button or as
 * an icon button depending on the available width.
 */
public abstract class TitleBar extends LinearLayout {

	private final Context themedContext;
	private final LinearLayout.LayoutParams titleParams;
	private final LinearLayout titleContainer;
	private final TextView titleView;
	private final TextView titleExtraView;
	private final Button rightButton;
	private final ImageButton rightImageButton;

	private boolean rightButtonTextEnabled = false;
	private Runnable rightButtonAction;
	private String rightButtonText;

	public TitleBar(Context context) {
		super(context);

		// All child views are created with this themed context rather than the one passed in, so
		// they pick up the theme resolved from the attribute.
		themedContext = ResourceUtils.createThemedContext(context, ResourceUtils.resolveAttribute(context, ThemeColors.animatorLowerP));

		setOrientation(HORIZONTAL);
		setGravity(Gravity.CENTER_VERTICAL);

		// Weight 1 with MATCH_PARENT lets the title container take the width left after the
		// buttons; the same params object is reused for titleView so the title fills the container
		// while the extra text only wraps its content.
		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, 1.0f);

		titleContainer = new LinearLayout(themedContext);
		titleContainer.setOrientation(HORIZONTAL);
		addView(titleContainer, layoutParams);

		titleView = ViewUtils.createGravityTextView(themedContext, 16);
		titleView.setSingleLine(true);
		titleView.setEllipsize(TextUtils.TruncateAt.MIDDLE);
		titleContainer.addView(titleView, layoutParams);

		titleExtraView = ViewUtils.createGravityTextView(themedContext, 17);
		titleExtraView.setSingleLine(true);
		titleExtraView.setEllipsize(TextUtils.TruncateAt.END);
		titleExtraView.setVisibility(GONE);

		// Kept as a field because setTitleText mutates its margins and reapplies it.
		titleParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);

		titleContainer.addView(titleExtraView, titleParams);

		// Runs before rightButton and rightImageButton are assigned, so a subclass's initViews
		// must not reach code that uses them, such as refresh or setRightButton; views it adds sit
		// between the title container and the buttons.
		initViews(themedContext);

		layoutParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);

		View.OnClickListener buttonOClick = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Reads the field at click time, so a later setRightButton takes effect without
				// rebinding; with no action set a click does nothing.
				if (rightButtonAction != null) rightButtonAction.run();
			}
		};

		rightButton = ViewUtils.createButton(themedContext);
		rightButton.setOnClickListener(buttonOClick);
		rightButton.setBackgroundResource(DrawableIds.buttonBackground);
		addView(rightButton, layoutParams);
		rightButton.setVisibility(GONE);

		rightImageButton = ViewUtils.createImageButton(themedContext);
		rightImageButton.setOnClickListener(buttonOClick);
		rightImageButton.setBackgroundResource(DrawableIds.buttonBackground);
		addView(rightImageButton, layoutParams);
		rightImageButton.setVisibility(GONE);

		updateButtonSizing();
		updateTextSizing();
	}

	// The text button is only used when enabled and the screen is wide enough; otherwise the icon button is shown.
	private void updateRightButton() {
		// Strictly greater: at exactly 480 dp the icon button is used. The text button is still
		// hidden when no action is set, so a null action hides both buttons.
		if (rightButtonTextEnabled && DeviceInfo.getScreenWidthDp(themedContext) > 480) {
			rightButton.setVisibility(rightButtonAction == null ? GONE : VISIBLE);
			rightImageButton.setVisibility(GONE);
			return;
		}
		rightButton.setVisibility(GONE);
		if (rightButtonAction != null) {
			rightImageButton.setVisibility(VISIBLE);
			// The icon button has no visible label, so the text goes to its content description
			// and tooltip instead.
			rightImageButton.setContentDescription(rightButtonText);
			ViewUtils.setTooltip(rightImageButton, rightButtonText);
		} else {
			rightImageButton.setVisibility(GONE);
		}
	}

	private void updateTextAppearance() {
		ViewUtils.setTextAppearanceSafe(titleView, StyleIds.titleTextStyle);
		ViewUtils.setTextAppearanceSafe(titleExtraView, StyleIds.titleExtraTextStyle);
	}

	protected boolean hasWideWidth() {
		// Example: a 360 dp wide screen counts as wide, giving a 56 dp minimum button width; 359
		// dp gives 48 dp.
		return DeviceInfo.getScreenWidthDp(themedContext) >= 360;
	}

	/**
	 * Only the text button is read; setRightButtonEnabled and setRightButton keep both buttons in
	 * the same state.
	 */
	public boolean isRightButtonEnabled() {
		return rightButton.isEnabled();
	}

	protected abstract void initViews(Context context);

	/**
	 * Re-reads the screen width, so calling it after the width changes re-picks the visible button
	 * and the minimum widths.
	 */
	public final void refresh() {
		updateButtonSizing();
		updateTextSizing();
	}

	protected void updateButtonSizing() {
		int minWidth = getMinButtonWidth();
		rightButton.setMinimumWidth(minWidth);
		rightImageButton.setMinimumWidth(minWidth);
		ViewUtils.setTextSizePx(rightButton, getButtonTextSize());
		updateRightButton();
	}

	protected void updateTextSizing() {
		updateTextAppearance();
	}

	protected int getButtonTextSize() {
		return ResourceUtils.dpToPx(getContext(), 12);
	}

	protected int getMinButtonWidth() {
		return ResourceUtils.dpToPx(getContext(), hasWideWidth() ? 56 : 48);
	}

	protected Context getThemedContext() {
		return themedContext;
	}

	public void setRightButton(int invokerIconId, String actionContentDescription, Runnable buttonAction) {
		rightButtonText = actionContentDescription;
		rightButtonAction = buttonAction;
		// Locale.US keeps upper-casing independent of the device locale; a null description shows
		// empty text.
		rightButton.setText(actionContentDescription != null ? actionContentDescription.toUpperCase(Locale.US) : "");
		rightButton.setCompoundDrawablesRelativeWithIntrinsicBounds(ResourceUtils.getDrawable(themedContext, invokerIconId), null, null, null);
		// Setting a new button always re-enables both buttons, undoing an earlier
		// setRightButtonEnabled(false).
		rightButton.setEnabled(true);
		rightImageButton.setImageDrawable(ResourceUtils.getDrawable(themedContext, invokerIconId));
		rightImageButton.setEnabled(true);
		updateRightButton();
	}

	protected void setTitleTextSize(int title, int extra) {
		// Both arguments are dp values, converted to pixels here.
		ViewUtils.setTextSizePx(titleView, ResourceUtils.dpToPx(getContext(), title));
		ViewUtils.setTextSizePx(titleExtraView, ResourceUtils.dpToPx(getContext(), extra));
	}

	public void setRightButtonEnabled(boolean enabled) {
		rightButton.setEnabled(enabled);
		rightImageButton.setEnabled(enabled);
	}

	public void setRightButtonTextEnabled(boolean enabled) {
		// Skips the visibility pass when the flag is unchanged.
		if (rightButtonTextEnabled == enabled) return;
		rightButtonTextEnabled = enabled;
		updateRightButton();
	}

	public void setTitleExtraText(String extra) {
		// Null and empty are treated alike: the view is collapsed with GONE so it takes no space.
		if (extra == null || extra.isEmpty()) {
			titleExtraView.setText("");
			titleExtraView.setVisibility(GONE);
		} else {
			titleExtraView.setText(extra);
			titleExtraView.setVisibility(VISIBLE);
		}
	}

	public void setTitleText(String title) {
		if (title == null || title.isEmpty()) {
			titleView.setText("");
			titleParams.leftMargin = titleParams.rightMargin = 0;
			titleExtraView.setLayoutParams(titleParams);
		} else {
			titleView.setText(title);
			// With a title present, 4 dp on each side separates the extra text from it; with no
			// title the margins drop to 0 so the extra text sits flush. Reapplying the params
			// makes the mutated margins take effect.
			int margin = ResourceUtils.dpToPx(getContext(), 4);
			titleParams.leftMargin = titleParams.rightMargin = margin;
			titleExtraView.setLayoutParams(titleParams);
		}
	}

	public void setTitleTextVisible(boolean visible) {
		// Hides the whole container, so the extra text disappears along with the title.
		titleContainer.setVisibility(visible ? VISIBLE : GONE);
	}
}
