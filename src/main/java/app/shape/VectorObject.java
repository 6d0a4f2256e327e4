/*
 * Builds a shape outline from a vector resource loaded once in the constructor. `buildPath` fits
 * that vector into the given bounds, and the shape type name carries the vector's name.
 * `createInstance` reloads from the same resource id, then copies the shared shape properties.
 */
package app.shape;

import android.content.Context;
import android.graphics.Path;
import android.graphics.RectF;

public class VectorObject extends GraphicShape {
	private final int resourceId;
	private final VectorResource vector;

	public VectorObject(Context context, int resource) {
		super(context);
		this.resourceId = resource;
		this.vector = new VectorResource();
		this.vector.load(context, this.resourceId, false);
	}

	@Override
	public String getShapeType() {
		return "Vector:" + this.vector.getName();
	}

	@Override
	protected void buildPath(Path path, RectF bounds) {
		this.vector.fitPath(path, bounds.left, bounds.top, bounds.right, bounds.bottom);
	}

	/**
	 * Returns the vector's width divided by its height, e.g. 200x100 gives 2.
	 */
	@Override
	public float getContentHeight() {
		return this.vector.getWidth() / this.vector.getHeight();
	}

	@Override
	public BaseShape createInstance(Context context) {
		GraphicShape vectorObject = new VectorObject(context, this.resourceId);
		vectorObject.copyFrom(this);
		return vectorObject;
	}
}
