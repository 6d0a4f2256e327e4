/*
 * Declares an empty abstract base type with no members or behavior.
 */
package app.activity;

public abstract class EditorBaseTool {

}
