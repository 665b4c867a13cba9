// Stands in for the platform's FormMetadata: a form's metadata (number, name, kind and the id of its main entity).
package kd.bos.metadata.form;

import kd.bos.metadata.AbstractMetadata;

public class FormMetadata extends AbstractMetadata {

    private Long entityId;
    private String kind;

    public Long getEntityId() {
        return entityId;
    }

    public void setEntityId(Long entityId) {
        this.entityId = entityId;
    }

    public void setKind(String kind) {
        this.kind = kind;
    }
}
