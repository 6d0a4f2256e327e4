/*
 * Snaps a dragged shape or point to nearby guide positions and draws the guide lines that show the
 * snap. Subclasses implement collectGuides and collectPointGuides, which report candidates through
 * snapRectToRect or snapRectToLines; each candidate goes through checkCandidate, which keeps only
 * the closest one within the threshold in verticalMatch (x axis) or horizontalMatch (y axis).
 * snapPoint and adjustPoint reset both matches, collect, then apply the winning offsets; snapPoint
 * and clearUnmatched also turn the matches into segments, which draw renders. Edge and center
 * snapping are switched by parseSettings and written back by serializeGuides.
 */
package app.shape;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Paint.Cap;
import android.graphics.Paint.Join;
import android.graphics.Paint.Style;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.RectF;
import app.stringkeys.ResourceUtils;
import app.resources3.ColorIds;

public abstract class SnapGuide {
   /**
    * Gate the edge checks and center checks in snapRectToRect; both stay false until parseSettings
    * enables them.
    */
   private boolean edgeEnabled;
   private boolean centerEnabled;
   /**
    * Reused paths rebuilt on each draw: edgePath gathers kind 0 segments, centerPath those of kind
    * 1 or 2.
    */
   private final Path edgePath = new Path();
   private final Path centerPath = new Path();
   private final Paint dashedPaint;
   private final Paint solidPaint;
   /**
    * Snap distance in screen pixels; it is divided by zoom before use so the reach stays the same
    * on screen.
    */
   private final float snapThreshold;
   private final int darkColor;
   private final int lightColor;
   /**
    * Stroke widths for the two passes that draw each path.
    */
   private final int outerWidth;
   private final int innerWidth;
   /**
    * Best candidate so far on each axis; both are reset before every collection pass.
    */
   private final SnapMatch verticalMatch = new SnapMatch();
   private final SnapMatch horizontalMatch = new SnapMatch();
   /**
    * Fixed pool reused on every build; buildSegments writes at most five segments per axis, so ten
    * always suffice, and segmentCount marks how many are valid.
    */
   private final GuideSegment[] segments = new GuideSegment[10];
   private int segmentCount;

   public SnapGuide(Context context) {
      for(int i = 0; i < this.segments.length; ++i) {
         this.segments[i] = new GuideSegment();
      }

      this.snapThreshold = (float)ResourceUtils.dpToPx(context, 8);
      this.darkColor = ResourceUtils.getColor(context, ColorIds.guideDarkColor);
      this.lightColor = ResourceUtils.getColor(context, ColorIds.guideLightColor);
      this.outerWidth = ResourceUtils.getOuterStrokeWidth(context);
      this.innerWidth = ResourceUtils.getStrokeWidth(context);
      Paint paint = new Paint();
      paint.setAntiAlias(true);
      paint.setDither(false);
      paint.setFilterBitmap(true);
      paint.setColor(-1);
      paint.setStyle(Style.STROKE);
      paint.setStrokeJoin(Join.ROUND);
      paint.setStrokeCap(Cap.ROUND);
      paint.setStrokeWidth(0.0F);
      // Dashes use equal on and off lengths of 6 dp.
      int dashLen = ResourceUtils.dpToPx(context, 6);
      paint.setPathEffect(new DashPathEffect(new float[]{(float)dashLen, (float)dashLen}, 0.0F));
      this.dashedPaint = paint;
      paint = new Paint();
      paint.setAntiAlias(true);
      paint.setDither(false);
      paint.setFilterBitmap(true);
      paint.setColor(-1);
      paint.setStyle(Style.STROKE);
      paint.setStrokeJoin(Join.ROUND);
      paint.setStrokeCap(Cap.ROUND);
      paint.setStrokeWidth(0.0F);
      this.solidPaint = paint;
   }

   /**
    * Keeps the candidate in match only if it lies strictly within threshold and strictly closer
    * than the stored one, so on a tie the earlier candidate wins. offset is candidate minus
    * target: with candidate 100, target 94 and threshold 8, delta is 6, and translating by 6 moves
    * the target onto the candidate. direction records which reference edge matched: -1 left or
    * top, 1 right or bottom, 0 center.
    */
   private void checkCandidate(SnapGuide.SnapMatch match, float candidatePos, float targetPos, float threshold, RectF ghostRect, int direction) {
      float delta = candidatePos - targetPos;
      float diff = Math.abs(delta);
      if(diff < threshold) {
         if(!match.matched || diff < match.distance) {
            match.matched = true;
            match.distance = diff;
            match.offset = delta;
            match.position = candidatePos;
            // Without a rectangle the bounds collapse to the origin, so any segments built from
            // them lie there.
            if(ghostRect != null) {
               match.bounds.set(ghostRect);
            } else {
               match.bounds.set(0.0F, 0.0F, 0.0F, 0.0F);
            }

            match.direction = direction;
         }

      }
   }

