// Stands in for the platform's TextEdit: the editor of a text field.
package kd.bos.form.field;

public class TextEdit extends FieldEdit {
}
