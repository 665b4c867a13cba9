/*
 * Row mapping that shows the values of a data set as the user reads them: a combo field's value
 * becomes its item's caption (several values of a multiple combo joined with ","), a check box
 * becomes yes or no. The fields are found in the given entity type by column name; other columns
 * are left as they are.
 */
package kd.macc.iba.qing;

import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.MapFunction;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.RowX;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.MulComboProp;

/**
 * Column positions and aliases are kept as they are; only the type of a converted column changes,
 * so a consumer that reads by alias or by index still finds every column.
 */
public class FieldToDisplayMapFunction extends MapFunction {

    private static final long serialVersionUID = 1L;

    private final RowMeta resultRowMeta;
    /** 每列的属性，不需要转换的列为 null */
    private final IDataEntityProperty[] props;

    /**
     * A column is converted only when the entity type has a property with the column's alias that
     * is a combo or check box property, and a null entity type leaves every column unchanged.
     */
    public FieldToDisplayMapFunction(RowMeta rowMeta, MainEntityType mainEntityType) {
        Field[] fields = rowMeta.getFields();
        Field[] resultFields = new Field[fields.length];
        props = new IDataEntityProperty[fields.length];
        for (int i = 0; i < fields.length; i++) {
            IDataEntityProperty prop = mainEntityType == null ? null : mainEntityType.findProperty(fields[i].getAlias());
            if (prop instanceof ComboProp || prop instanceof BooleanProp) {
                props[i] = prop;
                // Converted columns become string columns because map writes captions or yes/no
                // text into them instead of the stored codes.
                resultFields[i] = new Field(fields[i].getAlias(), DataType.StringType);
            } else {
                resultFields[i] = fields[i];
            }
        }
        resultRowMeta = new RowMeta(resultFields);
    }

    @Override
    public RowX map(Row row) {
        // Values are read by position, so the incoming rows must have the same column order as the
        // RowMeta given to the constructor.
        Object[] values = new Object[props.length];
        for (int i = 0; i < props.length; i++) {
            values[i] = toDisplay(props[i], row.get(i));
        }
        return new RowX(values, resultRowMeta);
    }

    private static Object toDisplay(IDataEntityProperty prop, Object value) {
        if (prop == null || value == null) {
            return value;
        }
        if (prop instanceof BooleanProp) {
            // A Boolean is used as it is; otherwise only "1" or "true" in any case counts as
            // checked, so "0", "false" or "Y" all show as no.
            boolean checked = value instanceof Boolean ? (Boolean) value : "1".equals(value.toString()) || "true".equalsIgnoreCase(value.toString());
            return checked ? ResManager.loadKDString("是", "FieldToDisplayMapFunction_0", "macc-iba-common")
                    : ResManager.loadKDString("否", "FieldToDisplayMapFunction_1", "macc-iba-common");
        }
        ComboProp comboProp = (ComboProp) prop;
        if (prop instanceof MulComboProp) {
            StringBuilder text = new StringBuilder();
            // Items are split on ","; empty pieces from a value such as ",A,B," are skipped, which
            // gives "captionA,captionB".
            for (String one : value.toString().split(",")) {
                if (one.isEmpty()) {
                    continue;
                }
                if (text.length() > 0) {
                    text.append(',');
                }
                String caption = comboProp.getItemByName(one);
                // An item name with no caption in the property keeps its raw name, so unknown
                // codes still show.
                text.append(caption == null ? one : caption);
            }
            return text.toString();
        }
        String caption = comboProp.getItemByName(value);
        // A single combo value without a matching item falls back to its string form.
        return caption == null ? value.toString() : caption;
    }

    @Override
    public RowMeta getResultRowMeta() {
        // Returns the meta built in the constructor, which tells the data set that converted
        // columns now hold strings.
        return resultRowMeta;
    }
}
