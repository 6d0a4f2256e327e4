/*
 * Reports a disabled flag that is fixed at false.
 */
package app.util2;

public abstract class NoOpSupport {

    public static boolean isDisabled()
    {
        return false;
    }
}
