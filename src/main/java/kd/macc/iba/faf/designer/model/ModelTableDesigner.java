/*
 * What the model wrappers share about a model's data table: the column of a dimension, the type
 * of the table entity declared from the columns, and the checks on a new table number.
 */
package kd.macc.iba.faf.designer.model;

import java.math.BigDecimal;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.DateProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.LongProp;
import kd.bos.entity.property.TextProp;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.iba.faf.bservice.system.Dimension;
import kd.macc.iba.faf.designer.meta.ColumnProp;

final class ModelTableDesigner {

    /**
     * Holds the model entities whose recorded tables checkTableNumber searches. A number already
     * recorded as tablenumberview on a record of any of these entities counts as taken.
     */
    private static final String[] MODEL_ENTITIES = {"iba_analysismodel", "iba_indexmodel", "iba_getvaluemodel"};

    private ModelTableDesigner() {
    }

    /**
     * The column type depends on the dimension. A dimension with a base entity becomes a
     * BasedataProp that references that entity. Otherwise a date dimension becomes a DateProp and
     * any other dimension a TextProp. The base entity is passed on so that only base data columns
     * get the number and name ref props.
     */
    static IndexModelDimensionProp dimensionColumn(Dimension dimension) {
        String baseEntity = dimension.getBaseEntityNumber();
        DynamicProperty property;
        if (baseEntity != null) {
            BasedataProp basedataProp = new BasedataProp();
            basedataProp.setBaseEntityId(baseEntity);
            property = basedataProp;
        } else if (dimension.isDate()) {
            property = new DateProp();
        } else {
            property = new TextProp();
        }
        return new IndexModelDimensionProp(dimension.getNumber(), dimension.getName(), property, baseEntity);
    }

    /**
     * Measures use this column. Its property type is set to BigDecimal so that amounts are held as
     * decimals.
     */
    static ColumnProp decimalColumn(String key, String caption) {
        DecimalProp prop = new DecimalProp();
        prop.setPropertyType(BigDecimal.class);
        return new ColumnProp(key, caption, prop);
    }

    static ColumnProp textColumn(String key, String caption) {
        return new ColumnProp(key, caption, new TextProp());
    }

    /**
     * The table entity's type, with the id and every column declared on it.
     */
    static MainEntityType tableType(String table, List<ColumnProp> columns) {
        // The type comes from the metadata cache under the table number. The id property is added
        // only when the type lacks one, so calling this again for the same table, first in
        // createTable and later in create, adds no second id.
        MainEntityType type = EntityMetadataCache.getDataEntityType(table);
        if (type.getProperties().get("id") == null) {
            LongProp id = new LongProp();
            id.setName("id");
            type.addProperty(id);
        }
        for (ColumnProp column : columns) {
            column.declareOn(type);
        }
        return type;
    }

    /**
     * Refuses a blank table number, and one another model's table or another entity already has.
     */
    static void checkTableNumber(String tableNumber, Object modelPk) {
        // A blank number is refused before any lookup, so the user gets the "fill in" message
        // rather than a "used" one.
        if (StringUtils.isBlank(tableNumber)) {
            throw new KDBizException(ResManager.loadKDString("请填写“数据表编码”。", "ModelTableDesigner_0", "macc-iba-formplugin"));
        }
        // The number counts as taken when metadata exists under it or when an entity of that
        // number already holds rows.
        if (EntityMetadataCache.readMetadata(tableNumber) != null || QueryServiceHelper.exists(tableNumber, new QFilter[0])) {
            throw new KDBizException(String.format(ResManager.loadKDString("数据表编码“%s”已被使用。", "ModelTableDesigner_2", "macc-iba-formplugin"), tableNumber));
        }
        // Each model entity is checked in turn. A saved model skips its own record through the id
        // filter, so its own number is not held against it. With a null modelPk every record
        // counts.
        for (String entity : MODEL_ENTITIES) {
            QFilter filter = new QFilter("tablenumberview", "=", tableNumber);
            if (modelPk != null) {
                filter.and(new QFilter("id", "!=", modelPk));
            }
            if (QueryServiceHelper.exists(entity, new QFilter[]{filter})) {
                throw new KDBizException(String.format(ResManager.loadKDString("数据表编码“%s”已被使用。", "ModelTableDesigner_2", "macc-iba-formplugin"), tableNumber));
            }
        }
    }

    /**
     * Returns null both for a property the record lacks and for a blank value, and callers read
     * null as "not set". For example, " t1 " gives "t1" and "   " gives null.
     */
    static String trim(DynamicObject dy, String key) {
        if (!dy.containsProperty(key)) {
            return null;
        }
        String value = dy.getString(key);
        return StringUtils.isBlank(value) ? null : value.trim();
    }
}
