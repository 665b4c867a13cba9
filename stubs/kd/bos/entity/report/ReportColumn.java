// Stands in for the platform's ReportColumn: one column of a report grid: field key, caption, type and display options.
package kd.bos.entity.report;

import kd.bos.dataentity.entity.LocaleString;

public class ReportColumn extends AbstractReportColumn {

    private static final long serialVersionUID = 1L;

    private String fieldKey;
    private LocaleString caption;
    private String fieldType;
    private String entityId;
    private boolean hyperlink;
    private int scale;
    private boolean zeroShow;
    private int checkBoxReportShowStyle;

    /** A column of a basedata field, showing the referenced data of the given entity. */
    public static ReportColumn createBaseDataColumn(String fieldKey, String entityId) {
        ReportColumn column = new ReportColumn();
        column.setFieldKey(fieldKey);
        column.setFieldType("basedata");
        column.setEntityId(entityId);
        return column;
    }

    public String getFieldKey() {
        return fieldKey;
    }

    public void setFieldKey(String fieldKey) {
        this.fieldKey = fieldKey;
    }

    public LocaleString getCaption() {
        return caption;
    }

    public void setCaption(LocaleString caption) {
        this.caption = caption;
    }

    public String getFieldType() {
        return fieldType;
    }

    public void setFieldType(String fieldType) {
        this.fieldType = fieldType;
    }

    public String getEntityId() {
        return entityId;
    }

    public void setEntityId(String entityId) {
        this.entityId = entityId;
    }

    public boolean isHyperlink() {
        return hyperlink;
    }

    public void setHyperlink(boolean hyperlink) {
        this.hyperlink = hyperlink;
    }

    public void setScale(int scale) {
        this.scale = scale;
    }

    public void setZeroShow(boolean zeroShow) {
        this.zeroShow = zeroShow;
    }

    public void setCheckBoxReportShowStyle(int checkBoxReportShowStyle) {
        this.checkBoxReportShowStyle = checkBoxReportShowStyle;
    }

    @Override
    public String toString() {
        return fieldKey + ":" + fieldType;
    }
}