   // Segment kind 0 is drawn dashed, kind 1 (matched edge) and 2 (center) are drawn solid.
   private void buildSegments() {
      // Each matched axis gives the two reference edges across that axis, marking the matched one
      // as kind 1, or adds a center line of kind 2 when direction is 0.
      this.segmentCount = 0;
      boolean horzGhostMatch = false;
      SnapGuide.SnapMatch vertical = this.verticalMatch;
      if(vertical.matched) {
         SnapGuide.SnapMatch horizontal = this.horizontalMatch;
         // When both axes matched the same reference rectangle, each axis adds only its own pair
         // of edges, so the outline is built once rather than twice.
         if(horizontal.matched && vertical.bounds.left == horizontal.bounds.left && vertical.bounds.top == horizontal.bounds.top && vertical.bounds.right == horizontal.bounds.right && vertical.bounds.bottom == horizontal.bounds.bottom) {
            horzGhostMatch = true;
         }

         RectF bounds = vertical.bounds;
         this.segments[this.segmentCount++].set(bounds.left, bounds.top, bounds.left, bounds.bottom, vertical.direction < 0 ? 1 : 0);
         this.segments[this.segmentCount++].set(bounds.right, bounds.top, bounds.right, bounds.bottom, vertical.direction > 0 ? 1 : 0);
         if(vertical.direction == 0) {
            float guidePosX = (bounds.left + bounds.right) / 2.0F;
            this.segments[this.segmentCount++].set(guidePosX, bounds.top, guidePosX, bounds.bottom, 2);
         }

         // Otherwise the rectangle is completed with dashed top and bottom edges.
         if(!horzGhostMatch) {
            this.segments[this.segmentCount++].set(bounds.left, bounds.top, bounds.right, bounds.top, 0);
            this.segments[this.segmentCount++].set(bounds.left, bounds.bottom, bounds.right, bounds.bottom, 0);
         }
      }

      SnapGuide.SnapMatch horizontal = this.horizontalMatch;
      if(horizontal.matched) {
         RectF bounds = horizontal.bounds;
         this.segments[this.segmentCount++].set(bounds.left, bounds.top, bounds.right, bounds.top, horizontal.direction < 0 ? 1 : 0);
         this.segments[this.segmentCount++].set(bounds.left, bounds.bottom, bounds.right, bounds.bottom, horizontal.direction > 0 ? 1 : 0);
         if(horizontal.direction == 0) {
            float guidePosY = (bounds.top + bounds.bottom) / 2.0F;
            this.segments[this.segmentCount++].set(bounds.left, guidePosY, bounds.right, guidePosY, 2);
         }

         if(!horzGhostMatch) {
            this.segments[this.segmentCount++].set(bounds.left, bounds.top, bounds.left, bounds.bottom, 0);
            this.segments[this.segmentCount++].set(bounds.right, bounds.top, bounds.right, bounds.bottom, 0);
         }
      }

   }

   /**
    * Hides the guides: draw does nothing while segmentCount is 0.
    */
   public final void clearSegments() {
      this.segmentCount = 0;
   }

   /**
    * Produces a comma-terminated list, e.g. both enabled gives "edge,center," and none gives an
    * empty string; parseSettings reads this form back.
    */
   public final String serializeGuides() {
      String result = "";
      if(this.edgeEnabled) {
         result = "" + "edge,";
      }

      String withCenter = result;
      if(this.centerEnabled) {
         withCenter = result + "center,";
      }

      return withCenter;
   }

   /**
    * Converts the pixel threshold to shape units, e.g. 16 px at zoom 2 gives 8; snapPoint and
    * adjustPoint compute the same value.
    */
   public float scaledThreshold(float zoom) {
      return this.snapThreshold / zoom;
   }

   public final boolean isEnabled() {
      return this.edgeEnabled || this.centerEnabled;
   }

