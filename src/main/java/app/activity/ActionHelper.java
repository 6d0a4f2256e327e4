/*
 * Abstract holder with one static event handler whose body is empty.
 */
package app.activity;

public abstract class ActionHelper {
    public static void handleEvent(OrderDialog.OrderDialogListener event) {
    }

}
