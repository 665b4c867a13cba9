/*
 * Field types that can be chosen when a sync scheme turns columns into rows; for now only the
 * measure field. SyncdataschemaCol2RowPlugin offers it.
 */
package kd.macc.iba.faf.enums;

import kd.bos.dataentity.resource.ResManager;

/**
 * 同步方案列转行时可选的字段类型
 */
public enum SelectTypeEnum {

    MEASUREFIELD("measurefield", "度量字段", "SelectTypeEnum_0");

    private final String code;
    private final String text;
    private final String resKey;

    SelectTypeEnum(String code, String text, String resKey) {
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
}