   /**
    * The offsets of both matches go into point as a displacement, not a position, with zero on an
    * axis that has no match; the shape is translated by them and segments are rebuilt for draw.
    * Returns true when either axis snapped.
    */
   public final boolean snapPoint(BaseShape shape, float zoom, PointF point) {
      boolean didSnap = false;
      this.segmentCount = 0;
      this.verticalMatch.reset();
      this.horizontalMatch.reset();
      float threshold = this.snapThreshold / zoom;
      // The matches are filled only when the subclass reports candidates through snapRectToRect or
      // snapRectToLines.
      this.collectGuides(shape, threshold);
      float dx;
      if(this.verticalMatch.matched) {
         dx = this.verticalMatch.offset;
         didSnap = true;
      } else {
         dx = 0.0F;
      }

      float dy;
      if(this.horizontalMatch.matched) {
         dy = this.horizontalMatch.offset;
         didSnap = true;
      } else {
         dy = 0.0F;
      }

      this.buildSegments();
      if(point != null) {
         point.set(dx, dy);
      }

      // Runs even when nothing matched, then with a zero translation.
      shape.translate(dx, dy);
      return didSnap;
   }

   /**
    * Called with the zoom-adjusted threshold after both matches are reset.
    */
   protected abstract void collectGuides(BaseShape shape, float threshold);

   /**
    * Segment coordinates are in shape units: both they and the x, y offset are multiplied by zoom
    * before drawing.
    */
   public final void draw(Canvas canvas, float zoom, float x, float y) {
      if(this.segmentCount > 0) {
         canvas.save();
         canvas.translate(zoom * x, zoom * y);
         this.edgePath.reset();
         this.centerPath.reset();

         for(int outer = 0; outer < this.segmentCount; ++outer) {
            GuideSegment inner = this.segments[outer];
            float startX = inner.startX * zoom;
            float startY = inner.startY * zoom;
            float endX = inner.endX * zoom;
            float endY = inner.endY * zoom;
            // Kinds 1 and 2 share the solid path.
            if(inner.kind >= 1) {
               this.centerPath.moveTo(startX, startY);
               this.centerPath.lineTo(endX, endY);
            } else {
               this.edgePath.moveTo(startX, startY);
               this.edgePath.lineTo(endX, endY);
            }
         }

         // Each path is stroked twice, first in the light color at the inner width and then in the
         // dark color at the outer width, so the shared paints are reconfigured before every pass.
         this.dashedPaint.setColor(this.lightColor);
         this.dashedPaint.setStrokeWidth((float)this.innerWidth);
         canvas.drawPath(this.edgePath, this.dashedPaint);
         this.dashedPaint.setColor(this.darkColor);
         this.dashedPaint.setStrokeWidth((float)this.outerWidth);
         canvas.drawPath(this.edgePath, this.dashedPaint);
         this.solidPaint.setColor(this.lightColor);
         this.solidPaint.setStrokeWidth((float)this.innerWidth);
         canvas.drawPath(this.centerPath, this.solidPaint);
         this.solidPaint.setColor(this.darkColor);
         this.solidPaint.setStrokeWidth((float)this.outerWidth);
         canvas.drawPath(this.centerPath, this.solidPaint);
         canvas.restore();
      }

   }

   /**
    * Moves the point rather than a shape: the offsets are added to point.x and point.y in place,
    * so point must not be null. Unlike snapPoint it leaves segmentCount at 0, so no guides are
    * drawn afterwards; returns true if either axis moved.
    */
   public final boolean adjustPoint(BaseShape shape, float zoom, PointF point) {
      boolean didMove = false;
      this.segmentCount = 0;
      this.verticalMatch.reset();
      this.horizontalMatch.reset();
      float threshold = this.snapThreshold / zoom;
      this.collectPointGuides(shape, point, threshold);
      if(this.verticalMatch.matched) {
         point.x += this.verticalMatch.offset;
         didMove = true;
      }

      if(this.horizontalMatch.matched) {
         point.y += this.horizontalMatch.offset;
         didMove = true;
      }

      return didMove;
   }

   protected abstract void collectPointGuides(BaseShape shape, PointF point, float threshold);

   /**
    * A false horiz clears verticalMatch and a false vert clears horizontalMatch, then segments are
    * rebuilt from what remains. Offsets already applied to a shape are not undone, shape is not
    * read, and the result is always true.
    */
   public final boolean clearUnmatched(BaseShape shape, boolean horiz, boolean vert) {
      if(!horiz) {
         this.verticalMatch.matched = false;
      }

      if(!vert) {
         this.horizontalMatch.matched = false;
      }

      this.buildSegments();
      return true;
   }

