/*
 * Builds and caches, per activity, the catalogue of drawable shapes and of unit-square outline
 * paths. Shape prototypes are wrapped in ShapeEntry and kept in two lazily filled lists;
 * createShape and addAllShapes hand out fresh clones of them. getOutlines lazily builds named
 * outlines, each pairing a path with a reversed-winding copy, and getOutline finds one by name.
 * getInstance shares one factory per activity by storing it as an activity extra.
 */
package app.shape;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;

import java.util.ArrayList;

import app.core.CoreActivity;
import logging.Logger;
import app.resources3.StringIds;
import app.stringkeys.ResourceUtils;
import ui.drawable.PathDrawable;

public class ShapeFactory {

    /**
     * Vector resources that get an outline entry in getOutlines, in this order. Each one is also a
     * shape prototype in getExtraShapes.
     */
    private static final int[] VECTOR_RES_IDS = {
            StringIds.wave,
            StringIds.arrow_right2,
            StringIds.wave_horizontal,
            StringIds.arrow_right3,
            StringIds.wave_horizontal2,
            StringIds.arrow_u_turn_left,
            StringIds.arrow_double,
            StringIds.arrow_u_turn_right,
    };

    /**
     * Caches filled by the first call to their synchronized getters and never cleared. The raw
     * lists hold ShapeEntry or ShapeOutline objects.
     */
    private final ArrayList extraShapes = new ArrayList();
    private final ArrayList basicShapes = new ArrayList();
    private final ArrayList shapeOutlines = new ArrayList();

    protected ShapeFactory() {
    }

    /**
     * A fixed value, independent of the sizes of the lists.
     */
    public static int getShapeCount() {
        return 6;
    }

    /**
     * One factory is kept per activity under the extra key, so its caches are built only once. A
     * context with no CoreActivity gets a new, unshared factory on every call, which rebuilds
     * every cache it is asked for.
     */
    public static ShapeFactory getInstance(Context context) {
        CoreActivity activity = CoreActivity.getCoreActivity(context);

        if (activity != null) {
            Object obj = activity.getExtra("LGraphicShapeFactory");
            if (obj instanceof ShapeFactory) {
                return (ShapeFactory) obj;
            }
            ShapeFactory instance = new ShapeFactory();
            activity.putExtra("LGraphicShapeFactory", instance);
            return instance;
        }

        Logger.error(ShapeFactory.class, "context != LCoreActivity: " + context);
        return new ShapeFactory();
    }

    public static String nameOf(GraphicShape shape) {
        return shape != null ? shape.getShapeType() : null;
    }

    /**
     * Two null shapes count as different, because a null first name returns false. Shapes compare
     * by type name only, not by their settings.
     */
    public static boolean isSameShape(GraphicShape shape1, GraphicShape shape2) {
        String name1 = nameOf(shape1);
        String name2 = nameOf(shape2);
        return name1 != null && name1.equals(name2);
    }

