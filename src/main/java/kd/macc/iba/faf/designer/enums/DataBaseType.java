/*
 * The database an analysis model keeps its tables in (field databasetype): the default database
 * (a blank value counts as it) or ClickHouse, whose table number is kept in tablenumberck.
 */
package kd.macc.iba.faf.designer.enums;

public enum DataBaseType {

    DEFAULT("0"),
    ClickHouse("1");

    private final String code;

    DataBaseType(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