   /**
    * Resets both flags, then enables each one whose name appears among the comma-separated tokens;
    * unknown tokens are ignored and a null string leaves both disabled.
    */
   public final void parseSettings(String s) {
      this.edgeEnabled = false;
      this.centerEnabled = false;
      if(s != null) {
         String[] split = s.split(",");

         for(int i = 0; i < split.length; ++i) {
            String item = split[i];
            if(item.equals("edge")) {
               this.edgeEnabled = true;
            } else if(item.equals("center")) {
               this.centerEnabled = true;
            }
         }

      }
   }

   /**
    * Each ghost edge is tested against both opposite and matching edges of the reference, so a
    * ghost left can snap onto either reference left or right, and likewise vertically; center
    * checks align the midpoints. referenceRect is stored as the match bounds for drawing.
    */
   protected final void snapRectToRect(RectF ghostRect, RectF referenceRect, float threshold) {
      if(this.edgeEnabled) {
         this.checkCandidate(this.verticalMatch, referenceRect.left, ghostRect.left, threshold, referenceRect, -1);
         this.checkCandidate(this.verticalMatch, referenceRect.right, ghostRect.left, threshold, referenceRect, 1);
         this.checkCandidate(this.verticalMatch, referenceRect.left, ghostRect.right, threshold, referenceRect, -1);
         this.checkCandidate(this.verticalMatch, referenceRect.right, ghostRect.right, threshold, referenceRect, 1);
         this.checkCandidate(this.horizontalMatch, referenceRect.top, ghostRect.top, threshold, referenceRect, -1);
         this.checkCandidate(this.horizontalMatch, referenceRect.bottom, ghostRect.top, threshold, referenceRect, 1);
         this.checkCandidate(this.horizontalMatch, referenceRect.top, ghostRect.bottom, threshold, referenceRect, -1);
         this.checkCandidate(this.horizontalMatch, referenceRect.bottom, ghostRect.bottom, threshold, referenceRect, 1);
      }

      if(this.centerEnabled) {
         this.checkCandidate(this.verticalMatch, referenceRect.centerX(), ghostRect.centerX(), threshold, referenceRect, 0);
         this.checkCandidate(this.horizontalMatch, referenceRect.centerY(), ghostRect.centerY(), threshold, referenceRect, 0);
      }

   }

   /**
    * Here the rectangle's own edges are the candidates and the fixed lines the targets, so offset
    * is edge minus line. These checks run whatever edgeEnabled and centerEnabled hold.
    */
   protected final void snapRectToLines(float verticalLine, float horizontalLine, RectF referenceRect, float threshold) {
      this.checkCandidate(this.verticalMatch, referenceRect.left, verticalLine, threshold, referenceRect, -1);
      this.checkCandidate(this.verticalMatch, referenceRect.right, verticalLine, threshold, referenceRect, 1);
      this.checkCandidate(this.horizontalMatch, referenceRect.top, horizontalLine, threshold, referenceRect, -1);
      this.checkCandidate(this.horizontalMatch, referenceRect.bottom, horizontalLine, threshold, referenceRect, 1);
   }

   /**
    * One line to draw, in shape units, whose kind selects the dashed or solid stroke.
    */
   private static class GuideSegment {
      public float startX = 0.0F;
      public float startY = 0.0F;
      public float endX = 0.0F;
      public float endY = 0.0F;
      public int kind = 0;

      public void set(float startX, float startY, float endX, float endY, int kind) {
         this.startX = startX;
         this.startY = startY;
         this.endX = endX;
         this.endY = endY;
         this.kind = kind;
      }
   }

   /**
    * Best snap on one axis: distance is the absolute gap used to compare candidates, offset the
    * signed shift to apply, position the winning candidate coordinate, and bounds the rectangle to
    * outline.
    */
   private static class SnapMatch {
      public boolean matched;
      public float distance;
      public float offset;
      public float position;
      public int direction;
      public RectF bounds = new RectF();

      public SnapMatch() {
         this.reset();
      }

      /**
       * Called from the constructor and before every collection pass.
       */
      public void reset() {
         this.matched = false;
         this.distance = 0.0F;
         this.offset = 0.0F;
         this.position = 0.0F;
         this.direction = 0;
         this.bounds.set(0.0F, 0.0F, 0.0F, 0.0F);
      }
   }
}
