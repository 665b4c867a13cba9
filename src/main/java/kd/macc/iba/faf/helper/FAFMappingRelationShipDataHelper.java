/*
 * Mapping relationships (iba_mappingrelationship) between dimensions of an analysis system: the
 * dimensions of each side (sourcedim, targetdim) as the mapping rows and sheets use them.
 */
package kd.macc.iba.faf.helper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.iba.faf.bservice.system.Dimension;
import kd.macc.iba.faf.dto.FAFMappingDimensionDTO;
import kd.macc.iba.faf.enums.DimensionTypeEnum;
import kd.macc.iba.faf.enums.RelationShipMappingDimensionEnum;

public class FAFMappingRelationShipDataHelper {

    public static final String ENTITY = "iba_mappingrelationship";

    private FAFMappingRelationShipDataHelper() {
    }

    /**
     * The mapping relationships (id, number, anasystem) of those analysis systems.
     */
    public static DynamicObjectCollection queryMappingByAnaSystem(Object[] anaSystemIds) {
        return QueryServiceHelper.query(ENTITY, "id,number,anasystem", new QFilter[]{new QFilter("anasystem", "in", anaSystemIds)});
    }

    /**
     * The dimensions chosen on one side of the mapping in the form, in their order; the field of
     * each in the mapping rows is the side's code, "_" and the dimension number.
     */
    public static List<FAFMappingDimensionDTO> getDimensionList(IDataModel model, RelationShipMappingDimensionEnum side) {
        // The side's dimensions are read from the field named by its code plus "dim"; any value
        // other than a collection yields an empty list.
        Object value = model.getValue(side.getCode() + "dim");
        List<FAFMappingDimensionDTO> list = new ArrayList<>();
        if (!(value instanceof DynamicObjectCollection)) {
            return list;
        }
        for (DynamicObject row : (DynamicObjectCollection) value) {
            // Rows of a multi-select collection hold the dimension under fbasedataid; a row
            // without that property is taken as the dimension itself, and a null reference is
            // skipped.
            Object ref = row.containsProperty("fbasedataid") ? row.get("fbasedataid") : row;
            if (ref == null) {
                continue;
            }
            // When fbasedataid is not an object, the dimension is created from the id in
            // fbasedataid_id.
            Dimension dimension = Dimension.create(ref instanceof DynamicObject ? ref : row.get("fbasedataid_id"));
            list.add(toDTO(dimension, side));
        }
        return list;
    }

    private static FAFMappingDimensionDTO toDTO(Dimension dimension, RelationShipMappingDimensionEnum side) {
        FAFMappingDimensionDTO dto = new FAFMappingDimensionDTO();
        dto.setPkId(dimension.getID());
        dto.setNumber(dimension.getNumber());
        dto.setName(dimension.getName());
        String type = dimension.getDimensiontypeCode();
        dto.setType(type);
        // For a side code s and dimension number org, the row field is s_org.
        dto.setFieldNumber(side.getCode() + "_" + dimension.getNumber());
        // Types other than the three below carry only the basic fields set above.
        DimensionTypeEnum typeEnum = DimensionTypeEnum.getEnum(type);
        if (typeEnum == DimensionTypeEnum.DATABASE) {
            // Base-data dimensions point at their own source entity.
            dto.setBaseDataSourceNumber(dimension.getSourceEntityNumber());
        } else if (typeEnum == DimensionTypeEnum.ASSISTANTDATA) {
            // Assistant-data dimensions point at the shared assistant data entity, and the
            // assistantsource group id narrows it to one type; it is converted to Long through its
            // string form and is null when unset.
            dto.setBaseDataSourceNumber(Dimension.ASSISTANT_DATA_ENTITY);
            Object group = dimension.getDynamic().get("assistantsource");
            Object groupId = group instanceof DynamicObject ? ((DynamicObject) group).getPkValue() : group;
            dto.setAssistantDataTypeId(groupId == null ? null : Long.valueOf(String.valueOf(groupId)));
        } else if (typeEnum == DimensionTypeEnum.DENUMS) {
            // Enumeration items map value to name, in item order; an item without a name shows its
            // value.
            LinkedHashMap<String, String> items = new LinkedHashMap<>();
            for (ValueMapItem item : dimension.getComboItems()) {
                items.put(item.getValue(), item.getName() == null ? item.getValue() : item.getName().toString());
            }
            dto.setEnumMap(items);
        }
        return dto;
    }
}
