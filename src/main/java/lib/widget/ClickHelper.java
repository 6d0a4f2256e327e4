/*
 * Answers stepper permission checks; allowStep ignores its argument and always returns false.
 */
package lib.widget;

public abstract class ClickHelper {

    public static boolean allowStep(StepperView.StepperListener stepStateListener) {
        return false;
    }
}
