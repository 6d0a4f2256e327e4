/*
 * Horizontal row for choosing a paper size, an orientation and a scale mode. The choice is stored
 * under a key prefix and copied into a map that the caller supplies. The constructor builds the
 * size button and the scale-mode view, then calls load, which reads SettingsDatabase, works out
 * the paper dimensions and writes them to the map through putValues. After that, each confirmed
 * size dialog and each scale-mode change calls putValues again, so the map follows the current
 * selection. Writing back to the database happens only when save is called.
 */
package app.filename;

import android.content.Context;
import android.util.SizeF;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import java.util.HashMap;

import app.database.SettingsDatabase;
import app.stringkeys.ResourceUtils;
import lib.widget.AlertDialogController;
import lib.widget.ScaleModeView;
import lib.widget.ViewUtils;

public class PaperSizeView2 extends LinearLayout {

    private final ScaleModeView scaleModeView;
    private final Button sizeButton;
    private Button alternativeSizeButton;
    private final String keyPrefix;
    /**
     * Shared with the caller and changed in place; it receives the PaperWidth, PaperHeight and
     * ScaleMode entries.
     */
    private final HashMap settings;

    private String paperSizeId;
    private boolean portrait;
    /**
     * Dimensions of the chosen size as given, before any orientation swap; putValues swaps them
     * for landscape.
     */
    private int paperWidth, paperHeight;

    public PaperSizeView2(final Context context, final String keyPrefix,
                               final HashMap settings) {
        super(context);

        this.setOrientation(HORIZONTAL);
        this.keyPrefix = keyPrefix;
        this.settings = settings;

        LayoutParams lp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, 1f);
        sizeButton = ViewUtils.createButton(context);
        sizeButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                final AlertDialogController dialog = new AlertDialogController(context);
                final PaperSizeView sizeView = new PaperSizeView(context, true, true);
                // The dialog's orientation code 1 matches the landscape case here, so portrait is
                // passed as 0.
                sizeView.setPaperOrientation(!portrait ? 1 : 0);
                sizeView.setPaperSizeId(paperSizeId);

                dialog.setButtonText(1, ResourceUtils.getString(context, 52));
                dialog.setButtonText(0, ResourceUtils.getString(context, 54));
                dialog.setButtonListener(new AlertDialogController.OnButtonClickListener() {
                    @Override
                    public void onClick2(AlertDialogController dialog, int buttonState) {
                        dialog.dismiss();
                        // Any button other than 0 closes the dialog and leaves everything
                        // unchanged; only button 0 applies the selection.
                        if (buttonState != 0)
                            return;

                        portrait = sizeView.getPaperOrientation() != 1;
                        paperSizeId = sizeView.getPaperSizeId();

                        SizeF size = PaperSizeView.findSize(paperSizeId);
                        // Adding 0.5 before the int cast rounds to the nearest integer. For
                        // example, 8.27 * 72 = 595.44 becomes 595, and 11.69 * 72 = 841.68 becomes
                        // 842.
                        paperWidth = (int) (size.getWidth() * 72 + 0.5f);
                        paperHeight = (int) (size.getHeight() * 72 + 0.5f);

                        sizeButton.setText(getSizeText());

                        putValues();
                    }
                });

                ScrollView scrollView = new ScrollView(context);
                scrollView.setScrollbarFadingEnabled(false);
                scrollView.addView(sizeView);

                dialog.setCustomView(scrollView);
                dialog.setSize(420, 0);
                dialog.show();
            }
        });
        addView(sizeButton, lp);

        scaleModeView = new ScaleModeView(context);
        scaleModeView.setDefaultScaleMode(0);
        scaleModeView.setOnScaleModeChangedListener(new ScaleModeView.OnScaleModeChangedListener() {
            @Override
            public void onScaleModeChanged(int fitMode) {
                putValues();
            }
        });
        addView(scaleModeView, lp);

        this.load();
    }

    private String getSizeText() {
        Context context = this.getContext();
        return PaperSizeView.getSizeLabel(context, paperSizeId) + "  " +
                ResourceUtils.getString(context, portrait ? 130 : 129);
    }

    private void putValues() {
        // Width and height are swapped for landscape. With 612 by 792 held, the map gets
        // PaperWidth 792 and PaperHeight 612.
        if (portrait) {
            settings.put("PaperWidth", paperWidth);
            settings.put("PaperHeight", paperHeight);
        }
        else {
            settings.put("PaperWidth", paperHeight);
            settings.put("PaperHeight", paperWidth);
        }
        settings.put("ScaleMode", scaleModeView.getScaleMode());
    }

    public void load() {
        paperSizeId = PaperSizeView.normalizeSizeId(SettingsDatabase.getInstance().getString(keyPrefix+".Size", ""), true);
        // Any stored value other than exactly Landscape, including the default, counts as
        // portrait.
        portrait = !SettingsDatabase.getInstance().getString(keyPrefix+".Orientation", "Portrait").equals("Landscape");
        scaleModeView.setScaleModeByName(SettingsDatabase.getInstance().getString(keyPrefix+".Fit", ""));

        SizeF size = PaperSizeView.findSize(paperSizeId);
        paperWidth = (int) (size.getWidth() * 72 + 0.5f);
        paperHeight = (int) (size.getHeight() * 72 + 0.5f);

        sizeButton.setText(getSizeText());

        this.putValues();
    }

    /**
     * Only the size id, the orientation and the scale-mode name are stored; load recomputes the
     * dimensions from the size id.
     */
    public void save() {
        SettingsDatabase.getInstance().putString(keyPrefix+".Size", paperSizeId);
        SettingsDatabase.getInstance().putString(keyPrefix+".Orientation", portrait ? "Portrait" : "Landscape");
        SettingsDatabase.getInstance().putString(keyPrefix+".Fit", scaleModeView.getScaleModeName());
    }

    /**
     * Any earlier alternative button is first taken out of its parent. The new one goes in at
     * index 1, between the size button and the scale-mode view, and stays hidden until
     * setSizeButtonEnabled(false) swaps it in. Passing null only removes the current one.
     */
    public void setAltSizeButton(Button button) {
        if (alternativeSizeButton != null)
            ViewUtils.removeFromParent(alternativeSizeButton);

        alternativeSizeButton = button;

        if (alternativeSizeButton != null) {
            alternativeSizeButton.setVisibility(GONE);

            addView(alternativeSizeButton, 1,
                new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, 1f));
        }
    }

    /**
     * With an alternative button present, disabling hides the size button and shows the
     * alternative instead. Without one, the size button stays visible and is only enabled or
     * disabled.
     */
    public void setSizeButtonEnabled(boolean enabled) {
        if (alternativeSizeButton != null) {
            if (enabled) {
                sizeButton.setVisibility(VISIBLE);
                alternativeSizeButton.setVisibility(GONE);
            }
            else {
                sizeButton.setVisibility(GONE);
                alternativeSizeButton.setVisibility(VISIBLE);
            }
        }
        else {
            sizeButton.setEnabled(enabled);
        }
    }
}