    /**
     * 生成多边形
     *
     * @param edgesCount     多边形的边数
     * @param outlinePath    多边形的路径
     * @param invertedPath 反向的多边形的路径
     */
    private void buildPolygon(int edgesCount, Path outlinePath, Path invertedPath) {
        // Vertices lie on a circle of radius 0.5 about (0.5, 0.5). Odd counts start at -90
        // degrees, so a vertex points up; even counts start at 0, so a vertex points right.
        float xMin = 0, yMin = 0, xMax = 0, yMax = 0;
        float startAngle = edgesCount % 2 == 0 ? 0 : (float) (-Math.PI / 2);

        for (int i = 0; i < edgesCount; i++) {
            // 正向的多边形的坐标点
            double angle1 = startAngle + 2D * Math.PI * i / edgesCount;
            float x1 = (float) (0.5 * Math.cos(angle1)) + 0.5F;
            float y1 = (float) (0.5 * Math.sin(angle1)) + 0.5F;

            // 反向的多边形的坐标点
            double angle2 = startAngle - 2D * Math.PI * i / edgesCount;
            // Subtracting multiples of 2π/n from the start reaches the same set of points as
            // adding them, only in reverse order. The inverted path thus has opposite winding but
            // the same bounding box, which is tracked from the outline points alone.
            float x2 = (float) (0.5 * Math.cos(angle2)) + 0.5F;
            float y2 = (float) (0.5 * Math.sin(angle2)) + 0.5F;

            if (i == 0) {
                // 先构建第一个角落的坐标点
                outlinePath.moveTo(x1, y1);
                invertedPath.moveTo(x2, y2);

                xMin = x1;
                xMax = x1;
                yMin = y1;
                yMax = y1;
            } else {
                // 接下来构建多边形的其它坐标点
                outlinePath.lineTo(x1, y1);
                invertedPath.lineTo(x2, y2);

                // The first vertex seeds both the minimum and the maximum. A later value cannot be
                // below one and above the other at once, so else-if misses nothing.
                if (x1 < xMin) {
                    xMin = x1;
                } else if (x1 > xMax) {
                    xMax = x1;
                }
                if (y1 < yMin) {
                    yMin = y1;
                } else if (y1 > yMax) {
                    yMax = y1;
                }
            }
        }

        outlinePath.close();
        invertedPath.close();

        // 调整绘图路径的位置、缩放尺寸
        Matrix m = new Matrix();
        // The translation centres the bounding box on (0.5, 0.5), then scaling about that point
        // stretches it to fill 0..1 on each axis. A hexagon spans x 0..1 but y only about
        // 0.067..0.933, so it is stretched about 1.155 times vertically. The pentagon's y range of
        // 0..0.905 is stretched about 1.105 times.
        m.postTranslate(0.5F - (xMin + xMax) / 2, 0.5F - (yMin + yMax) / 2);
        m.postScale(1F / (xMax - xMin), 1F / (yMax - yMin), 0.5F, 0.5F);

        // 路径
        outlinePath.transform(m);
        invertedPath.transform(m);
    }

    /**
     * Looks the name up by shape type, first among the basic prototypes and then the extra ones,
     * and clones the first match with changeColor set. With no match, enableShader yields null;
     * otherwise the result is a bare OvalShape, which gets no group and no onDeselect call.
     */
    public GraphicShape createShape(Context context, String name, ExtraStore extra, boolean enableShader) {
        ArrayList list = getBasicShapes(context);
        int size = list.size();
        for (int i = 0; i < size; i++) {
            ShapeEntry staticShape = (ShapeEntry) list.get(i);
            if (staticShape.getName().equals(name)) {
                return staticShape.create(context, extra, true);
            }
        }

        list = getExtraShapes(context);
        size = list.size();
        for (int i = 0; i < size; i++) {
            ShapeEntry staticShape = (ShapeEntry) list.get(i);
            if (staticShape.getName().equals(name)) {
                return staticShape.create(context, extra, true);
            }
        }

        return enableShader ? null : new OvalShape(context);
    }

    /**
     * 获取 GraphicShape 内置的形状
     */
    public int addAllShapes(Context context, ArrayList dst, ExtraStore extra, boolean changeColor) {
        ArrayList list = getBasicShapes(context);
        int size = list.size();
        for (int i = 0; i < size; i++) {
            ShapeEntry shape = (ShapeEntry) list.get(i);
            dst.add(shape.create(context, extra, changeColor));
        }

        int shapeStart = dst.size();
        list = getExtraShapes(context);
        size = list.size();
        for (int i = 0; i < size; i++) {
            ShapeEntry shape = (ShapeEntry) list.get(i);
            dst.add(shape.create(context, extra, changeColor));
        }
        return shapeStart;
    }

    /**
     * Prototypes are built with the context of the first call and kept afterwards. Synchronization
     * makes concurrent first calls fill the list only once.
     */
    public synchronized ArrayList getBasicShapes(Context context) {
        if (basicShapes.isEmpty()) {
            basicShapes.add(new ShapeEntry(new TiltShiftCircle(context)));
            basicShapes.add(new ShapeEntry(new TiltShiftLine(context)));
            basicShapes.add(new ShapeEntry(new TiltShiftLineOne(context)));
        }
        return basicShapes;
    }

