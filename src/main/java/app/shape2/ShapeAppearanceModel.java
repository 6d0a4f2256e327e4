package app.shape2;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

import com.google.android.material.shape.AbsoluteCornerSize;
import com.google.android.material.shape.CornerSize;
import com.google.android.material.shape.CornerTreatment;
import com.google.android.material.shape.CutCornerTreatment;
import com.google.android.material.shape.EdgeTreatment;
import com.google.android.material.shape.MaterialShapeUtils;
import com.google.android.material.shape.RelativeCornerSize;
import com.google.android.material.shape.RoundedCornerTreatment;

import app.resources.ResourceIds;

/**
 * This class defines the shape of a {@link View} using the {@link CornerTreatment}s,
 * {@link EdgeTreatment}s that define the shape, and the {@link CornerSize}s that define the size of
 * the corners, if any.
 *
 * <p>A default instance of this class will result in a {@link View} having a
 * simple rectangle background.
 *
 * <p>Instances should be created and modified using {@link Builder}.
 */
public class ShapeAppearanceModel {

  /** Maps a corner size to another corner size. */
  public interface CornerSizeFunction {

  /**
   * Applied once to each of the four corner sizes by transformCornerSizes, and whatever it returns
   * is stored unchanged.
   */
  CornerSize apply(CornerSize cornerSize);
  }

  public static final CornerSize RELATIVE_HALF_SIZE = new RelativeCornerSize(0.5f);

  /**
   * These fields are package-visible so that Builder(ShapeAppearanceModel) can read them directly.
   * A builder made that way shares the same treatment and size objects; it does not copy them.
   */
  CornerTreatment topLeftCorner;
  CornerTreatment topRightCorner;
  CornerTreatment bottomRightCorner;
  CornerTreatment bottomLeftCorner;
  CornerSize topLeftCornerSize;
  CornerSize topRightCornerSize;
  CornerSize bottomRightCornerSize;
  CornerSize bottomLeftCornerSize;
  EdgeTreatment topEdge;
  EdgeTreatment rightEdge;
  EdgeTreatment bottomEdge;
  EdgeTreatment leftEdge;

  /** Creates a model with default corner and edge treatments and zero corner sizes. */
  public ShapeAppearanceModel() {
    topLeftCorner = MaterialShapeUtils.createDefaultCornerTreatment();
    topRightCorner = MaterialShapeUtils.createDefaultCornerTreatment();
    bottomRightCorner = MaterialShapeUtils.createDefaultCornerTreatment();
    bottomLeftCorner = MaterialShapeUtils.createDefaultCornerTreatment();
    topLeftCornerSize = new AbsoluteCornerSize(0);
    topRightCornerSize = new AbsoluteCornerSize(0);
    bottomRightCornerSize = new AbsoluteCornerSize(0);
    bottomLeftCornerSize = new AbsoluteCornerSize(0);
    topEdge = MaterialShapeUtils.createDefaultEdgeTreatment();
    rightEdge = MaterialShapeUtils.createDefaultEdgeTreatment();
    bottomEdge = MaterialShapeUtils.createDefaultEdgeTreatment();
    leftEdge = MaterialShapeUtils.createDefaultEdgeTreatment();
  }


  /**
   * Takes the builder's references as they are. Builder setters replace their own fields, so
   * calling them after build() does not change this model.
   */
  private ShapeAppearanceModel(Builder builder) {
    topLeftCorner = builder.topLeftCorner;
    topRightCorner = builder.topRightCorner;
    bottomRightCorner = builder.bottomRightCorner;
    bottomLeftCorner = builder.bottomLeftCorner;
    topLeftCornerSize = builder.topLeftCornerSize;
    topRightCornerSize = builder.topRightCornerSize;
    bottomRightCornerSize = builder.bottomRightCornerSize;
    bottomLeftCornerSize = builder.bottomLeftCornerSize;
    topEdge = builder.topEdge;
    rightEdge = builder.rightEdge;
    bottomEdge = builder.bottomEdge;
    leftEdge = builder.leftEdge;
  }

  /** Returns a builder which can be used to create a new {@link ShapeAppearanceModel} */

  public static Builder builder() {
    return new Builder();
  }

  /**
   * Returns a ShapeAppearanceModel.Builder for creating an instance of ShapeAppearanceModel from
   * the given parameters.
   */

