// Stands in for the platform's Button: a button of the form; click() plays a click.
package kd.bos.form.control;

public class Button extends Control {
}
