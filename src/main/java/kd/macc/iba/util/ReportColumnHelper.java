/*
 * Builds report grid columns that are not taken from a model field: plain text columns such as a
 * trace link or the hidden id columns a drill-down needs.
 */
package kd.macc.iba.util;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.report.ReportColumn;

public class ReportColumnHelper {

    /** 文本列 */
    public static final String TYPE_TEXT = "text";

    private ReportColumnHelper() {
    }

    /**
     * 创建文本列
     *
     * @param fieldKey 列标识
     * @param caption 列标题
     * @param hyperlink 是否显示为超链接
     * @param hide 是否隐藏
     */
    public static ReportColumn createTextColumn(String fieldKey, String caption, boolean hyperlink, boolean hide) {
        ReportColumn column = new ReportColumn();
        column.setFieldKey(fieldKey);
        column.setCaption(new LocaleString(caption));
        column.setFieldType(TYPE_TEXT);
        column.setHyperlink(hyperlink);
        column.setHide(hide);
        return column;
    }
}
