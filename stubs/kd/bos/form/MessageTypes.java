// Stands in for the platform's MessageTypes: the look of a message box.
package kd.bos.form;

public enum MessageTypes {
    Default
}
