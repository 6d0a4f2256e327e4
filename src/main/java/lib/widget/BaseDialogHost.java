/*
 * Declares an empty abstract class with no fields or methods.
 */
package lib.widget;

public abstract class BaseDialogHost {
}
