/*
 * One field mapping of a scene data filter: the bill (scene) field and the field of the Qing
 * analysis data table it stands for.
 */
package kd.macc.iba.scene.model;

import java.io.Serializable;

public class FieldMap implements Serializable {

    private static final long serialVersionUID = 1L;

    /** 单据字段 */
    private String billField;
    /** 单据字段名称 */
    private String billFieldName;
    /** 轻分析数据表字段 */
    private String qingField;
    /** 轻分析数据表字段名称 */
    private String qingFieldName;

    public FieldMap() {
    }

    public FieldMap(String billField, String billFieldName, String qingField, String qingFieldName) {
        this.billField = billField;
        this.billFieldName = billFieldName;
        this.qingField = qingField;
        this.qingFieldName = qingFieldName;
    }

    public String getBillField() {
        return billField;
    }

    public void setBillField(String billField) {
        this.billField = billField;
    }

    public String getBillFieldName() {
        return billFieldName;
    }

    public void setBillFieldName(String billFieldName) {
        this.billFieldName = billFieldName;
    }

    public String getQingField() {
        return qingField;
    }

    public void setQingField(String qingField) {
        this.qingField = qingField;
    }

    public String getQingFieldName() {
        return qingFieldName;
    }

    public void setQingFieldName(String qingFieldName) {
        this.qingFieldName = qingFieldName;
    }
}
