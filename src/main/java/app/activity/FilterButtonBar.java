/*
 * Shows up to three buttons described by an ImageFilter, in a horizontal row inside a vertical bar
 * aligned to the end. The constructor builds all three buttons hidden and tags each with its
 * index. One shared click handler reads that tag and forwards it to the ButtonListener.
 * setImageFilter shows the first getButtonCount buttons with the filter's text, tinted icon,
 * enabled state and selected state, and hides the rest. It hides the whole bar when there is no
 * filter or it reports no buttons.
 */
package app.activity;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import filter.ImageFilter;
import lib.widget.ViewUtils;
import logging.Logger;
import app.stringkeys.ResourceUtils;

/** Bar of up to three image filter buttons, aligned to the end. */
public class FilterButtonBar extends LinearLayout {

	public interface ButtonListener {
		/**
		 * Called when button is clicked.
		 * @param buttonIdx Zero-based index
		 */
		void onButtonClick(int buttonIdx);
	}

	/**
	 * Fixed at three, so a filter reporting more buttons only gets its first three shown.
	 */
	private final Button[] buttons = new Button[3];
	private final ButtonListener listener;
	private ImageFilter imageFilter;

	public FilterButtonBar(Context context, ButtonListener listener) {
		super(context);
		this.listener = listener;
		setOrientation(LinearLayout.VERTICAL);
		setGravity(Gravity.END);
		LinearLayout buttonBox = new LinearLayout(context);
		buttonBox.setOrientation(LinearLayout.HORIZONTAL);
		addView(buttonBox, new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT
				, ViewGroup.LayoutParams.WRAP_CONTENT));
		final int buttonMinWidth = ResourceUtils.dpToPx(
				context, 64);
		final int buttonPadding = ResourceUtils.dpToPx(
				context, 4);
		final View.OnClickListener myClickListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Object tag = v.getTag();
				// Clicks from views without an Integer tag are ignored, as are all clicks when no
				// listener was given.
				if (!(tag instanceof Integer) || listener==null)
					return;
				// Exceptions thrown by the listener are logged and not passed on to the view's
				// click dispatch.
				try {
					listener.onButtonClick((Integer) tag);
				} catch (Exception e) {
					Logger.error(e);
				}
			}
		};
		LinearLayout.LayoutParams buttonLayout
				= new LinearLayout.LayoutParams(
						ViewGroup.LayoutParams.WRAP_CONTENT
						, ViewGroup.LayoutParams.MATCH_PARENT);
		for (int i=0; i<buttons.length; ++i) {
			Button btn = ViewUtils.createButton(context);
			btn.setSingleLine(true);
			btn.setMinimumWidth(buttonMinWidth);
			btn.setVisibility(View.GONE); // hide until image filter is set
			btn.setCompoundDrawablePadding(buttonPadding);
			// The tag is the zero-based index later passed to onButtonClick.
			btn.setTag(i);
			btn.setOnClickListener(myClickListener);
			buttonBox.addView(btn, buttonLayout);
			// Note: the registered listener is the same for all buttons
			buttons[i] = btn;
		}
		setVisibility(View.GONE); // hide until buttons are set
	}

	public void setImageFilter(ImageFilter f) {
		imageFilter = f;
		if (f == null) {
			setVisibility(View.GONE);
			return;
		}
		// With f.getButtonCount() of 2, buttons 0 and 1 are filled and shown, and button 2 is
		// hidden and cleared.
		final int len = f.getButtonCount();
		if (len <= 0) {
			setVisibility(View.GONE);
			return;
		}
		setVisibility(View.VISIBLE);
		Context context = getContext();
		ColorStateList iconTint = ResourceUtils.getIconTint(context);
		for (int i=0; i<buttons.length; ++i) {
			if (i < len) {
				buttons[i].setVisibility(View.VISIBLE);
				buttons[i].setText(f.getButtonText(context, i));
				Drawable icon = ResourceUtils.getTintedDrawable(context
						, f.getButtonIcon(i), iconTint);
				buttons[i].setCompoundDrawablesRelativeWithIntrinsicBounds(icon, null, null, null);
				buttons[i].setEnabled(f.isButtonEnabled(i));
				buttons[i].setSelected(f.isButtonSelected(i));
			} else {
				// Unused buttons lose their text and icon as well as being hidden, so no content
				// from an earlier filter remains on them.
				buttons[i].setVisibility(View.GONE);
				buttons[i].setText("");
				buttons[i].setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0, 0, 0);
			}
		}
		postInvalidate();
	}
}
