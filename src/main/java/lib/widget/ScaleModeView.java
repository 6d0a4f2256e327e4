/*
 * A button that shows and edits an integer scale mode of 0, 1 or 2, where 2 is offered only while
 * stretch is enabled. A click builds a single-choice AlertDialogController that lists the mode
 * labels from ScaleModes and has a help button opening the "scale-mode" FAQ. Picking a different
 * item updates the mode and text and notifies the listener. The setters normalize through
 * ScaleModes.normalizeMode and update the text without notifying. Disabling stretch reapplies the
 * current mode, so a stored 2 falls back to defaultScaleMode.
 */
package lib.widget;

import android.content.Context;
import android.view.View;

import androidx.appcompat.widget.AppCompatButton;

import java.util.ArrayList;

import app.filename.AppLinks;
import app.image.ScaleModes;
import logging.Logger;
import app.resources3.DrawableIds;
import app.stringkeys.ResourceUtils;

public class ScaleModeView extends AppCompatButton {
	
	public interface OnScaleModeChangedListener {
		void onScaleModeChanged(int scaleMode);
	}
	
	/**
	 * Fallback used for names that fail to parse and for mode 2 while stretch is off; normalized
	 * when set.
	 */
	private int defaultScaleMode = 1;
	private OnScaleModeChangedListener scaleModeListener;
	private boolean stretchEnabled = true;
	private int scaleMode = 1;
	
	public ScaleModeView(Context context) {
		super(context);
		
		setOnClickListener(new OnClickListener() {
				
			@Override
			public void onClick(View v) {
				Context context = v.getContext();
				ArrayList<AlertDialogController.ListItem> items = new ArrayList<AlertDialogController.ListItem>();
				items.add(new AlertDialogController.ListItem(ScaleModes.getModeLabel(context, 0)));
				items.add(new AlertDialogController.ListItem(ScaleModes.getModeLabel(context, 1)));
				if (stretchEnabled) {
					items.add(new AlertDialogController.ListItem(ScaleModes.getModeLabel(context, 2)));
				}
				// Picks the highlighted item: mode 0 maps to item 0, mode 2 to item 2 only while
				// stretch is enabled, and any other mode to item 1.
				int checkedItem = 0;
				if (scaleMode != 0) {
					if (stretchEnabled && scaleMode == 2) {
						checkedItem = 2;
					} else {
						checkedItem = 1;
					}
				}

				final int checkedItem2 = checkedItem;
				AlertDialogController dlg = new AlertDialogController(context);
				dlg.setButtonText(1, ResourceUtils.getString(context, 52));
				dlg.setSingleChoiceItems(items, checkedItem);
				dlg.setItemListener(new AlertDialogController.OnItemClickListener() {
						
					@Override
					public void onItemClick(AlertDialogController dialog, int position) {
						dialog.dismiss3();
						// List positions equal mode numbers because items are added in the order
						// 0, 1, 2; choosing the already-checked item only closes the dialog.
						if (position != checkedItem2) {
							if (position == 0) {
								scaleMode = 0;
							} else {
								if (position == 2) {
									scaleMode = 2;
								} else {
	                                scaleMode = 1;
								}
							}
							setText(ScaleModes.getModeLabel(context, scaleMode));
							if (scaleModeListener != null) {
                                try {
                                    scaleModeListener.onScaleModeChanged(scaleMode);
                                } catch (Throwable e) {
                                	Logger.error(e);
                                }
                            }
						}
					}
				});
				ButtonBar buttons = new ButtonBar(context);
				buttons.addTextButton(ResourceUtils.getString(context, 131), DrawableIds.ic_help, new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						AppLinks.openFaq(context, "scale-mode");
					}
				});
				dlg.addExtraView(buttons, true);
				dlg.setButtonListener(new AlertDialogController.OnButtonClickListener() {
						
					@Override
					public void onClick2(AlertDialogController dialog, int which) {
						// Any dialog button just closes the dialog without changing the mode.
						dialog.dismiss3();
					}
				});
				dlg.show();
			}
		});
	}
	
	public void setScaleModeByName(String scaleModeName) {
		// Unparseable names fall back to defaultScaleMode through ScaleModes.parseModeOr.
		setScaleMode(ScaleModes.parseModeOr(scaleModeName, defaultScaleMode));
	}
	
	public String getScaleModeName() {
		return ScaleModes.modeName(scaleMode);
	}
	
	public int getScaleMode() {
		return scaleMode;
	}

	public void setDefaultScaleMode(int scaleMode) {
		this.defaultScaleMode = ScaleModes.normalizeMode(scaleMode);
	}

	public void setOnScaleModeChangedListener(OnScaleModeChangedListener l) {
		scaleModeListener = l;
	}

	public void setScaleMode(int scaleMode) {
		this.scaleMode = ScaleModes.normalizeMode(scaleMode);
		// With stretch off, a requested mode 2 is replaced by defaultScaleMode.
		if (!stretchEnabled && this.scaleMode == 2) {
	        this.scaleMode = this.defaultScaleMode;
        }
		setText(ScaleModes.getModeLabel(getContext(), this.scaleMode));
	}
	
	public void setStretchEnabled(boolean enabled) {
		// Only a real change does anything; enabling stretch leaves the current mode as it is.
		if (this.stretchEnabled != enabled) {
	        this.stretchEnabled = enabled;
	        if (!enabled) {
	            setScaleMode(getScaleMode());
	        }
        }
	}
	
}