  public static Builder builderFromStyle(Context context, int defStyleAttr, int defStyleRes) {
	  // The corner size defaults to 0 pixels. defStyleAttr is used directly as the ShapeAppearance
	  // style resource, and defStyleRes as the overlay (0 for none). Neither is looked up through
	  // the theme.
	  return builderFromStyleWithDefault(context, defStyleAttr, defStyleRes, 0);
  }

  
  private static Builder builderFromStyleWithDefault(
	      Context context,
	      int defStyleAttr,
	      int defStyleRes,
	      int defaultCornerSize) {
	  // Wraps the pixel count in an absolute size, so corners the style leaves undefined get that
	  // many pixels.
	  return builderFromStyleWithThemes(
		        context, defStyleAttr, defStyleRes, new AbsoluteCornerSize(defaultCornerSize));
	  
}
  
  /**
   * Returns a ShapeAppearanceModel.Builder for creating an instance of ShapeAppearanceModel from
   * the given parameters.
   *
   * @param shapeAppearanceResId A style resource id of a ShapeAppearance.
   * @param shapeAppearanceOverlayResId An optional style resource id of a ShapeAppearance overlay
   *     applied on top of shapeAppearanceResId; 0 for none.
   * @param defaultCornerSize The corner size used where the style defines none.
   */

  private static Builder builderFromStyleWithThemes(
       Context context,
       int shapeAppearanceResId,
       int shapeAppearanceOverlayResId,
       CornerSize defaultCornerSize) {
     // The overlay wrapper goes on top of the base style, so where both set the same attribute,
     // the overlay's value wins.
     Context wrappedContext = new ContextThemeWrapper(context, shapeAppearanceResId);
     if (shapeAppearanceOverlayResId != 0) {
       wrappedContext = new ContextThemeWrapper(wrappedContext, shapeAppearanceOverlayResId);
     }
     TypedArray a = wrappedContext.obtainStyledAttributes(ResourceIds.ShapeAppearance);
     try {
       // Fallback chain for the family: a per-corner family, then the shared CornerFamily, then 0.
       // Sizes follow the same pattern: a per-corner size, then CornerSize, then
       // defaultCornerSize. Example: if only CornerSize = 8dp and CornerSizeTopLeft = 50% are set,
       // top-left reads 0.5 and the other three read 8dp in pixels.
       int cornerFamily = a.getInt(ResourceIds.CornerFamily, 0);
       int cornerFamilyTopLeft = a.getInt(ResourceIds.CornerFamilyTopLeft, cornerFamily);
       int cornerFamilyTopRight = a.getInt(ResourceIds.CornerFamilyTopRight, cornerFamily);
       int cornerFamilyBottomRight = a.getInt(ResourceIds.CornerFamilyBottomRight, cornerFamily);
       int cornerFamilyBottomLeft = a.getInt(ResourceIds.CornerFamilyBottomLeft, cornerFamily);
       CornerSize cornerSize = getCornerSize(a, ResourceIds.CornerSize, defaultCornerSize);
       CornerSize cornerSizeTopLeft = getCornerSize(a, ResourceIds.CornerSizeTopLeft, cornerSize);
       CornerSize cornerSizeTopRight = getCornerSize(a, ResourceIds.CornerSizeTopRight, cornerSize);
       CornerSize cornerSizeBottomRight = getCornerSize(a, ResourceIds.CornerSizeBottomRight, cornerSize);
       CornerSize cornerSizeBottomLeft = getCornerSize(a, ResourceIds.CornerSizeBottomLeft, cornerSize);

       // Each call sets the treatment first and the size second. The size read from the style
       // therefore overrides any size the created treatment carries.
       return new Builder()
           .setTopLeftCorner(cornerFamilyTopLeft, cornerSizeTopLeft)
           .setTopRightCorner(cornerFamilyTopRight, cornerSizeTopRight)
           .setBottomRightCorner(cornerFamilyBottomRight, cornerSizeBottomRight)
           .setBottomLeftCorner(cornerFamilyBottomLeft, cornerSizeBottomLeft);
     } finally {
       // Recycled in finally so the array is returned even if reading throws. The builder keeps no
       // reference to it.
       a.recycle();
     }
   }
  
