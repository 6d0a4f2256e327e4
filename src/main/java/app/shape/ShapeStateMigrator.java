package app.shape;

/**
 * Migrates loaded shape state params to current formats.
 * <p>
 * Currently handles:
 * - Old "Ribbon" shapeType → "HexagonConcave"
 * <p>
 * Supports type keys: "shape", "bitmap", and "mask".
 */
public abstract class ShapeStateMigrator {

    /**
     * Replaces the old "Ribbon" shape type with "HexagonConcave".
     * Returns true if the params were changed.
     */
    private static boolean convertRibbon(String key, ParamStore params) {
        // A missing shapeType reads as empty, which matches nothing and leaves the params
        // unchanged.
        String oldType = params.getString("shapeType", "");
        String newType = null;
        if ("Ribbon".equals(oldType)) {
            newType = "HexagonConcave";
        }
        if (newType != null) {
            params.putString("shapeType", newType);
            return true;
        }
        return false;
    }

    /**
     * Migrate the type-specific params loaded for a shape.
     *
     * @param type  the shape type key (e.g. "shape", "bitmap", "mask")
     * @param params the loaded param store (will be mutated in place if migration applies)
     */
    public static void migrate(String type, ParamStore params) {
        if ("shape".equals(type)) {
            // The key argument is passed along but convertRibbon does not read it.
            convertRibbon(type, params);
            return;
        }
        if ("bitmap".equals(type)) {
            // The nested shape state is stored in shapeState
            ParamStore shapeParams = new ParamStore();
            // A missing shapeState parses from an empty string; it is only written back when a
            // conversion happened, so unchanged params keep their exact text.
            shapeParams.parse(params.getString("shapeState", ""));
            if (convertRibbon(type, shapeParams)) {
                params.putString("shapeState", shapeParams.serialize());
            }
            return;
        }
        if ("mask".equals(type)) {
            // The source shape is stored as sourceType + sourceState
            String sourceType = params.getString("sourceType", null);
            String sourceState = params.getString("sourceState", null);
            // Both source fields must be present, and only a "shape" source carries a shapeType to
            // convert.
            if (sourceType != null && sourceState != null) {
                if ("shape".equals(sourceType)) {
                    ParamStore sourceParams = new ParamStore();
                    sourceParams.parse(sourceState);
                    if (convertRibbon(type, sourceParams)) {
                        params.putString("sourceState", sourceParams.serialize());
                    }
                }
            }
            return;
        }
    }
}
