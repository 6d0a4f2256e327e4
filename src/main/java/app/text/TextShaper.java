package app.text;

import android.icu.text.ArabicShaping;
import android.icu.text.ArabicShapingException;

/**
 * Turns Arabic letters into their joined presentation forms, so a right-to-left run that is drawn
 * in visual order still shows connected letters.
 */
public class TextShaper {

    public static final TextShaper shaper = new TextShaper();

    /**
     * With TEXT_DIRECTION_LOGICAL, input is read in logical order. One instance serves all callers
     * through shaper.
     */
    private final ArabicShaping shaping =
            new ArabicShaping(ArabicShaping.LETTERS_SHAPE | ArabicShaping.TEXT_DIRECTION_LOGICAL);

    public String shape(String text) throws ArabicShapingException {
        return shaping.shape(text);
    }
}
