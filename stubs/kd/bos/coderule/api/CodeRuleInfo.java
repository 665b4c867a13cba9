// Stands in for the platform's CodeRuleInfo: one numbering rule of a business object.
package kd.bos.coderule.api;

import java.io.Serializable;

public class CodeRuleInfo implements Serializable {
    private static final long serialVersionUID = 1L;

    private String id;
    private String number;
    private String name;
    private String bizObjectId;
    private boolean enable = true;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getBizObjectId() {
        return bizObjectId;
    }

    public void setBizObjectId(String bizObjectId) {
        this.bizObjectId = bizObjectId;
    }

    public boolean isEnable() {
        return enable;
    }

    public void setEnable(boolean enable) {
        this.enable = enable;
    }
}
