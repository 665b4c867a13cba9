// Stands in for the platform's JavaTypeParseChecker: parses a filter value text into a number, or refuses it with a business error.
package kd.bos.entity.filter;

import java.math.BigDecimal;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;

public class JavaTypeParseChecker {

    private JavaTypeParseChecker() {
    }

    public static int parseInt(String text) {
        try {
            return Integer.parseInt(text == null ? "" : text.trim());
        } catch (NumberFormatException e) {
            throw new KDBizException(String.format(ResManager.loadKDString("“%s”不是整数。", "JavaTypeParseChecker_0", "bos-entity-core"), text));
        }
    }

    public static BigDecimal parseBigDecimal(String text) {
        try {
            return new BigDecimal(text == null ? "" : text.trim());
        } catch (NumberFormatException e) {
            throw new KDBizException(String.format(ResManager.loadKDString("“%s”不是数值。", "JavaTypeParseChecker_1", "bos-entity-core"), text));
        }
    }
}
