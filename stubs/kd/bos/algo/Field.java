// Stands in for the platform's algo Field: one column of a DataSet (name, alias and DataType).
package kd.bos.algo;

import java.io.Serializable;

public class Field implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String name;
    private final String alias;
    private final DataType dataType;

    public Field(String alias, DataType dataType) {
        this(alias, dataType, alias);
    }

    public Field(String name, DataType dataType, String alias) {
        this.name = name;
        this.dataType = dataType == null ? DataType.AnyType : dataType;
        this.alias = alias == null ? name : alias;
    }

    public String getName() {
        return name;
    }

    public String getAlias() {
        return alias;
    }

    public DataType getDataType() {
        return dataType;
    }

    @Override
    public String toString() {
        return name + ":" + dataType;
    }
}
