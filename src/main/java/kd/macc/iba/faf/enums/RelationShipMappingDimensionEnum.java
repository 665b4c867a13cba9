/*
 * The two sides of a mapping relation, source and target dimension; the code names the matching
 * entry of the mapping relation. The mapping-relation forms and FAFMappingRelationShipDataHelper
 * use it.
 */
package kd.macc.iba.faf.enums;

/**
 * 映射关系的维度一侧：源维度或目标维度，code 为映射关系上对应分录的标识
 */
public enum RelationShipMappingDimensionEnum {

    SOURCE("source"),
    TARGET("target");

    private final String code;

    RelationShipMappingDimensionEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
