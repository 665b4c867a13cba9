/*
 * Where the chat page was opened from, as its "entrance" event reports it: the desktop, a mobile
 * browser or the platform's own mobile app. DialogueFormPlugin checks for the app entrance.
 */
package kd.macc.iba.diagnosis.enums;

/**
 * 对话页面的入口（页面事件 entrance 的 sourceType）
 */
public enum H5EntranceEnum {

    PC("pc"),
    MOBILE("mobile"),
    COSMICAPP("cosmicapp");

    private final String code;

    H5EntranceEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }

    public static H5EntranceEnum getByCode(String code) {
        for (H5EntranceEnum entrance : values()) {
            if (entrance.code.equalsIgnoreCase(code)) {
                return entrance;
            }
        }
        return null;
    }
}
