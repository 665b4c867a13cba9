/*
 * A dimension of an analysis system (entity iba_dimension) as the analysis models and index
 * models use it: its number, its type, the entity its members come from (the dimension source, for
 * base data, assistant data and period dimensions) and the filter that limits those members
 * (typefield = group for base data, the group of an assistant data dimension, no adjusting
 * periods for a period source).
 */
package kd.macc.iba.model.anasystem;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.macc.iba.faf.enums.DimensionTypeEnum;

public class Dimension {

    public static final String ENTITY = "iba_dimension";
    public static final String ASSISTANT_DATA_ENTITY = "bos_assistantdata_detail";
    public static final String BD_PERIOD = "bd_period";
    public static final String ANALYSIS_PERIOD = "iba_analysisperiod";

    /**
     * The constructor refuses null, so every method can read this object without a check.
     */
    private final DynamicObject dimensionDy;

    public Dimension(DynamicObject dimensionDy) {
        if (dimensionDy == null) {
            throw new KDBizException(ResManager.loadKDString("维度不存在，可能已被删除。", "Dimension_0", "macc-iba-common"));
        }
        this.dimensionDy = dimensionDy;
    }

    /**
     * 按主键加载维度
     */
    public Dimension(Object pk) {
        // A DynamicObject passed as Object is used directly; anything else is loaded by key, and a
        // null key ends in the not-found error of the other constructor.
        this(pk instanceof DynamicObject ? (DynamicObject) pk : load(pk));
    }

    private static DynamicObject load(Object pk) {
        if (pk == null) {
            return null;
        }
        // Text holding a whole number, such as "1024" or "-5", becomes a Long so it matches a
        // numeric key. Digits beyond the long range make Long.valueOf throw NumberFormatException,
        // and other values pass unchanged.
        Object key = pk instanceof String && ((String) pk).matches("-?\\d+") ? Long.valueOf((String) pk) : pk;
        return BusinessDataServiceHelper.loadSingleFromCache(key, ENTITY);
    }

    public DynamicObject getDimensionDy() {
        return dimensionDy;
    }

    public Long getId() {
        Object pk = dimensionDy.getPkValue();
        if (pk instanceof Number) {
            return ((Number) pk).longValue();
        }
        // A non-numeric key is parsed from its text, which throws NumberFormatException when the
        // text is not a whole number.
        return pk == null ? null : Long.valueOf(String.valueOf(pk));
    }

    public String getNumber() {
        return dimensionDy.getString("number");
    }

    public String getName() {
        return dimensionDy.getString("name");
    }

    /**
     * 维度类型；类型编码未知时报错
     */
    public DimensionTypeEnum getDimensionType() {
        String code = dimensionDy.getString("dimensiontype");
        DimensionTypeEnum type = DimensionTypeEnum.getEnum(code);
        if (type == null) {
            throw new KDBizException(String.format(ResManager.loadKDString("维度“%1$s”的类型（%2$s）不支持。",
                    "Dimension_1", "macc-iba-common"), getName(), code));
        }
        return type;
    }

    /**
     * 维度来源实体编码（如 bd_period）；辅助资料维度为辅助资料明细；没有来源时为 null
     */
    public String getSrcEntityNum() {
        // Unlike getDimensionType, a type code that getEnum does not map does not throw here; the
        // method just goes on to the dimension source.
        DimensionTypeEnum type = DimensionTypeEnum.getEnum(dimensionDy.getString("dimensiontype"));
        if (type == DimensionTypeEnum.ASSISTANTDATA) {
            return ASSISTANT_DATA_ENTITY;
        }
        DynamicObject source = dimensionDy.getDynamicObject("dimensionsource");
        if (source == null) {
            return null;
        }
        String number = source.getString("number");
        // Falls back to the source's key as text when its number is blank.
        return StringUtils.isNotBlank(number) ? number : String.valueOf(source.getPkValue());
    }

    /**
     * 基础资料维度的分组（typefield 所指分组）主键，没有时为 null
     */
    public Object getGroupId() {
        Object group = dimensionDy.get("group");
        if (group instanceof DynamicObject) {
            return ((DynamicObject) group).getPkValue();
        }
        // Only an empty string or a Long 0 count as no group; an Integer 0 is returned as a group,
        // since Long.equals matches only a Long.
        if (group == null || "".equals(group) || Long.valueOf(0L).equals(group)) {
            return null;
        }
        return group;
    }

    /**
     * 维度成员的范围：基础资料按分组字段过滤（期间来源不含调整期），辅助资料按所属类别过滤；
     * 没有限制时为恒真条件
     */
    public QFilter buildDimensionTypeQFilter() {
        QFilter filter = null;
        // getDimensionType throws for an unsupported type code, so this method does too.
        DimensionTypeEnum type = getDimensionType();
        if (type == DimensionTypeEnum.ASSISTANTDATA) {
            DynamicObject assistant = dimensionDy.getDynamicObject("assistantsource");
            if (assistant != null) {
                // With no assistantsource, assistant data members are not limited.
                filter = new QFilter("group", "=", assistant.getPkValue());
            }
        } else if (type.isDataBaseType()) {
            String typefield = dimensionDy.getString("typefield");
            Object groupId = getGroupId();
            // The group condition needs both typefield and a group; if either is missing, only the
            // period condition below can apply.
            if (StringUtils.isNotBlank(typefield) && groupId != null) {
                filter = new QFilter(typefield, "=", groupId);
            }
            String source = getSrcEntityNum();
            QFilter adjust = null;
            // The period condition is added even without a group. For example, a bd_period
            // dimension with typefield "periodtype" and group 7 gives periodtype = 7 and
            // isadjustperiod = "0".
            if (BD_PERIOD.equals(source)) {
                adjust = new QFilter("isadjustperiod", "=", "0");
            } else if (ANALYSIS_PERIOD.equals(source)) {
                adjust = new QFilter("isadjust", "=", "0");
            }
            if (adjust != null) {
                filter = filter == null ? adjust : filter.and(adjust);
            }
        }
        // "1 = 1" matches every row, so callers always get a filter and never null.
        return filter == null ? new QFilter("1", "=", 1) : filter;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof Dimension)) {
            return false;
        }
        // Keys are compared as text, so a Long 5 and a String "5" are equal; hashCode uses the
        // same text, so the two stay consistent.
        return String.valueOf(dimensionDy.getPkValue()).equals(String.valueOf(((Dimension) obj).dimensionDy.getPkValue()));
    }

    @Override
    public int hashCode() {
        return String.valueOf(dimensionDy.getPkValue()).hashCode();
    }
}
