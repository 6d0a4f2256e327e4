package app.activity;

/**
 * Common base type; it declares no members.
 */
public abstract class EditorBase {
}
