// Stands in for the platform's ComboPropShowStyle: how a combo value is shown.
package kd.bos.entity;

public enum ComboPropShowStyle {
    Title(0), Value(1);

    private final int value;

    ComboPropShowStyle(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