  /**
   * Returns a ShapeAppearanceModel.Builder for creating an instance of ShapeAppearanceModel from
   * the given parameters.
   *
   * @param defStyleAttr An attribute in the current theme that contains a reference to a style
   *     resource that supplies default values for the ShapeAppearanceModel. Can be 0 to not look
   *     for defaults.
   * @param defStyleRes A resource identifier of a style resource that supplies default values for
   *     the ShapeAppearanceModel, used only if defStyleAttr is 0 or can not be found in the theme.
   *     Can be 0 to not look for defaults.
   */

  public static Builder builderFromAttributes(
      Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
    // Corners the style does not size get 0 pixels.
    return builderFromAttributesWithDefault(context, attrs, defStyleAttr, defStyleRes, 0);
  }

  /**
   * Returns a ShapeAppearanceModel.Builder for creating an instance of ShapeAppearanceModel from
   * the given parameters.
   *
   * @param defStyleAttr An attribute in the current theme that contains a reference to a style
   *     resource that supplies default values for the ShapeAppearanceModel. Can be 0 to not look
   *     for defaults.
   * @param defStyleRes A resource identifier of a style resource that supplies default values for
   *     the ShapeAppearanceModel, used only if defStyleAttr is 0 or can not be found in the theme.
   *     Can be 0 to not look for defaults.
   * @param defaultCornerSize A default value for all corners. This value will be overridden by a
   *     defined corner size in attrs.
   */

  public static Builder builderFromAttributesWithDefault(
      Context context,
      AttributeSet attrs,
      int defStyleAttr,
      int defStyleRes,
      int defaultCornerSize) {
    return builderFromAttributesWithDefaultSize(
        context, attrs, defStyleAttr, defStyleRes, new AbsoluteCornerSize(defaultCornerSize));
  }
  
  
  /**
   * Returns a ShapeAppearanceModel.Builder for creating an instance of ShapeAppearanceModel from
   * the given parameters.
   *
   * @param defStyleAttr An attribute in the current theme that contains a reference to a style
   *     resource that supplies default values for the ShapeAppearanceModel. Can be 0 to not look
   *     for defaults.
   * @param defStyleRes A resource identifier of a style resource that supplies default values for
   *     the ShapeAppearanceModel, used only if defStyleAttr is 0 or can not be found in the theme.
   *     Can be 0 to not look for defaults.
   * @param defaultCornerSize A default value for all corners. This value will be overridden by a
   *     defined corner size in attrs.
   */

  public static Builder builderFromAttributesWithDefaultSize(
      Context context,
      AttributeSet attrs,
      int defStyleAttr,
      int defStyleRes,
      CornerSize defaultCornerSize) {
    // This lookup only resolves which ShapeAppearance style and overlay to use. The corner
    // attributes themselves are read from those styles in builderFromStyleWithThemes.
    TypedArray a =
        context.obtainStyledAttributes(attrs, ResourceIds.ShapeAppearanceAttrs, defStyleAttr, defStyleRes);
    // Both ids are 0 when unset. An overlay id of 0 means no overlay wrapper is created.
    int shapeAppearanceResourceId = a.getResourceId(ResourceIds.ShapeAppearanceAttr, 0);
    int shapeAppearanceOverlayResourceId =
        a.getResourceId(ResourceIds.ShapeAppearanceOverlayAttr, 0);
    // Only the two ids are needed after this point, so the array can be recycled before the
    // builder is made.
    a.recycle();
    return builderFromStyleWithThemes(
        context,
        shapeAppearanceResourceId,
        shapeAppearanceOverlayResourceId,
        defaultCornerSize);
  }

  /**
   * A helper to load a CornerSize from TypedArray. If correct value is defined return that
   * corner size otherwise return the default size.
   */
  private static CornerSize getCornerSize(
      TypedArray a, int index, CornerSize defaultSize) {
    // peekValue gives null when the attribute is absent, and the fallback size is used.
    TypedValue value = a.peekValue(index);
    if (value == null) {
      return defaultSize;
    }

    // Dimensions are converted to whole pixels with the current display metrics. A non-zero value
    // never rounds to 0. Example: 4dp at density 2.0 gives 8 px.
    if (value.type == TypedValue.TYPE_DIMENSION) {
      return new AbsoluteCornerSize(
          TypedValue.complexToDimensionPixelSize(value.data, a.getResources().getDisplayMetrics()));
    }

    // Both bases are 1, so "50%" and "50%p" both read as 0.5.
    if (value.type == TypedValue.TYPE_FRACTION) {
      return new RelativeCornerSize(value.getFraction(1.0f, 1.0f));
    }

    // Any other value type, such as a plain integer or float, is ignored and the fallback is used.
    return defaultSize;
  }

