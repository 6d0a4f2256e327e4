/*
 * Callback type that receives the shape whose state changed.
 */
package app.shape;

public abstract class ChangeListener {
    public abstract void onChanged(BaseShape shape);
}
