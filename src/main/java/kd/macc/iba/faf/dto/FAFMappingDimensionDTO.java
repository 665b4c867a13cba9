/*
 * One dimension on a side (source or target) of a mapping relationship: the dimension record's
 * id, number, name and type (DimensionTypeEnum code), the field that holds it in the mapping
 * rows ("source_<number>" or "target_<number>"), the entity of its members (base data), the group
 * of its members (assistant data) and its items (enumeration: value -> title).
 */
package kd.macc.iba.faf.dto;

import java.io.Serializable;
import java.util.LinkedHashMap;

public class FAFMappingDimensionDTO implements Serializable {

    private static final long serialVersionUID = 1L;

    private Long pkId;
    private String number;
    private String name;
    private String type;
    private String fieldNumber;
    private String baseDataSourceNumber;
    private Long assistantDataTypeId;
    private LinkedHashMap<String, String> enumMap = new LinkedHashMap<>();

    public Long getPkId() {
        return pkId;
    }

    public void setPkId(Long pkId) {
        this.pkId = pkId;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getFieldNumber() {
        return fieldNumber;
    }

    public void setFieldNumber(String fieldNumber) {
        this.fieldNumber = fieldNumber;
    }

    public String getBaseDataSourceNumber() {
        return baseDataSourceNumber;
    }

    public void setBaseDataSourceNumber(String baseDataSourceNumber) {
        this.baseDataSourceNumber = baseDataSourceNumber;
    }

    public Long getAssistantDataTypeId() {
        return assistantDataTypeId;
    }

    public void setAssistantDataTypeId(Long assistantDataTypeId) {
        this.assistantDataTypeId = assistantDataTypeId;
    }

    public LinkedHashMap<String, String> getEnumMap() {
        return enumMap;
    }

    public void setEnumMap(LinkedHashMap<String, String> enumMap) {
        this.enumMap = enumMap == null ? new LinkedHashMap<>() : enumMap;
    }
}
