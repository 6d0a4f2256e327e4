package app.shape;

import android.graphics.Path;

import logging.Logger;

/**
 * Parses SVG path data through androidx's parser. Returns null for null or unparsable data.
 */
public abstract class PathParser {

    public static Path parse(String pathData) {
        if (pathData == null) {
            return null;
        }
        try {
            return androidx.core.graphics.PathParser.createPathFromPathData(pathData);
        } catch (RuntimeException e) {
            Logger.error(e);
            return null;
        }
    }
}
