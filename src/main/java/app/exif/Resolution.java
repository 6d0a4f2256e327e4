/*
 * Holds a resolution as a unit code (0 none, 1 inch, 2 centimetre, 3 metre) and a pixel count per
 * unit. It converts between units, maps to and from JFIF and Exif fields, and exchanges a
 * "unit:value" text form through parse and serialize. isSet is the test for a usable value.
 */
package app.exif;

import android.content.Context;
import numbers.FloatFormat;

public class Resolution {
    private int unit = 0;
    private int value = 0;

    /* Convert unit of existing resolution to new unit */
    public void convertUnit(int newUnit) {
        // Results are rounded, and conversions that shrink the number keep a positive value at
        // least 1. Example: 300 px/in becomes 118 px/cm (300 / 2.54 = 118.1) or 11811 px/m, and
        // 11811 px/m converted to inches gives 300 again. Unit 0, the same unit or an unknown
        // target changes nothing.
        if(unit == 1) { // in
            // in -> cm
            if(newUnit == 2) {
                unit = 2;
                value = (value > 0) ? (int)Math.max(Math.round(value / 2.54), 1) : 0;
            } else if(newUnit == 3) { // in -> m
                unit = 3;
                value = (int)Math.round(value / 0.0254);
            }
        } else if(unit == 2) { // cm
            if(newUnit == 1) { // cm -> in
                unit = 1;
                value = (int)Math.round(value * 2.54);
            } else if(newUnit == 3) { // cm -> m
                unit = 3;
                value = value * 100;
            }
        } else if(unit == 3) { // m
            if(newUnit == 1) { // m -> in
                unit = 1;
                value = (value > 0) ? (int)Math.max(Math.round(value * 0.0254), 1) : 0;
            } else if(newUnit == 2) { // m -> cm
                unit = 2;
                value = (value > 0) ? (int)Math.max(Math.round(value / 100.0), 1) : 0;
            }
        }
    }

    /**
     * A null source clears this object.
     */
    public void copyFrom(Resolution r) {
        if(r != null) {
            this.unit = r.unit;
            this.value = r.value;
        } else {
            this.unit = 0;
            this.value = 0;
        }
    }

    /**
     * Returns an empty string when the value is not positive or no unit is set.
     */
    public String formatWithUnits(Context context) {
        if(this.value <= 0) {
            return "";
        }
        if(unit == 1) {
            return value + " " + FloatFormat.unitLabel(context, 0) + "/" + FloatFormat.unitLabel(context, 1);
        } else if(unit == 2) {
            return value + " " + FloatFormat.unitLabel(context, 0) + "/" + FloatFormat.unitLabel(context, 4);
        } else if(unit == 3) {
            return value + " " + FloatFormat.unitLabel(context, 0) + "/" + FloatFormat.unitLabel(context, 5);
        }
        return "";
    }

    public String formatRaw() {
        if(this.value <= 0) {
            return "";
        }
        if(unit == 1) {
            return value + " px/in";
        } else if(unit == 2) {
            return value + " px/cm";
        } else if(unit == 3) {
            return value + " px/m";
        }
        return "";
    }

    public int getUnit() {
        return unit;
    }

    public boolean equals(Object obj) {
        if(obj instanceof Resolution) {
            Resolution res = (Resolution)obj;
            return (res.unit == this.unit) && (res.value == this.value);
        } else {
            return false;
        }
    }

    /**
     * JFIF has no per-metre unit. Per-metre values are reported as per inch, and getJfifDensity
     * converts the value to match.
     */
    public int getJfifUnit() {
        if(unit == 1) {
            return 1;
        } else if(unit == 2) {
            return 2;
        } else if(unit == 3) {
            return 1;
        }
        return 0;
    }

    // Returns 1 when a unit is set, 0 otherwise
    public int hasUnit() {
        if(unit == 1) {
            return 1;
        } else if(unit == 2) {
            return 1;
        } else if(unit == 3) {
            return 1;
        }
        return 0;
    }

    /**
     * Returns Exif ResolutionUnit codes: 2 for inches and 3 for centimetres. Metres are reported
     * as inches, and no unit gives 1.
     */
    public int getExifUnit() {
        if(unit == 1) {
            return 2;
        } else if(unit == 2) {
            return 3;
        } else if(unit == 3) {
            return 2;
        }
        return 1;
    }

    public int getValue() {
        return value;
    }

