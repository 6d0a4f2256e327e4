/*
 * Holds one editable shape on a canvas as a bounds rectangle, a rotation angle, shadow and blend
 * settings and touch handles, and turns touch gestures into moves, resizes and rotations. A
 * gesture runs handleDown, then handleDrag calls, then handleUp or finishInteraction. handleDown
 * stores the press point, center and start bounds and sets hitFlags, which the later calls read
 * and finally clear. Hit tests rotate touches into the unrotated frame and divide handle sizes by
 * the view scale, matching the fixed-size handles drawn by drawShape. An optional SnapGuide
 * adjusts drags, and state round-trips through ParamStore, with snapshots kept per integer key for
 * change checks.
 */
package app.shape;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.RectF;
import android.util.SparseArray;

import java.util.HashMap;

import logging.Logger;
import app.resources3.ColorIds;
import app.resources3.DimenIds;
import app.stringkeys.ResourceUtils;
import app.storage2.FormatUtils;

/**
 * Subclasses specialise the shape through hooks such as drawContent, handleCustomDown,
 * handleCustomDrag, drawExtras and applyConstraints, while this class owns geometry, gesture state
 * and the handle frame. Handle bits used throughout: 0x01 top-left, 0x02 top-right, 0x04
 * bottom-right, 0x08 bottom-left, 0x10 left middle, 0x20 top middle, 0x40 right middle, 0x80
 * bottom middle, 0x100 free rotation, 0x200 quarter-turn rotation, 0x400 the shape body, and 0x800
 * a resize lock read by canResize.
 */
public abstract class BaseShape {
    private final Context context;
    private SnapGuide handler;
    private BitmapEffect style;

    public BaseShape(Context c) {
        context = c;
        // Handle sizes, colors and stroke widths are read once from resources, so all frame
        // drawing is in screen pixels; hit tests divide these values by the view scale instead.
        handleRadius = ResourceUtils.getDimensionPixelSize(c, DimenIds.handleRadius);
        lineWidth = ResourceUtils.dpToPx(c, 2);
        snapDistance = ResourceUtils.dpToPx(c, 8);
        handleFillColor = ResourceUtils.getColor(c, ColorIds.handleFill);
        handleStrokeColor = ResourceUtils.getColor(c, ColorIds.handleStroke);
        accentColor = ResourceUtils.getColor(c, ColorIds.handleIcon);
        secondaryFillColor = ResourceUtils.getColor(c, ColorIds.secondaryHandleFill);
        secondaryStrokeColor = ResourceUtils.getColor(c, ColorIds.secondaryHandleStroke);
        lineColor = ResourceUtils.getColor(c, ColorIds.frameLine);
        outlineColor = ResourceUtils.getColor(c, ColorIds.frameOutline);
        labelBackgroundColor = ResourceUtils.getColor(c, ColorIds.labelBackground);
        labelTextColor = ResourceUtils.getColor(c, ColorIds.labelText);
        innerLineWidth = ResourceUtils.getStrokeWidth(c);
        outlineWidth = ResourceUtils.getOuterStrokeWidth(c);
        // fillPaint is shared by every handle drawing helper. Each helper sets color, style and
        // width before drawing, because the previous helper may have left the paint in STROKE
        // mode.
        Paint p = new Paint();
        p.setAntiAlias(true);
        p.setDither(false);
        p.setFilterBitmap(true);
        p.setStyle(Paint.Style.FILL);
        fillPaint = p;
        Paint p2 = new Paint();
        p2.setAntiAlias(true);
        p2.setDither(false);
        p2.setFilterBitmap(true);
        p2.setStyle(Paint.Style.STROKE);
        p2.setStrokeJoin(Paint.Join.ROUND);
        p2.setStrokeCap(Paint.Cap.ROUND);
        // Zero width draws a hairline; drawShape and drawOutlinePath set the real width before
        // each use.
        p2.setStrokeWidth(0);
        int dash = ResourceUtils.dpToPx(c, 6);
        // Dashes and gaps are both 6 dp long, starting with a dash at phase 0.
        p2.setPathEffect(new DashPathEffect(new float[]{dash, dash}, 0));
        strokePaint = p2;
        Paint p3 = new Paint();
        p3.setAntiAlias(true);
        p3.setDither(false);
        p3.setFilterBitmap(true);
        p3.setStyle(Paint.Style.FILL);
        p3.setTextSize(ResourceUtils.dpToPx(c, 14));
        textPaint = p3;
        handleGap = ResourceUtils.dpToPx(c, 4);
        // Icon paths are built around the origin and drawn after translating the canvas to a
        // handle center. With a handleRadius of 24 px, the rotate arc has radius 12 and the
        // quarter-turn icon uses an inner offset of 8.
        float radius = handleRadius / 2.0f;
        float smallRadius = handleRadius / 3.0f;
        rotateIconPath.reset();
        RectF circle = new RectF();
        circle.set(-radius, -radius, radius, radius);
        // A 270 degree arc starting at the left of the circle ends at its bottom point (0,
        // radius), where the arrowhead lines below meet.
        rotateIconPath.addArc(circle, -180.0f, 270.0f);
        float unit = radius / 2.0f;
        float arrow = unit * 0.59f;
        rotateIconPath.moveTo(arrow, radius - unit * 1.28f);
        rotateIconPath.lineTo(0.0f, radius);
        rotateIconPath.lineTo(unit * 1.28f, radius + arrow);
        // The quarter-turn icon is an L-shaped stroke; its end at (smallRadius, radius) gets a
        // two-line arrowhead pointing down.
        rotate90IconPath.reset();
        rotate90IconPath.moveTo(-radius, -smallRadius);
        rotate90IconPath.lineTo(smallRadius, -smallRadius);
        rotate90IconPath.lineTo(smallRadius, radius);
        rotate90IconPath.moveTo(smallRadius - unit, radius - unit);
        rotate90IconPath.lineTo(smallRadius, radius);
        rotate90IconPath.lineTo(smallRadius + unit, radius - unit);
        // The lock icon is laid out on a 24 by 24 grid and scaled to the label's icon size in
        // drawLabel.
        lockIconPath.reset();
        lockIconPath.moveTo(6.0f, 9.0f);
        lockIconPath.arcTo(6.0f, 0.0f, 18.0f, 12.0f, 180.0f, 180.0f, false);
        lockIconPath.lineTo(18.0f, 9.0f);
        lockIconPath.close();
        lockIconPath.moveTo(15.0f, 9.0f);
        lockIconPath.arcTo(9.0f, 3.0f, 15.0f, 9.0f, 0.0f, -180.0f, false);
        lockIconPath.lineTo(9.0f, 9.0f);
        lockIconPath.close();
        lockIconPath.addRoundRect(2.0f, 10.0f, 22.0f, 24.0f, 2.0f, 2.0f, Path.Direction.CW);
        // The keyhole circle runs counter-clockwise against the clockwise body rectangle, so under
        // the default winding fill it stays hollow.
        lockIconPath.addCircle(12.0f, 17.0f, 2.0f, Path.Direction.CCW);
        // 0x3ff enables all eight resize handles plus both rotation handles. The body bit 0x400 is
        // tested separately and is not part of this mask.
        setHandleMask(0x3ff);
    }

    private int offsetX = 0;
    private int offsetY = 0;
    private String name = "";
    /**
     * Shape rectangle in canvas units. left greater than right, or top greater than bottom, marks
     * a mirrored shape, so code that needs a positive size sorts a copy or takes absolute values.
     */
    private final RectF bounds = new RectF();
    /**
     * Rotation in degrees about the bounds center, as passed to Canvas.rotate when drawing.
     */
    private float angle = 0.0f;
    /**
     * Locked aspect ratio stored as a width and height pair. The ratio counts as locked only when
     * both are positive, and 0 clears it.
     */
    private float lockRatioX = 0.0f;
    private float lockRatioY = 0.0f;
    private boolean flipContentX = false;
    private boolean flipContentY = false;

    // Order in which a hit resize handle is reported when several overlap
    private static final int[] handleMasks = new int[]{4, 2, 8, 1, 64, 128, 32, 16};

    /**
     * Handle bits from the current press, using the layout listed on the class. Zero means no
     * gesture is active, which makes handleUp and finishInteraction do nothing.
     */
    private int hitFlags = 0;
    /**
     * Shape edges measured from the press point in the unrotated frame, so applyResize can keep
     * the finger at the same distance from the dragged edge throughout the drag.
     */
    private final RectF anchorBounds = new RectF();
    /**
     * Offset from the press point to the rotate handle center, added to each drag point when the
     * rotation angle is computed.
     */
    private final PointF dragOffset = new PointF();

    /**
     * Bounds center at press time. Every rotation into and out of the shape's frame during the
     * gesture pivots here, not on the moving bounds.
     */
    private final PointF center = new PointF();
    private final PointF pressPoint = new PointF();
    private final PointF currentPoint = new PointF();
    /**
     * Bounds at press. Resizes and moves are recomputed from this on every move instead of adding
     * per-move deltas, so rounding does not build up.
     */
    private final RectF startBounds = new RectF();
    private boolean changed = false;
    /**
     * Set by showLabel; while true, handleDrag consumes moves without changing geometry.
     */
    private boolean handled = false;
    /**
     * For the quarter-turn handle, becomes true once the finger strays at least one handle radius
     * from the press, which turns the release into a no-op instead of a 90 degree step.
     */
    private boolean snapped = false;
    /**
     * Set once any resize drag has run, and passed to onRelease.
     */
    private boolean resized = false;
    /**
     * Scratch rectangle and point are reused by hit testing, resizing, containment and label
     * placement, so none of these may keep their values across a call to another.
     */
    private final RectF tmpRect = new RectF();
    /**
     * Edges right after SnapGuide snapping, compared by notifyResized with the final constrained
     * result.
     */
    private final RectF snapshot = new RectF();
    private final PointF tmpPoint = new PointF();

