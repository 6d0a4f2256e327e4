package app.shape;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.PointF;
import app.image.BitmapSession;

/*
    Four corner points of a perspective quad in unit coordinates,
    stored in the order TL, TR, BR, BL, plus a saved copy of them.
 */
public class QuadTransform
{

    /**
     * Corner coordinates as x,y pairs in the order TL, TR, BR, BL. (0,0)-(1,0)-(1,1)-(0,1) is the
     * identity quad.
     */
    private final float[] points = new float[8];
    private final float[] savedPoints = new float[8];
    private final Matrix matrix = new Matrix();
    private final Matrix tempMatrix = new Matrix();

    public QuadTransform()
    {
        reset();
    }

    //opens the perspective editor for the given shapes and image
    public static void launch(Context context, final BaseShape targetShape, BaseShape remembererShape,
                              BitmapSession currentSession, ChangeListener listener)
    {
        PerspectiveDialogs.showPerspectiveEditor(context, targetShape, remembererShape, currentSession, listener);
    } //launch

    public void copyFrom(QuadTransform src)
    {
        System.arraycopy(src.points, 0, this.points, 0, points.length);
        System.arraycopy(src.savedPoints, 0, this.savedPoints, 0, savedPoints.length);
    } //copyFrom

    public void restoreSaved()
    {
        System.arraycopy(savedPoints, 0, points, 0, points.length);
    } //restoreSaved

    public void saveState()
    {
        System.arraycopy(points, 0, savedPoints, 0, points.length);
    } //saveState

    /**
     * Returns the shared matrix from computeMatrix, so a later call overwrites the result. Points
     * are scaled from unit space into the caller's pixel space before warping.
     */
    public Matrix quadMatrix(float rotOffsetX, float rotOffsetY, float scaleX, float scaleY)
    {
        // computeMatrix takes BL before BR, while storage is TL, TR, BR, BL. That is why indices
        // 6,7 are passed ahead of 4,5.
        return computeMatrix(rotOffsetX, rotOffsetY, scaleX, scaleY,
            points[0] * scaleX, points[1] * scaleY, //TL
            points[2] * scaleX, points[3] * scaleY, //TR
            points[6] * scaleX, points[7] * scaleY, //BL
            points[4] * scaleX, points[5] * scaleY); //BR
    } //quadMatrix


    /*
        Compute quad-warp matrix that maps original path-local bounds to the quad
        corresponding to the component (TL, TR, BL, BR).
    */
    public Matrix computeMatrix(float ox, float oy, float scaleX, float scaleY,
                                float tlX, float tlY, float trX, float trY,
                                float blX, float blY, float brX, float brY)
    {
        // First maps path-local coordinates into the unit square: shift by the offset, then divide
        // by the scale. A zero or negative scale uses 1 instead of dividing by it.
        matrix.reset();
        matrix.postTranslate(-ox, -oy);
        float sx = scaleX > 0 ? 1f / scaleX : 1f;
        float sy = scaleY > 0 ? 1f / scaleY : 1f;
        matrix.postScale(sx, sy);

        // Allocated on each call. The Matrix itself is a reused field, so callers must not keep
        // the returned reference across calls.
        float[] m = new float[9];

        final float u0 = tlX, v0 = tlY;
        final float u1 = trX, v1 = trY;
        final float u2 = brX, v2 = brY;
        final float u3 = blX, v3 = blY;

        float dx1 = u1 - u2;
        float dx2 = u3 - u2;
        // dx3 and dy3 are both zero exactly when TL + BR == TR + BL, which means the quad is a
        // parallelogram.
        float dx3 = u0 - u1 + u2 - u3;
        float dy1 = v1 - v2;
        float dy2 = v3 - v2;
        float dy3 = v0 - v1 + v2 - v3;

        float g, h;
        // Parallelogram case: the mapping is affine with no perspective row. Here u2 - u1 equals
        // u3 - u0.
        if (dx3 == 0f && dy3 == 0f)
        {
            m[0] = u1 - u0;
            m[1] = u2 - u1;
            m[2] = u0;
            m[3] = v1 - v0;
            m[4] = v2 - v1;
            m[5] = v0;
            m[6] = 0f;
            m[7] = 0f;
        } //if
        else
        {
            float num = (dx3 * dy2 - dx2 * dy3);
            float denom = (dx1 * dy2 - dx2 * dy1);
            // When the two edge vectors are parallel the denominator is zero. The code then uses 1
            // instead of dividing.
            g = denom == 0 ? 1f : num / denom;

            num = (dx1 * dy3 - dx3 * dy1);
            h = denom == 0 ? 1f : num / denom;

            m[0] = u1 - u0 + g * u1;
            m[1] = u3 - u0 + h * u3;
            m[2] = u0;

            m[3] = v1 - v0 + g * v1;
            m[4] = v3 - v0 + h * v3;
            m[5] = v0;

            m[6] = g;
            m[7] = h;
        } //else

        // The result maps unit (0,0),(1,0),(1,1),(0,1) onto TL,TR,BR,BL. It is applied after the
        // normalization above, through postConcat.
        m[8] = 1f;
        tempMatrix.setValues(m);
        matrix.postConcat(tempMatrix);
        return matrix;
    } //computeMatrix

