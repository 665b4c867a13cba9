/*
 * Field types that a non-base-data field's default value can have (text, date, combo, multi-select
 * combo): the code is the field that edits such a default in the default-value dialog, and the
 * class is the one the stored default is read back into.
 */
package kd.macc.iba.faf.enums;

import kd.macc.iba.faf.designer.field.DefaultCombo;
import kd.macc.iba.faf.designer.field.DefaultDate;
import kd.macc.iba.faf.designer.field.DefaultText;

/**
 * 非基础资料字段默认值的字段类型：code 是默认值界面上编辑该类型的字段标识，
 * clazz 是该类型默认值反序列化用的类
 */
public enum MultiFuncFieldSelectEnum {

    TEXT("textfield", DefaultText.class),
    DATE("datefield", DefaultDate.class),
    COMBO("combofield", DefaultCombo.class),
    MULCOMBO("mulcombofield", DefaultCombo.class);

    private final String code;
    private final Class<?> clazz;

    MultiFuncFieldSelectEnum(String code, Class<?> clazz) {
        this.code = code;
        this.clazz = clazz;
    }

    public String getCode() {
        return code;
    }

    public Class<?> getClazz() {
        return clazz;
    }
}