    private boolean drawOutline = true;
    /**
     * Handles that can be hit and drawn: handleMaskAll with the lock bits removed.
     */
    private int handleEnabled = 0;
    private int handleMaskAll = 0;
    /**
     * Bits set by parseHandles; they are cleared from every hit result and from handleEnabled.
     */
    private int handleLockMask = 0;
    /**
     * When false, the free rotation drag no longer snaps to horizontal or vertical.
     */
    private boolean snapEnabled = true;

    /**
     * When false, only the body and resize handles can be hit, and the rotation handles are
     * neither hit nor drawn.
     */
    private boolean handlesVisible = true;
    private String tag = null;
    private LabelListener labelListener = null;
    private ExtraStore group = null;
    private boolean selected = false;
    private boolean visible = true;
    private boolean locked = false;

    protected final Context getContext() {
        return context;
    }

    protected void setDrawOutline(boolean drawOutline) {
        this.drawOutline = drawOutline;
    }

    /**
     * Sets which handles the shape offers; the lock mask from parseHandles still applies on top of
     * it.
     */
    protected void setHandleMask(int mask) {
        handleMaskAll = mask;
        // Locked handles are removed here and again in parseHandles, so handleEnabled always
        // equals handleMaskAll without the lock bits, whichever of the two is called last.
        handleEnabled = handleMaskAll & (~handleLockMask);
    }

    public void onDragStart() {
    }

    protected void onDragEnd() {
    }

    protected void onRelease(boolean moveValid) {
    }

    /**
     * Mode 3 allows both a handle hit and, through the default handleCustomDown, a body drag.
     */
    public boolean beginDrag(float scale, float downX, float downY, float localX, float localY) {
        return handleDown(scale, downX, downY, localX, localY, 3);
    }

    /**
     * Mode bit 1 lets a hit on an enabled handle start a handle gesture at once; otherwise only a
     * body hit (0x400) goes on. A body hit narrows hitFlags to 0x400 and asks handleCustomDown. A
     * result of 1 means the subclass took the gesture, -1 rejects it and clears the flags, and 0
     * starts a plain move with changed set. Without mode bit 1, a press on a handle inside the
     * bounds becomes a move, and one outside is rejected.
     */
    public boolean handleDown(float scale, float downX, float downY, float localX, float localY, int mode) {
        // Gesture fields are reset before hit testing, because computeHandleHit reads center and
        // the drag methods read startBounds and pressPoint.
        center.set(bounds.centerX(), bounds.centerY());
        pressPoint.set(downX, downY);
        currentPoint.set(localX, localY);
        startBounds.set(bounds);
        changed = false;
        handled = false;
        snapped = false;
        resized = false;
        computeHandleHit(scale, downX, downY);
        // hitFlags keeps every bit that was hit here, which can include 0x400 alongside a handle
        // bit.
        if ((mode & 1) != 0 && (hitFlags & handleEnabled) != 0) {
            return true;
        }
        if ((hitFlags & 0x400) == 0) {
            hitFlags = 0;
            return false;
        }
        hitFlags = 0x400;
        int ret = handleCustomDown(scale, downX, downY, localX, localY, mode);
        if (ret == 1) {
            return true;
        } else if (ret == -1) {
            hitFlags = 0;
            return false;
        }
        changed = true;
        return true;
    }

    /**
     * Returns true while the gesture is consumed. Once showLabel has set `handled`, every
     * further move is swallowed until handleUp or finishInteraction resets it.
     */
    public boolean handleDrag(float scale, float currentX, float currentY) {
        if (handled) {
            return true;
        }
        // Free rotation measures the angle from the press-time center to the finger plus
        // dragOffset. With snapping on, a point within snapDistance/scale of the center's x gives
        // exactly 90 or 270 degrees; failing that, one within that distance of its y gives 0 or
        // 180.
        if ((hitFlags & 0x100) != 0) {
            float cx = center.x;
            float cy = center.y;
            float px = currentX + dragOffset.x;
            float py = currentY + dragOffset.y;
            if (snapEnabled) {
                float threshold = snapDistance / scale;
                if (Math.abs(px - cx) < threshold) {
                    px = cx;
                } else if (Math.abs(py - cy) < threshold) {
                    py = cy;
                }
            }
            // atan2 gives -180..180 and normalizeAngle maps it to 0..360, so a finger straight
            // above the center yields -90 and then 270.
            float next = (float) (Math.atan2(py - cy, px - cx) * 180.0 / 3.141592653589793);
            applyRotation(normalizeAngle(next));
            return true;
        }
        // The quarter-turn handle only tracks whether the finger moved away; the turn itself
        // happens in handleUp.
        if ((hitFlags & 0x200) != 0) {
            if (!snapped) {
                float sensitivity = handleRadius / scale;
                if (Math.abs(currentX - pressPoint.x) >= sensitivity || Math.abs(currentY - pressPoint.y) >= sensitivity) {
                    snapped = true;
                }
            }
            return true;
        }
        // Resize handles are tried before a body move, since a press can report a handle and the
        // body together.
        if (applyResize(scale, currentX, currentY)) {
            resized = true;
            return true;
        }
        if ((hitFlags & 0x400) == 0) {
            return false;
        }
        // Subclass hook: 1 consumes the move, -1 declines it, and 0 falls through to the default
        // move below.
        int ret = handleCustomDrag(scale, currentX, currentY);
        if (ret == 1) {
            return true;
        }
        if (ret == -1) {
            return false;
        }
        // The move is recomputed from the press each time. Left and top are rounded to whole units
        // and right and bottom shift by the same amount, so the size is kept exactly: a start left
        // of 10.4 with dx 5.3 gives left 16, and right moves by 5.6.
        float dx = currentX - pressPoint.x;
        float dy = currentY - pressPoint.y;
        float left = Math.round(startBounds.left + dx);
        float top = Math.round(startBounds.top + dy);
        float right = startBounds.right + left - startBounds.left;
        float bottom = startBounds.bottom + top - startBounds.top;
        bounds.set(left, top, right, bottom);
        SnapGuide guide = handler;
        if (guide != null && guide.isEnabled()) {
            // The SnapGuide is consulted only when one is set and enabled.
            handler.snapPoint(BaseShape.this, scale, null);
        }
        return true;
    }

    public boolean handleUp(float scale, float currentX, float currentY) {
        changed = false;
        handled = false;
        if (hitFlags != 0) {
            // A tap on the quarter-turn handle advances the angle to the next multiple of 90: 45
            // becomes 90, 90 becomes 180, and -45 truncates to 0 and becomes 90.
            if ((hitFlags & 0x200) != 0) {
                if (!snapped) {
                    applyRotation((((int) (getRotation() / 90.0f)) + 1) * 90);
                }
            } else if ((hitFlags & 0x400) != 0) {
                onDragEnd();
            }
            // Flags are cleared before onRelease runs, so during the hook no gesture is active.
            hitFlags = 0;
            onRelease(resized);
            return true;
        }
        return false;
    }

    /**
     * Ends a gesture without a release point. Unlike handleUp, it never applies a quarter-turn,
     * but it still calls onDragEnd for a body drag and then onRelease.
     */
    public void finishInteraction() {
        changed = false;
        handled = false;
        if (hitFlags != 0) {
            if ((hitFlags & 0x400) != 0) {
                onDragEnd();
            }
            hitFlags = 0;
            onRelease(resized);
        }
    }

    /**
     * By default, a body press starts a move only when mode bit 2 is set; otherwise it is
     * rejected.
     */
    protected int handleCustomDown(float scale, float downX, float downY, float localX, float localY, int mode) {
        return (mode & 2) != 0 ? 0 : -1;
    }

    protected int handleCustomDrag(float scale, float currentX, float currentY) {
        return 0;
    }

    /**
     * Works in the shape's unrotated frame: the press is rotated by minus the angle about the
     * press-time center and made relative to it, so handle positions become simple offsets from
     * the center. Radius and gap are divided by scale so handles keep a fixed screen size at any
     * zoom.
     */
    private void computeHandleHit(float scale, float downX, float downY) {
        rotatePoint(downX, downY, center.x, center.y, (-this.angle), tmpPoint);
        float relX = tmpPoint.x - center.x;
        float relY = tmpPoint.y - center.y;
        float radius = handleRadius / scale;
        float gap = handleGap / scale;
        tmpRect.set(-bounds.width() / 2.0f, -bounds.height() / 2.0f, bounds.width() / 2.0f, bounds.height() / 2.0f);
        // Each edge minus the press offset is the signed distance from the press to that edge. For
        // example, width 100 and a press at relX -48 give left -2 and right 98.
        anchorBounds.set(tmpRect.left - relX, tmpRect.top - relY, tmpRect.right - relX, tmpRect.bottom - relY);
        hitFlags = computeHitFlags(anchorBounds, relX, relY, radius);
        // With hidden handles only resize hits and the body test apply; both rotation handles are
        // skipped.
        if (!handlesVisible) {
            tmpRect.sort();
            // Coordinates are truncated toward zero before the containment test, so a press a
            // fraction outside an edge can still count as inside.
            if (tmpRect.contains((int) relX, (int) relY)) {
                hitFlags |= 0x400;
            }
            hitFlags &= ~handleLockMask;
            return;
        }
        // The rotate handle sits right of the frame, at half the width plus two radii plus the
        // gap, on the horizontal center line, where drawShape puts it. rx and ry are the offset
        // from the press to that spot.
        float rx = Math.max(tmpRect.left, tmpRect.right) + 2.0f * radius + gap - relX;
        float ry = 0.0f - relY;
        if (Math.abs(rx) < radius && Math.abs(ry) < radius) {
            // If free rotation is off but the quarter-turn handle is on, drawShape draws the
            // quarter-turn icon in this same spot, so the hit follows it.
            if ((handleEnabled & 0x100) != 0) {
                hitFlags |= 0x100;
            } else if ((handleEnabled & 0x200) != 0) {
                hitFlags |= 0x200;
            }
            dragOffset.set(rx, ry);
        } else if (Math.abs(rx) < radius && Math.abs((0.0f - 3.0f * radius) - relY) < radius && (handleEnabled & 0x100) != 0) {
            hitFlags |= 0x200;
        }
        tmpRect.sort();
        if (tmpRect.contains((int) relX, (int) relY)) {
            hitFlags |= 0x400;
        }
        // Locks are applied last, so a locked bit never survives, whichever branch set it.
        hitFlags &= ~handleLockMask;
    }

