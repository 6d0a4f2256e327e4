/*
 * Error whose message is the given state prefixed with "ExternalStorageState: ".
 */
package lib.exception;

public class LExternalStorageNoneException extends LException {
    public LExternalStorageNoneException(String state) {
        super("ExternalStorageState: " + state);
    }
}
