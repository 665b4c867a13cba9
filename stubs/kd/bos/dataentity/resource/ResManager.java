// Stands in for the platform's ResManager: returns the given text, formatted with its arguments.
package kd.bos.dataentity.resource;

import java.text.MessageFormat;

public class ResManager {

    public static String loadKDString(String text, String key, String project, Object... args) {
        if (text == null || args == null || args.length == 0) {
            return text;
        }
        String result = text;
        if (result.contains("{0") || result.matches("(?s).*\\{\\d+\\}.*")) {
            try {
                result = MessageFormat.format(result.replace("'", "''"), args);
            } catch (IllegalArgumentException e) {
                result = text;
            }
        }
        if (result.contains("%")) {
            try {
                result = String.format(result, args);
            } catch (java.util.IllegalFormatException e) {
                // text with a plain percent sign: keep it as it is
            }
        }
        return result;
    }
}
