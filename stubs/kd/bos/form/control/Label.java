// Stands in for the platform's Label: a text shown on the form.
package kd.bos.form.control;

public class Label extends Control {

    private String text;

    public void setText(String text) {
        this.text = text;
        addAction("setText " + key + " " + text);
    }
}
