/*
 * Implements a bucket-fill tool on top of native flood fill. A tapped point becomes a pending
 * fill. The apply button turns it into a committed Seed, undo and redo move seeds between two
 * stacks, and at most four seeds can be committed. Each non-preview apply redraws from scratch: it
 * copies the source into the output, replays the committed seeds in order, then draws the pending
 * fill. Pending coordinates of -1 mean no fill is pending.
 */
package app.filter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;

import java.util.ArrayList;

import app.resources3.DrawableIds;
import app.stringkeys.ResourceUtils;
import lib.image.filter.ColorOption;
import filter.ImageFilter;
import app.filterbase.IntParam;
import lib.image.filter.jni.LNativeFilter;
import logging.Logger;

public class FloodFillFilter extends ImageFilter {
    /**
     * Committed fills in replay order; redoSeeds holds undone fills, with the most recently undone
     * last.
     */
    private final ArrayList<Seed> seeds;
    private final ArrayList<Seed> redoSeeds;
    /**
     * The latest tapped point, kept across calls until it is committed, undone or found to be off
     * the image.
     */
    private int pendingX;
    private int pendingY;
    /**
     * The color and tolerance captured when the pending fill was last drawn; the apply button
     * commits these, not the current parameter values.
     */
    private int fillColor;
    private int tolerance;

    public FloodFillFilter(final Context context, final String name, final String label) {
        super(context, name, label);
        this.seeds = new ArrayList<>();
        this.redoSeeds = new ArrayList<>();
        this.addParam(new ColorOption("NewColor", ResourceUtils.getString(context, 503), -1, 11));
        final IntParam intParam = new IntParam("Tolerance", ResourceUtils.getString(context, 160), 1, 100, 50);
        intParam.setFormatter(new IntParam.IntParamCurve());
        this.addParam(intParam);
    }

    @Override
    public void onReset() {
        this.pendingX = -1;
        this.pendingY = -1;
        this.fillColor = -1;
        this.tolerance = 1;
        this.seeds.clear();
        this.redoSeeds.clear();
    }

    @Override
    public boolean needsPoint() {
        return true;
    }

    @Override
    public Rect apply(final Bitmap bitmap, final Bitmap outputBitmap, final boolean preview) {
        final int color = ((ColorOption)this.getParam(0)).getColor();
        final int toleranceValue = ((IntParam)this.getParam(1)).getValue();
        final int[] point = this.getTouchPoint();
        // With no new touch, the earlier pending point stays in effect.
        if (point != null) {
            this.pendingX = point[0];
            this.pendingY = point[1];
        }
        try {
            // Starting from a fresh copy makes each run independent of the previous output, which
            // is why the committed seeds must be replayed.
            LNativeFilter.copyPixels(bitmap, outputBitmap);
        }
        catch (Exception e) {
            Logger.error(e);
        }
        // A preview run stops after the copy, so it shows no fills.
        if (!preview) {
            // Replay the committed fills, then the pending one
            if (this.seeds.size() > 0) {
                // Order matters: each later seed fills over the colors that earlier seeds left.
                for (final Seed seed : this.seeds) {
                    try {
                        LNativeFilter.applyFloodFill(outputBitmap, seed.x, seed.y, seed.tolerance, 0, seed.color);
                    }
                    catch (Exception e) {
                        Logger.error(e);
                    }
                }
            }
            // Any in-bounds pending fill clears the redo stack, so redo history is lost once a
            // pending fill is drawn.
            if (this.pendingX >= 0 && this.pendingX < outputBitmap.getWidth() && this.pendingY >= 0 && this.pendingY < outputBitmap.getHeight()) {
                this.fillColor = color;
                this.tolerance = toleranceValue;
                this.redoSeeds.clear();
                try {
                    LNativeFilter.applyFloodFill(outputBitmap, this.pendingX, this.pendingY, this.tolerance, 0, this.fillColor);
                }
                catch (Exception e) {
                    Logger.error(e);
                }
            }
            else {
                this.pendingX = -1;
                this.pendingY = -1;
            }
        }
        return null;
    }

    @Override
    public int getActionType() {
        return 0;
    }

    // Undo, redo and apply.
    @Override
    public int getButtonCount() {
        return 3;
    }

    @Override
    public int getButtonIcon(final int action) {
        if (action == 0) {
            return DrawableIds.ic_undo;
        }
        if (action == 1) {
            return DrawableIds.ic_redo;
        }
        if (action == 2) {
            return DrawableIds.ic_apply;
        }
        return 0;
    }

    @Override
    public String getButtonText(final Context context, final int action) {
        if (action == 0) {
            // The undo label counts committed seeds, with "+" when a fill is pending on top of at
            // least one seed: 2 seeds with a pending point show "2+", while 0 seeds with a pending
            // point show "0".
            return "" + this.seeds.size() + ((this.seeds.size() <= 0 || this.pendingX < 0 || this.pendingY < 0) ? "" : "+");
        }
        if (action == 1) {
            return "" + this.redoSeeds.size();
        }
        if (action == 2) {
            return ResourceUtils.getString(context, 54);
        }
        return "";
    }

    @Override
    public boolean isButtonEnabled(final int action) {
        if (action == 0) {
            return this.seeds.size() > 0;
        }
        if (action == 1) {
            return this.redoSeeds.size() > 0;
        }
        return action == 2 && this.pendingX >= 0 && this.pendingY >= 0 && this.seeds.size() < 4;
    }

    @Override
    public int onButtonClick(final int action) {
        if (action == 0) {
            // With no committed seeds, undo does nothing, not even to a pending point.
            if (this.seeds.size() <= 0) {
                return 0;
            }
            // Undo first discards a pending fill; only when none is pending does it move the last
            // seed to the redo stack.
            if (this.pendingX >= 0 && this.pendingY >= 0) {
                this.pendingX = -1;
                this.pendingY = -1;
            }
            else {
                this.redoSeeds.add(this.seeds.remove(this.seeds.size() - 1));
                this.pendingX = -1;
                this.pendingY = -1;
            }
            // Returns 2 after undo or redo, 1 after a commit and 0 when nothing changed.
            return 2;
        }
        else if (action == 1) {
            if (this.redoSeeds.size() <= 0) {
                return 0;
            }
            this.seeds.add(this.redoSeeds.remove(this.redoSeeds.size() - 1));
            this.pendingX = -1;
            this.pendingY = -1;
            return 2;
        }
        else {
            if (action == 2 && this.pendingX >= 0 && this.pendingY >= 0 && this.seeds.size() < 4) {
                this.seeds.add(new Seed(this.pendingX, this.pendingY, this.fillColor, this.tolerance));
                this.pendingX = -1;
                this.pendingY = -1;
                return 1;
            }
            return 0;
        }
    }

    @Override
    public String getHelpText() {
        return ResourceUtils.getString(this.getContext(), 597);
    }

    @Override
    public int getFlags() {
        return 1;
    }

    /**
     * One committed fill, fixed at commit time. The constructor takes x, y, color, tolerance, an
     * order that differs from the field order.
     */
    private static class Seed
    {
        public final int color;
        public final int x;
        public final int y;
        public final int tolerance;

        public Seed(final int x, final int y, final int color, final int tolerance) {
            this.x = x;
            this.y = y;
            this.color = color;
            this.tolerance = tolerance;
        }
    }
}