    /**
     * Returns at most one resize bit. Each edge value is the press's distance to that edge, so a
     * corner matches when the press is within radius of both its edges, and a midpoint matches
     * when the press is within radius of one edge and of the center line. Locked bits are removed
     * before choosing, so a locked corner cannot shadow an unlocked neighbour. On small shapes
     * where handles overlap, the handleMasks order then picks corners before midpoints,
     * bottom-right first.
     */
    protected int computeHitFlags(RectF bounds, float localX, float localY, float radius) {
        boolean nearLeft = Math.abs(bounds.left) < radius;
        boolean nearRight = Math.abs(bounds.right) < radius;
        boolean nearTop = Math.abs(bounds.top) < radius;
        boolean nearBottom = Math.abs(bounds.bottom) < radius;
        boolean nearCenterX = Math.abs(localX) < radius;
        boolean nearCenterY = Math.abs(localY) < radius;
        int localFlags = 0;
        if (nearLeft) {
            if (nearBottom) {
                localFlags |= 0x08;
            }
            if (nearTop) {
                localFlags |= 0x01;
            }
        }
        if (nearRight) {
            if (nearTop) {
                localFlags |= 0x02;
            }
            if (nearBottom) {
                localFlags |= 0x04;
            }
        }
        if (nearCenterX) {
            if (nearTop) {
                localFlags |= 0x20;
            }
            if (nearBottom) {
                localFlags |= 0x80;
            }
        }
        if (nearCenterY) {
            if (nearLeft) {
                localFlags |= 0x10;
            }
            if (nearRight) {
                localFlags |= 0x40;
            }
        }
        int result = localFlags & (~handleLockMask);
        for (int handle : handleMasks) {
            if ((result & handle) != 0) {
                return handle;
            }
        }
        return 0;
    }

    /**
     * Bit groups: 0x19 is every handle on the left edge, 0x46 the right, 0x23 the top and 0x8c the
     * bottom. Returns false when no resize handle is active, letting handleDrag try the other
     * gestures.
     */
    private boolean applyResize(float scale, float currentX, float currentY) {
        if ((hitFlags & 0xff) == 0) {
            return false;
        }
        rotatePoint(currentX, currentY, center.x, center.y, (-angle), tmpPoint);
        float dx = tmpPoint.x - center.x;
        float dy = tmpPoint.y - center.y;
        tmpRect.set(startBounds);
        // The dragged edge keeps its press-time distance from the finger. With center x 200 and
        // anchor left -2, moving the finger 60 left of the center gives left = 200 - 60 - 2 = 138.
        if ((hitFlags & 0x19) != 0) {
            tmpRect.left = Math.round(startBounds.centerX() + dx + anchorBounds.left);
        } else if ((hitFlags & 0x46) != 0) {
            tmpRect.right = Math.round(startBounds.centerX() + dx + anchorBounds.right);
        }
        if ((hitFlags & 0x23) != 0) {
            tmpRect.top = Math.round(startBounds.centerY() + dy + anchorBounds.top);
        } else if ((hitFlags & 0x8c) != 0) {
            tmpRect.bottom = Math.round(startBounds.centerY() + dy + anchorBounds.bottom);
        }
        int aspect;
        SnapGuide guide = handler;
        if (guide != null && guide.isEnabled()) {
            // The first constraint pass runs before snapping, with aspect 0, so the dimension that
            // changed more drives the ratio.
            applyConstraints(startBounds, tmpRect, 0, true);
            // Constraints may move both edges, so these offsets pin the edge opposite the dragged
            // one back to its start position. Corner handles pin both axes; midpoint handles pin
            // one.
            if ((hitFlags & 0x19) != 0) {
                tmpRect.offset(startBounds.right - tmpRect.right, 0.0f);
            } else if ((hitFlags & 0x46) != 0) {
                tmpRect.offset(startBounds.left - tmpRect.left, 0.0f);
            }
            if ((hitFlags & 0x23) != 0) {
                tmpRect.offset(0.0f, startBounds.bottom - tmpRect.bottom);
            } else if ((hitFlags & 0x8c) != 0) {
                tmpRect.offset(0.0f, startBounds.top - tmpRect.top);
            }
            // Snapping returns which dimension it moved most: -1 for width, 1 for height, or 0
            // when nothing snapped. That choice then drives the ratio in the second pass.
            aspect = snapBoundsToParent(scale, tmpRect);
        } else {
            aspect = 0;
        }
        // The second pass runs even without a guide, and its result is the one kept.
        applyConstraints(startBounds, tmpRect, aspect, false);
        if ((hitFlags & 0x19) != 0) {
            tmpRect.offset(startBounds.right - tmpRect.right, 0.0f);
        } else if ((hitFlags & 0x46) != 0) {
            tmpRect.offset(startBounds.left - tmpRect.left, 0.0f);
        }
        if ((hitFlags & 0x23) != 0) {
            tmpRect.offset(0.0f, startBounds.bottom - tmpRect.bottom);
        } else if ((hitFlags & 0x8c) != 0) {
            tmpRect.offset(0.0f, startBounds.top - tmpRect.top);
        }
        // Only after a snap is the guide told which snapped dimension the final rectangle still
        // honours.
        if (aspect != 0) {
            notifyResized(scale, tmpRect);
        }
        // tmpRect is still in the unrotated frame around the start center. Rotating its new center
        // by the angle about the start center and moving it there keeps the pinned edge fixed on
        // screen while the shape is rotated.
        rotatePoint(tmpRect.centerX(), tmpRect.centerY(), startBounds.centerX(), startBounds.centerY(), angle, tmpPoint);
        tmpRect.offset(tmpPoint.x - tmpRect.centerX(), tmpPoint.y - tmpRect.centerY());
        if (tmpRect.left != bounds.left || tmpRect.top != bounds.top || tmpRect.right != bounds.right || tmpRect.bottom != bounds.bottom) {
            bounds.set(tmpRect);
        }
        return true;
    }

    /**
     * Runs only when the angle is a multiple of 90, where unrotated edges stay axis-aligned on
     * screen. The dragged edge point, or the middle on an axis not being dragged, is rotated to
     * canvas space, handed to the guide's adjustPoint and rotated back. The adjusted coordinates
     * then replace the dragged edges.
     */
    private int snapBoundsToParent(float scale, RectF currentBounds) {
        snapshot.set(currentBounds);
        if ((this.angle % 90.0f) != 0.0f) {
            return 0;
        }
        float px;
        float py;
        boolean moveX = false;
        boolean moveY = false;
        if ((hitFlags & 0x19) != 0) {
            moveX = true;
            px = currentBounds.left;
            moveY = false;
        } else if ((hitFlags & 0x46) != 0) {
            moveX = true;
            px = currentBounds.right;
            moveY = false;
        } else {
            px = (currentBounds.left + currentBounds.right) / 2.0f;
        }
        if ((hitFlags & 0x23) != 0) {
            moveY = true;
            py = currentBounds.top;
        } else if ((hitFlags & 0x8c) != 0) {
            moveY = true;
            py = currentBounds.bottom;
        } else {
            py = (currentBounds.top + currentBounds.bottom) / 2.0f;
        }
        if (!moveX && !moveY) {
            return 0;
        }
        rotatePoint(px, py, center.x, center.y, this.angle, tmpPoint);
        if (!handler.adjustPoint(BaseShape.this, scale, tmpPoint)) {
            return 0;
        }
        rotatePoint(tmpPoint.x, tmpPoint.y, center.x, center.y, (-this.angle), tmpPoint);
        float dx = 0.0f;
        float dy = 0.0f;
        if ((hitFlags & 0x19) != 0) {
            dx = tmpPoint.x - currentBounds.left;
            currentBounds.left = tmpPoint.x;
        } else if ((hitFlags & 0x46) != 0) {
            dx = tmpPoint.x - currentBounds.right;
            currentBounds.right = tmpPoint.x;
        }
        if ((hitFlags & 0x23) != 0) {
            dy = tmpPoint.y - currentBounds.top;
            currentBounds.top = tmpPoint.y;
        } else if ((hitFlags & 0x8c) != 0) {
            dy = tmpPoint.y - currentBounds.bottom;
            currentBounds.bottom = tmpPoint.y;
        }
        snapshot.set(currentBounds);
        // Returns -1 when the horizontal correction was larger, so applyAspectRatio derives height
        // from width; a tie or a larger vertical correction returns 1. For example, dx 3 and dy 1
        // give -1.
        if (Math.abs(dx) > Math.abs(dy)) {
            return -1;
        }
        return 1;
    }

