/*
 * Subclass of LException adding no state or behaviour, distinguished only by type.
 */
package lib.exception;

public class LExternalStorageAccessException extends LException {
}