    /**
     * List order is the order in which addAllShapes appends clones. If two entries share a name,
     * createShape returns the earlier one.
     */
    public synchronized ArrayList getExtraShapes(Context context) {
        if (extraShapes.isEmpty()) {
            extraShapes.add(new ShapeEntry(new LineShape2(context)));
            extraShapes.add(new ShapeEntry(new ArrowHeadDecoration(context)));
            extraShapes.add(new ShapeEntry(new CircleShape(context)));
            extraShapes.add(new ShapeEntry(new OvalShape(context)));
            extraShapes.add(new ShapeEntry(new SemiCircleShape(context)));
            extraShapes.add(new ShapeEntry(new TriangleShape(context)));
            extraShapes.add(new ShapeEntry(new RoundRect(context)));
            extraShapes.add(new ShapeEntry(new PolygonShape(context)));
            extraShapes.add(new ShapeEntry(new ConcaveHexagonShape(context)));
            extraShapes.add(new ShapeEntry(new RectFreeShape(context)));
            extraShapes.add(new ShapeEntry(new PolygonCurve(context)));
            extraShapes.add(new ShapeEntry(new CurveShape(context)));
            extraShapes.add(new ShapeEntry(new ShapeText(context)));
            extraShapes.add(new ShapeEntry(new StarShape(context)));
            extraShapes.add(new ShapeEntry(new HeartShape(context)));

            extraShapes.add(new ShapeEntry(new VectorObject(context, StringIds.arrow_left)));
            extraShapes.add(new ShapeEntry(new VectorObject(context, StringIds.arrow_up)));
            extraShapes.add(new ShapeEntry(new VectorObject(context, StringIds.arrow_right)));
            extraShapes.add(new ShapeEntry(new VectorObject(context, StringIds.arrow_down)));
            extraShapes.add(new ShapeEntry(new VectorObject(context, StringIds.arrow_up_slant)));
            extraShapes.add(new ShapeEntry(new VectorObject(context, StringIds.wave)));
            extraShapes.add(new ShapeEntry(new VectorObject(context, StringIds.double_bar)));
            extraShapes.add(new ShapeEntry(new VectorObject(context, StringIds.warning)));
            extraShapes.add(new ShapeEntry(new VectorObject(context, StringIds.arrow_right2)));
            extraShapes.add(new ShapeEntry(new VectorObject(context, StringIds.wave_horizontal)));
            extraShapes.add(new ShapeEntry(new VectorObject(context, StringIds.arrow_right3)));
            extraShapes.add(new ShapeEntry(new VectorObject(context, StringIds.wave_horizontal2)));
            extraShapes.add(new ShapeEntry(new VectorObject(context, StringIds.arrow_up_left)));
            extraShapes.add(new ShapeEntry(new VectorObject(context, StringIds.arrow_up_right)));
            extraShapes.add(new ShapeEntry(new VectorObject(context, StringIds.magnifier)));
            extraShapes.add(new ShapeEntry(new VectorObject(context, StringIds.arrow_u_turn_left)));
            extraShapes.add(new ShapeEntry(new VectorObject(context, StringIds.arrow_double)));
            extraShapes.add(new ShapeEntry(new VectorObject(context, StringIds.arrow_u_turn_right)));
            extraShapes.add(new ShapeEntry(new VectorObject(context, StringIds.arrow_up_left2)));
            extraShapes.add(new ShapeEntry(new VectorObject(context, StringIds.arrow_up2)));
            extraShapes.add(new ShapeEntry(new VectorObject(context, StringIds.arrow_up_right2)));
        }
        return extraShapes;
    }