    //fills: TL, TR, BR, BL
    public void getPoints(PointF[] points)
    {
        points[0].x = this.points[0];
        points[0].y = this.points[1];
        points[1].x = this.points[2];
        points[1].y = this.points[3];
        points[2].x = this.points[4];
        points[2].y = this.points[5];
        points[3].x = this.points[6];
        points[3].y = this.points[7];
    } //getPoints

    //set: TL, TR, BR, BL
    public void setPoints(PointF[] points)
    {
        this.points[0] = points[0].x;
        this.points[1] = points[0].y;
        this.points[2] = points[1].x;
        this.points[3] = points[1].y;
        this.points[4] = points[2].x;
        this.points[5] = points[2].y;
        this.points[6] = points[3].x;
        this.points[7] = points[3].y;
    } //setPoints

    //return true if tl = (0,0), tr = (1,0), bl = (0,1), br = (1,1)
    public boolean isIdentity()
    {
        // Exact float comparison, so a quad dragged back to nearly the corners still counts as
        // non-identity.
        return (points[0] == 0f && points[1] == 0f && points[2] == 1f && points[3] == 0f
            && points[4] == 1f && points[5] == 1f && points[6] == 0f && points[7] == 1f);
    } //isIdentity

    public void reset()
    {
        //identity
        points[0] = 0f;
        points[1] = 0f;
        points[2] = 1f;
        points[3] = 0f;
        points[4] = 1f;
        points[5] = 1f;
        points[6] = 0f;
        points[7] = 1f;
    } //reset

    /*
        Parse quad transform string, which is of form v0:TLx:TLy,TRx:TRy,BRx:BRy,BLx:BLy
        Sample output: v0:-0.2:0.3,1.1:0.2,0.95:1.1,0.1:1.05
        String can be null or empty string, which will reset to identity.
        Relies on try/catch behavior to handle parsing errors, primarily from
            * missing coordinates
            * garbled floating point
    */
    public void parse(String quadString)
    {
        // Always starts from identity, so any early return leaves the identity quad.
        reset();
        if (quadString == null || quadString.length() == 0) return;
        // Only the part before the first '|' is read. Anything after it is ignored.
        String[] chunks = quadString.split("\\|");
        if (chunks[0].startsWith("v0:"))
        {
            String[] comps = chunks[0].substring(3).split(",");
            // Fewer than four corners leaves the whole quad at identity, not partly applied.
            if (comps.length < 4) return;
            for (int i = 0; i < 4; i++)
            {
                String[] coords = comps[i].split(":");
                float x = 0f, y = 0f;
                // A corner with fewer than two values becomes (0,0). An unparsable number becomes
                // 0 on that axis only. For example "abc:0.5" gives (0, 0.5).
                if (coords.length >= 2)
                {
                    try
                    {
                        x = Float.parseFloat(coords[0]);
                    }
                    catch (Exception ex) { }
                    try
                    {
                        y = Float.parseFloat(coords[1]);
                    }
                    catch (Exception ex) { }
                } //if
                points[2 * i] = x;
                points[2 * i + 1] = y;
            } //for
        } //if
    } //parse

    /*
        Get quad transform as string. There is a corresponding parse() function.
    */
    public String serialize()
    {
        // Uses Float's default text form, which parseFloat reads back, including exponent forms
        // such as 1.0E-5.
        return "v0:" + points[0] + ":" + points[1] + "," + points[2] + ":" + points[3] + ","
            + points[4] + ":" + points[5] + "," + points[6] + ":" + points[7];
    } //serialize

} //class QuadTransform
