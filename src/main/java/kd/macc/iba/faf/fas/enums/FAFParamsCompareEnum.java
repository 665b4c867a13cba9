/*
 * How an index's dimension condition compares (the numbers of the iba_comparetype base data):
 * 0 equal to, 1 between, 2 not equal to, A matching a variable. The text is the pattern that
 * describes a condition; index calculation, the index filter dialogs and the data services use it.
 */
package kd.macc.iba.faf.fas.enums;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.orm.query.QFilter;

/**
 * 指标维度条件的比较方式，编码即比较方式基础资料（iba_comparetype）的编码
 * <p>
 * getText 是条件描述的格式串，%s 处填入维度值的显示文本。
 * </p>
 */
public enum FAFParamsCompareEnum {

    COMPARE_IN_0("0", "等于 %s", "FAFParamsCompareEnum_0"),
    COMPARE_DATE_BETWEEN_AND_1("1", "介于 %s", "FAFParamsCompareEnum_1"),
    COMPARE_NOT_IN_2("2", "不等于 %s", "FAFParamsCompareEnum_2"),
    COMPARE_MATCHING_A("A", "匹配变量 %s", "FAFParamsCompareEnum_3");

    /** 比较方式基础资料 */
    public static final String ENTITY = "iba_comparetype";

    private final String code;
    private final String text;
    private final String resKey;

    FAFParamsCompareEnum(String code, String text, String resKey) {
        this.code = code;
        this.text = text;
        this.resKey = resKey;
    }

    public String getCode() {
        return code;
    }

    public String getText() {
        return ResManager.loadKDString(text, resKey, "macc-iba-common");
    }

    /**
     * 比较方式基础资料中编码为本比较方式的记录主键，没有该记录时为 0
     */
    public Long getId() {
        DynamicObject row = QueryServiceHelper.queryOne(ENTITY, "id", new QFilter("number", "=", code).toArray());
        return row == null ? Long.valueOf(0L) : Long.valueOf(row.getLong("id"));
    }

    /**
     * 与本比较方式相同：参数为本枚举、比较方式基础资料的记录，或比较方式编码
     */
    public boolean eq(Object value) {
        if (value instanceof FAFParamsCompareEnum) {
            return this == value;
        }
        if (value instanceof DynamicObject) {
            return code.equals(((DynamicObject) value).getString("number"));
        }
        return value != null && code.equals(String.valueOf(value).trim());
    }

    /**
     * 按编码取比较方式，未知编码返回 null
     */
    public static FAFParamsCompareEnum getEnum(String code) {
        for (FAFParamsCompareEnum value : values()) {
            if (value.eq(code)) {
                return value;
            }
        }
        return null;
    }
}
