/*
 * A dimension of an analysis system (entity iba_dimension): its type, the base entity its members
 * come from, the filter that limits those members, its enumeration items and the value an empty
 * cell stands for.
 */
package kd.macc.iba.faf.bservice.system;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ValueMapItem;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.macc.iba.faf.bservice.BusinessDynamic;
import kd.macc.iba.faf.enums.FAFDimensionTypeEnum;
import kd.macc.iba.faf.fas.enums.IndexModelPeriodType;

public class Dimension extends BusinessDynamic {

    public static final String ENTITY = "iba_dimension";
    /** Base entity of the members of an assistant-data dimension. */
    public static final String ASSISTANT_DATA_ENTITY = "bos_assistantdata_detail";
    public static final String BD_PERIOD = "bd_period";
    public static final String ANALYSIS_PERIOD = "iba_analysisperiod";

    protected Dimension(DynamicObject dynamic) {
        super(dynamic);
    }

    /**
     * Wraps a dimension record, or loads the dimension of that id.
     */
    public static Dimension create(Object pkOrDynamic) {
        DynamicObject dy = load(pkOrDynamic, ENTITY);
        if (dy == null) {
            throw new KDBizException(String.format(ResManager.loadKDString("维度（%s）不存在。", "Dimension_0",
                    "macc-iba-formplugin"), pkOrDynamic));
        }
        return new Dimension(dy);
    }

    public String getDimensiontypeCode() {
        return dynamic.getString("dimensiontype");
    }

    public FAFDimensionTypeEnum getDimensiontype() {
        String code = getDimensiontypeCode();
        FAFDimensionTypeEnum type = FAFDimensionTypeEnum.getEnum(code);
        if (type != null) {
            return type;
        }
        throw new KDBizException(String.format(ResManager.loadKDString("维度“%1$s”的类型（%2$s）不支持。", "Dimension_1",
                "macc-iba-formplugin"), getName(), code));
    }

    public boolean isDate() {
        return FAFDimensionTypeEnum.DATE.eq(getDimensiontypeCode());
    }

    /**
     * Number of the entity the dimension's source points at (e.g. "bd_period"), or null.
     */
    public String getSourceEntityNumber() {
        Object source = dynamic.get("dimensionsource");
        if (source instanceof DynamicObject) {
            String number = ((DynamicObject) source).getString("number");
            return StringUtils.isNotBlank(number) ? number : String.valueOf(((DynamicObject) source).getPkValue());
        }
        return source == null || StringUtils.isBlank(String.valueOf(source)) ? null : String.valueOf(source);
    }

    /**
     * The entity whose records are the members: the source entity of a base-data dimension, the
     * assistant data detail for an assistant-data dimension, null for the other types.
     */
    public String getBaseEntityNumber() {
        String code = getDimensiontypeCode();
        if (FAFDimensionTypeEnum.ASSISTANTDATA.eq(code)) {
            return ASSISTANT_DATA_ENTITY;
        }
        if (FAFDimensionTypeEnum.DATABASE.eqScene(code)) {
            return getSourceEntityNumber();
        }
        return null;
    }

    /**
     * The members' own limit: the group of an assistant-data dimension, or the typefield = group
     * of a base-data one. With excludeAdjust, adjusting periods of a period source are left out.
     * Null when the dimension sets no limit.
     */
    public QFilter getOriginQFilter(boolean excludeAdjust) {
        String code = getDimensiontypeCode();
        QFilter filter = null;
        if (FAFDimensionTypeEnum.ASSISTANTDATA.eq(code)) {
            Object group = idOf(dynamic.get("assistantsource"));
            if (group != null) {
                filter = new QFilter("group", "=", group);
            }
        } else if (FAFDimensionTypeEnum.DATABASE.eqScene(code)) {
            String typefield = dynamic.getString("typefield");
            Object group = idOf(dynamic.get("group"));
            if (StringUtils.isNotBlank(typefield) && group != null) {
                filter = new QFilter(typefield, "=", group);
            }
            if (excludeAdjust) {
                String source = getSourceEntityNumber();
                QFilter adjust = null;
                if (BD_PERIOD.equals(source)) {
                    adjust = new QFilter("isadjustperiod", "=", "0");
                } else if (ANALYSIS_PERIOD.equals(source)) {
                    adjust = new QFilter("isadjust", "=", "0");
                }
                if (adjust != null) {
                    filter = filter == null ? adjust : filter.and(adjust);
                }
            }
        }
        return filter;
    }

    private static Object idOf(Object value) {
        if (value instanceof DynamicObject) {
            return ((DynamicObject) value).getPkValue();
        }
        if (value == null || "".equals(value) || Long.valueOf(0L).equals(value) || Integer.valueOf(0).equals(value)
                || "0".equals(value)) {
            return null;
        }
        return value;
    }

    /**
     * Items of an enumeration dimension, one per row of its entryentityenums (value, title).
     */
    public List<ValueMapItem> getComboItems() {
        List<ValueMapItem> items = new ArrayList<>();
        DynamicObjectCollection rows = dynamic.getDynamicObjectCollection("entryentityenums");
        if (rows == null) {
            return items;
        }
        for (DynamicObject row : rows) {
            String value = row.getString("value");
            if (StringUtils.isBlank(value)) {
                continue;
            }
            String title = row.getString("title");
            items.add(new ValueMapItem("", value, new LocaleString(title == null ? value : title)));
        }
        return items;
    }

    /**
     * The value a model table stores for "no member": 0 for base-data and assistant-data members,
     * null for a date, an empty text for text and enumeration values.
     */
    public Object getFieldDefaultValue() {
        String code = getDimensiontypeCode();
        if (FAFDimensionTypeEnum.DATABASE.eqScene(code) || FAFDimensionTypeEnum.ASSISTANTDATA.eq(code)) {
            return 0L;
        }
        if (FAFDimensionTypeEnum.DATE.eq(code)) {
            return null;
        }
        return "";
    }

    /**
     * How a period dimension counts time: by date, by the accounting periods (bd_period) or by the
     * analysis periods.
     */
    public IndexModelPeriodType getPeriodType() {
        if (isDate()) {
            return IndexModelPeriodType.DATE;
        }
        if (BD_PERIOD.equals(getSourceEntityNumber())) {
            return IndexModelPeriodType.BD_PERIOD;
        }
        return IndexModelPeriodType.PA_PERIOD;
    }
}
