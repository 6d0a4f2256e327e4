/*
 * Describes a filled band drawn along chosen edges of a drawable's bounds, and reports the padding
 * that band implies. Setters store the insets, the extra inner space, the edge flags, a band
 * thickness kept in cornerRadius, and a colour. drawBorder builds one Path from these values for
 * the current bounds, and the padding getters add the same values per side, so drawing and padding
 * agree. The Paint and Path are created once and changed on every draw.
 */
package ui.drawable;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;

class PaddingState {
    /**
     * Space between the bounds and the outer edge of the band on each side; it is left unpainted
     * but counted in the padding.
     */
    private           int   insetLeft;
    private           int   insetTop;
    private           int   insetRight;
    private           int   insetBottom;
    /**
     * Space between the inner edge of the band and the content; it is counted in the padding but
     * never drawn.
     */
    private           int   extraLeft;
    private           int   extraTop;
    private           int   extraRight;
    private           int   extraBottom;
    // Edge flags: 1 = left, 2 = top, 4 = right, 8 = bottom.
    private           int   edgeFlags;
    /**
     * Despite its name, this is the thickness of the band along each flagged edge, in the same
     * units as the bounds; at 0 nothing is drawn.
     */
    private           int   cornerRadius;
    /**
     * Fill colour of the band; it is copied into the paint only when drawBorder runs, so
     * setStrokeColor takes effect at the next draw.
     */
    private           int   color;
    private final     Paint paint;
    private final     Path  path;

    public PaddingState() {
        path = new Path();
        // All four edge bits start set, but with cornerRadius 0 nothing is drawn and the padding
        // stays 0 until the setters are called.
        edgeFlags = 15;
        cornerRadius = 0;
        color = -1; // opaque white

        paint = new Paint();
        paint.setAntiAlias(true);
        paint.setDither(false);
        paint.setFilterBitmap(true);
        paint.setColor(color);
        paint.setStyle(Paint.Style.FILL);
    }


    /**
     * Fills the area between the inset rectangle and a copy shrunk by cornerRadius, but only along
     * flagged edges, so the shape is a frame, a U, an L, a single strip or two strips. cf is put
     * on the shared paint on each draw and replaces any earlier filter.
     */
    public void drawBorder(Canvas canvas, Rect bounds, ColorFilter cf) {
        if ((edgeFlags & 0xf) != 0 && cornerRadius > 0) {
            int innerWidth = bounds.width() - insetLeft - insetRight;
            int innerHeight = bounds.height() - insetTop - insetBottom;
            // Insets that meet or cross leave no area, so nothing is drawn.
            if (innerWidth > 0 && innerHeight > 0) {
                paint.setColor(color);
                paint.setColorFilter(cf);
                final boolean left = (edgeFlags & 1) != 0;
                final boolean top = (edgeFlags & 2) != 0;
                final boolean right = (edgeFlags & 4) != 0;
                final boolean bottom = (edgeFlags & 8) != 0;
                int x0 = bounds.left + insetLeft;
                int y0 = bounds.top + insetTop;
                int x1 = bounds.right - insetRight;
                int y1 = bounds.bottom - insetBottom;
                // The inner corners are computed for all four sides, but each branch uses only
                // those that belong to flagged edges.
                int ix0 = x0 + cornerRadius;
                int iy0 = y0 + cornerRadius;
                int ix1 = x1 - cornerRadius;
                int iy1 = y1 - cornerRadius;
                int hm = (left ? cornerRadius : 0) + (right ? cornerRadius : 0);
                int vm = (top ? cornerRadius : 0) + (bottom ? cornerRadius : 0);
                // Bands that would meet or overlap leave no hole, so the whole inset rectangle is
                // filled instead. Example: with an inner width of 100 and left and right flagged,
                // thickness 30 gives hm 60 and the path is drawn; thickness 60 gives hm 120, and
                // drawRect fills all 100.
                if (innerWidth > hm && innerHeight > vm) {
                    path.reset();
                    if (top) {
                        path.moveTo(x0, y0);
                        path.lineTo(x1, y0);
                        if (left && right) {
                            // top, full width
                            path.lineTo(x1, y1);
                            if (bottom) {
                                // full height
                                path.lineTo(x0, y1);
                                path.close();

                                // inner contour in reverse orientation
                                path.moveTo(ix0, iy0);
                                path.lineTo(ix0, iy1);
                                path.lineTo(ix1, iy1);
                                path.lineTo(ix1, iy0);
                            } else {
                                // top on left, top on right
                                path.lineTo(ix1, y1);
                                path.lineTo(ix1, iy0);
                                path.lineTo(ix0, iy0);
                                path.lineTo(ix0, y1);
                                path.lineTo(x0, y1);
                            }
                        } else if (left) {
                            // top on left only
                            path.lineTo(x1, iy0);
                            path.lineTo(ix0, iy0);
                            if (bottom) {
                                path.lineTo(ix0, iy1);
                                path.lineTo(x1, iy1);
                                path.lineTo(x1, y1);
                            } else {
                                path.lineTo(ix0, y1);
                            }
                            path.lineTo(x0, y1);
                        } else if (right) {
                            // top on right only
                            path.lineTo(x1, y1);
                            if (bottom) {
                                path.lineTo(x0, y1);
                                path.lineTo(x0, iy1);
                                path.lineTo(ix1, iy1);
                            } else {
                                path.lineTo(ix1, y1);
                            }
                            path.lineTo(ix1, iy0);
                            path.lineTo(x0, iy0);
                        } else {
                            // top only
                            if (bottom) {
                                // top and bottom strips
                                path.lineTo(x1, iy0);
                                path.lineTo(x0, iy0);
                                path.close();

                                path.moveTo(x0, iy1);
                                path.lineTo(x1, iy1);
                                path.lineTo(x1, y1);
                                path.lineTo(x0, y1);
                            } else {
                                path.lineTo(x1, iy0);
                                path.lineTo(x0, iy0);
                            }
                        }
                    } else if (left && right) {
                        // not top, yes left right
                        path.moveTo(x0, y0);
                        path.lineTo(ix0, y0);
                        if (bottom) {
                            path.lineTo(ix0, iy1);
                            path.lineTo(ix1, iy1);
                            path.lineTo(ix1, y0);
                            path.lineTo(x1, y0);
                            path.lineTo(x1, y1);
                            path.lineTo(x0, y1);
                        } else {
                            path.lineTo(ix0, y1);
                            path.lineTo(x0, y1);
                            path.close();

                            path.moveTo(ix1, y0);
                            path.lineTo(x1, y0);
                            path.lineTo(x1, y1);
                            path.lineTo(ix1, y1);
                        }
                    } else if (left) {
                        // left only
                        path.moveTo(x0, y0);
                        path.lineTo(ix0, y0);
                        if (bottom) {
                            path.lineTo(ix0, iy1);
                            path.lineTo(x1, iy1);
                            path.lineTo(x1, y1);
                        } else {
                            path.lineTo(ix0, y1);
                        }
                        path.lineTo(x0, y1);
                    } else if (right) {
                        // right only
                        path.moveTo(ix1, y0);
                        path.lineTo(x1, y0);
                        path.lineTo(x1, y1);
                        if (bottom) {
                            path.lineTo(x0, y1);
                            path.lineTo(x0, iy1);
                            path.lineTo(ix1, iy1);
                        } else {
                            path.lineTo(ix1, y1);
                        }
                    } else if (bottom) {
                        // bottom only
                        path.moveTo(x0, iy1);
                        path.lineTo(x1, iy1);
                        path.lineTo(x1, y1);
                        path.lineTo(x0, y1);
                    }
                    // Closes whichever contour is still open, including the inner contour of the
                    // full frame.
                    path.close();
                    canvas.drawPath(path, paint);
                } else {
                    canvas.drawRect(x0, y0, x1, y1, paint);
                }

            }
        }
    }

