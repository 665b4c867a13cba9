/*
 * Constants shared by the index classes: the precision stored when none is set (also the largest
 * scale of a calculation), the default display scale, the field-name prefix of an index in a
 * calculation result, and the index entity.
 */
package kd.macc.iba.faf.fas;

/**
 * 指标的常量
 */
public final class FAFIndexConstants {

    /**
     * 未设置精度时存储的精度值；也是计算的最大小数位数
     */
    public static final Integer EMPTY_PRECISION = 20;

    /**
     * 未设置精度时结果展示的小数位数
     */
    public static final int DEFAULT_SCALE = 2;

    /**
     * 指标在计算结果中的字段名前缀：字段名为前缀加指标编码
     */
    public static final String INDEX_FIELD_PREFIX = "_index_";

    /** 指标实体 */
    public static final String ENTITY_INDEX = "iba_fasindex";

    private FAFIndexConstants() {
    }
}
