/*
 * The fixed columns of an index model's data table besides its dimensions: the index, the value
 * type (original value or a comparison, FAFComparisonEnum codes) and the value. The constant's
 * name is the column's key.
 */
package kd.macc.iba.faf.designer.enums;

import kd.bos.dataentity.resource.ResManager;

public enum FieldLang {

    index_pk("指标", "FieldLang_0"),
    index_valuetype("数据类型", "FieldLang_1"),
    index_value("指标值", "FieldLang_2");

    private final String caption;
    private final String resKey;

    FieldLang(String caption, String resKey) {
        this.caption = caption;
        this.resKey = resKey;
    }

    public String getCaption() {
        return ResManager.loadKDString(caption, resKey, "macc-iba-formplugin");
    }
}