    /**
     * Compares the constrained result with the post-snap snapshot to decide which dimensions kept
     * their snapped value, and passes that to clearUnmatched. Unchanged bounds report both as
     * snapped, and so do bounds where both dimensions changed. When only one dimension changed,
     * the one that still matches is reported. Width and height are swapped when the angle is not a
     * multiple of 180, since the unrotated width then lies vertical on screen.
     */
    private void notifyResized(float scale, RectF resultBounds) {
        boolean boundsChanged = resultBounds.left != snapshot.left || resultBounds.top != snapshot.top || resultBounds.right != snapshot.right || resultBounds.bottom != snapshot.bottom;
        boolean widthSnapped = true;
        boolean heightSnapped;
        if (boundsChanged) {
            boolean rotated = (this.angle % 180.0f) != 0.0f;
            heightSnapped = false;
            if (resultBounds.width() == snapshot.width()) {
                if (rotated) {
                    widthSnapped = false;
                    heightSnapped = true;
                }
            } else if (resultBounds.height() != snapshot.height()) {
                heightSnapped = true;
            } else if (!rotated) {
                widthSnapped = false;
                heightSnapped = true;
            }
        } else {
            heightSnapped = true;
        }
        handler.clearUnmatched(BaseShape.this, widthSnapped, heightSnapped);
    }

    /**
     * Maps any angle into 0 up to, but not including, 360 by first adding enough whole turns to a
     * negative value: -30 becomes 330, -400 becomes 320, and 370 becomes 10.
     */
    protected float normalizeAngle(float angle) {
        return (angle < 0.0f ? angle + (Math.abs((int) (angle / 360.0f)) + 1) * 360 : angle) % 360.0f;
    }

    /**
     * Rotates (x, y) about (cx, cy) by angle degrees and writes the result to out. x and y are
     * copied into locals first, so out may be the same point whose fields were passed in, as the
     * calls with tmpPoint do.
     */
    protected void rotatePoint(float x, float y, float cx, float cy, float angle, PointF out) {
        float px = x - cx;
        float py = y - cy;
        double rad = angle * 3.141592653589793 / 180.0;
        float cos = (float) Math.cos(rad);
        float sin = (float) Math.sin(rad);
        out.x = cx + (px * cos) - (py * sin);
        out.y = cy + (px * sin) + (py * cos);
    }

    /**
     * Replaces target with the axis-aligned box around its four corners rotated about its own
     * center, so a 100 by 50 box rotated 90 degrees becomes 50 by 100 around the same center.
     */
    protected void rotateRect(RectF target, float angle) {
        float cx = target.centerX();
        float cy = target.centerY();
        double rad = angle * 3.141592653589793 / 180.0;
        float cos = (float) Math.cos(rad);
        float sin = (float) Math.sin(rad);
        float x0 = target.left - cx;
        float y0 = target.top - cy;
        float rx0 = cx + (x0 * cos) - (y0 * sin);
        float ry0 = cy + (x0 * sin) + (y0 * cos);
        float x1 = target.right - cx;
        float y1 = target.top - cy;
        float rx1 = cx + (x1 * cos) - (y1 * sin);
        float ry1 = cy + (x1 * sin) + (y1 * cos);
        float left = Math.min(rx0, rx1);
        float top = Math.min(ry0, ry1);
        float right = Math.max(rx0, rx1);
        float bottom = Math.max(ry0, ry1);
        float x2 = target.right - cx;
        float y2 = target.bottom - cy;
        float rx2 = cx + (x2 * cos) - (y2 * sin);
        float ry2 = cy + (x2 * sin) + (y2 * cos);
        float left2 = Math.min(left, rx2);
        float top2 = Math.min(top, ry2);
        float right2 = Math.max(right, rx2);
        float bottom2 = Math.max(bottom, ry2);
        float x3 = target.left - cx;
        float y3 = target.bottom - cy;
        float rx3 = cx + (x3 * cos) - (y3 * sin);
        float ry3 = cy + (x3 * sin) + (y3 * cos);
        float left3 = Math.min(left2, rx3);
        float top3 = Math.min(top2, ry3);
        float right3 = Math.max(right2, rx3);
        float bottom3 = Math.max(bottom2, ry3);
        target.left = left3;
        target.top = top3;
        target.right = right3;
        target.bottom = bottom3;
    }

    public final float getScaledRadius(float scale) {
        return handleRadius / scale;
    }

    public final float getScaledSnapDistance(float scale) {
        return snapDistance / scale;
    }

    public final float getScaledHandleGap(float scale) {
        return handleGap / scale;
    }

    /**
     * Scales about the canvas origin, not the shape center, so position scales with size: bounds
     * (10, 20, 30, 40) scaled by 2 become (20, 40, 60, 80).
     */
    public void scale(float scale) {
        bounds.set(bounds.left * scale, bounds.top * scale, bounds.right * scale, bounds.bottom * scale);
    }

    public int getInnerShadowColorWithAlpha(int alpha) {
        return blendColorAlpha(innerShadowColor, alpha);
    }

    /**
     * Multiplies the base color's alpha by alpha/256 and keeps its RGB. An alpha of 255 or more
     * keeps the base alpha, capped at 254. For example, base alpha 128 with alpha 128 gives
     * 128*128 >> 8 = 64.
     */
    private int blendColorAlpha(int base, int alpha) {
        int baseAlpha = (base >> 24) & 0xff;
        int blendedAlpha;
        if (alpha >= 255) {
            blendedAlpha = Math.min(baseAlpha, 254);
        } else {
            blendedAlpha = ((baseAlpha & 0xff) * alpha) >> 8;
        }
        return (blendedAlpha << 24) | (base & 0xffffff);
    }

    public int getShadowedColor(int alpha) {
        return blendColorAlpha(shadowColor, alpha);
    }

    public int getInnerShadowColor() {
        return innerShadowColor;
    }

    /**
     * Draws with no flags and full opacity.
     */
    public final void draw(Canvas canvas, boolean scale, boolean extraFlag) {
        drawWithTransform(canvas, scale, extraFlag, 0, 1.0f);
    }

    /**
     * Sets up the shape's local frame: origin at the bounds' left and top, rotated about half the
     * bounds size, then scaled by -1 on each axis where the bounds are mirrored, which flips the
     * content drawn afterwards. The perspective matrix is added unless flag 4 is set or it is the
     * identity. The canvas is left transformed, so a caller that draws more afterwards needs its
     * own save and restore. An IllegalArgumentException from drawContent is logged and the rest of
     * that drawing is skipped.
     */
    public final void drawWithTransform(Canvas canvas, boolean scale, boolean drawHandles, int flags, float opacity) {
        canvas.translate(bounds.left, bounds.top);
        canvas.rotate(angle, bounds.width() / 2.0f, bounds.height() / 2.0f);
        float sx = bounds.left <= bounds.right ? 1.0f : -1.0f;
        float sy = bounds.top <= bounds.bottom ? 1.0f : -1.0f;
        canvas.scale(sx, sy);
        if ((flags & 4) == 0 && !perspective.isIdentity()) {
            canvas.concat(getTransformMatrix());
        }
        try {
            drawContent(canvas, scale, drawHandles, flags, opacity);
            return;
        } catch (IllegalArgumentException e) {
            Logger.error(e);
        }
    }

    protected void drawContent(Canvas canvas, boolean scale, boolean drawHandles, int flags, float opacity) {
    }

    public ShapeInfo getFillStyle() {
        return null;
    }

    /**
     * A shadow counts as present when either distance or blur is non-zero; a color alone does not
     * enable it.
     */
    public boolean hasInnerShadow() {
        return innerShadowDistance != 0 || innerShadowBlur != 0;
    }

    public boolean hasOuterShadow() {
        return shadowDistance != 0 || shadowBlur != 0;
    }

    /**
     * Scales the color's alpha by alpha/255, unlike the >> 8 in blendColorAlpha, and an alpha of
     * 255 returns the color unchanged. Alpha 200 with 128 gives 200*128/255 = 100.
     */
    public final int applyAlpha(int color, int alpha) {
        if (alpha != 255) {
            int blendedAlpha = (((color >> 24) & 0xff) * alpha) / 255;
            return (blendedAlpha << 24) | (color & 0xffffff);
        }
        return color;
    }

    /**
     * Bit 1 of localAlpha raises a low alpha to at least 64 before scaling, so alpha 20 with that
     * bit and scale 0.5 gives 32. The result is truncated toward zero.
     */
    protected int getScaledAlpha(int localAlpha, float scale) {
        int baseAlpha = this.alpha;
        if ((localAlpha & 1) != 0 && baseAlpha < 64) {
            baseAlpha = 64;
        }
        if (scale != 1.0f) {
            return (int) (baseAlpha * scale);
        }
        return baseAlpha;
    }

    /**
     * Bit 2 of localFlags suppresses the blend mode by returning null.
     */
    protected BlendModeSetting getBlendModeFor(int localFlags) {
        return (localFlags & 2) != 0 ? null : blendMode;
    }

    public void drawOverlay(Canvas canvas, RectF overlayBounds) {
    }

