/*
 * Variables that a "matching variable" dimension condition can use, worked out from the current
 * request; for now only the current organisation. Index calculation reads their values and the
 * condition dialogs offer them as combo items.
 */
package kd.macc.iba.faf.fas.enums;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.field.ComboItem;

/**
 * 匹配变量：维度条件按比较方式“匹配变量”取值时，由当前请求换算出的维度成员
 */
public enum FAFSystemVariableEnum {

    CURRENT_ORG("currentorg", "当前组织", "FAFSystemVariableEnum_0");

    private final String key;
    private final String caption;
    private final String resKey;

    FAFSystemVariableEnum(String key, String caption, String resKey) {
        this.key = key;
        this.caption = caption;
        this.resKey = resKey;
    }

    public String getKey() {
        return key;
    }

    public String getCaption() {
        return ResManager.loadKDString(caption, resKey, "macc-iba-common");
    }

    /**
     * 变量在当前请求下的取值（维度成员主键）
     */
    public List<Object> getValues() {
        switch (this) {
            case CURRENT_ORG:
                return Collections.singletonList(Long.valueOf(RequestContext.get().getOrgId()));
            default:
                return Collections.emptyList();
        }
    }

    /**
     * 按变量标识取变量，未知标识返回 null
     */
    public static FAFSystemVariableEnum getEnum(String key) {
        for (FAFSystemVariableEnum value : values()) {
            if (value.key.equals(key)) {
                return value;
            }
        }
        return null;
    }

    /**
     * 供选择的下拉项，值为变量标识
     */
    public static List<ComboItem> getComboItems() {
        List<ComboItem> items = new ArrayList<>(values().length);
        for (FAFSystemVariableEnum value : values()) {
            items.add(new ComboItem(new LocaleString(value.getCaption()), value.key));
        }
        return items;
    }
}