    /**
     * Each side's padding is its inset, plus the band thickness when that edge is flagged, plus
     * its extra space. Example: insetLeft 4, thickness 6 with bit 1 set and extraLeft 2 give 12;
     * without bit 1 they give 6.
     */
    public int getPaddingBottom() {
        return insetBottom + (((edgeFlags & 8) != 0) ? cornerRadius : 0) + extraBottom;
    }

    public int getPaddingLeft() {
        return insetLeft + (((edgeFlags & 1) != 0) ? cornerRadius : 0) + extraLeft;
    }

    public int getPaddingRight() {
        return insetRight + (((edgeFlags & 4) != 0) ? cornerRadius : 0) + extraRight;
    }

    public int getPaddingTop() {
        return insetTop + (((edgeFlags & 2) != 0) ? cornerRadius : 0) + extraTop;
    }

    /**
     * Writes all four sides into padding and returns true only when at least one side is non-zero.
     */
    public boolean getPadding(Rect padding) {
        padding.set(getPaddingLeft(), getPaddingTop(), getPaddingRight(), getPaddingBottom());
        return (padding.left != 0 || padding.top != 0 || padding.right != 0 || padding.bottom != 0);
    }

    public void setStrokeColor(int c) {
        color = c;
    }

    /**
     * The extra space on every side, between the band and the content.
     */
    public void setRadius(int radius) {
        extraLeft = radius;
        extraTop = radius;
        extraRight = radius;
        extraBottom = radius;
    }

    /**
     * Only bits 1, 2, 4 and 8 are read; higher bits change neither drawing nor padding.
     */
    public void setEdgeFlags(int ef) {
        edgeFlags = ef;
    }

    /**
     * Sets the band thickness, which changes both the drawn band and the padding of every flagged
     * edge.
     */
    public void setStrokeWidth(int cr) {
        cornerRadius = cr;
    }

    /**
     * Sets the outer insets only; the extra space and the band are kept.
     */
    public void setPadding(int left, int top, int right, int bottom) {
        insetLeft = left;
        insetTop = top;
        insetRight = right;
        insetBottom = bottom;
    }


}
