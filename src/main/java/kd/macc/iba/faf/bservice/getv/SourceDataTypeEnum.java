/*
 * Where a get-value model takes its data from (its sourcedatatype): business bills joined by a
 * join relation ("0"), a light-modeling metric model ("1") or a ChatBI dataset ("2").
 */
package kd.macc.iba.faf.bservice.getv;

import kd.bos.dataentity.resource.ResManager;

public enum SourceDataTypeEnum {

    BILL("0", "业务单据"),
    QING_MODELER("1", "轻建模指标模型"),
    CHATBI_DATASET("2", "ChatBI数据集");

    private final String code;
    private final String name;

    SourceDataTypeEnum(String code, String name) {
        this.code = code;
        this.name = name;
    }

    public String getCode() {
        return code;
    }

    public String getName() {
        return ResManager.loadKDString(name, "SourceDataTypeEnum_" + code, "macc-iba-formplugin");
    }

    /**
     * The type of that code; a blank code is a bill source, an unknown one gives null.
     */
    public static SourceDataTypeEnum getEnum(String code) {
        if (code == null || code.trim().isEmpty()) {
            return BILL;
        }
        for (SourceDataTypeEnum type : values()) {
            if (type.code.equals(code.trim())) {
                return type;
            }
        }
        return null;
    }
}
