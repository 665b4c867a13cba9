// Stands in for the platform's QingFieldType: the column types of the analysis client, with their numbers.
package kd.bos.entity.qing;

public enum QingFieldType {
    Int(2), Number(3), String(4), Date(5), DateTime(6), Boolean(7);

    private final int number;

    QingFieldType(int number) {
        this.number = number;
    }

    public int toNumber() {
        return number;
    }
}