    private int alpha = 255;
    private int shadowDistance = 0;
    private int shadowAngle = 45;
    private int shadowBlur = 0;
    private int shadowColor = 0xff000000;
    private int innerShadowDistance = 0;
    private int innerShadowAngle = 45;
    private int innerShadowBlur = 0;
    private int innerShadowColor = 0x80000000;
    private final BlendModeSetting blendMode = new BlendModeSetting();
    private final QuadTransform perspective = new QuadTransform();
    private boolean pendingUpdate = false;
    private final HashMap customProperties = new HashMap();
    private final SparseArray keyedStates = new SparseArray();
    private final Path rotateIconPath = new Path();
    private final Path rotate90IconPath = new Path();
    private final Path lockIconPath = new Path();
    private final float handleRadius;
    private final int lineWidth;
    private final float snapDistance;
    private final int handleFillColor;
    private final int handleStrokeColor;
    private final int accentColor;
    private final int secondaryFillColor;
    private final int secondaryStrokeColor;
    private final int lineColor;
    private final int outlineColor;
    private final int labelBackgroundColor;
    private final int labelTextColor;
    private final int innerLineWidth;
    private final int outlineWidth;
    private final Paint fillPaint;
    private final Paint strokePaint;
    private final Paint textPaint;
    private final int handleGap;

    /**
     * Converts an angle measured from vertical into radians from the x axis as 90 minus the angle,
     * so the default 45 gives pi/4 and 0 gives pi/2.
     */
    protected float getInnerShadowRadians() {
        return (float) (((90 - innerShadowAngle) * 3.141592653589793) / 180.0d);
    }

    public BlendModeSetting getBlendMode() {
        return blendMode;
    }

    public int getShadowColor() {
        return shadowColor;
    }

    public int getInnerShadowAngle() {
        return innerShadowAngle;
    }

    public int getShadowDistance() {
        return shadowDistance;
    }

    public void setShadowAngle(int shadowAngle) {
        this.shadowAngle = shadowAngle;
    }

    public QuadTransform getPerspective() {
        return perspective;
    }

    /**
     * Same conversion as for the inner shadow, applied to the outer shadow angle.
     */
    protected float getShadowRadians() {
        return (float) (((90 - shadowAngle) * 3.141592653589793) / 180.0d);
    }

    public boolean isKeepAspectRatio() {
        return false;
    }

    public boolean isResizable() {
        return false;
    }

    /**
     * Draws the free rotation handle as a filled circle, a ring, and then the arrow icon stroked
     * at lineWidth in the accent color. The translate pair around the path returns the canvas to
     * where it was.
     */
    protected void drawRotateIcon(Canvas canvas, float cx, float cy) {
        fillPaint.setColor(handleFillColor);
        fillPaint.setStyle(Paint.Style.FILL);
        canvas.drawCircle(cx, cy, handleRadius, fillPaint);
        fillPaint.setColor(handleStrokeColor);
        fillPaint.setStyle(Paint.Style.STROKE);
        fillPaint.setStrokeWidth(innerLineWidth);
        canvas.drawCircle(cx, cy, handleRadius, fillPaint);
        fillPaint.setColor(accentColor);
        fillPaint.setStrokeWidth(lineWidth);
        canvas.translate(cx, cy);
        canvas.drawPath(rotateIconPath, fillPaint);
        canvas.translate(-cx, -cy);
    }

    /**
     * The secondary handle is the same circle and ring in the secondary colors, without an icon.
     */
    protected void drawSecondaryHandle(Canvas canvas, float cx, float cy) {
        fillPaint.setColor(secondaryFillColor);
        fillPaint.setStyle(Paint.Style.FILL);
        canvas.drawCircle(cx, cy, handleRadius, fillPaint);
        fillPaint.setColor(secondaryStrokeColor);
        fillPaint.setStyle(Paint.Style.STROKE);
        fillPaint.setStrokeWidth(innerLineWidth);
        canvas.drawCircle(cx, cy, handleRadius, fillPaint);
    }

    public int getInnerShadowDistance() {
        return innerShadowDistance;
    }

    public void setOffset(int x, int y) {
        offsetX = x;
        offsetY = y;
    }

    public void setShadowDistance(int dist) {
        shadowDistance = dist;
    }

    public int getShadowAngle() {
        return shadowAngle;
    }

    public void setInnerShadowColor(int color) {
        innerShadowColor = color;
    }

    public void setInnerShadowAngle(int angle) {
        innerShadowAngle = angle;
    }

    protected void drawRotate90Handle(Canvas canvas, float cx, float cy) {
        fillPaint.setColor(handleFillColor);
        fillPaint.setStyle(Paint.Style.FILL);
        canvas.drawCircle(cx, cy, handleRadius, fillPaint);
        fillPaint.setColor(handleStrokeColor);
        fillPaint.setStyle(Paint.Style.STROKE);
        fillPaint.setStrokeWidth(innerLineWidth);
        canvas.drawCircle(cx, cy, handleRadius, fillPaint);
        fillPaint.setColor(accentColor);
        fillPaint.setStrokeWidth(lineWidth);
        canvas.translate(cx, cy);
        canvas.drawPath(rotate90IconPath, fillPaint);
        canvas.translate(-cx, -cy);
    }

    public final int getOffsetX() {
        return offsetX;
    }

    /**
     * True for any angle that is not a multiple of 90, so 180 counts as not rotated.
     */
    public boolean isRotated() {
        return (this.angle % 90.0f) != 0.0f;
    }

    public void setInnerShadowDistance(int dist) {
        innerShadowDistance = dist;
    }

    public final int getOffsetY() {
        return offsetY;
    }

    /**
     * Maps the perspective quad onto a box of the shape's absolute width and height, in the local
     * frame that drawWithTransform sets up.
     */
    protected Matrix getTransformMatrix() {
        return perspective.quadMatrix(0.0f, 0.0f, getWidth(), getBoundsHeight());
    }

    public void translate(float dx, float dy) {
        bounds.offset(dx, dy);
    }

    public SnapGuide getHandler() {
        return handler;
    }

    public void setHandler(SnapGuide handler) {
        this.handler = handler;
    }

    public void setAlpha(int alpha) {
        this.alpha = alpha;
    }

    public int getAlpha() {
        return alpha;
    }

    public void setShadowBlur(int blur) {
        shadowBlur = blur;
    }

    public float getAngle() {
        return angle;
    }

    /**
     * Draws a text box centered horizontally at the top of the canvas, padded by a fifth of the
     * text height, with an optional icon scaled from its 24-unit grid and placed after the text.
     * With a text height of 20, the padding is 4, the icon is 18 wide and the scale is 0.75.
     */
    protected void drawLabel(Canvas canvas, String text, Path iconPath) {
        float textWidth = textPaint.measureText(text);
        float textHeight = textPaint.descent() - textPaint.ascent();
        float padding = textHeight * 0.2f;
        float iconSize = textHeight * 0.9f;
        float contentWidth = textWidth + (2.0f * padding) + (iconPath != null ? iconSize + padding : 0.0f);
        float contentHeight = textHeight + (2.0f * padding);
        float left = (canvas.getWidth() - contentWidth) / 2.0f;
        textPaint.setColor(labelBackgroundColor);
        canvas.drawRect(left, 0.0f, left + contentWidth, contentHeight, textPaint);
        textPaint.setColor(labelTextColor);
        canvas.drawText(text, left + padding, padding - textPaint.ascent(), textPaint);
        if (iconPath != null) {
            canvas.save();
            canvas.translate((left + contentWidth) - iconSize - padding, padding);
            float scale = iconSize / 24.0f;
            canvas.scale(scale, scale);
            canvas.drawPath(iconPath, textPaint);
            canvas.restore();
        }
    }

    /**
     * Draws in two passes: the wider outline color first, then the thinner line color on top of
     * it.
     */
    protected void drawOutlinePath(Canvas canvas, Path path) {
        strokePaint.setColor(outlineColor);
        strokePaint.setStrokeWidth(outlineWidth);
        canvas.drawPath(path, strokePaint);
        strokePaint.setColor(lineColor);
        strokePaint.setStrokeWidth(innerLineWidth);
        canvas.drawPath(path, strokePaint);
    }

    /**
     * Reports a label position to the listener: the bottom center of the rotated bounds, converted
     * from canvas units into view pixels using the view offset, the touch point and the scale.
     * Setting handled first makes handleDrag swallow later moves. Listener failures are logged and
     * not passed on. Without a listener nothing happens, and handled stays false.
     */
    protected void showLabel(float scale, float viewX, float viewY, float touchX, float touchY, String text) {
        if (labelListener != null) {
            handled = true;
            getRotatedBoundsCopy(tmpRect);
            float labelX = (tmpRect.centerX() - (viewX - touchX / scale)) * scale;
            float labelY = (tmpRect.bottom - (viewY - touchY / scale)) * scale;
            try {
                labelListener.onLabel(this, labelX, labelY, text);
            } catch (Throwable e) {
                Logger.error(e);
            }
        }
    }

    protected int getHandleMask() {
        return handleEnabled;
    }

    public void onBoundsChanged(int left, int top, int right, int bottom) {
    }

    /**
     * Returning true tells drawShape that the subclass drew everything itself, so the frame and
     * handles are skipped.
     */
    protected boolean drawSpecial(Canvas canvas, float scale, boolean incAlpha) {
        return false;
    }

    /**
     * Enforces the locked ratio only when the shape allows ratio locking and both ratio parts are
     * positive.
     */
    protected void applyConstraints(RectF source, RectF destination, int aspect, boolean locked) {
        if (canLockRatio() && lockRatioX > 0.0f && lockRatioY > 0.0f) {
            applyAspectRatio(source, destination, aspect, lockRatioX, lockRatioY);
        }
    }

    public void setShadowColor(int color) {
        this.shadowColor = color;
    }

    public Object getCustomProperty(String key) {
        return customProperties.get(key);
    }

    public void clearCustomProperties() {
        customProperties.clear();
    }

    public void setAngle(float angle) {
        this.angle = angle;
    }

