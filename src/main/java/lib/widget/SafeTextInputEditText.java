/*
 * Catches ArrayIndexOutOfBoundsException from drawing, on SDK 26 and 27 only, and switches the
 * view to a software layer. setFixedHeightEnabled can switch measuring to a height built from
 * padding and minimum height instead of the text.
 */
package lib.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.os.Build;
import android.view.View;

import com.google.android.material.textfield.TextInputEditText;

import logging.Logger;

// Works around ArrayIndexOutOfBoundsException thrown while drawing on API 26 and 27 by switching to a software layer.
public class SafeTextInputEditText extends TextInputEditText {
	/**
	 * Set on the first caught exception so the log and the layer switch happen once.
	 */
	private boolean layerWorkaroundApplied = false;
	private boolean fixedHeight = false;

	public SafeTextInputEditText(Context context) {
		super(context);
	}

	private void disableHardwareAcceleration() {
		// Posted so the layer type changes after the current draw pass returns.
		post(new Runnable() {
			@Override
			public void run() {
				setLayerType(View.LAYER_TYPE_SOFTWARE, null);

				Logger.debug(SafeTextInputEditText.class, "turned off HardwareAcceleration");
			}
		});
	}

	@Override
	protected void onDraw(Canvas canvas) {
		int version = Build.VERSION.SDK_INT;
		// Other versions call super directly, so their exceptions propagate.
		if (version == 26 || version == 27) {
			try {
				super.onDraw(canvas);
			}
			catch (ArrayIndexOutOfBoundsException e) {
				if (!layerWorkaroundApplied) {
					Logger.error(e);

					layerWorkaroundApplied = true;
					disableHardwareAcceleration();
				}
			}
		}
		else {
			super.onDraw(canvas);

		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		if (fixedHeight) {
			// Text content is ignored. For example, paddings of 16 and 16, a negative
			// getMinHeight, 2 min lines and a line height of 40 give 112.
			int height = getCompoundPaddingTop() + getCompoundPaddingBottom();

			final int minHeight = getMinHeight();
			{
				if (minHeight < 0)
					height += Math.max(0, getMinLines()) * getLineHeight();
				else
					height += minHeight;
			}

			setMeasuredDimension(ViewUtils.resolveSize(getSuggestedMinimumWidth(), widthMeasureSpec), ViewUtils.resolveSize(Math.max(getSuggestedMinimumHeight(), height), heightMeasureSpec));
		}
		else {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}

	}

	public void setFixedHeightEnabled(boolean value) {
		fixedHeight = value;
	}
}
