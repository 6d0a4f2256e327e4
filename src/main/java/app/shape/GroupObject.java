/*
 * Groups child shapes into one shape. `setChildren` stores them and computes `contentBounds`, the
 * union of their rotated bounds, and `drawContent` maps that box into the group's bounds with one
 * uniform factor. Handler, style, tag, offset, handles and save/restore calls act on the group and
 * then pass down to each child, and change queries report true if the group or any child changed.
 * `arrangeChildren(true)` writes the group's scale, flips, rotation and alpha into the children
 * themselves. `createInstance` copies every child first and returns null if any copy fails.
 */
package app.shape;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.PointF;
import android.graphics.RectF;

import java.util.ArrayList;
import java.util.Iterator;

public class GroupObject extends BaseShape {
	/**
	 * Holds `BaseShape` instances; every loop casts each element.
	 */
	private final ArrayList children = new ArrayList();
	/**
	 * A scratch rectangle reused for each child's rotated bounds and for the final group bounds in
	 * `setChildren`.
	 */
	private final RectF childBounds = new RectF();
	/**
	 * Measured in the children's coordinates; its longer side sets the group's scale factor in
	 * drawing, scaling and arranging.
	 */
	private final RectF contentBounds = new RectF();

	/**
	 * An output buffer for `rotatePoint` in `arrangeChildren`, reused to avoid allocating per
	 * child.
	 */
	private final PointF tempPoint = new PointF();

	public GroupObject(Context context) {
		super(context);
	}

	@Override
	public void setLabelListener(LabelListener labelListener) {
		super.setLabelListener(labelListener);
		Iterator it = children.iterator();
		while (it.hasNext()) {
			BaseShape next = (BaseShape) it.next();
			next.setLabelListener(labelListener);
		}
	}

	@Override
	public void setHandler(SnapGuide handler) {
		super.setHandler(handler);
		Iterator it = children.iterator();
		while (it.hasNext()) {
			BaseShape next = (BaseShape) it.next();
			next.setHandler(handler);
		}
	}

	@Override
	public void setStyle(BitmapEffect bitmapEffect) {
		super.setStyle(bitmapEffect);
		Iterator it = children.iterator();
		while (it.hasNext()) {
			BaseShape next = (BaseShape) it.next();
			next.setStyle(bitmapEffect);
		}
	}

	@Override
	public void parseHandles(String handles) {
		super.parseHandles(handles);
		Iterator it = children.iterator();
		while (it.hasNext()) {
			BaseShape next = (BaseShape) it.next();
			next.parseHandles(handles);
		}
	}

	@Override
	public boolean hasChangedState(int stateKey) {
		if (super.hasChangedState(stateKey)) {
			return true;
		}
		Iterator it = children.iterator();
		while (it.hasNext()) {
			BaseShape next = (BaseShape) it.next();
			if (next.hasChangedState(stateKey)) {
				return true;
			}
		}
		return false;
	}

