// Stands in for the platform's ConfirmTypes: the look of a confirm box.
package kd.bos.form;

public enum ConfirmTypes {
    Default, Save, Delete
}
