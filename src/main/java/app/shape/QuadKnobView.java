/*
 * Shows a shape scaled to fit the view, with four draggable knobs at its perspective corners, and
 * writes each knob move back to the shape's perspective. Knob positions are held as fractions
 * (0..1) of viewBounds, the on-screen rectangle of the shape's sorted bounds. layoutContent
 * recomputes that rectangle and reloads the knobs from the perspective on every onDraw. Touch
 * events run startDrag, dragKnob, endDrag and cancelDrag, which share selectedKnob, touchOrigin
 * and startKnobs, so startDrag must hit a knob before a drag has any effect. moveSelectedKnob
 * separately nudges the knob chosen by setMoveKnobIndex, which onDraw leaves undrawn, and the view
 * draws nothing until setObject supplies a shape.
 */
package app.shape;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.View;
import app.image.BitmapSession;
import app.resources3.ColorIds;
import app.resources3.DimenIds;
import app.storage2.DeviceQuirks;
import app.stringkeys.ResourceUtils;
import lib.image.bitmap.BitmapUtils;
import lib.widget.ViewUtils;
import ui.drawable.PatternDrawable;

public class QuadKnobView extends View {

	private final int knobRadius, knobFillColor, knobStrokeColor, outlineColor, outerOutlineColor,
			strokeWidth, outerStrokeWidth;
	private final Paint fillPaint, shadowPaint, dashPaint;

	private final Path outlinePath = new Path();
	private final RectF contentBounds = new RectF(), viewBounds = new RectF();
	/**
	 * knobs are fractions of viewBounds; startKnobs holds a knob's view-pixel position captured
	 * when its drag starts.
	 */
	private final PointF[] knobs, startKnobs;
	private BaseShape object;
	private BitmapSession backgroundProvider;

	/**
	 * scale maps shape units to view pixels; touchScale is one density-scaled pixel, used by
	 * moveSelectedKnob.
	 */
	private float scale = 1, touchScale;
	private boolean showBackground;

	/**
	 * selectedKnob is the knob under an active touch drag and moveKnobIndex the knob nudged by
	 * moveSelectedKnob; -1 means none.
	 */
	private int selectedKnob = -1, moveKnobIndex = -1;
	private final PointF touchOrigin = new PointF();

	public QuadKnobView(Context context) {
		super(context);

		setBackground(PatternDrawable.create(context, 0));

		knobRadius = ResourceUtils.getDimensionPixelSize(context, DimenIds.knobRadius);
		knobFillColor = ResourceUtils.getColor(context, ColorIds.knobFill);
		knobStrokeColor = ResourceUtils.getColor(context, ColorIds.knobStroke);

		outlineColor = ResourceUtils.getColor(context, ColorIds.outline);
		outerOutlineColor = ResourceUtils.getColor(context, ColorIds.outerOutline);

		strokeWidth = ResourceUtils.getStrokeWidth(context);
		outerStrokeWidth = ResourceUtils.getOuterStrokeWidth(context);

		fillPaint = new Paint();
		fillPaint.setAntiAlias(true);
		fillPaint.setDither(false);
		fillPaint.setFilterBitmap(true);

		fillPaint.setStyle(Paint.Style.FILL);
		fillPaint.setStrokeJoin(Paint.Join.ROUND);
		fillPaint.setStrokeCap(Paint.Cap.ROUND);
		fillPaint.setStrokeWidth(0);

		dashPaint = new Paint();
		dashPaint.setAntiAlias(true);
		dashPaint.setDither(false);
		dashPaint.setFilterBitmap(true);

		dashPaint.setColor(0xFFFFFFFF);
		dashPaint.setStyle(Paint.Style.STROKE);
		dashPaint.setStrokeJoin(Paint.Join.ROUND);
		dashPaint.setStrokeCap(Paint.Cap.ROUND);
		dashPaint.setStrokeWidth(0);
		int dash = ResourceUtils.dpToPx(context, 6);
		dashPaint.setPathEffect(new DashPathEffect(new float[] { dash, dash }, 0));

		shadowPaint = new Paint();
		shadowPaint.setAntiAlias(true);
		shadowPaint.setDither(false);
		shadowPaint.setFilterBitmap(false);
		shadowPaint.setColor(0x80FFFFFF);
		shadowPaint.setStyle(Paint.Style.FILL);

		knobs = new PointF[4];
		startKnobs = new PointF[4];
		for(int i = 0; i < 4; i++) {
			knobs[i] = new PointF();
			startKnobs[i] = new PointF();
		}

		touchScale = ResourceUtils.scaleByDensity(context, 1);
	}

