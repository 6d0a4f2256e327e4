/*
 * Builds a scrolling row of crop ratio buttons under the photo view and handles the four photo
 * view event types registered in the constructor. Event 1 resets the title and rebuilds the
 * buttons, then, like event 4, resets the crop ratio; event 5 updates the zoom, and event 19
 * reports the current crop rectangle. A ratio button sets the photo view's crop ratio, with width
 * and height swapped while vertical is on. The apply action saves through saveToFile.
 */
package app.activity;

import android.content.Context;
import android.graphics.RectF;
import android.view.View;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;

import java.util.ArrayList;

import app.curve.EditEvent;
import app.database.SettingsDatabase;
import app.resources3.DrawableIds;
import app.stringkeys.ResourceUtils;
import lib.widget.ViewUtils;

/**
 * The "Crop" tab: crops the image to the ratio picked from CropRatio's preset and saved ratios.
 * The photo view shows the crop frame, which can be moved and resized on the photo.
 */
public class CropRatioPanel extends EditorPanel {
    /**
     * Holds the ratio buttons; it is emptied and refilled on every rebuild.
     */
    private final LinearLayout ratioRow;
    /**
     * When true, every ratio button uses its ratio with width and height swapped. The flag lives
     * only in this panel and is not saved.
     */
    private boolean vertical;

    public CropRatioPanel(EditorLayout layout) {
        super(layout);
        Context context = getContext();
        setActionInfo(DrawableIds.ic_apply, ResourceUtils.getString(context, 54), new Runnable() {
            @Override
            public void run() {
                saveToFile(null);
            }
        });
        HorizontalScrollView scroll = ViewUtils.createHorizontalScrollView(context);
        ratioRow = new LinearLayout(context);
        ratioRow.setOrientation(LinearLayout.HORIZONTAL);
        scroll.addView(ratioRow);
        getBottomPanel().addView(scroll, new LinearLayout.LayoutParams(-1, -2));
        // The panel registers under its name and id for event types 1, 4, 5 and 19, the same four
        // that onEvent handles.
        getPhotoView().addEventListener(getPanelName(), getPanelId(), 1, this);
        getPhotoView().addEventListener(getPanelName(), getPanelId(), 4, this);
        getPhotoView().addEventListener(getPanelName(), getPanelId(), 5, this);
        getPhotoView().addEventListener(getPanelName(), getPanelId(), 19, this);
    }

    /** One button per ratio in the saved order, then the orientation switch and the ratio editor. */
    private void buildRatioButtons() {
        final Context context = getContext();
        ratioRow.removeAllViews();
        // Presets come first, so presetCount marks where the saved ratios start. showRatioSelector
        // fills sorted according to the saved order string.
        ArrayList<CropRatio> list = new ArrayList<>(CropRatio.getPresets());
        int presetCount = list.size();
        list.addAll(CropRatio.loadSavedRatios());
        CropRatio[] ratios = list.toArray(new CropRatio[0]);
        CropRatio[] sorted = new CropRatio[ratios.length];
        CropRatio.showRatioSelector(SettingsDatabase.getInstance().getString("Crop.CropRatioOrder", ""), ratios, sorted, presetCount);
        for (final CropRatio ratio : sorted) {
            Button button = ViewUtils.createButton(context);
            button.setText(ratio.toLabel(context, vertical));
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // vertical is read at click time; with vertical on, a ratio of width 16 and
                    // height 9 sets a crop ratio of 9 by 16.
                    getPhotoView().setCropRatio(vertical ? ratio.getHeight() : ratio.getWidth(), vertical ? ratio.getWidth() : ratio.getHeight());
                }
            });
            ratioRow.addView(button);
        }
        Button turn = ViewUtils.createButton(context);
        turn.setText("\u21c4");
        turn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Toggling rebuilds the whole row so that every label is redrawn for the new
                // orientation. The crop ratio already on the photo view stays until a ratio button
                // is clicked.
                vertical = !vertical;
                buildRatioButtons();
            }
        });
        ratioRow.addView(turn);
        Button edit = ViewUtils.createButton(context);
        edit.setText(ResourceUtils.getString(context, 686));
        edit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CropRatio.showCropDialog(context, new CropRatio.ConfirmCallback() {
                    @Override
                    public void onConfirmed() {
                        // The row is rebuilt after the dialog confirms, so it reflects the saved
                        // ratios and their order again.
                        buildRatioButtons();
                    }
                });
            }
        });
        ratioRow.addView(edit);
    }

    @Override
    public void onEvent(EditEvent event) {
        super.onEvent(event);
        switch (event.type) {
            case 1:
                setActionViewFlags(true, true);
                setTitle(ResourceUtils.getString(getContext(), 697), getPhotoView().getImageInfo().getName());
                buildRatioButtons();
                // fall through: a new or changed image starts from the whole image
            case 4:
                getPhotoView().setCropRatio(0, 0);
                break;
            case 5:
                setZoom(event.argInt);
                break;
            case 19:
                RectF r = (RectF) event.argObject;
                // The rounded crop size goes into the title. The right button is enabled only when
                // that size differs from event.width or event.height; for example, a 1000.4 by 750
                // frame on a 1000 by 750 event rounds to 1000 by 750 and leaves the button
                // disabled.
                setTitleExtraText2(getActionText(Math.round(r.width()), Math.round(r.height()), true));
                setRightButtonEnabled2(Math.round(r.width()) != event.width || Math.round(r.height()) != event.height);
                break;
        }
    }

    @Override
    public boolean isAvailable() {
        // The panel is offered only while no action is ready.
        return !isActionReady();
    }

    @Override
    public String getPanelName() {
        return "Crop";
    }

    @Override
    public int getPanelId() {
        return 512;
    }
}
