package app.shape;

/**
 * Easing curves for gradient colour ramps. A type packs the strength in its upper bits (power 2,
 * 3, 4, ... for type / 4 = 0, 1, 2, ...) and the variant in its lowest two bits: 0 linear, 1 ease
 * in, 2 ease out, 3 ease in and out.
 */
public abstract class ColorEditor {

    public static float applyCurve(int type, float x) {
        // Clamping keeps every variant's output within 0 to 1.
        x = Math.min(Math.max(x, 0.0f), 1.0f);
        float power = 2 + type / 4;
        switch (type & 3) {
            case 1:
                return (float) Math.pow(x, power);
            case 2:
                return 1.0f - (float) Math.pow(1.0f - x, power);
            case 3:
                // Both halves give 0.5 at x = 0.5. Type 3 at x = 0.25 gives 0.5 squared over 2,
                // which is 0.125.
                if (x < 0.5f) {
                    return (float) Math.pow(2.0f * x, power) / 2.0f;
                }
                return 1.0f - (float) Math.pow(2.0f - 2.0f * x, power) / 2.0f;
            default:
                return x;
        }
    }
}