    /**
     * name is dereferenced before any lookup, so it must be non-null.
     */
    public ShapeOutline getOutline(Context context, String name) {
        // 旧的小写名称映射为当前名称
        if (name.equals("oval")) {
            name = "Oval";
        } else if (name.equals("triangle")) {
            name = "Triangle";
        } else if (name.equals("rectangle")) {
            name = "Rect";
        } else if (name.equals("heart")) { // 心形
            name = "Heart";
        }

        ArrayList outlines = getOutlines(context);
        int size = outlines.size();
        for (int i = 0; i < size; i++) {
            ShapeOutline shapeOutline = (ShapeOutline) outlines.get(i);
            if (shapeOutline.name.equals(name)) {
                return shapeOutline;
            }
        }
        // Index 0 is the Oval outline, always added first by getOutlines, so unknown names get an
        // oval.
        return (ShapeOutline) outlines.get(0);
    }

    /**
     * Every path lies in the unit square 0..1 and comes with a copy tracing the same outline in
     * the opposite direction; callers scale them to their own size. The paths are built once and
     * then returned to every caller.
     */
    public synchronized ArrayList getOutlines(Context context) {
        if (shapeOutlines.isEmpty()) {
            // 圆形
            Path outlinePath = new Path();
            outlinePath.addCircle(0.5F, 0.5F, 0.5F, Path.Direction.CW);

            Path invertedPath = new Path();
            invertedPath.addCircle(0.5F, 0.5F, 0.5F, Path.Direction.CCW);

            shapeOutlines.add(new ShapeOutline("Oval", outlinePath, invertedPath));

            // 三角形
            outlinePath = new Path();
            outlinePath.moveTo(0.5F, 0.0F);
            outlinePath.lineTo(1.0F, 1.0F);
            outlinePath.lineTo(0.0F, 1.0F);
            outlinePath.close();

            // The inverted triangle visits the two base corners in reverse order.
            invertedPath = new Path();
            invertedPath.moveTo(0.5F, 0.0F);
            invertedPath.lineTo(0.0F, 1.0F);
            invertedPath.lineTo(1.0F, 1.0F);
            invertedPath.close();

            shapeOutlines.add(new ShapeOutline("Triangle", outlinePath, invertedPath));

            // 正方形
            outlinePath = new Path();
            RectF rect = new RectF(0, 0, 1, 1);
            outlinePath.addRect(rect, Path.Direction.CW);

            invertedPath = new Path();
            invertedPath.addRect(rect, Path.Direction.CCW);

            shapeOutlines.add(new ShapeOutline("Rect", outlinePath, invertedPath));

            // 心形
            outlinePath = new Path();
            outlinePath.moveTo(0.5F, 0.3F);
            outlinePath.cubicTo(0.9F, 0.0F, 1.0F, 0.6F, 0.5F, 0.9F);
            outlinePath.cubicTo(0.0F, 0.6F, 0.1F, 0.0F, 0.5F, 0.3F);
            outlinePath.close();

            // The inverted copy swaps the control points of each curve, so it traces the left lobe
            // first.
            invertedPath = new Path();
            invertedPath.moveTo(0.5F, 0.3F);
            invertedPath.cubicTo(0.1F, 0.0F, 0.0F, 0.6F, 0.5F, 0.9F);
            invertedPath.cubicTo(1.0F, 0.6F, 0.9F, 0.0F, 0.5F, 0.3F);
            invertedPath.close();

            // With height 1 and centre (0.5, 0.5), this is the same transform HeartShape applies,
            // so the outline matches the drawn shape.
            final float top = -0.0591F, scale = 1.4769F;

            Matrix m3 = new Matrix();
            m3.postTranslate(0, top);
            m3.postScale(scale, 1.4667F, 0.5F, 0.5F);
            outlinePath.transform(m3);
            invertedPath.transform(m3);

            shapeOutlines.add(new ShapeOutline("Heart", outlinePath, invertedPath));

            // 半圆形
            RectF oval = new RectF();
            outlinePath = new Path();
            outlinePath.moveTo(0, 0);
            // The ellipse spans -1..1 horizontally, so its right half covers the unit square with
            // the flat side on x = 0. The inverted copy walks down that flat side first and then
            // returns along the arc.
            oval.set(-1, 0, 1, 1);
            outlinePath.arcTo(oval, -90, 180);
            outlinePath.close();

            invertedPath = new Path();
            invertedPath.moveTo(0, 0);
            invertedPath.lineTo(0, 1);
            oval.set(-1, 0, 1, 1);
            invertedPath.arcTo(oval, 90, -180);
            invertedPath.close();

            shapeOutlines.add(new ShapeOutline("SemiCircle", outlinePath, invertedPath));

            // 正五边形
            outlinePath = new Path();
            invertedPath = new Path();

            int edgesCount = 5;
            buildPolygon(edgesCount, outlinePath, invertedPath);

            shapeOutlines.add(new ShapeOutline("Polygon@5", outlinePath, invertedPath));

            // 正六边形
            outlinePath = new Path();
            invertedPath = new Path();

            edgesCount = 6;
            buildPolygon(edgesCount, outlinePath, invertedPath);

            shapeOutlines.add(new ShapeOutline("Polygon@6", outlinePath, invertedPath));

            // 矢量图标
            VectorResource vectorResource = new VectorResource();
            // Each resource is loaded twice, with the flag false for the outline and true for the
            // inverted path, and each result is fitted into the unit square. The name is read
            // after the second load.
            for (int resId : VECTOR_RES_IDS) {
                vectorResource.load(context, resId, false);
                outlinePath = new Path();
                vectorResource.fitPath(outlinePath, 0, 0, 1, 1);

                vectorResource.load(context, resId, true);
                invertedPath = new Path();
                vectorResource.fitPath(invertedPath, 0, 0, 1, 1);
                shapeOutlines.add(new ShapeOutline("Vector:" + vectorResource.getName(), outlinePath,
                        invertedPath));
            }
        }
        return shapeOutlines;
    }