	/**
	 * Leaves knobRadius + 1 pixels free on every side so knobs on the content edges are drawn
	 * whole, then fits the sorted bounds into the rest at one uniform scale and centres them. For
	 * example, a 400x300 view with knobRadius 9 leaves 380x280, and 200x100 content gets scale
	 * min(1.9, 2.8) = 1.9, a 380x190 rect at (10, 55).
	 */
	private void layoutContent() {
		int width = getWidth() - (knobRadius + 1) * 2, height = getHeight() - (knobRadius + 1) * 2;

		// Reloads the knobs on every layout, so they always match the shape's stored points.
		object.getPerspective().getPoints(knobs);
		object.getSortedBoundsCopy(contentBounds);

		scale = Math.min((float)width / contentBounds.width(),
					(float)height / contentBounds.height());

		float twidth = scale * contentBounds.width(), theight = scale * contentBounds.height();
		float left = (width - twidth) / 2 + knobRadius + 1, top = (height - theight) / 2 + knobRadius + 1;

		viewBounds.set(left, top, left + twidth, top + theight);
	}

	public void moveSelectedKnob(int left, int top) {
		if(moveKnobIndex >= 0 && moveKnobIndex < 4) {
			// Converts a pixel offset to a fraction of the content rect: touchScale 2, left 3 and
			// a 300 px wide rect move x by 0.02. The result is clamped to 0..1 so the corner stays
			// inside the content.
			float x = knobs[moveKnobIndex].x + touchScale * left / viewBounds.width(),
				y = knobs[moveKnobIndex].y + touchScale * top / viewBounds.height();

			x = Math.min(Math.max(x, 0), 1);
			y = Math.min(Math.max(y, 0), 1);

			knobs[moveKnobIndex].set(x, y);
			if(object != null) object.getPerspective().setPoints(knobs);
			postInvalidate();
		}
	}

	public boolean cancelDrag(float x, float y) {
		// Drops the selection without restoring startKnobs, so a cancelled drag keeps the last
		// position already written to the shape.
		if(selectedKnob != -1) {
			selectedKnob = -1;

			return true;
		}
		else return false;
	}

	public boolean startDrag(float x, float y) {
		touchOrigin.set(x, y);
		selectedKnob = -1;

		float left = viewBounds.left, top = viewBounds.top, width = viewBounds.width(),
				height = viewBounds.height();
		float tx, ty;
		PointF knob;

		// Hit-tests a square of half-side knobRadius around each knob; where knobs overlap, the
		// first match in index order wins. A miss returns false, so onTouchEvent hands the event
		// to View.
		for(int i = 0; i < knobs.length; i++) {
			knob = knobs[i];
			tx = knob.x * width + left;
			ty = knob.y * height + top;

			if(Math.abs(tx - x) < knobRadius && Math.abs(ty - y) < knobRadius) {
				selectedKnob = i;
				// Stores the knob's pixel position, not the touch point, so dragKnob can keep the
				// finger's offset from the knob centre.
				startKnobs[i].set(tx, ty);

				return true;
			}
		}

		return false;
	}

	public boolean dragKnob(float x, float y) {
		if(selectedKnob != -1) {
			// The new position is the knob's start position plus the finger's travel since
			// touchOrigin, so the knob does not jump under the finger. It is then turned back into
			// a fraction of viewBounds and clamped to 0..1.
			float left = touchOrigin.x, top = touchOrigin.y, x2, y2;

			x = x2 = x - left;
			y = y2 = y - top;

			left = startKnobs[selectedKnob].x;
			top = startKnobs[selectedKnob].y;

			x = left + x2;
			y = top + y2;

			x = (x - viewBounds.left) / viewBounds.width();
			y = (y - viewBounds.top) / viewBounds.height();

			x = Math.min(Math.max(x, 0), 1);
			y = Math.min(Math.max(y, 0), 1);

			knobs[selectedKnob].set(x, y);
			if(object != null) object.getPerspective().setPoints(knobs);
			postInvalidate();

			return true;
		}
		else return false;
	}

	public boolean endDrag(float x, float y) {
		// Reports the event as handled only when a drag was active; the knob stays where dragKnob
		// left it.
		if(selectedKnob != -1) {
			selectedKnob = -1;

			return true;
		}
		else return false;
	}

	@Override
	public void onAttachedToWindow() {
		super.onAttachedToWindow();

		ViewUtils.setSoftwareLayerIfAccelerated(this);
	}