  public EdgeTreatment getBottomEdge() {
    return bottomEdge;
  }

  public CornerTreatment getBottomLeftCorner() {
    return bottomLeftCorner;
  }

  public CornerSize getBottomLeftCornerSize() {
    return bottomLeftCornerSize;
  }

  public CornerTreatment getBottomRightCorner() {
    return bottomRightCorner;
  }

  public CornerSize getBottomRightCornerSize() {
    return bottomRightCornerSize;
  }

  public EdgeTreatment getLeftEdge() {
    return leftEdge;
  }

  public EdgeTreatment getRightEdge() {
    return rightEdge;
  }

  public EdgeTreatment getTopEdge() {
    return topEdge;
  }

  public CornerTreatment getTopLeftCorner() {
    return topLeftCorner;
  }

  public CornerSize getTopLeftCornerSize() {
    return topLeftCornerSize;
  }

  public CornerTreatment getTopRightCorner() {
    return topRightCorner;
  }

  public CornerSize getTopRightCornerSize() {
    return topRightCornerSize;
  }

  /**
   * Returns whether this model represents a round rect (including a circle) - that both corner
   * sizes are equal and that the corner and edge treatments are the default treatments.
   */
  public boolean isRoundRect(RectF bounds) {
    // Despite its name, this flag checks the four edges. It uses exact class equality, so a
    // subclass of EdgeTreatment counts as non-default, whereas the corner check below accepts
    // subclasses.
    boolean cornerTreatmentIsDefault =
        leftEdge.getClass().equals(EdgeTreatment.class)
            && rightEdge.getClass().equals(EdgeTreatment.class)
            && topEdge.getClass().equals(EdgeTreatment.class)
            && bottomEdge.getClass().equals(EdgeTreatment.class);

    // Sizes are compared after resolving against these bounds, using exact float equality.
    // Different CornerSize kinds can therefore be equal for one bounds and unequal for another.
    float cornerSize = topLeftCornerSize.getCornerSize(bounds);
    boolean allRoundedCornerSizesAreEqual =
        topRightCornerSize.getCornerSize(bounds) == cornerSize
            && bottomLeftCornerSize.getCornerSize(bounds) == cornerSize
            && bottomRightCornerSize.getCornerSize(bounds) == cornerSize;

    boolean allCornerTreatmentsAreRounded =
        (topLeftCorner instanceof RoundedCornerTreatment)
            && (topRightCorner instanceof RoundedCornerTreatment)
            && (bottomRightCorner instanceof RoundedCornerTreatment)
            && (bottomLeftCorner instanceof RoundedCornerTreatment);

    return cornerTreatmentIsDefault
        && allRoundedCornerSizesAreEqual
        && allCornerTreatmentsAreRounded;
  }

  /**
   * Get a {@link Builder} instance initialized with settings from this {@link
   * ShapeAppearanceModel}.
   */
  public Builder toBuilder() {
    // The new builder shares this model's treatment and size objects.
    return new Builder(this);
  }

  /**
   * Creates an {@link ShapeAppearanceModel} identical to this one, but with the given corner size.
   */
  public ShapeAppearanceModel withCornerSize(float cornerSize) {
    // The float is stored as an absolute size on all four corners. Treatments and edges are kept.
    return toBuilder().setAllCornerSizes(cornerSize).build();
  }

  /**
   * Creates an {@link ShapeAppearanceModel} identical to this one, but with the given corner size.
   */
  public ShapeAppearanceModel withCornerSize(CornerSize cornerSize) {
    return toBuilder().setAllCornerSizes(cornerSize).build();
  }

