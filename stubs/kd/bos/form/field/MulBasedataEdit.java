// Stands in for the platform's MulBasedataEdit: the editor of a multi-select basedata field.
package kd.bos.form.field;

public class MulBasedataEdit extends BasedataEdit {

    @Override
    protected boolean isMultiSelect() {
        return true;
    }
}
