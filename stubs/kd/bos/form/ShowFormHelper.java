// Stands in for the platform's ShowFormHelper: helpers around show parameters.
package kd.bos.form;

public class ShowFormHelper {
    private ShowFormHelper() {
    }

    public static String getBizAppId(FormShowParameter parameter) {
        return parameter == null ? null : parameter.getAppId();
    }
}
