// Stands in for the platform's FormTreeBuilder: builds a filter grid's columns from an entity type's fields.
package kd.bos.metadata.treebuilder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.filter.CompareTypeDto;
import kd.bos.entity.filter.CompareTypeEnum;
import kd.bos.entity.property.EntryProp;

public class FormTreeBuilder {

    private FormTreeBuilder() {
    }

    /**
     * One column map per field of the main entity (and of the selected entries, as "entry.field"):
     * "fieldName", "fieldCaption", "type" (text, number, date, datetime, boolean, combo), "entityNumber"
     * and "compareTypes" (a list of CompareTypeDto fitting the type). A basedata field gives two text
     * columns, "field.number" and "field.name".
     */
    public static List<Map<String, Object>> buildFilterColumns(MainEntityType entityType, FilterFieldBuildOption option) {
        List<Map<String, Object>> columns = new ArrayList<>();
        addColumns(columns, entityType, "", entityType.getName());
        for (IDataEntityProperty prop : entityType.getProperties()) {
            if (prop instanceof EntryProp && option.getSelectedEntity().contains(prop.getName())) {
                DynamicObjectType itemType = ((EntryProp) prop).getDynamicCollectionItemPropertyType();
                if (itemType instanceof EntityType) {
                    addColumns(columns, (EntityType) itemType, prop.getName() + ".", entityType.getName());
                }
            }
        }
        return columns;
    }

    private static void addColumns(List<Map<String, Object>> columns, EntityType type, String prefix, String entityNumber) {
        for (IDataEntityProperty prop : type.getFields().values()) {
            if (prop instanceof EntryProp) {
                continue;
            }
            String kind = typeOf(prop);
            String caption = prop.getDisplayName() == null ? prop.getName() : prop.getDisplayName().toString();
            if ("basedata".equals(kind)) {
                columns.add(column(prefix + prop.getName() + ".number", caption + ".number", "text", entityNumber));
                columns.add(column(prefix + prop.getName() + ".name", caption + ".name", "text", entityNumber));
            } else {
                columns.add(column(prefix + prop.getName(), caption, kind, entityNumber));
            }
        }
    }

    private static Map<String, Object> column(String fieldName, String caption, String type, String entityNumber) {
        Map<String, Object> column = new HashMap<>();
        column.put("fieldName", fieldName);
        column.put("fieldCaption", caption);
        column.put("type", type);
        column.put("entityNumber", entityNumber);
        List<CompareTypeDto> compareTypes = new ArrayList<>();
        for (CompareTypeEnum compareType : compareTypesOf(type)) {
            compareTypes.add(CompareTypeDto.of(compareType));
        }
        column.put("compareTypes", compareTypes);
        return column;
    }

    private static CompareTypeEnum[] compareTypesOf(String type) {
        switch (type) {
            case "number":
                return new CompareTypeEnum[]{CompareTypeEnum.EQUAL, CompareTypeEnum.NOTEQUAL, CompareTypeEnum.GREATER,
                        CompareTypeEnum.GREATEROREQUAL, CompareTypeEnum.LESS, CompareTypeEnum.LESSOREQUAL,
                        CompareTypeEnum.ISNULL, CompareTypeEnum.ISNOTNULL};
            case "date":
            case "datetime":
                return new CompareTypeEnum[]{CompareTypeEnum.EQUAL, CompareTypeEnum.GREATER, CompareTypeEnum.GREATEROREQUAL,
                        CompareTypeEnum.LESS, CompareTypeEnum.LESSOREQUAL, CompareTypeEnum.TODAY, CompareTypeEnum.YESTERDAY,
                        CompareTypeEnum.THISWEEK, CompareTypeEnum.THISMONTH, CompareTypeEnum.LASTMONTH,
                        CompareTypeEnum.LASTTHREEMONTH, CompareTypeEnum.THISYEAR, CompareTypeEnum.LASTYEAR,
                        CompareTypeEnum.ISNULL, CompareTypeEnum.ISNOTNULL};
            case "boolean":
            case "combo":
                return new CompareTypeEnum[]{CompareTypeEnum.EQUAL, CompareTypeEnum.NOTEQUAL, CompareTypeEnum.IN,
                        CompareTypeEnum.NOTIN, CompareTypeEnum.ISNULL, CompareTypeEnum.ISNOTNULL};
            default:
                return new CompareTypeEnum[]{CompareTypeEnum.EQUAL, CompareTypeEnum.NOTEQUAL, CompareTypeEnum.LIKE,
                        CompareTypeEnum.NOTLIKE, CompareTypeEnum.STARTWITH, CompareTypeEnum.ENDWITH, CompareTypeEnum.IN,
                        CompareTypeEnum.NOTIN, CompareTypeEnum.ISNULL, CompareTypeEnum.ISNOTNULL};
        }
    }

    /** The column type from the property's class (TextProp, DateTimeProp, BasedataProp, ...). */
    private static String typeOf(IDataEntityProperty prop) {
        String name = prop.getClass().getSimpleName();
        if (name.contains("Basedata") || name.contains("ItemClass") || name.startsWith("Ref")) {
            return "basedata";
        }
        if (name.startsWith("DateTime")) {
            return "datetime";
        }
        if (name.startsWith("Date")) {
            return "date";
        }
        if (name.startsWith("Decimal") || name.startsWith("Integer") || name.startsWith("Long")) {
            return "number";
        }
        if (name.startsWith("Boolean")) {
            return "boolean";
        }
        if (name.contains("Combo")) {
            return "combo";
        }
        return "text";
    }
}
