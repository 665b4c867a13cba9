/*
 * Holds the entity number and bill id used for scene analysis; the no-argument constructor leaves
 * both null, which is what the floating layer plugin returns when its parameters are missing or
 * invalid.
 */
package kd.macc.iba.formplugin.assistant.dto;

/**
 * 悬浮窗参数
 */
public class IBAFloatLayerFormCustomParam {
    private String entityNumber;
    private String billId;

    public IBAFloatLayerFormCustomParam() {
    }

    public IBAFloatLayerFormCustomParam(String entityNumber, String billId) {
        this.entityNumber = entityNumber;
        this.billId = billId;
    }

    public String getEntityNumber() {
        return entityNumber;
    }

    public void setEntityNumber(String entityNumber) {
        this.entityNumber = entityNumber;
    }

    public String getBillId() {
        return billId;
    }

    public void setBillId(String billId) {
        this.billId = billId;
    }
}
