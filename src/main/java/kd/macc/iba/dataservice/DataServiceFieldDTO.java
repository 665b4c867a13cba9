/*
 * A field that the field picker (iba_fieldselect) hands back to the data service form: its number
 * in the model's table, its name and its data type (DataServiceTypeEnum code).
 */
package kd.macc.iba.dataservice;

import java.io.Serializable;

public class DataServiceFieldDTO implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String fieldNumber;
    private final String fieldName;
    private final String fieldType;

    public DataServiceFieldDTO(String fieldNumber, String fieldName, String fieldType) {
        this.fieldNumber = fieldNumber;
        this.fieldName = fieldName;
        this.fieldType = fieldType;
    }

    public String getFieldNumber() {
        return fieldNumber;
    }

    public String getFieldName() {
        return fieldName;
    }

    public String getFieldType() {
        return fieldType;
    }
}
