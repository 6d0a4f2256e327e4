/*
 * Declares an empty abstract class with no fields or methods.
 */
package app.activity;

public abstract class AbstractPlaceholder {
}
