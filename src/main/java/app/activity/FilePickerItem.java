/*
 * Lets a filter parameter hold an image URI chosen by the user. Both the parameter's button and a
 * single-line label open the image source menu. A pick arrives either through the menu's callback
 * or later through onResult, and both routes end in applyUri. applyUri loads the image, then
 * stores the URI, refreshes the label and notifies the parameter view. onBind shows the name of
 * whatever URI the bound parameter already holds.
 */
package app.activity;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;

import clipboard.ClipboardHelper;
import app.core.CoreActivity;
import app.resources3.DrawableIds;
import app.storage.ImageLoader;
import app.storage.StorageUtils;
import app.param.TextEntry;
import logging.Logger;
import lib.widget.ViewUtils;

class FilePickerItem extends FilterParameterView {
    private final TextView label;

    public FilePickerItem(final Context context, ImageButtonRow pv) {
        super(context, pv);
        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ImagePicker.showImageSourceMenu(CoreActivity.requireCoreActivity(context), 2030, new ClipboardHelper.PickResultListener() {
                    @Override
                    public void onPicked(ArrayList uriList) {
                        // Only the first picked URI is used, and it is applied as not persistable,
                        // unlike the onResult path.
                        FilePickerItem.this.applyUri((Uri) uriList.get(0), false);
                    }
                }, FilePickerItem.this.getButton(), true, false);
            }
        };
        getButton().setOnClickListener(listener);
        // Gravity value 17 is Gravity.CENTER; long names are cut with an ellipsis at the end.
        this.label = ViewUtils.createGravityTextView(context, 17);
        this.label.setSingleLine(true);
        this.label.setEllipsize(TextUtils.TruncateAt.END);
        this.label.setMinimumHeight(ViewUtils.getMinHeight(context));
        this.label.setBackgroundResource(DrawableIds.m3);
        this.label.setOnClickListener(listener);
        setControlView(this.label);
    }

    /**
     * Ignores null, a URI equal to the current one, and URIs that FileUriGuard rejects. Otherwise
     * the parameter changes only inside the load callback, so the label update and change
     * notification come after the load.
     */
    private void applyUri(Uri uri, boolean persistable) {
        if (uri == null) {
            return;
        }
        final TextEntry tp = (TextEntry) getFilterParameter();
        if (uri.equals(tp.getUri())) {
            return;
        }
        if (FileUriGuard.rejectFileUri(getContext(), uri)) {
            return;
        }
        ImageLoader.load(getContext(), 0, uri, false, persistable, new ImageLoader.ImageLoadCallback() {
            @Override
            public void onLoaded(boolean ok) {
                tp.setUri(uri);
                FilePickerItem.this.updateLabel(tp.getUri().toString());
                FilePickerItem.this.getParameterView().onParameterChanged(tp.getKey());
            }
        });
    }

    private void updateLabel(String uristr) {
        String name;
        try {
            Uri uri = Uri.parse(uristr);
            if ("file".equals(uri.getScheme())) {
                name = new File(uri.getPath()).getName();
            } else {
                name = StorageUtils.getDisplayName(getContext(), uri);
            }
        } catch (Throwable th) {
            Logger.error(th);
            name = "";
        }
        this.label.setText(name);
    }

    @Override
    public void onResult(int type, int resultCode, Intent data) {
        // Request code 2030 matches the one passed to showImageSourceMenu; results from this route
        // are applied as persistable.
        Uri uri = ImagePicker.getPickedUri(2030, type, resultCode, data);
        applyUri(uri, true);
    }

    @Override
    protected void onBind() {
        TextEntry tp = (TextEntry) getFilterParameter();
        updateLabel(tp.getUri().toString());
    }
}