    /**
     * Example: 11811 px/m gives round(300.0) = 300. A metre value under 20 would round to 0, so it
     * is raised to 1; with no unit the result is 1.
     */
    public int getJfifDensity() {
        if(unit == 1) {
            return value;
        } else if(unit == 2) {
            return value;
        } else if(unit == 3) {
            return (int)Math.max(Math.round(value * 0.0254), 1);
        }
        return 1;
    }

    /**
     * With no unit the result is 1, not 0; 300 px/in gives round(300 / 0.0254) = 11811.
     */
    public int getPixelsPerMeter() {
        if(unit == 1) {
            return (int)Math.round(value / 0.0254);
        } else if(unit == 2) {
            // cm to m
            return value * 100;
        } else if(unit == 3) {
            return value;
        }
        return 1;
    }

    public int getExifDensity() {
        if(unit == 1) {
            return value;
        } else if(unit == 2) {
            return value;
        } else if(unit == 3) {
            return (int)Math.max(Math.round(value * 0.0254), 1);
        }
        return 1;
    }

    /**
     * parse can leave a unit set with value 0, which counts as unset here.
     */
    public boolean isSet() {
        return unit != 0 && value > 0;
    }

    /**
     * Keeps the larger density, so 72 by 96 per inch becomes 96 per inch; unit 0 or any other code
     * clears.
     */
    public void setFromJfif(int units, int x, int y) {
        int density = Math.max(x, y);
        if(density <= 0) {
            unit = 0;
            value = 0;
        } else if(units == 1) {
            unit = 1;
            value = density;
        } else if(units == 2) {
            unit = 2;
            value = density;
        } else {
            unit = 0;
            value = 0;
        }
    }

    /**
     * Here, unlike setFromJfif, code 1 means per metre.
     */
    public void setFromDensity(int units, int x, int y) {
        int density = Math.max(x, y);
        if(density <= 0) {
            unit = 0;
            value = 0;
        } else if(units == 1) {
            unit = 3;
            value = density;
        } else {
            unit = 0;
            value = 0;
        }
    }

    public void setFromExifUnit(int units, int density) {
        if(density <= 0) {
            unit = 0;
            value = 0;
        } else if(units == 2) {
            unit = 1;
            value = density;
        } else if(units == 3) {
            unit = 2;
            value = density;
        } else {
            unit = 0;
            value = 0;
        }
    }

    public void clear() {
        this.unit = 0;
        this.value = 0;
    }

    /**
     * A bare number is taken as per inch. Values are clamped to 0 to 12700 per inch, 0 to 5000 per
     * cm and 0 to 500000 per metre, and an unparsable number keeps the unit with value 0. Example:
     * "cm:9000" gives 5000 px/cm, "dpi:300" clears, and "abc" gives unit 1 with value 0.
     */
    public void parse(String str) {
        if((str == null) || str.isEmpty()) {
            unit = 0;
            value = 0;
        } else {
            String parts[] = str.split(":");
            if(parts.length >= 2) {
                if("in".equals(parts[0])) {
                    unit = 1;
                    try {
                        value = Math.min(Math.max(Integer.parseInt(parts[1]), 0), 12700);
                    } catch(Exception ex) {
                        value = 0;
                    }
                } else if("cm".equals(parts[0])) {
                    unit = 2;
                    try {
                        value = Math.min(Math.max(Integer.parseInt(parts[1]), 0), 5000);
                    } catch(Exception ex) {
                        value = 0;
                    }
                } else if("m".equals(parts[0])) {
                    unit = 3;
                    try {
                        value = Math.min(Math.max(Integer.parseInt(parts[1]), 0), 5000*100);
                    } catch(Exception ex) {
                        value = 0;
                    }
                } else {
                    unit = 0;
                    value = 0;
                }
            } else {
                unit = 1;
                try {
                    value = Math.min(Math.max(Integer.parseInt(str), 0), 12700);
                } catch(Exception ex) {
                    value = 0;
                }
            }
        }
    }

    /**
     * Produces the form parse reads; unit 0 gives an empty string, which parse maps back to unit
     * 0.
     */
    public String serialize() {
        if(unit == 1) {
            return "in:" + this.value;
        } else if(unit == 2) {
            return "cm:" + this.value;
        } else if(unit == 3) {
            return "m:" + this.value;
        } else {
            return "";
        }
    }

    /**
     * The value is stored without the clamping parse applies.
     */
    public void setValueWithUnit(int value, int unit) {
        if(unit == 1) {
            this.unit = 1;
            this.value = value;
        } else if(unit == 2) {
            this.unit = 2;
            this.value = value;
        } else if(unit == 3) {
            this.unit = 3;
            this.value = value;
        } else {
            this.unit = 0;
            this.value = 0;
        }
    }
}
