package app.activity;

import android.content.Context;
import android.view.View;
import android.widget.Button;

import app.core.CoreActivity;

// Launches an image picker for the overlay.

class ImagePickListener implements View.OnClickListener {
	final OverlayObject outer;
	final Button button;
	final Context context;

	ImagePickListener(OverlayObject outer, Button button, Context context) {
		this.outer = outer;
		this.button = button;
		this.context = context;
	}

	@Override
	public void onClick(View view) {
		// Records which button should be relabelled when the chosen image has loaded.
		outer.pendingButton = button;
		// Request code 3000 matches the one that onActivityResult checks.
		ImagePicker.showImageSourceMenu(CoreActivity.requireCoreActivity(context), 3000, new ImagePickCallback(this) ,
				button, false, true);
	}
}
