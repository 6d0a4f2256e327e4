/*
 * Declares an empty abstract class with no members or behavior.
 */
package lib.widget;

public abstract class WidgetBase {}
