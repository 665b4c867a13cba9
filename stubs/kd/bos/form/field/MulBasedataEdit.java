// Stands in for the platform's MulBasedataEdit: the editor of a multi-select basedata field.
package kd.bos.form.field;

public class MulBasedataEdit extends BasedataEdit {

    /** Entity number of the basedata the multi-select field refers to. */
    @Override
    public String getBaseEntityNumber() {
        kd.bos.dataentity.metadata.IDataEntityProperty property = findProperty();
        return property instanceof kd.bos.entity.property.MulBasedataProp
                ? ((kd.bos.entity.property.MulBasedataProp) property).getBaseEntityId() : super.getBaseEntityNumber();
    }

    @Override
    protected boolean isMultiSelect() {
        return true;
    }
}
