/*
 * Empty abstract class with no members or behaviour of its own.
 */
package app.activity;

public abstract class ResizeTabBase {

}
