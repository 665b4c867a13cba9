/*
 * Formats an index value for display: rounded to the index's precision (two places when none is
 * set) and written as a plain number. The value-tree report and the compose tree service use it.
 */
package kd.macc.iba.formplugin.valuetree.helper;

import java.math.BigDecimal;
import java.math.RoundingMode;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 指标值的展示转换
 */
public class IndexHelper {

    /** 指标未设置精度时的精度值 */
    private static final int EMPTY_PRECISION = 20;
    private static final int DEFAULT_SCALE = 2;

    private IndexHelper() {
    }

    /**
     * 按指标精度（precision，未设置时 2 位）四舍五入后以普通数字文本给出；空值为 null，非数字原样返回
     *
     * @param fasIndex 指标（iba_fasindex）
     * @param value    指标值
     */
    public static String convertIndexValue(DynamicObject fasIndex, String value) {
        if (value == null || value.trim().isEmpty()) {
            return null;
        }
        BigDecimal number;
        try {
            number = new BigDecimal(value.trim());
        } catch (NumberFormatException e) {
            return value;
        }
        return number.setScale(getScale(fasIndex), RoundingMode.HALF_UP).toPlainString();
    }

    public static int getScale(DynamicObject fasIndex) {
        if (fasIndex == null) {
            return DEFAULT_SCALE;
        }
        String precision = fasIndex.getString("precision");
        if (precision == null || precision.trim().isEmpty()) {
            return DEFAULT_SCALE;
        }
        try {
            int scale = Integer.parseInt(precision.trim());
            return scale < 0 || scale == EMPTY_PRECISION ? DEFAULT_SCALE : scale;
        } catch (NumberFormatException e) {
            return DEFAULT_SCALE;
        }
    }
}
