package app.activity;

import android.net.Uri;

import java.util.ArrayList;

import clipboard.ClipboardHelper;

class ImagePickCallback implements ClipboardHelper.PickResultListener {
	final ImagePickListener listener;

	ImagePickCallback(ImagePickListener listener) {
		this.listener = listener;
	}

	@Override
	public void onPicked(ArrayList uris) {
		// Only the first picked URI is used, and it is loaded with selectable false, unlike
		// activity results.
		listener.outer.setImageUri(listener.context, (Uri) uris.get(0), false);
	}
}
