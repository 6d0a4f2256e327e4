/*
 * Orders two strings the way people read them: spaces and no-break spaces (char 160) are skipped
 * on both sides, runs of digits are compared as numbers, and every other character is compared by
 * its UTF-16 code unit. One loop walks both strings with separate positions, so the same text with
 * different spacing compares equal.
 */
package app.storage2;

/**
 * String order (sort) utilities.
 */
public abstract class NaturalOrderUtils {

    /**
     * Compares strings in natural order: spaces are ignored and runs of digits are compared as numbers.
     *
     * @return -1, 0 or 1 if lhs is less than, equal to or greater than rhs.
     */
    public static int compareNatural(final String lhs, final String rhs) {
        final int leftLength = lhs.length();
        final int rightLength = rhs.length();
        int leftPosition = 0, rightPosition = 0;
        // Current characters of each side; they are reloaded at the top of every pass before any
        // comparison, and after a digit run they already hold the character that follows it (0 at
        // the end).
        char left = 0, right = 0;
        while (true) {
            // Skip spaces (including no-break spaces) on both sides.
            if (leftPosition < leftLength) {
                left = lhs.charAt(leftPosition);
                if (left == ' ' || left == 160) {
                    ++leftPosition;
                    continue;
                }
            }
            while (rightPosition < rightLength) {
                right = rhs.charAt(rightPosition);
                if (right != ' ' && right != 160) break;
                ++rightPosition;
            }
            // Both sides exhausted means equal after skipping spaces, so "a b" and "ab" give 0; a
            // left side that ends first is less.
            if (leftPosition >= leftLength) return (rightPosition < rightLength) ? -1 : 0;
            if (rightPosition >= rightLength) return 1;
            int compute;
            if (left >= '0' && left <= '9' && right >= '0' && right <= '9') {
                // When neither run starts with '0' the run lengths decide; if either does, the
                // else branch compares digit by digit instead.
                if (left != '0' && right != '0') {
                    // No leading zero: the longer number is greater, else the first differing digit decides.
                    compute = 0;
                    // Example "file10" vs "file9": '1' < '9' records -1, then the left run goes on
                    // while the right one ends, so 1 is returned and 10 sorts after 9.
                    while (true) {
                        if (left < right) {
                            if (compute == 0) compute = -1;
                        } else if (left > right) {
                            if (compute == 0) compute = 1;
                        }
                        ++leftPosition;
                        ++rightPosition;
                        final boolean dl, dr;
                        if (leftPosition < leftLength) {
                            left = lhs.charAt(leftPosition);
                            dl = left >= '0' && left <= '9';
                        } else {
                            left = 0;
                            dl = false;
                        }
                        if (rightPosition < rightLength) {
                            right = rhs.charAt(rightPosition);
                            dr = right >= '0' && right <= '9';
                        } else {
                            right = 0;
                            dr = false;
                        }
                        // Runs of equal length fall through to compute; the run that ends first is
                        // the smaller number.
                        if (!dl && !dr) {
                            break;
                        } else if (!dl) {
                            return -1;
                        } else if (!dr) {
                            return 1;
                        }
                    }
                } else {
                    // Leading zero: digits are compared one by one.
                    while (true) {
                        // Example "010" vs "9": '0' < '9' returns -1 at once, so a zero-padded run
                        // is not compared by its value.
                        if (left < right) {
                            return -1;
                        } else if (left > right) {
                            return 1;
                        }
                        ++leftPosition;
                        ++rightPosition;
                        final boolean dl, dr;
                        if (leftPosition < leftLength) {
                            left = lhs.charAt(leftPosition);
                            dl = left >= '0' && left <= '9';
                        } else {
                            left = 0;
                            dl = false;
                        }
                        if (rightPosition < rightLength) {
                            right = rhs.charAt(rightPosition);
                            dr = right >= '0' && right <= '9';
                        } else {
                            right = 0;
                            dr = false;
                        }
                        if (!dl && !dr) {
                            compute = 0;
                            break;
                        } else if (!dl) {
                            return -1;
                        } else if (!dr) {
                            return 1;
                        }
                    }
                }
                // Equal runs go on with the outer loop; both positions already point past the
                // runs.
                if (compute != 0) return compute;
            } else {
                // Other characters compare by code unit, so the order is case sensitive: "B" (66)
                // sorts before "a" (97).
                if (left < right) {
                    return -1;
                } else if (left > right) {
                    return 1;
                }
                ++leftPosition;
                ++rightPosition;
            }
        }
    }
}
