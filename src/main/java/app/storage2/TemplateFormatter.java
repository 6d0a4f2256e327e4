package app.storage2;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Formatting data by placing them into a template.
 */
public class TemplateFormatter {
    /**
     * Matches {#name#} or {#name[from,to]#}; with several [from,to] groups only the last is
     * captured.
     */
    private static final Pattern PLACEHOLDER_PATTERN = Pattern.compile("\\{\\#(.+?)(\\[(\\d+)\\,(\\d+)\\])*\\#\\}");
    private final HashMap values = new HashMap();
    private final String template;

    /**
     * Creates formatter for the given template.
     */
    public TemplateFormatter(final String template) {
        this.template = template;
    }

    /**
     * Format the template, placeholders will be replaced by the value provided by {@link #set(String, String)}.
     */
    public String format() {
        final Matcher m = PLACEHOLDER_PATTERN.matcher(this.template);
        final StringBuilder sb = new StringBuilder();
        int offset = 0;
        while (m.find()) {
            // Unknown names are replaced by nothing.
            String replacement = (String) values.get(m.group(1));
            sb.append(template.substring(offset, m.start()));
            if (replacement != null) {
                final String extractExpressionFrom = m.group(3);
                final String extractExpressionTo = m.group(4);
                if (extractExpressionFrom != null && extractExpressionTo != null) {
                    final int length = replacement.length();
                    int from = 0;
                    try {
                        from = Integer.parseInt(extractExpressionFrom);
                    } catch (Exception ignore) {
                        // ignore (keep zero)
                    }
                    int to = 0;
                    try {
                        to = Integer.parseInt(extractExpressionTo);
                    } catch (Exception ignore) {
                        // ignore (keep zero)
                    }
                    // Indices are clamped to the value, and to is inclusive: "abcdef" with [1,3]
                    // gives "bcd"; with to past the end it gives the rest.
                    from = Math.min(Math.max(from, 0), length);
                    to = Math.min(Math.max(to, 0), length);
                    if (to < from) to = from;
                    // A from equal to the length gives an empty result.
                    if (to < length) ++to;
                    replacement = replacement.substring(from, to);
                }
                sb.append(replacement);
            }
            offset = m.end();
        }
        sb.append(template.substring(offset));
        return sb.toString();
    }

    /**
     * Adds placeholder to values map.
     *
     * @param f Placeholder ID.
     * @param v Value.
     */
    public void set(final String f, final String v) {
        values.put(f, v);
    }

    /**
     * Sets values from a map.
     *
     * @param values Values.
     */
    public void setAll(final Map values) {
        if (values != null) {
            this.values.putAll(values);
        }
    }
}
