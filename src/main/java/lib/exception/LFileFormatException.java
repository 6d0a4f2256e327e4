/*
 * Error for input in an unexpected format, with the message "format: value".
 */
package lib.exception;

import android.content.Context;

import app.storage2.TemplateFormatter;

import app.stringkeys.ResourceUtils;

public class LFileFormatException extends LException {
    private final String format;
    private final String value;

    public LFileFormatException(String format, String value) {
        super(format + ": " + value);
        this.format = format;
        this.value = value;
    }

    @Override
    public CharSequence localize(Context context, CharSequence charSequence) {
        // Fills only the "format" placeholder of template resource 23, so the value never appears
        // in the localized text and the fallback is ignored.
        TemplateFormatter formatter = new TemplateFormatter(ResourceUtils.getString(context, 23));
        formatter.set("format", this.format);
        return formatter.format();
    }
}
