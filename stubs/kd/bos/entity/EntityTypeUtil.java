// Stands in for the platform's EntityTypeUtil: filter columns of an entity type.
package kd.bos.entity;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.DateProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.IntegerProp;
import kd.bos.entity.property.LongProp;
import kd.bos.entity.property.MulBasedataProp;

public class EntityTypeUtil {

    /**
     * One column per field ("fieldName", "caption", "type"): the entity's fields, its entries'
     * fields as "entry.field", and for a basedata field also its ".number" and ".name".
     */
    public static List<Map<String, Object>> createFilterColumns(GetFilterFieldsParameter parameter) {
        List<Map<String, Object>> columns = new ArrayList<>();
        addColumns(parameter.getMainEntityType(), "", columns);
        return columns;
    }

    /** The filter columns of an entity type, as createFilterColumns gives them. */
    public List<Map<String, Object>> getFilterColumns(MainEntityType entityType) {
        return createFilterColumns(new GetFilterFieldsParameter(entityType));
    }

    private static void addColumns(DynamicObjectType type, String prefix, List<Map<String, Object>> columns) {
        for (IDataEntityProperty prop : type.getProperties()) {
            String name = prefix + prop.getName();
            if (prop instanceof EntryProp) {
                addColumns(((EntryProp) prop).getDynamicCollectionItemPropertyType(), name + ".", columns);
                continue;
            }
            if ("seq".equals(prop.getName()) && !prefix.isEmpty()) {
                continue;
            }
            columns.add(column(name, prop.getDisplayName().toString(), typeOf(prop)));
            if (prop instanceof BasedataProp || prop instanceof MulBasedataProp) {
                String caption = prop.getDisplayName().toString();
                columns.add(column(name + ".number", caption + ".number", "text"));
                columns.add(column(name + ".name", caption + ".name", "text"));
            }
        }
    }

    private static Map<String, Object> column(String fieldName, String caption, String type) {
        Map<String, Object> column = new LinkedHashMap<>();
        column.put("fieldName", fieldName);
        column.put("caption", caption);
        column.put("type", type);
        return column;
    }

    private static String typeOf(IDataEntityProperty prop) {
        if (prop instanceof BasedataProp || prop instanceof MulBasedataProp) {
            return "basedata";
        }
        if (prop instanceof ComboProp) {
            return "combo";
        }
        if (prop instanceof DateProp) {
            return "date";
        }
        if (prop instanceof DecimalProp || prop instanceof IntegerProp || prop instanceof LongProp) {
            return "number";
        }
        if (prop instanceof BooleanProp) {
            return "boolean";
        }
        return "text";
    }
}
