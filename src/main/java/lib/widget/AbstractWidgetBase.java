/*
 * An empty abstract class that declares no fields or methods.
 */
package lib.widget;

public abstract class AbstractWidgetBase {}
