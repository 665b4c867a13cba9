/*
 * What the index condition editor is opened with: the source model (type and id), its entity,
 * the stored condition JSON and whether the editor is read-only.
 */
package kd.macc.iba.faf.bservice;

import java.io.Serializable;

public class ConditionViewParam implements Serializable {

    private static final long serialVersionUID = 1L;

    private String modeltype;
    private Long modelId;
    private String entitynumber;
    private String complexJson;
    private String onlyView = "false";

    public String getModeltype() {
        return modeltype;
    }

    public void setModeltype(String modeltype) {
        this.modeltype = modeltype;
    }

    public Long getModelId() {
        return modelId;
    }

    public void setModelId(Long modelId) {
        this.modelId = modelId;
    }

    public String getEntitynumber() {
        return entitynumber;
    }

    public void setEntitynumber(String entitynumber) {
        this.entitynumber = entitynumber;
    }

    public String getComplexJson() {
        return complexJson;
    }

    public void setComplexJson(String complexJson) {
        this.complexJson = complexJson;
    }

    public String getOnlyView() {
        return onlyView;
    }
}
