/*
 * Implements a button that shows and selects one of five output image formats. Its label is a
 * localized prefix followed by the format name. A click opens a single-choice list with the
 * current format marked. setChecked is the single path that stores the index, refreshes the label
 * and notifies the listener; both the list and setFormat go through it.
 */
package app.filename;

import android.content.Context;
import android.view.View;

import lib.image.bitmap.LBitmapCodec;
import lib.widget.AlertDialogController;

import logging.Logger;

import app.stringkeys.ResourceUtils;

public class ImageFormatView extends androidx.appcompat.widget.AppCompatButton {

    // ===== Public interfaces ===== //

    public interface OnFormatChangedListener {

        /**
         * Called from setChecked after the index and label are already updated. Any Throwable it
         * throws is caught and logged.
         */
        public void onFormatSelected(LBitmapCodec.ImageFormat format);
    }

    // ===== Public methods ===== //

    public LBitmapCodec.ImageFormat getFormat() {
        // index is always a valid position in FORMATS because only setChecked assigns it, using a
        // loop position or a list position.
        return FORMATS[index];
    }

    /**
     * Linear search by identity. A format not present in FORMATS, or null, falls back to index 0
     * (JPEG). The listener fires even when the format is unchanged.
     */
    public void setFormat(final LBitmapCodec.ImageFormat format) {
        for (int i = 0, count = FORMATS.length; i < count; i++) {
            if (FORMATS[i] == format) {
                setChecked(i);
                return;
            }
        }

        setChecked(0);
    }

    public void setOnFormatChangedListener(final OnFormatChangedListener listener) {
        this.listener = listener;
    }

    // ===== Constructor and private instance methods ===== //

    public ImageFormatView(final Context context, final LBitmapCodec.ImageFormat format) {
        super(context);

        // Must be assigned before setFormat below, because setChecked builds the label from it.
        prefix = ResourceUtils.getString(context,  98) + ": ";

        setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                final Context context = v.getContext();
                final AlertDialogController dialog = new AlertDialogController(context);
                dialog.setButtonText(1, ResourceUtils.getString(context,  52));

                final String[] items = new String[FORMATS.length];

                for (int i = 0, count = items.length; i < count; i++) {
                    items[i] = LBitmapCodec.formatName(FORMATS[i]);
                }
                dialog.setItems(items, index);
                dialog.setItemListener(new AlertDialogController.OnItemClickListener() {
                    @Override
                    public void onItemClick(final AlertDialogController dialog, final int which) {
                        dialog.dismiss3();

                        // Choosing the already-selected entry only closes the list, without a
                        // callback.
                        if (which != index) {
                            setChecked(which);
                        }
                    }
                });
                dialog.setButtonListener(new AlertDialogController.OnButtonClickListener() {
                    @Override
                    public void onClick2(final AlertDialogController dialog, final int which) {
                        dialog.dismiss3();
                    }
                });
                dialog.show();
            }
        });

        // Runs before any listener can be attached, so the initial selection never notifies.
        setFormat(format);
    }

    /**
     * The parameter shadows the field, hence the explicit this.index.
     */
    private void setChecked(final int index) {
        this.index = index;

        setText(prefix + LBitmapCodec.formatName(FORMATS[this.index]));

        if (listener != null) {
            try {
                listener.onFormatSelected(FORMATS[this.index]);
            } catch(Throwable e) {
                Logger.error(e);
            }
        }
    }

    // ===== Private instance variables ===== //

    private final String prefix;
    /**
     * Position in FORMATS, which also matches the item order in the selection list.
     */
    private int index = 0;
    private OnFormatChangedListener listener;

    // ===== Class constants ===== //

    private static final LBitmapCodec.ImageFormat[] FORMATS = new LBitmapCodec.ImageFormat[] {
        LBitmapCodec.ImageFormat.JPEG,
        LBitmapCodec.ImageFormat.PNG,
        LBitmapCodec.ImageFormat.GIF,
        LBitmapCodec.ImageFormat.WEBP,
        LBitmapCodec.ImageFormat.PDF,
    };
}
