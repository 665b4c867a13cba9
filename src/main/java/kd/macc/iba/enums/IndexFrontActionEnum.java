/*
 * Actions the server sends to the index value tree's front-end control; "init" hands it the tree to
 * show. IndexAnalysisRptPlugin uses it.
 */
package kd.macc.iba.enums;

/**
 * 后端发往指标价值树前端控件的动作
 */
public enum IndexFrontActionEnum {

    INIT("init");

    private final String code;

    IndexFrontActionEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }

    public static IndexFrontActionEnum getEnum(String code) {
        for (IndexFrontActionEnum value : values()) {
            if (value.code.equals(code)) {
                return value;
            }
        }
        return null;
    }
}