  /**
   * Creates an {@link ShapeAppearanceModel} identical to this one, but with corner sizes returned
   * by the given function.
   *
   * @see CornerSizeFunction
   */
  public ShapeAppearanceModel transformCornerSizes(CornerSizeFunction cornerSizeFunction) {
    // Only the sizes change; treatments and edges are carried over. A null result from the
    // function is stored as null.
    return toBuilder()
        .setTopLeftCornerSize(cornerSizeFunction.apply(getTopLeftCornerSize()))
        .setTopRightCornerSize(cornerSizeFunction.apply(getTopRightCornerSize()))
        .setBottomLeftCornerSize(cornerSizeFunction.apply(getBottomLeftCornerSize()))
        .setBottomRightCornerSize(cornerSizeFunction.apply(getBottomRightCornerSize()))
        .build();
  }

  /**
   * The defaults match the no-argument constructor: factory treatments and zero absolute corner
   * sizes.
   */
  public static final class Builder {
    private CornerTreatment topLeftCorner = MaterialShapeUtils.createDefaultCornerTreatment();

    private CornerTreatment topRightCorner = MaterialShapeUtils.createDefaultCornerTreatment();

    private CornerTreatment bottomRightCorner = MaterialShapeUtils.createDefaultCornerTreatment();

    private CornerTreatment bottomLeftCorner = MaterialShapeUtils.createDefaultCornerTreatment();

    private CornerSize topLeftCornerSize = new AbsoluteCornerSize(0);

    private CornerSize topRightCornerSize = new AbsoluteCornerSize(0);

    private CornerSize bottomRightCornerSize = new AbsoluteCornerSize(0);

    private CornerSize bottomLeftCornerSize = new AbsoluteCornerSize(0);

    private EdgeTreatment topEdge = MaterialShapeUtils.createDefaultEdgeTreatment();

    private EdgeTreatment rightEdge = MaterialShapeUtils.createDefaultEdgeTreatment();

    private EdgeTreatment bottomEdge = MaterialShapeUtils.createDefaultEdgeTreatment();

    private EdgeTreatment leftEdge = MaterialShapeUtils.createDefaultEdgeTreatment();

    public Builder() {}

    public Builder(ShapeAppearanceModel shapeAppearanceModel) {
      topLeftCorner = shapeAppearanceModel.topLeftCorner;
      topRightCorner = shapeAppearanceModel.topRightCorner;
      bottomRightCorner = shapeAppearanceModel.bottomRightCorner;
      bottomLeftCorner = shapeAppearanceModel.bottomLeftCorner;
      topLeftCornerSize = shapeAppearanceModel.topLeftCornerSize;
      topRightCornerSize = shapeAppearanceModel.topRightCornerSize;
      bottomRightCornerSize = shapeAppearanceModel.bottomRightCornerSize;
      bottomLeftCornerSize = shapeAppearanceModel.bottomLeftCornerSize;
      topEdge = shapeAppearanceModel.topEdge;
      rightEdge = shapeAppearanceModel.rightEdge;
      bottomEdge = shapeAppearanceModel.bottomEdge;
      leftEdge = shapeAppearanceModel.leftEdge;
    }

    /** Returns the size held by a rounded or cut corner treatment, or -1 for any other treatment. */
    private static float getEdgeSize(CornerTreatment treatment) {
      if (treatment instanceof RoundedCornerTreatment) {
        return ((RoundedCornerTreatment) treatment).radius;
      } else if (treatment instanceof CutCornerTreatment) {
        return ((CutCornerTreatment) treatment).size;
      }

      return -1;
    }

    public Builder setTopLeftCornerSize(float topLeftCornerSize) {
      this.topLeftCornerSize = new AbsoluteCornerSize(topLeftCornerSize);
      return this;
    }

    public Builder setTopLeftCornerSize(CornerSize topLeftCornerSize) {
      this.topLeftCornerSize = topLeftCornerSize;
      return this;
    }

    /**
     * The treatment is set first, so the explicit size passed here replaces any size taken from
     * the treatment.
     */
    public Builder setTopRightCorner(int topRightCornerType, CornerSize topRightCornerSize) {
      return setTopRightCorner(MaterialShapeUtils.createCornerTreatment(topRightCornerType))
          .setTopRightCornerSize(topRightCornerSize);
    }

    /**
     * A rounded or cut treatment also overwrites the corner size with its own absolute size. Call
     * setTopRightCornerSize afterwards if another size must win.
     */
    public Builder setTopRightCorner(CornerTreatment topRightCorner) {
      this.topRightCorner = topRightCorner;
      // This local only shadows the rightEdge field; it holds a corner size, and the edge
      // treatment is not touched.
      float rightEdge = getEdgeSize(topRightCorner);
      if (rightEdge != -1) {
        setTopRightCornerSize(rightEdge);
      }
      return this;
    }