	@Override
	protected synchronized void onDraw(Canvas c) {
		super.onDraw(c);
		if(object == null) return;

		layoutContent();

		float width = viewBounds.width(), height = viewBounds.height();

		// This translation is made before save, so after restore the origin stays at the content
		// rect's top-left. The border, polygon and knobs are then drawn in plain view pixels, as
		// fractions times width and height.
		c.translate(viewBounds.left, viewBounds.top);
		c.save();

		// Maps shape coordinates into the rect, mirrors about the content centre and rotates by
		// the negated shape rotation. The overlay, the optional background bitmap and the shape
		// are all drawn in this one frame.
		c.scale(scale, scale);
		c.translate(-contentBounds.left, -contentBounds.top);
		c.scale(object.isMirroredX()? -1 : 1, object.isMirroredY()? -1 : 1, contentBounds.centerX(),
			contentBounds.centerY());
		c.rotate(-object.getRotation(), contentBounds.centerX(), contentBounds.centerY());
		object.drawOverlay(c, contentBounds);

		// The background is drawn only once the session holds a bitmap; setShowBackgroundImage
		// starts loading it.
		if(showBackground && backgroundProvider != null && backgroundProvider.hasBitmap())
			BitmapUtils.drawBitmapAntiAlias(c, backgroundProvider.getBitmap(), 0, 0, shadowPaint, false);

		object.draw(c, DeviceQuirks.isFilterBitmapBroken(false), true);
		c.restore();

		//Draw border
		outlinePath.reset();
		outlinePath.moveTo(0, 0);
		outlinePath.lineTo(width, 0);
		outlinePath.lineTo(width, height);
		outlinePath.lineTo(0, height);
		outlinePath.lineTo(0, 0);

		// Each outline is stroked twice, wider in the outer colour and then narrower in the inner
		// colour on top, giving a two-tone dashed line.
		dashPaint.setColor(outerOutlineColor);
		dashPaint.setStrokeWidth(outerStrokeWidth);
		c.drawPath(outlinePath, dashPaint);

		dashPaint.setColor(outlineColor);
		dashPaint.setStrokeWidth(strokeWidth);
		c.drawPath(outlinePath, dashPaint);

		//Draw connections
		outlinePath.reset();
		// A closed polygon through knobs 0, 1, 2, 3 and back to 0, so its edges follow index
		// order.
		outlinePath.moveTo(knobs[0].x * width, knobs[0].y * height);

		PointF knob;
		for(int i = 1; i < knobs.length; i++) {
			knob = knobs[i];
			outlinePath.lineTo(knob.x * width, knob.y * height);
		}

		knob = knobs[0];
		outlinePath.lineTo(knob.x * width, knob.y * height);

		dashPaint.setColor(outerOutlineColor);
		dashPaint.setStrokeWidth(outerStrokeWidth);
		c.drawPath(outlinePath, dashPaint);

		dashPaint.setColor(outlineColor);
		dashPaint.setStrokeWidth(strokeWidth);
		c.drawPath(outlinePath, dashPaint);

		//Draw knobs
		for(int i = 0; i < knobs.length; i++) {
			// The knob being nudged through moveSelectedKnob is not drawn.
			if(i != moveKnobIndex) {
				//Fill
				fillPaint.setColor(knobFillColor);
				fillPaint.setStyle(Paint.Style.FILL);
				knob = knobs[i];
				c.drawCircle(knob.x * width, knob.y * height, knobRadius, fillPaint);

				//Stroke
				fillPaint.setColor(knobStrokeColor);
				fillPaint.setStyle(Paint.Style.STROKE);
				fillPaint.setStrokeWidth(strokeWidth);
				knob = knobs[i];
				c.drawCircle(knob.x * width, knob.y * height, knobRadius, fillPaint);
			}
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent evt) {
		float x = evt.getX(), y = evt.getY();

		switch(evt.getActionMasked()) {
		case MotionEvent.ACTION_UP:
			if(endDrag(x, y)) return true;
			break;
		case MotionEvent.ACTION_MOVE:
			if(dragKnob(x, y)) return true;
			break;
		case MotionEvent.ACTION_DOWN:
			if(startDrag(x, y)) return true;
			break;
		case MotionEvent.ACTION_CANCEL:
			if(cancelDrag(x, y)) return true;
			break;
		}

		// Actions that did not start, continue or end a knob drag fall through to View.
		return super.onTouchEvent(evt);
	}

	public void setBackgroundBitmapProvider(BitmapSession p) {
		backgroundProvider = p;
	}

	public void setMoveKnobIndex(int index) {
		moveKnobIndex = index;
		postInvalidate();
	}

	public void setObject(BaseShape s) { object = s; }

	public void setShowBackgroundImage(boolean showBackground) {
		// Acts only on a change. Turning it on with a provider present loads the bitmap
		// asynchronously and redraws when loading finishes.
		if(showBackground != this.showBackground) {
			this.showBackground = showBackground;

			if(showBackground && backgroundProvider != null)
				backgroundProvider.load(getContext(), false, new BitmapSession.DoneCallback() {
					@Override
					public void onDone() {
						postInvalidate();
					}
				});
		}
	}
}
