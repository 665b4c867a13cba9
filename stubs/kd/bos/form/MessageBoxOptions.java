// Stands in for the platform's MessageBoxOptions: the buttons of a message or confirm box.
package kd.bos.form;

public enum MessageBoxOptions {
    None, OK, OKCancel, YesNo
}
