// Stands in for the platform's LargeTextEdit: the editor of a large text field, whose detail button a form may replace.
package kd.bos.form.field;

public class LargeTextEdit extends TextEdit {
}