	@Override
	public boolean hasChangedStateRich(int stateKey) {
		if (super.hasChangedStateRich(stateKey)) {
			return true;
		}
		Iterator it = children.iterator();
		while (it.hasNext()) {
			BaseShape next = (BaseShape) it.next();
			if (next.hasChangedStateRich(stateKey)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Hidden children are skipped here and in `onScale` and drawing.
	 */
	@Override
	public void onDragStart() {
		int childCount = children.size();
		for (int i = 0; i < childCount; i++) {
			BaseShape baseShape = (BaseShape) children.get(i);
			if (baseShape.isVisible()) {
				baseShape.onDragStart();
			}
		}
	}

	/**
	 * The factor passed down is `scale` times the group-to-content ratio along the content's
	 * longer side. For example, width 200 with content 100x50 and scale 1.5 gives 3.0.
	 */
	@Override
	public void onScale(float scale) {
		float width = getWidth();
		float height = getBoundsHeight();
		float max;
		if (contentBounds.width() > contentBounds.height()) {
			max = scale * width / contentBounds.width();
		} else {
			max = scale * height / contentBounds.height();
		}
		int childCount = children.size();
		for (int i = 0; i < childCount; i++) {
			BaseShape baseShape = (BaseShape) children.get(i);
			if (baseShape.isVisible()) {
				baseShape.onScale(max);
			}
		}
	}

	@Override
	public void setOffset(int i, int i2) {
		super.setOffset(i, i2);
		Iterator it = children.iterator();
		while (it.hasNext()) {
			BaseShape next = (BaseShape) it.next();
			next.setOffset(i, i2);
		}
	}

	/**
	 * Children are not moved on a bounds change; `drawContent` rescales `contentBounds` into the
	 * new size at draw time.
	 */
	@Override
	public void onBoundsChanged(int left, int top, int right, int bottom) {
	}

	/**
	 * The order is a uniform scale, then a flip about the middle of the content box, then a shift
	 * that puts the content's top-left at the origin. For example, a 200x100 group with 50x25
	 * content at (10,10) gets a factor of 4 and a shift of (-10,-10).
	 */
	@Override
	protected void drawContent(Canvas canvas, boolean drawRect, boolean isPreview, int alpha, float scale) {
		float width = getWidth();
		float boundsHeight = getBoundsHeight();
		float scaleX = isFlippedX() ? -1 : 1;
		float scaleY = isFlippedY() ? -1 : 1;
		float max;
		if (contentBounds.width() > contentBounds.height()) {
			max = width / contentBounds.width();
		} else {
			max = boundsHeight / contentBounds.height();
		}
		canvas.scale(max, max);
		if (!(scaleX == 1 && scaleY == 1)) {
			float centerX = contentBounds.width() / 2;
			float centerY = contentBounds.height() / 2;
			canvas.scale((float) scaleX, (float) scaleY, centerX, centerY);
		}
		canvas.translate(-contentBounds.left, -contentBounds.top);
		// The `scale` argument is reused to carry the group's effective alpha as a 0..1 fraction
		// to each child, e.g. 128 gives about 0.5.
		scale = ((float) getScaledAlpha(alpha, scale)) / 255f;
		alpha &= -2;
		int childCount = children.size();
		for (int i = 0; i < childCount; i++) {
			BaseShape baseShape = (BaseShape) children.get(i);
			if (baseShape.isVisible()) {
				// Saves and restores around each child so one child's transform does not carry
				// over to the next.
				canvas.save();
				baseShape.drawWithTransform(canvas, drawRect, isPreview, alpha, scale);
				canvas.restore();
			}
		}
	}

	@Override
	public void setTag(String tag) {
		super.setTag(tag);
		Iterator it = children.iterator();
		while (it.hasNext()) {
			BaseShape next = (BaseShape) it.next();
			next.setTag(tag);
		}
	}

	@Override
	public boolean isKeepAspectRatio() {
		return true;
	}

	/**
	 * Uses the content ratio. For example, content 100x50 turns 10 into 5 when `isHeight` is true
	 * and into 20 otherwise; empty content returns the input.
	 */
	@Override
	public float getAspectScale(float scale, boolean isHeight) {
		float boundsWidth = contentBounds.width();
		float boundsHeight = contentBounds.height();
		if (boundsWidth <= 0 || boundsHeight <= 0) {
			return scale;
		}
		return isHeight ? (scale * boundsHeight) / boundsWidth : (scale * boundsWidth) / boundsHeight;
	}

	@Override
	public BaseShape createInstance(Context context) {
		ArrayList newChildren = new ArrayList();
		Iterator it = children.iterator();
		while (it.hasNext()) {
			BaseShape child = (BaseShape) it.next();
			BaseShape createInstance = child.createInstance(context);
			// The copies made so far are discarded and null is returned, so a group is never built
			// from a partial set of children.
			if (createInstance == null) {
				// Release the copies made so far
				Iterator created = newChildren.iterator();
				while (created.hasNext()) {
					BaseShape next = (BaseShape) created.next();
					next.clearCustomProperties();
				}
				newChildren.clear();
				return null;
			}
			newChildren.add(createInstance);
		}
		GroupObject newObj = new GroupObject(context);
		newObj.copyFrom(this);
		// Passing false keeps the bounds copied from this group instead of recomputing them from
		// the children.
		newObj.setChildren(newChildren, false);
		return newObj;
	}

	/**
	 * With `forceFix` false, the list comes back untouched. The list returned is the live field,
	 * not a copy.
	 */
	public ArrayList arrangeChildren(boolean forceFix) {
		if (forceFix) {
			boolean mirroredX = isMirroredX();
			boolean mirroredY = isMirroredY();
			// A group flip and a mirror cancel out. For example, flipped and mirrored on X gives
			// no X flip.
			boolean shouldFlipX = isFlippedX() ? !mirroredX : mirroredX;
			boolean shouldFlipY = isFlippedY() ? !mirroredY : mirroredY;
			float scaleX;
			if (contentBounds.width() > contentBounds.height()) {
				scaleX = getWidth() / contentBounds.width();
			} else {
				scaleX = getBoundsHeight() / contentBounds.height();
			}
			float groupCenterX = getCenterX();
			float groupCenterY = getCenterY();
			float groupRotation = getRotation();
			float origCenterX = contentBounds.centerX();
			float origCenterY = contentBounds.centerY();
			int groupAlpha = getAlpha();
			int childCount = children.size();
			// For each child: take its offset from the content center, apply the flips to that
			// offset and the angles, scale the child, place it at the group center plus the scaled
			// offset, rotate it about the group center, then fold in the group's alpha.
			for (int k = 0; k < childCount; k++) {
				BaseShape child = (BaseShape) children.get(k);
				float origDx = child.getCenterX() - origCenterX;
				float origDy = child.getCenterY() - origCenterY;
				float oldAngle = child.getAngle();
				float shadowAngle = child.getShadowAngle();
				float newAngle;
				if (shouldFlipX) {
					origDx = -origDx;
					// A line mirrors its angle about the vertical, e.g. 30 becomes 150. Editable
					// shapes toggle their own flip and use 360 minus the angle, and other shapes
					// keep their angle.
					if (child instanceof LineShape) {
						newAngle = normalizeAngle(180.0f - oldAngle);
					} else if (child.canEdit()) {
						child.setFlipX(!child.isFlippedX());
						newAngle = normalizeAngle(360.0f - oldAngle);
					} else {
						newAngle = oldAngle;
					}
					// The shadow angle is mirrored as 360 minus it for an X flip and 180 minus it
					// for a Y flip.
					shadowAngle = 360.0f - shadowAngle;
				} else {
					newAngle = oldAngle;
				}
				if (shouldFlipY) {
					origDy = -origDy;
					if (child instanceof LineShape) {
						newAngle = normalizeAngle(360.0f - newAngle);
					} else if (child.canEdit()) {
						child.setFlipY(!child.isFlippedY());
						newAngle = normalizeAngle(360.0f - newAngle);
					}
					shadowAngle = 180.0f - shadowAngle;
				}
				child.setShadowAngle((int) normalizeAngle(shadowAngle - groupRotation));
				child.scale(scaleX);
				// Both axes use the same factor because the group always scales uniformly.
				float destX = groupCenterX + (origDx * scaleX);
				float destY = groupCenterY + (origDy * scaleX);
				child.translate(destX - child.getCenterX(), destY - child.getCenterY());
				// Skips rotation when the group is not rotated and the child's angle did not
				// change.
				if (groupRotation != 0.0f || newAngle != oldAngle) {
					if (groupRotation != 0.0f) {
						rotatePoint(destX, destY, groupCenterX, groupCenterY, groupRotation, tempPoint);
						child.translate(tempPoint.x - child.getCenterX(), tempPoint.y - child.getCenterY());
					}
					child.setAngle(normalizeAngle(newAngle + groupRotation));
				}
				if (groupAlpha != 255) {
					// Integer scaling, e.g. child 200 with group 128 gives 100.
					child.setAlpha((child.getAlpha() * groupAlpha) / 255);
				}
			}
		}
		return children;
	}

	@Override
	public void clearCustomProperties() {
		super.clearCustomProperties();
		Iterator it = children.iterator();
		while (it.hasNext()) {
			BaseShape next = (BaseShape) it.next();
			next.clearCustomProperties();
		}
	}

	/**
	 * Locks resizing to the content ratio; empty content leaves the rectangles unchanged.
	 */
	@Override
	protected void applyConstraints(RectF bounds, RectF anchor, int handleIndex, boolean isResizing) {
		float width = contentBounds.width();
		float height = contentBounds.height();
		if (!(width <= 0) && !(height <= 0)) {
			applyAspectRatio(bounds, anchor, handleIndex, width, height);
		}
	}

	/**
	 * The current bounds are read before they are replaced, to note swapped edges from a flip. The
	 * union starts from the first child, and an empty list gives (0,0,0,0).
	 */
	public void setChildren(ArrayList newChildren, boolean updateBounds) {
		children.clear();
		children.addAll(newChildren);
		getBoundsCopy(contentBounds);
		boolean xSwapped = contentBounds.left > contentBounds.right;
		boolean ySwapped = contentBounds.top > contentBounds.bottom;
		contentBounds.set(0, 0, 0, 0);
		int childCount = children.size();
		for (int i = 0; i < childCount; i++) {
			BaseShape child = (BaseShape) children.get(i);
			child.getRotatedBounds(childBounds);
			if (i == 0) {
				contentBounds.set(childBounds);
			} else {
				if (childBounds.left < contentBounds.left) {
					contentBounds.left = childBounds.left;
				}
				if (childBounds.top < contentBounds.top) {
					contentBounds.top = childBounds.top;
				}
				if (childBounds.right > contentBounds.right) {
					contentBounds.right = childBounds.right;
				}
				if (childBounds.bottom > contentBounds.bottom) {
					contentBounds.bottom = childBounds.bottom;
				}
			}
		}
		if (updateBounds) {
			childBounds.set(contentBounds);
			// Reapplies the swap so a flipped group stays flipped. For example, old left 300 and
			// right 100 with a union of 50..250 give left 250 and right 50.
			if (xSwapped) {
				float tmp = childBounds.left;
				childBounds.left = childBounds.right;
				childBounds.right = tmp;
			}
			if (ySwapped) {
				float tmp = childBounds.top;
				childBounds.top = childBounds.bottom;
				childBounds.bottom = tmp;
			}
			setBounds(childBounds.left, childBounds.top, childBounds.right, childBounds.bottom);
		}
	}

	/**
	 * Each child restores its own state saved under the same key by `saveState`.
	 */
	@Override
	public void restoreFromKey(int stateKey) {
		super.restoreFromKey(stateKey);
		Iterator it = children.iterator();
		while (it.hasNext()) {
			BaseShape next = (BaseShape) it.next();
			next.restoreFromKey(stateKey);
		}
	}

	@Override
	public void saveState(int stateKey) {
		super.saveState(stateKey);
		Iterator it = children.iterator();
		while (it.hasNext()) {
			BaseShape next = (BaseShape) it.next();
			next.saveState(stateKey);
		}
	}
}