    /**
     * Missing keys keep the current value, except name and bounds, which use fixed defaults
     * (bounds 0, 0, 100, 100). Afterwards alpha is clamped to 0..255, and shadow distances and
     * blurs to 0..100. Shadow angles and colors are not clamped.
     */
    protected void readState(ParamStore state) {
        name = state.getString("name", "");
        RectF box = state.getRectF("boundingRect", null);
        if (box != null) {
            bounds.set(box);
        } else {
            bounds.set(0.0f, 0.0f, 100.0f, 100.0f);
        }
        angle = state.getFloat("angle", angle);
        lockRatioX = state.getFloat("lockRatioX", lockRatioX);
        lockRatioY = state.getFloat("lockRatioY", lockRatioY);
        flipContentX = state.getBoolean("flipContentX", flipContentX);
        flipContentY = state.getBoolean("flipContentY", flipContentY);
        selected = state.getBoolean("selected", selected);
        visible = state.getBoolean("visible", visible);
        locked = state.getBoolean("locked", locked);
        alpha = state.getInt("alpha", alpha);
        shadowDistance = state.getInt("shadowDistance", shadowDistance);
        shadowAngle = state.getInt("shadowAngle", shadowAngle);
        shadowBlur = state.getInt("shadowBlur", shadowBlur);
        shadowColor = state.getInt("shadowColor", shadowColor);
        innerShadowDistance = state.getInt("innerShadowDistance", innerShadowDistance);
        innerShadowAngle = state.getInt("innerShadowAngle", innerShadowAngle);
        innerShadowBlur = state.getInt("innerShadowBlur", innerShadowBlur);
        innerShadowColor = state.getInt("innerShadowColor", innerShadowColor);
        alpha = Math.min(Math.max(alpha, 0), 255);
        shadowDistance = Math.min(Math.max(shadowDistance, 0), 100);
        shadowBlur = Math.min(Math.max(shadowBlur, 0), 100);
        innerShadowDistance = Math.min(Math.max(innerShadowDistance, 0), 100);
        innerShadowBlur = Math.min(Math.max(innerShadowBlur, 0), 100);
        String mode = state.getString("blendMode", "");
        // Blend mode and perspective are stored as strings and parsed by their own classes.
        blendMode.parseVersioned(mode);
        String perspectiveData = state.getString("perspective", "");
        perspective.parse(perspectiveData);
    }

    public void putCustomProperty(String key, Object value) {
        customProperties.put(key, value);
    }

    public BitmapEffect getStyle() {
        return style;
    }

    /**
     * The angle label appears only while a free rotation drag is active.
     */
    protected void drawRotation(Canvas canvas) {
        if ((hitFlags & 0x100) != 0) {
            drawAngleLabel(canvas, getRotation());
        }
    }

    public boolean canLockRatio() {
        // Shapes that already keep their aspect ratio cannot take a separate ratio lock.
        return !isKeepAspectRatio();
    }

    /**
     * Shows angles above 180 as negative, rounded to one decimal: 270 shows as -90.0° and 45.25 as
     * 45.3°.
     */
    protected void drawAngleLabel(Canvas canvas, float angle) {
        float degree = (angle > 180.0f ? angle - 360.0f : angle);
        float rounded = Math.round(degree * 10.0f) / 10.0f;
        drawLabel(canvas, rounded + "°", null);
    }

    /**
     * position picks which dimension drives. A negative value keeps the width and sets the height;
     * a positive value keeps the height and sets the width; both are centered on the target. With
     * 0, it picks the dimension that changed more relative to constraint, weighted by the ratio.
     * With ratio 2:1, constraint 100x50 and target 140x55, the difference is 40*1 - 5*2 = 30 > 0,
     * so the height becomes 140*1/2 = 70. An exact tie leaves target unchanged.
     */
    protected void applyAspectRatio(RectF constraint, RectF target, int position, float ratioX, float ratioY) {
        int aspectPos = position;
        if (aspectPos == 0) {
            float diff = (Math.abs(target.width() - constraint.width()) * ratioY) - (Math.abs(target.height() - constraint.height()) * ratioX);
            if (diff > 0.0f) {
                aspectPos = -1;
            } else if (diff < 0.0f) {
                aspectPos = 1;
            } else {
                aspectPos = 0;
            }
        }
        if (aspectPos < 0) {
            float newHeight = (target.width() * ratioY) / ratioX;
            float middle = target.centerY();
            float half = newHeight / 2.0f;
            target.top = middle - half;
            target.bottom = middle + half;
        } else if (aspectPos > 0) {
            float newWidth = (target.height() * ratioX) / ratioY;
            float middle = target.centerX();
            float half = newWidth / 2.0f;
            target.left = middle - half;
            target.right = middle + half;
        }
    }

    /**
     * Stores the angle as given; handleDrag normalizes before calling this, but handleUp does not.
     */
    public final void applyRotation(float rotation) {
        this.angle = rotation;
    }

    public void onUpdate() {
    }

    public float getContentWidth() {
        return getContentHeight();
    }

    public float getContentHeight() {
        return 0.0f;
    }

    /**
     * Sizes are rounded to one decimal before formatting. The lock icon is shown when the subclass
     * keeps the ratio or a ratio is locked through lockRatioX and lockRatioY.
     */
    protected void drawSizeLabel(Canvas canvas, float width, float height, boolean showLock) {
        float rw = Math.round(width * 10.0f) / 10.0f;
        float rh = Math.round(height * 10.0f) / 10.0f;
        drawLabel(canvas, FormatUtils.formatSize(rw, rh), showLock ? lockIconPath : null);
    }

    public abstract BaseShape createInstance(Context context);

    public void setGroup(ExtraStore group) {
        this.group = group;
    }

    public float getMinHeight() {
        return 0.0f;
    }

    public ExtraStore getGroup() {
        return group;
    }

    // Comma separated list of handles and features that are locked for this shape
    public void parseHandles(String locks) {
        // Each call starts with nothing locked, so a new string replaces earlier locks rather than
        // adding to them, and null unlocks everything.
        handleLockMask = 0;
        snapEnabled = true;
        if (locks != null) {
            // Tokens are compared exactly, so a token with spaces around it, or an unknown word,
            // has no effect.
            String[] parts = locks.split(",");
            for (int i = 0; i < parts.length; i++) {
                String part = parts[i];
                if (part.equals("rotate")) {
                    handleLockMask |= 0x100;
                } else if (part.equals("rotate90")) {
                    handleLockMask |= 0x200;
                } else if (part.equals("resize")) {
                    // 0x8ff locks all eight resize handles plus 0x800, which canResize reads.
                    handleLockMask |= 0x8ff;
                } else if (part.equals("resize-tl")) {
                    handleLockMask |= 1;
                } else if (part.equals("resize-tr")) {
                    handleLockMask |= 2;
                } else if (part.equals("resize-br")) {
                    handleLockMask |= 4;
                } else if (part.equals("resize-bl")) {
                    handleLockMask |= 8;
                } else if (part.equals("resize-l")) {
                    handleLockMask |= 0x10;
                } else if (part.equals("resize-t")) {
                    handleLockMask |= 0x20;
                } else if (part.equals("resize-r")) {
                    handleLockMask |= 0x40;
                } else if (part.equals("resize-b")) {
                    handleLockMask |= 0x80;
                } else if (part.equals("snapAngle")) {
                    snapEnabled = false;
                }
            }
        }
        // Same derivation as in setHandleMask, so the lock takes effect immediately.
        handleEnabled = handleMaskAll & ~handleLockMask;
    }

    /**
     * Compares the current state with the snapshot saved under key; a key that was never saved
     * reports no change.
     */
    public boolean hasChangedState(int key) {
        ParamStore state = (ParamStore) keyedStates.get(key);
        if (state != null) {
            return isStateChanged(state);
        }
        return false;
    }

    protected boolean isSnapEnabled() {
        return snapEnabled;
    }

    protected boolean isChangedFromExtra(ParamStore state) {
        return false;
    }

    /**
     * Same lookup as hasChangedState, but the result comes from isChangedFromExtra, which returns
     * false unless a subclass overrides it.
     */
    public boolean hasChangedStateRich(int key) {
        ParamStore state = (ParamStore) keyedStates.get(key);
        if (state != null) {
            return isChangedFromExtra(state);
        }
        return false;
    }

    /**
     * Subclasses can override this step to read extra fields; loadState goes through it.
     */
    protected void readStateInternal(ParamStore state) {
        readState(state);
    }

    /**
     * Every key written here is read back by readState, and isStateChanged compares all of them
     * except selected and locked.
     */
    protected void writeState(ParamStore state) {
        state.putString("name", name);
        state.putRectF("boundingRect", bounds);
        state.putFloat("angle", angle);
        state.putFloat("lockRatioX", lockRatioX);
        state.putFloat("lockRatioY", lockRatioY);
        state.putBoolean("flipContentX", flipContentX);
        state.putBoolean("flipContentY", flipContentY);
        state.putBoolean("selected", selected);
        state.putBoolean("visible", visible);
        state.putBoolean("locked", locked);
        state.putInt("alpha", alpha);
        state.putInt("shadowDistance", shadowDistance);
        state.putInt("shadowAngle", shadowAngle);
        state.putInt("shadowBlur", shadowBlur);
        state.putInt("shadowColor", shadowColor);
        state.putInt("innerShadowDistance", innerShadowDistance);
        state.putInt("innerShadowAngle", innerShadowAngle);
        state.putInt("innerShadowBlur", innerShadowBlur);
        state.putInt("innerShadowColor", innerShadowColor);
        state.putString("blendMode", blendMode.serialize());
        state.putString("perspective", perspective.serialize());
    }

