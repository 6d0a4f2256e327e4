/*
 * Loads one vector drawing from an XML resource and keeps its combined path together with the
 * declared width and height. load reads the vector tag for name and size and merges the data
 * attribute of every path tag into one Path. fitPath then maps that path into a target rectangle.
 * After any failure all fields return to their defaults, so callers see either a full load or an
 * empty resource.
 */
package app.shape;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.Path;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import logging.Logger;

public class VectorResource {
    private String name;
    private float width;
    private float height;
    private final Path path;
    private final Matrix matrix;

    public VectorResource() {
        name = "";
        width = 1.0F;
        height = 1.0F;
        path = new Path();
        matrix = new Matrix();
    }

    public float getHeight() {
        return height;
    }

    public String getName() {
        return name;
    }

    /**
     * Copies the stored path into dst, moves its origin to (left, top), and scales it about that
     * corner by target size over declared size. With a declared width of 24 and a 48-wide target,
     * x 12 lands at left + 24. An empty stored path leaves dst unchanged.
     */
    public void fitPath(Path dst, float left, float top, float right, float bottom) {
        if (path.isEmpty()) {
            return;
        }
        dst.set(path);
        float sw = (right - left) / width;
        float sh = (bottom - top) / height;
        matrix.reset();
        matrix.postTranslate(left, top);
        matrix.postScale(sw, sh, left, top);
        dst.transform(matrix);
    }

    public float getWidth() {
        return width;
    }

    /**
     * Resets first, then visits start tags: vector sets name and size, and each path tag's data,
     * optionally passed through PathDataConverter, is parsed and appended. A path whose data
     * parses to null still counts as found. Missing or non-numeric size attributes and any other
     * exception are caught, logged, and end in the defaults with a false result.
     */
    public boolean load(Context context, int resId, boolean convertData) {
        boolean pathNotFound = true;
        name = "";
        width = 1.0F;
        height = 1.0F;
        path.reset();

        try {
            XmlPullParser xmlParser = context.getResources().getXml(resId);
            int eventType = xmlParser.getEventType();

            while (eventType != XmlPullParser.END_DOCUMENT) {
                if (eventType != XmlPullParser.START_TAG) {
                    eventType = xmlParser.next();
                    continue;
                }

                String tagName = xmlParser.getName();
                String pathData;
                if ("vector".equals(tagName)) {
                    name = xmlParser.getAttributeValue(null, "name");
                    width = Float.parseFloat(xmlParser.getAttributeValue(null, "width"));
                    height = Float.parseFloat(xmlParser.getAttributeValue(null, "height"));
                }
                else if ("path".equals(tagName)) {
                    pathData = xmlParser.getAttributeValue(null, "data");
                    if (convertData) {
                        pathData = PathDataConverter.reversePathData(pathData);
                    }
                    Path pathValue = PathParser.parse(pathData);
                    if (pathValue != null) {
                        path.addPath(pathValue);
                    }
                    pathNotFound = false;
                }
                eventType = xmlParser.next();
            }
            if (pathNotFound) {
                // Thrown inside the try, so it reaches the same logging and reset steps as parser
                // errors.
                throw new XmlPullParserException("no path defined");
            }
            return true;
        }
        catch (XmlPullParserException ex) {
            Logger.error(ex);
        }
        catch (IOException ex) {
            Logger.error(ex);
        }
        catch (Throwable ex) {
            Logger.error(ex);
        }

        name = "";
        width = 1.0F;
        height = 1.0F;
        path.reset();
        return false;
    }
}
