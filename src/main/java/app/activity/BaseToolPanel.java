/*
 * Empty abstract type that declares no fields, constructors or methods.
 */
package app.activity;

public abstract class BaseToolPanel {
}