    /**
     * Bounds count as changed only when an edge moved by one unit or more, so sub-unit drift is
     * ignored; every other value must match exactly. A snapshot without bounds always counts as
     * changed.
     */
    protected boolean isStateChanged(ParamStore state) {
        if (!state.getString("name", "").equals(name)) {
            return true;
        }
        RectF saved = state.getRectF("boundingRect", null);
        if (saved != null) {
            if (Math.abs(bounds.left - saved.left) >= 1.0f || Math.abs(bounds.top - saved.top) >= 1.0f || Math.abs(bounds.right - saved.right) >= 1.0f || Math.abs(bounds.bottom - saved.bottom) >= 1.0f || angle != state.getFloat("angle", angle) || lockRatioX != state.getFloat("lockRatioX", lockRatioX) || lockRatioY != state.getFloat("lockRatioY", lockRatioY) || flipContentX != state.getBoolean("flipContentX", flipContentX) || flipContentY != state.getBoolean("flipContentY", flipContentY) || visible != state.getBoolean("visible", visible) || alpha != state.getInt("alpha", alpha) || shadowDistance != state.getInt("shadowDistance", shadowDistance)) {
                return true;
            }
            return shadowAngle != state.getInt("shadowAngle", shadowAngle) || shadowBlur != state.getInt("shadowBlur", shadowBlur) || shadowColor != state.getInt("shadowColor", shadowColor) || innerShadowDistance != state.getInt("innerShadowDistance", innerShadowDistance) || innerShadowAngle != state.getInt("innerShadowAngle", innerShadowAngle) || innerShadowBlur != state.getInt("innerShadowBlur", innerShadowBlur) || innerShadowColor != state.getInt("innerShadowColor", innerShadowColor) || !blendMode.serialize().equals(state.getString("blendMode", "")) || !perspective.serialize().equals(state.getString("perspective", ""));
        }
        return true;
    }

    public boolean canEdit() {
        return true;
    }

    public boolean isClickable() {
        return true;
    }

    /**
     * Sorts a copy first, so mirrored bounds yield a positive-size box, then grows it to enclose
     * the rotated shape.
     */
    public void getRotatedBounds(RectF out) {
        out.set(bounds);
        out.sort();
        float currentAngle = getRotation();
        if (currentAngle != 0.0f) {
            rotateRect(out, currentAngle);
        }
    }

    public void getRotatedBoundsCopy(RectF out) {
        getRotatedBounds(out);
    }

    public boolean isSelectable() {
        return true;
    }

    public boolean isVisible() {
        return visible;
    }

    /**
     * Flips each corner about (cx, cy) on the chosen axes, rotates it by angle and returns the
     * enclosing box. The first corner seeds the extremes; an empty array leaves out as all zeros.
     */
    protected void computeRotatedBounds(PointF[] corners, float cx, float cy, float angle, boolean flipXFlag, boolean flipYFlag, RectF out) {
        float left = 0.0f;
        float top = 0.0f;
        float right = 0.0f;
        float bottom = 0.0f;
        double rad = (angle * 3.141592653589793) / 180.0d;
        float cos = (float) Math.cos(rad);
        float sin = (float) Math.sin(rad);
        int i = 0;
        while (i < corners.length) {
            PointF point = corners[i];
            float dx = point.x - cx;
            float dy = point.y - cy;
            if (flipXFlag) {
                dx = -dx;
            }
            if (flipYFlag) {
                dy = -dy;
            }
            float px = (dx * cos) - (dy * sin) + cx;
            float py = (dx * sin) + (dy * cos) + cy;
            if (i == 0) {
                left = px;
                top = py;
                right = px;
                bottom = py;
            } else {
                left = Math.min(left, px);
                top = Math.min(top, py);
                right = Math.max(right, px);
                bottom = Math.max(bottom, py);
            }
            i++;
        }
        out.left = left;
        out.top = top;
        out.right = right;
        out.bottom = bottom;
    }

    /**
     * Mirroring is stored in the bounds themselves, as left lying past right.
     */
    public final boolean isMirroredX() {
        return bounds.left > bounds.right;
    }

    public final boolean isMirroredY() {
        return bounds.top > bounds.bottom;
    }

    /**
     * Content flips report false for shapes that cannot be edited, whatever value is stored.
     */
    public boolean isFlippedX() {
        if (canEdit()) {
            return flipContentX;
        }
        return false;
    }

    public boolean isFlippedY() {
        if (canEdit()) {
            return flipContentY;
        }
        return false;
    }

    public boolean isContainer() {
        return false;
    }

    public boolean isComposite() {
        return false;
    }

    public float getMinWidth() {
        return 0.0f;
    }

    public String getName() {
        return name;
    }

    public boolean isPendingUpdate() {
        return pendingUpdate;
    }

    public void setPendingUpdate(boolean pendingUpdate) {
        this.pendingUpdate = pendingUpdate;
    }

    /**
     * Becomes false once parseHandles has seen the resize token.
     */
    protected boolean canResize() {
        return (handleLockMask & 0x800) == 0;
    }

    /**
     * Rotates the point into the shape frame about the current center and tests it against the
     * centered box. The point is truncated toward zero before the test.
     */
    public boolean contains(float slop, float x, float y) {
        rotatePoint(x, y, bounds.centerX(), bounds.centerY(), -getRotation(), tmpPoint);
        float localX = tmpPoint.x - bounds.centerX();
        float localY = tmpPoint.y - bounds.centerY();
        tmpRect.set(-bounds.width() / 2.0f, -bounds.height() / 2.0f, bounds.width() / 2.0f, bounds.height() / 2.0f);
        tmpRect.sort();
        return tmpRect.contains((int) localX, (int) localY);
    }

    public final float getWidth() {
        return Math.abs(bounds.width());
    }

    /**
     * Trims the name, treats null like a blank name, and returns true only when the stored name
     * actually changed.
     */
    public boolean setName(String name) {
        String trimmed = name != null ? name.trim() : "";
        if (!trimmed.equals(this.name)) {
            this.name = trimmed;
            return true;
        }
        return false;
    }

    public void setLabelListener(LabelListener labelListener) {
        this.labelListener = labelListener;
    }

    public final float getRotation() {
        return angle;
    }

    public final float getBoundsHeight() {
        return Math.abs(bounds.height());
    }

    public void setTag(String tag) {
        this.tag = tag;
    }

    protected boolean hasTag(String text) {
        if (tag != null) {
            return tag.contains(text);
        }
        return false;
    }

    public void setBounds(float left, float top, float right, float bottom) {
        bounds.set(left, top, right, bottom);
    }

    /**
     * Keeps the center and each axis's mirrored orientation while setting the absolute size. A
     * mirrored box centered at 50 and resized to width 20 gets left 60 and right 40.
     */
    public void resizeAround(float width, float height) {
        float centerX = bounds.centerX();
        float centerY = bounds.centerY();
        float left;
        float right;
        if (bounds.left <= bounds.right) {
            left = centerX - width / 2.0f;
            right = centerX + width / 2.0f;
        } else {
            left = centerX + width / 2.0f;
            right = centerX - width / 2.0f;
        }
        float top;
        float bottom;
        if (bounds.top <= bounds.bottom) {
            top = centerY - height / 2.0f;
            bottom = centerY + height / 2.0f;
        } else {
            top = centerY + height / 2.0f;
            bottom = centerY - height / 2.0f;
        }
        bounds.set(left, top, right, bottom);
    }

    /**
     * After resizing, left and top are truncated toward zero by shifting the whole box, which
     * keeps its size: left 10.7 becomes 10, and right moves by the same 0.7.
     */
    public void moveTo(int width, int height) {
        resizeAround(width, height);
        float left = bounds.left;
        float top = bounds.top;
        bounds.offset((int) left - left, (int) top - top);
    }

    public void setFlipX(boolean flipX) {
        flipContentX = flipX;
    }

    /**
     * True exactly when a ratio lock is in place.
     */
    public boolean isSizeValid() {
        return lockRatioX > 0.0f && lockRatioY > 0.0f;
    }

    public void setBoundsRounded(float left, float top, float right, float bottom) {
        bounds.set(Math.round(left), Math.round(top), Math.round(right), Math.round(bottom));
    }

    public void setFlipY(boolean flipY) {
        flipContentY = flipY;
    }

    public final float getCenterX() {
        return bounds.centerX();
    }

    public final float getCenterY() {
        return bounds.centerY();
    }

    public boolean isLockedInput() {
        return locked;
    }