    public Builder setTopRightCornerSize(float topRightCornerSize) {
      this.topRightCornerSize = new AbsoluteCornerSize(topRightCornerSize);
      return this;
    }

    public Builder setTopRightCornerSize(CornerSize topRightCornerSize) {
      this.topRightCornerSize = topRightCornerSize;
      return this;
    }

    public Builder setBottomLeftCorner(int bottomLeftCornerType, CornerSize bottomLeftCornerSize) {
      return setBottomLeftCorner(MaterialShapeUtils.createCornerTreatment(bottomLeftCornerType))
          .setBottomLeftCornerSize(bottomLeftCornerSize);
    }

    public Builder setBottomLeftCorner(CornerTreatment bottomLeftCorner) {
      this.bottomLeftCorner = bottomLeftCorner;
      // This local only shadows the leftEdge field; it holds a corner size, and the edge treatment
      // is not touched.
      float leftEdge = getEdgeSize(bottomLeftCorner);
      if (leftEdge != -1) {
        setBottomLeftCornerSize(leftEdge);
      }
      return this;
    }

    public Builder setBottomLeftCornerSize(float bottomLeftCornerSize) {
      this.bottomLeftCornerSize = new AbsoluteCornerSize(bottomLeftCornerSize);
      return this;
    }

    public Builder setBottomLeftCornerSize(CornerSize bottomLeftCornerSize) {
      this.bottomLeftCornerSize = bottomLeftCornerSize;
      return this;
    }

    public Builder setBottomRightCorner(
        int bottomRightCornerType, CornerSize bottomRightCornerSize) {
      return setBottomRightCorner(MaterialShapeUtils.createCornerTreatment(bottomRightCornerType))
          .setBottomRightCornerSize(bottomRightCornerSize);
    }

    public Builder setBottomRightCorner(CornerTreatment bottomRightCorner) {
      this.bottomRightCorner = bottomRightCorner;
      // This local only shadows the rightEdge field; it holds a corner size, and the edge
      // treatment is not touched.
      float rightEdge = getEdgeSize(bottomRightCorner);
      if (rightEdge != -1) {
        setBottomRightCornerSize(rightEdge);
      }
      return this;
    }

    public Builder setBottomRightCornerSize(float bottomRightCornerSize) {
      this.bottomRightCornerSize = new AbsoluteCornerSize(bottomRightCornerSize);
      return this;
    }

    public Builder setBottomRightCornerSize(CornerSize bottomRightCornerSize) {
      this.bottomRightCornerSize = bottomRightCornerSize;
      return this;
    }

    public Builder setTopLeftCorner(int topLeftCornerType, CornerSize topLeftCornerSize) {
      return setTopLeftCorner(MaterialShapeUtils.createCornerTreatment(topLeftCornerType))
          .setTopLeftCornerSize(topLeftCornerSize);
    }

    public Builder setTopLeftCorner(CornerTreatment topLeftCorner) {
      this.topLeftCorner = topLeftCorner;
      // This local only shadows the topEdge field; it holds a corner size, and the edge treatment
      // is not touched.
      float topEdge = getEdgeSize(topLeftCorner);
      if (topEdge != -1) {
        setTopLeftCornerSize(topEdge);
      }
      return this;
    }

    /**
     * Each call returns a new model. The builder stays usable, and models built from it share
     * treatment objects.
     */
    public ShapeAppearanceModel build() {
      return new ShapeAppearanceModel(this);
    }

    /**
     * All four corners receive the same CornerSize instance.
     */
    public Builder setAllCornerSizes(CornerSize cornerSize) {
      return setTopLeftCornerSize(cornerSize)
          .setTopRightCornerSize(cornerSize)
          .setBottomRightCornerSize(cornerSize)
          .setBottomLeftCornerSize(cornerSize);
    }

    /**
     * Each corner gets its own AbsoluteCornerSize with this value.
     */
    public Builder setAllCornerSizes(float cornerSize) {
      return setTopLeftCornerSize(cornerSize)
          .setTopRightCornerSize(cornerSize)
          .setBottomRightCornerSize(cornerSize)
          .setBottomLeftCornerSize(cornerSize);
    }
  }
}
