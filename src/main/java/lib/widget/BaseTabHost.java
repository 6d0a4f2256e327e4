/*
 * Declares another empty abstract class, with no members of its own.
 */
package lib.widget;

public abstract class BaseTabHost {
}
