// Stands in for the platform's Lang: the languages, with the current one taken from a setting.
package kd.bos.lang;

public enum Lang {
    zh_CN, zh_TW, en_US;

    /** The language of this process: setting "iba.lang" (default zh_CN). */
    public static Lang get() {
        String name = System.getProperty("iba.lang", "zh_CN");
        for (Lang lang : values()) {
            if (lang.name().equals(name)) {
                return lang;
            }
        }
        return zh_CN;
    }
}
