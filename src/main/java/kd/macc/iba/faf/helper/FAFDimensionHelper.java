/*
 * The dimensions (iba_dimension) of analysis systems, their enumeration items, and the mappings of
 * dimensions imported from other systems (consolidation or budgeting) to the dimensions of those
 * systems' models (iba_importdimmapping: dimension, fromservice, immodel, imdimension).
 */
package kd.macc.iba.faf.helper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.ValueMapItem;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.macc.iba.faf.bservice.system.Dimension;
import kd.macc.iba.faf.enums.ImportSystemSourceTypeEnum;

public class FAFDimensionHelper {

    public static final String ENTITY = "iba_dimension";
    public static final String IMPORT_MAPPING_ENTITY = "iba_importdimmapping";

    private FAFDimensionHelper() {
    }

    /**
     * The dimensions of those systems that the user added (the default dimensions left out).
     */
    public static DynamicObjectCollection queryDimensionByAnaSystem(Object[] anaSystemIds) {
        DynamicObjectCollection rows = QueryServiceHelper.query(ENTITY, "id,number,system,isdefault",
                new QFilter[]{new QFilter("system", "in", anaSystemIds)});
        DynamicObjectCollection result = new DynamicObjectCollection();
        for (DynamicObject row : rows) {
            if (!isDefault(row.get("isdefault"))) {
                result.add(row);
            }
        }
        return result;
    }

    /**
     * A default (preset) record: isdefault true or "1".
     */
    static boolean isDefault(Object flag) {
        return Boolean.TRUE.equals(flag) || "1".equals(String.valueOf(flag)) || "true".equals(String.valueOf(flag));
    }

    /**
     * Deletes every dimension of those systems; the number deleted.
     */
    public static int deleteDimensionByAnaSystemIds(Object[] anaSystemIds) {
        List<Object> ids = new ArrayList<>();
        for (DynamicObject row : QueryServiceHelper.query(ENTITY, "id", new QFilter[]{new QFilter("system", "in", anaSystemIds)})) {
            ids.add(row.get("id"));
        }
        return ids.isEmpty() ? 0 : DeleteServiceHelper.delete(ENTITY, new QFilter[]{new QFilter("id", "in", ids)});
    }

    /**
     * The enumeration items of a dimension.
     */
    public static List<ValueMapItem> getValueMapItems(DynamicObject dimension) {
        return Dimension.create(dimension).getComboItems();
    }

    /**
     * The import mappings (dimension, immodel, imdimension) of those dimensions from that system.
     */
    public static DynamicObjectCollection queryDimensionMappingByDimensionIds(List<Object> dimensionIds,
            ImportSystemSourceTypeEnum sourceType) {
        return QueryServiceHelper.query(IMPORT_MAPPING_ENTITY, "id,dimension,immodel,imdimension",
                new QFilter[]{new QFilter("dimension", "in", dimensionIds), new QFilter("fromservice", "=", sourceType.getCode())});
    }
}
