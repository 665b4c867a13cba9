// Stands in for the platform's MulComboEdit: the editor of a multi-select combo field.
package kd.bos.form.field;

public class MulComboEdit extends ComboEdit {
}