    public void setLocked(boolean locked) {
        this.locked = locked;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public final RectF getBoundsCopy(RectF out) {
        out.set(bounds);
        return out;
    }

    public final RectF getSortedBounds(RectF out) {
        out.set(bounds);
        out.sort();
        return out;
    }

    public RectF getSortedBoundsCopy(RectF out) {
        return getSortedBounds(out);
    }

    /**
     * Reuses the store already kept under key after clearing it, so keys from an earlier snapshot
     * cannot linger.
     */
    public void saveState(int key) {
        ParamStore state = (ParamStore) keyedStates.get(key);
        if (state == null) {
            state = new ParamStore();
        } else {
            state.clear();
        }
        writeState(state);
        keyedStates.put(key, state);
    }

    /**
     * Calls readState directly rather than readStateInternal.
     */
    public void restoreFromKey(int key) {
        ParamStore state = (ParamStore) keyedStates.get(key);
        if (state != null) {
            readState(state);
        }
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    /**
     * Copies geometry, flags, shadows, blend mode, perspective and the custom property entries.
     * The listener and group are shared by reference, and the map is refilled with the same value
     * objects. Not copied are the snap guide, style, drawOutline, tag, the handle masks other than
     * the lock mask, snapEnabled and the saved snapshots.
     */
    public void copyFrom(BaseShape other) {
        offsetX = other.offsetX;
        offsetY = other.offsetY;
        name = other.name;
        bounds.set(other.bounds);
        angle = other.angle;
        lockRatioX = other.lockRatioX;
        lockRatioY = other.lockRatioY;
        flipContentX = other.flipContentX;
        flipContentY = other.flipContentY;
        handleLockMask = other.handleLockMask;
        handlesVisible = other.handlesVisible;
        labelListener = other.labelListener;
        group = other.group;
        selected = other.selected;
        visible = other.visible;
        locked = other.locked;
        alpha = other.alpha;
        shadowDistance = other.shadowDistance;
        shadowAngle = other.shadowAngle;
        shadowBlur = other.shadowBlur;
        shadowColor = other.shadowColor;
        innerShadowDistance = other.innerShadowDistance;
        innerShadowAngle = other.innerShadowAngle;
        innerShadowBlur = other.innerShadowBlur;
        innerShadowColor = other.innerShadowColor;
        blendMode.copyFrom(other.blendMode);
        perspective.copyFrom(other.perspective);
        customProperties.clear();
        customProperties.putAll(other.customProperties);
    }

    public interface LabelListener {
        void onLabel(BaseShape shape, float x, float y, String text);
    }

    /**
     * Captures the current absolute width and height as the ratio. A zero height clears the lock
     * instead, as does passing false.
     */
    public void setLockRatio(boolean lock) {
        if (lock) {
            float w = getWidth();
            float h = getBoundsHeight();
            if (h > 0.0f) {
                lockRatioX = w;
                lockRatioY = h;
                return;
            }
            lockRatioX = 0.0f;
            lockRatioY = 0.0f;
            return;
        }
        lockRatioX = 0.0f;
        lockRatioY = 0.0f;
    }

    /**
     * Re-captures the ratio only when one is already locked and the shape allows locking, so it
     * updates the ratio to the current size.
     */
    public void applyLockRatio() {
        if (canLockRatio() && isSizeValid()) {
            setLockRatio(true);
        }
    }

    public void resetLockRatio(boolean value) {
        if (value) {
            lockRatioX = 0.0f;
            lockRatioY = 0.0f;
        }
    }

    /**
     * Draws the editing frame in screen pixels. Labels come first at the canvas top; then, after
     * the dx/dy shift, the outline and handles are drawn at bounds times scale under a rotation
     * about the scaled center. Handle radius and gap are not scaled here, which matches the
     * division by scale in computeHandleHit. hideHandles skips the handles and drawExtras but
     * still draws the outline, and one save/restore wraps everything.
     */
    public final void drawShape(Canvas canvas, float scale, float dx, float dy, boolean hideHandles) {
        canvas.save();
        drawRotation(canvas);
        // The size label shows only during a resize drag.
        if ((hitFlags & 0xff) != 0) {
            drawSizeLabel(canvas, getWidth(), getBoundsHeight(), isKeepAspectRatio() || (canLockRatio() && isSizeValid()));
        }
        canvas.translate(dx, dy);
        if (drawSpecial(canvas, scale, hideHandles)) {
            canvas.restore();
            return;
        }
        float left = bounds.left * scale;
        float top = bounds.top * scale;
        float right = bounds.right * scale;
        float bottom = bounds.bottom * scale;
        float centerX = bounds.centerX() * scale;
        float centerY = bounds.centerY() * scale;
        canvas.rotate(angle, centerX, centerY);

        if (drawOutline) {
            // Sorted copies let a mirrored shape still get a normal rectangle outline.
            float l = left <= right ? left : right;
            float r = left <= right ? right : left;
            float t = top <= bottom ? top : bottom;
            float b = top <= bottom ? bottom : top;
            strokePaint.setColor(outlineColor);
            strokePaint.setStrokeWidth(outlineWidth);
            canvas.drawRect(l, t, r, b, strokePaint);
            strokePaint.setColor(lineColor);
            strokePaint.setStrokeWidth(innerLineWidth);
            canvas.drawRect(l, t, r, b, strokePaint);
        }

        if (!hideHandles) {
            if ((handleEnabled & 0x01) != 0) {
                drawResizeHandle(canvas, left, top);
            }
            if ((handleEnabled & 0x02) != 0) {
                drawResizeHandle(canvas, right, top);
            }
            if ((handleEnabled & 0x04) != 0) {
                drawResizeHandle(canvas, right, bottom);
            }
            if ((handleEnabled & 0x08) != 0) {
                drawResizeHandle(canvas, left, bottom);
            }
            if ((handleEnabled & 0x10) != 0) {
                drawResizeHandle(canvas, left, (top + bottom) / 2.0f);
            }
            if ((handleEnabled & 0x20) != 0) {
                drawResizeHandle(canvas, (left + right) / 2.0f, top);
            }
            if ((handleEnabled & 64) != 0) {
                drawResizeHandle(canvas, right, (top + bottom) / 2.0f);
            }
            if ((handleEnabled & 128) != 0) {
                drawResizeHandle(canvas, (left + right) / 2.0f, bottom);
            }
            if (handlesVisible) {
                if ((handleEnabled & 256) != 0) {
                    // Same spot as in the computeHandleHit test, but in screen pixels; a connector
                    // line runs from the right edge to the handle.
                    float rotateX = Math.max(left, right) + (2.0f * handleRadius) + handleGap;
                    strokePaint.setColor(outlineColor);
                    strokePaint.setStrokeWidth(outlineWidth);
                    canvas.drawLine(Math.max(left, right), centerY, rotateX - handleRadius, centerY, strokePaint);
                    strokePaint.setColor(lineColor);
                    strokePaint.setStrokeWidth(innerLineWidth);
                    canvas.drawLine(Math.max(left, right), centerY, rotateX - handleRadius, centerY, strokePaint);
                    drawRotateIcon(canvas, rotateX, centerY);
                    if ((handleEnabled & 0x200) != 0) {
                        float snapX = Math.max(left, right) + (2.0f * handleRadius) + handleGap;
                        // The quarter-turn handle sits three radii above the rotate handle, joined
                        // to it by a vertical line.
                        float snapY = centerY - (3.0f * handleRadius);
                        strokePaint.setColor(outlineColor);
                        strokePaint.setStrokeWidth(outlineWidth);
                        canvas.drawLine(snapX, centerY - handleRadius, snapX, snapY + handleRadius, strokePaint);
                        strokePaint.setColor(lineColor);
                        strokePaint.setStrokeWidth(innerLineWidth);
                        canvas.drawLine(snapX, centerY - handleRadius, snapX, snapY + handleRadius, strokePaint);
                        drawRotate90Handle(canvas, snapX, snapY);
                    }
                } else if ((handleEnabled & 0x200) != 0) {
                    float rotateX = Math.max(left, right) + (2.0f * handleRadius) + handleGap;
                    strokePaint.setColor(outlineColor);
                    strokePaint.setStrokeWidth(outlineWidth);
                    canvas.drawLine(Math.max(left, right), centerY, rotateX - handleRadius, centerY, strokePaint);
                    strokePaint.setColor(lineColor);
                    strokePaint.setStrokeWidth(innerLineWidth);
                    canvas.drawLine(Math.max(left, right), centerY, rotateX - handleRadius, centerY, strokePaint);
                    drawRotate90Handle(canvas, rotateX, centerY);
                }
            }
            // drawExtras runs inside the rotated frame, after all built-in handles.
            drawExtras(canvas, scale);
        }
        canvas.restore();
    }

    public void onReset() {
    }

    protected void writeStateInternal(ParamStore state) {
        writeState(state);
    }

    public int getShadowBlur() {
        return shadowBlur;
    }

    /**
     * The fresh store is filled through writeStateInternal, so subclass overrides apply.
     */
    public final ParamStore createState() {
        ParamStore out = new ParamStore();
        writeStateInternal(out);
        return out;
    }

    public final void loadState(ParamStore state) {
        readStateInternal(state);
    }

    /**
     * Converts one side to the other using the locked ratio: with 200 by 100 locked, 50 becomes 25
     * when useY is set and 100 otherwise. Without a lock, the value is returned as is.
     */
    public float getAspectScale(float value, boolean useY) {
        if (lockRatioX > 0.0f && lockRatioY > 0.0f) {
            if (useY) {
                return (lockRatioY * value) / lockRatioX;
            }
            return (lockRatioX * value) / lockRatioY;
        }
        return value;
    }

    public void onDeselect() {
    }

    protected void drawExtras(Canvas canvas, float scale) {
    }

    /**
     * Draws the same circle and ring as the rotation handles, without an icon.
     */
    protected void drawResizeHandle(Canvas canvas, float cx, float cy) {
        fillPaint.setColor(handleFillColor);
        fillPaint.setStyle(Paint.Style.FILL);
        canvas.drawCircle(cx, cy, handleRadius, fillPaint);
        fillPaint.setColor(handleStrokeColor);
        fillPaint.setStyle(Paint.Style.STROKE);
        fillPaint.setStrokeWidth(innerLineWidth);
        canvas.drawCircle(cx, cy, handleRadius, fillPaint);
    }

    public void setHandlesVisible(boolean visible) {
        handlesVisible = visible;
    }

    public boolean areHandlesVisible() {
        return handlesVisible;
    }

    public void onScale(float factor) {
    }

    public void setStyle(BitmapEffect style) {
        this.style = style;
    }

    public int getInnerShadowBlur() {
        return innerShadowBlur;
    }

    public void setInnerShadowBlur(int blur) {
        this.innerShadowBlur = blur;
    }
}
