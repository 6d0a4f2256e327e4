/*
 * Magnifier overlay that draws an enlarged square of a bitmap around a sample point, with a
 * crosshair and a frame; in color-picker mode it also draws a swatch of the sampled pixel beside
 * the square. setSource, setSourceRaw and setColorSource choose the mode and the bitmap,
 * updateSample moves the sample point and reads the pixel color, and show and hide manage
 * visibility. show moves the view into a CoordinatorLayout, the one given to
 * setRootCoordinatorLayout or else the activity's, and updatePosition aligns its left edge with a
 * given view. The geometry set by updateBounds is shared by measuring and drawing.
 */
package app.curve;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;

import androidx.coordinatorlayout.widget.CoordinatorLayout;

import app.core.CoreActivity;
import app.resources3.ColorIds;
import app.storage2.WeakHandler;
import app.stringkeys.ResourceUtils;
import lib.image.bitmap.BitmapHolder;
import lib.image.bitmap.BitmapUtils;
import lib.widget.ViewUtils;

public class Loupe extends View implements WeakHandler.MessageListener {
    /**
     * Magnifier square at the view origin; colorRect is the equal square to its right and clipRect
     * spans both.
     */
    private final Rect bounds;
    private final Rect colorRect;
    private final Rect clipRect;
    private final Rect dstRect;
    private final RectF dstRectF;
    private final Paint paint;
    private BitmapHolder bitmapSource;
    /**
     * Zoom factor, used only in mode 1; the other modes set it to 1.
     */
    private float zoom;
    private int color;
    private final int colorLight;
    private final int colorDark;
    private final int strokeLight;
    private final int strokeDark;
    /**
     * When true, show displays the loupe even without force.
     */
    private boolean alwaysShow;
    /**
     * The view's own record of whether it is shown, checked by drawing, sampling, hiding and
     * positioning.
     */
    private boolean visibleFlag;
    private int sampleX;
    private int sampleY;
    /**
     * Display scale passed to updateSample; outside mode 1 the magnification is four times this
     * value.
     */
    private float scaleX;
    private float scaleY;
    // 0: plain magnifier, 1: fixed zoom, 2: color picker
    private int mode;
    private boolean drawBorder;
    private boolean flipX;
    private boolean flipY;
    private final int[] location;
    private final WeakHandler handler;
    private CoordinatorLayout rootLayout;
    private final CoordinatorLayout.LayoutParams layoutParams;

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        ViewUtils.setSoftwareLayerIfAccelerated(this);
    }

    @Override
    public void onDraw(Canvas canvas) {
        Bitmap bitmap;
        float cx;
        float cy;
        if (!this.visibleFlag) {
            return;
        }
        // The opaque black fill (-16777216) of clipRect shows wherever the magnified square
        // reaches past the bitmap.
        this.paint.setStyle(Paint.Style.FILL);
        this.paint.setColor(-16777216);
        canvas.drawRect(this.clipRect, this.paint);
        if (this.bitmapSource != null && this.bitmapSource.hasBitmap() && (bitmap = this.bitmapSource.getBitmap()) != null) {
            canvas.save();
            // The origin moves to the centre of the magnifier square so the sample pixel lands
            // under the crosshair.
            canvas.translate(this.bounds.left + (this.bounds.width() / 2.0f), this.bounds.top + (this.bounds.height() / 2.0f));
            float sx = this.sampleX;
            float sy = this.sampleY;
            // Mirroring the canvas alone would show the wrong neighbourhood, so the sample is
            // mirrored too: with a 100 px wide bitmap and flipX, sx 10 becomes 89.
            if (this.flipX || this.flipY) {
                canvas.scale(this.flipX ? -1.0f : 1.0f, this.flipY ? -1.0f : 1.0f);
                float sx2 = sx;
                float sy2 = sy;
                if (this.flipX) {
                    sx2 = (this.bitmapSource.getWidth() - 1) - sx;
                }
                if (this.flipY) {
                    sy2 = (this.bitmapSource.getHeight() - 1) - sy;
                }
                sx = sx2;
                sy = sy2;
            }
            // cx and cy are screen pixels per bitmap pixel. Mode 1 divides half of colorRect's
            // width, found by integer division, by zoom: width 159 and zoom 2 give 79 / 2 = 39.5.
            if (this.mode == 1) {
                cx = (this.colorRect.width() / 2) / this.zoom;
                cy = (this.colorRect.height() / 2) / this.zoom;
            } else {
                cx = this.scaleX * 4.0f;
                cy = this.scaleY * 4.0f;
            }
            // Half the number of bitmap pixels needed to fill the square, plus a half-pixel
            // margin, rounded up. A 159 px square at cx 8 gives 159 / 8 / 2 + 0.5 = 10.44, so 11,
            // and an integer rect from sx-11 to sx+11.
            float bx = (((this.bounds.width() / cx) / 2.0f) + 0.5f) - 0.0f;
            float by = (((this.bounds.height() / cy) / 2.0f) + 0.5f) - 0.0f;
            float bx2 = (float) Math.ceil(bx);
            float by2 = (float) Math.ceil(by);
            canvas.scale(cx, cy);
            this.dstRect.set((int) (sx - bx2), (int) (sy - by2), (int) (sx + bx2), (int) (sy + by2));
            // The float rect is centred on the origin in bitmap-pixel units. With drawBorder,
            // every edge moves by -0.5, so 11 gives -11.5 to 10.5, shifting the drawn pixels half
            // a pixel up and left.
            this.dstRectF.set(((-bx2) - (this.drawBorder ? 0.5f : 0.0f)) - 0.0f, ((-by2) - (this.drawBorder ? 0.5f : 0.0f)) - 0.0f, bx2 - (this.drawBorder ? 0.5f : 0.0f), by2 - (this.drawBorder ? 0.5f : 0.0f));
            BitmapUtils.drawBitmapRectF(canvas, bitmap, this.dstRect, this.dstRectF, this.paint, false);
            canvas.restore();
        }
        if (this.mode == 2) {
            this.paint.setStyle(Paint.Style.FILL);
            this.paint.setColor(this.color);
            canvas.drawRect(this.colorRect, this.paint);
        }
        // The crosshair, divider and frame are each stroked twice, wide and dark first, then
        // narrow and light on top, which gives a light line with a dark outline.
        this.paint.setStyle(Paint.Style.STROKE);
        // Half the dark stroke width, truncated; the frame is inset by it so the outer stroke
        // stays inside the view.
        int dh = (int) (this.strokeDark / 2.0f);
        float cx2 = this.bounds.centerX();
        float cy2 = this.bounds.centerY();
        this.paint.setColor(this.colorDark);
        this.paint.setStrokeWidth(this.strokeDark);
        canvas.drawLine(this.bounds.left, cy2, this.bounds.right, cy2, this.paint);
        canvas.drawLine(cx2, this.bounds.top, cx2, this.bounds.bottom, this.paint);
        // Mode 1 adds a circle whose radius is a quarter of the square's width; mode 2 adds a
        // divider at the swatch's left edge.
        if (this.mode == 1) {
            canvas.drawCircle(cx2, cy2, this.bounds.width() / 4.0f, this.paint);
        } else if (this.mode == 2) {
            canvas.drawLine(this.colorRect.left, this.colorRect.top + 1, this.colorRect.left, this.colorRect.bottom - 1, this.paint);
        }
        this.paint.setColor(this.colorLight);
        this.paint.setStrokeWidth(this.strokeLight);
        canvas.drawLine(this.bounds.left, cy2, this.bounds.right, cy2, this.paint);
        canvas.drawLine(cx2, this.bounds.top, cx2, this.bounds.bottom, this.paint);
        if (this.mode == 1) {
            canvas.drawCircle(cx2, cy2, this.bounds.width() / 4.0f, this.paint);
        } else if (this.mode == 2) {
            canvas.drawLine(this.colorRect.left, this.colorRect.top + dh, this.colorRect.left, this.colorRect.bottom - dh, this.paint);
        }
        // In mode 2 the frame encloses the magnifier and the swatch together; otherwise it
        // encloses only the magnifier.
        if (this.mode == 2) {
            this.dstRect.set(this.clipRect.left + dh, this.clipRect.top + dh, this.clipRect.right - dh, this.clipRect.bottom - dh);
        } else {
            this.dstRect.set(this.bounds.left + dh, this.bounds.top + dh, this.bounds.right - dh, this.bounds.bottom - dh);
        }
        this.paint.setColor(this.colorDark);
        this.paint.setStrokeWidth(this.strokeDark);
        canvas.drawRect(this.dstRect, this.paint);
        this.paint.setColor(this.colorLight);
        this.paint.setStrokeWidth(this.strokeLight);
        canvas.drawRect(this.dstRect, this.paint);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        setMeasuredDimension((this.mode == 2 ? this.clipRect : this.bounds).width(), this.clipRect.height());
    }

    /**
     * Starts at 80 dp without alwaysShow, with wrap-content layout params (-2), and GONE
     * (visibility 8) until shown.
     */
    public Loupe(Context context) {
        super(context);
        this.bounds = new Rect();
        this.colorRect = new Rect();
        this.clipRect = new Rect();
        this.dstRect = new Rect();
        this.dstRectF = new RectF();
        this.mode = 0;
        this.bitmapSource = null;
        this.zoom = 0.0f;
        this.drawBorder = true;
        this.flipX = false;
        this.flipY = false;
        this.location = new int[2];
        this.handler = new WeakHandler(this);
        this.paint = new Paint();
        this.paint.setAntiAlias(true);
        this.paint.setDither(false);
        this.paint.setFilterBitmap(false);
        this.paint.setStrokeWidth(0.0f);
        this.paint.setStyle(Paint.Style.STROKE);
        this.colorLight = ResourceUtils.getColor(context, ColorIds.lineLight);
        this.colorDark = ResourceUtils.getColor(context, ColorIds.lineDark);
        this.strokeLight = ResourceUtils.getStrokeWidth(context);
        this.strokeDark = ResourceUtils.getOuterStrokeWidth(context);
        setSize(80, false);
        this.layoutParams = new CoordinatorLayout.LayoutParams(-2, -2);
        this.layoutParams.gravity = 51;
        setVisibility(8);
        this.visibleFlag = false;
    }

    /**
     * Right and bottom are size minus one. If dpToPx returns 160, bounds is (0,0,159,159),
     * colorRect is (160,0,319,159) and clipRect is (0,0,319,159), so their width() values are 159
     * and 319.
     */
    private void updateBounds(int size) {
        int w = ResourceUtils.dpToPx(getContext(), size);
        int h = ResourceUtils.dpToPx(getContext(), size);
        this.bounds.set(0, 0, w - 1, h - 1);
        this.colorRect.set(w, 0, (w * 2) - 1, h - 1);
        this.clipRect.set(0, 0, this.colorRect.right, this.colorRect.bottom);
    }

    @Override
    public void onMessage2(WeakHandler weakHandler, Message message) {
        if (message.what == 0) {
            hide();
        }
    }

    /**
     * Sends message 0 through the weak handler, and onMessage2 turns it into hide() when it
     * arrives.
     */
    public void requestHide() {
        this.handler.sendEmptyMessage(0);
    }

    /**
     * A zoom of 0 or less means plain magnification in mode 0; any positive zoom selects
     * fixed-zoom mode 1.
     */
    public void setSource(BitmapHolder source, float zoom) {
        if (zoom <= 0.0f) {
            this.mode = 0;
            this.bitmapSource = source;
            this.zoom = 1.0f;
        } else {
            this.mode = 1;
            this.bitmapSource = source;
            this.zoom = zoom;
        }
        this.drawBorder = true;
    }

    public void hide() {
        if (this.visibleFlag) {
            setVisibility(8);
            this.visibleFlag = false;
        }
    }

    /**
     * Sizes below 30 are raised to 30 before the geometry is rebuilt.
     */
    public void setSize(int size, boolean expand) {
        this.alwaysShow = expand;
        updateBounds(Math.max(size, 30));
    }

    public void setFlip(boolean flipX, boolean flipY) {
        this.flipX = flipX;
        this.flipY = flipY;
    }

    /**
     * Resetting the sample to -1 makes the next updateSample redraw even at an unchanged pixel.
     * Without force or alwaysShow the loupe is hidden instead. When it becomes visible it moves
     * into the root CoordinatorLayout, after leaving any other parent; if no layout is found, it
     * just turns visible where it is.
     */
    public void show(View position, boolean force) {
        ViewGroup cl;
        this.sampleX = -1;
        this.sampleY = -1;
        if (force || this.alwaysShow) {
            if (!this.visibleFlag) {
                cl = this.rootLayout;
                if (cl == null) {
                    CoreActivity activity = CoreActivity.getCoreActivity(getContext());
                    if (activity != null) {
                        cl = activity.getCoordinatorLayout2();
                    } else {
                        cl = null;
                    }
                }
                if (cl != null && cl != getParent()) {
                    ViewUtils.removeFromParent(this);
                    cl.addView(this, this.layoutParams);
                }
                setVisibility(0);
                this.visibleFlag = true;
            }
            updatePosition(position);
            return;
        }
        setVisibility(8);
        this.visibleFlag = false;
    }

    public void setSourceRaw(BitmapHolder source, boolean drawBorder) {
        this.mode = 0;
        this.bitmapSource = source;
        this.zoom = 1.0f;
        this.drawBorder = drawBorder;
    }

    public int getColor() {
        return this.color;
    }

    /**
     * Coordinates truncate toward zero, so -0.7 becomes 0. A repeat of the same pixel returns
     * early and also keeps the old scale. Mode 2 reads the pixel only when it lies inside the
     * bitmap; otherwise, or on any exception, the color is 0. Other modes report opaque black.
     */
    public void updateSample(float x, float y, float scaleX, float scaleY) {
        int ix = (int) x;
        int iy = (int) y;
        if (ix == this.sampleX && iy == this.sampleY) {
            return;
        }
        this.sampleX = ix;
        this.sampleY = iy;
        this.scaleX = scaleX;
        this.scaleY = scaleY;
        if (this.mode == 2) {
            int color = 0;
            try {
                if (this.bitmapSource != null && this.bitmapSource.hasBitmap()) {
                    Bitmap bitmap = this.bitmapSource.getBitmap();
                    if (bitmap != null && this.sampleX >= 0 && this.sampleX < bitmap.getWidth() && this.sampleY >= 0 && this.sampleY < bitmap.getHeight()) {
                        color = bitmap.getPixel(this.sampleX, this.sampleY);
                    }
                }
            } catch (Exception ex) {
            }
            this.color = color;
        } else {
            this.color = -16777216;
        }
        if (this.visibleFlag) {
            invalidate();
        }
    }

    /**
     * Only the horizontal position follows the view: leftMargin becomes the view's window x minus
     * the parent's window x. The layout params are reapplied only when that value changes, and the
     * location array is reused for both lookups.
     */
    public void updatePosition(View view) {
        if (this.visibleFlag && view != null) {
            view.getLocationInWindow(this.location);
            int viewLeft = this.location[0];
            int left = 0;
            View parent = (View) getParent();
            if (parent != null) {
                parent.getLocationInWindow(this.location);
                left = viewLeft - this.location[0];
            }
            CoordinatorLayout.LayoutParams layoutParams = this.layoutParams;
            if (layoutParams.leftMargin != left) {
                layoutParams.leftMargin = left;
                setLayoutParams(layoutParams);
            }
        }
    }

    public void setColorSource(BitmapHolder source) {
        this.mode = 2;
        this.bitmapSource = source;
        this.zoom = 1.0f;
        this.drawBorder = true;
    }

    public void setRootCoordinatorLayout(CoordinatorLayout layout) {
        this.rootLayout = layout;
    }

    public void setVisible(View view) {
        show(view, false);
    }
}
