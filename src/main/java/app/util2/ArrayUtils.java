package app.util2;

public abstract class ArrayUtils {
    /**
     * Checks if the value is in the given array.
     *
     * @param array The array to search.
     * @param value The value to check for.
     * @return {@code true} if the array contains the value.
     */
    public static boolean contains(final int[] array, final int value) {
        // A null array contains nothing, so the result is false rather than an exception.
        if (array == null) {
            return false;
        }
        for (int i=0 ; i<array.length ; i++) {
            if (array[i] == value) return true;
        }
        return false;
    }

    /**
     * A null array counts as empty. Element equality is decided by Objects.equals, not by the == used
     * for ints.
     */
    public static boolean containsObject(Object[] array, Object value) {
        int N = array != null ? array.length : 0;
        for (int i=0; i<N; i++) {
            if (java.util.Objects.equals(array[i], value)) {
                return i >= 0;
            }
        }
        return false;
    }

}