    /**
     * Wraps one prototype that is never handed out itself; callers only get clones or an icon.
     */
    public static class ShapeEntry {

        private final GraphicShape shape;

        public ShapeEntry(GraphicShape shape) {
            this.shape = shape;
        }

        /**
         * Clones the prototype and attaches the group store. When changeColor is set, it calls
         * onDeselect on the clone before returning it.
         */
        public GraphicShape create(Context context, ExtraStore extra, boolean changeColor) {
            GraphicShape shape = (GraphicShape) this.shape.createInstance(context);
            shape.setGroup(extra);

            if (changeColor) {
                shape.onDeselect();
            }
            return shape;
        }

        public Drawable getDrawable(Context context) {
            return shape.createIcon(context);
        }

        /**
         * The shape type is the key createShape matches names against.
         */
        public String getName() {
            return shape.getShapeType();
        }
    }

    /**
     * 形状的轮廓
     */
    public static class ShapeOutline {
        /**
         * Public and mutable. The paths are the same objects for every caller of getOutlines.
         */
        public String name;
        public Path path;
        public Path invertedPath;

        public ShapeOutline(String name, Path path, Path invertedPath) {
            this.name = name;
            this.path = path;
            this.invertedPath = invertedPath;
        }

        /**
         * 当前轮廓形状绘制为 PathDrawable, 返回值用于显示该形状的图标
         *
         * @return 返回 PathDrawable
         */
        public Drawable toDrawable(Context context) {
            // Scaling to viewSize minus two strokes and shifting by one stroke keeps a 1dp stroke
            // inside the bounds. At 2 pixels per dp, the unit path maps to 2..38 in a 40-pixel
            // box. Transforming into newPath leaves the shared path unchanged, and only the
            // outline is drawn, not the inverted path.
            int strokeWidth = ResourceUtils.dpToPx(context, 1);
            int viewSize = ResourceUtils.dpToPx(context, 20);

            Matrix matrix = new Matrix();
            float scale = viewSize - strokeWidth * 2;
            matrix.postScale(scale, scale);
            float offset = strokeWidth;
            matrix.postTranslate(offset, offset);
            Path newPath = new Path();
            path.transform(matrix, newPath);

            return new PathDrawable(context, newPath, viewSize, viewSize);
        }

    }
}
