/*
 * Declares a contract for receiving a color value and for being dismissed.
 */
package lib.widget;

public interface PickerDialog {
	void setPickerColor(int color);
	void dismiss();
}
