// Stands in for the platform's FormulaEditHelper: inserts text into a formula editor's expression field.
package kd.bos.designer.botp;

import kd.bos.form.IFormView;

public class FormulaEditHelper {

    private FormulaEditHelper() {
    }

    /** Appends the text, set off by spaces, to the expression held in the field of the view's model. */
    public static void insertExpression(IFormView view, String controlKey, String fieldKey, String text) {
        Object old = view.getModel().getValue(fieldKey);
        String expression = old == null ? "" : old.toString().trim();
        view.getModel().setValue(fieldKey, expression.isEmpty() ? text : expression + " " + text);
    }
}
