// Stands in for the platform's Button: a button of the form; click() plays a click.
package kd.bos.form.control;

public class Button extends Control {

    private String caption;

    public void setCaption(String caption) {
        this.caption = caption;
        addAction("setCaption " + key + " " + caption);
    }
}
