// Stands in for the platform's BasedataField: a basedata field's design with the entity it refers to, edited by a BasedataEdit.
package kd.bos.metadata.entity.commonfield;

import java.util.Map;

import kd.bos.form.control.Control;
import kd.bos.form.field.BasedataEdit;

public class BasedataField extends Field {

    private String baseEntityId;

    public void setBaseEntityId(String baseEntityId) {
        this.baseEntityId = baseEntityId;
    }

    @Override
    public String getType() {
        return "basedata";
    }

    @Override
    public Control createEditor() {
        return new BasedataEdit();
    }

    @Override
    public Map<String, Object> createEditorMeta() {
        Map<String, Object> meta = super.createEditorMeta();
        meta.put("baseEntityId", baseEntityId);
        return meta;
    }
}
